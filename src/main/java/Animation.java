/**
 * Runs one attack exchange between the player's current weapon and a target, or between a unit and
 * the player, and draws the player's held weapon. initBattle copies the weapon, frame and unit
 * tables from App and must run first; startBattle then records attacker and target, loads the
 * weapon's 9-byte levelData record and sets up the turn. updateTurn is polled each tick and steps
 * a three-state machine (INIT, FINISH, ANIMATING) driven by nextTurnTime: INIT rolls damage and
 * fires through launchMissile and spawnMissile, FINISH advances missiles in updateMissiles until
 * the timer passes, and ANIMATING wraps up or starts another shot. Landed missiles set
 * impactPending, which updateMissiles turns into finishAttack for a target or into damage to the
 * player. Every field is static and shared by all of these methods, so only one attack can be in
 * progress at a time.
 */
final class Animation
{
	// Turn phases.
	private static final int PHASE_INIT = 0;
	/**
	 * Entered once nextTurnTime passes after the last shot; updateTurn then either loops back to
	 * INIT for another shot or ends the attack and returns 0.
	 */
	private static final int PHASE_ANIMATING = 1;
	/**
	 * Waiting state: updateTurn only advances missiles here until nextTurnTime has passed with no
	 * live missiles and no blocking world actions, then switches to nextTurnState.
	 */
	private static final int PHASE_FINISH = -1;

	public static int phase = 1;
	/**
	 * Filled by initBattle with (64 * (level + 1))^2, so entry 0 is 4096 and entry 1 is 16384;
	 * tierOf buckets a squared distance against these bounds.
	 */
	public static final int[] rangeSquared = new int[16];
	/**
	 * Read only by weaponOf, indexed as level + subtype * 9 + variant * 3.
	 */
	private static short[] weaponTable = null;
	/**
	 * Six bytes per weapon index, read by drawWeaponSprite as minX, minY, maxX, maxY, anchorX,
	 * anchorY.
	 */
	static byte[] frameData = null;
	/**
	 * Six bytes per entry for 51 entries; initBattle turns each entry into one ResourcePool.
	 */
	private static byte[] unitTypeData = null;

	// Currently selected unit, which will attack the target unit.
	public static Hud selectedUnit;

	// Target unit to be hit by the currently selected unit's weapon.
	public static Hud targetUnit;

	/**
	 * Input of the target, or null when there is no target; finishAttack reads and writes its
	 * stats 0 and 1.
	 */
	private static Input targetInfo;

	/**
	 * Input of the attacking unit, or null when the player attacks; the unit's ANIMATING step sets
	 * bit 0x400 in its stateFlags.
	 */
	private static Input sourceInfo;

	/**
	 * Target def.subtype, 0 without a target.
	 */
	private static int targetType;

	/**
	 * Target def.category, 0 without a target; kind 2 takes the resolveAttack path, and kind 0
	 * makes launchMissile aim at GameWorld's last hit point.
	 */
	private static int targetKind;

	// Turn state.
	public static int turnState;

	// The time at which the turn state is changed.
	public static int nextTurnTime;

	// The next turn state.
	public static int nextTurnState;

	/**
	 * Pool of up to 8 in-flight missiles; entries below missileCount are live and are kept packed
	 * by shifting later entries down when one lands.
	 */
	private static Scene[] missiles = new Scene[8];

	// The number of currently active missiles.
	public static int missileCount;

	// Sprite type of the shot missiles.
	private static int missileKind;

	/**
	 * When set, the ANIMATING step kills the target instead of repeating the shot; the player path
	 * sets it on a nonzero hit against a non-kind-2 target, the unit path whenever a target
	 * exists.
	 */
	private static boolean hitFlag;

	/**
	 * Set when a missile lands or no missile sprite is spawned; updateMissiles resolves the impact
	 * once and clears it again.
	 */
	private static boolean impactPending;

	/**
	 * Script run once at the start of finishAttack and then dropped.
	 */
	public static ScriptThread pendingEffect = null;

	/**
	 * Damage of the current shot, rolled or taken from splashDamage in INIT.
	 */
	private static int damage;

	/**
	 * Damage summed over the current shot, reset at each INIT; a negative value makes finishAttack
	 * raise the target's stat 0 instead.
	 */
	public static int accumulatedDamage;

	/**
	 * Reset by startBattle and summed over all shots of the attack for the closing message.
	 */
	public static int totalDamage;

	/**
	 * Sum of rewardGold per shot; later taken off the game time through Game.addTime.
	 */
	private static int bonusDamage;

	/**
	 * 0 means the shot did not hit and finishAttack stops early; 2 is always set together with
	 * cancelled; 1 is any other hit.
	 */
	private static int hitMode;

	/**
	 * Time the current shot started, from App.elapsedTime; drawWeaponSprite measures recoil from
	 * it.
	 */
	public static int startTime;

	/**
	 * Length of the current shot in ms: record byte 8 times 10, or times 5 in the player path
	 * while Game.cooldowns[2] runs.
	 */
	public static int cooldown;

	/**
	 * startTime + cooldown; becomes nextTurnTime so FINISH waits out the shot.
	 */
	public static int endTime;

	/**
	 * Index of the 9-byte levelData record in use; value 18 makes the attacking unit itself move
	 * instead of only firing.
	 */
	public static int weaponType;

	/**
	 * Byte 6 of the weapon record; launchMissile and updateMissiles pick missile and impact
	 * sprites by it, and 5 and 12 change damage handling.
	 */
	private static int attackMode;

	// The offset of the current unit type in levelData.
	public static int weaponDataOffset;

	/**
	 * True while the weapon sprite slides between its raised and lowered positions over
	 * animDuration.
	 */
	public static boolean animating = false;

	/**
	 * Position reached by the last finished slide; when true and no slide runs, drawWeaponSprite
	 * draws 38 pixels lower.
	 */
	public static boolean lastFacingRight = false;

	/**
	 * Direction of the slide in progress: true moves the sprite down by 38 pixels, false moves it
	 * back up.
	 */
	public static boolean facingRight;

	private static int animStart;

	private static int animDuration;

	/**
	 * Cleared at each player INIT; drawWeaponSprite sets it once fireDeadline is reached and only
	 * then plays the recoil curve.
	 */
	public static boolean firedThisTurn;

	/**
	 * Set to startTime, so recoil starts on the first frame drawn after the shot.
	 */
	public static int fireDeadline;

	/**
	 * 64 or 80, written into bits 8-15 of the attacker's object flags; the unit path of updateTurn
	 * reads its high nibble as the group and low nibble as a step counter.
	 */
	private static int shadeLevel;

	/**
	 * Shots left in this attack: record byte 7, cut for the player to what the ammo stock can pay,
	 * and decremented per shot.
	 */
	public static int ammo;

	/**
	 * Set together with hitMode 2; adds an extra text line to the closing damage message.
	 */
	private static boolean cancelled;

	/**
	 * Set when the status bits tested after resolveAttack show a hit; impact damage to the player
	 * and the weapon 15-18 effects require it.
	 */
	private static boolean finished;

	/**
	 * Set when a kind-9 target is hit and passed to spawnHitEffect for it.
	 */
	private static boolean revealed;

	/**
	 * Damage held back instead of applied when deferDamage is chosen; the unit path later applies
	 * half of it to the attacker.
	 */
	private static int queuedDamage = 0;

	public static int spawnX;

	public static int spawnY;

	/**
	 * Milliseconds the last drawWeaponSprite call took.
	 */
	public static int frameElapsed;

	/**
	 * World coordinates of the selected tile, 64 units per cell; shifted right by 6 to get the
	 * cell for explosions and the mode-5 sweep.
	 */
	private static int cursorTileX;
	private static int cursorTileY;

	/**
	 * Nine bytes per weapon index; the layout is listed where weaponDataOffset is computed.
	 */
	public static byte[] levelData = null;
	/**
	 * Nibble table read by getTileValue, 8 bytes (16 weapons) per row.
	 */
	private static byte[] tileGraphics = null;

	/**
	 * One ResourcePool per unit type, built by initBattle.
	 */
	public static ResourcePool[] unitTypes = new ResourcePool[51];

	/**
	 * Distance from the attacker (or from the target when the player attacks) to Player.pos; feeds
	 * tierOf and resolveAttack.
	 */
	private static int targetRange;

	/**
	 * tierOf(targetRange), set in startBattle; spawnMissile lifts mode-13 missiles by up to 5 of
	 * its steps.
	 */
	public static int tier;

	// Flags describing the current attack state.
	public static int statusFlags;

	/**
	 * Read after resolveAttack as the shot's damage, and shifted right for the explosion power of
	 * weapons 11 and 12.
	 */
	public static int splashDamage;

	/**
	 * Added to bonusDamage each shot; explode sets it to the gold taken from the player.
	 */
	public static int rewardGold;

	public static int bonusGold;

	public static int comboCount;

	/**
	 * Above zero, startBattle delays the first shot by 300 ms; INIT turns 1 into 2, ANIMATING
	 * resets it to 0, and drawWeaponSprite only slides the sprite at 0.
	 */
	public static int phaseCounter = 0;

	/**
	 * Read from the App-OneShotKill property by initBattle.
	 */
	public static boolean oneShotKill = false;

	/**
	 * Number of flame cells already placed along a mode-9 missile's path; reset when such a
	 * missile is launched.
	 */
	private static int sweepIndex = 0;
	/**
	 * Per-variant bitmask of weapon indexes that can hit a category-10 target.
	 */
	private static int[] unitAbilityMasks = null;
	/**
	 * Set by the first mode-12 launch; when that missile lands, updateMissiles resolves the hit
	 * and fires a return sweep, then clears it.
	 */
	private static boolean deferredFire = false;

	/**
	 * Row (unitType * 3 + third argument) is 8 bytes; even weapons take the low nibble and odd
	 * weapons the high one, and the result is (nibble + 1) * 32, so 32 to 512. For example nibble
	 * 7 gives 256, which explode treats as full damage after its shift by 8.
	 */
	public static final short getTileValue(final int weaponType, final int unitType,
			final int terrainType)
	{
		// Two 4-bit values are packed per byte.
		return (short)((Animation.tileGraphics[(unitType * 3 + terrainType << 3) +
			weaponType / 2] >> ((weaponType & 1) << 2) & 0xF) + 1 << 5);
	}

	/**
	 * Copies the shared tables from App, builds unitTypes and rangeSquared, resets the attack
	 * flags and reads the one-shot setting; returns true on every path.
	 */
	public static final boolean initBattle()
	{
		unitAbilityMasks = App.unitAbilityMasks;
		weaponTable = App.weaponTable;
		frameData = App.frameData;
		unitTypeData = App.unitTypeData;
		levelData = App.weaponLevelData;
		tileGraphics = App.tileGraphics;

		int typeIndex = 0;

		// Each 6-byte unitTypeData entry gives one pool; its first byte, read unsigned, is
		// multiplied by 5 and the next five are passed through as they are.
		for (int unitIndex = 0; unitIndex < 51; ++unitIndex)
		{
			unitTypes[unitIndex] = new ResourcePool(5 * (Animation.unitTypeData[typeIndex]
				& 0xFF), Animation.unitTypeData[typeIndex + 1],
				Animation.unitTypeData[typeIndex + 2], Animation.unitTypeData[typeIndex + 3],
				Animation.unitTypeData[typeIndex + 4], Animation.unitTypeData[typeIndex + 5]);
			typeIndex += 6;
		}

		for (int level = 0; level < 16; ++level)
		{
			rangeSquared[level] = 64 * (level + 1) * (64 * (level + 1));
		}

		cancelled = false;
		finished = false;

		final String oneShotKillStr;

		// An empty or missing property counts as off; Integer.parseInt throws
		// NumberFormatException on a value that is not a number.
		if ((oneShotKillStr = App.instance.getAppProperty("App-OneShotKill")) != null &&
			oneShotKillStr.length() != 0)
		{
			Animation.oneShotKill = Integer.parseInt(oneShotKillStr) != 0;
		}
		else
		{
			Animation.oneShotKill = false;
		}

		return true;
	}

