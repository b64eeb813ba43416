import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One world entity: a unit, item, door or wall object, the world itself (pool slot 0) or the
 * player (slot 1). The low 16 bits of flags hold its map object index + 1. Other flag bits:
 * 1<<17 targetable, 0x40000 in GameWorld.activeList, 0x100000 in a bucket, 0x200000 in the current
 * battle, 0x400000 touched by a script, 0x1000000 corpse, 1<<25 has a death routine, 0x4000000
 * being hit, 0x10000000 blocks saving.
 */
final class Hud {
	static int classLoaded = 1;

	/** One bit per solid cell, one int per row of the 32x32 grid. */
	public static final int[] solidCells = new int[32];
	public static boolean shifted;
	/**
	 * One array for every entity: the next position() call, on any entity, overwrites what an
	 * earlier call returned.
	 */
	private static final int[] position = new int[3];

	public int flags;
	public Effect def;
	/** AI record; only units (category 2) have one. */
	public Input input;
	/** Bucket cell, y * 32 + x. */
	public short bucketIndex;
	public Hud nextInBucket;
	public Hud prevInBucket;
	public short spriteId;
	/** Amount of a spawned item, a per-turn countdown in the low byte, or an animation deadline. */
	public int timer;
	/** Up to 3 loot entries: kind << 12 | sub << 6 | count; null = no loot. */
	public int[] dropItems;
	/** Script owner id | map << 10. */
	public short owner;
	public int direction;
	/** Packed text id of the name. */
	public int label;
	/** Index in GameWorld.entityPool. */
	public int poolIndex;
	/** Payload of a dropped bag: (kind, key, value) triples set by GameWorld.spawnObject. */
	private final int[] properties = new int[12];
	private int propertyCount;

	/** The map object index, -1 for none. */
	public final int index() {
		// A low half of 0 means no map object and gives -1.
		return (flags & 0xFFFF) - 1;
	}

	/** The index in GameWorld.entityPool. */
	public final int slotIndex() {
		return poolIndex;
	}

	public final short saveId() {
		return (short) poolIndex;
	}

	/** True while the unit is awake (in GameWorld.activeList). */
	public final boolean isActive() {
		return (flags & 0x40000) != 0;
	}

	/** True for a large unit (a boss): its health bar is drawn wider, its sprite never mirrored at random. */
	public final boolean isLarge() {
		return (def.behaviorFlags & 4) != 0;
	}

	public final boolean isDead() {
		// A corpse flag counts for anything; zero or negative health counts only for units.
		return (flags & 0x1000000) != 0 || input != null && input.stats.get(0) <= 0;
	}

	/** The shared {x, y, z}: the player's map position, a moving unit's target cell centre, or the object's. */
	public final int[] position() {
		int i = index();
		if (def != null && def.category == 1) {
			position[0] = Player.playerMapX;
			position[1] = Player.playerMapY;
			position[2] = Player.playerMapZ;
		} else if (input != null && (input.moveFlags & 1) != 0) {
			// A unit under way reports its destination's centre: cell 3 gives 3 * 64 + 32 = 224.
			position[0] = (input.tileX << 6) + 32;
			position[1] = (input.tileY << 6) + 32;
			position[2] = MapRenderer.objectData[MapRenderer.zOffset + i];
		} else {
			position[0] = MapRenderer.objectData[i];
			position[1] = MapRenderer.objectData[MapRenderer.yOffset + i];
			position[2] = MapRenderer.objectData[MapRenderer.zOffset + i];
		}
		return position;
	}

	/** The squared distance from this entity to (x, y). */
	public final int distanceTo(int x, int y) {
		int[] p = position();
		int dx = p[0] - x;
		int dy = p[1] - y;
		return dx * dx + dy * dy;
	}

	/** Sets the sprite, the name and the unit's stats once def (and input) are set. */
	public final void init() {
		spriteId = (short) (def.spriteId | 0x400);
		label = TextBuffer.packId((short) 1, def.nameId);
		if (input != null) {
			// The subtype is taken modulo the table length, so any subtype picks a row.
			input.stats.copyFrom(Animation.unitTypes[def.subtype % Animation.unitTypes.length]);
			input.target = null;
			// the loot that a script sets (op 83) and GameWorld.dropLoot drops
			dropItems = new int[3];
			flags |= 1 << 17;
		}
		// the amount of an item: a map object holds no amount, so it is one
		timer = def.category == 6 ? 1 : 0;
	}

