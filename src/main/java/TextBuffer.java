/*
 * Keeps text as single bytes in fixed arrays and supplies the localized strings that the rest of
 * the program formats into them. A buffer edits its array in place and never grows, so each append
 * or insert needs room below the capacity given at construction, or Java throws
 * ArrayIndexOutOfBoundsException. Seven shared 2048-byte buffers are lent out through a bitmask
 * and returned with release or releaseAll. Strings sit in 15 slots per locale for 5 locales:
 * loadIndex opens the index, loadString calls follow in ascending slot order, and closeIndex ends
 * the pass. Callers push arguments with the add...Arg methods, then formatString splices them into
 * a string through "%NN" references.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

// Fixed-capacity byte text buffer with a pool of shared instances and the localized string tables
public final class TextBuffer {
    /**
     * Backing bytes; their length is the capacity and stays fixed.
     */
    private byte[] data;
    /**
     * Count of bytes in use; bytes from size up to the capacity are leftovers and are not part of
     * the text.
     */
    private int size = 0;
    /**
     * Break characters for wrapText; a word ends at the first of any of these.
     */
    private static char[] separators = {'|', '\n', '-', ' '};
    /**
     * The shared pool, filled by init; bit i of bufferMask is set while buffers[i] is lent out.
     */
    private static TextBuffer[] buffers = new TextBuffer[7];
    private static int bufferMask = 0;
    /**
     * Holds every pushed argument back to back; argEnds[k] is the end offset of argument k, whose
     * start is the previous end or 0.
     */
    private static TextBuffer argBuffer = new TextBuffer(1024);
    private static short[] argEnds = new short[50];
    public static int argCount = 0;
    /**
     * True when neither the property nor the device locale matched any locale; localeIndex is then
     * set to 0.
     */
    public static boolean usingDefaultLocale = false;
    public static int localeIndex = -1;
    /**
     * Per slot, the largest data size of that slot over all locales, so one array per slot can
     * hold any locale's text.
     */
    private static int[] bufferSizes = new int[15];
    /**
     * Per slot, the length of its offset array, which must exceed the count of zero bytes in that
     * slot's data for every locale.
     */
    private static int[] indexSizes = new int[15];
    /**
     * Per slot, the loaded text and the start offset of each string; both are null while the slot
     * is not allocated.
     */
    private static byte[][] stringData = new byte[15][];
    private static short[][] stringOffsets = new short[15][];
    /**
     * Triples of file id, byte offset and byte size, one per locale and slot at index (slot +
     * locale * 15) * 3; non-null only between loadIndex and closeIndex.
     */
    private static int[] stringTable;
    /**
     * Slot most recently loaded since loadIndex; loadString reports error 87 when a lower slot
     * follows.
     */
    private static int lastSlotIndex;
    /**
     * File id of the open stream and the count of bytes read from it, so loadString can skip
     * forward instead of reopening the file.
     */
    private static int currentFileId;
    private static int filePosition;
    private static InputStream stringStream;

    /**
     * Sets up the pool, sizes and loads the startup slots, then picks the locale. The order
     * matters: the buffers and slot 14 must exist before parseLocale, which borrows a pool buffer
     * and reads slot 14 for each locale. Returns true even after a load failure has been reported.
     */
    public static boolean init() {
        try {
            buffers[0] = new TextBuffer(2048);
            buffers[1] = new TextBuffer(2048);
            buffers[2] = new TextBuffer(2048);
            buffers[3] = new TextBuffer(2048);
            buffers[4] = new TextBuffer(2048);
            buffers[5] = new TextBuffer(2048);
            buffers[6] = new TextBuffer(2048);
            indexSizes[0] = 251;
            indexSizes[1] = 183;
            indexSizes[2] = 14;
            indexSizes[3] = 386;
            indexSizes[4] = 186;
            indexSizes[5] = 144;
            indexSizes[6] = 124;
            indexSizes[7] = 157;
            indexSizes[8] = 158;
            indexSizes[9] = 98;
            indexSizes[10] = 95;
            indexSizes[11] = 40;
            indexSizes[12] = 45;
            indexSizes[13] = 15;
            indexSizes[14] = 3;
            // The index is opened here only to read the size column for the sizing loop.
            loadIndex();
            // Each slot's buffer must fit the largest text of that slot over all 5 locales
            for (int locale = 0; locale < 5; locale++) {
                for (int slot = 0; slot < 15; slot++) {
                    bufferSizes[slot] = Math.max(bufferSizes[slot], stringTable[(slot + locale * 15) * 3 + 2]);
                }
            }
            // Closed here because parseLocale opens and closes an index pass of its own.
            closeIndex();
            // Only slots 0, 1, 3 and 14 get storage at startup; other slots stay null until
            // reloadString allocates them.
            allocateStringSlot(0);
            allocateStringSlot(1);
            allocateStringSlot(3);
            allocateStringSlot(14);
            // A non-empty property value is lower-cased before it is compared or matched.
            String forceLocale = ((MIDlet) App.instance).getAppProperty("Force-Locale");
            if (forceLocale != null && forceLocale.length() != 0) {
                forceLocale = forceLocale.toLowerCase();
            }
            // An "auto-" prefix or a missing property falls back to the device locale. If that
            // locale also carries the prefix, it is tried again without it. A device with no
            // locale matches none, and the default locale is used.
            if (forceLocale == null || forceLocale.startsWith("auto-")) {
                String systemLocale = System.getProperty("microedition.locale");
                systemLocale = systemLocale == null ? "" : systemLocale.toLowerCase();
                localeIndex = parseLocale(systemLocale);
                if (localeIndex == -1 && systemLocale.startsWith("auto-")) {
                    localeIndex = parseLocale(systemLocale.substring(5));
                }
            } else if (forceLocale.equals("menu")) {
                localeIndex = -1;
            } else {
                localeIndex = parseLocale(forceLocale);
            }
            // If nothing matched, localeIndex becomes 0 and usingDefaultLocale stays true for
            // callers to check.
            usingDefaultLocale = localeIndex == -1;
            if (usingDefaultLocale) {
                localeIndex = 0;
            }
            // Slot 14 is loaded again because parseLocale left it holding whichever locale it
            // tried last; the order 0, 1, 3, 14 keeps loadString's ascending rule.
            loadIndex();
            loadString(localeIndex, 0);
            loadString(localeIndex, 1);
            loadString(localeIndex, 3);
            loadString(localeIndex, 14);
            closeIndex();
        } catch (IOException e) {
            App.showError(e, 666);
        }
        // Starts with an empty argument list whether or not loading succeeded.
        resetArgs();
        return true;
    }

    public TextBuffer(int size) {
        this.data = new byte[size];
    }

    public final int getSize() {
        return this.size;
    }

    /**
     * Negative sizes clamp to 0; values above the capacity are not checked. setSize(0) empties a
     * buffer without clearing its bytes.
     */
    public final void setSize(int size) {
        this.size = Math.max(size, 0);
    }

    /**
     * Shifts the tail after the range left over it; needs start + length <= size.
     */
    private TextBuffer deleteRange(int start, int length) {
        System.arraycopy(this.data, start + length, this.data, start, this.size - (start + length));
        this.size -= length;
        return this;
    }

    /**
     * Masking with 0xff returns bytes 128 to 255 as chars 128 to 255 rather than negative values;
     * the index is not checked against size.
     */
    public final char charAt(int index) {
        return (char) (this.data[index] & 0xff);
    }

    /**
     * Only the low 8 bits of c are stored.
     */
    public final TextBuffer appendChar(char c) {
        this.data[this.size++] = (byte) c;
        return this;
    }

    /**
     * Example: -42 inserts '-' at the old end, then '2' and then '4' just after it, which pushes
     * '2' right and gives "-42"; zero writes a single "0" because the do loop runs once.
     */
    public final TextBuffer appendInt(int value) {
        int pos = this.size;
        if (value < 0) {
            insertChar('-', pos);
            pos++;
            value = -value;
        }
        // Digits are inserted at the same position, so they end up in the right order
        do {
            insertChar((char) ('0' + value % 10), pos);
        } while ((value /= 10) != 0);
        return this;
    }

    public final TextBuffer appendBuffer(TextBuffer t) {
        return copyFrom(t, 0, t.size);
    }

    public final TextBuffer appendBufferFrom(TextBuffer t, int start) {
        return copyFrom(t, start, t.size - start);
    }

    /**
     * A length of zero or less copies nothing.
     */
    private TextBuffer copyFrom(TextBuffer t, int start, int length) {
        if (length > 0) {
            System.arraycopy(t.data, start, this.data, this.size, length);
            this.size += length;
        }
        return this;
    }

    /**
     * Each char keeps only its low 8 bits.
     */
    public final TextBuffer appendString(String s) {
        int len = s.length();
        for (int i = 0; i < len; i++) {
            this.data[this.size++] = (byte) s.charAt(i);
        }
        return this;
    }

    /**
     * Shifts the bytes from pos to the end right by one; pos may equal size, which appends.
     */
    public final TextBuffer insertChar(char c, int pos) {
        System.arraycopy(this.data, pos, this.data, pos + 1, this.size - pos);
        this.data[pos] = (byte) c;
        this.size++;
        return this;
    }

    // Inserts at index 1; the position argument is not used
    public final TextBuffer insertString(String s, int pos) {
        int dest = 1;
        int remaining = s.length();
        int src = 0;
        // Needs size of at least 1; the bytes after index 0 move right by the string's length
        // before the string is written into the gap.
        System.arraycopy(this.data, 1, this.data, remaining + 1, this.size - 1);
        this.size += remaining;
        while (--remaining >= 0) {
            this.data[dest++] = (byte) s.charAt(src++);
        }
        return this;
    }

    /**
     * Compares signed bytes with c, so only characters below 128 can be found; returns -1 when
     * start >= size.
     */
    public final int indexOf(char c, int start) {
        for (int i = start; i < this.size; i++) {
            if (this.data[i] == c) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Naive search that restarts one byte after the last candidate start on a mismatch. Example:
     * ",en," in ",de,en," fails at starts 0 to 2 and returns 3. An empty pattern returns -1.
     */
    private int indexOfString(String s) {
        int currentStart = 0;
        int bufferPos = 0;
        int matchCount = 0;
        if (s.length() != 0) {
            while (bufferPos < this.size) {
                if (this.data[bufferPos] != s.charAt(matchCount)) {
                    currentStart++;
                    bufferPos = currentStart;
                    matchCount = 0;
                    continue;
                }
                matchCount++;
                if (matchCount == s.length()) {
                    return currentStart;
                }
                bufferPos++;
            }
        }
        return -1;
    }

    /**
     * Searches strictly before start, so passing size scans the whole text; start <= 0 returns -1.
     */
    public final int lastIndexOf(char c, int start) {
        int k = start;
        do {
            k--;
            if (k < 0) {
                return -1;
            }
        } while (this.data[k] != c);
        return k;
    }

    // Searches backwards from the end for any of the given characters
    public final int indexOfAny(char[] chars) {
        int j = this.size;
        while (--j >= 0 && j < this.size) {
            for (int i = 0; i < chars.length; i++) {
                if (this.data[j] == chars[i]) {
                    return j;
                }
            }
        }
        return -1;
    }

    /**
     * Appends the bytes from start to the end onto destination.
     */
    public final void copyTailTo(TextBuffer destination, int start) {
        copyTo(destination, start, this.size - start);
    }

    /**
     * Appends to destination and advances its size; destination capacity is not checked.
     */
    public final void copyTo(TextBuffer destination, int start, int length) {
        for (int i = start; i < start + length; i++) {
            destination.data[destination.size++] = this.data[i];
        }
    }

    /**
     * Removes everything up to and including the first '\n'; a buffer without one is left
     * unchanged.
     */
    public final void deleteFirstLine() {
        int nl = indexOf('\n', 0);
        if (nl != -1) {
            deleteRange(0, nl + 1);
        }
    }

    /**
     * Removes the last '\n' and everything after it.
     */
    public final void deleteLastLine() {
        int nl = lastIndexOf('\n', this.size);
        if (nl != -1) {
            deleteRange(nl, this.size - nl);
        }
    }

    /**
     * Applies the dash rule to the whole text, so "a-b--c" becomes "ab-c".
     */
    public final void removeDashes() {
        removeDashesIn(0, this.size);
    }

    // Removes each dash in the range; the character after a removed dash is kept, so "--" becomes "-"
    private void removeDashesIn(int start, int length) {
        // After a deletion at i, length drops by the bytes skipped, the removed dash and the kept
        // byte after it. For "a-b--c" it goes 6, 3, 1.
        int i;
        while ((i = indexOf('-', start)) != -1 && i < start + length) {
            deleteRange(i, 1);
            length -= i - start + 2;
            i++;
            start = i;
        }
    }

    public final int wrapByBars(int maxWidth) {
        return wrapText(0, maxWidth, -1, '|');
    }

    public final int wrapByNewlines(int maxWidth) {
        return wrapText(0, maxWidth, -1, '\n');
    }

    public final int wrapLines(int maxWidth, int maxLines) {
        return wrapText(0, maxWidth, maxLines, '\n');
    }

    /**
     * Greedy word wrap in place from startPos. maxWidth counts characters, and each separator
     * counts as one. A word that would pass maxWidth, or any word after a '|' or '\n', starts a
     * new line: the separator before it becomes replaceChar. A single '-' is a soft break point
     * that is deleted unless a line ends on it. If maxLines is positive and reached, the buffer is
     * cut at the start of the next line and the summed line spans are returned; otherwise the size
     * before any edits is returned.
     */
    public final int wrapText(int startPos, int maxWidth, int maxLines, char replaceChar) {
        int oldSize = this.size;
        int totalWidth = 0;
        int currentPos = 0;
        int lineCount = 0;
        int lineStart = startPos;
        char lastChar = 0;
        int wasDash = 0;
        byte[] bytes = this.data;
        while (true) {
            // Find the first separator at or after startPos
            int nextPos = -1;
            search:
            for (int i = startPos; i < this.size; i++) {
                for (int k = 0; k < separators.length; k++) {
                    if (this.data[i] == separators[k]) {
                        nextPos = i;
                        break search;
                    }
                }
            }
            // Example: "ab cd ef" with maxWidth 5 and no line limit. The spaces at 2 and 5 bring
            // currentPos to 6, and the last word makes 8 > 5, so the space at 5 becomes the break,
            // giving "ab cd\nef" and returning 8.
            if (nextPos == -1) {
                // Counts the last word as if placed on the current line; a preceding single dash
                // is not counted because it vanishes when no break lands on it.
                int remain = currentPos + (this.size - startPos);
                if (wasDash == 0 && lastChar == '-') {
                    remain--;
                }
                if (remain <= maxWidth && lastChar != '|' && lastChar != '\n') {
                    removeDashesIn(lineStart, this.size - lineStart);
                    return oldSize;
                }
                // The last word does not fit, so the line breaks before it.
                totalWidth += startPos - lineStart;
                if (wasDash != 0) {
                    startPos--;
                }
                lineStart = replaceBreak(lineStart, startPos - 1, replaceChar);
                lineCount++;
                // Breaking before the last word made one more line; only when that line reaches
                // maxLines is the last word cut off.
                if (maxLines <= 0 || lineCount != maxLines) {
                    removeDashesIn(lineStart, this.size - lineStart);
                    return oldSize;
                }
                this.size = lineStart;
                return totalWidth;
            }
            // Adds the length of the word just scanned to the current line.
            currentPos += nextPos - startPos;
            if (wasDash == 0 && lastChar == '-') {
                currentPos--;
            }
            // A dash separator adds one because the dash stays visible at the end of a line that
            // breaks after it.
            if (currentPos + (bytes[nextPos] == 45 ? 1 : 0) > maxWidth || lastChar == '|' || lastChar == '\n') {
                totalWidth += startPos - lineStart;
                if (wasDash != 0) {
                    startPos--;
                }
                lineStart = replaceBreak(lineStart, startPos - 1, replaceChar);
                // Scanning resumes one byte into the new line, and currentPos starts at 1 to
                // match.
                startPos = lineStart + 1;
                lineCount++;
                // Each further '|' or '\n' right after the break is an empty line and is counted,
                // up to maxLines.
                while (startPos < this.size && lineCount < maxLines && (bytes[startPos - 1] == 124 || bytes[startPos - 1] == 10)) {
                    lineCount++;
                    startPos++;
                    lineStart++;
                }
                currentPos = 1;
                lastChar = 0;
                wasDash = 0;
                if (maxLines > 0 && lineCount == maxLines) {
                    this.size = lineStart;
                    return totalWidth;
                }
            } else {
                wasDash = 0;
                lastChar = (char) bytes[nextPos];
                startPos = nextPos + 1;
                currentPos++;
                // "--" stands for a literal dash, not a break point
                if (lastChar == '-' && bytes[startPos] == 45) {
                    // Marks that a "--" was passed, so the next width check does not discount the
                    // dash, and a break here steps back one byte.
                    wasDash = 1;
                    startPos++;
                }
            }
        }
    }

    /**
     * Writes replaceChar at breakPos. When breakPos holds '-', the dash is kept and replaceChar
     * goes after it, overwriting a second dash if one follows. Soft dashes earlier on the line are
     * then dropped. Returns the index just past replaceChar, moved left by the bytes removed,
     * which is where the next line starts.
     */
    private int replaceBreak(int start, int breakPos, char replaceChar) {
        if (this.data[breakPos] == 45) {
            breakPos++;
            if (this.data[breakPos] != 45) {
                insertChar(replaceChar, breakPos);
            } else {
                this.data[breakPos] = (byte) replaceChar;
            }
        } else {
            this.data[breakPos] = (byte) replaceChar;
        }
        int oldSize = this.size;
        removeDashesIn(start, (breakPos - start) - 1);
        return (breakPos - (oldSize - this.size)) + 1;
    }

    /**
     * Widest line of the whole text, in the units used by measureWidth.
     */
    public final int maxLineWidth() {
        return measureWidth(0, this.size, true);
    }

    public final int firstLineWidth() {
        return measureWidth(0, this.size, false);
    }

    /**
     * Each character counts 7, except a '^' followed by a digit, which counts 0 together with the
     * digit; a '^' at end - 1 counts 7. With multiline the text splits at '\n' and '|' and the
     * widest part wins; otherwise counting stops at the first break. Example: "ab^3c" gives 21. An
     * end of -1 or past size means size; a start outside [0, end) gives 0.
     */
    public final int measureWidth(int start, int end, boolean multiline) {
        int maxWidth = 0;
        int currentWidth = 0;
        if (end == -1 || end >= this.size) {
            end = this.size;
        }
        if (start >= 0 && start < end) {
            for (int i = start; i < end; i++) {
                char c;
                if ((c = (char) this.data[i]) == '\n' || c == '|') {
                    if (!multiline) {
                        break;
                    }
                    if (currentWidth > maxWidth) {
                        maxWidth = currentWidth;
                    }
                    currentWidth = 0;
                } else if (c == ' ' || c != '^' || i == end - 1) {
                    currentWidth += 7;
                } else {
                    // '^' followed by a digit is a code with no width
                    short charCode;
                    // A '^' followed by a non-digit counts 7, and i steps back so the next
                    // character is measured normally.
                    if ((charCode = (short) (this.data[++i] - 48)) < 0 || charCode > 9) {
                        currentWidth += 7;
                        i--;
                    }
                }
            }
        }
        return currentWidth > maxWidth ? currentWidth : maxWidth;
    }

    /**
     * Counts '\n' and '|' plus one, so an empty buffer gives 1.
     */
    public final int countLines() {
        int lines = 1;
        for (int i = 0; i < this.size; i++) {
            char c;
            if ((c = (char) this.data[i]) == '\n' || c == '|') {
                lines++;
            }
        }
        return lines;
    }

    /**
     * Returns fixed text, not the contents; read them with charAt or copyTo.
     */
    public final String toString() {
        return "Unsupported";
    }

    /**
     * Clears this buffer's bit and empties it; a buffer not in the pool is left untouched, size
     * included.
     */
    public final void release() {
        for (int i = 0; i < 7; i++) {
            if (buffers[i] == this) {
                bufferMask &= ~(1 << i);
                setSize(0);
                return;
            }
        }
    }

    /**
     * Lends the highest-numbered free pool buffer, or returns null when all seven are out. It
     * comes back empty because every path that clears a bit also resets size.
     */
    public static TextBuffer acquireLast() {
        for (int i = 6; i >= 0; i--) {
            if ((bufferMask & (1 << i)) == 0) {
                bufferMask |= 1 << i;
                return buffers[i];
            }
        }
        return null;
    }

    /**
     * Lends the lowest-numbered free pool buffer, or returns null when all seven are out.
     */
    public static TextBuffer acquire() {
        for (int i = 0; i < 7; i++) {
            if ((bufferMask & (1 << i)) == 0) {
                bufferMask |= 1 << i;
                return buffers[i];
            }
        }
        return null;
    }

    /**
     * Frees every pool buffer at once, including ones callers still hold.
     */
    public static void releaseAll() {
        bufferMask = 0;
        for (int i = 0; i < 7; i++) {
            buffers[i].setSize(0);
        }
    }

    /**
     * Depends on init's sizing pass; it replaces any existing arrays, so text already loaded in
     * the slot is dropped.
     */
    private static void allocateStringSlot(int slotIndex) {
        stringData[slotIndex] = new byte[bufferSizes[slotIndex]];
        stringOffsets[slotIndex] = new short[indexSizes[slotIndex]];
    }

    /**
     * After freeing, formatString on this slot reports error 85, and setLocale skips the slot
     * until reloadString allocates it again.
     */
    public static final void freeStringSlot(int slotIndex) {
        if (stringData[slotIndex] != null) {
            stringData[slotIndex] = null;
            stringOffsets[slotIndex] = null;
            System.gc();
        }
    }

    /**
     * Reads string 1 of slot 14 for each locale as a comma list of locale names. Both sides are
     * wrapped in commas so only whole entries match. Example: "pt-br" searches for ",pt-br," and
     * ",pt,". Returns the first locale 0 to 4 that matches, else the current localeIndex. Slot 14
     * is left holding the last locale tried.
     */
    private static int parseLocale(String locale) {
        int bestLocale = localeIndex;
        if (locale == null) {
            return bestLocale;
        }
        try {
            String simpleLocale = "";
            // A tag shorter than four chars, or with no dash at index 2, gets no short form; the
            // empty pattern never matches because indexOfString returns -1 for it.
            if (locale.length() > 3 && locale.charAt(2) == '-') {
                simpleLocale = new StringBuffer().append(",").append(locale.substring(0, 2)).append(",").toString();
            }
            String fullLocale = new StringBuffer().append(",").append(locale).append(",").toString();
            TextBuffer tempBuffer = acquireLast();
            loadIndex();
            for (int i = 0; i < 5; i++) {
                // Loads slot 14 again for each locale; the ascending check passes because 14
                // equals lastSlotIndex.
                loadString(i, 14);
                tempBuffer.setSize(0);
                formatString((short) 14, (short) 1, tempBuffer);
                tempBuffer.insertChar(',', 0);
                tempBuffer.appendChar(',');
                if (tempBuffer.indexOfString(fullLocale) != -1 || tempBuffer.indexOfString(simpleLocale) != -1) {
                    bestLocale = i;
                    break;
                }
            }
            closeIndex();
            tempBuffer.release();
            return bestLocale;
        } catch (IOException e) {
            App.showError(e, 666);
            return bestLocale;
        }
    }

    /**
     * Reloads every allocated slot in ascending order for the new locale, then tells Player; null
     * slots stay unloaded.
     */
    public static final void setLocale(int locale) {
        try {
            localeIndex = locale;
            loadIndex();
            for (int i = 0; i < 15; i++) {
                if (stringData[i] != null) {
                    loadString(localeIndex, i);
                }
            }
            closeIndex();
            Player.onLocaleChanged(locale);
        } catch (IOException e) {
            App.showError(e, 666);
        }
    }

    /**
     * Resetting lastSlotIndex and currentFileId lets the next loadString accept any slot and open
     * its file afresh.
     */
    public static final void loadIndex() throws IOException {
        stringTable = DataReader.loadTriples("/strings.idx");
        lastSlotIndex = -1;
        currentFileId = -1;
    }

    /**
     * A loadString after this fails on the null table and reports error 88.
     */
    public static final void closeIndex() {
        stringTable = null;
        DataReader.closeStream(stringStream);
        stringStream = null;
    }

    /**
     * Reads one slot's bytes for a locale into its preallocated array and records where each
     * string starts. The slot must be allocated, with room for the entry's size.
     */
    public static final void loadString(int locale, int slotIndex) {
        try {
            // Slots must be loaded in ascending order since the stream only moves forward
            if (slotIndex < lastSlotIndex) {
                App.showErrorCode(87);
            }
            lastSlotIndex = slotIndex;
            int fileId = stringTable[(slotIndex + locale * 15) * 3];
            int filePos = stringTable[(slotIndex + locale * 15) * 3 + 1];
            int dataSize = stringTable[(slotIndex + locale * 15) * 3 + 2];
            // A different file closes the old stream and opens "/strings<id>.bin" from its start.
            if (currentFileId != fileId) {
                DataReader.closeStream(stringStream);
                stringStream = App.openResource(new StringBuffer().append("/strings").append(fileId).append(".bin").toString());
                filePosition = 0;
                currentFileId = fileId;
            }
            InputStream is = stringStream;
            // Skips forward over the bytes between the current stream position and the entry.
            if (filePos != filePosition) {
                DataReader.readStreamChunked(is, filePos - filePosition, false);
                filePosition += filePos - filePosition;
            }
            DataReader.readFully(is, stringData[slotIndex], 0, dataSize);
            filePosition += dataSize;
            // Strings are zero-terminated; record where each one starts
            short[] offsets = stringOffsets[slotIndex];
            byte[] bytes = stringData[slotIndex];
            int entryIndex = 1;
            offsets[0] = 0;
            for (int b = 0; b < dataSize; b++) {
                if (bytes[b] == 0) {
                    offsets[entryIndex++] = (short) (b + 1);
                }
            }
        } catch (Exception e) {
            App.showError(e, 88);
        }
    }

    /**
     * For a slot that was freed or never allocated: new arrays, then a load within its own index
     * pass; any text already in the slot is replaced.
     */
    public static final void reloadString(int slotIndex) {
        try {
            allocateStringSlot(slotIndex);
            loadIndex();
            loadString(localeIndex, slotIndex);
            closeIndex();
        } catch (IOException e) {
            App.showError(e, 666);
        }
    }

    /**
     * Arguments build up until this is called; afterwards "%01" refers to the next argument
     * pushed.
     */
    public static final void resetArgs() {
        argCount = 0;
        argBuffer.setSize(0);
    }

    /**
     * Pushes one argument made of the single byte 0x88.
     */
    public static final void addBreakArg() {
        // The check lets up to 49 arguments in before error 50 is reported.
        if (argCount + 1 >= 50) {
            App.showError(new Exception("Added too many String Args"), 50);
        }
        argBuffer.appendChar((char) 0x88);
        argEnds[argCount++] = (short) argBuffer.size;
    }

    /**
     * Example: addIntArg(12) then addStringArg("ab") leaves argBuffer "12ab" and argEnds 2, 4, so
     * "%02" expands to "ab".
     */
    public static final void addIntArg(int value) {
        if (argCount + 1 >= 50) {
            App.showError(new Exception("Added too many String Args"), 50);
        }
        argBuffer.appendInt(value);
        argEnds[argCount++] = (short) argBuffer.size;
    }

    /**
     * Pushes the source bytes from start up to, but not including, end.
     */
    public static final void addBufferRangeArg(TextBuffer source, int start, int end) {
        if (argCount + 1 >= 50) {
            App.showError(new Exception("Added too many String Args"), 50);
        }
        source.copyTo(argBuffer, start, end - start);
        argEnds[argCount++] = (short) argBuffer.size;
    }

    public static final void addBufferArg(TextBuffer source) {
        if (argCount + 1 >= 50) {
            App.showError(new Exception("Added too many String Args"), 50);
        }
        argBuffer.appendBuffer(source);
        argEnds[argCount++] = (short) argBuffer.size;
    }

    public static final void addStringArg(String s) {
        if (argCount + 1 >= 50) {
            App.showError(new Exception("Added too many String Args"), 50);
        }
        argBuffer.appendString(s);
        argEnds[argCount++] = (short) argBuffer.size;
    }

    /**
     * Packed ids keep the slot in bits 10 to 14 and the string index in the low 10 bits.
     */
    public static final void appendStringId(short id) {
        formatIntoArg((short) ((id >> 10) & 31), (short) (id & 1023));
    }

    /**
     * Formats into a borrowed pool buffer and pushes the result as the next argument, so a later
     * "%NN" can use it; its own references read the arguments already pushed. Needs a free pool
     * buffer.
     */
    public static final void formatIntoArg(short slotIndex, short stringIndex) {
        TextBuffer temp = acquire();
        formatString(slotIndex, stringIndex, temp);
        addBufferArg(temp);
        temp.release();
    }

    /**
     * Example: packId(3, 5) is 3 * 1024 + 5 = 3077, which formatId splits back into slot 3 and
     * index 5.
     */
    public static final int packId(short slot, short index) {
        return (slot << 10) | index;
    }

    public static final void formatId(int packedId, TextBuffer output) {
        formatString((short) ((packedId >> 10) & 31), (short) (packedId & 1023), output);
    }

    // Copies a localized string into output, handling "\%", "\n" escapes and "%NN" argument references
    public static final void formatString(short slotIndex, short stringIndex, TextBuffer output) {
        // The text runs from the string's offset to the next zero byte; output grows with no
        // capacity check.
        byte[] bytes;
        if ((bytes = stringData[slotIndex]) == null) {
            App.showErrorCode(85);
        }
        if (stringIndex < 0 || stringIndex > stringOffsets[slotIndex].length) {
            App.showErrorCode(84);
        }
        short offset = stringOffsets[slotIndex][stringIndex];
        int c = bytes[offset] & 255;
        while (c != 0) {
            // After a backslash, "%" writes a bare percent and "n" writes a newline; any other
            // byte is copied together with the backslash.
            if (c == 92) {
                byte next;
                if ((next = bytes[++offset]) == 37) {
                    output.appendChar((char) next);
                } else if (next == 110) {
                    output.appendChar('\n');
                } else {
                    output.appendChar('\\');
                    output.appendChar((char) next);
                }
            } else if (c == 37) {
                // The two ASCII digits after '%' are 1-based: "%01" reads argument 0 and "%12"
                // argument 11. An index outside the pushed arguments reports error 86.
                int argIndex = (bytes[++offset] - 48) * 10;
                argIndex += bytes[++offset] - 48;
                if (--argIndex < 0 || argIndex >= argCount) {
                    App.showErrorCode(86);
                }
                short argStart = 0;
                short argEnd = argEnds[argIndex];
                if (argIndex > 0) {
                    argStart = argEnds[argIndex - 1];
                }
                argBuffer.copyTo(output, argStart, argEnd - argStart);
            } else {
                output.appendChar((char) c);
            }
            offset = (short) (offset + 1);
            c = bytes[offset] & 255;
        }
    }

    /**
     * Unlike formatId, the slot part is not masked to 5 bits.
     */
    public static void formatPacked(int packedId, TextBuffer output) {
        formatString((short) (packedId >> 10), (short) (packedId & 1023), output);
    }

    /**
     * True when the string's first byte is its zero terminator.
     */
    public static boolean isEmptyString(int packedId) {
        short stringIndex = (short) (packedId & 1023);
        int slotIndex = (short) (packedId >> 10);
        byte[] bytes;
        if ((bytes = stringData[slotIndex]) == null) {
            App.showErrorCode(85);
        }
        if (stringIndex < 0 || stringIndex > stringOffsets[slotIndex].length) {
            App.showErrorCode(84);
        }
        if ((bytes[stringOffsets[slotIndex][stringIndex]] & 255) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Shared result array of getGlyphInfo; each call overwrites it, so read it before the next
     * call.
     */
    private static final int[] charInfo = new int[6];

    /**
     * Index 0 gets c minus 33, so 'A' (65) gives 32, unless c is listed below; a listed code sets
     * its own index and, for some codes, a second one in index 3. Index 2 is 0 except -3 for code
     * 170, and indices 1, 4 and 5 are cleared.
     */
    public static int[] getGlyphInfo(char c) {
        int glyphIndex = c - 33;
        int alt = 0;
        charInfo[5] = 0;
        charInfo[4] = 0;
        charInfo[2] = 0;
        charInfo[1] = 0;
        switch (c) {
            case 133:
                glyphIndex = 94;
                break;
            case 139:
                glyphIndex = 101;
                break;
            case 140:
                glyphIndex = 142;
                break;
            case 141:
                glyphIndex = 100;
                break;
            case 153:
                glyphIndex = 107;
                break;
            case 156:
                glyphIndex = 143;
                break;
            case 161:
                glyphIndex = 120;
                break;
            case 162:
                glyphIndex = 127;
                break;
            case 166:
                glyphIndex = 124;
                break;
            case 169:
                glyphIndex = 106;
                break;
            case 170:
                glyphIndex = 135;
                charInfo[2] = -3;
                break;
            case 176:
                glyphIndex = 126;
                break;
            case 186:
                glyphIndex = 63;
                break;
            case 188:
                glyphIndex = 108;
                break;
            case 189:
                glyphIndex = 109;
                break;
            case 190:
                glyphIndex = 110;
                break;
            case 191:
                glyphIndex = 119;
                break;
            case 192:
                alt = 121;
                glyphIndex = 128;
                break;
            case 193:
                alt = 122;
                glyphIndex = 128;
                break;
            case 194:
                alt = 123;
                glyphIndex = 128;
                break;
            case 195:
                alt = 124;
                glyphIndex = 128;
                break;
            case 196:
                alt = 125;
                glyphIndex = 128;
                break;
            case 197:
                alt = 126;
                glyphIndex = 128;
                break;
            case 200:
                alt = 121;
                glyphIndex = 129;
                break;
            case 201:
                alt = 122;
                glyphIndex = 129;
                break;
            case 202:
                alt = 123;
                glyphIndex = 129;
                break;
            case 203:
                alt = 125;
                glyphIndex = 129;
                break;
            case 204:
                alt = 121;
                glyphIndex = 130;
                break;
            case 205:
                alt = 122;
                glyphIndex = 130;
                break;
            case 206:
                alt = 123;
                glyphIndex = 130;
                break;
            case 207:
                alt = 125;
                glyphIndex = 130;
                break;
            case 209:
                alt = 124;
                glyphIndex = 134;
                break;
            case 210:
                alt = 121;
                glyphIndex = 131;
                break;
            case 211:
                alt = 122;
                glyphIndex = 131;
                break;
            case 212:
                alt = 123;
                glyphIndex = 131;
                break;
            case 213:
                alt = 124;
                glyphIndex = 131;
                break;
            case 214:
                alt = 125;
                glyphIndex = 131;
                break;
            case 216:
                glyphIndex = 46;
                alt = 14;
                break;
            case 217:
                alt = 121;
                glyphIndex = 132;
                break;
            case 218:
                alt = 122;
                glyphIndex = 132;
                break;
            case 219:
                alt = 123;
                glyphIndex = 132;
                break;
            case 220:
                alt = 125;
                glyphIndex = 132;
                break;
            case 221:
                alt = 122;
                glyphIndex = 133;
                break;
            case 223:
                glyphIndex = 117;
                break;
            case 224:
                alt = 121;
                glyphIndex = 135;
                break;
            case 225:
                alt = 122;
                glyphIndex = 135;
                break;
            case 226:
                alt = 123;
                glyphIndex = 135;
                break;
            case 227:
                alt = 124;
                glyphIndex = 135;
                break;
            case 228:
                alt = 125;
                glyphIndex = 135;
                break;
            case 229:
                alt = 126;
                glyphIndex = 135;
                break;
            case 231:
                glyphIndex = 116;
                break;
            case 232:
                alt = 121;
                glyphIndex = 136;
                break;
            case 233:
                alt = 122;
                glyphIndex = 136;
                break;
            case 234:
                alt = 123;
                glyphIndex = 136;
                break;
            case 235:
                alt = 125;
                glyphIndex = 136;
                break;
            case 236:
                alt = 121;
                glyphIndex = 137;
                break;
            case 237:
                alt = 122;
                glyphIndex = 137;
                break;
            case 238:
                alt = 123;
                glyphIndex = 137;
                break;
            case 239:
                alt = 125;
                glyphIndex = 137;
                break;
            case 240:
                glyphIndex = 118;
                break;
            case 241:
                alt = 124;
                glyphIndex = 140;
                break;
            case 242:
                alt = 121;
                glyphIndex = 138;
                break;
            case 243:
                alt = 122;
                glyphIndex = 138;
                break;
            case 244:
                alt = 123;
                glyphIndex = 138;
                break;
            case 245:
                alt = 124;
                glyphIndex = 138;
                break;
            case 246:
                alt = 125;
                glyphIndex = 138;
                break;
            case 249:
                alt = 121;
                glyphIndex = 139;
                break;
            case 250:
                alt = 122;
                glyphIndex = 139;
                break;
            case 251:
                alt = 123;
                glyphIndex = 139;
                break;
            case 252:
                alt = 125;
                glyphIndex = 139;
                break;
            case 253:
                alt = 122;
                glyphIndex = 141;
                break;
            case 255:
                alt = 125;
                glyphIndex = 141;
                break;
        }
        charInfo[0] = (char) glyphIndex;
        charInfo[3] = (char) alt;
        return charInfo;
    }
}
