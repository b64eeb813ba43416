/*
 * Runs a four-digit code-guessing lock puzzle, its intro and menu pages, and a few shop price
 * helpers, all held in static state. start() or reset() picks a random code and loads the attempt
 * count and solved flag from Game unless no parent script was given. After that, handleKey moves
 * between pages kept in Player.modes[1] (0 intro, 1 puzzle, 2 menu) and result substates in
 * Player.modes[2], and paint draws whichever page is current. Each full guess narrows shaded
 * per-column ranges through updateHints, and a full match unlocks the lock. exit() hands control
 * to the parent script, or in standalone mode to menu 18, while priceOf, isAvailable and buy read
 * the shared price table and spend Game.inventory[24].
 */
import javax.microedition.lcdui.Image;

public final class DigitLockScreen
{
    public static int classLoaded = 1;
    
    /**
     * Script that opened the screen; start stores it and exit runs it and clears it. A null value
     * here is what makes the session standalone.
     */
    private static ScriptThread parentScript = null;
    
    /**
     * Read in groups of three shorts per item: locked price, unlocked price, then a bitmask of the
     * difficulties the item is offered at (see priceOf and isAvailable).
     */
    private static short[] priceTable = null;
    
    public static Image spriteSheet = null;
    public static Image iconSheet = null;
    
    /**
     * Highlighted choice on page 2, toggled between 0 and 1; 0 opens menu 83, 1 resumes the puzzle
     * or leaves.
     */
    private static int optionIndex;
    /**
     * Column being dialed on page 1, 0 to 3; reaching 4 means every column has been entered and
     * the guess is judged.
     */
    private static int selectedColumn;
    
    private static int[] targetDigits = new int[4];
    /**
     * Value the player is dialing in each column, kept between 0 and 9 by handleKey and starting
     * at 5.
     */
    private static int[] currentDigits = new int[4];
    /**
     * Committed digit per column, or -1 while still open; after a wrong guess only correct columns
     * keep their value.
     */
    private static int[] enteredDigits = new int[4];
    /**
     * Count of low rows ruled out: rows 0 to upperBound-1 are drawn shaded, so 0 means nothing
     * excluded from below.
     */
    private static int[] upperBound = new int[4];
    /**
     * Highest row still possible: rows above it down to lowerBound+1 are shaded, so 9 means
     * nothing excluded from above.
     */
    private static int[] lowerBound = new int[4];
    /**
     * Per-column offset 0 to 7 into the shading texture, advanced only for the selected column to
     * animate it.
     */
    private static int[] scrollOffsets = new int[4];
    
    /**
     * Sum of the target digits, shown in the fifth box as the only direct clue to the code.
     */
    private static int targetSum;
    private static int attemptsLeft;
    private static int difficulty;
    private static int levelIndex;
    
    private static boolean unlocked;
    private static boolean showHint;
    
    /**
     * Set by the caller before buy(); buy spends unitPrice once per unit of quantity.
     */
    public static int quantity;
    public static int unitPrice;
    
    /**
     * Horizontal step between digit columns, derived from the view width in start.
     */
    private static int columnWidth;
    /**
     * Amount returned by Game.addResource on a successful unlock, shown in the success popup; 0
     * selects the no-reward message.
     */
    private static int pendingReward;
    
    private static boolean standalone;
    
    /**
     * Opens a standalone session at difficulty 1 and level 1, then overrides start's page choice
     * so the screen opens on the intro page 0 with no result substate.
     */
    public static final void reset()
    {
        start(null, 1, 1);
        Player.modes[1] = Player.modes[2] = 0;
    }
    