	public final void reset() {
		def = null;
		input = null;
		flags = 0;
		bucketIndex = 0;
		nextInBucket = prevInBucket = null;
		spriteId = 0;
		timer = 0;
		dropItems = null;
		owner = 0;
		direction = 0;
		label = 0;
		propertyCount = 0;
	}

	/** Takes the entity out of the world: unbuckets and hides it and runs its death routine. */
	public final void destroy() {
		// Unbucketed before the map object is hidden. A unit also leaves its ring before the death
		// routine runs.
		GameWorld.removeEntity(this);
		MapRenderer.objectFlags[index()] |= 0x10000;
		if (input != null)
			GameWorld.deactivateEntity(this);
		if ((flags & 1 << 25) != 0)
			GameWorld.triggerDeathFunc(this, false);
	}

	/** Lowers health (or a breakable's timer) by damage; true when it is used up. */
	public final boolean applyDamage(int damage) {
		if (input != null) {
			input.stats.set(0, input.stats.get(0) - damage);
			// Health may go below zero; anything at or below zero counts as used up.
			return input.stats.get(0) <= 0;
		}
		timer -= damage;
		return timer <= 0;
	}

	/** The entity dies: it leaves the rings, drops its loot, runs its death routine and turns into a corpse. */
	public final void kill(boolean withEffects, Hud killer) {
		// The unit leaves its ring and its pending moves complete before the loot drops and the
		// death routine runs.
		if (input != null) {
			GameWorld.deactivateEntity(this);
			GameWorld.finishActions(index());
		}
		GameWorld.dropLoot(this);
		if ((flags & 1 << 25) != 0)
			GameWorld.triggerDeathFunc(this, !withEffects);
		// Only units stay as corpses; anything else is unlinked from the world here.
		if (input == null) {
			GameWorld.unlinkEntity(this);
			return;
		}
		// The corpse definition shares the subtype and variant; with none found, the unit keeps
		// its own definition.
		Effect corpse = Effect.findByKind(9, def.subtype, def.variant);
		if (corpse != null)
			def = corpse;
		flags |= 0x1000000;
		// The mask clears bits 8-16, the hidden bit 0x10000 among them, and 0x7000 sets the frame
		// group that setState(7) would give.
		MapRenderer.objectFlags[index()] = MapRenderer.objectFlags[index()] & 0xFFFE00FF | 0x7000;
		Game.recentKills++;
	}

	/**
	 * Knocks the entity back away from (x, y) by radius cells, along the axis it stands off most,
	 * when the way there is free (the wander mask of GameWorld.tossEntity). The player is
	 * moved like a step; a unit slides there in an Action.
	 */
	public final void pushFrom(int x, int y, int radius) {
		if (input != null && (input.flagBits & 0x1000) != 0)
			return;
		int[] p = position();
		int fromX = p[0];
		int fromY = p[1];
		int dx = fromX - x;
		int dy = fromY - y;
		// Only the dominant axis is kept; on a tie the push goes along x.
		if (Math.abs(dx) >= Math.abs(dy))
			dy = 0;
		else
			dx = 0;
		// Snapped to the cell centre, then radius cells on: fromX 200 gives 192 + 32 = 224, and a
		// push toward +x by 2 cells gives 352.
		int toX = (fromX & ~63) + 32 + (dx > 0 ? 64 : dx < 0 ? -64 : 0) * radius;
		int toY = (fromY & ~63) + 32 + (dy > 0 ? 64 : dy < 0 ? -64 : 0) * radius;
		// The player goes through Player.moveTo, which has its own collision test.
		if (def.category == 1) {
			Player.moveTo(toX, toY);
			return;
		}
		GameWorld.sweepCollide(fromX, fromY, toX, toY, this, 15855, 25);
		// The & 31 keeps the cell inside the 32x32 grid.
		if (GameWorld.nearestHit == null && (solidCells[toY >> 6 & 31] & 1 << (toX >> 6 & 31)) == 0)
			slideTo(toX, toY, 300);
	}

