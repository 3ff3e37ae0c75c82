/*
 * Wins chapter 1 by felling its last enemy, then saves from the chapter-end screen and checks that
 * slot 2 holds chapter 2 and the party as it ended.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChapterWonTest extends GameDriver {
	@Test
	public void theLastEnemyFallsAndTheSavedPartyOpensTheNextChapter() throws Exception {
		newGame();
		winChapter(4, 12);
		waitForSubState(13);
		assertEquals(2, num("chapter"));
		int exp = unit(BLUE, 0)[EXP];
		press(DOWN);
		press(SELECT);
		waitForSubState(1);
		// Slot 2 holds the next chapter and the party: 1 + 6 × 18 bytes.
		byte[] save = record("save2");
		assertEquals(109, save.length);
		assertEquals(2, save[0]);
		// Party row 0 starts at byte 1, after the chapter byte, so its experience sits at offset 1
		// + EXP.
		assertEquals(exp, save[1 + EXP]);
		assertEquals(3, num("redCount"));
		assertEquals(exp, unit(BLUE, 0)[EXP]);
		// Opening the next chapter keeps the saved experience but restores 龙野 to full life.
		assertEquals(unit(BLUE, 0)[MAX_LIFE], unit(BLUE, 0)[LIFE]);
	}
}