    /**
     * Prepares a session: without a parent it is standalone with 4 attempts and a fresh lock,
     * otherwise attempts and solved state come from Game for the level. A new code is rolled only
     * while the lock is still playable.
     */
    public static final void start(ScriptThread parent, int difficultyIn, int levelIn)
    {
        parentScript = parent;
        standalone = (parentScript == null);
        
        priceTable = App.shopPriceTable;
        
        Player.setState(12);

        Player.modes[0] = 4;
        // Page 2 (the menu) is the first page shown for a started session; modes[2] is the result
        // substate and modes[3] the frame stamp paint uses to time the shading scroll.
        Player.modes[1] = 2;
        Player.modes[2] = Player.modes[4] = 0;
        Player.modes[3] = App.frameCounter;

        Player.refresh();
        Player.resetPosition();
        
        showHint = false;
        
        // Clamps difficulty to 1..9 and level to 1..18, e.g. difficultyIn 12 becomes 9 and levelIn
        // 0 becomes 1.
        difficulty = Math.max(Math.min(difficultyIn, 9), 1);
        levelIndex = Math.max(Math.min(levelIn, 18), 1);
        
        attemptsLeft = standalone ? 4 : Game.lockAttempts(levelIndex);
        unlocked = standalone ? false : Game.isLockOpen(levelIndex);
        
        targetSum = 0;
        
        // If the lock is already open or out of attempts, the digit arrays keep whatever the
        // previous session left.
        if(isPlaying())
        {
            targetSum = 0;
            
            for(int i = 0; i < 4; i++)
            {
                // The remainder by 9 is never 9, so a target digit never sits at the dial's top
                // value.
                targetDigits[i] = App.nextRandom() % 9;
                currentDigits[i] = 5;
                
                targetSum += targetDigits[i];
            }
            
            for(int i = 0; i < enteredDigits.length; i++)
            {
                // Every column starts uncommitted with the full 0 to 9 range open: no shaded rows
                // below (0) or above (9).
                enteredDigits[i] = -1;
                upperBound[i] = 0;
                lowerBound[i] = 9;
                scrollOffsets[i] = 0;
            }
            
            int supplyLevel;
            
            // number of digits that start out already matching the code
            int hintCount = 0;

            // Supply rating picks how many columns start pre-solved: 80+ gives 3, 50 to 79 gives
            // 2, 20 to 49 gives 1, anything lower or standalone gives 0.
            if((supplyLevel = (standalone ? 0 : Game.supply.rating())) >= 80)
            {
                hintCount = 3;
            }
            else if(supplyLevel >= 50)
            {
                hintCount = 2;
            }
            else if(supplyLevel >= 20)
            {
                hintCount = 1;
            }
            
            // Dials start at 5, so forcing a column's target to 5 makes it match; a column already
            // at 5, by chance or a repeat pick, adds nothing and the loop simply draws again.
            while(hintCount > countMatches())
            {
                int column = App.nextRandom() % 4;
                
                // Keeps targetSum equal to the digit total: a target of 3 replaced by 5 subtracts
                // 3-5 = -2, raising the sum by 2.
                targetSum -= targetDigits[column] - 5;
                
                targetDigits[column] = 5;
            }
            
            // Clears any unlocked flag loaded from Game.isLockOpen, so a fresh round is always
            // playable.
            unlocked = false;
        }

        optionIndex = selectedColumn = 0;
        pendingReward = 0;
        
        // Column step is the view width minus 20 px of side margin and 24 px for one box, split
        // four ways; a 240 px view gives (240-20-24)/4 = 49.
        columnWidth = (((Player.viewRect[2] - Player.viewRect[0]) - 20) - 24) / 4;
    }
    
    /**
     * Returns to the menu page with the result substate cleared; if the lock is solved or out of
     * attempts it leaves the screen at once.
     */
    public static void close()
    {
        Player.setState(12);
        
        Player.modes[0] = 4;
        Player.modes[1] = 2;
        Player.modes[2] = Player.modes[4] = 0;
        
        showHint = false;
        
        Player.refresh();
        
        if(!isPlaying())
        {
            exit();
        }
    }
    
    /**
     * Playable means still locked with at least one attempt remaining.
     */
    private static boolean isPlaying()
    {
        return (!unlocked && attemptsLeft > 0);
    }
    
