/*
 * Drives the running game through its keys and checks the fields GameScreen exposes afterwards:
 * the intro order, menu wrapping, story scrolling, save and continue, the help screens, walking,
 * scripted and random events, battles, the game and system menus, and pausing. All tests share the
 * one game that GameDriver starts once for the class, so state carries over between them. Each
 * test except the intro check therefore resets through toMainMenu or newGame first. Most keys go
 * through press, which waits for the game to consume the key and then one frame, so the asserts
 * read settled state. Raw keyPressed and keyReleased are used where holding a key matters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * One test a job of ../shared/jobs.md, through the running game. Exit has its own class, as it
 * ends the game.
 */
public class JobsTest extends GameDriver {

	@Test
	public void startShowsBothSplashesThenTitleThenMainMenu() {
		// introSeen was filled by GameDriver.startGame before any test ran. 120 is the splash
		// image width it recorded. "title true" means the name image, the tile overlay and role
		// image 1 were all loaded by the time the title showed.
		assertEquals(Arrays.asList("logo1 120", "logo2 120", "title true", "menu"), introSeen);
	}

	@Test
	public void mainMenuWrapsBothWays() {
		// toMainMenu forces row 0, so up wraps to row 4 and down wraps back to 0 before moving on
		// to 1.
		toMainMenu();
		press(GameScreen.KEY_UP);
		assertEquals(4, game.menuSel);
		press(GameScreen.KEY_DOWN);
		assertEquals(0, game.menuSel);
		press(GameScreen.KEY_DOWN);
		assertEquals(1, game.menuSel);
	}

	@Test
	public void newAdventureScrollsTheStoryThenStartsOnMap1() {
		toMainMenu();
		// Confirming row 0 opens the story, which the game shows at subState 6.
		press(GameScreen.KEY_FIVE);
		waitFor("the story", () -> game.subState == 6);
		int before = game.textScroll;
		press(GameScreen.KEY_DOWN);
		// One press plus its trailing frame must raise textScroll by at least 12.
		assertTrue("down speeds the story", game.textScroll - before >= 12);
		before = game.textScroll;
		press(GameScreen.KEY_UP);
		assertTrue("up moves it back", game.textScroll < before);
		press(GameScreen.KEY_SOFT_RIGHT);
		// The right soft key leaves the story for map mode, passing through sub-states 3 and above
		// before settling at subState 0.
		waitFor("the loading screen", () -> game.mode == GameScreen.MODE_MAP && game.subState >= 3);
		waitFor("map 1", () -> game.subState == 0);
		// A new game puts the hero at column 22, row 18, facing direction 1, on a map 40 cells
		// wide, with 15 of item 0.
		assertEquals(1, game.mapIndex);
		assertEquals(22, game.heroCol);
		assertEquals(18, game.heroRow);
		assertEquals(1, game.heroDir);
		assertEquals(40, game.mapWidth);
		assertEquals(15, game.itemStats[0][0]);
	}

	@Test
	public void continueSaysWhenNoSaveAndOtherwiseReturnsToTheSavedCell() throws Exception {
		// Deleting the save store makes Continue find nothing. The exception thrown when no store
		// exists yet is ignored.
		try {
			RecordStore.deleteRecordStore("sunx_mt");
		} catch (Exception e) {
			// no store yet
		}
		toMainMenu();
		// Row 1 is Continue. With no save it only opens a message, and once closed the game is
		// still on the main menu at subState 0.
		press(GameScreen.KEY_DOWN);
		press(GameScreen.KEY_FIVE);
		waitFor("the message", () -> game.messagePending);
		assertEquals("\u6ca1\u6709\u8fdb\u5ea6", game.dialogText);
		closeMessages();
		assertEquals(GameScreen.MODE_MENU, game.mode);
		assertEquals(0, game.subState);

		newGame();
		// One step right from 22,18 lands on 23,19, as the walking test shows. System menu row 1
		// saves there, and row 4 leaves for the main menu.
		walk(GameScreen.KEY_RIGHT);
		systemMenuRow(1);
		closeMessages();
		systemMenuRow(4);
		waitFor("the main menu", () -> game.mode == GameScreen.MODE_MENU);
		// These fields are overwritten so that the position asserted below can only have come from
		// the saved record.
		game.heroCol = 0;
		game.mapIndex = -1;
		press(GameScreen.KEY_DOWN);
		press(GameScreen.KEY_FIVE);
		waitFor("the saved map", () -> game.mode == GameScreen.MODE_MAP && game.subState == 0 && game.mapIndex == 1);
		assertEquals(23, game.heroCol);
		assertEquals(19, game.heroRow);
	}

