import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new game draws level 1 and its HUD; the keys step and turn; walls stop a step. */
public class WalkTest {
	/** The placeholder colours of textures.txt: walls, floor, ceiling. */
	static final int WALL = 0xB0B0B0, SIDE_WALL = 0x808080, FLOOR = 0x806040, CEILING = 0x304060;

	@Test
	public void newGameDrawsLevelOneAndTheKeysWalkIt() {
		// The game must be started before any assertion, because Player.level and the map state
		// are only read after newGame.
		Emulator.newGame(21); // Normal
		assertEquals(1, Player.level);
		Emulator.waitFor("a frame of level 1", new Emulator.Condition() {
			public boolean holds() {
				// At least one frame must be drawn, or the colour checks below would scan an empty
				// or stale pixel buffer.
				return Archive.frameCounter > 0;
			}
		});
		assertTrue("floor, wall and ceiling colours in the frame", shows(FLOOR) && shows(WALL) && shows(CEILING));

		// map1.txt: the start cell is column 4, row 3, facing north; rows 1 and 2 are open above it
		assertEquals(4 * 64 + 32, Player.posX);
		assertEquals(3 * 64 + 32, Player.posY);
		step(Emulator.UP, 4, 2);
		step(Emulator.UP, 4, 1);
		step(Emulator.UP, 4, 1); // the wall of row 0
		step(Emulator.DOWN, 4, 2);

		// a right turn faces east: the next step goes to column 5
		Emulator.press(Emulator.RIGHT);
		waitForTurn();
		assertEquals(0, Player.facing);
		step(Emulator.UP, 5, 2);
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.LEFT); // the second waits for the first turn to end
		waitForTurn();
		assertEquals(512, Player.facing);
		assertTrue("the side walls show when facing west", shows(SIDE_WALL));
	}

	/** Presses a key and checks the cell the player ends in, once the step (if any) is over. */
	static void step(int key, int column, int row) {
		Emulator.press(key);
		waitForTurn();
		// Shifting right by 6 divides by the 64-unit cell size, so posX 288 (4 * 64 + 32) gives
		// column 4.
		assertEquals("column", column, Player.posX >> 6);
		assertEquals("row", row, Player.posY >> 6);
	}

	static void waitForTurn() {
		Emulator.waitFor("the end of the move", new Emulator.Condition() {
			public boolean holds() {
				// A turn leaves posX and posY unchanged, so the facing and pending-action checks
				// are what make a turn count as unfinished.
				return Player.state == 3 && !Player.inputLocked && Player.viewX == Player.posX && Player.viewY == Player.posY
						&& Player.viewFacing == Player.rotation && Player.pendingAction == 0;
			}
		});
		Emulator.sleep(150); // a frame drawn after the move
	}

	static boolean shows(int rgb) {
		int[] pixels = Archive.pixels;
		for (int i = 0; i < pixels.length; i++) {
			// The mask drops the alpha byte, so a pixel 0xFF806040 matches FLOOR.
			if ((pixels[i] & 0xFFFFFF) == rgb) {
				return true;
			}
		}
		return false;
	}
}