    /**
     * Dispatches a key code by current page; pages 1 and 2 then branch on the result substate or
     * on whether the lock is still playable.
     */
    public static final void handleKey(int key, int rawKey)
    {
        switch(Player.modes[1])
        {
            case 0:
            
                // On the intro page key 7 leaves the screen; 5 or 15 jumps to the menu only when a
                // parent script exists.
                if(key == 7)
                {
                    exit();
                    
                    return;
                }
            
                if((key == 5) || key == 15)
                {
                    if(!standalone)
                    {
                        Player.modes[1] = 2;
                        Player.modes[4] = 0;
                        
                        Player.refresh();
                    }
                }
                else if(key == 6)
                {
                    // Key 6 advances from the intro to the puzzle page.
                    Player.modes[1]++;
                    Player.refresh();
                }
                else if(key == 1)
                {
                    // Keys 1 and 2 move by one step and keys 4 and 3 by 18 steps via
                    // Player.moveBy.
                    Player.moveBy(-1);
                }
                else if(key == 2)
                {
                    Player.moveBy(1);
                }
                else if(key == 4)
                {
                    Player.moveBy(18);
                }
                else if(key == 3)
                {
                    Player.moveBy(-18);
                }
            
                break;
        
        
            case 1:
            
                // Substate 2 is the wrong-guess popup.
                if(Player.modes[2] == 2)
                {
                    if(key == 6)
                    {
                        // With no attempts left, key 6 ends a standalone session or moves a
                        // scripted one to the menu page.
                        if(attemptsLeft == 0)
                        {
                            if(standalone)
                            {
                                exit();
                            }
                            else
                            {
                                Player.modes[1]++;
                                Player.refresh();
                            }
                        }
                        else
                        {
                            // Starting another round keeps only correct columns and clears the
                            // rest to -1, then moves selection to the first cleared column. The
                            // scan relies on at least one column being cleared.
                            selectedColumn = 0;
                        
                            for(int i = 0; i < enteredDigits.length; i++)
                            {
                                if(enteredDigits[i] != targetDigits[i])
                                {
                                    enteredDigits[i] = -1;
                                }
                            }
                        
                            while(enteredDigits[selectedColumn] != -1)
                            {
                                selectedColumn++;
                            }
                        
                            Player.modes[2] = 0;
                        }
                    }
                
                    if(key == 7)
                    {
                        // Once attempts are gone in a scripted session, key 7 does nothing here;
                        // only key 6 leaves this popup.
                        if((attemptsLeft != 0) || standalone)
                        {
                            exit();
                            
                            return;
                        }
                    }
                    else if((key == 5) || key == 15)
                    {
                        // Back to the intro page only while attempts remain; refresh runs either
                        // way.
                        if(attemptsLeft != 0)
                        {
                            Player.modes[1]--;
                            Player.resetPosition();
                        }
                    
                        Player.refresh();
                    }
                }
                else if(Player.modes[2] == 1)
                {
                    // Substate 1 is the success popup.
                    if(key == 6)
                    {
                        if(standalone)
                        {
                            exit();
                        }
                        else
                        {
                            // A scripted session records the solved lock in Game for this level
                            // and goes to the menu page, where showHint adds the extra message.
                            Player.modes[1]++;
                            Player.refresh();
                            
                            showHint = true;
                            unlocked = true;
                            
                            Game.setLockOpen(levelIndex);
                        }
                    }
                    
                    if(key == 7 && ((attemptsLeft != 0) || standalone))
                    {
                        exit();
                        
                        return;
                    }
                }
                else
                {
                    // Substate 0: dialing and committing digits.
                    if(key == 7)
                    {
                        exit();
                        
                        return;
                    }
                
                    if((key == 5) || key == 15)
                    {
                        Player.modes[1]--;
                        Player.resetPosition();
                        Player.refresh();
                    }
                    else if(key == 6)
                    {
                        // Commits the dialed value, then skips columns already committed by an
                        // earlier round so selection lands on the next open one or reaches 4.
                        enteredDigits[selectedColumn] = currentDigits[selectedColumn];
                    
                        selectedColumn++;
                    
                        while(selectedColumn < 4)
                        {
                            if(enteredDigits[selectedColumn] == -1)
                            {
                                break;
                            }
                            
                            selectedColumn++;
                        }
                
                        // All four columns committed: the guess is judged, the shaded ranges
                        // narrowed and one attempt spent whatever the result.
                        if(selectedColumn == 4)
                        {
                            Player.refresh();
                            updateHints();
                    
                            attemptsLeft--;
                        
                            // countMatches compares the dialed digits, which now equal the
                            // committed ones, so 4 means the whole code is right.
                            if(countMatches() == 4)
                            {
                                Player.modes[2] = 1;
                                unlocked = true;
    
                                if(!standalone)
                                {
                                    // Reward is granted only in scripted sessions; standalone
                                    // success just sets the substate.
                                    pendingReward = Game.addResource(7, 2);
                                }
                            }
                            else
                            {
                                if(!standalone)
                                {
                                    // A wrong guess also calls Game.useAttempt for this level
                                    // whenever a parent script opened the screen.
                                    Game.useAttempt(levelIndex);
                                }
                                
                                Player.modes[2] = 2;
                            }
                            
                            return;
                        }
                        else
                        {
                            return;
                        }
                    }
                    else if(key == 1)
                    {
                        // Key 1 raises the dial up to 9 and key 2 lowers it down to 0; at either
                        // end the key does nothing.
                        if(currentDigits[selectedColumn] < 9)
                        {
                            currentDigits[selectedColumn]++;
                        
                            return;
                        }
                    }
                    else if((key == 2) && (currentDigits[selectedColumn] > 0))
                    {
                        currentDigits[selectedColumn]--;
                    }
                }
            
                break;
        
        
            case 2:
            
                // On the menu page the two choices differ with the lock's state: while playable,
                // choice 1 returns to the puzzle, otherwise it leaves the screen.
                if(isPlaying())
                {
                    if(key == 7 || key == 15)
                    {
                        exit();
    
                        return;
                    }
                    else if(key == 3 || key == 4)
                    {
                        // Pre-increment then remainder flips the choice: 0 becomes 1 and 1 becomes
                        // 0.
                        optionIndex = ++optionIndex % 2;
    
                        return;
                    }
                    else if(key == 6)
                    {
                        if(optionIndex == 0)
                        {
                            MenuController.enterMenu(83);
                            
                            return;
                        }
    
                        // Page 2 minus one is the puzzle page, resumed with position reset.
                        Player.modes[1]--;
    
                        Player.resetPosition();
                        Player.refresh();
                    }
                }
                else if(key == 7 || key == 15)
                {
                    exit();

                    return;
                }
                else if(key == 3 || key == 4)
                {
                    optionIndex = ++optionIndex % 2;

                    return;
                }
                else if(key == 6)
                {
                    if(optionIndex == 0)
                    {
                        MenuController.enterMenu(83);

                        return;
                    }
                    
                    exit();
                }
            
                break;
        }
    }

