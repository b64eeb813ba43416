/*
 * Runs a dice code-breaking minigame: it rolls a step value, deals a 4x4 grid of dice and hides a
 * four-die code in it, then takes key presses until the player has chosen four dice, and draws
 * each state. start fills all the static state, onKey changes it and reports through Player.modes,
 * paint reads it to draw, and endGame hands the outcome either to the script or, in demo mode,
 * back to a menu. Player.modes[1] picks the title view (0) or the play panel (1), and
 * Player.modes[2] holds the result: 0 playing, 1 won, 2 lost.
 */
import javax.microedition.lcdui.Image;

public final class CodeBreaker
{
	public static int classLoaded = 1;
	/**
	 * Also decides demo mode in start; endGame clears it after running it once.
	 */
	private static ScriptThread script = null; //null == demo
	private static boolean demo;
	//----- sprites -----//
	public static Image sprites = null;
	//----- general -----//
	private static int dice[] = new int[16];
	/**
	 * The hidden answer, copied from dice values in start; the help text shows the roll so the
	 * player can work it out.
	 */
	private static int code[] = new int[4];
	/**
	 * Chosen dice; 0 marks an empty slot, since every die value is from 1 to 6.
	 */
	private static int guess[] = new int[4];
	/**
	 * Step size used to pick the code out of the dice, and the value skipped while stepping.
	 */
	private static int roll;
	/**
	 * cursor is the selected die index, with -1 meaning none yet; guessIndex is the next guess
	 * slot and stops at 3.
	 */
	private static int cursor, guessIndex;
	/**
	 * choice is the reward option (0 or 1) after a win; scroll is clamped only in paint; startTime
	 * is the frame the cursor blink starts from.
	 */
	private static int choice, scroll, startTime;
	/**
	 * 0 or 1; any other value passed to start becomes 0.
	 */
	private static short difficulty;
	/**
	 * Set when a wrong die is caught before all four slots are filled; the loss screen then picks
	 * a different message.
	 */
	private static boolean lostEarly;
	//----- end general -----//
	
	public static final void startDemo()
	{
		start(null, (short)0);
	}
	
	public static final void start(ScriptThread _script, short _difficulty)
	{
		//----- initialise -----//
		script = _script;
		demo = (script == null);
		
		Player.setState(12);
		Player.modes[0] = 0;
		Player.modes[1] = 0;
		Player.modes[2] = 0;
		Player.resetPosition();
		Player.refresh();
		
		difficulty = _difficulty;
		if(difficulty != 0 && difficulty != 1) difficulty = 0;
		int rating = demo ? 0 : Game.supply.rating();
		// A lower rating gives larger rolls: rating 0 gives 60000 and range 6, rating 50 gives
		// 30000 and range 3, and rating 100 gives 20000 and range 2.
		int possible = 20000 + 4 * (100-rating)*(100-rating);
		int range = possible / 10000;
		// Rerolls until the value differs from the previous game's, so two games in a row never
		// share a step size.
		do { roll = App.nextRandom() % range + 1; }
		while(roll == Game.lastRoll);
		Game.lastRoll = (byte)roll;
		
		// At a rating of 50 or more, no die may show the roll value, so no die in the grid is ever
		// skipped.
		boolean allowRoll = (demo ? true : Game.supply.rating() < 50);
		for(int i = 0; i < 16; ++i)
		{
			dice[i] = (App.nextRandom() % 6) + 1;
			// Decrementing i makes the loop retry the same index until it draws a value other than
			// the roll.
			if(dice[i] == roll && !allowRoll) --i;
		}
		
		// guarantee at least one die that differs from the roll on every roll's path: index 15 (-1) is on all of them
		dice[15] = (roll % 6) + 1;
		
		//----- generate the code -----//
		cursor = -1;
		// Starting at -1 makes the first pick land on index roll-1, e.g. roll 3 picks index 2,
		// then 5, 8, 11.
		int base = -1;
		
		for(int i = 0; i < 4; ++i)
		{
			// Each code digit is the next die a roll's step further on, wrapping at 16; dice that
			// show the roll value are stepped over without being used.
			base = (base + roll) % 16;
			while(dice[base] == roll)
				base = (base + roll) % 16;
			code[i] = dice[base];
		}
		
		for(int i = 0; i < 4; ++i) //reset the guess
			guess[i] = 0;
		guessIndex = 0;
		choice = 0;
		
		// restart the cursor blink
		startTime = App.frameCounter;
		lostEarly = false;
	}
	
