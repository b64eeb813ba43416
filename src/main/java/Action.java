import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One scripted or animated move of a map object (GameWorld.actionSlots). Flag bits: 1 no owner,
 * 2 blocking, 4 arc, 8 short arc / keep z, 0x10 no rebucket, 0x20 no sort, 0x40/0x80 open/close,
 * 0x100 second phase, 0x200 in phase 2, 0x400 bounce, 0x800 walking away.
 */
final class Action {
	static int classLoaded = 1;

	/** Map object index + 1; 0 = free. */
	public int slot;
	/** The script resumed when the move ends. */
	public ScriptThread owner;
	public int flags;
	public int startX;
	public int startY;
	public int startZ;
	public int targetX;
	public int targetY;
	public int targetZ;
	public int startScale;
	public int targetScale;
	public int startTime;
	public int duration;
	/** Arc height. */
	public int arcHeight;
	/** Walk cycle: (t * walkLength >> 12) frames over the whole move. */
	public int walkLength;

	/** Sets the walk cycle from the distance, 4 frames per 64-unit cell; flags stay as they are. */
	public final void init() {
		// The longer axis gives the length: from (100, 40) to (228, 104), dx is 128 and dy is 64,
		// so walkLength is 128.
		int dx = Math.abs(targetX - startX);
		int dy = Math.abs(targetY - startY);
		walkLength = dx > dy ? dx : dy;
	}

	public final void save(DataOutputStream out) throws IOException {
		// load reads these fields back as signed shorts, so each must lie in -32768..32767 to come
		// back unchanged. The field order must match load exactly.
		out.writeShort(slot);
		out.writeInt(flags);
		out.writeShort(startX);
		out.writeShort(startY);
		out.writeShort(startZ);
		out.writeShort(targetX);
		out.writeShort(targetY);
		out.writeShort(targetZ);
		out.writeShort(startScale);
		out.writeShort(targetScale);
		// The start is stored relative to the clock and load adds the clock back, so a move half
		// done when saved is half done after loading.
		out.writeInt(startTime - App.elapsedTime);
		out.writeInt(duration);
		out.writeShort(arcHeight);
		out.writeShort(walkLength);
		// The owner is stored as its thread slot, -1 for none; load looks the slot up in
		// GameWorld.threadSlots.
		out.writeByte(owner == null ? -1 : owner.findSlot());
	}

	public final void load(DataInputStream in) throws IOException {
		slot = in.readShort();
		flags = in.readInt();
		startX = in.readShort();
		startY = in.readShort();
		startZ = in.readShort();
		targetX = in.readShort();
		targetY = in.readShort();
		targetZ = in.readShort();
		startScale = in.readShort();
		targetScale = in.readShort();
		startTime = App.elapsedTime + in.readInt();
		duration = in.readInt();
		arcHeight = in.readShort();
		walkLength = in.readShort();
		int ownerSlot = in.readByte();
		owner = ownerSlot < 0 ? null : GameWorld.threadSlots[ownerSlot];
	}
}
