import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedList;

import org.junit.Test;

/**
 * The three minigames started as demos from the extras menu (menu 18), each won and lost
 * with its own keys in Player's minigame state (12), each back in menu 18 at the end.
 */
public class MinigameTest {

	/** From wherever the game is, to the extras menu, then starts the game on row `label`. */
	private static void startDemo(int label, int game) throws Exception {
		Emulator.start();
		// the first language, sound on, past the title
		for (int i = 0; i < 50 && !(Player.state == 1 && (MenuController.menuState == 3 || MenuController.menuState == 18)); i++) {
			if (Player.state == 2 || Player.state == 1 && (MenuController.menuState == 23 || MenuController.menuState == 25)) {
				Emulator.press(Emulator.FIRE);
			} else {
				Emulator.sleep(200);
			}
		}
		// The main menu is entered only when the player is not already in the extras menu.
		if (MenuController.menuState != 18) {
			Emulator.waitForMenu(3);
			select(40);
			Emulator.waitForMenu(18);
		}
		select(label);
		Emulator.waitForState(12);
		assertEquals("the game Player.modes[0] names", game, Player.modes[0]);
	}

	/** Moves the menu cursor down to the row labelled `label` (slot 3) and presses fire. */
	private static void select(int label) {
		// Menu rows carry packed ids (slot 3, the label), so this is the value to match. At most
		// 12 downs are pressed, and the assert stops the test instead of firing on a wrong row.
		int id = TextBuffer.packId((short) 3, (short) label);
		for (int i = 0; i < 12 && MenuController.menuItems[MenuController.selectedIndex].labelId != id; i++) {
			Emulator.press(Emulator.DOWN);
		}
		assertEquals(id, MenuController.menuItems[MenuController.selectedIndex].labelId);
		Emulator.press(Emulator.FIRE);
	}

	static Object get(Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		// The null receiver means only static fields can be read this way.
		return f.get(null);
	}

	static int getInt(Class c, String name) throws Exception {
		// Going through Number lets byte, short and int fields alike be read.
		return ((Number) get(c, name)).intValue();
	}

	private static void backInExtras() {
		Emulator.waitForMenu(18);
	}

	// ----- CodeBreaker -----

	private static void playCodeBreaker(boolean win) throws Exception {
		startDemo(41, 0);
		pickDice(win);
		Emulator.press(Emulator.FIRE);
		backInExtras();
	}

	/** From the intro page, picks dice with right and fire: the code's dice, or a wrong die first. */
	static void pickDice(boolean win) throws Exception {
		Emulator.press(Emulator.FIRE); // intro page -> board
		assertEquals(1, Player.modes[1]);
		int[] dice = (int[]) get(CodeBreaker.class, "dice");
		int[] code = (int[]) get(CodeBreaker.class, "code");
		// A win needs all four slots right; a loss needs only one wrong die, after which modes[2]
		// is already 2.
		for (int slot = 0; slot < (win ? 4 : 1); slot++) {
			int cursor = getInt(CodeBreaker.class, "cursor");
			// The search starts one past the cursor and wraps over the 16 dice. For example,
			// cursor 15 starts at 0.
			int i = (cursor + 1) % 16;
			while ((dice[i] == code[slot]) != win) {
				i = (i + 1) % 16;
			}
			// Presses right until the game's own cursor reaches the chosen die.
			while (getInt(CodeBreaker.class, "cursor") != i) {
				Emulator.press(Emulator.RIGHT);
			}
			Emulator.press(Emulator.FIRE);
		}
		assertEquals("won 1, lost 2", win ? 1 : 2, Player.modes[2]);
	}

	/** Seed 10992 rolls a 2 and puts a 2 on every odd place, the places that a roll of 2 reads the code from. */
	@Test
	public void codeBreakerWon() throws Exception {
		Field seed = App.class.getDeclaredField("randomSeed");
		seed.setAccessible(true);
		// The seed is set before the demo starts so the roll it makes comes from this seed.
		seed.setInt(null, 10992);
		Game.lastRoll = 0;
		playCodeBreaker(true);
		assertEquals(2, getInt(CodeBreaker.class, "roll"));
	}

