import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * In level 1's room E the player finds money (an enter trigger's reward dialog),
 * uses the vendor (a use trigger: op 53 starts the digit lock, whose summary page opens the shop)
 * and buys until the money runs short; then the in-game menu's statistics show what was done.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {

	/** The money left after the purchases, as the player's finds and payments make it. */
	private static int moneyLeft;

	/**
	 * From the start (4,3) back south through rooms A and C to (4,13), then east onto the money
	 * (6,13), whose reward dialog ("You find: 100 Money") fire closes.
	 */
	static void walkOntoTheMoney() {
		// Each step goes one row down, ending on (4,13).
		for (int row = 4; row <= 13; row++) {
			WalkTest.step(Emulator.DOWN, 4, row);
		}
		turn(Emulator.RIGHT);
		WalkTest.step(Emulator.UP, 5, 13);
		Emulator.press(Emulator.UP);
		Emulator.waitForState(8);
		Emulator.press(Emulator.FIRE);
		WalkTest.waitForTurn();
	}

	@Test
	public void a_purchasePaidAndRefused() {
		Emulator.newGame(21); // Normal
		WalkTest.waitForTurn();
		int money = Game.inventory[24];
		walkOntoTheMoney();
		// The local money total is raised by the find, for the checks below.
		assertEquals("money found", money += 100, Game.inventory[24]);
		// north, then west up to the vendor's cell (1,12), and fire uses it
		turn(Emulator.LEFT);
		WalkTest.step(Emulator.UP, 6, 12);
		turn(Emulator.LEFT);
		for (int column = 5; column >= 2; column--) {
			WalkTest.step(Emulator.UP, column, 12);
		}
		Emulator.press(Emulator.FIRE);
		Emulator.waitForState(12);
		assertEquals("the digit lock", 4, Player.modes[0]);
		Emulator.press(Emulator.FIRE); // its summary page: the shop
		Emulator.waitForMenu(83);
		Emulator.choose(44); // Items
		Emulator.waitForMenu(84);
		int price = DigitLockScreen.priceOf(0);
		// Two purchases must be affordable; the refusal below requires the rest to fall short of a
		// third.
		for (int bought = 1; bought <= 2; bought++) {
			chooseItem(0);
			Emulator.waitForMenu(86);
			Emulator.press(Emulator.FIRE); // buy one
			Emulator.waitForMenu(84);
			assertEquals("money", money - bought * price, Game.inventory[24]);
			assertEquals("item 0", bought, Game.inventory[0]);
		}
		chooseItem(0);
		assertTrue("too little left for a third", Game.inventory[24] < price);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForMenu(87); // refused
		// moneyLeft is kept for b_statisticsShowWhatThePlayerDid, which therefore must run after
		// this test.
		assertEquals(moneyLeft = money - 2 * price, Game.inventory[24]);
		assertEquals(2, Game.inventory[0]);
		Emulator.press(Emulator.FIRE); // OK
		Emulator.waitForMenu(84);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitForMenu(83);
		// The second Back returns to the lock, and its own Back then ends the vendor's script.
		Emulator.press(Emulator.RIGHT_SOFT); // back to the lock, whose Back ends the script
		Emulator.waitForState(12);
		Emulator.press(Emulator.LEFT_SOFT);
		WalkTest.waitForTurn();
	}

	private static void turn(int key) {
		Emulator.press(key);
		WalkTest.waitForTurn();
	}

	@Test
	public void b_statisticsShowWhatThePlayerDid() {
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitForMenu(29);
		Emulator.choose(57); // Statistics
		Emulator.waitForMenu(30);
		Emulator.choose(60); // Character
		Emulator.waitForMenu(31);
		assertEquals("health", "100/100", value(4));
		assertEquals("money left after the shop", String.valueOf(moneyLeft), value(7));
		assertEquals("level", "1", value(8));
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.choose(61); // This level
		Emulator.waitForMenu(32);
		assertEquals("the guard not killed", "0/1", value(6));
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitForMenu(29);
		Emulator.press(Emulator.RIGHT_SOFT); // back to play
		Emulator.waitForState(3);
	}

	/** Moves the cursor to the shop row of item `slot` and presses fire. */
	private static void chooseItem(int slot) {
		// Shop rows are labelled with slot 1 and the name id of the item found by kind 6 for this
		// slot.
		int id = TextBuffer.packId((short) 1, Effect.findByKind(6, 0, slot).nameId);
		// At most 20 downs are pressed, and the assert catches a missing row.
		for (int i = 0; i < 20 && MenuController.menuItems[MenuController.selectedIndex].labelId != id; i++) {
			Emulator.press(Emulator.DOWN);
		}
		assertEquals(id, MenuController.menuItems[MenuController.selectedIndex].labelId);
		Emulator.press(Emulator.FIRE);
	}

	/** The value column of row `row` of the menu shown, as painted. */
	private static String value(int row) {
		return UseTest.text(MenuController.menuItems[row].valueId);
	}
}
