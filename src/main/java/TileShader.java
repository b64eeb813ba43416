/**
 * The masked shader for sprites and decals (texture types below 257): texel index 0 is a hole.
 */
final class TileShader extends SpanRenderer {
	void drawSpan(int offset, int u, int v, int step, int du, int dv, int dz, int count) {
		final byte[] texels = Archive.textureData;
		final int[] palette = Archive.palette;
		final int[] pixels = Archive.pixels;
		final int base = Archive.dataOffset < 0 ? 0 : Archive.dataOffset;
		final int shade = Archive.shade;
		final int mode = Archive.shadeMode;
		while (count-- > 0) {
			final int t = texel(texels, base, u, v);
			if (t != 0) {
				blend(pixels, offset, palette[shade + t], mode);
			}
			offset += step;
			u += du;
			v += dv;
		}
	}
}