	@Test
	public void codeBreakerLostOnAWrongDie() throws Exception {
		playCodeBreaker(false);
	}

	// ----- DigitLockScreen -----

	/** Turns the selected wheel to `digit` with up and down and locks it in with fire. */
	private static void setWheel(int digit) throws Exception {
		// The reference stays the lock's own array while the field is not reassigned, so the loops
		// below see each press.
		int[] current = (int[]) get(DigitLockScreen.class, "currentDigits");
		int col = getInt(DigitLockScreen.class, "selectedColumn");
		while (current[col] < digit) {
			Emulator.press(Emulator.UP);
		}
		while (current[col] > digit) {
			Emulator.press(Emulator.DOWN);
		}
		Emulator.press(Emulator.FIRE);
	}

	@Test
	public void digitLockOpened() throws Exception {
		startDemo(43, 4);
		Emulator.press(Emulator.FIRE); // intro page -> lock
		int[] target = (int[]) get(DigitLockScreen.class, "targetDigits");
		for (int i = 0; i < 4; i++) {
			setWheel(target[i]);
		}
		assertEquals("opened", 1, Player.modes[2]);
		Emulator.press(Emulator.FIRE);
		backInExtras();
	}

	@Test
	public void digitLockLostAfterFourWrongGuesses() throws Exception {
		startDemo(43, 4);
		Emulator.press(Emulator.FIRE);
		int[] target = (int[]) get(DigitLockScreen.class, "targetDigits");
		// This digit is one above the target, or 8 when the target is 9, so it stays a wrong digit
		// within 0..9.
		setWheel(target[0] == 9 ? 8 : target[0] + 1); // the first wheel stays wrong
		for (int i = 1; i < 4; i++) {
			setWheel(target[i]);
		}
		// attemptsLeft counts 3, 2, 1 after the wrong guesses and ends at 0.
		for (int tries = 3; tries > 0; tries--) {
			assertEquals("wrong guess", 2, Player.modes[2]);
			assertEquals(tries, getInt(DigitLockScreen.class, "attemptsLeft"));
			Emulator.press(Emulator.FIRE); // next guess: only the wrong wheel is open
			Emulator.press(Emulator.FIRE);
		}
		assertEquals(2, Player.modes[2]);
		assertEquals(0, getInt(DigitLockScreen.class, "attemptsLeft"));
		Emulator.press(Emulator.FIRE);
		backInExtras();
	}

	// ----- the column puzzle (Entity) -----

	private static String key(short[][] b, int cols) {
		// The board is flattened column by column, 5 cells each, so cell (r, c) sits at c*5 + r.
		// '0' is empty and row 0 is the top, so a column reads like "00123".
		StringBuffer s = new StringBuffer();
		for (int c = 0; c < cols; c++) {
			for (int r = 0; r < 5; r++) {
				s.append((char) ('0' + b[r][c]));
			}
		}
		return s.toString();
	}

	/** The state after moving the top piece of column `from` onto column `to`, or null. */
	private static String move(String s, int from, int to) {
		// In "00123" the last '0' is at 1, so the top piece is at 2. A full column finds a '0' in
		// an earlier column or -1, which the max clamps to the column's start. An empty column
		// gives from*5+5, which is rejected below.
		int f = Math.max(s.lastIndexOf('0', from * 5 + 4) + 1, from * 5); // top piece of `from`
		int t = s.lastIndexOf('0', to * 5 + 4);        // lowest empty cell of `to`
		// A move is refused when `from` has no piece or `to` has no empty cell.
		if (f > from * 5 + 4 || t < to * 5) {
			return null;
		}
		char[] c = s.toCharArray();
		c[t] = c[f];
		c[f] = '0';
		return new String(c);
	}

	private static boolean solved(String s) {
		for (int i = 0; i < s.length(); i++) {
			// A column c is sorted when it holds only value c+1 or empty cells. For example, index
			// 7 lies in column 1 and must be '2' or '0'.
			if (s.charAt(i) != '0' && s.charAt(i) != '1' + i / 5) {
				return false;
			}
		}
		return true;
	}

