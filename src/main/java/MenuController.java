/*
 * Builds, draws and drives the game's list menus from a shared pool of 50 reusable item records
 * held in static fields. loadMenuData reads two int tables from /menus.bin that describe each
 * numbered menu's fixed rows. enterMenu clears the pool and fills it for one menu id, mixing those
 * table rows with rows built from game state; formatted values go into TextBuffer's argument list
 * and are referenced by placeholder string ids. paintMenu lays the rows out, and handleKey turns
 * input actions into cursor moves, scrolling, item actions (executeAction) or a return to the
 * previous menu. navigateTo pushes the current menu and cursor onto a 10-entry stack that goBack
 * pops, and savedPositions keeps the cursors of a few menus across rebuilds.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Runnable is implemented for run(), which executeAction starts on a new thread for one debug
 * action; the menu logic itself lives in static methods and fields.
 */
final class MenuController implements Runnable {
   /**
    * Menu layout rows from the first table of /menus.bin; addItemsFromTable scans it for a menu
    * id.
    */
   private static int[] menuData;
   /**
    * Item code pairs from the second table; each row of menuData owns the pairs from the previous
    * row's end offset up to its own.
    */
   private static int[] menuCodes;
   /**
    * Level that executeAction starts from menu 1 when no game has begun yet.
    */
   public static short nextLevel;
   /**
    * Item param carried from one menu to the next: the slot chosen for the use menu 77 and actions
    * 20/21, or the shop entry chosen for menus 86 to 88.
    */
   private static int selectedValue;
   /**
    * Effect whose name and description fill detail menu 71; set by openItemDetail, and null when
    * the current menu has no lookup.
    */
   private static Effect detailEffect;
   /**
    * Five saved cursors of two ints each, the selection at slot*2 and the scroll offset at
    * slot*2+1; slots 1, 2 and 4 serve menus 73, 75 and 72.
    */
   public static int[] savedPositions = new int[10];
   /**
    * Packed id of string 0 in bank 3; an item whose label equals it is a blank row that the cursor
    * skips and that paintMenu leaves empty unless flag 64 is set.
    */
   public static final int blankId = TextBuffer.packId((short)3, (short)0);
   /**
    * Image drawn above out-of-game menus when chosen as currentImage; paintMenu anchors it near
    * the top, while any other image is centred.
    */
   public static Image logoImage;
   /**
    * Image drawn behind the current menu, or null for none; enterMenu sets it per menu.
    */
   public static Image currentImage;
   /**
    * Reusable item records for the menu on screen; only the first itemCount are live, and each
    * rebuild overwrites them in place.
    */
   public static Effects[] menuItems = new Effects[50];
   /**
    * Number of live entries in menuItems, at most 50.
    */
   private static int itemCount;
   /**
    * Id of the menu on screen; 0 means no menu is open.
    */
   public static int menuState;
   /**
    * Menu id shown before the last enterMenu.
    */
   private static int previousState;
   public static int selectedIndex;
   /**
    * Index of the first item drawn; on text pages (kinds 5 and 7) the selection follows it.
    */
   private static int scrollOffset;
   /**
    * Layout style, taken from a table row's top byte or set in enterMenu; it picks the horizontal
    * offset in paintMenu and the navigation mode in moveSelection.
    */
   public static int menuKind;
   /**
    * Rows that fit on screen, recomputed by every paintMenu (and for menu 1 in enterMenu); while
    * it is 0 moveSelection makes no scroll adjustments.
    */
   private static int visibleRows;
   /**
    * Decimal number built from the digit keys typed since the last reset, compared against the
    * debug codes in handleKey.
    */
   private static int digitCode;
   /**
    * Value stored in cursorDrawn once a cursor has been painted; the next paint compares against
    * it to decide on clipping.
    */
   private static int selectionMarker = 1;
   /**
    * Set to selectionMarker when a paint draws the cursor and reset to 0 by anything that changes
    * the list, so the next paint is unclipped.
    */
   public static int cursorDrawn;
   /**
    * Number of entries on the back stack.
    */
   private static int menuDepth = 0;
   /**
    * Back stack of menu ids, paired by index with menuStackSelections; the selections are bytes,
    * which hold any index below the 50-item pool size.
    */
   private static int[] menuStackIds = new int[10];
   private static byte[] menuStackSelections = new byte[10];
   /**
    * Out-parameter holder that popMenu fills with the popped selection.
    */
   private static int[] poppedSelection = new int[1];
   /**
    * Buffers acquired by openItemDetail (tempBuffer also by menu 46) and released by enterMenu
    * once menu 71 or 88 has turned their text into items.
    */
   private static TextBuffer nameBuffer;
   private static TextBuffer tempBuffer;
   /**
    * When set, returnToGame switches the player to state 20 instead of resuming play, and confirm
    * or select in menu 71 returns to the game.
    */
   public static boolean exitPending;
   /**
    * Box x, y, width, height around the last painted cursor, 16 by 16 pixels, used as the clip
    * rectangle for the next paint.
    */
   private static int[] cursorRect = new int[4];
   /**
    * Vibration, sound and locale as they were when an options or language menu was entered; goBack
    * compares them to decide whether to save the configuration.
    */
   private static boolean savedVibration;
   private static boolean savedSound;
   private static int savedLanguage;

   /**
    * Reads both tables, then creates the 50 item records and resets the cursor state. The first 4
    * bytes hold the two table lengths as shorts, and each table follows as 4-byte ints. Every path
    * returns true: an IOException goes to App.showError with code 21, and the pool is still
    * created afterwards.
    */
   public static final boolean loadMenuData() {
      try {
         InputStream menuStream;
         // The header is buffered first, and readShortAt reads from that buffer, so the two counts
         // come from offsets 0 and 2.
         DataReader.readBuffer(menuStream = App.openResource("/menus.bin"), 4);
         short menuDataCount = DataReader.readShortAt(0);
         short menuCodesCount = DataReader.readShortAt(2);
         menuData = new int[menuDataCount];
         menuCodes = new int[menuCodesCount];
         int index = 0;
         int bytesRead = 0;

         // Both tables are read in chunks of at most 15360 bytes.
         int chunkSize;
         do {
            // Each pass takes the remaining bytes capped at 15360. For 5000 entries (20000 bytes)
            // the passes read 15360 and then 4640 bytes, which is 3840 and then 1160 ints.
            chunkSize = (menuDataCount << 2) - bytesRead > 15360 ? 15360 : (menuDataCount << 2) - bytesRead;
            DataReader.readBuffer(menuStream, chunkSize);

            // offset starts at 4 so the loop reads exactly chunkSize / 4 ints from the buffer
            // filled just above; a zero-length table makes one empty pass.
            for(int offset = 4; offset <= chunkSize; offset += 4) {
               menuData[index++] = DataReader.readInt();
            }
         } while((bytesRead += chunkSize) < menuDataCount << 2);

         // Indices restart for the second table, which follows directly in the same stream.
         index = 0;
         bytesRead = 0;

         do {
            chunkSize = (menuCodesCount << 2) - bytesRead > 15360 ? 15360 : (menuCodesCount << 2) - bytesRead;
            DataReader.readBuffer(menuStream, chunkSize);

            for(int offset = 4; offset <= chunkSize; offset += 4) {
               menuCodes[index++] = DataReader.readInt();
            }
         } while((bytesRead += chunkSize) < menuCodesCount << 2);
         menuStream.close();
      } catch (IOException e) {
         App.showError(e, 21);
      }

      // A fresh record for every pool slot, so items are later filled with set() in place.
      for(int index = 0; index < menuItems.length; ++index) {
         menuItems[index] = new Effects();
      }

      itemCount = 0;
      currentImage = null;
      menuState = 0;
      selectedIndex = 0;
      scrollOffset = 0;
      menuKind = 0;
      visibleRows = 0;
      digitCode = 0;
      exitPending = false;
      return true;
   }

   public static final void padCentered(TextBuffer textBuffer, int width) {
      int padding = (width - (textBuffer.getSize() + 2)) / 2;
      if(textBuffer.getSize() > 0) {
         textBuffer.insertChar(' ', 0);
         textBuffer.appendChar(' ');
      } else {
         textBuffer.appendChar('\u0080');
         textBuffer.appendChar('\u0080');
         textBuffer.appendChar('\u0080');
      }

      for(int count = 0; count < padding; ++count) {
         textBuffer.insertChar('\u0080', 0);
         textBuffer.appendChar('\u0080');
      }

   }

   /**
    * Down for the selected item: a scrollable text item (flag 256) scrolls its own text one line
    * within visibleRows, anything else moves the cursor to the next selectable item.
    */
   private static void moveDown() {
      if((menuItems[selectedIndex].flags & 256) != 0) {
         scrollItemText(selectedIndex, 1, visibleRows);
      } else {
         moveSelection(1);
      }

   }

   /**
    * Scrolls the text of a flag-256 item by lines (negative means up) and stores the new window
    * back into its param. The text is formatted again from labelId on each call; start moves past
    * one '|' per line, and end is found by counting rows more bars from the new start. Returns
    * true only when start changed, and false for items without the flag.
    */
   private static boolean scrollItemText(int itemIndex, int lines, int rows) {
      if(itemIndex <= itemCount && (menuItems[itemIndex].flags & 256) != 0) {
         TextBuffer textBuffer = TextBuffer.acquire();
         TextBuffer.formatId(menuItems[itemIndex].labelId, textBuffer);
         // param packs: line count (bits 26-31), first line (20-25), length (10-19), start (0-9)
         int lineCount = menuItems[itemIndex].param >> 26 & 63;
         int firstLine = menuItems[itemIndex].param >> 20 & 63;
         int start = menuItems[itemIndex].param & 1023;
         int oldStart = start;
         int count;
         if(lines > 0) {
            // Forward scrolling stops with the last line at the bottom: with 10 lines, 4 rows and
            // firstLine 2, at most 10 - (2 + 4) = 4 lines advance; from firstLine 6 the count is 0
            // and nothing moves.
            for(count = Math.min(lines, lineCount - (firstLine + rows)); count > 0; --count) {
               start = textBuffer.indexOf('|', start) + 1;
               ++firstLine;
            }
         } else {
            // Backward scrolling stops at the first line; lastIndexOf from start - 1 skips the bar
            // that closes the previous line, and +1 steps past the bar found before it, or to 0
            // when there is none.
            for(count = Math.min(Math.abs(lines), firstLine); count > 0; --count) {
               start = textBuffer.lastIndexOf('|', start - 1) + 1;
               --firstLine;
            }
         }

         int end = start;
         // Counts rows bars from start to find where the window ends; when the bars run out the
         // window ends at the text's size.
         while(rows > 0) {
            if((end = textBuffer.indexOf('|', end)) == -1) {
               end = textBuffer.getSize();
               break;
            }

            --rows;
            ++end;
         }

         // lineCount is written back unchanged; firstLine, the window length and start are
         // repacked, the last two kept to 10 bits.
         menuItems[itemIndex].param = (lineCount & 63) << 26 | (firstLine & 63) << 20 | (end - start & 1023) << 10 | start & 1023;
         textBuffer.release();
         if(start != oldStart) {
            return true;
         }

         return false;
      }

      return false;
   }

   /**
    * Leaves the current menu. Options menus 17 and 35 first show a message and save the
    * configuration when vibration, sound or language differ from the values saved on entry. With a
    * non-empty stack the previous menu is rebuilt and its cursor restored; at the root, menus 29,
    * 57 and 41 or a pending exit return to the game, menu 18 goes to menu 3, and other root menus
    * stay as they are.
    */
   private static void goBack() {
      if((menuState == 17 || menuState == 35) && (Sound.vibrationOn() != savedVibration || Sound.soundOn() != savedSound || TextBuffer.localeIndex != savedLanguage)) {
         Player.popupX = Player.centerX - 75 + 9;
         Player.dirtyFlags |= 1;
         Player.setMessage((short)3, (short)226);
         Player.refreshHud(true);
         GameWorld.refresh();
         GameWorld.saveConfig();
      }

      // enterMenu resets the cursor when the id changes, so the popped selection is applied after
      // it.
      if(menuDepth != 0) {
         int previousMenu;
         enterMenu(previousMenu = popMenu(poppedSelection));
         // A list that got shorter since the cursor was saved, for example after the last item was
         // used, puts the cursor on the last selectable row.
         if((selectedIndex = poppedSelection[0]) >= itemCount) {
            moveSelection(-1);
         } else if((previousMenu == 72 || previousMenu == 75) && (menuItems[selectedIndex].flags & 1) != 0) {
            moveDown();
         }

         // Shop lists 84 and 85 scroll so the restored selection is on the bottom visible row:
         // selection 12 with 8 rows gives scrollOffset 5.
         if(previousMenu == 84 || previousMenu == 85) {
            scrollOffset = Math.max(selectedIndex - (visibleRows - 1), 0);
         }
      } else if(menuState != 29 && menuState != 57 && !exitPending && menuState != 41) {
         if(menuState == 18) {
            enterMenu(3);
         }
      } else {
         returnToGame();
      }

   }

   /**
    * Moves the cursor by step. In list menus it walks in the step's direction past blank labels
    * and rows with flag 1 or 0x8000, wrapping at either end, then adjusts scrollOffset to keep the
    * cursor visible. Text pages (kinds 5 and 7) have no cursor of their own: the view scrolls by
    * step within 0 to itemCount - visibleRows and the selection follows the top row. cursorDrawn
    * is cleared so the next paint is unclipped.
    */
   private static final void moveSelection(int step) {
      cursorDrawn = 0;
      if(menuKind != 5 && menuKind != 7) {
         do {
            if((selectedIndex += step) >= itemCount || selectedIndex < 0) {
               // The wrap picks its end by the step's direction, so a cursor past the end that
               // steps up lands on the last item.
               if(step < 0) {
                  selectedIndex = itemCount - 1;
               } else {
                  selectedIndex = 0;
                  if(menuKind == 9) {
                     scrollOffset = 0;
                  }
               }

               // After a wrap the walk goes on from the new end in the same direction, with no
               // second wrap check.
               while(menuItems[selectedIndex].labelId == blankId || (menuItems[selectedIndex].flags & 0x8001) != 0) {
                  selectedIndex += step;
               }
               break;
            }
         } while(menuItems[selectedIndex].labelId == blankId || (menuItems[selectedIndex].flags & 0x8001) != 0);

         // Moving up: a cursor below the window becomes the bottom row, a cursor above it becomes
         // the top row. Kind 9 also keeps three rows of margin above the cursor, scrolling up one
         // row at a time.
         if(visibleRows != 0 && step < 0) {
            if(selectedIndex - visibleRows + 1 > scrollOffset) {
               scrollOffset = selectedIndex - visibleRows + 1;
            } else if(selectedIndex < scrollOffset) {
               scrollOffset = selectedIndex;
            } else if(menuKind == 9 && selectedIndex - 3 < scrollOffset && scrollOffset > 0) {
               --scrollOffset;
            }
         } else if(visibleRows != 0) {
            if(selectedIndex > scrollOffset + visibleRows - 1) {
               scrollOffset = selectedIndex - visibleRows + 1;
            } else if(scrollOffset > selectedIndex) {
               scrollOffset = selectedIndex;
            } else if(menuKind == 9 && selectedIndex + 3 > scrollOffset + visibleRows - 1 && scrollOffset + visibleRows < itemCount) {
               ++scrollOffset;
            }
         }
      } else {
         // With 20 lines and 8 visible rows the view scrolls down until scrollOffset reaches 12,
         // and up until it reaches 0.
         if(step < 0 && scrollOffset > 0) {
            scrollOffset += step;
         } else if(step > 0 && scrollOffset < itemCount - visibleRows) {
            scrollOffset += step;
         }

         selectedIndex = scrollOffset;
      }

   }