	@Test
	public void helpAndAboutScrollAndCloseWithTheRightSoftKey() {
		toMainMenu();
		// Rows 2 and 3 open help (subState 3) and about (subState 4). Help scrolls on its own over
		// three frames. The right soft key returns to subState 0 with textScroll reset to 0.
		press(GameScreen.KEY_DOWN);
		press(GameScreen.KEY_DOWN);
		press(GameScreen.KEY_FIVE);
		waitFor("help", () -> game.subState == 3);
		frames(3);
		assertTrue(game.textScroll > 0);
		press(GameScreen.KEY_SOFT_RIGHT);
		assertEquals(0, game.subState);
		assertEquals(0, game.textScroll);
		press(GameScreen.KEY_DOWN);
		press(GameScreen.KEY_FIVE);
		waitFor("about", () -> game.subState == 4);
		press(GameScreen.KEY_SOFT_RIGHT);
		assertEquals(0, game.subState);
	}

	@Test
	public void walkingMovesScrollsTurnsWhenBlockedAndIsHeldAtTheEdge() {
		newGame();
		int scrollX = game.scrollX;
		int scrollY = game.scrollY;
		// Right moves the hero one column and one row at once, and both scroll offsets follow by
		// one.
		walk(GameScreen.KEY_RIGHT);
		assertEquals(23, game.heroCol);
		assertEquals(19, game.heroRow);
		assertEquals(scrollX + 1, game.scrollX);
		assertEquals(scrollY + 1, game.scrollY);
		walk(GameScreen.KEY_LEFT);
		assertEquals(22, game.heroCol);
		assertEquals(18, game.heroRow);

		// The person at 21,19 blocks the way down; the hero still turns.
		game.heroDir = 2;
		// Down is held six frames while the person blocks the step, then released. heroDir changes
		// from the forced 2 to 1, but the cell stays 22,18.
		game.keyPressed(GameScreen.KEY_DOWN);
		frames(6);
		game.keyReleased(-2);
		assertEquals(1, game.heroDir);
		assertEquals(22, game.heroCol);
		assertEquals(18, game.heroRow);

		// The hash key flips flags[189] between 0 and 1, so after one press it equals one minus
		// its old value.
		byte sprite = game.flags[189];
		press(GameScreen.KEY_HASH);
		assertEquals(1 - sprite, game.flags[189]);

		// Up-left to the top wall: the view is held at its edge.
		walkSteps(GameScreen.KEY_LEFT, 17);
		// Seventeen left steps from row 18 reach row 1, and scrollY sits at -1 there.
		assertEquals(1, game.heroRow);
		assertEquals(-1, game.scrollY);
		// Another left, held for six frames, moves neither the hero nor the view.
		game.keyPressed(GameScreen.KEY_LEFT);
		frames(6);
		game.keyReleased(-3);
		assertEquals(1, game.heroRow);
		assertEquals(-1, game.scrollY);
	}

	@Test
	public void talkingToThePersonGivesTheRewardOnce() {
		newGame();
		// Confirming at the start cell talks to the person. The loop confirms up to 80 times while
		// the event or a message is open.
		press(GameScreen.KEY_FIVE);
		StringBuffer shown = new StringBuffer();
		for (int i = 0; i < 80 && (game.eventActive || game.messagePending); i++) {
			// Text already in the buffer is not appended again, so a message that stays open
			// across several presses is logged once, prefixed by its face number.
			if (game.messagePending && shown.indexOf(game.dialogText) < 0) {
				shown.append(game.dialogFace).append(game.dialogText).append('|');
			}
			press(GameScreen.KEY_FIVE);
		}
		assertFalse(game.eventActive);
		// The reward sets flag 1, gives one each of items 10 and 40, and raises item 3 to 2.
		assertEquals(1, game.flags[1]);
		assertEquals(1, game.itemStats[10][0]);
		assertEquals(1, game.itemStats[40][0]);
		assertEquals(2, game.itemStats[3][0]);
		assertTrue("the person speaks with portrait 1", shown.indexOf("1") == 0);
		// The expected line is face -1 followed by the game's literal and then each item name with
		// its count, in the order the event gives them.
		String reward = "-1\u5f97\u5230" + game.itemNames[10][0] + "X1 " + game.itemNames[40][0] + "X1 "
				+ game.itemNames[3][0] + "X2 ";
		assertTrue(shown.toString(), shown.indexOf(reward) >= 0);

		// A second confirm opens no event or message, and item 10 stays at 1, so the reward is not
		// given twice.
		press(GameScreen.KEY_FIVE);
		frames(2);
		assertFalse("the event ran once", game.eventActive || game.messagePending);
		assertEquals(1, game.itemStats[10][0]);
	}

