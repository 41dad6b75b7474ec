/*
 * Runs an isometric role-playing game on one full-screen canvas. A thread started by the
 * constructor repaints about every 139 ms, and paint dispatches on mode to the intro, main menu,
 * map or battle painter; each painter draws its screen and consumes the single pending key held in
 * keyCode. Nearly all state lives in shared fields, including the scratch counters idx, sub, tmp,
 * val and aux, so a helper called inside a loop must not touch the counter its caller is using. A
 * map is entered in two stages through enterMap and the loading subStates, and a battle runs as a
 * subState machine: command choice, then animated turns, then a result message. A message box
 * drawn after every screen holds back keys until it is dismissed, and saves write the hero, item
 * and flag arrays to a record store.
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

public class GameScreen extends FullCanvas implements Runnable {
	/**
	 * Mode and subState to restore when the player presses '*' on the pause screen; hideNotify
	 * writes them only when the game is not already paused.
	 */
	int savedMode;
	int savedSub;
	/**
	 * Set to the canvas by the constructor, so other classes can reach the running game without
	 * holding a reference.
	 */
	public static GameScreen instance = null;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Number of visible tile columns and rows, set in the constructor: 176 / 16 gives 11 columns
	 * of 16-pixel tiles, and 208 / 8 - 8 gives 18 rows of 8-pixel tiles, leaving room for the
	 * frame above and below the map.
	 */
	public static int viewCols;
	public static int viewRows;
	/**
	 * Column and row margins used when the view is placed around the hero. enterMap starts the
	 * view sightX + 1 columns and sightY + 1 rows before the hero, and updateScrollBlock compares
	 * the hero's distance from the view origin against these margins.
	 */
	public static int sightX;
	public static int sightY;
	/**
	 * Cleared by the exit entry of the main menu; run then leaves its loop and asks the midlet to
	 * destroy itself.
	 */
	public static boolean running;
	/**
	 * Scratch values shared by many methods. A method that loops on idx must not call another
	 * method that resets idx.
	 */
	int idx;
	int sub;
	int tmp;
	int val;
	int aux;
	int scrollBlock;
	Image tileSheet;
	Image monsterSheet;
	Image heroFrame1;
	Image heroFrame2;
	Image[] roleImages = new Image[2];
	Image panelImage;
	Image tileOverlay;
	Image splashImage;
	Image bgImage;
	Image nameImage;
	Image headImage;
	Image spareImageA;
	Image spareImageB;
	Image spareImageC;
	Image bandImage;
	Image frameImage;
	Image iconSheet;
	Image ornamentImage;
	Image itemIcon;
	Image spareImageE;
	Image flashImage;
	Image frameBack;
	/**
	 * 0 intro, 1 main menu, 2 map, 3 battle; hideNotify sets 99 to show the pause screen.
	 */
	int mode = MODE_INTRO;
	/**
	 * Step within the current mode. Each painter gives it its own meaning, for example the loading
	 * stages 3 and 4 on the map or the battle stages 0 to 7.
	 */
	int subState = 0;
	/**
	 * While true, paintScene calls update on mapEvents[activeEvent] with the Graphics every frame,
	 * and paintMap ignores walking input.
	 */
	boolean eventActive = false;
	/**
	 * Set by showMessage and cleared by drawMessage when the last page has been read. While set,
	 * paintScene keeps keys away from the screen painters.
	 */
	boolean messagePending = false;
	// 8888 means no key is pending
	int keyCode = 0;
	/**
	 * Negative values are the codes keyPressed receives for the direction, fire and soft keys. 53
	 * and 35 are the character codes of '5' and '#'.
	 */
	public static final byte KEY_UP = -1;
	public static final byte KEY_DOWN = -2;
	public static final byte KEY_LEFT = -3;
	public static final byte KEY_RIGHT = -4;
	public static final byte KEY_SOFT_LEFT = -6;
	public static final byte KEY_SOFT_RIGHT = -7;
	public static final byte KEY_FIRE = -5;
	public static final byte KEY_UP_ALT = -1;
	public static final byte KEY_FIVE = 53;
	public static final byte KEY_HASH = 35;
	public static final byte CODE_4 = 4;
	public static final byte CODE_4_B = 4;
	public static final byte CODE_2 = 2;
	public static final byte CODE_20 = 20;
	public static final byte CODE_36 = 36;
	public static final byte CODE_17 = 17;
	/**
	 * Values of mode. The pause value 99 has no constant and is written directly.
	 */
	static final int MODE_INTRO = 0;
	static final int MODE_MENU = 1;
	static final int MODE_MAP = 2;
	static final int MODE_BATTLE = 3;
	/**
	 * Drawn by showScrollText in lines of at most seven characters; '\n' ends a line, and the '&'
	 * marks are not drawn but restart the character count.
	 */
	String helpText = "游戏简介\n游戏为角色扮演类游戏，游戏中有着丰富的剧情和庞大的地图，更有数量众多的魔法和武器系统，不仅可以单体攻击，更可以进行全体攻击。游戏还引入了属性相克的系统，找到怪物的属性弱点发起攻击才是明智之举\n操作说明\n左软键 系统菜单\n右软键 游戏菜单\n数字键&2/8/&4/6\n上/下/&左/右\n数字键5 确定";
	String aboutText = "客服电话\n000&-00&000&000\n客服邮箱\nsupp&ort@ga&me.e&xamp&le\n内容提供\n示例开发商\n";
	String storyText = "赫伯赫拉克公主带领塔利斯蒂岛光复后，成为了赫拉克王朝第五位也是最伟大的一位国王。帮助赫伯公主夺回王权的骑士雷欧毅然放弃仕途并创办了塔利斯蒂魔法学院，最终成为了塔利斯蒂岛上最伟大的魔导士。又是100年后，在这个塔利斯蒂魔法学园中...";

	/**
	 * One-based number of the loaded map, used in the file name and as magicSchoolNames[mapIndex -
	 * 1]. -1 means no map is loaded, which makes enterMap reload even when it is asked for the
	 * same map again.
	 */
	public int mapIndex;
	byte sceneCols = 0;
	byte sceneRows = 0;
	/**
	 * Filled only by loadScene: tile and third-byte layers of a scene file, indexed [column][row].
	 */
	byte[][] sceneTiles;
	byte[][] sceneMeta;
	/**
	 * Map size in cells. loadMap reads each as a byte and folds negatives into 128..255, so each
	 * ranges from 0 to 255.
	 */
	short mapWidth = 0;
	short mapHeight = 0;
	/**
	 * Map layers indexed [column][row]. mapTiles holds the tileSheet index (negative draws black).
	 * mapBlock holds 1 for cells canWalk refuses and 2 for objects drawn over the hero. mapObjects
	 * holds the overlay tile index (negative for none, 111 for a roleImages sprite).
	 */
	byte[][] mapTiles = null;
	byte[][] mapBlock = null;
	byte[][] mapObjects = null;
	/**
	 * Monster types a random encounter picks from; only the first encounterTypeCount entries are
	 * drawn from.
	 */
	byte[] encounterTypes = new byte[5];
	/**
	 * How many of the five listed encounter types are 3 or more; a non-zero count makes loadMap
	 * load monsterSheet.
	 */
	byte encounterRareCount;
	/**
	 * Chance per eligible step, in thousandths, that a random battle starts. loadMap stores the
	 * file byte times ten, so a byte of 9 gives 90, a 9% roll.
	 */
	short encounterRate = 0;
	byte encounterTypeCount;
	/**
	 * Tiles per row of tileSheet, set by loadTileset as the sheet width / 16. drawTiles uses it to
	 * turn a tile index into sheet coordinates.
	 */
	int tilesPerRow;
	/**
	 * Events of the current map, eventCount of them, built by loadMap and dropped by unloadMap.
	 */
	ScriptEvent[] mapEvents = null;
	/**
	 * Index of the event being run, or -1; findEvent writes it, and paintScene reads it while
	 * eventActive is set.
	 */
	byte activeEvent = -1;
	byte eventCount = 0;
	/**
	 * Indexed by monster type minus 3 in drawUnit. A 1 draws that type from monsterSheet; any
	 * other value draws it from tileOverlay.
	 */
	byte[] monsterInSheet = { -1, 1, 1, 1, 1, 1, 1, 1, -1, -1, 1, 1, 1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
	/**
	 * Sprite rectangles indexed by monster type, in the six-value layout drawSprite reads. The
	 * first three rows are empty because a battle slot whose type is below 3 counts as free.
	 */
	byte[][] monsterSprites = { new byte[0], new byte[0], new byte[0],
			{ -80, -5, 0, 0, 15, 28 },
			{ 0, 0, 0, 0, 20, 22 },
			{ -20, 0, 0, 0, 20, 22 },
			{ -40, -2, 0, 0, 13, 20 },
			{ -26, -22, 0, 0, 24, 24 },
			{ -50, -30, 0, 0, 20, 16 },
			{ 0, -22, 0, 0, 26, 25 },
			{ -70, -29, 0, 0, 24, 17 },
			{ -96, 0, 0, 0, 29, 24 },
			{ -48, 0, 0, 0, 16, 32 },
			{ -100, 0, 0, 0, 15, 19 },
			{ -95, -19, 0, 0, 20, 27 },
			{ -84, 0, 0, 0, 16, 24 },
			{ -53, 0, 0, 0, 31, 29 },
			{ -16, 0, 0, 0, 16, 32 },
			{ -64, 0, 0, 0, 16, 32 },
			{ -48, 0, 0, 0, 16, 32 },
			{ -64, 0, 0, 0, 16, 32 },
			{ -32, 0, 0, 0, 16, 32 },
			{ -96, 0, 0, 0, 29, 24 },
			{ -16, 0, 0, 0, 16, 32 },
			{ 0, 0, 0, 0, 16, 32 },
			{ 0, 0, 0, 0, 16, 32 } };
	byte[][] unusedTable = { { 19, 6 }, { 26, 7 }, { 19, 6 }, { 26, 7 } };
	/**
	 * Hero sprite rectangles: rows 0 to 2 are the standing frames of heroes 0 to 2 in heroFrame1,
	 * rows 3 to 5 the attack pose in heroFrame2, rows 6 to 8 the highlighted frames, and row 9 the
	 * fallen pose. Rows 0 and 1 carry a seventh value that paintActions adds to the x of an item
	 * effect.
	 */
	byte[][] heroRects = { { -41, 0, 0, 0, 51, 48, 29 }, { 0, 0, 0, 0, 41, 48, 37 },
			{ -68, 0, 0, 0, 28, 48 }, { -19, 0, 0, 0, 19, 26 }, { 0, 0, 0, 0, 19, 26 }, { -56, 0, 0, 0, 28, 34 },
			{ -41, 0, 0, 0, 51, 48 }, { 0, 0, 0, 0, 41, 48 }, { -68, 0, 0, 0, 28, 30 }, { -39, 0, 0, 0, 21, 29 } };
	byte[][] heroOffsets = { { 2, -29, 2, -29, 16, 24 }, { -13, -28, 3, -28, 16, 26 }, { -30, -29, 2, -29, 16, 20 },
			{}, {}, {}, {}, {}, {} };
	/**
	 * Map cell the hero stands on. A move changes it only when the four-frame step completes.
	 */
	short heroCol = 0;
	short heroRow = 0;
	/**
	 * Pixel offset inside the current step. Each walking frame adds 4 in x and 2 in y for four
	 * frames, which covers one 16 by 8 diamond cell.
	 */
	byte moveOffsetX = 0;
	byte moveOffsetY = 0;
	/**
	 * 1 while standing; 2 while a step animates. updateMovement sets it back to 1 after the fourth
	 * frame.
	 */
	byte moveState = 1;
	/**
	 * Facing and last move direction: 1 is column - 1 and row + 1, 2 is column + 1 and row - 1, 3
	 * is both + 1, 4 is both - 1. drawHero also uses it to pick the sprite group, (heroDir - 1) *
	 * 54 pixels into the sheet.
	 */
	byte heroDir = 4;
	byte moveStep = 0;
	/**
	 * Cumulative experience needed to leave each level: a hero of level L levels up once heroExp
	 * reaches expTable[L - 1].
	 */
	int[] expTable = new int[50];
	int menuCounter;
	/**
	 * Play time is playTimeBase (time carried in from a save) plus the milliseconds since
	 * playStartTime; formatPlayTime and saveGame both use that sum.
	 */
	long playTimeBase = 0L;
	long playStartTime = 0L;
	/**
	 * Event and game flags, all saved. Flag 189 picks which roleImages sheet draws the hero and is
	 * toggled by '#' on the map.
	 */
	public byte[] flags = new byte[200];
	// written by events (keys 2010, 2011, 2000..2002); nothing reads them yet
	byte lightLevel;
	short timeLimit;
	byte[] heroFlags = new byte[3];
	/**
	 * Per hero, 32 columns: 0 party state (0 absent, 1 present, 2 revived this round), 1 level, 2
	 * and 3 current hit and magic points, 4 and 5 their maximums, 6 to 9 attack, defense, agility
	 * and magic stored times ten, 10 to 15 the growth added to columns 4 to 9 on a level-up, and
	 * 20 to 23 the equipped weapon, armor, boots and magic book ids, each at 19 + id / 10.
	 */
	short[][] heroStats = new short[3][32];
	/**
	 * Total experience of each hero; it is never reduced on a level-up, which is why expTable is
	 * cumulative.
	 */
	int[] heroExp = new int[3];
	String[] heroNames = new String[3];
	/**
	 * Per item id: column 0 owned count, 1 effect amount (heal, bonus or magic power), 2 element
	 * code, 3 magic cost. Ids 0 to 9 are consumables, 10 to 19 weapons, 20 to 29 armor, 30 to 39
	 * boots, 40 to 45 magic books, 46 the unequip entry, and 47 and up special items that cannot
	 * be used.
	 */
	short[][] itemStats = new short[51][5];
	String[][] itemNames = new String[51][2];
	/**
	 * Per monster type: 0 to 3 hit points, attack, defense and agility (copied into battleUnits
	 * columns 1 to 4), 4 experience reward, 5 and 6 first drop id and its chance in thousandths, 7
	 * and 8 second drop and chance, 9 damage multiplier, 10 chance in thousandths of attacking
	 * again, 11 element code.
	 */
	short[][] monsterStats = new short[26][12];
	/**
	 * Indexed by element code minus 1, as itemStats column 2 holds codes from 1.
	 */
	String[] elementNames = { "全属性", "无属性", "风属性", "火属性", "冰属性" };
	long spareLongA = 0L;
	int spareIntA = 0;
	int spareIntB = 0;
	long lastFrameTime;
	long sleepMs = 0L;
	boolean spareFlag = false;
	/**
	 * Holds the key paintScene takes away from the screen painters while a message is shown; it is
	 * handed back to handleMessageKeys after the painters run.
	 */
	int pendingKeyCode;
	long introStart;
	/**
	 * Per intro stage, either a load-once latch (0 until the stage's image is loaded) or the frame
	 * counter of an animation.
	 */
	byte introStep = 0;
	byte menuSel = 0;
	String[] mainMenuItems = { "新的冒险", "继续游戏", "游戏帮助", "关于游戏", "退出游戏" };
	/**
	 * Scroll state of showScrollText: textScroll is how many pixels the text has risen, and both
	 * are reset when the reader closes it.
	 */
	int textRevealed = 0;
	int textScroll = 0;
	/**
	 * Page of the game menu: 0 hero status, 1 inventory, 2 using or equipping the chosen item.
	 */
	byte screenPage;
	/**
	 * Frame of the curtain that opens after a map loads; frame 0 is also the frame on which
	 * enterMap loads the map.
	 */
	byte transitionStep = 0;
	String[] magicSchoolNames = { "魔法学院", "星之荒野", "地之学院", "碧绿海岸", "水之学院", "极之林地", "火之学院", "流沙荒漠",
			"风之学院", "幻之学院", "传送之地", "虚空之塔", "太虚" };
	byte systemSel = 0;
	String[] systemMenuItems = { "返回游戏", "保存进度", "读取进度", "游戏帮助", "回主菜单" };
	/**
	 * Map cell at the top-left of the view. It can be -1 or lower when the map is narrower than
	 * the view, leaving black margins.
	 */
	int scrollX = 0;
	int scrollY = 0;
	short cellCol;
	short cellRow;
	short drawX = 0;
	short drawY = 0;
	int subTileIdx;
	int tileRowIdx;
	short viewMinCol;
	short viewMinRow;
	short viewMaxCol;
	short viewMaxRow;
	short startX;
	short startY;
	byte spareByteA = 0;
	/**
	 * Hero shown on the status page, and in battle the hero whose command is being chosen.
	 */
	short selIndex = 0;
	/**
	 * Icon ids for the four equipment slots on the status page, in slot order weapon, armor,
	 * boots, magic book.
	 */
	byte[] slotIconIds = { 9, 11, 12, 13 };
	int statBonusIdx;
	/**
	 * RGB colors for inventory names: equipment uses index (id % 10) / 3, and magic books use
	 * index 4.
	 */
	int[] rarityColors = { 16760832, 5754947, 9020122, 12300183, 29440 };
	String[] itemTypeNames = { "物品", "武器", "防具", "鞋子", "魔法", "特殊物品" };
	/**
	 * Toggles between 0 and 1 each frame, so pointer icons drawn at y - 2 * blinkPhase bob by two
	 * pixels.
	 */
	byte blinkPhase = 0;
	byte arrowPhase = 0;
	/**
	 * invScroll is how many owned items sit above the visible window of four rows, and invSel is
	 * the highlighted row, so the chosen item is the (invScroll + invSel)-th owned item.
	 */
	byte invScroll = 0;
	byte invSel = 0;
	byte selItem = 0;
	long elapsedMs;
	int selHero = 0;
	/**
	 * 0 for normal item use; 1 to 4 while the unequip entry is open, naming the highlighted slot,
	 * which is heroStats column 19 + useMenuMode.
	 */
	byte useMenuMode = 0;
	/**
	 * Steps walked since the last battle; a battle can start only once it reaches the threshold
	 * worked out in updateMovement.
	 */
	byte encounterCounter = 0;
	/**
	 * Acting order of a round: 0 to 2 are heroes and 10 to 12 monster slots. sortTurnOrder fills
	 * turnCount entries, and turnIdx walks through them.
	 */
	byte[] turnOrder = new byte[6];
	/**
	 * Queued command per hero: [0] target (10 to 12 a monster slot, 13 every monster, or a hero
	 * index for items) and [1] action (-1 attack, an item id 0 to 9, or a magic book id from 40).
	 */
	byte[][] heroActions = new byte[3][2];
	byte turnCount = 0;
	byte turnIdx = 0;
	byte targetFlag = 0;
	/**
	 * Rows 0 to 2 are monster slots: 0 type (below 3 means free), 1 hit points (-1 empty or
	 * already removed, 0 fallen and waiting for its death animation), 2 attack, 3 defense, 4
	 * agility. addMonster never fills row 3, so its hit points stay 0.
	 */
	short[][] battleUnits = new short[4][6];
	/**
	 * Screen anchors: rows 0 to 2 for heroes, rows 3 to 5 for monster slots 0 to 2.
	 */
	short[][] unitPos = { { 61, 126 }, { 113, 123 }, { 341, 111 }, { 48, 107 }, { 84, 100 }, { 123, 99 } };
	byte battleResult = 0;
	/**
	 * Frames of the battle opening slide, 0 to 5.
	 */
	byte introAnim;
	/**
	 * actionTarget uses the same codes as heroActions[h][0], with -1 meaning every monster while
	 * it is being picked. actionMode is 0 for attack and 2 for magic; mode 1 highlights a hero
	 * instead.
	 */
	byte actionTarget = 0;
	byte actionMode = 0;
	/**
	 * Animation frame of the current action; applyAction sets it back to 0 when the action lands.
	 */
	byte subStep;
	/**
	 * Result of the latest damage or heal computation; it must survive across frames because
	 * drawDamage shows it and applyAction later subtracts it.
	 */
	int dmg;
	/**
	 * Hero hit by the acting monster, or -1. The bystander pass skips it so the attack animation
	 * can draw it at shifted positions.
	 */
	byte lastTarget = -1;
	/**
	 * Set to 1 at the start of each action so applyAction advances turnIdx once, even when an
	 * all-target spell lands on several monsters.
	 */
	byte hitFlag = 1;
	byte loopK;
	/**
	 * 1 while a fallen unit's death animation plays, which takes over paintActions until subStep
	 * reaches 4.
	 */
	byte battlePhase = 0;
	int iconOffset;
	/**
	 * Frames of the magic effects: five rows per effect kind, row (kind - 3) * 5 + frame % 5. Each
	 * row gives image x and y offsets, then clip x and y offsets, width and height.
	 */
	short[][] iconRects = {
			{ -108, -60, 0, 0, 28, 26 }, { -106, -31, 1, 1, 30, 28 }, { -104, 2, 2, 2, 32, 32 },
			{ -106, -31, 1, 1, 30, 28 }, { -108, -60, 0, 0, 28, 26 }, { -152, -79, 0, 0, 16, 33 },
			{ 0, -56, 0, 0, 38, 20 }, { -152, -79, 0, 0, 16, 33 }, { 0, -56, 0, 0, 38, 20 },
			{ -75, -79, 0, 0, 34, 33 }, { -138, -27, 0, 0, 30, 20 }, { -138, -12, 0, 0, 30, 35 },
			{ -138, 0, 0, 0, 30, 47 }, { -138, -12, 0, 0, 30, 35 }, { -138, -27, 0, 0, 30, 20 },
			{ -138, -52, 0, -4, 30, 31 }, { -138, -52, 0, -4, 30, 31 }, { -138, -52, 0, -4, 30, 31 },
			{ -41, -84, -4, -5, 38, 33 }, { -5, -83, -1, -6, 33, 35 }, { -41, -61, 0, -5, 23, 23 },
			{ -65, -59, -1, -4, 21, 24 }, { -41, -61, 0, -5, 23, 23 }, { -65, -59, -1, -4, 21, 24 },
			{ -85, -51, 0, 0, 23, 28 }, { -107, -119, 4, -30, 7, 8 }, { -119, -110, 0, -23, 16, 16 },
			{ -119, -102, 0, -15, 16, 16 }, { -136, -87, 0, -7, 16, 31 }, { -136, -80, 0, 0, 16, 31 }, };
	public static Random random = new Random();
	byte spareByteB = 0;
	int spareIntC;
	int spareIntD;
	/**
	 * Battle frame counter that wraps at 6.
	 */
	int animFrame = 0;
	int counter;
	/**
	 * Highlighted battle command: 0 attack, 1 magic, 2 item, 3 back to the previous hero.
	 */
	byte cursorIdx = 0;
	byte[] cursorIconIds = { 9, 13, 8, 14 };
	int tileDrawX;
	int tileDrawY;
	int spriteOffset;
	byte spareByteC;
	byte spareByteD;
	/**
	 * 1 when enterMap is asked for the map already loaded, so its second stage skips loadMap.
	 */
	byte loadFlag = 0;
	/**
	 * Tileset group last chosen by loadMap; -1 forces the group switch on the next load.
	 */
	byte mapTileset = -1;
	/**
	 * 0 before enterMap's first stage, 1 between the loading screen and the actual load.
	 */
	short loadStage = 0;
	// run-length decoded tile triple
	byte[] tileBuf = new byte[3];
	/**
	 * Group whose images loadTileset last loaded, so asking again for the same group returns at
	 * once.
	 */
	byte loadedTileset = -1;
	/**
	 * Per message face: x offset and width of its portrait in headImage.
	 */
	short[][] dialogRects = { { 0, 29 }, { 29, 29 }, { 58, 29 }, { 87, 36 }, { 123, 35 }, { 158, 31 }, { 189, 41 },
			{ 230, 33 }, { 264, 28 }, { 0, 0 }, { 0, 0 } };
	/**
	 * Message text still to show; showMessage appends, so messages queue.
	 */
	String dialogText = "";
	/**
	 * Page of the message being shown; each page is one line of dialogCharsPerLine characters.
	 */
	int dialogPos;
	int dialogFace;
	public static int dialogCharsPerLine = 9;

	/**
	 * Called when the canvas is hidden. The key held at that moment is dropped so it cannot act on
	 * resume, and mode 99 makes paintScene show only the pause screen.
	 */
	protected void hideNotify() {
		keyCode = 8888;
		// Hidden again while paused, the mode to resume stays the one saved first.
		if (mode != 99) {
			savedMode = mode;
			savedSub = subState;
		}
		mode = 99;
	}

	/**
	 * Fills the fixed game tables once, on the game thread before the intro: item names, effects
	 * and elements, the monster table and the experience curve.
	 */
	void initData() {
		heroNames[0] = "\u585e\u8fbe";
		heroNames[1] = "\u585e\u62c9";
		heroNames[2] = "";
		// Example of the item columns: id 10 below gets amount 2 and element code 2, so equipping
		// it adds 2 * 10 to attack through applyEquipBonus.
		int item0 = 0;
		itemNames[item0][0] = "\u5e93\u5df4\u8840\u74f6";
		itemNames[item0][1] = "\u4f53\u529b+15";
		itemStats[item0][1] = 15;
		int item1 = 1;
		itemNames[item1][0] = "\u53f2\u83b1\u59c6\u8840\u74f6";
		itemNames[item1][1] = "\u4f53\u529b+40";
		itemStats[item1][1] = 40;
		int item2 = 2;
		itemNames[item2][0] = "\u98ce\u9b54\u8840\u74f6";
		itemNames[item2][1] = "\u4f53\u529b+99";
		itemStats[item2][1] = 99;
		int item3 = 3;
		itemNames[item3][0] = "\u6bd4\u591a\u9b54\u6c34";
		itemNames[item3][1] = "\u6cd5\u529b+20";
		itemStats[item3][1] = 20;
		int item4 = 4;
		itemNames[item4][0] = "\u5362\u6bd4\u9b54\u6c34";
		itemNames[item4][1] = "\u6cd5\u529b+45";
		itemStats[item4][1] = 45;
		int item5 = 5;
		itemNames[item5][0] = "\u751f\u547d\u5408\u5242";
		itemNames[item5][1] = "\u590d\u6d3b";
		itemStats[item5][1] = 1;
		int item6 = 6;
		itemNames[item6][0] = "\u706b\u7130\u5408\u5242";
		itemNames[item6][1] = "\u653b\u51fb\u529b+2";
		itemStats[item6][1] = 2;
		int item7 = 7;
		itemNames[item7][0] = "\u5bd2\u51b0\u5408\u5242";
		itemNames[item7][1] = "\u9632\u5fa1\u529b+2";
		itemStats[item7][1] = 2;
		int item8 = 8;
		itemNames[item8][0] = "\u66b4\u98ce\u5408\u5242";
		itemNames[item8][1] = "\u654f\u6377+2";
		itemStats[item8][1] = 2;
		int item9 = 9;
		itemNames[item9][0] = "\u6c34\u6676\u5408\u5242";
		itemNames[item9][1] = "\u9b54\u6cd5+2";
		itemStats[item9][1] = 2;
		int item10 = 10;
		itemNames[item10][0] = "\u52c7\u58eb\u4e4b\u5251";
		itemNames[item10][1] = "\u653b\u51fb\u529b2";
		itemStats[item10][1] = 2;
		itemStats[item10][2] = 2;
		int item11 = 11;
		itemNames[item11][0] = "\u795e\u529b\u4e4b\u5251";
		itemNames[item11][1] = "\u653b\u51fb\u529b5";
		itemStats[item11][1] = 5;
		itemStats[item11][2] = 2;
		int item13 = 13;
		itemNames[item13][0] = "\u51b0\u6cb3\u4e4b\u5251";
		itemNames[item13][1] = "\u653b\u51fb\u529b8";
		itemStats[item13][1] = 8;
		itemStats[item13][2] = 5;
		int item14 = 14;
		itemNames[item14][0] = "\u706b\u9f99\u4e4b\u5251";
		itemNames[item14][1] = "\u653b\u51fb\u529b8";
		itemStats[item14][1] = 8;
		itemStats[item14][2] = 4;
		int item15 = 15;
		itemNames[item15][0] = "\u66b4\u98ce\u4e4b\u5251";
		itemNames[item15][1] = "\u653b\u51fb\u529b8";
		itemStats[item15][1] = 8;
		itemStats[item15][2] = 3;
		int item16 = 16;
		itemNames[item16][0] = "\u82f1\u96c4\u4e4b\u5251";
		itemNames[item16][1] = "\u653b\u51fb\u529b12";
		itemStats[item16][1] = 12;
		itemStats[item16][2] = 2;
		int item19 = 19;
		itemNames[item19][0] = "\u5929\u4f7f\u4e4b\u5251";
		itemNames[item19][1] = "\u653b\u51fb\u529b10";
		itemStats[item19][1] = 10;
		itemStats[item19][2] = 1;
		int item20 = 20;
		itemNames[item20][0] = "\u52c7\u58eb\u94e0\u7532";
		itemNames[item20][1] = "\u9632\u5fa1\u529b4";
		itemStats[item20][1] = 4;
		itemStats[item20][2] = 2;
		int item23 = 23;
		itemNames[item23][0] = "\u706b\u9f99\u94e0\u7532";
		itemNames[item23][1] = "\u9632\u5fa1\u529b10";
		itemStats[item23][1] = 10;
		itemStats[item23][2] = 4;
		int item24 = 24;
		itemNames[item24][0] = "\u5bd2\u51b0\u94e0\u7532";
		itemNames[item24][1] = "\u9632\u5fa1\u529b10";
		itemStats[item24][1] = 10;
		itemStats[item24][2] = 5;
		int item25 = 25;
		itemNames[item25][0] = "\u66b4\u98ce\u94e0\u7532";
		itemNames[item25][1] = "\u9632\u5fa1\u529b10";
		itemStats[item25][1] = 10;
		itemStats[item25][2] = 3;
		int item26 = 26;
		itemNames[item26][0] = "\u82f1\u96c4\u94e0\u7532";
		itemNames[item26][1] = "\u9632\u5fa1\u529b18";
		itemStats[item26][1] = 18;
		itemStats[item26][2] = 2;
		int item29 = 29;
		itemNames[item29][0] = "\u5929\u4f7f\u94e0\u7532";
		itemNames[item29][1] = "\u9632\u5fa1\u529b15";
		itemStats[item29][1] = 15;
		itemStats[item29][2] = 1;
		int item30 = 30;
		itemNames[item30][0] = "\u52c7\u58eb\u4e4b\u9774";
		itemNames[item30][1] = "\u654f\u63773";
		itemStats[item30][1] = 3;
		itemStats[item30][2] = 2;
		int item36 = 36;
		itemNames[item36][0] = "\u82f1\u96c4\u4e4b\u9774";
		itemNames[item36][1] = "\u654f\u63778";
		itemStats[item36][1] = 8;
		itemStats[item36][2] = 2;
		int item39 = 39;
		itemNames[item39][0] = "\u5929\u4f7f\u4e4b\u9774";
		itemNames[item39][1] = "\u654f\u637716";
		itemStats[item39][1] = 16;
		itemStats[item39][2] = 2;
		int item40 = 40;
		itemNames[item40][0] = "\u661f\u4e4b\u5fbd\u7ae0";
		itemNames[item40][1] = "\u661f\u4e4b\u5149\u73af\uff0c\u5355\u4e00\u654c\u4eba";
		itemStats[item40][1] = 18;
		itemStats[item40][2] = 3;
		itemStats[item40][3] = 8;
		int item41 = 41;
		itemNames[item41][0] = "\u98ce\u4e4b\u5fbd\u7ae0";
		itemNames[item41][1] = "\u98ce\u7cfb\u9b54\u6cd5\uff0c\u5168\u4f53\u654c\u4eba";
		itemStats[item41][1] = 11;
		itemStats[item41][2] = 3;
		itemStats[item41][3] = 12;
		int item42 = 42;
		itemNames[item42][0] = "\u5e7b\u4e4b\u5fbd\u7ae0";
		itemNames[item42][1] = "\u6b7b\u4ea1\u8bc5\u5492\uff0c\u5355\u4e00\u654c\u4eba";
		itemStats[item42][1] = 25;
		itemStats[item42][2] = 4;
		itemStats[item42][3] = 12;
		int item43 = 43;
		itemNames[item43][0] = "\u6c34\u4e4b\u5fbd\u7ae0";
		itemNames[item43][1] = "\u6c34\u7cfb\u9b54\u6cd5\uff0c\u5168\u4f53\u654c\u4eba";
		itemStats[item43][1] = 11;
		itemStats[item43][2] = 4;
		itemStats[item43][3] = 8;
		int item44 = 44;
		itemNames[item44][0] = "\u706b\u4e4b\u5fbd\u7ae0";
		itemNames[item44][1] = "\u7099\u7130\u98ce\u66b4\uff0c\u5355\u4e00\u654c\u4eba";
		itemStats[item44][1] = 19;
		itemStats[item44][2] = 5;
		itemStats[item44][3] = 10;
		int item45 = 45;
		itemNames[item45][0] = "\u5730\u4e4b\u5fbd\u7ae0";
		itemNames[item45][1] = "\u5730\u88c2\u9b54\u6cd5\uff0c\u5168\u4f53\u654c\u4eba";
		itemStats[item45][1] = 12;
		itemStats[item45][2] = 5;
		itemStats[item45][3] = 12;
		int item46 = 46;
		itemNames[item46][0] = "\u5378\u8f7d\u88c5\u5907";
		itemNames[item46][1] = itemNames[item46][0];
		int item47 = 47;
		itemNames[item47][0] = "\u71c3\u70e7\u5b62\u5b50";
		itemNames[item47][1] = "\u706b\u7130\u8611\u83c7\u7684\u71c3\u70e7\u5b62\u5b50";
		int item48 = 48;
		itemNames[item48][0] = "";
		itemNames[item48][1] = "";
		int item49 = 49;
		itemNames[item49][0] = "";
		itemNames[item49][1] = "";
		int item50 = 50;
		itemNames[item50][0] = "";
		itemNames[item50][1] = "";
		// Rows 3 to 25 are monster types in the column layout of the monsterStats field; rows 0 to
		// 2 stay zero because a battle slot with type below 3 is free.
		int monster3 = 3;
		monsterStats[monster3][0] = 20;
		monsterStats[monster3][1] = 3;
		monsterStats[monster3][2] = 1;
		monsterStats[monster3][3] = 3;
		monsterStats[monster3][4] = 1;
		monsterStats[monster3][5] = 0;
		monsterStats[monster3][6] = 0;
		monsterStats[monster3][7] = 0;
		monsterStats[monster3][8] = 0;
		monsterStats[monster3][9] = 1;
		monsterStats[monster3][10] = 10;
		monsterStats[monster3][11] = 2;
		int monster4 = 4;
		monsterStats[monster4][0] = 4;
		monsterStats[monster4][1] = 3;
		monsterStats[monster4][2] = 0;
		monsterStats[monster4][3] = 0;
		monsterStats[monster4][4] = 1;
		monsterStats[monster4][5] = 0;
		monsterStats[monster4][6] = 300;
		monsterStats[monster4][7] = 5;
		monsterStats[monster4][8] = 200;
		monsterStats[monster4][9] = 1;
		monsterStats[monster4][10] = 10;
		monsterStats[monster4][11] = 2;
		int monster5 = 5;
		monsterStats[monster5][0] = 6;
		monsterStats[monster5][1] = 4;
		monsterStats[monster5][2] = 1;
		monsterStats[monster5][3] = 2;
		monsterStats[monster5][4] = 2;
		monsterStats[monster5][7] = 3;
		monsterStats[monster5][8] = 500;
		monsterStats[monster5][5] = 0;
		monsterStats[monster5][6] = 200;
		monsterStats[monster5][9] = 1;
		monsterStats[monster5][10] = 50;
		monsterStats[monster5][11] = 2;
		int monster6 = 6;
		monsterStats[monster6][0] = 9;
		monsterStats[monster6][1] = 5;
		monsterStats[monster6][2] = 3;
		monsterStats[monster6][3] = 4;
		monsterStats[monster6][4] = 3;
		monsterStats[monster6][7] = 5;
		monsterStats[monster6][8] = 250;
		monsterStats[monster6][5] = 0;
		monsterStats[monster6][6] = 250;
		monsterStats[monster6][9] = 2;
		monsterStats[monster6][10] = 55;
		monsterStats[monster6][11] = 3;
		int monster7 = 7;
		monsterStats[monster7][0] = 14;
		monsterStats[monster7][1] = 8;
		monsterStats[monster7][2] = 4;
		monsterStats[monster7][3] = 8;
		monsterStats[monster7][4] = 4;
		monsterStats[monster7][5] = 4;
		monsterStats[monster7][6] = 600;
		monsterStats[monster7][7] = 2;
		monsterStats[monster7][8] = 400;
		monsterStats[monster7][9] = 3;
		monsterStats[monster7][10] = 60;
		monsterStats[monster7][11] = 3;
		int monster8 = 8;
		monsterStats[monster8][0] = 20;
		monsterStats[monster8][1] = 12;
		monsterStats[monster8][2] = 6;
		monsterStats[monster8][3] = 9;
		monsterStats[monster8][4] = 5;
		monsterStats[monster8][5] = 1;
		monsterStats[monster8][6] = 250;
		monsterStats[monster8][7] = 3;
		monsterStats[monster8][8] = 250;
		monsterStats[monster8][9] = 3;
		monsterStats[monster8][10] = 60;
		monsterStats[monster8][11] = 2;
		int monster9 = 9;
		monsterStats[monster9][0] = 20;
		monsterStats[monster9][1] = 10;
		monsterStats[monster9][2] = 6;
		monsterStats[monster9][3] = 11;
		monsterStats[monster9][4] = 5;
		monsterStats[monster9][5] = 0;
		monsterStats[monster9][6] = 250;
		monsterStats[monster9][7] = 3;
		monsterStats[monster9][8] = 250;
		monsterStats[monster9][9] = 3;
		monsterStats[monster9][10] = 60;
		monsterStats[monster9][11] = 3;
		int monster10 = 10;
		monsterStats[monster10][0] = 25;
		monsterStats[monster10][1] = 12;
		monsterStats[monster10][2] = 6;
		monsterStats[monster10][3] = 10;
		monsterStats[monster10][4] = 20;
		monsterStats[monster10][5] = 1;
		monsterStats[monster10][6] = 200;
		monsterStats[monster10][7] = 3;
		monsterStats[monster10][8] = 200;
		monsterStats[monster10][9] = 4;
		monsterStats[monster10][10] = 60;
		monsterStats[monster10][11] = 4;
		int monster11 = 11;
		monsterStats[monster11][0] = 100;
		monsterStats[monster11][1] = 14;
		monsterStats[monster11][2] = 6;
		monsterStats[monster11][3] = 16;
		monsterStats[monster11][4] = 20;
		monsterStats[monster11][5] = 8;
		monsterStats[monster11][6] = 500;
		monsterStats[monster11][7] = 9;
		monsterStats[monster11][8] = 800;
		monsterStats[monster11][9] = 4;
		monsterStats[monster11][10] = 60;
		monsterStats[monster11][11] = 4;
		int monster12 = 12;
		monsterStats[monster12][0] = 150;
		monsterStats[monster12][1] = 16;
		monsterStats[monster12][2] = 8;
		monsterStats[monster12][3] = 12;
		monsterStats[monster12][4] = 20;
		monsterStats[monster12][5] = 6;
		monsterStats[monster12][6] = 500;
		monsterStats[monster12][7] = 9;
		monsterStats[monster12][8] = 800;
		monsterStats[monster12][9] = 4;
		monsterStats[monster12][10] = 60;
		monsterStats[monster12][11] = 4;
		int monster13 = 13;
		monsterStats[monster13][0] = 35;
		monsterStats[monster13][1] = 14;
		monsterStats[monster13][2] = 7;
		monsterStats[monster13][3] = 14;
		monsterStats[monster13][4] = 6;
		monsterStats[monster13][5] = 6;
		monsterStats[monster13][6] = 25;
		monsterStats[monster13][7] = 4;
		monsterStats[monster13][8] = 250;
		monsterStats[monster13][9] = 4;
		monsterStats[monster13][10] = 65;
		monsterStats[monster13][11] = 5;
		int monster14 = 14;
		monsterStats[monster14][0] = 45;
		monsterStats[monster14][1] = 16;
		monsterStats[monster14][2] = 9;
		monsterStats[monster14][3] = 14;
		monsterStats[monster14][4] = 7;
		monsterStats[monster14][5] = 1;
		monsterStats[monster14][6] = 250;
		monsterStats[monster14][7] = 5;
		monsterStats[monster14][8] = 250;
		monsterStats[monster14][9] = 5;
		monsterStats[monster14][10] = 65;
		monsterStats[monster14][11] = 3;
		int monster15 = 15;
		monsterStats[monster15][0] = 35;
		monsterStats[monster15][1] = 18;
		monsterStats[monster15][2] = 6;
		monsterStats[monster15][3] = 18;
		monsterStats[monster15][4] = 8;
		monsterStats[monster15][7] = 2;
		monsterStats[monster15][8] = 250;
		monsterStats[monster15][5] = 4;
		monsterStats[monster15][6] = 350;
		monsterStats[monster15][9] = 5;
		monsterStats[monster15][10] = 65;
		monsterStats[monster15][11] = 4;
		int monster16 = 16;
		monsterStats[monster16][0] = 66;
		monsterStats[monster16][1] = 21;
		monsterStats[monster16][2] = 11;
		monsterStats[monster16][3] = 19;
		monsterStats[monster16][4] = 9;
		monsterStats[monster16][5] = 2;
		monsterStats[monster16][6] = 250;
		monsterStats[monster16][7] = 7;
		monsterStats[monster16][8] = 25;
		monsterStats[monster16][9] = 5;
		monsterStats[monster16][10] = 65;
		monsterStats[monster16][11] = 5;
		int monster17 = 17;
		monsterStats[monster17][0] = 150;
		monsterStats[monster17][1] = 19;
		monsterStats[monster17][2] = 8;
		monsterStats[monster17][3] = 12;
		monsterStats[monster17][4] = 20;
		monsterStats[monster17][5] = 6;
		monsterStats[monster17][6] = 500;
		monsterStats[monster17][7] = 9;
		monsterStats[monster17][8] = 800;
		monsterStats[monster17][9] = 5;
		monsterStats[monster17][10] = 70;
		monsterStats[monster17][11] = 3;
		int monster18 = 18;
		monsterStats[monster18][0] = 200;
		monsterStats[monster18][1] = 25;
		monsterStats[monster18][2] = 10;
		monsterStats[monster18][3] = 21;
		monsterStats[monster18][4] = 30;
		monsterStats[monster18][5] = 3;
		monsterStats[monster18][6] = 250;
		monsterStats[monster18][7] = 4;
		monsterStats[monster18][8] = 250;
		monsterStats[monster18][9] = 6;
		monsterStats[monster18][10] = 100;
		monsterStats[monster18][11] = 4;
		int monster19 = 19;
		monsterStats[monster19][0] = 250;
		monsterStats[monster19][1] = 26;
		monsterStats[monster19][2] = 10;
		monsterStats[monster19][3] = 21;
		monsterStats[monster19][4] = 11;
		monsterStats[monster19][5] = 6;
		monsterStats[monster19][6] = 150;
		monsterStats[monster19][7] = 7;
		monsterStats[monster19][8] = 150;
		monsterStats[monster19][9] = 6;
		monsterStats[monster19][10] = 100;
		monsterStats[monster19][11] = 5;
		int monster20 = 20;
		monsterStats[monster20][0] = 300;
		monsterStats[monster20][1] = 26;
		monsterStats[monster20][2] = 11;
		monsterStats[monster20][3] = 22;
		monsterStats[monster20][4] = 11;
		monsterStats[monster20][5] = 6;
		monsterStats[monster20][6] = 150;
		monsterStats[monster20][7] = 7;
		monsterStats[monster20][8] = 150;
		monsterStats[monster20][9] = 6;
		monsterStats[monster20][10] = 100;
		monsterStats[monster20][11] = 5;
		int monster21 = 21;
		monsterStats[monster21][0] = 350;
		monsterStats[monster21][1] = 27;
		monsterStats[monster21][2] = 11;
		monsterStats[monster21][3] = 22;
		monsterStats[monster21][4] = 11;
		monsterStats[monster21][5] = 7;
		monsterStats[monster21][6] = 150;
		monsterStats[monster21][7] = 8;
		monsterStats[monster21][8] = 150;
		monsterStats[monster21][9] = 6;
		monsterStats[monster21][10] = 100;
		monsterStats[monster21][11] = 5;
		int monster22 = 22;
		monsterStats[monster22][0] = 400;
		monsterStats[monster22][1] = 27;
		monsterStats[monster22][2] = 12;
		monsterStats[monster22][3] = 22;
		monsterStats[monster22][4] = 11;
		monsterStats[monster22][5] = 8;
		monsterStats[monster22][6] = 150;
		monsterStats[monster22][7] = 9;
		monsterStats[monster22][8] = 150;
		monsterStats[monster22][9] = 6;
		monsterStats[monster22][10] = 100;
		monsterStats[monster22][11] = 5;
		int monster23 = 23;
		monsterStats[monster23][0] = 450;
		monsterStats[monster23][1] = 28;
		monsterStats[monster23][2] = 12;
		monsterStats[monster23][3] = 22;
		monsterStats[monster23][4] = 11;
		monsterStats[monster23][5] = 6;
		monsterStats[monster23][6] = 150;
		monsterStats[monster23][7] = 7;
		monsterStats[monster23][8] = 150;
		monsterStats[monster23][9] = 6;
		monsterStats[monster23][10] = 100;
		monsterStats[monster23][11] = 5;
		int monster24 = 24;
		monsterStats[monster24][0] = 1001;
		monsterStats[monster24][1] = 29;
		monsterStats[monster24][2] = 13;
		monsterStats[monster24][3] = 25;
		monsterStats[monster24][4] = 11;
		monsterStats[monster24][5] = 6;
		monsterStats[monster24][6] = 150;
		monsterStats[monster24][7] = 7;
		monsterStats[monster24][8] = 150;
		monsterStats[monster24][9] = 6;
		monsterStats[monster24][10] = 100;
		monsterStats[monster24][11] = 5;
		int monster25 = 25;
		monsterStats[monster25][0] = 150;
		monsterStats[monster25][1] = 19;
		monsterStats[monster25][2] = 8;
		monsterStats[monster25][3] = 12;
		monsterStats[monster25][4] = 20;
		monsterStats[monster25][5] = 6;
		monsterStats[monster25][6] = 500;
		monsterStats[monster25][7] = 9;
		monsterStats[monster25][8] = 800;
		monsterStats[monster25][9] = 5;
		monsterStats[monster25][10] = 70;
		monsterStats[monster25][11] = 3;
		// each level needs 20% more experience than the previous step
		expTable[0] = 16;
		val = expTable[0];
		idx = 1;
		// Trace: the step starts at 16 and grows by a fifth with integer division, so step 19
		// gives expTable[1] = 35, and step 22 gives expTable[2] = 57.
		while (idx < 50) {
			val += val * 2 / 10;
			expTable[idx] = expTable[idx - 1] + val;
			idx++;
		}
	}

	/**
	 * Resets everything a new game needs: hero stats and experience, play time, all item counts
	 * and all flags. Called after the story text, and before the first map is entered.
	 */
	void initGameState() {
		int id1 = 0;
		// Hero 0: column 0 = 1 puts the hero in the party at level 1, with stats laid out as in
		// the heroStats field.
		heroStats[id1][0] = 1;
		heroStats[id1][1] = 1;
		heroStats[id1][2] = 10;
		heroStats[id1][3] = 1;
		heroStats[id1][4] = 10;
		heroStats[id1][5] = 1;
		heroStats[id1][6] = 30;
		heroStats[id1][7] = 30;
		heroStats[id1][8] = 20;
		heroStats[id1][9] = 10;
		heroStats[id1][10] = 6;
		heroStats[id1][11] = 2;
		heroStats[id1][12] = 12;
		heroStats[id1][13] = 10;
		heroStats[id1][14] = 6;
		heroStats[id1][15] = 3;
		heroStats[id1][16] = 0;
		heroStats[id1][17] = 0;
		heroStats[id1][18] = 0;
		heroStats[id1][19] = 0;
		heroStats[id1][20] = 0;
		heroStats[id1][21] = 0;
		heroStats[id1][22] = 0;
		heroStats[id1][23] = 0;
		heroStats[id1][24] = 0;
		heroStats[id1][25] = 0;
		heroStats[id1][26] = 6;
		heroStats[id1][27] = 10;
		heroStats[id1][28] = 18;
		heroStats[id1][29] = 25;
		heroStats[id1][30] = 40;
		heroStats[id1][31] = 60;
		int id2 = 1;
		heroStats[id2][0] = 1;
		heroStats[id2][1] = 1;
		heroStats[id2][2] = 8;
		heroStats[id2][3] = 6;
		heroStats[id2][4] = 8;
		heroStats[id2][5] = 6;
		heroStats[id2][6] = 20;
		heroStats[id2][7] = 10;
		heroStats[id2][8] = 40;
		heroStats[id2][9] = 30;
		heroStats[id2][10] = 4;
		heroStats[id2][11] = 3;
		heroStats[id2][12] = 6;
		heroStats[id2][13] = 7;
		heroStats[id2][14] = 12;
		heroStats[id2][15] = 12;
		heroStats[id2][16] = 0;
		heroStats[id2][17] = 0;
		heroStats[id2][18] = 0;
		heroStats[id2][19] = 0;
		heroStats[id2][20] = 0;
		heroStats[id2][21] = 0;
		heroStats[id2][22] = 0;
		heroStats[id2][23] = 0;
		heroStats[id2][24] = 0;
		heroStats[id2][25] = 0;
		heroStats[id2][26] = 6;
		heroStats[id2][27] = 10;
		heroStats[id2][28] = 18;
		heroStats[id2][29] = 25;
		heroStats[id2][30] = 40;
		heroStats[id2][31] = 60;
		int id3 = 2;
		// Hero 2 starts out of the party, so turn order, target picking and menu navigation all
		// skip it until something sets column 0.
		heroStats[id3][0] = 0;
		heroStats[id3][1] = 1;
		heroStats[id3][2] = 9;
		heroStats[id3][3] = 5;
		heroStats[id3][4] = 9;
		heroStats[id3][5] = 5;
		heroStats[id3][6] = 20;
		heroStats[id3][7] = 20;
		heroStats[id3][8] = 20;
		heroStats[id3][9] = 20;
		heroStats[id3][10] = 2;
		heroStats[id3][11] = 2;
		heroStats[id3][12] = 6;
		heroStats[id3][13] = 7;
		heroStats[id3][14] = 10;
		heroStats[id3][15] = 12;
		heroStats[id3][16] = 0;
		heroStats[id3][17] = 0;
		heroStats[id3][18] = 0;
		heroStats[id3][19] = 0;
		heroStats[id3][20] = 0;
		heroStats[id3][21] = 0;
		heroStats[id3][22] = 0;
		heroStats[id3][23] = 0;
		heroStats[id3][24] = 0;
		heroStats[id3][25] = 0;
		heroStats[id3][26] = 6;
		heroStats[id3][27] = 10;
		heroStats[id3][28] = 18;
		heroStats[id3][29] = 25;
		heroStats[id3][30] = 40;
		heroStats[id3][31] = 60;
		heroExp[0] = 0;
		heroExp[1] = 0;
		heroExp[2] = 0;
		playTimeBase = 0L;
		// The play clock starts now with nothing carried in; loadGame later replaces both values.
		playStartTime = System.currentTimeMillis();
		idx = 0;
		while (idx < itemStats.length) {
			itemStats[idx][0] = 0;
			idx++;
		}
		idx = 0;
		while (idx < 200) {
			flags[idx] = 0;
			idx++;
		}
		// Selects roleImages[1] as the hero sprite at the start of a game.
		flags[189] = 1;
		// One unequip entry keeps id 46 listed in the inventory, which is the only way to open the
		// slot list in paintItemUse.
		itemStats[46][0] = 1;
		// Starting stock: 15 of consumable 0 and 5 of id 5, the revival item useItem handles.
		itemStats[0][0] = 15;
		itemStats[5][0] = 5;
	}

	/**
	 * Sets fixed screen geometry and the hero start cell, then starts the game thread. Everything
	 * else, including the tables, is set up on that thread.
	 */
	public GameScreen() {
		instance = this;
		running = true;
		keyCode = 8888;
		mapWidth = 0;
		mapHeight = 0;
		mapIndex = -1;
		heroCol = 3;
		heroRow = 3;
		moveOffsetX = 0;
		moveOffsetY = 0;
		moveState = 1;
		moveStep = 0;
		// Screen size is fixed rather than read from the device, and all layout numbers in the
		// painters assume 176 by 208.
		screenHeight = 208;
		screenWidth = 176;
		viewRows = (screenHeight / 8) - 8;
		viewCols = screenWidth / 16;
		sightX = 5;
		sightY = 12;
		// The canvas itself is the Runnable, so run drives the game loop.
		new Thread(this).start();
	}

	/**
	 * Every frame goes through paintScene, so the pause screen, the screen painters and the
	 * message box are drawn in one place.
	 */
	protected void paint(Graphics graphics) {
		paintScene(graphics);
	}

	/**
	 * Game loop: builds the tables, then repaints and waits for the paint to finish, sleeping so
	 * that frames start about 139 ms apart. An exception in a frame is printed and the loop goes
	 * on.
	 */
	public void run() {
		initData();
		mode = MODE_INTRO;
		subState = 0;
		while (running) {
			try {
				repaint();
				serviceRepaints();
				// Example: if the last frame began 150 ms ago the result is negative, so the
				// thread still sleeps 20 ms to yield; if it began 100 ms ago it sleeps 39 ms.
				sleepMs = 139L - (System.currentTimeMillis() - lastFrameTime);
				if (sleepMs <= 0L)
					sleepMs = 20L;
				Thread.sleep(sleepMs);
				lastFrameTime = System.currentTimeMillis();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Reached only after running is cleared by the exit entry of the main menu.
		if (GameMidlet.midlet != null)
			GameMidlet.midlet.destroyApp(true);

	}

	/**
	 * Draws one frame. It shows the pause screen if paused, otherwise it runs the painter for the
	 * mode, then any active event, then the message box on top.
	 */
	private void paintScene(Graphics graphics) {
		setDefaultFont(graphics);
		// paused screen after hideNotify, '*' resumes
		if (mode == 99) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(16777215);
			graphics.drawString("\u6309*\u8fd4\u56de\u6e38\u620f", screenWidth >> 1, screenHeight / 2 - 20, 17);
			if (keyCode == KEY_STAR) {
				mode = savedMode;
				subState = savedSub;
				keyCode = 8888;
			}
			return;
		}
		// While a message is shown the key is taken away, so the screen painter below sees no key
		// and cannot act behind the box.
		if (messagePending) {
			pendingKeyCode = keyCode;
			keyCode = 8888;
		}
		switch (mode) {
			case MODE_INTRO:
				paintIntro(graphics);
				break;
			case MODE_MENU:
				paintMainMenu(graphics);
				break;
			case MODE_MAP:
				paintMap(graphics);
				break;
			case MODE_BATTLE:
				paintBattle(graphics);
				break;
			default:
				break;
		}
		// The active event draws over the screen and may change mode or flags; it runs after the
		// painter so its drawing stays on top.
		if (eventActive) {
			mapEvents[activeEvent].update(this, graphics);
		}
		if (messagePending) {
			// Hands the saved key back only to the message handler, which then advances or rewinds
			// pages.
			if (pendingKeyCode != 8888) {
				keyCode = pendingKeyCode;
			}
			handleMessageKeys();
			drawMessage(graphics);
			pendingKeyCode = 8888;
		}
	}

	/**
	 * Intro sequence driven by subState: two logos, a loading notice, image loading, then the
	 * title screen, which any key leaves for the main menu.
	 */
	private void paintIntro(Graphics graphics) {
		switch (subState) {
			case 0:
				try {
					// Loads the logo only on the first frame of the stage and records the start
					// time for the 1.5 second timer.
					if (introStep == 0) {
						splashImage = Image.createImage("/logo1.png");
						introStart = System.currentTimeMillis();
						introStep = 1;
					}
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.setColor(16777215);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					graphics.drawImage(splashImage, screenWidth - splashImage.getWidth() >> 1,
							screenHeight - splashImage.getHeight() >> 1, 20);
					// Stays on this logo until 1500 ms have passed or any key arrives, whichever
					// comes first.
					if (1500L - (System.currentTimeMillis() - introStart) > 0L && keyCode == 8888) {
						break;
					}
					subState++;
					introStep = 0;
					keyCode = 8888;
					break;
				} catch (Exception e) {
					break;
				}
			case 1:
				try {
					if (introStep == 0) {
						splashImage = Image.createImage("/logo2.png");
						introStart = System.currentTimeMillis();
						introStep = 1;
					}
					graphics.setColor(16777215);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					graphics.drawImage(splashImage, screenWidth - splashImage.getWidth() >> 1,
							screenHeight - splashImage.getHeight() >> 1, 20);
					if (1300L - (System.currentTimeMillis() - introStart) > 0L && keyCode == 8888) {
						break;
					}
					subState++;
					introStep = 0;
					keyCode = 8888;
					break;
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			// subState moves on before the notice is drawn, so the loading text reaches the screen
			// on this frame and the slow load in stage 3 happens on the next frame.
			case 2:
				subState++;
				try {
					splashImage = null;
					System.gc();
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.setColor(0);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					graphics.setColor(16777215);
					graphics.drawString("\u6b63\u5728\u8f7d\u5165", screenWidth >> 1, (screenHeight >> 1) - 10, 1 | 0x10);
					break;
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			case 3:
				subState++;
				try {
					loadImages();
					introStep = 0;
					keyCode = 8888;
					// After loading, the intro goes straight to the static title of stage 6.
					subState = 6;
					break;
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			// Slides two halves of the name image in from opposite sides, 21 pixels per frame for
			// nine frames, then waits for a key.
			case 4:
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.drawImage(bgImage, 0, 0, 20);
				if (introStep < 9) {
					graphics.setClip(0, 105, screenWidth, 35);
					graphics.drawImage(nameImage, screenWidth - 7 - 21 * introStep, 105, 20);
					graphics.setClip(0, 140, screenWidth, 35);
					graphics.drawImage(nameImage, -162 + 21 * introStep, 105, 20);
					introStep++;
					keyCode = 8888;
					break;
				}
				graphics.drawImage(nameImage, screenWidth >> 1, 105, 17);
				if (keyCode != 8888) {
					introStep = 0;
					subState++;
				}
				break;
			// Slides the name halves apart and, from frame 7, slides the five menu strips in 16
			// pixels per frame, then hands over to the main menu at frame 21.
			case 5:
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.drawImage(bgImage, 0, 0, 20);
				if (introStep < 9) {
					graphics.setClip(0, 105, screenWidth, 35);
					graphics.drawImage(nameImage, 3 + 21 * introStep, 105, 20);
					graphics.setClip(0, 140, screenWidth, 35);
					graphics.drawImage(nameImage, 3 - 21 * introStep, 105, 20);
				}
				if (introStep > 6) {
					tmp = 0;
					while (tmp < 5) {
						drawFrame(graphics, 1, screenWidth - ((introStep < 19 ? introStep : 18) - 7) * 16,
								38 + tmp * 31);
						graphics.setClip(0, 0, screenWidth, screenHeight);
						graphics.setColor(14801087);
						if (introStep < 19) {
							graphics.drawString(mainMenuItems[tmp], 62 + screenWidth - (introStep - 7) * 16,
									44 + tmp * 31, 20);
						} else {
							graphics.drawString(mainMenuItems[tmp], 62 - (introStep - 18) * 30, 44 + tmp * 31, 20);
						}
						tmp++;
					}
				}
				introStep++;
				if (introStep >= 21) {
					mode = MODE_MENU;
					subState = 0;
					menuSel = 0;
					keyCode = 8888;
				}
				break;
			// Title screen: logo and panel over the menu background; any key enters the main menu
			// with the first entry selected.
			case 6:
				drawMenuBackground(graphics);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.drawImage(nameImage, 12, 30, 20);
				graphics.drawImage(panelImage, 26, 74, 20);
				if (keyCode != 8888) {
					mode = MODE_MENU;
					subState = 0;
					menuSel = 0;
					keyCode = 8888;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Fills the screen from the short bgImage: it draws the image once, then repeats the 29-pixel
	 * band that starts 39 pixels into it four times down the screen, and closes with the band that
	 * follows it.
	 */
	void drawMenuBackground(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		// Blacks out the bottom ten rows before the bands are drawn.
		graphics.fillRect(0, screenHeight - 10, screenHeight, 10);
		graphics.drawImage(bgImage, 0, 4, 20);
		idx = 1;
		while (idx < 5) {
			drawClipped(graphics, bgImage, 0, 39 + idx * 29 + 4, screenWidth, 29, 0, 39 + idx * 29 - 39 + 4);
			idx++;
		}
		drawClipped(graphics, bgImage, 0, screenHeight - 35 + 4, screenWidth, 29, 0, screenHeight - 35 - 68 + 4);
	}

	/**
	 * Main menu. Stage 0 draws the five entries and handles keys; stages 1 to 6 run the chosen
	 * entry.
	 */
	private void paintMainMenu(Graphics graphics) {
		switch (subState) {
			case 0:
				{
					drawMenuBackground(graphics);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.drawImage(nameImage, 12, 30, 20);
					int textX = 56;
					int topY = 82;
					tmp = 0;
					while (tmp < 5) {
						graphics.setClip(0, 0, screenWidth, screenHeight);
						graphics.setColor(5915426);
						if (menuSel == tmp) {
							graphics.setColor(9202756);
						}
						graphics.fillRoundRect(10, topY + tmp * 20 - 1, 154, 18, 8, 8);
						graphics.setColor(15197395);
						graphics.drawString(mainMenuItems[tmp], textX, topY + tmp * 20, 20);
						tmp++;
					}
					switch (keyCode) {
						case KEY_SOFT_LEFT:
						case KEY_FIVE:
							// The selection picks the stage: entry 0 leads to 1 and on to the
							// story at 6, entry 1 to loading, 2 to help, 3 to about and 4 to exit.
							subState = menuSel + 1;
							keyCode = 8888;
							return;
						case KEY_DOWN:
							if (menuSel < 4) {
								menuSel++;
							} else {
								menuSel = 0;
							}
							keyCode = 8888;
							return;
						case KEY_UP:
							if (menuSel > 0) {
								menuSel--;
							} else {
								menuSel = 4;
							}
							keyCode = 8888;
							return;
						default:
							return;
					}
				}
			case 1:
				subState = 6;
				break;
			case 2:
				// loadGame returns 0 only when no save exists (it shows a message then), so the
				// menu comes back. On success enterMap has already switched to the map.
				if (loadGame() == 0) {
					subState = 0;
				}
				break;
			case 3:
				if (showScrollText(graphics, helpText, "\u6e38\u620f\u5e2e\u52a9") != 0) {
					subState = 0;
				}
				break;
			case 4:
				if (showScrollText(graphics, aboutText, "\u5173\u4e8e\u6e38\u620f") != 0) {
					subState = 0;
				}
				break;
			case 5:
				running = false;
				break;
			case 6:
				// When the story closes, a fresh game starts at cell 22, 18 of map 1; mapIndex -1
				// makes enterMap load the map even if map 1 is still in memory.
				if (showScrollText(graphics, storyText, "\u9b54\u6cd5\u53cc\u5b50\u661f") != 0) {
					initGameState();
					heroCol = 22;
					heroRow = 18;
					mapIndex = -1;
					mapTileset = -1;
					loadStage = 0;
					enterMap(1);
					menuCounter = 0;
					heroDir = 1;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Draws title background and text that rises two pixels per frame inside a clipped window. It
	 * returns 1 and resets its scroll state when the right soft key closes it, and 0 on every
	 * other frame.
	 */
	byte showScrollText(Graphics graphics, String text, String title) {
		int maxLines = 1000;
		int baseY = 170;
		int textX = 32;
		int textY = baseY - textScroll;
		drawMenuBackground(graphics);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawImage(nameImage, 12, 30, 20);
		int lines = 0;
		int column = 0;
		int pos;
		// With textRevealed at 0 the loop stops at once, so the whole text is drawn from its start
		// and moves only by textScroll.
		for (pos = 0; pos < text.length() && lines / maxLines < textRevealed; pos++) {
			if (text.charAt(pos) == '&') {
				column = 0;
			}
			if (++column >= 7 || text.charAt(pos) == '\n') {
				lines++;
				column = 0;
			}
		}
		if (pos < text.length()) {
			graphics.setColor(5915426);
			graphics.setClip(0, 80, screenWidth, 95);
			// maxLines of 1000 lets drawWrappedText lay out the whole text; the clip to rows 80 to
			// 174 shows only the part that has scrolled into the window.
			drawWrappedText(graphics, text, textX, textY, pos, maxLines, 7);
		}
		// Automatic scroll; confirm or down adds 10 more, and up pulls the text back 40 pixels.
		textScroll += 2;
		// The arrow icon alternates between two heights, because textScroll steps by 2 and is a
		// multiple of 4 every other frame.
		drawIcon(graphics, 154, 189 - (textScroll % 4 == 0 ? 0 : 2), 6);
		switch (keyCode) {
			case KEY_SOFT_RIGHT:
				keyCode = 8888;
				textRevealed = 0;
				textScroll = 0;
				return 1;
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
			case KEY_DOWN:
			case KEY_FIVE:
				textScroll += 10;
				break;
			case KEY_UP:
				textScroll -= 40;
				break;
			default:
				break;
		}
		keyCode = 8888;
		return 0;
	}

	/**
	 * Icons are 16 by 16 cells, eight per row. For icon 13 the sheet is drawn at x - 80 and y -
	 * 16, so column 5 of row 1 shows through the clip.
	 */
	void drawIcon(Graphics graphics, int x, int y, int icon) {
		graphics.setClip(x, y, 16, 16);
		graphics.drawImage(iconSheet, x - icon % 8 * 16, y - icon / 8 * 16, 20);
	}

	/**
	 * Map screen. Stage 0 walks, 1 is the game menu, 2 the system menu, 3 shows the loading
	 * notice, 4 loads the map and opens the curtain, and 5 is help opened from the system menu.
	 */
	private void paintMap(Graphics graphics) {
		switch (subState) {
			case 0:
				// Walking and menu keys wait while a message or event is running; the map is still
				// drawn under them.
				if (!messagePending && !eventActive) {
					updateMovement();
					// Menus open only between steps, so a step in progress always completes first.
					if (moveState == 1) {
						switch (keyCode) {
							case KEY_SOFT_RIGHT:
								subState = 1;
								screenPage = 0;
								keyCode = 8888;
								selIndex = 0;
								break;
							case KEY_SOFT_LEFT:
								subState = 2;
								screenPage = 0;
								keyCode = 8888;
								break;
							case KEY_HASH:
								// '#' swaps between the two hero sprite sheets by flipping flag
								// 189 between 0 and 1.
								flags[189] = (byte) (1 - flags[189]);
								keyCode = 8888;
								break;
							default:
								break;
						}
					}
				}
				drawMapView(graphics);
				drawFrame(graphics, 0, 0, 0);
				break;
			case 1:
				paintGameMenu(graphics);
				break;
			case 2:
				drawMenuBackground(graphics);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				paintSystemMenu(graphics);
				drawCenteredText(graphics, "\u7cfb\u7edf\u83dc\u5355", screenWidth >> 1, 13);
				break;
			case 3:
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.setColor(16777215);
				graphics.drawString("\u8bfb\u5165\u5730\u56fe\u4e2d", screenWidth >> 1, 85, 17);
				subState = 4;
				transitionStep = 0;
				break;
			case 4:
				// enterMap's second stage runs on the first curtain frame, after stage 3 has
				// already put the loading notice on screen.
				if (transitionStep == 0) {
					enterMap(mapIndex);
				}
				drawMapView(graphics);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(0);
				// Two black halves slide apart by screenWidth / 20, 8 pixels per frame, uncovering
				// the new map over ten frames.
				graphics.fillRect(0 - screenWidth / 20 * transitionStep, 0, screenWidth >> 1, screenHeight);
				graphics.fillRect((screenWidth >> 1) + screenWidth / 20 * transitionStep, 0, screenWidth >> 1,
						screenHeight);
				transitionStep++;
				// When the curtain has opened, each event with a condition keyed 188 whose
				// conditions hold is run at once.
				if (transitionStep >= 10) {
					subState = 0;
					idx = 0;
					while (idx < eventCount) {
						if (mapEvents[idx] != null) {
							sub = 0;
							while (sub < mapEvents[idx].conditions.length) {
								if (mapEvents[idx].conditions[sub][0] == 188 && mapEvents[idx].checkConditions(this)) {
									activeEvent = (byte) idx;
									mapEvents[activeEvent].update(this, null);
								}
								sub++;
							}
						}
						idx++;
					}
				}
				drawFrame(graphics, 0, 0, 0);
				break;
			case 5:
				if (showScrollText(graphics, helpText, "\u6e38\u620f\u5e2e\u52a9") != 0) {
					subState = 2;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * System menu over the map: entries are resume, save, load, help and return to main menu. Left
	 * soft key or 5 runs the entry, and right soft key resumes.
	 */
	void paintSystemMenu(Graphics graphics) {
		drawFrame(graphics, 0, 0, 0);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int textX = 56;
		int topY = 65;
		tmp = 0;
		while (tmp < 5) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(5915426);
			if (systemSel == tmp) {
				graphics.setColor(9202756);
			}
			graphics.fillRoundRect(10, topY + tmp * 20 - 1, 154, 18, 8, 8);
			graphics.setColor(15197395);
			graphics.drawString(systemMenuItems[tmp], textX, topY + tmp * 20, 20);
			tmp++;
		}
		switch (keyCode) {
			case KEY_SOFT_RIGHT:
				subState = 0;
				break;
			case KEY_SOFT_LEFT:
			case KEY_FIVE:
				switch (systemSel) {
					case 0:
						subState = 0;
						break;
					case 1:
						// saveGame shows its own result message and the menu stays open.
						saveGame();
						break;
					case 2:
						{
							// On success loadGame calls enterMap, which switches subState to the
							// loading stage.
							loadGame();
							break;
						}
					case 3:
						subState = 5;
						break;
					case 4:
						// Drops the map data first, so a later game has to load its map again.
						unloadMap();
						mode = MODE_MENU;
						subState = 0;
						break;
					default:
						break;
				}
				break;
			case KEY_DOWN:
				systemSel = (byte) ((systemSel + 1) % 5);
				break;
			case KEY_UP:
				systemSel = systemSel == 0 ? (byte) 4 : (byte) (systemSel - 1);
				break;
			default:
				break;
		}
		keyCode = 8888;
	}

	/**
	 * Sets up the visible cell range and draws tiles, then the hero and the objects above the
	 * hero, shifted down 35 pixels below the top frame.
	 */
	void drawMapView(Graphics graphics) {
		// Drawing starts one cell left of and above the view, minus the step offset, so the whole
		// map slides under a walking hero.
		drawX = (short) (-moveOffsetX - 16);
		drawY = (short) (-moveOffsetY - 8);
		startX = drawX;
		startY = drawY;
		viewMinCol = (short) scrollX;
		viewMinRow = (short) scrollY;
		// Two extra columns and rows cover the cells partly visible at the edges during a step.
		viewMaxCol = (short) (viewMinCol + viewCols + 2);
		viewMaxRow = (short) (viewMinRow + viewRows + 2);
		graphics.translate(0, 35);
		drawTiles(graphics);
		drawHero(graphics);
		graphics.translate(0, -35);
	}

	/**
	 * Dispatches the game menu to its page; each page changes screenPage itself to move between
	 * pages.
	 */
	void paintGameMenu(Graphics graphics) {
		switch (screenPage) {
			case 0:
				paintStatus(graphics);
				break;
			case 1:
				paintInventory(graphics);
				break;
			case 2:
				paintItemUse(graphics);
				break;
			default:
				break;
		}
	}

	/**
	 * Status page of the hero selectionIndex: portrait, level and experience bar, points, stats
	 * and equipped items. Left and right move between party members and on to the inventory.
	 */
	void paintStatus(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		drawFrame(graphics, 2, 0, 0);
		switch (selIndex) {
			case 0:
				drawClipped(graphics, panelImage, 8, 36, 60, 115, 8, 36);
				break;
			case 1:
				drawClipped(graphics, panelImage, 8, 36, 55, 115, -52, 36);
				break;
			default:
				break;
		}
		int iconY = 81;
		idx = 0;
		while (idx < 4) {
			drawIcon(graphics, 74, iconY + 19 * idx, slotIconIds[idx]);
			idx++;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// Bar progress within the current level. Example: level 2 with 25 experience gives 25 - 16
		// = 9 of the 35 - 16 = 19 points needed, so 9 * 50 / 19 = 23 pixels. From level 49 the bar
		// is simply full.
		if (heroStats[selIndex][1] > 1) {
			if (heroStats[selIndex][1] < 49) {
				val = heroExp[selIndex] - expTable[heroStats[selIndex][1] - 2];
				counter = expTable[heroStats[selIndex][1] - 1] - expTable[heroStats[selIndex][1] - 2];
			} else {
				val = 31;
				counter = 31;
			}
		} else {
			val = heroExp[selIndex];
			counter = expTable[0];
		}
		graphics.setColor(8937510);
		graphics.drawRoundRect(102, 16, 55, 7, 10, 10);
		graphics.drawRoundRect(104, 18, 51, 3, 10, 10);
		graphics.setColor(16774978);
		graphics.drawRoundRect(103, 17, 53, 5, 10, 10);
		graphics.setColor(5082624);
		graphics.fillRect(105, 19, 50, 2);
		graphics.setColor(9109248);
		// Fills the 50-pixel track in proportion to val / counter.
		graphics.fillRect(105, 19, val * 50 / counter, 2);
		drawLeftText(graphics, new StringBuffer().append(heroNames[selIndex]).append(" ").append(heroStats[selIndex][1])
				.append("\u7ea7").toString(), 20, 12);
		int statY = 38;
		drawLeftText(graphics, new StringBuffer().append("\u4f53\u529b  ").append(heroStats[selIndex][2]).append("/")
				.append(heroStats[selIndex][4]).toString(), 72, statY);
		drawLeftText(graphics, new StringBuffer().append("\u6cd5\u529b  ").append(heroStats[selIndex][3]).append("/")
				.append(heroStats[selIndex][5]).toString(), 72, statY + 20);
		int attrY = 160;
		// Stats are stored times ten, so they are divided by 10 for display.
		drawLeftText(graphics, new StringBuffer().append("\u653b\u51fb  ").append(heroStats[selIndex][6] / 10)
				.toString(), 16, attrY);
		drawLeftText(graphics, new StringBuffer().append("\u9632\u5fa1  ").append(heroStats[selIndex][7] / 10)
				.toString(), 91, attrY);
		drawLeftText(graphics, new StringBuffer().append("\u9b54\u6cd5  ").append(heroStats[selIndex][9] / 10)
				.toString(), 16, attrY + 20);
		drawLeftText(graphics, new StringBuffer().append("\u654f\u6377  ").append(heroStats[selIndex][8] / 10)
				.toString(), 91, attrY + 20);
		graphics.setColor(9202733);
		int slotY = 80;
		idx = 0;
		while (idx < 4) {
			// A slot value above 9 is an equipped item id; 0 means the slot is empty.
			graphics.drawString(heroStats[selIndex][20 + idx] > 9 ? itemNames[heroStats[selIndex][20 + idx]][0]
					: "\u6682\u65e0", 93, slotY + 19 * idx, 20);
			idx++;
		}
		switch (keyCode) {
			case KEY_SOFT_RIGHT:
				subState = 0;
				screenPage = 0;
				selIndex = 0;
				break;
			case KEY_RIGHT:
				// Right moves to the next present hero; past the last one it opens the inventory
				// page.
				switch (selIndex) {
					case 0:
						if (heroStats[1][0] == 0) {
							if (heroStats[2][0] == 0) {
								screenPage = 1;
								break;
							}
							selIndex = 2;
							break;
						}
						selIndex = 1;
						break;
					case 1:
						if (heroStats[2][0] == 0) {
							screenPage = 1;
							break;
						}
						selIndex = 2;
						break;
					case 2:
						screenPage = 1;
						break;
					default:
						break;
				}
				break;
			case KEY_LEFT:
				switch (selIndex) {
					case 0:
						screenPage = 1;
						break;
					case 1:
						selIndex = 0;
						break;
					case 2:
						selIndex = (short) (heroStats[1][0] > 0 ? 1 : 0);
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
		keyCode = 8888;
	}

	/**
	 * Adds (sign 1) or removes (sign -1) an equipped item's bonus: weapons 10 to 19 change attack,
	 * armor 20 to 29 defense, boots 30 to 39 agility. Example: id 16 with amount 12 adds 120 to
	 * column 6, shown as +12. Magic books change no stat here.
	 */
	void applyEquipBonus(byte hero, byte item, byte sign) {
		if (item >= 10 && item <= 19) {
			heroStats[hero][6] += itemStats[item][1] * sign * 10;
		}
		if (item >= 20 && item <= 29) {
			heroStats[hero][7] += itemStats[item][1] * sign * 10;
		}
		if (item >= 30 && item <= 39) {
			heroStats[hero][8] += itemStats[item][1] * sign * 10;
		}
	}

	/**
	 * Inventory page, shared by the map menu and battle. It lists up to four owned items from
	 * invScroll and handles selection, scrolling and leaving.
	 */
	void paintInventory(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		drawFrame(graphics, 3, 0, 0);
		drawCenteredText(graphics, "\u6301\u6709\u7269\u54c1", screenWidth >> 1, 40);
		if (mode != MODE_BATTLE) {
			drawIcon(graphics, 0, 12, 14);
			drawIcon(graphics, 160, 12, 15);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int textX = 35;
		short rowY = 62;
		idx = 0;
		while (idx < 4) {
			// val is the id of the (invScroll + idx)-th owned item; a negative value means the
			// list has ended.
			val = findOwnedItem(invScroll + idx, 0, 50);
			if (val < 0) {
				break;
			}
			if (idx == invSel) {
				graphics.setColor(14601870);
				graphics.fillRoundRect(12, rowY - 1, 153, 18, 10, 10);
				drawIcon(graphics, textX - 22 - 2 * blinkPhase, rowY, 6);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				blinkPhase = (byte) ((blinkPhase + 1) % 2);
				// The category name index is the id / 10, and ids above 45 go to the last
				// category.
				tmp = val / 10;
				if (val > 45) {
					tmp = 5;
				}
				if (tmp != 45) {
					drawCenteredText(graphics, itemTypeNames[tmp], screenWidth >> 1, 158);
				}
				drawCenteredText(graphics, itemNames[findOwnedItem(invScroll + invSel, 0, 50)][1], screenWidth >> 1, 178);
			}
			// Name color: equipment by (id % 10) / 3, for example id 16 gives 2 and id 23 gives 1;
			// magic books one color; consumables and the unequip entry another.
			if (val >= 10 && val != 46) {
				if (val < 40) {
					graphics.setColor(rarityColors[val % 10 / 3]);
				} else if (val < 46) {
					graphics.setColor(rarityColors[4]);
				} else {
					graphics.setColor(15195071);
				}
			} else {
				graphics.setColor(14798);
			}
			graphics.drawString(itemNames[val][0], textX, rowY, 20);
			// Counts are shown only for ids below 46; the unequip entry and special items have no
			// visible count.
			if (val < 46) {
				graphics.drawString(String.valueOf(itemStats[val][0]), textX + 120, rowY, 0x10 | 8);
			}
			idx++;
			rowY += 19;
		}
		switch (keyCode) {
			case KEY_SOFT_RIGHT:
				// Right soft key leaves to the walking map, or back to command choice when this
				// page was opened in battle.
				if (mode == MODE_MAP) {
					subState = 0;
					screenPage = 0;
					selIndex = 0;
				} else {
					subState = 1;
				}
				invScroll = 0;
				invSel = 0;
				break;
			case KEY_SOFT_LEFT:
			case KEY_FIVE:
				selItem = (byte) findOwnedItem(invScroll + invSel, 0, 50);
				// In battle only consumables can be picked, and ids above 46 are refused
				// everywhere, each with a message.
				if (mode == MODE_BATTLE && selItem >= 10 && selItem <= 46) {
					selItem = -1;
					showMessage("\u6218\u6597\u4e2d\u4e0d\u80fd\u66f4\u6539\u88c5\u5907", -1);
				}
				if (selItem > 46) {
					selItem = -1;
					showMessage("\u7279\u6b8a\u5b9d\u77f3\u4e0d\u80fd\u4f7f\u7528", -1);
				}
				if (selItem < 0) {
					keyCode = 8888;
					return;
				}
				screenPage = 2;
				selHero = 0;
				break;
			case KEY_RIGHT:
				if (mode == MODE_BATTLE) {
					break;
				}
				selIndex = 0;
				screenPage = 0;
				break;
			case KEY_LEFT:
				if (mode == MODE_BATTLE) {
					break;
				}
				if (heroStats[2][0] == 0) {
					if (heroStats[1][0] == 0) {
						selIndex = 0;
					} else {
						selIndex = 1;
					}
				} else {
					selIndex = 2;
				}
				screenPage = 0;
				break;
			case KEY_DOWN:
				// Down moves the highlight until row 3, then scrolls the window, but only while
				// another owned item exists.
				if (invSel < 3 && findOwnedItem(invScroll + invSel + 1, 0, 50) >= 0) {
					invSel++;
					break;
				}
				if (findOwnedItem(invScroll + invSel + 1, 0, 50) >= 0) {
					invScroll++;
				}
				break;
			case KEY_UP:
				if (invSel > 0) {
					invSel--;
					break;
				}
				if (findOwnedItem(invScroll - 1, 0, 50) >= 0) {
					invScroll--;
				}
				break;
			default:
				break;
		}
		keyCode = 8888;
	}

	/**
	 * Formats total play time as hours:minutes:seconds without zero padding. Example: 3725000 ms
	 * gives "1:2:5".
	 */
	String formatPlayTime() {
		elapsedMs = System.currentTimeMillis() - playStartTime + playTimeBase;
		String hours = new StringBuffer().append(elapsedMs / 3600000L).append(":").toString();
		elapsedMs %= 3600000L;
		return new StringBuffer().append(hours).append(elapsedMs / 60000L).append(":").append(elapsedMs % 60000L / 1000L)
				.toString();
	}

	/**
	 * Second page of item use: shows the chosen item and the hero it is aimed at, then uses,
	 * queues or equips it on confirm. Id 46 opens the slot list for unequipping.
	 */
	void paintItemUse(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		drawFrame(graphics, 3, 0, 0);
		if (selHero < 3 && selItem > 9 && selItem != 46) {
			// Slot of the same kind as the chosen item, 19 + id / 10; id 16 reads weapon column
			// 20.
			val = heroStats[selHero][19 + selItem / 10];
			if (val > 9) {
				drawCenteredText(graphics, new StringBuffer().append("\u5f53\u524d\u88c5\u5907 ").append(itemNames[val][0])
						.toString(), screenWidth >> 1, 158);
				// For a magic book the line shows its element and magic cost; for other equipment
				// it shows the effect text and element.
				if (val >= 40) {
					drawCenteredText(graphics, new StringBuffer().append(elementNames[itemStats[val][2] - 1])
							.append(" \u9700\u6cd5\u529b").append(itemStats[val][3]).toString(), screenWidth >> 1, 178);
				} else {
					drawCenteredText(graphics, new StringBuffer().append(itemNames[val][1]).append(" ")
							.append(elementNames[itemStats[val][2] - 1]).toString(), screenWidth >> 1, 178);
				}
			} else {
				drawCenteredText(graphics, "\u5f53\u524d\u65e0\u88c5\u5907", screenWidth >> 1, 158);
			}
		}
		graphics.setColor(15195071);
		if (selItem < 10) {
			drawCenteredText(graphics, "\u7269\u54c1 \u53ef\u4f7f\u7528", screenWidth >> 1, 170);
			graphics.setColor(15195071);
		}
		drawCenteredText(graphics, itemNames[selItem][0], screenWidth >> 1, 40);
		graphics.setColor(14601870);
		graphics.fillRoundRect(12, 61, 154, 17, 15, 15);
		graphics.fillRoundRect(12, 86, 154, 55, 15, 15);
		if (selItem > 9 && selItem != 46) {
			if (selItem >= 40) {
				drawCenteredText(graphics, new StringBuffer().append(elementNames[itemStats[selItem][2] - 1])
						.append(" \u9700\u6cd5\u529b").append(itemStats[selItem][3]).toString(), screenWidth >> 1, 62);
			} else {
				drawCenteredText(graphics, new StringBuffer().append(itemNames[selItem][1]).append(" ")
						.append(elementNames[itemStats[selItem][2] - 1]).toString(), screenWidth >> 1, 62);
			}
		}
		// Draws the portrait panel for heroes 0 and 1 when they are in the party.
		idx = 0;
		while (idx < 3) {
			if (heroStats[idx][0] > 0) {
				switch (idx) {
					case 0:
						drawClipped(graphics, panelImage, 27, 89, 55, 52, 27, 89);
						break;
					case 1:
						drawClipped(graphics, panelImage, 90, 89, 55, 52, 30, 89);
						break;
					default:
						break;
				}
			}
			idx++;
		}
		// The pointer sits over the selected hero, 48 pixels apart per hero.
		drawIcon(graphics, 51 + selHero * 48, 76 - blinkPhase * 2, 6);
		blinkPhase = (byte) ((blinkPhase + 1) % 2);
		// slot list shown when unequipping
		if (useMenuMode > 0) {
			tmp = 0;
			while (tmp < 4) {
				graphics.setColor(14801087);
				drawFrame(graphics, 1, 0, 38 + tmp * 31);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				if (useMenuMode - 1 == tmp) {
					graphics.setClip(8, 44 + tmp * 31, 14, 17);
					drawIcon(graphics, 8, 44 + tmp * 31, 9);
					idx = 27;
				} else {
					idx = 10;
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(0);
				if (heroStats[selHero][20 + tmp] > 0) {
					graphics.drawString(itemNames[heroStats[selHero][20 + tmp]][0], idx, 44 + tmp * 31, 20);
				} else {
					graphics.drawString("\u65e0", idx, 44 + tmp * 31, 20);
				}
				tmp++;
			}
		}
		switch (keyCode) {
			case KEY_SOFT_RIGHT:
				if (useMenuMode > 0) {
					useMenuMode = 0;
					break;
				}
				useMenuMode = 0;
				screenPage = 1;
				break;
			case KEY_SOFT_LEFT:
			case KEY_FIVE:
				// Consumables: a fallen hero can take only id 5 and a living hero can never take
				// it.
				if (selItem < 10) {
					if (heroStats[selHero][2] <= 0 && selItem != 5) {
						showMessage(new StringBuffer().append("\u4e0d\u80fd\u4f7f\u7528\uff01").append(heroNames[selHero])
								.append("\u5df2\u6b7b\u4ea1").toString(), -1);
						break;
					}
					if (heroStats[selHero][2] > 0 && selItem == 5) {
						showMessage(new StringBuffer().append("\u4e0d\u80fd\u4f7f\u7528\uff01").append(heroNames[selHero])
								.append("\u672a\u6b7b\u4ea1").toString(), -1);
						break;
					}
					// On the map the item acts at once and one is taken from the count; the list
					// goes back to the inventory page when the last one is used.
					if (mode == MODE_MAP) {
						useItem(selItem, (byte) selHero);
						itemStats[selItem][0]--;
						showMessage(new StringBuffer().append(heroNames[selHero]).append("\u4f7f\u7528\u4e86\u4e00\u4e2a")
								.append(itemNames[selItem][0]).toString(), -1);
						if (itemStats[selItem][0] <= 0) {
							invScroll = 0;
							invSel = 0;
							screenPage = 1;
						}
						break;
					}
					// In battle the item is only queued for this hero; setHeroAction takes one
					// from the count and moves command choice to the next hero.
					setHeroAction((byte) selIndex, selItem, (byte) selHero);
					if (itemStats[selItem][0] - 1 <= 0) {
						invScroll = 0;
						invSel = 0;
					}
					break;
				}
				if (selItem < 47) {
					// The unequip entry first opens the slot list instead of acting.
					if (useMenuMode == 0 && selItem == 46) {
						useMenuMode = 1;
						break;
					}
					String text = heroNames[selHero];
					// Equipping swaps the item into its own slot; unequipping clears the
					// highlighted slot and puts nothing in its place (tmp = -1).
					if (useMenuMode == 0) {
						val = heroStats[selHero][19 + selItem / 10];
						tmp = selItem;
					} else {
						val = heroStats[selHero][19 + useMenuMode];
						tmp = -1;
					}
					// The old item's bonus is removed and one copy goes back to the inventory.
					if (val >= 10) {
						applyEquipBonus((byte) selHero, (byte) val, (byte) -1);
						itemStats[val][0]++;
						text = new StringBuffer().append(text).append("\u5378\u4e0b").append(itemNames[val][0]).append("\n")
								.toString();
						heroStats[selHero][19 + val / 10] = 0;
					}
					// The new item's bonus is added and one copy leaves the inventory.
					if (tmp >= 10) {
						applyEquipBonus((byte) selHero, (byte) tmp, (byte) 1);
						itemStats[tmp][0]--;
						heroStats[selHero][19 + selItem / 10] = (short) tmp;
						text = new StringBuffer().append(text).append("\u88c5\u5907\u4e0a").append(itemNames[tmp][0])
								.toString();
					}
					// The text starts as the two-character hero name and grows only when a remove
					// or equip line is added, so a message shows only when something changed.
					if (text.length() > 4) {
						showMessage(text, -1);
						useMenuMode = 0;
						invScroll = 0;
						invSel = 0;
						screenPage = 1;
					}
				}
				break;
			case KEY_RIGHT:
				if (useMenuMode > 0) {
					break;
				}
				// Right skips heroes not in the party and stays put if no present hero follows.
				val = selHero + 1;
				while (val < 3 && heroStats[val][0] == 0) {
					val++;
				}
				if (val < 3) {
					selHero = val;
				}
				break;
			case KEY_LEFT:
				if (useMenuMode > 0) {
					break;
				}
				switch (selHero) {
					case 1:
						selHero = 0;
						break;
					case 2:
						selHero = heroStats[1][0] > 0 ? 1 : 0;
						break;
					case 3:
						if (heroStats[2][0] > 0) {
							selHero = 2;
							break;
						}
						selHero = heroStats[1][0] > 0 ? 1 : 0;
						break;
					default:
						break;
				}
				break;
			case KEY_DOWN:
				if (useMenuMode > 0 && useMenuMode < 4) {
					useMenuMode++;
				}
				break;
			case KEY_UP:
				if (useMenuMode > 1) {
					useMenuMode--;
				}
				break;
			default:
				break;
		}
		keyCode = 8888;
	}

	/**
	 * Lowers a value by a random amount below a tenth of it plus one. Example: 26 gives 26 - r
	 * with r from 0 to 2, so 24 to 26.
	 */
	int randomizeDamage(int value) {
		return value - Math.abs(random.nextInt()) % (value / 10 + 1);
	}

	/**
	 * Element codes are those in itemStats[..][2] and monsterStats[..][11]. Code 1 doubles
	 * against codes above 2. Code 3 doubles against 2. Codes 4 and 5 double against each other.
	 * Codes 3, 4 and 5 cut to a third against code 1 or their own code. Code 2 changes nothing.
	 * The integer division turns 1 or 2 into 0.
	 */
	int applyElement(int attackElement, int defenseElement, int value) {
		// Example: attack code 3 against defense code 2 turns 13 into 26, and code 5 against code
		// 1 turns 13 into 4.
		switch (attackElement) {
			case 1:
				if (defenseElement > 2) {
					value *= 2;
				}
				break;
			case 3:
				switch (defenseElement) {
					case 1:
					case 3:
						value /= 3;
						break;
					case 2:
						value *= 2;
						break;
					default:
						break;
				}
				break;
			case 4:
				switch (defenseElement) {
					case 1:
					case 4:
						value /= 3;
						break;
					case 5:
						value *= 2;
						break;
					default:
						break;
				}
				break;
			case 5:
				switch (defenseElement) {
					case 1:
					case 5:
						value /= 3;
						break;
					case 4:
						value *= 2;
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
		return value;
	}

	/**
	 * Applies a consumable to a hero: 0 to 2 heal hit points and 3 to 4 restore magic points, both
	 * capped at their maximums; 5 revives; 6 to 9 raise stats permanently.
	 */
	void useItem(byte item, byte hero) {
		if (item == 5) {
			if (mode == MODE_BATTLE) {
				// In battle the revival amount is the dmg paintActions rolled for the animation,
				// so the number shown matches what is set.
				heroStats[hero][2] = (short) dmg;
			} else {
				// On the map a revived hero gets 1 to half of their maximum; with a maximum of 30
				// that is 1 to 15.
				heroStats[hero][2] = (short) (Math.abs(random.nextInt()) % (heroStats[hero][4] / 2) + 1);
			}
		}
		if (item >= 0 && item <= 2) {
			heroStats[hero][2] += itemStats[item][1];
		}
		if (item >= 3 && item < 5) {
			heroStats[hero][3] += itemStats[item][1];
		}
		if (heroStats[hero][2] > heroStats[hero][4]) {
			heroStats[hero][2] = heroStats[hero][4];
		}
		if (heroStats[hero][3] > heroStats[hero][5]) {
			heroStats[hero][3] = heroStats[hero][5];
		}
		// Ids 6 to 9 match heroStats columns 6 to 9, so id 6 raises attack and id 9 magic, by the
		// amount times ten: +2 shown becomes +20 stored.
		if (item >= 6 && item < 10) {
			heroStats[hero][item] += itemStats[item][1] * 10;
		}
	}

	/**
	 * Returns the id of the index-th item with a positive count in from..to, or -1. Example:
	 * owning ids 0, 5 and 46, index 2 returns 46 and index 3 returns -1.
	 */
	int findOwnedItem(int index, int from, int to) {
		int found = 0;
		if (index < 0) {
			return -1;
		}
		sub = from;
		while (sub <= to) {
			if (found == index && itemStats[sub][0] > 0) {
				return sub;
			}
			if (itemStats[sub][0] > 0) {
				found++;
			}
			sub++;
		}
		return -1;
	}

	/**
	 * Counts item ids in from..to with a positive count; like findOwnedItem it moves the shared
	 * counter sub.
	 */
	int countOwnedItems(int from, int to) {
		int count = 0;
		sub = from;
		while (sub <= to) {
			if (itemStats[sub][0] > 0) {
				count++;
			}
			sub++;
		}
		return count;
	}

	/**
	 * Rectangle with small 2 by 2 squares marking its corners.
	 */
	void drawCornerRect(Graphics graphics, int x, int y, int width, int height) {
		graphics.drawRect(x, y, width, height);
		graphics.drawRect(x, y, 2, 2);
		graphics.drawRect(x + width - 2, y, 2, 2);
		graphics.drawRect(x, y + height - 2, 2, 2);
		graphics.drawRect(x + width - 2, y + height - 2, 2, 2);
	}

	// bit 1: view cannot scroll horizontally, bit 2: vertically
	void updateScrollBlock() {
		// For the two axes a step changes, a bit is set when the view already shows past the map
		// edge on the side it would move toward, or when the hero is on the other side of the
		// sightX or sightY margin. The hero sprite then walks toward the margin instead of the map
		// sliding.
		scrollBlock = 0;
		switch (heroDir) {
			case 1:
				if (viewMaxRow > mapHeight || scrollY < 0 && heroRow - scrollY < sightY) {
					scrollBlock |= 2;
				}
				if (scrollX >= 0 && heroCol - scrollX <= sightX + 1) {
					break;
				}
				scrollBlock |= 1;
				break;
			case 2:
				if (scrollY < 0 || heroRow - scrollY > sightY + 1) {
					scrollBlock |= 2;
				}
				if (scrollX < 0 && heroCol - scrollX < sightX + 1 || viewMaxCol > mapWidth) {
					scrollBlock |= 1;
				}
				break;
			case 3:
				if (scrollX < 0 && heroCol - scrollX < sightX + 1 || viewMaxCol > mapWidth) {
					scrollBlock |= 1;
				}
				if (viewMaxRow <= mapHeight && (scrollY >= 0 || heroRow - scrollY >= sightY)) {
					break;
				}
				scrollBlock |= 2;
				break;
			case 4:
				if (scrollX < 0 || heroCol - scrollX > sightX + 1) {
					scrollBlock |= 1;
				}
				if (scrollY >= 0 && heroRow - scrollY <= sightY + 1) {
					break;
				}
				scrollBlock |= 2;
				break;
			default:
				break;
		}
	}

	/**
	 * Draws ground tiles and ordinary objects for every cell in the view, one 16 by 8 clip per
	 * cell. Cells outside the map are black.
	 */
	void drawTiles(Graphics graphics) {
		updateScrollBlock();
		// On a held axis drawing starts at the fixed offset, without the step offset, so the map
		// stays put and drawHero moves the hero instead.
		if ((scrollBlock & 1) > 0) {
			startX = -16;
		}
		if ((scrollBlock & 2) > 0) {
			startY = -8;
		}
		drawX = startX;
		drawY = startY;
		cellRow = viewMinRow;
		while (cellRow < viewMaxRow) {
			cellCol = viewMinCol;
			while (cellCol < viewMaxCol) {
				graphics.setClip(drawX, drawY, 16, 8);
				if (cellCol >= 0 && cellRow >= 0 && cellCol < mapWidth && cellRow < mapHeight) {
					// Turns a tile index into sheet coordinates. Example: with 10 tiles per row,
					// tile 23 is row 2, column 3, so the sheet is drawn at x - 48 and y - 16.
					tileRowIdx = mapTiles[cellCol][cellRow] / tilesPerRow;
					subTileIdx = mapTiles[cellCol][cellRow] - tileRowIdx * tilesPerRow;
					if (mapTiles[cellCol][cellRow] >= 0) {
						graphics.drawImage(tileSheet, drawX - (subTileIdx << 4), drawY - (tileRowIdx << 3), 20);
					} else {
						graphics.setColor(0);
						graphics.fillRect(drawX, drawY, 16, 8);
					}
					// Objects with block value 2 are skipped here, because drawHero draws them
					// after the hero so that they cover it.
					if (mapObjects[cellCol][cellRow] >= 0 && mapBlock[cellCol][cellRow] != 2) {
						// Object value 111 draws an 18 by 30 frame of roleImages[0] rising 21
						// pixels above the cell, instead of an overlay tile.
						if (mapObjects[cellCol][cellRow] == 111) {
							graphics.setClip(drawX, drawY - 21, 18, 30);
							graphics.drawImage(roleImages[0], drawX - 54, drawY - 21, 20);
						} else {
							tileRowIdx = mapObjects[cellCol][cellRow] / tilesPerRow;
							subTileIdx = mapObjects[cellCol][cellRow] - tileRowIdx * tilesPerRow;
							graphics.drawImage(tileOverlay, drawX - (subTileIdx << 4), drawY - (tileRowIdx << 3), 20);
						}
					}
					drawX += 16;
				} else {
					graphics.setColor(0);
					graphics.fillRect(drawX, drawY, 16, 8);
					drawX += 16;
				}
				cellCol++;
			}
			drawX = startX;
			drawY += 8;
			cellRow++;
		}
	}

	/**
	 * Advances a step in progress and commits it after four frames, then checks for a step event
	 * or a random battle. Between steps it starts a new step or examines the facing cell on 5.
	 */
	void updateMovement() {
		if (moveState == 2) {
			moveStep++;
			switch (heroDir) {
				case 1:
					moveOffsetY += 2;
					moveOffsetX -= 4;
					break;
				case 2:
					moveOffsetY -= 2;
					moveOffsetX += 4;
					break;
				case 3:
					moveOffsetX += 4;
					moveOffsetY += 2;
					break;
				case 4:
					moveOffsetX -= 4;
					moveOffsetY -= 2;
					break;
				default:
					break;
			}
			// After the fourth frame the offsets have covered one cell. The view scrolls only on
			// axes that updateScrollBlock leaves free, and the hero cell always changes.
			if (moveStep >= 4) {
				moveStep = 0;
				moveState = 1;
				updateScrollBlock();
				switch (heroDir) {
					case 1:
						if ((scrollBlock & 2) == 0) {
							scrollY++;
						}
						if ((scrollBlock & 1) == 0) {
							scrollX--;
						}
						heroRow++;
						heroCol--;
						break;
					case 2:
						if ((scrollBlock & 2) == 0) {
							scrollY--;
						}
						if ((scrollBlock & 1) == 0) {
							scrollX++;
						}
						heroRow--;
						heroCol++;
						break;
					case 3:
						if ((scrollBlock & 2) == 0) {
							scrollY++;
						}
						if ((scrollBlock & 1) == 0) {
							scrollX++;
						}
						heroRow++;
						heroCol++;
						break;
					case 4:
						if ((scrollBlock & 2) == 0) {
							scrollY--;
						}
						if ((scrollBlock & 1) == 0) {
							scrollX--;
						}
						heroRow--;
						heroCol--;
						break;
					default:
						break;
				}
				moveOffsetX = 0;
				moveOffsetY = 0;
				// Events with trigger type 1 fire by stepping onto their cell, and they take
				// precedence over random battles.
				activeEvent = findEvent(heroCol, heroRow, 1);
				if (activeEvent != -1) {
					mapEvents[activeEvent].update(this, null);
				} else if (encounterCounter >= (25 - encounterRate / 10) / 3) {
					if (chance(encounterRate)) {
						encounterCounter = 0;
						// A random battle has 1 to 3 monsters, each drawn evenly from the map's
						// first encounterTypeCount types.
						tmp = Math.abs(random.nextInt()) % 3 + 1;
						resetBattle();
						idx = 0;
						while (idx < tmp) {
							val = Math.abs(random.nextInt()) % encounterTypeCount;
							addMonster(encounterTypes[val]);
							idx++;
						}
						startBattle();
						return;
					}
				} else {
					encounterCounter++;
				}
			}
		}
		// Direction keys stay in keyCode until keyReleased clears them, so holding a key starts a
		// new step as soon as the previous one ends.
		if (moveStep == 0) {
			switch (keyCode) {
				case KEY_RIGHT:
					// Right moves one column and one row forward in the diamond grid, and only
					// when canWalk allows the target cell; the facing changes either way.
					if (canWalk(heroCol + 1, heroRow + 1)) {
						moveOffsetX = 0;
						moveState = 2;
					}
					heroDir = 3;
					break;
				case KEY_LEFT:
					if (canWalk(heroCol - 1, heroRow - 1)) {
						moveOffsetX = 0;
						moveState = 2;
					}
					heroDir = 4;
					break;
				case KEY_DOWN:
					if (canWalk(heroCol - 1, heroRow + 1)) {
						moveOffsetY = 0;
						moveState = 2;
					}
					heroDir = 1;
					break;
				case KEY_UP:
					if (canWalk(heroCol + 1, heroRow - 1)) {
						moveOffsetY = 0;
						moveState = 2;
					}
					heroDir = 2;
					break;
				// 5 examines the cell the hero faces: events with trigger type 0 there run when
				// their conditions hold.
				case KEY_FIVE:
					{
						short col = heroCol;
						short row = heroRow;
						switch (heroDir) {
							case 1:
								col--;
								row++;
								break;
							case 2:
								row--;
								col++;
								break;
							case 3:
								col++;
								row++;
								break;
							case 4:
								col--;
								row--;
								break;
							default:
								break;
						}
						activeEvent = findEvent(col, row, 0);
						if (activeEvent != -1) {
							mapEvents[activeEvent].update(this, null);
						}
						keyCode = 8888;
						break;
					}
				default:
					break;
			}
		}
	}

	/**
	 * Clears the turn order, queued commands and the three monster slots before addMonster fills
	 * them.
	 */
	void resetBattle() {
		idx = 0;
		while (idx < 6) {
			turnOrder[idx] = 0;
			idx++;
		}
		idx = 0;
		while (idx < 3) {
			sub = 0;
			while (sub < 2) {
				heroActions[idx][sub] = 0;
				sub++;
			}
			idx++;
		}
		idx = 0;
		while (idx < 3) {
			sub = 0;
			while (sub < 6) {
				// Hit points -1 mark a slot as empty, which every living check (hit points > 0)
				// skips.
				if (sub == 1) {
					battleUnits[idx][sub] = -1;
				} else {
					battleUnits[idx][sub] = 0;
				}
				sub++;
			}
			idx++;
		}
		battleUnits[3][0] = -1;
	}

	/**
	 * Puts a monster of the given type into the first free slot (type below 3) and copies its
	 * first four stats into columns 1 to 4. With all three slots taken the call does nothing.
	 */
	void addMonster(int monster) {
		idx = 0;
		while (idx < 3) {
			if (battleUnits[idx][0] < 3) {
				battleUnits[idx][0] = (short) monster;
				sub = 1;
				while (sub < 5) {
					battleUnits[idx][sub] = monsterStats[monster][sub - 1];
					sub++;
				}
				return;
			}
			idx++;
		}
	}

	// orders heroes (0..2) and monsters (10..12) by agility
	void sortTurnOrder(int start) {
		// A start of 0 rebuilds the list from party heroes and living monsters; any other start
		// only re-sorts entries from that position on.
		if (start == 0) {
			idx = 0;
			sub = 0;
			while (idx < 3) {
				if (heroStats[idx][0] > 0) {
					turnOrder[sub++] = (byte) idx;
				}
				idx++;
			}
			idx = 0;
			while (idx < 3) {
				if (battleUnits[idx][1] > 0) {
					turnOrder[sub++] = (byte) (idx + 10);
				}
				idx++;
			}
			turnCount = (byte) sub;
		}
		// Compares every pair and swaps whenever the later entry has lower agility, which leaves
		// the list in descending agility. Example: agilities 10, 30, 20 come out as 30, 20, 10, so
		// the fastest acts first.
		idx = start;
		while (idx < turnCount) {
			sub = start;
			while (sub < turnCount) {
				short first;
				if (turnOrder[idx] < 3) {
					first = heroStats[turnOrder[idx]][8];
				} else {
					first = battleUnits[turnOrder[idx] - 10][4];
				}
				short second;
				if (turnOrder[sub] < 3) {
					second = heroStats[turnOrder[sub]][8];
				} else {
					second = battleUnits[turnOrder[sub] - 10][4];
				}
				if (second < first) {
					short swap = turnOrder[idx];
					turnOrder[idx] = turnOrder[sub];
					turnOrder[sub] = (byte) swap;
				}
				sub++;
			}
			idx++;
		}
	}

	/**
	 * Enters battle mode at the opening slide with the turn order already sorted, so target and
	 * command code can rely on it.
	 */
	void startBattle() {
		sortTurnOrder(0);
		selIndex = 0;
		mode = MODE_BATTLE;
		subState = 0;
		introAnim = 0;
	}

	/**
	 * Battle screen by subState: 0 opening slide, 1 command choice, 2 item pages, 4 target choice,
	 * 5 round animation, 6 result, 7 closing.
	 */
	private void paintBattle(Graphics graphics) {
		animFrame = (animFrame + 1) % 6;
		switch (subState) {
			case 0:
				if (introAnim < 6) {
					// Heroes slide in from the left: hero 0 starts at x 0 and moves a fifth of the
					// way per frame, reaching x 61 on the sixth frame.
					drawBattleBackground(graphics, -(5 - introAnim) * 5);
					idx = 0;
					while (idx < 3) {
						if (heroStats[idx][0] > 0) {
							drawUnit(graphics, unitPos[idx][0] - unitPos[0][0] * (5 - introAnim) / 5, unitPos[idx][1], idx,
									0, 0, 0);
						}
						if (battleUnits[idx][1] > 0) {
							drawUnit(graphics, unitPos[idx + 3][0], unitPos[idx + 3][1], battleUnits[idx][0], 0, 0, 0);
						}
						idx++;
					}
					introAnim++;
					drawHpBars(graphics);
					break;
				}
				// A hero argument of -1 selects the first living party member for command choice
				// without storing any action.
				setHeroAction((byte) -1, (byte) -1, (byte) 0);
				subState = 1;
				keyCode = 8888;
				break;
			case 1:
				paintCommandSelect(graphics);
				break;
			case 2:
				// The item pages keep their own keys; setHeroAction returns the battle to command
				// choice once an item is queued.
				switch (screenPage) {
					case 1:
						paintInventory(graphics);
						return;
					case 2:
						paintItemUse(graphics);
						return;
					default:
						return;
				}
			case 4:
				paintTargetSelect(graphics);
				break;
			case 5:
				paintActions(graphics);
				drawHpBars(graphics);
				break;
			case 6:
				showBattleResult(graphics);
				break;
			case 7:
				paintBattleEnd(graphics);
				break;
			default:
				break;
		}
	}

	/**
	 * Command choice for hero selIndex: left and right move over the four commands, and confirm
	 * either opens target choice, the inventory, or goes back one hero.
	 */
	void paintCommandSelect(Graphics graphics) {
		drawBattleBackground(graphics, 0);
		idx = 0;
		while (idx < 3) {
			if (heroStats[idx][0] > 0) {
				drawUnit(graphics, unitPos[idx][0], unitPos[idx][1], idx, 0, 0, idx == selIndex ? 1 : 0);
			}
			idx++;
		}
		idx = 0;
		while (idx < 3) {
			if (battleUnits[idx][1] > 0) {
				drawUnit(graphics, unitPos[idx + 3][0], unitPos[idx + 3][1], battleUnits[idx][0], 0, 0, 0);
			}
			idx++;
		}
		drawHpBars(graphics);
		drawCommandBar(graphics, 0);
		switch (keyCode) {
			case KEY_SOFT_LEFT:
			case KEY_FIVE:
				switch (cursorIdx) {
					case 0:
						subState = 4;
						actionMode = 0;
						actionTarget = 10;
						// The attack target defaults to the first living monster slot.
						idx = 0;
						while (true) {
							if (idx >= 3) {
								break;
							}
							if (battleUnits[idx][1] > 0) {
								actionTarget = (byte) (idx + 10);
								break;
							}
							idx++;
						}
						break;
					case 1:
						// Magic uses the book in slot 23 and is refused with a message when no
						// book is equipped or magic points are below the book's cost.
						val = heroStats[selIndex][23];
						if (val <= 0) {
							showMessage("\u6ca1\u6709\u88c5\u5907\u9b54\u6cd5\u4e66", -1);
							break;
						}
						if (heroStats[selIndex][3] < itemStats[val][3]) {
							showMessage("\u6cd5\u529b\u4e0d\u8db3", -1);
							break;
						}
						// Even book ids hit one monster and start on the first living one; odd ids
						// hit all, shown as target -1.
						if (val % 2 == 0) {
							actionTarget = 10;
							idx = 0;
							while (idx < 3) {
								if (battleUnits[idx][1] > 0) {
									actionTarget = (byte) (idx + 10);
									break;
								}
								idx++;
							}
						} else {
							actionTarget = -1;
						}
						actionMode = 2;
						subState = 4;
						break;
					case 2:
						screenPage = 1;
						subState = 2;
						break;
					case 3:
						// Back moves to the previous living hero, and if that hero had queued a
						// consumable, one is returned to its count, since queuing took it.
						val = selIndex;
						switch (selIndex) {
							case 1:
								if (heroStats[0][0] > 0 && heroStats[0][2] > 0) {
									selIndex--;
								}
								break;
							case 2:
								if (heroStats[1][0] > 0 && heroStats[1][2] > 0) {
									selIndex--;
									break;
								}
								if (heroStats[0][0] > 0 && heroStats[0][2] > 0) {
									selIndex -= 2;
								}
								break;
							default:
								break;
						}
						if (val != selIndex && heroActions[selIndex][1] >= 0 && heroActions[selIndex][1] < 20) {
							itemStats[heroActions[selIndex][1]][0]++;
						}
						break;
					default:
						break;
				}
				break;
			case KEY_RIGHT:
				cursorIdx++;
				if (cursorIdx > 3) {
					cursorIdx = 0;
				}
				break;
			case KEY_LEFT:
				cursorIdx--;
				if (cursorIdx < 0) {
					cursorIdx = 3;
				}
				break;
			default:
				break;
		}
		keyCode = 8888;
	}

	/**
	 * Inventory page for battle; paintInventory itself checks the mode.
	 */
	void paintBattleInventory(Graphics graphics) {
		paintInventory(graphics);
	}

	/**
	 * Target choice: marks the target monster, or all of them for an all-target spell, and lets
	 * left and right move between living slots before confirming.
	 */
	void paintTargetSelect(Graphics graphics) {
		drawBattleBackground(graphics, 0);
		idx = 0;
		while (idx < 3) {
			if (heroStats[idx][0] > 0) {
				switch (actionMode) {
					case 0:
					case 2:
						drawUnit(graphics, unitPos[idx][0], unitPos[idx][1], idx, 0, 0, idx == selIndex ? 1 : 0);
						break;
					case 1:
						drawUnit(graphics, unitPos[idx][0], unitPos[idx][1], idx, 0, 0, idx == actionTarget ? 3 : 0);
						break;
					default:
						break;
				}
			}
			idx++;
		}
		if (actionTarget >= 0) {
			idx = 0;
			while (idx < 3) {
				if (battleUnits[idx][0] > 0 && battleUnits[idx][1] > 0) {
					switch (actionMode) {
						case 0:
						case 2:
							drawUnit(graphics, unitPos[idx + 3][0], unitPos[idx + 3][1], battleUnits[idx][0], 0, 0,
									idx == actionTarget - 10 ? 2 : 0);
							break;
						case 1:
							drawUnit(graphics, unitPos[idx + 3][0], unitPos[idx + 3][1], battleUnits[idx][0], 0, 0, 0);
							break;
						default:
							break;
					}
				}
				idx++;
			}
		} else {
			drawMonsters(graphics, 3, 0, 0, 2);
		}
		blinkPhase = (byte) ((blinkPhase + 1) % 2);
		drawHpBars(graphics);
		drawCommandBar(graphics, 1);
		// With an all-target spell (-1) only confirm and cancel are handled, since there is
		// nothing to move between.
		if (actionTarget != -1 || keyCode == KEY_FIVE || keyCode == KEY_SOFT_LEFT || keyCode == KEY_SOFT_RIGHT) {
			switch (keyCode) {
				case KEY_SOFT_RIGHT:
					subState = 1;
					break;
				case KEY_SOFT_LEFT:
				case KEY_FIVE:
					switch (actionMode) {
						case 0:
							// An attack is queued as action -1; a spell as its book id with target
							// 13 for every monster.
							val = -1;
							break;
						case 2:
							val = heroStats[selIndex][23];
							if (actionTarget == -1) {
								actionTarget = 13;
							}
							break;
						default:
							break;
					}
					setHeroAction((byte) selIndex, (byte) val, actionTarget);
					break;
				case KEY_RIGHT:
					// Right moves to the next living slot, skipping a fallen middle monster; left
					// mirrors it.
					switch (actionTarget) {
						case 10:
							if (battleUnits[1][1] > 0) {
								actionTarget++;
								break;
							}
							if (battleUnits[2][1] > 0) {
								actionTarget += 2;
							}
							break;
						case 11:
							if (battleUnits[2][1] > 0) {
								actionTarget++;
							}
							break;
						default:
							break;
					}
					break;
				case KEY_LEFT:
					switch (actionTarget) {
						case 11:
							if (battleUnits[0][1] > 0) {
								actionTarget--;
							}
							break;
						case 12:
							if (battleUnits[1][1] > 0) {
								actionTarget--;
								break;
							}
							if (battleUnits[0][1] > 0) {
								actionTarget -= 2;
							}
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
		}
		keyCode = 8888;
	}

	/**
	 * Plays the queued round one actor per turnIdx, one animation frame per call. When the round
	 * ends it checks for victory or defeat and returns to command choice.
	 */
	void paintActions(Graphics graphics) {
		if (subStep == 0) {
			hitFlag = 1;
		}
		// Round over: revived heroes (state 2) become normal again before the next round of
		// commands.
		if (turnIdx >= turnCount) {
			idx = 0;
			while (idx < 3) {
				if (heroStats[idx][0] == 2) {
					heroStats[idx][0] = 1;
				}
				idx++;
			}
			keyCode = 8888;
			turnIdx = 0;
			subState = 0;
			selIndex = 0;
			battleResult = checkBattleEnd();
			if (battleResult == 1 || battleResult == 2) {
				subState = 6;
			}
			return;
		}
		val = turnOrder[turnIdx];
		if (val < 3) {
			// Monster slot of the hero's target. For an item the target is a hero index, so this
			// is negative and the retargeting below is skipped.
			sub = heroActions[val][0] - 10;
			// Fallen heroes and heroes revived this round lose their turn.
			if (heroStats[val][2] <= 0 || heroStats[val][0] == 2) {
				turnIdx++;
				return;
			}
			if (heroActions[val][1] >= 0 && heroActions[val][1] < 10) {
				battleResult = checkBattleEnd();
				if (battleResult == 1 || battleResult == 2) {
					turnIdx++;
					if (subStep == 0) {
						// The battle ended before this item was used, so the copy taken when it
						// was queued goes back; subStep 0 means it has not been applied.
						itemStats[heroActions[val][1]][0]++;
					}
					return;
				}
			}
			// If the chosen monster has already fallen, the attack moves to the first living one.
			// Target 3 (all) always enters this search because row 3's hit points stay 0, and the
			// search only confirms that some monster is alive.
			if (battlePhase == 0 && sub >= 0) {
				tmp = sub;
				if (battleUnits[sub][1] <= 0) {
					idx = 0;
					sub = -1;
					while (idx < 3) {
						if (battleUnits[idx][1] > 0) {
							sub = idx;
							if (tmp == 3) {
								break;
							}
							heroActions[val][0] = (byte) (sub + 10);
							break;
						}
						idx++;
					}
				}
				// No monster left alive, so this hero's turn is skipped.
				if (sub == -1) {
					subStep = 0;
					turnIdx++;
					return;
				}
				if (tmp == 3) {
					sub = tmp;
				}
			}
		} else {
			sub = -1;
			if (battlePhase == 0) {
				battleResult = checkBattleEnd();
				// A monster in a slot already emptied, or one acting after the battle has ended,
				// loses its turn.
				if (battleResult == 1 || battleResult == 2 || battleUnits[val - 10][1] <= 0) {
					turnIdx++;
					return;
				}
			}
		}
		drawBattleBackground(graphics, 0);
		idx = 0;
		while (idx < 3) {
			// The acting unit and the attacked hero are left out here because the animation below
			// draws them at moving positions.
			if (heroStats[idx][0] > 0 && val != idx && lastTarget != idx) {
				drawUnit(graphics, unitPos[idx][0], unitPos[idx][1], idx, 0, 0, 0);
			}
			idx++;
		}
		idx = 0;
		while (idx < 3) {
			if (battleUnits[idx][1] > 0 && idx != sub && val - 10 != idx && sub != 3) {
				drawUnit(graphics, unitPos[idx + 3][0], unitPos[idx + 3][1], battleUnits[idx][0], 0, 0, 0);
			}
			idx++;
		}
		// death animation of the unit that just fell
		if (battlePhase == 1) {
			// The fallen slot goes to -1 on the last death frame, so it stops being drawn or
			// counted as a target.
			subStep++;
			if (sub == -1) {
				drawDeathEffect(val, lastTarget, graphics);
			} else {
				loopK = 0;
				while (loopK < 3) {
					if ((sub == loopK || sub == 3) && battleUnits[loopK][1] == 0) {
						drawDeathEffect(val, loopK, graphics);
						if (subStep == 4) {
							battleUnits[loopK][1] = -1;
						}
					}
					loopK++;
				}
			}
			if (subStep == 4) {
				battlePhase = 0;
				subStep = 0;
				turnIdx++;
				lastTarget = -1;
			}
			return;
		}
		if (val < 3) {
			subStep++;
			if (heroActions[val][1] == -1) {
				switch (subStep) {
					case 1:
						// Attack damage is attack / 10 + 1 - monster defense, at least 1, times
						// level / 3 + 1. Example: attack 60 against defense 0 at level 1 gives 7.
						dmg = heroStats[val][6] / 10 + 1 - battleUnits[sub][3];
						if (dmg <= 0) {
							dmg = 1;
						}
						dmg *= heroStats[val][1] / 3 + 1;
						// The weapon's element is compared with the monster's element when a
						// weapon is equipped.
						if (heroStats[val][20] >= 10) {
							dmg = applyElement(itemStats[heroStats[val][20]][2], monsterStats[battleUnits[sub][0]][11], dmg);
						}
						dmg = randomizeDamage(dmg);
						selIndex = (short) val;
						drawUnit(graphics, unitPos[sub + 3][0], unitPos[sub + 3][1], battleUnits[sub][0], 0, 0, 0);
						drawUnit(graphics, unitPos[sub + 3][0] + 10, unitPos[sub + 3][1], val, 1, 0, 0);
						drawClipped(graphics, flashImage, unitPos[sub + 3][0] - 10, unitPos[sub + 3][1] - 21, 33, 22,
								unitPos[sub + 3][0] - 10 - 30, unitPos[sub + 3][1] - 21 - 22);
						break;
					case 2:
						drawUnit(graphics, unitPos[sub + 3][0] - 7, unitPos[sub + 3][1], battleUnits[sub][0], 0, 0, 0);
						drawUnit(graphics, unitPos[sub + 3][0] + 10, unitPos[sub + 3][1], val, 1, 0, 0);
						graphics.setColor(16711680);
						drawClipped(graphics, flashImage, unitPos[sub + 3][0] + 10 - 15, unitPos[sub + 3][1] - 22, 30, 36,
								unitPos[sub + 3][0] + 10 - 15, unitPos[sub + 3][1] - 22 - 18);
						drawDamage(graphics, dmg, unitPos[sub + 3][0] + 4, unitPos[sub + 3][1] - 24);
						break;
					case 3:
						drawUnit(graphics, unitPos[sub + 3][0], unitPos[sub + 3][1], battleUnits[sub][0], 0, 0, 0);
						drawUnit(graphics, unitPos[val][0], unitPos[val][1], val, 0, 0, 0);
						graphics.setColor(16711680);
						drawDamage(graphics, dmg, unitPos[sub + 3][0] + 4, unitPos[sub + 3][1] - 28);
						break;
					case 4:
						drawUnit(graphics, unitPos[sub + 3][0], unitPos[sub + 3][1], battleUnits[sub][0], 0, 0, 0);
						drawUnit(graphics, unitPos[val][0], unitPos[val][1], val, 0, 0, 0);
						graphics.setColor(16711680);
						graphics.setClip(0, 0, screenWidth, screenHeight);
						drawDamage(graphics, dmg, unitPos[sub + 3][0] + 4, unitPos[sub + 3][1] - 32);
						// Damage lands on the fourth frame, after the strike and number have been
						// shown.
						applyAction(val, sub, -1);
						break;
					default:
						break;
				}
			}
			if (heroActions[val][1] >= 0 && heroActions[val][1] < 10) {
				drawUnit(graphics, unitPos[val][0], unitPos[val][1], val, 2, 0, 1);
				switch (subStep) {
					case 1:
						// Heal amount is the item's value; revival rolls 1 to half the target's
						// maximum, which useItem then sets as the new hit points.
						dmg = itemStats[heroActions[val][1]][1];
						if (heroActions[val][1] == 5) {
							dmg = Math.abs(random.nextInt()) % (heroStats[heroActions[val][0]][4] / 2) + 1;
						}
						drawEffect(graphics, 1, unitPos[heroActions[val][0]][0] - 7 + heroRects[heroActions[val][0]][6],
								unitPos[heroActions[val][0]][1] + 8, 0);
						break;
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
						drawEffect(graphics, subStep,
								unitPos[heroActions[val][0]][0] - 7 + heroRects[heroActions[val][0]][6],
								unitPos[heroActions[val][0]][1] + 8, 0);
						break;
					default:
						break;
				}
				// The number rises for frames 5 to 7, and the item is applied on frame 7.
				if (subStep > 4) {
					graphics.setClip(0, 0, screenWidth, screenHeight);
					drawDamage(graphics, dmg, unitPos[heroActions[val][0]][0] + 10,
							unitPos[heroActions[val][0]][1] - 12 - (subStep - 4 << 1));
					if (subStep >= 7) {
						applyAction(val, heroActions[val][0], heroActions[val][1]);
					}
				}
			}
			// Magic: frames 1 to 4 play the effect on each target, frame 5 shakes the targets, and
			// damage is applied from frame 7.
			if (heroActions[val][1] >= 40) {
				drawUnit(graphics, unitPos[val][0], unitPos[val][1], val, 2, 0, 1);
				idx = 5;
				if (subStep == idx) {
					drawMonsters(graphics, sub, -7, 0, 0);
				} else {
					drawMonsters(graphics, sub, 0, 0, 0);
				}
				if (subStep >= idx) {
					loopK = 0;
					while (loopK < 3) {
						if (battleUnits[loopK][1] > 0 && (sub == loopK || sub == 3)) {
							// Each target's damage is computed separately because defense and
							// element differ per monster.
							computeMagicDamage(val, loopK);
							drawDamage(graphics, dmg, unitPos[loopK + 3][0] + 10,
									unitPos[loopK + 3][1] - 32 - (subStep - (idx - 1) << 1));
						}
						loopK++;
					}
				}
				if (subStep <= idx && subStep < idx) {
					loopK = 0;
					while (loopK < 3) {
						if (battleUnits[loopK][1] > 0 && (sub == loopK || sub == 3)) {
							drawEffect(graphics, subStep, unitPos[loopK + 3][0] - 1, unitPos[loopK + 3][1] - 3,
									heroActions[val][1] - 40 + 3);
						}
						loopK++;
					}
				}
				if (subStep >= idx + 2) {
					loopK = 0;
					while (loopK < 3) {
						if (battleUnits[loopK][1] > 0 && (sub == loopK || sub == 3)) {
							computeMagicDamage(val, loopK);
							applyAction(val, loopK, heroActions[val][1]);
						}
						loopK++;
					}
				}
			}
		} else {
			val -= 10;
			subStep++;
			switch (subStep) {
				case 1:
					idx = 0;
					tmp = 0;
					while (idx < 3) {
						if (heroStats[idx][0] > 0 && heroStats[idx][2] > 0) {
							tmp++;
						}
						idx++;
					}
					// No hero is left alive, so the monster's turn is skipped.
					if (tmp == 0) {
						lastTarget = -1;
						subStep = 0;
						turnIdx++;
						break;
					}
					// pick a random living hero as the monster's target
					idx = 0;
					// Picks the n-th living hero. Example: with heroes 0 and 2 alive and n = 1,
					// the loop counts hero 0, skips 1, counts 2, and sets lastTarget to 2.
					tmp = Math.abs(random.nextInt()) % tmp;
					lastTarget = -1;
					while (lastTarget < tmp) {
						if (heroStats[idx][0] > 0 && heroStats[idx][2] > 0) {
							lastTarget++;
						}
						idx++;
					}
					lastTarget = (byte) (idx - 1);
					// Monster damage is its attack minus the hero's defense / 10, at least 1,
					// times the type's multiplier. Example: attack 8 against defense 30 with
					// multiplier 3 gives 15, then 14 or 15 after randomizeDamage.
					dmg = battleUnits[val][2] - heroStats[lastTarget][7] / 10;
					if (dmg <= 0) {
						dmg = 1;
					}
					dmg *= monsterStats[battleUnits[val][0]][9];
					// The monster's element is compared with the armor's element when armor is
					// equipped.
					if (heroStats[lastTarget][21] >= 10) {
						dmg = applyElement(monsterStats[battleUnits[val][0]][11], itemStats[heroStats[lastTarget][21]][2],
								dmg);
					}
					dmg = randomizeDamage(dmg);
					selIndex = lastTarget;
					drawUnit(graphics, unitPos[val + 3][0] + 1, unitPos[val + 3][1] + 1, battleUnits[val][0], 0, 0, 0);
					drawClipped(graphics, flashImage, unitPos[val + 3][0] + 2 + (unitPos[lastTarget][0] - unitPos[val + 3][0]) / 3,
							unitPos[val + 3][1] + 15, 27, 10,
							unitPos[val + 3][0] + 2 + (unitPos[lastTarget][0] - unitPos[val + 3][0]) / 3 - 31,
							unitPos[val + 3][1] + 15 - 44);
					drawUnit(graphics, unitPos[lastTarget][0], unitPos[lastTarget][1], lastTarget, 0, 0, 0);
					break;
				case 2:
					drawUnit(graphics, unitPos[val + 3][0], unitPos[val + 3][1], battleUnits[val][0], 0, 0, 0);
					drawClipped(graphics, flashImage, unitPos[val + 3][0] + unitPos[lastTarget][0] - unitPos[val + 3][0] - 5,
							unitPos[val + 3][1] + 19, 56, 22,
							unitPos[val + 3][0] + unitPos[lastTarget][0] - unitPos[val + 3][0] - 5 - 48,
							unitPos[val + 3][1] + 19);
					drawUnit(graphics, unitPos[lastTarget][0] + 7, unitPos[lastTarget][1], lastTarget, 0, 0, 0);
					drawDamage(graphics, dmg, unitPos[lastTarget][0] + 7, unitPos[lastTarget][1] - 10);
					break;
				case 3:
					drawUnit(graphics, unitPos[val + 3][0], unitPos[val + 3][1], battleUnits[val][0], 0, 0, 0);
					drawUnit(graphics, unitPos[lastTarget][0], unitPos[lastTarget][1], lastTarget, 0, 0, 0);
					drawDamage(graphics, dmg, unitPos[lastTarget][0] + 7, unitPos[lastTarget][1] - 34);
					break;
				case 4:
					drawUnit(graphics, unitPos[val + 3][0], unitPos[val + 3][1], battleUnits[val][0], 0, 0, 0);
					drawUnit(graphics, unitPos[lastTarget][0], unitPos[lastTarget][1], lastTarget, 0, 0, 0);
					drawDamage(graphics, dmg, unitPos[lastTarget][0] + 7, unitPos[lastTarget][1] - 38);
					// The hit lands on the fourth frame; applyAction may keep this monster acting
					// again.
					applyAction(val, lastTarget, -2);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Magic damage is magic / 10 + book power - monster defense, at least 1, times level / 2 + 1,
	 * then element. Example: magic 30 with book 41 (power 11, element 3) against defense 1 and
	 * element 2 gives 13, doubled to 26.
	 */
	void computeMagicDamage(int hero, int monster) {
		dmg = heroStats[hero][9] / 10 + itemStats[heroActions[hero][1]][1] - battleUnits[monster][3];
		if (dmg <= 0) {
			dmg = 1;
		}
		dmg *= heroStats[hero][1] / 2 + 1;
		dmg = applyElement(itemStats[heroActions[hero][1]][2], monsterStats[battleUnits[monster][0]][11], dmg);
	}

	/**
	 * Damage numbers are outlined and drawn with the top-left anchor.
	 */
	void drawDamage(Graphics graphics, int value, int x, int y) {
		drawOutlinedText(graphics, String.valueOf(value), x, y, 16725504, 16711619, 20);
	}

	void drawCenteredText(Graphics graphics, String text, int x, int y) {
		drawOutlinedText(graphics, text, x, y, 16777179, 8937510, 17);
	}

	void drawLeftText(Graphics graphics, String text, int x, int y) {
		drawOutlinedText(graphics, text, x, y, 16777179, 8937510, 20);
	}

	/**
	 * Draws the text four times offset by one pixel in the outline color, then once in the main
	 * color on top.
	 */
	void drawOutlinedText(Graphics graphics, String text, int x, int y, int color, int outlineColor, int anchor) {
		graphics.setColor(outlineColor);
		graphics.drawString(text, x - 1, y, anchor);
		graphics.drawString(text, x, y - 1, anchor);
		graphics.drawString(text, x, y + 1, anchor);
		graphics.drawString(text, x + 1, y, anchor);
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * Draws the living monster in slot target, or every living monster when target is 3, shifted
	 * by dx and dy.
	 */
	void drawMonsters(Graphics graphics, int target, int dx, int dy, int marker) {
		loopK = 0;
		while (loopK < 3) {
			if (battleUnits[loopK][1] > 0 && (target == loopK || target == 3)) {
				drawUnit(graphics, unitPos[loopK + 3][0] + dx, unitPos[loopK + 3][1] + dy, battleUnits[loopK][0], 0, 0,
						marker);
			}
			loopK++;
		}
	}

	// action: -2 monster attack, -1 hero attack, 0..9 item, >= 40 magic
	void applyAction(int actor, int target, int action) {
		// Actions from -1 up are hero actions; only the monster attack (-2) takes the else branch.
		if (action >= -1) {
			if (action == -1) {
				battleUnits[target][1] -= dmg;
			}
			if (action >= 40) {
				battleUnits[target][1] -= dmg;
				// A cast pays its MP once: the first target's call ends with subStep 0, so the
				// other targets of an all-target magic skip this.
				if (subStep > 0) {
					heroStats[actor][3] -= itemStats[action][3];
				}
				if (heroStats[actor][3] < 0) {
					heroStats[actor][3] = 0;
				}
			}
			if (action >= 0 && action < 10) {
				aux = 0;
				// Remembers whether the target was fallen, so a revival can be told apart from a
				// heal.
				if (heroStats[target][2] == 0) {
					aux = 1;
				}
				useItem((byte) action, (byte) target);
				// A revived hero is marked 2 and skips the rest of the round.
				if (heroStats[target][2] > 0 && aux == 1) {
					heroStats[target][0] = 2;
				}
			}
			// A monster brought to 0 starts the death animation; items (ids 0 to 19) never do.
			if (battleUnits[target][1] <= 0 && (action < 0 || action > 19)) {
				battleUnits[target][1] = 0;
				battlePhase = 1;
			} else if (hitFlag == 1) {
				turnIdx++;
				hitFlag = 0;
			}
		} else {
			heroStats[target][2] -= dmg;
			if (heroStats[target][2] <= 0) {
				heroStats[target][2] = 0;
				battlePhase = 1;
			} else {
				// On a roll of the type's column-10 chance the turn does not advance, so the same
				// monster starts another attack on the next frame.
				if (chance(monsterStats[battleUnits[actor][0]][10])) {
					targetFlag = 0;
				} else if (hitFlag == 1) {
					turnIdx++;
					hitFlag = 0;
				}
				lastTarget = -1;
			}
		}
		// Resetting subStep makes the next frame start the next animation from its first frame.
		subStep = 0;
	}

	/**
	 * Adds amount to a counter kept in itemStats row aux + 46, where aux is the value in the
	 * hero's given column minus 28. Every 20 points raise that row's column 1, reset the counter,
	 * and can raise a hero stat; it returns a message or an empty string. Rows from 46 keep column
	 * 1 in saves for this reason.
	 */
	String gainSkillExp(int hero, int slot, int amount) {
		aux = heroStats[hero][slot] - 28;
		itemStats[aux + 46][0] += amount;
		if (itemStats[aux + 46][0] >= 20) {
			itemStats[aux + 46][1]++;
			itemStats[aux + 46][0] = 0;
			statBonusIdx = -1;
			switch (aux + 28) {
				case 28:
				case 29:
				case 30:
				case 31:
					statBonusIdx = 6 + aux;
					break;
				case 32:
					statBonusIdx = 4;
					break;
				default:
					break;
			}
			if (statBonusIdx >= 0) {
				heroStats[hero][statBonusIdx] += itemStats[aux + 28][1];
			}
			return new StringBuffer().append(itemNames[aux + 28][0]).append("\u5347\u7ea7\uff01").toString();
		}
		return "";
	}

	/**
	 * Draws the attacker and three frames of the fall effect over the fallen unit. A monster
	 * target of a hero is moved to position rows 3 to 5.
	 */
	void drawDeathEffect(int actor, int target, Graphics graphics) {
		if (actor < 3) {
			drawUnit(graphics, unitPos[actor][0], unitPos[actor][1], val, 0, 0, 0);
			target += 3;
		} else {
			int slot = actor - 10 + 3;
			drawUnit(graphics, unitPos[slot][0], unitPos[slot][1], battleUnits[slot - 3][0], 0, 0, 0);
			if (subStep == 0) {
				drawUnit(graphics, unitPos[target][0], unitPos[target][1], target, 0, 0, -1);
			}
		}
		switch (subStep) {
			case 1:
				drawEffect(graphics, 1, unitPos[target][0] + 7, unitPos[target][1], 2);
				break;
			case 2:
				drawEffect(graphics, 2, unitPos[target][0] + 7, unitPos[target][1], 2);
				break;
			case 3:
				drawEffect(graphics, 3, unitPos[target][0] + 7, unitPos[target][1], 2);
				break;
			default:
				break;
		}
	}

	/**
	 * Draws one frame of an effect from flashImage. Kind 0 is the item sparkle, 2 the fall effect,
	 * and 3 to 10 the magic effects through iconRects.
	 */
	void drawEffect(Graphics graphics, int frame, int x, int y, int kind) {
		if (kind == 0) {
			// The sparkle cycles three 14-pixel frames: frames 1 and 5 use 0, frames 2, 4 and 6
			// use -14, frames 3 and 7 use -28.
			iconOffset = 0;
			switch (frame) {
				case 1:
				case 5:
					iconOffset = 0;
					break;
				case 2:
				case 4:
				case 6:
					iconOffset = -14;
					break;
				case 3:
				case 7:
					iconOffset = -28;
					break;
				default:
					break;
			}
			drawClipped(graphics, flashImage, x - 13, y - 14, 14, 27, x - 13 - 64 + iconOffset, y - 14 - 22);
		}
		// Magic kind = book id - 40 + 3. Example: book 43 is kind 6, and frame 2 reads row 17 of
		// iconRects.
		if (kind >= 3 && kind <= 10) {
			frame %= 5;
			iconOffset = (kind - 3) * 5 + frame;
			drawClipped(graphics, flashImage, x + iconRects[iconOffset][2], y + iconRects[iconOffset][3],
					iconRects[iconOffset][4], iconRects[iconOffset][5], x + iconRects[iconOffset][0],
					y + iconRects[iconOffset][1]);
		}
		if (kind == 2) {
			// Each fall frame is the next 16-pixel cell to the right in the sheet.
			drawClipped(graphics, flashImage, x - 7, y + 2, 16, 16, x - 7 - 16 * (frame - 1), y + 2);
		}
	}

	// 0: battle goes on, 1: all monsters down, 2: all heroes down
	byte checkBattleEnd() {
		// Heroes are checked first, so when both sides are down the result is 2.
		idx = 0;
		tmp = -1;
		while (idx < 3) {
			if (heroStats[idx][0] > 0 && heroStats[idx][2] > 0) {
				tmp = idx;
				break;
			}
			idx++;
		}
		if (tmp == -1) {
			return 2;
		}
		idx = 0;
		tmp = -1;
		while (idx < 3) {
			if (battleUnits[idx][1] > 0) {
				tmp = idx;
				break;
			}
			idx++;
		}
		if (tmp == -1) {
			return 1;
		}
		return 0;
	}

	// true with a probability of permille/1000
	public static boolean chance(int permille) {
		// Example: chance(250) is true for remainders 0 to 249 out of 1000, about a quarter of the
		// time.
		if (Math.abs(random.nextInt()) % 1000 < permille) {
			return true;
		}
		return false;
	}

	/**
	 * Builds the victory or defeat text: drops, shared experience and level-ups on victory. It
	 * queues the text and moves to the closing stage.
	 */
	void showBattleResult(Graphics graphics) {
		String text = "";
		switch (battleResult) {
			case 1:
				{
					String loot = new StringBuffer().append(text).append("\u6218\u6597\u83b7\u80dc\uff01").toString();
					val = 0;
					idx = 0;
					counter = 0;
					while (idx < 3) {
						// Every monster of the battle counts, fallen or not, since only the type
						// is read.
						if (battleUnits[idx][0] > 0) {
							val += monsterStats[battleUnits[idx][0]][4];
							// The second drop is rolled only when the first roll fails, so a
							// monster drops at most one item.
							if (chance(monsterStats[battleUnits[idx][0]][6])) {
								loot = new StringBuffer().append(loot).append("\u83b7\u5f97")
										.append(itemNames[monsterStats[battleUnits[idx][0]][5]][0]).append("\uff0c")
										.toString();
								itemStats[monsterStats[battleUnits[idx][0]][5]][0]++;
							} else if (chance(monsterStats[battleUnits[idx][0]][8])) {
								loot = new StringBuffer().append(loot).append("\u83b7\u5f97")
										.append(itemNames[monsterStats[battleUnits[idx][0]][7]][0]).append("\uff0c")
										.toString();
								itemStats[monsterStats[battleUnits[idx][0]][7]][0]++;
							}
						}
						idx++;
						counter++;
					}
					text = new StringBuffer().append(loot).append("\u5f97\u5230").append(val)
							.append("\u70b9\u7ecf\u9a8c\u503c\uff01").toString();
					idx = 0;
					while (idx < 3) {
						// Experience goes to each living party member in full, not split between
						// them.
						if (heroStats[idx][0] > 0 && heroStats[idx][2] > 0) {
							heroStats[idx][0] = 1;
							heroExp[idx] += val;
							// At most one level per battle: the hero levels once when their total
							// reaches expTable[level - 1].
							if (heroStats[idx][1] < 50 && heroExp[idx] >= expTable[heroStats[idx][1] - 1]) {
								heroStats[idx][1]++;
								sub = 4;
								while (sub < 10) {
									// Growth columns 10 to 15 are added to maximum points and
									// stats in columns 4 to 9, then both points are refilled.
									heroStats[idx][sub] += heroStats[idx][sub + 6];
									sub++;
								}
								heroStats[idx][2] = heroStats[idx][4];
								heroStats[idx][3] = heroStats[idx][5];
								text = new StringBuffer().append(text).append(heroNames[idx])
										.append("\u7b49\u7ea7\u4e0a\u5347\u81f3").append(heroStats[idx][1])
										.append("\u7ea7\uff01").toString();
							}
						}
						idx++;
					}
					break;
				}
			case 2:
				text = new StringBuffer().append(text).append("\u4e00\u5207\u90fd\u7ed3\u675f\u4e86\u3002").toString();
				break;
			default:
				break;
		}
		subState = 7;
		showMessage(text, -1);
	}

	/**
	 * Darkens the battle scene with grey lines, then leaves battle once the result message is
	 * closed: back to the map after victory, to the main menu after defeat.
	 */
	void paintBattleEnd(Graphics graphics) {
		drawBattleBackground(graphics, 0);
		idx = 0;
		while (idx < 3) {
			if (heroStats[idx][0] > 0) {
				drawUnit(graphics, unitPos[idx][0], unitPos[idx][1], idx, 0, 0, idx == selIndex ? 1 : 0);
			}
			idx++;
		}
		idx = 0;
		while (idx < 3) {
			if (battleUnits[idx][1] > 0) {
				drawUnit(graphics, unitPos[idx + 3][0], unitPos[idx + 3][1], battleUnits[idx][0], 0, 0, 0);
			}
			idx++;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		idx = 0;
		// Line y gets the grey level y, so the screen fades from black at the top to brighter grey
		// lower down.
		while (idx < screenHeight >> 1) {
			graphics.setColor(idx << 1, idx << 1, idx << 1);
			graphics.drawLine(0, idx << 1, screenWidth, idx << 1);
			idx++;
		}
		// Waiting on the message means the player reads the result before the scene changes.
		if (!messagePending) {
			switch (battleResult) {
				case 1:
					mode = MODE_MAP;
					subState = 0;
					break;
				case 2:
					unloadMap();
					mode = MODE_MENU;
					subState = 0;
					eventActive = false;
					break;
				default:
					break;
			}
		}
		drawHpBars(graphics);
	}

	/**
	 * Stores a command for a hero (when hero is 0 or more) and moves command choice to the next
	 * living party member; after the last one the round animation starts. A queued consumable
	 * leaves the count here.
	 */
	void setHeroAction(byte hero, byte action, byte target) {
		if (hero >= 0) {
			subState = 1;
			heroActions[hero][0] = target;
			heroActions[hero][1] = action;
		} else {
			hero = -1;
		}
		byte next;
		// Searches from hero + 1 for a party member with hit points left; hero -1 starts the
		// search at 0.
		for (next = (byte) (hero + 1); next < 3 && (heroStats[next][0] <= 0 || heroStats[next][2] <= 0); next++) {}
		selIndex = next;
		// Every living hero has a command, so play moves to the round animation from the first
		// turn.
		if (selIndex >= 3) {
			selIndex = 0;
			subState = 5;
			turnIdx = 0;
			subStep = 0;
			lastTarget = -1;
			battlePhase = 0;
		}
		if (action >= 0 && action < 20) {
			itemStats[action][0]--;
		}
	}

	/**
	 * Draws the battle frame and the hit and magic bars of heroes 0 and 1, 30 pixels at full.
	 * Example: 20 of 30 hit points gives a 20-pixel bar; hero 1's bars grow leftward from x 161.
	 */
	void drawHpBars(Graphics graphics) {
		drawFrame(graphics, 4, 0, 0);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int barY = 186;
		graphics.setColor(8937510);
		graphics.drawRoundRect(14, barY, 33, 5, 5, 5);
		graphics.drawRoundRect(14, barY + 9, 33, 5, 5, 5);
		graphics.drawRoundRect(129, barY, 33, 5, 5, 5);
		graphics.drawRoundRect(129, barY + 9, 33, 5, 5, 5);
		graphics.setColor(16244310);
		graphics.drawRect(15, barY + 1, 31, 3);
		graphics.drawRect(15, barY + 10, 31, 3);
		graphics.drawRect(130, barY + 1, 31, 3);
		graphics.drawRect(130, barY + 10, 31, 3);
		graphics.setColor(16731648);
		graphics.fillRect(16, barY + 2, heroStats[0][2] * 30 / heroStats[0][4], 2);
		graphics.fillRect(161 - heroStats[1][2] * 30 / heroStats[1][4], barY + 2, heroStats[1][2] * 30 / heroStats[1][4], 2);
		graphics.setColor(37119);
		graphics.fillRect(16, barY + 11, heroStats[0][3] * 30 / heroStats[0][5], 2);
		graphics.fillRect(161 - heroStats[1][3] * 30 / heroStats[1][5], barY + 11, heroStats[1][3] * 30 / heroStats[1][5],
				2);
	}

	/**
	 * Returns the index of the last hero in the unbroken run of party members from hero 0.
	 * Example: hero 1 present and hero 2 absent gives 1.
	 */
	int lastPartyIndex() {
		tmp = 1;
		while (tmp < 3 && heroStats[tmp][0] != 0) {
			tmp++;
		}
		return tmp - 1;
	}

	/**
	 * Draws the battle backdrop that loadTileset chose for the map's tileset group at a fixed
	 * place.
	 */
	void drawBattleBackground(Graphics graphics, int offset) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawImage(frameBack, 4, 42, 20);
	}

	/**
	 * Draws a screen frame by kind: 0 the map frame, 4 the battle frame with a narrower bottom
	 * box, 1 a menu row strip at x, y, 2 the status panel, 3 the inventory panel with play time.
	 */
	void drawFrame(Graphics graphics, int kind, int x, int y) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		switch (kind) {
			case 0:
			case 4:
				graphics.setColor(8937510);
				graphics.fillRect(0, 0, screenWidth, 7);
				graphics.fillRect(0, 7, 4, screenHeight - 7);
				graphics.fillRect(screenWidth - 4, 7, 4, screenHeight - 7);
				graphics.fillRect(0, 178, screenWidth, 4);
				graphics.setColor(7558182);
				graphics.fillRect(0, 182, screenWidth, 8);
				graphics.setColor(5915426);
				graphics.fillRect(0, 190, screenWidth, 9);
				graphics.setColor(3878685);
				graphics.fillRect(0, 199, screenWidth, 9);
				graphics.drawImage(bandImage, 5, 5, 20);
				if (kind == 0) {
					graphics.drawRect(26, 180, 123, 27);
					graphics.setColor(16244310);
					graphics.drawRect(27, 179, 121, 27);
					graphics.setColor(15383144);
					graphics.drawRect(29, 181, 117, 23);
					graphics.setColor(16117441);
					graphics.drawRect(29, 182, 117, 21);
					drawClipped(graphics, frameImage, 25, 178, 14, 13, 25, 177);
					drawClipped(graphics, frameImage, 137, 195, 14, 14, 109, 195);
				} else {
					graphics.drawRect(46, 180, 83, 27);
					graphics.setColor(16244310);
					graphics.drawRect(47, 179, 81, 27);
					graphics.setColor(15383144);
					graphics.drawRect(49, 181, 77, 23);
					graphics.setColor(16117441);
					graphics.drawRect(49, 182, 77, 21);
					drawClipped(graphics, frameImage, 45, 178, 14, 13, 45, 177);
					drawClipped(graphics, frameImage, 117, 195, 14, 14, 89, 195);
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(16244310);
				graphics.drawLine(2, 14, 2, 179);
				graphics.drawLine(14, 2, 161, 2);
				graphics.drawLine(3, 40, 172, 40);
				graphics.drawLine(173, 14, 173, 179);
				graphics.drawLine(3, 179, 172, 179);
				graphics.setColor(8937510);
				graphics.drawLine(3, 39, 172, 39);
				graphics.drawLine(3, 39, 172, 39);
				graphics.drawLine(3, 41, 172, 41);
				graphics.setColor(15383144);
				graphics.drawLine(14, 4, 161, 4);
				graphics.drawLine(4, 14, 4, 38);
				graphics.drawLine(171, 14, 171, 38);
				graphics.drawLine(5, 38, 171, 38);
				if (kind == 0) {
					idx = 0;
					while (idx < 6) {
						graphics.drawImage(ornamentImage, 28 + 20 * idx, 183, 20);
						idx++;
					}
				} else {
					idx = 0;
					while (idx < 4) {
						graphics.drawImage(ornamentImage, 48 + 20 * idx, 183, 20);
						idx++;
					}
				}
				drawClipped(graphics, frameImage, 0, 0, 14, 14, 0, 0);
				drawClipped(graphics, frameImage, screenWidth - 14, 0, 14, 14, screenWidth - 28, 0);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				// In the system menu the map name is left out because paintMap draws the menu
				// title there.
				if (mode == MODE_MAP && subState == 2) {
					break;
				}
				// The map name is magicSchoolNames[mapIndex - 1], so this needs a loaded map with
				// mapIndex from 1.
				drawCenteredText(graphics, magicSchoolNames[mapIndex - 1], screenWidth >> 1, 13);
				break;
			// The strip is filled in the color already set by the caller, with two darker lines
			// inside it.
			case 1:
				graphics.fillRect(x, y, 176, 30);
				graphics.setColor(8617067);
				graphics.fillRect(x, y + 2, 176, 2);
				graphics.fillRect(x, y + 26, 176, 2);
				break;
			case 2:
				drawPanel(graphics, 0, 0, screenWidth, screenHeight, 0);
				graphics.setColor(14601870);
				graphics.fillRoundRect(16, 9, 145, 22, 10, 10);
				graphics.fillRoundRect(69, 35, 98, 41, 10, 10);
				graphics.fillRoundRect(11, 157, 154, 42, 10, 10);
				drawIcon(graphics, 0, 12, 14);
				drawIcon(graphics, 160, 12, 15);
				break;
			case 3:
				graphics.setColor(8937510);
				graphics.fillRect(0, 30, screenWidth, 3);
				graphics.fillRect(0, 145, screenWidth, 3);
				drawPanel(graphics, 0, 0, screenWidth, 32, 0);
				drawPanel(graphics, 0, 32, screenWidth, 115, 0);
				drawPanel(graphics, 0, 147, screenWidth, 61, 0);
				graphics.setColor(14601870);
				graphics.fillRoundRect(47, 40, 87, 16, 10, 10);
				graphics.fillRoundRect(11, 155, 154, 43, 10, 10);
				drawCenteredText(graphics, formatPlayTime(), screenWidth >> 1, 9);
				break;
			default:
				break;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		switch (kind) {
			case 0:
				drawIcon(graphics, 3, 185, 13);
				drawIcon(graphics, 156, 185, 7);
				break;
			default:
				break;
		}
	}

	/**
	 * Layered border panel: with style 0 a dark outer edge, then three outline colors and a fill,
	 * with corner pieces cut from frameImage. The top-left piece is at sheet x 0, top-right at 14,
	 * bottom-right at 28 and bottom-left at 42.
	 */
	void drawPanel(Graphics graphics, int x, int y, int width, int height, int style) {
		if (style == 0) {
			graphics.setColor(8937510);
			graphics.fillRect(x, y, width, 2);
			graphics.fillRect(x, y + height - 2, width, 2);
			graphics.fillRect(x, y, 2, height);
			graphics.fillRect(x + width - 2, y, 2, height);
		}
		graphics.setColor(16244310);
		graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
		graphics.setColor(8937510);
		graphics.drawRect(x + 3, y + 3, width - 7, height - 7);
		graphics.setColor(15383144);
		graphics.drawRect(x + 4, y + 4, width - 9, height - 9);
		graphics.setColor(16117441);
		graphics.fillRect(x + 5, y + 5, width - 10, height - 10);
		drawClipped(graphics, frameImage, x, y, 14, 14, x, y);
		drawClipped(graphics, frameImage, x, y + height - 14, 14, 14, x - 42, y + height - 14);
		drawClipped(graphics, frameImage, x + width - 14, y, 14, 14, x + width - 14 - 14, y);
		drawClipped(graphics, frameImage, x + width - 14, y + height - 14, 14, 14, x + width - 14 - 28, y + height - 14);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Shows only the clip window of the image. Drawing at x lower than clipX picks a part further
	 * right in the image; for example clip 8 with x -52 shows the part starting at image x 60.
	 */
	void drawClipped(Graphics graphics, Image image, int clipX, int clipY, int clipWidth, int clipHeight, int x, int y) {
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		graphics.drawImage(image, x, y, 20);
	}

	// unit < 3 is a hero, otherwise a monster type
	void drawUnit(Graphics graphics, int x, int y, int unit, int pose, int extra, int marker) {
		// A hero is drawn in the pose given; a fallen hero is drawn in the fallen frame unless
		// marker is -1. Marker 1 picks the highlighted frame and marker 2 adds a pointer.
		if (unit == -1) {
			drawUnitMarker(graphics, x, y + 7, unit, extra, marker);
		} else {
			drawUnitMarker(graphics, x, y, unit, extra, marker);
		}
		if (unit < 3) {
			// Marker -1 keeps the standing frame for a hero whose points are already 0, as
			// drawDeathEffect draws the hero at the start of the fall.
			if (heroStats[unit][2] <= 0 && marker != -1) {
				drawSprite(graphics, heroFrame2, heroRects[9], null, x, y);
			} else {
				switch (pose) {
					case 0:
					case 2:
						if (marker == 1) {
							drawSprite(graphics, heroFrame1, heroRects[6 + unit], heroOffsets[pose * 3 + unit], x, y);
							break;
						}
						drawSprite(graphics, heroFrame1, heroRects[unit], heroOffsets[pose * 3 + unit], x, y + 3);
						break;
					case 1:
						drawSprite(graphics, heroFrame2, heroRects[pose * 3 + unit], heroOffsets[pose * 3 + unit], x, y);
						break;
					default:
						break;
				}
			}
		} else {
			// Monster types start at 3, so monsterInSheet is read at unit - 3 while monsterSprites
			// uses the type as is.
			drawSprite(graphics, monsterInSheet[unit - 3] == 1 ? monsterSheet : tileOverlay, monsterSprites[unit], null, x, y);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	// rects hold groups of six: image x, image y, clip x, clip y, clip width, clip height
	void drawSprite(Graphics graphics, Image image, byte[] rects, byte[] offsets, int x, int y) {
		// Each group of six clips to (x + clip offset, size) and draws the whole sheet at x +
		// image offset. Example: heroRects[0] clips 51 by 48 at x and draws the sheet at x - 41,
		// showing its columns 41 to 91. A seventh value left over is not drawn.
		if (rects != null) {
			counter = 0;
			while (counter + 6 <= rects.length) {
				graphics.setClip(x + rects[counter + 2], y + rects[counter + 3], rects[counter + 4], rects[counter + 5]);
				graphics.drawImage(image, x + rects[counter], y + rects[counter + 1], 20);
				counter += 6;
			}
		}
	}

	/**
	 * Draws a unit's marker; only marker 2, the blinking target pointer, draws anything.
	 */
	void drawUnitMarker(Graphics graphics, int x, int y, int unit, int extra, int marker) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		switch (marker) {
			case 2:
				drawIcon(graphics, x - 3, y - 15 - blinkPhase * 2, 6);
				break;
			default:
				break;
		}
	}

	/**
	 * Four command icons 20 pixels apart. Style 0 bobs a pointer above the current command; style
	 * 1 frames it instead, during target choice.
	 */
	void drawCommandBar(Graphics graphics, int style) {
		sub = cursorIdx * 20;
		idx = 0;
		while (idx < 4) {
			drawIcon(graphics, 50 + idx * 20, 185, cursorIconIds[idx]);
			idx++;
		}
		switch (style) {
			case 0:
				drawIcon(graphics, 45 + sub, 168 - blinkPhase * 2, 6);
				blinkPhase = (byte) ((blinkPhase + 1) % 2);
				break;
			case 1:
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(16760832);
				graphics.drawRect(49 + cursorIdx * 20, 184, 17, 17);
				break;
			default:
				break;
		}
	}

	/**
	 * Returns the index of the last event at the cell with the given trigger type whose conditions
	 * hold, or -1. checkConditions is called on each candidate before a later one can replace it.
	 */
	byte findEvent(int col, int row, int triggerType) {
		byte found = -1;
		idx = 0;
		while (idx < eventCount) {
			if (mapEvents[idx] != null && mapEvents[idx].posX == col && mapEvents[idx].posY == row
					&& mapEvents[idx].triggerType == triggerType && mapEvents[idx].checkConditions(this)) {
				found = (byte) idx;
			}
			idx++;
		}
		return found;
	}

	/**
	 * Cells outside the map are never walkable, and inside it only block value 1 stops the hero.
	 */
	boolean canWalk(int col, int row) {
		if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
			return mapBlock[col][row] != 1;
		}
		return false;
	}

	/**
	 * Draws the hero's current frame in an 18 by 30 clip, then redraws the cells whose objects
	 * have block value 2 on top of it.
	 */
	void drawHero(Graphics graphics) {
		// Hero position relative to the view. Example: column 22 with viewMinCol 16 gives x 79;
		// row 18 with viewMinRow 5 gives y 75.
		tileDrawX = (heroCol - viewMinCol - 1 << 4) - 1;
		tileDrawY = (heroRow - viewMinRow - 1 << 3) - 21;
		updateScrollBlock();
		// On a held axis the map does not slide, so the step offset moves the hero sprite instead.
		if ((scrollBlock & 1) > 0) {
			tileDrawX += moveOffsetX;
		}
		if ((scrollBlock & 2) > 0) {
			tileDrawY += moveOffsetY;
		}
		graphics.setClip(tileDrawX, tileDrawY, 18, 30);
		// Each direction has three 18-pixel frames, 54 pixels wide; direction 3 starts at 108.
		spriteOffset = (heroDir - 1) * 54;
		switch (moveState) {
			case 1:
				graphics.drawImage(roleImages[flags[189]], tileDrawX - spriteOffset, tileDrawY, 20);
				break;
			case 2:
				// Walking shows frames 0, 1, 0 and 2 of the direction over the four step frames.
				switch (moveStep) {
					case 0:
						graphics.drawImage(roleImages[flags[189]], tileDrawX - spriteOffset - 0, tileDrawY, 20);
						break;
					case 1:
						graphics.drawImage(roleImages[flags[189]], tileDrawX - spriteOffset - 18, tileDrawY, 20);
						break;
					case 2:
						graphics.drawImage(roleImages[flags[189]], tileDrawX - spriteOffset - 0, tileDrawY, 20);
						break;
					case 3:
						graphics.drawImage(roleImages[flags[189]], tileDrawX - spriteOffset - 36, tileDrawY, 20);
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
		// objects that cover the hero are drawn on top
		drawX = startX;
		drawY = startY;
		cellRow = viewMinRow;
		while (cellRow < viewMaxRow) {
			cellCol = viewMinCol;
			while (cellCol < viewMaxCol) {
				if (cellCol >= 0 && cellRow >= 0 && cellCol < mapWidth && cellRow < mapHeight) {
					if (mapObjects[cellCol][cellRow] >= 0 && mapBlock[cellCol][cellRow] == 2) {
						graphics.setClip(drawX, drawY, 16, 8);
						// The covering objects are split with a fixed eight tiles per row instead
						// of tilesPerRow.
						tileRowIdx = mapObjects[cellCol][cellRow] >> 3;
						subTileIdx = mapObjects[cellCol][cellRow] - (tileRowIdx << 3);
						graphics.drawImage(tileOverlay, drawX - (subTileIdx << 4), drawY - (tileRowIdx << 3), 20);
					}
					drawX += 16;
				} else {
					drawX += 16;
				}
				cellCol++;
			}
			drawX = startX;
			drawY += 8;
			cellRow++;
		}
	}

	/**
	 * Drops map layers, events and the monster sheet, and asks for a collection so the next load
	 * has memory. mapIndex is kept; callers reset it when a reload is needed.
	 */
	void unloadMap() {
		mapTiles = null;
		mapBlock = null;
		mapObjects = null;
		drawX = 0;
		drawY = 0;
		monsterSheet = null;
		mapEvents = null;
		System.gc();
	}

	/**
	 * Reads a map file and builds the layers, encounter data and events, then loads the monster
	 * sheet and tileset group it needs. A failure while reading stops the read and keeps whatever
	 * was built so far.
	 */
	void loadMap() {
		try {
			String fileName;
			// Map files have two-digit numbers: map 5 reads "map05.dat" and map 12 reads
			// "map12.dat".
			if (mapIndex < 10) {
				fileName = new StringBuffer().append("map0").append(mapIndex).append(".dat").toString();
			} else {
				fileName = new StringBuffer().append("map").append(mapIndex).append(".dat").toString();
			}
			InputStream resourceAsStream = GameMidlet.midlet.getClass().getResourceAsStream(fileName);
			DataInputStream stream = new DataInputStream(resourceAsStream);
			mapWidth = stream.readByte();
			if (mapWidth < 0) {
				mapWidth = (short) (256 + mapWidth);
			}
			mapHeight = stream.readByte();
			if (mapHeight < 0) {
				mapHeight = (short) (256 + mapHeight);
			}
			// The layers are indexed [column][row], and the file lists cells column by column to
			// match.
			mapTiles = new byte[mapWidth][mapHeight];
			mapBlock = new byte[mapWidth][mapHeight];
			mapObjects = new byte[mapWidth][mapHeight];
			// -2 starts a run that repeats the previous triple
			short repeat = 0;
			idx = 0;
			while (idx < mapWidth) {
				sub = 0;
				while (sub < mapHeight) {
					if (repeat > 0) {
						repeat--;
					} else {
						byte readByte = stream.readByte();
						if (readByte == -2) {
							// Example: -2 followed by 5 makes this cell and the next four repeat
							// the triple last read.
							repeat = (short) (stream.readShort() - 1);
						} else {
							tileBuf[0] = readByte;
							tileBuf[1] = stream.readByte();
							tileBuf[2] = stream.readByte();
						}
					}
					mapTiles[idx][sub] = tileBuf[0];
					mapBlock[idx][sub] = tileBuf[1];
					mapObjects[idx][sub] = tileBuf[2];
					sub++;
				}
				idx++;
			}
			// After the cells come the number of encounter types, the rate byte and five type ids.
			encounterTypeCount = stream.readByte();
			encounterRate = (short) (stream.readByte() * 10);
			idx = 0;
			encounterRareCount = 0;
			while (idx < 5) {
				encounterTypes[idx] = stream.readByte();
				if (encounterTypes[idx] >= 3) {
					encounterRareCount++;
				}
				idx++;
			}
			// Each event record then lists trigger type, id, position, conditions, settings,
			// messages with faces, key-value pairs, cell updates, a target triple, optional battle
			// monsters and a link.
			eventCount = stream.readByte();
			mapEvents = new ScriptEvent[eventCount];
			idx = 0;
			while (idx < eventCount) {
				ScriptEvent event = new ScriptEvent();
				event.triggerType = stream.readByte();
				event.id = stream.readInt();
				event.posX = stream.readInt();
				event.posY = stream.readInt();
				tmp = stream.readByte();
				event.conditions = new short[tmp][2];
				sub = 0;
				while (sub < tmp) {
					event.addCondition(stream.readInt(), stream.readInt());
					sub++;
				}
				tmp = stream.readByte();
				event.settings = new short[tmp][2];
				sub = 0;
				while (sub < tmp) {
					event.addSetting(stream.readInt(), stream.readInt());
					sub++;
				}
				tmp = stream.readByte();
				event.messages = new String[tmp];
				event.messageFaces = new byte[tmp];
				sub = 0;
				while (sub < tmp) {
					aux = stream.readInt();
					byte[] textBytes = new byte[aux];
					stream.readFully(textBytes, 0, aux);
					// Message text is stored as a length followed by UTF-8 bytes.
					event.addMessage(new String(textBytes, "UTF-8"), stream.readInt());
					sub++;
				}
				tmp = stream.readByte();
				event.keys = new short[tmp];
				event.values = new short[tmp];
				sub = 0;
				while (sub < tmp) {
					event.addKeyValue(stream.readInt(), stream.readInt());
					sub++;
				}
				tmp = stream.readByte();
				event.cellUpdates = new byte[tmp][5];
				sub = 0;
				while (sub < tmp) {
					event.addCellUpdate(stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt());
					sub++;
				}
				event.setTarget(stream.readInt(), stream.readInt(), stream.readInt());
				tmp = stream.readByte();
				if (tmp == 1) {
					event.setBattleMonsters(stream.readInt(), stream.readInt(), stream.readInt());
				}
				event.setLink(stream.readInt());
				// Each event applies its cell updates to the fresh map as soon as it is read.
				event.applyCellUpdates(this);
				mapEvents[idx] = event;
				idx++;
			}
			stream.close();
		} catch (Exception e) {}
		// The monster sheet is loaded only for maps listing monster types from 3, and freed
		// otherwise.
		if (encounterRareCount > 0) {
			if (monsterSheet == null) {
				try {
					monsterSheet = loadPackedImage("1.png", "e.d");
				} catch (Exception e) {}
			}
		} else {
			monsterSheet = null;
		}
		switch (mapIndex) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 6:
			case 8:
			case 9:
				// mapTileset remembers the group last loaded, so maps of the same group skip
				// loadTileset.
				if (mapTileset != 0) {
					loadTileset((byte) 0);
					mapTileset = 0;
				}
				break;
			case 5:
				if (mapTileset != 1) {
					loadTileset((byte) 1);
					mapTileset = 1;
				}
				break;
			case 7:
				if (mapTileset != 2) {
					loadTileset((byte) 2);
					mapTileset = 2;
				}
				break;
			case 10:
			case 11:
				if (mapTileset != 3) {
					loadTileset((byte) 3);
					mapTileset = 3;
				}
				break;
			case 12:
			case 13:
				if (mapTileset != 4) {
					loadTileset((byte) 4);
					mapTileset = 4;
				}
				break;
			default:
				break;
		}
	}

	// first call shows the loading screen, the second one loads and places the view
	void enterMap(int map) {
		// Stage 1: the map is changed and the loading screen shown. Stage 2, run from paintMap
		// stage 4: the map is loaded if it changed, movement is reset, and the view is placed
		// around the hero.
		if (loadStage == 0) {
			// Asking for the map already loaded skips loadMap in the second stage, which keeps
			// events and cell updates as they are.
			if (mapIndex != map) {
				unloadMap();
				mapIndex = map;
				loadFlag = 0;
			} else {
				loadFlag = 1;
			}
			mode = MODE_MAP;
			subState = 3;
			loadStage = 1;
			return;
		}
		if (loadFlag == 0) {
			loadMap();
		}
		System.gc();
		moveOffsetX = 0;
		moveOffsetY = 0;
		moveState = 1;
		moveStep = 0;
		keyCode = 8888;
		loadStage = 0;
		// The view starts sightX + 1 columns and sightY + 1 rows before the hero. Example: hero at
		// 22, 18 gives a view origin of 16, 5.
		scrollX = heroCol - sightX - 1;
		scrollY = heroRow - sightY - 1;
		idx = 0;
		// The origin may not go below -1; when it had to be clamped, a map narrower than the view
		// is centered by the shift below.
		if (scrollX <= -1) {
			scrollX = -1;
			idx = 1;
		}
		// Example: on a map 20 wide an origin of 16 would show past the edge (16 + 13 > 19), so it
		// becomes 20 - 12 = 8.
		if (scrollX + viewCols + 2 > mapWidth - 1) {
			if (idx == 1) {
				scrollX -= (viewCols + 2 - mapWidth) / 2;
			} else {
				scrollX = mapWidth - (viewCols + 1);
			}
		}
		idx = 0;
		if (scrollY <= -1) {
			scrollY = -1;
			idx = 1;
		}
		if (scrollY + viewRows + 2 >= mapHeight - 1) {
			if (idx == 1) {
				scrollY -= (viewRows + 2 - mapHeight) / 2;
			} else {
				scrollY = mapHeight - (viewRows + 1);
			}
		}
	}

	/**
	 * Reads "/com/<scene>.c" with the same run-length cell format as maps, keeping only the first
	 * and third bytes of each triple.
	 */
	void loadScene(int scene) {
		sceneTiles = null;
		try {
			String fileName = new StringBuffer().append(scene).append(".c").toString();
			InputStream resourceAsStream = GameMidlet.midlet.getClass()
					.getResourceAsStream(new StringBuffer().append("/com/").append(fileName).toString());
			DataInputStream stream = new DataInputStream(resourceAsStream);
			sceneCols = stream.readByte();
			sceneRows = stream.readByte();
			System.gc();
			sceneTiles = new byte[sceneCols][sceneRows];
			sceneMeta = new byte[sceneCols][sceneRows];
			short repeat = 0;
			idx = 0;
			while (idx < sceneCols) {
				sub = 0;
				while (sub < sceneRows) {
					if (repeat > 0) {
						repeat--;
					} else {
						byte readByte = stream.readByte();
						if (readByte == -2) {
							repeat = (short) (stream.readShort() - 1);
						} else {
							tileBuf[0] = readByte;
							tileBuf[1] = stream.readByte();
							tileBuf[2] = stream.readByte();
						}
					}
					sceneTiles[idx][sub] = tileBuf[0];
					sceneMeta[idx][sub] = tileBuf[2];
					sub++;
				}
				idx++;
			}
			stream.close();
		} catch (Exception e) {}
		System.gc();
	}

	/**
	 * Loads the tile sheet bk<aux>.png and the battle backdrop fb<scrollBlock>.png for a group
	 * from /b.d. scrollBlock is scratch here; updateScrollBlock rewrites it before any read.
	 */
	void loadTileset(byte tileset) {
		// Group 4 uses tile sheet bk1 and every other group bk0; each group has its own backdrop
		// number.
		if (loadedTileset == tileset) {
			return;
		}
		loadedTileset = tileset;
		switch (tileset) {
			case 0:
				aux = 0;
				scrollBlock = 1;
				break;
			case 1:
				aux = 0;
				scrollBlock = 2;
				break;
			case 2:
				aux = 0;
				scrollBlock = 3;
				break;
			case 3:
				aux = 0;
				scrollBlock = 1;
				break;
			case 4:
				aux = 1;
				scrollBlock = 4;
				break;
			default:
				break;
		}
		try {
			InputStream resourceAsStream = GameMidlet.midlet.getClass().getResourceAsStream("/b.d");
			DataInputStream stream = new DataInputStream(resourceAsStream);
			// Pack layout: four skipped bytes, an entry count, then per entry a name length, the
			// name, a data length and the image data. Every entry is decoded even when it is not
			// wanted.
			stream.skipBytes(4);
			byte fileCount = stream.readByte();
			for (int i = 0; i < fileCount; i++) {
				byte nameLength = stream.readByte();
				byte[] nameBytes = new byte[nameLength];
				stream.readFully(nameBytes, 0, nameLength);
				String name = new String(nameBytes, "ISO8859_1");
				int dataLength = stream.readInt();
				byte[] data = new byte[dataLength];
				stream.readFully(data, 0, dataLength);
				Image image = Image.createImage(data, 0, data.length);
				if (name.equals(new StringBuffer().append("bk").append(aux).append(".png").toString())) {
					tileSheet = image;
				}
				if (name.equals(new StringBuffer().append("fb").append(scrollBlock).append(".png").toString())) {
					frameBack = image;
				}
			}
			// tilesPerRow comes from the chosen tile sheet, 16 pixels per tile.
			tilesPerRow = tileSheet.getWidth() / 16;
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decodes every image in /c.d and keeps those with known names: menu, hero, icon, frame,
	 * effect and overlay images. It runs once during the intro.
	 */
	void loadImages() {
		try {
			InputStream resourceAsStream = GameMidlet.midlet.getClass().getResourceAsStream("/c.d");
			DataInputStream stream = new DataInputStream(resourceAsStream);
			stream.skipBytes(4);
			byte fileCount = stream.readByte();
			for (int i = 0; i < fileCount; i++) {
				byte nameLength = stream.readByte();
				byte[] nameBytes = new byte[nameLength];
				stream.readFully(nameBytes, 0, nameLength);
				String name = new String(nameBytes, "ISO8859_1");
				int dataLength = stream.readInt();
				byte[] data = new byte[dataLength];
				stream.readFully(data, 0, dataLength);
				Image image = Image.createImage(data, 0, data.length);
				if (name.equals("t.png")) {
					panelImage = image;
				}
				if (name.equals("fr1.png")) {
					heroFrame1 = image;
				}
				if (name.equals("fr2.png")) {
					heroFrame2 = image;
				}
				if (name.equals("head.png")) {
					headImage = image;
				}
				if (name.equals("role1.png")) {
					roleImages[0] = image;
				}
				if (name.equals("role2.png")) {
					roleImages[1] = image;
				}
				if (name.equals("icon.png")) {
					iconSheet = image;
				}
				if (name.equals("f1.png")) {
					bandImage = image;
				}
				if (name.equals("f2.png")) {
					frameImage = image;
				}
				if (name.equals("fl.png")) {
					flashImage = image;
				}
				if (name.equals("ik.png")) {
					ornamentImage = image;
				}
				if (name.equals("name.png")) {
					nameImage = image;
				}
				if (name.equals("f0.png")) {
					bgImage = image;
				}
				if (name.equals("bk0.png")) {
					tileOverlay = image;
				}
			}
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds text to the queued message, sets the face (-1 for none) and restarts paging. Callers
	 * that want a fresh box clear dialogText first.
	 */
	public void showMessage(String text, int face) {
		dialogText = new StringBuffer().append(dialogText).append(text).toString();
		dialogFace = face;
		messagePending = true;
		dialogPos = 0;
	}

	/**
	 * Confirm, soft keys and down show the next page; up goes back one page.
	 */
	void handleMessageKeys() {
		switch (keyCode) {
			case KEY_SOFT_RIGHT:
			case KEY_SOFT_LEFT:
			case KEY_DOWN:
			case KEY_FIVE:
				dialogPos++;
				break;
			case KEY_UP:
				if (dialogPos > 0) {
					dialogPos--;
				}
				break;
			default:
				break;
		}
		keyCode = 8888;
	}

	/**
	 * Draws the message box with an optional portrait above it and the current one-line page, with
	 * a bobbing arrow. Past the last page it clears the message and lets the game take keys again.
	 */
	void drawMessage(Graphics graphics) {
		int pageLines = 1;
		int boxY = 179;
		int margin = 3;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		drawPanel(graphics, 1, boxY, screenWidth, 30, 0);
		// Faces 0 to 8 have portrait rectangles; the portrait rises 33 pixels above the box.
		if (dialogFace >= 0 && dialogFace <= 11) {
			drawClipped(graphics, headImage, 8, boxY - 33, dialogRects[dialogFace][1], 39, 8 - dialogRects[dialogFace][0],
					boxY - 33);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int lines = 0;
		int column = 0;
		int pos;
		// Skips dialogPos pages of one line each, nine characters per line or up to a '\n'.
		for (pos = 0; pos < dialogText.length() && lines / pageLines < dialogPos; pos++) {
			column++;
			if (column >= dialogCharsPerLine || dialogText.charAt(pos) == '\n') {
				lines++;
				column = 0;
			}
		}
		if (pos < dialogText.length()) {
			graphics.setColor(9202733);
			drawWrappedText(graphics, dialogText, margin + 6, boxY + 7, pos, pageLines, dialogCharsPerLine);
			drawIcon(graphics, 157, 191 - arrowPhase * 2, 6);
			arrowPhase = (byte) ((arrowPhase + 1) % 2);
		} else {
			dialogPos = 0;
			dialogText = "";
			messagePending = false;
		}
	}

	void setDefaultFont(Graphics graphics) {
		graphics.setFont(Font.getFont(0, 0, 0));
	}

	// '\n' breaks a line, '&' restarts the column count without being drawn
	void drawWrappedText(Graphics graphics, String text, int x, int y, int start, int maxLines, int lineLength) {
		// Draws from start up to maxLines lines of lineLength characters, 18 pixels apart; the
		// last line is drawn even when short. Example: "ABCDEFGHI" with lineLength 7 gives
		// "ABCDEFG" then "HI".
		String line = "";
		int lines = 0;
		int column = 0;
		for (; start < text.length() && lines < maxLines; start++) {
			if (text.charAt(start) != '\n' && text.charAt(start) != '&') {
				line = new StringBuffer().append(line).append(text.charAt(start)).toString();
			}
			if (++column >= lineLength || text.charAt(start) == '\n' || start >= text.length() - 1) {
				graphics.drawString(line, x, y + lines * 18, 0);
				lines++;
				column = 0;
				line = "";
			}
			if (text.charAt(start) == '&') {
				column = 0;
			}
		}
	}

	/**
	 * Writes one record: map, hero cell, play time, 32 shorts and experience per hero, every item
	 * count (plus column 1 for ids above 45), and the 200 flags. That is 527 bytes. It creates the
	 * record on the first save and overwrites record 1 after that.
	 */
	public void saveGame() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(mapIndex);
			out.writeByte(heroCol);
			out.writeByte(heroRow);
			// Saves the total time so far, so loadGame can continue the clock from it.
			out.writeLong(System.currentTimeMillis() - playStartTime + playTimeBase);
			idx = 0;
			while (idx < heroStats.length) {
				sub = 0;
				while (sub < heroStats[0].length) {
					out.writeShort(heroStats[idx][sub]);
					sub++;
				}
				out.writeInt(heroExp[idx]);
				idx++;
			}
			idx = 0;
			while (idx < itemStats.length) {
				out.writeShort(itemStats[idx][0]);
				// Column 1 is also saved for rows from 46, because gainSkillExp raises it there.
				if (idx > 45) {
					out.writeShort(itemStats[idx][1]);
				}
				idx++;
			}
			idx = 0;
			while (idx < flags.length) {
				out.writeByte(flags[idx]);
				idx++;
			}
			byte[] record = bytes.toByteArray();
			out.close();
			bytes.close();
			RecordStore store = RecordStore.openRecordStore("sunx_mt", true);
			try {
				if (store.getNumRecords() <= 0) {
					store.addRecord(record, 0, record.length);
				} else {
					store.setRecord(1, record, 0, record.length);
				}
			} finally {
				store.closeRecordStore();
			}
			System.gc();
			// Cleared first, so the result message does not join any queued text.
			dialogText = "";
			showMessage("\u4fdd\u5b58\u6210\u529f", -1);
		} catch (Exception e) {
			// A save that failed, say on a full store, says so instead of leaving the player
			// believing it worked.
			dialogText = "";
			showMessage("\u4fdd\u5b58\u5931\u8d25", -1);
		}
	}

	/**
	 * Reads the saved record in the order saveGame wrote it and enters the saved map. It returns 0
	 * only when no save exists, after showing a message; a read that throws returns 1.
	 */
	public byte loadGame() {
		try {
			RecordStore store = RecordStore.openRecordStore("sunx_mt", true);
			if (store.getNumRecords() > 0) {
				byte[] record = store.getRecord(1);
				store.closeRecordStore();
				ByteArrayInputStream bytes = new ByteArrayInputStream(record);
				DataInputStream in = new DataInputStream(bytes);
				val = in.readByte();
				// Read unsigned to match writeByte, so cells 0 to 255 come back as written.
				heroCol = (short) in.readUnsignedByte();
				heroRow = (short) in.readUnsignedByte();
				playTimeBase = in.readLong();
				playStartTime = System.currentTimeMillis();
				idx = 0;
				while (idx < heroStats.length) {
					sub = 0;
					while (sub < heroStats[0].length) {
						heroStats[idx][sub] = in.readShort();
						sub++;
					}
					heroExp[idx] = in.readInt();
					idx++;
				}
				idx = 0;
				while (idx < itemStats.length) {
					itemStats[idx][0] = in.readShort();
					if (idx > 45) {
						itemStats[idx][1] = in.readShort();
					}
					idx++;
				}
				idx = 0;
				while (idx < flags.length) {
					flags[idx] = in.readByte();
					idx++;
				}
				in.close();
				bytes.close();
				System.gc();
				// Marks no map loaded, so enterMap reloads even the map in memory and the saved
				// events start fresh.
				mapIndex = -1;
				mapTileset = -1;
				loadStage = 0;
				enterMap(val);
				return 1;
			}
			store.closeRecordStore();
			dialogText = "";
			showMessage("\u6ca1\u6709\u8fdb\u5ea6", -1);
			return 0;
		} catch (Exception e) {
			return 1;
		}
	}

	/**
	 * Finds one entry by name in a pack with the layout loadTileset reads, skipping the data of
	 * the others without decoding it. It returns null when the name is missing or reading fails.
	 */
	public Image loadPackedImage(String name, String pack) {
		try {
			InputStream resourceAsStream = GameMidlet.midlet.getClass().getResourceAsStream(pack);
			DataInputStream stream = new DataInputStream(resourceAsStream);
			stream.skipBytes(4);
			byte fileCount = stream.readByte();
			int i = 0;
			while (i < fileCount) {
				byte nameLength = stream.readByte();
				byte[] nameBytes = new byte[nameLength];
				stream.readFully(nameBytes, 0, nameLength);
				String entryName = new String(nameBytes, "ISO8859_1");
				int dataLength = stream.readInt();
				if (!entryName.equals(name)) {
					stream.skipBytes(dataLength);
					i++;
					continue;
				}
				byte[] data = new byte[dataLength];
				stream.readFully(data, 0, dataLength);
				Image image = Image.createImage(data, 0, data.length);
				stream.close();
				return image;
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	// number keys 2/4/6/8 act as directions, fire acts as 5
	public void keyPressed(int key) {
		// Translates the number keys first, then stores the key for the next frame; fire is stored
		// as 5 so painters handle a single confirm code.
		switch (key) {
			case KEY_NUM2:
				key = KEY_UP;
				break;
			case KEY_NUM4:
				key = KEY_LEFT;
				break;
			case KEY_NUM6:
				key = KEY_RIGHT;
				break;
			case KEY_NUM8:
				key = KEY_DOWN;
				break;
			default:
				break;
		}
		keyCode = key;
		if (key == KEY_FIRE) {
			keyCode = KEY_FIVE;
		}
	}

	/**
	 * Releasing a direction key on the free-walking map clears it, so walking stops; everywhere
	 * else a key stays until a painter consumes it.
	 */
	public void keyReleased(int key) {
		switch (key) {
			case KEY_NUM2:
				key = KEY_UP;
				break;
			case KEY_NUM4:
				key = KEY_LEFT;
				break;
			case KEY_NUM6:
				key = KEY_RIGHT;
				break;
			case KEY_NUM8:
				key = KEY_DOWN;
				break;
			default:
				break;
		}
		if (mode == MODE_MAP && subState == 0 && !messagePending) {
			switch (key) {
				case KEY_RIGHT:
				case KEY_LEFT:
				case KEY_DOWN:
				case KEY_UP:
					keyCode = 8888;
					break;
				default:
					break;
			}
		}
	}
}
