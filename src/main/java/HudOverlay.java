/*
 * Keeps and paints the game's heads-up display: a queue of up to five text messages on the top
 * bar, a target health bar, the bottom status strip, a timed tooltip, hint edge panels and two
 * timed overlay lines. All state is static and shared with Player, Game and App, which set most of
 * what is drawn here. init must run before any message is queued, since it allocates the queue's
 * buffers, and bindImages points the named images at those loaded by index. draw paints only the
 * parts whose bits are set in pendingFlags and clears each bit as it paints, so callers request a
 * repaint by setting a bit. Message timing is measured against App.frameCounter, the overlay lines
 * against App.elapsedTime.
 */
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the class holds one HUD for the whole program.
 */
final class HudOverlay {
    public static Image altPanelImage;
    /**
     * barPrevious, barCurrent and barChangeTime drive the health bar animation in draw: when the
     * target's value changes, the bar slides from barPrevious to barCurrent, starting at
     * barChangeTime.
     */
    private static int barPrevious;
    private static int barCurrent;
    private static int barChangeTime;
    /**
     * The target whose health bar was last drawn; a change of target resets the animation and asks
     * Player for a full redraw.
     */
    public static Hud focusItem;
    public static Image portraitImage;
    /**
     * Scratch ARGB array for drawMirroredImage; it must hold at least width × height of
     * sourceImage before that call.
     */
    public static int[] pixelBuffer = null;
    public static Image statusIcons;
    public static Image headerImage;
    /**
     * How long, in App.frameCounter units, the front message stays; set by updateDuration and
     * doubled for a first message pushed with flag 0x1.
     */
    private static int displayDuration;
    public static Image hintIcon;
    public static int stateId = 1;
    public static Image panelImage;
    public static Image backgroundImage;
    public static Image buttonImage;
    /**
     * When set, the secondary overlay line is drawn left-aligned after a slider icon, and both
     * overlay lines wrap five units narrower.
     */
    public static boolean compactMode = false;
    public static int frameCounter;
    public static Image frameImage;
    public static Image sliderImage;
    public static Image highlightImage;
    public static Image iconStrip;
    /**
     * Flags of each queued message, parallel to messageQueue: 0x1 emptied the queue on push, 0x2
     * marks a wrapped multi-line message, 0x4 draws it in a colored box.
     */
    static int[] entryFlags = new int[5];
    /**
     * App.frameCounter when the current front message began showing.
     */
    static int shownAt;
    /**
     * Repaint request bits read by draw: 0x1 view frame, fog and hint, 0x2 top bar, 0x4 bottom
     * status strip, 0x8 tooltip, 0x10 overlay text lines, 0x20 the header strip alone.
     */
    public static int pendingFlags = 0;
    /**
     * Five fixed buffers filled by copying; index 0 is the message on screen and queueLength
     * counts the filled slots.
     */
    private static TextBuffer[] messageQueue = new TextBuffer[5];
    public static int queueLength;
    /**
     * primaryId and secondaryId hold text ids for the two overlay lines, -1 for none; each
     * matching Time field is the App.elapsedTime up to which its line shows.
     */
    public static int primaryId = -1;
    public static int primaryTime = 0;
    /**
     * Acquired on first use and released when the tooltip expires, so null means no tooltip.
     */
    private static TextBuffer tooltipText = null;
    private static int tooltipExpiry = 0;
    private static int tooltipColor = 0;
    public static int secondaryId = -1;
    public static int secondaryTime = 0;
    /**
     * draw shows the hint icon and edge panels until App.frameCounter reaches hintEndTime;
     * hintKind picks where the icon goes and which edges light.
     */
    public static int hintState;
    public static int hintKind;
    public static int hintEndTime;
    public static Image sourceImage;
    public static Image barImage;
    /**
     * Holds the start time while draw runs and the time draw took once it returns.
     */
    public static int frameStartMs;
    // HUD images that App loads by resource index (19 to 21: variantImage, one per scenario).
    public static Image image4;
    public static Image image6;
    public static Image image7;
    public static Image image14;
    public static Image image17;
    public static Image image18;
    public static Image image23;
    public static Image image24;
    public static Image image32;
    public static Image variantImage;
    /** The menu arrow that MenuController draws beside a selectable row. */
    public static Image arrowImage;
    // Hint and progress bar state: written by startHint, clearHint and the progress bar calls.
    private static int hintValue;
    private static int hintStart;
    private static int hintOffset;
    private static int progressMax;
    private static int progressValue;
    private static int progressStart;
    private static boolean progressActive;
    // Written by Game and GameWorld; nothing reads them.
    public static int lastValue;
    public static int damageFlash;
    public static int hitsReset;
    public static int classLoaded = 1;
    
    /**
     * Points the HUD's named images at those App.loadAllImages loaded by resource index (nothing
     * else assigns them). The files do not tell which index holds which picture; the pairing is
     * a guess, and every placeholder is large enough for each region drawn from it.
     */
    static final void bindImages() {
        HudOverlay.headerImage = HudOverlay.image4;
        HudOverlay.sliderImage = HudOverlay.image6;
        HudOverlay.statusIcons = HudOverlay.image7;
        // the timed effects' icons (Game.drawPanel, Painter.drawIcon): 12-pixel rows like image 7's
        Player.iconImage = HudOverlay.image7;
        HudOverlay.buttonImage = HudOverlay.image14;
        HudOverlay.iconStrip = HudOverlay.image17;
        HudOverlay.portraitImage = HudOverlay.image18;
        HudOverlay.hintIcon = HudOverlay.image23;
        // One image backs both panels, so the choice on Player.altHud in draw's hint edges picks
        // the same picture either way.
        HudOverlay.panelImage = HudOverlay.altPanelImage = HudOverlay.image24;
        HudOverlay.frameImage = HudOverlay.barImage = HudOverlay.image32;
        // Image 32 backs four fields at once: frame, top bar, background and highlight.
        HudOverlay.backgroundImage = HudOverlay.highlightImage = HudOverlay.image32;
    }

    /**
     * Allocates the five message buffers, each created with capacity 128, and empties the queue;
     * pushBuffer, obtainBufferWithFlags and dropOldest dereference these slots, so this must run
     * first. It always returns true.
     */
    public static final boolean init() {
        int i = 0;
        while (i < HudOverlay.messageQueue.length) {
            HudOverlay.messageQueue[i] = new TextBuffer(128);
            ++i;
        }
        HudOverlay.queueLength = 0;
        return true;
    }
    
