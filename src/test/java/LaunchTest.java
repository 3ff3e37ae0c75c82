/*
 * A first launch reaches the main menu with its cursor on the first entry and stores a launch
 * count of one in trialLaunches.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LaunchTest extends GameDriver {
	@Test
	public void passesTheTrialAndReachesTheMainMenu() throws Exception {
		launch();
		assertEquals(0, num("menuCursor"));
		assertArrayEquals(new byte[] { 0, 0, 0, 1 }, record("trialLaunches"));
	}
}
