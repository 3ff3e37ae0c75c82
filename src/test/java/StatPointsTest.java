/*
 * Spends stat points by calling handleKey on the stats screen after setting the row and side it
 * reads. Row 1 raises attack or armor and row 2 agility or dexterity; row 0 and an empty pool
 * spend nothing.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StatPointsTest extends GameDriver {
	static void spend(int row, boolean left) throws Exception {
		set("menuSub", (byte) row);
		set("menuSideLeft", left);
		// -1 is UP in GameDriver. It goes straight to the handler, skipping press and its wait on
		// busy.
		call("handleKey", -1);
	}

	@Test
	public void eachPointRaisesTheStatOfItsRowAndSide() throws Exception {
		chapterOnTheSide(1);
		set("subState", (byte) 10);
		set("menuIndex", (byte) 0);
		byte[] hero = unit(BLUE, 0);
		hero[POINTS] = 4;
		spend(1, true);
		spend(1, false);
		spend(2, true);
		spend(2, false);
		assertEquals(8, hero[ATTACK]);
		assertEquals(6, hero[ARMOR]);
		assertEquals(5, hero[AGILITY]);
		assertEquals(5, hero[DEXTERITY]);
		assertEquals(0, hero[POINTS]);
		// The header row, and no points left, spend nothing.
		hero[POINTS] = 1;
		spend(0, true);
		hero[POINTS] = 0;
		spend(1, true);
		assertEquals(8, hero[ATTACK]);
		assertEquals(0, hero[POINTS]);
	}
}