    // Removes the oldest queued message and shifts the rest forward.
    private static final void dropOldest() {
        // A wrapped (0x2) message leaving the front asks Player for a full redraw.
        if ((HudOverlay.entryFlags[0] & 0x2) != 0x0) {
            Player.redraw();
        }
        // Messages are copied down into the fixed buffers, not swapped, so every slot keeps its
        // own TextBuffer; callers must assume queueLength is at least 1.
        for (int i = 0; i < HudOverlay.queueLength - 1; ++i) {
            HudOverlay.messageQueue[i].setSize(0);
            HudOverlay.messageQueue[i].appendBuffer(HudOverlay.messageQueue[i + 1]);
            HudOverlay.entryFlags[i] = HudOverlay.entryFlags[i + 1];
        }
        --HudOverlay.queueLength;
        // The freed last slot is cleared so no stale text or flags remain beyond queueLength.
        HudOverlay.messageQueue[HudOverlay.queueLength].setSize(0);
        HudOverlay.entryFlags[HudOverlay.queueLength] = 0;
        // The next message becomes the front one and gets a fresh start time and duration; an
        // emptied queue keeps the old values, which no code here reads while queueLength is 0.
        if (HudOverlay.queueLength > 0) {
            updateDuration();
        }
    }
    
    // Display time of the front message depends on its length.
    private static final void updateDuration() {
        // Restarts the clock for the front message. Messages up to Player.maxVisibleChars show for
        // 700; longer ones for 50 per character, so 40 characters give 2000, cut to 1500 when the
        // message is wrapped (flag 0x2).
        HudOverlay.shownAt = App.frameCounter;
        final int length = HudOverlay.messageQueue[0].getSize();
        if (length <= Player.maxVisibleChars) {
            HudOverlay.displayDuration = 700;
            return;
        }
        HudOverlay.displayDuration = length * 50;
        if ((HudOverlay.entryFlags[0] & 0x2) != 0x0 && HudOverlay.displayDuration > 1500) {
            HudOverlay.displayDuration = 1500;
        }
    }
    
    /**
     * showText, showTextWithKind and showTextFlags all go through showTextFull, with table 0 and
     * flags 0 unless given.
     */
    public static final void showText(final short textId) {
        showTextFull((short)0, textId, 0);
    }
    
    public static final void showTextWithKind(final short table, final short textId) {
        showTextFull(table, textId, 0);
    }
    
    public static final void showTextFlags(final short textId, final int flags) {
        showTextFull((short)0, textId, flags);
    }
    
    /**
     * Formats the string into a pooled buffer, copies it into the queue through pushBuffer, then
     * gives the pooled buffer back, so the queue never keeps the caller's buffer.
     */
    public static final void showTextFull(final short table, final short textId, final int flags) {
        final TextBuffer text = TextBuffer.acquire();
        TextBuffer.formatString(table, textId, text);
        pushBuffer(text, flags);
        text.release();
    }
    
    /**
     * Copies text into the next queue slot. Flag 0x1 empties the queue first so the new message
     * shows at once; a message equal to the last queued one is ignored, so repeated identical
     * messages are queued once. Null text is ignored.
     */
    public static final void pushBuffer(final TextBuffer text, final int flags) {
        if (text == null) {
            return;
        }
        if ((flags & 0x1) != 0x0) {
            HudOverlay.queueLength = 0;
        }
        if (HudOverlay.queueLength > 0) {
            final TextBuffer last = HudOverlay.messageQueue[HudOverlay.queueLength - 1];
            if (text.equals(last)) {
                return;
            }
        }
        // The queue holds at most five messages, the length of messageQueue and entryFlags; when
        // full, the oldest is dropped to make room.
        if (HudOverlay.queueLength == 5) {
            dropOldest();
        }
        // The slot's own buffer is reused: emptied, then filled with a copy of text.
        HudOverlay.messageQueue[HudOverlay.queueLength].setSize(0);
        HudOverlay.messageQueue[HudOverlay.queueLength].appendBuffer(text);
        if ((flags & 0x2) != 0x0) {
            // Wrapped messages are laid out for (viewWidth - 7) / 7 characters per line, so a
            // 240-pixel view gives 33.
            HudOverlay.messageQueue[HudOverlay.queueLength].wrapByBars((Player.viewRect[2] - 7) / 7);
        }
        else {
            HudOverlay.messageQueue[HudOverlay.queueLength].removeDashes();
        }
        HudOverlay.entryFlags[HudOverlay.queueLength] = flags;
        // Only a message that lands at the front starts the clock; later ones get their timing
        // from dropOldest. A front message that emptied the queue shows twice as long, so 700
        // becomes 1400.
        if (++HudOverlay.queueLength == 1) {
            updateDuration();
            if ((flags & 0x1) != 0x0) {
                HudOverlay.displayDuration <<= 1;
            }
        }
    }
    
    public static final TextBuffer obtainBuffer() {
        return obtainBufferWithFlags(0);
    }
    
    /**
     * Hands out the next queue slot, emptied and flagged, for the caller to fill in place; it
     * counts only once commitBuffer runs. Unlike pushBuffer there is no duplicate check and no
     * wrapping, and a full queue drops its oldest message before the caller writes.
     */
    public static final TextBuffer obtainBufferWithFlags(final int flags) {
        if ((flags & 0x1) != 0x0) {
            HudOverlay.queueLength = 0;
        }
        if (HudOverlay.queueLength == 5) {
            dropOldest();
        }
        HudOverlay.messageQueue[HudOverlay.queueLength].setSize(0);
        HudOverlay.entryFlags[HudOverlay.queueLength] = flags;
        return HudOverlay.messageQueue[HudOverlay.queueLength];
    }
    
    /**
     * Must follow obtainBufferWithFlags, since it lays out and counts the slot at the current
     * queueLength.
     */
    public static final void commitBuffer() {
        // Lays the text out with removeDashes whatever flags were given to obtainBufferWithFlags.
        HudOverlay.messageQueue[HudOverlay.queueLength].removeDashes();
        if (++HudOverlay.queueLength == 1) {
            updateDuration();
        }
    }
    
    public static boolean isTimedOut() {
        // True only for a wrapped (0x2) front message whose display time has passed; other
        // messages are simply dropped by draw 100 units after their time.
        return HudOverlay.queueLength > 0 && App.frameCounter - HudOverlay.shownAt > HudOverlay.displayDuration && (HudOverlay.entryFlags[0] & 0x2) != 0x0;
    }
    