   /**
    * Shows menu state: empties the item pool and the TextBuffer argument list, fills items for
    * that id from the table and from game state, then fixes the cursor and switches the player to
    * state 1. Rebuilding the same id keeps selectedIndex and scrollOffset, which the debug toggles
    * and the quantity keys rely on; a new id starts at the top unless its case sets a cursor.
    * State 0 closes the menu and returns to the game.
    */
   public static final void enterMenu(int state) {
      digitCode = 0;
      cursorDrawn = 0;
      // Menus 3, 29 and 57 are roots, so the back stack is emptied when they open.
      if(state == 3 || state == 29 || state == 57) {
         menuDepth = 0;
      }

      if(state == 25) {
         cursorDrawn = 0;
      }

      previousState = menuState;
      menuState = state;
      if(state != 0) {
         int menuId = menuState;
         int bodyFlags = 0;
         Effects[] items = menuItems;
         if(menuId != previousState) {
            scrollOffset = 0;
            selectedIndex = 0;
         }

         // Menu 1's row count is the view height divided by the 12-pixel row height.
         if(menuId == 1) {
            visibleRows = Player.viewRect[3] / 12;
         }

         itemCount = 0;
         // Shared scratch buffer for the cases below, released once after the switch.
         TextBuffer buffer = TextBuffer.acquire();
         // Placeholder strings refer to arguments by position: the first argument added after this
         // reset is shown by id 235, the next by 236, and so on, as getCounterStringId computes.
         TextBuffer.resetArgs();
         switch(menuId) {
         case 1:
            addItemsFromTable(menuId, 0, -1);
            // Item 3's label and the values of items 5 to 10 are placeholders for the arguments
            // buildStatsPanel adds next; they are resolved when painted, so the arguments may
            // follow the items.
            items[3].labelId = TextBuffer.packId((short)3, (short)235);
            items[5].valueId = TextBuffer.packId((short)3, (short)236);
            items[6].valueId = TextBuffer.packId((short)3, (short)237);
            items[7].valueId = TextBuffer.packId((short)3, (short)238);
            items[8].valueId = TextBuffer.packId((short)3, (short)239);
            items[9].valueId = TextBuffer.packId((short)3, (short)240);
            items[10].valueId = TextBuffer.packId((short)3, (short)241);
            buildStatsPanel(true, false, false);
            break;
         case 3:
            // Both branches add exactly one leading row, so the table rows keep the same
            // positions; with every save present it is an item with action 22, which continues the
            // saved game.
            if(GameWorld.hasAllSaves()) {
               addItem(TextBuffer.packId((short)3, (short)70), blankId, 8, 22, 0, blankId);
            } else {
               addPlainItem(blankId, blankId, 4);
            }

            currentImage = logoImage;
            addItemsFromTable(menuId, 0, -1);
            // Without all saves, the table row labelled with string 77 gets flag 0x8000: paintMenu
            // skips it without leaving a gap and moveSelection never stops on it.
            if(!GameWorld.hasAllSaves()) {
               int hiddenId = TextBuffer.packId((short)3, (short)77);

               for(int index = 0; index < itemCount; ++index) {
                  if(items[index].labelId == hiddenId) {
                     items[index].flags |= 0x8000;
                  }
               }
            }
            break;
         case 4:
         case 16:
            currentImage = null;
            addItemsFromTable(menuId, 0, -1);
            break;
         // Text pages (kind 5) show one string of bank 2 wrapped into rows, and any confirm key on
         // them goes back, as executeAction shows.
         case 5:
            menuKind = 5;
            currentImage = null;
            addStringItems((short)4);
            break;
         case 6:
            menuKind = 5;
            currentImage = null;
            addStringItems((short)5);
            break;
         case 7:
            menuKind = 5;
            currentImage = null;
            addStringItems((short)6);
            break;
         // A text page assembled in code: a padded, centred heading (flag 72), a row of string
         // 141, a formatted title, the application version, a blank separator row, then string 11
         // of bank 2.
         case 8: {
            menuKind = 5;
            currentImage = null;
            TextBuffer.resetArgs();
            addPlainItem(TextBuffer.packId((short)3, (short)197), blankId, 72);
            addPlainItem(TextBuffer.packId((short)3, (short)141), blankId, 0);
            TextBuffer titleBuffer = TextBuffer.acquireLast();
            TextBuffer.formatString((short)3, (short)227, titleBuffer);
            TextBuffer.addBufferArg(titleBuffer);
            titleBuffer.release();
            // Shows the title, argument 235 after the reset above; the version then becomes
            // argument 236.
            addPlainItem(getCounterStringId(), blankId, 0);

            String version;
            // A missing or empty MIDlet-Version property shows 0 instead.
            if((version = ((MIDlet)App.instance).getAppProperty("MIDlet-Version")) != null && version.length() != 0) {
               TextBuffer.addStringArg(version);
            } else {
               TextBuffer.addIntArg(0);
            }

            addPlainItem(getCounterStringId(), blankId, 0);
            addPlainItem(blankId, blankId, 1);
            addStringItems((short)11);
            break;
         }
         case 9:
            menuKind = 5;
            currentImage = null;
            addStringItems((short)1);
            break;
         case 10:
            menuKind = 5;
            currentImage = null;
            addStringItems((short)2);
            break;
         case 11:
            menuKind = 5;
            currentImage = null;
            addStringItems((short)3);
            break;
         case 12:
            menuKind = 5;
            currentImage = null;
            addStringItems((short)7);
            break;
         case 13:
            menuKind = 4;
            currentImage = logoImage;
            addTextItem((short)106, 0, 8, 0);
            break;
         case 14:
            menuKind = 6;
            currentImage = null;
            addTextItem((short)107, 0, 1, 16);
            break;
         case 15:
            menuKind = 6;
            currentImage = null;
            addTextItem((short)108, 0, 7, 0);
            break;
         case 17:
         case 35:
            addItemsFromTable(menuId, 0, -1);
            // Values show the current states through packBool; item 3 displays string 0 of bank
            // 14, and its param is set to 23 or 36 to match the options menu it belongs to.
            items[1].valueId = packBool(Sound.vibrationOn());
            items[2].valueId = packBool(Sound.soundOn());
            items[3].valueId = TextBuffer.packId((short)14, (short)0);
            if(menuId == 17) {
               items[3].param = 23;
            } else {
               items[3].param = 36;
            }

            // The current sound settings are snapshotted so goBack can detect a change when
            // the menu is left.
            savedVibration = Sound.vibrationOn();
            savedSound = Sound.soundOn();
            break;
         case 20:
            menuKind = 5;
            currentImage = null;
            addStringItems((short)8);
            break;
         case 21:
            menuKind = 5;
            currentImage = null;
            addStringItems((short)9);
            break;
         case 22:
            menuKind = 5;
            currentImage = null;
            addStringItems((short)10);
            break;
         case 23:
            currentImage = logoImage;
            bodyFlags = 8;
         case 36:
            // The locale on entry is saved for goBack's change check. Menu 23 falls through to
            // here after choosing the logo and centred rows (flag 8); menu 36 uses kind 1.
            savedLanguage = TextBuffer.localeIndex;
            menuKind = menuId == 36 ? 1 : 4;
            scrollOffset = 0;
            // When menu 25 is underneath, the leading row with action 2 is not added.
            if(peekMenu() != 25) {
               buffer.setSize(0);
               TextBuffer.formatString((short)3, (short)80, buffer);
               // Kind 4 pads each label to at least 8 characters with spaces.
               if(menuKind == 4) {
                  while(buffer.getSize() < 8) {
                     buffer.appendChar(' ');
                  }
               }

               TextBuffer.addBufferArg(buffer);
               addItem(getCounterStringId(), blankId, bodyFlags, 2, 0, blankId);
            }

            try {
               // Each language's bank 14 is loaded in turn to read its name; afterwards the
               // current locale's bank 14 is loaded again so the other text keeps the active
               // language.
               TextBuffer.loadIndex();

               // One entry per language, each showing that language's own name.
               for(int language = 0; language < 5; ++language) {
                  TextBuffer.loadString(language, 14);
                  buffer.setSize(0);
                  TextBuffer.formatString((short)14, (short)0, buffer);
                  buffer.removeDashes();
                  if(menuKind == 4) {
                     while(buffer.getSize() < 8) {
                        buffer.appendChar(' ');
                     }
                  }

                  TextBuffer.addBufferArg(buffer);
                  // Each language row carries action 19 with the language index as its param.
                  addItem(getCounterStringId(), blankId, bodyFlags, 19, language, blankId);
               }

               TextBuffer.closeIndex();
               TextBuffer.loadIndex();
               TextBuffer.loadString(TextBuffer.localeIndex, 14);
               TextBuffer.closeIndex();
            } catch (IOException e) {
               App.showError(e, -1);
            }
            break;
         // End screen, reached as a root since the stack is cleared here. rating is at least 1,
         // and a rank and a text pair chosen from rating and saveVersion follow.
         case 24: {
            menuKind = 5;
            currentImage = null;
            menuDepth = 0;
            scrollOffset = 0;
            selectedIndex = 0;
            int rating = Math.max(Game.averageRating(), 1);
            addPlainItem(blankId, blankId, 0);
            if(GameWorld.saveVersion == 1) {
               addPlainItem(TextBuffer.packId((short)3, (short)198), blankId, 72);
            } else if(GameWorld.saveVersion == 2) {
               addPlainItem(TextBuffer.packId((short)3, (short)199), blankId, 72);
            } else {
               addPlainItem(TextBuffer.packId((short)3, (short)200), blankId, 72);
            }

            int titleId;
            int textId;
            // Worked cases: rating 4 gives 23/24; rating 3 gives 23/24 only with saveVersion 4,
            // else 21/22; ratings 1, 2 or above 6 use the default branch, where saveVersion 1
            // gives 19/20.
            switch(rating) {
            case 3:
               if(GameWorld.saveVersion == 4) {
                  titleId = 23;
                  textId = 24;
               } else {
                  titleId = 21;
                  textId = 22;
               }
               break;
            case 4:
               titleId = 23;
               textId = 24;
               break;
            case 5:
               titleId = 25;
               textId = 26;
               break;
            case 6:
               titleId = 27;
               textId = 28;
               break;
            default:
               if(GameWorld.saveVersion == 4) {
                  titleId = 23;
                  textId = 24;
               } else if(GameWorld.saveVersion == 2) {
                  titleId = 21;
                  textId = 22;
               } else {
                  titleId = 19;
                  textId = 20;
               }
            }

            TextBuffer.resetArgs();
            addPlainItem(blankId, blankId, 1);
            addPlainItem(TextBuffer.packId((short)3, (short)201), blankId, 8);
            addPlainItem(TextBuffer.packId((short)3, Game.rankName(rating)), blankId, 8);
            addPlainItem(TextBuffer.packId((short)3, (short)202), blankId, 8);
            addPlainItem(TextBuffer.packId((short)0, (short)titleId), blankId, 8);
            addPlainItem(blankId, blankId, 1);
            TextBuffer textBuffer = TextBuffer.acquire();
            TextBuffer.formatString((short)0, (short)textId, textBuffer);
            // The text is wrapped at '|' to the menu text width, and each line becomes a centred
            // item (flag 8).
            textBuffer.wrapByBars(Player.menuTextWidth);
            addPipeItems(textBuffer, 8);
            textBuffer.release();
            break;
         }
         // A prompt whose first action row runs action 6 with param 1 and whose second runs action
         // 6 with param 0, so either choice sets sound on or off and then starts the game screen.
         case 25:
            menuKind = 4;
            currentImage = logoImage;
            scrollOffset = 0;
            addTextItemRows((short)166, 1, 6, 1, 6);
            menuDepth = 0;
            break;
         // The cursor starts on row 1. While Game.simulating, an extra row with action 33 goes in
         // at index 1, and rows 2, 3 and 7 have their flags replaced by 4, so executeAction
         // ignores them and paintMenu overdraws them.
         case 29:
            selectedIndex = 1;
            if(Game.simulating) {
               addItemsFromTable(menuId, 0, 1);
               addItem(TextBuffer.packId((short)3, (short)349), blankId, 0, 33, 0, TextBuffer.packId((short)3, (short)350));
               addItemsFromTable(menuId, 1, -1);
               items[2].flags = 4;
               items[3].flags = 4;
               items[7].flags = 4;
            } else {
               addItemsFromTable(menuId, 0, -1);
               // Row 2 is disabled when inventory slot 18 is empty.
               if(Game.inventory[18] == 0) {
                  items[2].flags = 4;
               }

               // Trial mode disables rows 3, 4, 5 and 10 and turns row 11 into a link (action 1)
               // to menu 58.
               if(GameWorld.isTrialMode()) {
                  items[3].flags = 4;
                  items[4].flags = 4;
                  items[5].flags = 4;
                  items[10].flags = 4;
                  items[11].action = 1;
                  items[11].param = 58;
               }
            }
            break;
         // Values 235 to 251 show the 17 arguments from buildStatsPanel(false, true, true): 10
         // from the player block and 7 from the totals block.
         case 31:
            addItemsFromTable(menuId, 0, -1);
            items[4].valueId = TextBuffer.packId((short)3, (short)235);
            items[5].valueId = TextBuffer.packId((short)3, (short)236);
            items[6].valueId = TextBuffer.packId((short)3, (short)237);
            items[7].valueId = TextBuffer.packId((short)3, (short)238);
            items[8].valueId = TextBuffer.packId((short)3, (short)239);
            items[9].valueId = TextBuffer.packId((short)3, (short)240);
            items[10].valueId = TextBuffer.packId((short)3, (short)241);
            items[11].valueId = TextBuffer.packId((short)3, (short)242);
            items[12].valueId = TextBuffer.packId((short)3, (short)243);
            items[13].valueId = TextBuffer.packId((short)3, (short)244);
            items[14].valueId = TextBuffer.packId((short)3, (short)245);
            items[15].valueId = TextBuffer.packId((short)3, (short)246);
            items[16].valueId = TextBuffer.packId((short)3, (short)247);
            items[17].valueId = TextBuffer.packId((short)3, (short)248);
            items[18].valueId = TextBuffer.packId((short)3, (short)249);
            items[19].valueId = TextBuffer.packId((short)3, (short)250);
            items[20].valueId = TextBuffer.packId((short)3, (short)251);
            buildStatsPanel(false, true, true);
            break;
         case 32:
            addItemsFromTable(menuId, 0, -1);
            items[3].labelId = TextBuffer.packId((short)3, (short)235);
            items[4].valueId = TextBuffer.packId((short)3, (short)236);
            items[5].valueId = TextBuffer.packId((short)3, (short)237);
            items[6].valueId = TextBuffer.packId((short)3, (short)238);
            items[7].valueId = TextBuffer.packId((short)3, (short)239);
            items[8].valueId = TextBuffer.packId((short)3, (short)240);
            items[9].valueId = TextBuffer.packId((short)3, (short)241);
            buildStatsPanel(true, false, false);
            break;
         // Rank table: a header row with two column titles right-aligned at columns - 7 and at
         // columns, then one row per level.
         case 33: {
            addItemsFromTable(menuId, 0, -1);
            int columns = Player.textColumns;
            TextBuffer.resetArgs();
            buffer.setSize(0);
            TextBuffer headerBuffer = TextBuffer.acquireLast();
            headerBuffer.setSize(0);
            TextBuffer.formatString((short)3, (short)47, headerBuffer);
            headerBuffer.removeDashes();

            // Fill characters go first so the title ends at the column: with columns 30 and a
            // 5-character title, 18 fill characters end it at column 23.
            for(int pos = buffer.getSize() + headerBuffer.getSize(); pos < columns - 7; ++pos) {
               buffer.appendChar('\u0080');
            }

            buffer.appendBuffer(headerBuffer);
            headerBuffer.setSize(0);
            TextBuffer.formatString((short)3, (short)48, headerBuffer);
            headerBuffer.removeDashes();

            for(int pos = buffer.getSize() + headerBuffer.getSize(); pos < columns; ++pos) {
               buffer.appendChar('\u0080');
            }

            buffer.appendBuffer(headerBuffer);
            headerBuffer.release();
            TextBuffer.addBufferArg(buffer);
            addPlainItem(getCounterStringId(), blankId, 1);

            // One row per reached level: name, current rank and best rank in columns.
            for(int row = 0; row < GameWorld.levelNames.length - 1; ++row) {
               int levelNumber;
               // A level is listed when it has a current or best rating or is not beyond
               // Player.level; the current level's rating is computed live.
               if(Game.ratingOf(levelNumber = row + 1) != 0 || Game.bestRatingOf(levelNumber) != 0 || levelNumber <= Player.level) {
                  int rating = levelNumber == Player.level ? Game.ratingCalc(false) : Game.ratingOf(levelNumber);
                  int bestRating = Game.bestRatingOf(levelNumber);
                  buffer.setSize(0);
                  TextBuffer.formatString((short)3, GameWorld.levelNames[levelNumber - 1], buffer);
                  buffer.removeDashes();
                  TextBuffer rankBuffer = TextBuffer.acquireLast();
                  rankBuffer.setSize(0);
                  TextBuffer.formatString((short)3, Game.rankName(rating), rankBuffer);
                  rankBuffer.removeDashes();
                  // Widths are measured with dashes removed, as paintMenu draws them, but the text
                  // is formatted again with dashes kept before it is appended.
                  int rankWidth = rankBuffer.getSize();
                  rankBuffer.setSize(0);
                  TextBuffer.formatString((short)3, Game.rankName(rating), rankBuffer);

                  for(int pos = buffer.getSize() + rankWidth; pos < columns - 7; ++pos) {
                     buffer.appendString(" ");
                  }

                  buffer.appendBuffer(rankBuffer);
                  rankBuffer.setSize(0);
                  TextBuffer.formatString((short)3, Game.rankName(bestRating), rankBuffer);
                  rankBuffer.removeDashes();
                  int bestWidth = rankBuffer.getSize();
                  rankBuffer.setSize(0);
                  TextBuffer.formatString((short)3, Game.rankName(bestRating), rankBuffer);

                  // The best rank is right-aligned in a 7-character column.
                  for(int pos = bestWidth; pos < 7; ++pos) {
                     buffer.appendString(" ");
                  }

                  buffer.appendBuffer(rankBuffer);
                  rankBuffer.release();
                  TextBuffer.addBufferArg(buffer);
                  addPlainItem(getCounterStringId(), blankId, 1);
               }
            }
            break;
         }
         case 38:
            menuKind = 5;
            addStringItems((short)1);
            break;
         case 39:
            menuKind = 5;
            addStringItems((short)2);
            break;
         case 40:
            menuKind = 5;
            addStringItems((short)3);
            break;
         case 41:
            menuKind = 5;
            addStringItems((short)7);
            break;
         case 43:
            menuKind = 5;
            addStringItems((short)4);
            break;
         case 44:
            menuKind = 5;
            addStringItems((short)5);
            break;
         case 45:
            menuKind = 5;
            addStringItems((short)6);
            break;
         case 46: {
            tempBuffer = TextBuffer.acquire();
            menuKind = 7;
            menuItems[itemCount++].setLabel(MapRenderer.levelTitle, blankId, 8);
            menuItems[itemCount++].setLabel(blankId, blankId, 73);

            for(int entry = 0; entry < Game.actionCount; ++entry) {
               tempBuffer.setSize(0);
               int extraFlags = 0;
               TextBuffer.formatString(Player.textBank, Game.actionIds[entry], tempBuffer);
               if(Game.hasAction(entry)) {
                  menuItems[itemCount++].setLabel(TextBuffer.packId((short)3, (short)225), blankId, 0);
                  extraFlags = 4;
               } else if(Game.hasActionFlag(entry)) {
                  tempBuffer.insertChar('\u0087', 0);
                  tempBuffer.insertString(" ", 1);
               }

               tempBuffer.wrapByBars(Player.gameTextWidth);
               addPipeItems(tempBuffer, extraFlags);
               menuItems[itemCount++].setLabel(blankId, blankId, 0);
            }

            // Opens scrolled to the end: a game area 194 pixels high fits (194 - 26) / 12 = 14
            // rows, so 30 items start at offset 16; fewer than 14 items start at 0.
            int pageRows = (Player.gameRect[3] - 26) / 12;
            int lastPage = itemCount - pageRows;
            scrollOffset = lastPage;
            selectedIndex = lastPage;
            if(lastPage < 0 || scrollOffset < 0) {
               selectedIndex = 0;
               scrollOffset = 0;
            }

            tempBuffer.release();
            break;
         }
         case 47:
            break;
         case 49:
            menuKind = 6;
            scrollOffset = 0;
            addTextItem((short)136, 1, 3, 0);
            break;
         // The cursor starts on row 2.
         case 50:
            scrollOffset = 0;
            selectedIndex = 2;
            addItemsFromTable(menuId, 0, -1);
            break;
         case 52:
            menuKind = 6;
            scrollOffset = 0;
            addTextItem((short)134, 1, 12, 0);
            break;
         case 53:
            menuKind = 6;
            scrollOffset = 0;
            addTextItemRows((short)135, 1, 13, 0, 2);
            break;
         case 58:
            menuKind = 6;
            scrollOffset = 0;
            addTextItem((short)137, 0, 23, 0);
            break;
         case 59:
            menuKind = 5;
            addStringItems((short)8);
            break;
         case 60:
            menuKind = 5;
            addStringItems((short)9);
            break;
         case 61:
            menuKind = 5;
            addStringItems((short)10);
            break;
         // Debug menu: each setting shows on or off through packBool, and rebuilding with
         // enterMenu(65) after each change keeps the cursor on the same row.
         case 65:
            addItemsFromTable(menuId, 0, -1);
            // Opened from menu 3, the first row becomes a link back to menu 3.
            if(peekMenu() == 3) {
               items[0].action = 1;
               items[0].param = 3;
            }

            items[6].valueId = packBool(Game.noNegativeChange);
            items[7].valueId = packBool(Animation.slowMotion);
            items[8].valueId = packBool(GameWorld.showDebug);
            items[9].valueId = packBool(GameWorld.showGrid);
            items[10].valueId = packBool(Game.fullMap);
            items[11].valueId = packBool(Game.infiniteAmmo);
            items[12].valueId = packBool(Player.showDebugInfo);
            // The detail level is argument 235; a mixed layer mask later adds argument 236.
            TextBuffer.addIntArg(Player.detailLevel);
            items[13].valueId = TextBuffer.packId((short)3, (short)235);
            items[14].valueId = packBool(Player.showCollision);
            items[15].valueId = packBool(MapRenderer.drawBackground);
            items[16].valueId = packBool(MapRenderer.drawTiles);
            items[17].valueId = packBool(MapRenderer.drawObjects);
            items[18].valueId = packBool(MapRenderer.drawSprites);
            items[19].valueId = packBool(MapRenderer.drawEffects);
            items[20].valueId = packBool(Player.showTriggers);
            items[21].valueId = packBool(MapRenderer.drawOverlay);
            items[22].valueId = packBool(MapRenderer.drawShadows);
            // Masks 0, 63 and 31 show fixed strings; any other value lists one letter per set bit
            // among the five low bits, so 7 shows TCP.
            if(MapRenderer.layerMask == 0) {
               items[23].valueId = TextBuffer.packId((short)3, (short)292);
            } else if(MapRenderer.layerMask == 63) {
               items[23].valueId = TextBuffer.packId((short)3, (short)293);
            } else if(MapRenderer.layerMask == 31) {
               items[23].valueId = TextBuffer.packId((short)3, (short)294);
            } else {
               TextBuffer maskBuffer = TextBuffer.acquireLast();
               maskBuffer.setSize(0);
               if((MapRenderer.layerMask & 1) != 0) {
                  maskBuffer.appendChar('T');
               }

               if((MapRenderer.layerMask & 2) != 0) {
                  maskBuffer.appendChar('C');
               }

               if((MapRenderer.layerMask & 4) != 0) {
                  maskBuffer.appendChar('P');
               }

               if((MapRenderer.layerMask & 8) != 0) {
                  maskBuffer.appendChar('S');
               }

               if((MapRenderer.layerMask & 16) != 0) {
                  maskBuffer.appendChar('R');
               }

               TextBuffer.addBufferArg(maskBuffer);
               maskBuffer.release();
               items[23].valueId = getCounterStringId();
            }

            items[27].valueId = packBool(Player.showPaths);
            break;
         // Level picker: a back row, changed to action 26 when menu 77 is underneath, then one row
         // per level name with action 17 and the level index, which executeAction starts as index
         // + 1.
         case 66:
            menuKind = 1;
            addItem(TextBuffer.packId((short)3, (short)80), blankId, 0, 2, 0, blankId);
            if(peekMenu() == 77) {
               items[0].action = 26;
            }

            for(int index = 0; index < GameWorld.levelNames.length; ++index) {
               addItem(TextBuffer.packId((short)3, GameWorld.levelNames[index]), blankId, 0, 17, index, blankId);
            }
            break;
         case 67:
            // Memory figures are rounded up to whole kilobytes: 1025 bytes give (1025 + 1023) /
            // 1024 = 2. The twelve arguments fill values 235 to 246 of rows 1 to 12.
            System.gc();
            TextBuffer.resetArgs();
            TextBuffer.addIntArg((App.freeMemory() + 1023) / 1024);
            App.totalMemoryBytes = App.totalMemory();
            TextBuffer.addIntArg((int)(App.totalMemoryBytes + 1023L) / 1024);
            TextBuffer.addIntArg((App.usedMemory() + 1023) / 1024);
            TextBuffer.addIntArg((App.memoryUsage + 1023) / 1024);
            TextBuffer.addIntArg((App.soundMemoryBytes() + 1023) / 1024);
            TextBuffer.addIntArg(((int)App.peakMemory + 1023) / 1024);
            TextBuffer.addIntArg((MapRenderer.cacheBytes + 1023) / 1024);
            TextBuffer.addIntArg(0);
            TextBuffer.addIntArg(0);
            TextBuffer.addIntArg(0);
            buffer.setSize(0);
            buffer.appendInt((MapRenderer.tilesLoaded + 1023) / 1024);
            buffer.appendChar('/');
            buffer.appendInt((MapRenderer.tileCapacity + 1023) / 1024);
            TextBuffer.addBufferArg(buffer);
            TextBuffer.addIntArg(App.errorCount);
            addItemsFromTable(menuId, 0, -1);
            items[1].valueId = TextBuffer.packId((short)3, (short)235);
            items[2].valueId = TextBuffer.packId((short)3, (short)236);
            items[3].valueId = TextBuffer.packId((short)3, (short)237);
            items[4].valueId = TextBuffer.packId((short)3, (short)238);
            items[5].valueId = TextBuffer.packId((short)3, (short)239);
            items[6].valueId = TextBuffer.packId((short)3, (short)240);
            items[7].valueId = TextBuffer.packId((short)3, (short)241);
            items[8].valueId = TextBuffer.packId((short)3, (short)242);
            items[9].valueId = TextBuffer.packId((short)3, (short)243);
            items[10].valueId = TextBuffer.packId((short)3, (short)244);
            items[11].valueId = TextBuffer.packId((short)3, (short)245);
            items[12].valueId = TextBuffer.packId((short)3, (short)246);
            break;
         case 71: {
            TextBuffer extraText = null;
            // Unit details are added only for an effect of category 6 and subtype 1.
            if(detailEffect != null && detailEffect.category == 6 && detailEffect.subtype == 1) {
               extraText = Animation.buildUnitInfo(detailEffect.variant);
            }

            TextBuffer.resetArgs();
            menuKind = 7;
            // The first block (nameBuffer) is centred with flag 8. The separator and the second
            // block follow after it. Each buffer is released once the list is built.
            buildItemList(0, nameBuffer, Player.gameTextWidth);

            for(int index = 0; index < itemCount; ++index) {
               items[index].flags |= 8;
            }

            addPlainItem(blankId, blankId, 73);
            buildItemList(itemCount, tempBuffer, Player.gameTextWidth);
            if(extraText != null) {
               addPlainItem(blankId, blankId, 73);
               buildItemList(itemCount, extraText, Player.gameTextWidth);
               extraText.release();
            }

            nameBuffer.release();
            tempBuffer.release();
            break;
         }
         // Inventory: the first three table rows, slots 16 and 17 under a header, ammo 3 when it
         // is at least 25 and unlock bit 4 is set (param 22), slots 11 and 12 under a second
         // header, table row 3, an optional link to menu 75, the remaining table rows, and last
         // the money in slot 24.
         case 72: {
            addItemsFromTable(menuId, 0, 3);
            boolean firstEntry = true;

            for(int slot = 16; slot < 18; ++slot) {
               short count;
               if((count = Game.inventory[slot]) > 0) {
                  if(firstEntry) {
                     firstEntry = false;
                     // Headers use flag 73 (1, 8 and 64): unselectable, centred and padded.
                     addItem(TextBuffer.packId((short)3, (short)112), blankId, 73, 0, 0, blankId);
                  }

                  buffer.setSize(0);
                  buffer.appendInt(count);
                  Effect effect = Effect.findByKind(6, 0, slot);
                  TextBuffer.addBufferArg(buffer);
                  // Count rows: the label is the effect name and the value the count argument;
                  // flag 32 opens details on select, and action 24 leads to the use menu 77.
                  addItem(TextBuffer.packId((short)1, effect.nameId), getCounterStringId(), 32, 24, slot, TextBuffer.packId((short)1, effect.descId));
               }
            }

            if(Game.ammo[3] >= 25 && (Game.unlockFlags & 4) != 0) {
               buffer.setSize(0);
               buffer.appendInt(Game.ammo[3]);
               Effect effect = Effect.findByKind(6, 2, 3);
               TextBuffer.addBufferArg(buffer);
               addItem(TextBuffer.packId((short)1, effect.nameId), getCounterStringId(), 32, 24, 22, TextBuffer.packId((short)1, effect.descId));
            }

            firstEntry = true;

            for(int slot = 11; slot < 13; ++slot) {
               short count;
               if((count = Game.inventory[slot]) > 0) {
                  if(firstEntry) {
                     firstEntry = false;
                     addItem(TextBuffer.packId((short)3, (short)113), blankId, 73, 0, 0, blankId);
                  }

                  buffer.setSize(0);
                  buffer.appendInt(count);
                  Effect effect = Effect.findByKind(6, 0, slot);
                  TextBuffer.addBufferArg(buffer);
                  addItem(TextBuffer.packId((short)1, effect.nameId), getCounterStringId(), 32, 24, slot, TextBuffer.packId((short)1, effect.descId));
               }
            }

            addItemsFromTable(menuId, 3, 1);
            if(Game.hasBasicItems()) {
               addItem(TextBuffer.packId((short)3, (short)176), blankId, 0, 1, 75, TextBuffer.packId((short)3, (short)177));
            }

            addItemsFromTable(menuId, 4, -1);
            buffer.setSize(0);
            buffer.appendInt(Game.inventory[24]);
            TextBuffer.addBufferArg(buffer);
            Effect effect = Effect.findByKind(6, 0, 24);
            addItem(TextBuffer.packId((short)1, effect.nameId), getCounterStringId(), 32, 16, 24, TextBuffer.packId((short)1, effect.descId));
            // Restores the cursor saved in slot 4 once the rows exist; the fix-up after the switch
            // moves it if the list is now shorter.
            restoreCursor(4);
            break;
         }
         case 73:
            addItemsFromTable(menuId, 0, -1);
            restoreCursor(1);

            // Each weapon whose bit is set in Game.unlockFlags gets a row with its ammo count,
            // found through the ammo index at position 4 of its 9-int record in
            // Animation.levelData; an index of 0 shows a fill character. While supply.phase is 14
            // every weapon but 14 is disabled, and the weapon equal to the phase carries the 1024
            // mark.
            for(int weapon = 0; weapon < 15; ++weapon) {
               if((Game.unlockFlags & 1 << weapon) != 0) {
                  int weaponFlags = Game.supply.phase == 14 && weapon != 14 ? 4 : 0;
                  Effect effect = Effect.findByKind(6, 1, weapon);
                  if(Game.supply.phase == weapon) {
                     weaponFlags |= 1024;
                  }

                  int dataIndex = weapon * 9;
                  buffer.setSize(0);
                  if(Animation.levelData[dataIndex + 4] != 0) {
                     buffer.appendInt(Game.ammo[Animation.levelData[dataIndex + 4]]);
                  } else {
                     buffer.appendChar('\u0080');
                  }

                  TextBuffer.addBufferArg(buffer);
                  addItem(TextBuffer.packId((short)1, effect.nameId), getCounterStringId(), weaponFlags | 32, 18, weapon, TextBuffer.packId((short)1, effect.descId));
               }
            }

            if(itemCount == 2) {
               // No weapon is owned: the "Empty" row, as in menu 75, holds the cursor.
               addItem(TextBuffer.packId((short)3, (short)1), blankId, 8, 0, 0, blankId);
            }
            break;
         case 75: {
            addItemsFromTable(menuId, 0, -1);
            restoreCursor(2);
            boolean hasItems = false;

            for(int slot = 0; slot < 11; ++slot) {
               short count;
               if((count = Game.inventory[slot]) > 0) {
                  hasItems = true;
                  buffer.setSize(0);
                  buffer.appendInt(count);
                  Effect effect = Effect.findByKind(6, 0, slot);
                  TextBuffer.addBufferArg(buffer);
                  addItem(TextBuffer.packId((short)1, effect.nameId), getCounterStringId(), 32, 24, slot, TextBuffer.packId((short)1, effect.descId));
               }
            }

            if(!hasItems) {
               // Placeholder row (flags 8, selectable) shown when no items in slots 0-10 are held,
               // so that the cursor has a row when the last one is used up.
               addItem(TextBuffer.packId((short)3, (short)1), blankId, 8, 0, 0, blankId);
            }
            break;
         }
         // Confirmation for using the chosen slot, with the item name as argument 235: the first
         // action row runs action 21 when the menu underneath is 75, and 20 otherwise.
         case 77: {
            menuKind = 6;
            scrollOffset = 0;
            Effect effect = Effect.findByKind(6, 0, selectedValue);
            buffer.setSize(0);
            TextBuffer.formatString((short)1, effect.nameId, buffer);
            TextBuffer.addBufferArg(buffer);
            if(peekMenu() == 75) {
               addTextItem((short)182, 1, 20, selectedValue);
            } else {
               addTextItem((short)182, 1, 21, selectedValue);
            }
            break;
         }
         // Shop: the money amount is the first argument, formatted into string 196 of bank 0, and
         // that text is re-added as the only argument for the header row. Menu 84 then lists each
         // available slot 0 to 10 with its price and action 28.
         case 83:
         case 84:
            addItemsFromTable(menuId, 0, 1);
            TextBuffer.resetArgs();
            buffer.setSize(0);
            buffer.appendInt(Game.inventory[24]);
            TextBuffer.addBufferArg(buffer);
            buffer.setSize(0);
            TextBuffer.formatString((short)0, (short)196, buffer);
            TextBuffer.resetArgs();
            TextBuffer.addBufferArg(buffer);
            addPlainItem(getCounterStringId(), blankId, 9);
            addItemsFromTable(menuId, 1, -1);
            if(menuId == 84) {
               for(int slot = 0; slot < 11; ++slot) {
                  if(DigitLockScreen.isAvailable(slot)) {
                     buffer.setSize(0);
                     buffer.appendInt(DigitLockScreen.priceOf(slot));
                     Effect effect = Effect.findByKind(6, 0, slot);
                     TextBuffer.addBufferArg(buffer);
                     addItem(TextBuffer.packId((short)1, effect.nameId), getCounterStringId(), 32, 28, slot, TextBuffer.packId((short)1, effect.descId));
                  }
               }
            }
            break;
         case 85: {
            addItemsFromTable(menuId, 0, 1);
            TextBuffer.resetArgs();
            buffer.setSize(0);
            buffer.appendInt(Game.inventory[24]);
            TextBuffer.addBufferArg(buffer);
            buffer.setSize(0);
            TextBuffer.formatString((short)0, (short)196, buffer);
            TextBuffer.resetArgs();
            TextBuffer.addBufferArg(buffer);
            addPlainItem(getCounterStringId(), blankId, 9);
            addItemsFromTable(menuId, 1, -1);
            // Bulk offers depend on the level: levels 1 to 3 use tier 0, 7 to 9 tier 2, and every
            // other level (0, 4 to 6, above 9) tier 1.
            int level = Player.level;
            int tier = 1;
            if(level >= 1 && level <= 3) {
               tier = 0;
            } else if(level >= 7 && level <= 9) {
               tier = 2;
            }

            switch(tier) {
            case 0: {
               buffer.setSize(0);
               buffer.appendInt(DigitLockScreen.bulkPrice());
               Effect effect = Effect.findByKind(6, 0, 16);
               TextBuffer.addBufferArg(buffer);
               // Each bulk row's param is its own label id; passed on through selectedValue, it
               // becomes the name shown in menus 86 and 87.
               addItem(TextBuffer.packId((short)3, (short)352), getCounterStringId(), 0, 28, TextBuffer.packId((short)3, (short)352), TextBuffer.packId((short)1, effect.descId));
               addItem(TextBuffer.packId((short)3, (short)353), getCounterStringId(), 0, 28, TextBuffer.packId((short)3, (short)353), TextBuffer.packId((short)1, effect.descId));
               addItem(TextBuffer.packId((short)3, (short)354), getCounterStringId(), 0, 28, TextBuffer.packId((short)3, (short)354), TextBuffer.packId((short)1, effect.descId));
               addItem(TextBuffer.packId((short)3, (short)355), getCounterStringId(), 0, 28, TextBuffer.packId((short)3, (short)355), TextBuffer.packId((short)1, effect.descId));
               addItem(TextBuffer.packId((short)3, (short)356), getCounterStringId(), 0, 28, TextBuffer.packId((short)3, (short)356), TextBuffer.packId((short)1, effect.descId));
               addItem(TextBuffer.packId((short)3, (short)357), getCounterStringId(), 0, 28, TextBuffer.packId((short)3, (short)357), TextBuffer.packId((short)1, effect.descId));
               addItem(TextBuffer.packId((short)3, (short)358), getCounterStringId(), 0, 28, TextBuffer.packId((short)3, (short)358), TextBuffer.packId((short)1, effect.descId));
               addItem(TextBuffer.packId((short)3, (short)359), getCounterStringId(), 0, 28, TextBuffer.packId((short)3, (short)359), TextBuffer.packId((short)1, effect.descId));
               addItem(TextBuffer.packId((short)3, (short)360), getCounterStringId(), 0, 28, TextBuffer.packId((short)3, (short)360), TextBuffer.packId((short)1, effect.descId));
               addItem(TextBuffer.packId((short)3, (short)361), getCounterStringId(), 0, 28, TextBuffer.packId((short)3, (short)361), TextBuffer.packId((short)1, effect.descId));
               addItem(TextBuffer.packId((short)3, (short)362), getCounterStringId(), 0, 28, TextBuffer.packId((short)3, (short)362), TextBuffer.packId((short)1, effect.descId));
               addItem(TextBuffer.packId((short)3, (short)363), getCounterStringId(), 0, 28, TextBuffer.packId((short)3, (short)363), TextBuffer.packId((short)1, effect.descId));
               break;
            }
            case 1: {
               buffer.setSize(0);
               buffer.appendInt(DigitLockScreen.bulkPrice());
               Effect effect = Effect.findByKind(6, 0, 16);
               TextBuffer.addBufferArg(buffer);
               addItem(TextBuffer.packId((short)3, (short)364), getCounterStringId(), 0, 28, TextBuffer.packId((short)3, (short)364), TextBuffer.packId((short)1, effect.descId));
               addItem(TextBuffer.packId((short)3, (short)365), getCounterStringId(), 0, 28, TextBuffer.packId((short)3, (short)365), TextBuffer.packId((short)1, effect.descId));
               addItem(TextBuffer.packId((short)3, (short)366), getCounterStringId(), 0, 28, TextBuffer.packId((short)3, (short)366), TextBuffer.packId((short)1, effect.descId));
               addItem(TextBuffer.packId((short)3, (short)367), getCounterStringId(), 0, 28, TextBuffer.packId((short)3, (short)367), TextBuffer.packId((short)1, effect.descId));
               addItem(TextBuffer.packId((short)3, (short)368), getCounterStringId(), 0, 28, TextBuffer.packId((short)3, (short)368), TextBuffer.packId((short)1, effect.descId));
               addItem(TextBuffer.packId((short)3, (short)369), getCounterStringId(), 0, 28, TextBuffer.packId((short)3, (short)369), TextBuffer.packId((short)1, effect.descId));
               addItem(TextBuffer.packId((short)3, (short)370), getCounterStringId(), 0, 28, TextBuffer.packId((short)3, (short)370), TextBuffer.packId((short)1, effect.descId));
               addItem(TextBuffer.packId((short)3, (short)371), getCounterStringId(), 0, 28, TextBuffer.packId((short)3, (short)371), TextBuffer.packId((short)1, effect.descId));
               addItem(TextBuffer.packId((short)3, (short)372), getCounterStringId(), 0, 28, TextBuffer.packId((short)3, (short)372), TextBuffer.packId((short)1, effect.descId));
               addItem(TextBuffer.packId((short)3, (short)373), getCounterStringId(), 0, 28, TextBuffer.packId((short)3, (short)373), TextBuffer.packId((short)1, effect.descId));
               addItem(TextBuffer.packId((short)3, (short)362), getCounterStringId(), 0, 28, TextBuffer.packId((short)3, (short)362), TextBuffer.packId((short)1, effect.descId));
               addItem(TextBuffer.packId((short)3, (short)363), getCounterStringId(), 0, 28, TextBuffer.packId((short)3, (short)363), TextBuffer.packId((short)1, effect.descId));
               break;
            }
            case 2: {
               buffer.setSize(0);
               buffer.appendInt(DigitLockScreen.bulkPrice());
               Effect effect = Effect.findByKind(6, 0, 16);
               TextBuffer.addBufferArg(buffer);
               addItem(TextBuffer.packId((short)3, (short)374), getCounterStringId(), 0, 28, TextBuffer.packId((short)3, (short)374), TextBuffer.packId((short)1, effect.descId));
               addItem(TextBuffer.packId((short)3, (short)375), getCounterStringId(), 0, 28, TextBuffer.packId((short)3, (short)375), TextBuffer.packId((short)1, effect.descId));
               addItem(TextBuffer.packId((short)3, (short)376), getCounterStringId(), 0, 28, TextBuffer.packId((short)3, (short)376), TextBuffer.packId((short)1, effect.descId));
               addItem(TextBuffer.packId((short)3, (short)377), getCounterStringId(), 0, 28, TextBuffer.packId((short)3, (short)377), TextBuffer.packId((short)1, effect.descId));
               addItem(TextBuffer.packId((short)3, (short)378), getCounterStringId(), 0, 28, TextBuffer.packId((short)3, (short)378), TextBuffer.packId((short)1, effect.descId));
               addItem(TextBuffer.packId((short)3, (short)379), getCounterStringId(), 0, 28, TextBuffer.packId((short)3, (short)379), TextBuffer.packId((short)1, effect.descId));
               addItem(TextBuffer.packId((short)3, (short)380), getCounterStringId(), 0, 28, TextBuffer.packId((short)3, (short)380), TextBuffer.packId((short)1, effect.descId));
               addItem(TextBuffer.packId((short)3, (short)381), getCounterStringId(), 0, 28, TextBuffer.packId((short)3, (short)381), TextBuffer.packId((short)1, effect.descId));
               addItem(TextBuffer.packId((short)3, (short)382), getCounterStringId(), 0, 28, TextBuffer.packId((short)3, (short)382), TextBuffer.packId((short)1, effect.descId));
               addItem(TextBuffer.packId((short)3, (short)383), getCounterStringId(), 0, 28, TextBuffer.packId((short)3, (short)383), TextBuffer.packId((short)1, effect.descId));
               addItem(TextBuffer.packId((short)3, (short)384), getCounterStringId(), 0, 28, TextBuffer.packId((short)3, (short)384), TextBuffer.packId((short)1, effect.descId));
               addItem(TextBuffer.packId((short)3, (short)363), getCounterStringId(), 0, 28, TextBuffer.packId((short)3, (short)363), TextBuffer.packId((short)1, effect.descId));
            }
            }
            break;
         }
         // Purchase screen. selectedValue 0 to 10 is a single slot bought with action 29 at its
         // price; any other value is a bulk entry whose value is its label id, bought with action
         // 30 at the bulk price. unitPrice is stored for the quantity checks in handleKey and
         // action 30.
         case 86: {
            boolean isSingleItem = false;
            if(selectedValue >= 0 && selectedValue < 11) {
               isSingleItem = true;
            }

            Effect effect;
            int price;
            int nameId;
            int buyAction;
            if(isSingleItem) {
               effect = Effect.findByKind(6, 0, selectedValue);
               price = DigitLockScreen.priceOf(selectedValue);
               nameId = TextBuffer.packId((short)1, effect.nameId);
               buyAction = 29;
            } else {
               effect = Effect.findByKind(6, 0, 16);
               price = DigitLockScreen.bulkPrice();
               nameId = selectedValue;
               buyAction = 30;
            }

            DigitLockScreen.unitPrice = price;
            // Arguments are reset between rows so each row sees only its own: the money header,
            // then the name and quantity formatted into string 344, then the total formatted into
            // string 345, each re-added just before the row that shows it.
            addItemsFromTable(menuId, 0, 1);
            TextBuffer moneyBuffer = TextBuffer.acquireLast();
            TextBuffer.resetArgs();
            moneyBuffer.setSize(0);
            moneyBuffer.appendInt(Game.inventory[24]);
            TextBuffer.addBufferArg(moneyBuffer);
            moneyBuffer.setSize(0);
            TextBuffer.formatString((short)0, (short)196, moneyBuffer);
            TextBuffer itemBuffer = TextBuffer.acquireLast();
            TextBuffer.resetArgs();
            itemBuffer.setSize(0);
            TextBuffer.formatId(nameId, itemBuffer);
            TextBuffer.addBufferArg(itemBuffer);
            itemBuffer.setSize(0);
            itemBuffer.appendInt(DigitLockScreen.quantity);
            TextBuffer.addBufferArg(itemBuffer);
            itemBuffer.setSize(0);
            TextBuffer.formatString((short)3, (short)344, itemBuffer);
            TextBuffer.resetArgs();
            buffer.setSize(0);
            // Example: price 30 and quantity 3 show a total of 90.
            buffer.appendInt(price * DigitLockScreen.quantity);
            TextBuffer.addBufferArg(buffer);
            buffer.setSize(0);
            TextBuffer.formatString((short)3, (short)345, buffer);
            TextBuffer.resetArgs();
            TextBuffer.addBufferArg(moneyBuffer);
            moneyBuffer.release();
            addPlainItem(getCounterStringId(), blankId, 9);
            addItemsFromTable(menuId, 1, -1);
            TextBuffer.addBufferArg(itemBuffer);
            itemBuffer.release();
            addItem(getCounterStringId(), blankId, 0, buyAction, selectedValue, TextBuffer.packId((short)1, effect.descId));
            TextBuffer.addBufferArg(buffer);
            addPlainItem(getCounterStringId(), blankId, 1);
            addPlainItem(blankId, blankId, 9);
            addPlainItem(TextBuffer.packId((short)3, (short)340), blankId, 9);
            addPlainItem(TextBuffer.packId((short)3, (short)341), blankId, 9);
            addPlainItem(TextBuffer.packId((short)3, (short)342), blankId, 9);
            addPlainItem(TextBuffer.packId((short)3, (short)343), blankId, 9);
            break;
         }
         // Same header and lines as menu 86 but with no buy action; its last row, string 95 of
         // bank 0, runs action 2 and goes back.
         case 87: {
            boolean isSingleItem = false;
            if(selectedValue >= 0 && selectedValue < 11) {
               isSingleItem = true;
            }

            Effect effect;
            int price;
            int nameId;
            if(isSingleItem) {
               effect = Effect.findByKind(6, 0, selectedValue);
               price = DigitLockScreen.priceOf(selectedValue);
               nameId = TextBuffer.packId((short)1, effect.nameId);
            } else {
               effect = Effect.findByKind(6, 0, 16);
               price = DigitLockScreen.bulkPrice();
               nameId = selectedValue;
            }

            addItemsFromTable(menuId, 0, 1);
            TextBuffer moneyBuffer = TextBuffer.acquireLast();
            TextBuffer.resetArgs();
            moneyBuffer.setSize(0);
            moneyBuffer.appendInt(Game.inventory[24]);
            TextBuffer.addBufferArg(moneyBuffer);
            moneyBuffer.setSize(0);
            TextBuffer.formatString((short)0, (short)196, moneyBuffer);
            TextBuffer itemBuffer = TextBuffer.acquireLast();
            TextBuffer.resetArgs();
            itemBuffer.setSize(0);
            TextBuffer.formatId(nameId, itemBuffer);
            TextBuffer.addBufferArg(itemBuffer);
            itemBuffer.setSize(0);
            itemBuffer.appendInt(DigitLockScreen.quantity);
            TextBuffer.addBufferArg(itemBuffer);
            itemBuffer.setSize(0);
            TextBuffer.formatString((short)3, (short)344, itemBuffer);
            TextBuffer.resetArgs();
            buffer.setSize(0);
            buffer.appendInt(price * DigitLockScreen.quantity);
            TextBuffer.addBufferArg(buffer);
            buffer.setSize(0);
            TextBuffer.formatString((short)3, (short)345, buffer);
            TextBuffer.resetArgs();
            TextBuffer.addBufferArg(moneyBuffer);
            moneyBuffer.release();
            addPlainItem(getCounterStringId(), blankId, 9);
            addItemsFromTable(menuId, 1, -1);
            TextBuffer.addBufferArg(itemBuffer);
            itemBuffer.release();
            addPlainItem(getCounterStringId(), blankId, 1);
            TextBuffer.addBufferArg(buffer);
            addPlainItem(getCounterStringId(), blankId, 1);
            addPlainItem(blankId, blankId, 9);
            addPlainItem(TextBuffer.packId((short)3, (short)348), blankId, 9);
            addItem(TextBuffer.packId((short)0, (short)95), blankId, 8, 2, 0, TextBuffer.packId((short)1, effect.descId));
            break;
         }
         // Shop item detail: the name block is centred, and after the separator only row 0 stays
         // selectable; its action 28 opens the purchase screen for selectedValue.
         case 88:
            TextBuffer.resetArgs();
            menuKind = 9;
            buildItemList(0, nameBuffer, Player.gameTextWidth);

            for(int index = 0; index < itemCount; ++index) {
               items[index].flags |= 8;
            }

            addPlainItem(blankId, blankId, 72);
            buildItemList(itemCount, tempBuffer, Player.gameTextWidth);
            items[0].action = 28;
            items[0].param = selectedValue;

            for(int index = 1; index < itemCount; ++index) {
               items[index].flags |= 1;
            }

            nameBuffer.release();
            tempBuffer.release();
            break;
         default:
            addItemsFromTable(menuId, 0, -1);
            break;
         }

         // The cursor must end on a live, selectable item: past the end it walks back from the
         // last row, and on a blank or flag 1/0x8000 row it walks forward.
         buffer.release();
         if(selectedIndex >= itemCount) {
            moveSelection(-1);
         } else if(menuItems[selectedIndex].labelId == blankId || (menuItems[selectedIndex].flags & 0x8001) != 0) {
            moveSelection(1);
         }

         // The player is switched to state 1 only when not already in it.
         if(Player.state != 1) {
            Player.setState(1);
         }
      } else {
         returnToGame();
         menuState = 0;
      }

   }

