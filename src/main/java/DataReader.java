/*
 * Reads little-endian binary data from resource streams through one shared 15360-byte staging
 * buffer and a cursor into it. The bulk loaders refill that buffer in chunks with readBuffer,
 * which resets the cursor, and then decode values from it. A table resource starts with a 60-byte
 * header of 15 end offsets. loadTables stores those offsets; openTables, the readEntry methods and
 * closeTables then walk one forward-only stream whose position is tracked, so entries must be read
 * in ascending order. Record-store helpers save a byte array as the single record of a freshly
 * recreated store and read it back as a DataInputStream. All state is static, so these calls must
 * not interleave.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

final class DataReader {

    public static int formatVersion = 1;
    /**
     * Read cursor into buffer; readBuffer resets it to 0, and the single-value readers except
     * readShortAt advance it.
     */
    private static int bufferPos = 0;
    /**
     * Staging area for every chunked loop, which caps each chunk at 15360 bytes, 7680 shorts or
     * 3840 ints.
     */
    public static final byte[] buffer = new byte[15360];
    /**
     * End offset of each of the 15 table entries, counted from the first byte after the 60-byte
     * header; entry i spans from seekTable[i-1] (0 for entry 0) to seekTable[i] and begins with a
     * 4-byte count.
     */
    private static int[] seekTable = new int[15];
    /**
     * Bytes consumed from tableStream since the header.
     */
    private static int streamPos;
    private static InputStream tableStream;
    /**
     * Set by openOrCreateStore when it fails: 1 store full, 2 invalid record id, 3 any other
     * error; saveRecord clears and reads it.
     */
    private static int errorCode = 0;
    public static int classLoaded = 0;

    /**
     * A single read may return fewer bytes than asked, so each pass writes at offset + length -
     * remaining; with length 10 and a first read of 4, the next read fills 6 bytes from offset +
     * 4. End of stream before length bytes throws, and a length of 0 reads nothing.
     */
    public static void readFully(InputStream stream, byte[] dest, int offset, int length) throws IOException {
        for (int remaining = length, read; remaining > 0; remaining -= read) {
            if ((read = stream.read(dest, offset + length - remaining, remaining)) < 0) {
                throw new IOException("unexpected end of stream");
            }
        }
    }

    /** Closes a resource stream; a missing stream or a failed close is let pass. */
    public static void closeStream(InputStream stream) {
        try {
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Fills count shorts with bytes as 0..255, one buffer load per chunk; a count of 20000 reads
     * 15360 and then 4640 bytes.
     */
    public static void readUnsignedBytes(InputStream stream, short[] dest, int offset, int count) throws IOException {
        while (count > 0) {
            int chunk = 15360 > count ? count : 15360;
            count -= chunk;
            readBuffer(stream, chunk);
            while (--chunk >= 0) {
                dest[offset++] = readUnsignedByte();
            }
        }
    }

    /**
     * Like readUnsignedBytes but shifts each byte left by 3, so a byte of 255 becomes 2040.
     */
    public static void readByteScaled(InputStream stream, short[] dest, int offset, int count) throws IOException {
        while (count > 0) {
            int chunk = 15360 > count ? count : 15360;
            count -= chunk;
            readBuffer(stream, chunk);
            while (--chunk >= 0) {
                dest[offset++] = (short) ((buffer[bufferPos] & 255) << 3); bufferPos++;
            }
        }
    }

    /**
     * Chunks hold 7680 values, so each 2-byte load exactly fills the 15360-byte buffer.
     */
    public static void readShortData(InputStream stream, short[] dest, int offset, int count) throws IOException {
        while (count > 0) {
            int chunk = 7680 > count ? count : 7680;
            count -= chunk;
            readBuffer(stream, chunk << 1);
            while (--chunk >= 0) {
                dest[offset++] = readShort();
            }
        }
    }

    /**
     * Stores shorts as 0..65535 in an int array, with no sign extension.
     */
    public static void readUnsignedShorts(InputStream stream, int[] dest, int offset, int count) throws IOException {
        while (count > 0) {
            int chunk = 7680 > count ? count : 7680;
            count -= chunk;
            readBuffer(stream, chunk << 1);
            while (--chunk >= 0) {
                dest[offset++] = readUnsignedShort();
            }
        }
    }

    public static void readIntArray(InputStream stream, int[] dest, int offset, int count) throws IOException {
        while (count > 0) {
            int chunk = 3840 > count ? count : 3840;
            count -= chunk;
            readBuffer(stream, chunk << 2);
            while (--chunk >= 0) {
                dest[offset++] = readInt();
            }
        }
    }

    public static final void skipBlockHeader(InputStream stream) throws IOException {
        readBuffer(stream, 4);
    }

    /**
     * Overwrites buffer[0..3] with four fixed bytes and writes them, so any data still waiting in
     * that part of the buffer is lost.
     */
    public static final void writeMagic(OutputStream stream) throws IOException {
        buffer[0] = -66;
        buffer[1] = -70;
        buffer[2] = -2;
        buffer[3] = -54;
        stream.write(buffer, 0, 4);
    }

    /**
     * Resetting the cursor first discards any unread bytes of the previous chunk; length must not
     * exceed 15360.
     */
    public static final void readBuffer(InputStream stream, int length) throws IOException {
        bufferPos = 0;
        readFully(stream, buffer, 0, length);
    }

    /**
     * Skips length bytes by loading them into the buffer one chunk at a time, since the streams
     * here are only read forward; with refresh set, Player.refresh(false) runs after each chunk.
     */
    public static final void readStreamChunked(InputStream stream, int length, boolean refresh) throws IOException {
        for (int pos = 0; pos < length; pos += 15360) {
            readBuffer(stream, pos + 15360 > length ? length - pos : 15360);
            if (refresh) {
                Player.refresh(false);
            }
        }
    }

    public static final byte readByte() {
        return buffer[bufferPos++];
    }

    public static final short readUnsignedByte() {
        return (short) (buffer[bufferPos++] & 255);
    }

    /**
     * Reads at an absolute index and leaves the cursor alone.
     */
    public static final short readShortAt(int index) {
        return (short) ((buffer[index] & 255) + (buffer[index + 1] << 8 & 65280));
    }

    /**
     * Low byte first: bytes 0x34, 0x12 give 0x1234; the 65280 mask keeps only bits 8..15 of the
     * sign-extended high byte.
     */
    public static final short readShort() {
        short value = (short) ((buffer[bufferPos] & 255) + (buffer[bufferPos + 1] << 8 & 65280));
        bufferPos += 2;
        return value;
    }

    public static final int readUnsignedShort() {
        int value = (buffer[bufferPos] & 255) + (buffer[bufferPos + 1] << 8 & 65280);
        bufferPos += 2;
        return value;
    }

    /**
     * Least significant byte first; each shifted byte is masked to its own lane so sign extension
     * cannot spill into higher bits.
     */
    public static final int readInt() {
        int value = buffer[bufferPos + 3] << 24 & -16777216 | buffer[bufferPos + 2] << 16 & 16711680 | buffer[bufferPos + 1] << 8 & 65280 | buffer[bufferPos] & 255;
        bufferPos += 4;
        return value;
    }

    /**
     * Format is a 2-byte count, then 5-byte records of one kind byte and one int, then a trailing
     * record. The result holds count triples of kind, start value and length, where the length is
     * the next non-zero value minus the start. Records of kind -1 add no triple, but a non-zero
     * value in one still closes the previous length. The first record must carry a zero value,
     * since a non-zero value at index 0 would address triples[-1]. Example: count 2, records
     * (3,0), (5,40) and trailing (x,90) give 3,0,40,5,40,50.
     */
    public static final int[] loadTriples(String name) throws IOException {
        InputStream stream = App.openResource(name);
        readBuffer(stream, 2);
        short count;
        int[] triples = new int[(count = readShort()) * 3];
        int index = 0;
        do {
            int remaining;
            // The size is recomputed from the triples still missing; 15360 is a whole number of
            // 5-byte records, and kind -1 records leave index short, which forces another pass.
            int chunk = (remaining = (count - index) * 5) > 15360 ? 15360 : remaining;
            readBuffer(stream, chunk);
            for (int pos = 0; pos < chunk; pos += 5) {
                byte kind = readByte();
                int value;
                // a non-zero value closes the previous entry's length
                if ((value = readInt()) != 0) {
                    triples[index * 3 - 1] = value - triples[index * 3 - 2];
                }
                if (kind != -1) {
                    triples[index * 3] = kind;
                    triples[index * 3 + 1] = value;
                    index++;
                }
            }
        } while (index != count);
        // The trailing record's kind byte is discarded; its value closes the last entry.
        readBuffer(stream, 5);
        readByte();
        triples[index * 3 - 1] = readInt() - triples[index * 3 - 2];
        stream.close();
        return triples;
    }

    /**
     * Fills seekTable from the 60-byte header; failures are reported through App.showError with
     * code 77.
     */
    public static void loadTables() {
        InputStream stream = App.openResource("/tables.bin");
        try {
            readBuffer(stream, 60);
            for (int i = 0; i < 15; i++) {
                seekTable[i] = readInt();
            }
            stream.close();
            System.gc();
        } catch (IOException e) {
            App.showError(e, 77);
        }
    }

    /**
     * Skips the header, which loadTables has already parsed into seekTable, and keeps the stream
     * open at position 0 for later entry reads.
     */
    public static void openTables() throws IOException {
        InputStream stream = App.openResource("/tables.bin");
        readStreamChunked(stream, 60, false);
        streamPos = 0;
        tableStream = stream;
    }

    /**
     * Moves forward by discarding bytes; an entry that lies before the current position cannot be
     * reached and throws.
     */
    private static void seekToEntry(int entry) throws IOException {
        int target = 0;
        if (entry > 0) {
            target = seekTable[entry - 1];
        }
        if (target < streamPos) {
            throw new IOException("seekTable seeking backwards");
        }
        readStreamChunked(tableStream, target - streamPos, false);
        streamPos = target;
    }

    public static void closeTables() throws IOException {
        tableStream.close();
        tableStream = null;
        System.gc();
    }

    /**
     * Payload bytes without the 4-byte count prefix; with seekTable[0] = 100 and seekTable[1] =
     * 260, entry 1 holds 260 - 4 - 100 = 156 bytes, which is 78 shorts or 39 ints.
     */
    public static int entrySize(int entry) {
        int end = seekTable[entry] - 4;
        if (entry == 0) {
            return end;
        }
        return end - seekTable[entry - 1];
    }

    public static int entryShortCount(int entry) {
        int end = seekTable[entry] - 4;
        if (entry == 0) {
            return end / 2;
        }
        return (end - seekTable[entry - 1]) / 2;
    }

    public static int entryIntCount(int entry) {
        int end = seekTable[entry] - 4;
        if (entry == 0) {
            return end / 4;
        }
        return (end - seekTable[entry - 1]) / 4;
    }

    /**
     * The prefix holds a byte count, and dest must have room for it. streamPos grows by payload
     * plus prefix so the next seek skips only the gap. Errors are reported with code 77, not
     * thrown.
     */
    public static void readEntryBytes(byte[] dest, int entry) {
        try {
            seekToEntry(entry);
            readBuffer(tableStream, 4);
            int size = readInt();
            readFully(tableStream, dest, 0, size);
            streamPos += size + 4;
        } catch (Exception e) {
            App.showError(e, 77);
        }
    }

    public static void readEntryShorts(short[] dest, int entry) {
        try {
            seekToEntry(entry);
            readBuffer(tableStream, 4);
            // The prefix counts shorts, so it is doubled into bytes; 15360-byte chunks are even,
            // so no short straddles two chunks.
            int size = readInt() << 1;
            int index = 0;
            for (int pos = 0; pos < size; pos += 15360) {
                int chunk = (pos + 15360 > size ? size - pos : 15360);
                readBuffer(tableStream, chunk);
                for (int i = 0; i < chunk; i += 2) {
                    dest[index++] = readShort();
                }
            }
            streamPos += size + 4;
        } catch (Exception e) {
            App.showError(e, 77);
        }
    }

    public static void readEntryInts(int[] dest, int entry) {
        try {
            seekToEntry(entry);
            readBuffer(tableStream, 4);
            // The prefix counts ints; 15360 is a multiple of 4, so no int straddles chunks.
            int size = readInt() << 2;
            int index = 0;
            for (int pos = 0; pos < size; pos += 15360) {
                int chunk = (pos + 15360 > size ? size - pos : 15360);
                readBuffer(tableStream, chunk);
                for (int i = 0; i < chunk; i += 4) {
                    dest[index++] = readInt();
                }
            }
            streamPos += size + 4;
        } catch (Exception e) {
            App.showError(e, 77);
        }
    }

    /**
     * Reads the first record the enumeration returns into memory, then closes the store in the
     * finally block, so the returned stream no longer needs the store. A store that does not exist
     * throws, because creation is off.
     */
    public static DataInputStream openRecordInput(String name) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, false);
        ByteArrayInputStream input;
        try {
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            input = new ByteArrayInputStream(store.getRecord(records.nextRecordId()));
        } catch (Exception e) {
            throw e;
        } finally {
            store.closeRecordStore();
            System.gc();
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {}
        }
        return new DataInputStream(input);
    }

    /**
     * Returns null on failure and leaves the reason in errorCode instead of throwing.
     */
    private static RecordStore openOrCreateStore(String name) {
        try {
            return RecordStore.openRecordStore(name, true);
        } catch (RecordStoreFullException e) {
            errorCode = 1;
            return null;
        } catch (InvalidRecordIDException e) {
            errorCode = 2;
            return null;
        } catch (Exception e) {
            errorCode = 3;
            return null;
        }
    }

    /**
     * Close failures are reported with code 82, separately for exceptions and errors.
     */
    private static void closeStore(RecordStore store) {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
            App.showError(e, 82);
        } catch (Error e) {
            App.showErrorCode(82);
        }
    }

    /**
     * Deletes any existing store first so the new one holds only this record.
     */
    public static void saveRecord(String name, byte[] data) {
        clearRecordStore(name);
        errorCode = 0;
        RecordStore store;
        // Runs until a store opens or an error code is set; since openOrCreateStore sets a code
        // whenever it returns null, this makes one attempt.
        for (store = null; store == null && errorCode == 0; store = openOrCreateStore(name)) {}
        // Turns the error code into a matching exception for the report with code 83.
        if (errorCode != 0) {
            if (errorCode == 1) {
                App.showError(new RecordStoreFullException("File System Full."), 83);
            } else if (errorCode == 2) {
                App.showError(new InvalidRecordIDException("Invalid Record ID."), 83);
            } else {
                App.showError(new RecordStoreException("File System Error."), 83);
            }
        }
        if (store != null) {
            try {
                store.addRecord(data, 0, data.length);
            } catch (Throwable e) {
                App.showError(e, 83);
            } finally {
                closeStore(store);
                System.gc();
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {}
            }
        } else {
            TextBuffer.addIntArg(83);
            Player.showMessage((short) 0, (short) 36);
            Player.refresh(true);
            App.showError(new RecordStoreFullException("Cannot add RecordStore."), 83);
        }
        System.gc();
    }

    /**
     * listRecordStores returns null when no store exists, which counts as not found.
     */
    public static boolean recordStoreExists(String name) {
        String[] names;
        if ((names = RecordStore.listRecordStores()) != null) {
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Deletes until the name is no longer listed. A store that vanished between check and delete
     * just rechecks; any other store error is reported with code 81 and stops.
     */
    public static void clearRecordStore(String name) {
        for (; recordStoreExists(name); ) {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (RecordStoreNotFoundException e) {
                continue;
            } catch (RecordStoreException e) {
                App.showError(e, 81);
                return;
            }
        }
    }

    /**
     * Creates the store empty if it is absent, then closes it at once.
     */
    public static void touchRecordStore(String name) {
        RecordStore store;
        if ((store = openOrCreateStore(name)) != null) {
            closeStore(store);
            System.gc();
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {}
        }
    }
}
