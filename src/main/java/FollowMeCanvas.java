import com.nokia.mid.sound.Sound;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// This class contains all of the functionality of our game, such as
// playing the sequences of notes, capturing and validation of the
// user's key presses, updating the score and level, and repainting
// the Canvas, as the name implies.
public final class FollowMeCanvas extends Canvas implements CommandListener, Runnable {

	// This will be used to draw the object that represents the 'memory pad',
	// however, the actual graphics data for this object, will be created 'on-the-fly',
	// rather than loading pre-made image files from the JAR/JAD.
	//
	// As such, the canvas will be divided up into cells - 9 total, in a 3x3 arrangement.
	//
	// The outline of the object (the pad of cells) will be drawn in grey (128, 128, 128).
	//
	// The individual cells themselves will be rendered in 9 different colors.
	
	// Size of graphics area:
	//
	// 3 columns
	// 3 rows
	
	int gridCols = 3;
	int gridRows = 3;
	
	// Size, and position of cells on canvas:
	int canvasWidth  = getWidth();
	int canvasHeight = getHeight();

	int originX = 0;
	/**
	 * Height in pixels kept clear at the top for the score line; every cell's y coordinate is
	 * shifted down by it.
	 */
	int topOffset = 15;

	// 3 columns, 3 rows:
	int cellWidth  = (canvasWidth - originX) / gridCols;
	/**
	 * Fields initialize in textual order, so the canvas size must be read above this line. For a
	 * 240 x 320 canvas, cellWidth is 240 / 3 = 80 and cellHeight is (320 - 15) / 3 = 101.
	 */
	int cellHeight = (canvasHeight - topOffset) / gridRows;

	// The resulting position on x- and y- axis:
	int cellX = 0;
	int cellY = 0;

	// Initialized to white, because the color of the cells will flash to
	// indicate the chain of moves:
	int highlightRed        = 255;
	int highlightGreen      = 255;
	int highlightBlue       = 255;

	// Which cell to flash:
	int[] highlightCell = { 0, 0 };

	// For a visual cue to help the player if stuck on a move:
	int[] hintCell      = { 0, 0 };

	// This will hold each round's data, fetched from the 'rounds' vector, which
	// is the 'master copy' of the sequence of moves for the entire game:
	int[][] currentRound;

	// The latest key pressed by the user:
	int pressedKey;
	
	long roundStartTime;
	long keyTime;
	
	// Whether or not we are ready for new play:
	boolean readyToStart;
	
	// Indicates whether the flashing of the blocks is complete, and whether
	// the user therefore can enter a new sequence:
	boolean inputEnabled;
	
	// Status flags pertaining to the overlays and indicators:
	boolean showMarker;
	boolean showAnswer;
	boolean showOverlay;
	boolean soundOn;
	
	// For when the blocks need to be flashed:
	boolean flashing;
	
	// Number of cells in play, set to 4 at the start of a game; a cell is
	// added at certain scores:
	int activeCells;
	
	// Maximum number of moves held in the sequence:
	int maxSequenceLength;
	
	// Score, i.e. the number of successful completions of the complete sequence (ROUND).
	int score;
	
	// In this version, we're saving a record we call highScore, and it stores the highest score.
	// This gets checked at the end of a game, which is either caused by a 
	// timeout, or the game itself ends.
	// A game ends when a player finally takes too long to enter a move,
	// or when the player chooses the incorrect move, i.e. 'misses a note.'
	int highScore;

	// Full Color set, as enumerated below.
	// This initially only gets used to lay out and draw the 3*3 Memory Pad:
	int[][] colors = { { 255,   0,   0 },			// Red      (1)
				       {   0,   0, 255 },			// Blue     (2)
				       {   0, 255,   0 },			// Green    (3)
				       { 255, 255,   0 },			// Yellow   (4)
				       {   0, 255, 255 },			// Cyan     (5)
				       { 255, 128,   0 },			// Orange   (6)
				       {   0, 128,   0 },			// Dark Green   (7)
				       { 128, 128,   0 },			// Olive    (8)
				       { 128, 128, 255 }			// Blue     (9)
					 };
					 
	// Positions of the cells which contain the notes to be played:
	int[][] cellPositions  =  { { 1, 0 },  // top middle,          {1}
			                    { 0, 1 },  // middle left,         {2}
			                    { 2, 1 },  // middle right,        {3}
			                    { 1, 2 },  // bottom middle,       {4}
			                    { 1, 1 },  // center,              {5}
			                    { 2, 0 },  // top right,           {6}
			                    { 0, 2 },  // bottom left,         {7}
			                    { 0, 0 },  // top left,            {8}
			                    { 2, 2 }   // bottom right         {9}
	
			                     };
	
	// Key codes, pertaining to the keypad.
	// Player will click the key corresponding to the cell to be highlighted:
	// the digit keys 2, 4, 6, 8, 5, 3, 7, 1 and 9, in the order of the cells above.
	int[] keyCodes          = { KEY_NUM2, KEY_NUM4, KEY_NUM6, KEY_NUM8, KEY_NUM5, KEY_NUM3, KEY_NUM7, KEY_NUM1, KEY_NUM9 };
	
