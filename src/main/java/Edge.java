/**
 * One polygon side walked by the scanline rasteriser, one pixel row at a time. x is in eighths
 * of a pixel and z is the reciprocal depth, both with 16 fraction bits; u and v are the
 * premultiplied u * z and v * z.
 */
final class Edge {
	int x;
	int z;
	int u;
	int v;
	int xStep;
	int zStep;
	int uStep;
	int vStep;
	/** First pixel row this edge no longer covers. */
	int endRow;

	/**
	 * Sets the edge up from a (upper) to b (lower), its values advanced to the first pixel row at
	 * or below a. A flat or upward edge gets zero steps and ends at once.
	 */
	void setup(Vertex a, Vertex b) {
		// Adding 7 before the shift rounds up to a whole pixel row: a.y of 9 eighths starts at row
		// 2, and so does a.y of 16.
		int startRow = a.y + 7 >> 3;
		this.endRow = b.y + 7 >> 3;
		int dy = b.y - a.y;
		if (dy <= 0) {
			this.xStep = this.zStep = this.uStep = this.vStep = 0;
			this.x = a.x << 16;
			this.z = a.z << 16;
			this.u = a.u;
			this.v = a.v;
			return;
		}
		// Eighths between a and the first covered row; steps are per eighth, times 8 per row.
		int pre = (startRow << 3) - a.y;
		int sx = (b.x - a.x << 16) / dy;
		this.x = (a.x << 16) + sx * pre;
		this.xStep = sx << 3;
		// The depth difference shifted by 16 can pass the int range, so it is divided as a long.
		int sz = (int) (((long) (b.z - a.z) << 16) / dy);
		this.z = (a.z << 16) + sz * pre;
		this.zStep = sz << 3;
		this.u = a.u + (b.u - a.u) / dy * pre;
		// u and v step per row: the difference times 8 eighths, over dy, in long arithmetic.
		this.uStep = (int) (((long) (b.u - a.u) << 3) / dy);
		this.v = a.v + (b.v - a.v) / dy * pre;
		this.vStep = (int) (((long) (b.v - a.v) << 3) / dy);
	}
}
