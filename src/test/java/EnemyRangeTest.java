import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyRangeTest extends GameDriver {
	@Test
	public void confirmOnAnEnemyShowsHowFarItCanMove() throws Exception {
		newGame();
		cursorTo(9, 6);
		press(SELECT);
		waitForSubState(5);
		assertFalse((Boolean) get("moving"));
		byte[][] cost = rows("costMap");
		// Move 4 over plain ground: four cells away is the edge, five is the fringe.
		assertEquals(4, cost[6][9]);
		assertEquals(0, cost[6][13]);
		assertEquals(-7, cost[6][14]);
		assertEquals(-1, cost[6][15]);
		assertTrue(cost[2][9] >= 0);
		press(SELECT);
		waitForSubState(4);
		assertEquals(9, unit(RED, 0)[X]);
	}
}
