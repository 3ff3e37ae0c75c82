import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class EnemyTargetTest extends GameDriver {
	static void place(String side, int index, int x, int y) throws Exception {
		unit(side, index)[X] = (byte) x;
		unit(side, index)[Y] = (byte) y;
		unit(side, index)[STATUS] = 0;
	}

	static int choose() throws Exception {
		call("prepareMoveRange", rows(RED), 1);
		int slot = (Byte) call("chooseAiTarget");
		return slot < 0 ? -1 : ((byte[]) get("candidates"))[slot];
	}

	@Test
	public void theEnemyPicksTheWeakestMemberItCanReachOrNone() throws Exception {
		chapterOnTheSide(2);
		// Enemy 0 at (12, 11) moves one cell and strikes beside it, on the open ground of
		// chapter 2. 龙野 and 贺雪 stand two cells off, on its fringe, and the cells between are
		// taken by the other two enemies.
		set("selectedIndex", (byte) 0);
		unit(RED, 0)[13] = 1;
		unit(RED, 0)[14] = 0;
		place(RED, 0, 12, 11);
		place(BLUE, 0, 14, 11);
		place(RED, 1, 13, 11);
		place(BLUE, 5, 12, 9);
		place(RED, 2, 12, 10);
		assertEquals(-1, choose());
		// With the way to 贺雪 clear and 项山月 in reach at (10, 11), the weaker of the two is
		// chosen, and the cell beside it is the goal.
		place(RED, 2, 0, 15);
		place(BLUE, 3, 10, 11);
		unit(BLUE, 3)[LIFE] = 5;
		unit(BLUE, 5)[LIFE] = 10;
		assertEquals(3, choose());
		assertArrayEquals(unit(BLUE, 3), rows("activeUnits")[0]);
		assertEquals(11, num("targetCellX"));
		assertEquals(11, num("targetCellY"));
		unit(BLUE, 3)[LIFE] = 20;
		assertEquals(5, choose());
		// On a map of 12 rows, chapter 2's first, a ranged enemy at (14, 9) shoots 龙野 on the
		// bottom row from where it stands.
		byte[][] tiles = rows("mapTiles");
		byte[] map = new byte[2 + 16 * 12];
		map[0] = 16;
		map[1] = 12;
		for (int i = 0; i < 16 * 12; i++)
			map[2 + i] = (byte) (tiles[i / 16][i % 16] + 1);
		call("readMapData", new ByteArrayInputStream(map));
		unit(BLUE, 5)[STATUS] = 2;
		unit(RED, 0)[14] = 2;
		place(RED, 0, 14, 9);
		assertEquals(0, choose());
		assertEquals(14, num("targetCellX"));
		assertEquals(9, num("targetCellY"));
	}
}
