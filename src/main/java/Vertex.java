/**
 * A mutable vertex of the fixed-point pipeline. x, y, z are world coordinates (16 units per world
 * unit) and become clip coordinates after transform. After projection x and y are the screen
 * position in eighths of a pixel and z is 8388607 / w, the reciprocal depth.
 */
final class Vertex {
	int x;
	int y;
	/**
	 * With w at 256 or more, 8388607 / w stays at or below 32767.
	 */
	int z;
	/** Clip w, the negated view z. Near clipping keeps it at 256 or more so that z << 16 fits. */
	int w;
	/** Texture coordinates in 1/1024 of the texture, v counting up from the bottom. */
	int u;
	int v;
	/** Scratch: signed distance to the frustum plane being clipped against. */
	int clip;
}