	@Test
	public void scriptedBattleOpensTheGateAndStepEventsChangeMapsAndRestore() {
		newGame();
		// Two steps right reach the event cell. Its message leads to a battle against monster
		// types 4 and 5, slot 2 holds -1, and cell 30,24 is still blocked.
		walkSteps(GameScreen.KEY_RIGHT, 2);
		waitFor("the event's message", () -> game.messagePending);
		closeMessages();
		waitFor("the scripted battle", () -> game.mode == GameScreen.MODE_BATTLE);
		assertEquals(4, game.battleUnits[0][0]);
		assertEquals(5, game.battleUnits[1][0]);
		assertEquals(-1, game.battleUnits[2][1]);
		assertEquals(1, game.mapBlock[30][24]);
		fightUntilOver();
		closeMessages();
		waitFor("the event to end", () -> game.mode == GameScreen.MODE_MAP && !game.eventActive);
		// Winning sets flag 2, unblocks 30,24 and leaves hero 0 with 3 experience.
		assertEquals(1, game.flags[2]);
		assertEquals(0, game.mapBlock[30][24]);
		assertEquals(3, game.heroExp[0]);

		// Four steps right, one up and two right lead off map 1 onto map 2 at 10,12, where an
		// entry event shows a message.
		walkSteps(GameScreen.KEY_RIGHT, 4);
		walk(GameScreen.KEY_UP);
		walkSteps(GameScreen.KEY_RIGHT, 2);
		waitFor("map 2", () -> game.mapIndex == 2 && game.subState == 0);
		assertEquals(10, game.heroCol);
		assertEquals(12, game.heroRow);
		waitFor("map 2's entry message", () -> game.messagePending);
		closeMessages();
		waitFor("the entry event to end", () -> !game.eventActive);

		// Hero 0's HP in column 2 and hero 1's MP in column 3 are lowered, so the event two steps
		// on must refill them to their maxima in columns 4 and 5.
		game.heroStats[0][2] = 1;
		game.heroStats[1][3] = 0;
		walkSteps(GameScreen.KEY_RIGHT, 2);
		closeMessages();
		waitFor("the restore event to end", () -> !game.eventActive);
		assertEquals(game.heroStats[0][4], game.heroStats[0][2]);
		assertEquals(game.heroStats[1][5], game.heroStats[1][3]);

		// Down two, left, then down leads back to map 1 at 32,26. The reloaded map still has 30,24
		// unblocked.
		walkSteps(GameScreen.KEY_DOWN, 2);
		walk(GameScreen.KEY_LEFT);
		walk(GameScreen.KEY_DOWN);
		waitFor("map 1 again", () -> game.mapIndex == 1 && game.subState == 0);
		assertEquals(32, game.heroCol);
		assertEquals(26, game.heroRow);
		assertEquals("the gate stays open", 0, game.mapBlock[30][24]);
	}