   /**
    * Draws the menu. Out-of-game menus (ids below 29) clear the view and draw currentImage;
    * in-game menus draw the player frame or the shop header. Each visible row gets its label, an
    * optional right-aligned value, the cursor, overlays and arrows, and the selected item's help
    * goes below. visibleRows is recomputed here from the space left, so navigation uses the last
    * painted layout.
    */
   public static final void paintMenu(Painter painter) {
      int[] rect = Player.viewRect;
      int[] origin = Player.viewOrigin;
      int[] clip = cursorRect;
      int rowHeight = 12;
      TextBuffer textBuffer = TextBuffer.acquire();
      TextBuffer valueBuffer = TextBuffer.acquire();
      // When the last paint drew the cursor and nothing has reset cursorDrawn since, drawing is
      // clipped to the 16 by 16 box around it.
      if(cursorDrawn == selectionMarker) {
         painter.clipRect(clip[0], clip[1], clip[2], clip[3]);
      }

      Effects selected = menuItems[selectedIndex];
      boolean isScrollable = (selected.flags & 256) != 0;
      boolean drawHelp = false;
      // Help is shown for the selected item when it has a help id, except in menus 1 and 17.
      if(menuState != 1 && menuState != 17 && selectedIndex < itemCount && selected.helpId != blankId) {
         drawHelp = true;
      }

      int yPos = 1;
      boolean inGame = false;
      // Menus 72 to 82 show a status line with two supply pairs above the list.
      boolean hasStatusLine = menuState >= 72 && menuState <= 82;
      if(menuState >= 29) {
         // Shop menus 83 to 88 use a taller 13-pixel row under their own header.
         if(menuState >= 83 && menuState <= 88) {
            DigitLockScreen.paintHeader(painter, menuState == 83 || menuState == 88);
            ++rowHeight;
         } else {
            Player.drawFrame(painter, drawHelp, hasStatusLine, true, true);
            yPos += 8;
            inGame = true;
         }
      } else {
         painter.clearRect(rect);
         if(currentImage != null) {
            currentImage.getWidth();
            int imageHeight = currentImage.getHeight();
            if(currentImage == logoImage) {
               painter.drawImageWithAnchor(currentImage, rect[2] / 2, 20, 17);
            } else {
               painter.drawImageWithAnchor(currentImage, rect[2] / 2, rect[3] / 2, 3);
            }

            // Rows start below the image: an image 40 high with origin y 0 starts at 1 + 24 = 25,
            // plus half the height the image leaves free in the view.
            yPos = 1 + (imageHeight / 2 + 4 - origin[1]);
            if(imageHeight < rect[3]) {
               yPos += (rect[3] - imageHeight) / 2;
            }
         }
      }

      // Per-menu vertical offsets in pixels.
      if(menuState == 3) {
         yPos -= 12;
      } else if(menuState == 19) {
         yPos += 15;
      } else if(menuState == 25) {
         yPos += 20;
      } else if(menuKind == 9) {
         yPos += 13;
      }

      int height = rect[3];
      if(hasStatusLine) {
         textBuffer.setSize(0);
         textBuffer.appendChar('\u008b');
         textBuffer.appendInt(Game.supply.get(2));
         textBuffer.appendString("/");
         textBuffer.appendInt(200);
         textBuffer.appendString("   ");
         textBuffer.appendChar('\u008d');
         textBuffer.appendInt(Game.supply.get(0));
         textBuffer.appendString("/");
         textBuffer.appendInt(Game.supply.get(1));
         painter.drawText(textBuffer, Player.centerX, yPos - 4, 1);
         height -= rowHeight;
         yPos += rowHeight;
      }

      int xOffset;
      // Horizontal start by layout kind; kind 5 outside the game also moves the list to the top of
      // the view, and kind 6 centres it vertically, so 10 rows in a 200-pixel view start at (200 -
      // 120) / 2 = 40.
      if(menuKind == 2) {
         xOffset = 90;
      } else if(menuKind == 1) {
         xOffset = 0;
      } else if(menuKind == 5 && !inGame) {
         xOffset = 1;
         yPos = -origin[1] + 1;
      } else if(menuKind == 7) {
         xOffset = 0;
      } else if(menuKind == 6) {
         xOffset = 0;
         yPos = (Player.viewRect[3] - itemCount * rowHeight) / 2;
      } else if(menuKind == 8) {
         xOffset = 13;
      } else if(menuKind == 4) {
         xOffset = 0;
      } else if(menuKind == 9) {
         xOffset = 0;
      } else if(inGame) {
         xOffset = 0;
      } else {
         xOffset = rect[2] / 2;
      }

      // Help takes four rows at the bottom and the in-game frame one: a 180-pixel view with help
      // leaves 180 - 48 = 132 pixels, 11 rows of 12.
      if(drawHelp) {
         height -= rowHeight << 2;
      } else if(inGame) {
         height -= rowHeight;
      }

      visibleRows = height / rowHeight;
      // A scrollable text item's bar follows the line window read from item 0's param; other lists
      // show a bar only when they have more items than rows.
      if(isScrollable) {
         int textParam = menuItems[0].param;
         int firstLine = textParam >> 20 & 63;
         Player.drawScrollBar(painter, rect[2], yPos, visibleRows * rowHeight, firstLine, firstLine + visibleRows, textParam >> 26 & 63, visibleRows);
      } else if(visibleRows > 0 && itemCount > visibleRows) {
         Player.drawScrollBar(painter, menuKind == 9 ? rect[2] - 10 : rect[2], yPos, visibleRows * rowHeight, scrollOffset, scrollOffset + visibleRows, itemCount, visibleRows);
      }

      Effects[] items = menuItems;

      for(int index = scrollOffset; index < itemCount; ++index) {
         Effects item = items[index];
         int rightX = rect[2] - 2;
         if(inGame) {
            rightX = rect[2] - 12;
         }

         // Hidden items (0x8000) take no row.
         if((item.flags & 0x8000) == 0) {
            // Blank rows still take a row; a blank label is formatted only when flag 64 pads it
            // into a full-width line of fill characters.
            if(item.labelId != blankId || (item.flags & 64) != 0) {
               textBuffer.setSize(0);
               if((item.flags & 1024) != 0) {
                  textBuffer.appendChar('\u0087');
                  textBuffer.appendString(" ");
               }

               TextBuffer.formatPacked(item.labelId, textBuffer);
               // Dashes are removed unless the item keeps them with flag 2 or the text scrolls.
               if((item.flags & 2) == 0 && !isScrollable) {
                  textBuffer.removeDashes();
               }

               if((item.flags & 64) != 0) {
                  // The pad width is the space from xOffset divided by 7, one less with an
                  // out-of-game scroll bar, four less in kind 9 and three less in game: 176 pixels
                  // at xOffset 0 give 25, or 24 with a bar.
                  int width = (rect[2] - xOffset) / 7;
                  if(visibleRows > 0 && itemCount > visibleRows && !inGame) {
                     --width;
                  }

                  if(menuKind == 9) {
                     width -= 4;
                  } else if(inGame) {
                     width -= 3;
                  }

                  padCentered(textBuffer, width);
               }

               int textX;
               // Centred items (flag 8) subtract half the first line's width, and move 7 pixels
               // left when an out-of-game scroll bar is present.
               if((item.flags & 8) != 0) {
                  int halfWidth = textBuffer.firstLineWidth() >> 1;
                  if(visibleRows > 0 && itemCount > visibleRows && !inGame) {
                     textX = Player.centerX + (xOffset >> 1) - 7 - halfWidth;
                  } else {
                     textX = Player.centerX + (xOffset >> 1) - halfWidth;
                  }
               } else {
                  if(menuKind == 9) {
                     textX = 9;
                  } else if(inGame) {
                     textX = 12;
                  } else {
                     textX = xOffset - origin[0];
                  }

                  // A value is right-aligned at rightX - 2, moved left for the scroll bar and for
                  // kind 9.
                  if(item.valueId != blankId) {
                     if(visibleRows > 0 && itemCount > visibleRows && !inGame) {
                        rightX -= 7;
                     }

                     if(menuKind == 9) {
                        rightX -= 9;
                     }

                     valueBuffer.setSize(0);
                     TextBuffer.formatPacked(item.valueId, valueBuffer);
                     if((item.flags & 2) == 0) {
                        valueBuffer.removeDashes();
                     }

                     painter.drawText(valueBuffer, rightX - 2, yPos, 24);
                  }
               }

               // The cursor is drawn only in list menus, not on text pages or in menus 86 to 88.
               // It steps through the four cursorOffsets as frameCounter advances by 100, and its
               // 16 by 16 box is stored for clipping the next paint.
               if(menuKind != 5 && menuKind != 7 && menuState != 87 && menuState != 88 && menuState != 86 && index == selectedIndex) {
                  int cursorX = textX + Player.cursorOffsets[App.frameCounter / 100 % 4];
                  cursorDrawn = selectionMarker;
                  clip[0] = origin[0] + textX - 8;
                  clip[1] = origin[1] + yPos + rowHeight / 2 - 8;
                  clip[2] = 16;
                  clip[3] = 16;
                  painter.drawLabel(cursorX, yPos, 8);
                  textX += 4;
               }

               // Scrollable text draws only the window held in the param, length characters from
               // start.
               if(isScrollable) {
                  painter.drawTextWithSize(textBuffer, textX, yPos, rowHeight, 0, item.param & 1023, item.param >> 10 & 1023);
               } else {
                  painter.drawText(textBuffer, textX, yPos, 0);
               }

               if((item.flags & 4) != 0) {
                  int length = textBuffer.getSize();
                  textBuffer.setSize(0);

                  for(int count = 0; count < length; ++count) {
                     textBuffer.appendChar('\u0089');
                  }

                  painter.drawText(textBuffer, textX, yPos, 0);
               }

               // Flags 16384 and 8192 add the arrow image left of the text and right after its
               // first line.
               if((item.flags & 16384) != 0) {
                  painter.drawRegionAnchored(HudOverlay.arrowImage, 0, 0, 12, 12, textX - 17, yPos, 0, 5);
               }

               if((item.flags & 8192) != 0) {
                  int arrowX = textX + textBuffer.firstLineWidth();
                  painter.drawRegionAnchored(HudOverlay.arrowImage, 0, 0, 12, 12, arrowX + 5, yPos, 0, 6);
               }
            }

            // Drawing stops after visibleRows rows from scrollOffset; with visibleRows 0 every row
            // is drawn.
            yPos += rowHeight;
            if(visibleRows != 0 && index == scrollOffset + visibleRows - 1) {
               break;
            }
         }
      }

      // Help sits below the rows: 8 rows of 12 put it at y 96 + 18 = 114 in normal layouts, one
      // row lower with the status line.
      if(drawHelp) {
         int helpX = xOffset;
         int helpY = visibleRows * rowHeight;
         if(hasStatusLine) {
            helpY += rowHeight;
         }

         if(menuKind == 9) {
            helpX += 9;
            helpY += 26;
         } else {
            helpX += 12;
            helpY += 18;
         }

         TextBuffer helpBuffer = TextBuffer.acquire();
         selected.writeHelp(helpBuffer);
         painter.drawText(helpBuffer, helpX, helpY, 0);
         helpBuffer.release();
      }

      if(cursorDrawn == selectionMarker) {
         painter.resetClip();
      }

      textBuffer.release();
      valueBuffer.release();
   }