	/** Starts an Action that moves this unit to (x, y) in duration ms; it ends in resolve(). */
	private void slideTo(int x, int y, int duration) {
		int i = index();
		Action act = GameWorld.acquireAction(null, i, false);
		act.startX = MapRenderer.objectData[i];
		act.startY = MapRenderer.objectData[MapRenderer.yOffset + i];
		act.startZ = MapRenderer.objectData[MapRenderer.zOffset + i];
		act.targetX = x;
		act.targetY = y;
		// The target height is the ground there plus 32; the scale stays unchanged for the whole
		// move.
		act.targetZ = MapRenderer.sampleHeight(x, y) + 32;
		act.startScale = act.targetScale = MapRenderer.objectData[MapRenderer.scaleOffset + i];
		act.startTime = App.elapsedTime;
		act.duration = duration;
		act.init();
		// The tile is set ahead of the move, so position() already reports the destination while
		// the unit slides.
		input.tileX = x >> 6;
		input.tileY = y >> 6;
		input.moveFlags |= 1;
		GameWorld.anyMoving = true;
	}

	/** True when the attacker ignores the player's reflect. */
	public final boolean isProtected() {
		return (def.behaviorFlags & 2) != 0;
	}

	/** True for units that also act on slowed half turns. */
	public final boolean isPriority() {
		return (def.behaviorFlags & 8) != 0;
	}

	/** A unit: alive and in play. An item given by a script: whether the player could take it. */
	public final boolean isReady() {
		if (input != null)
			return input.stats.get(0) > 0 && (input.stateFlags & 0x80) == 0;
		return Game.tryStatFlag(def.subtype, def.variant, timer, false);
	}

	/**
	 * One AI turn of an awake unit. With the player within its weapon's reach (tiers of its
	 * Animation.levelData row) and no wall between, it goes on GameWorld.deferredList to attack the
	 * player (target null: Animation.startBattle's unit-on-player attack). Otherwise it steps one
	 * cell toward the player along the longer axis, or the other one, where the wander mask of
	 * GameWorld.tossEntity finds the way free; else it waits.
	 */
	public final void update(boolean retry) {
		// A dead, out-of-play, moving or script-moved unit takes no turn.
		if (isDead() || (input.stateFlags & 0x80) != 0 || (input.moveFlags & 1) != 0 || (input.flagBits & 0x4000) != 0)
			return;
		int i = index();
		int x = MapRenderer.objectData[i];
		int y = MapRenderer.objectData[MapRenderer.yOffset + i];
		int px = Player.playerMapX;
		int py = Player.playerMapY;
		// Each unit phase has a 9-entry row in Animation.levelData; entries 2 and 3 are the lowest
		// and highest tier it attacks from.
		int row = input.stats.phase * 9;
		int tier = Animation.tierOf(distanceTo(px, py));
		if (tier >= Animation.levelData[row + 2] && tier <= Animation.levelData[row + 3]) {
			GameWorld.sweepCollide(x, y, px, py, this, 1, 4);
			if (GameWorld.nearestHit == null) {
				input.target = null;
				// Pushed on the front of GameWorld.deferredList.
				input.nextDead = GameWorld.deferredList;
				GameWorld.deferredList = this;
				return;
			}
		}
		int dx = (px >> 6) - (x >> 6);
		int dy = (py >> 6) - (y >> 6);
		for (int k = 0; k < 2; k++) {
			// Pass 0 tries the longer axis (x on a tie), pass 1 the other one.
			boolean alongX = Math.abs(dx) >= Math.abs(dy) == (k == 0);
			int tx = (x & ~63) + 32 + (alongX && dx != 0 ? (dx > 0 ? 64 : -64) : 0);
			int ty = (y & ~63) + 32 + (!alongX && dy != 0 ? (dy > 0 ? 64 : -64) : 0);
			// No step along this axis (the player is in line on it), so that pass is skipped.
			if (tx == (x & ~63) + 32 && ty == (y & ~63) + 32)
				continue;
			GameWorld.sweepCollide(x, y, tx, ty, this, 15855, 25);
			// Here tx >> 6 and ty >> 6 index the grid directly, so the step target must lie in
			// 0..2047 on both axes.
			if (GameWorld.nearestHit == null && (solidCells[ty >> 6] & 1 << (tx >> 6)) == 0 && GameWorld.entityAt(tx, ty, 2 | 4) == null) {
				slideTo(tx, ty, 400);
				return;
			}
		}
	}

