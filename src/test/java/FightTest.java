import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * In room B of level 1 (map1.txt: tonic at column 7, club 8, pistol 9, four bullets
 * 10, the guard 13, all on row 3): fire attacks the unit ahead, the guard fights back, items are
 * picked up by walking onto them and used or equipped in the in-game menu.
 */
public class FightTest {
	private static final int ROW = 3;

	/** A fresh level 1 (Player.startLevel, as the level list starts it), then east along row 3 to column. */
	private static void walkEast(int column) {
		// Level 0 means no game has started in this JVM. Otherwise level 1 is restarted directly,
		// so each test starts the same way whatever ran before.
		if (Player.level == 0) {
			Emulator.newGame(21); // Normal
		} else {
			Player.startLevel(1, false, false);
		}
		Emulator.waitFor("level 1 at its start", new Emulator.Condition() {
			public boolean holds() {
				// Cells are 64 units wide, so the start cell (4, 3) has its centre at 4 * 64 + 32
				// = 288 and 3 * 64 + 32 = 224.
				return Emulator.playerInt("pendingLevel") == 0 && Player.state == 3 && Player.posX == 4 * 64 + 32 && Player.posY == ROW * 64 + 32 && !Player.inputLocked;
			}
		});
		Emulator.sleep(500); // the load's last frames
		// Up to four right turns bring the view round to facing 0, east.
		for (int i = 0; i < 4 && Player.facing != 0; i++) {
			Emulator.press(Emulator.RIGHT);
			WalkTest.waitForTurn();
		}
		// One step per column, beginning with the cell east of the start.
		for (int x = 5; x <= column; x++) {
			WalkTest.step(Emulator.UP, x, ROW);
		}
	}

	private static Hud guard() {
		// The first entity with an input is the guard; this room holds no other unit.
		for (int i = 0; i < GameWorld.poolUsed; i++) {
			Hud h = GameWorld.entityPool[i];
			if (h.input != null) {
				return h;
			}
		}
		return null;
	}

	/** The 3D view as soon as the game has drawn its next frame (before it starts the one after). */
	private static int[] nextFrame() {
		// Waits up to 1000 one-millisecond sleeps for the frame counter to change.
		for (int drawn = Archive.frameCounter, waited = 0; Archive.frameCounter == drawn && waited < 1000; waited++) {
			Emulator.sleep(1);
		}
		// A copy, because the next frame overwrites Archive.pixels in place.
		return Archive.pixels.clone();
	}

	/** Opens the in-game menu (left soft key) and its row `label` (slot 3). */
	private static void openMenu(int label, int menu) {
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitForMenu(29);
		Emulator.choose(label);
		Emulator.waitForMenu(menu);
	}

	/** Moves to the menu row labelled with the name (slot 1) of an Effect and presses fire. */
	private static void chooseName(Effect e) {
		chooseName(e, Emulator.FIRE);
	}

	/** Moves to the menu row labelled with the name (slot 1) of an Effect and presses key. */
	private static void chooseName(Effect e, int key) {
		// Item names are in string slot 1, unlike the slot-3 labels that Emulator.choose looks
		// for.
		int id = TextBuffer.packId((short) 1, e.nameId);
		for (int i = 0; i < 20 && MenuController.menuItems[MenuController.selectedIndex].labelId != id; i++) {
			Emulator.press(Emulator.DOWN);
		}
		assertEquals(id, MenuController.menuItems[MenuController.selectedIndex].labelId);
		Emulator.press(key);
	}

	@Test
	public void anAttackKillsTheGuardAndItsLootIsPickedUp() {
		walkEast(10);
		assertEquals("the pistol picked up and equipped", 1, Game.supply.phase);
		assertEquals("four bullets", 4, Game.ammo[1]);
		Hud guard = guard();
		Game.baseStats.set(5, 100); // a sure aim: no shot misses, so that three of the four kill the guard
		// Recomputes Game.supply, which the attack reads its hit chance from, so the raised base
		// aim takes effect.
		Game.updateSupply();
		int kills = Game.recentKills;
		for (int shots = 0; shots < 4 && !guard.isDead(); shots++) {
			Emulator.press(Emulator.FIRE);
			// The first shot leaves 3 of the 4 bullets, the second 2, and so on.
			final int left = 3 - shots;
			Emulator.waitFor("a bullet spent", new Emulator.Condition() {
				public boolean holds() {
					return Game.ammo[1] == left;
				}
			});
			Emulator.waitFor("the world's turn after the shot", new Emulator.Condition() {
				public boolean holds() {
					return Player.state == 3 && !Player.busy;
				}
			});
		}
		assertTrue("the guard is dead", guard.isDead());
		assertEquals("its death counts among the monsters killed", kills + 1, Game.recentKills);
		// the fight is over, and so are its camera shakes: the view stands still
		Emulator.sleep(1000);
		int[] frame = nextFrame();
		Emulator.sleep(1000);
		assertArrayEquals("the same view a second later", frame, nextFrame());
		assertEquals("its remains", 9, guard.def.category);
		int[] at = guard.position();
		Hud loot = GameWorld.entityAt(at[0], at[1], 1 << 6);
		assertNotNull("the loot lies where the guard died", loot);
		assertEquals(Effect.findByKind(6, 2, 1), loot.def);
		int before = Game.ammo[1];
		// Position >> 6 is the cell; the player steps east until it reaches the guard's cell.
		while (Player.posX >> 6 < at[0] >> 6) {
			WalkTest.step(Emulator.UP, (Player.posX >> 6) + 1, ROW);
		}
		assertEquals("five bullets of loot", before + 5, Game.ammo[1]);
	}

