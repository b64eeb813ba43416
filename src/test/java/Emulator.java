import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Starts the MIDlet App in MicroEmulator's headless host inside the test's JVM (so the tests see
 * the game's static state) and plays it with the keys of the emulated phone.
 */
final class Emulator {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

	interface Condition {
		boolean holds();
	}

	private static boolean started;

	/** Starts the MIDlet once per JVM, as the README starts it, and waits for its first menu. */
	static synchronized void start() {
		// The flag and the synchronized method together start the MIDlet only once, however many
		// tests call this.
		if (!started) {
			started = true;
			// The emulated phone's locale; MicroEmulator sets it only for classes that it loads itself.
			if (System.getProperty("microedition.locale") == null) {
				System.setProperty("microedition.locale", "en");
			}
			// The system class loader makes the tests and the game share one copy of each class's
			// statics.
			org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--device", "program/device.xml", "App", "--propertiesjad", "App.jad"});
		}
		// This wait runs on every call, so a later test also blocks until the game has left state
		// 0.
		waitFor("the first menu", new Condition() {
			public boolean holds() {
				return Player.state != 0;
			}
		});
	}

	/** Waits up to ten seconds; fails at once if the game showed its error alert. */
	static void waitFor(String what, Condition condition) {
		// An error alert is checked before the deadline, so a failing game reports the error
		// rather than a timeout.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds()) {
			if (App.errorCount > 0) {
				fail("the game stopped with an error while waiting for " + what);
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + " (state " + Player.state + ", menu " + MenuController.menuState + ")");
			}
			sleep(20);
		}
	}

	/** Presses and releases a key, then lets the game loop take it and draw a frame. */
	static void press(int keyCode) {
		// Both events are sent at once, so the game loop sees a complete key press.
		App.gameScreen.keyPressed(keyCode);
		App.gameScreen.keyReleased(keyCode);
		waitFor("the key to be taken", new Condition() {
			public boolean holds() {
				return queuedKeys() == 0;
			}
		});
		// the frame that took the key is over, and one more is drawn (none once the MIDlet has ended)
		for (int frames = 0, frame = App.frameCounter, waited = 0; frames < 2 && waited < 1000; waited += 10) {
			sleep(10);
			if (App.frameCounter != frame) {
				frame = App.frameCounter;
				frames++;
			}
		}
		// A short settle after the frames before the next key or check.
		sleep(100);
		if (App.errorCount > 0) {
			fail("the game stopped with an error after key " + keyCode);
		}
	}

	/** Types a digit code, such as a debug code in the menus. */
	static void type(String digits) {
		for (int i = 0; i < digits.length(); i++) {
			// Digit characters are already MIDP key codes ('0' is KEY_NUM0 = 48), so a char can be
			// pressed directly.
			press(digits.charAt(i));
		}
	}

	static void waitForMenu(final int menu) {
		waitFor("menu " + menu, new Condition() {
			public boolean holds() {
				return Player.state == 1 && MenuController.menuState == menu;
			}
		});
	}

	static void waitForState(final int state) {
		waitFor("state " + state, new Condition() {
			public boolean holds() {
				return Player.state == state;
			}
		});
	}

	/** The first start: the language list (first language), the sound prompt (OK), the title, the main menu. */
	static void toMainMenu() {
		start();
		waitForMenu(23);
		press(FIRE);
		waitForMenu(25);
		press(FIRE);
		waitForState(2);
		press(FIRE);
		waitForMenu(3);
	}

	/** New game from the main menu at the difficulty labelled 3/label (20 easy, 21 normal), into level 1. */
	static void newGame(int label) {
		// State 0 means the MIDlet has not shown a menu yet in this JVM.
		if (Player.state == 0) {
			toMainMenu();
		}
		choose(10); // New game
		waitFor("menu 14 or 16", new Condition() {
			public boolean holds() {
				return Player.state == 1 && (MenuController.menuState == 14 || MenuController.menuState == 16);
			}
		});
		// Menu 14 appears only when a save exists, asking to overwrite it.
		if (MenuController.menuState == 14) {
			choose(195); // OK: a new game over the saved one
		}
		waitForMenu(16);
		choose(label);
		waitForState(3);
	}

	/** Moves the cursor down to the item labelled with string 3/label and presses fire on it. */
	static void choose(int label) {
		int id = TextBuffer.packId((short) 3, (short) label);
		// Gives up after 50 presses; the assertion then names the missing label and the menu it
		// was looked for in.
		for (int i = 0; i < 50 && MenuController.menuItems[MenuController.selectedIndex].labelId != id; i++) {
			press(DOWN);
		}
		assertEquals("item 3/" + label + " in menu " + MenuController.menuState, id, MenuController.menuItems[MenuController.selectedIndex].labelId);
		press(FIRE);
	}

	static void assertState(int state) {
		assertEquals("Player.state", state, Player.state);
	}

	private static int queuedKeys() {
		return playerInt("keyCount");
	}

	/** A private int of Player: keyCount, or pendingLevel (not 0 until a started level is loaded). */
	static int playerInt(String name) {
		try {
			// Reflection, since these Player fields are private.
			java.lang.reflect.Field field = Player.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.getInt(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
