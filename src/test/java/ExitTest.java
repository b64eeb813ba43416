import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit in the main menu, confirmed in menu 13, ends the MIDlet (App.exit, notifyDestroyed). */
public class ExitTest {
	@Test
	public void exitFromTheMainMenuEndsTheMidlet() {
		Emulator.toMainMenu();
		// Checked first, so the later wait shows that the exit replaced the running App.
		assertTrue("the host runs the game", MIDletBridge.getCurrentMIDlet() instanceof App);
		Emulator.choose(14); // Exit
		Emulator.waitForMenu(13);
		Emulator.choose(195); // OK
		Emulator.waitFor("the host to end the game", new Emulator.Condition() {
			public boolean holds() {
				return !(MIDletBridge.getCurrentMIDlet() instanceof App);
			}
		});
	}
}