	public static final void onKey(int key)
	{
		// After a loss, or after a win in demo mode, the confirm and back keys close the game
		// unresolved from either view.
		if((Player.modes[2] == 2 || (Player.modes[2] == 1 && demo)) && (key == 7 || key == 15 || key == 6))
		{
			endGame(0); // not resolved
			return;
		}
		// Title view: confirm or back settles the game from its current result, key 6 opens the
		// panel, and the arrow keys move the player.
		if(Player.modes[1] == 0)
		{
			if(key == 7 || key == 15)
			{
				// modes[2] can still be 1 here after the player backs out of the panel following a
				// win.
				switch(Player.modes[2])
				{
				case 0:
					endGame(2);
					break;
				case 1:
					if(choice == 0)
					{
						showResult(difficulty == 0 ? 3 : 5);
						endGame(1);
					}
					else
					{
						showResult(difficulty == 0 ? 4 : 6);
						endGame(1);
					}
					break;
				case 2:
					endGame(0); // not resolved
					break;
				}
			}
			else if(key == 6)
			{
				// Opens the panel, where key handling switches to the cursor and guess slots.
				Player.modes[1] = 1;
				Player.refresh();
			}
			else if(key == 1) Player.moveBy(-1);
			else if(key == 2) Player.moveBy(1);
			else if(key == 4) Player.moveBy(18);
			else if(key == 3) Player.moveBy(-18);
		}
		else if(Player.modes[1] == 1)
		{
			// Game in progress: keys 3 and 4 move the cursor, key 6 picks a die, key 7 gives up,
			// and keys 5 and 15 go back to the title view.
			if(Player.modes[2] == 0)
			{
				//game is in progress
				switch(key)
				{
				case 3:
					// Backwards movement starts only once a die is selected, and it wraps from 0
					// to 15.
					if(cursor > -1)
					{
						cursor = (cursor + 16 - 1) % 16;
						startTime = App.frameCounter;
					}
					break;
				case 4:
					// Forwards from -1 selects die 0; from 15 it wraps to 0. Resetting startTime
					// makes the cursor show at once.
					cursor = (cursor + 1) % 16;
					startTime = App.frameCounter;
					break;
				case 6:
					// Key 6 does nothing until a die is selected.
					if(cursor > -1)
					{
						//fill in the next slot...
						guess[guessIndex] = dice[cursor];
						
						//--- floating checks ---//
						if(guessIndex < 3)
						{
							// Ends the game as soon as any filled slot differs from the code, so a
							// wrong first pick loses without filling the other three.
							++guessIndex;
							boolean diff = false;
							for(int i = 0; i < 4; ++i)
								if(guess[i] != 0 && guess[i] != code[i])
								{
									diff = true;
									break;
								}
							if(diff)
							{
								Player.refresh();
								Player.modes[2] = 2;
								Player.modes[3] = App.elapsedMillis();
								lostEarly = true;
							}
							break;
						}
						
						//--- final checks ---//
						boolean win = true;
						// The fourth pick leaves guessIndex at 3 and compares every slot, deciding
						// a win or loss.
						for(int i = 0; i < 4; ++i)
							if(guess[i] != code[i])
							{
								win = false;
								break;
							}
						Player.refresh();
						// modes[3] keeps the time the result was decided.
						if(win)
						{
							Player.modes[2] = 1;
							Player.modes[3] = App.elapsedMillis();
						}
						else
						{
							Player.modes[2] = 2;
							Player.modes[3] = App.elapsedMillis();
						}
					}
					break;
				case 7:
					endGame(2); // not resolved
					break;
				case 5:
				case 15:
					Player.modes[1] = 0;
					Player.resetPosition();
					Player.refresh();
					break;
				}
			}
			else if(Player.modes[2] == 1 && !demo)
			{
				//game has been won
				switch(key)
				{
				// After a win, keys 6 and 7 take the chosen reward; keys 3 and 4 toggle between
				// the two choices and reset the description scroll.
				case 6:
				case 7:
					if(choice == 0)
					{
						showResult(difficulty == 0 ? 3 : 5);
						endGame(1);
					}
					else
					{
						showResult(difficulty == 0 ? 4 : 6);
						endGame(1);
					}
					break;
				case 3:
				case 4:
					// With only two choices, one toggle covers both directions.
					choice = (choice + 1) % 2;
					scroll = 0;
					break;
				case 1:
					// Scroll can go out of range here; paint clamps it into the valid range when
					// it draws the description.
					--scroll;
					break;
				case 2:
					++scroll;
					break;
				}
			}
		}
	}
	