	/** Breadth-first search for the shortest list of column moves {from, to} that sorts the board. */
	private static LinkedList solve(String start, int cols) {
		// Each reached state maps to {previous state, move}. The start maps to null, which ends
		// the walk back along the path. Breadth-first order makes the first solved state one with
		// the fewest moves.
		HashMap from = new HashMap();
		LinkedList queue = new LinkedList();
		from.put(start, null);
		queue.add(start);
		while (!queue.isEmpty()) {
			String s = (String) queue.removeFirst();
			if (solved(s)) {
				LinkedList path = new LinkedList();
				for (Object[] step; (step = (Object[]) from.get(s)) != null; s = (String) step[0]) {
					path.addFirst(step[1]);
				}
				return path;
			}
			for (int a = 0; a < cols; a++) {
				for (int b = 0; b < cols; b++) {
					String n = a == b ? null : move(s, a, b);
					if (n != null && !from.containsKey(n)) {
						from.put(n, new Object[] {s, new int[] {a, b}});
						queue.add(n);
					}
				}
			}
		}
		// null is returned only when no sorted board is reachable.
		return null;
	}

	/** Carries the top piece of column `from` to column `to` with the puzzle's keys. */
	private static void carry(int from, int to) throws Exception {
		moveTo(from);
		Emulator.press(Emulator.FIRE);
		moveTo(to);
		Emulator.press(Emulator.FIRE);
	}

	private static void moveTo(int col) throws Exception {
		// The direction is picked once; the loop relies on each press bringing the cursor one
		// column nearer.
		int key = ((Number) get(Entity.class, "cursorCol")).intValue() < col ? Emulator.RIGHT : Emulator.LEFT;
		while (((Number) get(Entity.class, "cursorCol")).intValue() != col) {
			Emulator.press(key);
		}
	}

	/** Starts puzzle demos until one has three columns (quitting the others through its quit menu). */
	private static void startThreeColumnPuzzle() throws Exception {
		for (int tries = 0; ; tries++) {
			startDemo(42, 2);
			Emulator.press(Emulator.FIRE); // intro page -> board
			if (getInt(Entity.class, "columns") == 3) {
				return;
			}
			// This fails after 20 boards of another size.
			assertTrue("a three-column board within 20 retries", tries < 20);
			Emulator.press(Emulator.LEFT_SOFT); // the quit menu
			Emulator.press(Emulator.LEFT);       // -> "Quit"
			Emulator.press(Emulator.FIRE);
			backInExtras();
		}
	}

	@Test
	public void columnPuzzleSorted() throws Exception {
		startThreeColumnPuzzle();
		short[][] board = (short[][]) get(Entity.class, "board");
		// The search is run only on a three-column board.
		LinkedList path = solve(key(board, 3), 3);
		assertTrue("within the move limit", path.size() <= getInt(Entity.class, "moves"));
		while (!path.isEmpty()) {
			int[] m = (int[]) path.removeFirst();
			carry(m[0], m[1]);
		}
		assertEquals("sorted", 1, Player.modes[2]);
		Emulator.press(Emulator.FIRE);
		backInExtras();
	}

	@Test
	public void columnPuzzleOutOfMoves() throws Exception {
		startDemo(42, 2);
		Emulator.press(Emulator.FIRE);
		int cols = getInt(Entity.class, "columns");
		short[][] board = (short[][]) get(Entity.class, "board");
		// one piece carried back and forth between two columns, through boards that are not sorted
		int a = 0;
		int b = 0;
		String s = key(board, cols);
		search:
		for (a = 0; a < cols; a++) {
			for (b = 0; b < cols; b++) {
				String n = a == b ? null : move(s, a, b);
				if (n != null && !solved(n)) {
					break search;
				}
			}
		}
		// The loop stops once the moves run out or the game ends.
		while (getInt(Entity.class, "moves") > 0 && Player.modes[2] == 0) {
			carry(a, b);
			int t = a;
			a = b;
			b = t;
		}
		assertEquals("out of moves", 2, Player.modes[2]);
		Emulator.press(Emulator.FIRE);
		backInExtras();
	}
}
