import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CursorTest extends GameDriver {
	@Test
	public void theViewFollowsTheCursorAndTheCursorNamesTheUnitUnderIt() throws Exception {
		newGame();
		// 龙野 at (3, 12) is under the cursor when the turn opens.
		waitFor("龙野 under the cursor", () -> num("cursorCellType") == 0 && num("targetIndex") == 0, 5000);
		cursorTo(2, 13);
		waitFor("贺雪 under the cursor", () -> num("cursorCellType") == 0 && num("targetIndex") == 5, 5000);
		cursorTo(2, 10);
		waitFor("an empty cell", () -> num("cursorCellType") == 2, 5000);
		// The view scrolls up while the cursor stays two cells from its top edge.
		assertEquals(3, num("viewOffsetY"));
		cursorTo(2, 1);
		assertEquals(0, num("viewOffsetY"));
		assertEquals(1, num("cursorScreenY"));
		// Right, past two cells from the edge the view scrolls to its last column.
		cursorTo(15, 1);
		assertEquals(5, num("viewOffsetX"));
		assertEquals(10, num("cursorScreenX"));
		cursorTo(11, 9);
		waitFor("the enemy", () -> num("cursorCellType") == 1 && num("targetIndex") == 1, 5000);
	}
}