   /**
    * Splits the text at '|' into consecutive items starting at firstIndex. itemCount is reset to
    * firstIndex first, so items after it are discarded. Consumes textBuffer; its caller releases it.
    */
   private static void buildItemList(int firstIndex, TextBuffer textBuffer, int wrapWidth) {
      // Each segment takes the next placeholder id, so argument count and item index advance
      // together; the text after the last bar always becomes an item, even when it is empty.
      int index = firstIndex;
      itemCount = firstIndex;
      textBuffer.wrapByBars(wrapWidth);

      int start;
      int end;
      for(start = 0; (end = textBuffer.indexOf('|', start)) >= 0; start = end + 1) {
         TextBuffer.addBufferRangeArg(textBuffer, start, end);
         menuItems[index++].set(getCounterStringId(), blankId, 2, 0, 0, blankId);
      }

      TextBuffer.addBufferRangeArg(textBuffer, start, textBuffer.getSize());
      menuItems[index++].set(getCounterStringId(), blankId, 2, 0, 0, blankId);
      itemCount = index;
   }

   /**
    * Closes the menu and empties the list. With an exit pending the player goes to state 20 and
    * the flag is cleared; otherwise both frame timestamps are set to the current time and play
    * resumes in state 4 in trial mode or state 3 otherwise.
    */
   public static void returnToGame() {
      itemCount = 0;
      if(exitPending) {
         Player.setState(20);
         exitPending = false;
      } else {
         App.frameCounter = App.lastFrameTime = App.elapsedMillis();
         if(GameWorld.isTrialMode()) {
            Player.setState(4);
         } else {
            Player.setState(3);
         }
      }

   }

