/*
 * Drives the menu in name order on one emulator, each test starting from the screen and selection
 * the previous one left. The order goes through splash, navigation, a failed load, new game,
 * continue, save and load, help, and About. Phone.start returns only after startApp, splash
 * included. So the class boots on a second thread to see the splash while start still runs, and it
 * times the whole boot.
 */
package zone;

import static org.junit.Assert.*;
import static zone.Phone.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.siemens.mp.io.File;

/** The menu's jobs M1-M8, played in order on one phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	/**
	 * Records whether the splash was up when the menu first became current.
	 */
	private static boolean splashSeen;
	private static long startTime;

	@BeforeClass
	public static void startPhone() throws InterruptedException {
		Thread booting = new Thread(Phone::start);
		long begin = System.currentTimeMillis();
		booting.start();
		// waitFor polls every 20 ms, for up to two minutes.
		waitFor("the splash", () -> showingMenu());
		splashSeen = current() == Zone.menuScreen && Zone.menuScreen.showSplash
				&& Zone.menuScreen.splashImage != null;
		booting.join();
		startTime = System.currentTimeMillis() - begin;
		// Drains the events queued during boot so m1 sees a steady menu.
		settle();
	}

	@Test
	public void m1_splashThenMenu() {
		assertTrue("the splash is shown first", splashSeen);
		assertTrue("the splash stays about 3 s", startTime >= 3000);
		assertFalse(Zone.menuScreen.showSplash);
		assertSame(Zone.menuScreen, current());
		assertEquals("Новая игра is highlighted", 0, Zone.menuScreen.selected);
	}

	@Test
	public void m2_navigationSkipsContinueAndSaveAndWraps() {
		// With no game loaded, DOWN skips Continue to 2 and KEY_NUM8 skips Save to 4. Moves past 6
		// or before 0 wrap around.
		press(DOWN);
		assertEquals(2, Zone.menuScreen.selected);
		press(Canvas.KEY_NUM8);
		assertEquals(4, Zone.menuScreen.selected);
		press(DOWN, DOWN);
		assertEquals(6, Zone.menuScreen.selected);
		press(DOWN);
		assertEquals(0, Zone.menuScreen.selected);
		press(UP);
		assertEquals(6, Zone.menuScreen.selected);
		// These go 6 to 5, 5 to 4 and 4 to 2, and the last UP skips item 1 to reach 0.
		press(Canvas.KEY_NUM2, UP, UP);
		assertEquals(2, Zone.menuScreen.selected);
		press(UP);
		assertEquals(0, Zone.menuScreen.selected);
	}

	@Test
	public void m3_loadWithNothingSavedStaysOnLoad() {
		// With nothing saved the load fails and the menu stays on item 2. The UP returns to 0 for
		// m4.
		press(DOWN);
		press(Canvas.KEY_NUM5);
		assertSame(Zone.menuScreen, current());
		assertEquals(2, Zone.menuScreen.selected);
		press(UP);
	}

	@Test
	public void m4_newGame() {
		press(Canvas.KEY_NUM5);
		assertSame(Zone.gameScreen, current());
		assertTrue("the intro is shown", flag("introOpen"));
		press(Canvas.KEY_NUM8);
		assertEquals(1, number("scroll_y"));
		press(Canvas.KEY_NUM2);
		assertEquals(0, number("scroll_y"));
		press(RIGHT_SOFT);
		assertFalse(flag("introOpen"));
		assertEquals(12, number("playerX"));
		assertEquals(6, number("playerY"));
		assertEquals(50, number("current_hp"));
		assertEquals(20, number("current_dp"));
		int[] backpack = (int[]) field(Zone.gameScreen, "ids");
		assertEquals(0xe9, backpack[0]);
		assertEquals(0, backpack[1]);
		assertEquals(1, number("lesser_heal_count"));
	}

	@Test
	public void m5_continueReturnsToTheGame() {
		// RIGHT goes to (13,6) and POUND returns to the menu, which now has a game, so it selects
		// Continue.
		press(RIGHT);
		press(POUND);
		assertSame(Zone.menuScreen, current());
		assertEquals("Продолжить", 1, Zone.menuScreen.selected);
		press(Canvas.KEY_NUM5);
		assertSame(Zone.gameScreen, current());
		assertEquals(13, number("playerX"));
	}

	@Test
	public void m6_saveThenLoadBringsTheGameBack() throws Exception {
		// The LEFTs go to (11,6), beside the stalker. From Continue the two DOWNs reach Save.
		press(LEFT, LEFT, POUND, DOWN, DOWN);
		assertEquals("Сохранить", 3, Zone.menuScreen.selected);
		press(LEFT_SOFT);
		assertSame(Zone.gameScreen, current());
		File file = new File();
		// The save writes two files of fixed length.
		assertEquals(8 + 40 * 51 * 4, file.length(file.open("zdat")));
		assertEquals(49 * 4, file.length(file.open("zdat1")));

		// The quest and the heal taken after the save must both be undone by the load.
		press(LEFT, RIGHT_SOFT); // the stalker gives quest 0
		press(DOWN, DOWN); // takes the heal at (11,4)
		assertEquals(2, number("lesser_heal_count"));
		press(POUND, DOWN);
		assertEquals("Загрузить", 2, Zone.menuScreen.selected);
		press(Canvas.KEY_NUM5);
		assertSame(Zone.gameScreen, current());
		assertEquals(11, number("playerX"));
		assertEquals(6, number("playerY"));
		assertEquals(1, number("lesser_heal_count"));
		assertEquals(0, ((int[]) field(Zone.gameScreen, "quests"))[0]);
		press(DOWN, DOWN);
		assertEquals("the heal lies on the map again", 4, number("playerY"));
		assertEquals(2, number("lesser_heal_count"));
	}

	@Test
	public void m7_help() {
		press(POUND);
		// The menu comes back on Continue, so DOWN is pressed until Help, item 4.
		while (Zone.menuScreen.selected != 4) {
			press(DOWN);
		}
		press(Canvas.KEY_NUM5);
		assertSame(Zone.gameScreen, current());
		assertTrue(flag("helpOpen"));
		press(Canvas.KEY_NUM8);
		assertEquals(1, number("scroll_y"));
		press(Canvas.KEY_NUM2);
		assertEquals(0, number("scroll_y"));
		press(RIGHT_SOFT);
		assertFalse(flag("helpOpen"));
		assertSame(Zone.menuScreen, current());
	}

	@Test
	public void m8_aboutClosesOnlyWithRightSoft() {
		// Help returned to the menu on item 4, so one DOWN reaches About.
		press(DOWN);
		assertEquals(5, Zone.menuScreen.selected);
		press(Canvas.KEY_NUM5);
		assertTrue((Boolean) field(Zone.menuScreen, "showAbout"));
		// Keys other than RIGHT_SOFT neither close About nor move the selection.
		press(LEFT_SOFT, Canvas.KEY_NUM5, DOWN);
		assertTrue((Boolean) field(Zone.menuScreen, "showAbout"));
		assertEquals(5, Zone.menuScreen.selected);
		press(RIGHT_SOFT);
		assertFalse((Boolean) field(Zone.menuScreen, "showAbout"));
		assertSame(Zone.menuScreen, current());
	}
}
