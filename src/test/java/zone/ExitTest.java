/*
 * Checks that the menu's Exit item ends the MIDlet, reached by one UP that wraps the selection
 * from item 0 to item 6.
 */
package zone;

import static org.junit.Assert.*;
import static zone.Phone.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void m9_exitDestroysTheMidlet() {
		start();
		press(UP);
		assertEquals("Выход", 6, Zone.menuScreen.selected);
		// Only keyPressed is sent here, because press would also release the key and settle
		// through Zone.instance, which the exit sets to null.
		Phone.display().keyPressed(RIGHT_SOFT);
		waitFor("the MIDlet to end", () -> Zone.instance == null);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Zone);
	}
}