   /**
    * Opens a child menu: the current menu and cursor are pushed unless state is the menu already
    * shown, so goBack can return to them. State 19 is not a list menu: it switches the player to
    * state 26 and opens the save-slot screen.
    */
   public static final void navigateTo(int state) {
      if(state != menuState) {
         pushMenu(menuState, selectedIndex);
      }

      if(state == 19) {
         Player.setState(26);
         App.gameScreen.saveSlots.open();
      } else {
         enterMenu(state);
      }

   }

   /**
    * Handles one input: key is the raw code used for digits, action the mapped input. Actions 1
    * and 2 move or scroll by one, 3 and 4 by a page, 6 runs the selected item, 7 selects, 5 and 15
    * go back with menu-specific exceptions, and 14 is ignored. Menu 19 ignores all of these, and
    * in menu 86 actions 1 and 2 change the quantity instead.
    */
   public static final void handleKey(int key, int action) {
      // Typed digit sequences act as debug codes.
      if(key >= 48 && key <= 57) {
         boolean handled;
         // Digits accumulate in decimal: typing 3, 6, 6, 6 gives 3666. Codes 3666 and 1666 consume
         // the key, while 4332 and 3366 go on to the normal handling below.
         digitCode = digitCode * 10 + (key - 48);
         if(digitCode == 3666) {
            digitCode = 0;
            selectedIndex = 0;
            scrollOffset = 0;
            navigateTo(65);
            handled = true;
         } else if(digitCode == 1666) {
            Player.startLevel(Player.level, true, false);
            handled = true;
         } else {
            if(digitCode == 4332) {
               Game.grantAll();
            } else if(digitCode == 3366) {
               digitCode = 0;
               // Player.setCheats(false) is called for 3366 only in menus with ids 29 and above.
               if(menuState >= 29) {
                  Player.setCheats(false);
               }
            }

            handled = false;
         }

         if(handled) {
            return;
         }
      }

      if(action == 1) {
         if(menuState == 86) {
            // Raising the quantity needs the money for one more unit: with 100 money, unit price
            // 30 and quantity 3, 30 * 4 = 120 is too much and nothing changes. The screen is
            // rebuilt to show the new totals.
            if(Game.inventory[24] >= DigitLockScreen.unitPrice * (DigitLockScreen.quantity + 1)) {
               ++DigitLockScreen.quantity;
               enterMenu(86);
            }
         } else if(menuState != 19) {
            if((menuItems[selectedIndex].flags & 256) != 0) {
               scrollItemText(selectedIndex, -1, visibleRows);
            } else {
               moveSelection(-1);
            }
         }
      } else if(action == 2) {
         if(menuState == 86) {
            if(DigitLockScreen.quantity > 1) {
               --DigitLockScreen.quantity;
               enterMenu(86);
            }
         } else if(menuState != 19) {
            moveDown();
         }
      } else {
         int startIndex;
         if(action == 3) {
            if(menuState != 19) {
               if((menuItems[selectedIndex].flags & 256) != 0) {
                  scrollItemText(selectedIndex, -visibleRows, visibleRows);
               } else {
                  // A page up takes up to visibleRows single steps and stops at the top; a step
                  // that wraps, leaving the selection not below the start, is undone with one step
                  // down.
                  startIndex = selectedIndex;

                  for(int count = 0; count < visibleRows && selectedIndex != 0; ++count) {
                     moveSelection(-1);
                     if(selectedIndex >= startIndex) {
                        moveSelection(1);
                        break;
                     }
                  }
               }
            }
         } else if(action == 4) {
            if(menuState != 19) {
               if((menuItems[selectedIndex].flags & 256) != 0) {
                  scrollItemText(selectedIndex, visibleRows, visibleRows);
               } else {
                  // A page down mirrors page up, undoing a step that wraps to a row above the
                  // start.
                  startIndex = selectedIndex;

                  for(int count = 0; count < visibleRows && selectedIndex != itemCount - 1; ++count) {
                     moveSelection(1);
                     if(selectedIndex < startIndex) {
                        moveSelection(-1);
                        break;
                     }
                  }
               }
            }
         } else if(action == 6) {
            executeAction();
         } else if(action != 14) {
            // Select: in menus 24 and 1 it runs the action directly, and in menu 71 with an exit
            // pending it returns to the game. In list menus an item with flag 32 opens its detail
            // view, and others run their action when it is non-zero.
            if(action == 7) {
               if(menuState != 24 && menuState != 1) {
                  if(menuState == 71 && exitPending) {
                     exitPending = false;
                     returnToGame();
                  } else if(menuState != 19) {
                     if(menuKind != 5 && menuKind != 7 && menuState != 87) {
                        digitCode = 0;
                        if((menuItems[selectedIndex].flags & 32) == 0) {
                           if(menuItems[selectedIndex].action != 0) {
                              executeAction();
                           }
                        } else {
                           openItemDetail();
                        }
                     }
                  }
               } else {
                  executeAction();
               }
            } else if(action == 5) {
               if(menuState != 19) {
                  if(menuState == 83) {
                     DigitLockScreen.close();
                  } else {
                     goBack();
                  }
               }
            } else if(action == 15 && menuState != 25) {
               if(menuState == 3) {
                  navigateTo(13);
               } else if(menuState != 1 && menuState != 26 && menuState != 24 && menuState != 27) {
                  if(menuState != 19) {
                     if(menuState == 83) {
                        DigitLockScreen.close();
                     } else {
                        goBack();
                     }
                  }
               } else {
                  executeAction();
               }
            }
         }
      }

   }

