import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives FollowMe in MicroEmulator's window-less runner, on the built descriptor, as a player would.
 */
public class FollowMeTest {

	FollowMe midlet;

	// Starts the MIDlet as the phone does; record stores in memory unless "file" is asked for.
	void start(String rms) {
		// The system class loader lets the MIDlet's classes match the test's own, so the cast
		// below and the field reads on its screens work.
		Headless.main(new String[]{"--usesystemclassloader", "--rms", rms, "--propertiesjad", "target/FollowMe.jad", "FollowMe"});
		midlet = (FollowMe) MIDletBridge.getCurrentMIDlet();
		await(() -> current() == midlet.menu);
	}

	Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	static void await(BooleanSupplier condition) {
		// Gives a condition 10 s, polled every 20 ms, before the test fails with "timed out".
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException ignore) {}
		}
	}

	Displayable choose(int index) {
		midlet.menu.setSelectedIndex(index, true);
		// Selecting an entry fires nothing by itself, so the select command goes to the listener
		// as on a key press.
		midlet.commandAction(List.SELECT_COMMAND, midlet.menu);
		// Display changes may land later, so the test waits for the menu to leave the screen.
		await(() -> current() != midlet.menu);
		return current();
	}

	void back(Form form) {
		midlet.commandAction(midlet.backCommand, form);
		await(() -> current() == midlet.menu);
	}

	// The canvases keep their commands to themselves; the phone hands back the one pressed.
	static void press(Canvas game, String command) {
		try {
			// Looks the command up by field name, so renaming that field in a canvas breaks these
			// tests.
			java.lang.reflect.Field field = game.getClass().getDeclaredField(command);
			field.setAccessible(true);
			((CommandListener) game).commandAction((Command) field.get(game), game);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	void toMenu(Canvas game) {
		press(game, "menuCommand");
		await(() -> current() == midlet.menu);
	}

	void exit(Canvas game) {
		press(game, "exitCommand");
		await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	ClassicGameCanvas newClassicGame() {
		Form form = (Form) choose(1);
		// Game type 1 makes choice 0 open a ClassicGameCanvas; FollowMe is the default.
		midlet.gameTypeChoice.setSelectedIndex(1, true);
		back(form);
		return (ClassicGameCanvas) choose(0);
	}

	FollowMeCanvas newFollowMeGame() {
		return (FollowMeCanvas) choose(0);
	}

	// Starts a FollowMe game and waits until the sequence has flashed.
	FollowMeCanvas playFollowMe() {
		FollowMeCanvas game = newFollowMeGame();
		game.keyPressed(Canvas.KEY_NUM5);
		await(() -> game.inputEnabled);
		return game;
	}

	static void repeat(FollowMeCanvas game) {
		for (int i = 0, n = game.rounds.size(); i < n; i++) {
			// Element [2][0] of each round is the key code for that cell.
			game.keyPressed(((int[][]) game.rounds.elementAt(i))[2][0]);
		}
	}

	static void repeat(ClassicGameCanvas game) {
		for (int i = 0, n = game.sequence.size(); i < n; i++) {
			game.keyPressed(game.keyCodes[((Integer) game.sequence.elementAt(i)).intValue()]);
		}
	}

	// The first key in play that is not the expected one:
	static int wrongKey(FollowMeCanvas game) {
		int expected = ((int[][]) game.playerQueue.elementAt(0))[2][0];
		// Needs at least two keys; if keyCodes[0] is the expected one, keyCodes[1] is taken
		// instead.
		return game.keyCodes[0] == expected ? game.keyCodes[1] : game.keyCodes[0];
	}

	void openAndBack(int index, String title, String text) {
		start("memory");
		Form form = (Form) choose(index);
		assertEquals(title, form.getTitle());
		assertTrue(((StringItem) form.get(0)).getText().contains(text));
		back(form);
	}

	@Test
	public void menuListsTheJobsAndExitEndsTheMidlet() {
		start("memory");
		List menu = midlet.menu;
		assertEquals(4, menu.size());
		assertEquals("New Game", menu.getString(0));
		assertEquals("Options", menu.getString(1));
		assertEquals("Help", menu.getString(2));
		assertEquals("About FollowMe", menu.getString(3));
		midlet.commandAction(midlet.exitCommand, menu);
		await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	@Test
	public void optionsShowSoundVolumeAndGameType() {
		start("memory");
		Form form = (Form) choose(1);
		assertEquals("Options", form.getTitle());
		String[] labels = {"Sound", "Volume", "Game Type"};
		for (int i = 0; i < labels.length; i++) {
			assertEquals(labels[i], form.get(i).getLabel());
		}
		back(form);
	}

	@Test
	public void helpShowsHowToPlay() {
		openAndBack(2, "Help", "1 for green\n3 for red\n7 for yellow\n9 for blue");
	}

	@Test
	public void aboutShowsTheStudio() {
		openAndBack(3, "About FollowMe", "2005, Sample Studio");
	}

	@Test
	public void followMeGameGrowsTheSequenceAndScores() throws Exception {
		start("memory");
		FollowMeCanvas game = newFollowMeGame();
		assertEquals("Press any key", game.promptText);
		assertEquals("to begin.", game.continueText);
		game.keyPressed(Canvas.KEY_NUM5);
		await(() -> game.inputEnabled);
		assertEquals(1, game.rounds.size());
		int delay = game.noteDelay;
		// the arrows answer as the keys 2, 4, 6 and 8 do
		int[] arrows = {Canvas.UP, Canvas.LEFT, Canvas.RIGHT, Canvas.DOWN};
		// Maps the expected key to its index, then to the arrow at that index, then back to a key
		// code.
		game.keyPressed(game.getKeyCode(arrows[game.indexOfKey(((int[][]) game.rounds.elementAt(0))[2][0])]));
		assertEquals(1, game.score);
		await(() -> game.inputEnabled);
		assertEquals(2, game.rounds.size());
		assertTrue(game.noteDelay < delay);
		// one timer restores the cell after every key
		Timer timer = game.timer;
		repeat(game);
		// A whole round of keys must not create a new Timer.
		assertSame(timer, game.timer);
		assertFalse(game.showOverlay);

		// a pause and a resume keep the game on screen
		MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
		access.pauseApp();
		access.startApp();
		boolean[] shown = {false};
		// callSerially runs after the events already queued, so once it fires the resume has
		// finished.
		Display.getDisplay(midlet).callSerially(() -> shown[0] = true);
		await(() -> shown[0]);
		assertSame(game, current());
		toMenu(game);
		exit(newFollowMeGame());
	}

	@Test
	public void followMeRules() {
		start("memory");
		// a cell joins the pad at score 3
		FollowMeCanvas game = playFollowMe();
		// Score 2 plus this round's point reaches 3, the score at which the fifth cell appears.
		game.score = 2;
		repeat(game);
		assertEquals(3, game.score);
		assertEquals(5, game.activeCells);
		await(() -> game.inputEnabled);

		// a wrong key: Game Over!, with the pressed and the expected cell shown
		int[] expected = ((int[][]) game.playerQueue.elementAt(0))[0];
		game.keyPressed(wrongKey(game));
		assertEquals("Game Over!", game.titleText);
		assertTrue(game.showAnswer);
		assertArrayEquals(expected, game.hintCell);
		assertFalse(game.inputEnabled);

		// any key starts again; a key after the time limit: Time Out!
		game.keyPressed(Canvas.KEY_NUM5);
		// A new game goes back to four cells.
		assertEquals(4, game.activeCells);
		await(() -> game.inputEnabled);
		// Moves the round start back so more than 3000 ms have passed by the next key.
		game.roundStartTime -= 3001;
		repeat(game);
		assertEquals("Time Out!", game.titleText);
		assertTrue(game.showOverlay);
		assertEquals(0, game.score);
	}

	@Test
	public void classicGameIsChosenInOptionsAndPlayed() {
		start("memory");
		ClassicGameCanvas game = newClassicGame();
		assertEquals("Press any key", game.line2);
		// the pad is drawn from the eight genius1*.png images in the jar
		for (int i = 0; i < game.images.length; i++) {
			assertNotNull(game.images[i]);
		}
		game.keyPressed(Canvas.KEY_NUM1);
		await(() -> game.awaitingInput);
		repeat(game);
		assertEquals(1, game.score);
		assertTrue(game.matched);
		await(() -> game.awaitingInput);

		// the key of another colour ends the game
		int expected = ((Integer) game.expectedInput.elementAt(0)).intValue();
		// Takes the next of the four colours, wrapping around, e.g. 3 gives 0.
		game.keyPressed(game.keyCodes[(expected + 1) % 4]);
		assertEquals("Game Over!", game.line1);
		assertTrue(game.gameOver);

		// the next Classic game shows the score as its Max; too slow: Time Out!
		toMenu(game);
		ClassicGameCanvas next = (ClassicGameCanvas) choose(0);
		assertEquals(1, next.highScore);
		next.keyPressed(Canvas.KEY_NUM1);
		await(() -> next.awaitingInput);
		next.sequenceEndTime -= 3001;
		repeat(next);
		assertEquals("Time Out!", next.line1);
	}

	@Test
	public void highScoreIsKeptPerGameAcrossARestart() throws Exception {
		start("file");
		// what an earlier run kept on file does not count
		String[] stores = RecordStore.listRecordStores();
		for (int i = 0; stores != null && i < stores.length; i++) {
			RecordStore.deleteRecordStore(stores[i]);
		}
		FollowMeCanvas game = playFollowMe();
		repeat(game);
		await(() -> game.inputEnabled);
		game.keyPressed(wrongKey(game));
		assertEquals(1, game.highScore);
		toMenu(game);
		FollowMeCanvas next = newFollowMeGame();
		assertEquals(1, next.highScore);

		exit(next);
		// This second start reads the stores written by the first run.
		start("file");
		FollowMeCanvas restarted = newFollowMeGame();
		assertEquals(1, restarted.highScore);
		toMenu(restarted);
		// Classic keeps its own high score, so the FollowMe score does not carry over.
		assertEquals(0, newClassicGame().highScore);
	}

	@Test
	public void soundPlaysNotesAtTheVolumeOnlyWhenOn() {
		PrintStream out = System.out;
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		// The emulator reports each note on standard output, so the test captures that output to
		// check it.
		System.setOut(new PrintStream(played, true));
		try {
			start("memory");
			Form form = (Form) choose(1);
			midlet.volumeGauge.setValue(7);
			back(form);
			FollowMeCanvas game = playFollowMe();
			int[][] cell = (int[][]) game.rounds.elementAt(0);
			// Volume 7 appears as gain 70.
			assertTrue(played.toString().contains("Sound: " + cell[3][0] + " Hz, " + game.noteDelay + " ms, gain 70"));

			// Sound off: nothing more at this volume
			toMenu(game);
			midlet.soundChoice.setSelectedIndex(1, true);
			played.reset();
			playFollowMe();
			assertFalse(played.toString().contains("gain 70"));
		} finally {
			// Restores standard output even when an assertion fails.
			System.setOut(out);
		}
	}
}
