/*
 * Pressing 0 in chapter 1 prints the enemy count to standard output, which the driver captures,
 * and leaves the game taking keys.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyCountTest extends GameDriver {
	@Test
	public void zeroPrintsHowManyEnemiesTheChapterHas() throws Exception {
		newGame();
		press(KEY_0);
		waitFor("the count", () -> printed.toString("UTF-8").contains("redPersonNum 2"), 5000);
		assertTrue(!(Boolean) get("busy"));
	}
}
