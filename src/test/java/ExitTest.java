import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit in the main menu, confirmed in menu 13, ends the MIDlet (App.exit, notifyDestroyed). */
public class ExitTest {
	@Test
	public void exitFromTheMainMenuEndsTheMidlet() {
		Emulator.toMainMenu();
		Emulator.choose(14); // Exit
		Emulator.waitForMenu(13);
		Emulator.choose(195); // OK
		assertNotSame("the host's current MIDlet is no longer the game", App.instance, MIDletBridge.getCurrentMIDlet());
	}
}
