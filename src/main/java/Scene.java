/**
 * One moving or animated visual effect bound to a reserved map object (GameWorld.effectPool).
 * Flag bits: 1 in use, 2 moving, 4 no re-sort, 8 no redraw at the end, 0x40 frame cycling,
 * 0x200 endless, 0x400 scale ramp, 0x800 queue the tile at the end, 0x1000 attached to the view,
 * 0x2000/0x4000/0x8000 end behaviour, eased z and fall.
 */
final class Scene {
	static int classLoaded = 1;

	/** Map object index the effect draws with. */
	public int slot;
	public int flags;
	/** Start x, y, z, then end x, y, z. */
	public final short[] coords = new short[6];
	/** Velocity in units per second. */
	public final int[] deltas = new int[3];
	public int startTime;
	public int duration;
	/** Frame count of a cycling effect. */
	public int frameCount;
	/** Final scale. */
	public int endScale;
	/** Start scale. */
	public int startScale;
	/** Scale change per second. */
	public int scaleRate;
}
