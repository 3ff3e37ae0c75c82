/*
 * Selecting the entry one UP from the first must end the MIDlet, so the emulator drops it and its
 * context.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameDriver {
	@Test
	public void exitEndsTheMidlet() throws Exception {
		launch();
		MainMid game = midlet;
		press(UP);
		press(SELECT);
		waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game, 10000);
		assertNull(MIDletBridge.getMIDletContext(game));
	}
}
