import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * In level 1's rooms C and D (map1.txt): fire opens the door at 7,8, which a save keeps open; the
 * trigger at 2,8 shows its message until fire closes it; the trigger at 9,8 plays a camera
 * routine; the exit at 14,8 shows the level summary and then level 2, whose way out leads on to
 * level 3. The tests run in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UseTest {
	/** The door's placeholder colour (textures.txt, group 21). */
	static final int DOOR = 0xA040C0;

	/** From the start (4,3) down to room C (4,8), then east to face the door (7,8). */
	static void walkToTheDoor() {
		for (int row = 4; row <= 8; row++) {
			WalkTest.step(Emulator.DOWN, 4, row);
		}
		WalkTest.step(Emulator.RIGHT, 4, 8);
		WalkTest.step(Emulator.UP, 5, 8);
		WalkTest.step(Emulator.UP, 6, 8);
	}

	@Test
	public void a_doorOpenedByUse() {
		Emulator.newGame(21); // Normal
		WalkTest.waitForTurn();
		walkToTheDoor();
		// The closed door blocks the step, so the player stays on (6,8).
		WalkTest.step(Emulator.UP, 6, 8); // the closed door
		assertTrue("the closed door is drawn", WalkTest.shows(DOOR));
		Emulator.press(Emulator.FIRE);
		WalkTest.waitForTurn();
		Emulator.waitFor("the door's script to end", new Emulator.Condition() {
			public boolean holds() {
				return scripts() == 0 && GameWorld.actionsInUse == 0;
			}
		});
		// The wait ensures a frame drawn after the opening is checked.
		Emulator.sleep(150); // a frame drawn after the opening
		assertFalse("the opened door (scale 0) is not drawn", WalkTest.shows(DOOR));
		SaveTest.menu(53); // Save
		Emulator.waitForMenu(53);
		Emulator.choose(195);
		WalkTest.waitForTurn();
		// Moving after the save makes the load's return to column 6 observable.
		WalkTest.step(Emulator.UP, 7, 8); // through the doorway
		SaveTest.menu(54); // Load: the save-slot screen
		Emulator.waitForState(26);
		Emulator.press(Emulator.FIRE); // the main save: back before the door, which stays open
		WalkTest.waitForTurn();
		assertEquals(6, Player.posX >> 6);
		// Stepping through again shows that the loaded world kept the door open.
		WalkTest.step(Emulator.UP, 7, 8);
	}

	@Test
	public void b_scriptedMessageShownAndDismissed() {
		// west through room C onto the trigger at 2,8
		WalkTest.step(Emulator.LEFT, 7, 8);
		WalkTest.step(Emulator.LEFT, 7, 8);
		for (int column = 6; column >= 3; column--) {
			WalkTest.step(Emulator.UP, column, 8);
		}
		Emulator.press(Emulator.UP);
		Emulator.waitForState(8);
		assertTrue(Player.inDialog);
		// Only fire dismisses the message; this press must leave state 8.
		Emulator.press(Emulator.UP); // other keys leave the message up
		Emulator.assertState(8);
		Emulator.press(Emulator.FIRE);
		WalkTest.waitForTurn();
		assertFalse(Player.inDialog);
		assertEquals("the script ended", 0, scripts());
		assertEquals(2, Player.posX >> 6);
	}

	@Test
	public void c_cameraRoutineAndExitToLevelTwo() {
		// Two right turns face the player east again.
		WalkTest.step(Emulator.RIGHT, 2, 8);
		WalkTest.step(Emulator.RIGHT, 2, 8);
		for (int column = 3; column <= 8; column++) {
			WalkTest.step(Emulator.UP, column, 8);
		}
		Emulator.press(Emulator.UP); // onto 9,8: the camera routine, then play again
		Emulator.waitForState(18);
		WalkTest.waitForTurn();
		assertEquals(9, Player.posX >> 6);
		// The camera routine leaves no active target once play resumes.
		assertFalse(GameWorld.hasActiveTarget());
		for (int column = 10; column <= 13; column++) {
			WalkTest.step(Emulator.UP, column, 8);
		}
		Emulator.press(Emulator.UP); // the exit
		Emulator.waitForMenu(1);
		assertEquals("Level 1", text(MenuController.menuItems[3].labelId));
		assertEquals("monsters: the guard is alive", "0/1", text(MenuController.menuItems[7].valueId));
		assertEquals("rank: no kill and no deed", "Rookie", text(MenuController.menuItems[9].valueId));
		String levelOneTime = text(MenuController.menuItems[5].valueId);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForState(3);
		assertEquals(2, Player.level);
		WalkTest.waitForTurn();
		// level 2's clock starts anew (Statistics, This level)
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitForMenu(29);
		Emulator.choose(57);
		Emulator.waitForMenu(30);
		Emulator.choose(61);
		Emulator.waitForMenu(32);
		Emulator.press(Emulator.UP); // a page: no cursor to run off its rows
		String time = text(MenuController.menuItems[4].valueId);
		// The times are compared as text, so both must share one format for this to order them.
		assertTrue(time + " after level 1's " + levelOneTime, time.compareTo(levelOneTime) < 0);
		// The three Backs leave the page, the statistics and the in-game menu, in that order.
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.press(Emulator.RIGHT_SOFT);
		WalkTest.waitForTurn();
	}

	@Test
	public void d_levelTwosWayOutLoadsLevelThree() {
		// map2.txt: from the start (3,3) north onto the way out (3,1), far from the guard (6,6)
		WalkTest.step(Emulator.UP, 3, 2);
		Emulator.press(Emulator.UP);
		Emulator.waitForMenu(1);
		assertEquals("Level 2", text(MenuController.menuItems[3].labelId));
		assertEquals("monsters: the guard is alive", "0/1", text(MenuController.menuItems[7].valueId));
		assertEquals("rated (a guard and a deed): the lowest rank", "Rookie", text(MenuController.menuItems[9].valueId));
		Emulator.press(Emulator.FIRE);
		Emulator.waitForState(3);
		assertEquals(3, Player.level);
		WalkTest.waitForTurn();
	}

	@Test
	public void e_theDarkeningEffectDrawsItsCurtain() {
		// The fog's range must fall below -1 before the curtain is drawn.
		Game.tryCooldown(17, 0, 5); // as script op 70 starts it: the fog's range fades below 0
		Emulator.waitFor("the fade", new Emulator.Condition() {
			public boolean holds() {
				return Archive.fogRange < -1;
			}
		});
		Emulator.sleep(200); // frames drawn with the curtain
		Emulator.waitFor("the HUD drawn to its end (frameStartMs then holds the time it took)", new Emulator.Condition() {
			public boolean holds() {
				return HudOverlay.frameStartMs < 1000;
			}
		});
	}

	/** A text (TextBuffer.packId) as a menu paints it, with the arguments that its page set. */
	static String text(int id) {
		TextBuffer buffer = TextBuffer.acquire();
		TextBuffer.formatId(id, buffer);
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < buffer.getSize(); i++) {
			s.append(buffer.charAt(i));
		}
		buffer.release();
		return s.toString();
	}

	/** Script threads that run or wait. */
	static int scripts() {
		int n = 0;
		for (int i = 0; i < GameWorld.threadSlots.length; i++) {
			// Zero active slots is what the tests take as "the script ended".
			n += GameWorld.threadSlots[i].active ? 1 : 0;
		}
		return n;
	}
}
