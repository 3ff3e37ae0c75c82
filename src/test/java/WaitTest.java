import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WaitTest extends GameDriver {
	@Test
	public void aMemberEndsItsActionWhereItStands() throws Exception {
		newGame();
		walk(5, 11);
		// No enemy in reach: the menu holds only the wait entry.
		assertEquals(0, num("maxMenuIndex"));
		press(SELECT);
		waitForSubState(4);
		byte[] hero = unit(BLUE, 0);
		assertEquals(5, hero[X]);
		assertEquals(11, hero[Y]);
		assertEquals(1, hero[STATUS]);
		// A member that has acted opens no range.
		cursorTo(5, 11);
		press(SELECT);
		Thread.sleep(300);
		assertEquals(4, num("subState"));
	}
}
