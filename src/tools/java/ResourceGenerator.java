import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Builds the game's start-up resources from the plain-text sources in src/tools/resources:
 * tables.bin, images.idx + images0.bin, strings.idx + strings0.bin, menus.bin, sounds.idx +
 * sounds0.bin. Runs on the desktop (plain Java 8, java.awt/javax.imageio).
 *
 * Usage: java -cp CLASSES ResourceGenerator [sourceDir [outputDir [fontFile]]]
 * defaults: src/tools/resources, target/classes, /usr/share/fonts/truetype/dejavu/DejaVuSansMono-Bold.ttf
 *
 * Every layout below follows the reader in src/main/java (DataReader, App, TextBuffer,
 * MenuController, Sound). All multi-byte values are little-endian.
 */
public class ResourceGenerator {

	/** DataReader.buffer size: every single image and every "skip" chunk must fit in it. */
	static final int BUFFER_SIZE = 15360;

	/** TextBuffer.indexSizes - 1: the exact number of strings each slot must hold. */
	static final int[] SLOT_COUNTS = {250, 182, 13, 385, 185, 143, 123, 156, 157, 97, 94, 39, 44, 14, 2};
	/**
	 * strings.idx holds LOCALES * 15 entries, one per locale and slot.
	 */
	static final int LOCALES = 5;

	File src;
	File out;
	String fontFile;

	public static void main(String[] args) throws Exception {
		ResourceGenerator g = new ResourceGenerator();
		g.src = new File(args.length > 0 ? args[0] : "src/tools/resources");
		g.out = new File(args.length > 1 ? args[1] : "target/classes");
		g.fontFile = args.length > 2 ? args[2] : "/usr/share/fonts/truetype/dejavu/DejaVuSansMono-Bold.ttf";
		// The output directory must exist before the first write, or FileOutputStream fails.
		g.out.mkdirs();
		g.writeTables();
		g.writeImages();
		g.writeStrings();
		g.writeMenus();
		g.writeSounds();
		g.writeTextures();
		// Levels 1..10 each need a mapN.txt; a missing one ends the run with an exception.
		for (int level = 1; level <= 10; level++) {
			g.writeMap(level);
		}
	}

	// ---------------------------------------------------------------- helpers

	static List<String[]> readLines(File f) throws IOException {
		List<String[]> lines = new ArrayList<String[]>();
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
		try {
			String line;
			int no = 0;
			while ((line = r.readLine()) != null) {
				no++;
				// A '#' anywhere starts a comment, so no value in these files can contain '#'.
				int hash = line.indexOf('#');
				if (hash >= 0) {
					line = line.substring(0, hash);
				}
				line = line.trim();
				if (line.length() != 0) {
					String[] words = line.split("\\s+");
					lines.add(words);
				}
			}
		} finally {
			r.close();
		}
		return lines;
	}

	static int num(String s) {
		s = s.trim();
		boolean neg = s.startsWith("-");
		if (neg) {
			s = s.substring(1);
		}
		// The sign is removed before the hex prefix so "-0x10" parses. Parsing as a long and then
		// narrowing lets "0xFFFFFFFF" give -1 instead of overflowing.
		long v = s.startsWith("0x") || s.startsWith("0X") ? Long.parseLong(s.substring(2), 16) : Long.parseLong(s);
		return (int) (neg ? -v : v);
	}

	static void le16(ByteArrayOutputStream b, int v) {
		b.write(v & 255);
		// Only the low 16 bits are kept, so -1 writes FF FF.
		b.write(v >> 8 & 255);
	}

	static void le32(ByteArrayOutputStream b, int v) {
		b.write(v & 255);
		b.write(v >> 8 & 255);
		b.write(v >> 16 & 255);
		b.write(v >> 24 & 255);
	}

	void write(String name, byte[] data) throws IOException {
		FileOutputStream f = new FileOutputStream(new File(out, name));
		try {
			f.write(data);
		} finally {
			f.close();
		}
		System.out.println(name + ": " + data.length + " bytes");
	}

