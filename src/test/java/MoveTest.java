import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoveTest extends GameDriver {
	@Test
	public void aMemberWalksToAFreeCellInRangeAndBackOnUndo() throws Exception {
		newGame();
		press(SELECT);
		waitForSubState(5);
		byte[][] cost = rows("costMap");
		assertEquals(6, cost[12][3]);
		// 贺雪's cell is taken, and (12, 12) lies past 龙野's move of 6: both are refused.
		cursorTo(2, 13);
		press(SELECT);
		cursorTo(12, 12);
		assertEquals(-1, cost[12][12]);
		press(SELECT);
		cursorTo(3, 9);
		assertEquals(5, num("subState"));
		press(SELECT);
		waitForSubState(7);
		assertEquals(3, num("activeUnits", 0, X));
		assertEquals(9, num("activeUnits", 0, Y));
		// Back in the action menu puts 龙野 where it started and lifts the path marks.
		press(RIGHT_SOFT);
		waitForSubState(5);
		assertEquals(12, num("activeUnits", 0, Y));
		for (byte[] row : cost)
			for (byte c : row)
				assertTrue(c < 10);
		assertEquals(12, unit(BLUE, 0)[Y]);
	}
}