	// The note to be sounded when the player presses a key, or when the
	// computer flashes a cell:
	//
	int[] toneFrequencies   = { 500, 600, 700, 800, 900, 1000, 1100, 1200, 1300 };

	Random random;
	
	// A vector holding the accumulated sequence of moves thus far - this should
	// hold between 1 and maxSequenceLength elements:
	Vector rounds;
	
	// A second queue, for where to copy the accumulated sequence of moves,
	// in order to sequentially pop from the beginning and dequeue, as the user
	// successfully enters each move - for each round:
	Vector playerQueue;
	
	// Messages to indicate game state:
	String emptyText;
	String pressAnyKeyText;
	String toBeginText;
	String timeOutText;
	String toContinueText;
	String gameOverText;
	String congratulationsText;
	
	// Game state - Level and status indicator:
	String titleText;
	String promptText;
	String continueText;
	
	Font font;
	
	int noteDelay;
	
	int baseTimeLimit;
	int baseTimeStep;
	int currentTimeLimit;
	int timeStep;
	
	Thread gameThread;
	Thread gameOverThread;
	Thread timeOutThread;
	
	private Command exitCommand;
	private Command menuCommand;
	private FollowMe midlet;
	
	// Timer for the flashing of the graphics block:
	Timer timer;
	TimerTask timerTask;
	
	// Nokia Sound Engine:
	Sound sound;

	// RMS Recordstore for saving highest score, and only saving highest score:
	private RecordStore recordStore = openRecordStore("maxscores1");

	/**
	 * Field initializers, including the opening of recordStore and the reading of the canvas size,
	 * run before this body. initialize must come before startSession, because startSession sizes
	 * its vectors from maxSequenceLength, which initialize sets.
	 */
	public FollowMeCanvas(FollowMe midlet) 
	{
		this.midlet = midlet;
		exitCommand = new Command("Exit", Command.EXIT, 1);
		menuCommand = new Command("Menu", Command.OK, 1);
		
		addCommand(exitCommand);
		addCommand(menuCommand);
		
		setCommandListener(this);

		initialize();
		startSession();
	}

	/**
	 * Sets up state kept for the life of the canvas; per-game values are reset by startSession.
	 * readyToStart true with input disabled means the first key press starts a game.
	 */
	public final void initialize() 
	{
		// High Score is saved with a record stored in an RMS recordstore, which
		// we retrieve, and compare to the current score when a game ends:
		
		readyToStart = true;       // Flag which indicates if round is over, and before
		                           // a new round has started.
		                           // This boolean should be set to false, when game starts -
		                           // once the sequence is chosen, and the sequence flashing
		                           // begins, until the sequence is completely displayed -
									   
		inputEnabled = false;      // User can't hit any keys while sequence is flashing based
		                           // on the input being enabled/disabled, this is how we do it:
		
		showMarker   = false;      // Hint visual cue
		showAnswer   = false;      // Show user where she went wrong
									   
		showOverlay  = true;       // By default, obscure the memory pad and show our game state messages


		maxSequenceLength = 1000;
		
		score = 0;                 // Reset the score
		
		// With an empty store, reading record 1 fails and loadHighScore returns 0. That 0 is then
		// written as the first record, so record ID 1 exists for saveHighScore, which only ever
		// updates ID 1.
		highScore = loadHighScore(recordStore);
		try
		{
			if(recordStore.getNumRecords() == 0)
			{
				writeFirstRecord((new Integer(highScore)).toString(), recordStore);
			}
		}
		catch(Exception e) {}
				
		// Fonts:
		font = Font.getFont(Font.FACE_MONOSPACE, 
		                    Font.STYLE_PLAIN, 
							Font.SIZE_SMALL);
		
		// Strings for game state messages:
		
		emptyText = "";
		pressAnyKeyText = "Press any key";
		toBeginText = "to begin.";
		
		timeOutText = "Time Out!";
		toContinueText = "to continue.";
		
		gameOverText = "Game Over!";
		
		congratulationsText = "Congratulations!!!";
		
		titleText = emptyText;
		promptText = pressAnyKeyText;
		continueText = toBeginText;
		
		flashing = false;   // The light's all dark at the beginning	 
	}

