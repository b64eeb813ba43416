/**
 * The per-pixel inner loops that write Archive.pixels. Archive.spanRenderer points at the current
 * one. Pixels are blended by Archive.shadeMode.
 */
abstract class SpanRenderer {
	/** Polygons that reached span filling (debug count). */
	static int drawCount;

	/**
	 * Writes count texture-mapped pixels from pixels[offset], stepping offset by step (1, or
	 * screenWidth when Archive.flipped). u and v carry 2^26 per texture and advance by du, dv per
	 * pixel; the colour comes from the fog row Archive.shade of Archive.palette.
	 */
	abstract void drawSpan(int offset, int u, int v, int step, int du, int dv, int dz, int count);

	/**
	 * Writes count pixels of an RLE sprite run down a screen column: offset steps by stride, and
	 * pos (a texel offset with 12 fraction bits) by step. Colours come from Archive.colorBuffer,
	 * which selectPalette already scaled for the blend.
	 */
	void drawColumn(int offset, int pos, int stride, int step, int count) {
		final byte[] texels = Archive.textureData;
		final int[] colors = Archive.colorBuffer;
		final int[] pixels = Archive.pixels;
		final int mode = Archive.shadeMode;
		while (count-- > 0) {
			// The shift drops the 12 fraction bits; & 0xFF turns the signed texel byte into an
			// index from 0 to 255.
			final int c = colors[texels[pos >> 12] & 0xFF];
			final int d = pixels[offset];
			switch (mode) {
				case 1:
					// Each channel's low bits are masked before shifting so no bit falls into the
					// channel below. Keeping 1/4 + 1/2 of the destination leaves 3/4 of it under
					// the pre-scaled colour.
					pixels[offset] = c + ((d & 0xFCFCFC) >> 2) + ((d & 0xFEFEFE) >> 1);
					break;
				case 2:
				case 7:
				case 8:
					pixels[offset] = c + ((d & 0xFEFEFE) >> 1);
					break;
				case 3:
					pixels[offset] = addSaturated(d, c);
					break;
				default:
					pixels[offset] = c;
					break;
			}
			offset += stride;
			pos += step;
		}
	}

	/** Blends palette colour c into pixels[offset] for the span path, where c is not pre-scaled. */
	static final void blend(final int[] pixels, final int offset, final int c, final int mode) {
		final int d = pixels[offset];
		switch (mode) {
			case 1:
				// Mode 1 here takes 1/4 of the source and 3/4 of the destination.
				pixels[offset] = ((c & 0xFCFCFC) >> 2) + ((d & 0xFCFCFC) >> 2) + ((d & 0xFEFEFE) >> 1);
				break;
			case 2:
			case 7:
				// An even half-and-half mix of source and destination.
				pixels[offset] = ((c & 0xFEFEFE) >> 1) + ((d & 0xFEFEFE) >> 1);
				break;
			case 3:
				pixels[offset] = addSaturated(d, c);
				break;
			case 4:
				// The source is scaled to 1/2 + 1/4 = 3/4 before the saturating add.
				pixels[offset] = addSaturated(d, ((c & 0xFCFCFC) >> 1) + ((c & 0xF8F8F8) >> 2));
				break;
			case 5:
				pixels[offset] = addSaturated(d, (c & 0xFCFCFC) >> 1);
				break;
			case 6:
				pixels[offset] = addSaturated(d, (c & 0xF8F8F8) >> 2);
				break;
			default:
				pixels[offset] = c;
				break;
		}
	}

	/** Per-channel add that clamps at the top instead of carrying into the next channel. */
	static final int addSaturated(final int d, final int c) {
		// Dropping each channel's low bit leaves room for a carry. 0xFE + 0xFE = 0x1FC, so an
		// overflow only sets the bit just above its channel.
		final int s = (d & 0xFEFEFE) + (c & 0xFEFEFE);
		final int k = s & 0x1010100;
		// The carry bits are cleared, and k - (k >> 7) fills their channel with 0xFE. Example:
		// 0xF0 + 0x20 = 0x110, which becomes 0xFE.
		return s ^ k | k - (k >> 7);
	}

	/** Reads the texel index under u, v from the current texture. */
	static final int texel(final byte[] texels, final int base, final int u, final int v) {
		// Both coordinates are masked, so u and v wrap around the texture instead of reading past
		// it.
		return texels[base + (v >> Archive.texShiftV & Archive.texLastRow) + (u >> Archive.texShiftU & Archive.texMaskU)] & 0xFF;
	}
}