	@Test
	public void eventsJoinAHeroChainAndEndTheGame() {
		newGame();
		// join sits at 23,19, the cell one step right of the start. It needs at least 1 of item 0
		// and fewer than 6 of item 5, shows one message with face 2, and then links to event 77.
		ScriptEvent join = new ScriptEvent();
		join.triggerType = 1;
		join.posX = 23;
		join.posY = 19;
		// Each array is allocated to exactly the number of add calls that follow.
		join.conditions = new short[2][2];
		join.addCondition(1000, 1);
		join.addCondition(3005, 6);
		join.settings = new short[1][2];
		join.addSetting(5, 1);
		join.messages = new String[1];
		join.messageFaces = new byte[1];
		join.addMessage("\u585e\u62c9", 2);
		join.keys = new short[1];
		join.values = new short[1];
		// Key 1069 with value 2 makes hero 2 join, as RulesTest checks.
		join.addKeyValue(1069, 2);
		join.setLink(77);
		ScriptEvent end = new ScriptEvent();
		end.id = 77;
		end.settings = new short[0][2];
		end.messages = new String[0];
		end.keys = new short[1];
		end.values = new short[1];
		// Key 1069 with value 12 in the linked event ends the game.
		end.addKeyValue(1069, 12);
		// Arrays.copyOf keeps the map's own events and adds two empty slots for the new ones.
		// eventCount is raised to match, so both new events are seen.
		ScriptEvent[] events = Arrays.copyOf(game.mapEvents, game.eventCount + 2);
		events[game.eventCount] = join;
		events[game.eventCount + 1] = end;
		game.mapEvents = events;
		game.eventCount += 2;

		walk(GameScreen.KEY_RIGHT);
		waitFor("the message", () -> game.messagePending);
		closeMessages();
		// After the chain, the game is on the main menu at subState 0 with mapTiles cleared. Hero
		// 2 has joined with full HP, and flag 5 is 1.
		waitFor("the main menu", () -> game.mode == GameScreen.MODE_MENU);
		assertEquals(0, game.subState);
		assertEquals(1, game.heroStats[2][0]);
		assertEquals(game.heroStats[2][4], game.heroStats[2][2]);
		assertEquals(1, game.flags[5]);
		assertEquals(null, game.mapTiles);
	}

	@Test
	public void randomEncounterWonGivesExperienceAndALevel() {
		newGame();
		// Every step then meets monsters.
		game.encounterRate = 1000;
		// Fifteen experience is enough that one win lifts hero 0 to level 2, with 16 max HP and HP
		// filled to match.
		game.heroExp[0] = 15;
		walk(GameScreen.KEY_RIGHT);
		waitFor("a battle", () -> game.mode == GameScreen.MODE_BATTLE);
		// Map 1's encounter types are 3, 4 and 5, so the first monster is one of them.
		assertTrue(game.battleUnits[0][0] >= 3 && game.battleUnits[0][0] <= 5);
		fightUntilOver();
		assertTrue(game.dialogText.indexOf("\u7ecf\u9a8c\u503c") > 0);
		closeMessages();
		waitFor("the map", () -> game.mode == GameScreen.MODE_MAP && game.subState == 0);
		assertTrue(game.heroExp[0] > 15);
		assertEquals(2, game.heroStats[0][1]);
		assertEquals(16, game.heroStats[0][4]);
		assertEquals(16, game.heroStats[0][2]);
	}