   /**
    * Runs the selected item's action. Items with flag 4 do nothing. Menus 24 and 1 are handled
    * first, and any confirm on a text page (kinds 5 and 7) goes back; otherwise the switch on the
    * item's action runs, with the item's param as target or option.
    */
   private static void executeAction() {
      int index = selectedIndex;
      digitCode = 0;
      cursorDrawn = 0;
      Effects[] items = menuItems;
      if(selectedIndex >= itemCount || (items[selectedIndex].flags & 4) == 0) {
         int itemAction = items[index].action;
         if(menuState == 24) {
            Sound.release();
            Sound.playTrack(10, 1);
            Player.setState(15);
            return;
         }

         if(menuState == 1) {
            if(!Player.gameStarted) {
               Player.startLevel(nextLevel, true, false);
               return;
            }

            // Once a game has started, menu 1 leads to menu 24, and the switch below still runs
            // with the action read from menu 1's item.
            navigateTo(24);
         } else if(menuState != 19 && (menuKind == 5 || menuKind == 7)) {
            if(menuState == 71 && exitPending) {
               returnToGame();
               return;
            }

            goBack();
            return;
         }

         switch(itemAction) {
         case 0:
            break;
         case 1:
            int target;
            // Before opening 73 or 75, the current cursor goes into slot 4, the slot menu 72
            // restores when it is rebuilt.
            if((target = items[selectedIndex].param) == 75 || target == 73) {
               saveCursor(4);
            }

            navigateTo(target);
            break;
         case 2:
            goBack();
            break;
         case 3:
            Player.continueFromSlot(Player.continueSlot());
            break;
         case 4:
            int dialogId;
            // Param 1 saves with dialog 259, any other with 131.
            if(items[selectedIndex].param == 1) {
               dialogId = 259;
            } else {
               dialogId = 131;
            }

            Player.saveFromMenu(dialogId);
            break;
         case 5:
            Player.closeDialog(false);
            break;
         case 6:
            // Param 255 toggles sound, any other param turns it on when non-zero; with sound off,
            // Sound.release is called.
            if(items[selectedIndex].param == 255) {
               Sound.setEnabled(!Sound.isEnabled());
            } else {
               Sound.setEnabled(items[selectedIndex].param != 0);
            }

            Player.soundEnabled = Sound.soundOn();
            if(!Sound.soundOn()) {
               Sound.release();
            }

            // In menu 25 the choice also resumes the game screen in state 2; elsewhere the row's
            // value is updated and a track plays.
            if(menuState == 25) {
               Sound.playTrack(7, 1);
               Player.dirtyFlags |= 1;
               App.gameScreen.resume();
               Player.setState(2);
            } else {
               items[index].valueId = packBool(Sound.soundOn());
               if(menuState == 17) {
                  Sound.playTrack(10, 1);
               } else {
                  Sound.playTrack(14, 0);
               }
            }
            break;
         case 7:
            if(GameWorld.hasAllSaves()) {
               navigateTo(14);
            } else {
               navigateTo(16);
            }
            break;
         case 8:
            App.instance.exit();
            break;
         case 9:
            int nextState;
            // Entering state 15 while Player.level is not 0 also starts track 10.
            if((nextState = items[index].param) == 15 && Player.level != 0) {
               Sound.playTrack(10, 1);
            }

            Player.setState(nextState);
            break;
         case 10:
            // The param becomes the save version, the difficulty is applied and a new game starts.
            GameWorld.saveVersion = (byte)items[index].param;
            Player.applyDifficulty();
            restartGame(true);
            break;
         case 11:
            returnToGame();
            break;
         case 12:
            Player.continueFromSlot(2);
            // Outside menu 51 string 193 is shown after continuing from slot 2.
            if(menuState != 51) {
               HudOverlay.showTextWithKind((short)3, (short)193);
            }
            break;
         case 13:
            Player.saveFromMenu(67);
            break;
         case 14:
            break;
         case 15:
            Sound.setVibration(!Sound.vibrationOn());
            if(Sound.vibrationOn()) {
               Player.playEffect(0, 0, 500);
            }

            items[index].valueId = packBool(Sound.vibrationOn());
            break;
         case 16:
            openItemDetail();
            break;
         case 17:
            GameWorld.runScore = 0;
            Player.startLevel(1 + items[selectedIndex].param, false, false);
            break;
         case 18:
            saveCursor(1);
            // Rows 0 and 1 of the weapon menu come from the table; only later rows set their
            // weapon index as the phase, after which play resumes.
            if(index > 1) {
               Game.setPhase((short)items[selectedIndex].param);
               returnToGame();
            }
            break;
         case 19:
            TextBuffer.setLocale(items[index].param);
            // the language chosen on the first run is kept for the next start
            GameWorld.saveConfig();
            goBack();
            break;
         case 20:
         case 21: {
            // A pending event after the use returns straight to the game. Otherwise, while the
            // player is still in state 1, a failed use opens a follow-up menu by slot group (22
            // gives 82, 16-17 give 79, 11-12 give 80, others 81), and a successful one goes back.
            boolean used = Game.useItem((short)selectedValue);
            if(GameWorld.pendingEvent != 0) {
               returnToGame();
               break;
            }

            GameWorld.setActive(true);
            GameWorld.selectItem(-1);
            if(Player.state == 1) {
               if(!used) {
                  if(selectedValue == 22) {
                     navigateTo(82);
                  } else if(selectedValue >= 16 && selectedValue < 18) {
                     navigateTo(79);
                  } else if(selectedValue >= 11 && selectedValue < 13) {
                     navigateTo(80);
                  } else {
                     navigateTo(81);
                  }
               } else {
                  goBack();
               }
            }
            break;
         }
         case 22:
            restartGame(false);
            break;
         case 23:
            Player.closeDialog(false);
            break;
         case 24:
            if(menuState == 75) {
               saveCursor(2);
            } else if(menuState == 72) {
               saveCursor(4);
            }

            // The chosen slot is remembered in selectedValue for menu 77, and the list's cursor is
            // saved so it can be restored when the list is rebuilt.
            selectedValue = items[selectedIndex].param;
            navigateTo(77);
            break;
         case 25:
            Player.saveFromMenu(7);
            break;
         case 26:
            // One extra stack entry is dropped before going back, so the menu returns two levels.
            popMenu(poppedSelection);
            goBack();
            break;
         case 27:
            // Loads the minigame images; param 2, 0 or 4 then releases sound and starts one of
            // three screens, and any other param only loads the images.
            Player.loadMinigameImages();
            if(items[index].param == 2) {
               Sound.release();
               Entity.startRandomPuzzle();
            } else if(items[index].param == 0) {
               Sound.release();
               CodeBreaker.startDemo();
            } else if(items[index].param == 4) {
               Sound.release();
               DigitLockScreen.reset();
            }
            break;
         case 28:
            selectedValue = items[selectedIndex].param;
            // From detail menu 88 the purchase screen replaces it without a push; from a list it
            // is pushed. The quantity always starts at 1.
            if(menuState == 88) {
               DigitLockScreen.quantity = 1;
               enterMenu(86);
            } else {
               DigitLockScreen.quantity = 1;
               navigateTo(86);
            }
            break;
         case 29:
            // A purchase that fails rebuilds the screen as menu 87 in place.
            if(DigitLockScreen.buy(selectedValue)) {
               goBack();
            } else {
               enterMenu(87);
            }
            break;
         case 30:
            // unitPrice was set to the bulk price by menu 86. Example: quantity 3 at 40 needs 120;
            // with enough money, 40 is taken three times and a stat flag is recorded for each
            // unit.
            if(Game.inventory[24] < DigitLockScreen.unitPrice * DigitLockScreen.quantity) {
               enterMenu(87);
            } else {
               for(int count = 0; count < DigitLockScreen.quantity; ++count) {
                  Game.inventory[24] -= DigitLockScreen.bulkPrice();
                  Game.tryStatFlag(0, 16, 1, false);
               }

               goBack();
            }
            break;
         case 33:
            Game.updateMoves(false);
            returnToGame();
            break;
         case 102:
            Game.grantAll();
            break;
         case 103:
            GameWorld.revealMap(0, 0, 32, 32);
            break;
         case 104:
            Game.noNegativeChange = !Game.noNegativeChange;
            enterMenu(65);
            break;
         case 105:
            GameWorld.showDebug = !GameWorld.showDebug;
            enterMenu(65);
            break;
         case 106:
            Game.fullMap = !Game.fullMap;
            GameWorld.refresh();
            enterMenu(65);
            break;
         case 107:
            Game.infiniteAmmo = !Game.infiniteAmmo;
            enterMenu(65);
            break;
         case 108:
            Player.showDebugInfo = !Player.showDebugInfo;
            enterMenu(65);
            break;
         case 109:
            int detail;
            // The detail level cycles from 2 to 15 and then wraps back to 2.
            if((detail = Player.detailLevel + 1) > 15) {
               detail = 2;
            }

            Player.setDetailLevel(detail);
            GameWorld.refresh();
            enterMenu(65);
            break;
         case 110:
            Player.showCollision = !Player.showCollision;
            enterMenu(65);
            break;
         case 111:
            MapRenderer.drawBackground = !MapRenderer.drawBackground;
            enterMenu(65);
            break;
         case 112:
            MapRenderer.drawTiles = !MapRenderer.drawTiles;
            enterMenu(65);
            break;
         case 114:
            MapRenderer.drawObjects = !MapRenderer.drawObjects;
            enterMenu(65);
            break;
         case 115:
            MapRenderer.drawSprites = !MapRenderer.drawSprites;
            enterMenu(65);
            break;
         case 116:
            MapRenderer.drawEffects = !MapRenderer.drawEffects;
            enterMenu(65);
            break;
         case 117:
            Player.showTriggers = !Player.showTriggers;
            enterMenu(65);
            break;
         case 118:
            MapRenderer.drawOverlay = !MapRenderer.drawOverlay;
            enterMenu(65);
            break;
         case 119:
            MapRenderer.drawShadows = !MapRenderer.drawShadows;
            enterMenu(65);
            break;
         case 120:
            enterMenu(65);
            break;
         case 121:
            // The layer mask shifts right on each press and restarts at 63 after 0: 63, 31, 15, 7,
            // 3, 1, 0, 63.
            if(MapRenderer.layerMask == 0) {
               MapRenderer.layerMask = 63;
            } else {
               MapRenderer.layerMask >>= 1;
            }

            enterMenu(65);
            break;
         case 122:
            Game.completeLevel(Player.level);
            break;
         case 123:
            Animation.slowMotion = !Animation.slowMotion;
            enterMenu(65);
            break;
         case 124:
            HudOverlay.showTextFull((short)3, (short)336, (byte)-1);
            returnToGame();
            break;
         case 125:
            // Debug actions that deliberately hang or crash the program.
            switch(items[selectedIndex].param + 326) {
            // Param 0: an endless sleep loop; counter is reset to 0 before it can turn negative,
            // so the loop condition always holds.
            case 326:
               int counter = 0;

               while(counter >= 0) {
                  if(++counter < 0) {
                     counter = 0;
                  }

                  try {
                     Thread.sleep(5000L);
                  } catch (Exception e) {
                  }
               }
               break;
            case 327:
               int[] holder = new int[1];
               // Param 1: countUp does not return.
               App.frameCounter += countUp(holder);
               break;
            case 328:
               // Param 2: runs run() on a new thread and waits for it to end.
               Thread thread;
               (thread = new Thread(new MenuController())).start();
               try {
                  Thread.sleep(5000L);
                  thread.join();
               } catch (Exception e) {
               }
               break;
            default:
            }
            break;
         case 126:
            GameWorld.showGrid = !GameWorld.showGrid;
            enterMenu(65);
            break;
         case 127:
            Player.showPaths = !Player.showPaths;
            enterMenu(65);
            break;
         default:
            App.showError(new Exception("Unhandled Menu Action"), items[selectedIndex].action);
            break;
         }

      }
   }

