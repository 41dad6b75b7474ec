import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: GameScreen loads its resources through midlet and destroys it on exit.
 */
public class GameMidlet extends MIDlet {
	public static GameMidlet midlet;
	GameScreen screen;

	public GameMidlet() {
		midlet = this;
	}

	protected void startApp() {
		// startApp runs again after a pause, and the one game screen is kept.
		if (screen == null) {
			screen = new GameScreen();
		}
		Display.getDisplay(this).setCurrent(screen);
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
