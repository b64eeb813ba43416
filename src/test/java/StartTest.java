import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** The game loads, asks for the language and the sound, shows the title and the main menu. */
public class StartTest {
	@Test
	public void firstStartReachesTheMainMenuAndShowsItsItems() throws Exception {
		Emulator.toMainMenu(); // the language list, the sound prompt, the title

		// itemCount is read by reflection; only rows below it are live.
		Field count = MenuController.class.getDeclaredField("itemCount");
		count.setAccessible(true);
		StringBuffer labels = new StringBuffer();
		// One buffer is reused for every row and released after the loop.
		TextBuffer text = TextBuffer.acquire();
		for (int i = 0; i < count.getInt(null); i++) {
			TextBuffer.formatPacked(MenuController.menuItems[i].labelId, text);
			for (int c = 0; c < text.getSize(); c++) {
				labels.append(text.charAt(c));
			}
			// The '|' separators make the assert's message show the rows apart.
			labels.append('|');
		}
		text.release();
		assertTrue(labels.toString(), labels.toString().indexOf("New game") >= 0);
		assertTrue(labels.toString(), labels.toString().indexOf("Options") >= 0);
	}
}