	/**
	 * Records attacker and target, loads the weapon record and sets the first turn state;
	 * updateTurn then drives the attack. Either side may be null, but not both, since the range
	 * and tier are taken from one of them.
	 */
	public static final void startBattle(final Hud from, final Hud to,
			final int selectedTileX, final int selectedTileY)
	{
		cursorTileX = selectedTileX;
		cursorTileY = selectedTileY;
		Animation.selectedUnit = from;
		Animation.targetUnit = to;
		totalDamage = 0;

		// An attack with a missing side refreshes the player's supply before weaponType is read
		// from it.
		if (from == null || to == null)
		{
			Game.updateSupply();
		}

		if (from != null)
		{
			// Bit 0x00200000 is set on both participants, the same bit explode sets on every unit
			// it reaches.
			from.flags |= 0x00200000;
		}

		if (to != null)
		{
			to.flags |= 0x00200000;
		}

		// Reads as to == null || (from == null && category == 2): the game tick is marked when
		// there is no target or when the player attacks a category-2 target.
		if (to == null || from == null && to.def.category == 2)
		{
			Game.markTick = Game.totalTicks;
			Game.marked = true;
		}

		if (to != null)
		{
			Animation.targetKind = to.def.category;
			Animation.targetType = to.def.subtype;
			Animation.targetInfo = to.input;
		}
		else
		{
			Animation.targetType = 0;
			Animation.targetKind = 0;
			Animation.targetInfo = null;
		}

		// The player's weapon comes from Game.supply.phase and leaves shadeLevel as it was; a
		// unit's comes from its stats.phase and shades at 80 only when it matches weaponOf at
		// level 1 and is not 18, otherwise at 64.
		if (Animation.selectedUnit == null)
		{
			Animation.weaponType = Game.supply.phase;
			Animation.sourceInfo = null;
		}
		else if ((Animation.weaponType = (Animation.sourceInfo = Animation.selectedUnit.input).stats.phase) != 18 &&
			Animation.weaponType == weaponOf(Animation.selectedUnit.def, 1))
		{
			Animation.shadeLevel = 80;
		}
		else
		{
			Animation.shadeLevel = 64;
		}

		// Each unit type has a 9-byte record in levelData: +0 min damage, +1 max damage, +2 min
		// tier, +3 max tier, +4 ammo index into Game.ammo, +5 ammo cost per shot, +6 attack
		// mode, +7 shot count, +8 cooldown in tens of ms.
		Animation.weaponDataOffset = Animation.weaponType * 9;

		// While phaseCounter is above zero the first shot waits 300 ms in FINISH; otherwise INIT
		// runs on the next updateTurn.
		if (Animation.phaseCounter > 0)
		{
			Animation.turnState = Animation.PHASE_FINISH;
			Animation.nextTurnState = Animation.PHASE_INIT;
			Animation.nextTurnTime = App.elapsedTime + 300;
		}
		else
		{
			Animation.turnState = Animation.PHASE_INIT;
			Animation.nextTurnTime = 0;
		}

		Animation.endTime = 0;

		// Shots start at record byte 7; for the player they are cut to stock / cost, e.g. stock 7
		// and cost 2 with 5 shots gives min(3, 5) = 3. A cost of 0 or less leaves them uncapped.
		Animation.ammo = Animation.levelData[Animation.weaponDataOffset + 7];

		if (Animation.selectedUnit == null)
		{
			final short available = Game.ammo[Animation.levelData[Animation.weaponDataOffset + 4]];
			final byte costDivisor;

			if ((costDivisor = Animation.levelData[Animation.weaponDataOffset + 5]) > 0)
			{
				Animation.ammo = Math.min(available / costDivisor, Animation.ammo);
			}
		}

		Animation.attackMode = Animation.levelData[Animation.weaponDataOffset + 6];

		if (Animation.selectedUnit != null)
		{
			// A unit's range is its distance to the player; for the player it is the target's
			// distance.
			Animation.tier = tierOf(Animation.targetRange = Animation.selectedUnit.distanceTo(
				Player.posX, Player.posY));
		}
		else
		{
			Animation.tier = tierOf(Animation.targetRange = Animation.targetUnit.distanceTo(
				Player.posX, Player.posY));
		}

		final short[] tileData = MapRenderer.objectData;

		// Weapon 18 moves the unit next to the player. For dx = 192, dy = 0 the step is (1, 0),
		// dist 3, so the move takes 600 ms, ends 36 units from Player.posX, and the unit is filed
		// under cell (posX + 64) >> 6.
		if (Animation.weaponType == 18)
		{
			final int selectedOffset = Animation.selectedUnit.index();
			final int dx = tileData[selectedOffset] - Player.posX;
			final int dy = tileData[MapRenderer.yOffset + selectedOffset] - Player.posY;
			int stepX = dx;
			int stepY = dy;

			if (dx != 0)
			{
				stepX = dx / Math.abs(dx);
			}

			if (dy != 0)
			{
				stepY = dy / Math.abs(dy);
			}

			// dist is |dx + dy|, not |dx| + |dy|, in whole cells.
			final int dist = Math.abs(dx + dy) >> 6;
			final int targetX = Player.posX + (stepX << 6);
			final int targetY = Player.posY + (stepY << 6);

			final Action action;

			(action = GameWorld.acquireAction(null, selectedOffset, true)).startTime = App.elapsedTime;
			action.duration = dist * 200;
			action.flags |= 0x00000010;
			action.startScale = action.targetScale = MapRenderer.objectData[MapRenderer.scaleOffset + selectedOffset];
			action.startX = tileData[selectedOffset];
			action.startY = tileData[MapRenderer.yOffset + selectedOffset];
			action.startZ = tileData[MapRenderer.zOffset + selectedOffset];
			action.targetX = targetX - stepX * 28;
			action.targetY = targetY - stepY * 28;
			action.targetZ = MapRenderer.sampleHeight(action.targetX, action.targetY) + 32;
			MapRenderer.objectFlags[selectedOffset] = MapRenderer.objectFlags[selectedOffset] & 0xFFFF00FF |
				Animation.shadeLevel << 8;
			// A large actionTime keeps the unit path of updateTurn from launching on its own timer
			// until INIT sets actionTime again.
			Animation.selectedUnit.input.actionTime = Integer.MAX_VALUE;
			GameWorld.removeEntity(Animation.selectedUnit);
			GameWorld.insertEntity(Animation.selectedUnit, targetX >> 6, targetY >> 6);
			// The turn waits in FINISH for the move to end before INIT.
			Animation.turnState = Animation.PHASE_FINISH;
			Animation.nextTurnState = Animation.PHASE_INIT;
			Animation.nextTurnTime = App.elapsedTime + action.duration;
		}

		// State 5 is what drawWeaponSprite tests to play the player's recoil.
		Player.setState(5);
	}

