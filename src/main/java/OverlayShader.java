/**
 * The debug shader (render flag 0x20): fills every span and column with one flat colour and
 * counts what it drew. renderTile zeroes the counters every frame.
 */
final class OverlayShader extends SpanRenderer {
	static int spans;
	static int pixels;
	static int triangles;
	static int quads;
	static int lines;
	static int rejected;

	void drawSpan(int offset, int u, int v, int step, int du, int dv, int dz, int count) {
		// Spans take palette entry Archive.shade + 1 and columns take Archive.colorBuffer[1], both
		// with the alpha forced opaque.
		fill(offset, step, Archive.palette[Archive.shade + 1] | 0xFF000000, count);
	}

	void drawColumn(int offset, int pos, int stride, int step, int count) {
		fill(offset, stride, Archive.colorBuffer[1] | 0xFF000000, count);
	}

	/**
	 * Every call counts as one span, even with a count of 0 or less, which draws nothing.
	 */
	private static void fill(int offset, final int step, final int c, int count) {
		++OverlayShader.spans;
		OverlayShader.pixels += count;
		final int[] out = Archive.pixels;
		while (count-- > 0) {
			out[offset] = c;
			offset += step;
		}
	}
}
