/*
 * Opens help from the main menu, two UPs from the first entry. It pages the three texts with RIGHT
 * and LEFT, which wrap at both ends, then leaves with the right soft key.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest extends GameDriver {
	@Test
	public void theHelpTextsPageBothWaysAcrossTheirEnds() throws Exception {
		launch();
		press(UP);
		press(UP);
		press(SELECT);
		waitFor("help", () -> num("state") == 6, 5000);
		press(RIGHT);
		press(RIGHT);
		// Two RIGHTs from 0 give 2. A third RIGHT wraps to 0, and LEFT from 0 wraps back to 2.
		waitFor("the third text", () -> num("textIndex") == 2, 5000);
		press(RIGHT);
		waitFor("the first text again", () -> num("textIndex") == 0, 5000);
		press(LEFT);
		waitFor("the third text from the left", () -> num("textIndex") == 2, 5000);
		press(RIGHT_SOFT);
		waitFor("the main menu", () -> num("state") == 2, 5000);
		// The opening dialogue pages with the same counters and starts from its first line.
		assertEquals(0, num("textIndex"));
	}
}