	/**
	 * Draws the player's current weapon sprite near the bottom of the clip area, offset by tileX
	 * and |tileY|, with recoil after a shot and the 38-pixel raise and lower slide. Returns early
	 * for state 13, no unlocks, or no weapon.
	 */
	public static final void drawWeaponSprite(final int tileX, final int tileY)
	{
		boolean wobble = false;
		int spriteFrame = 0;
		int weaponColor = 0;
		final int baseX = Archive.clipWidth / 2;
		int baseY = Archive.clipBottom;
		Animation.frameElapsed = App.elapsedMillis();

		// With no slide running and the last slide ending lowered, the sprite stays 38 pixels
		// down.
		if (Animation.phaseCounter == 0 && !Animation.animating &&
			Animation.lastFacingRight)
		{
			baseY += 38;
		}

		// In state 18 with a cell chosen, that cell's weapon is shown as a preview, lifted by the
		// panel offset.
		final boolean preview = Player.state == 18 && GameWorld.lastCell != -1;
		int unitTypeIdx = Game.supply.phase;

		// While simulating, only modes 1 and 3 draw, always with weapon 0.
		if (Game.simulating)
		{
			if (Game.lastMode != 1 && Game.lastMode != 3)
				return;
			else
				unitTypeIdx = 0;
		}

		if (preview)
		{
			unitTypeIdx = GameWorld.lastCell;
			baseY -= Player.panelOffset;
		}

		final int unitTypeOffset = unitTypeIdx * 6;

		if (Player.state == 13 || Game.unlockFlags == 0 || unitTypeIdx == -1)
		{
			return;
		}

		// screenY later subtracts this, so |tileY| is added to screenY whatever tileY's sign.
		final int offsetY = -Math.abs(tileY);

		// Colour 256 is used while a hint is on screen and the current shot has dealt damage; a
		// preview never uses it.
		if (!preview && App.frameCounter < HudOverlay.hintEndTime && HudOverlay.hintState >=
			0 && Animation.accumulatedDamage > 0)
		{
			weaponColor = 256;
		}

		byte minX = Animation.frameData[unitTypeOffset];
		byte minY = Animation.frameData[unitTypeOffset + 1];
		int maxX = Animation.frameData[unitTypeOffset + 2];
		int maxY = Animation.frameData[unitTypeOffset + 3];

		// Simulation keeps the frame box size but moves its minimum corner to (1, 46).
		if (Game.simulating && (Game.lastMode == 1 || Game.lastMode == 3))
		{
			maxX = 1 + (maxX - minX);
			maxY = 46 + (maxY - minY);
			minX = 1;
			minY = 46;
		}

		final byte anchorX = Animation.frameData[unitTypeOffset + 4];
		final byte anchorY = Animation.frameData[unitTypeOffset + 5];
		int frameX = minX;
		int frameY = minY;
		final int now = App.elapsedTime;
		final int bit = 1 << unitTypeIdx;
		// Parsed as preview || (state 5 && player attacking && next state ANIMATING): the preview
		// and the player's shot both start at the max corner.
		final boolean recoiling = preview || Player.state == 5 && Animation.selectedUnit == null &&
			Animation.nextTurnState == Animation.PHASE_ANIMATING;
		boolean fixedFrame = false;

		if (recoiling)
		{
			frameX = maxX;
			frameY = maxY;

			if (Animation.firedThisTurn)
			{
				final int elapsedFraction;

				// elapsedFraction is elapsed time over cooldown in 1/65536 steps; with cooldown
				// 500 and 250 ms gone it is 32768, putting the frame halfway between max and min.
				if ((elapsedFraction = (now - Animation.startTime << 16) /
					Animation.cooldown) < 65536)
				{
					// Weapon 1 jitters by 2 and -1 pixels while bit 3 of the fraction is set for
					// the first two thirds (43690 of 65536), then slides back; the factor 3 makes
					// the slide run from max at 43690 to min at 65536.
					if (unitTypeIdx == 1)
					{
						if (elapsedFraction < 43690)
						{
							final boolean flip = (elapsedFraction & 8) == 8;
							frameX = maxX + (flip ? 2 : 0);
							frameY = maxY + (flip ? -1 : 0);
						}
						else
						{
							fixedFrame = true;
							frameX = 3 * ((65536 - elapsedFraction) * maxX + (elapsedFraction -
								43690) * minX) >> 16;
							frameY = 3 * ((65536 - elapsedFraction) * maxY + (elapsedFraction -
								43690) * minY) >> 16;
						}
					}
					else
					{
						frameX = (65536 - elapsedFraction) * maxX + elapsedFraction * minX >> 16;
						frameY = (65536 - elapsedFraction) * maxY + elapsedFraction * minY >> 16;
					}
				}
				else
				{
					frameX = minX;
					frameY = minY;
				}
			}
			else
			{
				// Since bit is 1 << unitTypeIdx, wobble is on for every weapon except 9 until the
				// first recoil frame.
				wobble = (bit & 0x200) == 0;

				if (now >= Animation.fireDeadline)
				{
					Animation.firedThisTurn = true;
				}
			}
		}
		else if (Animation.phaseCounter == 0 && Animation.animating)
		{
			if (Animation.facingRight && Animation.animStart + Animation.animDuration > now)
			{
				baseY += (now - Animation.animStart << 16) / Animation.animDuration * 38 >> 16;
			}
			else if (!Animation.facingRight && Animation.animStart + Animation.animDuration > now)
			{
				baseY += (65536 - (now - Animation.animStart << 16) / Animation.animDuration) * 38 >> 16;
			}
			else
			{
				// When the slide time is over, its end position becomes the settled one that later
				// frames keep.
				Animation.animStart = 0;
				Animation.animating = false;
				Animation.lastFacingRight = Animation.facingRight;

				if (Animation.facingRight)
				{
					baseY += 38;
				}
			}
		}

		final int screenX = baseX + (frameX + tileX);
		final int screenY = baseY - (frameY + offsetY);

		// Mode-phase weapons draw two layers of sprite 18, or 19 for weapons 3 and 4; the second
		// layer's flag and 1- or 2-pixel drop follow a 16-step cycle.
		if (Game.isModePhase(unitTypeIdx))
		{
			final int spriteId;

			if (unitTypeIdx != 4 && unitTypeIdx != 3)
			{
				spriteId = 18;
			}
			else
			{
				spriteId = 19;
			}

			int flipFlags = 0;
			// The frame counter is split into 16 steps of 1024. spriteId * 1337 offsets the phase so
			// that sprites 18 and 19 do not rotate in step.
			final int rotation = (App.frameCounter + spriteId * 1337) / 1024 & 0x0F;

			// Sets the flag in 8 of the 16 steps: 0, 4-7 and 10-12.
			if (rotation == 0 || rotation >= 4 && rotation <= 7 || rotation >= 10 &&
				rotation <= 12)
			{
				flipFlags = 0 ^ 0x00020000;
			}

			final int yOff = (rotation & 0x02) == 0x02 ? 1 : 2;
			MapRenderer.drawSprite(spriteId, 2, screenX, screenY, 0, 0, weaponColor,
				65536);
			MapRenderer.drawSprite(spriteId, 3, screenX, screenY + yOff, flipFlags, 0,
				weaponColor, 65536);
		}
		else if (unitTypeIdx == 14)
		{
			if (Game.ammo[8] > 0)
			{
				MapRenderer.drawSprite(Game.pendingEffect.spriteId, 1, screenX + anchorX,
					screenY + anchorY, 0, 0, weaponColor, 65536);
			}
			else
			{
				MapRenderer.drawSprite(toDisplayIndex(unitTypeIdx), 0, screenX, screenY,
					0, 0, weaponColor, 65536);
			}
		}
		else
		{
			// Frame 1 is used for the end of weapon 1's recoil and for weapons 8 and 13 throughout
			// recoil.
			if (fixedFrame || (unitTypeIdx == 13 || unitTypeIdx == 8) && recoiling)
			{
				spriteFrame = 1;
			}

			// 0x181 selects weapons 0, 7 and 8, which get an extra half-scale sprite at the anchor
			// before the first recoil frame.
			if (wobble && (0x181 & 1 << unitTypeIdx) != 0)
			{
				MapRenderer.drawSprite(toDisplayIndex(0), 3, screenX + anchorX,
					screenY + anchorY, 0, 5, 0, 32768);
			}

			// Weapon 9 draws weapon 0's sprite under its own.
			if (unitTypeIdx == 9)
			{
				MapRenderer.drawSprite(toDisplayIndex(0), spriteFrame, screenX,
					screenY, 0, 0, weaponColor, 65536);
			}

			MapRenderer.drawSprite(toDisplayIndex(unitTypeIdx), spriteFrame, screenX,
				screenY, 0, 0, weaponColor, 65536);
		}

		// While cooldown 13 runs, an indicator cycles 4 frames at double scale near the bottom
		// centre.
		if (Game.cooldowns[13] > 0)
		{
			MapRenderer.drawSprite(234, App.frameCounter / 256 & 3,
				Archive.screenWidth / 2 - 64, Archive.screenHeight - 32, 0, 3, 0, 131072);
		}

		Animation.frameElapsed = App.elapsedMillis() - Animation.frameElapsed;
	}

	/**
	 * Starts a 200 ms slide toward the given position. Asking for the direction already targeted
	 * or already settled does nothing, so a slide in progress cannot be sent back toward where it
	 * settled last.
	 */
	public static final void setFacing(final boolean facingRight)
	{
		if (facingRight == Animation.facingRight || facingRight == Animation.lastFacingRight)
		{
			return;
		}

		Animation.animating = true;
		Animation.facingRight = facingRight;
		Animation.animStart = App.elapsedTime;
		Animation.animDuration = 200;
	}

