/*
 * Keeps the static state of the loaded map and drives it turn by turn. That state is a 275-slot
 * entity pool linked into 1024 bucket lists over a 32x32 grid of 64-unit cells, two circular rings
 * of AI entities, 48 timed effects, 16 move actions and 20 script threads. initWorld creates the
 * pooled objects once; destroyWorld then builds entities from MapRenderer's object tables, and
 * clearWorld tears them down. beginTurn, tryEndTurn and finishFrame update ring members, while
 * tickEffects, updateActions and updateThreads advance timed work. writeWorld and readWorld, and
 * the player and config writers and readers, must keep their field orders matched.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

/**
 * World state of the current map: the entity pool and its 32x32 cell buckets, moving effects,
 * scripted move actions, script threads, and the save/load of the world, player and config
 * record stores.
 */
final class GameWorld {

	/**
	 * Creates one object in every pool slot and resets the lists, flags and counters, then returns
	 * true. It must run before destroyWorld, clearWorld or any spawn, because every pool array
	 * starts full of nulls and those methods dereference the slots directly.
	 */
	public static final boolean initWorld() {
		spawnTable = App.spawnTable;
		saveVersion = 1;
		lastCell = -1;
		for (int i = 0; i < entityPool.length; i++) {
			entityPool[i] = new Hud();
			// Each entity gets its own slot number here, so entityPool[i].poolIndex is i.
			entityPool[i].poolIndex = i;
		}
		for (int i = 0; i < aiPool.length; i++) {
			aiPool[i] = new Input();
		}
		for (int i = 0; i < effectPool.length; i++) {
			effectPool[i] = new Scene();
		}
		for (int i = 0; i < actionSlots.length; i++) {
			actionSlots[i] = new Action();
		}
		for (int i = 0; i < threadSlots.length; i++) {
			threadSlots[i] = new ScriptThread();
		}
		// -1 marks a free deathSlots entry. Only the even indices are searched, but both halves of
		// each pair are set.
		for (int i = 0; i < 128; i++) {
			deathSlots[i] = -1;
		}
		activeList = null;
		deferredList = null;
		inactiveList = null;
		flagChars[0] = '\0';
		allowSave = false;
		paused = false;
		dirty = false;
		effectCount = 0;
		activeEffects = 0;
		dayCounter = 0;
		dayTarget = 0;
		skipUpdate = false;
		// Every thread slot is stopped, as destroyWorld also does when a new map begins.
		for (int i = 0; i < 20; i++) {
			threadSlots[i].stop();
		}
		return true;
	}

	public static int sessionFlag = 1;

	// row stride table
	public static int posYColumn = 0;
	/**
	 * The six column offsets are multiples of rowCount set by computeStrides. With rowCount 40,
	 * posZColumn is 80 and durationColumn 240, matching the rowCount * r column starts that
	 * loadWorldData writes into tileData.
	 */
	public static int posZColumn = 0;
	public static int pitchColumn = 0;
	public static int yawColumn = 0;
	public static int rollColumn = 0;
	public static int durationColumn = 0;

	/**
	 * Per-stream base offsets into byteTable: loadWorldData stores byte n of stream s at
	 * scratchShorts[s] plus that stream's running count.
	 */
	public static short scratchShorts[] = new short[6];

	public static int tickCounter;
	public static int pendingCount;

	public static int worldSlot;
	public static int timeMark;

	public static int randomSeed;

	/**
	 * Needs at least worldCount entries before loadWorldData runs, which fills rowCount,
	 * frameLength and startRow of each.
	 */
	public static Animator worldInfos[];
	public static int worldCount;

	/**
	 * Seven columns of rowCount shorts each; row c of world w in column r sits at rowCount * r +
	 * startRow + c.
	 */
	public static short tileData[];
	public static byte byteTable[];
	/**
	 * Six shorts per row, appended in world order by loadWorldData.
	 */
	public static short heightTable[];

	/**
	 * rowCount is the total number of rows over all worlds and sets the column stride;
	 * computeStrides copies gridSize into worldCount.
	 */
	public static int rowCount;
	public static int gridSize;

	/**
	 * Slot 0 is the world entity and slot 1 the player, both set in destroyWorld. Map objects
	 * follow them, and the 16 slots from poolBase are recycled by nextEntitySlot. poolUsed counts
	 * the slots in use.
	 */
	public static Hud entityPool[] = new Hud[275];
	public static int poolUsed;

	/**
	 * Heads of the per-cell doubly linked lists, indexed cellY * 32 + cellX with 64-unit cells, so
	 * only coordinates 0..2047 map to a bucket. Entities are pushed at the head.
	 */
	public static Hud entityBuckets[] = new Hud[1024];

	/**
	 * Handed out in order by destroyWorld. Records are not returned one by one; aiUsed only goes
	 * back to 0 when a new map is built.
	 */
	private static Input aiPool[] = new Input[80];
	private static int aiUsed;

	/**
	 * Packed start position built by loadSlot and consumed by placePlayer; 0 means the map's own
	 * start cell is used.
	 */
	public static int pendingStart;
	public static boolean paused;
	public static boolean dirty;

	/**
	 * inactiveList and activeList are circular doubly linked rings through Input.nextHud and
	 * prevHud, and each variable points at its ring's head. deferredList is a null-terminated
	 * chain through Input.nextDead, which updateEntities resets to null at the start of each pass.
	 */
	public static Hud inactiveList;
	public static Hud activeList;
	public static Hud deferredList;

	public static int frameIndex;
	/**
	 * First of the 16 spare slots appended after the map objects; set at the end of destroyWorld's
	 * object pass.
	 */
	public static int poolBase;
	/**
	 * Next spare slot to try, 0..15. It is saved and restored with the world.
	 */
	private static int poolCursor = 0;
	/**
	 * Pool slot picked by the last nextEntitySlot call, which the spawn methods store in the
	 * object's entityOffset column.
	 */
	private static int lastSlot;

	public static boolean running = false;

	public static boolean skipUpdate;
	public static boolean ready;
	public static boolean needsRefresh = false;

	private static char[] flagChars = new char[7];
	public static int updateMode;     // 0=idle 1=full update 2=priority entities only
	private static boolean updating;
	public static boolean anyMoving;
	public static boolean allowSave;
	public static boolean loadedFromSave;
	/**
	 * Output of computeOutcodes: entry 0 for the start point, entry 1 for the end point.
	 */
	public static final int[] outcodeTemp = new int[2];
	/**
	 * Effect slot i draws through map object MapRenderer.sectorCache[i], as allocEffect sets it;
	 * flag 0x01 marks a live slot.
	 */
	private static final Scene effectPool[] = new Scene[48];
	/**
	 * effectCount is recounted by each tickEffects pass. activeEffects counts the live effects
	 * still carrying flag 0x02.
	 */
	public static int effectCount;
	public static int activeEffects;
	/**
	 * Number of live actions with flag 2. tryEndTurn only scans the action slots while it is
	 * non-zero.
	 */
	public static int blockingActions;
	private static int savedLevel;
	public static byte saveVersion;
	public static int worldMode;
	public static boolean showDebug;
	public static boolean debugAllowed = false;
	private static int[] recentTicks = new int[8];
	public static short[] spawnTable = null;

	public static int elapsedTotal;

	public static int lastElapsed;
	private static short rewardCounter = 0;
	public static Animator currentTarget;
	public static int targetStartTime;
	public static int targetIndex;
	public static boolean inCombat;
	static Hud focusEntity;

	/**
	 * An action's slot field holds its object index plus one, so 0 marks a free entry;
	 * actionsInUse counts the others.
	 */
	private static final Action actionSlots[] = new Action[16];
	public static int actionsInUse;
	public static final ScriptThread threadSlots[] = new ScriptThread[20];
	private static int threadCount;

	public static boolean cameraDirty;
	/**
	 * Up to six entities waiting for a retried action in beginTurn; setQueued adds and removes
	 * them.
	 */
	private static Hud queuedEntities[] = new Hud[6];

	public static int savedPlayerX;
	public static int savedPlayerY;

	public static int savedMapX;
	public static int savedMapY;

	/**
	 * Snapshot from saveCameraState. The saved view and side vectors place the view-relative
	 * effects in spawnEffect and tickEffects.
	 */
	private static int savedViewDx;
	private static int savedViewDy;
	private static int savedSideDx;
	private static int savedSideDy;
	/**
	 * Partly mirrored from game state by copyPlayerState; writeWorld and readWorld save all 128
	 * entries except index 15.
	 */
	public static short[] statusValues = new short[128];

	public static byte dayCounter;
	public static byte dayTarget;

	public static int lastCell;

	/**
	 * Pairs of (object index, script function) for up to 64 entities, -1 when free; writeWorld
	 * saves only the used pairs.
	 */
	private static short[] deathSlots = new short[128];
	public static int secretsTotal = 0;

	public static int deathCount = 0;
	/**
	 * Four pool slot numbers whose timers beginTurn counts down, 0 when unused. A backup save
	 * writes them as 0.
	 */
	private static int[] cooldowns = new int[]{0,0,0,0};
	public static int flagsWord = 0;
	public static boolean extraFlag = false;

	public  static short[] statArray = new short[10];
	public static int gameTime = 0;

	private static int timeBase = 0;
	/**
	 * Hit list filled by sweepCollide, sorted nearest first, with distances as positions along the
	 * segment in 1/16384 steps.
	 */
	public static final Hud hitEntities[] = new Hud[32];
	public static int hitDistances[] = new int[32];
	public static int hitCount;
	private static int[] boundsBuf = new int[4];
	private static int[] sweepSegment = new int[4];
	public static int hitX, hitY, hitZ;
	public static Hud nearestHit;

	/**
	 * Eight (dx, dy) pairs one cell apart, one per direction in turn around the circle, starting
	 * at +x. tossEntity reads pair dir at index dir << 1.
	 */
	private static int[] directionOffsets = new int[] {
			64, 0, 64, 64, 0,
			64, -64, 64, -64,
			0, -64, -64, 0,
			-64, 64, -64
	};

	private static int resumeCount = 0;
	/**
	 * Scratch list of owner threads to resume. Sixteen entries suffice because each of the 16
	 * actions adds at most its own owner.
	 */
	private static ScriptThread[] resumeThreads = new ScriptThread[16];

	/**
	 * Unlinks the entity from its cell bucket and clears bit 20, its in-bucket mark. The head of a
	 * bucket is replaced by its successor; otherwise the neighbours are joined around it. The
	 * world entity in slot 0 hangs at the tail of every solid cell with null links, so it is
	 * refused with error code 4.
	 */
	public static final void removeEntity(Hud entity) {
		if (entity == entityPool[0]) {
			App.showErrorCode(4);
			return;
		}
		if (entity == entityBuckets[entity.bucketIndex]) {
			entityBuckets[entity.bucketIndex] = entity.nextInBucket;
		} else if (entity.prevInBucket != null) {
			entity.prevInBucket.nextInBucket = entity.nextInBucket;
		}
		if (entity.nextInBucket != null) {
			entity.nextInBucket.prevInBucket = entity.prevInBucket;
		}
		entity.nextInBucket = null;
		entity.prevInBucket = null;
		entity.flags &= ~0x100000;
	}

	/**
	 * Pushes the entity at the head of bucket cellY * 32 + cellX, so cell (3, 2) is bucket 67. The
	 * cell is not range-checked, so callers must pass values 0..31. Slot 0 is refused with code 3.
	 * An entity with any link set, or already the head, is refused with code 26 instead of being
	 * linked twice.
	 */
	public static final void insertEntity(Hud entity, int cellX, int cellY) {
		short cell = (short) ((cellY << 5) + cellX);
		if (entity == entityPool[0]) {
			App.showErrorCode(3);
			return;
		}
		if (entity.nextInBucket == null && entity.prevInBucket == null && entity != entityBuckets[cell]) {
			Hud head = entityBuckets[cell];
			entity.nextInBucket = head;
			if (head != null) {
				head.prevInBucket = entity;
			}
			entity.prevInBucket = null;
			entity.bucketIndex = cell;
			entityBuckets[cell] = entity;
			entity.flags |= 0x100000;
			return;
		}
		App.showErrorCode(26);
	}

	/**
	 * The low 16 bits of the entity flags hold object index plus one, so a non-zero value means
	 * the entity has a map object, which is then hidden with bit 16. Game.currentTarget is cleared
	 * in every case.
	 */
	public static final void unlinkEntity(Hud entity) {
		if ((entity.flags & 0xffff) != 0) {
			MapRenderer.objectFlags[entity.index()] |= 0x10000;
		}
		if (0 != (entity.flags & 0x100000)) {
			removeEntity(entity);
		}
		Game.currentTarget = null;
	}

	/**
	 * Height-free form: z values of -1 turn off the height test.
	 */
	public static final void sweepCollide(int x1, int y1, int x2, int y2, Hud ignore, int mask, int radius) {
		sweepCollide(x1, y1, -1, x2, y2, -1, ignore, mask, radius, false);
	}

	// Collects every entity (and the world itself when mask bit 0 is set) hit by the segment,
	// sorted by distance along the segment; the nearest ends up in nearestHit.
	public static final void sweepCollide(int x1, int y1, int z1, int x2, int y2, int z2, Hud ignore, int mask, int radius, boolean checkHeight) {
		// Results t are positions along the segment in 1/16384 steps, and any value under 16384 is
		// a hit. The segment's box, widened by radius, is clamped to 0..2047 and shifted to cells,
		// so x from 100 to 300 with radius 25 scans cell columns 1 to 5.
		int[] segment = sweepSegment;
		int[] bounds = boundsBuf;
		int[] dist = hitDistances;
		// 16383 in dist[0] means nothing was hit.
		dist[0] = 16383;
		Hud[] hits = hitEntities;
		nearestHit = null;
		hitCount = 0;
		segment[0] = x1;
		segment[1] = y1;
		segment[2] = x2;
		segment[3] = y2;
		bounds[0] = Math.max(Math.min(x1 - radius, x2 - radius), 0);
		bounds[1] = Math.max(Math.min(y1 - radius, y2 - radius), 0);
		bounds[2] = Math.min(Math.max(x1 + radius, x2 + radius), 2047);
		bounds[3] = Math.min(Math.max(y1 + radius, y2 + radius), 2047);
		int cx = bounds[0] >> 6;
		int cxEnd = (bounds[2] >> 6) + 1;
		for (; cx < cxEnd; cx++) {
			int cy = bounds[1] >> 6;
			int cyEnd = (bounds[3] >> 6) + 1;
			for (; cy < cyEnd; cy++) {
				Hud cur;
				if ((cur = entityBuckets[cx + (cy << 5)]) != null) {
					for (; cur != null; cur = cur.nextInBucket) {
						// Only entities whose category bit is set in mask are tested, and category
						// 0 never is, since the world itself is traced after the loop.
						if (cur != ignore && 0 != (mask & 1 << cur.def.category) && cur.def.category != 0) {
							int index = cur.index();
							int ex;
							int ey;
							int ez;
							// An AI entity in motion (moveFlags bit 0) is tested at the centre of
							// its tile, so tile 4 gives 288. The player (category 1) is tested at
							// the player's map position.
							if (cur.input != null) {
								if ((cur.input.moveFlags & 1) != 0) {
									ex = 32 + (cur.input.tileX << 6);
									ey = 32 + (cur.input.tileY << 6);
									ez = MapRenderer.objectData[MapRenderer.zOffset + index];
								} else {
									ex = MapRenderer.objectData[index];
									ey = MapRenderer.objectData[MapRenderer.yOffset + index];
									ez = MapRenderer.objectData[MapRenderer.zOffset + index];
								}
							} else if (cur.def.category == 1) {
								ex = Player.playerMapX;
								ey = Player.playerMapY;
								ez = Player.playerMapZ;
							} else {
								ex = MapRenderer.objectData[index];
								ey = MapRenderer.objectData[MapRenderer.yOffset + index];
								ez = MapRenderer.objectData[MapRenderer.zOffset + index];
							}
							// Objects with any mounting bit 24..27 are tested as a 64-unit segment
							// through their position: along x for bits 24 and 25, otherwise along
							// y.
							if (index != -1 && 0 != (MapRenderer.objectFlags[index] & 0xf000000)) {
								// wall-mounted objects are tested as a short segment
								int ex2 = ex;
								int ey2 = ey;
								if (0 != (MapRenderer.objectFlags[index] & 0x3000000)) {
									ex -= 32;
									ex2 += 32;
								} else {
									ey -= 32;
									ey2 += 32;
								}
								MapRenderer.wallSegment[0] = ex;
								MapRenderer.wallSegment[1] = ey;
								MapRenderer.wallSegment[2] = ex2;
								MapRenderer.wallSegment[3] = ey2;
								int t;
								if ((t = MapRenderer.segmentSegmentHit(segment, radius * radius, MapRenderer.wallSegment)) < 16384) {
									dist[hitCount] = t;
									hits[hitCount++] = cur;
								}
							} else {
								// size is 625, or 256 for category 8, and is handed to
								// pointDistance as given.
								int size = 625;
								if (cur.def.category == 8) {
									size = 256;
								}
								int t;
								if ((t = MapRenderer.pointDistance(segment, radius * radius, ex, ey, size)) < 16384) {
									// With both z values given and checkHeight set, the segment
									// height at t must lie within radius + 32 of the entity. From
									// z 0 to 160 at t 8192 the height is 80; an entity at 100
									// gives dz -20, inside +-57 for radius 25, so it counts.
									if (z1 >= 0 && z2 >= 0 && checkHeight) {
										int dz;
										if ((dz = z1 + ((z2 - z1) * t >> 14) - ez) > -(radius + 32) && dz < radius + 32) {
											dist[hitCount] = t;
											hits[hitCount++] = cur;
										}
									} else {
										dist[hitCount] = t;
										hits[hitCount++] = cur;
									}
								}
							}
						}
					}
				}
			}
		}
		// The world trace runs only when mask bit 0 is set, and only then are hitX, hitY and hitZ
		// updated, either to the hit point or to the segment end.
		if (0 != (mask & 1)) {
			int t;
			if ((t = MapRenderer.traceCollision(0, segment, radius, bounds, mask)) < 16384) {
				dist[hitCount] = t;
				// Once a world hit is added, the hit list can hold up to 32 entries, the size of
				// hitEntities and hitDistances.
				hits[hitCount++] = entityPool[0];
				// Interpolates by t / 16384: t 4096 on x from 0 to 256 gives 64.
				hitX = x1 + (t * (x2 - x1) >> 14);
				hitY = y1 + (t * (y2 - y1) >> 14);
				hitZ = z1 + (t * (z2 - z1) >> 14);
			} else {
				hitX = x2;
				hitY = y2;
				hitZ = z2;
			}
		}
		// A bubble sort keeps the two arrays in step; equal distances keep their insertion order.
		if (hitCount > 0) {
			for (int i = 0; i < hitCount - 1; i++) {
				for (int j = 0; j < hitCount - 1 - i; j++) {
					if (dist[j + 1] < dist[j]) {
						int d = dist[j];
						dist[j] = dist[j + 1];
						dist[j + 1] = d;
						Hud h = hits[j];
						hits[j] = hits[j + 1];
						hits[j + 1] = h;
					}
				}
			}
			nearestHit = hits[0];
		}
	}

