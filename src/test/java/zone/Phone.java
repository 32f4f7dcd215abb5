package zone;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the MIDlet in MicroEmulator's Headless mode with the Siemens device description, presses
 * the phone's keys and reads what the game holds.
 */
final class Phone {

	static final int LEFT_SOFT = -1, RIGHT_SOFT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62,
			JOYSTICK = -26, POUND = 35;

	private Phone() {
	}

	/** Starts the emulator with zone.Zone; returns once startApp has run, splash included. */
	static void start() {
		Headless.main(new String[] { "--appclassloader", "system", "--device", "siemens/device.xml", "zone.Zone" });
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(Zone.instance).getDisplayAccess();
	}

	/** Whether the MIDlet is up and shows the menu. */
	static boolean showingMenu() {
		if (!(MIDletBridge.getCurrentMIDlet() instanceof Zone)) {
			return false; // Zone's screens are built by the emulator, not before
		}
		MIDletAccess access = MIDletBridge.getMIDletAccess(Zone.instance);
		return access != null && access.getDisplayAccess() != null && access.getDisplayAccess().getCurrent() == Zone.menuScreen;
	}

	static Displayable current() {
		return display().getCurrent();
	}

	/** Presses and releases a key, then waits until the emulator has handled what it started. */
	static void press(int key) {
		display().keyPressed(key);
		display().keyReleased(key);
		settle();
	}

	static void press(int... keys) {
		for (int key : keys) {
			press(key);
		}
	}

	/** Waits for the events queued so far, and for those they queue in turn. */
	static void settle() {
		for (int i = 0; i < 3; i++) {
			CountDownLatch done = new CountDownLatch(1);
			Display.getDisplay(Zone.instance).callSerially(done::countDown);
			try {
				assertTrue("the emulator is stuck", done.await(10, TimeUnit.SECONDS));
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 120000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Reads a field, private ones included. */
	static Object field(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void set(String name, int value) {
		try {
			Field field = ZoneCanvas.class.getDeclaredField(name);
			field.setAccessible(true);
			field.setInt(Zone.gameScreen, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static int number(String name) {
		return (Integer) field(Zone.gameScreen, name);
	}

	static boolean flag(String name) {
		return (Boolean) field(Zone.gameScreen, name);
	}

	/** Goes through the menu to a new game and closes the intro. */
	static void newGame() {
		if (current() == Zone.gameScreen) {
			press(POUND);
		}
		assertSame("the menu", Zone.menuScreen, current());
		for (int i = 0; i < 7 && Zone.menuScreen.selected != 0; i++) {
			press(UP);
		}
		press(Canvas.KEY_NUM5, RIGHT_SOFT);
	}

	static void repeat(int times, int key) {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	/** What the stand-ins printed while the keys were handled. */
	static String printedWhile(int... keys) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			press(keys);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	/** The colour of a pixel on the phone's screen. */
	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}
}
