/*
 * Runs a column-sorting puzzle on a board of up to six columns of five cells, where each column
 * begins with three pieces marked for their home column and the player carries top pieces sideways
 * until every piece is home within a move budget. loadPuzzleWithLimit reads a layout from a
 * TextBuffer, and generatePuzzle scrambles the solved layout with random legal moves; both fill
 * the shared static board, cursor and move count and call initGame. handleKey steps the screen
 * held in Player.modes[1] (0 title, 1 play, 2 two-option menu) and the outcome in Player.modes[2]
 * (0 playing, 1 solved, 2 out of moves), paint draws it, and exitGame hands the result on.
 */
import javax.microedition.lcdui.Image;

public final class Entity {

    public static int classLoaded = 1;
    /**
     * Script that exitGame resumes with the result, then clears; null when a puzzle is started
     * without one, as startRandomPuzzle does, and noParent records that case.
     */
    private static ScriptThread parentScreen;
    public static Image titleImage;
    public static Image tileImage;
    public static Image pieceImage;
    /**
     * Active column count, clamped to 3..6 by both loaders; the columns from here up to 5 are left
     * empty by them.
     */
    private static int columns;
    /**
     * Cursor cell; without a carried piece it sits on a column's topmost piece, or on row 4 if the
     * column is empty. It stays -1 only when a loaded board has no pieces at all.
     */
    private static short cursorRow;
    private static short cursorCol;
    /**
     * True while a piece is carried; the carried piece stays on the board and moveCursor moves it
     * along with the cursor.
     */
    private static boolean pieceSelected;
    /**
     * Moves left; decremented on each drop into a column other than selectedCol, and reaching 0
     * ends the game as lost unless that drop solved the board.
     */
    private static short moves;
    /**
     * Selection in the two-option menu (screen 2): 1 leaves the game with result 2, 0 returns to
     * play; initGame resets it to 0.
     */
    private static int menuChoice;
    /**
     * First shown line of the message under the board; paint clamps it once the text needs
     * scrolling.
     */
    private static int scrollOffset;
    /**
     * Column the carried piece was picked up from, compared on drop to decide whether the move is
     * charged.
     */
    private static int selectedCol;
    private static boolean noParent;
    /**
     * Indexed [row][column], row 0 at the top and row 4 at the bottom; 0 is empty and a piece of
     * value v belongs in column v-1, which is what isSolved checks. Pieces rest at the bottom of
     * each column.
     */
    private static short[][] board = new short[5][6];
    /**
     * During shuffling, movedTo[c] holds the column that the last move out of c went to.
     * movedFrom[c] holds the column that the last move into c came from.
     */
    private static byte[] movedTo = new byte[6];
    private static byte[] movedFrom = new byte[6];
    /**
     * Cached from tileImage by initGame; paint spaces columns tileWidth+1 pixels apart.
     */
    private static int tileWidth;
    private static int tileHeight;

    /**
     * Starts a puzzle with no parent script, so exitGame returns to a menu. With numCols 3 the
     * budget range is (3-1)*10 = 20, and the limit is a remainder below 15 plus 5, e.g. 5..19 for
     * a non-negative random value.
     */
    public static final void startRandomPuzzle() {
        int numCols = App.nextRandom() % 3 + 3;
        int maxMoves = ((numCols - 1) * 10);
        int moveLimit = App.nextRandom() % (maxMoves - 5) + 5;
        generatePuzzle(null, numCols, moveLimit);
    }

    /**
     * Shared setup for both loaders: caches the tile size, opens on the title screen with outcome
     * 0 and drops any carried piece. The loaders set moves and the cursor after this call.
     */
    private static final void initGame() {
        tileWidth = Entity.tileImage.getWidth();
        tileHeight = Entity.tileImage.getHeight();
        Entity.menuChoice = 0;
        Player.setState(12);
        Player.modes[0] = 2;
        Player.modes[1] = 0;
        Player.modes[2] = 0;
        Player.resetPosition();
        Player.refresh();
        Entity.pieceSelected = false;
    }

