/*
 * Sets unit statuses to 2 one at a time, asserting that isWinMet turns true only once RED units 0
 * and 1 both have it.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WinLoseTest extends GameDriver {
	@Test
	public void theChapterIsWonWhenEveryEnemyIsDeadAndLostWhenLongYeIs() throws Exception {
		chapterOnTheSide(1);
		assertFalse((Boolean) call("isWinMet"));
		unit(RED, 0)[STATUS] = 2;
		assertFalse((Boolean) call("isWinMet"));
		unit(RED, 1)[STATUS] = 2;
		assertTrue((Boolean) call("isWinMet"));
		assertFalse((Boolean) call("isLoseMet"));
		// BLUE unit 5 at status 2 leaves isLoseMet false; only unit 0 flips it.
		unit(BLUE, 5)[STATUS] = 2;
		assertFalse((Boolean) call("isLoseMet"));
		unit(BLUE, 0)[STATUS] = 2;
		assertTrue((Boolean) call("isLoseMet"));
	}
}