	/**
	 * Runs at construction and again on every key press that starts a new game, so sound settings
	 * changed in the menu take effect at the next game. The new vectors discard the previous
	 * sequence.
	 */
	public final void startSession()
	{	
		noteDelay = 500;
		activeCells = 4;
		
		// Time limit for the first key, and the time added for each further key, in milliseconds:
		baseTimeLimit  = 3000;
		// The first key must come within 3000 ms of the end of playback, and each accepted key
		// adds 2000 ms. So the nth key of a round has 3000 + (n - 1) * 2000 ms; the third key has
		// 7000 ms.
		baseTimeStep = 2000;
		
		rounds      = new Vector(maxSequenceLength);   // Initial capacity is the maximum length
		                                               // of the sequence.
		playerQueue = new Vector(maxSequenceLength);   
	
		// Randomizer will pick a block in the memory pad for the next round,
		// the same block will be added to master copy in rounds Vector, and
		// the same block copied to the player dequeue, such that the sequence
		// will have to be entered by the user in its entirety to 'pass' a level.
		random = new Random();
		
		// The Nokia Sound engine is used only when the 'nokiasound' application
		// property is "true"; the sound choice in the menu can turn it off:
		try
		{ 
			// getAppProperty returns null when the property is absent; the resulting
			// NullPointerException is caught below and leaves sound off.
			if(midlet.getAppProperty("nokiasound").equals("true")) 
			{
				// The Nokia Sound class is declared:
				sound = new Sound( toneFrequencies[0],      // setup the note frequency
								   noteDelay                // setup the duration
								); 
								
				// The gain is ten times the volume gauge value, so a gauge at 5 gives a gain of
				// 50.
				sound.setGain(midlet.getVolumeGauge().getValue() * 10); 
				soundOn = true;
				// Index 0 of the sound choice means on and 1 means off; any other index keeps the
				// value set just above.
				if(midlet.getSoundChoice().getSelectedIndex() == 0)
					soundOn = true;
				if(midlet.getSoundChoice().getSelectedIndex() == 1)
					soundOn = false;
			}
			else
			{
				soundOn = false;
			}
		}
		catch(NullPointerException npe)
		{
			soundOn = false;
		}

		gameOverThread = null;
		timeOutThread = null;
		
		showMarker  = false;
		showAnswer  = false;
		score       = 0;
	}
	
	/**
	 * Builds one move as four rows: grid position, color, key code and tone. The index picked here
	 * reads cellPositions, colors, keyCodes and toneFrequencies at the same position, so those
	 * four arrays must keep the same cell order and the same length.
	 */
	public final int[][] makeRound(Random random) 
	{
		// Local variables:
		
		//
		//         x y    r    g    b   key sound
		int[][] bigData = 
			
					  {
						// Cell data (x, y grid position):
						{ 0, 0}, 
						
						// Color data (r, g, b):
						{ 0, 0, 0},
						
						// Keycode data for specified color - Player is required to strike this key to match the move:
						{ 0 },
						
						// Sound data for specified color:
						{ 0 }
					  };
		
		
		// Pick a random cell among the cells in play:
		int xy = random.nextInt() % activeCells;
		// nextInt can be negative, and Java's % keeps the sign of the dividend, so the remainder
		// lies between -(activeCells - 1) and activeCells - 1. Flipping the sign folds it into
		// 0..activeCells - 1. For example, -7 % 4 is -3, which becomes 3.
		if(xy < 0) { xy *=(-1); }

		// Set the first row to the x,y coordinates of the randomly selected cell:
		bigData[0][0] = cellPositions[xy][0];
		bigData[0][1] = cellPositions[xy][1];
		
		
		// Set the second row to the r, g, b triplet of the randomly selected cell:
		bigData[1][0] = colors[xy][0];
		bigData[1][1] = colors[xy][1];
		bigData[1][2] = colors[xy][2];

		// Associate the keyCode with the randomly selected cell:
		bigData[2][0] = keyCodes[xy];
		
		// Associate the note with the randomly selected cell:
		bigData[3][0] = toneFrequencies[xy]; 

		return bigData;
	}

	
	/**
	 * Starting from 4, the steps at scores 3, 5, 7 and 9 bring the count to at most 8.
	 */
	public final void nextRound() 
	{	

		// A cell is added to the pad when the score reaches 3, 5, 7 or 9:
		if(activeCells < 9)
			if(score == 3 || score == 5 || score == 7 || score == 9) 
				activeCells++;

		// A new playback thread is started only when readyToStart is true, which run sets back
		// only at its very end.
		if (readyToStart) 
		{
			gameThread = new Thread(this);
			gameThread.start();
		}
		
		readyToStart   = false;
		inputEnabled   = false;
		showOverlay    = false;
		currentTimeLimit = baseTimeLimit;
		timeStep = baseTimeStep;
	}
	
	/**
	 * Rebuilds playerQueue as a copy, in order, of the references held in rounds.
	 */
	public final void copySequence()
	{
		// The first time through will simply dequeue the one element in the vector:
		if(playerQueue.size() > 0)
			playerQueue.removeAllElements();

		// Copy the entire sequence from 'rounds', to store them in playerQueue for
		// successive dequeue and pop-from-beginning of Vector:
		if(rounds.size() > 0)
			for(int i = 0; i < rounds.size(); i++)
				playerQueue.addElement(rounds.elementAt(i));
	}
	
	
	// Called when the player took too long to press a key:
	public final void onTimeOut()
	{		
		showOverlay  = true;
		inputEnabled = false;
		
		titleText    = timeOutText;
		promptText   = pressAnyKeyText;
		continueText = toContinueText;

		if(soundOn)
			playTimeOutTone();
		
		repaint();
		serviceRepaints();
	}
	
	/**
	 * Returns the index of the cell whose key matches, or 0 when no key matches, which is the cell
	 * at {1, 0}.
	 */
	public final int indexOfKey(int key)
	{
		int cell = 0;
		for(int i=0; i < keyCodes.length; i++)
			if(key == keyCodes[i])
				cell = i;
				
		return cell;
	}
	