    // Narrows the range of possible values of each digit after a guess.
    private static final void updateHints()
    {
        int diff;
        
        for(int i = 0; i < 4; i++)
        {
            // A too-high guess caps the range from above and a too-low one raises its floor; e.g.
            // target 5, guess 7 sets lowerBound to 6 (rows 7-9 shaded) and guess 3 sets upperBound
            // to 4 (rows 0-3 shaded), leaving 4 to 6. An exact hit sets both bounds to the digit,
            // so every other row is shaded.
            if((diff = (currentDigits[i] - targetDigits[i])) > 0)
            {
                lowerBound[i] = Math.min(currentDigits[i] - 1, lowerBound[i]);
            }
            else if(diff < 0)
            {
                upperBound[i] = Math.max(currentDigits[i] + 1, upperBound[i]);
            }
            else
            {
                lowerBound[i] = currentDigits[i];
                upperBound[i] = currentDigits[i];
            }
        }
    }

    /**
     * Draws the current page clipped to the view and always flags the player for redraw
     * afterwards.
     */
    public static final void paint(Painter painter)
    {
        painter.clipRect(0, 0, Player.viewRect[2], Player.viewRect[3]);
        
        // Every 100 frame-counter units the stamp is renewed and only the selected column's
        // texture offset steps, wrapping from 7 to 0.
        if(App.frameCounter - Player.modes[3] > 100)
        {
            Player.modes[3] = App.frameCounter;
            
            for(int i = 0; i < 4; i++)
            {
                if(i == selectedColumn)
                {
                    scrollOffsets[i]++;
                    scrollOffsets[i] %= 8;
                }
            }
        }
    
        int trackWidth;
        int x;
        int y;
        int gap;
        int slot;
        int shade;
        int color;
        int column;
        int columnX;
        int row;
        int markerY;
        int popupWidth;
        int popupHeight;
        int optionY;
        int cursorX;
        int firstId;
        int secondId;
        int secondX;
        
        switch(Player.modes[1])
        {
            case 0:
            
                Player.drawTitle(painter, TextBuffer.packId((short)0, (short)194), TextBuffer.packId((short)0, (short)195));
            
                // Intro page; the extra message appears only with a parent script, matching keys 5
                // and 15 acting here only then.
                Player.showHint((short)29);
                
                if(!standalone)
                {
                    Player.setMessage((short)3, (short)80);
                }
                
                break;
                
                
            case 1:
            
                // Puzzle page: a top panel with the four committed digits and their sum, then a
                // lower panel with the four dials.
                painter.fillRectWithColor(Player.viewRect[0], Player.viewRect[1], Player.viewRect[2], Player.viewRect[3], -1640710);
                
                TextBuffer text = TextBuffer.acquireLast();
            
                // Width of the tiled strip between the two 10 px end caps.
                trackWidth = (((Player.viewRect[2] - Player.viewRect[0]) - 20));
                
                y = Player.viewRect[1];
                x = Player.viewRect[0];
            
                painter.fillRectWithColor(x, y, (Player.viewRect[2] - Player.viewRect[0]), 54, -3741972);
            
                y += 4;
                
                painter.drawImageRegion(iconSheet, 16, 16, 10, 47, x, y);
                painter.drawRegionAnchored(iconSheet, 16, 16, 10, 47, Player.viewRect[2], y, 24, 2);
                
                x += 10;
                
                painter.drawTiled(iconSheet, 52, 16, 4, 47, x, 4, trackWidth, 47);
                
                y += 12;
                
                // Space between boxes is the column step minus the 24 px box; a step of 49 leaves
                // 25.
                gap = columnWidth - 24;
            
                // Five boxes: slots 0 to 3 show committed digits (blank while -1), slot 4 shows
                // targetSum.
                for(slot = 0; slot < 5; slot++)
                {
                    painter.drawImageRegion(iconSheet, 28, 27, 24, 22, x, y);
                    
                    text.setSize(0);
                    
                    if(slot < 4)
                    {
                        if(enteredDigits[slot] != -1)
                        {
                            text.appendInt(enteredDigits[slot]);
                        }
                    }
                    else
                    {
                        text.appendInt(targetSum);
                    }
                    
                    painter.drawText(text, x + 12 - 2, y + 11, 3);
                    
                    if(slot > 0)
                    {
                        text.setSize(0);
                        
                        if(slot == 4)
                        {
                            text.appendString("=");
                        }
                        else
                        {
                            text.appendString("+");
                        }
                        
                        // The operator before each box sits centred in the gap to its left: "+"
                        // between digits, "=" before the sum.
                        painter.drawText(text, x - gap / 2 - 1, y + 11, 3);
                    }
                    
                    x += gap + 24;
                }
                
                // Lower panel starts 61 px below the top of the view, leaving 7 px under the 54 px
                // top panel.
                y = Player.viewRect[1] + 61;
                x = Player.viewRect[0];
                
                painter.fillRectWithColor(x, y, (Player.viewRect[2] - Player.viewRect[0]), 103, -3741972);
                
                y += 12;
                x += 10;
                
                // pulsing yellow for the selected column's marker
                shade = 187 + (Math.abs((1000 - (App.frameCounter % 2000))) * 68) / 1000;
                // Shade swings between 187 and 255 over each 2000-count cycle: frame%2000 = 0
                // gives 187+68 = 255, 1000 gives 187. Red and green both take it with blue 0, at
                // full alpha.
                color = 0xff000000 + (shade << 16) + (shade << 8);
                
                for(column = 0; column < 4; column++)
                {
                    columnX = (x + 12);
                    
                    painter.drawImageRegion(iconSheet, 0, 0, 16, 80, (columnX - 8), y);
                    
                    text.setSize(0);
                    text.appendInt(9);
                    
                    painter.drawText(text, columnX - 1, y - 7, 3);
                    
                    text.setSize(0);
                    text.appendInt(0);
                    
                    painter.drawText(text, columnX - 1, y + 80 + 8, 3);
                    
                    int barX = (columnX - 8);
                    
                    // Shading grows up from row 0 for ruled-out low digits and down from row 9 for
                    // ruled-out high ones; each row is 8 px, with row 9 at the top.
                    for(row = 0; row < upperBound[column]; row++)
                    {
                        painter.drawRegionAnchored(iconSheet, 16, 71 - scrollOffsets[column], 16, 8, barX, y + ((9 - row) << 3), 20, 1);
                    }
                    
                    for(row = 9; row > lowerBound[column]; row--)
                    {
                        painter.drawRegionAnchored(iconSheet, 16, 71 - scrollOffsets[column], 16, 8, barX, y + ((9 - row) << 3), 20, 0);
                    }
                    
                    // Places the marker on the dial's 8 px-per-digit scale: digit 9 gives y+4 and
                    // 0 gives y+76.
                    markerY = y + 4 + ((9 - DigitLockScreen.currentDigits[column]) * 72) / 9;
                    
                    // The selected column gets a doubled outline in the pulsing colour, other
                    // columns a single white one.
                    if(selectedColumn == column)
                    {
                        painter.drawRectWithColor((columnX - 8), markerY - 4, 15, 7, color);
                        painter.drawRectWithColor((columnX - 8) + 1, (markerY - 4) + 1, 13, 5, color);
                    }
                    else
                    {
                        painter.drawRectWithColor((columnX - 8), markerY - 4, 15, 7, -1);
                    }
                    
                    text.setSize(0);
                    text.appendInt(DigitLockScreen.currentDigits[column]);
                    
                    painter.drawText(text, columnX - 1, markerY + 1, 3);
                    
                    x += columnWidth;
                }
                
                text.setSize(0);
            
                // A nonzero substate shows a result popup over the dials, chosen by solved state,
                // attempts left and standalone mode.
                if(Player.modes[2] != 0)
                {
                    TextBuffer popup = TextBuffer.acquireLast();
                
                    popup.setSize(0);
                
                    if(unlocked)
                    {
                        if(standalone)
                        {
                            TextBuffer.formatString((short)0, (short)238, popup);
                        }
                        else
                        {
                            TextBuffer.resetArgs();
                            
                            if(pendingReward > 0)
                            {
                                TextBuffer.addIntArg(pendingReward);
                            
                                TextBuffer.formatString((short)0, (short)235, popup);
                            }
                            else
                            {
                                TextBuffer.formatString((short)0, (short)236, popup);
                            }
                        }
                    }
                    else if(attemptsLeft > 0)
                    {
                        // Wrong guess with attempts remaining: message 208 followed by the
                        // remaining count.
                        TextBuffer.formatString((short)0, (short)208, popup);
                    
                        popup.appendInt(attemptsLeft);
                    }
                    else
                    {
                        if(standalone)
                        {
                            TextBuffer.formatString((short)0, (short)239, popup);
                        }
                        else
                        {
                            TextBuffer.formatString((short)0, (short)200, popup);
                        }
                    }
                
                    // Popup box is sized from the wrapped text: widest line plus 12 px and 12 px
                    // per line plus 8 px, centred on the view.
                    popup.wrapByNewlines(20);
                
                    popupWidth = popup.maxLineWidth();
                    popupHeight = popup.countLines() * 12;
                
                    painter.fillRectWithColor(Player.centerX - popupWidth / 2 - 6, Player.centerY - popupHeight / 2 - 4, (popupWidth + 12), (popupHeight + 8), -16777216);
                    painter.drawRectWithColor(Player.centerX - popupWidth / 2 - 6, Player.centerY - popupHeight / 2 - 4, (popupWidth + 12), (popupHeight + 8), -1);
                
                    painter.drawText(popup, Player.centerX, Player.centerY, 3);
                    popup.release();
					
					// Bottom line and extra messages mirror handleKey: leaving or going back is
					// offered only while attempts remain or in standalone mode.
					TextBuffer.formatString((short)0, (short)207, text);
                    
					if(attemptsLeft > 0)
					{
					    Player.setMessage((short)3, (short)80);
					}
					
					if(attemptsLeft > 0 || standalone)
                    {
                        Player.showHint((short)29);
                    }
                }
                else
                {
                    TextBuffer.formatString((short)0, (short)206, text);
                    
                    Player.setMessage((short)3, (short)80);
                    Player.showHint((short)29);
                }
                
            
                text.removeDashes();
            
                // Bottom text is centred horizontally 12 px above the view's bottom edge.
                painter.drawText(text, (Player.viewRect[2] - Player.viewRect[0]) / 2, Player.viewRect[3] - 12, 3);
                
                text.release();
            
                break;


            case 2:
            
                // Menu page: title, the balance from Game.inventory[24] (the same count buy
                // spends), a body message and two choices.
                Player.showHint((short)29);
            
                paintHeader(painter, true);
                
                text = TextBuffer.acquireLast();
                text.setSize(0);
                
                TextBuffer.formatString((short)3, (short)338, text);
                
                text.removeDashes();
                
                // Centres the title within a width derived from the view, one seventh of it minus
                // 4.
                MenuController.padCentered(text, (Player.viewRect[2] / 7) - 4);

                painter.drawText(text, 15, 14, 0);

                TextBuffer.resetArgs();
                
                text.setSize(0);
                
                text.appendInt(Game.inventory[24]);
                
                TextBuffer.addBufferArg(text);
                text.setSize(0);
                
                TextBuffer.formatString((short)0, (short)196, text);
            
                text.removeDashes();
            
                painter.drawText(text, Player.centerX, 27, 17);
            
                text.setSize(0);
            
                // Body text is 197 while playable; afterwards 198, preceded by 199 when the lock
                // was just opened by a scripted session.
                if(isPlaying())
                {
                    TextBuffer.formatString((short)0, (short)197, text);
                }
                else
                {
                    if(showHint)
                    {
                        TextBuffer.formatString((short)0, (short)199, text);
                    }
                    
                    TextBuffer.formatString((short)0, (short)198, text);
                }
            
                text.wrapByNewlines(15);
            
                painter.drawText(text, 25, 53, 20);
                
                // Choices sit 10 px below the wrapped body, which takes 12 px per line from y 53.
                optionY = 53 + 10 + 12 * text.countLines();
                
                cursorX = 40;
            
                // Choice labels follow handleKey's meaning for the page: 201/202 while playable,
                // 140/139 once finished.
                if(isPlaying())
                {
                    firstId = 201;
                    secondId = 202;
                }
                else
                {
                    firstId = 140;
                    secondId = 139;
                }
                
                text.setSize(0);
                
                TextBuffer.formatString((short)0, (short)firstId, text);
                
                text.removeDashes();
                
                painter.drawText(text, 40, optionY, 20);
            
                secondX = text.maxLineWidth();
            
                // Second choice starts 23 px after the end of the first; the cursor moves there
                // when optionIndex is 1.
                secondX = 40 + 23 + secondX;
            
                if(optionIndex == 1)
                {
                    cursorX = secondX;
                }
            
                text.setSize(0);
                
                TextBuffer.formatString((short)0, (short)secondId, text);
                
                text.removeDashes();
                
                painter.drawText(text, secondX, optionY, 20);
            
                // Cursor jiggles through four offsets from Player.cursorOffsets, stepping every
                // 100 frame-counter units.
                painter.drawLabel((cursorX - 5) + Player.cursorOffsets[(App.frameCounter / 100) % 4], optionY, 24);
                
                text.release();

                break;
        }
    
        Player.needsRedraw = true;
        painter.restoreClip();
    }