	public static final void paint(Painter g)
	{
		// Every branch draws inside the screen clip, and the end of paint restores the previous
		// clip.
		g.clipRect(0, 0, Player.screenRect[2], Player.screenRect[3]);
		
		// Title view shows only a title and a hint; the panel is drawn from modes[2].
		if(Player.modes[1] == 0)
		{
			Player.drawTitle(g, TextBuffer.packId((short)0, (short)170), TextBuffer.packId((short)0, (short)171));
			Player.showHint((short)29);
		}
		else
		{
			switch(Player.modes[2])
			{
			case 0:
			{
				// set up the panel, clear it and set out the arrows
				final int mx = (Player.viewRect[2] - Player.viewRect[0]) / 2;
				// mx is half the view width, used as the centre column for the frame, the grid and
				// the texts.
				int my = Player.viewRect[1];
				
				Player.setMessage((short)3, (short)80);
				
				//--- backplate ---///
				Player.showHint((short)29);
				
				//---- make some strings ---//
				TextBuffer text = TextBuffer.acquireLast();
				
				//--- panel clear ---//
				g.fillRectWithColor(Player.viewRect[0], Player.viewRect[1], Player.viewRect[2], Player.viewRect[3], 0xff343a33);
				my += 8 + 5;
				paintArrows(my + 5, g);
				
				// rolls
				g.drawRegionAnchored(sprites, 39, 0, 67, 67, mx - 8 - 59, my, 20, 0);
				// One 67x67 corner is drawn four times with different transforms to form the frame
				// around the grid.
				g.drawRegionAnchored(sprites, 39, 0, 67, 67, mx, my, 20, 2);
				g.drawRegionAnchored(sprites, 39, 0, 67, 67, mx - 8 - 59, my + 67, 20, 1);
				g.drawRegionAnchored(sprites, 39, 0, 67, 67, mx, my + 67, 20, 3);
				
				// While no die is selected, a marker left of the grid holds the blinking cursor.
				if(cursor == -1)
				{
					int cx = mx - 8 - 59 - 21;
					int cy = my + 6;
					int cursorX = cx + 12;
					int cursorY = cy + 13;
					g.drawRegionAnchored(sprites, 106, 0, 30, 27, cx, cy, 20, 0);
					paintCursor(cursorX, cursorY, true, g);
				}
				
				for(int i = 0; i < 16; ++i) //paint the first set of dice
				{
					// Columns sit 32 pixels apart around mx (mx-48, -16, +16, +48), and rows sit
					// 31 apart; each die is drawn as its number.
					int x = mx - 32*3/2 + (i%4)*32;
					int y = my + 6 + (i/4)*31;
					int textY = y+5+10;
					
					text.setSize(0);
					text.appendInt(dice[i]);
					g.drawText(text, x, textY, 3);
					if(cursor == i)
						paintCursor(x, textY, true, g);
				}
				
				// the guesses part
				paintGuessRow(mx, my + 145, true, text, g);
				
				// help section
				int hy = Player.viewRect[1];
				// The first help line joins two strings and then the roll value, which gives the
				// player the step size.
				text.setSize(0);
				TextBuffer.formatString((short)0, (short)172, text);
				TextBuffer.formatString((short)0, (short)173, text);
				
				// The roll is appended before removeDashes, so that call applies to the number as
				// well.
				text.appendInt(roll);
				text.removeDashes();
				g.drawText(text, mx, hy+4+3, 3);
				hy += 147;
				
				text.setSize(0);
				TextBuffer.formatString((short)0, (short)174, text);
				text.removeDashes();
				g.drawText(text, mx, hy + 5, 3);
				hy += 2+18+15;
				
				text.setSize(0);
				TextBuffer.formatString((short)0, (short)175, text);
				text.removeDashes();
				g.drawText(text, mx, hy + 7, 3);
				
				text.release();
				break;
			}
			case 1:
			{
				Player.showHint((short)29);
				TextBuffer text = TextBuffer.acquireLast();
				
				// Win view: the filled guess row, a heading, then either the demo text or the
				// reward picker.
				g.fillRectWithColor(Player.viewRect[0], Player.viewRect[1], Player.viewRect[2], Player.viewRect[3], 0xff343a33);
				int hx = (Player.viewRect[2] - Player.viewRect[0]) / 2;
				int hy = Player.viewRect[1];
				paintGuessRow(hx, hy + 10+8-1, false, text, g);
				
				text.setSize(0);
				TextBuffer.formatString((short)0, (short)176, text);
				text.removeDashes();
				g.drawText(text, hx, hy + 9, 3);
				
				// Demo mode has no reward choice, so it shows a closing message instead.
				if(demo)
				{
					hy += 41;
					text.setSize(0);
					TextBuffer.formatString((short)0, (short)238, text);
					text.removeDashes();
					g.drawText(text, hx, hy + 8+1, 3);
					
					paintArrows(Player.viewRect[1] + 57, g);
					
					text.setSize(0);
					TextBuffer.formatString((short)0, (short)187, text);
					text.wrapByNewlines(22);
					g.drawText(text, hx, hy + 80, 3);
				}
				else
				{
					hy += 65;
					text.setSize(0);
					TextBuffer.formatString((short)0, (short)179, text);
					text.removeDashes();
					g.drawText(text, hx, hy, 3);
					
					text.setSize(0);
					TextBuffer.formatString((short)0, (short)180, text);
					text.removeDashes();
					// selectX puts the animated label just left of the chosen option's text, using
					// that text's measured width.
					int selectX = 0;
					if(choice == 0)
						selectX = hx - 45 - text.maxLineWidth()/2 - 5;
					g.drawText(text, hx - 45, hy + 20, 3);
					
					text.setSize(0);
					TextBuffer.formatString((short)0, (short)181, text);
					text.removeDashes();
					if(choice == 1)
						selectX = hx + 45 - text.maxLineWidth()/2 - 5;
					g.drawText(text, hx + 45, hy + 20, 3);
					
					// cursorOffsets is indexed by frameCounter/100 mod 4, so the label moves
					// through four offsets.
					g.drawLabel(selectX + Player.cursorOffsets[(App.frameCounter/100) % 4], hy + 20, 10);
					
					// description box
					int by = Player.viewRect[3] - 4 - 82;
					// The description box sits 4 pixels above the bottom of the view and is 82
					// pixels tall.
					int bx = Player.viewRect[0] + 5;
					
					g.fillRectWithColor(bx, by, Player.viewRect[2] - Player.viewRect[0] - 10, 82, 0xff464c43);
					
					text.setSize(0);
					TextBuffer.formatString((short)0, (short)184, text);
					text.removeDashes();
					g.drawText(text, bx + 7, by + 5, 20);
					
					text.setSize(0);
					TextBuffer.formatString((short)0, (choice == 0) ? (short)182 : (short)183, text);
					text.wrapByNewlines(22);
					final int maxDescLines = 5;
					// Text longer than five lines is wrapped again at 21, one narrower, to leave
					// room for the scroll bar beside it.
					if(text.countLines() > maxDescLines)
					{
						text.setSize(0);
						TextBuffer.formatString((short)0, (choice == 0) ? (short)182 : (short)183, text);
						text.wrapByNewlines(21);
						final int lineCount = text.countLines();
						int range = lineCount - maxDescLines;
						scroll = Math.min(Math.max(scroll, 0), range);
						for(int i = 0; i < scroll; ++i)
							text.deleteFirstLine();
						for(int i = scroll + maxDescLines; i < lineCount; ++i)
							text.deleteLastLine();
						Player.drawScrollBar(g, bx + 7 + 154 + 3, by + 20, 60, scroll, Math.min(scroll + maxDescLines, lineCount), lineCount, maxDescLines);
					}
					g.drawText(text, bx + 7, by + 20, 20);
				}
				
				text.release();
				break;
			}
			case 2:
			{
				Player.showHint((short)29);
				TextBuffer text = TextBuffer.acquireLast();
				
				// Loss view: the guess row, a message that depends on lostEarly, and on difficulty
				// 1 an extra framed warning.
				g.fillRectWithColor(Player.viewRect[0], Player.viewRect[1], Player.viewRect[2], Player.viewRect[3], 0xff343a33);
				int hx = (Player.viewRect[2] - Player.viewRect[0]) / 2;
				int hy = Player.viewRect[1];
				paintGuessRow(hx, hy + 10+8-1, false, text, g);
				
				text.setSize(0);
				TextBuffer.formatString((short)0, lostEarly ? (short)178 : (short)177, text);
				text.removeDashes();
				g.drawText(text, hx, hy + 9, 3);
				hy += 41;
				
				text.setSize(0);
				TextBuffer.formatString((short)0, (short)239, text);
				text.removeDashes();
				g.drawText(text, hx, hy + 9, 3);
				
				paintArrows(Player.viewRect[1] + 57, g);
				//showing some red lines here is nice
				if(difficulty == 1)
				{
					// Red and background rectangles alternate, each inset inside the last, to draw
					// two nested red frames around the warning text.
					g.fillRectWithColor(hx-53, hy + (50-26), 107, 52, 0xff5c000b);
					g.fillRectWithColor(hx-50, hy + (50-23), 101, 46, 0xff343a33);
					g.fillRectWithColor(hx-40, hy + (50-13), 80, 26, 0xff5c000b);
					g.fillRectWithColor(hx-33, hy + (50-6), 66, 12, 0xff343a33);
					
					text.setSize(0);
					TextBuffer.formatString((short)0, (short)185, text);
					text.removeDashes();
					g.drawText(text, hx, hy + 50 + 2, 3);
				}
				
				// The closing text depends on difficulty; the normal one is the same string the
				// demo win shows.
				int stringId = (difficulty == 1) ? 186 : 187;
				text.setSize(0);
				TextBuffer.formatString((short)0, (short)stringId, text);
				text.wrapByNewlines(22);
				g.drawText(text, hx, hy + 50 + 30, 3);
				text.release();
				break;
			}
			}
		}
		
		// Set after every paint; the blink and label animation depend on frameCounter changing
		// between frames.
		Player.needsRedraw = true;
		g.restoreClip();
	}
	
