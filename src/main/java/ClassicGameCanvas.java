/*
 * Runs a repeat-the-sequence memory game on a canvas: each round appends one random pad index to
 * sequence, plays the whole sequence back as lit images and tones on a worker thread, then checks
 * key presses against a queue copied from it. keyPressed drives the state held in idle and
 * awaitingInput. A key with no game running starts one through setupGame and startGame, which
 * launch run, and run opens the input phase when playback ends. A full match scores a point and
 * starts the next round; a wrong or late key ends the game. The high score is kept as text in
 * record 1 of a record store.
 */
import com.nokia.mid.sound.Sound;

import java.io.IOException;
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
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ClassicGameCanvas extends Canvas implements CommandListener, Runnable {
	
    int startLength = 3;
    int speedLevel = 3;
    /**
     * Captured once when the canvas is built; paint uses these for layout and centering, so a
     * later size change is not picked up.
     */
    int screenWidth = getWidth();
    int screenHeight = getHeight();
    int tickCounter = 0;
    /**
     * Shifts every centered image 5 pixels below the vertical midpoint.
     */
    int imageOffset = 5;
    /**
     * Index into images for the pad layer paint draws first: 0 to 3 light a pad and 4 shows the
     * dark board; run and the flash task also write it from their own threads.
     */
    int currentImageIndex = 4;
    int currentIndex;
    int pressedKey;
    /**
     * Time playback finished; each key's delay is measured from here, not from the previous key.
     */
    long sequenceEndTime;
    long keyPressTime;
    /**
     * idle and awaitingInput form the round state: idle without awaitingInput means nothing is
     * running and the next key starts a new game, both true means the player is repeating the
     * sequence, and idle false means run is playing it back.
     */
    boolean idle;
    boolean awaitingInput;
    boolean matched;
    boolean gameOver;
    boolean introVisible;
    boolean soundEnabled;
    int keyCount;
    int maxSequence;
    int score;
    int highScore;
    int toneDuration;
    int initialTimeLimit;
    int initialTimeStep;
    /**
     * Milliseconds allowed from sequenceEndTime to a key; it starts at initialTimeLimit and grows
     * by timeIncrement after each accepted key, so with 3000 and 2000 the first key must come
     * within 3000 ms, the second within 5000 ms and the third within 7000 ms of playback ending.
     */
    int timeLimit;
    int timeIncrement;
    
    //menu
    private FollowMe midlet;
    private Command exitCommand;
    private Command menuCommand;
    
    /**
     * Opened during field initialization, before the constructor body runs; it is null if opening
     * fails, and then every record helper ends in its catch block and the high score reads as 0.
     */
    private RecordStore scoreStore = openScoreStore("maxscores2");
    
    //sounds
    int[] keyCodes = new int[]{KEY_NUM1, KEY_NUM3, KEY_NUM7, KEY_NUM9};
    /**
     * Pad i answers to keyCodes[i] and sounds at frequencies[i], so the pads are keys 1, 3, 7 and
     * 9 at 600 to 900 Hz; both arrays must keep the same order as images slots 0 to 3.
     */
    int[] frequencies = new int[]{600, 700, 800, 900};
    Sound sound;
    
    //images
    Image idleImage;
    Image startImage;
    Image okImage;
    Image wrongImage;
    Image greenImage;
    Image redImage;
    Image blueImage;
    Image yellowImage;
    /**
     * Slots 0 to 3 are the green, red, yellow and blue pads matching keyCodes, 4 the dark board, 5
     * the wrong overlay, 6 the ok overlay and 7 the start overlay.
     */
    Image[] images = new Image[8];
    Random random;
    /**
     * sequence holds every pad index of the game so far; expectedInput is the part the player has
     * still to enter, with the next pad at element 0.
     */
    Vector sequence;
    Vector expectedInput;
    
	String emptyText;
	String pressAnyKeyText;
	String toBeginText;
	String timeOutText;
	String toContinueText;
	String gameOverText;
	String line1;
	String line2;
	String line3;
    Font font;
    Timer flashTimer;
    TimerTask flashTask;
    Thread gameThread;
	Thread wrongSoundThread;
	Thread timeOutSoundThread;
    
	public ClassicGameCanvas(FollowMe midlet) {
		this.midlet = midlet;
		exitCommand = new Command("Exit", Command.EXIT, 1);
		menuCommand = new Command("Menu", Command.SCREEN, 1);		
		addCommand(exitCommand);
		addCommand(menuCommand);
		setCommandListener(this);
		// resetState must come first: it sets maxSequence to 1000, which setupGame uses to size
		// the vectors and run uses as its cap; left at 0, run would never add a pad.
		resetState();
		setupGame();
		
		try {
			startImage = Image.createImage("/genius1_ini.png");
			wrongImage = Image.createImage("/genius1_nok.png");
			idleImage = Image.createImage("/genius1.png");
			okImage = Image.createImage("/genius1_ok.png");			
			redImage = Image.createImage("/genius1_red.png");
			blueImage = Image.createImage("/genius1_blue.png");
			yellowImage = Image.createImage("/genius1_yellow.png");
			greenImage = Image.createImage("/genius1_green.png");
		} catch (IOException e) {
			
		}
		images[0] = greenImage;
		images[1] = redImage;
		images[2] = yellowImage;
		images[3] = blueImage;
		images[4] = idleImage;
		images[5] = wrongImage;
		images[6] = okImage;
		images[7] = startImage;
	}
	
	public final void resetState() {
		idle = true;
		awaitingInput = false;
		matched = false;
		gameOver = false;
		introVisible = true;
		maxSequence = 1000;
		score = 0;
		highScore = loadHighScore(scoreStore);	
        try {
            // An empty store gets one record holding the loaded score, so record 1 exists before
            // saveHighScore calls setRecord on it; a fresh store therefore starts at 0.
            if (scoreStore.getNumRecords()==0) {
            	addScoreRecord(new Integer(highScore).toString(), scoreStore);         	
            }
        } catch (Exception e) {}
    	font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);		
		emptyText = "";
		pressAnyKeyText = "Press any key";
		toBeginText = "to begin.";
		timeOutText = "Time Out!";
		toContinueText = "to continue.";
		gameOverText = "Game Over!";
		line1 = emptyText;
		line2 = pressAnyKeyText;
		line3 = toBeginText;
	}
		
	/**
	 * Prepares a fresh game: new empty vectors and Random, tone length back to 500 ms, score 0,
	 * and the sound flag taken from the application property and the options screen.
	 */
	public final void setupGame() {
        toneDuration = 500;
        keyCount = 4;
        initialTimeLimit = 3000;
        initialTimeStep = 2000;
        sequence = new Vector(maxSequence);
        expectedInput = new Vector(maxSequence);        
        random = new Random();
        try {
        	// getAppProperty gives null when the property is absent, and the resulting
        	// NullPointerException is caught below to turn sound off.
        	if (midlet.getAppProperty("nokiasound").equals("true")) {
                sound = new Sound(frequencies[0], toneDuration);
                // The volume gauge runs 0 to 10, so the gain is 0 to 100; the default of 5 gives
                // 50.
                sound.setGain(midlet.getVolumeGauge().getValue()*10);
        		soundEnabled = true;
        		// Option 0 keeps sound on and option 1 turns it off; any other index leaves it on.
        		if (midlet.getSoundChoice().getSelectedIndex() == 0) {
            		soundEnabled = true;
        		}
        		if (midlet.getSoundChoice().getSelectedIndex() == 1) {
            		soundEnabled = false;
        		}
        	} else {
        		soundEnabled = false;
        	}
    	} catch (NullPointerException e) {
    		soundEnabled = false;
    	}
        wrongSoundThread = null;
        timeOutSoundThread = null;        
		matched = false;
		gameOver = false;
		score = 0;
	}
	
	/**
	 * The remainder of nextInt() by four ranges from -3 to 3 and negatives are flipped, so -7
	 * gives -3 and then 3, always landing in 0 to keyCount-1.
	 */
	public final int randomIndex(Random rand) {
		int i = rand.nextInt() % keyCount;
		if (i < 0) {
			i *= -1;
		}
		return i;
	}

	/**
	 * Starts a playback thread only when idle, then clears idle so a second call before run
	 * finishes cannot start another; it also resets the time limit for the coming input phase.
	 */
	public final void startGame() {
		if (idle) {
	        gameThread = new Thread(this);
	        gameThread.start();
		}
		idle = false;
		awaitingInput = false;
		introVisible = false;	
        timeLimit = initialTimeLimit;
        timeIncrement = initialTimeStep;
	}
	
	/**
	 * Rebuilds expectedInput as a full copy of sequence, so the player must repeat the whole
	 * sequence each round; run then appends the new pad to both.
	 */
	public final void resetQueue() {
		if (expectedInput.size() > 0) {
			expectedInput.removeAllElements();
		}
		if (sequence.size() > 0) {
			for(int i = 0; i < sequence.size(); i++) {
				expectedInput.addElement(sequence.elementAt(i));
			}
		}
	}
	
	/**
	 * Clears awaitingInput while idle stays true, so the next key goes through keyPressed's start
	 * branch and begins a new game.
	 */
	public final void endGame() {
		introVisible = true;
		awaitingInput = false;
		line1 = timeOutText;
		line2 = pressAnyKeyText;
		line3 = toContinueText;
		if (soundEnabled) {
			playTimeOutSound();
		}
		gameOver = true;
		repaint();
		serviceRepaints();
	}
	
	/**
	 * A code not in keyCodes yields 0.
	 */
	public final int indexOfKey(int keyCode) {
		int index = 0;
		for(int i = 0; i < keyCodes.length; i++) {
			if (keyCode == keyCodes[i]) {
				index = i;
			}
		}
		return index;
	}
	
	/**
	 * Plays five falling tones from 1300 to 900 Hz on a separate thread so keyPressed returns at
	 * once; each tone has 100 ms of silence before and after, about a second in all.
	 */
	public final void playWrongSound() {
		final int[] wrongTones = new int[]{1300, 1200, 1100, 1000, 900};
		final int[] wrongDurations = new int[]{75, 75, 75, 75, 150};
		wrongSoundThread = new Thread(new Runnable() {
			public final void run() {
				sound.stop();
				for(int i = 0; i < wrongTones.length; i++) {
					try {
						Thread.sleep(100);
					} catch (java.lang.InterruptedException ignore) {}
					sound.stop();
                    sound.init(wrongTones[i], wrongDurations[i]);
                    sound.setGain(midlet.getVolumeGauge().getValue()*10);
                    sound.play(1);
					try {
						Thread.sleep(100);
					} catch (java.lang.InterruptedException ignore) {}
				}
			}
		});
		wrongSoundThread.start();
	}
	
	/**
	 * Same pattern as playWrongSound with four 75 ms tones alternating high and low.
	 */
	public final void playTimeOutSound() {
		final int[] timeOutTones = new int[]{1300, 1100, 1300, 900};
		final int[] timeOutDurations = new int[]{75, 75, 75, 75};		
		timeOutSoundThread = new Thread(new Runnable() {
			public final void run() {
				sound.stop();
				for(int i = 0; i < timeOutTones.length; i++) {
					try {
						Thread.sleep(100);
					} catch (java.lang.InterruptedException ignore) {}
					sound.stop();
                    sound.init(timeOutTones[i], timeOutDurations[i]);
                    sound.setGain(midlet.getVolumeGauge().getValue()*10);
                    sound.play(1);
					try {
						Thread.sleep(100);
					} catch (java.lang.InterruptedException ignore) {}
				}
			}
		});
		timeOutSoundThread.start();
	}

	/**
	 * One round of playback: rebuild the expected queue, shorten the tone, wait 1.5 s, append one
	 * random pad, play the whole sequence, then open the input phase.
	 */
	public final void run() {
		resetQueue();
		repaint();
		serviceRepaints();	
        // Each round is 30 ms faster while the length is at least 150: 500, 470, 440 and so on
        // down to 120 ms, where it stays.
        if (toneDuration >= 150) {
        	toneDuration -= 30;
        }
		try {
			Thread.sleep(1500);
		} catch (java.lang.InterruptedException ignore) {}
		matched = false;
		gameOver = false;
		// The new pad also goes into expectedInput because resetQueue copied sequence before the
		// pad existed.
		if (sequence.size() < maxSequence) {
			currentIndex = randomIndex(random);
			sequence.addElement(new Integer(currentIndex));
			expectedInput.addElement(new Integer(currentIndex));
		}
		// Each step lights a pad for toneDuration and then shows the dark board for toneDuration,
		// so n pads take 2 × n × toneDuration after the pause; three pads at 470 ms take about 2.8
		// s.
		for(int i = 0; i < sequence.size(); i++) {
			currentIndex = ((Integer)sequence.elementAt(i)).intValue();
			currentImageIndex = currentIndex;
			if (soundEnabled) {
	            sound.init(frequencies[currentIndex], toneDuration);
	            sound.setGain(midlet.getVolumeGauge().getValue()*10);
	            sound.play(1);
			}
			repaint();
			try {
				Thread.sleep(toneDuration);
			} catch(java.lang.InterruptedException ignore) {}
			currentImageIndex = 4;
			if (soundEnabled) {
				sound.stop();
			}
			repaint();	
			try {
				Thread.sleep(toneDuration);
			} catch(java.lang.InterruptedException ignore) {}	
		}
		// At the cap the sequence is emptied, so on the last correct key keyPressed finds it
		// empty, saves the score and stops without a new round.
		if (sequence.size() == maxSequence) {
			sequence.removeAllElements();
		}
		// Set only after playback, so keys pressed while run is playing are neither judged nor
		// start a game.
		awaitingInput = true;
		idle = true;
		sequenceEndTime = System.currentTimeMillis();
	}
    
    /**
     * Paints back to front: black background, score texts, the current pad layer and start
     * overlay, then the intro, ok and wrong layers as their flags allow, each drawn over the
     * earlier ones.
     */
    public final void paint(Graphics g) {    	
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, screenWidth, screenHeight);   
		g.setColor(0, 0, 255);
		g.drawString("Score: " + score, 0, 0, Graphics.LEFT | Graphics.TOP);
		// Right-aligned by hand: x is the width minus 5 pixels minus the text width measured with
		// font.
		g.drawString("Max: " + highScore, screenWidth - 5 - font.stringWidth("Max: " + highScore), 0, Graphics.LEFT | Graphics.TOP);		
		g.drawImage(images[currentImageIndex], screenWidth/2, (screenHeight/2) + imageOffset, Graphics.HCENTER | Graphics.VCENTER);
		g.drawImage(images[7], screenWidth/2, (screenHeight/2) + imageOffset, Graphics.HCENTER | Graphics.VCENTER);
		if (introVisible) {
			g.drawImage(images[4], screenWidth/2, (screenHeight/2) + imageOffset, Graphics.HCENTER | Graphics.VCENTER);
			g.drawImage(images[7], screenWidth/2, (screenHeight/2) + imageOffset, Graphics.HCENTER | Graphics.VCENTER);			
			g.setColor(255, 255, 255);
			// line1 sits at a third of the height and line2 just below two thirds, with line3 one
			// font height plus 6 pixels lower.
			g.drawString(line1, screenWidth / 2, screenHeight / 3, Graphics.HCENTER | Graphics.BASELINE);
			g.drawString(line2, screenWidth / 2, (2 * screenHeight) / 3 + 3, Graphics.HCENTER | Graphics.BASELINE);
			g.drawString(line3, screenWidth / 2, (2 * screenHeight) / 3 + (font.getHeight() + 6), Graphics.HCENTER | Graphics.BASELINE);
		}
		if (matched) {
			g.drawImage(images[6], screenWidth/2, (screenHeight/2) + imageOffset, Graphics.HCENTER | Graphics.VCENTER);
		}
		if (gameOver) {
			g.drawImage(images[5], screenWidth/2, (screenHeight/2) + imageOffset, Graphics.HCENTER | Graphics.VCENTER);
			g.setColor(255, 255, 255);
			g.drawString(line1, screenWidth / 2, screenHeight / 3, Graphics.HCENTER | Graphics.BASELINE);
			g.drawString(line2, screenWidth / 2, (2 * screenHeight) / 3 + 3, Graphics.HCENTER | Graphics.BASELINE);
			g.drawString(line3, screenWidth / 2, (2 * screenHeight) / 3 + (font.getHeight() + 6), Graphics.HCENTER | Graphics.BASELINE);			
		}
    }

	public final void commandAction(Command c, Displayable d) {
			if (c == exitCommand) {
			    // The store is closed before the MIDlet is told to end.
			    closeScoreStore(scoreStore);
	    		midlet.notifyDestroyed();
			}
	        if (c == menuCommand) {
	        	//drop the game thread reference and return to the menu
	        	gameThread = null;
	    		Display.getDisplay(midlet).setCurrent(midlet.getMenu());
	        }
	}
	
	public final void keyPressed(int keyCode) {
		pressedKey = keyCode;
		// FIRE, UP, DOWN, LEFT and RIGHT become 5, 2, 8, 4 and 6, none of which is in keyCodes, so
		// during input they match no pad; any other key keeps its own code.
		switch (getGameAction(keyCode)) {
		case FIRE:
			pressedKey = KEY_NUM5;
			break;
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
		}
        // setupGame and startGame leave idle false, so the input branch below skips this same key.
        if (idle && !awaitingInput) {
    		setupGame();
    		startGame();
        }        
		if (idle && awaitingInput) {
			// Only the four pad keys are judged; every other key is ignored while input is
			// awaited.
			for (int i = 0; i < keyCount; i++ ){
			    if (pressedKey == keyCodes[i]) {
					if (soundEnabled) {
			            sound.init(frequencies[i], toneDuration);
			            sound.setGain(midlet.getVolumeGauge().getValue()*10);
			            sound.play(1);
					}
		            keyPressTime = System.currentTimeMillis();
					// A late key ends the game before it is judged; since the limit counts from
					// sequenceEndTime it covers all keys of the round so far.
					if (keyPressTime - sequenceEndTime > timeLimit) {
			        	if (score > highScore) {
			        		highScore = score;
			    	        saveHighScore(scoreStore);
			        	}
						endGame();
						return;
					}
					currentImageIndex = indexOfKey(pressedKey);
					// One Timer is made on first use and reused; each press schedules a task that
					// puts the dark board back after toneDuration, running on the timer thread.
					if (flashTimer == null) {
						flashTimer = new Timer();
					}
					flashTask = new TimerTask() {	
						public final void run() {						
							currentImageIndex = 4;
							repaint();
						}
					};
					flashTimer.schedule(flashTask, toneDuration);
					repaint();
					timeLimit += timeIncrement;
					// Element 0 is the pad due now, so any other pad key counts as wrong.
					int expectedValue = ((Integer)expectedInput.elementAt(0)).intValue();
					if (pressedKey == keyCodes[expectedValue]) {	
						matched = true;
						repaint();
						// The last pending pad matched: with a sequence in play the score rises
						// and startGame, seeing idle still true, launches the next round's thread.
						if (expectedInput.size() == 1) {
							if (sequence.size() > 0) {
								awaitingInput = false;
								score++;
								startGame();
							} else {
					        	if (score > highScore) {
					        		highScore = score;
					    	        saveHighScore(scoreStore);
					        	}
								awaitingInput = false;
							}
						}
					} else {
			        	// A wrong key ends the game, saving the high score first if it was beaten.
			        	if (score > highScore) {
			        		highScore = score;
			    	        saveHighScore(scoreStore);
			        	}
						gameOver = true;
						line1 = gameOverText;
						line2 = pressAnyKeyText;
						line3 = toContinueText;
						if (soundEnabled) {
							playWrongSound();
						}
						repaint();
						serviceRepaints();
						awaitingInput = false;
					}
					// Drops the head of the queue by moving element 1 into slot 0 and removing
					// element 1; a lone remaining element stays until run calls resetQueue.
					if (expectedInput.size() > 1) {
						expectedInput.setElementAt(expectedInput.elementAt(1), 0);
						expectedInput.removeElementAt(1);
					}
			    }
			}
		}
	}
	
    /**
     * Creates the store if it does not exist.
     */
    private RecordStore openScoreStore(String rmsName) {
        RecordStore s;
        try {
            s = RecordStore.openRecordStore(rmsName,true);
        } catch (Exception e) {
            return null;
        }
        return s;
    }
    
    private void closeScoreStore(RecordStore store) {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
            return;
        }
    }
    
    /**
     * Stores the text as its default-encoding bytes in a new record.
     */
    private void addScoreRecord(String scoreValue, RecordStore store) {
        try { 
            byte[] bt = scoreValue.getBytes(); 
            store.addRecord(bt, 0, bt.length); 
            
        } catch (Exception e) {
            return;
        }
    }
    
    /**
     * Overwrites record 1 with highScore as decimal text, so 12 becomes the bytes of "12";
     * failures are ignored.
     */
    private void saveHighScore(RecordStore store) {
        int record = 1;         
        try { 
            byte[] bt = new Integer(highScore).toString().getBytes(); 
            store.setRecord(record, bt, 0, bt.length);
            
        } catch (Exception e) {
            return;
        }
    }
    
    /**
     * A missing record, a null store or text that is not a number all give 0.
     */
    private int loadHighScore(RecordStore store) {
        int record = 1;         
        int score = 0;
        try { 
            byte[] recData = new byte[store.getRecordSize(record)];
            int len = store.getRecord(record, recData, 0);

            String sc = new String(recData, 0, len);
            score = Integer.parseInt(sc);
            
        } catch (Exception e) {
            return 0;
        }
        return score;
    }
 
}