    /**
     * Draws the menu page frame: background, a top strip of end pieces around repeated 12 px
     * middle tiles, a coloured border, and with withIcons a row of icon slots below.
     */
    public static final void paintHeader(Painter painter, boolean withIcons)
    {
        int x;
        int y;
        int row;
        int col;
        
        painter.fillRectWithColor(Player.viewRect[0], Player.viewRect[1], Player.viewRect[2], Player.viewRect[3], -1640710);
        
        x = Player.viewRect[0];
        y = Player.viewRect[1];
        
        painter.drawImageRegion(spriteSheet, 39, 0, 66, 16, x, y);
        
        // Fills between the end pieces with 12 px tiles while a 66 px piece still fits before the
        // right edge; the right piece drawn after may overlap the last tile.
        for(x += 66; (x + 66) < (Player.viewRect[2] - 0); x += 12)
        {
            painter.drawImageRegion(spriteSheet, 93, 0, 12, 16, x, y);
        }
        
        x = (Player.viewRect[2] - 66);
        
        painter.drawRegionAnchored(spriteSheet, 39, 0, 66, 16, x, y, 0, 2);
        
        painter.setColor(7119460);
        
        painter.fillRect(8, 16, (Player.viewRect[2] - 16), 219);
        
        painter.setColor(10800852);
        
        painter.fillRect(0, 16, 5, 219);
        painter.fillRect((Player.viewRect[2] - 5), 16, 5, 219);
        
        painter.fillRect(0, 230, Player.viewRect[2], 5);
        painter.setColor(2377252);
        
        painter.fillRect(5, 16, 3, 214);
        painter.fillRect((Player.viewRect[2] - 8), 16, 3, 214);
        
        if(withIcons)
        {
            // Icon grid is two rows of three, 17 px apart; subtracting 51 (3 × 17) returns x to
            // the row start.
            x = 13;
            y = 235;
        
            painter.fillRectWithColor(x, y, 53, 33, -3741972);
        
            x += 2;
            y += 4;
        
            for(row = 0; row < 2; row++)
            {
                for(col = 0; col < 3; col++)
                {        
                    painter.drawImageRegion(spriteSheet, 0, 0, 15, 16, x, y);
        
                    x += 17;
                }
                
                x -= 51;
                y += 16;
            }
            
            x = 69;
            y = 235;
            
            painter.drawImageRegion(spriteSheet, 0, 17, 17, 33, x, y);
            painter.drawImageRegion(spriteSheet, 18, 1, 20, 20, (x + 21), y);
        }
    }
    
