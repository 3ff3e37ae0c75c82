/*
 * Calls the canvas's file and save routines directly on a chapter built off screen. One test reads
 * a one-row red-unit file and checks the signed bytes and the conditions. The other saves twice to
 * slot 1 and expects a load to bring back the second save.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class FilesTest extends GameDriver {
	@Test
	public void theUnitReaderTakesBytesOf128AndMoreAsNegativeAndSetsTheConditionsAside()
			throws Exception {
		chapterOnTheSide(1);
		byte[] file = new byte[1 + 18 + 5];
		file[0] = 1;
		// The check below expects 129 and 130 to come back as -1 and -2, not as the plain byte
		// casts -127 and -126.
		byte[] row = { 3, 4, 5, 2, 1, 0, 0, 0, 20, 6, 3, 4, 3, 4, 0, (byte) 129, 20, (byte) 130 };
		System.arraycopy(row, 0, file, 1, 18);
		file[19] = 1;
		file[20] = 1;
		call("readRedUnits", new ByteArrayInputStream(file));
		assertEquals(1, num("redCount"));
		row[15] = -1;
		row[17] = -2;
		assertArrayEquals(row, unit(RED, 0));
		assertEquals(0, num("winCondition"));
		assertEquals(0, num("loseCondition"));
	}

	@Test
	public void aSecondSaveToASlotReplacesTheFirst() throws Exception {
		chapterOnTheSide(1);
		byte[][] saved = rows("savedBlue");
		saved[0][LEVEL] = 3;
		call("saveGame", 1);
		set("chapter", (byte) 5);
		saved[0][LEVEL] = 4;
		call("saveGame", 1);
		// Changed after both saves, so only a load from the record can bring back 4.
		saved[0][LEVEL] = 9;
		set("chapter", (byte) 2);
		call("loadGame", 1);
		assertEquals(5, num("chapter"));
		assertEquals(4, saved[0][LEVEL]);
		assertEquals(109, record("save1").length);
	}
}
