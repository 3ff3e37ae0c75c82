/*
 * Runs a turn-based tactics game on a full-screen 176×208 FullCanvas. run() is an endless frame
 * loop that switches on state (splash, title menu, battle, load menu, help, exit) and, during
 * battle, on subState; it draws everything into bufferImage, which paint() copies to the screen.
 * Key presses arrive on the event thread, where keyPressed maps them to internal codes and
 * handleKey changes state at once, while the busy flag drops further keys until the game thread
 * has served the new screen. Each unit is an 18-byte row in blueUnits or redUnits; the acting unit
 * and its partner are copied into activeUnits[0] and [1], fought or healed there, and copied back.
 * Movement ranges come from a recursive flood fill into costMap, and progress is kept in
 * RecordStores named save1..save3 and savefull.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

// 游戏主画板类

class GameCanvas extends FullCanvas implements Runnable {
	//full screen at 176*208 size
	// 游戏管理器
	MainMid midlet;
	// 记录管理器（用来存档）
	private RecordStore recordStore = null;

	/**
	 * Raw key codes that keyPressed compares the incoming key against. The arrows, fire and the
	 * two soft keys are negative, so they cannot collide with the positive digit key constants.
	 */
	static final byte UP = -1;// 上
	static final byte DOWN = -2;// 下
	static final byte LEFT = -3;// 左
	static final byte RIGHT = -4;// 右
	static final byte FIRE = -5;
	static final byte SOFT_LEFT = -6;
	static final byte SOFT_RIGHT = -7;
	// inscreen 大小
	private short screenWidth; // 屏幕宽
	private short screenHeight; // 屏幕高
	// 地图定义
	private byte tileSize = 16; // 一块地图大小
	/**
	 * View size in tiles. The constructor recomputes both from the screen: 176 / 16 = 11 columns
	 * and (208 × 2 + 16) / 2 / 16 = 13 rows. readMapData shrinks them when a map is smaller than
	 * the view.
	 */
	private byte viewCols = 11; // 视野列数多少
	private byte viewRows = 13; // 视野行数多少
	/**
	 * Map size in tiles. Each chapter's map file replaces these with its first two bytes, and
	 * mapTiles and costMap are then allocated at this size; every map loop runs to these bounds.
	 */
	private byte mapCols = 16; // 地图列数多少
	private byte mapRows = 16; // 地图行数多少
	/**
	 * Map column and row shown at the screen's top-left tile. centerCursor clamps them to 0..(map
	 * size − view size), and updateCursorAndKeys shifts them one step when the cursor scrolls the
	 * view.
	 */
	private byte viewOffsetX = 0; // 视野列开始
	private byte viewOffsetY = 0; // 视野行开始
	// 光标定义
	private byte cursorX = 3; // 光标在地图所在列
	private byte cursorY = 3; // 光标在地图所在行
	private byte cursorScreenX = 3; // 光标在屏幕所在列
	private byte cursorScreenY = 3; // 光标在屏幕所在行

	// image
	Image bufferImage;
	/**
	 * Holds the tile layer of the current view only. drawMapBuffer copies it into bufferImage at
	 * the start of a frame, redrawMap rebuilds it tile by tile, and scrollMapView shifts it by one
	 * tile and fills in the exposed edge.
	 */
	Image mapBuffer;
	Image mapImage;
	/**
	 * One 16×16 image per tile index, cut from a 5-column sheet by loadChapter; the values in
	 * mapTiles index this array.
	 */
	Image tileImages[] = new Image[25];
	/**
	 * The four corner pieces of the selection cursor, placed by drawCursorBox at the top-left,
	 * top-right, bottom-right and bottom-left corners.
	 */
	Image[] cursorImages = new Image[4];
	/**
	 * Sprites indexed [side][class][facing][frame]. Side 0 draws blue units and side 1 red ones,
	 * and class is row field 3. Facing 0 is used for standing units and 1–4 for down, up, left and
	 * right. The two frames alternate over time.
	 */
	Image unitImages[][][][] = new Image[2][9][5][2];
	/**
	 * True from an accepted key press until the screen that handles it is done; keyPressed ignores
	 * other keys meanwhile. Set on the phone's event thread and cleared on the game's own thread,
	 * so it is volatile.
	 */
	private volatile boolean busy = false;

	/**
	 * Drawing target for every screen; paint is the only method that draws to the real display.
	 */
	Graphics bufferGraphics;
	Graphics mapGraphics;

	// 游戏超级循环计数器定义（用来做一些流逝）
	private int tick = 0;
	/**
	 * Top-level mode that run() switches on: 0 splash, 1 enter menu, 2 title menu, 3 battle
	 * (dispatched further by subState), 4 continue from the full save, 5 load menu, 6 help, 7
	 * exit.
	 */
	private byte state = 0; // 游戏大状态
	private short sleepTime = 0; // 每次循环的延时
	private Image logoImage, splashImage, titleImage, boxImage;
	/**
	 * True while the logo strip is being uncovered, then false while the title slides in.
	 * updateSplash flips it once tick passes the screen width.
	 */
	boolean splashPhase = true;
	int extra;
	private byte menuIndex = 0;
	/**
	 * Scrolling intro text, one entry per chapter, indexed by chapter − 1. Entry 7 is typed out by
	 * subState 14 after the last chapter. An empty entry gives drawStoryText zero lines, so that
	 * chapter's intro ends on its first frame.
	 */
	private String[] chapterTexts = {
			"\u521d\u6625\u7684\u6714\u5317\u8349\u539f\u4e0a\uff0c\u5f00\u6ee1\u4e86\u7d2b\u8272\u7684\u722c\u5730\u83ca\u3002\u4e00\u5339\u9ed1\u9a6c\u6cbf\u7740\u51b0\u96ea\u521a\u878d\u7684\u62d3\u6708\u6cb3\u98de\u5954\uff0c\u773c\u524d\u4f9d\u7a00\u73b0\u51fa\u9752\u9633\u57ce\u7684\u5f71\u5b50\u3002\u5929\u542f\u5341\u4e8c\u5e74\u4e09\u6708\u521d\u4e09\uff0c\u51b2\u9f99\u715e\u5317\uff0c\u4e0d\u5b9c\u8fdc\u884c\uff0c\u4e5d\u5dde\u661f\u843d--\u6e38\u8bb0\u8005\u4eec\u5982\u6b64\u8bb0\u8f7d\u8fd9\u5929 . . . . . .",
			"\u63a8\u5f00\u539a\u91cd\u7684\u57ce\u95e8\u51fa\u4eba\u610f\u6599\u7684\u662f\uff0c\u9752\u9633\u57ce\u7adf\u7136\u7a7a\u65e0\u4e00\u4eba\uff01\u9f99\u91ce\u51b3\u5b9a\u524d\u5f80\u86ee\u65cf\u4e3b\u57ce\u201c\u4e2d\u5929\u57ce\u201d\u4e00\u63a2\u7a76\u7adf,\u7136\u800c......",
			"\u5728\u8fd9\u6714\u5317\u8349\u539f\u4e0a\uff0c\u6700\u5927\u7684\u57ce\u5e02\u5c31\u662f\u8fd9\u5ea7\u4e2d\u5929\u57ce\u3002\u7d27\u9760\u7740\u873f\u8712\u7684\u62d3\u6708\u6cb3\uff0c\u6570\u767e\u5e74\u6765\u4e00\u76f4\u4f5c\u4e3a\u86ee\u65cf\u7684\u90fd\u57ce\u3002",
			"",
			"",
			"\u5e78\u597d\u7fbd\u65cf\u5927\u519b\u53ca\u65f6\u8d76\u5230\uff0c\u9f99\u91ce\u7b49\u4eba\u624d\u4ece\u88ab\u8df5\u8e0f\u5f97\u4eff\u4f5b\u5e9f\u589f\u4e00\u822c\u7684\u5b81\u5dde\u57ce\u91cc\u9000\u4e86\u51fa\u6765\u3002\u4f17\u4eba\u5728\u57ce\u5916\u7684\u677e\u6797\u91cc\u505a\u6682\u65f6\u7684\u4f11\u6574\u3002\u4f19\u98df\u95ee\u9898\u81ea\u7136\u4ea4\u7531\u8d3a\u96ea\u548c\u7fbd\u7136\u5904\u7406\uff0c\u62d3\u62d4\u5c71\u6708\u5219\u4e50\u5475\u5475\u7684\u4e00\u8fb9\u559d\u9152\u4e00\u8fb9\u5e2e\u4f17\u4eba\u4fee\u7406\u5175\u5668\u201c\u4e00\u5757\u78e8\u5200\u77f3\uff0c\u78e8\u67aa\u548c\u78e8\u5251\u53ef\u662f\u5927\u4e0d\u4e00\u6837......\u201d\u8bdd\u8fd8\u6ca1\u8bf4\u5b8c\uff0c\u62d3\u62d4\u5c71\u6708\u8170\u95f4\u7684\u7389\u4f69\u653e\u51fa\u4e86\u4e00\u62b9\u6697\u7eff\u8272\u7684\u5149\u201c\u4e0d\u597d\uff0c\u6211\u65cf\u6709\u96be\uff01\u6211\u8981\u901f\u56de\u4e94\u8292\u5c71\uff01\u201d\u201c\u670b\u53cb\u6709\u96be\uff0c\u54ea\u6709\u4e0d\u5e2e\u7684\u9053\u7406\u3002\u201d\u4f17\u4eba\u4e5f\u4e00\u5e76\u6536\u62fe\u59a5\u5f53\uff0c\u53ea\u7b49\u62d3\u62d4\u5c71\u6708\u5e26\u8def\u3002\u5915\u9633\u897f\u4e0b\uff0c\u9f99\u91ce\u4e00\u884c\u7a7f\u68ad\u4e8e\u677e\u5f71\u4e4b\u95f4\uff0c\u5f80\u4e94\u8292\u5c71\u800c\u53bb\u3002",
			"\u8fd9\u91cc\u5c31\u662f\u4e94\u8292\u5c71,\u8eab\u5904\u8d8a\u5dde\u4e00\u5ea7\u5e76\u4e0d\u7b97\u9ad8\u7684\u5c71,\u6240\u6709\u6cb3\u7edc\u90fd\u8ba4\u4e3a\uff0c\u8fd9\u662f\u6240\u6709\u7cbe\u795e\u7684\u5f52\u5bbf,\u73b0\u5728,\u5c71\u4f9d\u7136\u633a\u62d4,\u4e0d\u8fc7\u662f\u51e0\u4e2a\u6742\u5175\uff0c\u56f4\u4f4f\u4e86\u6574\u5ea7\u5c71.....\u4e0d\u8fc7\u662f\u53f7\u79f0\u201c\u6ce3\u795e\u6028\u201d\u7684\u6602\u5f02\u661f\uff0c\u7ad9\u5728\u5c71\u9876\u795e\u575b.....\u4e0d\u8fc7\u662f\u4e00\u7fa4\u534a\u8c03\u5b50\u7684\u82f1\u96c4\uff0c\u521a\u521a\u75b2\u60eb\u5730\u4e0a\u4e86\u5c71......\u800c\u5df2\uff0c\u5c71 -\u8fd8\u662f\u5c71\u3002",
			"\u4e00\u56e2\u523a\u773c\u7684\u767d\u5149\u5305\u56f4\u4e86\u6574\u4e2a\u4e94\u8292\u5c71\u3002\u201c\u5343\u5e74\u4e4b\u9694\uff0c\u601d\u5ff5\u4e5f\u53ea\u5f97\u5316\u505a\u6cea\u6c34\uff0c\u90a3\u60f3\u4f60\u7684\u4eba\u554a\uff0c\u4e5f\u7ec8\u8981\u6101\u767d\u4e86\u7709\u5934\uff0c\u5343\u5e74\u7684\u8f6e\u56de\uff0c\u78e8\u706d\u4e86\u6bcf\u4e00\u4e1d\u7b49\u5f85\uff0c\u552f\u6709\u6211\u7684\u66fc\u9640\u6797\u54cd\u8d77\uff0c\u56de\u5fc6\u624d\u53d8\u5f97\u4e0d\u90a3\u4e48\u82e6\u6da9\uff0c\u541f\u6e38\u7684\u8bd7\u4eba\u554a\uff0c\u6545\u4e8b\u8fd8\u8981\u518d\u4f20\u5531\u4e0b\u53bb......" };
	/**
	 * Indexed by row field 15 of a unit. When that field is −1, the drawing code shows a generic
	 * label and the face at (48, 48) instead.
	 */
	private String[] unitNames = { "\u9f99\u91ce", "\u5415\u5c18", "\u7fbd\u7136",
			"\u9879\u5c71\u6708", "\u53f6\u5343\u673a", "\u8d3a\u96ea", "\u6602\u5f02\u661f" };
	// 地形总的数据
	private byte[][] terrainBonus = new byte[14][11];
	/**
	 * Maps each of the 25 tile indices to a terrain row of terrainBonus. In that 14×11 table,
	 * columns 0..8 are the cost of entering the terrain for unit classes 0..8. Column 9 is a
	 * percentage that reduces damage and is shown in the info panel. Column 10 lowers the
	 * attacker's hit chance.
	 */
	private byte[] tileTypes = new byte[25];

	// 友军初始数据，用来重开游戏
	// { level, x, y, class, element, status, exp, skill, life, attack,
	// armor, dexterity, agility, move, attackRange, face, maxlife, points }
	private byte[][] initialBlue = {
			{ 1, 4, 2, 1, 4, 2, 0, 0, 31, 7, 5, 4, 4, 6, 1, 0, 31, 0 },
			{ 5, 4, 2, 0, 3, 2, 0, 0, 30, 6, 5, 6, 7, 4, 0, 1, 30, 0 },
			{ 6, 4, 5, 4, 1, 2, 0, 0, 32, 8, 4, 10, 4, 7, 2, 2, 32, 0 },
			{ 2, 3, 2, 6, 0, 2, 0, 0, 33, 6, 6, 5, 4, 3, 0, 3, 33, 0 },
			{ 10, 4, 2, 7, 1, 2, 0, 0, 30, 12, 4, 7, 7, 3, 2, 4, 30, 0 },
			{ 1, 5, 2, 8, 2, 2, 0, 0, 50, 6, 6, 4, 4, 8, 0, 5, 50, 0 }
	};
	/**
	 * The party as carried between chapters. A new chapter copies it into blueUnits. It is
	 * refilled from initialBlue on a new game, from a slot on load, and from blueUnits when a
	 * chapter ends. Each chapter's blueInfo file overwrites its x, y and status.
	 */
	private byte[][] savedBlue = new byte[6][18];
	/**
	 * Battle scene run by updateGameScene and handleKey while state is 3: 0 set up, 1 intro text,
	 * 2 dialogue, 3 switch turns, 4 idle turn, 5 show range and pick a destination, 6 walk, 7
	 * action menu, 8 target and fight, 9 system menu, 10 unit stats, 11 win conditions, 12 defeat,
	 * 13 save menu, 14 closing text.
	 */
	private byte subState = 0;
	/**
	 * One-based chapter number. Chapter tables are read at chapter − 1, and file names use the
	 * number as is. The title menu's new-game entry sets it to 1.
	 */
	private byte chapter = 2; // chapter

	// 地图所有信息
	private byte[][] mapTiles;
	/**
	 * Last internal key code from handleKey. updateCursorAndKeys reads it on the game thread to
	 * move the cursor and clears it once the key is released.
	 */
	private int keyCode = 0; // 记下用户按下的键值

	/**
	 * Press cycle shared by the two threads. handleKey sets 1, and the next frame turns 1 into 2,
	 * so a held key keeps repeating. keyReleased turns 1 into 3, so the press is still served
	 * once. State 3, or a release during 2, clears the key and busy.
	 */
	private byte keyState = 0;
	private byte redCount = 8;
	/**
	 * One 18-byte row per enemy, sized by the chapter's redInfo file. Field 5 is 0 ready, 1 acted,
	 * 2 dead, the same codes as blue rows.
	 */
	private byte[][] redUnits; // 敌军信息都记录在这里
	private byte blueCount = 6; // 友军个数
	private byte[][] blueUnits = new byte[6][18];
	private byte selectedIndex = 0; // 当前行动角色的位置
	/**
	 * Set every frame by updateCursorAndKeys: 0 blue unit, 1 red unit, 2 empty cell. handleKey
	 * chooses the confirm and back actions from it.
	 */
	private byte cursorCellType = 0; // 光标下是友军、敌军还是空地
	/**
	 * Facing code 1 down, 2 up, 3 left, 4 right, set by updateMovement for the walking sprite.
	 */
	private byte moveDir = 0;
	/**
	 * One value per map cell: −1 not reached, 0 or more the move credit left after entering the
	 * cell, −7 a cell just beyond reach or blocked. markPath adds 10 to cells on the chosen route.
	 * prepareMoveRange resets the map to −1 before each fill.
	 */
	private byte[][] costMap;
	private byte pixelOffX = 0;
	private byte pixelOffY = 0;
	/**
	 * Index of the unit under the cursor, set by findUnitAt in whichever list matched.
	 */
	private byte targetIndex = -1;
	/**
	 * True when the player is moving a blue unit, false when only an enemy's range is shown.
	 * spreadMoveCost uses it to pick the blockers and the class whose costs apply, so it must be
	 * set before prepareMoveRange.
	 */
	private boolean moving;
	/**
	 * Highest action-menu index: 1 when a target is in reach (two entries), 0 when only waiting is
	 * possible.
	 */
	private byte maxMenuIndex = 0;
	/**
	 * Row indices of units the actor can reach, filled by collectAdjacent or chooseAiTarget and
	 * browsed with menuIndex.
	 */
	private byte[] candidates;
	private byte candidateCount;
	/**
	 * The two units of the current action. Slot 0 normally holds a blue unit and slot 1 a red one,
	 * and the mover is activeUnits[turn]. When healing, slot 1 holds the blue unit being healed.
	 * Results are copied back into the unit lists when the action ends.
	 */
	private byte[][] activeUnits = new byte[2][18];
	/**
	 * Cell the enemy AI walks to, next to its chosen target. subState 5 centres the cursor there,
	 * and markPath traces the route from it.
	 */
	private byte targetCellX;
	private byte targetCellY;

	private byte moveTargetX;
	private byte moveTargetY;

	// 游戏状态参数 用在ai对战中
	private byte turn = 1;
	/**
	 * turn is 0 for the player and 1 for the enemy. cursorIdx is the enemy row the enemy turn is
	 * working on; it runs from 0 to redCount − 1 and resets when the turn ends.
	 */
	private byte cursorIdx = 0;
	/**
	 * Partner row for the write-back after a fight: the red target on the player's turn, the blue
	 * target on the enemy's.
	 */
	private byte activeIndex = 0;
	private Image rangeImage;
	private Image[] menuImages;
	private Image[] menuTabImages = new Image[4];
	private byte[][][][] unitFrames = new byte[9][4][2][28];

	/**
	 * Facings used during a fight, derived from the relative positions by resolveBattle, with the
	 * same codes as moveDir.
	 */
	private byte attackerDir;
	private byte defenderDir;
	private byte actorIndex;
	private byte actionTargetIndex;
	/**
	 * Set by handleKey on the event thread when a target is confirmed. subState 8 sees it on the
	 * game thread, runs the whole heal or fight there, and then clears it.
	 */
	private boolean pendingAttack = false;
	private boolean fromChapterIntro = true;

	/**
	 * Win and loss settings read by isWinMet and isLoseMet. readRedUnits sets all of them to 0 for
	 * every chapter.
	 */
	private byte triggerIndex = 0;
	private byte winX = 1;
	private byte winY = 9;
	private byte winCondition = 1;
	private byte loseCondition = 0;
	/**
	 * Count of player turns in this chapter, shown in the turn banner and stored in the full save.
	 */
	private byte turnCount = 0;
	/**
	 * Row on the stat screen: 0 is the header row that selects a unit, and 1 and 2 are the two
	 * stat rows. menuSideLeft chooses the column.
	 */
	private byte menuSub = 0;
	private boolean menuSideLeft = true;

	private boolean actionDone = false;
	private boolean menuLoaded = false;

	private Image faceImage;
	private Image[] numberImages = new Image[12];
	private Image[] hpUpImages = new Image[3];
	private Image upImage;
	private Image pupImage;
	/**
	 * Picks which dialogue updateChapterDialogue plays: true for the chapter's opening lines,
	 * false for the closing lines after a win.
	 */
	private boolean firstScreen = true;
	private boolean showingBlue = true;
	/**
	 * Save slot 1..3 highlighted in the load and save menus. drawProgressMenu places the highlight
	 * band at screenHeight × menuChoice / 5.
	 */
	private byte menuChoice = 1;
	private int resetCounter = 0;
	private boolean fromMenu = true;
	/**
	 * Set by the title menu's continue entry so that subState 0 restores from the full save
	 * instead of starting the chapter fresh; cleared once used.
	 */
	private boolean loadedFromSave = false;

	/**
	 * Returns the per-chapter play variables to their start values. Chapter, unit rows, savedBlue
	 * and map data are left alone; loadChapter reloads map and enemies afterwards.
	 */
	private void resetState() {
		resetCounter = 0;
		busy = false;
		tick = 0;
		sleepTime = 0;
		menuIndex = 0;
		keyCode = 0;
		keyState = 0;
		redCount = 0;
		blueCount = 6;
		selectedIndex = 0;
		cursorCellType = 0;
		moveDir = 0;
		pixelOffX = 0;
		pixelOffY = 0;
		targetIndex = -1;
		moving = false;
		maxMenuIndex = 0;
		candidateCount = 0;
		targetCellX = 0;
		targetCellY = 0;
		moveTargetX = 0;
		moveTargetY = 0;
		turn = 1;
		cursorIdx = 0;
		activeIndex = 0;
		attackerDir = 0;
		defenderDir = 0;
		actorIndex = 0;
		actionTargetIndex = 0;
		pendingAttack = false;
		fromChapterIntro = true;
		triggerIndex = 0;
		winX = 0;
		winY = 0;
		winCondition = 0;
		loseCondition = 0;
		turnCount = 0;
		menuSub = 0;
		menuSideLeft = true;
		actionDone = false;
		menuLoaded = false;
		firstScreen = true;
		showingBlue = true;
		menuChoice = 1;
	}

	/**
	 * Opening dialogue per chapter, indexed by chapter − 1. Line i is shown with face
	 * battleFaces[chapter − 1][i], so the two tables need matching lengths.
	 */
	private String[][] battleDialogs = {
			{
					"\u773c\u524d\u5c31\u662f\u9752\u9633\u57ce\u4e86\uff0c\u603b\u7b97\u7529\u6389\u4e86\u90a3\u4e9b\u8ffd\u5175\uff0c\u4f60\u6211\u4e5f\u8be5\u627e\u4e2a\u6696\u548c\u5730\u65b9\u6b47\u4e00\u6b47\u4e86\u3002",
					"\u522b\u5c0f\u770b\u4e86\u5b9b\u5dde\u57ce\u91cc\u90a3\u4e9b\u5b98\u5458\uff0c\u62d3\u6708\u6cb3\u91cc\u7684\u51b0\u5316\u5b8c\u4e4b\u524d\uff0c\u6211\u4eec\u8be5\u662f\u6b47\u4e0d\u4e86\u7684\u3002",
					"\u679c\u7136\u53c8\u8ba9\u4f60\u8bf4\u4e2d\u4e86\uff0c\u770b\uff0c\u6709\u57cb\u4f0f" },
			{
					"\u4f60\u770b\uff0c\u90a3\u4e9b\u8ffd\u5175\u7adf\u7136\u57cb\u4f0f\u5230\u8fd9\u91cc\u3002",
					"\u672a\u5fc5\u3002\u770b\u4ed6\u4eec\u7684\u88c5\u626e\uff0c\u4e0d\u8c61\u5b9b\u5dde\u7684\u4eba\u3002",
					"\u987e\u4e0d\u4e86\u90a3\u4e48\u591a\u4e86\uff0c\u5148\u6740\u8fc7\u53bb\u518d\u8bf4\u3002" },
			{
					"\u770b\uff0c\u4e2d\u5929\u57ce\u5c31\u5728\u6cb3\u90a3\u8fb9\u3002",
					"\u8981\u662f\u51ac\u5929\u7684\u8bdd\uff0c\u6211\u4eec\u4ece\u51b0\u4e0a\u8e0f\u8fc7\u53bb\u5c31\u884c\u4e86\u3002",
					"\u90a3\u73b0\u5728\u8be5\u600e\u4e48\u8d70\uff1f",
					"\u6cbf\u7740\u6cb3\u5411\u524d\uff0c\u6709\u5ea7\u6865\u7684\u3002\u4e0d\u8fc7\u670b\u53cb\u4eec\uff0c\u6211\u4eec\u597d\u8c61\u6709\u9ebb\u70e6\u4e86\u3002",
					"\u8ba9\u4ed6\u4eec\u5c1d\u5c1d\u6211\u7684\u864e\u7259\u67aa\u5427\u3002" },
			{
					"\u773c\u524d\u5c31\u662f\u5b81\u5dde\u57ce\u7684\u5927\u95e8\u4e86\u3002",
					"\u770b\u6765\u6211\u6ca1\u731c\u9519\uff0c\u654c\u4eba\u6b63\u5728\u5f80\u57ce\u91cc\u653b\u3002",
					"\u563f\uff01\u90a3\u4e2a\u9a91\u9a6c\u7684\uff0c\u5feb\u8fc7\u6765\u5e2e\u5fd9\u554a\uff01",
					"\u6ca1\u95ee\u9898\uff0c\u90fd\u5305\u5728\u6211\u8eab\u4e0a\uff01\u770b\u6211\u7684\u5389\u5bb3\uff01",
					".....",
					".....",
					"\u771f\u6ca1\u529e\u6cd5\uff0c\u770b\u89c1\u6f02\u4eae\u5973\u5b69\u5c31\u8fd9\u6837......" },
			{
					"\u4eba\u5462\uff0c\u8fd9\u91cc\u600e\u4e48\u662f\u4e00\u5ea7\u7a7a\u57ce\uff1f",
					"\u4e0d\u597d\uff0c\u770b\u6765\u6211\u4eec\u662f\u4e2d\u8ba1\u4e86\u3002",
					"\u4f60\u4eec\u662f\u4e2d\u8bb0\u4e86\uff0c\u654c\u4eba\u5c31\u5728\u95e8\u5916\u3002",
					"\u4f60\u662f\u8c01\uff1f",
					"\u6211\uff0c\u5c31\u7b97\u662f\u4f60\u4eec\u7684\u63f4\u519b\u5427\u3002",
					"\u5c31\u7b97\u662f\u654c\u4eba\u7684\u8ba1\u8c0b\uff0c\u4e5f\u5e2e\u6211\u4eec\u5b88\u4f4f\u8fd9\u5ea7\u57ce\u5427\u3002\u6c42\u6c42\u4f60\u4eec\u4e86\u3002\u7fbd\u65cf\u7684\u5927\u961f\u6b63\u5728\u8def\u4e0a\uff0c\u9a6c\u4e0a\u5c31\u8981\u5230\u4e86\u3002",
					"\u5144\u5f1f\u4eec\uff0c\u4e00\u5b9a\u8981\u5b88\u4f4f!" },
			{ "\u4e94\u8292\u5c71\u5c31\u5728\u524d\u9762\u4e86\uff0c\u5148\u6536\u62fe\u4e86\u8fd9\u7fa4\u6742\u5175\uff0c\u796d\u6211\u7684\u82cd\u6708\u5200\uff01" },
			{
					"\u4f4f\u624b\uff01\u4e0d\u8981\u518d\u6ee5\u6740\u65e0\u8f9c\u4e86\uff01",
					"\u4f60\u770b\u5230\u8fc7\u6211\u6740\u4eba\u4e48\uff1f\u5230\u662f\u6211\u4eec\u7684\u4eba\u88ab\u4f60\u6740\u4e86\u4e0d\u5c11\u3002",
					"\u90a3\u9752\u9633\u57ce\u3001\u5b81\u5468\u57ce\u91cc\u7684\u4eba\u5462\uff1f",
					"\u8fd9\u4e9b\u4f60\u81ea\u4e0d\u5fc5\u95ee\uff0c\u4ed6\u4eec\u90fd\u6d3b\u7684\u5f88\u597d\uff0c\u53ea\u4e0d\u8fc7\u6362\u4e86\u4e2a\u65b9\u5f0f,\u8ba9\u98de\u7fd4\u7684\u5fc3\u7075\u629b\u5f03\u6c89\u91cd\u7684\u8089\u4f53\u3002",
					"\u90a3\u4f60\u7684\u8089\u4f53\u5c31\u4ea4\u7ed9\u6211\u6765\u66ff\u4f60\u629b\u5f03\u5427\u3002",
					"\u4eb2\u7231\u7684\u670b\u53cb\uff0c\u8bf7\u4e0d\u8981\u5984\u60f3\u6218\u80dc\u6211\uff0c\u6211\uff0c\u4e0d\u8fc7\u662f\u5e2e\u52a9\u8fd9\u4e9b\u81ea\u7531\u7684\u751f\u7075\u4eec\uff0c\u6446\u8131\u4f20\u7edf\u7684\u675f\u7f1a\uff0c\u7fbd\u4eba\u53ef\u4ee5\u81ea\u7531\u98de\u7fd4\u5728\u4e5d\u5dde\u5927\u5730\uff0c\u6cb3\u7edc\u53ef\u4ee5\u4e91\u6e38\u56db\u6d77\uff0c\u800c\u4e0d\u5fc5\u7ec8\u751f\u671d\u62dc\u8fd9\u5ea7\u571f\u5c71\u3002",
					"\u8fd9\u4e9b\u4e1c\u897f\u4f60\u6c38\u8fdc\u4e5f\u4e0d\u4f1a\u61c2\u7684\u3002\u591a\u8bf4\u65e0\u7528\uff0c\u52a8\u624b\u5427\u3002" } };
	/**
	 * Closing dialogue per chapter, paired with endFaces in the same way. An empty array makes
	 * typeDialogLine report completion on its first call, so that chapter goes straight to the
	 * save menu.
	 */
	private String[][] endDialogs = {
			{ "\u597d\u603b\u7b97\u5230\u4e86", "\u662f\u554a" },
			{
					"\u4f60\u4eec\u53ef\u662f\u53bb\u5f80\u4e2d\u5929\u57ce\uff1f",
					"\u6b63\u662f\u3002",
					"\u5728\u4e0b\u6e38\u5b66\u56db\u65b9\uff0c\u9014\u7ecf\u9752\u9633\u53d1\u89c9\u6709\u5f02\uff0c\u4e5f\u5f80\u4e2d\u5929\u57ce\u800c\u53bb\uff0c\u6211\u4eec\u540c\u884c\u5982\u4f55\uff1f",
					"\u597d\u554a\uff0c\u6cb3\u7edc\u65cf\u51fa\u597d\u94c1\u5320\u53ef\u662f\u5929\u4e0b\u95fb\u540d\uff0c\u6709\u4f60\u5728\uff0c\u6211\u7684\u864e\u7259\u67aa\u6015\u662f\u8981\u66f4\u950b\u5229\u4e86\uff0c\u54c8\u54c8\u3002" },
			{
					"\u8fd9\u57ce\u95e8\u8c61\u88ab\u94c1\u6c34\u94f8\u4e0a\u4e86\uff0c\u600e\u4e48\u4e5f\u6253\u4e0d\u5f00\u554a\u3002",
					"\u6211\u8fd9\u8fb9\u4e5f\u662f\uff0c\u4f7f\u51fa\u4e86\u5403\u5976\u7684\u529b\u6c14\uff0c\u8fd9\u57ce\u95e8\u8fd8\u662f\u7eb9\u4e1d\u4e0d\u52a8\u3002",
					"\u770b\u6765\u662f\u88ab\u4eba\u65bd\u4e86\u4ec0\u4e48\u6cd5\u672f\u5427......",
					"\u6211\u4e5f\u4e0d\u77e5\u9053......",
					"\u6709\u6ca1\u6709\u6211\u80fd\u5e2e\u4e0a\u5fd9\u7684\uff1f",
					"\u4f60\u662f\uff1f",
					"\u5728\u4e0b\u5415\u5c18\uff0c\u4e00\u8def\u8ddf\u968f\u4ed6\u4eec\u5230\u6b64\u3002\u770b\u94e0\u7532\u8c61\u662f\u79bb\u56fd\u7684\u4eba\u9a6c\uff0c\u4e3a\u9996\u7684\u4eba\u88ab\u6597\u7bf7\u906e\u76d6\u4e86\u5168\u8eab\uff0c\u770b\u4e0d\u6e05\u957f\u76f8\u3002\u6211\u4eec\u8fb9\u8d70\u8fb9\u8bf4\u5427\uff0c\u770b\u65b9\u5411\uff0c\u4ed6\u4eec\u4e0b\u4e00\u4e2a\u76ee\u6807\u8be5\u662f\u5b81\u5dde\u3002",
					"\u5b81\u5dde\uff0c\u96be\u9053\u86ee\u65cf\u5b8c\u4e86\uff0c\u8f6e\u5230\u7fbd\u65cf......" },
			new String[0],
			new String[0],
			new String[0],
			{ "\u4e0d\u8981\u4ee5\u4e3a\u4f60\u80fd\u6218\u80dc\u6211\u3002\u867d\u7136\u65e5\u540e\u4f60\u53ef\u80fd\u4f1a\u6210\u4e3a\u4e00\u4e2a\u82f1\u96c4\uff0c\u4f46\u662f\u73b0\u5728......\u4f60\u6297\u62d2\u4e0d\u4e86\u5343\u5e74\u7684\u8f6e\u56de\uff0c\u6211\u8981\u8ba9\u4f60\u6b7b\u5728\u65f6\u95f4\u7684\u8def\u4e0a\uff01\u800c\u6211\u4e0d\u4f1a\uff0c\u6211\u8fd8\u8981\u518d\u56de\u6765\u3002\u65f6\u5149\u5012\u8f6c\uff01\uff01\uff01" } };
	// 每段对话的头像编号
	private byte[][] battleFaces = { { 0, 5, 0 }, { 0, 5, 0 },
			{ 5, 3, 5, 3, 0 }, { 5, 1, 2, 0, 1, 3, 5 }, { 0, 3, 4, 5, 4, 2, 0 },
			{ 3 }, { 0, 6, 0, 6, 0, 6, 0 } };
	/**
	 * Face numbers for endDialogs, one per line. Face n is cut from the sheet at column n % 3 and
	 * row n / 3.
	 */
	private byte[][] endFaces = { { 0, 5 }, { 3, 0, 3, 0 },
			{ 0, 3, 5, 0, 1, 0, 1, 0 }, new byte[0], new byte[0],
			new byte[0], { 6 } };
	private byte dialogState = 0;
	/**
	 * Page within the current text. typeText and the help screen count from 0. typeDialogLine uses
	 * −1 to mean the line has ended, so the next key press lands on page 0 of the next line.
	 */
	public int textPage = 0;
	public int textIndex = 0;
	/**
	 * Dialogue gate. When true, the next typeDialogLine call types a page; typeDialogLine clears
	 * it after every call, and a key press sets it again and advances textPage.
	 */
	boolean firstPage = true;
	public int textDelay = 50;
	/**
	 * Highlighted title entry 0..4 (new game, continue, load, help, exit), wrapping at both ends.
	 */
	private int menuCursor = 0;
	/**
	 * Help pages, paired by index with helpTitles.
	 */
	String[] helpTexts = {
			"\u5206\u6bb5\u672c\u6e38\u620f\u4e3a\u56de\u5408\u5236\u6218\u7565\u6e38\u620f\uff0c\u6bcf\u56de\u5408\u5206\u4e3a\u672c\u65b9\u884c\u52a8\u56de\u5408\u548c\u654c\u65b9\u884c\u52a8\u56de\u5408\uff0c\u60a8\u8981\u5408\u7406\u7684\u63a7\u5236\u672c\u65b9\u884c\u52a8\u5355\u4f4d\u6765\u8fbe\u5230\u6bcf\u4e00\u5173\u7684\u80dc\u5229\u6761\u4ef6\uff0c\u884c\u52a8\u8fc7\u7a0b\u4e2d\u8bf7\u6ce8\u610f\u5730\u5f62\u7684\u6548\u679c\u3002",
			"\u5206\u6bb5\u6e38\u620f\u4e2d\u53ef\u4f7f\u7528\u65b9\u5411\u952e\u62162\u30014\u30016\u30018\u952e\u6765\u79fb\u52a8\u5149\u6807\u3002\u5f53\u5149\u6807\u505c\u7559\u5728\u4eba\u7269\u8eab\u4e0a\u65f6\uff0c\u53ef\u7528\u53f3\u8f6f\u952e\u67e5\u770b\u4eba\u7269\u72b6\u6001\uff1b\u786e\u8ba4\u952e\u548c5\u952e\u6765\u9009\u62e9\u4eba\u7269\u884c\u52a8\u65b9\u5f0f\u3002\u786e\u8ba4\u952e\u548c5\u952e\u786e\u5b9a\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de\u3002\u5149\u6807\u672a\u505c\u7559\u5728\u4eba\u7269\u4e0a\u65f6\u53ef\u7528\u53f3\u8f6f\u952e\u5f39\u51fa\u83dc\u5355\u3002",
			"\u5206\u6bb5\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4.\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000.E-MAIL\uff1asupport@games.example" };
	String[] helpTitles = { "\u6e38\u620f\u4ecb\u7ecd", "\u64cd\u4f5c\u6307\u5357", "\u516c\u53f8\u4ecb\u7ecd" };
	/**
	 * drawHelpText redraws only when this is true and clears it afterwards. The help key handling
	 * sets it again after changing the page.
	 */
	boolean needRedraw = true;
	byte charWidth = 16;
	byte lineHeight = 18;
	/**
	 * Layout for paged text: charsPerLine = 176 / 16 = 11 and linesPerPage = (208 − 18) / 18 = 10,
	 * so a help page holds 110 characters. typeText uses one extra line, for 121 characters.
	 */
	byte charsPerLine;
	byte linesPerPage;

	// 构造函数
	public GameCanvas(MainMid midlet) {
		// Sets up the two off-screen buffers and the splash images. An image that fails to load is
		// only logged, and the constructor goes on.
		this.midlet = midlet;
		screenWidth = 176;
		screenHeight = 208;
		charsPerLine = (byte) (screenWidth / charWidth);
		linesPerPage = (byte) ((screenHeight - lineHeight) / lineHeight);
		try {
			bufferImage = Image.createImage(screenWidth, screenHeight);
			mapBuffer = Image.createImage(screenWidth, screenHeight);
			bufferGraphics = bufferImage.getGraphics();
			mapGraphics = mapBuffer.getGraphics();
			logoImage = Image.createImage("/pic/logo/logo0.png");
			titleImage = Image.createImage("/pic/logo/logo.png");
			boxImage = Image.createImage("/pic/logo/bbox50.png");
		} catch (Exception e) {
			System.out.println(e + "logo---MainPit()");
		}
		viewCols = (byte) (screenWidth / tileSize);
		viewRows = (byte) ((screenHeight * 2 + tileSize) / 2 / tileSize);
	}

	public void paint(Graphics g) {
		// Clears to white before copying the buffer, so any area the device shows beyond 176×208
		// stays white.
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		g.drawImage(bufferImage, 0, 0, 0);
	}

	// -----游戏超级循环
	public void run() {
		// One pass is one frame. The current state is updated, then repaint and serviceRepaints
		// wait until paint has copied bufferImage, then the loop runs gc, yields, and sleeps for
		// the sleepTime set by the screen just run.
		while (true) {
			tick++;
			switch (state) {
			case 0: {
				updateSplash();
				sleepTime = 0;
				break;
			}
			case 1: {
				// A one-frame step that makes the title menu reload its images on the next pass.
				state = 2;
				menuLoaded = false;
				setSoftKeys(0, -1);
				break;
			}
			case 2: {
				try {
					// The first pass in state 2 only loads the eight menu images and four tab
					// frames; drawing starts on the next pass, once menuLoaded is set.
					if (menuLoaded) {
						drawStartMenu();
						needRedraw = true;
						break;
					}
					menuImages = new Image[8];
					menuImages[0] = Image.createImage("/pic/menu/bg.png");
					menuImages[1] = Image.createImage("/pic/menu/start.png");
					menuImages[2] = Image.createImage("/pic/menu/continue.png");
					menuImages[3] = Image.createImage("/pic/menu/load.png");
					menuImages[4] = Image.createImage("/pic/menu/help.png");
					menuImages[5] = Image.createImage("/pic/menu/exit.png");
					menuImages[6] = Image.createImage("/pic/menu/9z.png");
					menuImages[7] = Image.createImage("/pic/menu/fqyy.png");
					for (int i = 0; i < 4; i++) {
						menuTabImages[i] = Image.createImage("/pic/menu/tb" + i
								+ ".png");
					}
					menuLoaded = true;
				} catch (Exception e) {
					System.out.println(e + "state = 2---run()");
				}
				break;
			}
			case 3: {
				try {
					updateGameScene();
				} catch (Exception e) {
					System.out.println(e + "state = 3---run()");
				}
				break;
			}
			case 4: {
				try {
					enterGameScene();
				} catch (Exception e) {
					System.out.println(e + "state = 4---run()");
				}
				break;
			}
			case 5: {
				try {
					drawProgressMenu();
					// Clearing busy every frame lets each key in the load menu be served as soon
					// as the previous one has been drawn.
					busy = false;
				} catch (Exception e) {
					System.out.println(e + "state = 4---run()");
				}
				break;
			}

			case 6: {
				try {
					drawHelpPage();
					busy = false;
					// continue skips the repaint, gc and sleep at the bottom of the loop.
					// drawHelpText repaints by itself, and only when needRedraw is set, so this
					// state loops without sleeping.
					continue;
				} catch (Exception e) {
					System.out.println(e + "state = 5---run()");
				}
				break;
			}
			case 7: {
				try {
					midlet.exitApp();
				} catch (Exception e) {
					System.out.println(e + "state = 6---run()");
				}
				break;
			}
			default:
				break;
			}
			// serviceRepaints makes the game thread wait for paint, so the frame drawn on this
			// thread is finished on screen before the next one starts.
			this.repaint();
			this.serviceRepaints();
			System.gc();
			Thread.yield();
			try {
				Thread.sleep(sleepTime);
			} catch (Exception e) {
			} // 设置时钟速度
		}
	}

	private void drawProgressMenu() {
		bufferGraphics.setColor(0xffffff);
		bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
		// Tiles menuImages[0] over the screen, shifted up and left by tick pixels, to give a
		// diagonal scroll. tick is set back to 0 once it reaches the tile height, so the offset
		// stays within one tile.
		int tileHeight = menuImages[0].getHeight();
		int tileWidth = menuImages[0].getWidth();
		int columns = (screenWidth / tileWidth + 1);
		int rows = (screenHeight / tileHeight + 1);
		int xPosition = tick;
		int yPosition = tick;
		if (yPosition >= tileHeight)
			tick = 0;
		for (int row = 0; row <= rows; row++)
			for (int column = 0; column <= columns; column++) {
				if (column * tileWidth - xPosition + tileWidth >= 0
						&& column * tileWidth - xPosition <= screenWidth
						&& row * tileHeight - yPosition + tileHeight >= 0
						&& row * tileHeight - yPosition <= screenHeight)
					bufferGraphics.drawImage(menuImages[0], column * tileWidth
							- xPosition, row * tileHeight - yPosition, 0);
			}

		bufferGraphics.setColor(0xffff);
		bufferGraphics.fillRect(screenWidth / 5, screenHeight / 5,
				screenWidth * 3 / 5, screenHeight * 3 / 5);
		bufferGraphics.setColor(0xffffff);
		bufferGraphics.drawRect(screenWidth / 5, screenHeight * 2 / 5,
				screenWidth * 3 / 5, screenHeight / 5);
		bufferGraphics.setColor(0xffff00);
		bufferGraphics.drawRect(screenWidth / 5, screenHeight / 5,
				screenWidth * 3 / 5, screenHeight * 3 / 5);
		bufferGraphics.setColor(0xff0000);
		// Three nested red outlines surround the selected band. menuChoice 2 puts the band at y =
		// 208 × 2 / 5 = 83 with height 41, around the second slot label.
		bufferGraphics.drawRect(screenWidth / 5 - 1, screenHeight * menuChoice
				/ 5 - 1, screenWidth * 3 / 5 + 2, screenHeight / 5 + 2);
		bufferGraphics.drawRect(screenWidth / 5, screenHeight * menuChoice / 5,
				screenWidth * 3 / 5, screenHeight / 5);
		bufferGraphics.drawRect(screenWidth / 5 + 1, screenHeight * menuChoice
				/ 5 + 1, screenWidth * 3 / 5 - 2, screenHeight / 5 - 2);
		bufferGraphics.setColor(0);
		bufferGraphics.drawString("\u8fdb  \u5ea6  \u58f9", screenWidth / 2,
				screenHeight * 2 / 5 - screenHeight / 20, Graphics.BOTTOM
						| Graphics.HCENTER);
		bufferGraphics.drawString("\u8fdb  \u5ea6  \u8d30", screenWidth / 2,
				screenHeight * 3 / 5 - screenHeight / 20, Graphics.BOTTOM
						| Graphics.HCENTER);
		bufferGraphics.drawString("\u8fdb  \u5ea6  \u53c1", screenWidth / 2,
				screenHeight * 4 / 5 - screenHeight / 20, Graphics.BOTTOM
						| Graphics.HCENTER);
	}

	// 继续游戏：从完整存档开始
	private void enterGameScene() {
		// Continue from the title menu. The next frame runs subState 0 of the battle scene, which
		// reads the full save because of this flag.
		loadedFromSave = true;
		subState = 0;
		state = 3;
	}

	private void updateGameScene() {
		try {
			// Runs one frame of the battle scene chosen by subState. An exception in a frame is
			// logged, and the scene carries on with the next frame.
			switch (subState) {
			case 0: {// beginGame
				setSoftKeys(-1, -1);
				if (!loadedFromSave) {
					resetState();
					// loadChapter must come first: it reads the chapter's map and enemies and
					// writes the party's start positions and status into savedBlue, which the copy
					// below then takes into blueUnits.
					loadChapter();
					for (int x = 0; x < 6; x++) {
						for (int y = 0; y < 18; y++) {
							blueUnits[x][y] = savedBlue[x][y];
						}
						// Field 8 (life) is refilled from field 16 (max life), so each chapter
						// starts the party at full health whatever savedBlue held.
						blueUnits[x][8] = blueUnits[x][16];
					}
					turn = 1;
				} else {
					try {
						// Rebuilds the chapter from the full save. If no full save exists, the
						// handler below starts a new game at chapter 1, as the title menu's
						// new-game entry does, and returns from this frame.
						loadFullState();
					} catch (RecordStoreNotFoundException e) {
						state = 3;
						subState = 0;
						busy = false;
						sleepTime = 0;
						chapter = 1;
						for (int x = 0; x < 6; x++) {
							for (int y = 0; y < 18; y++) {
								savedBlue[x][y] = initialBlue[x][y];
							}
						}
						clearScreen(bufferGraphics, 0);
						loadedFromSave = false;
						return;
					}
					// A restored game resumes on the player's turn at the idle map screen, with
					// the cursor on party row 0 and no turn banner.
					setSoftKeys(0, -1);
					subState = 4;
					turn = 0;
					loadedFromSave = false;
					actionDone = false;
					centerCursor(blueUnits[0][1], blueUnits[0][2]);
					tick = 0;
				}
				cursorIdx = 0;
				busy = false;
				break; // 初始化一些数据
			}
			case 1: {// showChapterText
				sleepTime = 50;
				fromChapterIntro = true;
				drawStoryText();
				break;
			}

			case 2: {
				updateChapterDialogue();
				break;
			}
			case 3: {
				// Switches sides. Going to the enemy turn, every living blue unit is made ready
				// again; going to the player turn, turnCount rises and every living red unit is
				// made ready. Because subState 0 leaves turn at 1, the first switch of a chapter
				// gives the player turn 1.
				if (turn == 0) {
					turn = 1;
					actionDone = false;
					cursorIdx = 0;
					for (int i = 0; i < blueCount; i++) {
						if (blueUnits[i][5] != 2)
							blueUnits[i][5] = 0;
					}
				} else {
					turn = 0;
					actionDone = false;
					turnCount++;
					for (int i = 0; i < redCount; i++) {
						if (redUnits[i][5] != 2)
							redUnits[i][5] = 0;
					}
					centerCursor(blueUnits[0][1], blueUnits[0][2]);
				}
				showTurnBanner();
				break;
			}
			case 4: {// playerTurn
				sleepTime = 100;
				fromChapterIntro = false;
				moveDir = 1;
				// On turn 1 the enemy units are handled one at a time through cursorIdx. Dead
				// units are skipped one per frame, and past the last one the enemy turn ends. A
				// live unit is centred first so the player sees who acts.
				if (turn == 1) {
					System.out.println("redTarget " + cursorIdx);
					if (redUnits[cursorIdx][5] == 2) {
						cursorIdx++;
						if (cursorIdx >= redCount) {
							if (isWinMet()) {
								subState = 2;
								firstScreen = false;
								setSoftKeys(-1, 1);
								break;
							}
							if (isLoseMet()) {
								subState = 12;
								break;
							}
							cursorIdx = 0;
							subState = 3;
						}
						break;
					}
					selectedIndex = cursorIdx;
					actorIndex = cursorIdx;
					centerCursor(redUnits[selectedIndex][1],
							redUnits[selectedIndex][2]);
					// The enemy stays centred for several frames first. tick is reset when a unit
					// is handled, so its range and attack are worked out only after more than five
					// frames, about half a second at sleepTime 100.
					if (tick > 5) {
						prepareMoveRange(redUnits, 1);

						if (chooseAiTarget() != -1) {
							setSoftKeys(0, 2);
							subState = 5;
							tick = 0;
							actionDone = false;
						} else {
							actionDone = false;

							if (!actionDone) {
								// No reachable target: the enemy stays where it is and is marked
								// as having acted. The search then skips to the next ready enemy,
								// and the turn ends when none is left.
								redUnits[selectedIndex][5] = 1;
								cursorIdx++;
								while ((cursorIdx < redCount)
										&& (redUnits[cursorIdx][5] != 0)) {
									cursorIdx++;
								}
								if (cursorIdx < redCount) {
									if (isWinMet()) {
										subState = 2;
										firstScreen = false;
										setSoftKeys(-1, 1);
									} else if (isLoseMet())
										subState = 12;
									else {
										setSoftKeys(0, -1);
										subState = 4;
										tick = 0;
										menuIndex = 0;
									}
								} else {
									subState = 3;
									setSoftKeys(-1, -1);
									tick = 0;
								}
							} else {
								if (blueUnits[0][1] > activeUnits[1][1]) {
									for (int x = mapCols - 1; x >= 0; x--) {
										for (int y = 0; y < mapRows; y++) {
											if (costMap[y][x] >= 0) {
												targetCellX = (byte) x;
												x = -1;
												break;
											}
										}
									}
								} else {
									for (int x = 0; x < mapCols; x++) {
										for (int y = 0; y < mapRows; y++) {
											if (costMap[y][x] >= 0) {
												targetCellX = (byte) x;
												x = -1;
												break;
											}
										}
									}
								}
								if (blueUnits[0][2] > activeUnits[1][2]) {
									for (int y = mapRows - 1; y >= 0; y--) {
										for (int x = 0; x < mapCols; x++) {
											if (costMap[y][x] >= 0) {
												targetCellY = (byte) y;
												y = -1;
												break;
											}
										}
									}
								} else {
									for (int y = 0; y < mapRows; y++) {
										for (int x = 0; x < mapCols; x++) {
											if (costMap[y][x] >= 0) {
												targetCellY = (byte) y;
												y = -1;
												break;
											}
										}
									}
								}
								setSoftKeys(0, 2);
								subState = 5;
								tick = 0;
							}
						}
					}
				}
				// Drawing order matters: tile layer, blue units, red units, then cursor and
				// tooltip, and last the terrain panel, so each later layer covers the earlier
				// ones.
				drawMapBuffer();
				drawUnits(blueUnits, blueCount, -1, 0);
				drawUnits(redUnits, redCount, -1, 1);
				updateCursorAndKeys();
				drawSelectedInfo();
				break;
			}
			case 5: // 选择移动目标
			{
				if (turn == 1) {
					// Enemy turn: the cursor jumps to the destination after two frames. After
					// five, markPath traces the route back from it and the walk starts.
					if (tick > 2)
						centerCursor(targetCellX, targetCellY);
					if (tick > 5) {
						tick = 0;
						markPath(cursorX, cursorY);
						setSoftKeys(-1, -1);
						subState = 6;
						menuIndex = 0;
						pixelOffX = 0;
						pixelOffY = 0;
					}
					drawMapBuffer();
					drawMapTiles();
					drawUnits(blueUnits, blueCount, -1, 0);
					drawUnits(redUnits, redCount, selectedIndex, 1);
					if (activeUnits[turn][5] != 2)
						drawUnitSprite(activeUnits[turn][3], moveDir,
								activeUnits[turn][1], activeUnits[turn][2],
								pixelOffX, pixelOffY, turn);
				} else {
					drawMapBuffer();
					drawMapTiles();
				}

				if (turn == 0) {
					// While the player moves a unit, that unit is left out of the unit list and
					// drawn from activeUnits[0] instead, so it can be shown away from its stored
					// cell.
					if (moving) {
						drawUnits(blueUnits, blueCount, selectedIndex, 0);
						drawUnits(redUnits, redCount, -1, 1);
						drawUnitSprite(activeUnits[turn][3], moveDir,
								activeUnits[turn][1], activeUnits[turn][2],
								pixelOffX, pixelOffY, turn);
					} else {
						drawUnits(blueUnits, blueCount, -1, 0);
						drawUnits(redUnits, redCount, -1, 1);
					}
				}

				updateCursorAndKeys();
				drawSelectedInfo();
				break;
			}
			case 6: { // updateMovement
				sleepTime = 0;
				drawMapBuffer();
				// Each frame steps the mover 2 pixels along the marked route. A player's walk
				// starts from the confirm key, and nothing in this scene clears that key's busy
				// flag, so further keys are dropped until the action menu opens.
				updateMovement();
				if (turn == 0) {
					drawUnits(blueUnits, blueCount, selectedIndex, 0);
					drawUnits(redUnits, redCount, -1, 1);
				} else {
					drawUnits(blueUnits, blueCount, -1, 0);
					drawUnits(redUnits, redCount, selectedIndex, 1);
				}
				drawUnitSprite(activeUnits[turn][3], moveDir,
						activeUnits[turn][1], activeUnits[turn][2], pixelOffX,
						pixelOffY, turn);
				sleepTime = 50;
				break;
			}
			case 7: { // commandSelected
				drawMapBuffer();
				if (turn == 0) {
					drawUnits(blueUnits, blueCount, selectedIndex, 0);
					drawUnits(redUnits, redCount, -1, 1);
				} else {
					drawUnits(blueUnits, blueCount, -1, 0);
					drawUnits(redUnits, redCount, selectedIndex, 1);
				}
				if (activeUnits[turn][5] != 2)
					drawUnitSprite(activeUnits[turn][3], moveDir,
							activeUnits[turn][1], activeUnits[turn][2],
							pixelOffX, pixelOffY, turn);

				drawActionMenu();
				busy = false;
				break;

			}
			case 8: { // AttackMenu
				if (pendingAttack) {
					busy = true;
					// Class 8 units heal instead of attacking. The target's life rises one point
					// per drawn step until the computed amount is given or max life is reached;
					// then the healer gains 20 experience points in steps.
					if (activeUnits[0][3] == 8) {
						if (activeUnits[1][16] != activeUnits[1][8]) {
							// The heal amount is max life × (20 + healer level) / 100. A target
							// with max life 50, healed by a level 1 unit, gets 50 × 21 / 100 = 10
							// points.
							int healAmount = activeUnits[1][16]
									* (20 + activeUnits[0][0]) / 100;
							for (int i = 0; i < healAmount
									&& activeUnits[1][8] < activeUnits[1][16]; i++) {
								activeUnits[1][8]++;
								drawMapBuffer();
								drawUnits(blueUnits, blueCount, -1, 0);
								drawUnits(redUnits, redCount, -1, 1);
								bufferGraphics.drawImage(hpUpImages[(i / 2) % 3],
										(activeUnits[1][1] - viewOffsetX)
												* tileSize,
										(activeUnits[1][2] - viewOffsetY)
												* tileSize, 0);
								drawBattleBox(0, 0);
								try {
									this.repaint();
									this.serviceRepaints();
									Thread.sleep(10L);
									System.gc();
									Thread.yield();
								} catch (Exception e) {
									System.out.println(" a ");
								}
							}
							// Experience is a 0..99 counter that wraps to 0 at 100; the level-up
							// test below detects a wrap during these 20 steps.
							for (int i = 0; i < 20; i++) {
								try {
									activeUnits[0][6]++;
									if (activeUnits[0][6] == 100) {
										activeUnits[0][6] = 0;
									}
									drawMapBuffer();
									drawUnits(blueUnits, blueCount, -1, 0);
									drawUnits(redUnits, redCount, -1, 1);
									drawHpBar();
									this.repaint();
									this.serviceRepaints();
									Thread.sleep(10L);
									System.gc();
									Thread.yield();
								} catch (Exception e) {
									System.out.println(e + " a ");
								}
							}
							// After adding 20, a value below 20 means the counter wrapped.
							// Starting at 90 it ends at 10, and 10 − 20 < 0 triggers a level up:
							// level +1, max life +2, and one stat point.
							if (activeUnits[0][6] - 20 < 0) {
								try {
									drawLevelUp();
									activeUnits[0][0]++;
									activeUnits[0][16] += 2;
									activeUnits[0][17]++;
									this.repaint();
									this.serviceRepaints();
									Thread.sleep(100L);
									System.gc();
									Thread.yield();
								} catch (Exception e) {
									System.out.println(e + " level up");
								}
							}
						}
						activeUnits[0][5] = 1;
						// Writes the healer back to its own row and the healed unit to its row.
						// The healer's position was committed when the target was confirmed.
						for (int idx = 0; idx < 18; idx++) {
							blueUnits[selectedIndex][idx] = activeUnits[0][idx];
							blueUnits[actionTargetIndex][idx] = activeUnits[1][idx];
						}
						setSoftKeys(0, -1);
						subState = 4;
						tick = 0;
						menuIndex = 0;
					} else {
						byte blueSlot = 0;
						byte redSlot = 1;
						// Slot 0 is blue and slot 1 red, so dmgA is the blue attacker's hit and
						// dmgB the red defender's counter. resolveBattle takes the attacker's
						// value first.
						byte dmgA = computeDamage(blueSlot, redSlot);
						byte dmgB = computeDamage(redSlot, blueSlot);
						resolveBattle(dmgA, dmgB);
					}
					pendingAttack = false;
					busy = false;
					break;
				}
				drawMapBuffer();
				// Target selection frame: red range tiles around the actor, shaped by its range
				// class, and the cursor on candidates[menuIndex].
				drawAttackRange(activeUnits[turn][14]);
				if (turn == 0) {
					drawUnits(blueUnits, blueCount, selectedIndex, 0);
					drawUnits(redUnits, redCount, -1, 1);
				} else {
					drawUnits(blueUnits, blueCount, -1, 0);
					drawUnits(redUnits, redCount, selectedIndex, 1);
				}
				if (activeUnits[turn][5] != 2)
					drawUnitSprite(activeUnits[turn][3], moveDir,
							activeUnits[turn][1], activeUnits[turn][2],
							pixelOffX, pixelOffY, turn);
				busy = false;
				break;
			}
			case 9: { // 系统菜单
				drawMapBuffer();
				drawUnits(blueUnits, blueCount, -1, 0);
				drawUnits(redUnits, redCount, -1, 1);
				drawCommandMenu();
				busy = false;
				break;
			}
			case 10: {
				if (showingBlue)
					drawUnitInfo(blueUnits);
				else
					drawUnitInfo(redUnits);
				busy = false;
				break;
			}
			case 11: {
				drawMapBuffer();
				drawWinCondition();
				busy = false;
				break;
			}
			case 12: {
				bufferGraphics.setColor(0xffffff);
				bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
				bufferGraphics.setColor(0);
				// The defeat text is drawn four times in black, each offset by one pixel, then
				// once in white on top, giving an outlined label.
				bufferGraphics.drawString("\u6e38 \u620f \u5931 \u8d25", screenWidth
						/ 2 + 1, screenHeight / 2,
						Graphics.BOTTOM | Graphics.HCENTER);
				bufferGraphics.drawString("\u6e38 \u620f \u5931 \u8d25", screenWidth
						/ 2 - 1, screenHeight / 2,
						Graphics.BOTTOM | Graphics.HCENTER);
				bufferGraphics.drawString("\u6e38 \u620f \u5931 \u8d25", screenWidth
						/ 2, screenHeight / 2 - 1, Graphics.BOTTOM
						| Graphics.HCENTER);
				bufferGraphics.drawString("\u6e38 \u620f \u5931 \u8d25", screenWidth
						/ 2, screenHeight / 2 + 1, Graphics.BOTTOM
						| Graphics.HCENTER);
				bufferGraphics.setColor(0xffffff);
				bufferGraphics.drawString("\u6e38 \u620f \u5931 \u8d25", screenWidth
						/ 2, screenHeight / 2, Graphics.BOTTOM
						| Graphics.HCENTER);

				busy = false;
				break;
			}
			case 13: {
				// After chapters 1 to 6 the raised chapter number is still below 8, so the save
				// menu opens. After chapter 7 it is 8, and the closing text starts on page 0.
				if (chapter < 8)
					drawProgressMenu();
				else {
					subState = 14;
					textPage = 0;
				}

				busy = false;
				break;
			}
			case 14: {
				// typeText types one page per frame and returns true only after the last page. The
				// end screen then shows for a second, and the game returns to the title menu.
				boolean end = typeText(chapterTexts[7], 0, 0);
				if (end) {
					fillScreen(0xffffff);
					bufferGraphics.setColor(0);
					bufferGraphics.drawString("\u6e38\u620f\u7ed3\u675f",
							screenWidth / 2, screenHeight / 2 - 4, Graphics.BOTTOM
									| Graphics.HCENTER);
					bufferGraphics.drawString("\u611f\u8c22\u60a8\u7684\u652f\u6301",
							screenWidth / 2, screenHeight / 2 + 4, Graphics.TOP
									| Graphics.HCENTER);
					this.repaint();
					pause(1000L);
					subState = 0;
					state = 1;
				}
				busy = false;
				break;
			}
			default:
				break;
			}
		} catch (Exception e) {
			System.out.println(e + "gameScene = " + subState + "  playgame()");
		}
	}

	private boolean typeText(String str, int x, int y) {
		char arrCh[] = str.toCharArray();
		fillScreen(0xffffff);
		bufferGraphics.setColor(0);
		// A page holds charsPerLine × (linesPerPage + 1) = 11 × 11 = 121 characters, so page p
		// starts at 121 × p. A 300-character text takes pages starting at 0, 121 and 242.
		int i = (textPage * charsPerLine * (linesPerPage + 1));
		while (i < arrCh.length) {
			int arrX = (x + ((i % charsPerLine) * charWidth));
			int arrY = (y + (((i - textPage * charsPerLine
					* (linesPerPage + 1))) / charsPerLine) * lineHeight);
			bufferGraphics.drawChar(arrCh[i], arrX, arrY, 0);
			i++;
			this.repaint();
			pause(100L);
			// Stops after the page's last line. textPage records the page count, so the next call
			// continues from there.
			if (((i - textPage * charsPerLine * (linesPerPage + 1)))
					/ charsPerLine == linesPerPage + 1)
				break;
		}
		if (i >= arrCh.length) {// ...finished?
			return true;
		} else {// prepare for the next text page of text
			textPage++;
			return false;
		}
	}

	private void drawWinCondition() {
		bufferGraphics.setColor(0x7ecdf6);
		bufferGraphics.fillRect(0, screenHeight / 4, screenWidth,
				screenHeight / 2);
		bufferGraphics.setColor(0xf4f70e);
		bufferGraphics.fillRect(0, screenHeight / 4 - 3, screenWidth, 3);
		bufferGraphics.fillRect(0, screenHeight * 3 / 4, screenWidth, 3);
		bufferGraphics.setColor(0);
		bufferGraphics.drawString("\u80dc\u5229\u6761\u4ef6", screenWidth / 2,
				screenHeight / 2 - 17, Graphics.BOTTOM | Graphics.HCENTER);
		String[] winConditions = { "\u51fb\u8d25\u6240\u6709\u654c\u4eba",
				"\u51fb\u8d25\u6240\u6709\u654c\u4eba",
				"\u51fb\u8d25\u6240\u6709\u654c\u4eba" };

		// winCondition must be 0..2 and loseCondition 0..3 to index these arrays.
		bufferGraphics.drawString(winConditions[winCondition], screenWidth / 2,
				screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
		bufferGraphics.drawString("\u5931\u8d25\u6761\u4ef6", screenWidth / 2,
				screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
		String[] loseConditions = { "\u9f99\u91ce\u9635\u4ea1", "\u9f99\u91ce\u9635\u4ea1",
				"\u9f99\u91ce\u9635\u4ea1", "\u9f99\u91ce\u9635\u4ea1" };

		bufferGraphics.drawString(loseConditions[loseCondition], screenWidth / 2,
				screenHeight / 2 + 17, Graphics.TOP | Graphics.HCENTER);
	}

	// -----把按键转换为内部键值：-3 返回，-2/-1/5 确定，2/4/6/8 方向
	public void keyPressed(int key) {
		// Digits 1 and 3 act as the left and right soft keys. The arrows map to 2, 8, 4, 6, so
		// internal -1 means confirm, not up.
		if (key == KEY_NUM1)
			key = SOFT_LEFT;
		else if (key == KEY_NUM3)
			key = SOFT_RIGHT;
		// Digit 0 goes to handleKey even while busy, and handleKey clears busy for it.
		if (key == KEY_NUM0)
			handleKey(KEY_NUM0);
		// busy is set before handleKey, so a second key that arrives before the game thread has
		// served the first finds it set and is dropped. The game thread clears it once the new
		// screen has been drawn, or through keyState after a cursor key is released.
		if (!busy) {
			switch (key) {
			case SOFT_RIGHT:
				busy = true;
				handleKey(-3);
				break;
			case SOFT_LEFT:
				busy = true;
				handleKey(-2);
				break;
			case FIRE:
				busy = true;
				handleKey(-1);
				break;
			case RIGHT:
			case KEY_NUM6:
				busy = true;
				handleKey(6);
				break;
			case LEFT:
			case KEY_NUM4:
				busy = true;
				handleKey(4);
				break;
			case DOWN:
			case KEY_NUM8:
				busy = true;
				handleKey(8);
				break;
			case UP:
			case KEY_NUM2:
				busy = true;
				handleKey(2);
				break;
			case KEY_NUM5:
				busy = true;
				handleKey(5);
				break;
			default:
				break;
			}
		}
	}

	private void handleKey(int keyCode) {
		// Runs on the event thread. It records the key for updateCursorAndKeys, then changes
		// state, subState and menu indices directly, leaving the drawing to the game thread's next
		// frame.
		this.keyCode = keyCode;
		keyState = 1;
		if (keyCode == KEY_NUM0) {
			System.out.println("redPersonNum " + redCount);
			busy = false;
		}
		switch (state) {
		case 2: {// 开始菜单
			switch (keyCode) {
			case -2:
			case -1:
			case 5: {
				// Entries 0..4: new game, continue from the full save, load a slot, help, exit.
				switch (menuCursor) {
				case 0:
					state = 3;
					subState = 0;
					busy = false;
					sleepTime = 0;
					chapter = 1;
					// A new game starts chapter 1 with the party from initialBlue.
					for (int i = 0; i < 6; i++) {
						for (int j = 0; j < 18; j++) {
							savedBlue[i][j] = initialBlue[i][j];
						}
					}
					clearScreen(bufferGraphics, 0);
					break;
				case 1:
					state = 4;
					subState = 0;
					busy = false;
					break;
				case 2:
					state = 5;
					setSoftKeys(0, 0);
					busy = false;
					break;
				case 3:
					state = 6;
					needRedraw = true;
					setSoftKeys(-1, 0);
					fromMenu = true;
					busy = false;
					break;
				case 4:
					state = 7;
					break;
				default:
					break;
				}
				break;
			}
			case 2:
			case 4: {
				// Up and left step back, wrapping from entry 0 to 4. Down and right step forward,
				// wrapping from 4 to 0.
				if (menuCursor == 0) {
					menuCursor = 5;
				}
				menuCursor -= 1;
				break;
			}
			case 6:
			case 8: {
				menuCursor += 1;
				if (menuCursor == 5) {
					menuCursor = 0;
				}
				break;
			}
			default:
				break;
			}
			break;
		}

		case 3: {
			switch (subState) {
			case 1: {
				// Any key during the intro scroll skips it and shows the win conditions, with the
				// view on party row 0.
				sleepTime = 100;
				dialogState = 0;
				tick = 0;
				centerCursor(blueUnits[0][1], blueUnits[0][2]);
				setSoftKeys(-1, 3);
				subState = 11;
				break;
			}
			case 2: {// 对话翻页
				busy = true;
				// firstPage false means the current page has been typed, and this key unlocks the
				// next one. After a finished line textPage is −1, so the increment lands on page 0
				// of the next line.
				if (!firstPage) {
					firstPage = true;
					textPage++;
				}
				break;
			}
			case 4: {// playerTurn
				if (turn == 0) {
					switch (keyCode) {
					case -3: {
						// Back key: on an empty cell it opens the system menu. On a unit it opens
						// the stat screen of the blue or red list, by cursorCellType, starting at
						// that unit.
						if (cursorCellType == 2) {
							setSoftKeys(0, 2);
							subState = 9;
							tick = 0;
							menuIndex = 0;
							break;
						}
						if (cursorCellType == 1) {
							showingBlue = false;
						} else if (cursorCellType == 0) {
							showingBlue = true;
						}
						setSoftKeys(-1, 0);
						subState = 10;
						tick = 0;
						menuIndex = targetIndex;
						menuSub = 0;
						break;
					}
					case -2:
					case -1:
					case 5: {
						if (cursorCellType == 2) {
							subState = 9;
							setSoftKeys(0, 2);
							tick = 0;
							menuIndex = 0;
							break;
						}
						if (cursorCellType == 1) {
							// Confirm on an enemy shows its movement range without moving it.
							// moving is set first because the fill behind prepareMoveRange reads
							// it.
							moving = false;
							prepareMoveRange(redUnits, 1);
							tick = 0;
							setSoftKeys(0, 2);
							subState = 5;
							break;
						}
						// Confirm on a ready blue unit computes its range and lets the cursor pick
						// a destination. Units that have acted (field 5 = 1) do nothing.
						if (cursorCellType == 0
								&& blueUnits[targetIndex][5] == 0) {
							setSoftKeys(0, 2);
							subState = 5;
							moving = true;
							prepareMoveRange(blueUnits, 0);
							turn = 0;
							tick = 0;
						}
						break;
					}
					default:
						break;
					}
				}
				break;
			}
			case 5: {// moveCharacterChoose
				if (turn == 0) {
					switch (keyCode) {
					case -3: {
						setSoftKeys(0, -1);
						subState = 4;
						turn = 0;
						tick = 0;
						break;
					}
					case -2:
					case -1:
					case 5: {
						// In range-view mode, confirm only closes the view.
						if (!moving) {
							setSoftKeys(0, -1);
							subState = 4;
							turn = 0;
							tick = 0;
							break;
						}
						// The destination must lie inside the range and be free. markPath then
						// marks the route that updateMovement follows.
						if (canMoveTo(cursorX, cursorY)) {
							tick = 0;
							markPath(cursorX, cursorY);
							setSoftKeys(-1, -1);
							subState = 6;
							menuIndex = 0;
							pixelOffX = 0;
							pixelOffY = 0;
						}
						break;
					}
					default:
						break;
					}
				}
				break;
			}
			case 7: {// 行动菜单
				switch (keyCode) {
				case -3: {
					menuIndex = 0;
					setSoftKeys(0, 2);
					subState = 5;
					tick = 0;
					// Back from the action menu undoes the walk. Only activeUnits moved, so the
					// stored row still holds the start cell, and the mover and cursor are put back
					// there.
					activeUnits[turn][1] = blueUnits[selectedIndex][1];
					activeUnits[turn][2] = blueUnits[selectedIndex][2];
					cursorX = blueUnits[selectedIndex][1];
					cursorY = blueUnits[selectedIndex][2];
					cursorScreenX = (byte) (cursorX - viewOffsetX);
					cursorScreenY = (byte) (cursorY - viewOffsetY);
					menuIndex = 0;
					pixelOffX = 0;
					pixelOffY = 0;
					// Removes the +10 route marks, so the range is drawn as before and a new
					// destination can be traced.
					for (int y = 0; y < mapRows; y++) {
						for (int x = 0; x < mapCols; x++) {
							if (costMap[y][x] >= 10) {
								costMap[y][x] -= 10;
							}
						}
					}
					break;
				}
				case -2:
				case -1:
				case 5: {
					// menuIndex equal to maxMenuIndex is the wait entry, and the only entry when
					// maxMenuIndex is 0. The move is committed and the unit marked as acted, and
					// the win and loss tests run before control returns to the map.
					if (menuIndex == maxMenuIndex) {
						blueUnits[selectedIndex][1] = activeUnits[turn][1];
						blueUnits[selectedIndex][2] = activeUnits[turn][2];
						blueUnits[selectedIndex][5] = 1;
						if (isWinMet()) {
							subState = 2;
							firstScreen = false;
							setSoftKeys(-1, 1);
							break;
						}
						if (isLoseMet()) {
							subState = 12;
							break;
						}
						setSoftKeys(0, -1);
						subState = 4;
						tick = 0;
						menuIndex = 0;
						break;
					}
					// The other entry is attack or heal; target selection starts at candidates[0].
					menuIndex = 0;
					setSoftKeys(-1, -1);
					subState = 8;
					break;
				}
				case 2:
				case 4: {
					if (menuIndex == 0) {
						menuIndex = maxMenuIndex;
						break;
					}
					menuIndex--;
					break;
				}
				case 6:
				case 8: {
					if (menuIndex == maxMenuIndex) {
						menuIndex = 0;
						break;
					}
					menuIndex++;
					break;
				}
				default:
					break;
				}
				break;
			}
			case 8: {// selectTarget
				switch (keyCode) {
				case -3: {
					setSoftKeys(0, 2);
					subState = 7;
					menuIndex = 0;
					break;
				}
				case -2:
				case -1:
				case 5: {
					// A class 8 actor heals. Slot 1 is loaded from the blue target and the
					// healer's move is committed; the heal itself runs on the game thread through
					// pendingAttack.
					if (activeUnits[0][3] == 8) {
						actionTargetIndex = candidates[menuIndex];
						for (int idx = 0; idx < 18; idx++) {
							activeUnits[1][idx] = blueUnits[actionTargetIndex][idx];
						}
						blueUnits[selectedIndex][1] = activeUnits[turn][1];
						blueUnits[selectedIndex][2] = activeUnits[turn][2];
						blueUnits[selectedIndex][5] = 1;
						pendingAttack = true;
						break;
					}
					// activeIndex and actionTargetIndex name the red target, which resolveBattle
					// uses for drawing and write-back.
					targetCellX = activeUnits[turn][1];
					targetCellY = activeUnits[turn][2];
					moveTargetX = redUnits[candidates[menuIndex]][1];
					moveTargetY = redUnits[candidates[menuIndex]][2];
					activeIndex = candidates[menuIndex];
					actionTargetIndex = candidates[menuIndex];
					actorIndex = selectedIndex;
					for (int idx = 0; idx < 18; idx++) {
						activeUnits[1][idx] = redUnits[candidates[menuIndex]][idx];
					}
					blueUnits[selectedIndex][1] = activeUnits[turn][1];
					blueUnits[selectedIndex][2] = activeUnits[turn][2];
					blueUnits[selectedIndex][5] = 1;
					pendingAttack = true;
					break;
				}
				case 2:
				case 4: {
					// Target cycling wraps over candidateCount entries in both directions.
					if (menuIndex == 0) {
						menuIndex = candidateCount;
					}
					menuIndex -= 1;
					break;
				}
				case 6:
				case 8: {
					menuIndex += 1;
					if (menuIndex == candidateCount) {
						menuIndex = 0;
					}
					break;
				}
				default:
					break;
				}
				break;
			}
			case 9: {// 系统菜单
				switch (keyCode) {
				case -3: {
					setSoftKeys(0, -1);
					subState = 4;
					tick = 0;
					break;
				}
				case -2:
				case -1:
				case 5: {
					// Entries 0..3: show win conditions, help, end the turn, and save the full
					// state then leave to the title menu.
					switch (menuIndex) {
					case 0: {
						setSoftKeys(-1, 3);
						subState = 11;
						break;
					}
					case 1: {
						state = 6;
						needRedraw = true;
						setSoftKeys(-1, 0);
						fromMenu = false;
						break;
					}
					case 2: {
						subState = 3;
						setSoftKeys(-1, -1);
						tick = 0;
						break;
					}
					case 3: {
						// The full save records the current map state, which the title menu's
						// continue entry restores.
						saveFullState();
						setSoftKeys(0, -1);
						state = 2;
						menuLoaded = false;
						menuIndex = 0;
						break;
					}
					default:
						break;
					}
					break;
				}
				case 2:
				case 4: {
					if (menuIndex == 0)
						menuIndex = 3;
					else
						menuIndex--;
					break;
				}
				case 6:
				case 8: {
					if (menuIndex == 3)
						menuIndex = 0;
					else
						menuIndex++;
					break;
				}
				default:
					break;
				}
				break;
			}
			case 10: {// 角色属性
				switch (keyCode) {
				case -3: {
					setSoftKeys(0, -1);
					subState = 4;
					tick = 0;
					break;
				}
				case -2:
				case -1:
				case 5: {
					// Stat points [17] are spent from blueUnits rows, on the party's stat screen
					// only. Row 1 raises attack [9] on the left or armor [10] on the right. Row 2
					// raises agility [12] on the left or dexterity [11] on the right.
					if (showingBlue && blueUnits[menuIndex][17] > 0) {
						if (menuSub == 1) {
							if (menuSideLeft)
								blueUnits[menuIndex][9]++;
							else
								blueUnits[menuIndex][10]++;
							blueUnits[menuIndex][17]--;
						} else if (menuSub == 2) {
							if (menuSideLeft)
								blueUnits[menuIndex][12]++;
							else
								blueUnits[menuIndex][11]++;
							blueUnits[menuIndex][17]--;
						}
					}
					break;
				}
				case 2: {
					if (menuSub == 0)
						menuSub = 2;
					else
						menuSub--;
					break;
				}
				case 4: {
					// On the header row, left and right step to the previous or next living unit,
					// wrapping over six party rows or over redCount enemy rows.
					if (menuSub == 0) {
						if (showingBlue) {
							menuIndex--;
							if (menuIndex < 0)
								menuIndex = 5;
							while (blueUnits[menuIndex][5] == 2) {
								menuIndex--;
								if (menuIndex < 0)
									menuIndex = 5;
							}
						} else {
							menuIndex--;
							if (menuIndex < 0)
								menuIndex = (byte) (redCount - 1);
							while (redUnits[menuIndex][5] == 2) {
								menuIndex--;
								if (menuIndex < 0)
									menuIndex = (byte) (redCount - 1);
							}
						}
					} else
						menuSideLeft = !menuSideLeft;
					break;
				}
				case 6: {
					if (menuSub == 0) {
						if (showingBlue) {
							menuIndex++;
							if (menuIndex > 5)
								menuIndex = 0;
							while (blueUnits[menuIndex][5] == 2) {
								menuIndex++;
								if (menuIndex > 5)
									menuIndex = 0;
							}
						} else {
							menuIndex++;
							if (menuIndex >= redCount)
								menuIndex = 0;
							while (redUnits[menuIndex][5] == 2) {
								menuIndex++;
								if (menuIndex >= redCount)
									menuIndex = 0;
							}
						}
					} else
						menuSideLeft = !menuSideLeft;
					break;
				}
				case 8: {
					if (menuSub == 2)
						menuSub = 0;
					else
						menuSub++;
					break;
				}
				default:
					break;
				}
				break;
			}
			case 11: {
				// fromChapterIntro is true only when this screen came from the chapter intro, so the
				// key continues to the opening dialogue. From the system menu it returns there.
				if (fromChapterIntro) {
					subState = 2;
					setSoftKeys(-1, 1);
					break;
				}
				setSoftKeys(0, 2);
				subState = 9;
				break;
			}
			case 12: {
				// Only internal code 5, which comes from the digit 5 key, leaves the defeat screen
				// for the title menu.
				if (keyCode == 5) {
					setSoftKeys(0, -1);
					state = 2;
					menuLoaded = false;
					tick = 0;
				}
				break;
			}
			case 13: {
				switch (keyCode) {
				case -3: {
					subState = 0;
					break;
				}
				case -2:
				case -1:
				case 5: {
					// Both answers go to subState 0, which starts the next chapter. chapter was
					// already raised when the closing dialogue ended, so confirm saves the new
					// chapter number with the party.
					saveGame(menuChoice);
					subState = 0;
					break;
				}
				case 2:
				case 4: {
					if (menuChoice == 1) {
						menuChoice = 3;
					} else {
						menuChoice--;
					}
					break;
				}
				case 6:
				case 8: {
					if (menuChoice == 3) {
						menuChoice = 1;
					} else {
						menuChoice++;
					}
					break;
				}
				default:
					break;
				}
				busy = false;
				break;
			}
			default:
				break;
			}
			break;
		}
		case 5: {
			switch (keyCode) {
			case -3: {
				setSoftKeys(0, -1);
				state = 2;
				break;
			}
			case -2:
			case -1:
			case 5: {
				// loadGame fills chapter and savedBlue from the slot, or sets up a new game when
				// the slot cannot be opened. Either way, subState 0 then starts that chapter.
				loadGame(menuChoice);
				state = 3;
				subState = 0;
				break;
			}
			case 2:
			case 4: {
				if (menuChoice == 1) {
					menuChoice = 3;
				} else {
					menuChoice--;
				}
				break;
			}
			case 6:
			case 8: {
				if (menuChoice == 3) {
					menuChoice = 1;
				} else {
					menuChoice++;
				}
				break;
			}
			default:
				break;
			}
			break;
		}
		case 6: {
			switch (keyCode) {
			case -3:
			case -2:
			case -1:
			case 5: {
				// The dialogues page through the same line counter, so leaving help sets it back to
				// the first text.
				textIndex = 0;
				if (fromMenu) {
					setSoftKeys(0, -1);
					state = 2;
					break;
				}
				state = 3;
				break;
			}
			case 2:
			case 4: {
				needRedraw = true;
				// Left goes back a page, and from page 0 to the last page of the previous text,
				// wrapping to the last text. The last page index is length / 11 / 10, so a
				// 230-character text has pages 0, 1 and 2.
				if (textPage > 0) {
					textPage--;
					break;
				}
				if (textIndex > 0) {
					textIndex--;
				} else {
					textIndex = helpTexts.length - 1;
				}
				textPage = helpTexts[textIndex].length()
						/ charsPerLine / linesPerPage;
				break;
			}
			case 6:
			case 8: {
				needRedraw = true;
				// Right mirrors left: next page, then page 0 of the next text, wrapping to the
				// first text.
				if (textPage < helpTexts[textIndex].length() / charsPerLine
						/ linesPerPage) {
					textPage++;
					break;
				}
				textPage = 0;
				if (textIndex < helpTexts.length - 1) {
					textIndex++;
					break;
				}
				textIndex = 0;
				break;
			}
			default:
				break;
			}
			break;
		}
		default:
			break;
		}
	}

	// -----keyState==1 按下；keyState==2 长按；keyState==3 已松开
	public void keyReleased(int key) {
		// A press the game thread has not yet seen (1) becomes 3, so it is still served once. A
		// press already repeating (2) is cleared here at once.
		if (keyState == 1)
			keyState = 3;
		else if (keyState == 2) {
			keyCode = 0;
			keyState = 0;
			busy = false;
		}
	}

	// ------将指针和视野同时设置为一个值，并计算视野
	private void centerCursor(byte x, byte y) {
		// Puts the cursor on a cell and scrolls the view so the cursor sits three cells from the
		// top-left where the map allows. On a 16-column map with 11 view columns, x = 10 gives
		// offset 7, clamped to 16 − 11 = 5, so the cursor lands on screen column 5.
		this.cursorX = x;
		this.cursorY = y;
		viewOffsetX = (byte) (cursorX - 3);
		viewOffsetY = (byte) (cursorY - 3);
		// -----计算地图位置是否越界的处理
		if (viewOffsetX < 0)
			viewOffsetX = 0;
		if (viewOffsetX > (byte) (mapCols - viewCols))
			viewOffsetX = (byte) (mapCols - viewCols);
		if (viewOffsetY < 0)
			viewOffsetY = 0;
		if (viewOffsetY > (byte) (mapRows - viewRows))
			viewOffsetY = (byte) (mapRows - viewRows);
		// A map exactly the size of the view never scrolls on that axis.
		if (mapRows == viewRows)
			viewOffsetY = 0;
		if (mapCols == viewCols)
			viewOffsetX = 0;
		cursorScreenX = (byte) (cursorX - viewOffsetX);
		cursorScreenY = (byte) (cursorY - viewOffsetY);
		redrawMap(); // 重绘地图
	}

	private boolean isOccupied(byte x, byte y, int side) {
		// side 0 looks for a living red unit on the cell, 1 for a living blue one, and 2 for
		// either. With side 2, the selected unit of the side whose turn it is does not count, so
		// the mover does not block its own cell.
		if (side == 0 || side == 2) {
			for (int idx = 0; idx < redCount; idx++) {
				if (idx != selectedIndex || side != 2 || turn != 1) {
					if (redUnits[idx][5] != 2)
						if (x == redUnits[idx][1] && y == redUnits[idx][2])
							return true;
				}
			}
		}
		if (side == 1 || side == 2) {
			for (int idx = 0; idx < blueCount; idx++) {
				if (idx != selectedIndex || side != 2 || turn != 0) {
					if (blueUnits[idx][5] != 2)
						if (x == blueUnits[idx][1] && y == blueUnits[idx][2])
							return true;
				}
			}
			return false;
		}
		return false;
	}

	private byte chooseAiTarget() {
		// Enemy AI target choice, run once the enemy's range is in costMap. Candidates are living
		// blue units on a reachable cell or on a −7 cell; blue units block the enemy's fill, so
		// their cells normally end at −7. For each candidate it tries the free, reachable cells
		// from which the enemy's range shape covers that unit. It keeps the cell next to the unit
		// with the lowest life.
		byte targetCount = 0;
		int reachableFlag = 0;
		candidates = new byte[10];
		for (int idx = 0; idx < blueCount; idx++) {
			if (blueUnits[idx][5] != 2)
				if (costMap[blueUnits[idx][2]][blueUnits[idx][1]] > -1
						|| costMap[blueUnits[idx][2]][blueUnits[idx][1]] == -7) {
					candidates[targetCount] = (byte) idx;
					targetCount++;
				}
		}
		byte bestSlot = 0;
		byte lowestHp = Byte.MAX_VALUE;
		for (int idx = 0; idx < targetCount; idx++) {
			byte unitIdx = candidates[idx];
			// Range class comes from the enemy's field 14: 0 is the four orthogonal neighbours, 1
			// all eight neighbours, 2 the eight cells at Manhattan distance 2.
			switch (activeUnits[1][14]) {
			case 0:
				// dy from −1 to 1, with dx from |dy| − 1 to 1 − |dy|, yields (0,−1), (−1,0),
				// (0,0), (1,0), (0,1). The centre is the target's own cell, which isOccupied
				// rejects.
				for (int dy = -1; dy <= 1; dy++) {
					for (int dx = Math.abs(dy) - 1; dx <= 1 - Math.abs(dy); dx++) {
						if (blueUnits[unitIdx][1] + dx >= 0
								&& blueUnits[unitIdx][1] + dx <= mapCols - 1
								&& blueUnits[unitIdx][2] + dy >= 0
								&& blueUnits[unitIdx][2] + dy <= mapRows - 1) {
							if (!isOccupied(
									(byte) (blueUnits[unitIdx][1] + dx),
									(byte) (blueUnits[unitIdx][2] + dy), 2)) {
								if (costMap[blueUnits[unitIdx][2] + dy][blueUnits[unitIdx][1]
										+ dx] > -1) {
									// The strict comparison keeps the first unit with a given
									// lowest life, and for that unit the first usable cell in scan
									// order.
									if (blueUnits[unitIdx][8] < lowestHp) {
										lowestHp = blueUnits[unitIdx][8];
										bestSlot = (byte) idx;
										targetCellX = (byte) (blueUnits[unitIdx][1] + dx);
										targetCellY = (byte) (blueUnits[unitIdx][2] + dy);
									}
									reachableFlag = 1;
								}
							}
						}
					}
				}
				break;
			case 1:
				for (int dy = -1; dy <= 1; dy++) {
					for (int dx = -1; dx <= 1; dx++) {
						if (dx == 0 && dy == 0)
							continue;
						if (blueUnits[unitIdx][1] + dx >= 0
								&& blueUnits[unitIdx][1] + dx <= mapCols - 1
								&& blueUnits[unitIdx][2] + dy >= 0
								&& blueUnits[unitIdx][2] + dy <= mapRows - 1) {
							if (!isOccupied(
									(byte) (blueUnits[unitIdx][1] + dx),
									(byte) (blueUnits[unitIdx][2] + dy), 2)) {
								if (costMap[blueUnits[unitIdx][2] + dy][blueUnits[unitIdx][1]
										+ dx] > -1) {
									if (blueUnits[unitIdx][8] < lowestHp) {
										lowestHp = blueUnits[unitIdx][8];
										bestSlot = (byte) idx;
										targetCellX = (byte) (blueUnits[unitIdx][1] + dx);
										targetCellY = (byte) (blueUnits[unitIdx][2] + dy);
									}
									reachableFlag = 1;
								}
							}
						}
					}
				}
				break;
			case 2:
				// This loop covers (0,−2), (−1,−1), (−2,0) and (−1,1); the mirrored loop below
				// covers the other four cells at distance 2.
				for (int dy = -2; dy < 2; dy++) {
					int dx = Math.abs(dy) - 2;
					if (blueUnits[unitIdx][1] + dx >= 0
							&& blueUnits[unitIdx][1] + dx <= mapCols - 1
							&& blueUnits[unitIdx][2] + dy >= 0
							&& blueUnits[unitIdx][2] + dy <= mapRows - 1) {
						if (!isOccupied((byte) (blueUnits[unitIdx][1] + dx),
								(byte) (blueUnits[unitIdx][2] + dy), 2)) {
							if (costMap[blueUnits[unitIdx][2] + dy][blueUnits[unitIdx][1]
									+ dx] > -1) {
								if (blueUnits[unitIdx][8] < lowestHp) {
									lowestHp = blueUnits[unitIdx][8];
									bestSlot = (byte) idx;
									targetCellX = (byte) (blueUnits[unitIdx][1] + dx);
									targetCellY = (byte) (blueUnits[unitIdx][2] + dy);
								}
								reachableFlag = 1;
							}
						}
					}
				}
				for (int dy = -2; dy < 2; dy++) {
					int dx = Math.abs(dy) - 2;
					if (blueUnits[unitIdx][1] - dx >= 0
							&& blueUnits[unitIdx][1] - dx <= mapCols - 1
							&& blueUnits[unitIdx][2] - dy >= 0
							&& blueUnits[unitIdx][2] - dy <= mapRows - 1) {
						if (!isOccupied((byte) (blueUnits[unitIdx][1] - dx),
								(byte) (blueUnits[unitIdx][2] - dy), 2)) {
							if (costMap[blueUnits[unitIdx][2] - dy][blueUnits[unitIdx][1]
									- dx] > -1) {
								if (blueUnits[unitIdx][8] < lowestHp) {
									lowestHp = blueUnits[unitIdx][8];
									bestSlot = (byte) idx;
									targetCellX = (byte) (blueUnits[unitIdx][1] - dx);
									targetCellY = (byte) (blueUnits[unitIdx][2] - dy);
								}
								reachableFlag = 1;
							}
						}
					}
				}
				break;
			default:
				break;
			}
			// While no candidate has yet given a usable cell (reachableFlag still 0), a candidate
			// without one is dropped. Later entries shift down, and idx steps back to revisit the
			// slot. Dropping the last remaining candidate sets the count to 0.
			if (reachableFlag == 0) {
				if (targetCount == 1)
					targetCount = 0;
				else {
					for (int w = idx; w < targetCount - 1; w++) {
						candidates[w] = candidates[w + 1];
					}
					targetCount--;
					idx--;
					continue;
				}
			}
		}
		if (targetCount == 0)
			return -1;
		actionDone = false;
		// The chosen blue unit becomes slot 0 and is named in both write-back fields. The return
		// value is its position in candidates, or −1 when none was left.
		for (int idx = 0; idx < 18; idx++) {
			activeUnits[0][idx] = blueUnits[candidates[bestSlot]][idx];
		}
		activeIndex = candidates[bestSlot];
		actionTargetIndex = candidates[bestSlot];
		return bestSlot;
	}

	private void drawUnitInfo(byte[][] units) {
		// Stat screen for units[menuIndex], laid out in rows of 208 / 7 = 29 pixels: name and
		// face, class, then two columns of values from the row's fields.
		int infoX = 8;
		int menuHeight = screenHeight / 7;
		int rightHalf = screenWidth / 2;
		bufferGraphics.setColor(0x7ecdf6);
		bufferGraphics.fillRect(infoX, 0, screenWidth - 16, screenHeight);
		bufferGraphics.setColor(0xf4f70e);
		bufferGraphics.fillRect(infoX - 3, 0, 3, screenHeight);
		bufferGraphics.fillRect(infoX + 160, 0, 3, screenHeight);
		bufferGraphics.setColor(0);
		// Face n is cut at (n % 3 × 24, n / 3 × 24) from the face sheet. A field 15 of −1 gives
		// the generic face and label.
		if (units[menuIndex][15] > -1) {
			bufferGraphics.drawString(unitNames[units[menuIndex][15]], infoX
					+ 24 + 2, 0, 0);
			drawClipped(bufferGraphics, faceImage, units[menuIndex][15] % 3 * 24,
					units[menuIndex][15] / 3 * 24, 24, 24, infoX, menuHeight - 12);
		} else {
			bufferGraphics.drawString("\u58eb\u5175", infoX + 24 + 2, 0, 0);
			drawClipped(bufferGraphics, faceImage, 48, 48, 24, 24, infoX,
					menuHeight - 12);
		}
		String[] classNames = { "\u5251\u58eb", "\u9a91\u58eb", "\u86ee\u65cf\u9a91\u58eb",
				"\u86ee\u65cf\u9a91\u5c04", "\u7fbd\u4eba\u5c04\u624b", "\u6cb3\u6d1b\u65cf",
				"\u5938\u7236\u65cf", "\u9b45", "\u672f" };
		bufferGraphics.drawString(classNames[units[menuIndex][3]] + "",
				infoX + 24 + 2, menuHeight, 0);
		bufferGraphics.drawString("\u7b49\u7ea7:", infoX, 2 * menuHeight, 0);
		bufferGraphics.drawString(units[menuIndex][0] + "", infoX + 40,
				2 * menuHeight, 0);
		bufferGraphics.drawString("\u751f\u547d:", infoX, 3 * menuHeight, 0);
		bufferGraphics.drawString(units[menuIndex][8] + "/"
				+ units[menuIndex][16], infoX + 40, 3 * menuHeight, 0);
		bufferGraphics.drawString("\u653b\u51fb:", infoX, 4 * menuHeight, 0);
		bufferGraphics.drawString(units[menuIndex][9] + "", infoX + 40,
				4 * menuHeight, 0);
		bufferGraphics.drawString("\u654f\u6377:", infoX, 5 * menuHeight, 0);
		bufferGraphics.drawString(units[menuIndex][12] + "", infoX + 40,
				5 * menuHeight, 0);
		bufferGraphics.drawString("\u79fb\u52a8:", infoX, 6 * menuHeight, 0);
		bufferGraphics.drawString(units[menuIndex][13] + "", infoX + 40,
				6 * menuHeight, 0);
		bufferGraphics.drawString("\u7ecf\u9a8c:", rightHalf, 2 * menuHeight, 0);
		bufferGraphics.drawString(units[menuIndex][6] + "", rightHalf + 40,
				2 * menuHeight, 0);
		bufferGraphics.drawString("\u719f\u7ec3:", rightHalf, 3 * menuHeight, 0);
		bufferGraphics.drawString(units[menuIndex][7] + "", rightHalf + 40,
				3 * menuHeight, 0);
		bufferGraphics.drawString("\u9632\u5fa1:", rightHalf, 4 * menuHeight, 0);
		bufferGraphics.drawString(units[menuIndex][10] + "", rightHalf + 40,
				4 * menuHeight, 0);
		bufferGraphics.drawString("\u7075\u5de7:", rightHalf, 5 * menuHeight, 0);
		bufferGraphics.drawString(units[menuIndex][11] + "", rightHalf + 40,
				5 * menuHeight, 0);

		String[] elements = { "\u91d1", "\u6728", "\u571f", "\u6c34", "\u706b" };
		bufferGraphics.drawString("\u5c5e\u6027:", rightHalf, 6 * menuHeight, 0);
		bufferGraphics.drawString(elements[units[menuIndex][4]] + "",
				rightHalf + 40, 6 * menuHeight, 0);

		// While stat points are left, markers appear beside the four values they can raise.
		if (units[menuIndex][17] > 0) {
			bufferGraphics.drawImage(pupImage, infoX + 60, 4 * menuHeight + menuHeight / 2,
					Graphics.HCENTER | Graphics.VCENTER);
			bufferGraphics.drawImage(pupImage, infoX + 60, 5 * menuHeight + menuHeight / 2,
					Graphics.HCENTER | Graphics.VCENTER);
			bufferGraphics.drawImage(pupImage, rightHalf + 60, 4 * menuHeight + menuHeight / 2,
					Graphics.HCENTER | Graphics.VCENTER);
			bufferGraphics.drawImage(pupImage, rightHalf + 60, 5 * menuHeight + menuHeight / 2,
					Graphics.HCENTER | Graphics.VCENTER);
		}

		bufferGraphics.setColor(0xff0000);
		// The red box marks the header when menuSub is 0, otherwise the chosen stat. menuSub 1 is
		// row 4 (attack or armor) and menuSub 2 is row 5 (agility or dexterity), matching the
		// point spending in handleKey.
		if (menuSub == 0) {
			bufferGraphics.drawRect(8, 0, screenWidth - 16, 2 * menuHeight);
		} else if (menuSideLeft) {
			bufferGraphics.drawRect(infoX - 1,
					(menuSub + 3) * menuHeight - 2, 55, menuHeight);
		} else {
			bufferGraphics.drawRect(screenWidth / 2, (menuSub + 3)
					* menuHeight - 2, 55, menuHeight);
		}
	}

	private void showTurnBanner() {
		// Draws the banner for the side whose turn starts, blue with the turn number for the
		// player and red for the enemy. It also readies that side's units that have acted.
		if (turn == 0) {
			bufferGraphics.setColor(0xa4ff);
			bufferGraphics.fillRect(0, screenHeight * 2 / 5, screenWidth,
					screenHeight / 5);
			bufferGraphics.setColor(0xf4f70e);
			bufferGraphics.fillRect(0, screenHeight * 2 / 5 - 3, screenWidth, 3);
			bufferGraphics.fillRect(0, screenHeight * 3 / 5, screenWidth, 3);
			bufferGraphics.setColor(0xffffff);
			bufferGraphics.drawString("\u6211 \u65b9 \u56de \u5408",
					screenWidth / 2, screenHeight / 2, Graphics.BOTTOM
							| Graphics.HCENTER);
			bufferGraphics.drawString("\u7b2c" + turnCount + "\u56de\u5408",
					screenWidth / 2, screenHeight / 2, Graphics.TOP
							| Graphics.HCENTER);
			for (int i = 0; i < blueCount; i++) {
				if (blueUnits[i][5] == 1)
					blueUnits[i][5] = 0;
			}
		} else {
			bufferGraphics.setColor(0xef4d6b);
			bufferGraphics.fillRect(0, screenHeight * 2 / 5, screenWidth,
					screenHeight / 5);
			bufferGraphics.setColor(0xf4f70e);
			bufferGraphics.fillRect(0, screenHeight * 2 / 5 - 3, screenWidth, 3);
			bufferGraphics.fillRect(0, screenHeight * 3 / 5, screenWidth, 3);
			bufferGraphics.setColor(0xffffff);
			bufferGraphics.drawString("\u654c \u65b9 \u56de \u5408",
					screenWidth / 2, screenHeight / 2, Graphics.TOP
							| Graphics.HCENTER);
			for (int i = 0; i < redCount; i++) {
				if (redUnits[i][5] == 1)
					redUnits[i][5] = 0;
			}
		}
		this.repaint();
		this.serviceRepaints();
		try {
			Thread.sleep(50L);
			System.gc();
			Thread.yield();
		} catch (Exception e) {
		}
		// Win and loss are tested right after the banner, before any unit acts.
		if (isWinMet()) {
			subState = 2;
			firstScreen = false;
			setSoftKeys(-1, 1);
		} else if (isLoseMet()) {
			subState = 12;
		} else {
			setSoftKeys(0, -1);
			subState = 4;
			tick = 0;
			menuIndex = 0;
		}

		tick = 0;
	}

	private void resolveBattle(byte attackerHit, byte defenderHit) {
		// Plays out one fight between activeUnits[0] and [1] and applies it. Each hit value is the
		// damage to deal: negative for a critical (its magnitude is used) and 0 for a miss. The
		// attacker is slot turn, and life drops one point per drawn step. The defender may
		// counter, and blue slot 0 gains experience if it survives. Both rows are then written
		// back and the next scene is chosen.
		busy = true;
		byte attackerOffX = 0;
		byte attackerOffY = 0;
		byte defenderOffX = 0;
		byte defenderOffY = 0;
		byte attackPoints = 0;
		int savedTick;
		int attacker;
		int defender;
		byte blueDamage;
		if (turn == 0) {
			attacker = 0;
			defender = 1;
			// blueDamage is always the damage the blue unit dealt, on either turn. Experience
			// below is earned by slot 0 from it.
			blueDamage = (byte) Math.abs(attackerHit);
		} else {
			attacker = 1;
			defender = 0;
			blueDamage = (byte) Math.abs(defenderHit);
		}
		// Facing codes match updateMovement: 1 down, 2 up, 3 left, 4 right. defenderDir faces back
		// toward the attacker. If both coordinates are equal, the previous values stay.
		if (activeUnits[attacker][1] > activeUnits[defender][1]) {
			attackerDir = 3;
			defenderDir = 4;
		} else if (activeUnits[attacker][1] < activeUnits[defender][1]) {
			attackerDir = 4;
			defenderDir = 3;
		} else if (activeUnits[attacker][2] > activeUnits[defender][2]) {
			attackerDir = 2;
			defenderDir = 1;
		} else if (activeUnits[attacker][2] < activeUnits[defender][2]) {
			attackerDir = 1;
			defenderDir = 2;
		}
		tick = 0;
		// 攻击方上前
		for (int i = 0; i < 2; i++) {
			attackerOffX = 0;
			attackerOffY = 0;
			defenderOffX = 0;
			defenderOffY = 0;
			// The second of the two frames draws the attacker one pixel off its cell along its
			// facing axis.
			if (i == 1) {
				switch (attackerDir) {
				case 1:
					attackerOffY--;
					break;
				case 2:
					attackerOffY++;
					break;
				case 3:
					attackerOffX--;
					break;
				case 4:
					attackerOffX++;
					break;
				default:
					break;
				}
			}
			drawMapBuffer();
			if (turn == 0) {
				drawUnits(blueUnits, blueCount, actorIndex, 0);
				drawUnits(redUnits, redCount, actionTargetIndex, 1);
			} else {
				drawUnits(blueUnits, blueCount, actionTargetIndex, 0);
				drawUnits(redUnits, redCount, actorIndex, 1);
			}
			if (activeUnits[attacker][5] != 2) {
				tick = 0;
				drawUnitSprite(activeUnits[attacker][3], attackerDir,
						activeUnits[attacker][1], activeUnits[attacker][2], attackerOffX,
						attackerOffY, attacker);
			}
			if (activeUnits[defender][5] != 2) {
				tick = 0;
				drawUnitSprite(activeUnits[defender][3], defenderDir,
						activeUnits[defender][1], activeUnits[defender][2],
						defenderOffX, defenderOffY, defender);
			}
			drawBattleBox(0, 1);
			try {
				this.repaint();
				this.serviceRepaints();
				Thread.sleep(100L);
				System.gc();
				Thread.yield();
			} catch (Exception e) {
				System.out.println(" a ");
			}
		}

		boolean attackCritical = false;
		// A negative hit is a critical: its magnitude is taken as damage, and a critical label is
		// drawn on each step. A hit of 0 shows a miss label over the defender and deals nothing.
		if (attackerHit < 0) {
			attackerHit = (byte) Math.abs(attackerHit);
			attackCritical = true;
		} else if (attackerHit == 0) {
			bufferGraphics.setColor(0xff0000);
			bufferGraphics.drawString("\u683c\u6321!",
					(activeUnits[defender][1] - viewOffsetX) * tileSize,
					(activeUnits[defender][2] - viewOffsetY) * tileSize,
					Graphics.BOTTOM | Graphics.LEFT);
			try {
				this.repaint();
				this.serviceRepaints();
				Thread.sleep(100L);
				System.gc();
				Thread.yield();
			} catch (Exception e) {
				System.out.println(" a ");
			}
		}
		for (int i = 0; i < attackerHit; i++) {
			attackPoints++;
			if (attackCritical) {
				bufferGraphics.setColor(0xff0000);
				bufferGraphics.drawString("\u91cd\u51fb!",
						(activeUnits[attacker][1] - viewOffsetX) * tileSize
								+ (attackPoints % 2),
						(activeUnits[attacker][2] - viewOffsetY) * tileSize,
						Graphics.BOTTOM | Graphics.LEFT);
			}

			if (attackPoints % 5 == 0) {
				tick++;
			}
			// One life point comes off per step. At 0 the defender is marked dead (field 5 = 2),
			// life is clamped to 0, and the rest of the hit is dropped.
			activeUnits[defender][8]--;
			if (activeUnits[defender][8] <= 0) {
				activeUnits[defender][5] = 2;
				activeUnits[defender][8] = 0;
				break;
			}
			drawMapBuffer();
			if (turn == 0) {
				drawUnits(blueUnits, blueCount, actorIndex, 0);
				drawUnits(redUnits, redCount, actionTargetIndex, 1);
			} else {
				drawUnits(blueUnits, blueCount, actionTargetIndex, 0);
				drawUnits(redUnits, redCount, actorIndex, 1);
			}
			if (activeUnits[attacker][5] != 2) {
				drawUnitSprite(activeUnits[attacker][3], attackerDir,
						activeUnits[attacker][1], activeUnits[attacker][2], attackerOffX,
						attackerOffY, attacker);
			}
			if (activeUnits[defender][5] != 2) {
				savedTick = tick;
				tick = 0;
				drawUnitSprite(activeUnits[defender][3], defenderDir,
						activeUnits[defender][1], activeUnits[defender][2],
						defenderOffX, defenderOffY, defender);
				tick = savedTick;
			}
			drawBattleBox(0, 1);
			try {
				this.repaint();
				this.serviceRepaints();
				Thread.sleep(100L);
				System.gc();
				Thread.yield();
			} catch (Exception e) {
				System.out.println(" a ");
			}
		}

		byte counterPoints = 0;
		// 攻击方退回
		for (int i = 0; i < 2; i++) {
			attackerOffX = 0;
			attackerOffY = 0;
			defenderOffX = 0;
			defenderOffY = 0;
			// The first return frame shifts the attacker one pixel the other way; the second draws
			// both units on their cells.
			if (i == 0) {
				switch (attackerDir) {
				case 1:
					attackerOffY++;
					break;
				case 2:
					attackerOffY--;
					break;
				case 3:
					attackerOffX++;
					break;
				case 4:
					attackerOffX--;
					break;
				default:
					break;
				}
			}
			drawMapBuffer();
			if (turn == 0) {
				drawUnits(blueUnits, blueCount, actorIndex, 0);
				drawUnits(redUnits, redCount, actionTargetIndex, 1);
			} else {
				drawUnits(blueUnits, blueCount, actionTargetIndex, 0);
				drawUnits(redUnits, redCount, actorIndex, 1);
			}
			if (activeUnits[attacker][5] != 2) {
				tick = 0;
				drawUnitSprite(activeUnits[attacker][3], attackerDir,
						activeUnits[attacker][1], activeUnits[attacker][2], attackerOffX,
						attackerOffY, attacker);
			}
			if (activeUnits[defender][5] != 2) {
				tick = 0;
				drawUnitSprite(activeUnits[defender][3], defenderDir,
						activeUnits[defender][1], activeUnits[defender][2],
						defenderOffX, defenderOffY, defender);
			}
			drawBattleBox(0, 1);
			try {
				this.repaint();
				this.serviceRepaints();
				Thread.sleep(100L);
				System.gc();
				Thread.yield();
			} catch (Exception e) {
				System.out.println(" a ");
			}
		}

		// 判断防守方能否反击
		boolean canCounter = true;
		boolean isInRange = false;
		// For range classes 0..2, a counter needs a living defender whose own range shape covers
		// the attacker's cell. A class 8 defender with range class 0 never counters.
		if (activeUnits[defender][5] == 2)
			canCounter = false;
		if (canCounter) {
			switch (activeUnits[defender][14]) {
			case 0:
				if (activeUnits[defender][3] == 8) {
					canCounter = false;
					break;
				}
				for (int dy = -1; dy <= 1; dy++) {
					for (int dx = Math.abs(dy) - 1; dx <= 1 - Math.abs(dy); dx++) {
						if (activeUnits[attacker][1] == activeUnits[defender][1]
								+ dy
								&& activeUnits[attacker][2] == activeUnits[defender][2]
										+ dx) {
							isInRange = true;
							dy = 2;
							break;
						}
					}
				}
				if (!isInRange)
					canCounter = false;
				break;
			case 1:
				for (int dy = -1; dy <= 1; dy++) {
					for (int dx = -1; dx <= 1; dx++) {
						if (dx == 0 && dy == 0)
							continue;
						if (activeUnits[attacker][1] == activeUnits[defender][1]
								+ dy
								&& activeUnits[attacker][2] == activeUnits[defender][2]
										+ dx) {
							isInRange = true;
							dy = 2;
							break;
						}
					}
				}
				if (!isInRange)
					canCounter = false;
				break;
			case 2:
				for (int dy = -2; dy < 2; dy++) {
					int dx = Math.abs(dy) - 2;
					if (activeUnits[attacker][1] == activeUnits[defender][1]
							+ dy
							&& activeUnits[attacker][2] == activeUnits[defender][2]
									+ dx) {
						isInRange = true;
						break;
					}
				}
				for (int dy = -2; dy < 2; dy++) {
					int dx = Math.abs(dy) - 2;
					if (activeUnits[attacker][1] == activeUnits[defender][1]
							- dy
							&& activeUnits[attacker][2] == activeUnits[defender][2]
									- dx) {
						isInRange = true;
						break;
					}
				}
				if (!isInRange)
					canCounter = false;
				break;
			default:
				break;
			}
		}
		// The counter replays the same steps with the roles swapped: the defender is drawn
		// shifted, life comes off the attacker, and an attacker reaching 0 is marked dead.
		if (canCounter) {
			tick = 0;
			for (int i = 0; i < 2; i++) {
				attackerOffX = 0;
				attackerOffY = 0;
				defenderOffX = 0;
				defenderOffY = 0;
				if (i == 1) {
					switch (defenderDir) {
					case 1:
						defenderOffY--;
						break;
					case 2:
						defenderOffY++;
						break;
					case 3:
						defenderOffX--;
						break;
					case 4:
						defenderOffX++;
						break;
					default:
						break;
					}
				}
				drawMapBuffer();
				if (turn == 0) {
					drawUnits(blueUnits, blueCount, actorIndex, 0);
					drawUnits(redUnits, redCount, actionTargetIndex, 1);
				} else {
					drawUnits(blueUnits, blueCount, actionTargetIndex, 0);
					drawUnits(redUnits, redCount, actorIndex, 1);
				}
				if (activeUnits[attacker][5] != 2) {
					tick = 0;
					drawUnitSprite(activeUnits[attacker][3], attackerDir,
							activeUnits[attacker][1], activeUnits[attacker][2],
							attackerOffX, attackerOffY, attacker);
				}
				if (activeUnits[defender][5] != 2) {
					tick = 0;
					drawUnitSprite(activeUnits[defender][3], defenderDir,
							activeUnits[defender][1], activeUnits[defender][2],
							defenderOffX, defenderOffY, defender);
				}
				drawBattleBox(0, 1);
				try {
					this.repaint();
					this.serviceRepaints();
					Thread.sleep(100L);
					System.gc();
					Thread.yield();
				} catch (Exception e) {
					System.out.println(" a ");
				}
			}

			boolean counterCritical = false;
			if (defenderHit < 0) {
				defenderHit = (byte) Math.abs(defenderHit);
				counterCritical = true;
			} else if (defenderHit == 0) {
				bufferGraphics.setColor(0xff0000);
				bufferGraphics.drawString("\u683c\u6321!",
						(activeUnits[attacker][1] - viewOffsetX) * tileSize,
						(activeUnits[attacker][2] - viewOffsetY) * tileSize,
						Graphics.BOTTOM | Graphics.LEFT);
				try {
					this.repaint();
					this.serviceRepaints();
					Thread.sleep(100L);
					System.gc();
					Thread.yield();
				} catch (Exception e) {
					System.out.println(" a ");
				}
			}
			for (int i = 0; i < defenderHit; i++) {
				counterPoints++;
				if (counterCritical) {
					bufferGraphics.setColor(0xff0000);
					bufferGraphics.drawString("\u91cd\u51fb!",
							(activeUnits[attacker][1] - viewOffsetX) * tileSize
									+ (counterPoints % 2),
							(activeUnits[attacker][2] - viewOffsetY) * tileSize,
							Graphics.BOTTOM | Graphics.LEFT);
				}
				if (counterPoints % 5 == 0) {
					tick++;
				}
				activeUnits[attacker][8]--;
				if (activeUnits[attacker][8] <= 0) {
					activeUnits[attacker][5] = 2;
					activeUnits[attacker][8] = 0;
					break;
				}
				drawMapBuffer();
				if (turn == 0) {
					drawUnits(blueUnits, blueCount, actorIndex, 0);
					drawUnits(redUnits, redCount, actionTargetIndex, 1);
				} else {
					drawUnits(blueUnits, blueCount, actionTargetIndex, 0);
					drawUnits(redUnits, redCount, actorIndex, 1);
				}
				if (activeUnits[attacker][5] != 2) {
					savedTick = tick;
					tick = 0;
					drawUnitSprite(activeUnits[attacker][3], attackerDir,
							activeUnits[attacker][1], activeUnits[attacker][2],
							attackerOffX, attackerOffY, attacker);
					tick = savedTick;
				}
				if (activeUnits[defender][5] != 2) {
					drawUnitSprite(activeUnits[defender][3], defenderDir,
							activeUnits[defender][1], activeUnits[defender][2],
							defenderOffX, defenderOffY, defender);
				}
				drawBattleBox(0, 1);
				try {
					this.repaint();
					this.serviceRepaints();
					Thread.sleep(100L);
					System.gc();
					Thread.yield();
				} catch (Exception e) {
					System.out.println(" a ");
				}
			}

			for (int i = 0; i < 2; i++) {
				attackerOffX = 0;
				attackerOffY = 0;
				defenderOffX = 0;
				defenderOffY = 0;
				if (i == 0) {
					switch (attackerDir) {
					case 1:
						defenderOffY++;
						break;
					case 2:
						defenderOffY--;
						break;
					case 3:
						defenderOffX++;
						break;
					case 4:
						defenderOffX--;
						break;
					default:
						break;
					}
				}
				drawMapBuffer();
				if (turn == 0) {
					drawUnits(blueUnits, blueCount, actorIndex, 0);
					drawUnits(redUnits, redCount, actionTargetIndex, 1);
				} else {
					drawUnits(blueUnits, blueCount, actionTargetIndex, 0);
					drawUnits(redUnits, redCount, actorIndex, 1);
				}
				if (activeUnits[attacker][5] != 2) {
					tick = 0;
					drawUnitSprite(activeUnits[attacker][3], attackerDir,
							activeUnits[attacker][1], activeUnits[attacker][2],
							attackerOffX, attackerOffY, attacker);
				}
				if (activeUnits[defender][5] != 2) {
					tick = 0;
					drawUnitSprite(activeUnits[defender][3], defenderDir,
							activeUnits[defender][1], activeUnits[defender][2],
							defenderOffX, defenderOffY, defender);
				}
				drawBattleBox(0, 1);
				try {
					this.repaint();
					this.serviceRepaints();
					Thread.sleep(100L);
					System.gc();
					Thread.yield();
				} catch (Exception e) {
					System.out.println(" a ");
				}
			}
		}
		// 经验值
		if (activeUnits[0][5] != 2) {
			// Experience for blue slot 0 is (30 + (red level − blue level) × 10) × blueDamage /
			// red max life. If the red unit died, 30 plus the same level term is added. With equal
			// levels, 9 damage to a 30-life unit gives 9, or 39 for a kill.
			int expGain = (30 + (activeUnits[1][0] - activeUnits[0][0]) * 10)
					* blueDamage / activeUnits[1][16];
			if (activeUnits[1][5] == 2) {
				expGain = expGain + 30 + (activeUnits[1][0] - activeUnits[0][0]) * 10;
			}

			// A fight always gives at least one point.
			if (expGain == 0)
				expGain = 1;
			for (int i = 0; i < expGain; i++) {
				try {
					activeUnits[0][6]++;
					if (activeUnits[0][6] == 100) {
						activeUnits[0][6] = 0;
					}
					drawMapBuffer();
					if (turn == 0) {
						drawUnits(blueUnits, blueCount, actorIndex, 0);
						drawUnits(redUnits, redCount, actionTargetIndex, 1);
					} else {
						drawUnits(blueUnits, blueCount, actionTargetIndex, 0);
						drawUnits(redUnits, redCount, actorIndex, 1);
					}
					if (activeUnits[attacker][5] != 2) {
						drawUnitSprite(activeUnits[attacker][3], attackerDir,
								activeUnits[attacker][1],
								activeUnits[attacker][2], attackerOffX, attackerOffY, attacker);
					}
					if (activeUnits[defender][5] != 2) {
						drawUnitSprite(activeUnits[defender][3], defenderDir,
								activeUnits[defender][1],
								activeUnits[defender][2], defenderOffX, defenderOffY, defender);
					}
					drawHpBar();
					this.repaint();
					this.serviceRepaints();
					Thread.sleep(0L);
					System.gc();
					Thread.yield();
				} catch (Exception e) {
					System.out.println(e + " a ");
				}
			}

			// As with healing, a value below the gain means the counter wrapped past 100, so one
			// level is gained: level +1, max life +2, and one stat point.
			if (activeUnits[0][6] - expGain < 0) {
				try {
					drawLevelUp();
					activeUnits[0][0]++;
					activeUnits[0][16] += 2;
					activeUnits[0][17]++;
					this.repaint();
					this.serviceRepaints();
					Thread.sleep(100L);
					System.gc();
					Thread.yield();
				} catch (Exception e) {
					System.out.println(e + " level up");
				}
			}
		}
		// A surviving attacker is marked as having acted; a dead one keeps status 2.
		if (activeUnits[attacker][5] == 0)
			activeUnits[attacker][5] = 1;
		// Write-back: on the enemy turn, slot 1 goes to the enemy being played (selectedIndex) and
		// slot 0 to the blue target (activeIndex). On the player turn it is the other way round.
		if (turn == 1) {
			for (int idx = 0; idx < 18; idx++) {
				redUnits[selectedIndex][idx] = activeUnits[1][idx];
				blueUnits[activeIndex][idx] = activeUnits[0][idx];
			}
			// If more enemies are left, play moves to the next one unless the fight has decided
			// the chapter. After the last enemy, the turn switches.
			if (cursorIdx < redCount - 1) {
				cursorIdx++;
				if (isWinMet()) {
					subState = 2;
					firstScreen = false;
					setSoftKeys(-1, 1);
				} else if (isLoseMet()) {
					subState = 12;
					setSoftKeys(0, -1);
				} else {
					setSoftKeys(0, -1);
					subState = 4;
					tick = 0;
					menuIndex = 0;
				}
			} else {
				setSoftKeys(-1, -1);
				subState = 3;
				tick = 0;
				keyCode = 0;
				cursorIdx = 0;
			}
		} else {
			for (int idx = 0; idx < 18; idx++) {
				redUnits[activeIndex][idx] = activeUnits[1][idx];
				blueUnits[selectedIndex][idx] = activeUnits[0][idx];
			}
			if (isWinMet()) {
				subState = 2;
				firstScreen = false;
				setSoftKeys(-1, 1);
			} else if (isLoseMet())
				subState = 12;
			else {
				setSoftKeys(0, -1);
				subState = 4;
				tick = 0;
				menuIndex = 0;
			}
		}
		busy = false;
	}

	private boolean isWinMet() {
		// winCondition 0 needs every enemy dead. Conditions 1 and 2 are also met when party row 0
		// stands on (winX, winY).
		switch (winCondition) {
		case 0:
			for (int idx = 0; idx < redCount; idx++) {
				if (redUnits[idx][5] != 2)
					return false;
			}
			return true;
		case 1:
		case 2:
			if (blueUnits[0][1] == winX && blueUnits[0][2] == winY)
				return true;
			for (int idx = 0; idx < redCount; idx++) {
				if (redUnits[idx][5] != 2)
					return false;
			}
			return true;
		default:
			return false;
		}
	}

	private boolean isLoseMet() {
		// Every loss condition is met when party row 0 is dead. Condition 1 also loses when the
		// row named by triggerIndex dies.
		switch (loseCondition) {
		case 0:
		case 2:
		case 3:
			if (blueUnits[0][5] == 2)
				return true;
			return false;
		case 1:
			if (blueUnits[0][5] == 2)
				return true;
			if (blueUnits[triggerIndex][5] == 2)
				return true;
			return false;
		default:
			return false;
		}
	}

	private void drawLevelUp() {
		// Drawn over the current frame at blue slot 0's cell; the caller repaints and pauses.
		bufferGraphics.setColor(0xffffff);
		bufferGraphics.drawString("\u5347\u7ea7", (activeUnits[0][1]
				- viewOffsetX)
				* tileSize, (activeUnits[0][2] - viewOffsetY) * tileSize,
				Graphics.BOTTOM | Graphics.LEFT);
		bufferGraphics
				.drawImage(upImage, (activeUnits[0][1] - viewOffsetX)
						* tileSize + 24, (activeUnits[0][2] - viewOffsetY)
						* tileSize, Graphics.BOTTOM | Graphics.LEFT);
	}

	private void drawHpBar() {
		// Draws the experience gauge of blue slot 0 as a framed bar with the number at its left.
		// The fill is 128 × experience / 100 pixels, so 50 points fill 64.
		bufferGraphics.setColor(0x78ff);
		bufferGraphics.fillRect(8, screenHeight / 2 - 12, screenWidth - 16, 24);
		bufferGraphics.setColor(0x504830);
		bufferGraphics.drawRect(8, screenHeight / 2 - 12, screenWidth - 16, 24);

		bufferGraphics.setColor(0xb09878);
		bufferGraphics.drawRect(9, screenHeight / 2 - 12 + 2,
				screenWidth - 16 - 2, 20);
		bufferGraphics.setColor(0xf8f0c8);
		bufferGraphics.drawRect(9, screenHeight / 2 - 12 + 1,
				screenWidth - 16 - 2, 22);

		bufferGraphics.setColor(0xf8f80a);
		bufferGraphics.fillRect(30, screenHeight / 2 - 3, screenWidth - 16 - 24
				- 4, 7);
		bufferGraphics.setColor(0x884800);
		bufferGraphics.fillRect(31, screenHeight / 2 - 3 + 1, screenWidth - 16
				- 24 - 4 - 2, 5);
		bufferGraphics.setColor(0xf8a840);
		bufferGraphics.fillRect(32, screenHeight / 2 - 3 + 2, (screenWidth
				- 16 - 24 - 4 - 4)
				* activeUnits[0][6] / 100, 3);
		bufferGraphics.setColor(0xf8f80a);
		bufferGraphics.fillRect(
				33,
				screenHeight / 2 - 3 + 3,
				(screenWidth - 16 - 24 - 4 - 6) * activeUnits[0][6] / 100, 1);

		bufferGraphics.setColor(0xffffff);
		bufferGraphics.drawString("" + activeUnits[0][6], 14, (screenHeight
				- lineHeight) / 2 + 1, 0);
	}

	private void drawBattleBox(int attacker, int defender) {
		// The fight panel is 120 pixels wide at x = (176 − 120) / 2 = 28, with slot 0 on the left
		// and slot 1 on the right, each showing name, life and a life bar. The arguments pick the
		// colour pair of each half.
		int x = (screenWidth - 120) / 2;
		int y = 4;
		int[][] colors = new int[][] {
				{ 0xebf8f0, 0x2058e8 },
				{ 0xf8f0f0, 0xe05820 } };

		// The panel sits at the top unless the mover is in the upper half of the view; then it
		// moves to the bottom, at y = 208 − 48.
		if (activeUnits[turn][2] - viewOffsetY < viewRows / 2)
			y = screenHeight - 48;
		bufferGraphics.setColor(0);
		bufferGraphics.fillRect(x + 4, y + 0, 119, 39);

		bufferGraphics.setColor(colors[attacker][0]);
		bufferGraphics.fillRect(x + 7, y + 3, 56, 20);
		bufferGraphics.setColor(colors[attacker][1]);
		bufferGraphics.fillRect(x + 7, y + 25, 56, 10);

		bufferGraphics.setColor(colors[defender][1]);
		bufferGraphics.fillRect(x + 64, y + 25, 56, 10);
		bufferGraphics.setColor(colors[defender][0]);
		bufferGraphics.fillRect(x + 64, y + 3, 56, 20);

		bufferGraphics.setColor(0xffffff);
		bufferGraphics.drawString("" + activeUnits[0][8], x + 8, y + 25, 0);
		bufferGraphics.drawString("" + activeUnits[1][8], x + 65, y + 25, 0);
		bufferGraphics.setColor(0x000000);
		bufferGraphics.drawString(unitNames[activeUnits[0][15]], x + 34, y + 20,
				Graphics.BOTTOM | Graphics.HCENTER);
		if (activeUnits[1][15] > -1)
			bufferGraphics.drawString(unitNames[activeUnits[1][15]], x + 94,
					y + 20, Graphics.BOTTOM | Graphics.HCENTER);
		else
			bufferGraphics.drawString("\u58eb\u5175", x + 94, y + 20,
					Graphics.BOTTOM | Graphics.HCENTER);
		bufferGraphics.fillRect(x + 23, y + 27, 37, 6);
		bufferGraphics.fillRect(x + 24, y + 28, 37, 6);
		bufferGraphics.fillRect(x + 83, y + 27, 38, 6);
		bufferGraphics.fillRect(x + 84, y + 28, 38, 6);
		bufferGraphics.setColor(0x6888a8);
		bufferGraphics.fillRect(x + 25, y + 28, 33, 4);
		bufferGraphics.fillRect(x + 85, y + 28, 34, 4);
		bufferGraphics.setColor(0xf8d820);
		// Bar length is 33 × life / max life, so 15 of 30 draws 16 pixels. Max life must not be 0.
		bufferGraphics.fillRect(x + 25, y + 28, 33 * activeUnits[0][8]
				/ activeUnits[0][16], 4);
		bufferGraphics.fillRect(x + 85, y + 28, 33 * activeUnits[1][8]
				/ activeUnits[1][16], 4);
		bufferGraphics.setColor(0xffffff);
		bufferGraphics.fillRect(x + 25, y + 28, 33 * activeUnits[0][8]
				/ activeUnits[0][16], 1);
		bufferGraphics.fillRect(x + 85, y + 28, 33 * activeUnits[1][8]
				/ activeUnits[1][16], 1);
	}

	private void drawAttackRange(int attackClass) {
		bufferGraphics.setColor(0xff0000);
		// Marks the cells of the mover's range shape with range frame 0, using the same shapes as
		// chooseAiTarget. It then puts the cursor on the current candidate: blue for a class 8
		// actor, red otherwise.
		switch (attackClass) {
		case 0: {
			for (int dy = -1; dy <= 1; dy++) {
				for (int dx = Math.abs(dy) - 1; dx <= 1 - Math.abs(dy); dx++) {
					drawRangeTile(0, activeUnits[turn][1] - viewOffsetX + dx,
							activeUnits[turn][2] - viewOffsetY + dy);
				}
			}
			break;
		}
		case 1: {
			for (int dy = -1; dy <= 1; dy++) {
				for (int dx = -1; dx <= 1; dx++) {
					if (dx != 0 || dy != 0) {
						drawRangeTile(0, activeUnits[turn][1] - viewOffsetX + dx,
								activeUnits[turn][2] - viewOffsetY + dy);
					}
				}
			}
			break;
		}
		case 2: {
			// Each dy adds a cell and its mirror: dy −2 gives (−2,0) and (2,0), −1 gives (−1,−1)
			// and (1,1), 0 gives (0,−2) and (0,2), and 1 gives (1,−1) and (−1,1).
			for (int dy = -2; dy < 2; dy++) {
				drawRangeTile(0, activeUnits[turn][1] - viewOffsetX + dy,
						activeUnits[turn][2] - viewOffsetY
						+ (Math.abs(dy) - 2));
				drawRangeTile(0, activeUnits[turn][1] - viewOffsetX - dy,
						activeUnits[turn][2] - viewOffsetY
						- (Math.abs(dy) - 2));
			}
			break;
		}
		default:
			break;
		}
		if (activeUnits[0][3] == 8) {
			drawCursorBox(
					(byte) (blueUnits[candidates[menuIndex]][1] - viewOffsetX),
					(byte) (blueUnits[candidates[menuIndex]][2] - viewOffsetY));
		} else
			drawCursorBox(
					(byte) (redUnits[candidates[menuIndex]][1] - viewOffsetX),
					(byte) (redUnits[candidates[menuIndex]][2] - viewOffsetY));
	}

	// 收集射程内可攻击（或可治疗）的角色，返回个数
	private byte collectAdjacent(byte[][] units, byte count, int attackClass,
			boolean attack) {
		// Same range shapes as chooseAiTarget, measured around activeUnits[0]. Heal mode (attack
		// false, range 0) lists only living, wounded units that are not class 8. Each array is
		// sized to the number of cells in its shape. An unknown range class returns -1.
		byte targetCount = 0;
		switch (attackClass) {
		case 0: {
			if (attack) {
				candidates = new byte[4];
				for (int idx = 0; idx < count; idx++) {
					if (units[idx][5] != 2 || activeUnits[0][3] == 8)
						if ((units[idx][1] == activeUnits[0][1] - 1 && units[idx][2] == activeUnits[0][2])
								|| (units[idx][1] == activeUnits[0][1] + 1 && units[idx][2] == activeUnits[0][2])
								|| (units[idx][1] == activeUnits[0][1] && units[idx][2] == activeUnits[0][2] - 1)
								|| (units[idx][1] == activeUnits[0][1] && units[idx][2] == activeUnits[0][2] + 1)) {
							candidates[targetCount] = (byte) idx;
							targetCount++;
						}
				}
				return targetCount;
			}
			candidates = new byte[4];
			for (int idx = 0; idx < count; idx++) {
				if (units[idx][5] != 2)
					if (units[idx][8] != units[idx][16] && units[idx][3] != 8)
						if ((units[idx][1] == activeUnits[0][1] - 1 && units[idx][2] == activeUnits[0][2])
								|| (units[idx][1] == activeUnits[0][1] + 1 && units[idx][2] == activeUnits[0][2])
								|| (units[idx][1] == activeUnits[0][1] && units[idx][2] == activeUnits[0][2] - 1)
								|| (units[idx][1] == activeUnits[0][1] && units[idx][2] == activeUnits[0][2] + 1)) {
							candidates[targetCount] = (byte) idx;
							targetCount++;
						}
			}
			return targetCount;
		}
		case 1: {
			candidates = new byte[8];
			for (int idx = 0; idx < count; idx++) {
				if (units[idx][5] != 2) {
					for (int dy = -1; dy <= 1; dy++) {
						for (int dx = -1; dx <= 1; dx++) {
							if ((dy != 0 || dx != 0)
									&& units[idx][1] == activeUnits[0][1] + dx
									&& units[idx][2] == activeUnits[0][2] + dy) {
								candidates[targetCount] = (byte) idx;
								targetCount++;
							}
						}
					}
				}
			}
			return targetCount;
		}

		case 2: {
			// Each living unit is compared with the eight distance-2 cells: the first test covers
			// four of them and the second their mirror images.
			candidates = new byte[8];
			for (int idx = 0; idx < count; idx++) {
				if (units[idx][5] != 2) {
					for (int dx = -2; dx < 2; dx++) {
						if (units[idx][1] == activeUnits[0][1] + dx
								&& units[idx][2] == activeUnits[0][2]
										+ Math.abs(dx) - 2) {
							candidates[targetCount] = (byte) idx;
							targetCount++;
						}
						if (units[idx][1] == activeUnits[0][1] - dx
								&& units[idx][2] == activeUnits[0][2]
										- Math.abs(dx) + 2) {
							candidates[targetCount] = (byte) idx;
							targetCount++;
						}
					}
				}
			}
			return targetCount;
		}
		default:
			return -1;
		}
	}

	private void drawActionMenu() {
		String[] options = { "\u5f85\u673a", "\u653b\u51fb",
				"\u6cbb\u7597" };
		String[] menuItems = new String[2];
		// Class 8 units get wait and heal, every other class wait and attack. Only maxMenuIndex +
		// 1 entries are drawn.
		if (activeUnits[turn][3] == 8) {
			menuItems[0] = options[0];
			menuItems[1] = options[2];
		} else {
			menuItems[0] = options[0];
			menuItems[1] = options[1];
		}
		int x;
		// The menu opens on the side away from the unit: at the left edge when the unit is right
		// of screen column 3, at the right edge otherwise.
		if ((activeUnits[turn][1] - viewOffsetX) > 3)
			x = 5;
		else
			x = screenWidth - 5 - 48;
		bufferGraphics.setColor(0x5858c0);
		bufferGraphics.fillRect(x, 5, 48, (1 + maxMenuIndex) * 24);
		bufferGraphics.setColor(0xf8f8c8);
		bufferGraphics.drawRect(x, 5, 48, (1 + maxMenuIndex) * 24);
		bufferGraphics.setColor(0xffcc00);
		bufferGraphics.fillRect(x, 5 + 6 + (menuIndex * 24), 48, 12);

		bufferGraphics.setColor(0xffffff);
		// Entries are drawn bottom-up, so entry 0 (wait) lands in the lowest slot. The highlight
		// at 11 + 24 × menuIndex reaches that slot when menuIndex equals maxMenuIndex.
		for (int idx = 1; idx <= 1 + maxMenuIndex; idx++) {
			bufferGraphics.drawString(menuItems[idx - 1], x + 24,
					(maxMenuIndex + 2 - idx) * 24 - 2, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	private void drawCommandMenu() {
		String[] menuItems = { "\u76ee\u6807", "\u5e2e\u52a9",
				"\u7ed3\u675f\u56de\u5408", "\u5b58\u50a8\u9000\u51fa" };
		// Four entries in a 72-pixel-wide box, each 24 pixels high. The highlight bar at 11 + 24 ×
		// menuIndex lines up with the entry indices handleKey uses in subState 9.
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_MEDIUM);
		bufferGraphics.setFont(font);
		int boxX = 72;
		int boxY = 24;
		int x;
		if ((cursorX - viewOffsetX) > 3)
			x = 5;
		else
			x = screenWidth - 5 - boxX;

		bufferGraphics.setColor(0x5858c0);
		bufferGraphics.fillRect(x, 5, boxX, 4 * boxY);
		bufferGraphics.setColor(0xf8f8c8);
		bufferGraphics.drawRect(x, 5, boxX, 4 * boxY);
		bufferGraphics.setColor(0xffcc00);
		bufferGraphics.fillRect(x, 5 + 6 + (menuIndex * boxY), boxX, 12);
		bufferGraphics.setColor(0xffffff);

		for (int idx = 1; idx < 5; idx++) {
			bufferGraphics.drawString(menuItems[idx - 1], x + boxX / 2,
					idx * boxY, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	// 沿着移动消耗图一步步走向目标
	private void updateMovement() {
		boolean flag = true;
		// Follows the marked route. A neighbour is the next step when this cell's credit equals
		// the neighbour's credit plus the cost of entering the neighbour; both values carry
		// markPath's +10. A cell holding 15 steps into a cost-1 neighbour holding 14. Down, up,
		// right and left are tried in that order. The first match moves the sprite 2 pixels, and
		// after 16 pixels (8 frames) the cell coordinate advances.
		if (flag
				&& (activeUnits[turn][2] + 1 < mapRows)
				&& (costMap[activeUnits[turn][2]][activeUnits[turn][1]] == costMap[activeUnits[turn][2] + 1][activeUnits[turn][1]]
						+ terrainBonus[tileTypes[mapTiles[activeUnits[turn][2] + 1][activeUnits[turn][1]]]][activeUnits[turn][3]])) {
			moveDir = 1;
			pixelOffY += 2;
			if (pixelOffY % tileSize == 0) {
				activeUnits[turn][2]++;
				pixelOffY = 0;
			}
			flag = false;
		}
		if (flag
				&& (activeUnits[turn][2] - 1 >= 0)
				&& (costMap[activeUnits[turn][2]][activeUnits[turn][1]] == costMap[activeUnits[turn][2] - 1][activeUnits[turn][1]]
						+ terrainBonus[tileTypes[mapTiles[activeUnits[turn][2] - 1][activeUnits[turn][1]]]][activeUnits[turn][3]])) {
			moveDir = 2;
			pixelOffY -= 2;
			if (pixelOffY % tileSize == 0) {
				activeUnits[turn][2]--;
				pixelOffY = 0;
			}
			flag = false;
		}

		if (flag
				&& (activeUnits[turn][1] + 1 < mapCols)
				&& (costMap[activeUnits[turn][2]][activeUnits[turn][1]] == costMap[activeUnits[turn][2]][activeUnits[turn][1] + 1]
						+ terrainBonus[tileTypes[mapTiles[activeUnits[turn][2]][activeUnits[turn][1] + 1]]][activeUnits[turn][3]])) {
			moveDir = 4;
			pixelOffX += 2;
			if (pixelOffX % tileSize == 0) {
				activeUnits[turn][1]++;
				pixelOffX = 0;
			}
			flag = false;
		}
		if (flag
				&& (activeUnits[turn][1] - 1 >= 0)
				&& (costMap[activeUnits[turn][2]][activeUnits[turn][1]] == costMap[activeUnits[turn][2]][activeUnits[turn][1] - 1]
						+ terrainBonus[tileTypes[mapTiles[activeUnits[turn][2]][activeUnits[turn][1] - 1]]][activeUnits[turn][3]])) {
			moveDir = 3;
			pixelOffX -= 2;
			if (pixelOffX % tileSize == 0) {
				activeUnits[turn][1]--;
				pixelOffX = 0;
			}
			flag = false;
		}
		// No neighbour matches, so the mover has arrived. For the player the action menu opens,
		// listing heal targets for a class 8 unit and attack targets otherwise.
		if (flag) {
			if (turn == 0) {
				setSoftKeys(0, 2);
				subState = 7;
				sleepTime = 100;
				tick = 0;
				pixelOffX = 0;
				pixelOffY = 0;
				if (activeUnits[0][3] == 8) {
					candidateCount = collectAdjacent(blueUnits, blueCount, 0, false);
				} else
					candidateCount = collectAdjacent(redUnits, redCount, activeUnits[0][14], true);
				if (candidateCount > 0)
					maxMenuIndex = 1;
				else
					maxMenuIndex = 0;
			} else if (actionDone) {
				tick = 0;
				pixelOffX = 0;
				pixelOffY = 0;
				redUnits[selectedIndex][1] = activeUnits[1][1];
				redUnits[selectedIndex][2] = activeUnits[1][2];
				redUnits[selectedIndex][5] = 1;
				sleepTime = 100;
				if (cursorIdx < redCount - 1) {
					cursorIdx++;
					if (isWinMet()) {
						subState = 2;
						firstScreen = false;
						setSoftKeys(-1, 1);
					} else if (isLoseMet()) {
						subState = 12;
						setSoftKeys(0, -1);
					} else {
						setSoftKeys(0, -1);
						subState = 4;
						tick = 0;
						menuIndex = 0;
					}
				} else {
					setSoftKeys(-1, -1);
					subState = 3;
					tick = 0;
					keyCode = 0;
					cursorIdx = 0;
				}
			} else {
				tick = 0;
				pixelOffX = 0;
				pixelOffY = 0;
				// The enemy's new cell is committed, and it attacks the blue unit that
				// chooseAiTarget put in slot 0.
				redUnits[selectedIndex][1] = activeUnits[1][1];
				redUnits[selectedIndex][2] = activeUnits[1][2];
				redUnits[selectedIndex][5] = 1;
				byte blueSlot = 0;
				byte redSlot = 1;
				// Here the red unit is the attacker, so its hit on blue is computed first and
				// passed as the attacker's value.
				byte dmgA = computeDamage(redSlot, blueSlot);
				byte dmgB = computeDamage(blueSlot, redSlot);
				resolveBattle(dmgA, dmgB);
				sleepTime = 100;
			}
		}
	}

	private byte computeDamage(byte attacker, byte defender) {
		// Returns the signed hit of slot attacker on slot defender: 0 for a miss, positive damage,
		// or a negative value for a critical worth 1.5 times. A hit that lands also raises the
		// attacker's skill field 7.
		int elementBonus = 100;
		int allyBonus = 100;
		int allyFound = 0;
		// The element bonus rises to 125 when the attacker's element is 4 and the defender's 0, or
		// when the attacker's element is not 4 and is lower than the defender's.
		if ((activeUnits[attacker][4] == 4 && activeUnits[defender][4] == 0) || (activeUnits[attacker][4] != 4 && activeUnits[attacker][4] < activeUnits[defender][4])) {
			elementBonus = 125;
		}
		// 相邻有友军时攻击加成
		for (int dy = -1; dy <= 1; dy++) {
			// dy 0 runs dx from -1 to 1, so the scan covers the four orthogonal neighbours; offset
			// (0,0) is the attacker's own cell and is skipped. A live unit of the attacker's side
			// there sets allyBonus, which scales the attacker's attack term, and sets
			// allyFound, which ends both loops.
			for (int dx = Math.abs(dy) - 1; dx <= 1 - Math.abs(dy); dx++) {
				if (dx == 0 && dy == 0)
					continue;
				if (attacker == 0) {
					for (int idx = 0; idx < blueCount; idx++) {
						if (blueUnits[idx][5] != 2
								&& blueUnits[idx][1] == activeUnits[0][1] + dx
								&& blueUnits[idx][2] == activeUnits[0][2] + dy) {
							allyBonus = 125;
							allyFound = 1;
							break;
						}
					}
				} else
					for (int idx = 0; idx < redCount; idx++) {
						if (redUnits[idx][5] != 2
								&& redUnits[idx][1] == activeUnits[1][1] + dx
								&& redUnits[idx][2] == activeUnits[1][2] + dy) {
							allyBonus = 125;
							allyFound = 1;
							break;
						}
					}
				if (allyFound != 0)
					break;
			}
			if (allyFound != 0)
				break;
		}
		Random rand = new Random();
		// nextInt can be negative, so the remainder is shifted into 0..2, and the damage factor
		// becomes 9, 10 or 11.
		int damageRoll = rand.nextInt() % 3;
		if (damageRoll < 0)
			damageRoll += 3;
		// damage = (attack×2×allyBonus − armor×100) × elementBonus × (9..11) × (10 + skill/50)
		// × (10 − terrain[9]/10) / 10^7. Example: attack 7, armor 5, both bonuses 100, roll 1,
		// skill 0, terrain 0 gives 900×100×10×10×10 / 10^7 = 9.
		int hitDamage = (activeUnits[attacker][9] * 2 * allyBonus - activeUnits[defender][10] * 100)
				* elementBonus * (damageRoll + 9) * (10 + activeUnits[attacker][7] / 10 / 5) *
				(10 - terrainBonus[tileTypes[mapTiles[activeUnits[defender][2]][activeUnits[defender][1]]]][9] / 10) / 10000000;
		int hitRoll = (rand.nextInt() % 100);
		if (hitRoll < 0)
			hitRoll += 100;
		// This is the hit threshold in percent: the attacker's dexterity × (100 − terrain[10]) × 90
		// / the defender's agility / 100, against a roll of 0..99. Example: dexterity 4, agility
		// 4, terrain 0 gives 90, so rolls 91..99 miss. The defender's [12] is the divisor and must
		// not be 0.
		if (hitRoll > activeUnits[attacker][11] * (100 - terrainBonus[tileTypes[mapTiles[activeUnits[defender][2]][activeUnits[defender][1]]]][10]) * 90 / activeUnits[defender][12] / 100) {
			hitDamage = 0;
		} else {
			// A landed hit is critical when a roll of 0..41 is at most 7 + the attacker's agility.
			// Agility 4 gives 12 chances in 42, and a 10-point hit then becomes −15.
			int critRoll = rand.nextInt() % 42;
			if (critRoll < 0)
				critRoll += 42;
			if (critRoll <= 7 + activeUnits[attacker][12])
				hitDamage = -(hitDamage * 3 / 2);
		}
		if (hitDamage != 0)
			activeUnits[attacker][7]++;
		// The result is narrowed to a byte for resolveBattle.
		return (byte) hitDamage;
	}

	private boolean canMoveTo(byte x, byte y) {
		// A destination must be in range (0 or more, so −7 cells do not count) and free of any
		// living unit other than the mover.
		if ((costMap[y][x] > -1) && !isOccupied(x, y, 2))
			return true;
		else
			return false;
	}

	// 把选中角色复制到 activeUnits[slot] 并计算其移动范围
	private void prepareMoveRange(byte[][] units, int slot) {
		if (turn == 0) {
			// On the player turn, the unit under the cursor becomes the selected one. On the enemy
			// turn, subState 4 has already set selectedIndex.
			selectedIndex = targetIndex;
		}
		for (int idx = 0; idx < 18; idx++) {
			activeUnits[slot][idx] = units[selectedIndex][idx];
		}
		// The fill writes only the cells it reaches, so the whole map must start at −1.
		for (int i = 0; i < mapRows; i++) {
			for (int j = 0; j < mapCols; j++) {
				costMap[i][j] = -1;
			}
		}
		tick = 0;
		// spreadMoveCost charges the start cell too, so the start tile's cost is added to the move
		// points first. Move 6 on a cost-1 tile gives 7, and the start cell ends at 6.
		computeMoveRange((activeUnits[slot][1]), (activeUnits[slot][2]),
				(activeUnits[slot][13] + terrainBonus[tileTypes[mapTiles[activeUnits[slot][2]][activeUnits[slot][1]]]][activeUnits[slot][3]]),
				(activeUnits[slot][3]));
	}

	public void drawMapTiles() {
		// Overlays the range on the frame. Cells with credit, route-marked ones included, use
		// range frame 1, and −7 cells use frame 0; cells outside the view are skipped.
		for (int y = 0; y < mapRows; y++) {
			for (int x = 0; x < mapCols; x++) {
				if (x - viewOffsetX <= viewCols && x - viewOffsetX >= 0
						&& y - viewOffsetY <= viewRows && y - viewOffsetY >= 0) {
					if (costMap[y][x] > -1)
						drawRangeTile(1, x - viewOffsetX, y - viewOffsetY);
					if (costMap[y][x] == -7)
						drawRangeTile(0, x - viewOffsetX, y - viewOffsetY);
				}
			}
		}
	}

	private void drawRangeTile(int index, int x, int y) {
		// rangeImage is a strip of 16-pixel frames. index selects the frame, and x, y are screen
		// cells.
		drawClipped(bufferGraphics, rangeImage, index * tileSize, 0, tileSize, tileSize, x
				* tileSize, y * tileSize);
	}

	private void computeMoveRange(int x, int y, int r, int typeOfUnit) {
		// Fills costMap from the unit's cell, then runs extra border passes for classes 1 and 2.
		spreadMoveCost(x, y, r);
		switch (typeOfUnit) {
		// Class 1 widens the −7 border. A −7 cell with a reachable cell above or below passes −7
		// to its unreached (−1 or −6) left and right neighbours. One with a reachable cell to the
		// left or right passes it up and down.
		case 1:
			for (int i = 0; i < mapRows; i++) {
				for (int j = 0; j < mapCols; j++) {
					if (costMap[i][j] == -7) {
						if (i + 1 < mapRows && i - 1 >= 0
								&& (costMap[i + 1][j] >= 0 || costMap[i - 1][j] >= 0)) {
							if (j + 1 < mapCols
									&& (costMap[i][j + 1] == -1 || costMap[i][j + 1] == -6))
								costMap[i][j + 1] = -7;
							if (j - 1 >= 0
									&& (costMap[i][j - 1] == -1 || costMap[i][j - 1] == -6))
								costMap[i][j - 1] = -7;
						}
						if (j + 1 < mapCols && j - 1 >= 0
								&& (costMap[i][j + 1] >= 0 || costMap[i][j - 1] >= 0)) {
							if (i + 1 < mapRows
									&& (costMap[i + 1][j] == -1 || costMap[i + 1][j] == -6))
								costMap[i + 1][j] = -7;
							if (i - 1 >= 0
									&& (costMap[i - 1][j] == -1 || costMap[i - 1][j] == -6))
								costMap[i - 1][j] = -7;
						}
					}
				}
			}
			break;
		case 2:
			for (int i = 0; i < mapRows; i++) {
				for (int j = 0; j < mapCols; j++) {
					if (costMap[i][j] == -7) {
						if ((i - 1 >= 0 && costMap[i - 1][j] == -1)
								|| (i + 1 < mapRows && costMap[i + 1][j] == -1)
								|| (j - 1 >= 0 && costMap[i][j - 1] == -1)
								|| (j + 1 < mapCols && costMap[i][j + 1] == -1)) {
							costMap[i][j] = -7;
						}
					}
				}
			}
			break;
		default:
			break;
		}
	}

	// ----计算路径
	public void spreadMoveCost(int startX, int startY, int moveCredit) {
		// Depth-first flood fill of move credit from (startX, startY). Each call pays the cost of
		// entering its cell. A cell is expanded again only when reached with more credit than
		// before, so each cell ends with the best credit left over any path. Calls outside the map
		// return at once.
		if (startX < 0 || startY < 0 || startX >= mapCols || startY >= mapRows)
			return;

		// Units of the opposing side block. On the player turn, red units block a moving blue unit
		// and blue units block an enemy range being viewed; on the enemy turn, blue units block.
		// The credit drops to 0 on their cell before the entry cost is taken, so unless that cost
		// is 0 the cell becomes −7 and the fill stops there.
		if (turn == 0) {
			if (moving) {
				for (int idx = 0; idx < redCount; idx++) {
					if (redUnits[idx][5] != 2) {
						if ((startX == redUnits[idx][1])
								&& (redUnits[idx][2] == startY)) {
							moveCredit = 0;
							break;
						}
					}
				}
			} else {
				for (int idx = 0; idx < blueCount; idx++) {
					if (blueUnits[idx][5] != 2) {
						if ((startX == blueUnits[idx][1])
								&& (blueUnits[idx][2] == startY)) {
							moveCredit = 0;
							break;
						}
					}
				}
			}
		} else {
			for (int idx = 0; idx < blueCount; idx++) {
				if (blueUnits[idx][5] != 2) {
					if ((startX == blueUnits[idx][1])
							&& (blueUnits[idx][2] == startY)) {
						moveCredit = 0;
						break;
					}
				}
			}
		}
		// Entering a cell costs terrainBonus[tile type][unit class], the class of the player unit
		// that moves (activeUnits[0]) or of the enemy whose range it is (activeUnits[1]).
		// Example: credit 3 into a cost-2 cell leaves 1. Into a cost-4 cell it leaves -1, and the
		// cell turns -7 unless it was already reached.
		moveCredit -= terrainBonus[tileTypes[mapTiles[startY][startX]]][activeUnits[turn == 0 && moving ? 0 : 1][3]];
		if (moveCredit < 0) {
			if (costMap[startY][startX] == -1)
				costMap[startY][startX] = -7;
			return;
		}
		// The first visit records the credit; a later visit with no more credit stops.
		if (costMap[startY][startX] == -1)
			costMap[startY][startX] = (byte) moveCredit;
		else if (costMap[startY][startX] >= moveCredit)
			return;
		else
			costMap[startY][startX] = (byte) moveCredit;

		// Spreads to the four neighbours inside the map. Recursion depth can grow to the number of
		// reachable cells.
		if (startX + 1 < mapCols)
			spreadMoveCost(startX + 1, startY, moveCredit);
		if (startX - 1 >= 0)
			spreadMoveCost(startX - 1, startY, moveCredit);
		if (startY + 1 < mapRows)
			spreadMoveCost(startX, startY + 1, moveCredit);
		if (startY - 1 >= 0)
			spreadMoveCost(startX, startY - 1, moveCredit);
	}

	// 从目标格回溯到出发点，把路径上的格子标记为 +10
	void markPath(int x, int y) {
		// Walks back from the destination. A neighbour is a predecessor when its credit equals
		// this cell's credit plus this cell's entry cost: a destination holding 2 on a cost-1 tile
		// is reached from a neighbour holding 3. Every predecessor is followed back to the start.
		if (y + 1 < mapRows
				&& costMap[y + 1][x] == costMap[y][x]
						+ terrainBonus[tileTypes[mapTiles[y][x]]][activeUnits[turn][3]]) {
			markPath(x, y + 1);
		}
		if (y - 1 >= 0
				&& costMap[y - 1][x] == costMap[y][x]
						+ terrainBonus[tileTypes[mapTiles[y][x]]][activeUnits[turn][3]]) {
			markPath(x, y - 1);
		}
		if (x + 1 < mapCols
				&& costMap[y][x + 1] == costMap[y][x]
						+ terrainBonus[tileTypes[mapTiles[y][x]]][activeUnits[turn][3]]) {
			markPath(x + 1, y);
		}
		if (x - 1 >= 0
				&& costMap[y][x - 1] == costMap[y][x]
						+ terrainBonus[tileTypes[mapTiles[y][x]]][activeUnits[turn][3]]) {
			markPath(x - 1, y);
		}
		// The mark is added only after the predecessors are handled, so comparisons further back
		// still see unmarked values.
		costMap[y][x] += 10;
	}

	private boolean findUnitAt(byte[][] units, byte count) {
		// Finds the first living unit on the cursor cell and stores its index in targetIndex.
		for (int i = 0; i < count; i++) {
			if ((units[i][5] != 2) && (units[i][1] == cursorX)
					&& (units[i][2] == cursorY)) {
				targetIndex = (byte) i;
				return true;
			}
		}
		return false;
	}

	private void drawUnitSprite(int typeOfPerson, int dir, int x, int y,
			int moveX, int moveY, int slot) {
		// The sprite is bottom-centred in its cell and shifted by the pixel offset; the frame
		// flips every 200 ms.
		bufferGraphics.drawImage(
				unitImages[slot][typeOfPerson][dir][animationFrame(200)],
				(x - viewOffsetX) * tileSize + tileSize / 2 + moveX,
				(y - viewOffsetY) * tileSize + tileSize + moveY,
				Graphics.BOTTOM | Graphics.HCENTER);
	}

	private void drawUnits(byte[][] units, byte count, int target, int slot) {
		// Draws every living unit except the row named by target, which the caller draws as a
		// moving sprite. Pass −1 to draw all.
		for (int idx = 0; idx < count; idx++) {
			if (units[idx][5] != 2 && idx != target)
				if (units[idx][1] - viewOffsetX >= 0
						|| units[idx][2] - viewOffsetY >= 0
						|| units[idx][1] - viewOffsetX < viewCols
						|| units[idx][2] - viewOffsetY < viewRows) {
					// Ready units animate, flipping every 300 ms. Units that have acted stand on
					// frame 0, with an E mark at their cell's corner.
					if (units[idx][5] == 0)
						bufferGraphics.drawImage(
								unitImages[slot][units[idx][3]][0][animationFrame(300)],
								(units[idx][1] - viewOffsetX) * tileSize
										+ tileSize / 2, (units[idx][2] - viewOffsetY)
										* tileSize + tileSize,
								Graphics.BOTTOM | Graphics.HCENTER);
					else if (units[idx][5] == 1) {
						bufferGraphics.drawImage(
								unitImages[slot][units[idx][3]][0][0],
								(units[idx][1] - viewOffsetX) * tileSize
										+ tileSize / 2, (units[idx][2] - viewOffsetY)
										* tileSize + tileSize,
								Graphics.BOTTOM | Graphics.HCENTER);
						bufferGraphics.setColor(0xffffff);
						bufferGraphics.drawString("E",
								(units[idx][1] - viewOffsetX) * tileSize,
								(units[idx][2] - viewOffsetY) * tileSize, 0);
					}
				}
		}
	}

	/**
	 * 关卡开始或结束时的对话
	 */
	private void updateChapterDialogue() {
		// Opening dialogue: once every line is done, it pauses two seconds and goes to subState 3,
		// which hands the first turn to the player. Closing dialogue: it pauses, moves to the next
		// chapter, carries the party into savedBlue and opens the save menu.
		if (firstScreen) {
			if (typeDialogLine(10, screenHeight - 60,
					(screenWidth - 20) / charWidth, 2, battleDialogs[chapter - 1],
					battleFaces)) {
				pause(2000L);
				dialogState = 0;
				tick = 0;
				subState = 3;
				setSoftKeys(-1, -1);
				textPage = 0;
				textIndex = 0;
				firstPage = true;
				textDelay = 50;
			}
		} else if (typeDialogLine(10, screenHeight - 60, (screenWidth - 20) / charWidth,
				2, endDialogs[chapter - 1], endFaces)) {
			pause(2000L);
			chapter++;
			for (int i = 0; i < 6; i++)
				for (int j = 0; j < 18; j++) {
					savedBlue[i][j] = blueUnits[i][j];
				}
			cursorIdx = 0;
			dialogState = 0;
			tick = 0;
			subState = 13;
			textPage = 0;
			textIndex = 0;
			firstPage = true;
			textDelay = 50;
			return;
		}
	}

	/**
	 * 逐字显示一段对话，全部显示完返回 true
	 */
	public boolean typeDialogLine(int originx, int originy, int lineLength,
			int pageLength, String[] lines, byte[][] faces) {
		// Types one page of the current line per call. A page is lineLength × pageLength
		// characters, here 9 × 2 = 18, so a 30-character line shows characters 0..17 and then
		// 18..29. It draws the map, a framed box and the speaker's face above it, one character
		// every textDelay ms. Returns true only when every line has been shown.
		busy = true;
		if (lines.length == textIndex) {
			return true;
		}
		// Nothing is redrawn until a key sets firstPage, so the typed page stays on screen between
		// presses.
		if (firstPage) {
			char arrCh[] = lines[textIndex].toCharArray();
			drawMapBuffer();
			drawDialogBox(originx - 5, originy - 5, lineLength * charWidth + 10,
					pageLength * lineHeight + 10);
			// faces[chapter-1][textIndex] picks a 24×24 face from a 3-column sheet; face 5 sits
			// at (48, 24). Each inner array needs one entry per dialogue line.
			drawClipped(bufferGraphics, faceImage, faces[chapter - 1][textIndex] % 3
					* 24, faces[chapter - 1][textIndex] / 3 * 24, 24, 24,
					originx - 5, originy - 5 - 24);
			bufferGraphics.setColor(0);
			int i = (textPage * lineLength * pageLength);
			while (i < arrCh.length) {
				int arrX = (originx + ((i % lineLength) * charWidth));
				int arrY = (originy + (((i - textPage * lineLength * pageLength)) / lineLength)
						* lineHeight);
				bufferGraphics.drawChar(arrCh[i], arrX, arrY, 0);
				i++;
				this.repaint();
				pause(textDelay);
				if (((i - textPage * lineLength * pageLength))
						/ lineLength == pageLength)
					break;
			}
			// At the end of a line, textPage becomes −1 and textIndex moves to the next line, so
			// the next key press starts that line on page 0.
			if (i >= arrCh.length) {// ...finished?
				textPage = -1;
				textIndex++;
			}
		}
		busy = false;
		// busy is cleared so the next key can turn the page.
		firstPage = false;
		return false;
	}

	private void drawDialogBox(int boxX, int boxY, int boxWidth, int boxHeight) {
		int[] colors = { 0x7ecdf6, 0xf4f70e };
		// A filled box with two outlines two pixels apart.
		fillRectColor(colors[0], boxX, boxY, boxWidth, boxHeight);
		drawOutlineRect(colors[1], boxX, boxY, boxWidth, boxHeight);
		drawOutlineRect(colors[1], boxX + 2, boxY + 2, boxWidth - 4,
				boxHeight - 4);
	}

	private void drawOutlineRect(int color, int x, int y, int w, int h) {
		bufferGraphics.setColor(color);
		// drawRect covers w + 1 by h + 1 pixels, so one is subtracted to keep the outline inside
		// the w × h area.
		bufferGraphics.drawRect(x, y, w - 1, h - 1);
	}

	private void fillRectColor(int color, int x, int y, int w, int h) {
		bufferGraphics.setColor(color);
		bufferGraphics.fillRect(x, y, w, h);
	}

	private void clearScreen(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	// 章节开头的滚动文字
	private void drawStoryText() {
		// Scrolls the chapter's intro text upward as tick rises by one each frame. The text is
		// split into lines of 176 / 16 = 11 characters and shown between the two bands.
		int lineLength = screenWidth / charWidth;
		// Line count, rounded up: 100 characters make 10 lines, and an empty text makes none.
		int pageLength = (chapterTexts[chapter - 1].length() + lineLength - 1) / lineLength;
		bufferGraphics.setColor(0x7ecdf6);
		bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);

		bufferGraphics.setColor(0xf4f70e);
		bufferGraphics.fillRect(0, 0, screenWidth, lineHeight / 3);
		bufferGraphics.fillRect(0, lineHeight * 2 / 3, screenWidth, lineHeight / 3);
		bufferGraphics.fillRect(0, screenHeight - lineHeight, screenWidth, lineHeight / 3);
		bufferGraphics.fillRect(0, screenHeight - (lineHeight / 3), screenWidth, lineHeight / 3);

		bufferGraphics.setColor(0);
		int notOn = 0;
		// Clips to the area between the top and bottom bands, so lines disappear under the bands.
		bufferGraphics.setClip(0, lineHeight, screenWidth, screenHeight - 2
				* lineHeight);
		for (int y = 0; y < pageLength; y++) {
			// A line counts as shown while its position lies within 0..208.
			if ((screenHeight + y * lineHeight - tick) <= screenHeight
					&& (screenHeight + y * lineHeight - tick) >= 0) {
				int start = y * lineLength;
				int end = (y * lineLength + lineLength);
				if (end >= chapterTexts[chapter - 1].length())
					end = chapterTexts[chapter - 1].length();
				String line = chapterTexts[chapter - 1].substring(start, end);
				bufferGraphics.drawString(line, 4, (screenHeight + y
						* (lineHeight + 4) - tick), 0);
			} else {
				notOn++;
			}
		}
		bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
		// Once no line is shown the intro ends. Chapters below 8 go to the win-condition screen
		// with the view on party row 0; otherwise play returns to the title menu.
		if (notOn == pageLength) {
			if (chapter < 8) {
				centerCursor(blueUnits[0][1], blueUnits[0][2]);
				setSoftKeys(-1, 3);
				subState = 11;
				sleepTime = 10;
				tick = 0;
			} else {
				subState = 0;
				state = 2;
				menuLoaded = false;
			}
		}
	}

	// -----游戏的Logo的显示
	private void updateSplash() {
		// Splash sequence. The logo is uncovered 3 pixels per frame until tick passes 176. Then
		// the title slides in from the right until its left edge reaches the centred position.
		// Last, the splash images are released and all game resources loaded before the title
		// menu.
		if (splashPhase) {
			if (tick > screenWidth) {
				splashPhase = false;
				sleepTime = 0;
				tick = 0;
			} else {
				tick += 3;
				drawSplashLogo();
			}
		} else if (screenWidth - tick > (screenWidth - titleImage.getWidth()) / 2) {
			// drawSplashSlide adds one more to tick, so the title moves 4 pixels per frame.
			tick += 3;
			drawSplashSlide();
		} else {
			try {
				sleepTime = 0;
				tick = 0;
				state = 1;
				// The splash images are dropped before loading so that the gc call can reclaim
				// their memory.
				splashImage = null;
				logoImage = null;
				titleImage = null;
				boxImage = null;
				System.gc();
				Thread.yield();
				loadImages();
			} catch (Exception e) {
			}
		}
	}

	// -----得到游戏的全局资源
	public void loadImages() {
		try {
			// Loads faces, digits, effect and cursor images, then the terrain tables and unit
			// sprites, updating the loading bar between steps. One try covers all of them, so the
			// first failure stops the rest.
			drawLoadingBar(0);
			faceImage = Image.createImage("/pic/face/face.png");
			drawLoadingBar(1);
			for (int i = 0; i < 9; i++) {
				drawLoadingBar(2 + i);
				numberImages[i] = Image.createImage("/pic/num/n" + i + ".png");
			}
			drawLoadingBar(11);
			numberImages[10] = Image.createImage("/pic/num/nd.png");
			drawLoadingBar(12);
			numberImages[11] = Image.createImage("/pic/num/nf.png");
			drawLoadingBar(13);
			for (int i = 0; i < 3; i++) {
				drawLoadingBar(14 + i);
				hpUpImages[i] = Image.createImage("/pic/effect/hpup" + i + ".png");
			}
			drawLoadingBar(18);
			upImage = Image.createImage("/pic/effect/up.png");
			drawLoadingBar(19);
			pupImage = Image.createImage("/pic/effect/pup.png");
			drawLoadingBar(20);
			for (int i = 0; i < 4; i++) {
				drawLoadingBar(20 + i);
				cursorImages[i] = Image.createImage("/pic/cursor/cursor" + i + ".png");
			}
			drawLoadingBar(24);
			loadStaticData();
			loadUnitImages();
			drawLoadingBar(100);
			return;
		} catch (Exception e) {
			System.out.println(e + "back_buffer---MainPit()");
		}
	}

	public void drawLoadingBar(int progress) {
		bufferGraphics.setColor(0xffffff);
		bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
		bufferGraphics.setColor(0xf08000);
		bufferGraphics.fillRect(5, screenHeight / 2 - 10, screenWidth - 10, 20);
		bufferGraphics.setColor(0xff00ff);
		// The bar fill is progress × (176 − 14) / 100 pixels: 50 fills 81.
		bufferGraphics.fillRect(7, screenHeight / 2 - 8, progress
				* (screenWidth - 14) / 100, 16);
		bufferGraphics.drawString(progress + "%", screenWidth / 2 - 5,
				screenWidth / 2 - 7, Graphics.TOP | Graphics.HCENTER);
		this.repaint();
		this.serviceRepaints();
	}

	// ----游戏Logo
	private void drawSplashLogo() {
		bufferGraphics.setColor(0xffffff);
		bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
		bufferGraphics.drawImage(logoImage, (screenWidth - logoImage.getWidth()) / 2,
				(screenHeight - logoImage.getHeight()) / 2, 0);
		bufferGraphics.setColor(0xffffff);
		// A white bar from x = tick to the right edge hides the lower part of the logo; as tick
		// grows, the logo appears from left to right.
		bufferGraphics.fillRect(tick,
				(screenHeight + logoImage.getHeight() / 2) / 2 + 1,
				screenWidth, logoImage.getHeight() / 4);
	}

	private void drawSplashSlide() {
		// The title image is drawn at x = 176 − tick, so it enters from the right edge.
		tick += 1;
		bufferGraphics.setColor(0xffffff);
		bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
		bufferGraphics.drawImage(boxImage, (screenWidth / 2 - boxImage.getWidth()) / 2,
				(screenHeight / 2 - boxImage.getHeight()) / 2, 0);
		bufferGraphics.drawImage(titleImage, screenWidth - tick,
				screenHeight / 2, 0);
	}

	private void drawStartMenu() {
		bufferGraphics.setColor(0xffffff);
		bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
		int tileHeight = menuImages[0].getHeight();
		int tileWidth = menuImages[0].getWidth();
		int columns = (screenWidth / tileWidth + 1);
		int rows = (screenHeight / tileHeight + 1);
		int xPosition = tick;
		int yPosition = tick;
		if (yPosition >= tileHeight)
			tick = 0;
		for (int row = 0; row <= rows; row++)
			for (int column = 0; column <= columns; column++) {
				if (column * tileWidth - xPosition + tileWidth >= 0
						&& column * tileWidth - xPosition <= screenWidth
						&& row * tileHeight - yPosition + tileHeight >= 0
						&& row * tileHeight - yPosition <= screenHeight)
					bufferGraphics.drawImage(menuImages[0], column * tileWidth
							- xPosition, row * tileHeight - yPosition, 0);
			}

		// Five entry images are stacked with a 2-pixel gap and centred vertically; with an entry
		// height of 20, the top is at (208 − 110) / 2 = 49.
		int menuTop = (screenHeight - (menuImages[1].getHeight() + 2) * 5) / 2;
		for (byte idx = 0; idx < 5; idx++) {
			bufferGraphics.drawImage(menuImages[idx + 1], screenWidth * 3 / 4,
					menuTop + (idx * (menuImages[1].getHeight() + 2)),
					Graphics.TOP | Graphics.HCENTER);
		}

		// The marker beside entry menuCursor cycles through its four frames, one step every nine
		// ticks.
		bufferGraphics.drawImage(menuTabImages[(tick / 9) % 4], screenWidth / 2,
				menuTop + (menuCursor * (menuImages[1].getHeight() + 2)),
				Graphics.TOP | Graphics.HCENTER);

		bufferGraphics.drawImage(menuImages[6], screenWidth / 6,
				screenHeight / 4, Graphics.HCENTER | Graphics.VCENTER);

		bufferGraphics.drawImage(menuImages[7], screenWidth / 4,
				screenHeight / 2, 0);
		// Clearing busy each frame lets the menu take the next key as soon as it has been drawn.
		busy = false;
	}

	private void drawHelpPage() {
		drawHelpText(helpTexts);
	}

	public void drawHelpText(String[] message) {
		// Draws page textPage of help text textIndex: 110 characters starting at index 110 ×
		// textPage, 11 to a row and 10 rows under the title, with the two arrow images at the top
		// corners.
		if (!needRedraw) {
			return;
		}
		try {
			Image leftImg = Image.createImage("/l.png");
			Image rightImg = Image.createImage("/r.png");
			char arrCh[] = message[textIndex].toCharArray();
			int i = (textPage * charsPerLine * linesPerPage);
			fillScreen(0xffffff);
			bufferGraphics.setColor(0);
			bufferGraphics.drawString(helpTitles[textIndex], screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
			bufferGraphics.drawImage(leftImg, 0, 0, 0);
			bufferGraphics.drawImage(rightImg, screenWidth, 0, Graphics.TOP | Graphics.RIGHT);

			for (int j = 0; j < linesPerPage; j++) {
				for (int k = 0; k < charsPerLine; k++) {
					// 第一页的前两个字（分段符）不显示
					if (!(textPage == 0 && j == 0 && k < 2)) {
						// Past the end of the text both loops stop, and the rest of a short last
						// page stays blank.
						if ((i + j * charsPerLine + k) >= arrCh.length) {
							j = linesPerPage;
							break;
						}

						bufferGraphics.setColor(0);
						bufferGraphics.drawChar(arrCh[(i + j * charsPerLine + k)], (k * charWidth),
								(j * lineHeight + lineHeight), 0);
					}
				}
			}
			this.repaint();
			this.serviceRepaints();
			// The page is drawn once per change; later frames return at once.
			needRedraw = false;
		} catch (Exception e) {
		}
	}

	private void fillScreen(int color) {
		bufferGraphics.setColor(color);
		bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	private void updateCursorAndKeys() {
		// Arrow keys move the cursor on the player's turn only. The cursor moves freely until it
		// is two cells from an edge of the view. The view then scrolls under it while the map
		// allows, and at the map's edge the cursor moves into that margin.
		if (turn == 0) {
			switch (keyCode) {
			case 2: { // 光标上移
				// Up: a screen row above 2 moves the cursor within the view. Otherwise the view
				// scrolls while the map row is above 2. Otherwise the cursor steps toward row 0.
				if (cursorScreenY > 2) {
					cursorScreenY--;
					cursorY--;
					break;
				}
				if (cursorScreenY > 0 && cursorY > 2) {
					cursorY--;
					viewOffsetY--; // 视野跟随光标
					scrollMapView(2);
					break;
				}
				if (cursorY > 0) {
					cursorY--;
					cursorScreenY--;
				}
				break;
			}
			case 4: {
				if (cursorScreenX > 2) {
					cursorScreenX--;
					cursorX--;
					break;
				}
				if (cursorX > 2 && cursorScreenX > 0) {
					viewOffsetX--;
					cursorX--;
					scrollMapView(4);
					break;
				}
				if (cursorX > 0) {
					cursorScreenX--;
					cursorX--;
				}
				break;
			}
			case 6: {
				// Right, with 11 view columns: the cursor moves within the view while its screen
				// column is below 8. After that the view scrolls while the map column is below
				// mapCols − 3.
				if (cursorScreenX < viewCols - 3) {
					cursorScreenX++;
					cursorX++;
					break;
				}
				if (cursorX < mapCols - 3 && cursorScreenX < viewCols - 1) {
					cursorX++;
					viewOffsetX++;
					scrollMapView(6);
					break;
				}
				if (cursorX < mapCols - 1) {
					cursorScreenX++;
					cursorX++;
				}
				break;
			}
			case 8: {
				if (cursorScreenY < viewRows - 3) {
					cursorScreenY++;
					cursorY++;
					break;
				}
				if (cursorY < mapRows - 3 && cursorScreenY < viewRows - 1) {
					cursorY++;
					viewOffsetY++;
					scrollMapView(8);
					break;
				}
				if (cursorY < mapRows - 1) {
					cursorScreenY++;
					cursorY++;
				}
				break;
			}
			default:
				break;
			}
		}
		// A press becomes a repeat, so a held key moves the cursor again on each frame. A press
		// already released is cleared here together with busy, ending that key.
		if (keyState == 1) {
			keyState = 2;
		} else if (keyState == 3) {
			keyCode = 0;
			keyState = 0;
			busy = false;
		}

		// Blue units are checked first, so targetIndex and the tooltip refer to the blue list when
		// both lists match.
		if (findUnitAt(blueUnits, blueCount)) {
			cursorCellType = 0;
			drawUnitTooltip(blueUnits);
		} else if (findUnitAt(redUnits, redCount)) {
			cursorCellType = 1;
			drawUnitTooltip(redUnits);
		} else
			cursorCellType = 2;
		drawCursorBox(cursorScreenX, cursorScreenY);
	}

	private void drawUnitTooltip(byte[][] units) {
		int tooltipX = 1;
		int tooltipY = 3;
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);

		bufferGraphics.setFont(font);

		// The 70×32 tooltip opens on the side away from the cursor and shows the face, the name,
		// and life over max life of units[targetIndex].
		if ((cursorX - viewOffsetX) < viewCols / 2)
			tooltipX = screenWidth - 2 - 70;

		bufferGraphics.setColor(0xa0a0f8);
		bufferGraphics.fillRect(tooltipX, tooltipY, 70, 32);
		bufferGraphics.setColor(0xd0d8f8);
		bufferGraphics.drawRect(tooltipX, tooltipY, 70, 32);

		if (units[targetIndex][15] > -1) {
			try {
				drawClipped(bufferGraphics, faceImage, units[targetIndex][15] % 3
						* 24, units[targetIndex][15] / 3 * 24, 24, 24,
						tooltipX + 2, tooltipY + 2);
			} catch (Exception e) {
				System.out.println(e + "talktable");
			}
		} else {
			drawClipped(bufferGraphics, faceImage, 48, 48, 24, 24,
					tooltipX + 2, tooltipY + 2);
		}

		bufferGraphics.setColor(0xffffff);
		if (units[targetIndex][15] > -1)
			bufferGraphics.drawString(unitNames[units[targetIndex][15]], tooltipX + 27,
					tooltipY + 2, 0);
		else
			bufferGraphics.drawString("\u58eb\u5175", tooltipX + 27,
					tooltipY + 2, 0);
		bufferGraphics.drawString("" + units[targetIndex][8] + '/'
				+ units[targetIndex][16], tooltipX + 27, tooltipY + 18, 0);
	}

	private void drawTileAt(int tileIndex, int destTileX, int destTileY) {
		// Draws into mapBuffer, not into the frame; coordinates are in screen cells.
		mapGraphics.drawImage(tileImages[tileIndex], destTileX * tileSize,
				destTileY * tileSize, 0);
	}

	// 2 上 4 左 6 右 8 下：平移地图缓冲并补画新露出的一行或一列
	public void scrollMapView(int direction) {
		switch (direction) {
		// The buffer is shifted by drawing it one tile off into bufferImage and copying that back,
		// so bufferImage serves as scratch here until the next frame overwrites it. viewOffset
		// must already hold the new value, because the exposed row or column is read from it.
		case 2: {
			bufferGraphics.drawImage(mapBuffer, 0, tileSize, 0);
			mapGraphics.drawImage(bufferImage, 0, 0, 0);
			for (int i = 0; i < viewCols; i++)
				drawTileAt(mapTiles[viewOffsetY][i + viewOffsetX], i, 0);
			break;
		}
		case 4: {
			bufferGraphics.drawImage(mapBuffer, tileSize, 0, 0);
			mapGraphics.drawImage(bufferImage, 0, 0, 0);
			for (int i = 0; i < viewRows; i++)
				drawTileAt(mapTiles[i + viewOffsetY][viewOffsetX], 0, i);
			break;
		}
		case 6: {
			bufferGraphics.drawImage(mapBuffer, -tileSize, 0, 0);
			mapGraphics.drawImage(bufferImage, 0, 0, 0);
			for (int i = 0; i < viewRows; i++)
				drawTileAt(mapTiles[i + viewOffsetY][viewOffsetX + viewCols
				                                     - 1], viewCols - 1, i);
			break;
		}
		case 8: {
			bufferGraphics.drawImage(mapBuffer, 0, -tileSize, 0);
			mapGraphics.drawImage(bufferImage, 0, 0, 0);
			for (int i = 0; i < viewCols; i++)
				drawTileAt(mapTiles[viewOffsetY + viewRows - 1][i
				                                                + viewOffsetX], i, viewRows - 1);
			break;
		}
		default:
			break;
		}
	}

	private void drawCursorBox(byte cursorScreenX, byte cursorScreenY) {
		// The four pieces sit on the cell's corners and move one pixel outward during every other
		// 400 ms period.
		byte shake = animationFrame(400);
		bufferGraphics.drawImage(cursorImages[0], cursorScreenX * tileSize - shake,
				cursorScreenY * tileSize - shake, 0);
		bufferGraphics.drawImage(cursorImages[1], (cursorScreenX + 1) * tileSize + shake,
				cursorScreenY * tileSize - shake, Graphics.TOP | Graphics.RIGHT);
		bufferGraphics.drawImage(cursorImages[2], (cursorScreenX + 1) * tileSize + shake,
				(cursorScreenY + 1) * tileSize + shake, Graphics.BOTTOM
				| Graphics.RIGHT);
		bufferGraphics.drawImage(cursorImages[3], cursorScreenX * tileSize - shake,
				(cursorScreenY + 1) * tileSize + shake, Graphics.BOTTOM
				| Graphics.LEFT);
	}

	private void drawMapBuffer() {
		bufferGraphics.drawImage(mapBuffer, 0, 0, 0);
	}

	private void drawSelectedInfo() {
		// The terrain panel sits in the bottom corner away from the cursor.
		if (cursorScreenX > viewCols / 2)
			drawInfoPanel(5, screenHeight - 32 - 5, 24, 32);
		else
			drawInfoPanel(screenWidth - 24 - 5, screenHeight - 32 - 5, 24, 32);
	}

	// 显示光标所在地形及其数值
	private void drawInfoPanel(int x, int y, int width, int height) {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		bufferGraphics.setFont(font);
		bufferGraphics.setColor(0x000000);
		bufferGraphics.fillRect(x, y, width, height);
		bufferGraphics.setColor(0xfa9748);
		bufferGraphics.fillRect(x + 2, y + 2, width - 4, height - 4);
		// Shows the tile under the cursor, a sign image, then column 9 of its terrain row as two
		// digits; 20 shows 2 and 0, so the value must be 0..99.
		byte tile = mapTiles[cursorY][cursorX];
		bufferGraphics.drawImage(tileImages[tile], x + 4, y + 4, 0);
		bufferGraphics.drawImage(numberImages[11], x + 4, y + 4
				+ tileSize + 2, 0);
		byte terrainCost = terrainBonus[tileTypes[tile]][9];
		bufferGraphics.drawImage(numberImages[terrainCost / 10], x + 4 + 5,
				y + 4 + tileSize + 2, 0);
		bufferGraphics.drawImage(numberImages[terrainCost % 10], x + 4 + 10,
				y + 4 + tileSize + 2, 0);
	}

	private void redrawMap() {
		// Rebuilds the whole view in mapBuffer from mapTiles at the current offset. A tile outside
		// the map is logged and skipped.
		for (int y = 0; y < viewRows; y++) {
			for (int x = 0; x < viewCols; x++) {
				try {
					drawTileAt(mapTiles[y + viewOffsetY][x + viewOffsetX], x, y);
				} catch (Exception e) {
					System.out.println(e + " " + subState + " y="
							+ (y + viewOffsetY) + " x=" + (x + viewOffsetX));
					System.out.println(" " + viewOffsetY + " " + viewOffsetX
							+ " ");
				}
			}
		}
	}

	private void drawChapterIntro(int progress) {
		bufferGraphics.setColor(0xffffff);
		bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
		// Chapter number and title texts for chapters 1..7, indexed by chapter − 1.
		String chapterNumber[] = { "\u58f9", "\u8d30", "\u53c1",
				"\u8086", "\u4f0d", "\u9646", "\u67d2" };
		String chapterName[] = { "\u524d\u5f80", "\u4f0f\u51fb",
				"\u7591\u60d1", "\u76f8\u9047", "\u4e2d\u8ba1",
				"\u590d\u4ec7", "\u7ec8\u7ed3" };
		bufferGraphics.setColor(0);

		bufferGraphics.drawString("\u7b2c " + chapterNumber[chapter - 1]
				+ " \u7ae0 :" + chapterName[chapter - 1], screenWidth / 2, screenHeight / 2 - 1,
				Graphics.BOTTOM | Graphics.HCENTER);
		bufferGraphics.setColor(0xff0000);
		bufferGraphics.fillRect(5, screenHeight / 2, screenWidth - 10, 16);
		bufferGraphics.setColor(0xff);
		// The progress bar is (176 − 12) × progress / 100 pixels wide. loadChapter calls this with
		// 0..24 while cutting tiles, 90..95 while reading the party, and 100 at the end.
		bufferGraphics.fillRect(6, screenHeight / 2 + 1, (screenWidth - 12)
				* progress / 100, 14);
		try {
			this.repaint();
			this.serviceRepaints();
		} catch (Exception e) {
		}
	}

	private void loadChapter() {
		// Loads a chapter: map, tile images, enemies, range image and party positions, while
		// showing the chapter title with a progress bar. It then starts the intro text (subState
		// 1).
		loadMapInfo(chapter);
		try {
			mapImage = Image.createImage("/pic/map/map.png");
			for (int tile = 0; tile < 25; tile++) {
				tileImages[tile] = Image.createImage(tileSize, tileSize);
				// Tile t is cut from the 5-column sheet at (t % 5 × 16, t / 5 × 16); tile 7 comes
				// from (32, 16).
				drawClipped(tileImages[tile].getGraphics(), mapImage,
						tile % 5 * tileSize, tile / 5
						* tileSize, tileSize, tileSize, 0, 0);
				drawChapterIntro(tile);
			}
			mapImage = null;
			System.gc();
			Thread.yield();
		} catch (Exception e) {
			System.out.println(e + " backgroundImg");
		}
		// Enemies are read after the map; readRedUnits sets redCount and the win and loss fields.
		loadRedUnits();

		try {
			rangeImage = Image.createImage("/pic/cursor/range.png");
			loadBlueUnits();
		} catch (Exception e) {
			System.out.println(e + "personImg");
		}

		subState = 1; // 表示游戏的初始化完成了
		tick = 0;
		drawChapterIntro(100);
		setSoftKeys(-1, 1);
	}

	private void loadMapInfo(byte index) {
		InputStream in = null;
		try {
			in = getClass().getResourceAsStream("/data/map/map" + chapter + ".txt");
			// Reads /data/map/map<chapter>.txt. A missing file is logged, and the previous map
			// data stays in place.
			if (in != null) {
				readMapData(in);
				in.close();
			} else {
				System.out.println("loadMapInfo");
			}
		} catch (Exception e) {
			System.out.println("123loadMapInfo ");
		}
	}

	private void readMapData(InputStream in) {
		try {
			// Format: one byte of columns, one of rows, then rows × columns tile bytes, row by
			// row, each one more than its tile index.
			mapCols = (byte) in.read();
			mapRows = (byte) in.read();
			// The view is shrunk to the map, so loops over the view stay inside the map arrays.
			if (viewCols > mapCols)
				viewCols = mapCols;
			if (viewRows > mapRows)
				viewRows = mapRows;
			mapTiles = new byte[mapRows][mapCols];
			costMap = new byte[mapRows][mapCols];
			for (int y = 0; y < mapRows; y++) {
				for (int x = 0; x < mapCols; x++) {
					mapTiles[y][x] = (byte) (in.read() - 1);
				}
			}
			return;
		} catch (Exception e) {
			System.out.println(e + " readMap");
		}
	}

	private void loadStaticData() {
		// Reads the terrain table and the tile-to-terrain map, moving the loading bar to 34 and
		// then 50.
		loadMapRevise();
		drawLoadingBar(34);
		loadMapPic();
		drawLoadingBar(50);
	}

	private void loadMapRevise() {
		InputStream in = null;
		try {
			in = getClass().getResourceAsStream("/data/static/mapRevise.txt");
			if (in != null) {
				readMapRevise(in);
				in.close();
			} else
				System.out.println("load maprevise wrong");
		} catch (Exception e) {
			System.out.println(e + "maprevise ");
		}
	}

	private void readMapRevise(InputStream in) {
		try {
			// 154 bytes: 14 terrain rows of 11 columns, row by row.
			for (int y = 0; y < 14; y++) {
				for (int x = 0; x < 11; x++) {
					terrainBonus[y][x] = (byte) in.read();
				}
			}
			return;
		} catch (Exception e) {
			System.out.println(e + "readMapRevise");
		}
	}

	private void loadMapPic() {
		InputStream in = null;
		try {
			in = getClass().getResourceAsStream("/data/static/mapPic.txt");
			if (in != null) {
				readMapPic(in);
				in.close();
			} else {
				System.out.println("load loadMapPic wrong");
			}
		} catch (Exception e) {
			System.out.println(e + "loadMapPic");
		}
	}

	private void readMapPic(InputStream in) {
		try {
			// The first byte is skipped; the next 25 are the terrain rows of tiles 0..24.
			in.read();
			for (int idx = 0; idx < 25; idx++) {
				tileTypes[idx] = (byte) in.read();
			}
			return;
		} catch (Exception e) {
			System.out.println(e + "readMapPic");
		}
	}

	private void loadUnitImages() {
		try {
			for (int i = 0; i < 9; i++) {
				drawLoadingBar(50 + 5 * i);
				for (int m = 0; m < 5; m++) {
					for (int n = 0; n < 2; n++) {
						// File names join the class, facing and frame digits: class 3, facing 2,
						// frame 1 loads p321.png from both the blue and the red folder, 90 images
						// per side.
						unitImages[0][i][m][n] = Image.createImage("/pic/blue/p"
								+ i + m + n + ".png");
						unitImages[1][i][m][n] = Image.createImage("/pic/red/p" + i
								+ m + n + ".png");
					}
				}
			}
			return;
		} catch (Exception e) {
			System.out.println(e + " readImageToBytesEasy");
		}
	}

	private void loadRedUnits() {
		InputStream in = null;
		try {
			in = getClass().getResourceAsStream("/data/chapter/redInfo" + chapter + ".txt");
			if (in != null) {
				readRedUnits(in);
				in.close();
			} else {
				System.out.println("loadredInfo");
			}
		} catch (Exception e) {
			System.out.println(e + "  loadredInfo ");
		}
	}

	private void readRedUnits(InputStream in) {
		try {
			// Format: a count byte, then count rows of 18 bytes, then five condition bytes.
			redCount = (byte) in.read();
			redUnits = new byte[redCount][18];
			for (int idx = 0; idx < redCount; idx++) {
				for (int j = 0; j < 18; j++) {
					int b = in.read();
					// Bytes of 128 and up hold negative values as sign and magnitude: 129 becomes
					// −1 and 200 becomes −72.
					if (b >= 128)
						b = 128 - b;
					redUnits[idx][j] = (byte) b;
				}
			}
			// 文件里的胜负条件被读出但不使用
			in.read();
			winCondition = 0;
			in.read();
			loseCondition = 0;
			in.read();
			triggerIndex = 0;
			in.read();
			winX = 0;
			in.read();
			winY = 0;
			return;
		} catch (Exception e) {
			System.out.println(e + "readredInfo");
		}
	}

	private void loadBlueUnits() {
		InputStream in = null;
		try {
			in = getClass().getResourceAsStream("/data/chapter/blueInfo" + chapter + ".txt");
			if (in != null) {
				readBlueUnits(in);
				in.close();
			} else {
				System.out.println("loadblueInfo");
			}
		} catch (Exception e) {
			System.out.println(e + "  loadblueInfo ");
		}
	}

	private void readBlueUnits(InputStream in) {
		drawChapterIntro(90);
		int idx = 0;
		try {
			// Three bytes per party row: x, y and status, stored in savedBlue for subState 0 to
			// copy. A status of 2 leaves that member out of the chapter as dead.
			while (idx < 6) {
				savedBlue[idx][1] = (byte) in.read();
				savedBlue[idx][2] = (byte) in.read();
				savedBlue[idx][5] = (byte) in.read();
				drawChapterIntro(90 + idx);
				idx++;
			}
			return;
		} catch (Exception e) {
			System.out.println(e + " readblueInfo");
		}
	}

	public void drawClipped(Graphics g, Image image, int srcX, int srcY,
			int width, int height, int destX, int destY) {
		try {
			// Draws the width × height part of image that starts at (srcX, srcY) at position
			// (destX, destY), by clipping and then drawing the whole image offset. The clip is
			// then reset to the full screen.
			g.setClip(destX, destY, width, height);
			g.drawImage(image, destX - srcX, destY - srcY, 0);
			g.setClip(0, 0, screenWidth, screenHeight);
		} catch (Exception e) {
		}
	}

	private void loadGame(int index) {
		try {
			// Record 1 of the slot holds the chapter byte followed by the 108 party bytes in row
			// order, as saveGame writes them.
			recordStore = RecordStore.openRecordStore("save"
					+ Integer.toString(index), false);
			try {
				byte[] data = recordStore.getRecord(1);
				ByteArrayInputStream in = new ByteArrayInputStream(data);
				DataInputStream din = new DataInputStream(in);
				chapter = din.readByte();
				for (int i = 0; i < 6; i++) {
					for (int j = 0; j < 18; j++) {
						savedBlue[i][j] = din.readByte();
					}
				}
				din.close();
			} catch (Exception e) {
				System.out.println(e + " readStore");
			}
			recordStore.closeRecordStore();
			return;
		} catch (RecordStoreException e) {
			System.out.println(e + " readStore");
			// A slot that cannot be opened starts a new game at chapter 1 instead.
			state = 3;
			subState = 0;
			busy = false;
			sleepTime = 0;
			chapter = 1;
			for (int i = 0; i < 6; i++) {
				for (int j = 0; j < 18; j++) {
					savedBlue[i][j] = initialBlue[i][j];
				}
			}
			clearScreen(bufferGraphics, 0);
			loadedFromSave = false;
			return;
		}
	}

	private void saveGame(int index) {
		try {
			// Writes 1 + 6 × 18 = 109 bytes to record 1 of "save" + slot, creating the store if
			// needed.
			recordStore = RecordStore.openRecordStore("save"
					+ Integer.toString(index), true);
			byte[] data;
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				DataOutputStream dout = new DataOutputStream(out);
				dout.writeByte(chapter);
				for (int i = 0; i < 6; i++) {
					for (int j = 0; j < 18; j++) {
						dout.writeByte(savedBlue[i][j]);
					}
				}
				data = out.toByteArray();
				dout.close();
			} catch (Exception e) {
				System.out.println(e + " writeStore");
				// A stream failure is turned into a RecordStoreException so it reaches the single
				// outer handler and nothing is written. The store is closed first.
				recordStore.closeRecordStore();
				throw new RecordStoreException();
			}
			try {
				// An empty store gets its first record, which is record 1; otherwise record 1 is
				// overwritten.
				if (recordStore.getNumRecords() == 0) {
					recordStore.addRecord(data, 0, 1 + 6 * 18);
				} else {
					recordStore.setRecord(1, data, 0, 1 + 6 * 18);
				}
			} finally {
				recordStore.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			System.out.println(e + " writeStore");
		}
	}

	private void loadFullState() throws RecordStoreException {
		// Reads "savefull" in saveFullState's order: chapter, turn count, 108 party bytes, then
		// redCount × 18 enemy bytes. A failure to open the store is thrown to the caller.
		recordStore = RecordStore.openRecordStore("savefull", false);
		try {
			byte[] data = recordStore.getRecord(1);
			ByteArrayInputStream in = new ByteArrayInputStream(data);
			DataInputStream din = new DataInputStream(in);
			chapter = din.readByte();
			// The chapter is set up before the units are read, so redUnits is sized by the
			// chapter's file; the saved rows then replace the freshly loaded ones.
			resetState();
			loadChapter();
			// turnCount is read only after resetState, which would otherwise zero it.
			turnCount = din.readByte();
			for (int i = 0; i < 6; i++) {
				for (int j = 0; j < 18; j++) {
					blueUnits[i][j] = din.readByte();
				}
			}
			for (int i = 0; i < redCount; i++) {
				for (int j = 0; j < 18; j++) {
					redUnits[i][j] = din.readByte();
				}
			}
			din.close();
		} catch (Exception e) {
			System.out.println(e + " readStoreFull");
		}
		recordStore.closeRecordStore();
	}

	private void saveFullState() {
		try {
			// Writes the full battle state to "savefull". The record length is 110 + 18 ×
			// redCount: chapter, turn count and 108 party bytes, then the enemies, so 8 enemies
			// make 254 bytes.
			recordStore = RecordStore.openRecordStore("savefull", true);
			byte[] data;
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				DataOutputStream dout = new DataOutputStream(out);
				dout.writeByte(chapter);
				dout.writeByte(turnCount);
				for (int i = 0; i < 6; i++) {
					for (int j = 0; j < 18; j++) {
						dout.writeByte(blueUnits[i][j]);
					}
				}
				for (int i = 0; i < redCount; i++) {
					for (int j = 0; j < 18; j++) {
						dout.writeByte(redUnits[i][j]);
					}
				}
				data = out.toByteArray();
				dout.close();
			} catch (Exception e) {
				System.out.println(e + " writeStoreFull");
				recordStore.closeRecordStore();
				throw new RecordStoreException();
			}
			try {
				if (recordStore.getNumRecords() == 0) {
					recordStore.addRecord(data, 0, 110 + redCount * 18);
				} else {
					recordStore.setRecord(1, data, 0, 110 + redCount * 18);
				}
			} finally {
				recordStore.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			System.out.println(e + " writeStoreFull");
		}
	}

	// 按时间在 0 和 1 之间交替，用于动画帧
	private byte animationFrame(int interval) {
		// Alternates between 0 and 1 every interval milliseconds of the system clock: with 400 it
		// is 0 for 400 ms and then 1 for the next 400.
		return (byte) ((System.currentTimeMillis() / interval) % 2L);
	}

	private void setSoftKeys(int left, int right) {
	}

	private void pause(long time) {
		try {
			// Sleeps on the calling thread; an interrupt just ends the pause early.
			Thread.sleep(time);
		} catch (Exception e) {
		}
	}
}
