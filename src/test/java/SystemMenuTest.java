/*
 * Works through the system menu opened on an empty cell: the first entry shows the conditions, the
 * second help and the third ends the turn. After the enemy turn, the full save is checked.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SystemMenuTest extends GameDriver {
	@Test
	public void theMenuOnAnEmptyCellShowsConditionsHelpEndsTheTurnAndSaves() throws Exception {
		newGame();
		cursorTo(5, 10);
		press(RIGHT_SOFT);
		waitForSubState(9);
		press(SELECT);
		waitForSubState(11);
		press(SELECT);
		waitForSubState(9);
		press(DOWN);
		press(SELECT);
		waitFor("help", () -> num("state") == 6, 5000);
		press(RIGHT_SOFT);
		waitForSubState(9);
		press(DOWN);
		press(SELECT);
		waitFor("the enemy turn", () -> num("turn") == 1, 5000);
		waitFor("the player's next turn", () -> num("turn") == 0 && num("subState") == 4, 60000);
		assertEquals(2, num("turnCount"));
		saveAndQuit();
		// chapter, turn count, six party rows and two enemy rows
		byte[] save = record("savefull");
		// 110 is 1 chapter byte, 1 turn-count byte and 6 × 18 party bytes; each enemy adds 18.
		assertEquals(110 + 2 * 18, save.length);
		assertEquals(1, save[0]);
		assertEquals(2, save[1]);
	}
}
