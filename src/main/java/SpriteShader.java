/**
 * The opaque-texel shader for world faces, doors and the sky (texture types 257 and up, and a few
 * listed sprite types): every texel is drawn. TileShader is the masked one.
 */
class SpriteShader extends SpanRenderer {
	/** Texel index 0 is a hole and is not drawn. */
	private final boolean masked;

	SpriteShader() {
		this(false);
	}

	SpriteShader(boolean masked) {
		this.masked = masked;
	}

	void drawSpan(int offset, int u, int v, int step, int du, int dv, int dz, int count) {
		final byte[] texels = Archive.textureData;
		final int[] palette = Archive.palette;
		final int[] pixels = Archive.pixels;
		// A negative dataOffset is read as the start of textureData.
		final int base = Archive.dataOffset < 0 ? 0 : Archive.dataOffset;
		final int shade = Archive.shade;
		final int mode = Archive.shadeMode;
		while (count-- > 0) {
			final int t = texel(texels, base, u, v);
			// Unmasked shaders also draw index 0, the colour at the start of the fog row.
			if (t != 0 || !masked) {
				blend(pixels, offset, palette[shade + t], mode);
			}
			offset += step;
			u += du;
			v += dv;
		}
	}
}
