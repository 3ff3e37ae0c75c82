/*
 * Plays continue twice. With no save it starts a new game. After 龙野 moves and an enemy is hurt,
 * the game saves and quits, and continuing again must restore the turn, the turn count and every
 * unit row byte for byte.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest extends GameDriver {
	@Test
	public void continueResumesTheSaveAndQuitOrStartsANewGame() throws Exception {
		launch();
		press(DOWN);
		press(SELECT);
		// No save yet: a new game starts.
		waitForSubState(1);
		assertEquals(1, num("chapter"));
		openChapter();
		walk(4, 11);
		press(SELECT);
		waitForSubState(4);
		unit(RED, 0)[LIFE] = 7;
		// rows hands back the game's own arrays, so clones are needed to keep the state from
		// before the save for the comparison.
		byte[][] blue = copy(rows(BLUE)), red = copy(rows(RED));
		saveAndQuit();
		press(SELECT);
		waitFor("the saved turn", () -> num("state") == 3 && num("subState") == 4 && num("turn") == 0, 20000);
		assertEquals(1, num("turnCount"));
		for (int i = 0; i < 6; i++)
			assertArrayEquals(blue[i], unit(BLUE, i));
		for (int i = 0; i < 2; i++)
			assertArrayEquals(red[i], unit(RED, i));
	}

	/**
	 * Clones each row, not only the outer array, so later writes to the game's rows do not reach
	 * the copy.
	 */
	static byte[][] copy(byte[][] rows) {
		byte[][] copy = new byte[rows.length][];
		for (int i = 0; i < rows.length; i++)
			copy[i] = rows[i].clone();
		return copy;
	}
}