	/**
	 * Resets every pool slot, queue, cooldown, action and thread, then builds entities from
	 * MapRenderer's object tables. Slots 0 and 1 come first, then one entity per object that has a
	 * definition or bit 23, then the 16 spare slots, and finally slot 0 is hung on every solid
	 * cell. It stops with an error code as soon as the pool (35) or the AI records (37) run out,
	 * leaving the rest unbuilt.
	 */
	public static final void destroyWorld() {
		anyMoving = false;
		updateMode = 0;

		// All 6 queue slots are cleared, so no entity of the old map stays queued.
		for (int i = 0; i < 6; i++) {
			queuedEntities[i] = null;
		}

		focusEntity = null;
		Game.setEffect(15);

		for (int i = 0; i < 4; i++) {
			cooldowns[i] = 0;
		}

		int i;
		for (i = 0; i < 275; i++) {
			entityPool[i].reset();
		}

		for (i = 0; i < recentTicks.length; i++) {
			recentTicks[i] = 0;
		}
		for (i = 0; i < 32; i++) {
			Hud.solidCells[i] = 0;
		}
		cameraDirty = false;
		aiUsed = 0;
		actionsInUse = 0;

		// Setting slot to 0 is enough to free an action; acquireAction resets the flags when it
		// takes a free entry.
		for (i = 0; i < 16; i++) {
			actionSlots[i].slot = 0;
		}
		threadCount = 0;
		for (i = 0; i < 20; i++) {
			threadSlots[i].stop();
		}
		// Pool slots 0 and 1 are reserved; slot 1 is the player.
		poolUsed = 0;
		Hud first;
		(first = entityPool[poolUsed++]).def = Effect.findByIndex(0);
		// Sprites taken from a definition get bit 0x400 here and in the spawns; setEntityVariant
		// compares only the low 10 bits.
		first.spriteId = (short) (first.def.spriteId | 0x400);

		Hud second;
		(second = entityPool[poolUsed++]).def = Effect.findByIndex(1);
		second.spriteId = (short) (second.def.spriteId | 0x400);
		second.flags = 1 << 17;

		Effect fx12 = Effect.findByIndex(12);
		Effect fx13 = Effect.findByIndex(13);

		int type;
		for (i = 0; i < MapRenderer.tileCount; i++) {

			// The type is the low byte of the object flags, moved into the second definition range
			// by adding 257 when bit 22 is set, so a low byte of 5 with bit 22 gives 262.
			type = MapRenderer.objectFlags[i] & 0xFF;
			if ((MapRenderer.objectFlags[i] & (1 << 22)) != 0) {
				type += 257;
			}
			// size is the object's entry count in tileGroups, overridden for types 234, 156 and
			// 236. For types 156, 236, 136, 234 and 130 the frame byte (bits 8..15) is replaced by
			// that size and bit 19 is set, so type 236 ends with frame byte 3.
			int size = MapRenderer.tileGroups[type + 1] - MapRenderer.tileGroups[type];
			if (type == 234) {
				size = 4;
			}
			if (type == 156) {
				size = 2;
				MapRenderer.objectFlags[i] &= ~0xFF00;
				MapRenderer.objectFlags[i] |= ((2 << 8) | (1 << 19));
			}
			if (type == 236) {
				size = 3;
				MapRenderer.objectFlags[i] &= ~0xFF00;
				MapRenderer.objectFlags[i] |= ((3 << 8) | (1 << 19));
				MapRenderer.objectData[MapRenderer.frameOffset + i] = 3;
			}
			if (type == 136 || type == 234 || type == 130) {
				MapRenderer.objectFlags[i] &= ~0xFF00;
				MapRenderer.objectFlags[i] |= ((size << 8) | (1 << 19));
			}
			// Objects carrying bit 21 get no entity on this pass and lose the bit.
			if ((MapRenderer.objectFlags[i] & (1 << 21)) != 0) {
				MapRenderer.objectFlags[i] &= ~(1 << 21);
				continue;
			}
			int px = MapRenderer.objectData[i];
			int py = MapRenderer.objectData[MapRenderer.yOffset + i];
			Effect def = Effect.findByIndex(type);

			if (type >= 1 && type < 14) {
				MapRenderer.objectFlags[i] |= 0x200;
			}
			// A mounted object lying exactly on a cell border is nudged one unit, so px >> 6 and
			// py >> 6 pick the cell on its mounted side. x 128 with bit 27 becomes 127, which is
			// cell 1 instead of 2.
			if ((MapRenderer.objectFlags[i] & 0xF << 24) != 0 && ((px & 0x3F) == 0 || (py & 0x3F) == 0)) {
				if ((MapRenderer.objectFlags[i] & (1 << 26)) != 0) {
					px++;
				} else if ((MapRenderer.objectFlags[i] & (1 << 25)) != 0) {
					py++;
				} else if ((MapRenderer.objectFlags[i] & (1 << 24)) != 0) {
					py--;
				} else if ((MapRenderer.objectFlags[i] & (1 << 27)) != 0) {
					px--;
				}
			}
			if (def != null) {
				// Checked before every take, so poolUsed never passes 275; after error 35 the
				// remaining objects get no entity.
				if (poolUsed == 275) {
					// pool exhausted
					App.showErrorCode(35);
					return;
				}
				short slot = (short) poolUsed;
				// Entity flags start as object index plus one in the low 16 bits, the part that
				// spawnEntity and its siblings keep when they mask with 0xffff.
				Hud spawned;
				(spawned = entityPool[poolUsed++]).flags = i + 1 & 65535;
				spawned.def = def;
				// mobile units get an AI record
				if (spawned.def.category == 2) {
					// Category 2 entities take the next AI record and go into the inactive ring.
					// Their mounting bits are cleared, and bit 17 is set at random unless the
					// entity is large.
					if (aiUsed == 80) {
						App.showErrorCode(37);
						return;
					}
					spawned.input = aiPool[aiUsed++];
					spawned.input.reset();
					MapRenderer.objectFlags[i] &= 0xF0FFFFFF;
					if ((App.nextShort() & 1) == 0 && !spawned.isLarge()) {
						MapRenderer.objectFlags[i] |= 1 << 17;
					}
					// deactivateEntity returns at once without bit 0x40000, so the bit is set
					// first to get the entity appended to the inactive ring.
					spawned.flags |= 0x40000;
					deactivateEntity(spawned);
				} else if (spawned.def.category == 10 && spawned.def.subtype != 3 && spawned.def.subtype != 2) {
					// secretsTotal counts category 10 objects except subtypes 2 and 3.
					secretsTotal++;
				}

				spawned.init();
				// The entityOffset column maps an object back to its pool slot; allocEffect writes
				// -1 there for effect objects.
				MapRenderer.objectData[MapRenderer.entityOffset + i] = slot;
				// Objects already hidden (bit 16) are not bucketed, so sweeps and entityAt skip
				// them. Types 140 to 143 are bucketed first and hidden afterwards.
				if ((MapRenderer.objectFlags[i] & 0x10000) == 0) {
					insertEntity(spawned, px >> 6, py >> 6);
				}
				if (type >= 140 && type <= 143) {
					MapRenderer.objectFlags[i] |= 0x10000;
				}
			} else if ((MapRenderer.objectFlags[i] & (1 << 23)) != 0) {
				if (poolUsed == 275) {
					App.showErrorCode(35);
					return;
				}
				short slot = (short) poolUsed;
				Hud spawned;
				(spawned = entityPool[poolUsed++]).flags = i + 1 & 65535;
				// Objects without a definition but with bit 23 get definition 12, or 13 for types
				// 166 and 168, and no AI record.
				if (type != 166 && type != 168) {
					spawned.def = fx12;
				} else {
					spawned.def = fx13;
				}
				spawned.spriteId = (short) (spawned.def.spriteId | 0x400);
				MapRenderer.objectData[MapRenderer.entityOffset + i] = slot;
				if ((MapRenderer.objectFlags[i] & 0x10000) == 0) {
					insertEntity(spawned, px >> 6, py >> 6);
				}
			}
			// yield to the view every 16 objects
			if ((i & 15) == 15) {
				Player.refresh(false);
			}
		}
		// poolBase marks where the 16 spare slots begin.
		poolBase = poolUsed;

		for (i = 0; i < 16; i++) {
			if (poolUsed == 275) {
				App.showErrorCode(35);
				return;
			}
			// Each spare slot's low 16 bits hold spriteCount + i + 1, the same index-plus-one form
			// as map objects, and the object listed in sectorCacheExtra[i] starts hidden.
			entityPool[poolUsed++].flags = MapRenderer.spriteCount + i + 1 & 65535;
			MapRenderer.objectFlags[MapRenderer.sectorCacheExtra[i]] |= 0x10000;
		}

		// append the world entity (slot 0) to every solid cell's bucket
		for (i = 0; i < 1024; i++) {
			// Here tileBitmask bit 0 selects solid cells. After the loop the world entity is the
			// tail of every such bucket and its bit is set in solidCells.
			if ((MapRenderer.tileBitmask[i] & 0x01) != 0) {
				int cellX = i % 32;
				int cellY = i / 32;
				short cellIdx = (short) ((cellY << 5) + cellX);
				Hud head = entityBuckets[cellIdx];
				Hud last = null;
				Hud world = entityPool[0];
				// Walks to the tail of the bucket. The world entity's links stay null, so its
				// bucketIndex ends as the last solid cell handled.
				while (true) {
					if (head == null) {
						if (last == null) {
							entityBuckets[cellIdx] = world;
						} else {
							last.nextInBucket = world;
						}
						world.nextInBucket = null;
						world.prevInBucket = null;
						world.bucketIndex = cellIdx;
						Hud.solidCells[cellY] |= 1 << cellX;
						MapRenderer.tileBitmask[cellIdx] |= 0x01;
						break;
					}
					// A category 0 entity already in the chain stops the walk with error 27, and
					// that cell gets no world entity.
					if (head.def.category == 0) {
						App.showErrorCode(27);
						break;
					}
					last = head;
					head = head.nextInBucket;
				}
			}
		}
	}

	/**
	 * Must run after rowCount and gridSize are set and before loadWorldData, which loops over
	 * worldCount.
	 */
	public static final void computeStrides() {
		posYColumn = rowCount;
		posZColumn = rowCount << 1;
		pitchColumn = rowCount * 3;
		yawColumn = rowCount << 2;
		rollColumn = rowCount * 5;
		durationColumn = rowCount * 6;
		worldCount = gridSize;
	}

	/**
	 * Per world it reads a 3-byte header (row count byte, frame length short), seven columns of
	 * row shorts, six height shorts per row, six stream byte counts and then the stream bytes.
	 * Each readBuffer call is sized to exactly what the reads after it consume, e.g. rowCount * 7
	 * << 1 bytes for seven columns of shorts. tileData, byteTable and heightTable must already be
	 * allocated. An IOException shows error 103 with the world index and ends the load.
	 */
	public static final void loadWorldData(InputStream stream) {
		short[] tiles = tileData;
		byte[] bytes = byteTable;
		short[] heights = heightTable;
		int worldIndex = 0;
		short offsets[] = new short[6];
		int heightIndex = 0;
		int[] counts = new int[6];
		int w = 0;
		try {
			for (w = 0; w < worldCount; w++) {
				DataReader.readBuffer(stream, 3);
				worldInfos[w].rowCount = DataReader.readByte();
				worldInfos[w].frameLength = DataReader.readShort();
				DataReader.readBuffer(stream, worldInfos[w].rowCount * 7 << 1);
				worldInfos[w].startRow = worldIndex;

				// A world's rows start at the running worldIndex in each column, so after a first
				// world of 4 rows the second world begins at index 4 of every column.
				for (int r = 0; r < 7; r++) {
					for (int c = 0; c < worldInfos[w].rowCount; c++) {
						tiles[rowCount * r + worldIndex + c] = DataReader.readShort();
					}
				}
				worldIndex += worldInfos[w].rowCount;

				int len = worldInfos[w].rowCount * 6 << 1;
				DataReader.readBuffer(stream, len);
				int k = 0;
				// Non-negative height values are rebased by offsets[k % 6], the number of bytes
				// earlier worlds stored in that stream; negative values are kept as they are.
				while (k < len / 2) {
					short v;
					if ((v = DataReader.readShort()) >= 0) {
						v += offsets[k % 6];
					}
					heights[heightIndex] = v;
					k++;
					heightIndex++;
				}
				int total = 0;
				DataReader.readBuffer(stream, 12);
				for (int s = 0; s < 6; s++) {
					counts[s] = DataReader.readShort();
					total += counts[s];
				}
				DataReader.skipBlockHeader(stream);
				DataReader.readBuffer(stream, total);

				// After world 0 stores 5 bytes in stream 2, offsets[2] is 5. World 1's stream 2
				// bytes then follow those, and its non-negative heights in column 2 gain 5.
				for (int s = 0; s < 6; s++) {
					int n = 0;
					while (n < counts[s]) {
						bytes[scratchShorts[s] + offsets[s]] = DataReader.readByte();
						n++;
						offsets[s]++;
					}
				}
			}
		} catch (IOException e) {
			App.showError(new Exception("Error loading Maya Camera " + w), 103);
		}
	}

	/**
	 * Releases every live effect, empties all buckets and rings, resets the used pool slots and
	 * the death slots, and drops the loaded world tables, so loadWorldData needs freshly allocated
	 * arrays afterwards. Slots beyond poolUsed are not reset.
	 */
	public static final void clearWorld() {
		effectCount = 0;
		blockingActions = 0;
		activeEffects = 0;
		lastCell = -1;
		inCombat = false;
		currentTarget = null;
		Game.currentTarget = null;
		Animation.selectedUnit = null;
		Animation.targetUnit = null;
		HudOverlay.focusItem = null;

		for (int i = 0; i < 48; i++) {
			if (0 != (effectPool[i].flags & 1)) {
				releaseEffect(effectPool[i]);
			}
		}
		inactiveList = null;
		activeList = null;
		deferredList = null;

		flagChars[0] = '\0';
		int i;
		for (i = 0; i < 1024; i++) {
			entityBuckets[i] = null;
		}

		for (i = 0; i < poolUsed; i++) {
			entityPool[i].reset();
		}
		for (i = 0; i < 128; i++) {
			deathSlots[i] = -1;
		}

		rowCount = 0;
		worldCount = 0;
		tileData = null;
		worldInfos = null;
		byteTable = null;
		heightTable = null;

		Animation.unlocked = false;

		secretsTotal = 0;
		deathCount = 0;
		rewardCounter = 0;
		Player.flagC = false;
		extraFlag = false;
	}

	/**
	 * The next link is read before destroy, which may unlink the current entity. Only category 8
	 * entities are destroyed unless all is set; the result tells whether any was.
	 */
	public static final boolean killEntitiesAt(int x, int y, boolean all) {
		boolean killed = false;
		Hud next;
		for (Hud cur = bucketAt(x, y); cur != null; cur = next) {
			next = cur.nextInBucket;
			if (all || cur.def.category == 8) {
				cur.destroy();
				killed = true;
			}
		}
		return killed;
	}

	/**
	 * Returns the bucket head for a world position, or null off the grid; x -1 gives cell -1 and
	 * null.
	 */
	private static Hud bucketAt(int x, int y) {
		int cellX = x >> 6;
		int cellY = y >> 6;
		if (cellX >= 0 && cellX < 32 && cellY >= 0 && cellY < 32) {
			return entityBuckets[(cellY << 5) + cellX];
		}
		return null;
	}

	/**
	 * Mask bits select categories. Bit 1 is answered first from the player's cell and returns slot
	 * 1; otherwise the first matching entity in bucket order, the most recently inserted one
	 * first, is returned.
	 */
	public static final Hud entityAt(int x, int y, int mask) {
		if ((mask & 2) != 0 && x >> 6 == Player.playerMapX >> 6 && y >> 6 == Player.playerMapY >> 6) {
			return entityPool[1];
		}
		for (Hud cur = bucketAt(x, y); cur != null; cur = cur.nextInBucket) {
			if ((mask & 1 << cur.def.category) != 0) {
				return cur;
			}
		}
		return null;
	}

	// Moves an entity from the inactiveList ring into the activeList ring.
	public static final void activateEntity(Hud entity, boolean notify, boolean checkRange) {
		// Moves an AI entity into the tail of the active ring, just before its head. It returns
		// early for frame group 16 unless animateIdle is set, or when checkRange is set and the
		// entity is beyond rangeSquared[3] of the player. Bit 22 is still set when the game is
		// paused or the entity is already active (bit 0x40000), and then nothing else changes.
		// entity.input must be non-null.
		Input in = entity.input;
		if ((MapRenderer.objectFlags[entity.index()] >> 8 & 0xff & 0xf0) == 16 && !MapRenderer.animateIdle) {
			return;
		}
		if (checkRange && entity.distanceTo(Player.posX, Player.posY) > Animation.rangeSquared[3]) {
			return;
		}
		entity.flags |= 0x400000;
		if (Game.paused) {
			return;
		}
		if ((entity.flags & 0x40000) != 0) {
			return;
		}
		int index = entity.index();
		MapRenderer.objectFlags[index] = MapRenderer.objectFlags[index] & ~0xff00;
		// The entity may still be in the inactiveList ring. When it is the only member there, that
		// ring becomes empty.
		if (in.nextHud != null) {
			if (entity == inactiveList && in.nextHud == inactiveList) {
				inactiveList = null;
			} else {
				if (entity == inactiveList) {
					inactiveList = in.nextHud;
				}
				in.nextHud.input.prevHud = in.prevHud;
				in.prevHud.input.nextHud = in.nextHud;
			}
		}
		// An empty ring gets the entity as a one-element ring; otherwise it goes before the head,
		// so ring A, B, C becomes A, B, C, entity.
		if (activeList == null) {
			in.nextHud = entity;
			in.prevHud = entity;
			activeList = entity;
		} else {
			in.prevHud = activeList.input.prevHud;
			in.nextHud = activeList;
			activeList.input.prevHud.input.nextHud = entity;
			activeList.input.prevHud = entity;
		}
		entity.flags |= 0x40000;
		in.stateFlags &= ~8;
		// With notify set and state flag 2 pending, event script 9 runs once and the flag is
		// cleared.
		if (notify && 0 != (in.stateFlags & 2)) {
			playSound(9);
			in.stateFlags &= ~2;
		}
	}