	/**
	 * Advances the attack by one tick and returns 1 while it goes on and 0 when it has ended. The
	 * player path returns 0 only from ANIMATING; the unit path also returns 0 while Player.state
	 * is 13 or 25.
	 */
	public static final int updateTurn()
	{
		if (Animation.selectedUnit == null)
		{
			int shotsLeft = 0;
			boolean usesAmmo = false;

			// The timer only fires after every missile has landed and no blocking world action
			// remains.
			if (Animation.nextTurnTime != 0 && App.elapsedTime > Animation.nextTurnTime &&
				Animation.missileCount == 0 && GameWorld.blockingActions == 0)
			{
				Animation.turnState = Animation.nextTurnState;
				Animation.nextTurnTime = 0;
				Animation.nextTurnState = Animation.PHASE_FINISH;
			}

			if (Animation.turnState == Animation.PHASE_INIT)
			{
				Animation.revealed = false;
				Animation.accumulatedDamage = 0;
				Animation.bonusDamage = 0;
				Animation.hitMode = 0;
				Animation.cancelled = false;
				Animation.finished = false;
				Animation.statusFlags = 0;
				Animation.damage = 0;
				Animation.hitFlag = false;
				// Game.counters[6] counts player shots; counters[7] counts those that hit nothing.
				Game.counters[6]++;

				if (Animation.phaseCounter == 1)
				{
					Animation.phaseCounter = 2;
				}

				// 0x77FF covers weapons 0-10 and 12-14; weapon 11 and those from 15 up get status
				// bit 0x40.
				if ((1 << Animation.weaponType & 0x000077FF) == 0)
				{
					Animation.statusFlags |= 0x40;
				}

				// A nonzero ammo index means the weapon spends ammo; shotsLeft is stock / cost and
				// stays 0 when the cost is 0.
				if (Animation.levelData[Animation.weaponDataOffset + 4] != 0)
				{
					usesAmmo = true;

					if (Animation.levelData[Animation.weaponDataOffset + 5] != 0)
					{
						shotsLeft = Game.ammo[Animation.levelData[Animation.weaponDataOffset + 4]] /
							Animation.levelData[Animation.weaponDataOffset + 5];
					}
				}

				if (usesAmmo && Animation.targetKind != 2 && Animation.weaponType != 14 &&
					!Game.isModePhase(Animation.weaponType))
				{
					// Warns when few shots remain: 2 left shows text 61, 3 or 4 show text 62 with
					// the count after this shot, e.g. 4 gives 3.
					if (shotsLeft == 2)
					{
						HudOverlay.showText((short)61);
					}
					else if (shotsLeft < 5 && shotsLeft > 1)
					{
						TextBuffer.resetArgs();
						TextBuffer.addIntArg(shotsLeft - 1);
						HudOverlay.showText((short)62);
					}
				}

				// Kind-2 targets take the resolveAttack path; weapons other than 1 add status bit
				// 0x20 first.
				if (Animation.targetKind == 2)
				{
					if ((1 << Animation.weaponType & 2) == 0)
					{
						Animation.statusFlags |= 0x20;
					}

					ResourcePool.resolveAttack(Game.supply, Animation.targetUnit, false,
						Animation.targetRange, Animation.targetType);

					// Of the tested bits, 2 cancels with hitMode 2, 1 or 4 give hitMode 1, and
					// 0x1000 alone leaves hitMode 0; each case marks the attack finished and takes
					// splashDamage as the shot's damage.
					if ((Animation.statusFlags & 0x00001007) != 0)
					{
						Animation.targetUnit.flags |= 0x04000000;

						if ((Animation.statusFlags & 2) != 0)
						{
							Animation.cancelled = true;
							Animation.hitMode = 2;
						}
						else if ((Animation.statusFlags & 1) != 0 ||
							(Animation.statusFlags & 4) != 0)
						{
							Animation.hitMode = 1;
						}

						Animation.finished = true;

						// finished is always true here; counters[2] sums dealt damage and
						// counters[1] keeps the largest single hit.
						if ((Animation.damage = Animation.splashDamage) > 0 && Animation.finished)
						{
							Game.counters[2] += Animation.damage;

							if (Animation.damage > Game.counters[1])
							{
								Game.counters[1] = Animation.damage;
							}
						}
					}
				}
				else
				{
					final Hud to = Animation.targetUnit;
					final int attackerOffset = Game.supply.phase * 9;
					// The target's distance to the aim point must fall within tiers byte 2 to byte
					// 3 of the player's weapon; otherwise bit 0x400 makes launchMissile cut the
					// shot short and INIT show text 63.
					final int targetTier = tierOf(to.distanceTo(Player.aimX, Player.aimY));
					final byte maxTier = Animation.levelData[attackerOffset + 3];
					final int hit;

					if (targetTier >= Animation.levelData[attackerOffset + 2] && targetTier <= maxTier)
					{
						// Only targets with flag 0x00020000 can be hit, and a category-10 target
						// also needs the weapon's bit in its variant's ability mask.
						if ((to.flags & 0x00020000) != 0)
						{
							hit = to.def.category == 10 ? (Animation.unitAbilityMasks[to.def.variant]
								& 1 << Game.supply.phase) != 0 ? 1 : 0 : 1;
						}
						else
						{
							hit = 0;
						}
					}
					else
					{
						Animation.statusFlags |= 0x400;
						hit = 0;
					}

					Animation.hitMode = hit;
					// The roll adds App.nextShort() % (max - min) to the minimum, e.g. min 4, max
					// 10 adds nextShort() % 6; save version 4 then takes off a quarter, so 8
					// becomes 6.
					int minDamage = Animation.levelData[Animation.weaponDataOffset];
					final byte maxDamage = Animation.levelData[Animation.weaponDataOffset + 1];

					if (minDamage != maxDamage)
					{
						minDamage += App.nextShort() % (maxDamage - minDamage);
					}

					if (GameWorld.saveVersion == 4)
					{
						minDamage -= minDamage >> 2;
					}

					Animation.damage = minDamage;
				}

				int soundId = -1;

				switch (Animation.weaponType)
				{
				case 0:
				case 3:
				case 5:
				case 9:
					soundId = 15;
					break;

				case 1:
					soundId = 16;
					break;

				case 2:
					soundId = 17;
					break;

				case 7:
					soundId = 18;
					break;

				case 8:
					soundId = 19;
					break;

				case 10:
					soundId = 20;
					break;

				case 12:
					soundId = 22;
					break;

				case 13:
					soundId = 23;
					break;

				default:
					break;
				}

				if (soundId != -1)
				{
					Sound.playSound(soundId);
				}

				Animation.accumulatedDamage += Animation.damage;
				Animation.bonusDamage += Animation.rewardGold;
				// Byte 8 holds the cooldown in tens of ms: 30 gives 300 ms, or 150 ms while
				// Game.cooldowns[2] runs.
				Animation.cooldown = Animation.levelData[Animation.weaponDataOffset + 8];

				if (Game.cooldowns[2] > 0)
				{
					Animation.cooldown *= 5;
				}
				else
				{
					Animation.cooldown *= 10;
				}

				Animation.endTime = (Animation.startTime = App.elapsedTime) + Animation.cooldown;
				Animation.firedThisTurn = false;
				Animation.fireDeadline = Animation.startTime;

				// The shots left in the attack never exceed what the stock can still pay for.
				if (usesAmmo && shotsLeft < Animation.ammo)
				{
					Animation.ammo = shotsLeft;
				}

				launchMissile();

				// 0x2406 covers weapons 1, 2, 10 and 13, which fire without a screen shake; the
				// shake centre sits 2 steps, or 6 for weapon 11, behind the player's direction.
				if ((1 << Animation.weaponType & 0x00002406) == 0)
				{
					int steps = 2;

					if (Animation.weaponType == 11)
					{
						steps = 6;
					}

					MapRenderer.startShake(Animation.cooldown, Player.posX - steps * (Player.dirX >> 6),
						Player.posY - steps * (Player.dirY >> 6), Player.posZ);
				}

				// With no damage, kind-2 misses explain why through texts 58, 63 or 67; kind-2
				// hits add to totalDamage; other targets with a hit set hitFlag so ANIMATING kills
				// them.
				if (Animation.accumulatedDamage == 0)
				{
					if (Animation.targetKind == 2)
					{
						if ((Animation.statusFlags & 0x100) != 0)
						{
							HudOverlay.showTextFlags((short)58, 1);
						}
						else if ((Animation.statusFlags & 0x400) != 0)
						{
							HudOverlay.showText((short)63);
						}
						else if ((Animation.statusFlags & 1) == 0)
						{
							HudOverlay.showText((short)67);
						}
					}
				}
				else if (Animation.targetKind == 2)
				{
					Animation.totalDamage += Animation.accumulatedDamage;
				}
				else if (Animation.hitMode != 0)
				{
					Animation.hitFlag = true;
				}

				Animation.turnState = Animation.PHASE_FINISH;
				HudOverlay.pendingFlags |= 4;

				// The debug menu's infinite ammo pays nothing.
				final byte cost = Game.infiniteAmmo ? 0 : Animation.levelData[Animation.weaponDataOffset + 5];
				final byte ammoType = Animation.levelData[Animation.weaponDataOffset + 4];
				Game.ammo[ammoType] -= cost;
				// The stock is clamped at zero after paying the cost. The cast is needed because
				// ammo holds shorts.
				Game.ammo[ammoType] = (short)Math.max(Game.ammo[ammoType],
					0);

				// The next shot or wrap-up is due when the cooldown ends; updateMissiles runs at
				// once so a shot without a missile sprite is resolved on this tick.
				Animation.nextTurnState = Animation.PHASE_ANIMATING;
				Animation.nextTurnTime = Animation.endTime;
				updateMissiles();
				Player.refresh();

				if (Animation.accumulatedDamage == 0 || Animation.hitMode == 0)
				{
					Game.counters[7]++;
				}
			}
			else if (Animation.turnState == Animation.PHASE_ANIMATING)
			{
				Player.refresh();

				if (Animation.targetKind == 2)
				{
					// Clears the flag INIT set on a kind-2 target that was hit.
					Animation.targetUnit.flags &= 0xFBFFFFFF;
				}

				if (Animation.targetKind == 9 && Animation.targetType == 17)
				{
					final int targetOffset = Animation.targetUnit.index();
					GameWorld.useObjectAt(MapRenderer.objectData[targetOffset] >> 6,
						MapRenderer.objectData[MapRenderer.yOffset + targetOffset] >> 6,
						0x00000FF4 | Player.impactFlags(Animation.weaponType), true);
				}

				// Mode 5 kills, in each of the 8 cells around the selected one whose line from the
				// centre is clear, every unit with stat 0 at or below zero, except category 9.
				if (Animation.attackMode == 5)
				{
					final int cellX = Animation.cursorTileX >> 6;
					final int cellY = Animation.cursorTileY >> 6;
					final int srcX = (cellX << 6) + 32;
					final int srcY = (cellY << 6) + 32;
					final int srcZ = MapRenderer.sampleHeight(cellX << 6, cellY << 6) + 32;

					for (int adjY = cellY - 1; adjY <= cellY + 1; ++adjY)
					{
						for (int adjX = cellX - 1; adjX <= cellX + 1; ++adjX)
						{
							if (adjX == cellX && adjY == cellY)
							{
								continue;
							}

							GameWorld.sweepCollide(srcX, srcY, srcZ,
								(adjX << 6) + 32,
								(adjY << 6) + 32,
								MapRenderer.sampleHeight(adjX << 6, adjY << 6) + 32,
								null, 0x00001021, 1, false);

							if (GameWorld.nearestHit != null)
							{
								continue;
							}

							Hud target = GameWorld.entityAt(adjX << 6, adjY << 6, 30381);
							Hud next = null;

							while (target != null)
							{
								next = target.nextInBucket;

								if (target.input != null && target.input.stats.get(0) <=
									0 && target.def.category != 9)
								{
									target.kill(true, Game.playerEntity());
								}

								target = next;
							}
						}
					}
				}

				// Without a kill, one shot is used up and INIT runs again while shots remain and
				// the target kind is none of 0, 5, 8, 10 and 12 (mask 0x1121); a kind-2 target at
				// or below zero, or a set hitFlag, gets killed instead.
				if (!Animation.hitFlag && (Animation.targetKind != 2 ||
					Animation.targetInfo.stats.get(0) > 0))
				{
					if (--Animation.ammo > 0 && (1 << Animation.targetKind & 0x00001121) ==
						0 && Animation.targetKind != 10)
					{
						Animation.turnState = Animation.PHASE_INIT;
						Animation.cooldown = 0;
						Animation.endTime = 0;
						Animation.nextTurnTime = 0;
						return 1;
					}
				}
				else
				{
					Animation.targetUnit.kill(true, Game.playerEntity());
					Animation.hitFlag = true;
				}

				final int targetOffset;

				// Clears the shade bits on a target that survived an attack that began with a
				// delay.
				if (Animation.phaseCounter > 0 && !Animation.hitFlag && (targetOffset =
					Animation.targetUnit.index()) != -1 && Animation.targetUnit.input != null)
				{
					MapRenderer.objectFlags[targetOffset] = MapRenderer.objectFlags[targetOffset] &
						0xFFFF00FF;
				}

				Animation.phaseCounter = 0;

				// The kind-2 summary adds text 69 for a cancelled attack before the total damage
				// in text 70.
				if (Animation.targetKind == 2 && Animation.totalDamage !=
					0 && (Animation.targetUnit.flags & 0x00020000) != 0)
				{
					final TextBuffer buffer = HudOverlay.obtainBuffer();

					TextBuffer.resetArgs();

					if (Animation.cancelled)
					{
						TextBuffer.formatString((short)0, (short)69, buffer);
					}

					TextBuffer.addIntArg(Animation.totalDamage);
					TextBuffer.formatString((short)0, (short)70, buffer);
					HudOverlay.commitBuffer();
				}

				// Weapon 14 clears unlock bit 0x4000 and returns to the weapon used before it.
				if (Animation.weaponType == 14)
				{
					Game.unlockFlags &= ~0x4000;
					Game.setPhase(Game.lastSource);
				}

				return 0;
			}
			else if (Animation.turnState == Animation.PHASE_FINISH)
			{
				Player.busy = true;

				if (Animation.missileCount != 0)
				{
					updateMissiles();
				}
			}

			return 1;
		}

		// A unit's shade group (high nibble 0x40 or 0x50) with step 0 marks a shot still waiting
		// for its launch: once actionTime passes, the missile goes out, the step becomes 1 and the
		// turn timer is pushed back by the cooldown.
		final int selectedOffset = Animation.selectedUnit.index();
		final int selectedFlags = MapRenderer.objectFlags[selectedOffset];
		final int shade = selectedFlags >> 8 & 0xFF;
		final int shadeGroup = shade & 0xF0;
		final int shadeStep = shade & 0x0F;

		if (shadeGroup != 0x40 && shadeGroup != 0x50 || shadeStep != 0)
		{
			if (Animation.nextTurnTime != 0 && App.elapsedTime > Animation.nextTurnTime &&
				Animation.missileCount == 0 && GameWorld.blockingActions == 0)
			{
				// When the timer passes with queued damage, half of it hits the attacker, which is
				// killed at or below zero or given a 250 ms pause before the turn moves on.
				if (Animation.queuedDamage > 0 && Animation.selectedUnit != null &&
					Animation.selectedUnit.input != null)
				{
					SpriteAnimator.spawnHitEffect(Animation.selectedUnit, false);
					Animation.selectedUnit.applyDamage(Animation.queuedDamage / 2);
					Animation.queuedDamage = 0;

					if (Animation.selectedUnit.input.stats.get(0) <= 0)
					{
						Animation.selectedUnit.kill(true, Game.playerEntity());
					}
					else
					{
						Animation.selectedUnit.input.actionTime = App.frameCounter + 250;
						Animation.nextTurnTime = App.elapsedTime + 250;
					}
				}
				else
				{
					Animation.turnState = Animation.nextTurnState;
					Animation.nextTurnTime = 0;
					Animation.nextTurnState = Animation.PHASE_FINISH;
				}
			}
		}
		else if (App.frameCounter >= Animation.selectedUnit.input.actionTime)
		{
			Animation.selectedUnit.input.actionTime = App.frameCounter +
				Animation.levelData[Animation.weaponDataOffset + 8] * 10;
			Animation.nextTurnTime = App.elapsedTime + Animation.levelData[Animation.weaponDataOffset + 8] * 10;
			MapRenderer.objectFlags[selectedOffset] = selectedFlags & 0xFFFF00FF |
				(shadeGroup | shadeStep + 1) << 8;
			launchMissile();
		}

		if (Animation.turnState == Animation.PHASE_INIT)
		{
			Animation.accumulatedDamage = 0;
			Animation.bonusDamage = 0;
			Animation.hitMode = 0;
			Animation.statusFlags = 0;
			Animation.cancelled = false;
			Animation.finished = false;
			Animation.hitFlag = false;
			Animation.queuedDamage = 0;

			// Subtype 11, and subtype 14 with a nonzero variant, use sound 15; other units use
			// sound 5.
			if (Animation.selectedUnit.def.subtype != 11 && (Animation.selectedUnit.def.subtype !=
				14 || Animation.selectedUnit.def.variant == 0))
			{
				Sound.playSound(5);
			}
			else
			{
				Sound.playSound(15);
			}

			// Only weapons with a positive maximum damage roll: against the player through
			// resolveAttack, against a unit with a fixed hit of 1.
			if (Animation.levelData[Animation.weaponDataOffset + 1] > 0)
			{
				if (Animation.targetUnit == null)
				{
					ResourcePool.resolveAttack(Animation.sourceInfo.stats,
						Game.playerEntity(), true, Game.distanceTo(Animation.selectedUnit), -1);

					if ((Animation.statusFlags & 0x00001007) != 0)
					{
						if ((Animation.statusFlags & 2) != 0)
						{
							Animation.cancelled = true;
							Animation.hitMode = 2;
						}
						else
						{
							Animation.hitMode = 1;
						}

						Animation.finished = true;
						Animation.damage = Animation.splashDamage;
					}
					else
					{
						Animation.damage = 0;
					}
				}
				else
				{
					Animation.hitMode = 1;
					Animation.damage = 1;
				}

				Animation.accumulatedDamage += Animation.damage;
				Animation.bonusDamage += Animation.rewardGold;
			}

			// Each unit shot uses one shot; unlike the player path there is no ammo stock to pay.
			--Animation.ammo;
			Animation.cooldown = Animation.levelData[Animation.weaponDataOffset + 8] * 10;
			Animation.endTime = (Animation.startTime = App.elapsedTime) + Animation.cooldown;

			// Applying the shade with step 0 is what makes the next tick wait for actionTime and
			// then launch.
			if (Animation.weaponType != 18)
			{
				MapRenderer.objectFlags[selectedOffset] = MapRenderer.objectFlags[selectedOffset] &
					0xFFFF00FF | Animation.shadeLevel << 8;
				Animation.selectedUnit.input.actionTime = App.frameCounter + Animation.cooldown;
			}

			if (Animation.targetUnit != null)
			{
				Animation.hitFlag = true;
			}

			// Weapon 18 moves back over 500 ms to the centre of its home cell, taken from
			// bucketIndex on a 32-cell-wide grid, and fires at once.
			if (Animation.weaponType == 18)
			{
				final short[] tileData = MapRenderer.objectData;
				final Action action;

				(action = GameWorld.acquireAction(null, selectedOffset, true)).startTime = App.elapsedTime;
				action.duration = 500;
				action.flags |= 0x00000010;
				action.startScale = action.targetScale = MapRenderer.objectData[MapRenderer.scaleOffset + selectedOffset];
				action.startX = tileData[selectedOffset];
				action.startY = tileData[MapRenderer.yOffset + selectedOffset];
				action.startZ = tileData[MapRenderer.zOffset + selectedOffset];
				action.targetX = (Animation.selectedUnit.bucketIndex % 32 << 6) + 32;
				action.targetY = (Animation.selectedUnit.bucketIndex / 32 << 6) + 32;
				action.targetZ = MapRenderer.sampleHeight(action.targetX, action.targetY) + 32;
				action.init();
				MapRenderer.objectFlags[selectedOffset] = MapRenderer.objectFlags[selectedOffset] &
					0xFFFF00FF;
				Animation.selectedUnit.input.actionTime = App.frameCounter + action.duration;
				launchMissile();
			}

			// A finished hit from weapon 23 or a subtype-2 unit starts cooldown 13 and recomputes
			// stats.
			if (Animation.finished && (Animation.weaponType == 23 ||
				Animation.selectedUnit.def.subtype == 2))
			{
				Game.tryCooldown(13, 5, 3);
				Game.recomputeStats();
			}

			Animation.turnState = Animation.PHASE_FINISH;

			// After the last shot the timer leads to ANIMATING, else to another INIT.
			if (Animation.ammo <= 0)
			{
				Animation.nextTurnState = Animation.PHASE_ANIMATING;
			}
			else
			{
				Animation.nextTurnState = Animation.PHASE_INIT;
			}

			Animation.nextTurnTime = Animation.endTime;

			// Flips bit 0x00020000 of the unit's object flags when a model 23-25 unit spends its
			// last weapon-16 shot.
			if (MapRenderer.isType23To25(Animation.selectedUnit.def.modelId) && Animation.weaponType ==
				16 && Animation.ammo == 0)
			{
				MapRenderer.objectFlags[selectedOffset] ^= 0x00020000;
			}

			updateMissiles();

			if ((Animation.statusFlags & 0x80) != 0)
			{
				HudOverlay.showText((short)66);
			}

			Player.refresh();
		}
		else if (Animation.turnState == Animation.PHASE_ANIMATING)
		{
			// Wrap-up for a unit attack: clears category-2 shading, kills the target if hitFlag is
			// set, reports totalDamage with text 130 or 111, resets the hint and returns 0.
			if (Animation.selectedUnit.def.category == 2)
			{
				MapRenderer.objectFlags[selectedOffset] = MapRenderer.objectFlags[selectedOffset] &
					0xFFFF00FF;
			}

			if (Animation.hitFlag)
			{
				Animation.targetUnit.kill(false, null);
			}

			TextBuffer.resetArgs();

			if (Animation.totalDamage > 0 && Game.stats[0] > 0 && !Animation.selectedUnit.isProtected())
			{
				TextBuffer.addIntArg(Animation.totalDamage);
				HudOverlay.showTextWithKind((short)0, (short)130);
			}
			else if (Animation.totalDamage > 0)
			{
				TextBuffer.formatIntoArg((short)1, (short)(Animation.selectedUnit.def.nameId &
					0x000003ff));
				TextBuffer.addIntArg(Animation.totalDamage);
				HudOverlay.showTextWithKind((short)0, (short)111);
			}

			Player.pendingAction = 0;
			HudOverlay.hintState = 0;
			HudOverlay.hintEndTime = 0;
			Animation.sourceInfo.stateFlags |= 0x400;
			GameWorld.flushEffectsOf(64);
			Player.refresh();
			return 0;
		}
		else if (Animation.turnState == Animation.PHASE_FINISH)
		{
			// Missiles still flying or an impact not yet resolved are handled while waiting.
			Player.busy = true;

			if (Animation.missileCount != 0 || Animation.impactPending)
			{
				updateMissiles();
			}
		}

		// The unit path keeps going unless the player has entered state 13 or 25.
		if (Player.state != 13 && Player.state != 25)
		{
			return 1;
		}

		return 0;
	}