   /**
    * Gives the thread started by debug action 125 an object to run.
    */
   public MenuController() {
   }

   /**
    * Each pass raises holder[0] to 1 and sets it back to 0, so the value never becomes zero or
    * less and the loop never exits.
    */
   private static int countUp(int[] holder) {
      while(true) {
         holder[0]++;
         if(holder[0] <= 0) {
            return holder[0];
         }

         holder[0] = 0;
      }
   }

   /**
    * Indexing a 4-element array at 8 throws ArrayIndexOutOfBoundsException on the first pass,
    * which ends the thread running this method.
    */
   public final void run() {
      int result = 0;

      while(result == 0) {
         result = (new int[4])[8] / 4;

         try {
            Thread.sleep(5000L);
         } catch (Exception e) {
         }
      }

   }

   /**
    * Frees menu images, other images and sound before either starting a new game, which deletes
    * all saves, clears progress and counters and switches the player to state 22, or continuing
    * from the player's continue slot.
    */
   private static final void restartGame(boolean newGame) {
      App.freeMemory();
      currentImage = null;
      logoImage = null;
      App.releaseImages();
      Sound.release();
      System.gc();
      if(newGame) {
         Player.setMessage((short)-1, (short)-1);
         GameWorld.deleteAllSaves(true);
         GameWorld.elapsedTotal = 0;
         // A fresh 128-entry status array replaces the old one.
         GameWorld.statusValues = new short[128];
         GameWorld.worldMode = 0;
         Player.levelProgress = 0;
         Player.level = 0;
         Player.levelStage = 0;
         Game.reset();
         Game.recentKills = 0;
         Game.totalDeaths = 0;
         Game.totalSaves = 0;
         Game.actionCount = 0;
         Game.itemsUsed = 0;
         Game.shotsFired = 0;
         Game.bonusCount = 0;
         Player.resetLevel();
         Player.setState(22);
      } else {
         Player.continueFromSlot(Player.continueSlot());
      }

   }

   /**
    * Formats string textId of bank 3 and lays it out with addTextLines; the second action row gets
    * action 2, which goes back.
    */
   private static final void addTextItem(short textId, int selectFirst, int okAction, int okParam) {
      TextBuffer textBuffer = TextBuffer.acquire();
      TextBuffer.formatString((short)3, textId, textBuffer);
      addTextLines(textBuffer, selectFirst, okAction, okParam, 2, 0);
      textBuffer.release();
   }

   /**
    * Like addTextItem but with a chosen action for the second row; the cursor always starts on the
    * first action row, since 1 is passed as selectFirst.
    */
   private static final void addTextItemRows(short textId, int selectFirst, int okAction, int okParam, int cancelAction) {
      TextBuffer textBuffer = TextBuffer.acquire();
      TextBuffer.formatString((short)3, textId, textBuffer);
      addTextLines(textBuffer, 1, okAction, okParam, cancelAction, 0);
      textBuffer.release();
   }