	@Test
	public void theGuardsAttackLowersThePlayersHealth() {
		walkEast(10);
		int health = Game.supply.get(0);
		Emulator.press(Emulator.LEFT); // north
		WalkTest.waitForTurn();
		// Gives up after 12 turns, leaving the assertion to report that no health was lost.
		for (int turns = 0; turns < 12 && Game.supply.get(0) == health; turns++) {
			// a step north and back south in turn: each step is a turn, in which the guard walks
			// up or, next to the player, attacks
			Emulator.press(turns % 2 == 0 ? Emulator.UP : Emulator.DOWN);
			WalkTest.waitForTurn();
		}
		assertTrue("the guard's blow took health", Game.supply.get(0) < health);
		WalkTest.waitForTurn();
	}

	@Test
	public void anItemIsPickedUpAndUsed() {
		walkEast(7);
		assertEquals("the tonic picked up", 1, Game.inventory[17]);
		Game.supply.set(0, 15); // wounded
		openMenu(51, 72); // Items: the tonic is listed under Healing
		chooseName(Effect.findByKind(6, 0, 17));
		Emulator.waitForMenu(77);
		Emulator.choose(195); // OK
		assertEquals("the tonic is used up", 0, Game.inventory[17]);
		// 15 + 80 = 95, below the maximum, so the clamp does not hide the heal.
		assertEquals("it heals 80", 95, Game.supply.get(0));
		MenuController.returnToGame();
	}

	@Test
	public void aSpiritCharmsWalkStartsWithFireAndReturnsToTheBody() {
		walkEast(4);
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.LEFT); // west
		WalkTest.waitForTurn();
		WalkTest.step(Emulator.UP, 3, ROW);
		WalkTest.step(Emulator.UP, 2, ROW); // the charm (weapon 3), equipped on pick-up
		assertEquals(3, Game.supply.phase);
		WalkTest.step(Emulator.FIRE, 1, ROW); // the walk: the view steps ahead
		assertTrue(Game.simulating);
		Hud body = GameWorld.entityPool[Game.selectedIndex];
		// The body keeps the cell the walk started from, column 2.
		assertEquals("the body stays behind", 2, body.position()[0] >> 6);
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitForMenu(29);
		Emulator.choose(349); // Back to the body
		WalkTest.waitForTurn();
		assertFalse(Game.simulating);
		assertEquals("back in the body's cell", 2, Player.posX >> 6);
		assertEquals("the body is gone from the world", -1, Game.selectedIndex);
		assertEquals("the charm is kept", 3, Game.supply.phase);
	}

	@Test
	public void theWeaponsMenuOpensWithNoWeaponOwned() {
		walkEast(4); // level 1's start
		assertEquals(0, Game.unlockFlags);
		openMenu(56, 73); // Weapons: an empty list
		assertEquals("Empty", UseTest.text(MenuController.menuItems[MenuController.selectedIndex].labelId));
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitForMenu(29);
	}

	@Test
	public void aWeaponIsEquipped() {
		walkEast(9);
		assertEquals("club and pistol owned", 3, Game.unlockFlags & 3);
		assertEquals(1, Game.supply.phase);
		openMenu(56, 73); // Weapons
		chooseName(Effect.findByKind(6, 1, 0));
		Emulator.waitForState(3);
		assertEquals("the club is equipped", 0, Game.supply.phase);
		Game.setPhase(5); // a weapon not owned, as a return to the last source may ask for
		assertTrue("an owned weapon instead", (Game.unlockFlags & 1 << Game.supply.phase) != 0);
		assertEquals("the club is the last source", 0, Game.lastSource);
	}

	@Test
	public void theAmmoEntryOpensItsPage() {
		walkEast(4);
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitForMenu(29);
		Emulator.type("4332"); // every weapon and 100 of each ammo: ammo 3 is listed under Items
		Emulator.choose(51);
		Emulator.waitForMenu(72);
		chooseName(Effect.findByKind(6, 2, 3), Emulator.LEFT_SOFT); // its page
		Emulator.waitForMenu(71);
		MenuController.returnToGame();
	}

	@Test
	public void aKeptCursorPastAShorterListLandsOnItsLastSelectableRow() {
		walkEast(4);
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitForMenu(29);
		Emulator.type("4332"); // every weapon
		Emulator.choose(56); // Weapons
		Emulator.waitForMenu(73);
		chooseName(Effect.findByKind(6, 1, 13)); // the last row
		Emulator.waitForState(3);
		openMenu(55, 52); // Restart level: no weapon is owned
		Emulator.choose(195);
		WalkTest.waitForTurn();
		openMenu(56, 73);
		assertEquals("Empty", UseTest.text(MenuController.menuItems[MenuController.selectedIndex].labelId));
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitForState(3);

		Game.inventory[0] = Game.inventory[1] = 1; // Item 1 and Item 2, as the vendor sells them
		openMenu(51, 72);
		Emulator.choose(176); // Other items
		Emulator.waitForMenu(75);
		chooseName(Effect.findByKind(6, 0, 1)); // the last row
		Emulator.waitForMenu(77);
		Emulator.choose(195); // use it up: the list is a row shorter
		Emulator.waitForMenu(75);
		// After the last row was used up, the cursor lands on the remaining row instead of staying
		// past the end.
		assertEquals(TextBuffer.packId((short) 1, Effect.findByKind(6, 0, 0).nameId), MenuController.menuItems[MenuController.selectedIndex].labelId);
		chooseName(Effect.findByKind(6, 0, 0));
		Emulator.waitForMenu(77);
		Emulator.choose(195); // the last one
		Emulator.waitForMenu(75);
		assertEquals("Empty", UseTest.text(MenuController.menuItems[MenuController.selectedIndex].labelId));
		MenuController.returnToGame();
	}
}