    public static final void loadPuzzle(ScriptThread parentScript, TextBuffer data) {
        loadPuzzleWithLimit(parentScript, data, 30);
    }

    /**
     * Uses a 30-move budget; the scramble length also depends on the player's rating, see
     * generatePuzzle.
     */
    public static final void startPuzzle(ScriptThread parentScript, int numCols) {
        generatePuzzle(parentScript, numCols, 30);
    }

    /**
     * Layout format: one digit for the column count, then five digits per column, top row first,
     * column after column; cell [row][col] comes from character row + col*5 + 1, e.g. [2][1] from
     * character 8. maxMoves becomes the move budget.
     */
    public static final void loadPuzzleWithLimit(ScriptThread parentScript, TextBuffer data, int maxMoves) {
        parentScreen = parentScript;
        noParent = parentScript == null;
        try {
            columns = data.charAt(0) - '0';
            // E.g. a '9' gives 6 columns and a '1' gives 3.
            columns = Math.max(3, Math.min(columns, 6));
            short[][] target = board;
            int colCount = columns;
            try {

                // Columns past colCount are cleared, so an earlier, wider puzzle leaves no pieces.
                for (int aCol = 0; aCol < target[0].length; aCol++) {
                    for (int aRow = 0; aRow < 5; aRow++) {
                        target[aRow][aCol]
                            = aCol >= colCount ? 0 : ((short)(data.charAt(aRow + aCol * 5 + 1) - '0'
                        ));
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                // Reached when reading a cell throws ArrayIndexOutOfBoundsException; the board is
                // refilled with three random pieces per column, keeping the clamped column count.
                System.out.println(
                    "loaded puzzle has errors, so a random puzzle was created to replace it"
                );
                scramblePieces(target, 5, colCount, 3);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // Reached when reading the first character throws; the puzzle falls back to three
            // random columns.
            System.out.println(
                "loaded puzzle is empty, random puzzle with 3 columns has been created"
            );
            columns = 3;
            scramblePieces(Entity.board, 5, columns, 3);
        }
        initGame();
        moves = ((short)maxMoves);

        // place the cursor on the topmost piece of the leftmost non-empty column
        cursorRow = ((short)-1);
        for (int aCol = 0; aCol < columns; aCol++) {
            for (int aRow = 0; aRow < 5; aRow++) {
                if (board[aRow][aCol] != 0) {
                    cursorRow = ((short)aRow);
                    cursorCol = ((short)aCol);
                    // break only leaves the row loop; the check below ends the column scan.
                    break;
                }
            }
            if (cursorRow != -1) {
                return;
            }
        }
    }

    /**
     * Builds the solved layout, applies shuffleSteps random legal moves, and repeats the whole
     * build while the result is still solved. Only with a parent is the player's rating used as
     * level; without one, level 0 gives the longest scramble.
     */
    public static final void generatePuzzle(ScriptThread parentScript, int numCols, int maxMoves) {
        columns = Math.max(3, Math.min(numCols, 6));
        parentScreen = parentScript;
        noParent = parentScript == null;
        int level = 0;
        if (!noParent) {
            level = Game.supply.rating();
        }

        // number of scramble steps shrinks as the level rises
        int shuffleSteps
            = ((maxMoves * 10000) + maxMoves * (100 - level)
               * (100 - level))
            / 20000;
        // With maxMoves 30 the step count above is (300000 + 30*(100-level)^2)/20000: 30 at level
        // 0, 18 at level 50 (375000/20000 rounded down), 15 at level 100.
        short[][] target = board;
        int colCount = columns;

        // Each pass starts again from the solved layout, so a scramble whose moves cancel out is
        // redone.
        do {
            for (int row = 0; row < target.length; row++) {
                for (int col = 0; col < target[row].length; col++) {
                    target[row][col] = 0;
                }
            }

            for (int col = 0; col < colCount; col++) {
                for (int k = 0; k < 3; k++) {
                    // Rows 4, 3 and 2 get col+1, the solved three-piece stack.
                    target[5 - k - 1][col] = ((short)(col + 1));
                }
            }

            // Column the last move landed in; starting at 0 also bars column 0 as the first
            // source.
            int lastCol = 0;
            // Identity start means no earlier move, so the undo check below cannot match until
            // both columns have been recorded.
            for (byte col = 0; col < columns; col++) {
                movedTo[col] = col;
                movedFrom[col] = col;
            }

            // apply random legal moves, never undoing the previous one
            for (int step = 0; step < shuffleSteps; step++) {
                // The divisor (colCount+255)/colCount is 86, 64, 52 or 43 for 3 to 6 columns, so a
                // value up to 255 maps below colCount, e.g. 200/86 = 2.
                int fromCol = App.nextShort() / ((colCount + 255) / colCount);
                int toCol = App.nextShort() / ((colCount + 255) / colCount);
                // Each rejected pick undoes the step increment, so exactly shuffleSteps moves are
                // made.
                if (fromCol == toCol) {
                    step--;
                } else if (fromCol == lastCol) {
                    step--;
                } else if (movedFrom[fromCol] == toCol && movedTo[toCol] == fromCol) {
                    step--;
                } else if (target[4][fromCol] != 0 && target[0][toCol] == 0) {
                    int fromRow;
                    // Climbs while the cell above holds a piece, stopping on the topmost piece.
                    for (fromRow = 4; fromRow > 0 && target[fromRow - 1][fromCol] != 0; fromRow--) {
                    }
                    int toRow;
                    // Finds the lowest empty cell; it ends because row 0 of toCol was checked
                    // empty.
                    for (toRow = 4; target[toRow][toCol] != 0; toRow--) {
                    }
                    target[toRow][toCol] = target[fromRow][fromCol];
                    target[fromRow][fromCol] = 0;
                    movedTo[fromCol] = ((byte)toCol);
                    movedFrom[toCol] = ((byte)fromCol);
                    lastCol = toCol;
                } else {
                    step--;
                }
            }
        } while (Entity.isSolved(target));

        initGame();
        moves = ((short)maxMoves);

        cursorRow = ((short)-1);
        for (int aCol = 0; aCol < columns; aCol++) {
            for (int aRow = 0; aRow < 5; aRow++) {
                if (board[aRow][aCol] != 0) {
                    cursorRow = ((short)aRow);
                    cursorCol = ((short)aCol);
                    break;
                }
            }
            if (cursorRow != -1) {
                return;
            }
        }
    }

    /**
     * Clears all six columns, then places three pieces of each value 1..aColCount in random empty
     * cells of the first aColCount columns and lets them fall.
     */
    private static final void scramblePieces(short[][] aBoard, int aRowCount, int aColCount, int aPieceCount) {
        int row = 0;

        while (row < aBoard.length) {
            for (int i = 0; i < aBoard[row].length; i++) {
                aBoard[row][i] = ((short)0);
            }
            row++;
        }

        int j = 0;

        while (j < aColCount) {
            int placed = 0;
            while (placed < 3) {
                // nextShort()/52 gives a row, e.g. 255/52 = 4; the column uses the same divisor as
                // generatePuzzle. An occupied cell cancels the increment below, so each value gets
                // exactly three pieces.
                int pieceRow = App.nextShort() / 52;
                int pieceCol = App.nextShort() / ((aColCount + 255) / aColCount);
                if (aBoard[pieceRow][pieceCol] == 0) {
                    aBoard[pieceRow][pieceCol] = ((short)(j + 1));
                } else {
                    placed--;
                }
                placed++;
            }
            j++;
        }

        // let the pieces fall to the bottom of each column
        int col = 0;

        // One top-down pass per column: when a piece has a gap below, everything from row r up
        // shifts down a row, and the shifted pieces are met again at r+1, so they keep falling.
        // E.g. column A,0,0,B,0 from top to bottom becomes 0,0,0,A,B.
        while (col < aColCount) {
            for (int r = 0; r < 4; r++) {
                if (aBoard[r][col] != 0 && aBoard[r + 1][col] == 0) {
                    int k = r;

                    while (k >= 0) {
                        aBoard[k + 1][col] = aBoard[k][col];
                        k--;
                    }
                    aBoard[0][col] = ((short)0);
                }
            }
            col++;
        }
    }

    /**
     * What each key code does depends on Player.modes[1] (screen) and, during play, on
     * Player.modes[2] (outcome).
     */
    public static final void handleKey(int keyCode) {
        if (Player.modes[1] == 0) {
            // On the title screen keys 7 and 15 leave with a result taken from the outcome: 2
            // while still playing, 1 after a win, 0 when out of moves.
            if (keyCode == 7 || keyCode == 15) {
                switch (Player.modes[2]) {
                    case 0:
                        exitGame(2);
                        return;
                    case 1:
                        exitGame(1);
                        return;
                    case 2:
                        exitGame(0);
                        break;
                    default:
                        break;
                }
                return;
            }
            // Key 6 enters play with the message scrolled to the top.
            if (keyCode == 6) {
                Player.modes[1] = 1;
                scrollOffset = 0;
                Player.refresh();
                return;
            }
            if (keyCode == 1) {
                Player.moveBy(-1);
                return;
            }
            if (keyCode == 2) {
                Player.moveBy(1);
                return;
            }
            if (keyCode == 4) {
                Player.moveBy(18);
                return;
            }
            if (keyCode == 3) {
                Player.moveBy(-18);
                return;
            }
        } else if (Player.modes[1] == 1) {
            // While playing: 1 and 2 scroll the message, 3 and 4 move the cursor left and right
            // with wrap, 5 and 15 go back to the title, 6 picks up or drops, 7 opens the menu.
            if (Player.modes[2] == 0) {
                switch (keyCode) {
                    case 1:
                        scrollOffset--;
                        return;
                    case 2:
                        scrollOffset++;
                        break;
                    case 3:
                        moveCursor((short)(cursorCol - 1));
                        return;
                    case 4:
                        moveCursor((short)(cursorCol + 1));
                        return;
                    case 5:
                    case 15:
                        Player.modes[1] = 0;
                        Player.resetPosition();
                        Player.refresh();
                        return;
                    case 6:
                        // Dropping: moveCursor has already placed the piece, so only the move
                        // charge and the end checks remain; a drop back into selectedCol costs
                        // nothing.
                        if (pieceSelected) {
                            pieceSelected = !pieceSelected;
                            if (selectedCol != cursorCol) {
                                moves = ((short)(moves - 1));
                            }
                            // Solved is checked before the budget, so a last move that sorts the
                            // board wins.
                            if (isSolved(Entity.board)) {
                                Player.modes[2] = 1;
                                scrollOffset = 0;
                                Player.refresh();
                                return;
                            }

                            if (moves == 0) {
                                Player.modes[2] = 2;
                                scrollOffset = 0;
                                Player.refresh();
                                return;
                            }
                            break;
                        }
                        // Only an occupied cell can be picked up; on an empty column the cursor is
                        // on row 4 and nothing happens.
                        if (board[cursorRow][cursorCol] != 0) {
                            pieceSelected = !pieceSelected;
                            selectedCol = cursorCol;
                            return;
                        }
                        break;
                    case 7:
                        Player.modes[1] = 2;
                        Player.refresh();
                        return;
                    default:
                        break;
                }
                return;
            }
            // After a win, 6 or 7 leaves with result 1; after running out, the block below leaves
            // with result 0.
            if (Player.modes[2] == 1) {
                switch (keyCode) {
                    case 1:
                        scrollOffset--;
                        return;
                    case 2:
                        scrollOffset++;
                        break;
                    case 6:
                    case 7:
                        exitGame(1);
                        return;
                    default:
                        break;
                }
                return;
            }
            if (Player.modes[2] == 2) {
                switch (keyCode) {
                    case 1:
                        scrollOffset--;
                        return;
                    case 2:
                        scrollOffset++;
                        break;
                    case 6:
                    case 7:
                        exitGame(0);
                        return;
                    default:
                        break;
                }
                return;
            }
        } else if (Player.modes[1] == 2) {
            // Menu screen: 6 confirms (choice 1 leaves with result 2, choice 0 resumes play), 3
            // and 4 toggle the choice, 15 resumes.
            if (keyCode == 6) {
                if (menuChoice == 1) {
                    exitGame(2);
                    return;
                }
                Player.modes[1] = 1;
                Player.refresh();
                return;
            }
            if (keyCode == 3 || keyCode == 4) {
                menuChoice = menuChoice == 0 ? 1 : 0;
                return;
            }
            if (keyCode == 15) {
                Player.modes[1] = 1;
                Player.refresh();
            }
        }
    }

    /**
     * Wraps the requested column into 0..columns-1, e.g. with 4 columns -1 becomes 3 and 4 becomes
     * 0. Without a carried piece the cursor lands on the target's topmost piece; with one, the
     * piece itself moves to the lowest free cell of the nearest non-full column in that direction.
     */
    private static final void moveCursor(short aCol) {
        short target = (short)((aCol + columns) % columns);
        if (cursorCol != target) {
            short freeRow = -1;

            // freeRow is the target's lowest empty row, or -1 when it is full.
            for (int i = 4; i >= 0; i--) {
                if (board[i][target] == 0) {
                    freeRow = (short)i;
                    break;
                }
            }

            if (pieceSelected) {
                // skip over full columns in the direction of movement
                short step = (short)(target - cursorCol);
                // step is +1 or -1 except across the wrap, e.g. 0 to 3 with 4 columns gives 3,
                // which modulo 4 still steps left.
                short probe;
                // Stops at the first column with room or on reaching the cursor column again.
                // probe advances once more after a hit, so destCol steps back by one: cursor 0
                // moving right with column 1 full and column 2 open hits at 2, probe becomes 3,
                // destCol is 2.
                for (probe = (short)((target + step + columns) % columns); probe != cursorCol && freeRow == -1; probe = (short)((probe + step + columns) % columns)) {
                    for (int i = 4; i >= 0; i--) {
                        if (board[i][probe] == 0) {
                            freeRow = (short)i;
                            break;
                        }
                    }
                }

                short destCol = (short)((probe - step + columns) % columns);
                // If every other column is full, nothing moves.
                if (freeRow != -1) {
                    board[freeRow][destCol] = board[cursorRow][cursorCol];
                    board[cursorRow][cursorCol] = 0;
                    cursorRow = freeRow;
                    cursorCol = destCol;
                }
                return;
            }
            // The row below the lowest empty cell holds the topmost piece; an empty column keeps
            // row 4 and a full one gives row 0.
            if (freeRow != 4) {
                freeRow++;
            }
            cursorRow = freeRow;
            cursorCol = target;
        }
    }

    /**
     * Screen 0 draws the title; otherwise the board screen is drawn in layers: tiles, column
     * markers, move counter, colour bars, then the menu (screen 2) or the scrollable message
     * (screen 1), then pieces and cursor on top.
     */
    public static final void paint(Painter g) {
        g.clipRect(0, 0, Player.screenRect[2], Player.screenRect[3]);

        if (Player.modes[1] == 0) {
            Player.drawTitle(g, TextBuffer.packId(((short)0), ((short)163)), TextBuffer.packId(((short)0), ((short)164)));
            Player.showHint((short)29);
        } else {
            // -16777216 is 0xFF000000, opaque black.
            g.fillRectWithColor(0, 0, Player.viewRect[2], Player.viewRect[3], -16777216);
            g.drawImage(titleImage, 36, 1);

            int tile = 0;

            while (tile < 6) {
                g.drawImage(Entity.tileImage, 38 + tile * (tileWidth + 1), 58);
                tile++;
            }

            int col = 0;

            while (col < columns) {
                // Column markers are 9x9 frames from row 13 of pieceImage, one per active column,
                // under the tiles.
                g.drawImageRegion(pieceImage, col * 9, 13, 9, 9, 46 + col * (tileWidth + 1), 58 + tileHeight + 3);
                col++;
            }

            TextBuffer text = TextBuffer.acquireLast();
            text.setSize(0);
            TextBuffer.formatString(((short)0), ((short)166), text);
            text.removeDashes();
            text.appendInt(Entity.moves);
            g.drawText(text, 74, 15, 1);
            // Centres the bars, 4 px wide on a 7 px pitch, on x 160: 3 columns span 4+14 = 18 px,
            // so barsX = 151.
            int barsX = 160 - (4 + 7 * (columns - 1)) / 2;

            text.setSize(0);
            TextBuffer.formatString(((short)0), ((short)167), text);
            text.removeDashes();
            g.drawText(text, 160, 23, 1);

            int bar = 0;

            while (bar < columns) {
                int color;

                switch (bar) {
                    case 0:
                        color = -5641906;
                        break;
                    case 1:
                        color = -1608941;
                        break;
                    case 2:
                        color = -192256;
                        break;
                    case 3:
                        color = -3911425;
                        break;
                    case 4:
                        color = -3179;
                        break;
                    case 5:
                        color = -15721762;
                        break;
                    default:
                        color = -5641906;
                }

                g.fillRectWithColor(barsX + bar * 7, 11, 4, 11, color);
                bar++;
            }

            text.setSize(0);

            // Any screen other than play is the menu here, since screen 0 was handled above.
            if (Player.modes[1] != 1) {
                int arrowX = 20;

                // The arrow goes to x 180 beside the label at 185 for choice 0, or to x 20 beside
                // the label at 25 for choice 1.
                if (menuChoice == 0) {
                    arrowX += 160;
                }
                text.setSize(0);
                TextBuffer.formatString(((short)0), ((short)188), text);
                text.wrapByNewlines(29);
                g.drawText(text, 10, 194, 4);
                text.setSize(0);
                TextBuffer.formatString(((short)3),
                ((short)195),
                text
                );
                g.drawText(text, 25, 230, 4);
                text.setSize(0);
                TextBuffer.formatString(((short)3),
                ((short)196),
                text
                );
                g.drawText(text, 185, 230, 4);
                // The arrow bobs through Player.cursorOffsets once every 100 frames.
                g.drawLabel(arrowX + Player.cursorOffsets[App.frameCounter / 100 % 4], 230, 8);
            } else {
                int messageId;

                // Message per outcome: 165 while playing, 168 after a win, 169 otherwise.
                switch (Player.modes[2]) {
                    case 0:
                        messageId = 165;
                        Player.setMessage(((short)3),
                        ((short)80)
                        );
                        break;
                    case 1:
                        messageId = 168;
                        break;
                    default:
                        messageId = 169;
                        break;
                }

                TextBuffer.formatString(((short)0), (short) messageId, text);
                text.wrapByNewlines(29);

                if (text.countLines() > 6) {
                    // too long: rewrap narrower for the scroll bar and show six lines
                    text.setSize(0);
                    TextBuffer.formatString(((short)0), (short) messageId, text);
                    text.wrapByNewlines(28);

                    int totalLines = text.countLines();
                    int firstLine = Math.min(Math.max(scrollOffset, 0), totalLines - 6);
                    scrollOffset = firstLine;
                    int line = 0;

                    while (line < firstLine) {
                        text.deleteFirstLine();
                        line++;
                    }

                    int lastLine = firstLine + 6;

                    while (lastLine < totalLines) {
                        text.deleteLastLine();
                        lastLine++;
                    }

                    Player.drawScrollBar(g, 216, 200, 72, firstLine, Math.min(firstLine + 6, totalLines), totalLines, 6);
                }
                g.drawText(text, 10, 200, 4);
                Player.showHint((short)29);
            }

            text.release();

            int row = 0;

            while (row < 5) {
                for (int pieceCol = 0; pieceCol < columns; pieceCol++) {
                    short piece = Entity.board[row][pieceCol];
                    if (piece != 0) {
                        // Piece v uses the 13x13 frame at x (v-1)*13 of pieceImage; rows are 14 px
                        // apart.
                        g.drawImageRegion(
                            pieceImage, (piece - 1) * 13, 0, 13, 13, 44 + pieceCol * (tileWidth + 1), 61 + row * 14
                        );
                    }
                }
                row++;
            }

            int cursorX = 44 + cursorCol * (tileWidth + 1);
            int cursorY = 61 + cursorRow * 14;
            int phase = App.frameCounter & 1023;
            int brightness;

            // pulse the cursor grey level up and down over time
            if (phase < 511) {
                // Rises from 160 at phase 0 to 254 at phase 510 (510*95>>9 = 94), then falls from
                // 255 at phase 511 to 160 at phase 1023, a triangle over 1024 frames.
                brightness = (phase * 95 >> 9) + 160;
            } else {
                brightness = (-95 * (phase - 511) >> 9) + 255;
            }

            // The same value in red, green and blue with full alpha gives an opaque grey.
            int cursorColor = (255 << 24) | (brightness << 16) | (brightness << 8) | brightness;
            // A carried piece gets a second, inner outline.
            if (Entity.pieceSelected) {
                g.drawRectWithColor(cursorX, cursorY, 13, 13, cursorColor);
                g.drawRectWithColor(cursorX + 1, cursorY + 1, 11, 11, cursorColor);
            } else {
                g.drawRectWithColor(cursorX, cursorY, 13, 13, cursorColor);
            }
        }

        Player.needsRedraw = true;
        g.resetClip();
    }

    /**
     * Scans every column of the array, not just the active ones, so cleared columns pass; a piece
     * fails only when it sits outside column value-1. An empty board counts as solved.
     */
    private static final boolean isSolved(short[][] aBoard) {
        int row = 0;

        while (row < aBoard.length) {
            for (int col = 0; col < aBoard[0].length; col++) {
                if (aBoard[row][col] != 0 && aBoard[row][col] != col + 1) {
                    return false;
                }
            }

            row++;
        }
        return true;
    }

    /**
     * Puts the solved stacks back in the active columns, puts the cursor on the top piece of
     * column 0 and switches to play with the solved outcome, so the next 6 or 7 leaves with result
     * 1.
     */
    public static final void resetBoard() {
        for (int col = 0; col < columns; col++) {
            for (int i = 0; i < 5; i++) {
                if (i < 3) {
                    board[4 - i][col] = ((short)(col + 1));
                } else {
                    board[4 - i][col] = ((short)0);
                }
            }
        }
        Entity.cursorRow = ((short)2);
        Entity.cursorCol = ((short)0);
        Player.modes[1] = 1;
        Player.modes[2] = 1;
        Player.refresh();
    }

    /**
     * With a parent script, records the result through Player.applyResult and
     * GameWorld.statusValues[7], then resumes that script and drops the reference; without one,
     * plays track 10 looping (bit 0 of the mode) and opens menu 18.
     */
    private static final void exitGame(int result) {
        if (!noParent) {
            Player.applyResult(result);
            GameWorld.statusValues[7] = ((short)result);
        }

        if (!noParent) {
            Player.setState(3);
            parentScreen.execute();
            parentScreen = null;
            return;
        }
        Sound.playTrack(10, 1);
        MenuController.enterMenu(18);
    }
}
