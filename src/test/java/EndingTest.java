/*
 * Writes a chapter 7 save to slot 1 and loads it from the slot screen. It then wins that chapter
 * and waits for the ending to return to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest extends GameDriver {
	@Test
	public void winningTheLastChapterPlaysTheEndingAndReturnsToTheMenu() throws Exception {
		launch();
		writeRecord("save1", slotSave(7));
		press(DOWN);
		press(DOWN);
		press(SELECT);
		// Two DOWNs from the first entry reach the load entry, whose slot list is state 5.
		waitFor("the slots", () -> num("state") == 5, 5000);
		press(SELECT);
		openChapter();
		assertEquals(7, num("chapter"));
		winChapter(7, 13);
		waitForSubState(14);
		assertEquals(8, num("chapter"));
		waitFor("the main menu", () -> num("state") == 2, 60000);
	}
}