	@Test
	public void battleCommandsMagicItemAndBack() {
		newGame();
		game.encounterRate = 1000;
		// Hero 0 is left at 2 HP for the potion check. Hero 1 gets item 40 in column 23 and 20 of
		// 20 MP.
		game.heroStats[0][2] = 2;
		game.heroStats[1][23] = 40;
		game.heroStats[1][3] = 20;
		game.heroStats[1][5] = 20;
		walk(GameScreen.KEY_RIGHT);
		waitFor("a command", () -> game.mode == GameScreen.MODE_BATTLE && game.subState == 1);
		assertEquals(0, game.selIndex);

		// Command 1 for hero 0, whose column 23 is empty, only shows a message and leaves the
		// command open.
		game.cursorIdx = 1;
		press(GameScreen.KEY_FIVE);
		assertEquals("\u6ca1\u6709\u88c5\u5907\u9b54\u6cd5\u4e66", game.dialogText);
		closeMessages();

		// Back from hero 1 leaves hero 0's queued magic alone: magic takes no item.
		game.heroStats[0][23] = 40;
		game.heroStats[0][3] = 20;
		int books = game.itemStats[40][0];
		// With item 40 in column 23, command 1 goes on to the target choice, and confirming moves
		// on to hero 1.
		press(GameScreen.KEY_FIVE);
		waitFor("the target choice", () -> game.subState == 4);
		press(GameScreen.KEY_FIVE);
		waitFor("hero 1's command", () -> game.subState == 1 && game.selIndex == 1);
		game.cursorIdx = 3;
		press(GameScreen.KEY_FIVE);
		assertEquals(0, game.selIndex);
		assertEquals(books, game.itemStats[40][0]);

		// Command 2 opens the inventory at subState 2, page 1. The first confirm picks item 0 and
		// the second queues it, taking the count from 15 to 14.
		game.cursorIdx = 2;
		press(GameScreen.KEY_FIVE);
		waitFor("the inventory", () -> game.subState == 2 && game.screenPage == 1);
		press(GameScreen.KEY_FIVE);
		assertEquals(0, game.selItem);
		press(GameScreen.KEY_FIVE);
		waitFor("hero 1's command", () -> game.subState == 1 && game.selIndex == 1);
		assertEquals(14, game.itemStats[0][0]);

		// Going back returns the queued potion, restoring the count to 15. Three confirms then
		// queue it again.
		game.cursorIdx = 3;
		press(GameScreen.KEY_FIVE);
		assertEquals("back to hero 0", 0, game.selIndex);
		assertEquals("the queued item is counted back", 15, game.itemStats[0][0]);
		game.cursorIdx = 2;
		press(GameScreen.KEY_FIVE);
		press(GameScreen.KEY_FIVE);
		press(GameScreen.KEY_FIVE);
		waitFor("hero 1's command", () -> game.subState == 1 && game.selIndex == 1);

		// Hero 1's magic starts its target cursor at 10.
		int monsterHp = game.battleUnits[0][1];
		game.cursorIdx = 1;
		press(GameScreen.KEY_FIVE);
		waitFor("the target choice", () -> game.subState == 4);
		assertEquals(10, game.actionTarget);
		press(GameScreen.KEY_FIVE);
		// After the round the potion is spent (14 left) and has healed hero 0. Hero 1 paid 8 MP
		// (20 down to 12), and the first monster lost HP.
		waitFor("the next round or the end", () -> game.subState == 1 || game.subState == 7);
		assertEquals(14, game.itemStats[0][0]);
		assertTrue("the potion healed hero 0", game.heroStats[0][2] > 2);
		assertEquals(12, game.heroStats[1][3]);
		assertTrue(game.battleUnits[0][1] < monsterHp);
	}

	@Test
	public void defeatReturnsToTheMainMenu() {
		newGame();
		game.encounterRate = 1000;
		for (int i = 0; i < 2; i++) {
			// Both heroes are at 1 HP with column 6 at 0, so the battle ends in the loss the
			// message below checks.
			game.heroStats[i][2] = 1;
			game.heroStats[i][6] = 0;
		}
		walk(GameScreen.KEY_RIGHT);
		waitFor("a battle", () -> game.mode == GameScreen.MODE_BATTLE);
		fightUntilOver();
		assertEquals("\u4e00\u5207\u90fd\u7ed3\u675f\u4e86\u3002", game.dialogText);
		closeMessages();
		// A defeat returns to the main menu at subState 0 and clears mapTiles.
		waitFor("the main menu", () -> game.mode == GameScreen.MODE_MENU);
		assertEquals(0, game.subState);
		assertEquals(null, game.mapTiles);
	}

