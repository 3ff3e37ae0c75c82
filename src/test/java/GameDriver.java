import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MainMid in MicroEmulator's headless phone and works the game through its keys and fields.
 * Each test class runs in a JVM of its own, since the MIDlet checks its trial once per process.
 */
class GameDriver {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, RIGHT_SOFT = -7,
			KEY_0 = 48, KEY_5 = 53;
	static final String BLUE = "blueUnits", RED = "redUnits";
	// Row fields, in initialBlue's order.
	static final int LEVEL = 0, X = 1, Y = 2, STATUS = 5, EXP = 6, LIFE = 8, ATTACK = 9, ARMOR = 10,
			DEXTERITY = 11, AGILITY = 12, MAX_LIFE = 16, POINTS = 17;
	static MainMid midlet;
	static GameCanvas game;
	static ByteArrayOutputStream printed = new ByteArrayOutputStream();

	/** Runs the MIDlet as the phone does and waits for the main menu. */
	static GameCanvas launch() throws Exception {
		final PrintStream out = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				out.write(b);
				printed.write(b);
			}
		}, true));
		Headless.main(new String[] { "--appclassloader", "system", "MainMid" });
		waitFor("the canvas", () -> current() instanceof GameCanvas, 20000);
		game = (GameCanvas) current();
		waitFor("the main menu", () -> num("state") == 2 && (Boolean) get("menuLoaded"), 60000);
		return game;
	}

	/** Launches and starts a new game, up to the player's first turn of chapter 1. */
	static GameCanvas newGame() throws Exception {
		launch();
		press(SELECT);
		openChapter();
		return game;
	}

	/**
	 * Builds a chapter as a new game does, on a second canvas that is never shown, so that tests
	 * can call the game's rules directly while the launched game waits in its menu.
	 */
	static void chapterOnTheSide(int chapter) throws Exception {
		if (midlet == null)
			launch();
		game = new GameCanvas(midlet);
		call("loadStaticData");
		byte[][] initial = rows("initialBlue"), saved = rows("savedBlue");
		for (int i = 0; i < 6; i++)
			System.arraycopy(initial[i], 0, saved[i], 0, 18);
		set("chapter", (byte) chapter);
		set("state", (byte) 3);
		call("updateGameScene");
	}

	/** A slot save in the game's layout: the chapter, then the six rows of initialBlue. */
	static byte[] slotSave(int chapter) throws Exception {
		byte[][] party = rows("initialBlue");
		byte[] save = new byte[109];
		save[0] = (byte) chapter;
		for (int i = 0; i < 6; i++)
			System.arraycopy(party[i], 0, save, 1 + 18 * i, 18);
		return save;
	}

	static Displayable current() {
		midlet = (MainMid) MIDletBridge.getCurrentMIDlet();
		return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
	}

	static void waitFor(String what, Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(10);
		}
	}

	static void waitForSubState(int subState) throws Exception {
		waitFor("subState " + subState, () -> num("state") == 3 && num("subState") == subState, 60000);
	}

	/** Presses and releases a key once the game takes keys again. */
	static void press(int key) throws Exception {
		waitFor("the game to take a key", () -> !(Boolean) get("busy"), 30000);
		game.keyPressed(key);
		game.keyReleased(key);
	}

	/** Moves the battle cursor with the arrows. */
	static void cursorTo(int x, int y) throws Exception {
		while (true) {
			waitFor("the cursor", () -> !(Boolean) get("busy"), 30000);
			int cx = num("cursorX"), cy = num("cursorY");
			if (cx == x && cy == y)
				return;
			press(cx < x ? RIGHT : cx > x ? LEFT : cy < y ? DOWN : UP);
		}
	}

	/** Turns the pages of the opening or closing dialogue until it ends. */
	static void readDialogue() throws Exception {
		String[][] dialogs = (String[][]) get((Boolean) get("firstScreen") ? "battleDialogs" : "endDialogs");
		int lines = dialogs[num("chapter") - 1].length;
		while (true) {
			waitFor("a page", () -> num("subState") != 2 || !(Boolean) get("busy") && !(Boolean) get("firstPage"), 60000);
			if (num("subState") != 2 || num("textIndex") == lines)
				return;
			press(SELECT);
		}
	}

	/** Plays the chapter's opening, from its text to the player's first turn. */
	static void openChapter() throws Exception {
		waitForSubState(1);
		press(SELECT);
		waitForSubState(11);
		press(SELECT);
		waitForSubState(2);
		readDialogue();
		waitFor("the player's turn", () -> num("subState") == 4 && num("turn") == 0, 20000);
	}

	/** Walks the party member under the cursor to (x, y) and waits for the action menu. */
	static void walk(int x, int y) throws Exception {
		press(SELECT);
		waitForSubState(5);
		cursorTo(x, y);
		press(SELECT);
		waitForSubState(7);
	}

	/** Walks the member under the cursor to (x, y) and attacks the first enemy in its reach. */
	static void attackFrom(int x, int y) throws Exception {
		walk(x, y);
		press(SELECT);
		waitForSubState(8);
		press(SELECT);
	}

	/**
	 * Leaves enemy 0 alone, with one life, at (x, y) beside 龙野, who fells it; then plays the
	 * chapter's closing dialogue.
	 */
	static void winChapter(int x, int y) throws Exception {
		for (int i = 1; i < num("redCount"); i++)
			unit(RED, i)[STATUS] = 2;
		byte[] enemy = unit(RED, 0);
		enemy[X] = (byte) x;
		enemy[Y] = (byte) y;
		enemy[LIFE] = 1;
		unit(BLUE, 0)[DEXTERITY] = 100;
		attackFrom(unit(BLUE, 0)[X], unit(BLUE, 0)[Y]);
		waitForSubState(2);
		readDialogue();
	}

	/** Saves and quits from the system menu, opened on the empty cell (5, 10). */
	static void saveAndQuit() throws Exception {
		cursorTo(5, 10);
		press(RIGHT_SOFT);
		waitForSubState(9);
		press(UP);
		press(SELECT);
		waitFor("the main menu", () -> num("state") == 2, 5000);
	}

	static Field field(String name) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(String name) throws Exception {
		return field(name).get(game);
	}

	static int num(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	/** One byte of a two-dimensional byte field, such as activeUnits. */
	static int num(String name, int row, int column) throws Exception {
		return rows(name)[row][column];
	}

	static void set(String name, Object value) throws Exception {
		field(name).set(game, value);
	}

	static byte[][] rows(String name) throws Exception {
		return (byte[][]) get(name);
	}

	static byte[] unit(String side, int index) throws Exception {
		return rows(side)[index];
	}

	/** Calls one of the canvas's own methods by name. */
	static Object call(String name, Object... args) throws Exception {
		for (Method m : GameCanvas.class.getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(game, args);
			}
		throw new NoSuchMethodException(name);
	}

	/** Record 1 of a record store, or null when there is no such store. */
	static byte[] record(String store) throws Exception {
		String[] names = RecordStore.listRecordStores();
		if (names == null || !Arrays.asList(names).contains(store))
			return null;
		RecordStore rs = RecordStore.openRecordStore(store, false);
		byte[] data = rs.getRecord(1);
		rs.closeRecordStore();
		return data;
	}

	static void writeRecord(String store, byte[] data) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, true);
		if (rs.getNumRecords() == 0)
			rs.addRecord(data, 0, data.length);
		else
			rs.setRecord(1, data, 0, data.length);
		rs.closeRecordStore();
	}
}