	private static final void paintArrows(int my, Painter g)
	{
		// Uses the same centre as paint; sides sit at mx-88 and mx+49, and each side has a top and
		// a bottom half 62 pixels apart.
		int mx = (Player.viewRect[2] - Player.viewRect[0]) / 2;
		g.drawRegionAnchored(sprites, 0, 0, 39, 62, mx - 67 - 39 + 18, my, 20, 2);
		g.drawRegionAnchored(sprites, 0, 0, 39, 62, mx - 67 - 39 + 18, my + 62, 20, 3);
		g.drawRegionAnchored(sprites, 0, 0, 39, 62, mx + 67 - 18, my, 20, 0);
		g.drawRegionAnchored(sprites, 0, 0, 39, 62, mx + 67 - 18, my + 62, 20, 1);
	}
	
	private static final void paintGuessRow(int mx, int my, boolean showCursor, TextBuffer text, Painter g)
	{
		// The slot bar is one 70x24 piece drawn twice, with the right half mirrored.
		g.drawRegionAnchored(sprites, 0, 67, 70, 24, mx - 70, my, 20, 0);
		g.drawRegionAnchored(sprites, 0, 67, 70, 24, mx, my, 20, 2);
		my += 9 + 3;
		for(int i = 0; i < 4; ++i) //paint the guess slots
		{
			// Slots sit 33 pixels apart from mx-49, giving -49, -16, +17, +50 around mx.
			int slotX = mx - 49 + (i%4)*33;
			int slotY = my;
			
			int val;
			// Empty slots show only their underline.
			if((val = guess[i]) != 0)
			{
				text.setSize(0);
				text.appendInt(val);
				g.drawText(text, slotX, slotY, 3);
			}
			
			int lineLeft = slotX - 5;
			int lineRight = slotX + 5;
			int lineY = slotY + 6;
			g.drawLineWithColor(lineLeft, lineY, lineRight, lineY, 0xff6c834a);
			
			if(showCursor && guessIndex == i)
				paintCursor(slotX, slotY, false, g);
		}
	}
	