	/**
	 * Applies a landed hit to the target, after running any pending script and asking for a
	 * redraw. A miss only matters for weapon 11, which still explodes at a quarter power; kind-2
	 * targets take damage or, when it is negative, gain stat 0; kind 10 takes damage; kind 9 is
	 * marked, shown and unlinked.
	 */
	private static final void finishAttack()
	{
		if (Animation.pendingEffect != null)
		{
			Animation.pendingEffect.execute();
			Animation.pendingEffect = null;
		}

		MapRenderer.redrawNeeded = true;

		// Weapon 1 missing leaves the map without a redraw; otherwise a category-2 target with
		// input and without flag 0x00040000 is activated.
		if ((1 << Animation.weaponType & 0x00000002) != 0 && Animation.hitMode == 0)
		{
			MapRenderer.redrawNeeded = false;
		}
		else if (Animation.targetUnit.input != null && Animation.targetUnit.def.category ==
			2 && (Animation.targetUnit.flags & 0x00040000) == 0)
		{
			GameWorld.activateEntity(Animation.targetUnit, true, false);
		}

		if (Animation.hitMode == 0)
		{
			if (Animation.targetKind != 2 && Animation.weaponType == 11)
			{
				explode(Animation.cursorTileX >> 6, Animation.cursorTileY >> 6, 1,
					Animation.damage + Animation.rewardGold >> 2, Game.playerEntity(), null);
			}

			return;
		}

		if (Animation.targetKind == 2)
		{
			if (Animation.accumulatedDamage > 0)
			{
				final Input info;
				int statusBits = (info = Animation.targetUnit.input).statusBits;

				// While cooldown 12 runs, status bit 1 and cooldown 30 minus one, shifted up by 5,
				// are added before the damage lands.
				if (Game.cooldowns[12] > 0)
				{
					statusBits |= Game.cooldowns[30] - 1 << 5 | 1;
				}

				info.statusBits = statusBits;
				Animation.targetUnit.applyDamage(Animation.accumulatedDamage);

				if (Animation.weaponType != 14)
				{
					SpriteAnimator.spawnHitEffect(Animation.targetUnit, false);
				}

				// Weapons 12 and 11 also explode around the cursor with half or a quarter of
				// splashDamage, sparing the target itself.
				if (Animation.weaponType == 11 || Animation.weaponType == 12)
				{
					final int shift = Animation.weaponType == 12 ? 1 : 2;
					explode(Animation.cursorTileX >> 6, Animation.cursorTileY >> 6, 1,
						Animation.splashDamage >> shift, Game.playerEntity(),
						Animation.targetUnit);
				}

				return;
			}

			if (Animation.accumulatedDamage < 0)
			{
				// Negative damage raises stat 0 but never above stat 1: with stat 0 at 8, stat 1
				// at 10 and damage -5, the damage becomes -2 and stat 0 ends at 10.
				if (Animation.targetInfo.stats.get(0) - Animation.accumulatedDamage >
					Animation.targetInfo.stats.get(1))
				{
					Animation.accumulatedDamage = -(Animation.targetInfo.stats.get(1) -
						Animation.targetInfo.stats.get(0));
				}

				Animation.targetInfo.stats.set(0, Animation.targetInfo.stats.get(0) - Animation.accumulatedDamage);
				return;
			}
		}
		else if (Animation.targetKind == 10)
		{
			if (Animation.accumulatedDamage > 0)
			{
				Animation.targetUnit.applyDamage(Animation.accumulatedDamage);
				return;
			}
		}
		else if (Animation.targetKind == 9)
		{
			final int offset = Animation.targetUnit.index();
			MapRenderer.objectFlags[offset] |= 0x00010000;
			Animation.revealed = true;
			SpriteAnimator.spawnHitEffect(Animation.targetUnit, Animation.revealed);
			GameWorld.unlinkEntity(Animation.targetUnit);
		}
	}

	/**
	 * Picks the weapon index for an effect's subtype, variant and level, e.g. subtype 2, variant
	 * 1, level 1 reads entry 1 + 18 + 3 = 22.
	 */
	public static final int weaponOf(final Effect effect, final int level)
	{
		return Animation.weaponTable[level + effect.subtype * 9 + effect.variant * 3];
	}

