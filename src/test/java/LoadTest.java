import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LoadTest extends GameDriver {
	@Test
	public void aSlotOpensItsChapterWithItsPartyAndAnEmptyOneStartsANewGame() throws Exception {
		launch();
		// Slot 3 is empty.
		press(DOWN);
		press(DOWN);
		press(SELECT);
		waitFor("the slots", () -> num("state") == 5, 5000);
		press(UP);
		press(SELECT);
		waitForSubState(1);
		assertEquals(1, num("chapter"));
		assertEquals(1, unit(BLUE, 0)[LEVEL]);
		// Slot 2, written in the game's own layout: chapter 3 and a party whose leader is level 4.
		byte[] save = slotSave(3);
		save[1 + LEVEL] = 4;
		writeRecord("save2", save);
		openChapter();
		saveAndQuit();
		press(SELECT);
		waitFor("the slots", () -> num("state") == 5, 5000);
		press(DOWN);
		press(SELECT);
		waitForSubState(1);
		assertEquals(3, num("chapter"));
		assertEquals(4, unit(BLUE, 0)[LEVEL]);
		// 项山月 joins in chapter 3 at the place the chapter gives.
		assertEquals(0, unit(BLUE, 3)[STATUS]);
		assertEquals(7, unit(BLUE, 3)[X]);
	}
}