	public final void playGameOverTone()
	{
		final int[] tones = { 1300,  1200, 1100, 1000, 900 };
		final int[] lengths = { 75,  75, 75, 75, 150 };
		
		// The tones play on a separate thread so keyPressed returns at once; five notes with 200
		// ms of sleep each take about a second.
		gameOverThread = new Thread(new Runnable()
		{
			public void run()
			{
				sound.stop();
				
				for(int i=0; i < tones.length; i++)
				{
					try { Thread.sleep(100); }
					catch(InterruptedException ie) {}
					
					sound.stop();
					sound.init(tones[i], lengths[i]);
					sound.setGain(midlet.getVolumeGauge().getValue() * 10);
					sound.play(1);
					
					try { Thread.sleep(100); }
					catch(InterruptedException ie) {}
					
				}				
			}
		});
		
		gameOverThread.start();
		
	}
	
	/**
	 * Four notes, about 800 ms, also played on their own thread.
	 */
	public final void playTimeOutTone()
	{
		final int[] tones = { 1300, 1100, 1300, 900 };
		final int[] lengths = { 75, 75, 75, 75 };
		
		
			
		timeOutThread = new Thread(new Runnable()
		{
			public void run()
			{
				sound.stop();
				
				for(int i=0; i < tones.length; i++)
				{
					try { Thread.sleep(100); }
					catch(InterruptedException ie) {}
					
					sound.stop();
					sound.init(tones[i], lengths[i]);
					sound.setGain(midlet.getVolumeGauge().getValue() * 10);
					sound.play(1);
					
					try { Thread.sleep(100); }
					catch(InterruptedException ie) {}
					
				}	
			}
		});
		
		timeOutThread.start();
		
	}
	
	public final void run() 
	{
		// playerQueue is refilled from rounds before the new move is appended to both, so it ends
		// up holding the whole sequence, oldest move first.
		copySequence();	
		repaint();
		serviceRepaints();
		
		// The sequence gets quicker with each round:
		if(noteDelay >= 150) 
		{
				// The note length drops by 30 ms per round while it is at least 150. Starting from
				// 500, it reaches 140 after twelve rounds and stays there.
				noteDelay -= 30;

		}
		// Pause before playback; the check mark and the X are cleared from here on.
		try { Thread.sleep(1500);	} catch (InterruptedException e) {}
		showMarker = false;
		showAnswer = false;
		
		if(rounds.size() < maxSequenceLength) 
		{
			// add the new square and keystroke to the sequence
			currentRound = makeRound(random);
			rounds.addElement(currentRound);
			
			// Add current round block to the playerQueue vector:
			playerQueue.addElement(currentRound);
	
		}
		
		// The cells 'flash' in the order they have to be played in:
		
		for(int i=0; i < rounds.size(); i++)
		{
			// First, set the flashing cell's color to white (which was only ever temporary):
			highlightRed   = 255;
			highlightGreen = 255;
			highlightBlue  = 255;

			currentRound = (int[][])rounds.elementAt(i);
			highlightCell = currentRound[0];

			if(soundOn)
			{
				sound.init(currentRound[3][0], noteDelay);
				sound.setGain(midlet.getVolumeGauge().getValue() * 10);
				sound.play(1);
			}
			
			// paint clears this flag at its end, so the black outline shows only in the repaint
			// that follows.
			flashing = true;
			
			repaint();
						
			// Each move is shown white for noteDelay and then in its own color for noteDelay.
			// Playing five moves at 470 ms therefore takes 4.7 seconds.
			try { Thread.sleep(noteDelay);	} catch (InterruptedException e) {}
			
			highlightRed   = currentRound[1][0];
			highlightGreen = currentRound[1][1];
			highlightBlue  = currentRound[1][2];
			
			if(soundOn)
				sound.stop();
			
			repaint();
			
			// The above sequence of painting the cell white and then painting the final
			// assigned color is performed for each cell, in order to create that
			// 'flashing' visual effect.
			
			try { Thread.sleep(noteDelay);	} catch (InterruptedException e) {}

		} // endfor

		// Start the sequence over once it is full:
		if(rounds.size() == maxSequenceLength)
		{
			// Clearing the master sequence here is what sends the next correct final key into the
			// congratulations branch in keyPressed, since rounds is then empty.
			rounds.removeAllElements();
		}

		// roundStartTime is taken after the whole sequence has played, so the time limit counts
		// from the end of playback, not from the start of the round.
		inputEnabled = true;
		
		readyToStart = true;

		// Set the clock:
		roundStartTime = System.currentTimeMillis();
		
	} // end run()

