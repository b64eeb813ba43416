/*
 * Pauses and resumes the running MIDlet through its host access object, checking that
 * App.elapsedTime stays frozen while paused and grows again afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The host pauses and resumes the MIDlet in a level; the pause is not game time. */
public class PauseTest {
	@Test
	public void aPauseDoesNotCountAsGameTime() throws Exception {
		Emulator.newGame(20); // Easy
		Emulator.sleep(300);
		assertTrue("the game clock runs in the level", App.elapsedTime > 0);
		MIDletAccess host = MIDletBridge.getMIDletAccess(App.instance);
		host.pauseApp();
		// Waits before sampling so the paused value is read only after the pause has taken hold.
		Emulator.sleep(100);
		int paused = App.elapsedTime;
		Emulator.sleep(1500);
		assertEquals("no game time while paused", paused, App.elapsedTime);
		host.startApp();
		Emulator.sleep(300);
		int after = App.elapsedTime;
		assertTrue("the clock runs again: " + after, after > paused);
		// About 300 ms run after resuming; a 1500 ms pause counted would push the gap past 1000.
		assertTrue("the pause is not counted: " + (after - paused), after - paused < 1000);
	}
}