	/** Whether a deferred unit's decision is final. */
	public final boolean isResolved() {
		return input == null || (input.moveFlags & 1) == 0 || input.target != null;
	}

	/** Undoes a deferred unit's tentative move so that update can retry. */
	public final void rewind() {
		int i = index();
		input.moveFlags &= ~1;
		// The tile goes back to the cell the object stands in, matching what update reads.
		input.tileX = MapRenderer.objectData[i] >> 6;
		input.tileY = MapRenderer.objectData[MapRenderer.yOffset + i] >> 6;
	}

	/** Commits a finished move and rebuckets the unit. */
	public final void resolve() {
		int i = index();
		input.moveFlags &= ~1;
		input.timer = 0;
		GameWorld.removeEntity(this);
		// Rebucketed at the cell the object now stands in; it must be bucketed when this runs.
		GameWorld.insertEntity(this, MapRenderer.objectData[i] >> 6, MapRenderer.objectData[MapRenderer.yOffset + i] >> 6);
	}

	/** Completes the pending deferred action at once and leaves GameWorld.deferredList. */
	public final void finish() {
		GameWorld.finishActions(index());
		Hud prev = null;
		// The loop reads cur.input, so every unit on the list must have an input. A unit not on
		// the list is left as it is.
		for (Hud cur = GameWorld.deferredList; cur != null; cur = cur.input.nextDead) {
			if (cur == this) {
				if (prev == null)
					GameWorld.deferredList = input.nextDead;
				else
					prev.input.nextDead = input.nextDead;
				break;
			}
			prev = cur;
		}
		if (input != null)
			input.nextDead = null;
	}

	public final void resetTimers() {
		if (input != null)
			input.timer = 0;
	}

	/** Sets the unit or object state and its frame group. */
	public final void setState(int state) {
		if (input != null)
			input.state = state;
		int i = index();
		if (i >= 0)
			MapRenderer.objectFlags[i] = MapRenderer.objectFlags[i] & ~0xFF00 | (state << 4 & 0xFF) << 8;
	}

	public final void setActive(boolean on) {
		setActive(on, false);
	}

	/** Starts or stops the idle animation; a corpse keeps its frame group. */
	public final void setActive(boolean on, boolean animate) {
		int i = index();
		if (i >= 0 && (flags & 0x1000000) == 0)
			MapRenderer.objectFlags[i] &= ~0xFF00;
		if (input != null) {
			if (on)
				input.stateFlags &= ~8;
			else
				input.stateFlags |= 8;
		}
	}

	/** Teleports the entity to (x, y), zOffset above the ground. */
	public final void moveTo(int x, int y, int zOffset) {
		int i = index();
		// Coordinates are cut to 16 bits, the width of the object planes.
		MapRenderer.objectData[i] = (short) x;
		MapRenderer.objectData[MapRenderer.yOffset + i] = (short) y;
		MapRenderer.objectData[MapRenderer.zOffset + i] = (short) (MapRenderer.sampleHeight(x, y) + zOffset);
		MapRenderer.updateTileSort(i);
		// Unbucketed only if it was bucketed, but always inserted at the new cell.
		if ((flags & 0x100000) != 0)
			GameWorld.removeEntity(this);
		GameWorld.insertEntity(this, x >> 6, y >> 6);
		if (input != null) {
			input.tileX = x >> 6;
			input.tileY = y >> 6;
		}
	}

	public final void resetProperties() {
		propertyCount = 0;
	}

	public final void setProperty(int kind, int key, int value) {
		// Room for 4 triples; a further triple is dropped without notice.
		if (propertyCount < properties.length) {
			properties[propertyCount++] = kind;
			properties[propertyCount++] = key;
			properties[propertyCount++] = value;
		}
	}

	/** Marks cell (cx, cy) solid for spawn tosses. */
	public static void setTileFlag(int cx, int cy) {
		solidCells[cy] |= 1 << cx;
	}

	public static void clearTileFlag(int cx, int cy) {
		solidCells[cy] &= ~(1 << cx);
	}

