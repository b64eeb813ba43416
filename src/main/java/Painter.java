/*
 * Wraps a MIDP Graphics and adds anchored, tiled, framed and bitmap-font text drawing on top of
 * it. setGraphics must be called before any draw method, because each one dereferences the stored
 * Graphics. The stored colour is what the WithColor and clear methods restore after drawing in
 * another colour. Text goes through drawTextInternal, which walks the characters and hands each
 * glyph to drawChar. drawChar copies 9 by 12 cells from a font sheet, tinted through the palette
 * while the shared static colorIndex is non-zero. The clip methods reset the translation, set a
 * clip and then translate to the clip origin.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter {
	private Graphics graphics;
	/**
	 * The stored value has alpha forced opaque, while Graphics.setColor ignores the high byte
	 * anyway.
	 */
	private int color = 0;
	/**
	 * Scratch buffer of 9 by 12 pixels for one glyph; it is static, so every Painter instance
	 * shares it.
	 */
	private static int[] glyphPixels = new int[108];
	/**
	 * ARGB masks ANDed onto glyph pixels. Because AND can only clear bits, fully transparent
	 * pixels stay transparent.
	 */
	private static final int[] palette = new int[] {-1, -65536, -16711936, -7619491, -16776961, -13532989, -20532, -33024,
		-8421505, -16777216, -12632257, -4210753};
	/**
	 * Set by a '^' digit inside text and reset to 0 when each text draw ends, so a tint never
	 * carries into the next call.
	 */
	public static short colorIndex = 0;

	public final void setGraphics(Graphics g) {
		this.graphics = g;
	}

	public final Graphics getGraphics() {
		return this.graphics;
	}

	public final void setColor(int argb) {
		this.color = 0xff000000 | argb;
		this.graphics.setColor(argb);
	}

	public final void fillCircle(int x, int y, int d) {
		this.graphics.fillArc(x, y, d, d, 0, 360);
	}

	public final void fillRect(int x, int y, int w, int h) {
		this.graphics.fillRect(x, y, w, h);
	}

	public final void fillRectWithColor(int x, int y, int w, int h, int argb) {
		this.graphics.setColor(argb);
		this.graphics.fillRect(x, y, w, h);
		this.graphics.setColor(this.color);
	}

	public final void drawRect(int x, int y, int w, int h) {
		this.graphics.drawRect(x, y, w, h);
	}

	public final void drawRectWithColor(int x, int y, int w, int h, int argb) {
		this.graphics.setColor(argb);
		this.graphics.drawRect(x, y, w, h);
		this.graphics.setColor(this.color);
	}

	public final void clearRect(int x, int y, int w, int h) {
		this.graphics.setColor(0);
		this.graphics.fillRect(x, y, w, h);
		this.graphics.setColor(this.color);
	}

	public final void clearRect(int[] rect) {
		this.clearRect(rect[0], rect[1], rect[2], rect[3]);
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {
		this.graphics.drawLine(x1, y1, x2, y2);
	}

	public final void drawLineWithColor(int x1, int y1, int x2, int y2, int argb) {
		this.graphics.setColor(argb);
		this.graphics.drawLine(x1, y1, x2, y2);
		this.graphics.setColor(this.color);
	}

	public final void drawImage(Image image, int x, int y) {
		this.graphics.drawImage(image, x, y, 0);
	}

	public final void drawImageWithAnchor(Image image, int x, int y, int anchor) {
		this.graphics.drawImage(image, x, y, anchor);
	}

	public final void drawPlaceholder(int x, int y, int anchor, int transform) {
		this.drawRegionAnchored(HudOverlay.variantImage, 0, 0, HudOverlay.variantImage.getWidth(), HudOverlay.variantImage.getHeight(), x, y, anchor, transform);
	}

	public final void drawImageRegion(Image image, int srcX, int srcY, int w, int h, int x, int y) {
		this.drawRegionAnchored(image, srcX, srcY, w, h, x, y, 0, 0);
	}

	public final void drawRegionAnchored(Image image, int srcX, int srcY, int w, int h, int x, int y, int anchor, int transform) {
		try {
			// Right (8) and hcenter (1) anchors become left (4) by shifting x. For example, a
			// right anchor with x=100 and w=20 draws at left x=80.
			if((anchor & 8) != 0) {
				anchor = anchor & -9 | 4;
				x -= w;
			} else if((anchor & 1) != 0) {
				anchor = anchor & -2 | 4;
				x -= w / 2;
			}

			// The same conversion applies vertically: bottom (32) or vcenter (2) becomes top (16).
			// For example, a vcenter anchor with y=50 and h=12 draws at top y=44.
			if((anchor & 32) != 0) {
				anchor = anchor & -33 | 16;
				y -= h;
			} else if((anchor & 2) != 0) {
				anchor = anchor & -3 | 16;
				y -= h / 2;
			}

			this.graphics.drawRegion(image, srcX, srcY, w, h, transform, x, y, anchor);
		} catch (Exception e) {
			// Errors such as a region outside the image are reported to App.showError with code
			// 110 instead of being thrown.
			App.showError(e, 110);
		}

	}

	public final void drawFullImage(Image image, int x, int y, int w, int h) {
		this.drawTiledWithFlags(image, 0, 0, image.getWidth(), image.getHeight(), x, y, w, h, 0);
	}

	public final void drawFullImageWithAnchor(Image image, int x, int y, int w, int h, int transform) {
		this.drawTiledWithFlags(image, 0, 0, image.getWidth(), image.getHeight(), x, y, w, h, transform);
	}

	public final void drawTiled(Image image, int srcX, int srcY, int tileW, int tileH, int x, int y, int areaW, int areaH) {
		this.drawTiledWithFlags(image, srcX, srcY, tileW, tileH, x, y, areaW, areaH, 0);
	}

	public final void drawTiledWithFlags(Image image, int srcX, int srcY, int tileW, int tileH, int x, int y, int areaW, int areaH, int transform) {
		int yEnd = areaH + y;
		int yPos = y;

		while(yPos < yEnd) {
			int xEnd = areaW + x;
			int xPos = x;
			// The last row and column are cut to the remaining space by drawing a smaller region
			// from the same source origin. For example, tileW 16 over areaW 40 gives widths 16, 16
			// and 8.
			int h = Math.min(tileH, yEnd - yPos);

			while(xPos < xEnd) {
				int w = Math.min(tileW, xEnd - xPos);
				this.drawRegionAnchored(image, srcX, srcY, w, h, xPos, yPos, 0, transform);
				xPos += w;
			}

			yPos += h;
		}

	}

	/**
	 * Decrementing w and h keeps the lines inside a w by h box. Top and left use lightColor, bottom
	 * and right use shadowColor, and the colour set last stays current.
	 */
	public final void drawFrame(int lightColor, int shadowColor, int x, int w, int h) {
		--w;
		--h;
		this.setColor(lightColor);
		this.drawLine(x, 0, x, 0 + h);
		this.drawLine(x, 0, x + w, 0);
		this.setColor(shadowColor);
		this.drawLine(x + w, 0, x + w, h);
		this.drawLine(x, h, x + w, h);
	}

	public final void drawText(TextBuffer text, int x, int y, int flags) {
		drawTextInternal(Player.fontImage, text, x, y, 12, flags, 0, text.getSize());
	}

	public final void drawTextWithStyle(TextBuffer text, int x, int y, int flags, int start, int length) {
		drawTextInternal(Player.fontImage, text, x, y, 12, flags, start, length);
	}

	public final void drawTextWithSize(TextBuffer text, int x, int y, int lineHeight, int flags, int start, int length) {
		drawTextInternal(Player.fontImage, text, x, y, lineHeight, flags, start, length);
	}

	private void drawTextInternal(Image font, TextBuffer text, int x, int y, int lineHeight, int flags, int start, int length) {
		if(length == -1) {
			// -1 means the whole text size, measured from index 0 and not from start.
			length = text.getSize();
		}

		if(length == 0) {
			return;
		}

		int width = text.measureWidth(start, start + length, false);
		int lineStartX = x;
		// Right alignment moves x by the full width, and lineStartX becomes that left edge.
		// Centring rounds the half up: width 15 shifts by 7+1=8, and lineStartX stays at the
		// centre.
		if((flags & 8) != 0) {
			x -= width;
			lineStartX = x;
		} else if((flags & 1) != 0) {
			x -= width / 2 + (width & 1);
		}

		// Bottom moves up only one line height. Vcenter moves up half the total height, for
		// example 3 lines × 12 / 2 = 18.
		if((flags & 32) != 0) {
			y -= lineHeight;
		} else if((flags & 2) != 0) {
			y -= lineHeight * text.countLines() / 2;
		}

		// Clamps the end to the buffer size.
		int end = start + Math.min(length, text.getSize() - start);

		// A backslash followed by A-O draws an icon; '^' followed by a digit selects a palette color.
		for(; start < end; ++start) {
			char ch;
			// '|' (124) is treated as a line break, the same as '\n'.
			if((ch = text.charAt(start)) != '\n' && ch != 124) {
				// A space or a no-break space (160) only advances 7 pixels.
				if(ch != ' ' && ch != 160) {
					if(ch == '\\' && start + 1 < end) {
						++start;
						char escaped;
						int code;
						// 'A' through 'O' give icon indices 0 to 14. Any other escaped character
						// is drawn as a glyph, and the backslash itself is dropped.
						if((code = (escaped = text.charAt(start)) - 65) >= 0 && code < 15) {
							drawIcon(code, x, y);
						} else {
							drawChar(font, escaped, x, y);
						}
					} else if(ch == '^' && start + 1 < end) {
						++start;
						short digit;
						if((digit = (short)(text.charAt(start) - 48)) >= 0 && digit <= 9) {
							colorIndex = digit;
							// A colour code draws nothing and skips the advance.
							continue;
						}

						this.drawChar(font, ch, x, y);
						// Not a digit, so '^' is drawn and the index steps back, letting the
						// following character be processed normally.
						--start;
					} else {
						this.drawChar(font, ch, x, y);
					}

					// Every drawn item, icons included, advances a fixed 7 pixels.
					x += 7;
				} else {
					x += 7;
				}
			} else {
				y += lineHeight;
				if((flags & 1) != 0) {
					// A centred line is re-centred on lineStartX using the width measured from
					// after the break to end. Other lines restart at lineStartX.
					x = lineStartX - text.measureWidth(start + 1, end, false) / 2;
				} else {
					x = lineStartX;
				}
			}
		}

		colorIndex = 0;
	}

	private void drawChar(Image font, char c, int x, int y) {
		int[] info;
		// The info fields hold the glyph cell, its x and y offset, then a second cell and its
		// offset.
		int index = (info = TextBuffer.getGlyphInfo(c))[0];
		int shadow = info[3];
		// The sheet is 16 columns by 9 rows (144 cells). An out-of-range cell falls back to cell
		// 30 with no second glyph. A cell maps to column index&15 and row index>>4, so cell 37 is
		// read from (45, 24).
		if(index < 0 || index >= 144 || shadow < 0 || shadow >= 144) {
			index = 30;
			shadow = 0;
		}

		if(colorIndex != 0) {
			// Tint the glyph pixels with the selected palette color
			font.getRGB(glyphPixels, 0, 9, (index & 15) * 9, ((index & 240) >> 4) * 12, 9, 12);
			int mask = palette[colorIndex];

			int row;
			int col;
			for(row = 0; row < 12; ++row) {
				for(col = 0; col < 9; ++col) {
					glyphPixels[row * 9 + col] &= mask;
				}
			}

			// Character 237 is drawn 2 pixels further right than its offset says.
			this.graphics.drawRGB(glyphPixels, 0, 9, c != 237 ? x + info[1] : x + info[1] + 2, y + info[2], 9, 12, true);
			if(shadow != 0) {
				font.getRGB(glyphPixels, 0, 9, (shadow & 15) * 9, ((shadow & 240) >> 4) * 12, 9, 12);

				for(row = 0; row < 12; ++row) {
					for(col = 0; col < 9; ++col) {
						glyphPixels[row * 9 + col] &= mask;
					}
				}

				this.graphics.drawRGB(glyphPixels, 0, 9, x + info[4], y + info[5], 9, 12, true);
			}
		} else {
			this.drawImageRegion(font, (index & 15) * 9, ((index & 240) >> 4) * 12, 9, 12, c != 237 ? x + info[1] : x + info[1] + 2, y + info[2]);
			if(shadow != 0) {
				this.drawImageRegion(font, (shadow & 15) * 9, ((shadow & 240) >> 4) * 12, 9, 12, x + info[4], y + info[5]);
			}
		}

	}

	public final void drawTextBox(TextBuffer text, int x, int y, int unusedW, int fillColor, int unusedH) {
		int textWidth = text.maxLineWidth();
		// Each line is 12 pixels tall (drawText's line height), plus 2 for padding. The white
		// border is drawn one pixel outside the filled box.
		int boxH = text.countLines() * 12 + 2;
		// For textWidth 40 at x=100, y=50 with 2 lines: boxH 26, and the fill spans 79..121 by
		// 49..75. The white outline (-1) is drawn at 78, 122, 48 and 76 and stays the current
		// colour afterwards.
		int left = x - textWidth / 2 - 1;
		int top = y - 1;
		int right = left + textWidth + 2;
		int bottom = top + boxH;
		this.setColor(fillColor);
		this.fillRect(left, top, textWidth + 2 + 1, boxH + 1);
		this.setColor(-1);
		--left;
		++right;
		--top;
		++bottom;
		this.drawLine(left, top, right, top);
		this.drawLine(right, top, right, bottom);
		this.drawLine(left, bottom, right, bottom);
		this.drawLine(left, top, left, bottom);
		// Flag 1 centres the text on x-1.
		this.drawText(text, x - 1, y + 1, 1);
	}

	public final void drawIcon(int index, int x, int y) {
		// The icon sheet is a vertical strip of 12 by 12 icons, so index selects the row.
		this.drawRegionAnchored(Player.iconImage, 0, index * 12, 12, 12, x, y, 0, 0);
	}

	public final void drawLabel(int x, int y, int flags) {
		this.drawStyledText(x, y, flags, true);
	}

	public final void drawStyledText(int x, int y, int flags, boolean highlight) {
		// Borrows a shared buffer, writes one character chosen by highlight, draws it, then
		// releases the buffer.
		TextBuffer text;
		(text = TextBuffer.acquireLast()).setSize(0);
		if(highlight) {
			text.appendChar('\u008a');
		} else {
			text.appendChar('\u0084');
		}

		this.drawText(text, x, y, flags);
		text.release();
	}

	public final void drawRGB(int[] rgb, int offset, int scanlength, int x, int y, int w, int h, boolean alpha) {
		this.graphics.drawRGB(rgb, offset, scanlength, x, y, w, h, alpha);
	}

	public final void clipRect(int x, int y, int w, int h) {
		this.graphics.clipRect(x, y, w, h);
	}

	public final void resetClip() {
		// Covers the whole screen size from screenRect but leaves the current translation
		// unchanged.
		this.graphics.setClip(0, 0, Player.screenRect[2], Player.screenRect[3]);
	}

	public final void setClipRect(int[] rect) {
		// Undoing the translation first makes setClip use absolute coordinates. The later
		// translate then makes drawing relative to the rect's origin.
		this.graphics.translate(-this.graphics.getTranslateX(), -this.graphics.getTranslateY());
		this.graphics.setClip(rect[0], rect[1], rect[2], rect[3]);
		this.graphics.translate(rect[0], rect[1]);
	}

	public final void setClipBand(int y, int w) {
		this.graphics.translate(-this.graphics.getTranslateX(), -this.graphics.getTranslateY());
		// The band is a fixed 220 pixels tall starting at y, and drawing is translated so the
		// band's top is y=0.
		this.graphics.setClip(0, y, w, 220);
		this.graphics.translate(0, y);
	}

	public final void restoreClip() {
		setClipRect(Player.screenRect);
	}
}