    /**
     * Draws a 14-pixel-high box across the view from its top-left corner, filled with color and
     * outlined in color -1, with the text 2 pixels in. removeDashes alters textBuf itself, so the
     * caller's buffer changes. draw uses it for front messages flagged 0x4.
     */
    public static final void drawBufferBox(Painter g, final TextBuffer textBuf, final int color) {
        final int[] rect = Player.scratchRect;
        rect[0] = Player.viewRect[0];
        rect[1] = Player.viewRect[1];
        rect[2] = Player.viewRect[2] - rect[0] - 1;
        rect[3] = 14;
        g.setColor(color);
        g.fillRect(rect[0], rect[1], rect[2], rect[3]);
        g.setColor(-1);
        g.drawRect(rect[0], rect[1], rect[2], rect[3]);
        textBuf.removeDashes();
        g.drawText(textBuf, rect[0] + 2, rect[1] + 2, 4);
    }
    
    public static void startHint() {
        // Sets hintValue to 90 and records the start frame; clearHint zeroes all three hint
        // fields.
        HudOverlay.hintValue = 90;
        HudOverlay.hintStart = App.frameCounter;
    }
    
    public static void clearHint() {
        HudOverlay.hintValue = 0;
        HudOverlay.hintOffset = 0;
        HudOverlay.hintStart = 0;
    }
    
    public static void startProgressBar() {
        // Arms a progress bar at 0 of 100 starting now; draw calls stopProgressBar when a hint
        // ends.
        HudOverlay.progressMax = 100;
        HudOverlay.progressValue = 0;
        HudOverlay.progressStart = App.frameCounter;
        HudOverlay.progressActive = true;
    }
    
    public static void stopProgressBar() {
        HudOverlay.progressMax = 0;
        HudOverlay.progressValue = 0;
        HudOverlay.progressStart = 0;
        HudOverlay.progressActive = false;
    }
    
    public static final void drawMirroredImage() {
        // Copies sourceImage through pixelBuffer into Archive.pixels, centered on a span twice its
        // width, writing each visible pixel twice: in place and mirrored across the screen's
        // vertical center line. If the doubled width or the height does not fit the screen,
        // nothing is drawn.
        final Image image = HudOverlay.sourceImage;
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int[] pixels = Archive.pixels;
        image.getRGB(HudOverlay.pixelBuffer, 0, width, 0, 0, width, height);
        final int left = (Archive.screenWidth - (width << 1)) / 2;
        final int top = (Archive.screenHeight - height) / 2;
        if (left < 0 || top < 0) {
            return;
        }
        for (int row = 0; row < height; ++row) {
            for (int col = 0; col < width; ++col) {
                final int pixel = HudOverlay.pixelBuffer[row * width + col];
                // Any pixel with a nonzero alpha byte is written fully opaque; fully transparent
                // ones leave the screen as it was.
                if (pixel >> 24 != 0) {
                    final int opaque = pixel | 0xFF000000;
                    // write the pixel and its horizontal mirror
                    pixels[(row + top) * Archive.screenWidth + col + left] = opaque;
                    // The mirror lands at screenWidth - 1 - (col + left) on the same row: with
                    // screenWidth 240 and width 100, left is 20, so column 0 goes to x 20 and x
                    // 219.
                    pixels[(row + top + 1) * Archive.screenWidth - (col + left + 1)] = opaque;
                }
            }
        }
    }
    
