import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MovementTest extends GameDriver {
	@Test
	public void theRangeChargesEntryCostsStopsAtTheOtherSideAndTheWalkEndsOnTheChosenCell()
			throws Exception {
		chapterOnTheSide(1);
		// 龙野 at (3, 12) with move 6; an enemy at (5, 12).
		set("turn", (byte) 0);
		set("moving", true);
		set("targetIndex", (byte) 0);
		unit(RED, 0)[X] = 5;
		unit(RED, 0)[Y] = 12;
		call("prepareMoveRange", rows(BLUE), 0);
		byte[][] cost = rows("costMap");
		assertEquals(6, cost[12][3]);
		// From (6, 11), forest (7, 11) costs two to enter and plain (6, 12) one.
		assertEquals(2, cost[11][6]);
		assertEquals(0, cost[11][7]);
		assertEquals(1, cost[12][6]);
		// The enemy's cell is on the fringe and refused.
		assertEquals(-7, cost[12][5]);
		assertFalse((Boolean) call("canMoveTo", (byte) 5, (byte) 12));
		// Six cells up is the last reachable one, the seventh the fringe, the eighth unreached.
		assertEquals(0, cost[6][3]);
		assertEquals(-7, cost[5][3]);
		assertEquals(-1, cost[4][3]);
		assertTrue((Boolean) call("canMoveTo", (byte) 7, (byte) 11));
		call("markPath", 7, 11);
		set("subState", (byte) 6);
		for (int i = 0; i < 200 && num("subState") == 6; i++)
			call("updateMovement");
		assertEquals(7, num("subState"));
		assertEquals(7, num("activeUnits", 0, X));
		assertEquals(11, num("activeUnits", 0, Y));
	}
}