	/**
	 * Damages everything in the 3x3 cells around a cell whose line from the centre is clear, then
	 * runs the scripts of blocked neighbouring tiles. baseDamage is passed to pushFrom as the push
	 * amount for the eight outer cells; power is the damage before reductions.
	 */
	public static final void explode(final int cellX, final int cellY, final int baseDamage,
			final int power, final Hud sourceUnit, final Hud skipUnit)
	{
		final int cx = (cellX << 6) + 32;
		final int cy = (cellY << 6) + 32;
		final int cz = MapRenderer.sampleHeight(cellX << 6, cellY << 6) + 32;

		for (int ny = cellY - 1; ny <= cellY + 1; ++ny)
		{
			for (int nx = cellX - 1; nx <= cellX + 1; ++nx)
			{
				GameWorld.sweepCollide(cx, cy, cz, (nx << 6) + 32, (ny << 6) + 32,
					MapRenderer.sampleHeight(nx << 6, ny << 6) + 32, null, 0x00001021, 1, true);

				// A cell is skipped when the sweep from the centre finds something in the way.
				if (GameWorld.nearestHit != null)
				{
					continue;
				}

				// The centre cell is hit without a knockback radius.
				final int localRadius = nx == cellX && ny == cellY ? 0 : baseDamage;
				int remaining = power;
				// statusFlags is overwritten with 16 for each cell reached.
				Animation.statusFlags = 16;
				MapRenderer.redrawNeeded = true;
				final Hud player = Game.playerEntity();
				Hud next = null;

				// next is read before any kill so the bucket list can still be walked when a unit
				// leaves it.
				for (Hud target = GameWorld.entityAt(nx << 6, ny << 6, 30383);
					target != null; target = next)
				{
					next = target.nextInBucket;

					if (target != skipUnit && (target.flags & 0x00020000) != 0)
					{
						if (target == player)
						{
							// The player takes half the power less gold and armour, e.g. power 100
							// gives half 50, gold min(5, supply 2), then supply 3 = 20 percent
							// leaves 45 - 9 = 36. Mode 5 spares the player.
							if (Animation.attackMode != 5)
							{
								final int half = remaining >> 1;
								final int gold = Math.min(half * 10 / 100, Game.supply.get(2));
								final int afterGold = half - gold;
								remaining = afterGold - afterGold * Game.supply.get(3) / 100;
								Game.setTarget(null, false);
								player.pushFrom(cx, cy, localRadius);

								if (remaining > 0)
								{
									Animation.rewardGold = gold;
									Game.takeDamage(remaining, null, true);
									Game.addTime(-Animation.rewardGold);
									Game.tryCooldown(13, 5, 3);
									Game.recomputeStats();
								}
							}
						}
						else
						{
							if (target.def.category == 9)
							{
								// A category-9 object ends the walk of this cell's list.
								break;
							}

							if (target.input != null)
							{
								target.flags |= 0x00200000;

								if ((target.flags & 0x00040000) == 0)
								{
									GameWorld.activateEntity(target, true, false);
								}

								// Unit damage scales by getTileValue / 256 and then drops by
								// modifier 3 / 256, e.g. tile value 256 and remaining 40 give 40,
								// and modifier 64 leaves 30.
								final int rawDamage = getTileValue(Animation.weaponType,
									target.def.subtype, target.def.variant) * remaining >> 8;
								final int finalDamage;

								if ((finalDamage = rawDamage - (target.input.stats.getModifier(3) *
									rawDamage >> 8)) > 0)
								{
									// In mode 5 each damaged unit gets an explosion effect, and
									// the turn waits for it, but is not killed here.
									if (Animation.attackMode == 5)
									{
										final int targetOffset = target.index();
										final short targetX = MapRenderer.objectData[targetOffset];
										final short targetY = MapRenderer.objectData[MapRenderer.yOffset + targetOffset];
										final short targetZ = MapRenderer.objectData[MapRenderer.zOffset + targetOffset];
										final Scene blast = GameWorld.spawnEffect(244, targetX, targetY, targetZ + (targetZ >> 1));

										blast.flags |= 0x00000800;

										Animation.nextTurnTime = App.elapsedTime + blast.duration;
										MapRenderer.objectData[MapRenderer.frameOffset + blast.slot] = 4;
										MapRenderer.objectData[MapRenderer.scaleOffset + blast.slot] = 32;
									}

									final boolean killed = target.applyDamage(finalDamage);

									// A unit that survives and lacks input flag 0x1000 is pushed
									// away from the centre.
									if ((target.input.flagBits & 0x1000) == 0 && !killed)
									{
										target.pushFrom(cx, cy, localRadius);
									}

									TextBuffer.resetArgs();
									TextBuffer.appendStringId((short) target.label);
									TextBuffer.addIntArg(finalDamage);

									if (target.input.stats.get(0) <= 0)
									{
										HudOverlay.showText((short)73);

										if (Animation.attackMode != 5)
										{
											target.kill(true, sourceUnit);
										}
									}
									else
									{
										HudOverlay.showText((short)74);
									}
								}
							}
							else if (target.def.category != 8)
							{
								target.applyDamage(remaining);
								target.kill(true, sourceUnit);
							}
						}
					}
				}
			}
		}

		// The flags include the direction from each neighbour back toward the centre, so each
		// blocked tile's script learns which way the blast came.
		for (int ny = cellY - 1; ny <= cellY + 1; ++ny)
		{
			for (int nx = cellX - 1; nx <= cellX + 1; ++nx)
			{
				final int flags = 0x00004004 | GameWorld.directionBit(cellX - nx, cellY - ny);

				if (GameWorld.isBlocked(nx, ny, flags))
				{
					final ScriptThread thread;
					(thread = GameWorld.allocThread()).useObject(nx, ny, flags);
					thread.execute();
				}
			}
		}
	}

	/**
	 * Builds the weapon's info text: minimum damage (76), then a tier range (77) or a single tier
	 * when the maximum is 1 (78), then the ammo item's name (75) if an ammo item of that index
	 * exists.
	 */
	public static final TextBuffer buildUnitInfo(final int unit)
	{
		final int weaponDataOffset = unit * 9;
		final TextBuffer buffer = TextBuffer.acquire();

		TextBuffer.resetArgs();
		TextBuffer.addIntArg(Animation.levelData[weaponDataOffset]);
		TextBuffer.formatString((short)0, (short)76, buffer);
		TextBuffer.resetArgs();

		if (Animation.levelData[weaponDataOffset + 3] != 1)
		{
			TextBuffer.addIntArg(Animation.levelData[weaponDataOffset + 2]);
			TextBuffer.addIntArg(Animation.levelData[weaponDataOffset + 3]);
			TextBuffer.formatString((short)0, (short)77, buffer);
		}
		else
		{
			TextBuffer.addIntArg(Animation.levelData[weaponDataOffset + 3]);
			TextBuffer.formatString((short)0, (short)78, buffer);
		}

		final Effect ammoEffect;

		if ((ammoEffect = Effect.findByKind(6, 2, Animation.levelData[weaponDataOffset + 4])) != null)
		{
			TextBuffer.formatString((short)0, (short)75, buffer);
			TextBuffer.formatString((short)1, ammoEffect.nameId, buffer);
		}

		return buffer;
	}

	/**
	 * Returns the first tier whose bound exceeds the value, e.g. 10000 gives 1 since 4096 <= 10000
	 * < 16384; values past entry 14 all give the last tier, 15.
	 */
	public static final int tierOf(final int value)
	{
		for (int i = 0; i < Animation.rangeSquared.length - 1; ++i)
		{
			if (value < Animation.rangeSquared[i])
			{
				return i;
			}
		}

		return Animation.rangeSquared.length - 1;
	}

	/**
	 * Jumps straight to the wrap-up with no shots left, so the next updateTurn ends the attack
	 * instead of repeating it.
	 */
	public static final void setPhaseAction()
	{
		Animation.turnState = Animation.PHASE_ANIMATING;
		Animation.ammo = 0;
	}