   /**
    * Turns the text into centred unselectable rows (flag 9), one per newline-separated line, then
    * a blank row and two centred rows with strings 195 and 196: the first runs okAction with
    * okParam, the second cancelAction with param 0. selectFirst 1 puts the cursor on the first of
    * them, any other value on the second. The last parameter is not read.
    */
   private static final void addTextLines(TextBuffer textBuffer, int selectFirst, int okAction, int okParam, int cancelAction, int unused) {
      TextBuffer.resetArgs();
      if(textBuffer.indexOf('\n', 0) >= 0) {
         int start;
         int end;
         for(start = 0; (end = textBuffer.indexOf('\n', start)) >= 0; start = end + 1) {
            TextBuffer.addBufferRangeArg(textBuffer, start, end);
            addPlainItem(getCounterStringId(), blankId, 9);
         }

         TextBuffer.addBufferRangeArg(textBuffer, start, textBuffer.getSize());
         addPlainItem(getCounterStringId(), blankId, 9);
      } else {
         TextBuffer.addBufferArg(textBuffer);
         addPlainItem(getCounterStringId(), blankId, 9);
      }

      addPlainItem(blankId, blankId, 9);
      addItem(TextBuffer.packId((short)3, (short)195), blankId, 8, okAction, okParam, blankId);
      addItem(TextBuffer.packId((short)3, (short)196), blankId, 8, cancelAction, 0, blankId);
      if(selectFirst == 1) {
         selectedIndex = itemCount - 2;
      } else {
         selectedIndex = itemCount - 1;
      }

   }

   /**
    * Builds a text page from string textId of bank 2: the bank is loaded for the lookup and freed
    * again, the text is wrapped at the in-game width for menus 29 and above or the menu width
    * below, and addPipeItems adds each line. Cursor and scroll start at the top.
    */
   private static void addStringItems(short textId) {
      scrollOffset = 0;
      selectedIndex = 0;
      TextBuffer textBuffer = TextBuffer.acquire();
      TextBuffer.reloadString(2);
      TextBuffer.formatString((short)2, textId, textBuffer);
      TextBuffer.freeStringSlot(2);
      textBuffer.wrapByBars(menuState >= 29 ? Player.gameTextWidth : Player.menuTextWidth);
      addPipeItems(textBuffer, 0);
      textBuffer.release();
   }

   // Each '|'-separated segment becomes an item; a leading '#' marks a centered header.
   private static final void addPipeItems(TextBuffer textBuffer, int extraFlags) {
      // Header rows get flags 0x4a (2, 8 and 64: dashes kept, centred, padded) and other rows flag
      // 2, with extraFlags added to both. An empty segment between two bars still adds a row, but
      // a trailing segment is added only when non-empty, so text ending in a bar gets no empty
      // last row.
      int start;
      int end;
      for(start = 0; (end = textBuffer.indexOf('|', start)) >= 0; start = end + 1) {
         if(end > start && textBuffer.charAt(start) == '#') {
            TextBuffer.addBufferRangeArg(textBuffer, start + 1, end);
            addPlainItem(getCounterStringId(), blankId, 0x4a | extraFlags);
         } else {
            TextBuffer.addBufferRangeArg(textBuffer, start, end);
            addPlainItem(getCounterStringId(), blankId, 2 | extraFlags);
         }
      }

      int size = textBuffer.getSize();
      if(start < size) {
         if(textBuffer.charAt(start) == '#') {
            TextBuffer.addBufferRangeArg(textBuffer, start + 1, size);
            addPlainItem(getCounterStringId(), blankId, 0x4a | extraFlags);
         } else {
            TextBuffer.addBufferRangeArg(textBuffer, start, textBuffer.getSize());
            addPlainItem(getCounterStringId(), blankId, 2 | extraFlags);
         }
      }

   }

   /**
    * Writes first/second into the cleared buffer, such as 3/10, appending a '-' character before
    * each negative value.
    */
   private static void writeSlashPair(int first, int second, TextBuffer textBuffer) {
      textBuffer.setSize(0);
      if(first < 0) {
         textBuffer.appendChar('-');
      }

      textBuffer.appendInt(first);
      textBuffer.appendString("/");
      if(second < 0) {
         textBuffer.appendChar('-');
      }

      textBuffer.appendInt(second);
   }

   /**
    * Writes value followed by the bonus in brackets when the bonus is non-zero: value 10 with
    * bonus 3 gives 10(+3).
    */
   private static void writeSignedBonus(int value, int bonus, TextBuffer textBuffer) {
      textBuffer.setSize(0);
      textBuffer.appendInt(value);
      if(bonus != 0) {
         textBuffer.appendString(bonus > 0 ? "(+" : "(-");
         textBuffer.appendInt(bonus);
         textBuffer.appendChar(')');
      }

   }

   /**
    * Pushes statistics as formatting arguments in a fixed order that the placeholders from 235 in
    * menus 1, 31 and 32 depend on: the player block (two supply pairs, progress, money, turn, five
    * base stats with bonus), then the level block, then the totals. Changing the order or count
    * shifts every later placeholder.
    */
   private static final void buildStatsPanel(boolean levelStats, boolean playerStats, boolean totalStats) {
      TextBuffer.resetArgs();
      TextBuffer textBuffer = TextBuffer.acquire();
      if(playerStats) {
         writeSlashPair(Game.supply.get(0), Game.supply.get(1), textBuffer);
         TextBuffer.addBufferArg(textBuffer);
         writeSlashPair(Game.supply.get(2), 200, textBuffer);
         TextBuffer.addBufferArg(textBuffer);
         TextBuffer.addIntArg(Game.progress);
         TextBuffer.addIntArg(Game.inventory[24]);
         TextBuffer.addIntArg(Game.turnNumber);
         // Each bonus is the current supply value minus the base value, shown after the base.
         int bonus = Game.supply.get(3) - Game.baseStats.get(3);
         writeSignedBonus(Game.baseStats.get(3), bonus, textBuffer);
         TextBuffer.addBufferArg(textBuffer);
         bonus = Game.supply.get(4) - Game.baseStats.get(4);
         writeSignedBonus(Game.baseStats.get(4), bonus, textBuffer);
         TextBuffer.addBufferArg(textBuffer);
         bonus = Game.supply.get(5) - Game.baseStats.get(5);
         writeSignedBonus(Game.baseStats.get(5), bonus, textBuffer);
         TextBuffer.addBufferArg(textBuffer);
         bonus = Game.supply.get(6) - Game.baseStats.get(6);
         writeSignedBonus(Game.baseStats.get(6), bonus, textBuffer);
         TextBuffer.addBufferArg(textBuffer);
         bonus = Game.supply.get(7) - Game.baseStats.get(7);
         writeSignedBonus(Game.baseStats.get(7), bonus, textBuffer);
         TextBuffer.addBufferArg(textBuffer);
      }

      if(levelStats) {
         // The level title is formatted into the argument list only when the level block is
         // requested alone.
         if(levelStats && !playerStats && !totalStats) {
            TextBuffer.formatIntoArg((short)3, (short)(MapRenderer.levelTitle & 1023));
         }

         // Level time is the stored total plus the time since lastElapsed.
         Game.writeTime(GameWorld.elapsedTotal + (App.elapsedTime - GameWorld.lastElapsed), textBuffer);
         TextBuffer.addBufferArg(textBuffer);
         Game.countTiles();
         writeSlashPair(GameWorld.secretsFound, GameWorld.secretsTotal, textBuffer);
         TextBuffer.addBufferArg(textBuffer);
         writeSlashPair(Game.killCounts[0], Game.killCounts[1], textBuffer);
         TextBuffer.addBufferArg(textBuffer);
         TextBuffer.addIntArg(Game.counters[5]);
         TextBuffer rankBuffer = TextBuffer.acquireLast();
         TextBuffer.formatString((short)3, Game.rankName(Game.ratingCalc(false)), rankBuffer);
         TextBuffer.addBufferArg(rankBuffer);
         rankBuffer.release();
      }

      if(totalStats) {
         textBuffer.setSize(0);
         // Total play time is Game.playTime plus the time since Game.lastSaveTime.
         Game.writeTime(Game.playTime + (App.elapsedTime - Game.lastSaveTime), textBuffer);
         TextBuffer.addBufferArg(textBuffer);
         TextBuffer.addIntArg(Game.totalDeaths);
         TextBuffer.addIntArg(Game.recentKills);
         TextBuffer.addIntArg(Game.counters[6]);
         TextBuffer.addIntArg(Game.counters[7]);
         TextBuffer.addIntArg(Game.counters[1]);
         TextBuffer.addIntArg(Game.counters[2]);
      }

      textBuffer.release();
   }

   /**
    * Stores the cursor and scroll offset in slot 0 to 4 of savedPositions.
    */
   private static final void saveCursor(int slot) {
      savedPositions[slot << 1] = selectedIndex;
      savedPositions[(slot << 1) + 1] = scrollOffset;
   }

   /**
    * Restores the cursor and scroll offset from a slot; enterMenu's fix-up corrects a selection
    * beyond the rebuilt list.
    */
   private static final void restoreCursor(int slot) {
      selectedIndex = savedPositions[slot << 1];
      scrollOffset = savedPositions[(slot << 1) + 1];
   }

   /**
    * Fills nameBuffer and tempBuffer with the name and description of the effect behind the
    * selected item and opens detail menu 71, or 88 from shop list 84. Menus 75 and 47 look up type
    * 0 (75 also saves its cursor), 72 type 0 or the ammo entry, 73 type 1. Other menus find no
    * effect and release both buffers without navigating.
    */
   private static void openItemDetail() {
      Effects item = menuItems[selectedIndex];
      tempBuffer = TextBuffer.acquire();
      nameBuffer = TextBuffer.acquire();
      detailEffect = null;
      switch(menuState) {
      case 75:
         saveCursor(2);
      case 47:
         detailEffect = Effect.findByKind(6, 0, item.param);
         break;
      case 72:
         saveCursor(4);
         // Param 22 from menu 72 is the ammo entry 3, which is looked up as type 2.
         if(item.param == 22) {
            detailEffect = Effect.findByKind(6, 2, 3);
         } else {
            detailEffect = Effect.findByKind(6, 0, item.param);
         }
         break;
      case 73:
         saveCursor(1);
         detailEffect = Effect.findByKind(6, 1, item.param);
         break;
      case 84:
         selectedValue = item.param;
         detailEffect = Effect.findByKind(6, 0, item.param);
         TextBuffer.formatString((short)1, detailEffect.nameId, nameBuffer);
         TextBuffer.formatString((short)1, detailEffect.descId, tempBuffer);
         // Menu 84 goes straight to 88 and keeps the slot in selectedValue for the purchase.
         navigateTo(88);
         return;
      default:
         break;
      }

      if(detailEffect == null) {
         tempBuffer.release();
         nameBuffer.release();
         return;
      }

      TextBuffer.formatString((short)1, detailEffect.nameId, nameBuffer);
      TextBuffer.formatString((short)1, detailEffect.descId, tempBuffer);
      navigateTo(71);
   }

   /**
    * Fills the next pool record and advances itemCount; error code 100 is reported when the pool
    * of 50 is already full.
    */
   private static final void addItem(int labelId, int valueId, int flags, int action, int param, int helpId) {
      if(itemCount == 50) {
         App.showErrorCode(100);
      }

      menuItems[itemCount++].set(labelId, valueId, flags, action, param, helpId);
   }

   private static final void addPlainItem(int labelId, int valueId, int flags) {
      addItem(labelId, valueId, flags, 0, 0, blankId);
   }

   // menuData rows: kind (bits 24-31), end of code range (8-23), menu id (0-7); menuCodes holds two ints per item.
   private static final void addItemsFromTable(int menuId, int firstItem, int count) {
      // Appends count table items of menuId starting at firstItem, or all remaining ones when
      // count is -1, and sets menuKind from the row's top byte. Menu 19 has no table rows, and an
      // id with no row reports error 29.
      if(menuId == 19) {
         return;
      }

      int length = menuData.length;

      for(int row = 0; row < length; ++row) {
         if((menuData[row] & 255) == menuId) {
            int entry;
            menuKind = (entry = menuData[row]) >> 24;
            int rangeStart = 0;
            if(row != 0) {
               // Rows store cumulative end offsets, so a row's pairs start where the previous
               // row's end. Example: previous end 40 and own end 52 give (52 - 40) / 2 = 6 items;
               // with firstItem 3 and count -1, 3 items are read from code index 46.
               rangeStart = (menuData[row - 1] & 16776960) >> 8;
            }

            if(count == -1) {
               count = (((entry & 16776960) >> 8) - rangeStart) / 2 - firstItem;
            }

            int codeIndex = rangeStart + (firstItem << 1);

            for(int added = 0; added < count; ++added) {
               int code = menuCodes[codeIndex];
               int extra = menuCodes[codeIndex + 1];
               // The first int of a pair holds the label string in its high 16 bits and the flags
               // in its low 16; the second holds the help string in bits 16-31, the action in bits
               // 8-15 and the param in bits 0-7, so table params range from 0 to 255.
               addItem(TextBuffer.packId((short)3, (short)(code >> 16)), blankId, (short)code, extra >> 8 & 255, extra & 255, TextBuffer.packId((short)3, (short)(extra >> 16)));
               codeIndex += 2;
            }

            return;
         }
      }

      App.showErrorCode(29);
   }

   /**
    * Strings 142 and 143 of bank 3 stand for true and false.
    */
   private static final int packBool(boolean value) {
      return TextBuffer.packId((short)3, value ? (short)142 : (short)143);
   }

   public static int getMenuDepth() {
      return menuDepth;
   }

   /**
    * Empties the back stack without changing the menu shown.
    */
   public static void clearMenuStack() {
      menuDepth = 0;
   }

   /**
    * Records a menu and its selection for goBack; pushing a tenth entry reports an error through
    * App.showError.
    */
   public static void pushMenu(int menuId, int selection) {
      if(menuDepth + 1 >= 10) {
         App.showError(new Exception("Menu stack is full."), 0);
      }

      menuStackSelections[menuDepth] = (byte)selection;
      menuStackIds[menuDepth++] = menuId;
   }

   /**
    * Returns the top menu id and writes its selection to selectionOut[0]; popping an empty stack
    * reports an error.
    */
   private static int popMenu(int[] selectionOut) {
      if(menuDepth - 1 < 0) {
         App.showError(new Exception("Menu stack is empty"), 0);
      }

      selectionOut[0] = menuStackSelections[menuDepth - 1];
      return menuStackIds[--menuDepth];
   }

   /**
    * Id of the menu under the current one, or -1 with an empty stack; enterMenu uses it to adapt
    * menus 23, 36, 65, 66 and 77 to where they were opened from.
    */
   public static int peekMenu() {
      return menuDepth - 1 < 0 ? -1 : menuStackIds[menuDepth - 1];
   }

   // Id of the placeholder string that shows the most recently added argument.
   private static int getCounterStringId() {
      // Returns 0 when no argument has been added; with 3 arguments it returns the packed id of
      // string 237.
      int id = 0;
      if(TextBuffer.argCount > 0) {
         id = TextBuffer.packId((short)3, (short)(235 + (TextBuffer.argCount - 1)));
      }

      return id;
   }
}
