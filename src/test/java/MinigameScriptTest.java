import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 1's room F (map1.txt) has a use trigger per minigame. Its script starts
 * the game with op 53, waits, and reads the result from status value 7 when the game returns to
 * play: a won CodeBreaker sets status value 44 and says so, a lost one says the other message;
 * a puzzle left unfinished (2) gets the other message too; the digit lock always leaves 2,
 * which its script answers with its own message.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MinigameScriptTest {

	/**
	 * The tests share one game in name order: b and c start from where a leaves the player in room
	 * F, so renaming or running one alone breaks the walk.
	 */
	@Test
	public void a_codeBreakerWonThenLostFromItsScript() throws Exception {
		Emulator.newGame(21); // Normal
		WalkTest.waitForTurn();
		// south to room C, east through the door (7,8), round the camera trigger to room F (12,11)
		UseTest.walkToTheDoor();
		Emulator.press(Emulator.FIRE); // the door opens
		Emulator.waitFor("the door's script to end", new Emulator.Condition() {
			public boolean holds() {
				// Both counts must reach zero before walking, or the first step can meet a door
				// that is still opening.
				return UseTest.scripts() == 0 && GameWorld.actionsInUse == 0;
			}
		});
		WalkTest.step(Emulator.UP, 7, 8);
		WalkTest.step(Emulator.UP, 8, 8);
		WalkTest.step(Emulator.RIGHT, 8, 8);
		WalkTest.step(Emulator.UP, 8, 9);
		WalkTest.step(Emulator.LEFT, 8, 9);
		for (int column = 9; column <= 12; column++) {
			WalkTest.step(Emulator.UP, column, 9);
		}
		WalkTest.step(Emulator.RIGHT, 12, 9);
		WalkTest.step(Emulator.UP, 12, 10);
		WalkTest.step(Emulator.UP, 12, 11);

		// The first call wins and the second loses on the same trigger, so the script must answer
		// each run again.
		playFromScript(true, "Solved! The game is won.");
		assertEquals("the script's mark of the win", 1, GameWorld.statusValues[44]);
		// This is checked after the first win only.
		assertEquals("the first win is one of the level's deeds", 1, GameWorld.dayCounter);
		playFromScript(false, "Not solved: the game is lost.");
	}

	/** Fire on the trigger A ahead (12,12): CodeBreaker from its script, then the script's message. */
	private static void playFromScript(boolean win, String message) throws Exception {
		WalkTest.waitForTurn();
		Emulator.press(Emulator.FIRE);
		// State 12 is the minigame; state 8 below is the script's dialog, shown once the game
		// hands control back.
		Emulator.waitForState(12);
		assertEquals("CodeBreaker", 0, Player.modes[0]);
		MinigameTest.pickDice(win);
		// This fire ends the game's result page.
		Emulator.press(Emulator.FIRE); // the end: back to play, the script resumes
		Emulator.waitForState(8);
		assertEquals(message, dialog());
		Emulator.press(Emulator.FIRE);
		WalkTest.waitForTurn();
		assertEquals("the script ended", 0, UseTest.scripts());
	}

	@Test
	public void b_digitLockLeftFromItsScript() throws Exception {
		// east to 14,11, then fire south on trigger C (14,12)
		WalkTest.step(Emulator.LEFT, 12, 11);
		WalkTest.step(Emulator.UP, 13, 11);
		WalkTest.step(Emulator.UP, 14, 11);
		WalkTest.step(Emulator.RIGHT, 14, 11);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForState(12);
		assertEquals("the digit lock", 4, Player.modes[0]);
		// Leaving the lock is its only ending here, and the script's reply must be the lock's own
		// message rather than the lost one.
		Emulator.press(Emulator.LEFT_SOFT); // leave it
		Emulator.waitForState(8);
		assertEquals("You step back from the lock.", dialog());
		Emulator.press(Emulator.FIRE);
		WalkTest.waitForTurn();
		assertEquals(0, UseTest.scripts());
	}

	@Test
	public void c_columnPuzzleLeftFromItsScript() throws Exception {
		// west to 10,11, then fire south on trigger B (10,12): op 53's puzzle of 3 columns, 30 moves
		WalkTest.step(Emulator.RIGHT, 14, 11);
		WalkTest.step(Emulator.UP, 13, 11);
		WalkTest.step(Emulator.UP, 12, 11);
		WalkTest.step(Emulator.UP, 11, 11);
		WalkTest.step(Emulator.UP, 10, 11);
		WalkTest.step(Emulator.LEFT, 10, 11);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForState(12);
		assertEquals(2, Player.modes[0]);
		assertEquals(3, MinigameTest.getInt(Entity.class, "columns"));
		assertEquals(30, MinigameTest.getInt(Entity.class, "moves"));
		Emulator.press(Emulator.FIRE); // intro page -> board
		Emulator.press(Emulator.LEFT_SOFT); // the quit menu
		Emulator.press(Emulator.LEFT); // -> "Quit": left unfinished (2)
		Emulator.press(Emulator.FIRE);
		Emulator.waitForState(8);
		assertEquals("Not solved: the game is lost.", dialog());
		Emulator.press(Emulator.FIRE);
		WalkTest.waitForTurn();
		assertEquals(0, UseTest.scripts());
	}

	/** The script dialog's text as shown (its line breaks as spaces). */
	private static String dialog() throws Exception {
		TextBuffer text = (TextBuffer) MinigameTest.get(Player.class, "dialogText");
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < text.getSize(); i++) {
			// Line breaks become spaces so a wrapped message compares equal to its one-line text.
			s.append(text.charAt(i) == '\n' ? ' ' : text.charAt(i));
		}
		return s.toString();
	}
}
