/*
 * A new game opens chapter 1 with two enemies. After the opening, the first turn has 龙野 at (3, 12)
 * at full life under the cursor, 贺雪 fielded and member 1 left out.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest extends GameDriver {
	@Test
	public void opensChapterOneOnThePlayersTurn() throws Exception {
		launch();
		press(SELECT);
		waitForSubState(1);
		assertEquals(1, num("chapter"));
		assertEquals(2, num("redCount"));
		openChapter();
		assertEquals(1, num("turnCount"));
		// 龙野 and 贺雪 take part; the others stay out.
		assertEquals(3, unit(BLUE, 0)[X]);
		assertEquals(12, unit(BLUE, 0)[Y]);
		assertEquals(0, unit(BLUE, 5)[STATUS]);
		assertEquals(2, unit(BLUE, 1)[STATUS]);
		assertEquals(31, unit(BLUE, 0)[LIFE]);
		assertEquals(3, num("cursorX"));
	}
}