	// Moves an entity from the activeList ring back into the inactiveList ring.
	public static final void deactivateEntity(Hud entity) {
		// Mirror of activateEntity. An entity without bit 0x40000 is ignored; otherwise it leaves
		// the active ring, emptying it when it was the only member, and joins the tail of the
		// inactive ring.
		Input in = entity.input;
		if ((entity.flags & 0x40000) == 0) {
			return;
		}
		if (in.nextHud != null) {
			if (entity == activeList && in.nextHud == activeList) {
				activeList = null;
			} else {
				if (entity == activeList) {
					activeList = in.nextHud;
				}
				in.nextHud.input.prevHud = in.prevHud;
				in.prevHud.input.nextHud = in.nextHud;
			}
		}
		if (inactiveList == null) {
			in.nextHud = entity;
			in.prevHud = entity;
			inactiveList = entity;
		} else {
			in.prevHud = inactiveList.input.prevHud;
			in.nextHud = inactiveList;
			inactiveList.input.prevHud.input.nextHud = entity;
			inactiveList.input.prevHud = entity;
		}
		entity.flags &= ~0x40000;
	}

	/**
	 * Copies the player's position and view and side vectors; the saved vectors stay fixed until
	 * the next call.
	 */
	public static final void saveCameraState() {
		savedPlayerX = Player.posX;
		savedPlayerY = Player.posY;
		savedMapX = Player.playerMapX;
		savedMapY = Player.playerMapY;
		savedViewDx = Player.viewDx;
		savedViewDy = Player.viewDy;
		savedSideDx = Player.sideDx;
		savedSideDy = Player.sideDy;
	}

	/**
	 * Runs update on every active ring member not marked by flagBits bit 1: all of them in
	 * updateMode 1, only priority ones in mode 2, none in mode 0. The next link is taken before
	 * update, and the walk also stops if the ring empties. Entities still moving afterwards make
	 * the deferred chain be retried.
	 */
	private static final void updateEntities() {
		if (paused) {
			return;
		}
		// This guards against re-entry, since cur.update may call back into the world;
		// beginTurn clears the flag each turn.
		if (updating) {
			return;
		}
		updating = true;
		deferredList = null;
		if (activeList != null) {
			boolean again = false;
			Hud cur = activeList;
			Hud next;
			do {
				next = cur.input.nextHud;
				if (0 == (cur.input.flagBits & 2) && (updateMode == 1 || updateMode == 2 && cur.isPriority())) {
					cur.update(false);
					if ((cur.input.moveFlags & 1) != 0) {
						again = true;
					}
				}
				cur = next;
			} while (next != activeList && activeList != null);
			// retry the deferred entities until none of them moves any more
			while (again) {
				again = false;
				Hud nextDead;
				// Each unresolved deferred entity is rewound and updated again, and the outer loop
				// ends only on a pass where none is left moving.
				for (Hud dead = deferredList; dead != null; dead = nextDead) {
					nextDead = dead.input.nextDead;
					if (!dead.isResolved()) {
						dead.rewind();
						dead.update(false);
						if ((dead.input.moveFlags & 1) != 0) {
							again = true;
						}
					}
				}
			}
		}
	}

	/**
	 * Runs only while anyMoving is set. It recomputes anyMoving from the active ring's move flags
	 * and redraws when some moving entity stands on a tile for which tileBlocked is true.
	 */
	public static final void refreshChangeFlag() {
		boolean moving = false;
		boolean visible = false;
		if (!anyMoving) {
			return;
		}
		if (activeList != null) {
			Hud cur = activeList;
			do {
				if ((cur.input.moveFlags & 1) != 0) {
					moving = true;
					if (!visible && MapRenderer.tileBlocked(cur.input.tileX, cur.input.tileY)) {
						visible = true;
					}
				}
			} while ((cur = cur.input.nextHud) != activeList);
		}
		if (moving && visible) {
			Player.redraw();
		}
		anyMoving = moving;
	}

	/**
	 * Uses pendingStart when set; otherwise start mode 3 uses cell (3, 15) facing 6, and any other
	 * mode the map's start cell and direction. The octant becomes a 1024-step angle by << 7, so 6
	 * gives 768. The player stands at the cell centre, so cell 3 gives 224, at the ground sample
	 * plus 36.
	 */
	public static final void placePlayer() {
		int cellX;
		int cellY;
		int dir;
		if (pendingStart == 0) {
			if (Player.startMode == 3) {
				cellX = 3;
				cellY = 15;
				dir = 6;
			} else {
				cellX = MapRenderer.startCell % 32;
				cellY = MapRenderer.startCell / 32;
				dir = MapRenderer.startDir;
			}
		} else {
			// pendingStart packs cell x in bits 0-4, cell y in bits 5-9 and the octant in bits 10
			// and up (the same layout loadSlot builds). It is consumed once.
			cellX = pendingStart & 0x1f;
			cellY = pendingStart >> 5 & 0x1f;
			dir = pendingStart >> 10 & 0xff;
			pendingStart = 0;
		}
		int angle = dir << 7 & 0x3ff;
		Player.posX = Player.playerMapX = (cellX << 6) + 32;
		Player.posY = Player.playerMapY = (cellY << 6) + 32;
		Player.posZ = Player.playerMapZ = MapRenderer.sampleHeight(Player.posX, Player.posY) + 36;
		Player.playerDirection = angle;
		Player.playerAngle = angle;
		Game.placePlayerEntity();
		Player.redraw();
	}

