/*
 * Moves 贺雪 beside a wounded 龙野 and heals him. It checks the life restored, her experience gain,
 * and that she has acted at her new cell.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HealTest extends GameDriver {
	@Test
	public void heXueHealsAWoundedMemberBesideHer() throws Exception {
		newGame();
		unit(BLUE, 0)[LIFE] = 10;
		cursorTo(2, 13);
		walk(3, 13);
		// Index 1 means the menu has a second entry besides wait.
		assertEquals(1, num("maxMenuIndex"));
		press(SELECT);
		waitForSubState(8);
		press(SELECT);
		waitFor("the heal", () -> num("subState") == 4, 30000);
		// 31 × (20 + level 1) / 100 = 6.
		assertEquals(16, unit(BLUE, 0)[LIFE]);
		assertEquals(20, unit(BLUE, 5)[EXP]);
		assertEquals(1, unit(BLUE, 5)[STATUS]);
		assertEquals(3, unit(BLUE, 5)[X]);
	}
}