	@Test
	public void gameMenuShowsStatusUsesAnItemAndEquipsAndUnequips() {
		newGame();
		// Item 10 is given and hero 0 is lowered to 3 HP. The right soft key then opens the game
		// menu on page 0.
		game.itemStats[10][0] = 1;
		game.heroStats[0][2] = 3;
		press(GameScreen.KEY_SOFT_RIGHT);
		assertEquals(1, game.subState);
		assertEquals(0, game.screenPage);
		// Right moves to hero 1. A second right goes to page 1 instead of hero 2, because hero 2
		// has not joined.
		press(GameScreen.KEY_RIGHT);
		assertEquals(1, game.selIndex);
		press(GameScreen.KEY_RIGHT);
		assertEquals("hero 2 is not in the party", 1, game.screenPage);

		// Owned: 0, 5, 10, 46. The first is the potion.
		press(GameScreen.KEY_FIVE);
		assertEquals(2, game.screenPage);
		assertEquals(0, game.selItem);
		// Using item 0 on hero 0 raises its HP from 3 to 10 and leaves 14. The right soft key
		// returns to page 1.
		press(GameScreen.KEY_FIVE);
		closeMessages();
		assertEquals(10, game.heroStats[0][2]);
		assertEquals(14, game.itemStats[0][0]);
		press(GameScreen.KEY_SOFT_RIGHT);
		assertEquals(1, game.screenPage);

		// Two downs pass ids 0 and 5 to reach 10. Confirming equips it into column 20, sets column
		// 6 to 50 and empties the bag slot.
		press(GameScreen.KEY_DOWN);
		press(GameScreen.KEY_DOWN);
		press(GameScreen.KEY_FIVE);
		assertEquals(10, game.selItem);
		press(GameScreen.KEY_FIVE);
		closeMessages();
		assertEquals(10, game.heroStats[0][20]);
		assertEquals(50, game.heroStats[0][6]);
		assertEquals(0, game.itemStats[10][0]);
		assertEquals(1, game.screenPage);

		// Now owned: 0, 5, 46.
		press(GameScreen.KEY_DOWN);
		press(GameScreen.KEY_DOWN);
		press(GameScreen.KEY_FIVE);
		assertEquals(46, game.selItem);
		// Item 46 first sets useMenuMode to 1 for the slot list. The next confirm unequips the
		// weapon, so column 6 drops to 30 and item 10 comes back.
		press(GameScreen.KEY_FIVE);
		assertEquals(1, game.useMenuMode);
		press(GameScreen.KEY_FIVE);
		closeMessages();
		assertEquals(0, game.heroStats[0][20]);
		assertEquals(30, game.heroStats[0][6]);
		assertEquals(1, game.itemStats[10][0]);
		// The right soft key leaves the menus for the map at subState 0.
		press(GameScreen.KEY_SOFT_RIGHT);
		waitFor("the map", () -> game.subState == 0);
	}

	@Test
	public void systemMenuSavesLoadsShowsHelpAndLeaves() {
		newGame();
		// Row 0 closes the system menu back to subState 0. Row 1 saves at 22,18.
		systemMenuRow(0);
		assertEquals(0, game.subState);
		systemMenuRow(1);
		assertEquals("\u4fdd\u5b58\u6210\u529f", game.dialogText);
		closeMessages();
		// The right soft key leaves the menu, and a step moves the hero, so that row 2's load
		// visibly brings back 22,18.
		press(GameScreen.KEY_SOFT_RIGHT);
		walk(GameScreen.KEY_RIGHT);
		assertNotEquals(22, game.heroCol);
		systemMenuRow(2);
		waitFor("the saved cell", () -> game.mode == GameScreen.MODE_MAP && game.subState == 0 && game.heroCol == 22);
		assertEquals(18, game.heroRow);
		// Row 3 shows help at subState 5. Its right soft key returns to the menu at 2, and another
		// closes the menu before row 4 leaves for the main menu.
		systemMenuRow(3);
		assertEquals(5, game.subState);
		press(GameScreen.KEY_SOFT_RIGHT);
		assertEquals(2, game.subState);
		press(GameScreen.KEY_SOFT_RIGHT);
		systemMenuRow(4);
		waitFor("the main menu", () -> game.mode == GameScreen.MODE_MENU && game.subState == 0);
	}

	@Test
	public void hidingTheCanvasPausesAndStarResumes() {
		newGame();
		// Showing another Displayable hides the canvas, which switches mode to 99. Showing the
		// canvas again keeps mode 99.
		Display display = Display.getDisplay(GameMidlet.midlet);
		display.setCurrent(new Form(""));
		waitFor("the paused screen", () -> game.mode == 99);
		display.setCurrent(game);
		frames(2);
		assertEquals(99, game.mode);
		// hidden again before resuming
		display.setCurrent(new Form(""));
		frames(2);
		display.setCurrent(game);
		frames(2);
		// Star resumes on the map at subState 0, even after the second hide while paused.
		press(GameScreen.KEY_STAR);
		assertEquals(GameScreen.MODE_MAP, game.mode);
		assertEquals(0, game.subState);
	}

	/** Opens the system menu from the map and picks a row with the keys. */
	static void systemMenuRow(int row) {
		// The menu is opened only when it is not already showing. Rows are then reached by
		// pressing down alone, from wherever systemSel was left.
		if (game.subState != 2) {
			press(GameScreen.KEY_SOFT_LEFT);
		}
		assertEquals(2, game.subState);
		while (game.systemSel != row) {
			press(GameScreen.KEY_DOWN);
		}
		press(GameScreen.KEY_FIVE);
	}
}
