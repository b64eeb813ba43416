import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The code 3666 typed in a menu opens the debug menu 65; its god mode keeps level 10's
 * lethal trap (reached through the debug menu's level list) from lowering the player's health.
 */
public class DebugTest {
	@Test
	public void theDebugCodeOpensMenu65AndGodModeStopsTheTrap() {
		Emulator.newGame(21);
		WalkTest.waitForTurn();

		// The code is typed in the in-game menu 29, not during play.
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitForMenu(29);
		Emulator.type("3666");
		Emulator.waitForMenu(65);
		Emulator.choose(300); // God mode
		assertTrue(Game.noNegativeChange);
		Emulator.choose(26); // Select level
		Emulator.waitForMenu(66);
		Emulator.choose(39); // Level 10
		Emulator.waitFor("level 10", new Emulator.Condition() {
			public boolean holds() {
				return Player.level == 10 && Player.state == 3;
			}
		});
		WalkTest.waitForTurn();

		// Read after level 10 has loaded, so the comparison is against the health the level
		// started with.
		int health = Game.supply.get(0);
		// north, then west onto the trap (2,2) that deals the player's whole health (SaveTest)
		WalkTest.step(Emulator.UP, 3, 2);
		Emulator.press(Emulator.LEFT);
		WalkTest.waitForTurn();
		WalkTest.step(Emulator.UP, 2, 2);
		// Gives the trap time to act. State 3 means play goes on and no game-over followed.
		Emulator.sleep(500);
		Emulator.assertState(3);
		assertEquals(health, Game.supply.get(0));
	}
}
