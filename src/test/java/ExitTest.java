/*
 * Picks the main menu's exit row with up then confirm, and checks that the game loop stops and the
 * emulator no longer reports the game as its current MIDlet.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameDriver {

	@Test
	public void exitRowEndsTheLoopAndDestroysTheMidlet() {
		press(GameScreen.KEY_UP);
		press(GameScreen.KEY_FIVE);
		waitFor("the game loop to end", () -> !GameScreen.running);
		waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != GameMidlet.midlet);
		assertFalse(GameScreen.running);
		assertNotSame(GameMidlet.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