	/**
	 * Entry 0 is 2 plus the bit for the direction from start to end, and entry 1 is 1 plus the bit
	 * for the reverse, so a segment pointing along +x alone gives 18 and 257.
	 */
	public static final void computeOutcodes(int x1, int y1, int x2, int y2) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		outcodeTemp[0] = 2;
		outcodeTemp[1] = 1;
		outcodeTemp[0] |= directionBit(dx, dy);
		outcodeTemp[1] |= directionBit(-dx, -dy);
	}

	/**
	 * Maps the sign pair of a delta to one of nine bits; a zero delta returns 64, the same as
	 * straight -y.
	 */
	public static final int directionBit(int dx, int dy) {
		int bit;
		if (dx > 0) {
			if (dy < 0) {
				bit = 32;
			} else if (dy > 0) {
				bit = 2048;
			} else {
				bit = 16;
			}
		} else if (dx < 0) {
			if (dy < 0) {
				bit = 128;
			} else if (dy > 0) {
				bit = 512;
			} else {
				bit = 256;
			}
		} else if (dy > 0) {
			bit = 1024;
		} else {
			bit = 64;
		}
		return bit;
	}

	/**
	 * Sets bit 3 of every edge nibble (two per byte, even edges in the low nibble, so edge 5 sets
	 * 0x80 of byte 2). It also marks every object inside the grid with 0x200000 and sets 0x80 on
	 * every cell whose bit 0 is clear.
	 */
	public static final void revealMap(int x1, int y1, int x2, int y2) {
		for (int i = 0; i < MapRenderer.edgeCount; i++) {
			MapRenderer.edgeData[i >> 1] |= 8 << ((i & 1) << 2);
		}
		int count = MapRenderer.tileCount;
		for (int i = 0; i < count; i++) {
			int cx = MapRenderer.objectData[i] >> 6;
			int cy = MapRenderer.objectData[MapRenderer.yOffset + i] >> 6;
			if (cx >= 0 && cx < 32 && cy >= 0 && cy < 32) {
				MapRenderer.objectFlags[i] |= 0x200000;
			}
		}
		for (int row = 0; row < 32; row++) {
			for (int col = 0; col < 32; col++) {
				byte b;
				if (((b = MapRenderer.tileBitmask[(row << 5) + col]) & 1) == 0) {
					MapRenderer.tileBitmask[(row << 5) + col] = (byte) (b | 0x80);
				}
			}
		}
	}

	public static final boolean tryEntityAction(int action, Hud entity, int arg) {
		return tryEntityActionWithFlag(action, entity, arg, false);
	}

	public static final boolean tryEntityActionWithFlag(int action, Hud entity, int arg, boolean flag) {
		return tryEntityActionFull(action, null, entity, arg, flag);
	}

	/**
	 * Starts a 750 ms move on the entity's object: action 0 pushes it 32 units and shrinks its
	 * scale to 0, action 1 moves it 32 the other way back to scale 64. Subtype 1 never acts. The
	 * entity must have a map object, since its index is used without checks.
	 */
	public static final boolean tryEntityActionFull(int action, ScriptThread thread, Hud entity, int arg, boolean flag) {
		int index = entity.index();
		int tileFlagsValue;
		int kind = (tileFlagsValue = MapRenderer.objectFlags[index]) & 0xff;
		boolean notBusy = (entity.flags & 1 << 20) == 0;
		if ((tileFlagsValue & (1 << 22)) != 0) {
			kind += 257;
		}
		// Kinds 271..280 of the second definition range get the queue and cell checks below.
		boolean isMonsterKind = kind >= 271 && kind < 281;
		if (entity.def.subtype == 1) {
			return false;
		}
		// Bit 20 is the bucket mark, so notBusy means the entity is out of its bucket. Action 0 on
		// such a kind only queues it for beginTurn, and action 1 is refused while the entity is
		// still linked.
		if (action == 0 && notBusy && isMonsterKind) {
			setQueued(entity, true);
			return false;
		}
		if (action == 1 && !notBusy) {
			return false;
		}
		// The bucket index is turned back into the cell's corner position for bucketAt. A category
		// 2 unit other than subtype 17 in that cell blocks the move and sets focusEntity;
		// otherwise the entity is linked back into its own cell before moving.
		if (notBusy && isMonsterKind) {
			for (Hud other = bucketAt(entity.bucketIndex % 32 << 6, entity.bucketIndex / 32 << 6); other != null; other = other.nextInBucket) {
				if (other.def.category == 2 && other.def.subtype != 17) {
					focusEntity = entity;
					return false;
				}
			}
			if (focusEntity == entity) {
				focusEntity = null;
			}
			insertEntity(entity, entity.bucketIndex % 32, entity.bucketIndex / 32);
		}
		// acquireAction reuses an action already on this object and marks it blocking; the hidden
		// bit 16 is then cleared.
		Action act = acquireAction(thread, index, true);
		MapRenderer.objectFlags[index] = tileFlagsValue & ~(1 << 16);
		// flag selects the camera form (action flag 256, cameraDirty), otherwise flag 64 is used.
		// With bits 24/25 the camera form moves y (plus for bit 24, minus otherwise) and the plain
		// form moves x; with bits 26/27 the axes swap. In the plain form, behaviorFlags bit 0
		// keeps the object in place.
		if (flag) {
			cameraDirty = true;
			act.flags |= 256;
		} else {
			act.flags |= 64;
			// Bit 31 on the object, and action flag 0x80 on release, are later cleared in
			// updateAction.
			MapRenderer.objectFlags[index] |= Integer.MIN_VALUE;  // bit 31
		}
		act.targetX = act.startX = MapRenderer.objectData[index];
		act.targetY = act.startY = MapRenderer.objectData[MapRenderer.yOffset + index];
		act.targetZ = act.startZ = MapRenderer.objectData[MapRenderer.zOffset + index];
		act.targetScale = act.startScale = MapRenderer.objectData[MapRenderer.scaleOffset + index];

		int step = 32;
		if (action == 1) {
			step = -32;
		}
		if (0 != (tileFlagsValue & (3 << 24))) {
			if (flag) {
				if ((tileFlagsValue & (1 << 24)) != 0) {
					act.targetY += step;
				} else {
					act.targetY -= step;
				}
			} else if ((entity.def.behaviorFlags & 1) == 0) {
				act.targetX += step;
			}
		} else if (0 != (tileFlagsValue & (3 << 26))) {
			if (flag) {
				if ((tileFlagsValue & (1 << 27)) != 0) {
					act.targetX += step;
				} else {
					act.targetX -= step;
				}
			} else if ((entity.def.behaviorFlags & 1) == 0) {
				act.targetY += step;
			}
		}
		// Flags 0x30 stop updateAction from rebucketing (0x10) and tile sorting (0x20) during the
		// move.
		act.startTime = App.elapsedTime;
		act.duration = 750;
		act.flags |= 0x30;
		// Action 1 clears 0x40 and 0x10, so the final step rebuckets the entity, and sets 0x80, so
		// updateAction restores scale 64 and clears bit 31 on completion.
		if (action == 1) {
			act.flags &= ~0x50;
			act.flags |= 0x80;
			act.targetScale = 64;
			if (!flag && isMonsterKind) {
				setQueued(entity, false);
			}
		} else if (action == 0 && !flag) {
			if (isMonsterKind) {
				setQueued(entity, true);
			}
			act.targetScale = 0;
		}
		MapRenderer.objectData[MapRenderer.scaleOffset + index] = (byte) act.startScale;
		MapRenderer.objectData[index] = (short) act.startX;
		MapRenderer.objectData[MapRenderer.yOffset + index] = (short) act.startY;
		MapRenderer.objectData[MapRenderer.zOffset + index] = (short) act.startZ;
		Sound.playSound(0);
		// A moving monster kind shows frame byte 1 until its action completes.
		if (isMonsterKind && (act.flags & 0x80) == 0) {
			MapRenderer.objectFlags[index] = (MapRenderer.objectFlags[index] & ~0xFF00) | 0x100;
		}
		// arg 0, player state 6, or arg 2 with the move's midpoint occluded completes the move at
		// once through finishActions.
		if (arg == 0 || Player.state == 6 || arg == 2 && MapRenderer.isCellOccluded(act.startX + act.targetX >> 1, act.startY + act.targetY >> 1)) {
			finishActions(index);
		}
		return true;
	}

	/**
	 * Adding fills the first empty slot and removing clears the slot holding the entity. A full
	 * queue or a missing entity changes nothing, and adding the same entity twice takes two slots.
	 */
	private static final void setQueued(Hud entity, boolean add) {
		boolean found = false;
		int slot;
		for (slot = 0; slot < 6; slot++) {
			if ((add && queuedEntities[slot] == null) || (!add && queuedEntities[slot] == entity)) {
				found = true;
				break;
			}
		}
		if (found) {
			if (add) {
				queuedEntities[slot] = entity;
			} else {
				queuedEntities[slot] = null;
			}
		}
	}

	/**
	 * Starts a turn: counts down the cooldown timers, picks full or priority-only updating,
	 * retries queued entities whose cells are clear, then runs event script 6 and refreshes the
	 * view. Error 95 is shown if anyMoving is still set from the previous turn.
	 */
	public static final void beginTurn() {
		needsRefresh = false;

		if (anyMoving) {
			App.showErrorCode(95);
		}
		// while cooldown 2 runs, only every second turn is a full one
		boolean fullTurn = false;
		if (Game.cooldowns[2] > 0) {
			Game.cooldowns[20]++;
			// Game.cooldowns[20] counts slowed turns, so the second, fourth and later even ones
			// are full.
			if (Game.cooldowns[20] % 2 == 0) {
				fullTurn = true;
			}
		} else {
			fullTurn = true;
		}
		Player.hudDirty = false;
		Game.tick();

		int i;
		int[] cd = cooldowns;
		Hud entity;

		// Each slot names an entity whose timer low byte counts turns. A value of 2 lasts three
		// more turns; on the turn it would drop below 0 the slot is freed, and an entity still
		// bucket-linked gets state 1.
		for (i = 0; i < 4; i++) {
			if (cd[i] != 0) {
				entity = entityPool[cd[i]];
				int left = (entity.timer & 0xFF) - 1;
				if (left < 0) {
					if ((entity.flags & 1 << 20) != 0) {
						entity.setState(1);
					}
					cd[i] = 0;
				} else {
					entity.timer = (entity.timer & ~0xFF) | left;
				}
			}
		}
		if (fullTurn) {
			updateMode = 1;
		} else {
			updateMode = 2;
		}

		// Clearing updating here lets updateEntities run once during this turn.
		updating = false;

		if (fullTurn) {
			for (i = 0; i < poolUsed; i++) {
				entityPool[i].resetTimers();
			}
			Player.redrawAll = true;
		}

		Hud[] queued;
		boolean ok;

		// A queued entity retries action 1 only when its own cell and both neighbours along its
		// axis hold no entity of category 1 or 2 (mask 6). Mounting bits 24/25 check the cells
		// above and below, others left and right. Nothing is retried while Game.simulating is set,
		// and a failed check leaves the entity queued for the next turn.
		for (i = 0; i < 6; i++) {
			if ((queued = queuedEntities)[i] != null) {
				entity = queued[i];
				int tx, ty, index;
				if (Game.simulating) {
					ok = false;
				} else {
					tx = ((entity.bucketIndex % 32) << 6) + 32;
					ty = ((entity.bucketIndex / 32) << 6) + 32;
					index = entity.index();
					if (null != entityAt(tx, ty, 6)) {
						ok = false;
					} else {
						int dx = 64, dy = 64;
						if ((MapRenderer.objectFlags[index] & (3 << 24)) == 0) {
							dy = 0;
						} else {
							dx = 0;
						}
						if (null != entityAt(tx + dx, ty + dy, 6)) {
							ok = false;
						} else {
							ok = null == entityAt(tx - dx, ty - dy, 6);
						}
					}
				}
				if (ok) {
					tryEntityActionWithFlag(1, entity, 2, false);
				}
			}
		}
		playSound(6);
		Player.refreshView(true);
	}

	/**
	 * Releases every live effect carrying flag 0x40, which spawnEffect sets on all it creates.
	 */
	public static final void flushEffectsOf(int unused) {
		for (int i = 0; i < 48; i++) {
			Scene eff;
			if (((eff = effectPool[i]).flags & 0x01) != 0 && (eff.flags & 0x40) != 0) {
				releaseEffect(eff);
			}
		}
	}

	// Linear scan for the first free effect slot.
	public static final Scene allocEffect(int type, int frame, int flags) {
		// Takes the first free slot, clears its coordinates, deltas and duration, and sets up its
		// map object with no entity (-1), frame 0, scale 64 and flags type | frame << 8. Returns
		// null with error 34 when all 48 are live. startTime is the current frame counter.
		int i;
		for (i = 0; i < 48; i++) {
			if ((effectPool[i].flags & 0x01) == 0) {
				break;
			}
		}
		if (i == 48) {
			App.showErrorCode(34);
			return null;
		}
		Scene eff;
		(eff = effectPool[i]).slot = MapRenderer.sectorCache[i];
		int k;
		for (k = 0; k < 6; k++) {
			eff.coords[k] = 0;
		}
		eff.deltas[2] = 0;
		eff.deltas[1] = 0;
		eff.deltas[0] = 0;
		eff.duration = 0;
		eff.startTime = App.frameCounter;
		MapRenderer.objectData[MapRenderer.entityOffset + eff.slot] = -1;
		MapRenderer.objectData[MapRenderer.frameOffset + eff.slot] = 0;
		MapRenderer.objectData[MapRenderer.scaleOffset + eff.slot] = 64;
		eff.flags = flags | 0x01;
		MapRenderer.objectFlags[eff.slot] = (type | (frame << 8));
		if (0 != (eff.flags & 0x02)) {
			activeEffects++;
		}
		effectCount++;
		Player.redraw();
		return eff;
	}

	/**
	 * coords[0..2] hold the start point and coords[3..5] the end point, both set to the spawn
	 * point, so by default the effect stays put and only animates frames. The default life is 200
	 * ms per frame, 800 ms for 4 frames; the kinds below change frames, duration or the drawn
	 * frame.
	 */
	public static final Scene spawnEffect(int kind, int sx, int sy, int sz) {
		Scene eff;
		(eff = allocEffect(kind, 0, 0x40 | 0x02)).frameCount = 4;
		MapRenderer.objectData[0 + eff.slot] = eff.coords[3] = eff.coords[0] = (short) sx;
		MapRenderer.objectData[MapRenderer.yOffset + eff.slot] = eff.coords[4] = eff.coords[1] = (short) sy;
		MapRenderer.objectData[MapRenderer.zOffset + eff.slot] = eff.coords[5] = eff.coords[2] = (short) sz;
		eff.endScale = 64;
		eff.startScale = 64;
		eff.duration = 200 * eff.frameCount;  // default unless a kind overrides
		switch (kind) {
			case 170: {
				eff.frameCount = 1;
				eff.duration = 200;
				break;
			}
			case 208: {
				eff.frameCount = 1;
				eff.duration = 400;
				break;
			}
			case 234: {
				MapRenderer.objectData[MapRenderer.frameOffset + eff.slot] = 3;
				MapRenderer.objectData[MapRenderer.scaleOffset + eff.slot] = 48;
				MapRenderer.objectData[MapRenderer.zOffset + eff.slot] = (short) (MapRenderer.sampleHeight(sx, sy) + 32);
				if ((App.nextRandom() & 1) != 0) {
					MapRenderer.objectFlags[eff.slot] |= (1 << 17);
				} else {
					MapRenderer.objectFlags[eff.slot] &= ~(1 << 17);
				}
				break;
			}
			case 241: {
				MapRenderer.objectData[MapRenderer.frameOffset + eff.slot] = 4;
				break;
			}
			case 242: {
				MapRenderer.objectData[MapRenderer.frameOffset + eff.slot] = 3;
				break;
			}
			case 245:
			case 246:
			case 247: {
				// placed relative to the player's view and carried along with it
				eff.duration = 200;
				// The coordinates become view-space offsets: coords[0] along the saved view
				// vector, coords[1] along the side vector and coords[2] as height above the
				// player. A saved view x of 64 turns the -6 into 6 units back on x.
				eff.flags |= 0x1000 | 0x02;
				eff.frameCount = 1;
				eff.deltas[2] = 0;
				eff.deltas[1] = 0;
				eff.deltas[0] = 0;
				eff.coords[3] = -6;
				eff.coords[0] = -6;
				eff.coords[4] = 0;
				eff.coords[1] = 0;
				eff.coords[2] = eff.coords[5] -= Player.posZ;
				MapRenderer.objectData[0 + eff.slot] = (short) (Player.posX + Player.viewDx + (savedViewDx >> 6) * eff.coords[0] + (savedSideDx >> 6)
						* eff.coords[1]);
				MapRenderer.objectData[MapRenderer.yOffset + eff.slot] = (short) (Player.posY + Player.viewDy + (savedViewDy >> 6) * eff.coords[0]
						+ (savedSideDy >> 6) * eff.coords[1]);
				MapRenderer.objectData[MapRenderer.zOffset + eff.slot] = (short) (Player.posZ + eff.coords[2]);
				break;
			}
			case 252: {
				eff.frameCount = 2;
				break;
			}
			default:
				break;
		}
		// The object is re-sorted once at its final spawn position.
		MapRenderer.updateTileSort(eff.slot);
		return eff;
	}

	/**
	 * Without flag 0x2000 the object is hidden; with 0x2000 but not 0x8000 it is snapped to its
	 * end point (z from coords[2] when 0x4000) and stays visible. The slot is then freed. An
	 * effect with 0x8000 and 0x4000 restarts at once as a 250 ms drop, one with 0x8000 alone
	 * returns without unlinking, and of the rest only those with 0x800 are unlinked from the map.
	 */
	public static final void releaseEffect(Scene eff) {
		if ((eff.flags & 0x2000) == 0) {
			MapRenderer.objectFlags[eff.slot] |= (1 << 16);
		} else if ((eff.flags & 0x8000) == 0) {
			MapRenderer.objectFlags[eff.slot] &= ~0x100;
			MapRenderer.objectData[0 + eff.slot] = eff.coords[3];
			MapRenderer.objectData[MapRenderer.yOffset + eff.slot] = eff.coords[4];
			if ((eff.flags & 0x4000) == 0) {
				MapRenderer.objectData[MapRenderer.zOffset + eff.slot] = eff.coords[5];
			} else {
				MapRenderer.objectData[MapRenderer.zOffset + eff.slot] = eff.coords[2];
			}
			MapRenderer.updateTileSort(eff.slot);
		}
		eff.flags &= ~0x01;
		if ((eff.flags & 0x8000) != 0) {
			if ((eff.flags & 0x4000) == 0) {
				return;
			}
			// restart as a short drop to the ground
			eff.flags &= ~0xc000;
			eff.flags |= 0x01;
			MapRenderer.objectFlags[eff.slot] &= ~(1 << 16);
			eff.coords[0] = MapRenderer.objectData[0 + eff.slot];
			eff.coords[1] = MapRenderer.objectData[MapRenderer.yOffset + eff.slot];
			eff.coords[2] = MapRenderer.objectData[MapRenderer.zOffset + eff.slot];
			eff.coords[5] = (short) (MapRenderer.sampleHeight(MapRenderer.objectData[0 + eff.slot], MapRenderer.objectData[MapRenderer.yOffset + eff.slot]) + 32);

			eff.startTime = App.frameCounter;
			eff.duration = 250;

			// Each moving axis steps back 31 units against its old motion. Deltas are units per
			// second, so 31000 / 250 = 124 gives 124 * 250 / 1000 = 31 units over the drop, while
			// z heads for the ground sample plus 32.
			if (eff.deltas[0] > 0) {
				eff.coords[3] -= 31;
				eff.deltas[0] = -31000 / eff.duration;
			} else if (eff.deltas[0] < 0) {
				eff.coords[3] += 31;
				eff.deltas[0] = 31000 / eff.duration;
			}
			if (eff.deltas[1] > 0) {
				eff.coords[4] -= 31;
				eff.deltas[1] = -31000 / eff.duration;
			} else if (eff.deltas[1] < 0) {
				eff.coords[4] += 31;
				eff.deltas[1] = 31000 / eff.duration;
			}
			eff.deltas[2] = (eff.coords[5] - eff.coords[2]) * 1000 / eff.duration;

			// The restarted effect counts as live again, so flushEffects keeps looping until it
			// ends.
			effectCount++;
			return;
		} else if ((eff.flags & 0x800) == 0) {
			return;
		}
		MapRenderer.unlinkObject(eff.slot);
	}

	/**
	 * Ticks with a time 2^30 ahead, far past any duration, so every effect without flag 0x200
	 * reaches its end. It repeats while releases restart effects.
	 */
	private static void flushEffects() {
		do {
			tickEffects(1073741824);
		} while (effectCount != 0);
	}

	/**
	 * Recounts effectCount and activeEffects over the live slots. Effects not yet started are only
	 * counted, running ones (or any with 0x200) move and animate, and expired ones are released,
	 * redrawing first unless flag 0x08 is set. Positions use deltas per second times elapsed ms,
	 * so delta 124 after 125 ms adds 15.
	 */
	public static final void tickEffects(int now) {
		int moved = 0;
		if (effectCount == 0) {
			return;
		}
		effectCount = 0;
		activeEffects = 0;
		for (int i = 0; i < 48; i++) {
			Scene eff;
			if (((eff = effectPool[i]).flags & 0x01) == 0) {
				continue;
			}
			int elapsed;
			if ((elapsed = now - eff.startTime) < 0) {
				if (0 != (eff.flags & 0x02)) {
					activeEffects++;
				}
				effectCount++;
			} else if ((eff.flags & 0x200) != 0 || elapsed < eff.duration) {
				effectCount++;
				moved = 1;
				// Frames step every 200 ms: at 450 ms with 4 frames the frame is 2.
				if (0 != (eff.flags & 0x40)) {
					int frame = (elapsed / 200) % eff.frameCount;
					MapRenderer.objectFlags[eff.slot] = (MapRenderer.objectFlags[eff.slot] & ~0xFF00) | (frame << 8);
				}
				// View-relative effects (0x1000) follow the player. The base point is the player
				// position plus the saved view vector, and offsets are scaled by the saved vectors
				// divided by 64.
				if (0 != (eff.flags & 0x1000)) {
					int oldX = MapRenderer.objectData[0 + eff.slot] >> 6;
					int oldY = MapRenderer.objectData[MapRenderer.yOffset + eff.slot] >> 6;
					short baseX = (short) (Player.posX + savedViewDx);
					short baseY = (short) (Player.posY + savedViewDy);
					if (0 != (eff.flags & 0x02)) {
						if (elapsed > eff.duration) {
							MapRenderer.objectData[0 + eff.slot] = (short) (baseX + (savedViewDx >> 6) * eff.coords[3] + (savedSideDx >> 6) * eff.coords[4]);
							MapRenderer.objectData[MapRenderer.yOffset + eff.slot] = (short) (baseY + (savedViewDy >> 6) * eff.coords[3] + (savedSideDy >> 6) * eff.coords[4]);
							MapRenderer.objectData[MapRenderer.zOffset + eff.slot] = (short) (Player.posZ + eff.coords[5]);
							eff.flags &= ~0x02;
						} else {
							int dx = eff.coords[0] + eff.deltas[0] * elapsed / 1000;
							int dy = eff.coords[1] + eff.deltas[1] * elapsed / 1000;
							MapRenderer.objectData[0 + eff.slot] = (short) (baseX + (savedViewDx >> 6) * dx + (savedSideDx >> 6) * dy);
							MapRenderer.objectData[MapRenderer.yOffset + eff.slot] = (short) (baseY + (savedViewDy >> 6) * dx + (savedSideDy >> 6) * dy);
							MapRenderer.objectData[MapRenderer.zOffset + eff.slot] = (short) (Player.posZ + eff.coords[2] + eff.deltas[2] * elapsed / 1000);
						}
						activeEffects++;
					} else {
						MapRenderer.objectData[0 + eff.slot] = baseX;
						MapRenderer.objectData[MapRenderer.yOffset + eff.slot] = baseY;
						MapRenderer.objectData[MapRenderer.zOffset + eff.slot] = (short) Player.posZ;
					}
					// The object is re-placed only when it changes cell and flag 0x04 is clear.
					if (0 == (eff.flags & 0x04) && (oldX != (MapRenderer.objectData[0 + eff.slot] >> 6) || oldY != (MapRenderer.objectData[MapRenderer.yOffset + eff.slot] >> 6))) {
						if (0 != (eff.flags & 0x1000)) {
							MapRenderer.placeObject(eff.slot, Player.playerMapX << 4, Player.playerMapY << 4, Player.playerMapZ << 4);
						} else {
							MapRenderer.updateTileSort(eff.slot);
						}
					}
				} else {
					if (0 != (eff.flags & 0x02)) {
						activeEffects++;
						if (elapsed >= eff.duration) {
							MapRenderer.objectData[0 + eff.slot] = eff.coords[3];
							MapRenderer.objectData[MapRenderer.yOffset + eff.slot] = eff.coords[4];
							if ((eff.flags & 0x4000) == 0) {
								MapRenderer.objectData[MapRenderer.zOffset + eff.slot] = eff.coords[5];
							} else if ((eff.flags & 0x8000) == 0) {
								MapRenderer.objectData[MapRenderer.zOffset + eff.slot] = eff.coords[2];
							}
							eff.flags &= ~0x02;
						} else {
							MapRenderer.objectData[0 + eff.slot] = (short) (eff.coords[0] + eff.deltas[0] * elapsed / 1000);
							MapRenderer.objectData[MapRenderer.yOffset + eff.slot] = (short) (eff.coords[1] + eff.deltas[1] * elapsed / 1000);
							if ((eff.flags & 0x4000) == 0) {
								MapRenderer.objectData[MapRenderer.zOffset + eff.slot] = (short) (eff.coords[2] + eff.deltas[2] * elapsed / 1000);
							} else {
								// Flag 0x4000 eases z by indexing sineTable from 0 to 512 over the
								// duration (256 at the halfway point) instead of moving linearly.
								int ease = MapRenderer.sineTable[((elapsed << 16) / (eff.duration << 8) << 1) & 0x3FF] >> 8;
								MapRenderer.objectData[MapRenderer.zOffset + eff.slot] = (short) ((eff.coords[2]) + ((ease * ((eff.coords[5] - eff.coords[2]) << 8)) >> 16));
							}
							if ((eff.flags & 0x04) == 0) {
								MapRenderer.updateTileSort(eff.slot);
							}
						}
					}
				}
				// Scale moves by scaleRate per second from startScale and snaps to endScale once
				// elapsed passes the duration.
				if (0 != (eff.flags & 0x400)) {
					if (elapsed > eff.duration) {
						MapRenderer.objectData[MapRenderer.scaleOffset + eff.slot] = (short) eff.endScale;
						eff.flags &= ~0x400;
					} else {
						MapRenderer.objectData[MapRenderer.scaleOffset + eff.slot] = (byte) (eff.startScale + (eff.scaleRate * elapsed) / 1000);
					}
				}
			} else {
				if ((eff.flags & 0x08) == 0) {
					Player.redraw();
				}
				releaseEffect(eff);
			}
		}
		if (moved != 0) {
			Player.stateChanged = true;
			Player.redraw();
		}
	}

	/**
	 * Serialises the world state to {@code out}; {@link #readWorld} reads the same layout.
	 */
	private static final void writeWorld(DataOutputStream out, boolean local) {
		// Field order must match readWorld exactly. A local (backup) save writes the cooldowns as
		// 0 and also marks category 9 entities other than subtype 17, whose state flag 128 is
		// clear, as hidden. An IOException outside the entity block stops writing with error 49.
		try {
			short[] objects = MapRenderer.objectData;
			int[] objectFlags = MapRenderer.objectFlags;
			Player.refresh(false);
			out.writeInt(MapRenderer.mapId);
			// fold the time since the last sync into the running total
			int now = App.elapsedTime;
			elapsedTotal += now - lastElapsed;
			lastElapsed = now;
			out.writeInt(elapsedTotal);
			out.writeByte(dayCounter);
			MapRenderer.finishFade();
			out.writeInt(Archive.fogColor);
			out.writeInt(Archive.fogNear);
			out.writeInt(Archive.fogRange);
			out.writeInt(MapRenderer.savedFogColor);
			out.writeInt(MapRenderer.savedFogNear);
			out.writeInt(MapRenderer.savedFogRange);
			// The pending effect mode is written only in supply phase 14, so readWorld must see
			// the same phase to stay in step.
			if (Game.supply.phase == 14) {
				out.writeByte((byte) Game.pendingEffect.mode);
			}
			for (int i = 0; i < 4; i++) {
				if (!local) {
					out.writeShort(cooldowns[i]);
				} else {
					out.writeShort(0);
				}
			}
			try {
				// saveRecord returns -1 for entities not to be saved. The low 16 bits of a
				// returned id are the pool slot, which readWorld loads into.
				int[] saved = new int[275];
				short totalSaved = 0;
				for (int i = 0; i < poolUsed; i++) {
					int rec;
					if ((rec = entityPool[i].saveRecord(local)) != -1) {
						saved[totalSaved++] = rec;
					}
				}
				out.writeShort(totalSaved);
				for (int i = 0; i < totalSaved; i++) {
					int id = saved[i];
					Hud entity = entityPool[(id & 0xFFFF)];
					// Each entity record is preceded by the magic marker, which readWorld passes
					// with skipBlockHeader.
					DataReader.writeMagic(out);
					out.writeInt(id);
					entity.save(out, id);
				}
			} catch (IOException e) {
				App.showError(e, 44);
			}
			Player.refresh(false);
			int bitCount = MapRenderer.edgeCount;
			int byteVal = 0;
			int bit = 0;
			// Edge bits are packed least significant first, eight per byte, with a final partial
			// byte, so 10 edges give 2 bytes.
			for (int i = 0; i < bitCount; i++) {
				if (bit == 8) {
					out.writeByte((byte) byteVal);
					bit = 0;
					byteVal = 0;
				}
				if ((MapRenderer.edgeData[i >> 1] & (8 << ((i & 1) << 2))) != 0) {
					byteVal |= 1 << bit;
				}
				bit++;
			}
			if (bit != 0) {
				out.writeByte((byte) byteVal);
			}
			// Only used death pairs are written, after a count byte.
			byte pairs = 0;
			for (int i = 0; i < 64; i++) {
				if (deathSlots[(i << 1)] != -1) {
					pairs++;
				}
			}
			out.write(pairs);
			for (int i = 0; i < 64; i++) {
				if (deathSlots[i << 1] != -1) {
					out.writeShort(deathSlots[i << 1]);
					out.writeShort(deathSlots[(i << 1) + 1]);
				}
			}
			// two bits per object: hidden, and the 0x200000 flag
			int objectCount = MapRenderer.tileCount;
			// Four objects share a byte: bit 2k is object k's hidden bit (set directly or forced
			// by a local save) and bit 2k + 1 its bit 21.
			int j = 0;
			while (j < objectCount) {
				int bits = 0;
				int b = 0;
				while (b < 8) {
					boolean flagged = false;
					Hud entity;
					Effect fx;
					if (local && objects[MapRenderer.entityOffset + j] != -1
							&& (fx = (entity = entityPool[objects[MapRenderer.entityOffset + j]]).def).category == 9
							&& fx.subtype != 17 && (entity.input.stateFlags & 128) == 0) {
						flagged = true;
					}
					if (!flagged && 0 != (MapRenderer.objectFlags[j] & 65536)) {
						flagged = true;
					}
					if (flagged) {
						bits |= 1 << b;
					}
					b++;
					if (0 != (objectFlags[j] & 1 << 21)) {
						bits |= 1 << b;
					}
					b++;
					j++;
				}
				out.writeByte(bits);
			}
			// one bit per cell
			for (int i = 0; i < 1024; i += 8) {
				// The cell marks (bit 0x80 of tileBitmask, as revealMap sets) take 128 bytes for
				// the 1024 cells.
				int bits = 0;
				for (int b = 0; b < 8; b++) {
					if (0 != (MapRenderer.tileBitmask[i + b] & 0x80)) {
						bits |= 1 << b;
					}
				}
				out.writeByte(bits);
			}
			short[] status = statusValues;
			// 127 shorts are written, because index 15 is neither saved nor restored.
			for (int i = 0; i < 128; i++) {
				if (i != 15) {
					out.writeShort(status[i]);
				}
			}
			int sectorCount = MapRenderer.visibleCount;
			int packed = 0;
			int lastBit = 0;
			// Bit 19 of each sector's info word is packed 32 per int. An int is written after
			// every 32nd sector, plus a final one unless the count ended on such a boundary. Zero
			// sectors still write one int, which readWorld always reads first.
			for (int i = 0; i < sectorCount; i++) {
				lastBit = (i % 32);
				packed |= (MapRenderer.visibleTiles[(i << 1) + 1] & 0x80000) >> 19 << lastBit;
				if (lastBit == 31) {
					out.writeInt(packed);
					packed = 0;
				}
			}
			if (lastBit != 31) {
				out.writeInt(packed);
			}
			Player.refresh(false);
			// Only live actions are written after the count, and readWorld loads them into the
			// first slots.
			out.writeByte(actionsInUse);
			for (int i = 0; i < 16; i++) {
				Action act;
				if ((act = actionSlots[i]).slot != 0) {
					act.save(out);
				}
			}
			out.writeByte(threadCount);
			// All 20 thread slots are written, whatever their state.
			for (int i = 0; i < 20; i++) {
				threadSlots[i].save(out);
			}
			out.writeInt(poolCursor);
			out.writeInt(Game.turnTicks);
			out.writeByte((byte) Game.actionCount);
			out.writeByte(Game.actionMask);
			out.writeByte(Game.actionFlags);
			for (int i = 0; i < 8; i++) {
				out.writeShort(Game.actionIds[i]);
				out.writeShort(Game.actionParams[i]);
			}
			out.writeByte(MapRenderer.fogMode);
			out.writeByte((byte) (MapRenderer.selectionLeft ? 1 : 0));
			out.writeByte((byte) (MapRenderer.selectionRight ? 1 : 0));
			if (focusEntity == null) {
				out.writeShort(-1);
			} else {
				out.writeShort(focusEntity.saveId());
			}
			// flagsWord with the aux bit in bit 31
			int flags = flagsWord;
			if (extraFlag) {
				flags |= 1 << 31;
			}
			out.writeInt(flags);
			out.writeShort(rewardCounter);
			out.writeShort(deathCount);
			Player.refresh(false);
		} catch (IOException e) {
			App.showError(e, 49);
		}
	}

	public static final void loadWorldFromStore() {
		// Levels above 10 have no world record. worldMode 1 reads the main record and other modes
		// the current level's backup, so level 3 reads SDBWORLD2; a missing record only resets
		// elapsedTotal.
		if (Player.level > 10) {
			return;
		}
		DataInputStream stream;
		try {
			if (worldMode == 1) {
				stream = DataReader.openRecordInput("SDFWORLD");
			} else {
				// backup slot: one record per level
				stream = DataReader.openRecordInput("SDBWORLD" + (Player.level - 1));
			}
		} catch (Exception e) {
			elapsedTotal = 0;
			return;
		}
		readWorld(stream);
	}

	// Reads the layout written by writeWorld; a record of another map is ignored.
	private static final void readWorld(DataInputStream stream) {
		// Mirrors writeWorld field by field. It ORs the edge and cell bits into the current map,
		// sets or clears both object bits, and overwrites the sector bits. updateActions runs once
		// after the actions and threads are loaded, before the remaining fields are read. An
		// IOException stops the read with error 33.
		try {
			int storedMapId;
			if ((storedMapId = stream.readInt()) != MapRenderer.mapId) {
				// A stored map id of 0 (an empty record) leaves pendingStart alone; any other
				// mismatch drops the pending start position.
				if (storedMapId != 0) {
					pendingStart = 0;
				}
				elapsedTotal = 0;
				return;
			}
			// The stored total is taken as is; writeWorld later adds the time passed since
			// lastElapsed.
			elapsedTotal = stream.readInt();
			dayCounter = stream.readByte();

			Archive.fogColor = stream.readInt();
			Archive.fogNear = stream.readInt();
			Archive.fogRange = stream.readInt();
			MapRenderer.savedFogColor = stream.readInt();
			MapRenderer.savedFogNear = stream.readInt();
			MapRenderer.savedFogRange = stream.readInt();
			Player.refresh(false);
			// The fog colour is applied just after it is read.
			MapRenderer.applyFogColor(Archive.fogColor);
			Player.refresh(false);

			// Read only in supply phase 14, matching the writer.
			if (Game.supply.phase == 14) {
				Game.setEffect(stream.readByte() & 0xff);
			}
			for (int i = 0; i < 4; i++) {
				cooldowns[i] = stream.readShort();
			}
			try {
				short count = stream.readShort();
				for (int i = 0; i < count; i++) {
					DataReader.skipBlockHeader(stream);
					int id = stream.readInt();
					entityPool[(id & 65535)].load(stream, id);
				}
			} catch (IOException e) {
				App.showError(e, 19);
			}
			Player.refresh(false);
			int bitCount = MapRenderer.edgeCount;
			byte cur = 0;
			int bit = 8;
			for (int i = 0; i < bitCount; i++) {
				if (bit == 8) {
					cur = stream.readByte();
					bit = 0;
				}
				if ((cur & (1 << bit)) != 0) {
					MapRenderer.edgeData[(i >> 1)] |= 8 << ((i & 1) << 2);
				}
				bit++;
			}
			// Only the saved pairs are overwritten; the slots after them keep their values, which
			// are -1 after clearWorld.
			byte pairCount = stream.readByte();
			for (int i = 0; i < pairCount; i++) {
				deathSlots[i << 1] = stream.readShort();
				deathSlots[(i << 1) + 1] = stream.readShort();
			}
			Player.refresh(false);
			int objectCount = MapRenderer.tileCount;
			int j = 0;
			while (j < objectCount) {
				byte bits = stream.readByte();
				int b = 0;
				while (b < 8) {
					if (0 != (bits & 1 << b)) {
						MapRenderer.objectFlags[j] |= (1 << 16);
					} else {
						MapRenderer.objectFlags[j] &= ~(1 << 16);
					}
					b++;
					if (0 != (bits & 1 << b)) {
						MapRenderer.objectFlags[j] |= (1 << 21);
					} else {
						MapRenderer.objectFlags[j] &= ~(1 << 21);
					}
					b++;
					j++;
				}
			}
			Player.refresh(false);
			for (int i = 0; i < 1024; i += 8) {
				byte bits = stream.readByte();
				for (int b = 0; b < 8; b++) {
					if (0 != (bits & 1 << b)) {
						MapRenderer.tileBitmask[i + b] |= 0x80;
					}
				}
			}
			short[] status = statusValues;
			for (int i = 0; i < 128; i++) {
				if (i != 15) {
					status[i] = stream.readShort();
				}
			}
			Player.refresh(false);
			int sectorCount = MapRenderer.visibleCount;
			int packed = stream.readInt();
			for (int i = 0; i < sectorCount; i++) {
				int lastBit = (i % 32);
				int v = MapRenderer.visibleTiles[(i << 1) + 1] & ~0x80000;
				MapRenderer.visibleTiles[(i << 1) + 1] = v | (((packed >> lastBit) & 1) << 19);
				// A new int is read after every 32nd sector except the last, matching writeWorld's
				// packing.
				if (lastBit == 31 && i < sectorCount - 1) {
					packed = stream.readInt();
				}
			}
			// Loaded actions fill the first actionsInUse slots, and the rest are freed.
			actionsInUse = stream.readByte();
			for (int i = 0; i < 16; i++) {
				Action act = actionSlots[i];
				if (i < actionsInUse) {
					act.load(stream);
				} else {
					act.slot = 0;
				}
			}
			threadCount = stream.readByte();
			for (int i = 0; i < 20; i++) {
				ScriptThread thread;
				(thread = threadSlots[i]).load(stream);
				// A thread counts as active only when its restored wakeTime is positive.
				if (thread.wakeTime > 0) {
					thread.active = true;
				} else {
					thread.active = false;
				}
			}

			updateActions();
			poolCursor = stream.readInt();
			Game.turnTicks = stream.readInt();

			Game.actionCount = stream.readByte();
			Game.actionMask = stream.readByte();
			Game.actionFlags = stream.readByte();
			for (int i = 0; i < 8; i++) {
				Game.actionIds[i] = stream.readShort();
				Game.actionParams[i] = stream.readShort();
			}

			MapRenderer.fogMode = stream.readByte();
			MapRenderer.selectionLeft = stream.readByte() == 1;
			MapRenderer.selectionRight = stream.readByte() == 1;

			// -1 leaves focusEntity as it was; otherwise the saved pool slot is used.
			short focusId;
			if ((focusId = stream.readShort()) != -1) {
				focusEntity = entityPool[focusId];
			}

			int flagsRead;
			// Bit 31 carries extraFlag and is removed from flagsWord.
			flagsWord = (flagsRead = stream.readInt()) & 0x7FFFFFFF;
			extraFlag = ((flagsRead >>> 31) == 1);

			rewardCounter = stream.readShort();
			deathCount = stream.readShort();
			HudOverlay.hitsReset = 0;
			int level = Player.level - 1;
			// This runs only on a fresh level entry (not a save load) whose level bit is set in
			// finishedLevels and whose tallies are equal. It moves up to 8 entities, each with about a
			// 100/65536 chance if nextShort is 16-bit, while dist stays under half of cap.
			if (!loadedFromSave && 0 != (Game.finishedLevels & 1 << level) && Game.killCounts[0] == Game.killCounts[1]) {
				Game.countTiles();
				int placed = 0;
				int cap;
				int dist = (cap = Game.killCounts[1]) - Game.killCounts[0];
				// Each qualifying AI entity is moved to its own object position with moveTo and
				// loses bit 22. dist rises with each move, so the moves stop at cap / 2 as well as
				// at 8.
				for (int i = 0; i < poolUsed; i++) {
					Hud entity;
					if ((entity = entityPool[i]).input != null) {
						int index = entity.index();
						Input in = entity.input;
						if (0 != (entity.flags & (1 << 24 | 1 << 16)) && 0 == (in.stateFlags & (16 | 128)) && dist < cap / 2
								&& placed < 8 && App.nextShort() <= 100
								&& entityAt(MapRenderer.objectData[index], MapRenderer.objectData[MapRenderer.yOffset + index], 15535) == null) {
							entity.moveTo(MapRenderer.objectData[index], MapRenderer.objectData[MapRenderer.yOffset + index], 32);
							entity.flags &= ~(1 << 22);
							dist++;
							placed++;
						}
					}
				}
			}
		} catch (IOException e) {
			App.showError(e, 33);
		}
	}

	public static final void saveConfig() {
		// Writes version 11, saveVersion, the sound and locale settings, counters, five saved menu
		// positions, ten stats, play time and ratings; loadConfig reads the same order.
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out;
			(out = new DataOutputStream(buffer)).writeInt(11);
			out.writeByte(saveVersion);
			out.writeBoolean(Sound.isMusicOn());
			out.writeBoolean(Sound.isEnabled());
			out.writeBoolean(Game.allowed);
			out.writeInt(TextBuffer.localeIndex);
			out.writeInt(Game.kills);
			out.writeInt(Game.recentKills);
			out.writeInt(Player.zoomLevel);
			out.writeInt(Game.shownHints);
			out.writeInt(Game.seenItems);
			out.writeInt(Game.seenUnits);
			out.writeInt(Game.seenPhases);
			out.writeInt(Game.seenOther);
			for (int i = 0; i < 5; i++) {
				out.writeInt(MenuController.savedPositions[(i << 1)]);
				out.writeInt(MenuController.savedPositions[(i << 1) + 1]);
			}
			out.writeBoolean(Player.lastSaveWasBackup);
			out.writeBoolean(debugAllowed);
			for (int i = 0; i < 10; i++) {
				out.writeShort(statArray[i]);
			}
			// accumulate milliseconds into the whole-seconds running tally
			final int seconds = (App.elapsedMillis() - timeBase) / 1000;
			// 2500 ms since timeBase adds 2 seconds and moves timeBase on by 2000 ms, so the
			// remaining 500 are counted next time.
			gameTime += seconds;
			out.writeInt(gameTime);
			out.writeInt(Game.levelRatings);
			out.writeInt(Game.bestRatings);
			// the part of a second not yet counted stays counted from timeBase
			timeBase += seconds * 1000;
			byte[] bytes = buffer.toByteArray();
			out.close();
			System.gc();

			DataReader.saveRecord("SDCONFIG", bytes);
		} catch (Exception e) {
			App.showError(e, 43);
		}
	}

	// A missing or version-mismatched config resets all saves to defaults.
	public static final void loadConfig() {
		// A missing store, any read error or a version other than 11 ends in the catch, which
		// rewrites the config with defaults and clears every world and player record.
		try {
			DataInputStream stream;
			if ((stream = DataReader.openRecordInput("SDCONFIG")).readInt() != 11) {
				throw new Exception("Invalid savegame version");
			}
			saveVersion = stream.readByte();
			Sound.setMusicOn(stream.readBoolean());
			Player.savedMusicOn = Sound.isMusicOn();
			Sound.setEnabled(stream.readBoolean());
			Game.allowed = stream.readBoolean();
			int setting;
			if ((setting = stream.readInt()) != TextBuffer.localeIndex) {
				TextBuffer.setLocale(setting);
			}
			Game.kills = stream.readInt();
			Game.recentKills = stream.readInt();
			// Zoom is clamped to 2..64: a stored 0 becomes 2 and 100 becomes 64.
			if ((setting = stream.readInt()) < 2) {
				setting = 2;
			} else if (setting > 64) {
				setting = 64;
			}
			Player.setZoom(setting);
			Game.shownHints = stream.readInt();
			Game.seenItems = stream.readInt();
			Game.seenUnits = stream.readInt();
			Game.seenPhases = stream.readInt();
			Game.seenOther = stream.readInt();
			for (int i = 0; i < 5; i++) {
				MenuController.savedPositions[(i << 1)] = stream.readInt();
				MenuController.savedPositions[(i << 1) + 1] = stream.readInt();
			}
			Player.lastSaveWasBackup = stream.readBoolean();
			debugAllowed = stream.readBoolean();
			for (int i = 0; i < 10; i++) {
				statArray[i] = stream.readShort();
			}
			gameTime = stream.readInt();
			Game.levelRatings = stream.readInt();
			Game.bestRatings = stream.readInt();
			// Play time counts from this moment until the next saveConfig.
			timeBase = App.elapsedMillis();
			stream.close();
		} catch (Exception e) {
			deleteAllSaves(false);
		}
	}

	/**
	 * mode bits: 0x20 writes to the backup stores, 0x10 recomputes ratings first, 0x01 writes the
	 * player record and 0x02 the world record. The config is always saved first. When any store is
	 * missing, all world and player stores are cleared first and errors there are ignored.
	 */
	public static final void saveGame(int worldLevel, int level, int x, int y, int angle, int flag, int statA, int statB, int statC,
			int statD, int statE, int statF, int statG, int mode) {
		boolean local;
		Player.lastSaveWasBackup = local = ((mode & 0x20) != 0);
		Player.refresh(false);
		if ((mode & 0x10) != 0) {
			Game.ratingCalc(true);
		}
		saveConfig();
		if (!hasAllSaves()) {
			try {
				DataReader.clearRecordStore("SDFWORLD");
				DataReader.clearRecordStore("SDFPLAYER");
				DataReader.clearRecordStore("SDBPLAYER");
				for (int w = 1; w <= 10; w++) {
					DataReader.clearRecordStore("SDBWORLD" + (w - 1));
				}
			} catch (Exception e) {
			}
		}
		try {
			if (0 != (mode & 0x01)) {
				Player.refresh(false);
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				DataOutputStream out;
				// A failed player write returns before the world record and before Player.commit.
				if (!savePlayer(out = new DataOutputStream(buffer), level, x, y, angle, flag, statA, statB, statC, statD, statE, statF, statG)) {
					out.close();
					buffer.close();
					return;
				}
				byte[] bytes = buffer.toByteArray();
				out.close();
				buffer.close();
				System.gc();
				if (local) {
					DataReader.saveRecord("SDBPLAYER", bytes);
				} else {
					DataReader.saveRecord("SDFPLAYER", bytes);
				}
			}
			if (0 != (mode & 0x02)) {
				Player.refresh(false);
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				DataOutputStream out;
				writeWorld(out = new DataOutputStream(buffer), local);
				byte[] bytes = buffer.toByteArray();
				out.close();
				buffer.close();
				System.gc();
				// The backup world goes to SDBWORLD(worldLevel - 1), so worldLevel 3 writes
				// SDBWORLD2.
				if (local) {
					DataReader.saveRecord("SDBWORLD" + (worldLevel - 1), bytes);
				} else {
					DataReader.saveRecord("SDFWORLD", bytes);
				}
			}
			System.gc();
			Player.commit();
		} catch (Exception e) {
			App.showError(e, 48);
		}
	}

	/**
	 * Rewrites the backup slot's player record and the current level's backup world record.
	 */
	public static final void saveSlotBackup() {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			Player.refresh(false);
			// The position is passed for statA..statD and the height for statE, so readPlayerState
			// later sets focusX and focusY to the saved position.
			if (!savePlayer(
					out,
					Player.level,
					Player.posX,
					Player.posY,
					Player.playerAngle,
					Player.playerFlagA,
					Player.posX,
					Player.posY,
					Player.posX,
					Player.posY,
					Player.posZ,
					Player.playerStatF,
					Player.playerStatG)) {
				return;
			}
			byte[] bytes = buffer.toByteArray();
			out.close();
			buffer.close();
			System.gc();
			DataReader.saveRecord("SDBPLAYER", bytes);
			Player.refresh(false);
			ByteArrayOutputStream worldBuffer = new ByteArrayOutputStream();
			DataOutputStream worldOut;
			writeWorld(worldOut = new DataOutputStream(worldBuffer), true);
			byte[] worldBytes = worldBuffer.toByteArray();
			worldOut.close();
			worldBuffer.close();
			System.gc();
			Player.refresh(false);
			DataReader.saveRecord("SDBWORLD" + (Player.level - 1), worldBytes);
			Player.refresh(false);
		} catch (Exception e) {
			App.showError(e, 47);
		}
	}

	// Player record: 5 shorts, 5 ints, 2 shorts, then the game-state block.
	private static final boolean savePlayer(
			DataOutputStream out,
			int level,
			int x,
			int y,
			int angle,
			int flag,
			int statA,
			int statB,
			int statC,
			int statD,
			int statE,
			int statF,
			int statG) {
		// Shorts keep only the low 16 bits of each value. On an IOException error 46 is shown and
		// false returned, and the callers then skip the record.
		try {
			out.writeShort(level);
			out.writeShort(x);
			out.writeShort(y);
			out.writeShort(angle);
			out.writeShort(flag);
			out.writeInt(statA);
			out.writeInt(statB);
			out.writeInt(statC);
			out.writeInt(statD);
			out.writeInt(statE);
			out.writeShort(statF);
			out.writeShort(statG);
			Game.save(out);
			return true;
		} catch (IOException e) {
			App.showError(e, 46);
			return false;
		}
	}

	private static final boolean readPlayerState(DataInputStream stream) {
		// Height is not stored and restarts at 36. pendingStart is cleared so loadSlot can rebuild
		// it from the position read here.
		try {
			savedLevel = stream.readShort();
			Player.posX = Player.playerMapX = stream.readShort();
			Player.posY = Player.playerMapY = stream.readShort();
			Player.playerAngle = Player.playerDirection = stream.readShort();
			Player.playerFlagA = Player.playerFlagB = stream.readShort();
			Player.playerMapZ = 36;
			Player.posZ = 36;
			Player.playerStatA = stream.readInt();
			Player.playerStatB = stream.readInt();
			Player.focusX = stream.readInt();
			Player.focusY = stream.readInt();
			Player.playerStatE = stream.readInt();
			Player.playerStatF = stream.readShort();
			Player.playerStatG = stream.readShort();
			pendingStart = 0;
			Game.load(stream);
			return true;
		} catch (IOException e) {
			App.showError(e, 31);
			return false;
		}
	}

	// slot 1 reads the main player record, slot 2 the backup one
	public static final boolean loadSlot(int slot) {
		// Slot 1 reads the main player record; slot 2 reads the backup and resets Game.kills. An
		// exception from opening shows error 32 and the level still starts. Position 200, 1000
		// facing 300 packs to 3 | 15 << 5 | 2 << 10 = 2531, which placePlayer turns back into cell
		// (3, 15) facing 256.
		try {
			if (slot == 1) {
				if (!readPlayerState(DataReader.openRecordInput("SDFPLAYER"))) {
					return false;
				}
			} else if (slot == 2) {
				Game.kills = 0;
				if (!readPlayerState(DataReader.openRecordInput("SDBPLAYER"))) {
					return false;
				}
			}
		} catch (Exception e) {
			App.showError(e, 32);
		}
		worldMode = slot;
		// A zero x or y keeps pendingStart at 0, so the map's start cell is used.
		if (Player.posX != 0 && Player.posY != 0) {
			// pack cell x, cell y and the facing octant
			int dirBits = ((Player.playerAngle & 0x3FF) >> 7);
			pendingStart = (Player.posX >> 6) & 0x1F | (((Player.posY >> 6) & 0x1F) << 5) | (dirBits << 10);
		}
		Player.startLevel(savedLevel, false, false);
		loadedFromSave = true;
		return true;
	}

	// true if the config record exists and carries the expected version
	private static final boolean configExists() {
		// Read errors count as a missing config.
		boolean ok = false;
		if (DataReader.recordStoreExists("SDCONFIG")) {
			try {
				DataInputStream stream;
				if ((stream = DataReader.openRecordInput("SDCONFIG")).readInt() == 11) {
					ok = true;
				}
				stream.close();
			} catch (Exception e) {
				ok = false;
			}
		}
		return ok;
	}

	// Linear scan of a RecordStore.listRecordStores() name list for a single entry.
	private static final boolean containsName(String[] names, String name) {
		// compareTo returning 0 means the two names are equal.
		for (int i = 0; i < names.length; i++) {
			if (names[i].compareTo(name) == 0) {
				return true;
			}
		}
		return false;
	}

	public static final boolean hasAllSaves() {
		// Requires the config plus all 13 record stores: SDFWORLD, SDFPLAYER, SDBPLAYER and
		// SDBWORLD0..9. listRecordStores returns null when the application owns none.
		if (!configExists()) {
			return false;
		}
		String[] names;
		try {
			if ((names = RecordStore.listRecordStores()) == null) {
				return false;
			}
			if (!containsName(names, "SDFWORLD") || !containsName(names, "SDFPLAYER") || !containsName(names, "SDBPLAYER")) {
				return false;
			}
			for (int w = 1; w <= 10; w++) {
				if (!containsName(names, "SDBWORLD" + (w - 1))) {
					return false;
				}
			}
		} catch (Exception e) {
			App.showError(e, 83);
			return false;
		}
		return true;
	}

	// Rewrites the config with defaults and clears every world and player record.
	public static final void deleteAllSaves(boolean wait) {
		// The default config follows saveConfig's layout with version byte 1 and zeroed counters,
		// menu positions and ratings. It keeps sound, locale, zoom, debugAllowed, stats and play
		// time. wait puts a view refresh between the store operations.
		if (wait) {
			Player.refresh(false);
		}
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out;
			(out = new DataOutputStream(buffer)).writeInt(11);
			out.writeByte(1);
			out.writeBoolean(Sound.isMusicOn());
			out.writeBoolean(Sound.isEnabled());
			out.writeBoolean(Game.allowed);
			out.writeInt(TextBuffer.localeIndex);
			out.writeInt(0);
			out.writeInt(0);
			out.writeInt(Player.zoomLevel);
			out.writeInt(0);
			out.writeInt(0);
			out.writeInt(0);
			out.writeInt(0);
			out.writeInt(0);
			for (int i = 0; i < 5; i++) {
				out.writeInt(0);
				out.writeInt(0);
			}
			out.writeBoolean(false);
			out.writeBoolean(debugAllowed);
			for (int i = 0; i < 10; i++) {
				out.writeShort(statArray[i]);
			}
			final int seconds = (App.elapsedMillis() - timeBase) / 1000;
			gameTime += seconds;
			out.writeInt(gameTime);
			out.writeInt(0);
			out.writeInt(0);
			// the part of a second not yet counted stays counted from timeBase
			timeBase += seconds * 1000;
			byte[] bytes = buffer.toByteArray();
			out.close();
			System.gc();
			DataReader.saveRecord("SDCONFIG", bytes);
		} catch (Exception e) {
			App.showError(e, 43);
		}
		if (wait) {
			Player.refresh(false);
		}
		DataReader.clearRecordStore("SDFWORLD");
		if (wait) {
			Player.refresh(false);
		}
		DataReader.clearRecordStore("SDFPLAYER");
		if (wait) {
			Player.refresh(false);
		}
		DataReader.clearRecordStore("SDBPLAYER");
		if (wait) {
			Player.refresh(false);
		}
		for (int w = 1; w <= 10; w++) {
			DataReader.clearRecordStore("SDBWORLD" + (w - 1));
			if (wait) {
				Player.refresh(false);
			}
		}
	}

	private static boolean canAdvanceTurn() {
		// A paused game may always advance.
		if (paused) {
			return true;
		}
		if (activeList != null) {
			Hud cur = activeList;
			do {
				// Any active entity with bit 0x10000000 set holds the turn, unless the game is
				// paused.
				if (0 != (cur.flags & 0x10000000)) {
					return false;
				}
			} while ((cur = cur.input.nextHud) != activeList);
		}
		return true;
	}

	// Returns true when the turn may advance this frame.
	public static final boolean tryEndTurn(boolean force) {
		// Returns false while any blocking action's object has no entity or an entity that is not
		// category 2. With updateMode set it updates entities and completes the active ring's
		// actions when the turn may end. When deferred entities remain and nothing moves, it
		// starts a battle instead of ending. force skips canAdvanceTurn.
		if (blockingActions != 0) {
			for (int i = 0; i < 16; i++) {
				Action act;
				if ((act = actionSlots[i]).slot != 0 && (act.flags & 0x02) != 0) {
					int idx = act.slot - 1;
					short owner;
					if ((owner = MapRenderer.objectData[MapRenderer.entityOffset + idx]) == -1) {
						return false;
					}
					if (entityPool[owner].def.category != 2) {
						return false;
					}
				}
			}
		}
		boolean ok = force;
		if (updateMode != 0) {
			updateEntities();
			if (!force) {
				ok = canAdvanceTurn();
			}
			if (ok && activeList != null) {
				Hud cur = activeList;
				do {
					finishActions(cur.index());
				} while ((cur = cur.input.nextHud) != activeList);
				Player.redrawAll = true;
				Player.redraw();
			}
			refreshChangeFlag();
			if (deferredList != null && !anyMoving) {
				Animation.startBattle(deferredList, deferredList.input.target, 0, 0);
				return false;
			}
			return ok;
		}
		if (!force) {
			ok = canAdvanceTurn();
		}
		// Without updating, all active ring actions are finished when the turn may end, and
		// anyMoving is cleared; an empty ring clears it too.
		Hud cur = activeList;
		if (ok && cur != null) {
			Hud next;
			do {
				next = cur.input.nextHud;
				finishActions(cur.index());
			} while ((cur = next) != activeList);
			anyMoving = false;
		} else if (cur == null) {
			anyMoving = false;
		}
		Player.redrawAll = true;
		Player.redraw();
		return ok;
	}

	public static final void resetTurnState() {
		// Setting updateMode to 0 makes updateEntities skip all entities until the next beginTurn.
		Player.refreshView(true);
		updateMode = 0;
	}

	public static final void finishFrame() {
		// Once nothing moves, a deferred battle takes priority. Otherwise the turn state resets,
		// and the level is entered when there is no active target and pauseCount is 0.
		updateEntities();
		refreshChangeFlag();
		if (!anyMoving) {
			Player.redrawAll = true;
			if (deferredList != null) {
				Animation.startBattle(deferredList, deferredList.input.target, 0, 0);
				return;
			}
			resetTurnState();
			if (!hasActiveTarget() && Player.pauseCount == 0) {
				Player.enterLevel();
			}
		}
	}

	// Toggles bit 0 of the object type and swaps in the matching definition.
	public static final void setEntityVariant(Hud entity, boolean clear) {
		// Clearing gives the even type and setting gives the odd one, so 40 stays 40 or becomes
		// 41. The definition comes from the second range (type + 257). The sprite is replaced only
		// when the entity shows its definition's own sprite in the low 10 bits.
		int index = entity.index();
		int type = MapRenderer.objectFlags[index] & 0xff;
		int variant;
		if (clear) {
			variant = type & ~1;
		} else {
			variant = type | 1;
		}
		MapRenderer.objectFlags[index] = MapRenderer.objectFlags[index] & ~0xff | variant;
		variant += 257;
		if (entity.def.spriteId == (entity.spriteId & 0x3ff)) {
			entity.def = Effect.findByIndex(variant);
			entity.spriteId = (short) (entity.def.spriteId | 0x400);
			return;
		}
		entity.def = Effect.findByIndex(variant);
	}

	public static final void drainEffects() {
		// Each pass completes all effects and then all actions, repeating until actionsInUse
		// reaches 0.
		while (actionsInUse > 0) {
			flushEffects();
			finishActions(-1);
		}
	}

	public static final void runMainLoop() {
		// Loops until running becomes false, completing effects and actions on each pass. It
		// advances currentTarget when targetIndex is not -1, and resumes endScript with a
		// far-future time when there is no linked script; currentTarget must be non-null.
		// Afterwards it clears the HUD ids, restores music, and starts MapRenderer's timer with
		// 500 and 2 unless one is running with transition bits 0xc.
		Sound.setMusicOn(false);
		Sound.release();
		running = true;
		while (running) {
			flushEffects();
			finishActions(-1);
			if (targetIndex != -1) {
				currentTarget.advance(targetIndex);
			}
			if (running && null == currentTarget.linkedScript) {
				currentTarget.endScript.resume(App.elapsedTime + 1073741824);
			}
		}
		HudOverlay.primaryId = HudOverlay.secondaryId = -1;
		flushEffects();
		finishActions(-1);
		lastCell = -1;
		Player.frameSkip = 0;
		if (!MapRenderer.isTimerActive() || (MapRenderer.getTransitionFlags() & 0xc) == 0) {
			MapRenderer.startTimer(500, 2);
		}
		Player.redrawAll = true;
		Sound.setMusicOn(Player.savedMusicOn);
		Player.frameSkip = 0;
		Player.pauseCount = 0;
		SpriteAnimator.initFreeList();
		if (Player.state == 8 && hasActiveTarget()) {
			targetStartTime = 65536;
		}
		if (Player.state == 3) {
			Player.enterLevel();
		}
	}

	// Round-robin over the 16 spare slots after poolBase, preferring ones not in a bucket.
	private static Hud nextEntitySlot() {
		int cur = poolCursor;
		int idx = poolBase + cur;
		// Bit 20 means in a bucket. Each step probes the next slot, and the starting slot is
		// checked once. If all 16 are linked the starting one is reused anyway, and spawnEntity
		// unlinks it.
		if ((entityPool[idx].flags & (1 << 20)) != 0) {
			cur = (cur + 1) % 16;
			idx = poolBase + cur;
			while (cur != poolCursor && (entityPool[idx].flags & (1 << 20)) != 0) {
				cur = (cur + 1) % 16;
				idx = poolBase + cur;
			}
		}
		// With poolCursor 15 and that slot free, slot poolBase + 15 is returned and the cursor
		// wraps to 0.
		poolCursor = (cur + 1) % 16;
		lastSlot = idx;
		return entityPool[idx];
	}

	public static final Hud spawnEntity(
			int x,
			int y,
			int flags,
			Effect def,
			int timer,
			boolean toss) {

		// flags becomes the object's flags word (type and frame), with 0x200 added for types 1..13
		// as destroyWorld does. The reused slot leaves its old cell, its entity flags keep only
		// the object bits plus bit 22, and category 10 also gets bit 17. The object sits 32 above
		// the ground sample at scale 64 and is bucketed at its cell; toss starts a tossEntity arc.
		Hud entity;
		(entity = nextEntitySlot()).def = def;
		entity.spriteId = (short) (entity.def.spriteId | 0x400);
		if (flags >= 1 && flags < 14) {
			flags |= 0x200;
		}
		if (0 != (entity.flags & 1 << 20)) {
			removeEntity(entity);
		}
		entity.flags &= 0xffff;
		entity.flags |= 1 << 22;
		if (entity.def.category == 10) {
			entity.flags |= 1 << 17;
		}
		int index = entity.index();
		int z = MapRenderer.sampleHeight(x, y);
		MapRenderer.objectFlags[index] = flags;
		MapRenderer.objectData[index] = (short) x;
		MapRenderer.objectData[MapRenderer.yOffset + index] = (short) y;
		MapRenderer.objectData[MapRenderer.zOffset + index] = (short) (z + 32);
		MapRenderer.objectData[MapRenderer.entityOffset + index] = (short) lastSlot;
		MapRenderer.objectData[MapRenderer.scaleOffset + index] = 64;
		entity.timer = timer;
		MapRenderer.updateTileSort(index);
		insertEntity(entity, x >> 6, y >> 6);
		if (toss) {
			tossEntity(x, y, z, entity);
		}
		return entity;
	}

	public static final Hud spawnDropItem(
			int x, int y, int flags, int kind, int sub, int variant, int timer, boolean toss) {
		Effect def;
		// A kind with no definition shows an error and returns null, so callers must check the
		// result.
		if ((def = Effect.findByKind(kind, sub, variant)) != null) {
			return spawnEntity(x, y, flags, def, timer, toss);
		}
		App.showError(new Exception("Cannot find a def for the spawnDropItem."), -1);
		return null;
	}

	// dropItems[0] packs kind (bits 12-15), sub (bits 6-11) and count (bits 0-5).
	public static final void dropLoot(Hud entity) {
		Effect lootDef;
		boolean ok;
		// Loot drops only when dropItems is set and either a non-AI entity's timer is 0 or an AI
		// entity's state flag bit 11 is clear. Packed 0x3285 means kind 3, sub 10 and count 5;
		// kind 6 or count 0 drops nothing.
		if (entity.dropItems != null) {
			ok = true;
		} else {
			ok = false;
		}

		if (entity.input == null) {
			ok &= (entity.timer == 0);
		} else {
			ok &= ((entity.input.stateFlags & (1 << 11)) == 0);
		}

		if (ok) {
			int packed;
			int kind = (packed = entity.dropItems[0]) >> 12 & 15;
			if (kind == 6) {
				return;
			}
			int sub = (packed & 0xfc0) >> 6;
			int count;
			if ((count = packed & 63) <= 0) {
				return;
			}
			// The definition is looked up as (6, kind, sub). Mode 0 drops nothing; otherwise mode
			// becomes the object flags and count the timer of a new entity at the dropper's
			// position.
			if ((lootDef = Effect.findByKind(6, kind, sub)) != null) {
				if (lootDef.mode == 0) {
					return;
				}
				int index = entity.index();
				spawnEntity(MapRenderer.objectData[index], MapRenderer.objectData[MapRenderer.yOffset + index], lootDef.mode, lootDef, count, false);
				return;
			}
			App.showError(new Exception("Cannot find a def for the dropItem."), 117);
		}
	}

	public static final Hud spawnObjectAt(int x, int y) {
		// Scenarios 1, 2 and 3 choose the type and sprite, defaulting to type 72 and sprite 223.
		// Unlike spawnEntity, the sprite id is stored without bit 0x400 and the object flags are
		// the bare type id.
		int typeId = 72;
		int spriteId = 223;
		switch (Game.scenarioId) {
			case 1:
				typeId = 68;
				spriteId = 223;
				break;
			case 2:
				typeId = 72;
				spriteId = 225;
				break;
			case 3:
				typeId = 66;
				spriteId = 224;
				break;
			default:
				break;
		}

		Hud entity;
		(entity = nextEntitySlot()).def = Effect.findByIndex(typeId);
		entity.spriteId = (short) spriteId;
		if (0 != (entity.flags & 1 << 20)) {
			removeEntity(entity);
		}
		entity.flags &= 0xffff;
		entity.flags |= 1 << 22;

		int index = entity.index();
		int z = MapRenderer.sampleHeight(x, y);
		MapRenderer.objectFlags[index] = typeId;
		MapRenderer.objectData[index] = (short) x;
		MapRenderer.objectData[MapRenderer.yOffset + index] = (short) y;
		MapRenderer.objectData[MapRenderer.zOffset + index] = (short) (z + 32);
		MapRenderer.objectData[MapRenderer.entityOffset + index] = (short) lastSlot;
		MapRenderer.objectData[MapRenderer.frameOffset + index] = 0;
		MapRenderer.objectData[MapRenderer.scaleOffset + index] = 64;
		entity.timer = 0;
		MapRenderer.updateTileSort(index);
		insertEntity(entity, x >> 6, y >> 6);
		return entity;
	}

	public static final Hud spawnObject(int x, int y, int kind, int sub, int arg) {
		// Kinds 5 and 6 use type 18 and definition variant 1, all others type 19 and variant 0.
		// Kinds 3 and 5 set property (2, 1, 10), the rest (0, 12, 1), and sub and arg go into
		// properties 16 and 13. The entity flags get bits 17, 22 and 24, and the frame byte is
		// 0x0d.
		int typeId = 19;
		int variant = 0;
		switch (kind) {
			case 3:
			case 4:
				typeId = 19;
				variant = 0;
				break;
			case 5:
			case 6:
				typeId = 18;
				variant = 1;
				break;
			default:
				break;
		}

		Hud entity;
		(entity = nextEntitySlot()).def = Effect.findByKind(9, 11, variant);
		entity.spriteId = (short) (entity.def.spriteId | 0x400);
		entity.resetProperties();
		entity.timer = 0;
		if (kind != 3 && kind != 5) {
			entity.setProperty(0, 12, 1);
		} else {
			entity.setProperty(2, 1, 10);
		}

		entity.setProperty(0, 16, sub);
		entity.setProperty(0, 13, arg);

		if (0 != (entity.flags & 1 << 20)) {
			removeEntity(entity);
		}
		entity.flags &= 0xffff;
		entity.flags |= 0x1420000;

		int index = entity.index();
		int z = MapRenderer.sampleHeight(x, y);
		MapRenderer.objectFlags[index] = typeId;
		MapRenderer.objectFlags[index] |= 0xd00;

		MapRenderer.objectData[index] = (short) x;
		MapRenderer.objectData[MapRenderer.yOffset + index] = (short) y;
		MapRenderer.objectData[MapRenderer.zOffset + index] = (short) (z + 32);
		MapRenderer.objectData[MapRenderer.entityOffset + index] = (short) lastSlot;
		MapRenderer.objectData[MapRenderer.frameOffset + index] = 0;
		MapRenderer.objectData[MapRenderer.scaleOffset + index] = 64;
		MapRenderer.updateTileSort(index);
		insertEntity(entity, x >> 6, y >> 6);
		return entity;
	}

	// Tosses a freshly spawned entity to a free neighbouring cell, trying the 8 directions from a random start.
	public static final void tossEntity(int sx, int sy, int sz, Hud entity) {
		// Category 6 entities get a non-blocking action, while others hold the turn. Flags 5 mark
		// it ownerless (1) and arced (4). The target starts at the spawn point, so when all eight
		// directions are blocked the entity hops in place. Dir 2 tries the cell 64 along +y first,
		// then dir 3, wrapping after 7.
		Action act;
		if ((act = acquireAction(null, entity.index(), entity.def.category != 6)) != null) {
			act.startX = sx;
			act.startY = sy;
			act.startZ = (short) (sz + 32);
			act.targetX = sx;
			act.targetY = sy;
			act.targetZ = act.startZ;
			act.arcHeight = 48;
			act.flags |= 5;
			act.startScale = act.targetScale = MapRenderer.objectData[MapRenderer.scaleOffset + entity.index()];
			act.startTime = App.elapsedTime;
			act.duration = 850;
			int dir = App.nextShort() & 7;
			int tries = 8;
			while (--tries >= 0) {
				int tx = act.startX + directionOffsets[dir << 1];
				int ty = act.startY + directionOffsets[(dir << 1) + 1];
				sweepCollide(act.startX, act.startY, tx, ty, entity, 15855, 25);
				// A target in a cell marked in solidCells (solid) is refused as well as any
				// collision.
				if (nearestHit == null && (Hud.solidCells[ty >> 6] & (1 << (tx >> 6))) == 0) {
					act.targetX = tx;
					act.targetY = ty;
					act.targetZ = (short) (MapRenderer.sampleHeight(act.targetX, act.targetY) + 32);
					return;
				}
				dir = (dir + 1) & 7;
			}
		}
	}

	// Returns bit 1 when the entity changed cell and bit 2 when a redraw is needed; 3 when finished, 4 when not started.
	public static final int updateAction(Action act) {
		// A finished action (elapsed at least duration) snaps the object to its target, fixes the
		// entity's frame and bucket, applies the completion flags, frees the slot and reacts to
		// what the entity landed on. Otherwise position, scale and z are interpolated by t =
		// elapsed * 256 / duration, so 375 of 750 ms gives 128, halfway.
		int result = 0;
		int slot = act.slot - 1;
		int px = Player.posX >> 6;
		int py = Player.posY >> 6;
		int elapsed;
		// Finished actions snap to target, rebucket the owner and free the slot. updateAction
		// returns 3 for those, 4 while not started, else bits 2 (rebucketed) and 4 (redraw).
		if ((elapsed = App.elapsedTime - act.startTime) >= act.duration) {
			Hud entity = null;
			int idx = act.slot - 1;
			MapRenderer.objectData[idx] = (short) act.targetX;
			MapRenderer.objectData[MapRenderer.yOffset + idx] = (short) act.targetY;
			if ((act.flags & 8) == 0) {
				MapRenderer.objectData[MapRenderer.zOffset + idx] = (short) act.targetZ;
			}
			MapRenderer.objectData[MapRenderer.scaleOffset + idx] = (short) act.targetScale;
			if ((act.flags & 32) == 0) {
				MapRenderer.updateTileSort(idx);
			}
			if (-1 != MapRenderer.objectData[MapRenderer.entityOffset + idx]) {
				entity = entityPool[MapRenderer.objectData[MapRenderer.entityOffset + idx]];
			}
			int cx = act.targetX >> 6;
			int cy = act.targetY >> 6;
			// Hidden objects (bit 16) keep their frame and bucket untouched. For visible category
			// 2 or 3 entities, frame groups 16 and 48 end on frame byte 0x10 unless the run flag
			// 0x800 is set, and all others end at 0.
			if (entity != null && 0 == (MapRenderer.objectFlags[idx] & 65536)) {
				if (entity.def.category == 3 || entity.def.category == 2) {
					if (entity.input != null) {
						entity.input.timer = 0;
					}
					int frameGroup;
					if ((frameGroup = MapRenderer.objectFlags[idx] >> 8 & 0xff & 0xf0) != 16 && frameGroup != 48 || (act.flags & 0x800) != 0) {
						MapRenderer.objectFlags[idx] = MapRenderer.objectFlags[idx] & ~0xff00;
					} else {
						MapRenderer.objectFlags[idx] = (MapRenderer.objectFlags[idx] & ~0xff00) | 0x1000;
					}
				}
				int ex = entity.bucketIndex % 32;
				int ey = entity.bucketIndex / 32;
				if (0 == (act.flags & 0x10)) {
					if ((entity.flags & 1 << 20) == 0 || cx != ex || cy != ey) {
						removeEntity(entity);
						insertEntity(entity, MapRenderer.objectData[idx] >> 6, MapRenderer.objectData[MapRenderer.yOffset + idx] >> 6);
					}
				}
			}
			// 0x80 ends a return move: scale goes back to 64, the frame is cleared and bit 31
			// removed.
			if ((act.flags & 0x80) != 0) {
				MapRenderer.objectData[MapRenderer.scaleOffset + idx] = 64;
				MapRenderer.objectFlags[idx] = MapRenderer.objectFlags[idx] & ~0xFF00;
				Player.redrawAll = true;
				Player.cameraCentered = false;
				MapRenderer.objectFlags[idx] = MapRenderer.objectFlags[idx] & 0x7fffffff;
			} else if ((act.flags & 0x40) == 0 && (act.flags & 0x200) == 0) {
				// A bounce (0x408) heads back toward its start with half the arc and 300 ms, 100
				// of them already spent. Moving from 96 to 160 at a cell centre, the next target
				// is 96; off a centre the step is 31 units before snapping to the cell centre.
				if ((act.flags & 0x408) == 0x408) {
					// bounce on to the next tile with half the height
					int dx = act.startX - act.targetX;
					int dy = act.startY - act.targetY;
					act.targetX = act.startX = MapRenderer.objectData[idx];
					act.targetY = act.startY = MapRenderer.objectData[MapRenderer.yOffset + idx];
					act.startZ = MapRenderer.objectData[MapRenderer.zOffset + idx];
					act.flags &= ~8;
					if (dx != 0) {
						dx /= Math.abs(dx);
					}
					if (dy != 0) {
						dy /= Math.abs(dy);
					}
					int stepX;
					int stepY;
					if ((act.targetX & 0x3F) == 32 && (act.targetY & 0x3F) == 32) {
						stepX = dx << 6;
						stepY = dy << 6;
					} else {
						stepX = dx * 31;
						stepY = dy * 31;
					}
					act.targetX = (act.targetX + stepX & ~0x3F) + 32;
					act.targetY = (act.targetY + stepY & ~0x3F) + 32;
					act.targetZ = MapRenderer.sampleHeight(act.targetX, act.targetY) + 32;
					act.arcHeight >>= 1;
					act.startTime = App.elapsedTime - 100;
					act.duration = 300;
					updateAction(act);
					return 3;
				}
				// 0x100 starts a second 750 ms phase (0x200): the object slides 32 units by its
				// mounting bit while its scale goes to 0, and bit 31 is set.
				if ((act.flags & 0x100) != 0) {
					act.flags &= ~0x100;
					act.flags |= 0x200;
					act.startX = act.targetX;
					act.startY = act.targetY;
					MapRenderer.objectFlags[idx] |= 0x80000000;
					MapRenderer.objectData[MapRenderer.scaleOffset + idx] = (byte) act.targetScale;
					act.targetScale = 0;
					act.startTime = App.elapsedTime;
					switch (MapRenderer.objectFlags[idx] & (0xF << 24)) {
						case 1 << 24:
							act.targetX += 32;
							break;
						case 1 << 25:
							act.targetX -= 32;
							break;
						case 1 << 26:
							act.targetY += 32;
							break;
						case 1 << 27:
							act.targetY -= 32;
							break;
						default:
							break;
					}
					act.duration = 750;
					Player.cameraCentered = false;
					return 3;
				}
			} else {
				// Actions with 0x40 or 0x200 end by unlinking the entity and, except for category
				// 5, hiding its object.
				Player.redrawAll = true;
				cameraDirty = false;
				Player.cameraCentered = false;
				removeEntity(entity);
				if (entity.def.category != 5) {
					MapRenderer.objectFlags[idx] |= 1 << 16;
				}
			}
			if ((act.flags & 1 << 10) != 0) {
				MapRenderer.objectFlags[idx] = MapRenderer.objectFlags[idx] & ~0xff00;
			}
			// The blocking count drops here, and clearing bit 2 keeps a later reuse from dropping
			// it a second time.
			if ((act.flags & 2) != 0) {
				act.flags &= ~2;
				blockingActions--;
			}
			act.slot = 0;
			actionsInUse--;
			if (entity != null) {
				byte subType = entity.def.subtype;
				if (entity.input != null) {
					if ((entity.input.moveFlags & 1) != 0) {
						entity.resolve();
					}
					int[] pos;
					// While simulating, an AI entity that ends within rangeSquared[0] of the focus
					// and lines up with it on exactly one axis sets gameOver in player state 18,
					// or calls markInit in any other state.
					if (Game.simulating
							&& entity.distanceTo(Player.focusX, Player.focusY) <= Animation.rangeSquared[0]
							&& (((pos = entity.position())[0] - Player.focusX == 0) ^ (pos[1] - Player.focusY == 0))) {
						if (Player.state == 18) {
							Game.gameOver = true;
						} else {
							Game.markInit();
						}
					}
				}
				// A category 2 entity landing on a category 8 entity of subtype 1 gets its
				// flagBits changed unless its own subtype is 2; any other blocker sets state 5.
				Hud blocker;
				if (entity.def.category == 2
						&& (blocker = entityAt(act.targetX, act.targetY, 256)) != null) {
					if (blocker.def.subtype == 1 && entity.def.category == 2) {
						if (subType != 2) {
							entity.input.flagBits |= 0x60008;
							entity.input.flagBits &= ~0x1e02;
						}
					} else {
						entity.setState(5);
					}
				}
			}
			return 3;
		}
		// A negative elapsed means the action starts later, so nothing moves and 4 is returned.
		if (elapsed < 0) {
			return 4;
		}
		int t = 0;
		if (act.duration != 0) {
			t = (elapsed << 16) / (act.duration << 8);
		}
		MapRenderer.objectData[slot] = (short) (act.startX + (t * ((act.targetX - act.startX) << 8) >> 16));
		MapRenderer.objectData[MapRenderer.yOffset + slot] = (short) (act.startY + (t * ((act.targetY - act.startY) << 8) >> 16));
		MapRenderer.objectData[MapRenderer.scaleOffset + slot] = (byte) (act.startScale + (t * ((act.targetScale - act.startScale) << 8) >> 16));
		MapRenderer.objectData[MapRenderer.zOffset + slot] = (short) (act.startZ + (t * ((act.targetZ - act.startZ) << 8) >> 16));
		// The arc adds (sineTable[phase] >> 8) * arcHeight >> 8 to z. phase runs 0..512 over the
		// move, or 0..384 when flag 8 shortens it.
		if ((act.flags & 4) != 0) {
			// arc: add a sine-shaped height on top of the straight path
			int phase = (t << 1);
			if ((act.flags & 8) != 0) {
				phase = phase * 6 / 8;
			}
			int sine = MapRenderer.sineTable[phase & 0x3FF] >> 8;
			if ((act.flags & 0x20) == 0) {
				MapRenderer.placeObject(slot, MapRenderer.objectData[slot] << 4, MapRenderer.objectData[MapRenderer.yOffset + slot] << 4, MapRenderer.objectData[MapRenderer.zOffset + slot] << 4);
			}
			MapRenderer.objectData[MapRenderer.zOffset + slot] += (sine * ((act.arcHeight) << 8)) >> 16;
		} else if ((act.flags & 0x20) == 0) {
			MapRenderer.updateTileSort(slot);
		}
		int tx = MapRenderer.objectData[slot] >> 6;
		int ty = MapRenderer.objectData[MapRenderer.yOffset + slot] >> 6;
		if (-1 != MapRenderer.objectData[MapRenderer.entityOffset + slot] && 0 == (MapRenderer.objectFlags[slot] & 65536)) {
			Hud entity;
			int ox = (entity = entityPool[MapRenderer.objectData[MapRenderer.entityOffset + slot]]).bucketIndex % 32;
			int oy = entity.bucketIndex / 32;
			if (entity.def.category == 3 || entity.input != null) {
				// Walking entities pick frame group 32, switching to 48 when the squared step
				// length is in a tier above 1 and the view angle is within 256 of the move
				// direction; 0x800 then keeps them at 48. Group 16 turns into 48.
				int facing = (MapRenderer.objectFlags[slot] >> 8) & 0xFF & 0xF0;
				int moveDx = act.targetX - act.startX;
				int moveDy = act.targetY - act.startY;
				if ((facing == 0 || facing == 32 || (facing == 48 && (act.flags & 0x800) != 0)) && (moveDx | moveDy) != 0) {
					int angle = getDirectionIndex(moveDx, moveDy, true);
					int angleDiff = Math.abs((MapRenderer.viewAngle & 0x3ff) - angle);
					if (Animation.tierOf(Math.max((act.targetX - act.startX) * (act.targetX - act.startX), (act.targetY - act.startY) * (act.targetY - act.startY))) > 1
							&& angleDiff < 256) {
						facing = 48;
						act.flags |= 0x800;
					} else {
						facing = 32;
					}
				} else if (facing == 16) {
					facing = 48;
				}
				if (facing == 32 || facing == 48) {
					// A walk cycle of 4 frames; act.walkLength sets the number of steps over the whole
					// move.
					int frame = (1 + ((t * act.walkLength) >> 12)) & 3;
					// t 128 with walkLength 32 gives frame (1 + 1) & 3 = 2.
					MapRenderer.objectFlags[slot] = (MapRenderer.objectFlags[slot] & ~0xFF00) | (frame | facing) << 8;
				}
			}
			// Crossing into another cell rebuckets the entity mid-move unless 0x10 is set, and
			// sets result 2.
			if (0 == (act.flags & 0x10) && (tx != ox || ty != oy)) {
				removeEntity(entity);
				insertEntity(entity, MapRenderer.objectData[slot] >> 6, MapRenderer.objectData[MapRenderer.yOffset + slot] >> 6);
				result = 2;
			}
		}
		// Bit 4 requests a redraw when the object is in the player's cell or on a tile that
		// tileBlocked reports, unless the player state has already changed.
		if (!Player.stateChanged && (px == tx && py == ty || MapRenderer.tileBlocked(tx, ty))) {
			result |= 4;
		}
		return result;
	}

	// Finishes the given action (or all with -1) at once and runs each distinct owner script once.
	public static final void finishActions(int id) {
		// id is an object index matched against slot - 1, and -1 selects all. Setting startTime
		// and duration to 0 makes updateAction take its finished branch at once. The owner scripts
		// run only after all selected actions have finished, and inactive ones run too, unlike in
		// updateActions.
		if (actionsInUse == 0) {
			return;
		}
		resumeCount = 0;
		for (int i = 0; i < 16; i++) {
			Action act;
			if ((act = actionSlots[i]).slot != 0) {
				if (id == -1 || act.slot == id + 1) {
					if (act.owner != null && (act.flags & 1) == 0) {
						int j;
						for (j = 0; j < resumeCount; j++) {
							if (resumeThreads[j] == act.owner) {
								break;
							}
						}
						if (j == resumeCount) {
							// resumeThreads ensures each owning script resumes only once, even with
							// several finished actions.
							resumeThreads[resumeCount++] = act.owner;
						}
					}
					act.startTime = 0;
					act.duration = 0;
					updateAction(act);
				}
			}
		}
		for (int i = 0; i < resumeCount; i++) {
			resumeThreads[i].execute();
		}
	}

	public static final void updateActions() {
		// Steps every live action. Result bit 0 comes only from the finished value 3, so each
		// owner of a completed owned action is resumed once, and only if it is still active. Any
		// rebucket forces a full redraw, and any bit 4 a redraw.
		int anyCellChanged = 0;
		int anyRedraw = 0;
		resumeCount = 0;
		if (actionsInUse > 0) {
			int i;
			int result;
			ScriptThread owner;
			int oldFlags;
			for (i = 0; i < 16; i++) {
				Action act;
				if ((act = actionSlots[i]).slot != 0) {
					owner = act.owner;
					oldFlags = act.flags;
					result = updateAction(act);
					if ((result & 1) != 0 && (oldFlags & 1) == 0 && owner != null) {
						int j;
						for (j = 0; j < resumeCount; j++) {
							if (resumeThreads[j] == owner) {
								break;
							}
						}
						if (j == resumeCount) {
							resumeThreads[resumeCount++] = owner;
						}
					}
					anyCellChanged = anyCellChanged != 0 || (result & 2) != 0 ? 1 : 0;
					anyRedraw = anyRedraw != 0 || (result & 4) != 0 ? 1 : 0;
				}
			}
			for (i = 0; i < resumeCount; i++) {
				if (resumeThreads[i].active) {
					resumeThreads[i].execute();
				}
			}
			if (anyCellChanged != 0) {
				Player.redrawAll = true;
			}
			if (anyRedraw != 0) {
				Player.redraw();
			}
		}
	}

	// Reuses the action already bound to the object, or takes a free one.
	public static final Action acquireAction(ScriptThread owner, int slot, boolean blocking) {
		// Reuse drops the old blocking count (added back below when blocking) and keeps the
		// action's other flags and owner. The entity's frame group 32, or any group with the run
		// flag 0x800, resets to 0, and 48 becomes 16. A fresh slot gets flags 0, the object index
		// plus one and the owner; an ownerless action gets flag 1.
		Action act = null;
		Action free = null;
		for (int i = 0; i < 16; i++) {
			Action cand;
			if ((cand = actionSlots[i]).slot == slot + 1) {
				act = cand;
				break;
			}
			if (free == null && cand.slot == 0) {
				free = cand;
			}
		}
		// With no free slot and no reuse match act stays null: error 36 is reported and null
		// returned, which the caller answers.
		if (act != null) {
			if ((act.flags & 2) != 0) {
				blockingActions--;
			}
			int idx = act.slot - 1;
			Hud entity = null;
			if (-1 != MapRenderer.objectData[MapRenderer.entityOffset + idx]) {
				entity = entityPool[MapRenderer.objectData[MapRenderer.entityOffset + idx]];
			}
			if (entity != null && entity.input != null) {
				int frameGroup;
				if (((frameGroup = (MapRenderer.objectFlags[idx] >> 8) & 0xFF & 0xF0) != 32) && (act.flags & 0x800) == 0) {
					if (frameGroup == 48) {
						frameGroup = 16;
					}
				} else {
					frameGroup = 0;
				}
				MapRenderer.objectFlags[idx] = (MapRenderer.objectFlags[idx] & ~0xFF00) | (frameGroup << 8);
			}
		} else if (free != null) {
			act = free;
			free.flags = 0;
			act.slot = slot + 1;
			act.owner = owner;
			actionsInUse++;
		}
		if (act == null) {
			App.showErrorCode(36);
			return null;
		}
		if (owner == null) {
			act.flags |= 1;
		}
		if (blocking) {
			act.flags |= 2;
			// Blocking actions are counted in blockingActions; releasing them decrements it in both
			// updateAction and reuse.
			blockingActions++;
		}
		return act;
	}

	public static final void updateThreads(int now) {
		// While any sound thread runs, player state 6 is first switched to 3. Each active thread
		// in state 2 is resumed in player state 3 or 18. A thread is kept only while it is in
		// state 2 with a non-zero wakeTime; all others are freed.
		if (threadCount == 0) {
			return;
		}
		for (int i = 0; i < 20; i++) {
			ScriptThread thread;
			if ((thread = threadSlots[i]).active) {
				if (thread.state == 2) {
					if (anySoundPlaying() && Player.state == 6) {
						Player.setState(3);
					}
					if (Player.state == 3 || Player.state == 18) {
						thread.resume(now);
					}
				}
				if (thread.state == 2 && thread.wakeTime != 0) {
					continue;
				}
				freeThread(thread);
			}
		}
	}

	public static final ScriptThread allocThread() {
		// Returns the first inactive slot, reset and marked active, or null with error 40 when all
		// 20 are in use.
		for (int i = 0; i < 20; i++) {
			ScriptThread thread;
			if (!(thread = threadSlots[i]).active) {
				thread.reset();
				thread.active = true;
				threadCount++;
				return thread;
			}
		}
		App.showErrorCode(40);
		return null;
	}

	private static void freeThread(ScriptThread thread) {
		// A thread that is already inactive gives error 102, and threadCount is left alone.
		if (!thread.active) {
			App.showErrorCode(102);
			return;
		}
		thread.stop();
		threadCount--;
	}

	public static final boolean hasActiveTarget() {
		if (inCombat && currentTarget != null) {
			return true;
		}
		return false;
	}

	// Checks the cell's sectors against the mask of blocking bits.
	public static boolean isBlocked(int x, int y, int mask) {
		// Off-grid cells never block. Cells with tileBitmask bit 6 list sectors, and a sector
		// blocks when its bit 19 is clear, mask hits both a low-nibble bit and a bit of 0xff0, and
		// the 0x7000 bits either are absent from both info and mask or overlap.
		if (x >= 0 && x < 32 && y >= 0 && y < 32) {
			int cell = (y << 5) + x;
			if ((MapRenderer.tileBitmask[cell] & 64) != 0) {
				for (int off = MapRenderer.findVisibleTile(cell); off != -1; off = MapRenderer.nextVisibleTile()) {
					int info;
					int masked = (info = MapRenderer.visibleTiles[off + 1]) & mask;
					if ((info & 0x80000) == 0 && (masked & 0xf) != 0 && (masked & 0xff0) != 0
							&& ((info & 0x7000) == 0 && (mask & 0x7000) == 0 || (masked & 0x7000) != 0)) {
						return true;
					}
				}
			}
			return false;
		}
		return false;
	}

	public static final int useObjectAt(int x, int y, int dir, boolean flag) {
		// Only result 2 keeps the thread allocated; other results free it here. Player state 8
		// uses tryUseObjectAt and clears the thread's flags.
		ScriptThread thread = allocThread();
		int result;
		if (Player.state == 8) {
			result = thread.tryUseObjectAt(x, y, dir, true);
			thread.flags = 0;
		} else {
			result = thread.useObjectAt(x, y, dir, true);
		}
		if (result != 2) {
			freeThread(thread);
		}
		return result;
	}

	// Runs the map script bound to the given event index; 65535 marks an unused entry.
	public static final int playSound(int index) {
		// Index 12 and above, or an entry of 65535, return 0 without a thread. Otherwise the
		// result of execute is returned and the thread is left for updateThreads to free.
		if (index < 12 && MapRenderer.tileCounters[index] != 65535) {
			ScriptThread thread;
			(thread = allocThread()).callEvent(MapRenderer.tileCounters[index]);
			return thread.execute();
		}
		return 0;
	}

	// true if a deferred entity on the player's row or column lies beyond the cell, as seen from the player
	public static final boolean isCrossingLine(int x, int y) {
		// Only cells on the player's row or column are checked. With the player in cell (5, 5),
		// querying cell (5, 8) while a deferred entity sits at (5, 10) gives true, since 8 lies
		// strictly between 5 and 10.
		int cx = Player.playerMapX >> 6;
		int cy = Player.playerMapY >> 6;
		if (x != cx && y != cy) {
			return false;
		}
		for (Hud cur = deferredList; cur != null; cur = cur.input.nextDead) {
			int[] pos;
			int px = (pos = cur.position())[0] >> 6;
			int py = pos[1] >> 6;
			if (px == x || py == y) {
				int lo;
				int hi;
				if (px != cx) {
					lo = 0;
					hi = 0;
					if (px < cx) {
						lo = px;
						hi = cx;
					} else if (px > cx) {
						lo = cx;
						hi = px;
					}
					if (x > lo && x < hi) {
						return true;
					}
				}
				if (py != cy) {
					lo = 0;
					hi = 0;
					if (py < cy) {
						lo = py;
						hi = cy;
					} else if (py > cy) {
						lo = cy;
						hi = py;
					}
					if (y > lo && y < hi) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public static final boolean anySoundPlaying() {
		// A sound thread here is an active one with triggerMask bit 16.
		if (threadCount > 0) {
			for (int i = 0; i < 20; i++) {
				ScriptThread thread;
				if ((thread = threadSlots[i]).active && (thread.triggerMask & (1 << 16)) != 0) {
					return true;
				}
			}
		}
		return false;
	}

	public static final void copyPlayerState() {
		// Entries 2 and 3 hold the player's cell, not map units, so x 200 stores 3.
		statusValues[0] = (short) Game.cooldowns[33];
		statusValues[1] = (short) Game.supply.get(0);
		statusValues[2] = (short) (Player.posX >> 6);
		statusValues[3] = (short) (Player.posY >> 6);
		statusValues[14] = Game.scenarioId;
		statusValues[16] = Game.simulating ? (short) 1 : (short) 0;
		statusValues[8] = Game.inventory[24];
	}

	public static final void tickDay() {
		// dayCounter is a byte, so it wraps after 127. When it reaches dayTarget on a level whose
		// bit is clear, the city event runs once for that level; every other call advances
		// progress by 5.
		HudOverlay.showText((short) 118);
		if (++dayCounter == dayTarget && (Game.dayTargetLevels & 1 << Player.level - 1) == 0) {
			Game.cityEvent(1);
			Game.dayTargetLevels |= 1 << Player.level - 1;
			return;
		}
		Game.advanceProgress(5);
	}

	public static final void registerDeathFunc(Hud entity, int fn) {
		// Takes the first free pair; with all 64 in use it shows an error but still sets bit 25.
		// Registering an entity twice uses two pairs, and triggerDeathFunc and unregisterDeathFunc
		// find the first of them.
		int i;
		for (i = 0; i < 64; i++) {
			if (deathSlots[(i << 1)] == -1) {
				deathSlots[i << 1] = (short) entity.index();
				deathSlots[(i << 1) + 1] = (short) fn;
				break;
			}
		}
		if (i == 64) {
			App.showError(new Exception("Too many entity death functions set"), -1);
		}
		entity.flags |= 1 << 25;
	}

	public static final void unregisterDeathFunc(Hud entity) {
		// Frees only the first pair found for the entity's object index.
		int index = entity.index();
		int i;
		for (i = 0; i < 64 && deathSlots[(i << 1)] != index; i++) {
			continue;
		}
		if (i != 64) {
			deathSlots[i << 1] = -1;
			deathSlots[(i << 1) + 1] = -1;
		}
		entity.flags &= ~(1 << 25);
	}

	public static final void triggerDeathFunc(Hud entity, boolean skip) {
		// Runs the function with the given skip flag, then frees the pair, so each registration
		// fires at most once. The thread is left for updateThreads to free.
		int index = entity.index();
		short[] slots = deathSlots;
		int i;
		for (i = 0; i < 64 && slots[(i << 1)] != index; i++) {
			continue;
		}
		if (i != 64) {
			ScriptThread thread;
			(thread = allocThread()).skipping = skip;
			thread.callEvent(slots[(i << 1) + 1]);
			thread.execute();
			slots[i << 1] = -1;
			slots[(i << 1) + 1] = -1;
		}
	}

	public static final void addReward() {
		addRewards(1);
	}

	public static final void addRewards(int amount) {
		// rewardCounter is a short and wraps past 32767.
		rewardCounter += amount;
	}

	public static final void addKill() {
		deathCount++;
	}

	// true if the cell lies in the half-plane in front of the player
	public static final boolean isFacing(int x, int y) {
		// Adds 256 minus the player angle to the target's direction and accepts 128..384, a half
		// circle. At angle 0 a target 64 units east gives 256, in front, and one to the west gives
		// 768, behind. Only octant directions are used, and a target within 32 units on both axes
		// gives -128 plus the offset.
		int limit = 256 - (Player.playerAngle & 0x3ff);
		int dx = (x << 6) + 32 - Player.posX;
		int dy = (y << 6) + 32 - Player.posY;
		if (dx == 0 && dy == 0) {
			return true;
		}
		int angle;
		if ((angle = getDirectionIndex(dx, dy, true) + limit & 0x3ff) >= 128 && angle <= 384) {
			return true;
		}
		return false;
	}

	// Octant index (0..7) of the delta; with fullCircle set it is scaled to the 1024-step circle.
	public static int getDirectionIndex(int dx, int dy, boolean fullCircle) {
		// (40, -40) gives octant 1, which is 128 on the full circle; (0, 50) gives 6.
		int dir = -1;
		int shift = 0;
		if (fullCircle) {
			shift = 7;
		}
		// Deltas inside ±32 on both axes give -1, which scales to -128 when fullCircle is set.
		if (dx <= -32) {
			dir = 4;
		} else if (dx >= 32) {
			dir = 0;
		}
		if (dy >= 32) {
			if (dir == 4) {
				dir = 5;
			} else if (dir == 0) {
				dir = 7;
			} else {
				dir = 6;
			}
		} else if (dy <= -32) {
			if (dir == 4) {
				dir = 3;
			} else if (dir == 0) {
				dir = 1;
			} else {
				dir = 2;
			}
		}
		return (dir << shift);
	}

	// Newton iteration for the square root of value << 8, at most 12 extra steps.
	public static long isqrt(long value) {
		// Returns the square root of value << 8, which is 16 times the root of value. For 4 the
		// guesses run 130, 68, 41 and 32, then settle on 32.
		if (value == 0L) {
			return 0L;
		}
		long scaled = value << 8;
		long g1 = 256L + scaled / 256L >> 1;
		long g2 = g1 + scaled / g1 >> 1;
		long g3 = g2 + scaled / g2 >> 1;
		long g = g3 + scaled / g3 >> 1;
		for (int i = 0; i < 12; i++) {
			long next = g + scaled / g >> 1;
			if (next == g) {
				break;
			}
			g = next;
		}
		return g;
	}

	public static int classLoaded = 1;
	/** Bonus damage level against unit subtype 15, and whether it applies. */
	public static int comboLevel;
	public static boolean comboActive;
	public static boolean showGrid;
	public static int runScore;
	public static int pendingEvent;
	/** When set, drawn objects get the 0x200000 "seen" bit. */
	public static boolean trackVisibility = true;
	/** While either is non-zero no "seen" notifications are sent. */
	public static int eventTimer;
	public static int dialogTimer;
	public static boolean alertMode;
	/** Size of byteTable. */
	public static int layerTotal;
	/** Level name text ids in group 3 ("Level 1".."Level 10"), one per level plus one: level 11 is the game's end. */
	public static short[] levelNames = {30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 284};
	public static int secretsFound;

	public static final void incrementItems() {
		secretsFound++;
	}

	/** The files hold no licence or store code and nothing sets a trial flag, so there is no trial mode. */
	public static final boolean isTrialMode() {
		return false;
	}

	public static final void setActive(boolean on) {
		// setActive(false) pauses: updateEntities stops, and canAdvanceTurn always lets the turn
		// end.
		paused = !on;
	}

	public static int selectedItem = -1;

	/** Sets the inventory selection; -1 = none. */
	public static final void selectItem(int index) {
		selectedItem = index;
	}

	/** Redraws everything after a language or detail change. */
	public static final void refresh() {
		Player.redrawAll = true;
		Player.redraw();
	}

	/** Refreshes the status mirror and the view after entering or leaving the simulation. */
	public static final void refreshEntities() {
		copyPlayerState();
		refresh();
	}

}