    public static final void draw(Painter g) {
        // Paints each HUD part whose pendingFlags bit is set and clears that bit, so each request
        // is painted once; tooltip bit 0x8 is cleared only by drawTooltip when the tooltip ends.
        // The overlay text block also redraws the tooltip after clearing its areas.
        HudOverlay.frameStartMs = App.elapsedMillis();
        if ((HudOverlay.pendingFlags & 0x1) != 0x0) {
            HudOverlay.pendingFlags &= 0xFFFFFFFE;
            if (Player.showFrame) {
                final int[] viewRect = Player.viewRect;
                final int frameWidth = HudOverlay.frameImage.getWidth();
                final int frameHeight = HudOverlay.frameImage.getHeight();
                // The four quarters overlap by one pixel, so the frame is 2 × width - 1 wide and
                // centered in the view; the rest of the view is then filled with color 0 on all
                // four sides.
                final int frameX = viewRect[0] + (viewRect[2] - (frameWidth << 1)) / 2;
                final int frameY = viewRect[1] + (viewRect[3] - (frameHeight << 1)) / 2;
                // the frame is built from one quarter drawn with four transforms
                g.drawRegionAnchored(HudOverlay.frameImage, 0, 0, frameWidth, frameHeight, frameX, frameY, 0, 0);
                g.drawRegionAnchored(HudOverlay.frameImage, 0, 0, frameWidth, frameHeight, frameX + (frameWidth - 1), frameY, 0, 2);
                g.drawRegionAnchored(HudOverlay.frameImage, 0, 0, frameWidth, frameHeight, frameX + (frameWidth - 1), frameY + (frameHeight - 1), 0, 3);
                g.drawRegionAnchored(HudOverlay.frameImage, 0, 0, frameWidth, frameHeight, frameX, frameY + (frameHeight - 1), 0, 6);
                g.setColor(0);
                final int leftMargin = frameX - viewRect[0];
                // Example: a 240-wide view and a 100-wide quarter put frameX 20 past the view's
                // left, give a frame 199 wide and a right margin of 240 - 219 = 21.
                final int rightMargin = viewRect[0] + viewRect[2] - (frameX + ((frameWidth << 1) - 1));
                g.fillRect(viewRect[0], viewRect[1], leftMargin, viewRect[3]);
                g.fillRect(frameX + ((frameWidth << 1) - 1), viewRect[1], rightMargin, viewRect[3]);
                final int topMargin = frameY - viewRect[1];
                final int bottomMargin = viewRect[1] + viewRect[3] - (frameY + ((frameHeight << 1) - 1));
                // Top and bottom strips span only the width between the side margins, since the
                // side strips already cover the full height.
                g.fillRect(viewRect[0] + leftMargin, viewRect[1], viewRect[2] - (leftMargin + rightMargin), topMargin);
                g.fillRect(viewRect[0] + leftMargin, frameY + ((frameHeight << 1) - 1), viewRect[2] - (leftMargin + rightMargin), bottomMargin);
            }
            if (Player.detailLevel >= 8 && Archive.fogRange < -1) {
                // The edge rises with fogRange in 8.8 fixed point: fogRange -4096 gives ((-256 +
                // 1024) << 8) / 1024 = 192, so a 100-pixel variantImage yields edgeY = -(19200 >>
                // 8) = -75.
                final int edgeY = -(((Archive.fogRange >> 4) + 1024 << 8) / 1024 * HudOverlay.variantImage.getHeight() >> 8);
                g.setClipRect(Player.viewRect);
                g.drawPlaceholder(0, edgeY, 0, 0);
                g.drawPlaceholder(0 + Player.viewRect[2], edgeY, 24, 2);
                g.resetClip();
            }
            if (Player.state != 13) {
                Player.drawOverlay(g);
            }
            // The icon shows only while the hint runs, hintState is positive and Game.allowed
            // holds.
            if (App.frameCounter < HudOverlay.hintEndTime && HudOverlay.hintState > 0 && Game.allowed) {
                // kinds 0, 6 and 7 show an icon
                if ((1 << HudOverlay.hintKind & 0xC1) != 0x0) {
                    // The icon sits 50 pixels above the canvas bottom: kind 0 near the right edge
                    // from row 24 of hintIcon, kind 6 near the left from row 12, kind 7 centered
                    // from row 0.
                    final int iconY = Player.canvasRect[3] - 25 - 25;
                    int iconX;
                    int iconRow = 0;
                    if (HudOverlay.hintKind == 0) {
                        iconX = Player.canvasRect[2] - 20;
                        iconRow = 24;
                    }
                    else if (HudOverlay.hintKind == 6) {
                        iconX = 20;
                        iconRow = 12;
                    }
                    else {
                        iconX = Player.canvasRect[2] >> 1;
                    }
                    g.drawRegionAnchored(HudOverlay.hintIcon, 0, iconRow, 12, 12, iconX, iconY, 3, 0);
                }
            }
            else if (HudOverlay.hintEndTime != 0) {
                // Any frame where the icon test fails while a hint is set ends it: hintEndTime
                // goes to 0 and the progress bar and hint fields are reset, so this runs once per
                // hint.
                HudOverlay.hintEndTime = 0;
                HudOverlay.stopProgressBar();
                HudOverlay.clearHint();
            }
            if (App.frameCounter < HudOverlay.hintEndTime && HudOverlay.hintState >= 0 && Game.allowed) {
                // bit mask of the screen edges to highlight: 1 top, 2 right, 4 left, 8 bottom
                int edges = 0;
                // Kinds 0, 6 and 7 light the bottom edge, 1 the right, 2 top and right, 3 all
                // four, 4 top and left, 5 the left; any other kind lights none.
                switch (HudOverlay.hintKind) {
                    case 0:
                    case 6:
                    case 7: {
                        edges = 8;
                        break;
                    }
                    case 1: {
                        edges = 2;
                        break;
                    }
                    case 2: {
                        edges = 3;
                        break;
                    }
                    case 3: {
                        edges = 15;
                        break;
                    }
                    case 4: {
                        edges = 5;
                        break;
                    }
                    case 5: {
                        edges = 4;
                        break;
                    }
                }
                final Image panel = Player.altHud ? HudOverlay.altPanelImage : HudOverlay.panelImage;
                // The panel's width sets the thickness of every strip, the horizontal ones
                // included.
                final int panelWidth = panel.getWidth();
                final int[] viewRect = Player.viewRect;
                if ((edges & 0x1) != 0x0) {
                    g.drawFullImageWithAnchor(panel, viewRect[0], viewRect[1], viewRect[2], panelWidth, 5);
                }
                if ((edges & 0x2) != 0x0) {
                    g.drawFullImageWithAnchor(panel, viewRect[0] + (viewRect[2] - panelWidth), viewRect[1], panelWidth, viewRect[3], 2);
                }
                if ((edges & 0x4) != 0x0) {
                    g.drawFullImageWithAnchor(panel, viewRect[0], viewRect[1], panelWidth, viewRect[3], 0);
                }
                if ((edges & 0x8) != 0x0) {
                    g.drawFullImageWithAnchor(panel, viewRect[0], viewRect[1] + (viewRect[3] - panelWidth), viewRect[2], panelWidth, 6);
                }
            }
        }
        // Rebuilds the 25-pixel top bar: background, the target's health bar, then either the
        // front message or a description of the focused object.
        if ((HudOverlay.pendingFlags & 0x2) != 0x0) {
            HudOverlay.pendingFlags &= 0xFFFFFFFD;
            Player.updateLayout();
            final TextBuffer text = TextBuffer.acquire();
            int textX = 2;
            final Hud focus = Player.target;
            if (Player.altHud) {
                // Every top-bar item is offset by -canvasRect[0]; the alt HUD uses a plain fill,
                // the other an image with a two-color frame.
                g.fillRectWithColor(-Player.canvasRect[0], 0, Player.hudRect[2], 25, -16777216);
            }
            else {
                g.drawFullImage(HudOverlay.barImage, -Player.canvasRect[0], 0, Player.hudRect[2], 25);
                g.drawFrame(-6645369, -14868980, -Player.canvasRect[0], Player.hudRect[2], 25);
            }
            if (Player.state != 13) {
                Hud target;
                // No target, or one without input, drops the focus; if a bar was shown, Player
                // redraws to remove it.
                if ((target = Player.target) == null || target.input == null) {
                    if (focusItem != null) {
                        Player.redraw();
                    }
                    focusItem = null;
                }
                else if (target.def.category != 3 && (target.def.category != 2 || (target.flags & 0x20000) != 0x0)) {
                    final int maxHealth = target.input.stats.get(1);
                    int shown = target.input.stats.get(0);
                    // A new target starts with no animation: previous and current both take its
                    // present value.
                    if (target != focusItem) {
                        if (focusItem != null) {
                            Player.redraw();
                        }
                        focusItem = target;
                        barPrevious = shown;
                        barCurrent = shown;
                        barChangeTime = 0;
                    }
                    else if (shown != barCurrent) {
                        barPrevious = barCurrent;
                        barCurrent = shown;
                        barChangeTime = App.frameCounter;
                    }
                    // Clamped so a lowered maximum does not make the bar run past 25 segments at
                    // the animation's start.
                    if (barPrevious > maxHealth) {
                        barPrevious = maxHealth;
                    }
                    // animate from the previous value to the current one over 250 ms
                    if (App.frameCounter - barChangeTime > 250) {
                        barPrevious = shown;
                    }
                    else {
                        shown = barPrevious - (barPrevious - barCurrent) * (App.frameCounter - barChangeTime) / 250;
                    }
                    int segments;
                    // Segments out of 25, rounded up: shown/max is taken in 8.8 fixed point, times
                    // 25, then ceiled. 50 of 100 gives 128, then 6400 × 128 >> 8 = 3200 and (3200
                    // + 255) >> 8 = 13. A positive value that rounds to 0 still shows one segment.
                    if ((segments = (6400 * ((shown << 16) / (maxHealth << 8)) >> 8) + 256 - 1 >> 8) == 0 && shown > 0) {
                        segments = 1;
                    }
                    int barTop = 6;
                    if (target.def.subtype == 5 && target.def.variant == 0) {
                        barTop = 50;
                    }
                    // Segment width is about canvasWidth / 64: a 240-wide canvas gives 960 >> 8 =
                    // 3. Large targets add 1 and others round an odd width up to even, so both
                    // reach 4 here and the bar is 2 + 4 × 25 = 102 wide and 9 high.
                    int segment = 2 * (Player.canvasRect[2] << 8) / 128 >> 8;
                    if (target.isLarge()) {
                        ++segment;
                    }
                    else if ((segment & 0x1) != 0x0) {
                        ++segment;
                    }
                    final int barWidth = 2 + segment * 25;
                    int x = Player.centerX - (barWidth >> 1);
                    g.setColor(-16777216);
                    g.fillRect(x, Player.viewRect[1] + barTop, barWidth, (segment << 1) + 1);
                    g.setColor(-5592406);
                    g.drawRect(x, Player.viewRect[1] + barTop, barWidth, (segment << 1) + 1);
                    // Three colors by fill: 8 or fewer segments, 17 or more, and the band between.
                    if (segments <= 8) {
                        g.setColor(-65536);
                    }
                    else if (25 - segments <= 8) {
                        g.setColor(-16711936);
                    }
                    else {
                        g.setColor(-30720);
                    }
                    x += 2;
                    for (int i = 0; i < segments; ++i) {
                        g.fillRect(x, Player.viewRect[1] + barTop + 2, segment - 1, (segment << 1) - 2);
                        x += segment;
                    }
                }
            }
            // Past its display time but within 100 more, the front message is kept but hidden;
            // after that it is dropped and the next one starts its clock.
            if (HudOverlay.queueLength > 0 && App.frameCounter - HudOverlay.shownAt > HudOverlay.displayDuration + 100) {
                dropOldest();
            }
            int icon = -1;
            boolean hidden = false;
            boolean multiLine = false;
            int scroll = 0;
            if (HudOverlay.queueLength > 0) {
                if ((HudOverlay.entryFlags[0] & 0x4) != 0x0) {
                    drawBufferBox(g, HudOverlay.messageQueue[0], -8454144);
                }
                else {
                    text.setSize(0);
                    text.appendBuffer(HudOverlay.messageQueue[0]);
                    multiLine = ((HudOverlay.entryFlags[0] & 0x2) != 0x0);
                    if (App.frameCounter - HudOverlay.shownAt <= HudOverlay.displayDuration) {
                        // long messages start scrolling after 750 ms
                        int overflow;
                        int elapsed;
                        // Text longer than Player.maxVisibleChars holds still for 750, then
                        // scrolls one character per 50 up to the overflow: with 10 extra
                        // characters, elapsed 1100 gives 7 and elapsed 2000 would give 25, capped
                        // to 10.
                        if ((overflow = text.getSize() - Player.maxVisibleChars) > 0 && (elapsed = App.frameCounter - HudOverlay.shownAt) > 750 && (scroll = (elapsed - 750) / 50) > overflow) {
                            scroll = overflow;
                        }
                    }
                    else {
                        hidden = true;
                    }
                }
            }
            else if (!Player.suppressTargetInfo) {
                // With the queue empty the bar describes the focused object, except in
                // Player.state 1 or for category 0; category 12 shows here only with flag 0x40000.
                // The name is the def's name id tagged 0x400 when the sprite matches the def and
                // the id is not 159, else the sprite's own id; icon picks an 18-pixel row of
                // iconStrip and multiLine switches to the centered box.
                if (Player.state != 1 && focus != null && focus.def.category != 0 && (focus.def.category != 12 || (focus.flags & 0x40000) != 0x0)) {
                    text.setSize(0);
                    // The low 16 bits of flags hold a 1-based index into MapRenderer.objectFlags, so zero
                    // there would read index -1.
                    final int dataIndex = (focus.flags & 0xFFFF) - 1;
                    // objectKind is the low byte of the object's entry; the next byte is tested
                    // for 0 in some cases below.
                    final int objectKind = MapRenderer.objectFlags[dataIndex] & 0xFF;
                    final byte category = focus.def.category;
                    if ((focus.spriteId & 0x3FF) == focus.def.spriteId && focus.def.nameId != 159) {
                        TextBuffer.formatId(0x400 | focus.def.nameId, text);
                    }
                    else {
                        TextBuffer.formatId(focus.spriteId, text);
                    }
                    text.removeDashes();
                    if (category == 3) {
                        icon = 2;
                    }
                    else if (category == 2) {
                        // Category 2 repeats the name choice without the 159 exception, so a def
                        // with name id 159 shows its name here.
                        text.setSize(0);
                        if ((focus.spriteId & 0x3FF) != focus.def.spriteId) {
                            TextBuffer.formatId(focus.spriteId, text);
                        }
                        else {
                            TextBuffer.formatId(focus.def.nameId | 0x400, text);
                        }
                        icon = 1;
                        text.removeDashes();
                    }
                    else if (category == 6) {
                        icon = 0;
                    }
                    else if (category == 5) {
                        // Category 5 gets icon 3 when the sprite matches the def or its own string
                        // is empty, and is wrapped when variant bit 0x2 is set.
                        if ((focus.spriteId & 0x3FF) == focus.def.spriteId || TextBuffer.isEmptyString(focus.spriteId)) {
                            icon = 3;
                        }
                        if (category == 5 && (focus.def.variant & 0x2) != 0x0) {
                            multiLine = true;
                        }
                    }
                    else if (category == 12) {
                        multiLine = true;
                    }
                    else if (category == 7 && focus.def.subtype == 1) {
                        multiLine = true;
                    }
                    else if (category == 7) {
                        if (focus.def.subtype != 3) {
                            if (focus.def.variant == 1) {
                                icon = 3;
                            }
                            else if (focus.def.variant == 2 && (MapRenderer.objectFlags[dataIndex] >> 8 & 0xFF) == 0x0) {
                                icon = 3;
                            }
                        }
                        else {
                            icon = 1;
                        }
                    }
                    else if (category == 14) {
                        // Category 14 goes by objectKind: 142 wraps, 143 gives icon 3, 141 gives
                        // 1, 134 gives 0, and any other kind gives 3 only for subtype 8.
                        if (objectKind == 142) {
                            multiLine = true;
                        }
                        else if (objectKind == 143) {
                            icon = 3;
                        }
                        else if (objectKind != 141) {
                            if (objectKind == 134) {
                                icon = 0;
                            }
                            else if (focus.def.subtype == 8) {
                                icon = 3;
                            }
                        }
                        else {
                            icon = 1;
                        }
                    }
                    else if (category == 10) {
                        if (focus.def.subtype == 3 || focus.def.subtype == 2) {
                            icon = 0;
                        }
                        else {
                            icon = 1;
                        }
                    }
                }
                else if (focus != null && focus.def.category == 12) {
                    // Here a category 12 object shows only when its kind byte is 153 and the next
                    // byte is 0.
                    final int dataIndex = (focus.flags & 0xFFFF) - 1;
                    if ((MapRenderer.objectFlags[dataIndex] & 0xFF) == 153 && (MapRenderer.objectFlags[dataIndex] >> 8 & 0xFF) == 0x0) {
                        icon = 3;
                    }
                    else {
                        hidden = true;
                    }
                }
                else {
                    hidden = true;
                }
            }
            else {
                hidden = true;
            }
            if (!hidden) {
                // Wrapped text goes in a box centered on the HUD, 50 pixels below the canvas top,
                // as wide as the longest line plus 8 but no wider than the HUD, and 12 pixels per
                // line plus 3 high.
                if (multiLine && text.getSize() > 0) {
                    final int boxColor = -16777216;
                    int boxWidth;
                    if ((boxWidth = text.maxLineWidth() + 8) > Player.hudRect[2]) {
                        boxWidth = Player.hudRect[2];
                    }
                    final int boxTop = -Player.canvasRect[1] + 50;
                    final int boxCenter = -Player.canvasRect[0] + Player.hudRect[2] / 2;
                    final int lineCount = text.countLines();
                    g.setColor(boxColor);
                    g.fillRect(boxCenter - boxWidth / 2, boxTop, boxWidth - 1, lineCount * 12 + 3);
                    g.setColor(-5592406);
                    g.drawRect(boxCenter - boxWidth / 2, boxTop, boxWidth - 1, lineCount * 12 + 3);
                    int lineY = boxTop + 3;
                    int lineStart = 0;
                    final TextBuffer line = TextBuffer.acquire();
                    int lineEnd;
                    // lines are separated by '|'
                    while ((lineEnd = text.indexOf('|', lineStart)) >= 0) {
                        line.setSize(0);
                        text.copyTo(line, lineStart, lineEnd - lineStart);
                        // Each line is drawn centered with anchor 17 on its own row, 12 pixels
                        // below the last.
                        g.drawTextWithStyle(line, boxCenter, lineY, 17, 0, lineEnd - lineStart);
                        lineY += 12;
                        lineStart = lineEnd + 1;
                    }
                    line.setSize(0);
                    // The text after the last '|', or all of it when there is none, is drawn as
                    // the final line.
                    text.copyTailTo(line, lineStart);
                    g.drawTextWithStyle(line, boxCenter, lineY, 17, 0, text.getSize() - lineStart);
                    line.release();
                }
                else {
                    if (icon != -1) {
                        // Icons are 18-pixel rows, so icon 3 starts at y 54; an icon pushes the
                        // text 20 pixels right.
                        g.drawRegionAnchored(HudOverlay.iconStrip, 0, icon * 18, 18, 18, 2 - Player.canvasRect[0], Player.canvasRect[1] + 3, 20, 0);
                        textX += 20;
                    }
                    int visible = text.getSize();
                    // Text that would pass the HUD's right edge at 9 pixels per character is cut
                    // to fit at 7: a 240-wide HUD with the text at 22 keeps 218 / 7 - 1 = 30
                    // characters.
                    if (textX + 9 * (visible + 1) > Player.hudRect[2]) {
                        visible = (Player.hudRect[2] - textX) / 7 - 1;
                    }
                    g.drawTextWithStyle(text, textX - Player.canvasRect[0], 7, 0, scroll, visible);
                }
            }
            text.release();
        }
        if ((HudOverlay.pendingFlags & 0x20) != 0x0) {
            // Bit 0x20 repaints only the 11-pixel header strip, 36 pixels above the HUD's bottom,
            // and only in the standard HUD.
            HudOverlay.pendingFlags &= 0xFFFFFFDF;
            if (!Player.altHud) {
                final int hudWidth = Player.hudRect[2];
                final int hudLeft = Player.hudRect[0];
                final int hudTop = Player.hudRect[3] - 36;
                g.drawRegionAnchored(HudOverlay.headerImage, 0, 0, hudWidth, 11, hudLeft, hudTop, 20, 0);
            }
        }
        if ((HudOverlay.pendingFlags & 0x4) != 0x0) {
            // The alt HUD shows a portrait and a row of level bars; the standard HUD first turns
            // pending warnings into messages, then draws the slider, counts, stat, item buttons
            // and header strip.
            HudOverlay.pendingFlags &= 0xFFFFFFFB;
            final boolean mirrored = Player.mirrored;
            if (Player.altHud) {
                int level;
                int levelColor;
                // Five colors by level band: above 80, 60, 40 and 20, and the rest.
                if ((level = Game.ammo[7]) > 80) {
                    levelColor = -10901241;
                }
                else if (level > 60) {
                    levelColor = -6890994;
                }
                else if (level > 40) {
                    levelColor = -1190141;
                }
                else if (level > 20) {
                    levelColor = -29952;
                }
                else {
                    levelColor = -62464;
                }
                final int barTop = Player.hudRect[3] - 25;
                g.fillRectWithColor(Player.hudRect[0], barTop, Player.hudRect[2] - Player.hudRect[0], 25, -16777216);
                final int rowY = Player.hudRect[3] - 12;
                final int portraitX = Player.centerX - 66;
                int portraitRow = 0;
                // Stances 3 and 4 use the second 17-pixel portrait row; Player.mirrored flips the
                // portrait.
                if (Player.stance == 3 || Player.stance == 4) {
                    portraitRow = 1;
                }
                g.drawRegionAnchored(HudOverlay.portraitImage, 0, (portraitRow != 0) ? 17 : 0, 29, 17, portraitX, rowY, 3, mirrored ? 3 : 0);
                final int levelRight = Player.centerX + (HudOverlay.portraitImage.getWidth() + 15 + 118) / 2;
                final int levelTop = rowY - 7;
                int levelBars;
                // Up to 20 bars, one per 5 points, rounded up: level 47 gives 940 / 100 = 9 plus
                // one for the remainder, so 10, while level 45 stays at 9.
                if ((levelBars = level * 20 / 100) < 20 && level % 5 != 0) {
                    ++levelBars;
                }
                // Bars are drawn right to left, 4 wide on a 6-pixel step.
                int barX = levelRight - 4;
                for (int i = 0; i < levelBars; ++i) {
                    g.fillRectWithColor(barX, levelTop, 4, 14, levelColor);
                    barX -= 6;
                }
            }
            else {
                // An alert wins over a warning and clears both; either is pushed with flags 3, so
                // it empties the queue and shows wrapped at once.
                if (Player.warnPending && !Player.alertPending) {
                    showTextFull((short)0, (short)190, 3);
                    Player.warnPending = false;
                }
                else if (Player.alertPending) {
                    final TextBuffer alert = TextBuffer.acquire();
                    alert.setSize(0);
                    TextBuffer.formatString((short)0, (short)217, alert);
                    Player.warnPending = false;
                    pushBuffer(alert, 3);
                    alert.release();
                    Player.alertPending = false;
                }
                final TextBuffer text = TextBuffer.acquire();
                final int hudWidth = Player.hudRect[2];
                final int hudLeft = Player.hudRect[0];
                final int hudTop = Player.hudRect[3] - 36;
                // Slider frame 0 to 3 from supply 0 over supply 1, full giving 0 and empty 3: 40
                // of 100 gives 3 - 120 / 100 = 2. Frames are 25 pixels apart.
                final int sliderFrame = 3 - Game.supply.get(0) * 3 / Game.supply.get(1);
                g.drawRegionAnchored(HudOverlay.sliderImage, 0, sliderFrame * 25, 31, 25, hudLeft + 118, hudTop + 22, 3, mirrored ? 3 : 0);
                g.drawRegionAnchored(HudOverlay.headerImage, 0, 11, hudWidth, 25, hudLeft, hudTop + 11, 20, 0);
                text.setSize(0);
                text.appendInt(Game.supply.get(2));
                g.drawText(text, hudLeft + 15, hudTop + 16, 17);
                text.setSize(0);
                // Each weapon has 9 entries in levelData; entry 4 selects the stat shown, with 0
                // meaning none.
                final byte statIndex = Animation.levelData[Game.supply.phase * 9 + 4];
                if (statIndex == 0) {
                    text.appendString("--");
                }
                else {
                    // Stats 3 and 7 get a percent sign and stat 6 is shown out of 5; a full stat 6
                    // switches Painter.colorIndex to 7, otherwise 3.
                    text.appendInt(Game.ammo[statIndex]);
                    if (statIndex == 3 || statIndex == 7) {
                        text.appendString("%");
                    }
                    else if (statIndex == 6) {
                        text.appendString("/");
                        text.appendInt(5);
                    }
                }
                if (statIndex == 6 && Game.ammo[6] == 5) {
                    Painter.colorIndex = 7;
                }
                else {
                    Painter.colorIndex = 3;
                }
                g.drawText(text, hudLeft + 67, hudTop + 13, 17);
                // Stats above 5 reuse icon row 0; the others each use a 12-pixel row.
                if (statIndex > 5) {
                    g.drawRegionAnchored(HudOverlay.statusIcons, 0, 0, 16, 12, hudLeft + 64, hudTop + 22, 17, 0);
                }
                else {
                    g.drawRegionAnchored(HudOverlay.statusIcons, 0, statIndex * 12, 16, 12, hudLeft + 64, hudTop + 22, 17, 0);
                }
                // Inventory slots 20 and 19 each show a button from its own 19-pixel row while
                // held.
                if (Game.inventory[20] > 0) {
                    g.drawRegionAnchored(HudOverlay.buttonImage, 0, 0, 12, 19, hudLeft + 152, hudTop + 24, 3, 0);
                }
                if (Game.inventory[19] > 0) {
                    g.drawRegionAnchored(HudOverlay.buttonImage, 0, 19, 12, 19, hudLeft + 176, hudTop + 24, 3, 0);
                }
                text.setSize(0);
                text.appendInt(Game.supply.get(0));
                g.drawText(text, hudWidth - 20, hudTop + 16, 17);
                text.release();
                // The 11-pixel header row is drawn after the rest of the strip, the same row that
                // bit 0x20 paints on its own.
                g.drawRegionAnchored(HudOverlay.headerImage, 0, 0, hudWidth, 11, hudLeft, hudTop, 20, 0);
            }
        }
        // The tooltip bit stays set while the tooltip lives; drawTooltip clears it once the text
        // is gone or expired.
        if ((HudOverlay.pendingFlags & 0x8) != 0x0) {
            drawTooltip(g);
        }
        // An expired overlay line is forgotten; in state 18 bit 0x10 is set so the block below
        // repaints without it in this same frame.
        if (HudOverlay.primaryId != -1 && HudOverlay.primaryTime < App.elapsedTime) {
            HudOverlay.primaryId = -1;
            if (Player.state == 18) {
                HudOverlay.pendingFlags |= 0x10;
            }
        }
        if (HudOverlay.secondaryId != -1 && HudOverlay.secondaryTime < App.elapsedTime) {
            HudOverlay.secondaryId = -1;
            if (Player.state == 18) {
                HudOverlay.pendingFlags |= 0x10;
            }
        }
        if ((HudOverlay.pendingFlags & 0x10) != 0x0) {
            // Clears the areas above and below the overlay content, draws the primary line at the
            // top and the secondary line below the content, then the tooltip over them.
            HudOverlay.pendingFlags &= 0xFFFFFFEF;
            int textX = Player.centerX;
            int anchor = 1;
            final int iconWidth = HudOverlay.sliderImage.getWidth();
            final int[] displayRect = Player.screenRect;
            final int[] contentRect = Player.overlayRect;
            final int[] viewRect = Player.viewRect;
            // clear the areas above and below the content
            g.clearRect(0, 0, displayRect[2], contentRect[1] + viewRect[1]);
            g.clearRect(0, contentRect[1] + contentRect[3] + viewRect[1], displayRect[2], Player.screenHeight - (viewRect[1] + contentRect[1] + contentRect[3]));
            final int lineWidth = compactMode ? (Player.lineWidth - 5) : Player.lineWidth;
            final TextBuffer text = TextBuffer.acquireLast();
            if (HudOverlay.primaryId != -1 && HudOverlay.primaryTime > App.elapsedTime) {
                text.setSize(0);
                TextBuffer.formatId(HudOverlay.primaryId, text);
                text.wrapLines(lineWidth, 1);
                g.drawText(text, textX, 1, 1);
            }
            if (HudOverlay.secondaryId != -1 && HudOverlay.secondaryTime > App.elapsedTime) {
                int contentBottom;
                // The secondary line is centered in the space from the content's bottom to 24
                // pixels above the canvas bottom: content ending at 200 on a 320-high canvas gives
                // 200 + (96 >> 1) = 248.
                final int textY = (contentBottom = Player.viewRect[1] + Player.overlayRect[1] + Player.overlayRect[3]) + (Player.canvasRect[3] - contentBottom - 24 >> 1);
                text.setSize(0);
                TextBuffer.formatId(HudOverlay.secondaryId, text);
                // Compact mode draws slider frame 0 at x 5 and starts the text left-aligned 5
                // pixels after it.
                if (compactMode) {
                    textX = iconWidth + 5;
                    anchor = 4;
                    g.drawImageRegion(HudOverlay.sliderImage, 0, 0, 31, 25, textX - iconWidth, textY);
                    textX += 5;
                }
                text.wrapLines(lineWidth, 2);
                g.drawText(text, textX, textY, anchor);
            }
            text.release();
            // Drawn last so the tooltip sits over the freshly cleared areas.
            drawTooltip(g);
        }
        HudOverlay.frameStartMs = App.elapsedMillis() - HudOverlay.frameStartMs;
    }
    
