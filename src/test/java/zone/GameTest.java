/*
 * Plays scripted walks on the game map and checks the game's fields after each key through Phone's
 * reflection helpers. One emulator is started for the whole class and the tests run in name order.
 * Each test begins with newGame, which first returns to the menu if the game is showing. The
 * asserts show the moves from the start at (12,6): RIGHT raises x, LEFT lowers it, UP raises y and
 * DOWN lowers it.
 */
package zone;

import static org.junit.Assert.*;
import static zone.Phone.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game's jobs G1-G11 on the map of land.bin, each from a new game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

	/**
	 * These are compared with pixel(), which masks the colour to 24-bit RGB.
	 */
	private static final int RED = 0xff0000, GREEN = 0x00ff00;

	@BeforeClass
	public static void startPhone() {
		start();
	}

	private static void at(int x, int y) {
		assertEquals("x", x, number("playerX"));
		assertEquals("y", y, number("playerY"));
	}

	/**
	 * Returns the game's own array, so each call sees the current slots. A slot holding 0 is
	 * empty, as g03b shows after the last heal is used.
	 */
	private static int[] backpack() {
		return (int[]) field(Zone.gameScreen, "ids");
	}

	private static boolean inBackpack(int id) {
		for (int slot : backpack()) {
			if (slot == id) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The asserts read 0 before a quest is given, 1 once it is given and 2 once it is handed in.
	 */
	private static int quest(int i) {
		return ((int[]) field(Zone.gameScreen, "quests"))[i];
	}

	@Test
	public void g01_walkIsBlockedByObjectsAndBoundedByEdges() {
		newGame();
		press(RIGHT);
		at(13, 6);
		// KEY_NUM4 steps left like LEFT does, and UP then takes the player to row 7.
		press(Canvas.KEY_NUM4, UP);
		at(12, 7);
		// None of these four keys changes the position.
		press(Canvas.KEY_NUM8, Canvas.KEY_NUM2, Canvas.KEY_NUM6, LEFT);
		at(12, 7);
		press(DOWN, LEFT, LEFT);
		press(LEFT); // the stalker at (10,6)
		at(11, 6);
		press(RIGHT_SOFT, UP);
		// Eleven presses from x 11 end at x 1, so at least one of them is refused.
		repeat(11, LEFT);
		at(1, 7);
		repeat(6, DOWN);
		at(1, 1);
	}

	@Test
	public void g02_pickUpCountsStacksInOneSlot() {
		newGame();
		// The heal stacks with the starting one in slot 0. Its count goes from 1 to 2 and
		// item_count stays 1.
		press(DOWN, DOWN, LEFT); // the small heal at (11,4)
		at(11, 4);
		assertEquals(0xe9, backpack()[0]);
		assertEquals(2, number("lesser_heal_count"));
		assertEquals(1, number("item_count"));
		press(LEFT); // the heal at (10,4)
		assertEquals(0xea, backpack()[1]);
		assertEquals(1, number("greater_heal_count"));
		assertEquals(2, number("item_count"));
	}

	@Test
	public void g03_backpackScrollsShowsDetailsEquipsAndDrops() {
		newGame();
		press(DOWN, DOWN);
		// The first pickup stacks in slot 0 and the other eight fill slots 1 to 8, which gives
		// item_count 9.
		repeat(9, LEFT); // the nine items from (11,4) to (3,4)
		at(3, 4);
		assertEquals(9, number("item_count"));
		press(RIGHT_SOFT);
		assertTrue(flag("inventoryOpen"));
		// Four steps leave the cursor on row 3 with the list scrolled by 1. Five more scroll it to
		// 5, and the KEY_NUM5 below opens item 0xf6, the last slot.
		repeat(4, DOWN);
		assertEquals(3, number("cursor_index"));
		assertEquals(1, number("scroll_offset"));
		repeat(5, DOWN);
		assertEquals(5, number("scroll_offset"));
		assertEquals("the last slot holds the sledgehammer", 0xf6, backpack()[8]);

		press(Canvas.KEY_NUM5);
		assertTrue(flag("itemUseOpen"));
		assertEquals(0xf6, number("selected_item_id"));
		assertEquals("Главное дотащить ее до врага.", field(Zone.gameScreen, "msg_txt"));
		assertEquals(9, number("item_max_damage"));
		press(RIGHT_SOFT);
		assertFalse(flag("itemUseOpen"));

		press(Canvas.KEY_NUM3);
		assertEquals(0xf6, number("weapon_id"));
		assertFalse("equipping closes the backpack", flag("inventoryOpen"));

		press(RIGHT_SOFT);
		// Eight steps from the reopened backpack reach slot 8 again, where KEY_NUM1 drops the
		// sledgehammer.
		repeat(8, DOWN);
		press(Canvas.KEY_NUM1);
		assertFalse(inBackpack(0xf6));
		assertEquals("a dropped weapon is no longer held", 0, number("weapon_id"));
		press(RIGHT_SOFT);
		assertFalse(flag("inventoryOpen"));
		// The dropped item stays on (3,4), so stepping off and back on picks it up.
		press(RIGHT, LEFT);
		at(3, 4);
		assertTrue("the dropped item is picked up again", inBackpack(0xf6));
	}

	@Test
	public void g03b_useIsCappedAndTheLastItemGivesUpItsSlot() {
		newGame();
		press(RIGHT, UP, UP); // the 10 HP trap at (13,8)
		assertEquals(40, number("current_hp"));
		// The backpack opens on the one lesser heal and KEY_NUM3 uses it. 40 + 50 would be 90, so
		// the result shows the cap.
		press(RIGHT_SOFT, Canvas.KEY_NUM3);
		assertEquals("50 HP heal, capped at level 1's 50", 50, number("current_hp"));
		assertEquals(0, number("lesser_heal_count"));
		assertEquals(0, backpack()[0]);
		assertEquals(0, number("item_count"));
		press(RIGHT_SOFT);
	}

	@Test
	public void g04_statusThenQuest() {
		newGame();
		press(JOYSTICK);
		assertTrue(flag("statusOpen"));
		press(JOYSTICK);
		assertTrue(flag("questOpen"));
		assertFalse(flag("statusOpen"));
		assertEquals("Нет заданий.", field(Zone.gameScreen, "msg_txt"));
		// RIGHT_SOFT goes back one level, from the quest log to status and then from status to the
		// map.
		press(RIGHT_SOFT);
		assertTrue(flag("statusOpen"));
		press(RIGHT_SOFT);
		assertFalse(flag("statusOpen"));
		assertFalse(flag("questOpen"));
	}

	@Test
	public void g05_combatKillGivesExpAndLevelUpRefills() {
		newGame();
		press(DOWN);
		fetchTheSledgehammer();
		assertEquals(0xf6, number("weapon_id"));
		set("total_exp", 690);

		// total_exp was set to 690 above, so the rat's kill gives 20 more, 710, and lifts the
		// player to level 2.
		press(DOWN); // the rat at (12,2)
		assertTrue(flag("combatOpen"));
		// Inside combat JOYSTICK opens the enemy's details. A RIGHT_SOFT returns to combat and a
		// second one leaves it.
		press(JOYSTICK);
		assertTrue(flag("enemyInfoOpen"));
		assertEquals("Крыса", field(Zone.gameScreen, "enemy_name"));
		press(RIGHT_SOFT);
		assertTrue(flag("combatOpen"));
		press(RIGHT_SOFT);
		assertFalse(flag("combatOpen"));
		// Each round bumps the rat with DOWN and leaves with RIGHT_SOFT. The 40-round cap stops a
		// fight that never ends from looping forever.
		for (int round = 0; round < 40 && number("enemy_hpleft") > 0; round++) {
			press(DOWN, RIGHT_SOFT);
		}
		assertTrue("the rat is killed", number("enemy_hpleft") <= 0);
		assertEquals(710, number("total_exp"));
		assertEquals(2, number("player_level"));
		// Level 2 refills to 100 HP and 40 DP, up from the starting 50 and 20.
		assertEquals(100, number("current_hp"));
		assertEquals(40, number("current_dp"));
		// Once the rat is dead its cell is free, so DOWN moves onto it.
		press(DOWN);
		at(12, 2);
	}

	@Test
	public void g06_trapsHurtVibrateAndBeepAndTheIndicatorIsOff() {
		newGame();
		press(RIGHT);
		// printedWhile captures System.out during the keys. The first UP, to (13,7), beeps next to
		// the trap. The second hits the trap at (13,8), vibrates, and leaves the player at (13,7).
		assertTrue("a trap next to the player beeps", printedWhile(UP).contains("Sound: tone 784 Hz"));
		assertTrue(printedWhile(UP).contains("Vibrator:"));
		at(13, 7);
		assertEquals(40, number("current_hp"));
		// 40 - 30 = 10.
		press(RIGHT, RIGHT, UP); // the 30 HP trap at (15,8)
		assertEquals(10, number("current_hp"));
		assertEquals("no arrows before the battery quest", 0x282828, pixel(84, 71));
	}

	@Test
	public void g07_hotGroundCostsFivePerStep() {
		newGame();
		press(LEFT);
		// On this route HP falls once, from 50 to 45.
		repeat(17, UP);
		press(RIGHT, UP);
		at(12, 24);
		assertEquals(45, number("current_hp"));
		// The next UP costs nothing, and stepping back DOWN costs five more.
		press(UP);
		assertEquals(45, number("current_hp"));
		press(DOWN);
		assertEquals(40, number("current_hp"));
	}

	@Test
	public void g08_exitLeadsToTownAndBack() {
		newGame();
		press(LEFT);
		repeat(20, UP);
		// Entering this cell from the left moves the player to (1,14) on another map. RIGHT and
		// then LEFT there return to (12,26).
		press(RIGHT);
		at(1, 14);
		press(RIGHT, LEFT);
		at(12, 26);
		press(LEFT, RIGHT);
		at(1, 14);
	}

	@Test
	public void g09_questsOfTheStalkerAndTheScientist() {
		newGame();
		// This route takes the 10 HP trap at (13,8) and comes back beside the stalker at 40 HP.
		press(RIGHT, UP, UP, DOWN, LEFT, LEFT);
		assertEquals(40, number("current_hp"));
		press(LEFT);
		assertTrue(flag("rewardOpen"));
		assertEquals("the stalker heals", 50, number("current_hp"));
		assertEquals(1, quest(0));
		press(RIGHT_SOFT, RIGHT, RIGHT, RIGHT, RIGHT_SOFT);
		assertEquals(1, quest(1));
		press(RIGHT, RIGHT_SOFT);
		assertEquals("no hand-in without the note", 1, quest(1));

		// The hand-in takes item 0xed and gives 0xf7. The jelly then adds 500 exp and the battery
		// 1000, which gives the 750 and 1750 asserted below.
		press(DOWN, DOWN, UP, UP, RIGHT); // the note at (13,4)
		assertEquals(2, quest(1));
		assertFalse(inBackpack(0xed));
		assertTrue(inBackpack(0xf7));
		assertEquals(250, number("total_exp"));
		press(RIGHT_SOFT, LEFT, LEFT, LEFT, RIGHT_SOFT);
		assertEquals(1, quest(2));

		press(DOWN, RIGHT, RIGHT, RIGHT, DOWN, UP, LEFT, LEFT, LEFT, UP, LEFT); // the jelly at (14,4)
		assertEquals(2, quest(2));
		assertTrue(inBackpack(0xf8));
		assertEquals(750, number("total_exp"));
		assertEquals(2, number("player_level"));
		press(RIGHT_SOFT, RIGHT, RIGHT, RIGHT, RIGHT_SOFT);
		assertEquals(1, quest(3));

		// The pixel is still grey here, before the battery quest is handed in.
		press(UP);
		assertEquals("no arrows before the battery quest", 0x282828, pixel(84, 71));
		press(DOWN, DOWN, RIGHT, RIGHT, DOWN, UP, LEFT, LEFT, UP, RIGHT); // the battery at (15,4)
		assertEquals(2, quest(3));
		assertFalse(inBackpack(0xef));
		assertEquals(1750, number("total_exp"));
		press(RIGHT_SOFT, UP);
		at(13, 7);
		assertEquals("the trap above is red", RED, pixel(84, 71));
		assertEquals("the way west is green", GREEN, pixel(79, 73));
	}

	@Test
	public void g10_gameOverReturnsToTheMenuWithNoGame() {
		newGame();
		// 50 - 10 = 40, then 40 - 30 = 10, and the second 30 HP hit goes below zero and ends the
		// game.
		press(RIGHT, UP, RIGHT, RIGHT, UP, UP); // the 30 HP trap at (15,8), twice
		assertTrue(flag("gameOverOpen"));
		assertFalse(GameState.loaded);
		press(RIGHT_SOFT);
		assertSame(Zone.menuScreen, current());
		assertEquals(0, Zone.menuScreen.selected);
		// With no game loaded, DOWN skips Continue and Save, so 0 goes to 2 and then to 4.
		press(DOWN, DOWN);
		assertEquals(4, Zone.menuScreen.selected);
		// Two UPs go back over 2 to item 0.
		press(UP, UP);
	}

	@Test
	public void g11_winCell() {
		newGame();
		press(LEFT);
		repeat(19, UP);
		press(RIGHT, RIGHT, UP, RIGHT);
		at(13, 26);
		assertTrue(flag("winOpen"));
		assertFalse(GameState.loaded);
		press(RIGHT_SOFT);
		assertSame(Zone.menuScreen, current());
		assertEquals(0, Zone.menuScreen.selected);
	}

	@Test
	public void g12_aSecondNewGameStartsTheStacksAfresh() {
		newGame();
		press(DOWN, DOWN, LEFT, LEFT);
		assertTrue(inBackpack(0xea));
		// The second new game starts the stacks from zero, so the heal counts 1 and not 2.
		newGame();
		press(DOWN, DOWN, LEFT, LEFT);
		assertTrue("the heal taken in the second game is in the backpack", inBackpack(0xea));
		assertEquals(1, number("greater_heal_count"));
	}

	/** From (12,5): takes the sledgehammer at (3,4), equips it and comes to (12,3), below the rat. */
	private static void fetchTheSledgehammer() {
		repeat(9, LEFT);
		// DOWN picks up the sledgehammer at (3,4). In the backpack one DOWN reaches slot 1, after
		// the starting heal in slot 0, and KEY_NUM3 equips it and closes the backpack.
		press(DOWN, RIGHT_SOFT, DOWN, Canvas.KEY_NUM3, UP);
		repeat(9, RIGHT);
		press(DOWN, DOWN);
		at(12, 3);
	}

	/** From (12,3): fetches the sledgehammer and kills the rat at (12,2). */
	private static void killTheRatWithTheSledgehammer() {
		// Two UPs go from (12,3) to (12,5), where fetchTheSledgehammer starts.
		press(UP, UP);
		fetchTheSledgehammer();
		int round = 0;
		// The do-while always fights at least one round, even if enemy_hpleft already reads 0 or
		// less.
		do {
			press(DOWN, RIGHT_SOFT);
		} while (++round < 40 && number("enemy_hpleft") > 0);
		assertTrue("the rat is killed", number("enemy_hpleft") <= 0);
	}

	@Test
	public void g13_aNewGameOrALoadForgetsTheLastFight() {
		newGame();
		repeat(3, DOWN);
		at(12, 3);
		// POUND opens the menu on Continue. Two DOWNs reach Save and LEFT_SOFT picks it, which
		// saves before the sledgehammer is fetched.
		press(POUND, DOWN, DOWN, LEFT_SOFT); // saves with bare fists
		killTheRatWithTheSledgehammer();
		// One DOWN from Continue reaches Load. After the load the sledgehammer lies on (3,4)
		// again, so the second kill below can fetch it.
		press(POUND, DOWN, Canvas.KEY_NUM5); // loads
		press(DOWN, RIGHT_SOFT); // one round with bare fists
		assertTrue("after a Load the rat stays on the map", number("enemy_hpleft") > 0);
		killTheRatWithTheSledgehammer();
		newGame();
		repeat(3, DOWN);
		press(DOWN, RIGHT_SOFT);
		assertTrue("in a new game the rat stays on the map", number("enemy_hpleft") > 0);
	}
}