	/**
	 * Guess-slot cursors draw every frame; dice cursors show while bit 512 of the frames since
	 * startTime is clear, which alternates 512 frames shown and 512 hidden.
	 */
	private static final void paintCursor(int x, int y, boolean onDice, Painter g)
	{
		if(!onDice || ((App.frameCounter - startTime) & 512) == 0)
			g.drawRegionAnchored(sprites, 33*2 + 4, 67, 16, 16, x - 15 + 16, y, 3, 0);
	}
	
	/**
	 * Shows the panel in the won state with the code filled into the guess slots, without going
	 * through onKey.
	 */
	public static final void showAnswer()
	{
		for(int i = 0; i < 4; ++i)
			guess[i] = code[i];
		Player.modes[1] = 1;
		Player.modes[2] = 1;
		Player.refresh();
	}
	
	/**
	 * Drops an item for the first of unlock bits 3 to 6 that is set, then passes animId on to
	 * setActionParam whatever the flags are.
	 */
	private static final void showResult(int animId)
	{
		if((Game.unlockFlags & (1 << 3)) != 0)
		{
			Game.dropPhaseItem(3);
			Game.tryHint((short)16, true);
		}
		else if((Game.unlockFlags & (1 << 4)) != 0)
		{
			Game.dropPhaseItem(4);
			Game.tryHint((short)16, true);
		}
		else if((Game.unlockFlags & (1 << 5)) != 0)
		{
			Game.dropPhaseItem(5);
			Game.tryHint((short)16, true);
		}
		else if((Game.unlockFlags & (1 << 6)) != 0)
		{
			Game.dropPhaseItem(6);
			Game.tryHint((short)16, true);
		}
		Game.setActionParam(1, animId, 1);
	}
	
	/**
	 * Outside demo mode the result is recorded and the script is run and then dropped, so only the
	 * first call runs it.
	 */
	private static final void endGame(int status)
	{
		// status values:
		// 0 - NOT SOLVED
		// 1 - SOLVED
		// 2 - NOT SOLVED BADLY
		if(!demo)
		{
			Player.applyResult(status);
			// The result is also kept in statusValues[7].
			GameWorld.statusValues[7] = (short)status;
		}
		
		if(!demo)
		{
			// The state is changed to 3 before the script runs.
			Player.setState(3);
			script.execute();
			script = null;
		}
		else
		{
			Sound.playTrack(10, 1);
			MenuController.enterMenu(18);
		}
	}
}
