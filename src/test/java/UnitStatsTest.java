import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class UnitStatsTest extends GameDriver {
	@Test
	public void theStatsStepThroughTheLivingUnitsOfASideAndTakeAPoint() throws Exception {
		newGame();
		unit(BLUE, 0)[POINTS] = 1;
		press(RIGHT_SOFT);
		waitForSubState(10);
		assertEquals(0, num("menuIndex"));
		// Members 1..4 stay out of chapter 1, so the next one is 贺雪, and back again.
		press(RIGHT);
		waitFor("贺雪", () -> num("menuIndex") == 5, 5000);
		press(RIGHT);
		waitFor("龙野", () -> num("menuIndex") == 0, 5000);
		press(LEFT);
		waitFor("贺雪 from the left", () -> num("menuIndex") == 5, 5000);
		press(RIGHT);
		// Down to the attack row, then confirm spends the point.
		press(DOWN);
		press(SELECT);
		waitFor("the point spent", () -> unit(BLUE, 0)[POINTS] == 0, 5000);
		assertEquals(8, unit(BLUE, 0)[ATTACK]);
		press(RIGHT_SOFT);
		waitForSubState(4);
		// An enemy's stats step through the red side, skipping the dead.
		unit(RED, 1)[STATUS] = 2;
		cursorTo(9, 6);
		press(RIGHT_SOFT);
		waitForSubState(10);
		assertFalse((Boolean) get("showingBlue"));
		press(RIGHT);
		press(LEFT);
		Thread.sleep(300);
		assertEquals(0, num("menuIndex"));
	}
}
