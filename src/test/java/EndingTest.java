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
		waitFor("the slots", () -> num("state") == 5, 5000);
		press(SELECT);
		openChapter();
		assertEquals(7, num("chapter"));
		for (int i = 1; i < 4; i++)
			unit(RED, i)[STATUS] = 2;
		byte[] boss = unit(RED, 0);
		boss[X] = 7;
		boss[Y] = 13;
		boss[LIFE] = 1;
		unit(BLUE, 0)[DEXTERITY] = 100;
		attackFrom(7, 14);
		waitForSubState(2);
		readDialogue();
		waitForSubState(14);
		assertEquals(8, num("chapter"));
		waitFor("the main menu", () -> num("state") == 2, 60000);
	}
}