	/**
	 * The index format of DataReader.loadTriples: i16 count, then 5-byte records {i8 kind, i32
	 * offset}; a record with a non-zero offset closes the previous entry. An entry that starts a
	 * new file at offset 0 is preceded by {-1, end of the previous file}. A trailing record gives
	 * the end of the last entry. Every entry but a file's first must have at least one byte.
	 */
	static byte[] indexFile(int[] kinds, int[] offsets, int[] lengths) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int n = kinds.length;
		le16(b, n);
		for (int i = 0; i < n; i++) {
			// After the first entry, an offset of 0 marks a new file, and the previous end is
			// recorded first. When the previous entry is empty, no such record is written, so
			// sounds.idx, with all lengths 0, has none.
			if (i > 0 && offsets[i] == 0 && lengths[i - 1] != 0) {
				// write(int) keeps the low byte, so this writes 0xFF.
				b.write(-1);
				le32(b, offsets[i - 1] + lengths[i - 1]);
			}
			// Entries must be contiguous: one at 100 with length 20 must be followed by offset 120
			// or 0.
			if (i > 0 && offsets[i] != 0 && offsets[i] != offsets[i - 1] + lengths[i - 1]) {
				throw new IllegalStateException("index entries must be packed back to back");
			}
			b.write(kinds[i]);
			le32(b, offsets[i]);
		}
		b.write(0);
		// The closing record gives the end of the last entry; with no entries it is 0.
		le32(b, n == 0 ? 0 : offsets[n - 1] + lengths[n - 1]);
		return b.toByteArray();
	}

	// ---------------------------------------------------------------- tables.bin

	/**
	 * tables.bin: 15 i32 header ends (seekTable[i] = sum over j<=i of 4 + data bytes of j,
	 * counted from byte 60), then each section as an i32 count (bytes, shorts or ints by the
	 * section's type) followed by its data. Source: tables.txt.
	 */
	void writeTables() throws IOException {
		ByteArrayOutputStream[] data = new ByteArrayOutputStream[15];
		int[] counts = new int[15];
		int[] unit = new int[15];
		// A value line before any section line fails on index -1.
		int cur = -1;
		for (String[] w : readLines(new File(src, "tables.txt"))) {
			String op = w[0];
			if (op.equals("section")) {
				cur = num(w[1]);
				data[cur] = new ByteArrayOutputStream();
				unit[cur] = w[2].equals("bytes") ? 1 : w[2].equals("shorts") ? 2 : w[2].equals("ints") ? 4 : -1;
				if (unit[cur] < 0) {
					throw new IllegalArgumentException("unknown section type " + w[2]);
				}
				continue;
			}
			List<Integer> vals = new ArrayList<Integer>();
			if (op.equals("values")) {
				for (int i = 1; i < w.length; i++) {
					vals.add(num(w[i]));
				}
			} else if (op.equals("fill")) {
				for (int i = num(w[1]); --i >= 0; ) {
					vals.add(num(w[2]));
				}
			} else if (op.equals("repeat")) {
				for (int t = num(w[1]); --t >= 0; ) {
					for (int i = 2; i < w.length; i++) {
						vals.add(num(w[i]));
					}
				}
			} else if (op.equals("sine")) {
				// sine COUNT AMPLITUDE: round(A * sin(2 pi i / COUNT))
				int n = num(w[1]);
				int a = num(w[2]);
				for (int i = 0; i < n; i++) {
					// For example, "sine 4 100" gives 0, 100, 0, -100.
					vals.add((int) Math.round(a * Math.sin(2 * Math.PI * i / n)));
				}
			} else if (op.equals("gradient")) {
				// gradient COUNT FROM TO: 0xRRGGBB colours blended from FROM to TO
				int n = num(w[1]);
				int from = num(w[2]);
				int to = num(w[3]);
				for (int i = 0; i < n; i++) {
					int c = 0;
					for (int sh = 0; sh <= 16; sh += 8) {
						int x = from >> sh & 255;
						int y = to >> sh & 255;
						// Dividing by n - 1 makes the last entry exactly TO, and max() avoids
						// division by zero when n is 1. For example, 3 steps from 0x000000 to
						// 0x0000FF give 0, 127, 255; each channel is truncated separately.
						c |= (x + (y - x) * i / Math.max(n - 1, 1)) << sh;
					}
					vals.add(c);
				}
			} else if (op.equals("rows")) {
				// rows WIDTH HEIGHT LEVELS: a WIDTH x HEIGHT texture whose index runs 0..LEVELS-1
				// from the top row to the bottom, with a light ripple
				int wd = num(w[1]);
				int ht = num(w[2]);
				int levels = num(w[3]);
				for (int y = 0; y < ht; y++) {
					for (int x = 0; x < wd; x++) {
						// The row band plus a ripple of at most +-2, clamped to 0..LEVELS-1 on the
						// next line.
						int v = y * levels / ht + (int) Math.round(2 * Math.sin(2 * Math.PI * x / wd * 3 + y * 0.2));
						vals.add(Math.max(0, Math.min(levels - 1, v)));
					}
				}
			} else if (op.equals("le16")) {
				// little-endian shorts inside a byte section
				if (unit[cur] != 1) {
					throw new IllegalArgumentException("le16 only in byte sections");
				}
				for (int i = 1; i < w.length; i++) {
					int v = num(w[i]);
					vals.add(v & 255);
					vals.add(v >> 8 & 255);
				}
			} else {
				throw new IllegalArgumentException("tables.txt: unknown line " + op);
			}
			for (int v : vals) {
				// Values are truncated to the unit's width, so 300 in a byte section stores 44.
				if (unit[cur] == 1) {
					data[cur].write(v);
				} else if (unit[cur] == 2) {
					le16(data[cur], v);
				} else {
					le32(data[cur], v);
				}
				// Counts are in units, not bytes; each le16 value adds two byte entries.
				counts[cur]++;
			}
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int end = 0;
		// All 15 sections must be present. Each end adds a 4-byte count: 3 bytes in section 0 give
		// 7, and 2 shorts in section 1 then give 15.
		for (int i = 0; i < 15; i++) {
			if (data[i] == null) {
				throw new IllegalArgumentException("tables.txt: section " + i + " missing");
			}
			end += 4 + data[i].size();
			le32(b, end);
		}
		for (int i = 0; i < 15; i++) {
			le32(b, counts[i]);
			data[i].writeTo(b);
		}
		write("tables.bin", b.toByteArray());
	}

	// ---------------------------------------------------------------- images

	/**
	 * images.idx (loadTriples: bank, offset, size) and images0.bin (the PNGs back to back, in id
	 * order, since one bank is read forward only). Source: images.txt, one line per id:
	 * "ID font" or "ID blank WIDTH HEIGHT [X Y W H COLOUR]...". Ids missing from the list get a 1x1
	 * blank image.
	 */
	void writeImages() throws IOException {
		Map<Integer, String[]> list = new TreeMap<Integer, String[]>();
		// With an empty images.txt, n is 0 and both files are written empty.
		int max = -1;
		for (String[] w : readLines(new File(src, "images.txt"))) {
			list.put(num(w[0]), w);
			max = Math.max(max, num(w[0]));
		}
		int n = max + 1;
		int[] kinds = new int[n];
		int[] offsets = new int[n];
		int[] lengths = new int[n];
		ByteArrayOutputStream bank = new ByteArrayOutputStream();
		// Ids are written in ascending order with no gaps, because the bank is read forward.
		for (int id = 0; id < n; id++) {
			String[] w = list.get(id);
			BufferedImage img;
			if (w != null && w[1].equals("font")) {
				img = fontSheet();
			} else if (w != null && w[1].equals("blank")) {
				img = blank(num(w[2]), num(w[3]));
				// then any X Y WIDTH HEIGHT COLOUR: an opaque rectangle of a flat colour
				Graphics2D g = img.createGraphics();
				// A trailing group of fewer than five numbers is ignored.
				for (int i = 4; i + 4 < w.length; i += 5) {
					g.setColor(new Color(num(w[i + 4])));
					g.fillRect(num(w[i]), num(w[i + 1]), num(w[i + 2]), num(w[i + 3]));
				}
				g.dispose();
			} else {
				img = blank(1, 1);
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(img, "png", png);
			if (png.size() > BUFFER_SIZE) {
				throw new IllegalStateException("image " + id + " is " + png.size() + " bytes, over " + BUFFER_SIZE);
			}
			// Every image is in bank 0 and starts after the previous one, so indexFile writes no
			// -1 record.
			kinds[id] = 0;
			offsets[id] = bank.size();
			lengths[id] = png.size();
			png.writeTo(bank);
		}
		write("images.idx", indexFile(kinds, offsets, lengths));
		write("images0.bin", bank.toByteArray());
	}

	static BufferedImage blank(int w, int h) {
		return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
	}

	/**
	 * The font sheet read by Painter.drawChar: 16 glyphs per row, 9x12 cells, 144 glyphs (9
	 * rows). Glyph numbers are those of TextBuffer.getGlyphInfo: 0..93 are ASCII 33..126, the
	 * rest accents, accent bases and a few symbols. Glyphs are white (the colour codes AND the
	 * pixels with a palette colour) with a black outline.
	 */
	BufferedImage fontSheet() throws IOException {
		// Glyph numbers never assigned here stay blank, apart from 104 and the accent and base
		// ranges.
		String[] glyphs = new String[144];
		for (int i = 0; i < 94; i++) {
			glyphs[i] = String.valueOf((char) (33 + i));
		}
		glyphs[94] = "\u2026";
		glyphs[100] = "\u203a";
		glyphs[101] = "\u2039";
		glyphs[102] = "\u2022";
		glyphs[103] = "\u00b7";
		// chars 0x84 and 0x8a: the menu cursor (Painter.drawStyledText), plain and highlighted
		glyphs[99] = "\u25b7";
		glyphs[105] = "\u25b6";
		glyphs[106] = "\u00a9";
		glyphs[107] = "\u2122";
		glyphs[108] = "\u00bc";
		glyphs[109] = "\u00bd";
		glyphs[110] = "\u00be";
		glyphs[116] = "\u00e7";
		glyphs[117] = "\u00df";
		glyphs[118] = "\u00f0";
		glyphs[119] = "\u00bf";
		glyphs[120] = "\u00a1";
		glyphs[127] = "\u00a2";
		// 121..126: accents drawn over a base glyph (grave, acute, circumflex, tilde, diaeresis,
		// ring); 128..141: the bases they sit on.
		String accents = "`\u00b4^~\u00a8\u00b0";
		String bases = "AEIOUYNae\u0131ouny";
		glyphs[142] = "\u0152";
		glyphs[143] = "\u0153";

		Font font;
		try {
			// The font file is used at size 10; if it cannot be loaded, bold Monospaced is used
			// instead.
			font = Font.createFont(Font.TRUETYPE_FONT, new File(fontFile)).deriveFont(Font.PLAIN, 10f);
		} catch (Exception e) {
			System.out.println("font " + fontFile + " not found, using Monospaced");
			font = new Font(Font.MONOSPACED, Font.BOLD, 10);
		}
		// 16 columns of 9 pixels by 9 rows of 12 pixels: 144 x 108.
		BufferedImage sheet = new BufferedImage(16 * 9, 9 * 12, BufferedImage.TYPE_INT_ARGB);
		for (int i = 0; i < 144; i++) {
			BufferedImage cell = new BufferedImage(9, 12, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = cell.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			g.setColor(Color.WHITE);
			if (i >= 121 && i <= 126) {
				// accent marks sit in the top rows of the cell
				g.setFont(font);
				g.drawString(String.valueOf(accents.charAt(i - 121)), 1, 10);
				// Moving the mark to row 1 rather than 0 leaves room for the outline pixel above
				// it.
				moveToTop(cell, 1);
			} else if (i >= 128 && i <= 141) {
				char c = bases.charAt(i - 128);
				// capitals sit one row lower so the accent fits above them
				g.setFont(font);
				// The baseline is y 10 in a 12-row cell; capitals move down one row.
				g.drawString(String.valueOf(c), 1, Character.isUpperCase(c) ? 11 : 10);
			} else if (i == 104) {
				// glyph 104 (char 0x89) strikes through a disabled menu label
				g.drawLine(0, 6, 8, 6);
			} else if (glyphs[i] != null) {
				g.setFont(font);
				g.drawString(glyphs[i], 1, 10);
			}
			g.dispose();
			outline(cell);
			for (int y = 0; y < 12; y++) {
				for (int x = 0; x < 9; x++) {
					// Glyph i goes to column i & 15, row i >> 4; glyph 100 lands at pixel 36, 72.
					sheet.setRGB((i & 15) * 9 + x, (i >> 4) * 12 + y, cell.getRGB(x, y));
				}
			}
		}
		return sheet;
	}

	/** Shifts the drawn pixels up so the topmost one is on row top. */
	static void moveToTop(BufferedImage cell, int top) {
		int first = -1;
		for (int y = 0; y < cell.getHeight() && first < 0; y++) {
			for (int x = 0; x < cell.getWidth(); x++) {
				// Alpha above 0x80 counts as drawn, the same threshold outline() uses.
				if ((cell.getRGB(x, y) >>> 24) > 0x80) {
					first = y;
					break;
				}
			}
		}
		// This returns when nothing is drawn (first is -1) or the mark is already high enough;
		// pixels are never moved down.
		if (first <= top) {
			return;
		}
		for (int y = 0; y < cell.getHeight(); y++) {
			for (int x = 0; x < cell.getWidth(); x++) {
				int from = y + first - top;
				// Rows pulled from past the bottom become transparent.
				cell.setRGB(x, y, from < cell.getHeight() ? cell.getRGB(x, from) : 0);
			}
		}
	}

	/** Adds a black outline around the white pixels so text reads on any background. */
	static void outline(BufferedImage cell) {
		int w = cell.getWidth();
		int h = cell.getHeight();
		// The mask is taken before any pixel is rewritten, so new outline pixels do not grow the
		// outline further.
		boolean[] on = new boolean[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				on[y * w + x] = (cell.getRGB(x, y) >>> 24) > 0x80;
			}
		}
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (on[y * w + x]) {
					// Drawn pixels become opaque white, whatever alpha the font gave them.
					cell.setRGB(x, y, 0xFFFFFFFF);
					continue;
				}
				boolean near = false;
				for (int dy = -1; dy <= 1 && !near; dy++) {
					for (int dx = -1; dx <= 1; dx++) {
						int xx = x + dx;
						int yy = y + dy;
						if (xx >= 0 && yy >= 0 && xx < w && yy < h && on[yy * w + xx]) {
							near = true;
							break;
						}
					}
				}
				// All other pixels are cleared to fully transparent.
				cell.setRGB(x, y, near ? 0xFF000000 : 0);
			}
		}
	}

	// ---------------------------------------------------------------- strings

	/**
	 * strings.idx holds 75 entries, (slot + locale * 15), all in strings0.bin in locale-major
	 * order. Each blob is slot s's strings, NUL-terminated, exactly SLOT_COUNTS[s] of them.
	 * Source: strings.txt with lines "SLOT/ID text" (ISO-8859-1 text in the game's own escapes:
	 * \n newline, \% percent, %NN argument, '-' soft hyphen, "--" dash, '|' line break). A
	 * "[locale N]" line starts overrides for locale N; locales without overrides copy locale 0.
	 * Unlisted ids are empty strings.
	 */
	void writeStrings() throws IOException {
		String[][][] text = new String[LOCALES][15][];
		for (int l = 0; l < LOCALES; l++) {
			for (int s = 0; s < 15; s++) {
				text[l][s] = new String[SLOT_COUNTS[s]];
			}
		}
		int locale = 0;
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(new File(src, "strings.txt")), "UTF-8"));
		try {
			String line;
			while ((line = r.readLine()) != null) {
				String t = line.trim();
				// Here only a leading '#' makes a comment, so string text may contain '#'.
				if (t.length() == 0 || t.startsWith("#")) {
					continue;
				}
				if (t.startsWith("[locale")) {
					// "[locale 2]" yields " 2", which num() trims to 2; a locale of LOCALES or
					// more fails on the array index.
					locale = num(t.substring(7, t.indexOf(']')));
					continue;
				}
				int slash = t.indexOf('/');
				// The first space ends the id; the rest of the line, further spaces included, is
				// the text. "3/5" alone sets an empty string.
				int space = t.indexOf(' ');
				int slot = num(t.substring(0, slash));
				String idPart = space < 0 ? t.substring(slash + 1) : t.substring(slash + 1, space);
				String value = space < 0 ? "" : t.substring(space + 1);
				int from;
				int to;
				// A '-' after the first character makes a range such as "10-14".
				if (idPart.indexOf('-') > 0) {
					from = num(idPart.substring(0, idPart.indexOf('-')));
					to = num(idPart.substring(idPart.indexOf('-') + 1));
				} else {
					from = to = num(idPart);
				}
				for (int id = from; id <= to; id++) {
					if (id >= SLOT_COUNTS[slot]) {
						throw new IllegalArgumentException("strings.txt: " + slot + "/" + id + " is past the slot's " + SLOT_COUNTS[slot] + " strings");
					}
					// "%%" in a range line stands for the running argument number 01, 02, ...
					// "{n}" stands for the running number 1, 2, ...
					text[locale][slot][id] = value.replace("%%", (id - from + 1 < 10 ? "%0" : "%") + (id - from + 1)).replace("{n}", String.valueOf(id - from + 1));
				}
			}
		} finally {
			r.close();
		}
		int n = LOCALES * 15;
		int[] kinds = new int[n];
		int[] offsets = new int[n];
		int[] lengths = new int[n];
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		for (int l = 0; l < LOCALES; l++) {
			for (int s = 0; s < 15; s++) {
				int e = s + l * 15;
				offsets[e] = file.size();
				for (int id = 0; id < SLOT_COUNTS[s]; id++) {
					String v = text[l][s][id];
					// A locale without an override for this id takes locale 0's string.
					if (v == null && l > 0) {
						v = text[0][s][id];
					}
					if (v == null) {
						v = "";
					}
					// Characters outside ISO-8859-1 are written as '?'.
					file.write(v.getBytes("ISO-8859-1"));
					// Each string ends in NUL, so an empty string still takes a byte. Every blob
					// is therefore non-empty, as indexFile requires.
					file.write(0);
				}
				lengths[e] = file.size() - offsets[e];
			}
		}
		write("strings.idx", indexFile(kinds, offsets, lengths));
		write("strings0.bin", file.toByteArray());
	}

	// ---------------------------------------------------------------- menus.bin

	/**
	 * menus.bin (MenuController.loadMenuData): i16 D, i16 C, D x i32 menuData, C x i32 menuCodes.
	 * A menuData row is kind << 24 | end << 8 | menuId, where end is the row's end index in
	 * menuCodes (its start is the previous row's end). Each item is two ints: label (slot 3)
	 * << 16 | flags, and help (slot 3) << 16 | action << 8 | param. Source: menus.txt with
	 * "menu ID KIND" lines followed by "item LABEL FLAGS ACTION PARAM [HELP]" lines.
	 */
	void writeMenus() throws IOException {
		List<Integer> rows = new ArrayList<Integer>();
		List<Integer> codes = new ArrayList<Integer>();
		int menuId = -1;
		int kind = 0;
		for (String[] w : readLines(new File(src, "menus.txt"))) {
			if (w[0].equals("menu")) {
				if (menuId >= 0) {
					// A menu row is closed when the next menu starts; its end is the number of
					// ints so far. A first menu with 3 items has end 6.
					rows.add(kind << 24 | codes.size() << 8 | menuId);
				}
				menuId = num(w[1]);
				kind = w.length > 2 ? num(w[2]) : 0;
				if (menuId > 255 || kind > 127) {
					throw new IllegalArgumentException("menu id must be 0..255 and kind 0..127");
				}
			} else if (w[0].equals("item")) {
				int label = num(w[1]);
				int flags = num(w[2]);
				int action = num(w[3]);
				int param = num(w[4]);
				int help = w.length > 5 ? num(w[5]) : 0;
				// Labels and help ids below 385 fit the 16 bits they are packed into.
				if (action > 255 || param > 255 || label >= SLOT_COUNTS[3] || help >= SLOT_COUNTS[3]) {
					throw new IllegalArgumentException("menus.txt: item out of range: " + String.join(" ", w));
				}
				// Flags are masked to 16 bits so a negative value cannot overwrite the label.
				codes.add(label << 16 | flags & 0xFFFF);
				codes.add(help << 16 | action << 8 | param);
			} else {
				throw new IllegalArgumentException("menus.txt: unknown line " + w[0]);
			}
		}
		if (menuId >= 0) {
			rows.add(kind << 24 | codes.size() << 8 | menuId);
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		le16(b, rows.size());
		le16(b, codes.size());
		for (int v : rows) {
			le32(b, v);
		}
		for (int v : codes) {
			le32(b, v);
		}
		write("menus.bin", b.toByteArray());
	}

	// ---------------------------------------------------------------- sounds

	/**
	 * sounds.idx: 256 entries (one per track id), all in file 0; Sound.playTrack only uses the
	 * file number and hands the whole sounds0.bin to the MIDI player. sounds0.bin: a short
	 * Standard MIDI File (format 0, one track) built from sounds.txt: "tempo BPM", "program N",
	 * then "note KEY TICKS" lines (96 ticks per quarter note).
	 */
	void writeSounds() throws IOException {
		int n = 256;
		int[] kinds = new int[n];
		int[] offsets = new int[n];
		int[] lengths = new int[n];
		// All 256 entries point to offset 0 with length 0 in file 0.
		write("sounds.idx", indexFile(kinds, offsets, lengths));

		ByteArrayOutputStream track = new ByteArrayOutputStream();
		for (String[] w : readLines(new File(src, "sounds.txt"))) {
			if (w[0].equals("tempo")) {
				// Microseconds per quarter note: 120 BPM gives 500000, sent as three big-endian
				// bytes.
				int us = 60000000 / num(w[1]);
				// Every event but a note-off is preceded by a zero delta time.
				track.write(new byte[] {0, (byte) 0xFF, 0x51, 3, (byte) (us >> 16), (byte) (us >> 8), (byte) us});
			} else if (w[0].equals("program")) {
				track.write(new byte[] {0, (byte) 0xC0, (byte) num(w[1])});
			} else if (w[0].equals("note")) {
				int key = num(w[1]);
				int ticks = num(w[2]);
				track.write(new byte[] {0, (byte) 0x90, (byte) key, 100});
				varLen(track, ticks);
				// The note-off follows after TICKS, with running status left unused.
				track.write(new byte[] {(byte) 0x80, (byte) key, 0});
			} else {
				throw new IllegalArgumentException("sounds.txt: unknown line " + w[0]);
			}
		}
		track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
		ByteArrayOutputStream midi = new ByteArrayOutputStream();
		// The header length is 6, format 0, 1 track, 96 ticks per quarter note.
		midi.write(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96});
		midi.write(new byte[] {'M', 'T', 'r', 'k'});
		int len = track.size();
		// MIDI lengths are big-endian, unlike the rest of the resources.
		midi.write(new byte[] {(byte) (len >> 24), (byte) (len >> 16), (byte) (len >> 8), (byte) len});
		track.writeTo(midi);
		write("sounds0.bin", midi.toByteArray());
	}

	/**
	 * Variable-length quantity, 7 bits per byte, high byte first: 200 gives 0x81 0x48, and 0 gives
	 * a single 0.
	 */
	static void varLen(ByteArrayOutputStream b, int v) {
		int buf = v & 0x7F;
		while ((v >>= 7) > 0) {
			buf <<= 8;
			buf |= (v & 0x7F) | 0x80;
		}
		while (true) {
			b.write(buf & 255);
			if ((buf & 0x80) != 0) {
				buf >>= 8;
			} else {
				break;
			}
		}
	}

	// ---------------------------------------------------------------- textures and maps

	/**
	 * newMappings.bin, newPalettes.bin and tex00.bin, tex01.bin, ... (MapRenderer.load and
	 * loadTextureData) from textures.txt: "GROUP WxH COLOUR..." gives texture group GROUP one
	 * flat-coloured tile per colour (frame 0, 1, ...), each W x H texels (powers of two) of
	 * palette index 1; index 0 is black, and transparent for the sprite shader. A group's tiles
	 * run from tileGroups[group] to tileGroups[group + 1]. Tile 0 is a 1x1 black stand-in that
	 * every unused tile aliases (bit 15), so those take no space in the palette and texel files.
	 */
	void writeTextures() throws IOException {
		int[] tileGroups = new int[512];
		TreeMap<Integer, String[]> groups = new TreeMap<Integer, String[]>();
		for (String[] w : readLines(new File(src, "textures.txt"))) {
			groups.put(num(w[0]), w);
		}
		int[] scales = new int[1024];
		int[] colours = new int[1024];
		int[] sizes = new int[1024];
		// Tile 0 is reserved, so texture tiles start at 1.
		int tiles = 1;
		sizes[0] = 1;
		for (int g = 0; g < 512; g++) {
			// Each group starts where the previous one ended, so an absent group spans no tiles.
			tileGroups[g] = tiles;
			String[] w = groups.get(g);
			if (w == null) {
				continue;
			}
			String[] wh = w[1].split("x");
			// Sizes must be powers of two: 16x8 gives wb 4 and hb 3, so scale 0x43 and 128 texels.
			int wb = Integer.numberOfTrailingZeros(num(wh[0]));
			int hb = Integer.numberOfTrailingZeros(num(wh[1]));
			for (int k = 2; k < w.length; k++) {
				scales[tiles] = wb << 4 | hb;
				// + binds tighter than <<, so this is 1 << (wb + hb).
				sizes[tiles] = 1 << wb + hb;
				colours[tiles++] = num(w[k]);
			}
		}
		ByteArrayOutputStream map = new ByteArrayOutputStream();
		ByteArrayOutputStream pal = new ByteArrayOutputStream();
		List<ByteArrayOutputStream> texFiles = new ArrayList<ByteArrayOutputStream>();
		ByteArrayOutputStream tex = new ByteArrayOutputStream();
		texFiles.add(tex);
		for (int g = 0; g < 512; g++) {
			le16(map, tileGroups[g]);
		}
		for (int t = 0; t < 1024; t++) {
			map.write(scales[t]);
		}
		for (int t = 0; t < 1024; t++) {
			// texture bounds minU, maxU, minV, maxV (read for sprites)
			int w = 1 << (scales[t] >> 4), h = 1 << (scales[t] & 15);
			map.write(0);
			map.write(w - 1);
			map.write(0);
			map.write(h - 1);
		}
		for (int t = 0; t < 1024; t++) {
			// palette: colour count, or an alias of tile 0
			le16(map, t < tiles ? (t == 0 ? 1 : 2) : 0x8000);
		}
		for (int t = 0; t < 1024; t++) {
			// texels: byte size - 1, or an alias of tile 0
			le16(map, t < tiles ? sizes[t] - 1 : 0x8000);
		}
		for (int t = 0; t < tiles; t++) {
			int c = colours[t];
			le16(pal, 0);
			if (t != 0) {
				// 0xRRGGBB becomes 5:5:5 colour: 0x806040 gives 16, 12, 8, which is 0x4188.
				le16(pal, (c >> 19 & 31) << 10 | (c >> 11 & 31) << 5 | (c >> 3 & 31));
			}
			for (int i = 0; i < sizes[t]; i++) {
				// Tile 0's single texel is index 0 (black); every other texel uses index 1.
				tex.write(t == 0 ? 0 : 1);
			}
			// the tile that takes a file past 32 KB is its last (tex00.bin, tex01.bin, ...)
			if (tex.size() > 32768) {
				texFiles.add(tex = new ByteArrayOutputStream());
			}
		}
		write("newMappings.bin", map.toByteArray());
		write("newPalettes.bin", pal.toByteArray());
		for (int i = 0; i < texFiles.size(); i++) {
			// File numbers take two digits: tex00.bin through tex09.bin, then tex10.bin.
			write((i < 10 ? "tex0" : "tex") + i + ".bin", texFiles.get(i).toByteArray());
		}
	}

	/** One cell of a map grid. */
	static final class Cell {
		boolean open;
		int floor, ceiling;
	}

	/** An object line of a map source: the packed flag word (low 8 bits the type), x, y, stored z or -1. */
	static final class MapObject {
		int flags, x, y, z;
	}

	/**
	 * map0{L-1}.bin for level L from mapL.txt (its format is described at the top of map1.txt).
	 * The grid becomes a k-d tree of cells: a leaf per open cell (or per region with no open
	 * cell), split at cell borders; each open cell holds its floor, ceiling and a wall face and a
	 * wall edge (for the occlusion and the collision tests) towards each solid neighbour.
	 */
	void writeMap(int level) throws IOException {
		File f = new File(src, "map" + level + ".txt");
		List<String> rows = new ArrayList<String>();
		List<String[]> lines = new ArrayList<String[]>();
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "ISO-8859-1"));
		try {
			boolean inGrid = false;
			for (String line; (line = r.readLine()) != null; ) {
				// Grid lines are kept raw, so '#' there is a wall, not a comment; a line reading
				// "end" closes the grid.
				if (inGrid) {
					if (line.trim().equals("end")) {
						inGrid = false;
					} else {
						rows.add(line);
					}
					continue;
				}
				int hash = line.indexOf('#');
				line = (hash >= 0 ? line.substring(0, hash) : line).trim();
				if (line.equals("grid")) {
					inGrid = true;
				} else if (line.length() != 0) {
					lines.add(line.split("\\s+"));
				}
			}
		} finally {
			r.close();
		}
		int mapId = level, startDir = 2, wallNS = 0, wallEW = 0, floor = 0, ceiling = 0, height = 8, target = 0;
		int[] counters = new int[12];
		// 0xFFFF marks a counter with no event.
		java.util.Arrays.fill(counters, 0xFFFF);
		for (String[] w : lines) {
			if (w[0].equals("id")) {
				mapId = num(w[1]);
			} else if (w[0].equals("start")) {
				startDir = num(w[1]);
			} else if (w[0].equals("target")) {
				target = num(w[1]);
			} else if (w[0].equals("walls")) {
				wallNS = num(w[1]);
				wallEW = num(w[2]);
			} else if (w[0].equals("floor")) {
				floor = num(w[1]);
			} else if (w[0].equals("ceiling")) {
				ceiling = num(w[1]);
			}
		}
		// the grid: any character but '#' and ' ' is an open cell
		Cell[] cells = new Cell[1024];
		int startCell = -1;
		Map<Character, Integer> named = new TreeMap<Character, Integer>();
		for (int y = 0; y < 32; y++) {
			for (int x = 0; x < 32; x++) {
				Cell c = cells[y << 5 | x] = new Cell();
				// Missing rows and short lines count as solid.
				char ch = y < rows.size() && x < rows.get(y).length() ? rows.get(y).charAt(x) : ' ';
				if (ch == '#' || ch == ' ') {
					continue;
				}
				if ((x | y) == 0 || x > 30 || y > 30) {
					throw new IllegalArgumentException(f + ": open cells must lie within cells 1..30");
				}
				c.open = true;
				c.floor = floor;
				c.ceiling = ceiling;
				if (ch == 'S') {
					startCell = y << 5 | x;
				} else if (ch != '.') {
					named.put(ch, y << 5 | x);
				}
			}
		}
		if (startCell < 0) {
			throw new IllegalArgumentException(f + ": no start cell S");
		}
		// scripts first, so that triggers and events can name their labels
		ByteArrayOutputStream script = new ByteArrayOutputStream();
		// The leading byte makes every label offset at least 1.
		script.write(0xFF);
		Map<String, Integer> labels = new TreeMap<String, Integer>();
		List<Object[]> fixups = new ArrayList<Object[]>(), objectFixups = new ArrayList<Object[]>();
		for (String[] w : lines) {
			if (w[0].equals("script")) {
				labels.put(w[1], script.size());
			} else if (w[0].equals("bytes")) {
				for (int i = 1; i < w.length; i++) {
					if (w[i].startsWith("@")) {
						// A two-byte placeholder is patched below, once every label is known, so a
						// script can name a later one.
						fixups.add(new Object[] {w[i].substring(1), script.size()});
						script.write(0);
						script.write(0);
					} else if (w[i].startsWith("o:")) {
						// the index of the (first) map object at a cell, a big-endian 16-bit value
						objectFixups.add(new Object[] {w[i].substring(2), script.size()});
						script.write(0);
						script.write(0);
					} else if (w[i].startsWith("w:")) {
						int v = num(w[i].substring(2));
						// "w:" values are big-endian, like the patched labels.
						script.write(v >> 8 & 255);
						script.write(v & 255);
					} else {
						script.write(num(w[i]) & 255);
					}
				}
			}
		}
		byte[] code = script.toByteArray();
		for (Object[] fix : fixups) {
			int pc = label(labels, (String) fix[0], f);
			code[(Integer) fix[1]] = (byte) (pc >> 8);
			code[(Integer) fix[1] + 1] = (byte) pc;
		}
		// objects, triggers, cell flags, events, camera routines
		List<MapObject> fixed = new ArrayList<MapObject>(), extra = new ArrayList<MapObject>();
		List<int[]> triggers = new ArrayList<int[]>();
		int[] cellFlags = new int[1024];
		java.util.Set<Integer> groupSet = new java.util.TreeSet<Integer>();
		List<ByteArrayOutputStream> cameras = new ArrayList<ByteArrayOutputStream>();
		int frames = 0;
		int[] streamSizes = new int[6];
		int[] camFrames = null;
		List<int[]> camRows = null;
		List<List<Integer>> camStreams = null;
		int camLength = 0;
		// The extra pass with a synthetic "end" flushes a camera routine that ends the file.
		for (int i = 0; i <= lines.size(); i++) {
			String[] w = i < lines.size() ? lines.get(i) : new String[] {"end"};
			// A camera routine ends at the first line that is neither "frame" nor "keys".
			if (camRows != null && !w[0].equals("frame") && !w[0].equals("keys")) {
				frames += writeCamera(cameras, camLength, camRows, camStreams, streamSizes);
				camRows = null;
			}
			if (w[0].equals("object")) {
				MapObject o = new MapObject();
				int at = cellOf(w[1], named, f);
				// Objects sit at the cell centre: cell 5,3 gives x 352, y 224.
				o.x = (at & 31) * 64 + 32;
				o.y = (at >> 5) * 64 + 32;
				// The low 8 bits come from the type; the higher bits come from the optional flag
				// word.
				o.flags = num(w[2]) & 255 | (w.length > 3 ? num(w[3]) & ~255 : 0);
				o.z = w.length > 4 ? num(w[4]) : -1;
				(o.z >= 0 || (o.flags & 0xFF00) != 0 ? extra : fixed).add(o);
				// Objects with flag 0x400000 use group type + 257.
				groupSet.add((o.flags & 255) + ((o.flags & 0x400000) != 0 ? 257 : 0));
			} else if (w[0].equals("trigger")) {
				int at = cellOf(w[1], named, f);
				// The trigger word is label offset << 16 | cell.
				triggers.add(new int[] {label(labels, w[2], f) << 16 | at, w.length > 3 ? num(w[3]) : 0});
			} else if (w[0].equals("flags")) {
				// Only 4 bits are kept, because two cells share a byte in the file.
				cellFlags[cellOf(w[1], named, f)] |= num(w[2]) & 15;
			} else if (w[0].equals("event")) {
				counters[num(w[1])] = label(labels, w[2], f);
			} else if (w[0].equals("groups")) {
				for (int k = 1; k < w.length; k++) {
					groupSet.add(num(w[k]));
				}
			} else if (w[0].equals("camera")) {
				camLength = num(w[1]);
				camRows = new ArrayList<int[]>();
				camStreams = new ArrayList<List<Integer>>();
				for (int s = 0; s < 6; s++) {
					camStreams.add(new ArrayList<Integer>());
				}
			} else if (w[0].equals("frame")) {
				// Thirteen values per frame: 7 row values and 6 key offsets; omitted values stay
				// -1.
				int[] row = new int[13];
				java.util.Arrays.fill(row, -1);
				for (int k = 1; k < w.length; k++) {
					row[k - 1] = num(w[k]);
				}
				camRows.add(row);
			} else if (w[0].equals("keys")) {
				for (int k = 2; k < w.length; k++) {
					camStreams.get(num(w[1])).add(num(w[k]));
				}
			}
		}
		// the trigger list keeps each cell's entries together (MapRenderer.findVisibleTile)
		java.util.Collections.sort(triggers, new java.util.Comparator<int[]>() {
			public int compare(int[] a, int[] b) {
				// Collections.sort is stable, so triggers on one cell keep their source order.
				return (a[0] & 0x3FF) - (b[0] & 0x3FF);
			}
		});
		// geometry: faces and edges per open cell, then the k-d tree over the cells
		ByteArrayOutputStream faceType = new ByteArrayOutputStream(), faceFlags = new ByteArrayOutputStream();
		ByteArrayOutputStream[] corner = new ByteArrayOutputStream[5];
		for (int k = 0; k < 5; k++) {
			corner[k] = new ByteArrayOutputStream();
		}
		List<int[]> edges = new ArrayList<int[]>();
		int[] cellFaces = new int[1024], cellFirstFace = new int[1024], cellEdges = new int[1024], cellFirstEdge = new int[1024];
		int faces = 0;
		for (int c = 0; c < 1024; c++) {
			Cell cell = cells[c];
			if (!cell.open) {
				continue;
			}
			// Cells are 8 units a side: cell 4,3 spans x 32..40, y 24..32.
			int x0 = (c & 31) * 8, y0 = (c >> 5) * 8, x1 = x0 + 8, y1 = y0 + 8;
			cellFirstFace[c] = faces;
			cellFirstEdge[c] = edges.size();
			// two corners each: the floor faces up, the ceiling down, walls into the cell; u runs
			// along the wall (flag 0x80), columns are drawn upright (0x40)
			faces += face(faceType, faceFlags, corner, cell.floor, 0, x0, y0, 0, x1, y1, 0, groupSet);
			// The y corners are swapped so the ceiling faces down.
			faces += face(faceType, faceFlags, corner, cell.ceiling, 0, x0, y1, height, x1, y0, height, groupSet);
			// Each side row holds dx, dy, the first corner, the second corner, the wall group and
			// extra flags; east and west walls add 8.
			int[][] sides = {{0, -1, x1, y0, x0, y0, wallNS, 0}, {1, 0, x1, y1, x1, y0, wallEW, 8},
					{0, 1, x0, y1, x1, y1, wallNS, 0}, {-1, 0, x0, y0, x0, y1, wallEW, 8}};
			for (int[] s : sides) {
				int nx = (c & 31) + s[0], ny = (c >> 5) + s[1];
				if (cells[ny << 5 | nx].open) {
					continue;
				}
				faces += face(faceType, faceFlags, corner, s[6], 0xC0 | s[7], s[2], s[3], 0, s[4], s[5], height, groupSet);
				// the edge runs left to right as seen from inside the cell
				edges.add(new int[] {0, s[4], s[5], s[2], s[3]});
			}
			cellFaces[c] = faces - cellFirstFace[c];
			cellEdges[c] = edges.size() - cellFirstEdge[c];
		}
		// Edge indices must fit the 10 bits used in the leaf word, and the face count must fit a
		// 16-bit field.
		if (edges.size() > 1023 || faces > 65535) {
			throw new IllegalArgumentException(f + ": too many walls");
		}
		List<int[]> nodes = new ArrayList<int[]>();
		int[] groupCount = new int[1];
		ByteArrayOutputStream groupStart = new ByteArrayOutputStream(), groupFace = new ByteArrayOutputStream();
		buildNode(nodes, cells, 0, 0, 32, 32, cellFaces, cellFirstFace, cellEdges, cellFirstEdge, groupCount, groupStart, groupFace);
		// Leaf group numbers must fit the 9 bits used in the leaf word.
		if (groupCount[0] > 512) {
			throw new IllegalArgumentException(f + ": more than 512 open cells");
		}
		for (int c = 0; c < 1024; c++) {
			if (!cells[c].open) {
				// Solid cells get flag 1.
				cellFlags[c] |= 1;
			}
		}
		// the file
		int n = nodes.size();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(3);
		le32(b, mapId);
		le16(b, startCell);
		b.write(startDir);
		b.write(0);
		b.write(target);
		b.write(0);
		le16(b, n);
		le16(b, groupCount[0]);
		le16(b, edges.size());
		le16(b, 2);
		le16(b, faces);
		// Two corners per face.
		le16(b, faces * 2);
		le16(b, fixed.size());
		le16(b, extra.size());
		le16(b, triggers.size());
		le16(b, code.length);
		b.write(cameras.size());
		le16(b, frames);
		for (int s = 0; s < 6; s++) {
			// An empty key stream is written as 0xFFFF.
			le16(b, streamSizes[s] == 0 ? -1 : streamSizes[s]);
		}
		marker(b);
		le16(b, groupSet.size());
		for (int g : groupSet) {
			le16(b, g);
		}
		marker(b);
		// planes x = offset and y = offset, normals pointing to the low side (x * -1 + offset >= 0)
		le16(b, -16384);
		le16(b, 0);
		le16(b, 0);
		le16(b, 0);
		le16(b, -16384);
		le16(b, 0);
		marker(b);
		for (int[] node : nodes) {
			le16(b, node[0]);
		}
		marker(b);
		for (int[] node : nodes) {
			b.write(node[1]);
		}
		marker(b);
		for (int[] node : nodes) {
			le16(b, node[2]);
		}
		for (int[] node : nodes) {
			le16(b, node[3]);
		}
		marker(b);
		for (int[] node : nodes) {
			b.write(node[4]);
			b.write(node[5]);
		}
		for (int[] node : nodes) {
			b.write(node[6]);
			b.write(node[7]);
		}
		marker(b);
		groupStart.writeTo(b);
		groupFace.writeTo(b);
		marker(b);
		faceType.writeTo(b);
		faceFlags.writeTo(b);
		for (int k = 0; k < 5; k++) {
			corner[k].writeTo(b);
		}
		marker(b);
		for (int e = 0; e < edges.size(); e += 2) {
			// Edge kinds are packed two per byte, the even edge in the low nibble.
			b.write(edges.get(e)[0] | (e + 1 < edges.size() ? edges.get(e + 1)[0] << 4 : 0));
		}
		for (int[] e : edges) {
			b.write(e[1]);
			b.write(e[3]);
		}
		for (int[] e : edges) {
			b.write(e[2]);
			b.write(e[4]);
		}
		marker(b);
		b.write(new byte[1024]);
		marker(b);
		// Fixed objects come first, so the extra sections below follow the extra objects in the
		// same order.
		List<MapObject> objects = new ArrayList<MapObject>(fixed);
		objects.addAll(extra);
		// This must run before the script bytes are written. It patches the index of the first
		// object, in the combined list, whose cell matches.
		for (Object[] fix : objectFixups) {
			int at = cellOf((String) fix[0], named, f), k = 0;
			while (k < objects.size() && (objects.get(k).x >> 6 != (at & 31) || objects.get(k).y >> 6 != at >> 5)) {
				k++;
			}
			if (k == objects.size()) {
				throw new IllegalArgumentException(f + ": no object at " + fix[0]);
			}
			code[(Integer) fix[1]] = (byte) (k >> 8);
			code[(Integer) fix[1] + 1] = (byte) k;
		}
		for (MapObject o : objects) {
			// One byte per coordinate in 8-unit steps; the largest centre, 2016, gives 252.
			b.write(o.x >> 3);
		}
		for (MapObject o : objects) {
			b.write(o.y >> 3);
		}
		for (MapObject o : objects) {
			b.write(o.flags);
		}
		marker(b);
		for (MapObject o : objects) {
			le16(b, o.flags >>> 16);
		}
		marker(b);
		for (MapObject o : extra) {
			// An extra object without a stored z is written as 32.
			b.write(o.z < 0 ? 32 : o.z);
		}
		marker(b);
		for (MapObject o : extra) {
			b.write(o.flags >> 8);
		}
		marker(b);
		for (int v : counters) {
			le16(b, v);
		}
		marker(b);
		for (int[] t : triggers) {
			le32(b, t[0]);
			le32(b, t[1]);
		}
		marker(b);
		b.write(code);
		marker(b);
		for (ByteArrayOutputStream cam : cameras) {
			cam.writeTo(b);
		}
		marker(b);
		for (int c = 0; c < 1024; c += 2) {
			// Two cells per byte, the even cell in the low nibble.
			b.write(cellFlags[c] | cellFlags[c + 1] << 4);
		}
		marker(b);
		// Level 1 is written as map00.bin.
		write("map0" + (level - 1) + ".bin", b.toByteArray());
	}

	static void marker(ByteArrayOutputStream b) {
		le32(b, 0);
	}

	static int label(Map<String, Integer> labels, String name, File f) {
		Integer pc = labels.get(name);
		if (pc == null) {
			throw new IllegalArgumentException(f + ": no script " + name);
		}
		return pc;
	}

	/** A cell given as a grid letter or as COLUMN,ROW. */
	static int cellOf(String at, Map<Character, Integer> named, File f) {
		if (at.indexOf(',') > 0) {
			String[] xy = at.split(",");
			// "COLUMN,ROW" gives row << 5 | column: "4,3" is 100.
			return num(xy[1]) << 5 | num(xy[0]);
		}
		Integer c = named.get(at.charAt(0));
		// Names are single grid characters.
		if (at.length() != 1 || c == null) {
			throw new IllegalArgumentException(f + ": no cell " + at + " in the grid");
		}
		return c;
	}

	/** One two-corner face (a rectangle between opposite corners, in 8-unit steps). */
	static int face(ByteArrayOutputStream type, ByteArrayOutputStream flags, ByteArrayOutputStream[] corner, int group, int bits,
			int x0, int y0, int z0, int x1, int y1, int z1, java.util.Set<Integer> groups) {
		groups.add(group);
		// groups 257 and up are stored as group - 257 with flag 0x20
		type.write(group >= 257 ? group - 257 : group);
		flags.write(bits | (group >= 257 ? 0x20 : 0));
		// u and v run from 0 at the first corner to 64 at the second.
		int[][] xyzuv = {{x0, y0, z0, 0, 0}, {x1, y1, z1, 64, 64}};
		for (int k = 0; k < 5; k++) {
			// Each corner value is one byte; the largest coordinate, 248, fits.
			corner[k].write(xyzuv[0][k]);
		}
		for (int k = 0; k < 5; k++) {
			corner[k].write(xyzuv[1][k]);
		}
		return 1;
	}

	/**
	 * Adds the node for cells [x0,x1) x [y0,y1) and its children; returns its index. A node row:
	 * plane offset (0xFFFF for a leaf), plane index, child A or faces, child B or edges, bounds
	 * minX maxX minY maxY (8 units a step). Child A is the low side of the split.
	 */
	static int buildNode(List<int[]> nodes, Cell[] cells, int x0, int y0, int x1, int y1, int[] cellFaces, int[] firstFace,
			int[] cellEdges, int[] firstEdge, int[] groupCount, ByteArrayOutputStream groupStart, ByteArrayOutputStream groupFace) {
		int[] node = new int[8];
		int index = nodes.size();
		nodes.add(node);
		node[4] = x0 * 8;
		// x1 of 32 would be 256, which does not fit a byte, so it is clamped to 255.
		node[5] = Math.min(x1 * 8, 255);
		node[6] = y0 * 8;
		node[7] = Math.min(y1 * 8, 255);
		int open = 0, last = 0;
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				if (cells[y << 5 | x].open) {
					open++;
					last = y << 5 | x;
				}
			}
		}
		// A node with 0 or 1 open cells is a leaf; an empty leaf keeps zero children and gets no
		// group.
		if (open <= 1) {
			node[0] = 0xFFFF;
			if (open == 1) {
				// A group starts at its first face's first corner, 2 corners per face.
				le16(groupStart, firstFace[last] * 2);
				le16(groupFace, firstFace[last]);
				// The leaf word is face count << 9 | group index; groups are numbered in the order
				// leaves are built.
				node[2] = cellFaces[last] << 9 | groupCount[0]++;
				node[3] = cellEdges[last] << 10 | firstEdge[last];
			}
			return index;
		}
		// The longer side is split, x on a tie, so the 32x32 root splits at column 16.
		boolean splitX = x1 - x0 >= y1 - y0;
		int mid = splitX ? (x0 + x1) / 2 : (y0 + y1) / 2;
		// For example, split 16 gives offset 16384.
		node[0] = mid * 64 * 16;
		node[1] = splitX ? 0 : 1;
		// Child A is built first, so the low side's leaves get the lower group numbers.
		node[2] = splitX ? buildNode(nodes, cells, x0, y0, mid, y1, cellFaces, firstFace, cellEdges, firstEdge, groupCount, groupStart, groupFace)
				: buildNode(nodes, cells, x0, y0, x1, mid, cellFaces, firstFace, cellEdges, firstEdge, groupCount, groupStart, groupFace);
		node[3] = splitX ? buildNode(nodes, cells, mid, y0, x1, y1, cellFaces, firstFace, cellEdges, firstEdge, groupCount, groupStart, groupFace)
				: buildNode(nodes, cells, x0, mid, x1, y1, cellFaces, firstFace, cellEdges, firstEdge, groupCount, groupStart, groupFace);
		return index;
	}

	/**
	 * One camera routine (GameWorld.loadWorldData): the frame count and length, the 7 rows
	 * (x, y, z, pitch, yaw, roll, duration) across the frames, 6 key-frame offsets per frame
	 * (-1 none), the 6 key stream sizes, a marker and the key bytes. Returns the frame count.
	 */
	static int writeCamera(List<ByteArrayOutputStream> cameras, int length, List<int[]> rows, List<List<Integer>> streams, int[] sizes) {
		ByteArrayOutputStream c = new ByteArrayOutputStream();
		// The frame count is written as one byte.
		c.write(rows.size());
		le16(c, length);
		// The values are stored by row, not by frame: every frame's x, then every frame's y, and
		// so on.
		for (int k = 0; k < 7; k++) {
			for (int[] row : rows) {
				le16(c, row[k]);
			}
		}
		for (int[] row : rows) {
			for (int k = 7; k < 13; k++) {
				le16(c, row[k]);
			}
		}
		for (int s = 0; s < 6; s++) {
			le16(c, streams.get(s).size());
			// Stream sizes accumulate across all of a level's camera routines for the map header.
			sizes[s] += streams.get(s).size();
		}
		marker(c);
		for (List<Integer> s : streams) {
			for (int v : s) {
				c.write(v);
			}
		}
		cameras.add(c);
		return rows.size();
	}
}