	// Generates the user's game status data, using a canvas as the view window for the game.
	public final void paint(Graphics g) {
	 
	 // Coloring background white:
	 g.setColor(255, 255, 255);
	 g.fillRect(0, 0, canvasWidth, canvasHeight);
	
	 // Draw the cells in play:
	 for(int i=0; i < activeCells; i++) 
	 {
		 cellX = cellPositions[i][0] * cellWidth;
		 cellY = cellPositions[i][1] * cellHeight;
		 
		 // Grey outline:
		 g.setColor(128, 128, 128);
		 
		 // Draw grey
		 g.drawRect(cellX + 1, cellY + topOffset, cellWidth - 3, cellHeight - 3);
		 g.drawRect(cellX + 2, cellY + topOffset + 1, cellWidth - 5, cellHeight - 5);
		 
		 // BLACK border:
		 g.setColor(0, 0, 0);
		 
		 // Draw the bottom, up until the right side of the cell block:
		 g.drawLine (cellX + 2,             cellY + cellHeight + topOffset - 4, cellX + cellWidth - 3, cellY + cellHeight + topOffset - 4);
		 // Two dark lines along the bottom and two along the right form a shadow edge inside the
		 // grey outline.
		 g.drawLine (cellX + 1,             cellY + cellHeight + topOffset - 3, cellX + cellWidth - 2, cellY + cellHeight + topOffset - 3);
		 
		 // Right side of cell box:
		 g.drawLine (cellX + cellWidth - 3, cellY + cellHeight + topOffset - 3, cellX + cellWidth - 3, cellY + topOffset + 1);
		 g.drawLine (cellX + cellWidth - 2, cellY + cellHeight + topOffset - 4,  cellX + cellWidth - 2, cellY + topOffset);
		 
		 // Filling the cell with solid color - with each amount of the three
		 // component colors (red, green, blue) gleaned from the 'colors' matrix:
		 g.setColor(colors[i][0], colors[i][1], colors[i][2]);
		 // The fill is inset 3 pixels on each side; in an 80 pixel cell it spans x + 3 to x + 76.
		 g.fillRect(cellX + 3, cellY + topOffset + 2, cellWidth - 6, cellHeight - 6);	
	
	 } // endfor - Grid painted.

	 // Fill the flashing cell with its current color:
	 cellX = highlightCell[0] * cellWidth;
	 // Drawn after the grid, so the flashing cell's current color covers its normal fill.
	 // highlightCell starts at {0, 0} in white, matching the background.
	 cellY = highlightCell[1] * cellHeight;
	 g.setColor(highlightRed, highlightGreen, highlightBlue);
	 g.fillRect(cellX + 3, cellY + topOffset + 2, cellWidth - 6, cellHeight - 6);
	 
	 // Upper left corner:
	 g.setColor(0, 0, 255);
	 // The maximum is right-aligned by measuring its width with font, leaving 5 pixels at the
	 // right edge.
	 g.drawString("Score: " + score, 0, 0, Graphics.TOP|Graphics.LEFT);
	 
	 // Upper right corner:
	 g.drawString("Max: "+ highScore, 
	 			  canvasWidth - 5 - font.stringWidth("Max: " + highScore), 
				   0, 
				   Graphics.TOP|Graphics.LEFT
				  );
	 
	 // Cover the pad with grey cells and show the game state messages:
	 if (showOverlay)
	 {		 
		 // Drawn after the pad and the highlight, so the grey cells hide them while the messages
		 // are shown.
		 for(int i=0; i < activeCells; i++) 
		 {
			 cellX = cellPositions[i][0] * cellWidth;
			 cellY = cellPositions[i][1] * cellHeight;

			 g.setColor(192, 192, 192);
			 g.drawRect(cellX + 1, cellY + topOffset, cellWidth - 3, cellHeight - 3);
			 g.drawRect(cellX + 2, cellY + topOffset + 1, cellWidth - 5, cellHeight - 5);
		 
			// Grey border:
			 g.setColor(128, 128, 128);
		 
			
			 g.drawLine (cellX + 2,             cellY + cellHeight + topOffset - 4, cellX + cellWidth - 3, cellY + cellHeight + topOffset - 4);
			 g.drawLine (cellX + 1,             cellY + cellHeight + topOffset - 3, cellX + cellWidth - 2, cellY + cellHeight + topOffset - 3);
		 
			 g.drawLine (cellX + cellWidth - 3, cellY + cellHeight + topOffset - 3, cellX + cellWidth - 3, cellY + topOffset + 1);
			 g.drawLine (cellX + cellWidth - 2, cellY + cellHeight + topOffset - 4,  cellX + cellWidth - 2, cellY + topOffset);
		 
			 g.setColor(224, 224, 224);
			 g.fillRect(cellX + 3, cellY + topOffset + 2, cellWidth - 6, cellHeight - 6);
		 }
		 
		// Place this title in the center of the screen at startup, and likewise
		// when the game has ended
		g.setColor(0, 0, 255);
		g.drawString(titleText, canvasWidth/2, canvasHeight/3, Graphics.BASELINE|Graphics.HCENTER); 
		g.drawString(promptText, canvasWidth/2, 2*canvasHeight/3, Graphics.BASELINE|Graphics.HCENTER);
		// The third line sits one font height plus 3 pixels below the prompt.
		g.drawString(continueText, canvasWidth/2, 2*canvasHeight/3 + (font.getHeight() + 3), Graphics.BASELINE|Graphics.HCENTER);
	 }
	 
	if(showMarker) 
	{
				
		// Draw a check mark in the cell that was expected:
		int x = hintCell[0] * cellWidth;
		int y = hintCell[1] * cellHeight;
		g.setColor(128, 128, 128);
		
		// Three lines one pixel apart give a 3 pixel stroke. It runs from a third across and
		// halfway down, to halfway across and three quarters down, then up to three quarters
		// across and a quarter down. In an 80 x 101 cell that is x 26, 40, 60 and y 50, 75, 25.
		g.drawLine(x + cellWidth/3,             y + topOffset + cellHeight/2 - 1,   x +   cellWidth/2,     y + topOffset + 3*cellHeight/4 - 1);
		g.drawLine(x + cellWidth/3,             y + topOffset + cellHeight/2,       x +   cellWidth/2,     y + topOffset + 3*cellHeight/4);
		g.drawLine(x + cellWidth/3,             y + topOffset + cellHeight/2 + 1,   x +   cellWidth/2,     y + topOffset + 3*cellHeight/4 + 1);
		
		g.drawLine(x + cellWidth/2,             y + topOffset + 3*cellHeight/4 - 1,   x +   3*cellWidth/4,     y + topOffset + cellHeight/4 - 1);
		g.drawLine(x + cellWidth/2,             y + topOffset + 3*cellHeight/4,     x +   3*cellWidth/4,     y + topOffset + cellHeight/4);
		g.drawLine(x + cellWidth/2,             y + topOffset + 3*cellHeight/4 + 1,   x +   3*cellWidth/4,     y + topOffset + cellHeight/4 + 1);
			
	}
		
	if(showAnswer) 
	{
		// Cover the pad:
		for(int i=0; i < activeCells; i++) 
		{
			cellX = cellPositions[i][0] * cellWidth;
			cellY = cellPositions[i][1] * cellHeight;

			g.setColor(192, 192, 192);
			g.drawRect(cellX + 1, cellY + topOffset, cellWidth - 3, cellHeight - 3);
			g.drawRect(cellX + 2, cellY + topOffset + 1, cellWidth - 5, cellHeight - 5);
		 
			// Grey border:
			g.setColor(128, 128, 128);
		 
			g.drawLine (cellX + 2,             cellY + cellHeight + topOffset - 4, cellX + cellWidth - 3, cellY + cellHeight + topOffset - 4);
			g.drawLine (cellX + 1,             cellY + cellHeight + topOffset - 3, cellX + cellWidth - 2, cellY + cellHeight + topOffset - 3);
		 
			g.drawLine (cellX + cellWidth - 3, cellY + cellHeight + topOffset - 3, cellX + cellWidth - 3, cellY + topOffset + 1);
			g.drawLine (cellX + cellWidth - 2, cellY + cellHeight + topOffset - 4,  cellX + cellWidth - 2, cellY + topOffset);
		 
			g.setColor(224, 224, 224);
			g.fillRect(cellX + 3, cellY + topOffset + 2, cellWidth - 6, cellHeight - 6);
		}
		
		// Draw an X in the cell that was pressed:
		int selectedCellX = cellPositions[indexOfKey(pressedKey)][0] * cellWidth;
		int selectedCellY = cellPositions[indexOfKey(pressedKey)][1] * cellHeight;
		
		g.setColor(128, 128, 128);
		
		// Draw an X:
		g.drawLine(selectedCellX + cellWidth/4, selectedCellY + topOffset + cellHeight/4 - 1, selectedCellX + 3*cellWidth/4, selectedCellY + topOffset + 3*cellHeight/4 - 1);
		// The X runs between the quarter and three-quarter points of the pressed cell, three
		// pixels thick.
		g.drawLine(selectedCellX + cellWidth/4, selectedCellY + topOffset + cellHeight/4    , selectedCellX + 3*cellWidth/4, selectedCellY + topOffset + 3*cellHeight/4    );
		g.drawLine(selectedCellX + cellWidth/4, selectedCellY + topOffset + cellHeight/4 + 1, selectedCellX + 3*cellWidth/4, selectedCellY + topOffset + 3*cellHeight/4 + 1);
		
		g.drawLine(selectedCellX + cellWidth/4, selectedCellY + topOffset + 3*cellHeight/4 - 1, selectedCellX + 3*cellWidth/4, selectedCellY + topOffset + cellHeight/4 - 1);
		g.drawLine(selectedCellX + cellWidth/4, selectedCellY + topOffset + 3*cellHeight/4    , selectedCellX + 3*cellWidth/4, selectedCellY + topOffset + cellHeight/4    );
		g.drawLine(selectedCellX + cellWidth/4, selectedCellY + topOffset + 3*cellHeight/4 + 1, selectedCellX + 3*cellWidth/4, selectedCellY + topOffset + cellHeight/4 + 1);
		
		// Hint:
		int x = hintCell[0] * cellWidth;
		int y = hintCell[1] * cellHeight;
		g.setColor(128, 128, 128);
		
		// Draw a check:
		g.drawLine(x + cellWidth/3,             y + topOffset + cellHeight/2 - 1,   x +   cellWidth/2,     y + topOffset + 3*cellHeight/4 - 1);
		g.drawLine(x + cellWidth/3,             y + topOffset + cellHeight/2,       x +   cellWidth/2,     y + topOffset + 3*cellHeight/4);
		g.drawLine(x + cellWidth/3,             y + topOffset + cellHeight/2 + 1,   x +   cellWidth/2,     y + topOffset + 3*cellHeight/4 + 1);
		
		g.drawLine(x + cellWidth/2,             y + topOffset + 3*cellHeight/4 - 1,   x +   3*cellWidth/4,     y + topOffset + cellHeight/4 - 1);
		g.drawLine(x + cellWidth/2,             y + topOffset + 3*cellHeight/4,     x +   3*cellWidth/4,     y + topOffset + cellHeight/4);
		g.drawLine(x + cellWidth/2,             y + topOffset + 3*cellHeight/4 + 1,   x +   3*cellWidth/4,     y + topOffset + cellHeight/4 + 1);
		
		g.setColor(0, 0, 255);
		g.drawString(titleText, canvasWidth/2, canvasHeight/3, Graphics.BASELINE|Graphics.HCENTER); 
		g.drawString(promptText, canvasWidth/2, 2*canvasHeight/3, Graphics.BASELINE|Graphics.HCENTER);
		g.drawString(continueText, canvasWidth/2, 2*canvasHeight/3 + (font.getHeight() + 3), Graphics.BASELINE|Graphics.HCENTER);
	}
	
	// Outline the flashing cell:
	if(flashing)
	{
		cellX = highlightCell[0] * cellWidth;
		cellY = highlightCell[1] * cellHeight;
		
		g.setColor(0, 0, 0);
		g.drawRect(cellX + 1, cellY + topOffset, cellWidth - 3, cellHeight - 3);
		g.drawRect(cellX + 2, cellY + topOffset + 1, cellWidth - 5, cellHeight - 5);
		
		g.setColor(128, 128, 128);
		g.drawLine (cellX + 2,             cellY + cellHeight + topOffset - 4, cellX + cellWidth - 3, cellY + cellHeight + topOffset - 4);
		g.drawLine (cellX + 1,             cellY + cellHeight + topOffset - 3, cellX + cellWidth - 2, cellY + cellHeight + topOffset - 3);
		g.drawLine (cellX + cellWidth - 3, cellY + cellHeight + topOffset - 3, cellX + cellWidth - 3, cellY + topOffset + 1);
		g.drawLine (cellX + cellWidth - 2, cellY + cellHeight + topOffset - 4,  cellX + cellWidth - 2, cellY + topOffset);
	}
	
	flashing = false;
	
	} // End of method paint()
	
	
	public final void commandAction(Command c, Displayable d) 
	{
		// Gracefully exit, if user attempts at ANY time		
		if(c == exitCommand) 
		{	
		    // Close the RMS recordstore that we've used to save these high scores:
			closeStore(recordStore);
			
			// Close the MIDlet:
			midlet.notifyDestroyed();
		}
		
		// Transitions from this Canvas to the Menu:
		if(c == menuCommand) 
		{
			// Drop the reference to the thread on which the 'run' commands execute:
			gameThread = null;
			// Clearing the reference does not stop a running playback thread; it finishes on its
			// own.
			Display.getDisplay(midlet).setCurrent(midlet.getMenu());
		}
		
	} // End of commandAction()
	
	
	public final void keyPressed(int keyCode) 
	{   
		pressedKey = keyCode;
		
		// The game actions are mapped to the digit keys:
		// 
		// FIRE  = key 5
		// UP    = key 2
		// LEFT  = key 4
		// RIGHT = key 6
		// DOWN  = key 8
		//
		switch (getGameAction(keyCode)) {
	        case UP:
	            pressedKey = KEY_NUM2;
	            break;
	        case DOWN:
	            pressedKey = KEY_NUM8;
	            break;
	        case LEFT:
	            pressedKey = KEY_NUM4;
	            break;
	        case RIGHT:
	            pressedKey = KEY_NUM6;
	            break;
	        case FIRE:
	            pressedKey = KEY_NUM5;
	            break;
			default:
				break;
		}
	
		// Order matters here. nextRound clears readyToStart, so the key that starts a game is not
		// also judged as a move by the block below.
		if (readyToStart && !inputEnabled) 
		{
			// Begin the game: reset the session:
			startSession();
			
			// Initialize the first round:
			nextRound();
		}

		// A key is judged only after playback ends and while the round is live. Keys of cells not
		// yet in play fall through the loop and are ignored, including by the time check.
		if (readyToStart && inputEnabled)
		{
			// Only the keys of the cells in play are valid:
			for(int i=0; i < activeCells; i++) 
			{
				// Play the note, if the clicked note is 
				// within our key scheme: One note per key please:
				if(pressedKey == keyCodes[i])
				{
					if(soundOn)
					{						
						 sound.init(toneFrequencies[i], noteDelay);
						 sound.setGain(midlet.getVolumeGauge().getValue() * 10);
						 sound.play(1);
					}

					// Time out if the player didn't press the key in time:
					keyTime = System.currentTimeMillis();
					// The time limit is checked only when a valid key arrives; no timer ends the
					// round on its own.
					if(keyTime - roundStartTime > currentTimeLimit)
					{
						if(score > highScore)
						{
							highScore = score;
							saveHighScore(recordStore);
						}
					    onTimeOut();
						return;
					}

					// First, set the flashing cell's color to white (which was only ever temporary):
					highlightRed   = 255;
					highlightGreen = 255;
					highlightBlue  = 255;
					
					highlightCell = cellPositions[indexOfKey(pressedKey)];

					// One Timer is created on first use and reused for every key.
					if(timer == null)
						timer = new Timer();
					// The task reads pressedKey when it fires, noteDelay ms later, not when it was
					// scheduled.
					timerTask = new TimerTask()
					{
						// Restores the pressed cell's color after the note:
						public void run()
						{
							highlightRed = colors[indexOfKey(pressedKey)][0];
							highlightGreen = colors[indexOfKey(pressedKey)][1];
							highlightBlue = colors[indexOfKey(pressedKey)][2];
							
							highlightCell = cellPositions[indexOfKey(pressedKey)];
							
							if(soundOn)
								sound.stop();
	
							repaint();
						}
					};
					
					timer.schedule(timerTask, noteDelay);

					flashing = true;
					
					// Fill the in the colors, before they are corrected according to
					// the sequence to complete the round:
					repaint();

					// Each accepted key extends the deadline for the next one by timeStep.
					currentTimeLimit += timeStep;

					// The correct move is the first element in the playerQueue array:
				
					int[][] currentBlock = (int[][])playerQueue.elementAt(0);

					// Show the hint:
					hintCell = currentBlock[0];
					
					// If the correct block was pressed:
					if(pressedKey == currentBlock[2][0])
					{
						// A queue of size 1 means this key completed the whole sequence. nextRound
						// then plays the sequence again with one more move, and copySequence
						// refills the queue.
						repaint();

						// If success has been repeated thus far:
						if(playerQueue.size() == 1)
						{
							// Congratulations if called for:
								// If there are more moves to be made:
								if(rounds.size() > 0)
								{
									// Get ready for the next round:
									inputEnabled = false;

									// REWARD! +1 Step:
									score++;

									nextRound();

								}else
								{ 
									// The sequence is empty: the game is over.
									if(score > highScore)
									{
										highScore = score;
										saveHighScore(recordStore);
									}
									
									titleText    = congratulationsText;
									promptText   = pressAnyKeyText;
									continueText = toContinueText;
									
									repaint();
									serviceRepaints();
									inputEnabled = false;
								}
						}
					}else
					{
						// Wrong block..
						// GAME OVER check if new highscore of course:
						if(score > highScore)
						{
							highScore = score;
							saveHighScore(recordStore);
						}

						// readyToStart stays true while input is disabled, so the next key press
						// goes through startSession, which replaces rounds and playerQueue and
						// resets the score.
						showAnswer = true;
							
						titleText    = gameOverText;
						promptText   = pressAnyKeyText;
						continueText = toContinueText;
									
						if(soundOn)
							playGameOverTone();
							
						repaint();
						serviceRepaints();
							
						inputEnabled = false;
					}

					// Ripple the elements up by 1 index:
					if(playerQueue.size() > 1)
					{
						// Drops the head so the next expected move sits at index 0. With one
						// element left nothing is removed, and the queue is rebuilt by
						// copySequence.
						playerQueue.setElementAt(playerQueue.elementAt(1), 0);
						playerQueue.removeElementAt(1);
					}
					
				} // end if
			} // end for i
		} // end if inputEnabled
		
	} // end of keyPressed()
	
	
	
	
	
/*
###############
###############
	 RMS MODULE  
###############
###############

*/
private RecordStore openRecordStore(String recordStoreName)
{	
	RecordStore recordStore = null;
	
	try
	{
		// Passing true creates the store when it does not exist. On any failure null is returned,
		// and every later use of the store catches the resulting exception.
		recordStore = RecordStore.openRecordStore(recordStoreName, true);
	}
	catch(Exception e)
	{}
	
	return recordStore;
}

private void closeStore(RecordStore recordStore)
{
	try
	{
		recordStore.closeRecordStore();
	}
	catch(Exception e)
	{}
}

private void writeFirstRecord(String highScore, RecordStore recordStore)
{
	try
	{
		byte[] score = highScore.getBytes();
		recordStore.addRecord(score, 0, score.length);
	}
	catch(Exception e)
	{}
}

private void saveHighScore(RecordStore recordStore)
{
	try
	{
		int recordID = 1;
		
		// The score is stored as its decimal digits, so 12 becomes the bytes of "12". Any failure
		// is ignored.
		byte[] score = (new Integer(highScore).toString()).getBytes();
		recordStore.setRecord(recordID, score, 0, score.length);
	}
	catch(Exception e)
	{}
}

private int loadHighScore(RecordStore recordStore)
{
	int highScore = 0;
	
	int recordID = 1;
	
	try
	{		
		byte[] data = new byte[recordStore.getRecordSize(recordID)];
		int size = recordStore.getRecord(recordID, data, 0);
		
		String score = (new String(data, 0, size));
		
		// Any failure, whether a null store, a missing record 1 or text that is not a number,
		// leaves the result at 0.
		highScore = Integer.parseInt(score);
	}
	catch(Exception e)
	{
	}
	
	return highScore;
}


} // End of class FollowMeCanvas