	/**
	 * -1 when nothing needs saving, else poolIndex with bit 16 for an input block and bit 17 for
	 * a loot block.
	 */
	public final int saveRecord(boolean local) {
		// Nothing is saved with no definition, with the block-saving bit, or for a non-unit that
		// no script touched.
		if (def == null || (flags & 0x10000000) != 0 || (flags & 0x400000) == 0 && input == null)
			return -1;
		return poolIndex | (input != null ? 0x10000 : 0) | (dropItems != null ? 0x20000 : 0);
	}

	public final void save(DataOutputStream out, int record) throws IOException {
		out.writeInt(flags);
		out.writeShort(bucketIndex);
		out.writeShort(spriteId);
		out.writeInt(timer);
		out.writeShort(def.mode);
		out.writeShort(owner);
		out.writeByte(direction);
		// One byte, at most 12 values, then the values as shorts; load reads them back the same
		// way.
		out.writeByte(propertyCount);
		for (int k = 0; k < propertyCount; k++)
			out.writeShort(properties[k]);
		// its map object: the flag word and the planes that don't link it (x, y, z, mode, entity, scale)
		int i = index();
		if (i >= 0) {
			out.writeInt(MapRenderer.objectFlags[i]);
			// Planes are yOffset apart; planes 4 to 6 are skipped, so six shorts are written.
			for (int plane = 0; plane < 9; plane++)
				if (plane < 4 || plane > 6)
					out.writeShort(MapRenderer.objectData[plane * MapRenderer.yOffset + i]);
		}
		if ((record & 0x10000) != 0) {
			out.writeInt(input.stateFlags);
			out.writeInt(input.flagBits);
			out.writeShort(input.tileX);
			out.writeShort(input.tileY);
			out.writeByte(input.state);
			out.writeByte(input.substate);
			out.writeByte(input.kind);
			out.writeInt(input.param);
			out.writeInt(input.statusBits);
			input.stats.write(out, false);
		}
		if ((record & 0x20000) != 0)
			for (int k = 0; k < 3; k++)
				out.writeShort(k < dropItems.length ? dropItems[k] : 0);
	}

	public final void load(DataInputStream in, int record) throws IOException {
		// Unbucketed from the old cell by the old flags, before the saved ones replace them.
		if ((flags & 0x100000) != 0)
			GameWorld.removeEntity(this);
		int newFlags = in.readInt();
		bucketIndex = in.readShort();
		spriteId = in.readShort();
		timer = in.readInt();
		// An index outside the table gives a null definition.
		def = Effect.findByIndex(in.readShort());
		owner = in.readShort();
		direction = in.readByte();
		propertyCount = in.readByte();
		for (int k = 0; k < propertyCount; k++)
			properties[k] = in.readShort();
		// The map object comes from the saved flags, not the current ones.
		int i = (newFlags & 0xFFFF) - 1;
		if (i >= 0) {
			MapRenderer.objectFlags[i] = in.readInt();
			for (int plane = 0; plane < 9; plane++)
				if (plane < 4 || plane > 6)
					MapRenderer.objectData[plane * MapRenderer.yOffset + i] = in.readShort();
			MapRenderer.updateTileSort(i);
		}
		// The record bits must be those saveRecord gave at saving. Bit 16 needs an input already
		// attached.
		if ((record & 0x10000) != 0) {
			input.stateFlags = in.readInt();
			input.flagBits = in.readInt();
			input.tileX = in.readShort();
			input.tileY = in.readShort();
			input.state = in.readByte();
			input.substate = in.readByte();
			input.kind = in.readByte();
			input.param = in.readInt();
			input.statusBits = in.readInt();
			input.stats.read(in, false);
		}
		if ((record & 0x20000) != 0) {
			dropItems = new int[3];
			for (int k = 0; k < 3; k++)
				dropItems[k] = in.readUnsignedShort();
		}
		// The ring changes only when the saved awake bit differs from the current one.
		if (input != null && (newFlags & 0x40000) != (flags & 0x40000)) {
			if ((newFlags & 0x40000) != 0)
				GameWorld.activateEntity(this, false, false);
			else
				GameWorld.deactivateEntity(this);
		}
		// The bucket bit is dropped here, and insertEntity runs only when the saved flags had it.
		// bucketIndex is y * 32 + x, so 70 is cell (6, 2).
		flags = newFlags & ~0x100000;
		if ((newFlags & 0x100000) != 0)
			GameWorld.insertEntity(this, bucketIndex & 31, bucketIndex >> 5);
	}
}
