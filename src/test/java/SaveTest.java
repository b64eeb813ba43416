import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A game saved from the in-game menu comes back from the main menu (the save-slot
 * screen) with the player and the world as saved, and the level restarts from its start backup;
 * in level 10 a lethal trap kills the player, who continues from the last save; level 10's way out
 * ends the game with the final rating and goes back to the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

	@Test
	public void a_savedGameContinuesAndTheLevelRestarts() {
		startNewGame();
		WalkTest.waitForTurn();
		int money = Game.inventory[24];
		// the money (6,13) found once, which the world keeps in status value 40
		ShopTest.walkOntoTheMoney();
		assertEquals(money + 100, Game.inventory[24]);
		assertTrue(GameWorld.statusValues[40] != 0);

		menu(53); // Save
		Emulator.waitForMenu(53);
		Emulator.choose(195); // OK
		WalkTest.waitForTurn();
		// Turning and stepping after the save makes the loaded position differ from where the
		// player stands.
		turn(Emulator.LEFT);
		WalkTest.step(Emulator.UP, 6, 12);
		menu(59); // Main menu
		Emulator.waitForMenu(3);
		Emulator.choose(54); // Load: the save-slot screen
		Emulator.waitForState(26);
		Emulator.press(Emulator.FIRE); // the main save
		WalkTest.waitForTurn();
		assertEquals(1, Player.level);
		// Positions hold 64 units per cell, so >> 6 gives the cell. For example, 416 >> 6 is 6.
		assertEquals(6, Player.posX >> 6);
		assertEquals(13, Player.posY >> 6);
		assertEquals("facing east", 0, Player.facing);
		assertEquals(money + 100, Game.inventory[24]);
		assertTrue("the money stays found", GameWorld.statusValues[40] != 0);

		menu(55); // Restart level: the level as it started
		Emulator.waitForMenu(52);
		Emulator.choose(195);
		WalkTest.waitForTurn();
		// The restart goes back to the level's start (4,3), with the found money and status value
		// 40 undone.
		assertEquals(4, Player.posX >> 6);
		assertEquals(3, Player.posY >> 6);
		assertEquals(money, Game.inventory[24]);
		assertEquals(0, GameWorld.statusValues[40]);
	}

	@Test
	public void b_deathContinuesFromTheLastSave() {
		toLevelTen();
		// north, then west onto the trap (2,2), which deals the player's whole health
		WalkTest.step(Emulator.UP, 3, 2);
		turn(Emulator.LEFT);
		// This moves the player onto the trap at (2,2).
		Emulator.press(Emulator.UP);
		Emulator.waitForState(13);
		Emulator.waitForMenu(51); // by itself once the fade is over
		Emulator.choose(70); // Continue: the level-10 start was saved last
		WalkTest.waitForTurn();
		assertEquals(10, Player.level);
		// Continue resumes at (3,3), where level 10 started and was saved.
		assertEquals(3, Player.posX >> 6);
		assertEquals(3, Player.posY >> 6);
		assertTrue("alive again", Game.supply.get(0) > 0);
	}

	@Test
	public void c_theLastLevelsEndGivesTheFinalRating() {
		// c may run after b, which already leaves the player in level 10.
		if (Player.level != 10) {
			toLevelTen();
		}
		// east onto the way out (6,3): the level summary, then the game's end and its rating
		turn(Emulator.RIGHT);
		WalkTest.step(Emulator.UP, 4, 3);
		WalkTest.step(Emulator.UP, 5, 3);
		Emulator.press(Emulator.UP);
		Emulator.waitForMenu(1);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForMenu(24);
		// no level of this game was rated (level 1 was left unfinished, level 10 has no monsters),
		// so the average of the kept ratings is 0: the lowest rank and Normal's title for it
		assertEquals("Rookie", UseTest.text(MenuController.menuItems[4].labelId));
		assertEquals("Soldier", UseTest.text(MenuController.menuItems[6].labelId));
		Emulator.press(Emulator.FIRE);
		Emulator.waitForMenu(3);
	}

	/** Level 10 started from the in-game menu as the level list does it (Player.startLevel). */
	private static void toLevelTen() {
		// Level 0 means no game is running yet.
		if (Player.level == 0) {
			startNewGame();
		}
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitForMenu(29);
		// Called while the in-game menu is open, as the level list does it.
		Player.startLevel(10, false, false);
		Emulator.waitFor("level 10", new Emulator.Condition() {
			public boolean holds() {
				// Level 10 is ready once no level is pending and the player is back in play (state
				// 3).
				return Emulator.playerInt("pendingLevel") == 0 && Player.level == 10 && Player.state == 3;
			}
		});
		WalkTest.waitForTurn();
	}

	private static void startNewGame() {
		Emulator.newGame(21);
	}

	/** Opens the in-game menu (left soft key) and chooses the row labelled 3/label. */
	static void menu(int label) {
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitForMenu(29);
		Emulator.choose(label);
	}

	private static void turn(int key) {
		Emulator.press(key);
		WalkTest.waitForTurn();
	}
}