	/**
	 * Advances in-flight missiles and turns landings into impacts. Missiles with flag 0x2 only get
	 * their per-frame effects; any other missile is released, removed from the pool, replaced by
	 * an impact sprite chosen by attackMode and marks impactPending. A pending impact is then
	 * resolved once: through finishAttack when there is a target, otherwise as damage to the
	 * player.
	 */
	private static void updateMissiles()
	{
		if (Animation.missileCount > 0)
		{
			int fxIndex = 0;

			for (int idx = 0; idx < Animation.missileCount; ++idx)
			{
				final Scene missile;

				if (((missile = Animation.missiles[idx]).flags & 0x00000002) != 0)
				{
					if (Animation.missileKind == 248)
					{
						// Kind-248 missiles toggle bit 0x00020000 of their flags every frame they
						// are in flight.
						MapRenderer.objectFlags[missile.slot] ^= 0x00020000;
					}
					else if (Animation.missileKind == 171)
					{
						final int selectedOffset = Animation.selectedUnit.index();
						final short shooterX = MapRenderer.objectData[selectedOffset];
						final short shooterY = MapRenderer.objectData[MapRenderer.yOffset + selectedOffset];
						final int aimX = Player.posX;
						final int aimY = Player.posY;
						int stepX = 0;
						int stepY = 0;

						// Kind-171 flames step one cell at a time along the main axis from the
						// shooter toward the player; the sign is -1 for a negative distance and +1
						// otherwise, and a flame is placed at each next cell centre once the
						// missile is within 4 units of it.
						if (Math.abs(aimY - shooterY) > Math.abs(aimX - shooterX))
						{
							stepY = (aimY - shooterY >> 31 << 1) + 1;
						}
						else
						{
							stepX = (aimX - shooterX >> 31 << 1) + 1;
						}

						final int sweepX = shooterX + (Animation.sweepIndex * stepX << 6) + (stepX << 5);
						final int sweepY = shooterY + (Animation.sweepIndex * stepY << 6) + (stepY << 5);

						if (Math.abs(MapRenderer.objectData[0 + missile.slot] - sweepX) <= 4 &&
							Math.abs(MapRenderer.objectData[MapRenderer.yOffset + missile.slot] - sweepY) <= 4)
						{
							final int height = MapRenderer.sampleHeight(sweepX, sweepY);
							SpriteAnimator.spawnEffect(1, -8298435, sweepX, sweepY, height);
							final Scene flame = GameWorld.spawnEffect(170, sweepX, sweepY, height + 32);
							MapRenderer.objectData[MapRenderer.scaleOffset + flame.slot] = 48;
							// Each flame lives on for as long as the missile still has to fly.
							flame.duration += missile.duration - (App.elapsedTime - missile.startTime);
							++Animation.sweepIndex;
						}

						Player.dirtyFlags |= 0x20;
					}
				}
				else
				{
					int hitX = missile.coords[3];
					int hitY = missile.coords[4];
					int hitZ = missile.coords[5];
					int j;

					switch (Animation.attackMode)
					{
					case 2:
					{
						Animation.missileKind = 235;
						fxIndex = 4;
						Input info;

						// Mode 2 puts a hit target's input into state 4, substate 3, unless its
						// subtype is in mask 0x1F801.
						if (Animation.targetUnit != null && (Animation.statusFlags & 0x00001007) != 0 &&
							((info = Animation.targetUnit.input) != null &&
							(1 << Animation.targetUnit.def.subtype & 0x0001F801) == 0))
						{
							info.reset();
							info.state = 4;
							info.substate = 3;
						}

						break;
					}

					case 3:
						Animation.missileKind = 243;
						fxIndex = 4;
						break;

					case 4:
						Animation.missileKind = 242;
						fxIndex = 4;
						Player.playEffect(500, 4, 500);
						Sound.playSound(1);
						break;

					case 5:
						Animation.missileKind = 244;
						fxIndex = 4;
						break;

					case 7:
						Sound.playSound(1);

						// Mode 7 against the player on a hit with stats[9] above zero shows sprite
						// 208 half a direction step further on.
						if (Animation.targetUnit == null && Animation.hitMode != 0 &&
							Game.stats[9] > 0)
						{
							Animation.missileKind = 208;
							hitX += Player.dirX >> 1;
							hitY += Player.dirY >> 1;
							fxIndex = 3;
							break;
						}

						Animation.missileKind = 242;
						fxIndex = 4;
						break;

					case 9:
						fxIndex = 0;
						Animation.missileKind = 170;
						SpriteAnimator.spawnEffect(1, -8298435, hitX, hitY, hitZ + 16);
						hitZ += 48;
						break;

					case 10:
						Animation.missileKind = 252;
						fxIndex = 4;
						break;

					// Mode 12 removes the missile without an impact sprite; the first leg of a
					// deferred fire resolves the hit and sends the return sweep, and the loop ends
					// here.
					case 12:
						GameWorld.releaseEffect(missile);
						j = idx + 1;

						while (j < Animation.missileCount)
						{
							Animation.missiles[j - 1] = Animation.missiles[j];
							++j;
						}

						--Animation.missileCount;

						if (Animation.deferredFire)
						{
							Animation.deferredFire = false;
							Animation.impactPending = true;
							finishAttack();
							launchSweep();
						}

						return;

					case 13:
						Animation.missileKind = 0;
						SpriteAnimator.spawnAt(1, -1, missile.slot);
						Sound.playSound(1);
						break;

					default:
						Animation.missileKind = 0;
						break;
					}

					GameWorld.releaseEffect(missile);

					// The impact sprite shows for player attacks and for unit hits on the player;
					// the turn waits for its duration, and it copies the attacker's bit
					// 0x00020000.
					if (Animation.missileKind != 0 && (Animation.selectedUnit ==
						null || Animation.targetUnit == null && Animation.hitMode != 0))
					{
						final Scene impact = GameWorld.spawnEffect(Animation.missileKind, hitX, hitY, hitZ);

						impact.flags |= 0x00000800;

						Animation.nextTurnTime = App.elapsedTime + impact.duration;
						MapRenderer.objectData[MapRenderer.frameOffset + impact.slot] = (short)fxIndex;
						MapRenderer.objectData[MapRenderer.scaleOffset + impact.slot] = 64;

						if (Animation.missileKind == 243)
						{
							MapRenderer.objectData[MapRenderer.scaleOffset + impact.slot] -= 16;
						}

						if (Animation.selectedUnit != null)
						{
							final int ownerIdx = (Animation.selectedUnit.flags &
								0x0000FFFF) - 1;

							if ((MapRenderer.objectFlags[ownerIdx] & 0x00020000) != 0)
							{
								MapRenderer.objectFlags[impact.slot] |= 0x00020000;
							}
						}
					}

					j = idx + 1;

					while (j < Animation.missileCount)
					{
						Animation.missiles[j - 1] = Animation.missiles[j];
						++j;
					}

					--Animation.missileCount;
					Animation.impactPending = true;
				}
			}
		}
		else if (Animation.finished && (Animation.accumulatedDamage > 0 ||
			Animation.bonusDamage > 0) && Animation.impactPending && (Animation.weaponType == 16 ||
				Animation.weaponType == 15 || Animation.weaponType == 18 || Animation.weaponType == 17))
		{
			if (Animation.weaponType == 16)
			{
				Animation.missileKind = 245;
			}
			else if (Animation.weaponType == 15)
			{
				Animation.missileKind = 246;
			}
			else
			{
				Animation.missileKind = 247;
			}

			final int[] cellPos;

			if (GameWorld.isFacing((cellPos = Animation.selectedUnit.position())[0] >> 6,
				cellPos[1] >> 6))
			{
				final Scene impact = GameWorld.spawnEffect(Animation.missileKind, Player.aimX,
					Player.aimY, Player.aimZ);

				impact.flags |= 0x00000800;
				MapRenderer.objectData[MapRenderer.frameOffset + impact.slot] = 5;

				final int ownerIdx = (Animation.selectedUnit.flags & 0x0000FFFF) - 1;

				if ((MapRenderer.objectFlags[ownerIdx] & 0x00020000) != 0 && Animation.missileKind ==
					245)
				{
					MapRenderer.objectFlags[impact.slot] |= 0x00020000;
				}
			}
		}

		if (Animation.impactPending)
		{
			if (Animation.targetUnit != null)
			{
				finishAttack();
				Animation.impactPending = false;
				return;
			}

			final int selectedOffset = Animation.selectedUnit.index();
			int cameraHeight = Player.cameraHeight;

			if (Player.zoomed)
			{
				cameraHeight += Player.zoomOffset;
			}

			HudOverlay.hintState = Game.relativeDirection(Player.posX, Player.posY,
				cameraHeight, MapRenderer.objectData[selectedOffset],
				MapRenderer.objectData[MapRenderer.yOffset + selectedOffset]);

			// The direction hint points at the attacker, for 150 frames while it has shots left
			// and 1000 after its last shot.
			if (Animation.ammo > 0)
			{
				HudOverlay.hintEndTime = App.frameCounter + 150;
			}
			else
			{
				HudOverlay.hintEndTime = App.frameCounter + 1000;
			}

			boolean deferDamage = false;

			// While stats[0] is above zero and the attacker is not protected, its damage is queued
			// instead of applied.
			if (Game.stats[0] > 0 && !Animation.selectedUnit.isProtected())
			{
				deferDamage = true;
			}

			if (Animation.finished && (Animation.accumulatedDamage > 0 ||
				Animation.bonusDamage > 0))
			{
				Game.setTarget(Animation.selectedUnit, true);

				if (Animation.selectedUnit != null)
				{
					final Hud player = GameWorld.entityPool[1];
					GameWorld.removeEntity(Animation.selectedUnit);

					if (Animation.attackMode == 7)
					{
						Game.tryCooldown(13, 5, 3);
						Game.recomputeStats();
					}

					Game.addTime(-Animation.bonusDamage);

					if (Animation.accumulatedDamage > 0)
					{
						if (!deferDamage)
						{
							// Outside save version 1, damage grows by half plus a per-shot share
							// of bonusPower (doubled in version 4), e.g. damage 10, bonus 6, 3
							// shots gives 10 + 5 + 2 = 17.
							if (GameWorld.saveVersion != 1)
							{
								int bonus = Player.bonusPower;

								if (GameWorld.saveVersion == 4)
								{
									bonus <<= 1;
								}

								final int perShot = bonus / Animation.levelData[Animation.weaponDataOffset + 7];
								Animation.accumulatedDamage += (Animation.accumulatedDamage >>
									1) + perShot;
							}

							final Effect unitEffect;

							// Category-2 subtype-15 attackers add comboLevel * 8 for variant 4, or
							// 8 while a combo is active.
							if ((unitEffect = Animation.selectedUnit.def).category == 2 &&
								unitEffect.subtype == 15)
							{
								if (unitEffect.variant == 4)
								{
									Animation.accumulatedDamage += GameWorld.comboLevel << 3;
								}
								else if (GameWorld.comboActive)
								{
									Animation.accumulatedDamage += 8;
								}
							}

							Animation.totalDamage += Animation.accumulatedDamage;
							Game.takeDamage(Animation.accumulatedDamage, Animation.selectedUnit, false);

							// If the hit left the player's supply at zero, the impact stops here
							// with the attacker still out of the grid.
							if (Game.supply.get(0) == 0)
							{
								Animation.impactPending = false;
								return;
							}

							if (Player.viewMode == 0)
							{
								final int[] pos = Animation.selectedUnit.position();
								int dx = Player.posX - pos[0];
								int dy = Player.posY - pos[1];

								if (dx != 0)
								{
									dx /= Math.abs(dx);
								}

								if (dy != 0)
								{
									dy /= Math.abs(dy);
								}

								MapRenderer.startShake(200, Player.posX + dx * 6, Player.posY + dy * 6,
									Player.posZ);
							}

							if (Game.supply.get(0) > 0 && Animation.selectedUnit.def.subtype == 5 &&
								Animation.weaponType == 18)
							{
								player.pushFrom(MapRenderer.objectData[selectedOffset],
									MapRenderer.objectData[MapRenderer.yOffset + selectedOffset], 1);
							}
						}
						else if (Animation.selectedUnit.input != null)
						{
							// Queued damage ends the attack: no shots remain and the unit path
							// applies half of it to the attacker when the timer passes.
							Animation.totalDamage = Animation.queuedDamage = Animation.accumulatedDamage;
							Animation.ammo = 0;
							Animation.nextTurnState = Animation.PHASE_ANIMATING;
						}
					}
					else
					{
						HudOverlay.hintState = 0;
						Animation.accumulatedDamage = 0;
					}

					if (Animation.accumulatedDamage <= 0)
					{
						HudOverlay.showText((short)71);
					}

					// The attacker was taken out of the grid before the damage and is filed back
					// under its home cell.
					GameWorld.insertEntity(Animation.selectedUnit, Animation.selectedUnit.bucketIndex % 32,
						Animation.selectedUnit.bucketIndex / 32);

					if (Game.simulating && Game.ammo[7] <= 0)
					{
						Game.markPaused();
					}
				}
			}
			else
			{
				// A miss on the player shows text 72 for status 0x100, otherwise text 68 with the
				// attacker's name unless status 0x80 is set.
				HudOverlay.hintState = 0;

				if ((Animation.statusFlags & 0x100) != 0)
				{
					TextBuffer.resetArgs();
					HudOverlay.showText((short)72);
				}
				else if ((Animation.statusFlags & 0x80) == 0)
				{
					TextBuffer.resetArgs();
					final TextBuffer buffer = TextBuffer.acquireLast();
					TextBuffer.formatPacked(Animation.selectedUnit.label, buffer);
					TextBuffer.addBufferArg(buffer);
					HudOverlay.showText((short)68);
					buffer.release();
				}

				HudOverlay.hintState = -1;
			}

			Animation.impactPending = false;
		}
	}

