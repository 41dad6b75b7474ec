/*
 * Calls GameScreen's rule methods directly on the instance GameDriver started, after stopping its
 * loop, and checks the numbers they produce: element multipliers, attack, magic and monster
 * damage, victory rewards, owned-item lookup, equipping, event conditions and joins, map loading,
 * and the save record. Each test begins from freshGame, which reinitialises data and game state
 * and reloads map 1, so changes do not leak between tests. Methods that carry battle and item
 * logic in their painting are given an off-screen 176 by 208 Graphics. Calling paintActions
 * repeatedly advances a battle the way frames would.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The rules the jobs rest on, called on the game's own screen once its loop has stopped, so that
 * nothing else changes its fields.
 */
public class RulesTest extends GameDriver {
	static Graphics graphics;

	@BeforeClass
	public static void stopTheLoop() {
		// Clearing running ends the loop, and the loop's end destroys the MIDlet, as ExitTest also
		// shows. Waiting for that means no painter runs while the tests below change fields.
		GameScreen.running = false;
		waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != GameMidlet.midlet);
		graphics = Image.createImage(176, 208).getGraphics();
	}

	@Before
	public void freshGame() {
		// Both inits run before loadMap. keyCode 8888 is the value GameDriver.press waits for, so
		// no key is left waiting for the painting methods to read.
		game.initData();
		game.initGameState();
		game.mode = GameScreen.MODE_MAP;
		game.dialogText = "";
		game.keyCode = 8888;
		// map 1 brings the monster sheet and the battle backdrop
		game.mapIndex = 1;
		game.loadMap();
	}

	@Test
	public void elementTable() {
		// applyElement takes the attacking element, the defending element and a value. It returns
		// the value doubled, unchanged, or cut to a third by integer division: 10 becomes 20, 10
		// or 3, and 2 becomes 0.
		assertEquals(20, game.applyElement(1, 3, 10));
		assertEquals(10, game.applyElement(1, 2, 10));
		assertEquals(20, game.applyElement(3, 2, 10));
		assertEquals(3, game.applyElement(3, 1, 10));
		assertEquals(3, game.applyElement(3, 3, 10));
		assertEquals(10, game.applyElement(3, 4, 10));
		assertEquals(3, game.applyElement(4, 4, 10));
		assertEquals(20, game.applyElement(4, 5, 10));
		assertEquals(3, game.applyElement(5, 5, 10));
		assertEquals(20, game.applyElement(5, 4, 10));
		assertEquals(3, game.applyElement(5, 1, 10));
		assertEquals(10, game.applyElement(2, 3, 10));
		assertEquals(0, game.applyElement(4, 1, 2));
	}

	/** Monster type 10 (defence 6, element 4) stands in slot 1 behind a type 3 in slot 0. */
	void twoMonsters() {
		// resetBattle empties the units before addMonster fills slots 0 and 1. Turn, step, phase
		// and last target are zeroed so paintActions starts a fresh action.
		game.resetBattle();
		game.addMonster(3);
		game.addMonster(10);
		game.mode = GameScreen.MODE_BATTLE;
		game.turnIdx = 0;
		game.subStep = 0;
		game.battlePhase = 0;
		game.lastTarget = -1;
	}

	@Test
	public void heroAttackUsesTheWeaponElementAgainstTheHitMonster() {
		twoMonsters();
		// Hero 0 gets attack 200 and weapon 14 and is alone in the turn order, with action 11
		// aimed at target -1.
		game.heroStats[0][6] = 200;
		game.heroStats[0][20] = 14;
		game.heroActions[0][0] = 11;
		game.heroActions[0][1] = -1;
		game.turnOrder[0] = 0;
		game.turnCount = 1;
		game.paintActions(graphics);
		// (20 + 1 - 6) * 1, a third for fire on fire; the random cut of a value below 10 is 0.
		assertEquals(5, game.dmg);

		game.heroStats[0][1] = 3;
		game.heroStats[0][20] = 13;
		// subStep is reset so that paintActions runs the same attack again with the new level and
		// weapon.
		game.subStep = 0;
		game.paintActions(graphics);
		// Ice on fire doubles, and level 3 doubles: 15 * 2 * 2, less up to 6.
		assertTrue(String.valueOf(game.dmg), game.dmg >= 54 && game.dmg <= 60);
	}

	@Test
	public void magicDamageUsesMagicPowerDefenceLevelAndElement() {
		twoMonsters();
		game.heroActions[1][1] = 42;
		// The magic id is read from heroActions[1][1]. The target is the type 10 monster in slot
		// 1.
		game.computeMagicDamage(1, 1);
		// 30 / 10 + 25 - 6 = 22, a third for element 4 against 4
		assertEquals(7, game.dmg);
		game.heroActions[1][1] = 44;
		// Level 2 doubles the sum given in the comment below.
		game.heroStats[1][1] = 2;
		game.computeMagicDamage(1, 1);
		// (3 + 19 - 6) * 2, doubled for element 5 against 4
		assertEquals(64, game.dmg);
		game.heroActions[1][1] = 40;
		// Column 9 supplied the first term, 30 / 10 = 3 in the first case, so at 0 that term drops
		// out.
		game.heroStats[1][9] = 0;
		game.computeMagicDamage(1, 1);
		// 0 + 18 - 6 = 12, times 2, element 3 against 4 unchanged
		assertEquals(24, game.dmg);
	}

	@Test
	public void allTargetMagicHitsEveryMonsterAndPaysItsMpOnce() {
		twoMonsters();
		// Both monsters get 500 HP so that neither falls. Hero 0 has 30 MP and queues action 13
		// with magic 41. Seven calls carry the action through, hitting both monsters while paying
		// the MP once.
		game.battleUnits[0][1] = 500;
		game.battleUnits[1][1] = 500;
		game.heroStats[0][3] = 30;
		game.heroActions[0][0] = 13;
		game.heroActions[0][1] = 41;
		game.turnOrder[0] = 0;
		game.turnCount = 1;
		for (int frame = 0; frame < 7; frame++) {
			game.paintActions(graphics);
		}
		assertTrue(game.battleUnits[0][1] < 500);
		assertTrue(game.battleUnits[1][1] < 500);
		// magic 41 costs 12
		assertEquals(18, game.heroStats[0][3]);
	}

	@Test
	public void monsterAttackDamageAndItsChanceToActAgain() {
		game.resetBattle();
		game.addMonster(10);
		game.mode = GameScreen.MODE_BATTLE;
		// Hero 1 is out of the party with column 0 at 0, so hero 0, with 100 HP and armor 24 in
		// column 21, is the only target and lastTarget becomes 0.
		game.heroStats[1][0] = 0;
		game.heroStats[0][2] = 100;
		game.heroStats[0][21] = 24;
		game.turnOrder[0] = 10;
		game.turnCount = 1;
		game.turnIdx = 0;
		game.subStep = 0;
		game.battlePhase = 0;
		game.paintActions(graphics);
		assertEquals(0, game.lastTarget);
		// (12 - 3) * 4 = 36, doubled by armor of element 5, less up to 7.
		assertTrue(String.valueOf(game.dmg), game.dmg >= 65 && game.dmg <= 72);

		// The attacker in slot 0 hits hero 1; slot 1 is empty.
		game.monsterStats[10][10] = 1000;
		// monsterStats[10][10] at 1000 makes the attacker act again, leaving turnIdx at 2. At 0 it
		// moves on to 3.
		game.heroStats[1][0] = 1;
		game.heroStats[1][2] = 50;
		game.dmg = 5;
		game.hitFlag = 1;
		game.turnIdx = 2;
		game.applyAction(0, 1, -2);
		assertEquals(45, game.heroStats[1][2]);
		assertEquals("acts again", 2, game.turnIdx);
		game.monsterStats[10][10] = 0;
		game.applyAction(0, 1, -2);
		assertEquals(3, game.turnIdx);
		// A 99-point hit on 45 HP floors hero 1's HP at 0 and sets battlePhase to 1.
		game.dmg = 99;
		game.applyAction(0, 1, -2);
		assertEquals(0, game.heroStats[1][2]);
		assertEquals("the hero falls", 1, game.battlePhase);
	}

	@Test
	public void victoryGivesExperienceAndAtMostOneLevel() {
		game.resetBattle();
		game.addMonster(3);
		// Slot 0 at -1 HP with battleResult 1 makes showBattleResult pay out a win. Hero 0 goes
		// from 15 to 16 experience, to level 2 with 16 max HP, full HP and 42 attack. Hero 1
		// starts at 200 experience but still rises only to level 2.
		game.battleUnits[0][1] = -1;
		game.battleResult = 1;
		game.heroExp[0] = 15;
		game.heroExp[1] = 200;
		game.heroStats[1][2] = 1;
		game.showBattleResult(graphics);
		assertEquals(16, game.heroExp[0]);
		assertEquals(2, game.heroStats[0][1]);
		assertEquals(16, game.heroStats[0][4]);
		assertEquals(16, game.heroStats[0][2]);
		assertEquals(42, game.heroStats[0][6]);
		assertEquals("one level a battle", 2, game.heroStats[1][1]);
		assertEquals(7, game.subState);
		assertTrue(game.messagePending);

		game.heroExp[0] = 0;
		// At 0 HP hero 0 gains nothing, so its experience stays at 0.
		game.heroStats[0][2] = 0;
		game.showBattleResult(graphics);
		assertEquals("a fallen hero gets nothing", 0, game.heroExp[0]);
	}

	@Test
	public void findOwnedItemRanksOwnedIdsInOrder() {
		// A new game owns 0, 5 and 46.
		assertEquals(0, game.findOwnedItem(0, 0, 50));
		assertEquals(5, game.findOwnedItem(1, 0, 50));
		assertEquals(46, game.findOwnedItem(2, 0, 50));
		assertEquals(-1, game.findOwnedItem(3, 0, 50));
		assertEquals(-1, game.findOwnedItem(-1, 0, 50));
		assertEquals(46, game.findOwnedItem(0, 10, 50));
	}

	/** Picks item for hero 0 on the item page and confirms. */
	void confirmItem(int item) {
		// Setting keyCode to confirm lets one paintItemUse call act on the selection without the
		// game loop.
		game.selItem = (byte) item;
		game.selHero = 0;
		game.keyCode = GameScreen.KEY_FIVE;
		game.paintItemUse(graphics);
	}

	@Test
	public void equippingSwapsTheSlotAndUnequippingGivesItBack() {
		game.itemStats[10][0] = 1;
		game.itemStats[11][0] = 1;
		game.itemStats[23][0] = 1;
		game.itemStats[40][0] = 1;
		// Equipping 10 then 11 swaps the weapon in column 20 and returns 10 to the bag. Item 23
		// raises column 7 to 130. Item 40 fills column 23 and leaves column 6 at 80.
		confirmItem(10);
		assertEquals(10, game.heroStats[0][20]);
		assertEquals(50, game.heroStats[0][6]);
		assertEquals(0, game.itemStats[10][0]);
		confirmItem(11);
		assertEquals(11, game.heroStats[0][20]);
		assertEquals(80, game.heroStats[0][6]);
		assertEquals(1, game.itemStats[10][0]);
		assertEquals(0, game.itemStats[11][0]);
		confirmItem(23);
		assertEquals(130, game.heroStats[0][7]);
		confirmItem(40);
		assertEquals(40, game.heroStats[0][23]);
		assertEquals(80, game.heroStats[0][6]);

		// Item 46 first opens the slot list; row 1 is the weapon.
		confirmItem(46);
		assertEquals(1, game.useMenuMode);
		assertEquals(11, game.heroStats[0][20]);
		confirmItem(46);
		assertEquals(0, game.heroStats[0][20]);
		assertEquals(30, game.heroStats[0][6]);
		assertEquals(1, game.itemStats[11][0]);
		assertEquals(1, game.itemStats[46][0]);
		assertEquals(0, game.useMenuMode);

		// applyEquipBonus adds item 30's bonus to column 8 with sign 1 and removes it with -1,
		// taking it from 20 to 50 and back.
		game.applyEquipBonus((byte) 0, (byte) 30, (byte) 1);
		assertEquals(50, game.heroStats[0][8]);
		game.applyEquipBonus((byte) 0, (byte) 30, (byte) -1);
		assertEquals(20, game.heroStats[0][8]);
	}

	@Test
	public void eventConditionKeyRangesAndSettings() {
		ScriptEvent event = new ScriptEvent();
		// An event with no conditions passes. A plain code checks flag 7 against 2, failing at 0
		// and passing at 2. 1xxx needs at least the given count of item xxx, and 3xxx needs fewer.
		// Overwriting conditions[2][0] in place shows that 2xxx always passes.
		assertTrue("no conditions", event.checkConditions(game));
		event.conditions = new short[3][2];
		event.addCondition(7, 2);
		assertFalse(event.checkConditions(game));
		game.flags[7] = 2;
		assertTrue(event.checkConditions(game));
		event.addCondition(1003, 2);
		assertFalse("1xxx: at least 2 of item 3", event.checkConditions(game));
		game.itemStats[3][0] = 2;
		assertTrue(event.checkConditions(game));
		event.addCondition(3003, 3);
		assertTrue("3xxx: fewer than 3 of item 3", event.checkConditions(game));
		game.itemStats[3][0] = 3;
		assertFalse(event.checkConditions(game));
		event.conditions[2][0] = 2005;
		assertTrue("2xxx always passes", event.checkConditions(game));

		event.settings = new short[0][2];
		// With no settings, matchesSettings fails and applyCellUpdates leaves 30,24 blocked. Once
		// setting flag 2 = 1 matches, the update writes tile 8 and block 0 there.
		assertFalse(event.matchesSettings(game));
		event.cellUpdates = new byte[1][5];
		event.addCellUpdate(8, 30, 24, 0, -1);
		event.applyCellUpdates(game);
		assertEquals("no settings, no change", 1, game.mapBlock[30][24]);
		event.settings = new short[1][2];
		event.addSetting(2, 1);
		game.flags[2] = 1;
		event.applyCellUpdates(game);
		assertEquals(0, game.mapBlock[30][24]);
		assertEquals(8, game.mapTiles[30][24]);
	}

	@Test
	public void joiningHeroIsLevelledToOneBelowTheLeader() {
		ScriptEvent event = new ScriptEvent();
		event.settings = new short[0][2];
		event.keys = new short[1];
		event.values = new short[1];
		event.addKeyValue(1069, 2);
		game.heroStats[0][1] = 5;
		// State 5 makes update run the key and value step at once. Key 1069 with value 2 brings in
		// hero 2 at level 4, one below the leader's 5. Hero 2 gets max HP 15 filled to full,
		// attack 38, and the experience in expTable[2].
		event.state = 5;
		event.update(game, graphics);
		assertEquals(1, game.heroStats[2][0]);
		assertEquals(4, game.heroStats[2][1]);
		assertEquals(9 + 3 * 2, game.heroStats[2][4]);
		assertEquals(game.heroStats[2][4], game.heroStats[2][2]);
		assertEquals(20 + 3 * 6, game.heroStats[2][6]);
		assertEquals(game.expTable[2], game.heroExp[2]);
	}

	@Test
	public void mapRunsCarryAcrossColumnsAndEdgesBlock() {
		// Map 1 is 40 by 40 and its cells are indexed by column, then row. Every cell of column 0
		// is tile 0, block 1 and object -1.
		assertEquals(40, game.mapHeight);
		// Column 0 and the top of column 1 are one run of wall.
		for (int row = 0; row < 40; row++) {
			assertArrayEquals(new byte[] { 0, 1, -1 },
					new byte[] { game.mapTiles[0][row], game.mapBlock[0][row], game.mapObjects[0][row] });
		}
		assertEquals(1, game.mapBlock[1][0]);
		assertEquals(0, game.mapBlock[1][1]);
		// Object 111 sits at 21,19, the person that blocks the walking test. Block 2 at 19,15
		// still lets the hero pass, and the far corner 39,39 is blocked.
		assertEquals(111, game.mapObjects[21][19]);
		assertEquals(2, game.mapBlock[19][15]);
		assertEquals(1, game.mapBlock[39][39]);
		// What follows the cells is read in step.
		assertArrayEquals(new byte[] { 3, 4, 5, 0, 0 }, game.encounterTypes);
		// After the encounter types come the rate 80 and three events, the first at column 21 and
		// the third at column 31.
		assertEquals(80, game.encounterRate);
		assertEquals(3, game.eventCount);
		assertEquals(21, game.mapEvents[0].posX);
		assertEquals(31, game.mapEvents[2].posX);

		// canWalk is false off each edge and on the person's cell, and true on block 2.
		assertFalse(game.canWalk(-1, 5));
		assertFalse(game.canWalk(40, 5));
		assertFalse(game.canWalk(5, 40));
		assertFalse(game.canWalk(21, 19));
		assertTrue(game.canWalk(19, 15));
	}

	@Test
	public void saveRecordRoundTrip() throws Exception {
		// saveGame writes one 527-byte record to store sunx_mt. loadGame reads it back, returns 1
		// and leaves subState at 3.
		game.mapIndex = 2;
		game.heroCol = 12;
		game.heroRow = 14;
		game.heroStats[1][6] = 123;
		game.heroExp[2] = 77;
		game.itemStats[40][0] = 3;
		game.itemStats[47][1] = 9;
		game.flags[199] = 5;
		game.saveGame();
		RecordStore store = RecordStore.openRecordStore("sunx_mt", false);
		assertEquals(527, store.getRecordSize(1));
		store.closeRecordStore();

		// initGameState and these direct writes clear what was saved, so every value asserted
		// below, including item 47's column 1 and flag 199, must come from the record.
		game.initGameState();
		game.itemStats[47][1] = 0;
		game.heroCol = 0;
		assertEquals(1, game.loadGame());
		assertEquals(2, game.mapIndex);
		assertEquals(12, game.heroCol);
		assertEquals(14, game.heroRow);
		assertEquals(123, game.heroStats[1][6]);
		assertEquals(77, game.heroExp[2]);
		assertEquals(3, game.itemStats[40][0]);
		assertEquals(9, game.itemStats[47][1]);
		assertEquals(5, game.flags[199]);
		assertEquals(3, game.subState);
	}
}
