/*
 * UP from the first main-menu entry wraps to index 4, and DOWN wraps back to 0. RIGHT then LEFT
 * end on the entry DOWN chose, still in the menu state.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest extends GameDriver {
	@Test
	public void theCursorWrapsAtBothEnds() throws Exception {
		launch();
		press(UP);
		waitFor("the cursor on exit", () -> num("menuCursor") == 4, 5000);
		press(DOWN);
		waitFor("the cursor on new game", () -> num("menuCursor") == 0, 5000);
		press(DOWN);
		press(RIGHT);
		press(LEFT);
		waitFor("the cursor on continue", () -> num("menuCursor") == 1, 5000);
		assertEquals(2, num("state"));
	}
}