    public static final void showTextWithKindFlags(final int textId, final int style) {
        // Sets the tooltip from the current map's string table for 1500 frame units and picks its
        // color from style 0 to 4, any other style acting as 0. The buffer is reused if a tooltip
        // is still live; pendingFlags bit 0x8 is not set here, and draw shows nothing until it is.
        if (HudOverlay.tooltipText == null) {
            HudOverlay.tooltipText = TextBuffer.acquire();
        }
        TextBuffer.formatString(Player.currentMap, (short)textId, HudOverlay.tooltipText);
        HudOverlay.tooltipText.removeDashes();
        HudOverlay.tooltipExpiry = App.frameCounter + 1500;
        switch (style) {
            case 0: {
                HudOverlay.tooltipColor = -8388608;
                break;
            }
            case 1: {
                HudOverlay.tooltipColor = -16766876;
                break;
            }
            case 2: {
                HudOverlay.tooltipColor = -11577833;
                break;
            }
            case 3: {
                HudOverlay.tooltipColor = -13760428;
                break;
            }
            case 4: {
                HudOverlay.tooltipColor = -27136;
                break;
            }
            default: {
                HudOverlay.tooltipColor = -8388608;
                break;
            }
        }
    }
    
    private static void drawTooltip(final Painter g) {
        // Draws the tooltip box, or clears bit 0x8 and frees the buffer once it expires. The color
        // also stands for the style: it picks the pointer graphic and, for style 2's color, a
        // place near the canvas bottom instead of under the view's top.
        if (HudOverlay.tooltipText == null) {
            HudOverlay.pendingFlags &= 0xFFFFFFF7;
            return;
        }
        if (App.frameCounter >= HudOverlay.tooltipExpiry) {
            HudOverlay.tooltipExpiry = 0;
            HudOverlay.tooltipText.release();
            HudOverlay.tooltipText = null;
            HudOverlay.pendingFlags &= 0xFFFFFFF7;
            return;
        }
        int boxY = Player.viewRect[1] + 1;
        final int anchorX = Player.centerX + 5;
        int pointerX = 0;
        int pointerY = 6;
        // the pointer graphic depends on the tooltip color
        switch (HudOverlay.tooltipColor) {
            case -8388608: {
                pointerX = 0;
                break;
            }
            case -16766876: {
                pointerX = 10;
                break;
            }
            case -11577833: {
                pointerX = 30;
                pointerY = 12;
                break;
            }
            case -13760428: {
                pointerX = 20;
                break;
            }
            case -27136: {
                pointerX = 45;
                pointerY = 12;
                break;
            }
        }
        if (Player.state == 18) {
            boxY = Player.overlayRect[1] + 1;
        }
        // With a target, the box moves down 10 when the target is within Animation.rangeSquared[0]
        // of the aim point and 20 otherwise.
        if (Player.target != null && HudOverlay.tooltipColor != -11577833) {
            if (Player.target.distanceTo(Player.aimX, Player.aimY) <= Animation.rangeSquared[0]) {
                boxY += 10;
            }
            else {
                boxY += 20;
            }
        }
        // The box is 7 pixels per character plus 6 and shifts left just enough to fit: with a
        // 240-wide view and centerX 120, anchorX is 125 and room 115; 20 characters need 148, so
        // boxX moves 33 to 92.
        final int boxWidth = HudOverlay.tooltipText.getSize() * 7 + 6;
        int boxX = anchorX;
        final int room = (Player.viewRect[2] - boxX);
        final int needed = boxWidth + 2;
        boxX -= Math.max(0, needed - room);
        if (HudOverlay.tooltipColor == -11577833) {
            boxY = Player.canvasRect[3] - 53;
        }
        else if (boxX + 15 < Player.centerX) {
            pointerY = 12;
        }
        g.setColor(HudOverlay.tooltipColor);
        g.fillRect(boxX, boxY, boxWidth, 16);
        g.setColor(-1);
        g.drawLine(boxX, boxY, boxX + boxWidth, boxY);
        g.drawLine(boxX, boxY, boxX, boxY + 16);
        g.drawLine(boxX + boxWidth, boxY, boxX + boxWidth, boxY + 16);
        g.drawLine(boxX, boxY + 16, boxX + boxWidth, boxY + 16);
        g.drawText(HudOverlay.tooltipText, boxX + 2, boxY + 3, 4);
        // The 10 × 6 pointer hangs just under the box's bottom edge, 5 pixels in from its left.
        g.drawImageRegion(Player.pointerImage, pointerX, pointerY, 10, 6, boxX + 5, boxY + 16);
    }
}