    /**
     * True when the item's mask entry has the bit for the current difficulty; at difficulty 3 the
     * mask must contain 1<<3 = 8.
     */
    public static final boolean isAvailable(int index)
    {
        return ((priceTable[index * 3 + 2] & (1 << difficulty)) == (1 << difficulty));
    }
    
    /**
     * Item index 2 reads entry 6 while locked or entry 7 once unlocked.
     */
    public static final short priceOf(int index)
    {
        return priceTable[index * 3 + (unlocked ? 1 : 0)];
    }
    
    public static final boolean buy(int itemId)
    {
        // The full price is checked before anything is taken. The loop then subtracts one unit at
        // a time, so the total spent is exactly unitPrice * quantity.
        int total = unitPrice * quantity;
        
        // Nothing is spent and false returned if the balance is short; e.g. 3 units at 20 needs at
        // least 60. A quantity of 0 spends nothing and returns true.
        if(Game.inventory[24] < total) return false;
        
        for(int j = 0; j < quantity; j++)
        {
            Game.inventory[24] -= unitPrice;
            
            // Records one stat flag per unit bought, alongside each unit's deduction.
            Game.tryStatFlag(0, itemId, 1, false);
        }
    
        return true;
    }
    
    /**
     * Bulk figure drops from 10 to 8 once the lock is open.
     */
    public static final int bulkPrice()
    {
        return unlocked ? 8 : 10;
    }
    
    /**
     * Counts columns whose dialed digit equals the target, not the committed ones.
     */
    private static final int countMatches()
    {
        int matches = 0;
        
        for(int i = 0; i < 4; i++)
        {
            if(currentDigits[i] == targetDigits[i])
            {
                matches++;
            }
        }
        
        return matches;
    }
    
    /**
     * Sets every dial to its target and collapses each column's range to that single digit;
     * committed digits and attempts stay unchanged.
     */
    public static final void resetToTarget()
    {
        for(int i = 0; i < 4; i++)
        {
            currentDigits[i] = targetDigits[i];
        }
        
        updateHints();
    }
    
    /**
     * Leaves the screen: a scripted session sets status value 7 to 2 before returning to state 3
     * and running the parent script; standalone plays track 10 and opens menu 18.
     */
    private static final void exit()
    {
        if(!standalone)
        {
            GameWorld.statusValues[7] = 2;
        }
        
        if(!standalone)
        {
            Player.setState(3);

            parentScript.execute();
            parentScript = null;
        }
        else
        {
            Sound.playTrack(10, 1);
            
            MenuController.enterMenu(18);
        }
    }
}
