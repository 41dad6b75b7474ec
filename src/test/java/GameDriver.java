import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the game as the README does, in MicroEmulator's Headless host (it paints the canvas with
 * no window), and drives it by keys. Each test class runs in a JVM of its own.
 */
public abstract class GameDriver {
	static GameScreen game;
	/** The intro steps seen while starting: splash 1, splash 2, loading, title, main menu. */
	static List<String> introSeen = new ArrayList<String>();

	@BeforeClass
	public static void startGame() {
		GameScreen.random = new Random(7);
		Headless.main(new String[] { "--appclassloader", "system", "GameMidlet" });
		waitFor("the game screen", () -> GameScreen.instance != null);
		game = GameScreen.instance;
		waitFor("the first splash", () -> game.subState == 0 && game.splashImage != null);
		introSeen.add("logo1 " + game.splashImage.getWidth());
		game.keyPressed(GameScreen.KEY_FIVE);
		waitFor("the second splash", () -> game.subState == 1 && game.splashImage != null);
		introSeen.add("logo2 " + game.splashImage.getWidth());
		game.keyPressed(GameScreen.KEY_FIVE);
		waitFor("the title", () -> game.mode == GameScreen.MODE_INTRO && game.subState == 6);
		introSeen.add("title " + (game.nameImage != null && game.tileOverlay != null && game.roleImages[1] != null));
		press(GameScreen.KEY_FIVE);
		waitFor("the main menu", () -> game.mode == GameScreen.MODE_MENU && game.subState == 0);
		introSeen.add("menu");
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + " (mode " + game.mode + ", subState " + game.subState + ")");
			}
			sleep(5);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits a few frames of 139 ms. */
	static void frames(int count) {
		sleep(150L * count);
	}

	/** Presses a key and waits until a painter has read it. */
	static void press(int key) {
		waitFor("the previous key to be read", () -> game.keyCode == 8888);
		game.keyPressed(key);
		waitFor("key " + key + " to be read", () -> game.keyCode != key);
		frames(1);
	}

	/** Presses confirm until the open message has closed. */
	static void closeMessages() {
		for (int i = 0; i < 60 && game.messagePending; i++) {
			press(GameScreen.KEY_FIVE);
		}
		waitFor("the message to close", () -> !game.messagePending);
	}

	/** From anywhere, back to the main menu with row 0 selected. */
	static void toMainMenu() {
		game.messagePending = false;
		game.dialogText = "";
		game.eventActive = false;
		game.subState = 0;
		game.mode = GameScreen.MODE_MENU;
		game.menuSel = 0;
		game.keyCode = 8888;
		frames(2);
	}

	/** Main menu row 0, then the right soft key on the story: map 1 after its transition. */
	static void newGame() {
		toMainMenu();
		press(GameScreen.KEY_FIVE);
		waitFor("the story", () -> game.subState == 6);
		press(GameScreen.KEY_SOFT_RIGHT);
		waitFor("map 1", () -> game.mode == GameScreen.MODE_MAP && game.subState == 0 && game.mapIndex == 1);
		// Random encounters stay out of the way unless a test asks for them.
		game.encounterRate = 0;
	}

	/** One step on the map with a direction key: pressed until the step starts, then released. */
	static void walk(int key) {
		int col = game.heroCol;
		int row = game.heroRow;
		game.keyPressed(key);
		waitFor("a step to start", () -> game.moveState == 2);
		game.keyReleased(key);
		waitFor("the step to end", () -> game.moveState == 1 && (game.heroCol != col || game.heroRow != row));
		frames(1);
	}

	static void walkSteps(int key, int count) {
		for (int i = 0; i < count; i++) {
			walk(key);
		}
	}

	/** Attacks with every hero, first target, until the battle's result message shows. */
	static void fightUntilOver() {
		for (int round = 0; round < 40 && game.subState != 7; round++) {
			waitFor("a command or the result", () -> game.subState == 1 || game.subState == 7);
			if (game.subState == 1) {
				game.cursorIdx = 0;
				press(GameScreen.KEY_FIVE);
				waitFor("the target choice", () -> game.subState == 4);
				press(GameScreen.KEY_FIVE);
			}
		}
		assertTrue("the battle ended", game.subState == 7);
	}
}
