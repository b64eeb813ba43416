/**
 * The opaque-texel shader for world faces, doors and the sky (texture types 257 and up, and a few
 * listed sprite types): every texel is drawn.
 */
final class SpriteShader extends SpanRenderer {
	void drawSpan(int offset, int u, int v, int step, int du, int dv, int dz, int count) {
		final byte[] texels = Archive.textureData;
		final int[] palette = Archive.palette;
		final int[] pixels = Archive.pixels;
		final int base = Archive.dataOffset < 0 ? 0 : Archive.dataOffset;
		final int shade = Archive.shade;
		final int mode = Archive.shadeMode;
		while (count-- > 0) {
			blend(pixels, offset, palette[shade + texel(texels, base, u, v)], mode);
			offset += step;
			u += du;
			v += dv;
		}
	}
}