	/**
	 * Fires one missile from the attacker, or the player, toward the target, or the player, with a
	 * sprite and speed chosen by attackMode. Modes without a missile only set impactPending; mode
	 * 12 sends the sweep instead.
	 */
	private static void launchMissile()
	{
		int speedBase = 256;
		int srcOff = 16;
		int dstOff = 16;
		int frame = 0;

		if (Animation.attackMode == 12)
		{
			Animation.deferredFire = true;
			launchSweep();
			return;
		}

		// Random sideways offset of -16 or +16.
		int sideOff = ((App.nextRandom() > 1073741823 ? 1 : 0) << 1) - 1 << 4;
		int srcX;
		int srcY;
		int srcZ;

		if (Animation.selectedUnit == null)
		{
			srcX = Player.posX;
			srcY = Player.posY;
			srcZ = MapRenderer.sampleHeight(srcX, srcY) + 32;
			srcOff = 0;
		}
		else
		{
			final int selectedOffset = (Animation.selectedUnit.flags & 0x0000FFFF) - 1;
			srcX = MapRenderer.objectData[selectedOffset];
			srcY = MapRenderer.objectData[MapRenderer.yOffset + selectedOffset];
			srcZ = MapRenderer.objectData[MapRenderer.zOffset + selectedOffset];
		}

		int dstX;
		int dstY;
		int dstZ;

		if (Animation.targetUnit == null)
		{
			dstX = Player.posX;
			dstY = Player.posY;
			dstZ = MapRenderer.sampleHeight(dstX, dstY) + 32;
		}
		else if (Animation.targetKind == 0)
		{
			dstX = GameWorld.hitX;
			dstY = GameWorld.hitY;
			dstZ = GameWorld.hitZ;
		}
		else
		{
			final int targetOffset = (Animation.targetUnit.flags & 0x0000FFFF) - 1;
			dstX = MapRenderer.objectData[targetOffset];
			dstY = MapRenderer.objectData[MapRenderer.yOffset + targetOffset];
			dstZ = MapRenderer.objectData[MapRenderer.zOffset + targetOffset];
		}

		switch (Animation.attackMode)
		{
		case 2:
			frame = 3;
			Animation.missileKind = 240;
			speedBase = 512;
			break;

		case 3:
			frame = 3;
			Animation.missileKind = 243;
			speedBase = 384;

			// Mode 3 aims 16 units higher at targets of scale 64 or more.
			if (MapRenderer.objectData[MapRenderer.scaleOffset + Animation.targetUnit.index()] >= 64)
			{
				dstZ += 16;
			}

			break;

		case 4:
			frame = 0;

			if (Animation.selectedUnit == null)
			{
				Animation.missileKind = 225;
			}
			else
			{
				Animation.missileKind = 226;
			}

			speedBase += 64;
			break;

		case 5:
			frame = 4;
			Animation.missileKind = 244;

			if (Animation.selectedUnit != null)
			{
				speedBase = 384;
			}

			break;

		case 6:
			frame = 0;
			Animation.missileKind = 227;
			break;

		case 7:
			frame = 3;
			Animation.missileKind = 242;
			break;

		case 8:
			frame = 3;
			Animation.missileKind = 241;
			break;

		case 9:
			Animation.missileKind = 171;
			srcZ -= 32;
			dstZ -= 32;
			Animation.sweepIndex = 0;
			break;

		case 10:
			frame = 3;
			Animation.missileKind = 252;
			srcZ += 48;
			break;

		case 11:
			frame = 3;
			Animation.missileKind = 248;
			break;

		case 13:
			Animation.missileKind = Game.pendingEffect.spriteId;
			frame = 0;
			break;

		default:
			Animation.missileKind = 0;
			Animation.impactPending = true;
			return;
		}

		int dx = Math.abs(dstX - srcX);
		int dy = Math.abs(dstY - srcY);

		if ((Animation.statusFlags & 0x00000400) != 0)
		{
			// Out of range: shorten the shot to the weapon's maximum range.
			final int maxDistance = Animation.levelData[Animation.weaponDataOffset + 3] << 6;
			dstOff = 0;

			if (dx != 0 && dx > dy)
			{
				dstX = srcX + (dstX - srcX) * maxDistance / dx;
			}
			else if (dy != 0)
			{
				dstY = srcY + (dstY - srcY) * maxDistance / dy;
			}

			dx = Math.abs(dstX - srcX);
			dy = Math.abs(dstY - srcY);
			sideOff = 0;
		}
		else if (Animation.hitMode == 0)
		{
			if (Animation.targetKind != 2 && Animation.targetUnit != null)
			{
				sideOff = 0;
			}
			else
			{
				dstOff = 0;
			}
		}
		else
		{
			sideOff = 0;
		}

		final int endX;
		final int endY;

		// Along the main axis the start moves srcOff forward and the end dstOff back; the side
		// offset is added on the other axis.
		if (dy > dx)
		{
			final int sign = (dstY - srcY >> 31 << 1) + 1;
			srcY += srcOff * sign;
			endY = dstY + dstOff * -sign;
			endX = dstX + sideOff;
		}
		else
		{
			final int sign = (dstX - srcX >> 31 << 1) + 1;
			srcX += srcOff * sign;
			endX = dstX + dstOff * -sign;
			endY = dstY + sideOff;
		}

		// Mode 4 moves the muzzle 4/64 of the facing ahead for the player, or 16/64 (reversed by
		// bit 0x00020000) for a unit.
		if (Animation.attackMode == 4)
		{
			if (Animation.selectedUnit == null)
			{
				srcX += 4 * Player.facingX >> 6;
				srcY += 4 * Player.facingY >> 6;
				srcZ -= 5;
			}
			else
			{
				int reach = 16;
				final int selectedOffset = Animation.selectedUnit.index();

				if ((MapRenderer.objectFlags[selectedOffset] & 0x00020000) != 0)
				{
					reach = -16;
				}

				srcX += reach * Player.facingX >> 6;
				srcY += reach * Player.facingY >> 6;
			}
		}

		// Flight time is distance over speedBase units per second, e.g. 192 units at 256 take 750
		// ms.
		final Scene missile = spawnMissile(srcX, srcY, srcZ, endX, endY, dstZ,
			1000 * Math.max(dx, dy) / speedBase, frame);

		// Kinds 241-244 set 0x1000-0x3000 in bits 8-15 of their flags, and kinds 243 and 244 also
		// shrink by 16.
		if (Animation.missileKind == 4 && Animation.targetUnit != null || Animation.missileKind == 243)
		{
			MapRenderer.objectFlags[missile.slot] = MapRenderer.objectFlags[missile.slot] & 0xFFFF00FF | 0x1000;

			if (Animation.missileKind == 243)
			{
				MapRenderer.objectData[MapRenderer.scaleOffset + missile.slot] -= 16;
			}
		}
		else if (Animation.missileKind >= 241 && Animation.missileKind < 244)
		{
			MapRenderer.objectFlags[missile.slot] = MapRenderer.objectFlags[missile.slot] & 0xFFFF00FF | 0x2000;
		}
		else if (Animation.missileKind == 244)
		{
			MapRenderer.objectFlags[missile.slot] = MapRenderer.objectFlags[missile.slot] & 0xFFFF00FF | 0x3000;

			if (Animation.selectedUnit != null)
			{
				MapRenderer.objectData[MapRenderer.scaleOffset + missile.slot] -= 16;
			}
		}

		// Mode 2 missiles are tied to the firing entity, placed at one end of the path and do not
		// move.
		if (Animation.attackMode == 2)
		{
			if (Animation.selectedUnit == null)
			{
				MapRenderer.objectData[MapRenderer.entityOffset + missile.slot] = Game.playerEntity().saveId();
				MapRenderer.placeObject(missile.slot, missile.coords[0] << 4,
					missile.coords[1] << 4, missile.coords[2] << 4);
			}
			else
			{
				MapRenderer.objectData[MapRenderer.entityOffset + missile.slot] = Animation.selectedUnit.saveId();
				MapRenderer.placeObject(missile.slot, missile.coords[3] << 4,
					missile.coords[4] << 4, missile.coords[5] << 4);
			}

			missile.flags |= 0x00000004;
			missile.coords[0] = missile.coords[3];
			missile.coords[1] = missile.coords[4];
			missile.coords[2] = missile.coords[5];
			missile.deltas[2] = 0;
			missile.deltas[1] = 0;
			missile.deltas[0] = 0;
		}

		MapRenderer.objectFlags[missile.slot] &= ~0x0008FF00;
		Animation.impactPending = false;
	}

	/**
	 * Adds a missile of missileKind to the pool and positions it; shows error 108 and returns null
	 * when all 8 slots are taken. Deltas are units per second, e.g. 192 units over 750 ms gives
	 * 256.
	 */
	private static Scene spawnMissile(final int sx, final int sy, final int sz, final int ex,
			final int ey, final int ez, final int duration, final int frame)
	{
		if (Animation.missileCount == 8)
		{
			App.showError(new Exception("MAX_ACTIVE_MISSILES"), 108);

			return null;
		}

		// The sprite's frame count is the gap between its group start and the next group's.
		final int frameCount = MapRenderer.tileGroups[Animation.missileKind + 1] -
			MapRenderer.tileGroups[Animation.missileKind];

		final Scene missile = Animation.missiles[Animation.missileCount] = GameWorld.allocEffect(
			Animation.missileKind, frameCount, 2562);

		++Animation.missileCount;

		final short[] tileData;

		(tileData = MapRenderer.objectData)[MapRenderer.entityOffset + missile.slot] = -1;
		tileData[MapRenderer.frameOffset + missile.slot] = (short)frame;
		tileData[0 + missile.slot] = missile.coords[0] = (short)sx;
		tileData[MapRenderer.yOffset + missile.slot] = missile.coords[1] = (short)sy;
		tileData[MapRenderer.zOffset + missile.slot] = missile.coords[2] = (short)sz;
		MapRenderer.objectFlags[missile.slot] |= 0x00080000;
		missile.coords[3] = (short)ex;
		missile.coords[4] = (short)ey;
		missile.coords[5] = (short)ez;
		missile.duration = duration;

		// Mode 13 raises the end by min(tier, 5) steps of 2 when rising, 8 otherwise, but never
		// below the start height; e.g. tier 3 adds 24.
		if (Animation.attackMode == 13)
		{
			missile.flags |= 0x00004000;
			int step = 8;

			if (missile.coords[5] > missile.coords[2])
			{
				step = 2;
			}

			missile.coords[5] = (short)(missile.coords[5] + Math.min(Animation.tier, 5) * step);

			if (missile.coords[5] < missile.coords[2])
			{
				missile.coords[5] = missile.coords[2];
			}
		}

		if (duration != 0)
		{
			missile.deltas[0] = 1000 * (missile.coords[3] - missile.coords[0]) / duration;
			missile.deltas[1] = 1000 * (missile.coords[4] - missile.coords[1]) / duration;
			missile.deltas[2] = 1000 * (missile.coords[5] - missile.coords[2]) / duration;
		}
		else
		{
			missile.deltas[2] = 0;
			missile.deltas[1] = 0;
			missile.deltas[0] = 0;
		}

		// Kind 0 gets flag 0x00010000 and is left out of the tile sort.
		if (Animation.missileKind == 0)
		{
			MapRenderer.objectFlags[missile.slot] |= 0x00010000;
			return missile;
		}

		MapRenderer.updateTileSort(missile.slot);
		return missile;
	}

	/**
	 * Sends a kind-239 missile between the player and the target at 256 units per second: on a
	 * deferred fire from one cell ahead of the player to the target, otherwise from the target to
	 * one cell short of the player. Needs a target.
	 */
	private static void launchSweep()
	{
		int fromX;
		int fromY;
		final int fromZ;
		int toX;
		int toY;
		final int toZ;
		final int targetOffset = Animation.targetUnit.index();

		if (Animation.deferredFire)
		{
			fromX = Player.posX;
			fromY = Player.posY;
			fromZ = MapRenderer.sampleHeight(fromX, fromY) + 32;
			toX = MapRenderer.objectData[targetOffset];
			toY = MapRenderer.objectData[MapRenderer.yOffset + targetOffset];
			toZ = MapRenderer.objectData[MapRenderer.zOffset + targetOffset];
		}
		else
		{
			fromX = MapRenderer.objectData[targetOffset];
			fromY = MapRenderer.objectData[MapRenderer.yOffset + targetOffset];
			fromZ = MapRenderer.objectData[MapRenderer.zOffset + targetOffset];
			toX = Player.posX;
			toY = Player.posY;
			toZ = MapRenderer.sampleHeight(toX, toY) + 32;
		}

		final int absX = Math.abs(toX - fromX);
		final int absY;

		if ((absY = Math.abs(toY - fromY)) > absX)
		{
			final int sign = (toY - fromY >> 31 << 1) + 1;

			if (Animation.deferredFire)
			{
				fromY += sign << 6;
			}
			else
			{
				toY += 64 * -sign;
			}
		}
		else
		{
			final int sign = (toX - fromX >> 31 << 1) + 1;

			if (Animation.deferredFire)
			{
				fromX += sign << 6;
			}
			else
			{
				toX += 64 * -sign;
			}
		}

		final int duration = 1000 * Math.max(absX, absY) / 256;

		Animation.missileKind = 239;
		spawnMissile(fromX, fromY, fromZ, toX, toY, toZ, duration, 0);
	}

	/**
	 * Maps a weapon index to its sprite: 0-4 add 1, 5 and 6 give 13 and 14, 14 gives 15, and
	 * others subtract 1, e.g. 7 gives 6.
	 */
	public static int toDisplayIndex(final int unitTypeIdx)
	{
		if (unitTypeIdx < 5)
		{
			return unitTypeIdx + 1;
		}

		switch (unitTypeIdx)
		{
		case 5:
			return 13;

		case 6:
			return 14;

		case 14:
			return 15;

		default:
			return unitTypeIdx + 1 - 2;
		}
	}

	public static int classLoaded = 1;
	/** Weapon use state of Game.useAction: an action running, one queued, and the queue locked. */
	public static boolean busy;
	public static boolean queued;
	public static boolean locked;
	/** Debug toggle. */
	public static boolean slowMotion;
	public static boolean unlocked;
	/** 0 while the cut-scene weapon timer runs. */
	public static int pauseState;

	/** The definition index of weapon k's inventory item. */
	public static final int actionFor(int weapon)
	{
		// Returns the mode of the first kind-6/1 item with that weapon index, or -1 when none
		// exists.
		Effect item = Effect.findByKind(6, 1, weapon);
		return item == null ? -1 : item.mode;
	}

}
