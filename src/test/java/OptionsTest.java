import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The options menu's sound, vibration and language, kept in SDCONFIG for the next start. */
public class OptionsTest {
	private static String value(int index) {
		return UseTest.text(MenuController.menuItems[index].valueId);
	}

	@Test
	public void optionsChangeWhatTheySayAndHoldAfterARestart() {
		Emulator.toMainMenu();
		Emulator.choose(11); // Options
		Emulator.waitForMenu(17);
		Emulator.choose(16); // Sound: on -> off
		assertFalse(Sound.soundOn());
		assertEquals("Off", value(MenuController.selectedIndex));
		Emulator.choose(15); // Vibration: on -> off
		assertFalse(Sound.vibrationOn());
		assertEquals("Off", value(MenuController.selectedIndex));
		Emulator.choose(17); // Language: the list with a back entry first
		Emulator.waitForMenu(23);
		// Three downs reach the third language because the list's first entry is Back, which gives
		// locale index 2.
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE); // the third language
		Emulator.waitForMenu(17);
		assertEquals(2, TextBuffer.localeIndex);
		assertEquals("English 3", value(3));
		Emulator.choose(18); // Back writes the config
		Emulator.waitForMenu(3);

		// the next start reads the record as App.runGame does
		Sound.setEnabled(true);
		TextBuffer.setLocale(0);
		GameWorld.loadConfig();
		assertFalse(Sound.soundOn());
		assertEquals(2, TextBuffer.localeIndex);
		Emulator.choose(11);
		Emulator.waitForMenu(17);
		assertEquals("English 3", value(3));
		// This turns sound back on, as the test found it.
		Emulator.choose(16); // and back on
		assertTrue(Sound.soundOn());
	}
}
