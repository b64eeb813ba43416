/*
 * Holds the player's game state in static fields, along with the rules that change it: inventory
 * counts, ammo, phase unlock bits, timed effects, supply values, progress and level ratings. Gains
 * go through applyStat, which writes to the pending arrays while simulating is set. tryMove starts
 * that mode by saving the player pose and swapping in the empty alternate effect arrays.
 * endSimulation later swaps the live arrays back, and then markPaused drops the pending gains or
 * updateMoves applies them. Timed effects are stacked in cooldowns and folded into stats by
 * recomputeStats; updateSupply then adds those stats to baseStats to fill supply. save and load
 * handle the same fields in the same order, so a field added to one must be added to the other at
 * the same place.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class Game {
	public static int phase = 1;
	/**
	 * Last attacker recorded by setTarget, or null when the harm came from the surroundings;
	 * resetAll clears it.
	 */
	public static Hud currentTarget;
	// [24] is the money.
	public static final short[] inventory = new short[26];
	/**
	 * Unit counts by index, which applyStat keeps in 0..100, and index 6 in 0..5. Index 7 takes
	 * the place of supply field 0 while simulating, and useItem's case 22 spends 25 from index 3.
	 */
	public static final short[] ammo = new short[9];
	/**
	 * Bit i set means phase i (0..14) is unlocked. Bits 3 to 6 (mask 0x78) are the mode phases,
	 * and applyStat clears all four before granting one. setPhase clears bit 14 on any switch to
	 * another phase.
	 */
	public static int unlockFlags;
	/**
	 * Kind-0 gains collected while simulating, unless they are forced live. tryMove zeroes it when
	 * a simulation starts. markPaused then applies or spawns the entries, or updateMoves applies
	 * them to inventory.
	 */
	private static short[] pendingInventory = new short[26];
	/**
	 * Like pendingInventory but for ammo, except that index 6 is written to ammo even while
	 * simulating.
	 */
	public static final short[] pendingAmmo = new short[9];
	/**
	 * Phase unlocks granted while simulating; markPaused spawns them as pickups, and updateMoves
	 * sets them in unlockFlags.
	 */
	public static int pendingUnlockFlags;
	public static int reserved;
	/**
	 * Set by updateMoves: true when it applied at least one pending entry.
	 */
	public static boolean pendingRestored;
	/**
	 * Set by markInit after the pending gains are applied; cleared by resetAll.
	 */
	public static boolean initialized;
	public static boolean extraFlag;
	/**
	 * Phase bits that are masked out of unlockFlags when prevPhase, nextPhase and setPhase look
	 * for an available phase.
	 */
	public static int disabledPhases;
	/**
	 * Starts at 1 and rises by one each time progress reaches nextProgressGoal. save writes it as
	 * one byte and load masks it with 0xFF, so values above 255 come back reduced mod 256.
	 */
	public static int turnNumber;
	public static int progress;
	/**
	 * Progress needed for the next turn. It is not saved; load recomputes it from turnNumber.
	 */
	public static int nextProgressGoal;
	/**
	 * Unmodified values: field 1 is the base of supply's maximum, and fields 3 to 7 are the base
	 * attributes to which updateSupply adds timed bonuses.
	 */
	public static ResourcePool baseStats = new ResourcePool();
	/**
	 * Live values: field 0 is the current amount, field 1 its maximum, field 2 the time pool of
	 * addTime, and fields 3 to 7 are derived by updateSupply. phase holds the current phase.
	 */
	public static ResourcePool supply = new ResourcePool();
	/**
	 * The effect record matching the phase chosen by setPhase.
	 */
	public static Effect pendingEffect;
	public static boolean paused;
	/**
	 * When set, adjustSupply refuses amounts of zero or less, addTime refuses negative amounts,
	 * and takeDamage does nothing.
	 */
	public static boolean noNegativeChange;
	/**
	 * Picks the starting attributes and money in resetAll; setScenario also mirrors it into
	 * GameWorld.statusValues[14].
	 */
	public static short scenarioId = 2;
	/**
	 * True from tryMove until endSimulation. While it is set, gains are deferred to the pending
	 * arrays, setPhase does nothing, tryCooldown refuses, and ammo[7] replaces supply field 0.
	 */
	public static boolean simulating;
	/**
	 * Mode stored by setMode: 0 for none, or 1 to 4 as chosen by tryMove from the phase.
	 * endSimulation returns it before resetting it to 0.
	 */
	public static short lastMode;
	public static boolean menuOpened;
	/**
	 * Step counter for countStep, brought back below 30 after each award.
	 */
	private static int steps;
	public static byte lastRoll;
	/**
	 * True between startAttack and endAttack.
	 */
	public static boolean inAttack;
	/**
	 * Score of the current attack: scoreHit adds 30, 20 or 10 per hit, and endAttack compares the
	 * total with 120.
	 */
	public static int timer;
	/**
	 * App.elapsedTime at the last save, so that save adds only the time since then to playTime.
	 */
	public static int lastSaveTime;
	public static int playTime;
	/**
	 * Ticks in the current turn: startTurn zeroes it and tick increments it.
	 */
	public static int turnTicks;
	public static int totalTicks;
	public static int counterA;
	public static int finishedLevels;
	public static int dayTargetLevels;
	private static int progressBonus;
	/**
	 * Deaths on the current level; each one subtracts one from the rating that ratingCalc
	 * computes. Of the shown methods, only reset clears it.
	 */
	public static int deaths;
	public static int totalDeaths;
	/**
	 * Three bits per level, with level n in bits 3(n-1) to 3(n-1)+2. ratingCalc writes it and
	 * ratingOf reads it.
	 */
	public static int levelRatings;
	/**
	 * Same layout as levelRatings but holding the best rating reached; read by bestRatingOf.
	 */
	public static int bestRatings;
	/**
	 * Up to eight registered action ids. Bit i of actionMask and of actionFlags, and entry i of
	 * actionParams, belong to entry i.
	 */
	public static final short[] actionIds = new short[8];
	public static final short[] actionParams = new short[8];
	public static byte actionMask;
	public static byte actionFlags;
	/**
	 * One bit for each lock opened through setLockOpen.
	 */
	private static int openLocks;
	/**
	 * Nine 3-bit attempt counters for lock slots 1 to 9; attemptsHigh holds slots 10 to 18.
	 * resetAll sets each counter to 4.
	 */
	private static int attemptsLow;
	private static int attemptsHigh;
	public static int actionCount;
	/**
	 * One bit per hint id already shown by tryHint. Bits 10 and 11 also gate the half-supply hint
	 * in takeDamage.
	 */
	public static int shownHints;
	/**
	 * One bit per inventory index already announced, so applyStat announces the first gain of each
	 * index only once. seenUnits and seenPhases do the same for ammo and phases.
	 */
	public static int seenItems;
	public static int seenUnits;
	public static int seenPhases;
	public static int seenOther;
	private static int savedValue;
	/**
	 * Tick count at which marked was set; tick clears marked four ticks later.
	 */
	public static int markTick;
	public static boolean marked;
	/**
	 * Gates first-gain announcements and unforced hints. startLevel clears it while it grants the
	 * level's kit.
	 */
	public static boolean allowed;
	/**
	 * Frame from which drawPanel shows effect durations for 600 frames; tick and startTurn reset
	 * it.
	 */
	private static int statsShownFrame;
	public static int level;
	/**
	 * Phase before the last switch, set by setPhase.
	 */
	public static int lastSource;
	/**
	 * When set, markPaused clears it and skips dropping the pending gains.
	 */
	public static boolean skipDrop = false;
	/**
	 * Number of cooldown ids with a nonzero stack depth. tick counts timers down only while it is
	 * nonzero, and save writes the cooldown block only then.
	 */
	private static int activeCount;
	private static int activeCountAlt;
	/**
	 * Three blocks of 18: [id] holds the remaining ticks, [id+18] the accumulated value and
	 * [id+36] the stack depth. tick reads [35] and [53], the value and depth of id 17. swapStats
	 * exchanges this reference with altCooldowns.
	 */
	public static int[] cooldowns = new int[54];
	/**
	 * The set that swapStats swaps in: it holds the live effects while simulating, and the last
	 * simulation's effects otherwise.
	 */
	private static int[] altCooldowns = new int[54];
	/**
	 * [k] holds the duration and [k+15] the value for effect kind k. recomputeStats rebuilds it
	 * from cooldowns, and drawPanel draws it.
	 */
	public static short[] stats = new short[30];
	private static short[] altStats = new short[30];
	/**
	 * Number of stats entries that recomputeStats keeps; drawPanel uses it.
	 */
	private static int statCount;
	private static int altStatCount;
	public static boolean persistedFlag;
	/**
	 * Pool slot of the object that tryMove spawns at the saved position, or -1 when there is none;
	 * endSimulation unlinks it.
	 */
	public static int selectedIndex = -1;
	/**
	 * General counters zeroed by resetAll and saved. tick adds to [3] while cooldown 15 runs, and
	 * advanceProgress adds to [5].
	 */
	public static int[] counters = new int[8];
	// [0] dead monsters, [1] all monsters of the level, as countTiles fills them.
	public static final int[] killCounts = new int[2];
	public static int classLoaded = 1;
	public static int kills;
	public static int recentKills;
	public static int totalSaves;
	public static int itemsUsed;
	public static int shotsFired;
	public static int bonusCount;
	public static boolean fullMap;
	public static boolean infiniteAmmo;
	// Set instead of calling markInit while the world is busy; Animator runs markInit once it is done.
	public static boolean gameOver;
	// The script ended the game (opcode 74).
	public static boolean done;
	public static boolean flagI;
	// The 3D view on the canvas: x, y, width, height.
	public static final int[] sceneRect = new int[4];
	// The string slot holding the level's texts, -1 when none is loaded.
	public static short textSlot = -1;
	public static boolean loadPending;
	public static boolean flashOn;
	// The camera kick on firing lasts until App.time reaches recoilUntil.
	public static int recoilUntil;
	public static int recoilDistance;
	public static int recoilHeight;
	// (x, y) steps of length 64 for the 8 directions, 128 angle units apart.
	public static final byte[] directionTable = {64, 0, 45, -45, 0, -64, -45, -45, -64, 0, -45, 45, 0, 64, 45, 45};
	// The rank names 0..6 are taken to follow the rank captions 201 and 202 in text bank 3.
	private static final short RANK_BASE = 203;

	// Debug: ends the level as the level-exit opcode does, rating it and opening the summary before the next level.
	public static final void completeLevel(final int level) {
		// ratingCalc(true) stores the rating for Player.level before the next level number is set.
		ratingCalc(true);
		MenuController.nextLevel = (short) (level + 1);
		Player.showLevelSummary(51);
	}

	// The text id (bank 3) of the rank name for a rating 0..6.
	public static final short rankName(final int rating) {
		// Clamps the rating to 0..6 before adding it, so rating 9 gives 209 and -1 gives 203.
		return (short) (RANK_BASE + Math.max(0, Math.min(6, rating)));
	}

	// Records the last attacker (null for harm from the surroundings); with show set the damage hint points at it.
	public static final void setTarget(final Hud source, final boolean show) {
		currentTarget = source;
		if (show && source != null) {
			// The sector from relativeDirection, in which 3 means straight ahead, becomes the hint
			// direction.
			final int[] position = source.position();
			HudOverlay.hintKind = relativeDirection(Player.posX, Player.posY, Player.facing, position[0], position[1]);
		}
	}

	public static final boolean reset() {
		// Clears the lifetime values that resetAll keeps (hints, seen bits, deaths and ratings),
		// then runs resetAll.
		simulating = false;
		paused = false;
		noNegativeChange = false;
		shownHints = 0;
		seenItems = 0;
		seenPhases = 0;
		seenOther = 0;
		seenUnits = 0;
		allowed = true;
		deaths = 0;
		totalDeaths = 0;
		levelRatings = 0;
		bestRatings = 0;
		resetAll();

		return true;
	}

	public static final void tick() {
		++turnTicks;
		++totalTicks;

		// Timers only run while some cooldown is stacked.
		if (activeCount != 0) {
			for (int i = 0; i < 18; ++i) {
				// A timer at 1 goes through clearCooldown, which also zeroes the value and depth
				// and lowers activeCount. Any other nonzero timer counts down by one.
				if (cooldowns[i] != 0) {
					if (cooldowns[i] <= 5 && cooldowns[i] == 1) {
						clearCooldown(i);
					} else if (cooldowns[i] != 0) {
						--cooldowns[i];
					}
				}
			}

			// Rebuilds stats so that the shown durations and the supply bonuses follow the new
			// timers.
			recomputeStats();
		}

		boolean drained = false;

		// While kind 3 runs, it heals each tick by its stacked value, stats[18], with no gain
		// text. For example, item 5 gives 5 per tick for up to 31 ticks, refused while supply is
		// at its maximum.
		if (stats[3] > 0) {
			adjustSupply(stats[18], false);
		}

		// The depth of id 17 in [53] is nonzero while that effect is stacked, and the effect
		// drains its value, [35], each tick.
		if (cooldowns[53] > 0) {
			adjustSupply(-cooldowns[35], true);
			drained = true;
		}

		// While the timer of id 13 runs, it drains 3 each tick and posts text 81 followed by text
		// 70 with the amount.
		if (cooldowns[13] > 0) {
			adjustSupply(-3, true);
			final TextBuffer line = HudOverlay.obtainBufferWithFlags(0);
			TextBuffer.formatString((short) 0, (short) 81, line);
			line.appendChar(' ');
			TextBuffer.resetArgs();
			TextBuffer.addIntArg(3);
			TextBuffer.formatString((short) 0, (short) 70, line);
			HudOverlay.commitBuffer();
			drained = true;
		}

		if (marked && totalTicks - markTick >= 4) {
			marked = false;
		}

		if (cooldowns[15] > 0) {
			++counters[3];
		}

		// Restarts the window in which drawPanel shows durations.
		statsShownFrame = App.frameCounter;

		// A drain during state 6 drops the player to state 3, as takeDamage does.
		if (drained && Player.state == 6) {
			Player.setState(3);
		}
	}

	public static final void startTurn() {
		// Starts a turn with no registered actions and with durations shown again.
		turnTicks = 0;
		actionCount = 0;
		actionMask = 0;
		actionFlags = 0;
		statsShownFrame = App.frameCounter;
		marked = false;
		// A turn does not start with supply at 0; it is raised to 1.
		if (supply.get(0) == 0) {
			supply.set(0, 1);
		}
	}

	public static final void countTiles() {
		int total = 0;
		int dead = 0;

		// Counts the pool entities that have input and lack stateFlags bit 0x80. Of those, any
		// with flag bit 0x10000 or 0x1000000 counts as dead.
		for (int i = 0; i < GameWorld.poolUsed; ++i) {
			Hud unit;

			if ((unit = GameWorld.entityPool[i]).input != null && (unit.input.stateFlags & 0x80) == 0x0) {
				++total;

				if ((GameWorld.entityPool[i].flags & 0x1010000) != 0x0) {
					++dead;
				}
			}
		}

		Game.killCounts[0] = dead;
		Game.killCounts[1] = total;
	}

	public static final void setPhase(final int newPhase) {
		// No phase changes happen while simulating.
		if (simulating) {
			return;
		}

		// Switching to anything but phase 14 takes away bit 14 and empties ammo[8], so
		// unlockLastPhase grants that phase only until the next switch.
		if (newPhase != 14) {
			unlockFlags &= -16385;
			ammo[8] = 0;
		}

		if (Player.dirty) {
			Player.flushDirty();
		}

		// Asking for a locked or disabled phase falls back to the next available one. supply.phase
		// is set first so that nextPhase searches from newPhase; the phase before stays the last source.
		if ((unlockFlags & ~disabledPhases & 1 << newPhase) == 0x0) {
			// If nextPhase finds no available phase, supply.phase stays at newPhase.
			final int previous = supply.phase;
			supply.phase = newPhase;
			nextPhase();
			lastSource = previous;
			return;
		}

		if (supply.phase != newPhase) {
			// A real change clears the target and records the old phase; reselecting the same
			// phase keeps both.
			Player.clearTarget();
			lastSource = supply.phase;
		}

		supply.phase = newPhase;

		// States 8 and 18 keep their view.
		if (Player.state != 8 && Player.state != 18) {
			Player.resetView();
		}

		pendingEffect = Effect.findByKind(6, 1, newPhase);
		Player.needsUpdate = true;
		// Bit 0x4 is the same pending flag that adjustSupply, addTime and applyStat kind 2 raise.
		HudOverlay.pendingFlags |= 0x4;
	}

	public static final void prevPhase() {
		// Walks down from the current phase, looking for one that is unlocked, not disabled and
		// usable. The levelData row i*9 holds the cost at +5 and the ammo index at +4, and a phase
		// is usable when its cost is 0, that ammo is nonzero, or it is phase 2. If none is found
		// below, the search wraps from 14 down to just above the current phase. Example: at phase
		// 5 with phases 1, 2 and 7 available, it tries 4 and 3, then picks 2.
		final int phase = supply.phase;
		final int available = unlockFlags & ~disabledPhases;

		for (int i = phase - 1; i >= 0; --i) {
			if ((available & 1 << i) != 0x0) {
				final int row = i * 9;

				if (Animation.levelData[row + 5] == 0 || ammo[Animation.levelData[row + 4]] != 0 || i == 2) {
					setPhase(i);
					return;
				}
			}
		}

		// The wrap is skipped at 14, which has no phase above it.
		if (supply.phase == phase && phase != 14) {
			for (int j = 14; j > phase; --j) {
				if ((available & 1 << j) != 0x0) {
					final int row = j * 9;

					if (Animation.levelData[row + 5] == 0 || ammo[Animation.levelData[row + 4]] != 0 || j == 2) {
						setPhase(j);
						return;
					}
				}
			}
		}
	}

	public static final void nextPhase() {
		// Mirror of prevPhase: it searches upward to 14, then wraps from 0 up to just below the
		// current phase. setPhase calls it with supply.phase already set to the requested phase,
		// so the search starts right after that phase.
		final int phase = supply.phase;
		final int available = unlockFlags & ~disabledPhases;

		for (int i = phase + 1; i < 15; ++i) {
			if ((available & 1 << i) != 0x0) {
				final int row = i * 9;

				if (Animation.levelData[row + 5] == 0 || ammo[Animation.levelData[row + 4]] != 0 || i == 2) {
					setPhase(i);
					return;
				}
			}
		}

		if (supply.phase == phase && phase != 0) {
			for (int j = 0; j < phase; ++j) {
				if ((available & 1 << j) != 0x0) {
					final int row = j * 9;

					if (Animation.levelData[row + 5] == 0 || ammo[Animation.levelData[row + 4]] != 0 || j == 2) {
						setPhase(j);
						return;
					}
				}
			}
		}
	}

	private static int currentResource() {
		// While simulating, ammo[7] takes the place of supply field 0, as in adjustSupply.
		if (simulating) {
			return ammo[7];
		}

		return supply.get(0);
	}

	public static final int addResource(final int field, final int amount) {
		final int before;
		int after;

		// Field 0 is the current supply and goes through adjustSupply. A negative amount also
		// plays the damage flash with no attacker.
		if (field == 0) {
			before = currentResource();
			adjustSupply(amount, true);

			if (amount < 0) {
				applyAttack(null, false);
			}

			after = currentResource();
		} else {
			before = baseStats.get(field);
			// Other fields are capped at 99, or at 200 for field 7, and the return value is the
			// real change. Example: field 3 at 97 given 5 adds 2 and returns 2. A field already
			// above its cap is lowered to the cap, because the added amount turns negative.
			final int cap = (field == 7) ? 200 : 99;
			int added = amount;

			if (before + added > cap) {
				added = cap - before;
			}

			if (added != 0) {
				baseStats.set(field, before + added);
			}

			// Recomputes supply fields 3 to 7 from the new base values.
			updateSupply();
			after = baseStats.get(field);
		}

		return after - before;
	}

	public static final void advanceProgress(final int amount) {
		// Shows the change as text 101 for a loss or text 102 for a gain before applying it.
		TextBuffer.resetArgs();
		TextBuffer.addIntArg(amount);

		if (amount < 0) {
			HudOverlay.showText((short) 101);
		} else {
			HudOverlay.showText((short) 102);
		}

		progress += amount;
		progressBonus += amount;

		// Runs one pass per turn reached, so a large amount can raise several turns. Example from
		// turn 1 with 0 progress: 1300 passes the goal of 500 (turn 2, next goal 1200) and then
		// 1200 (turn 3, next goal 2500). A negative amount never lowers the turn.
		while (progress >= nextProgressGoal) {
			nextProgressGoal = progressGoal(++turnNumber);
			// The level-up message is built piece by piece: text 103 with the turn, then one line
			// per raised field, then text 109.
			final TextBuffer message = TextBuffer.acquire();
			message.setSize(0);
			TextBuffer.resetArgs();
			TextBuffer.addIntArg(turnNumber);
			TextBuffer.formatString((short) 0, (short) 103, message);
			int bonus = 10;
			final int value;

			// Field 1 of baseStats is capped at 999 here, while addResource caps other fields at 99, or
			// 200 for field 7.
			if ((value = baseStats.get(1)) + 10 > 999) {
				bonus = 999 - value;
			}

			if (bonus != 0) {
				baseStats.set(1, value + bonus);
				TextBuffer.resetArgs();
				TextBuffer.addIntArg(bonus);
				TextBuffer.formatString((short) 0, (short) 104, message);
			}

			final int field3Gain;

			// Each field gain goes through addResource, so a field at its cap adds nothing and its
			// line is left out.
			if ((field3Gain = addResource(3, 1)) != 0) {
				TextBuffer.resetArgs();
				TextBuffer.addIntArg(field3Gain);
				TextBuffer.formatString((short) 0, (short) 105, message);
			}

			final int field4Gain;

			if ((field4Gain = addResource(4, 2)) != 0) {
				TextBuffer.resetArgs();
				TextBuffer.addIntArg(field4Gain);
				TextBuffer.formatString((short) 0, (short) 106, message);
			}

			final int field5Gain;

			if ((field5Gain = addResource(5, 1)) != 0) {
				TextBuffer.resetArgs();
				TextBuffer.addIntArg(field5Gain);
				TextBuffer.formatString((short) 0, (short) 107, message);
			}

			final int field6Gain;

			if ((field6Gain = addResource(6, 3)) != 0) {
				TextBuffer.resetArgs();
				TextBuffer.addIntArg(field6Gain);
				TextBuffer.formatString((short) 0, (short) 108, message);
			}

			TextBuffer.formatString((short) 0, (short) 109, message);
			// Reaching a new turn refills supply to its maximum.
			supply.set(0, supply.get(1));

			// With a mode phase unlocked, ammo[7], the simulation supply, is refilled as well.
			if ((unlockFlags & 0x78) != 0x0) {
				ammo[7] = 100;
			}

			HudOverlay.pendingFlags |= 0x4;
			boolean release = true;

			// In state 1 the message is neither sounded nor shown. When showMessage returns true,
			// the buffer is not released here.
			if (Player.state != 1) {
				Sound.playSound(8);
				release = !Player.showMessage(message, 0);
			}

			if (release) {
				message.release();
			}
		}

		// counters[5] collects every progress change, negative ones included.
		counters[5] += amount;
	}

	private static int progressGoal(final int turn) {
		// Goal for reaching the given turn: turn*500 plus 100*((turn-1)^3 + (turn-1)). Turn 1
		// gives 500, 2 gives 1200, 3 gives 2500 and 4 gives 5000.
		return turn * 500 + 100 * ((turn - 1) * (turn - 1) * (turn - 1) + (turn - 1));
	}

	public static final boolean trySupply(final int amount) {
		// Public form of adjustSupply with the gain text enabled.
		return adjustSupply(amount, true);
	}

	private static boolean adjustSupply(final int amount, final boolean showText) {
		// Positive amounts are refused at the maximum, and amounts of zero or less are refused
		// when noNegativeChange is set. Otherwise the method returns true even if the value did
		// not move.
		HudOverlay.pendingFlags |= 0x4;
		final int value;
		final int max;

		if (simulating) {
			value = ammo[7];
			// In simulation the limit for the refusal test is 100, and the write only floors
			// ammo[7] at 0.
			max = 100;
		} else {
			value = supply.get(0);
			max = supply.get(1);
		}

		if (amount > 0) {
			if (value == max) {
				return false;
			}
		} else if (noNegativeChange) {
			return false;
		}

		if (simulating) {
			ammo[7] = (short) Math.max(0, ammo[7] + amount);
		} else {
			// HudOverlay.lastValue keeps the value from before the change.
			HudOverlay.lastValue = value;
			supply.add(amount);
		}

		final int current = simulating ? ammo[7] : supply.get(0);

		// Gain text 110 shows the actual rise, read back after the write.
		if (showText && current > value) {
			TextBuffer.resetArgs();
			TextBuffer.addIntArg(current - value);
			HudOverlay.showText((short) 110);
		}

		return true;
	}

	public static final void resetAll() {
		// Returns the per-game state to a new game: counters, turn and progress, position,
		// inventory, ammo, effects, phases and starting attributes. The lifetime values cleared by
		// reset (deaths, ratings, hints, seen bits) are left alone.
		HudOverlay.queueLength = 0;
		actionCount = 0;

		for (int i = 0; i < 8; ++i) {
			counters[i] = 0;
		}

		turnNumber = 1;
		progress = 0;
		nextProgressGoal = progressGoal(turnNumber);
		currentTarget = null;
		paused = false;
		actionMask = 0;
		actionFlags = 0;
		simulating = false;
		// setMode(0) also turns the fog off.
		setMode((short) 0);
		menuOpened = false;
		inAttack = false;
		timer = 0;
		openLocks = 0;
		initialized = false;
		extraFlag = false;
		attemptsLow = 0;
		attemptsHigh = 0;

		// packs the value 4 into each of the nine 3-bit slots
		for (int i = 0; i < 9; ++i) {
			// lockAttempts reads the lowest three bits as slot 1, so every slot starts with 4
			// attempts.
			attemptsLow += 4;
			attemptsHigh += 4;

			if (i < 8) {
				attemptsLow <<= 3;
				attemptsHigh <<= 3;
			}
		}

		steps = 0;
		lastRoll = 0;
		selectedIndex = -1;
		Player.startX = 0;
		Player.savedX = 0;
		Player.viewX = 0;
		Player.posX = 0;
		Player.startY = 0;
		Player.savedY = 0;
		Player.viewY = 0;
		Player.posY = 0;
		// Eye height is 36 above a floor of 0; startLevel replaces it with the terrain height plus
		// 36.
		Player.viewZ = 36;
		Player.posZ = 36;
		Player.savedFacing = 0;
		Player.viewFacing = 0;
		Player.facing = 0;
		Player.savedPitch = 0;
		Player.viewPitch = 0;
		Player.pitch = 0;
		marked = false;

		for (int i = 0; i < 9; ++i) {
			ammo[i] = 0;
		}

		for (int i = 0; i < 26; ++i) {
			inventory[i] = 0;
		}

		// Inventory index 18 is given 1 quietly after the inventory is cleared. simulating is
		// false at this point, so the gain goes live.
		tryStatFlag(0, 18, 1, true);
		statCount = 0;

		// The effect stats and cooldowns of both the live and the alternate sets are cleared.
		for (int i = 0; i < 15; ++i) {
			stats[i] = (stats[i + 15] = 0);
		}

		activeCount = 0;

		for (int i = 0; i < 18; ++i) {
			cooldowns[i] = (cooldowns[i + 36] = (cooldowns[i + 18] = 0));
		}

		altStatCount = 0;

		for (int i = 0; i < 15; ++i) {
			altStats[i] = (altStats[i + 15] = 0);
		}

		activeCountAlt = 0;

		for (int i = 0; i < 18; ++i) {
			altCooldowns[i] = (altCooldowns[i + 36] = (altCooldowns[i + 18] = 0));
		}

		unlockFlags = 0;
		supply.phase = 0;
		dayTargetLevels = 0;
		finishedLevels = 0;
		// The base maximum of supply is 100 in every scenario.
		baseStats.set(1, 100);
		int money = 0;

		// Scenarios 1 to 3 set the attributes and the money. Any other id keeps the previous
		// attributes, and a money amount of 0 makes tryStatFlag return without writing.
		switch (scenarioId) {
		case 1: {
			baseStats.set(3, 8);
			baseStats.set(4, 9);
			baseStats.set(5, 97);
			baseStats.set(6, 12);
			baseStats.set(7, 110);
			money = 30;
			break;
		}

		case 2: {
			baseStats.set(3, 12);
			baseStats.set(4, 14);
			baseStats.set(5, 92);
			baseStats.set(6, 6);
			baseStats.set(7, 100);
			money = 10;
			break;
		}

		case 3: {
			baseStats.set(3, 8);
			baseStats.set(4, 8);
			baseStats.set(5, 87);
			baseStats.set(6, 6);
			baseStats.set(7, 150);
			money = 80;
			break;
		}
		}

		tryStatFlag(0, 24, money, true);

		// Save version 2 starts with field 3 at 0.
		if (GameWorld.saveVersion == 2) {
			baseStats.set(3, 0);
		}

		// updateSupply derives the maximum from baseStats before supply is filled to 100.
		updateSupply();
		supply.set(0, 100);
		// Field 2 is the time pool used by addTime.
		baseStats.set(2, 0);
		supply.set(2, 0);
		playTime = 0;
		totalTicks = 0;
		counterA = 0;
		level = 1;
		persistedFlag = false;
		savedValue = 0;
	}

	// Returns the direction sector (0..7, 3 meaning straight ahead) of the second point seen from the first with the given heading.
	public static final int relativeDirection(final int x1, final int y1, final int heading, final int x2, final int y2) {
		// Turns the offset into one of eight angles on a 1024-unit circle, using only the signs of
		// dx and dy, with y growing downward: right is 0, up-right 128, up 256, left 512 and down
		// 768. So offsets (10, -1) and (1, -10) both give 128.
		final int dx = x2 - x1;
		final int dy = y2 - y1;
		final int angle = heading & 0x3FF;

		if (dx == 0 && dy == 0) {
			return 3;
		}

		int target;

		if (dx > 0) {
			if (dy < 0) {
				target = 128;
			} else if (dy > 0) {
				target = 896;
			} else {
				target = 0;
			}
		} else if (dx < 0) {
			if (dy < 0) {
				target = 384;
			} else if (dy > 0) {
				target = 640;
			} else {
				target = 512;
			}
		} else if (dy > 0) {
			target = 768;
		} else {
			target = 256;
		}

		int diff;

		// Folds target minus heading into -511..512; the sector is 3 plus that difference over
		// 128, truncated toward zero. With heading 0: target 0 gives 3, target 256 gives 5, target
		// 768 folds to -256 and gives 1, and target 512 gives 7.
		if ((diff = target - angle & 0x3FF) > 512) {
			diff = -(1024 - diff);
		}

		int sector;

		if ((sector = 3 + diff / 128) < 0) {
			sector = 7;
		}

		return sector;
	}

	public static final void applyAttack(final Hud source, final boolean quiet) {
		// With no attacker, the hint points straight ahead, which is sector 3 in relativeDirection
		// terms.
		if (source == null) {
			HudOverlay.hintKind = 3;
		}

		HudOverlay.damageFlash = 1;

		if (!quiet) {
			// quiet skips the effect but keeps the flash.
			Player.playEffect(500, 2, 150);
		}
	}

	public static final void takeDamage(final int amount, final Hud source, final boolean showText) {
		// Shows text 111 with the attacker's name and the amount, or text 70 with the amount
		// alone. A zero amount stops after the text.
		if (noNegativeChange) {
			return;
		}

		if (showText) {
			TextBuffer.resetArgs();

			if (source != null) {
				final TextBuffer attackerName = TextBuffer.acquire();
				TextBuffer.formatString((short) 1, (short) (source.def.nameId & 0x3FF), attackerName);
				TextBuffer.addBufferArg(attackerName);
				TextBuffer.addIntArg(amount);
				HudOverlay.showTextWithKind((short) 0, (short) 111);
				attackerName.release();
			} else {
				TextBuffer.addIntArg(amount);
				HudOverlay.showTextWithKind((short) 0, (short) 70);
			}
		}

		if (amount == 0) {
			return;
		}

		if (simulating) {
			adjustSupply(-amount, true);
		} else {
			final int value;
			// before and after express supply in 1/256 of the maximum, value*256/max. Thresholds
			// 26, 78 and 128 are about 10%, 30% and 50%, and only the first threshold crossed
			// posts a warning, and none does when after reaches 0. Example with max 100: 60 taking
			// 15 goes from 153 to 115 and crosses 128. That shows hint 11 when neither inventory
			// 16 nor 17 is held, and hint 10 otherwise, unless either hint was already shown.
			final int before = ((value = supply.get(0)) << 16) / (supply.get(1) << 8);
			final int after;

			if ((after = (value - amount << 16) / (supply.get(1) << 8)) > 0) {
				if (before > 26 && after <= 26) {
					HudOverlay.showTextFlags((short) 112, 3);
				} else if (before > 78 && after <= 78) {
					HudOverlay.showTextFlags((short) 113, 3);
				} else if (before > 128 && after <= 128 && (shownHints & 0xC00) == 0x0) {
					if (inventory[17] == 0 && inventory[16] == 0) {
						tryHint((short) 11, true);
					} else {
						tryHint((short) 10, true);
					}
				}
			}

			adjustSupply(-amount, true);
		}

		// Any damage taken in state 6 drops the player to state 3.
		if (Player.state == 6) {
			Player.setState(3);
		}

		// Death is checked on supply field 0 after the change.
		if (supply.get(0) <= 0) {
			killPlayer();
		}
	}

	public static final void killPlayer() {
		// State 13 marks death, so a second call while dead changes nothing.
		if (Player.state == 13) {
			return;
		}

		++deaths;
		++totalDeaths;
		Sound.playSound(11);
		Player.playEffect(350, 5, 500);
		supply.set(0, 0);
		Player.setState(13);
		GameWorld.focusEntity = null;
	}

	public static final void finishGame(final boolean quiet) {
		// State 25 marks the end. quiet clears the selected unit instead of playing the sound and
		// effect, and Player.finishQuietly carries that choice.
		if (Player.state == 25) {
			return;
		}

		if (quiet) {
			Animation.selectedUnit = null;
		} else {
			Sound.playSound(11);
			Player.playEffect(350, 5, 500);
		}

		Player.finishQuietly = quiet;
		Player.setState(25);
	}

	public static final boolean useAction(final Hud unit, final int tileX, final int tileY) {
		// Phase 13 needs a unit that has input.
		if (supply.phase == 13 && unit.input == null) {
			return false;
		}

		// Allowed when no animation is busy and either no phase is disabled or the current phase
		// is unlocked. A queued animation is dropped unless it is locked.
		if (!Animation.busy && (disabledPhases == 0 || (unlockFlags & 1 << supply.phase) != 0x0)) {
			if (Animation.queued) {
				if (Animation.locked) {
					return false;
				}

				Animation.queued = false;
				Animation.busy = false;
			}

			if (unit.input != null) {
				unit.input.stateFlags &= ~8;
			}

			// In phase 1, units of category 9, or of category 10 with variant 0 or 1, count as a
			// step.
			if (supply.phase == 1 && (unit.def.category == 9 || unit.def.category == 10 && (unit.def.variant == 1 || unit.def.variant == 0))) {
				countStep(false);
			}

			// In the levelData row for the phase, +4 is the ammo index and +5 is the cost; an ammo
			// index of 0 skips the check. When the cost exceeds that ammo, the action is refused
			// with text 116 in phase 13, 114 when none is left, or 115 when there is too little.
			// Example: a cost of 3 with 2 left shows 115.
			final int row = supply.phase * 9;

			if (Animation.levelData[row + 4] != 0) {
				final short count = ammo[Animation.levelData[row + 4]];

				if (Animation.levelData[row + 5] > 0 && count - Animation.levelData[row + 5] < 0) {
					if (supply.phase == 13) {
						HudOverlay.showTextFlags((short) 116, 3);
					} else if (count == 0) {
						HudOverlay.showTextFlags((short) 114, 3);
					} else {
						HudOverlay.showTextFlags((short) 115, 3);
					}

					return false;
				}
			}

			Animation.startBattle(null, unit, tileX, tileY);
			return true;
		}

		return false;
	}

	public static final boolean useItem(final int tech) {
		// An empty slot refuses the item, except for item 22, which spends ammo[3] instead and is
		// not consumed.
		if (inventory[tech] == 0 && tech != 22) {
			return false;
		}

		boolean refresh = true;
		boolean consume = true;

		switch (tech) {
		// Item 0 stacks effect 10, whose value raises the supply maximum through stats[25].
		// recomputeStats runs first so that the higher maximum is in place before the heal of 20,
		// which would otherwise be refused at the old maximum.
		case 0: {
			if (!tryCooldown(10, 20, 31)) {
				return false;
			}

			recomputeStats();
			adjustSupply(20, true);
			break;
		}

		case 1: {
			if (!tryCooldown(7, 5, 31)) {
				return false;
			}

			recomputeStats();
			break;
		}

		// Item 2 starts effect 9, which makes tryCooldown refuse effect 13 while it runs, and it
		// also clears any running effect 13 at once.
		case 2: {
			if (!tryCooldown(9, 0, 11)) {
				return false;
			}

			clearCooldown(13);
			recomputeStats();
			break;
		}

		case 3: {
			// Items 3 and 10 apply several effects and succeed if any one of them stacks.
			boolean applied = false;

			if (tryCooldown(8, 25, 31)) {
				applied = true;
			}

			if (tryCooldown(5, 20, 31)) {
				applied = true;
			}

			if (applied) {
				recomputeStats();
			} else {
				return false;
			}

			break;
		}

		case 4: {
			if (!tryCooldown(12, 10, 11)) {
				return false;
			}

			recomputeStats();
			break;
		}

		case 5: {
			if (!tryCooldown(3, 5, 31)) {
				return false;
			}

			recomputeStats();
			break;
		}

		case 6: {
			if (!tryCooldown(4, 25, 31)) {
				return false;
			}

			recomputeStats();
			break;
		}

		case 7: {
			if (!tryCooldown(6, 25, 31)) {
				return false;
			}

			recomputeStats();
			break;
		}

		case 8: {
			// Item 8 is refused while effect 2 runs, and it does not refresh the world.
			if (cooldowns[2] != 0) {
				return false;
			}

			refresh = false;
			tryCooldown(2, 0, 21);
			recomputeStats();
			break;
		}

		case 9: {
			if (!tryCooldown(8, 100, 31)) {
				return false;
			}

			recomputeStats();
			break;
		}

		case 10: {
			boolean applied = false;

			if (tryCooldown(6, 25, 31)) {
				applied = true;
			}

			if (tryCooldown(8, 25, 31)) {
				applied = true;
			}

			if (tryCooldown(4, 25, 31)) {
				applied = true;
			}

			if (tryCooldown(7, 5, 31)) {
				applied = true;
			}

			if (applied) {
				recomputeStats();
			} else {
				return false;
			}

			break;
		}

		case 11: {
			// Items 11 and 12 add 50 and 10 to the time pool and are refused once the pool is at
			// 200.
			if (!addTime(50)) {
				return false;
			}

			break;
		}

		case 12: {
			if (!addTime(10)) {
				return false;
			}

			break;
		}

		case 16: {
			if (!adjustSupply(20, true)) {
				return false;
			}

			break;
		}

		case 17: {
			if (!adjustSupply(80, true)) {
				return false;
			}

			break;
		}

		case 22: {
			// The non-short-circuit | runs both the heal and the effect, and either success
			// counts.
			final boolean applied = adjustSupply(25, true) | tryCooldown(11, 100, 3);
			consume = false;

			if (applied) {
				ammo[3] -= 25;
				recomputeStats();
			} else {
				return false;
			}

			break;
		}

		case 23: {
			// Item 23 reports success without sound, consumption or refresh.
			return true;
		}

		default: {
			return false;
		}
		}

		Sound.playSound(13);

		if (consume) {
			--inventory[tech];
		}

		if (refresh) {
			GameWorld.refresh();
		}

		return true;
	}

	public static final boolean tryStat(final int kind, final int index, final int amount) {
		return tryStatFlag(kind, index, amount, false);
	}

	public static final boolean tryStatFlag(final int kind, final int index, final int amount, final boolean quiet) {
		// Gains are not forced live here, so they are deferred while simulating.
		return applyStat(kind, index, amount, quiet, false);
	}

	private static boolean applyStat(final int kind, final int index, final int amount, final boolean quiet, final boolean forceLive) {
		// Kinds are 0 for inventory, 1 for phase unlocks, 2 for ammo and 3 for supply. Zero
		// amounts and unknown kinds return false.
		if (amount == 0) {
			return false;
		}

		final int bit = 1 << index;

		switch (kind) {
		case 0: {
			// While simulating, gains go into the pending arrays and are applied later by
			// markPaused or updateMoves. forceLive forces a gain to be written to the live arrays.
			final short[] levels = (simulating && !forceLive) ? pendingInventory : inventory;
			// Caps the result at 9999 for money (index 24) and at 999 otherwise, and refuses a
			// result below 0 without writing.
			int newLevel = amount + levels[index];

			if (index == 24) {
				if (newLevel > 9999) {
					newLevel = 9999;
				}
			} else if (newLevel > 999) {
				newLevel = 999;
			}

			if (newLevel < 0) {
				return false;
			}

			// A live gain of index 13 is not stored. Instead the whole new level, current plus
			// amount, becomes an ammo[3] gain of 20 each, capped at 100. Example: adding 2 to 0
			// gives 40 of ammo[3].
			if (index == 13 && (!simulating || forceLive)) {
				applyStat(2, 3, newLevel * 20, true, true);
			} else {
				levels[index] = (short) newLevel;
			}

			// The first non-quiet gain of each index is announced, while allowed is set.
			if (!quiet) {
				if (allowed && (seenItems & bit) == 0x0) {
					seenItems |= bit;
					Player.announceNewItem(Effect.findByKind(6, 0, index));
				}
			}

			break;
		}

		case 1: {
			// Granting a mode phase live fills ammo[7] to 100 and first removes all four mode
			// bits, so the new phase replaces any other. While simulating, the grant is refused.
			if (isModePhase(index) && amount > 0) {
				if (simulating) {
					return false;
				}

				tryStatFlag(2, 7, 100, true);
				unlockFlags &= -17;
				unlockFlags &= -9;
				unlockFlags &= -65;
				unlockFlags &= -33;
			}

			final boolean wasLocked = (unlockFlags & bit) == 0x0;

			// Losing a phase works only live, and switches away if it was the current phase. It
			// returns true even while simulating, when nothing changed.
			if (amount < 0) {
				if (!simulating || forceLive) {
					unlockFlags = (unlockFlags & ~bit);

					if (index == supply.phase) {
						nextPhase();
					}
				}

				return true;
			}

			if (simulating && !forceLive) {
				pendingUnlockFlags |= bit;
			} else {
				unlockFlags = (unlockFlags | bit);
			}

			if (!quiet) {
				notifyOnce(index);
			}

			// A newly unlocked phase becomes current when not simulating.
			if (wasLocked && !simulating) {
				setPhase(index);
			}

			break;
		}

		case 2: {
			// Index 6 bypasses the pending array and is capped at 5; the others are capped at 100.
			// A result below 0 is refused.
			final short[] counts = (simulating && !forceLive && index != 6) ? pendingAmmo : ammo;
			int newCount;

			if ((newCount = amount + counts[index]) > 100) {
				newCount = 100;
			}

			if (index == 6 && newCount > 5) {
				newCount = 5;
			}

			if (newCount < 0) {
				return false;
			}

			counts[index] = (short) newCount;

			if (!quiet) {
				if (allowed && (seenUnits & bit) == 0x0) {
					seenUnits |= bit;
					Player.announceNewItem(Effect.findByKind(6, 2, index));
				}
			}

			HudOverlay.pendingFlags |= 0x4;
			break;
		}

		case 3: {
			// Kind 3 is a supply change that shows its gain text.
			adjustSupply(amount, true);
			break;
		}

		default: {
			return false;
		}
		}

		return true;
	}

	public static final void unlockLastPhase() {
		// Bit 14 is kept only until setPhase moves to another phase.
		unlockFlags |= 16384;
		setPhase(14);
	}

	public static final void registerAction(final short id, final int status) {
		// Status 0 appends a new entry with both bits clear, even if the id is already registered.
		if (status == 0) {
			if (actionCount == 8) {
				App.showErrorCode(39);
				return;
			}

			actionMask &= (byte) ~(1 << actionCount);
			actionFlags &= (byte) ~(1 << actionCount);
			actionIds[actionCount++] = id;
			return;
		} else {
			// Status 1 or 2 sets the mask or flag bit of the first entry with that id. If there is
			// none, it appends a new entry with only that bit set and its parameter zeroed. With
			// eight entries already, error 39 is shown and nothing is stored.
			for (int i = 0; i < actionCount; ++i) {
				if (id == actionIds[i]) {
					if (status == 1) {
						actionMask |= (byte) (1 << i);
					} else if (status == 2) {
						actionFlags |= (byte) (1 << i);
					}

					return;
				}
			}

			if (actionCount == 8) {
				App.showErrorCode(39);
				return;
			}

			if (status == 1) {
				actionMask |= (byte) (1 << actionCount);
				actionFlags &= (byte) ~(1 << actionCount);
			} else if (status == 2) {
				actionMask &= (byte) ~(1 << actionCount);
				actionFlags |= (byte) (1 << actionCount);
			}

			actionParams[actionCount] = 0;
			actionIds[actionCount++] = id;
		}
	}

	public static final void setActionParam(final int id, final int high, final int low) {
		// Writes only the first entry with a matching id; an unknown id is ignored. Example: high
		// 3 and low 5 store 101.
		for (int i = 0; i < actionCount; ++i) {
			if (id == actionIds[i]) {
				// Packs two values into one short: high in the high bits and low in the low five
				// bits, so low must be below 32.
				actionParams[i] = (short) (high << 5 | low);
				return;
			}
		}
	}

	public static final boolean hasAction(final int slot) {
		if ((actionMask & 1 << slot) != 0x0) {
			return true;
		}

		return false;
	}

	public static final boolean hasActionFlag(final int slot) {
		if ((actionFlags & 1 << slot) != 0x0) {
			return true;
		}

		return false;
	}

	public static final void writeTime(final int millis, final TextBuffer textBuffer) {
		// Formats the time as hours:mm:ss with the hours unpadded. Example: 3723500 ms gives 3723
		// s and 62 min, so 1:02:03.
		textBuffer.setSize(0);

		final int totalSeconds = millis / 1000;
		final int totalMinutes = totalSeconds / 60;
		final int hours = totalMinutes / 60;
		final int minutes = totalMinutes % 60;
		textBuffer.appendInt(hours);
		textBuffer.appendString(":");

		if (minutes < 10) {
			textBuffer.appendString("0");
		}

		textBuffer.appendInt(minutes);
		textBuffer.appendString(":");
		final int seconds = totalSeconds - totalMinutes * 60;

		if (seconds < 10) {
			textBuffer.appendString("0");
		}

		textBuffer.appendInt(seconds);
	}

	public static final boolean tryHint(final short hint, final boolean force) {
		// Nothing is shown while GameWorld reports an active target, even when forced. force skips
		// both the allowed gate and the shown-once check.
		if (GameWorld.hasActiveTarget()) {
			return false;
		}

		if (!allowed && !force) {
			return false;
		}

		if ((shownHints & 1 << hint) != 0x0 && !force) {
			return false;
		}

		shownHints |= 1 << hint;
		Player.showTutorialHint(hint);

		// Hint 5 does not refresh the player in state 3.
		if (hint != 5 && Player.state == 3) {
			Player.refresh();
		}

		return true;
	}

	public static final void notifyOnce(final int phaseIndex) {
		// Announces a phase once, and only while allowed is set.
		if (!allowed) {
			return;
		}

		if ((seenPhases & 1 << phaseIndex) != 0x0) {
			return;
		}

		seenPhases |= 1 << phaseIndex;
		Player.announceNewItem(Effect.findByKind(6, 1, phaseIndex));
	}

	public static final void drawPanel(final Painter painter) {
		// Nothing is drawn when there are no entries or in state 8.
		if (statCount == 0 || Player.state == 8) {
			return;
		}

		final int right = Player.viewRect[0] + Player.viewRect[2];
		final int defaultLeft = right - 17;
		final int top = Player.viewRect[1] + 2;
		int i = 0;
		int overflow = 0;
		int shownCount;

		// At most six rows are drawn; more entries add a marker below them.
		if ((shownCount = statCount) > 6) {
			shownCount = 6;
			overflow = 1;
		}

		int height = shownCount * 13 + 6;
		int left = defaultLeft;

		// The box widens leftward from the right edge to fit the widest value among the numbered
		// kinds: 17 px by default, 27 for one digit, 35 for two and 43 for three or more, which
		// ends the search. A later one-digit value does not narrow a box already at 35. Example:
		// values +5 and +12 give right-35.
		for (int k = 0; k < 15; ++k) {
			if (stats[k] > 0 && (1 << k & 0x3A07) == 0x0) {
				if (stats[k + 15] > 99 || stats[k + 15] < -99) {
					left = right - 43;
					break;
				}

				if (stats[k + 15] <= 9 && stats[k + 15] >= -9) {
					if (left == right - 17) {
						left = right - 27;
					}
				} else {
					left = right - 35;
				}
			}
		}

		final int width = right - left + 4;
		int rowY = top;

		if (overflow != 0) {
			height += 5;
		}

		painter.setColor(0);
		painter.fillRect(left - 5, rowY - 2, width, height);
		painter.setColor(-5592406);
		painter.drawRect(left - 5, rowY - 2, width, height);
		final int textX = right - 18;

		// Kinds in mask 0x3A07 show only an icon; kind 8 shows '%' followed by its value; the
		// others show a signed value.
		for (int j = 0; j < 15; ++j) {
			if (i >= 6) {
				break;
			}

			if (stats[j] != 0) {
				++i;
				final short value = stats[j + 15];
				final short duration = stats[j];
				final TextBuffer line = TextBuffer.acquire();
				line.setSize(0);

				if (j == 8) {
					line.appendChar('%');
					line.appendInt(value);
				} else if ((1 << j & 0x3A07) == 0x0) {
					if (value >= 0) {
						line.appendChar('+');
						line.appendInt(value);
					} else {
						line.appendInt(value);
					}
				}

				painter.drawText(line, textX, rowY + 2, 24);
				painter.drawIcon(j, textX + 3, rowY + 1);

				// For 600 frames after statsShownFrame the duration is drawn as well, and
				// Player.overlayDirty is set while it is.
				if (App.frameCounter - statsShownFrame < 600) {
					line.setSize(0);
					line.appendInt(duration);
					painter.drawText(line, textX + 8, rowY + 2, 17);
					Player.overlayDirty = true;
				}

				line.release();
				rowY += 13;
			}
		}

		if (overflow != 0) {
			final TextBuffer marker = TextBuffer.acquire();
			marker.setSize(0);
			marker.appendChar('\u0085');
			painter.drawText(marker, left + width / 2 - 4, rowY - 4, 1);
			marker.release();
		}
	}

	public static final void setScenario(final short scenario) {
		// scenarioId is kept in step with GameWorld.statusValues[14].
		GameWorld.statusValues[14] = (scenarioId = scenario);
	}

	public static final boolean load(final DataInputStream dataInputStream) throws IOException {
		// Reads the fields in exactly the order save writes them, so any change must be made in
		// both methods.
		baseStats.read(dataInputStream, true);
		supply.read(dataInputStream, true);
		setScenario(dataInputStream.readShort());
		unlockFlags = dataInputStream.readInt();
		pendingUnlockFlags = dataInputStream.readInt();
		turnNumber = (dataInputStream.readByte() & 0xFF);
		progress = dataInputStream.readInt();
		// The goal is not stored; it is rebuilt from the turn.
		nextProgressGoal = progressGoal(turnNumber);
		playTime = dataInputStream.readInt();
		totalTicks = dataInputStream.readInt();
		counterA = dataInputStream.readInt();
		finishedLevels = dataInputStream.readInt();
		dayTargetLevels = dataInputStream.readInt();
		disabledPhases = dataInputStream.readInt();
		lastSource = dataInputStream.readByte();
		savedValue = dataInputStream.readInt();
		markTick = dataInputStream.readInt();
		marked = dataInputStream.readBoolean();
		level = dataInputStream.readShort();
		simulating = dataInputStream.readBoolean();
		setMode(dataInputStream.readShort());
		selectedIndex = dataInputStream.readInt();
		openLocks = dataInputStream.readInt();
		attemptsLow = dataInputStream.readInt();
		attemptsHigh = dataInputStream.readInt();
		steps = dataInputStream.readInt();
		lastRoll = dataInputStream.readByte();

		for (int i = 0; i < 9; ++i) {
			ammo[i] = dataInputStream.readShort();
		}

		for (int j = 0; j < 9; ++j) {
			pendingAmmo[j] = dataInputStream.readShort();
		}

		for (int k = 0; k < 26; ++k) {
			inventory[k] = dataInputStream.readShort();
		}

		for (int l = 0; l < 26; ++l) {
			pendingInventory[l] = dataInputStream.readShort();
		}

		// The cooldown block is present only when the saved activeCount is nonzero, and each
		// triple is read as depth, time, value.
		if ((activeCount = dataInputStream.readByte()) == 0) {
			for (int i = 0; i < 18; ++i) {
				cooldowns[i + 36] = 0;
				cooldowns[i] = 0;
				cooldowns[i + 18] = 0;
			}
		} else {
			for (int i = 0; i < 18; ++i) {
				cooldowns[i + 36] = dataInputStream.readShort();
				cooldowns[i] = dataInputStream.readShort();
				cooldowns[i + 18] = dataInputStream.readShort();
			}
		}

		// The alternate block, with its own count byte, exists only in saves made while
		// simulating.
		if ((activeCountAlt = (simulating ? dataInputStream.readByte() : 0)) == 0) {
			for (int i = 0; i < 18; ++i) {
				altCooldowns[i + 36] = 0;
				altCooldowns[i] = 0;
				altCooldowns[i + 18] = 0;
			}
		} else {
			for (int i = 0; i < 18; ++i) {
				altCooldowns[i + 36] = dataInputStream.readShort();
				altCooldowns[i] = dataInputStream.readShort();
				altCooldowns[i + 18] = dataInputStream.readShort();
			}
		}

		for (int i = 0; i < 8; ++i) {
			counters[i] = dataInputStream.readInt();
		}

		persistedFlag = dataInputStream.readBoolean();
		// stats are not saved, so they are rebuilt from cooldowns, and supply is then rebuilt from
		// baseStats.
		recomputeStats();
		updateSupply();
		return true;
	}

	public static final boolean save(final DataOutputStream dataOutputStream) throws IOException {
		baseStats.write(dataOutputStream, true);
		supply.write(dataOutputStream, true);
		dataOutputStream.writeShort(scenarioId);
		dataOutputStream.writeInt(unlockFlags);
		dataOutputStream.writeInt(pendingUnlockFlags);
		dataOutputStream.writeByte(turnNumber);
		dataOutputStream.writeInt(progress);
		// playTime grows by the time since the last save before it is written.
		final int elapsedTime = App.elapsedTime;
		playTime += elapsedTime - lastSaveTime;
		lastSaveTime = elapsedTime;
		dataOutputStream.writeInt(playTime);
		dataOutputStream.writeInt(totalTicks);
		dataOutputStream.writeInt(counterA);
		dataOutputStream.writeInt(finishedLevels);
		dataOutputStream.writeInt(dayTargetLevels);
		dataOutputStream.writeInt(disabledPhases);
		dataOutputStream.writeByte(lastSource);
		dataOutputStream.writeInt(savedValue);
		dataOutputStream.writeInt(markTick);
		dataOutputStream.writeBoolean(marked);
		dataOutputStream.writeShort(level);
		dataOutputStream.writeBoolean(simulating);
		dataOutputStream.writeShort(lastMode);
		dataOutputStream.writeInt(selectedIndex);
		dataOutputStream.writeInt(openLocks);
		dataOutputStream.writeInt(attemptsLow);
		dataOutputStream.writeInt(attemptsHigh);
		dataOutputStream.writeInt(steps);
		dataOutputStream.writeByte(lastRoll);

		for (int i = 0; i < 9; ++i) {
			dataOutputStream.writeShort(ammo[i]);
		}

		for (int j = 0; j < 9; ++j) {
			dataOutputStream.writeShort(pendingAmmo[j]);
		}

		for (int k = 0; k < 26; ++k) {
			dataOutputStream.writeShort(inventory[k]);
		}

		for (int l = 0; l < 26; ++l) {
			dataOutputStream.writeShort(pendingInventory[l]);
		}

		// The count byte comes first, so load can tell whether the block follows.
		dataOutputStream.writeByte(activeCount);

		if (activeCount != 0) {
			for (int i = 0; i < 18; ++i) {
				dataOutputStream.writeShort(cooldowns[i + 36]);
				dataOutputStream.writeShort(cooldowns[i]);
				dataOutputStream.writeShort(cooldowns[i + 18]);
			}
		}

		if (simulating) {
			dataOutputStream.writeByte(activeCountAlt);

			if (activeCountAlt != 0) {
				for (int i = 0; i < 18; ++i) {
					dataOutputStream.writeShort(altCooldowns[i + 36]);
					dataOutputStream.writeShort(altCooldowns[i]);
					dataOutputStream.writeShort(altCooldowns[i + 18]);
				}
			}
		}

		for (int i = 0; i < 8; ++i) {
			dataOutputStream.writeInt(counters[i]);
		}

		dataOutputStream.writeBoolean(persistedFlag);
		return true;
	}

	public static final void placePlayerEntity() {
		// Removes the player's entity and reinserts it at its view tile, but only while the view
		// lies inside 0..2047 on both axes, which is 32 tiles of 64 units.
		removePlayerEntity();
		final Hud player = GameWorld.entityPool[1];

		if (Player.viewX >= 0 && Player.viewX <= 2047 && Player.viewY >= 0 && Player.viewY <= 2047) {
			GameWorld.insertEntity(player, Player.viewX >> 6, Player.viewY >> 6);
		}
	}

	private static void removePlayerEntity() {
		final Hud player;

		// The entity is removed only when flag bit 0x100000 is set on it.
		if (((player = GameWorld.entityPool[1]).flags & 0x100000) != 0x0) {
			GameWorld.removeEntity(player);
		}
	}

	public static final void updateSupply() {
		// Each derived field is its base value plus the bonus of one effect kind: the maximum with
		// kind 10 (stats[25]), field 4 with kind 5, field 5 with kind 7 minus kind 13, field 3
		// with kind 4, and field 6 with kind 6. Field 7 is copied.
		supply.set(1, baseStats.get(1) + stats[25]);
		supply.set(0, supply.get(0));
		supply.set(4, baseStats.get(4) + stats[20]);
		supply.set(5, baseStats.get(5) + stats[22] - stats[28]);
		supply.set(3, baseStats.get(3) + stats[19]);
		supply.set(6, baseStats.get(6) + stats[21]);
		supply.set(7, baseStats.get(7));
	}

	public static final void recomputeStats() {
		// Rebuilds stats from scratch; only timers above zero contribute.
		for (int i = 0; i < 15; ++i) {
			stats[i] = (stats[i + 15] = 0);
		}

		statCount = 0;

		for (int j = 0; j < 18; ++j) {
			final int time = cooldowns[j];
			final int value = cooldowns[j + 18];

			if (time != 0) {
				if (time > 0) {
					switch (j) {
					// Kind 14 lowers fields 4 and 3 by its value and lowers its own value slot by
					// four per stack; it shows its duration in slots 5, 4 and 14.
					case 14: {
						stats[20] -= value;
						stats[5] = (short) time;
						stats[19] -= value;
						stats[4] = (short) time;
						stats[29] -= cooldowns[j + 36] << 2;
						stats[14] = (short) time;
						break;
					}

					// Kinds 15 and 17 raise fields 4 and 3 by their value and lower field 5 by one
					// and a half times it, shown in slots 5, 4 and 7.
					case 15:
					case 17: {
						stats[20] += value;
						stats[5] = (short) time;
						stats[19] += value;
						stats[4] = (short) time;
						stats[22] -= value + value / 2;
						stats[7] = (short) time;
						break;
					}

					// Kind 16 lowers field 5, shown in slot 7.
					case 16: {
						stats[22] -= value;
						stats[7] = (short) time;
						break;
					}

					default: {
						stats[j + 15] += value;
						stats[j] = (short) time;
						break;
					}
					}
				}
			}
		}

		// An entry with a duration stays when its kind is in mask 0x1A07 or its value is nonzero;
		// the rest are dropped and not counted.
		for (int k = 0; k < 15; ++k) {
			if (stats[k] > 0) {
				if ((0x1A07 & 1 << k) != 0x0 || stats[k + 15] != 0) {
					++statCount;
				} else {
					stats[k] = 0;
				}
			}
		}

		updateSupply();
	}

	public static final void clearCooldown(final int id) {
		// Id 18 clears every effect at once.
		if (id == 18) {
			activeCount = 0;

			for (int i = 0; i < 18; ++i) {
				cooldowns[i] = (cooldowns[i + 36] = (cooldowns[i + 18] = 0));
			}
		} else {
			// Clearing an effect that is not stacked does nothing; clearing id 17 also fades back.
			if (cooldowns[id + 36] == 0) {
				return;
			}

			if (id == 17) {
				MapRenderer.startFade(1, 0, 2000);
			}

			cooldowns[id + 18] = 0;
			cooldowns[id + 36] = 0;
			cooldowns[id] = 0;
			--activeCount;
		}

		recomputeStats();
	}

	public static final boolean tryCooldown(final int id, final int value, final int time) {
		// No effects start while simulating.
		if (simulating) {
			return false;
		}

		if (id == 13 && stats[9] > 0) {
			return false;
		}

		final int depth;

		// Each cooldown can stack up to three times, but ids 12 and 9 can only be applied once.
		// Slot id+36 holds the stack depth, id+18 the accumulated value and id the remaining time.
		if ((depth = cooldowns[id + 36] + 1) <= 3 && (id != 12 && id != 9 || depth <= 1)) {
			// The first stack counts toward activeCount. For id 17 it also resets Archive.pos and
			// fades the map.
			if (depth == 1) {
				++activeCount;

				if (id == 17) {
					Archive.pos = 0;

					if (Archive.mode > 0) {
						Archive.mode = -1;
					}

					MapRenderer.startFade(1024, 0, 2000);
				}
			}

			// The value adds up over stacks, while the timer restarts at the latest time. Example:
			// item 5 used three times leaves kind 3 at depth 3, value 15 and time 31, and a fourth
			// use is refused.
			cooldowns[id + 18] += value;
			cooldowns[id] = time;
			cooldowns[id + 36] = depth;
			return true;
		}

		// A refused id 14 still has its timer restarted.
		if (id == 14) {
			cooldowns[id] = time;
		}

		return false;
	}

	public static final Hud playerEntity() {
		return GameWorld.entityPool[1];
	}

	public static final void setEffect(final int index) {
		Effect source = null;
		// Copies the look of the effect at index into the phase-14 record. Index 15, or no effect
		// found, restores fixed defaults.
		final Effect weapon = Effect.findByKind(6, 1, 14);

		if (index != 15) {
			source = Effect.findByIndex(index);
		}

		if (source != null) {
			weapon.mode = source.mode;
			weapon.spriteId = source.spriteId;
			weapon.nameId = source.nameId;
			weapon.descId = source.descId;
			return;
		}

		weapon.mode = 15;
		weapon.spriteId = 159;
		weapon.nameId = 159;
		weapon.descId = 159;
	}

	public static final void grantAll() {
		if (!simulating) {
			// With a mode phase unlocked, it moves to the next of bits 3 to 6 in turn, with 6
			// going back to 3. With none unlocked, bit 3 is unlocked.
			if (hasModePhase()) {
				for (int i = 0; i <= 3; ++i) {
					if ((unlockFlags & 1 << 3 + i) != 0x0) {
						unlockFlags &= ~(1 << 3 + i);
						unlockFlags |= 1 << 3 + (i + 1) % 4;
						break;
					}
				}
			} else {
				unlockFlags |= 8;
			}

			// The mask sets bits 0 to 2 and 7 to 13, which is every phase except the mode phases
			// and 14.
			unlockFlags |= 16263;
			// Stepping down and back up revalidates the current phase against the new unlocks.
			prevPhase();
			nextPhase();
		}

		// Every ammo index except 8 is filled. Every inventory index except money is raised to
		// 999, with index 13 becoming ammo[3] when not simulating, and money is raised to 9999.
		for (int j = 0; j < 9; ++j) {
			if (j != 8) {
				tryStatFlag(2, j, 100, true);
			}
		}

		for (int k = 0; k < 26; ++k) {
			if (k != 24) {
				tryStatFlag(0, k, 999, true);
				Player.tally = 0;
			}
		}

		tryStatFlag(0, 24, 9999, true);
		// Supply is refilled to its maximum.
		supply.set(0, supply.get(1));
	}

	public static void startLevel(final int level) {
		// A running simulation is ended, keeping the move and its gains.
		if (simulating) {
			updateMoves(false);
		}

		// Position and facing survive resetAll; the height is resampled from the terrain.
		final int x = Player.posX;
		final int y = Player.posY;
		final int facing = Player.facing;
		resetAll();
		Player.startX = x;
		Player.savedX = x;
		Player.viewX = x;
		Player.posX = x;
		Player.startY = y;
		Player.savedY = y;
		Player.viewY = y;
		Player.posY = y;
		Player.posZ = (Player.viewZ = MapRenderer.sampleHeight(Player.posX, Player.posY) + 36);
		Player.savedFacing = facing;
		Player.viewFacing = facing;
		Player.facing = facing;
		Player.viewPitch = 0;
		Player.pitch = 0;
		Game.level = level;
		final boolean wasAllowed = Game.allowed;
		// allowed is off during the grants, so they raise no announcements or unforced hints.
		Game.allowed = false;
		unlockFlags = 0;
		GameWorld.flagsWord = 0;

		// Each level has a cumulative starting kit; level 1 and unknown levels get none.
		// advanceProgress can level up here and build its messages.
		switch (level) {
		case 2: {
			tryStatFlag(1, 1, 1, false);
			tryStatFlag(1, 0, 1, false);
			addTime(33);
			tryStatFlag(0, 17, 23, false);
			tryStatFlag(0, 11, 4, false);
			tryStatFlag(0, 12, 3, false);
			tryStatFlag(2, 1, 100, false);
			tryStatFlag(0, 24, 4, false);
			advanceProgress(638);
			addResource(3, 4);
			addResource(4, 2);
			addResource(5, 11);
			addResource(7, 4);
			break;
		}

		case 3: {
			tryStatFlag(1, 2, 1, false);
			tryStatFlag(1, 1, 1, false);
			tryStatFlag(1, 0, 1, false);
			tryStatFlag(1, 3, 100, false);
			addTime(4);
			tryStatFlag(0, 17, 34, false);
			tryStatFlag(0, 11, 12, false);
			tryStatFlag(0, 12, 6, false);
			tryStatFlag(2, 1, 100, false);
			tryStatFlag(2, 3, 90, false);
			tryStatFlag(0, 24, 39, false);
			advanceProgress(1519);
			addResource(3, 13);
			addResource(4, 5);
			addResource(5, 10);
			addResource(6, 6);
			addResource(7, 10);
			GameWorld.flagsWord = 1;
			break;
		}

		case 4: {
			tryStatFlag(1, 7, 1, false);
			tryStatFlag(1, 2, 1, false);
			tryStatFlag(1, 1, 1, false);
			tryStatFlag(1, 0, 1, false);
			tryStatFlag(1, 4, 100, false);
			addTime(4);
			tryStatFlag(0, 17, 44, false);
			tryStatFlag(0, 11, 5, false);
			tryStatFlag(0, 12, 26, false);
			tryStatFlag(2, 1, 73, false);
			tryStatFlag(2, 3, 30, false);
			tryStatFlag(2, 2, 24, false);
			tryStatFlag(0, 24, 59, false);
			advanceProgress(2622);
			addResource(3, 14);
			addResource(4, 10);
			addResource(5, 9);
			addResource(6, 14);
			addResource(7, 20);
			GameWorld.flagsWord = 1;
			break;
		}

		case 5: {
			tryStatFlag(1, 9, 1, false);
			tryStatFlag(1, 8, 1, false);
			tryStatFlag(1, 7, 1, false);
			tryStatFlag(1, 2, 1, false);
			tryStatFlag(1, 1, 1, false);
			tryStatFlag(1, 0, 1, false);
			tryStatFlag(1, 5, 100, false);
			addTime(34);
			tryStatFlag(0, 17, 79, false);
			tryStatFlag(0, 16, 31, false);
			tryStatFlag(0, 11, 9, false);
			tryStatFlag(0, 12, 40, false);
			tryStatFlag(2, 1, 84, false);
			tryStatFlag(2, 3, 85, false);
			tryStatFlag(2, 2, 88, false);
			tryStatFlag(2, 4, 55, false);
			tryStatFlag(0, 24, 73, false);
			advanceProgress(3594);
			addResource(3, 14);
			addResource(4, 12);
			addResource(5, 9);
			addResource(6, 18);
			addResource(7, 28);
			GameWorld.flagsWord = 2;
			break;
		}

		case 6: {
			tryStatFlag(1, 10, 1, false);
			tryStatFlag(1, 9, 1, false);
			tryStatFlag(1, 8, 1, false);
			tryStatFlag(1, 7, 1, false);
			tryStatFlag(1, 2, 1, false);
			tryStatFlag(1, 1, 1, false);
			tryStatFlag(1, 0, 1, false);
			tryStatFlag(1, 5, 100, false);
			addTime(24);
			tryStatFlag(0, 17, 116, false);
			tryStatFlag(0, 16, 54, false);
			tryStatFlag(0, 11, 22, false);
			tryStatFlag(0, 12, 2, false);
			tryStatFlag(2, 1, 88, false);
			tryStatFlag(2, 3, 60, false);
			tryStatFlag(2, 2, 100, false);
			tryStatFlag(2, 4, 100, false);
			tryStatFlag(2, 5, 20, false);
			tryStatFlag(0, 24, 101, false);
			advanceProgress(4749);
			addResource(3, 24);
			addResource(4, 13);
			addResource(5, 9);
			addResource(6, 18);
			addResource(7, 34);
			GameWorld.flagsWord = 3;
			break;
		}

		case 7: {
			tryStatFlag(1, 11, 1, false);
			tryStatFlag(1, 10, 1, false);
			tryStatFlag(1, 9, 1, false);
			tryStatFlag(1, 8, 1, false);
			tryStatFlag(1, 7, 1, false);
			tryStatFlag(1, 2, 1, false);
			tryStatFlag(1, 1, 1, false);
			tryStatFlag(1, 0, 1, false);
			tryStatFlag(1, 5, 100, false);
			addTime(44);
			tryStatFlag(0, 17, 132, false);
			tryStatFlag(0, 16, 72, false);
			tryStatFlag(0, 11, 23, false);
			tryStatFlag(0, 12, 12, false);
			tryStatFlag(2, 1, 70, false);
			tryStatFlag(2, 3, 40, false);
			tryStatFlag(2, 2, 66, false);
			tryStatFlag(2, 4, 60, false);
			tryStatFlag(2, 5, 63, false);
			tryStatFlag(0, 24, 168, false);
			advanceProgress(5971);
			addResource(3, 25);
			addResource(4, 14);
			addResource(5, 8);
			addResource(6, 18);
			addResource(7, 40);
			GameWorld.flagsWord = 3;
			break;
		}

		case 8: {
			tryStatFlag(1, 12, 1, false);
			tryStatFlag(1, 11, 1, false);
			tryStatFlag(1, 10, 1, false);
			tryStatFlag(1, 9, 1, false);
			tryStatFlag(1, 8, 1, false);
			tryStatFlag(1, 7, 1, false);
			tryStatFlag(1, 2, 1, false);
			tryStatFlag(1, 1, 1, false);
			tryStatFlag(1, 0, 1, false);
			tryStatFlag(1, 5, 100, false);
			addTime(38);
			tryStatFlag(0, 17, 146, false);
			tryStatFlag(0, 16, 94, false);
			tryStatFlag(0, 11, 27, false);
			tryStatFlag(0, 12, 20, false);
			tryStatFlag(2, 1, 89, false);
			tryStatFlag(2, 3, 25, false);
			tryStatFlag(2, 2, 94, false);
			tryStatFlag(2, 4, 52, false);
			tryStatFlag(2, 5, 100, false);
			tryStatFlag(0, 24, 168, false);
			advanceProgress(7198);
			addResource(3, 27);
			addResource(4, 16);
			addResource(5, 8);
			addResource(6, 22);
			addResource(7, 46);
			GameWorld.flagsWord = 4;
			break;
		}

		case 9:
		case 10: {
			tryStatFlag(1, 13, 1, false);
			tryStatFlag(1, 12, 1, false);
			tryStatFlag(1, 11, 1, false);
			tryStatFlag(1, 10, 1, false);
			tryStatFlag(1, 9, 1, false);
			tryStatFlag(1, 8, 1, false);
			tryStatFlag(1, 7, 1, false);
			tryStatFlag(1, 2, 1, false);
			tryStatFlag(1, 1, 1, false);
			tryStatFlag(1, 0, 1, false);
			tryStatFlag(1, 5, 100, false);
			addTime(27);
			tryStatFlag(0, 17, 160, false);
			tryStatFlag(0, 16, 90, false);
			tryStatFlag(0, 11, 23, false);
			tryStatFlag(0, 12, 28, false);
			tryStatFlag(2, 1, 29, false);
			tryStatFlag(2, 3, 8, false);
			tryStatFlag(2, 2, 44, false);
			tryStatFlag(2, 4, 55, false);
			tryStatFlag(2, 5, 90, false);
			tryStatFlag(2, 6, 5, false);
			tryStatFlag(0, 24, 174, false);
			advanceProgress(8281);
			addResource(3, 27);
			addResource(4, 17);
			addResource(5, 8);
			addResource(6, 22);
			addResource(7, 46);
			GameWorld.flagsWord = 4;
			break;
		}
		}

		// Index 18 is given again because resetAll ran before.
		tryStatFlag(0, 18, 1, false);
		Game.allowed = wasAllowed;
		// Selects the first usable unlocked phase above phase 0; if there is none, phase 0 stays.
		nextPhase();
		Player.needsUpdate = true;
	}

	public static boolean addTime(final int amount) {
		final int value;

		// The time pool in supply field 2 is kept in 0..200, and gains are refused only once it is
		// at 200. So 190 plus 50 ends at 200 and returns true.
		if ((value = supply.get(2)) >= 200 && amount > 0) {
			return false;
		}

		if (amount < 0 && noNegativeChange) {
			return false;
		}

		HudOverlay.pendingFlags |= 0x4;
		supply.set(2, Math.max(0, Math.min(200, value + amount)));
		return true;
	}

	public static int distanceTo(final Hud hud) {
		return hud.distanceTo(Player.viewX, Player.viewY);
	}

	public static void cityEvent(final int mode) {
		final TextBuffer eventName = TextBuffer.acquire();
		final TextBuffer message = TextBuffer.acquire();
		TextBuffer.resetArgs();
		switch (mode) {
		case 0: {
			// Modes 0 to 3 pick event names 135 to 138; other modes leave the name empty.
			TextBuffer.formatId(135, eventName);
			break;
		}

		case 1: {
			TextBuffer.formatId(136, eventName);
			break;
		}

		case 2: {
			TextBuffer.formatId(137, eventName);
			break;
		}

		case 3: {
			TextBuffer.formatId(138, eventName);
			break;
		}
		}

		TextBuffer.addBufferArg(eventName);
		eventName.release();
		// Text 134 with the name becomes the message.
		TextBuffer.formatString((short) 0, (short) 134, message);

		if (!Player.showMessage(message, 3)) {
			message.release();
		}

		int gain;

		if (mode == 2) {
			// Mode 2 gives a sixteenth of the step from the previous turn's goal to this turn's
			// goal. At turn 2 that is (1200-500)>>4 = 43; at turn 1 the previous goal is -200,
			// which also gives 43; at turn 3 it gives 81. Other modes give 10.
			gain = (progressGoal(turnNumber) - progressGoal(turnNumber - 1) >> 4);
		} else {
			gain = 10;
		}

		advanceProgress(gain);
		Sound.playSound(14);
	}

	public static short actionToSound(final int action) {
		// Actions 1 to 6 map to sounds 43 down to 38, which is 44 minus the action; any other
		// action gives 44.
		int sound = 44;

		switch (action) {
		case 1: {
			sound = 43;
			break;
		}

		case 2: {
			sound = 42;
			break;
		}

		case 3: {
			sound = 41;
			break;
		}

		case 4: {
			sound = 40;
			break;
		}

		case 5: {
			sound = 39;
			break;
		}

		case 6: {
			sound = 38;
			break;
		}
		}

		return (short) sound;
	}

	public static int ratingCalc(final boolean store) {
		int stored;

		// A rating already stored for this level is returned as is.
		if ((stored = ratingOf(Player.level)) != 0) {
			return stored;
		}

		countTiles();

		// Needs monsters and a day target. The kill and day fractions are each scaled to 0..6 in
		// 8-bit fixed point, averaged, and reduced by deaths, with 1 as the floor. Example: 15 of
		// 20 killed gives 4, day 3 of 4 gives 4, the average is 4, and one death leaves 3.
		if (killCounts[1] != 0 && GameWorld.dayTarget != 0) {
			final int rating = Math.max((((killCounts[0] << 8) / killCounts[1] * 6 >> 8) + ((GameWorld.dayCounter << 8) / GameWorld.dayTarget * 6 >> 8) >> 1) - deaths, 1);

			if (store) {
				if (rating > bestRatingOf(Player.level)) {
					final int index = Player.level - 1;
					// Clears the level's 3-bit field before writing rating, so a better rating
					// replaces the old one instead of being OR-ed into it. Level n uses bits
					// 3*(n-1) to 3*(n-1)+2, so only levels 1 to 10 fit in an int.
					bestRatings = (bestRatings & ~(7 << index * 3)) | rating << index * 3;
				}

				final int index = Player.level - 1;
				// levelRatings is only OR-ed, never cleared, so once a level has a nonzero rating here,
				// ratingCalc returns that stored value early and this line is not reached again
				// for that level.
				levelRatings |= rating << index * 3;
			}

			return rating;
		}

		// Without monsters or a day target, nothing is stored and 0 is returned.
		return 0;
	}

	public static int averageRating() {
		// Averages levels 1 to 9 with integer division; an unrated level counts as 0.
		int sum = 0;

		for (int i = 1; i <= 9; ++i) {
			sum += ratingOf(i);
		}

		return sum / 9;
	}

	public static int ratingOf(final int levelNumber) {
		// Reads the 3-bit field of level n at bits 3(n-1).
		return levelRatings >> 3 * (levelNumber - 1) & 0x7;
	}

	public static int bestRatingOf(final int levelNumber) {
		return bestRatings >> 3 * (levelNumber - 1) & 0x7;
	}

	private static short endSimulation(final boolean keepMove) {
		// Ends a simulation. keepMove keeps the new position and faces along the move: 512 toward
		// smaller x, 0 toward larger x, 256 toward smaller y and 768 toward larger y. Otherwise
		// the saved position and facing return. Pitch is restored in both cases.
		HudOverlay.clearHint();
		HudOverlay.stopProgressBar();
		int facing = Player.savedFacing;

		if (keepMove) {
			if (Player.savedX > Player.posX) {
				facing = 512;
			} else if (Player.savedX < Player.posX) {
				facing = 0;
			} else if (Player.savedY > Player.posY) {
				facing = 256;
			} else if (Player.savedY < Player.posY) {
				facing = 768;
			}
		}

		Player.facing = facing;
		Player.viewFacing = facing;
		Player.viewPitch = (Player.pitch = Player.savedPitch);

		if (!keepMove) {
			Player.viewX = Player.savedX;
			Player.viewY = Player.savedY;
			Player.viewZ = Player.savedZ;
			Player.posX = Player.viewX;
			Player.posY = Player.viewY;
			Player.posZ = Player.viewZ;
		}

		// Brings back the live effect set that tryMove put aside.
		swapStats();

		if (!keepMove) {
			MapRenderer.restoreFog();
		}

		MapRenderer.startTimer(400, 2);
		// Removes the object that tryMove spawned at the start point.
		GameWorld.unlinkEntity(GameWorld.entityPool[selectedIndex]);
		selectedIndex = -1;
		removePlayerEntity();
		Player.setAnim(true);
		placePlayerEntity();
		// Cleared before returning, so markPaused and updateMoves write the pending gains live.
		simulating = false;
		final short endedMode = Game.lastMode;
		setMode((short) 0);
		GameWorld.refreshEntities();
		Player.resetView();
		// The mode that was active, used by markPaused for the explosion and the drop.
		return endedMode;
	}

	private static void swapStats() {
		// Exchanges references, so swapping twice restores the original sets. Code that keeps an
		// old array reference sees the other set afterwards.
		final int count = statCount;
		statCount = altStatCount;
		altStatCount = count;
		final short[] statsTmp = stats;
		stats = altStats;
		altStats = statsTmp;
		final int active = activeCount;
		activeCount = activeCountAlt;
		activeCountAlt = active;
		final int[] cooldownsTmp = cooldowns;
		cooldowns = altCooldowns;
		altCooldowns = cooldownsTmp;
	}

	public static void markPaused() {
		// With a selected unit, posts its total damage, marks its input with bit 0x400, and clears
		// the hint and the target.
		if (Animation.selectedUnit != null) {
			final int index = Animation.selectedUnit.index();

			if (Animation.selectedUnit.def.category == 2) {
				// Category 2 objects lose bits 8 to 15 of their flags.
				MapRenderer.objectFlags[index] &= 0xFFFF00FF;
			}

			TextBuffer.resetArgs();

			if (Animation.totalDamage > 0) {
				TextBuffer.formatIntoArg((short) 1, (short) (Animation.selectedUnit.def.nameId & 0x3FF));
				TextBuffer.addIntArg(Animation.totalDamage);
				HudOverlay.showTextWithKind((short) 0, (short) 111);
			}

			Player.clearCount = 0;
			HudOverlay.hintKind = 0;
			HudOverlay.hintEndTime = 0;
			Animation.selectedUnit.input.stateFlags |= 0x400;
			GameWorld.flushEffectsOf(64);
			Player.clearTarget();
		}

		// The position is taken before endSimulation restores the start, so explosions and drops
		// land where the simulation ended.
		final int posX = Player.posX;
		final int posY = Player.posY;
		final short endedMode = endSimulation(false);
		HudOverlay.showTextFull((short) 0, (short) 191, 2);

		// Modes 2 and 4 explode with a power taken from the levelData rows of phases 4 and 6,
		// where byte +0 is the low end and +1 the high end.
		if (endedMode == 2 || endedMode == 4) {
			final int tileY = posY >> 6;
			final int tileX = posX >> 6;
			final int row = ((endedMode == 2) ? 4 : 6) * 9;
			int power = Animation.levelData[row] & 0xFF;
			final int maxPower = Animation.levelData[row + 1] & 0xFF;

			if (power != maxPower) {
				// Picks a random value in [power, maxPower) when the table gives a range. The modulo can be
				// negative if nextShort returns a negative value.
				power += App.nextShort() % (maxPower - power);
			}

			Animation.explode(tileX, tileY, 0, power, GameWorld.entityPool[1], null);
		}

		int modePhase;

		// Maps the mode back to the phase tryMove started it from: 2 to 4, 3 to 5, 4 to 6, and
		// anything else to 3.
		switch (endedMode) {
		case 2: {
			modePhase = 4;
			break;
		}

		case 3: {
			modePhase = 5;
			break;
		}

		case 4: {
			modePhase = 6;
			break;
		}

		default: {
			modePhase = 3;
			break;
		}
		}

		if (Game.skipDrop) {
			Game.skipDrop = false;
		} else {
			final int pendingUnlocks = Game.pendingUnlockFlags;
			int i = 0;
			short tech16Total = 0;
			short tech13Total = 0;

			// Inventory indices 0 to 10 and money are applied live with text 85. Indices 11, 12,
			// 17, 19 and 20 are spawned as pickups. 13 and 16 are summed and passed to the object
			// spawned for the mode phase, and other indices are dropped. The pending arrays are
			// left as they are until tryMove zeroes them.
			while (i < 26) {
				if (pendingInventory[i] != 0) {
					if (i != 24 && (i < 0 || i >= 11)) {
						switch (i) {
						case 11:
						case 12:
						case 17:
						case 19:
						case 20: {
							final Effect effect = Effect.findByKind(6, 0, i);
							GameWorld.spawnEntity(posX, posY, effect.mode, effect, pendingInventory[i], true);
							break;
						}

						case 13: {
							tech13Total += pendingInventory[i];
							break;
						}

						case 16: {
							tech16Total += pendingInventory[i];
							break;
						}
						}
					} else {
						final short amount = pendingInventory[i];
						applyStat(0, i, amount, true, true);
						final Effect effect = Effect.findByKind(6, 0, i);
						final TextBuffer line = HudOverlay.obtainBuffer();
						TextBuffer.resetArgs();
						TextBuffer.addIntArg(amount);
						final TextBuffer name = TextBuffer.acquire();
						TextBuffer.formatString((short) 1, effect.nameId, name);
						TextBuffer.addBufferArg(name);
						TextBuffer.formatString((short) 0, (short) 85, line);
						name.release();
						HudOverlay.commitBuffer();
					}
				}

				++i;
			}

			// Ammo indices 1, 2, 4 and 5 are spawned; the other indices are not.
			for (int j = 1; j < 9; ++j) {
				if (pendingAmmo[j] != 0) {
					switch (j) {
					case 1:
					case 2:
					case 4:
					case 5: {
						final Effect effect = Effect.findByKind(6, 2, j);
						GameWorld.spawnEntity(posX, posY, effect.mode, effect, pendingAmmo[j], true);
						break;
					}
					}
				}
			}

			// Each pending phase unlock becomes a pickup.
			for (int k = 0; k < 15; ++k) {
				if ((1 << k & pendingUnlocks) != 0x0) {
					final int actionId = Animation.actionFor(k);
					final Effect effect = Effect.findByIndex(actionId);
					GameWorld.spawnEntity(posX, posY, actionId, effect, 1, true);
				}
			}

			GameWorld.spawnObject(posX, posY, modePhase, tech16Total, tech13Total);
		}

		// The mode phase used for the simulation is taken away.
		tryStatFlag(1, modePhase, -1, true);
	}

	public static void updateMoves(final boolean keepMove) {
		// Index 13 turns into ammo[3], and a newly unlocked phase becomes current, as with any
		// live gain.
		endSimulation(keepMove);
		final int pendingUnlocks = Game.pendingUnlockFlags;
		final short[] pendingInventory = Game.pendingInventory;
		final short[] pendingAmmo = Game.pendingAmmo;
		boolean applied = false;

		for (int i = 0; i < 26; ++i) {
			if (pendingInventory[i] != 0) {
				applyStat(0, i, pendingInventory[i], true, false);
				applied = true;
			}
		}

		for (int j = 0; j < 9; ++j) {
			if (pendingAmmo[j] != 0) {
				applyStat(2, j, pendingAmmo[j], true, false);
				applied = true;
			}
		}

		for (int k = 0; k < 15; ++k) {
			if ((1 << k & pendingUnlocks) != 0x0) {
				applyStat(1, k, 1, true, false);
				applied = true;
			}
		}

		pendingRestored = applied;
	}

	public static final void markInit() {
		// Drops back to the start point and keeps the pending gains.
		updateMoves(false);
		initialized = true;
	}

	public static final void tryMove() {
		// Refused with text 218 while any ready active entity is within range. The list is
		// circular through input.nextHud, and the walk stops when it gets back to the head.
		if (GameWorld.activeList != null) {
			Hud headHud = GameWorld.activeList;

			Hud next;
			do {
				next = headHud.input.nextHud;

				if (headHud.distanceTo(Player.viewX, Player.viewY) <= Animation.rangeSquared[0] && headHud.isReady()) {
					HudOverlay.showTextFull((short) 0, (short) 218, 3);
					return;
				}

				headHud = next;
			} while (next != GameWorld.activeList && GameWorld.activeList != null);
		}

		// The target tile is the position plus the offset, on a map 32 tiles wide; bit 0x10 on
		// that tile refuses with text 216.
		final int tileX = Player.posX + Player.offsetX >> 6;
		final int tileY = Player.posY + Player.offsetY >> 6;

		if ((MapRenderer.tileBitmask[(tileY << 5) + tileX] & 0x10) != 0x0) {
			HudOverlay.showTextFull((short) 0, (short) 216, 3);
			return;
		}

		int mode;

		// Phases 4, 5 and 6 give modes 2, 3 and 4; every other phase gives mode 1.
		switch (supply.phase) {
		case 4: {
			mode = 2;
			break;
		}

		case 5: {
			mode = 3;
			break;
		}

		case 6: {
			mode = 4;
			break;
		}

		default: {
			mode = 1;
			break;
		}
		}

		// Nothing starts in state 6.
		if (Player.state != 6) {
			GameWorld.statusValues[16] = 1;
			// The pose is saved before moving so endSimulation can bring it back. statusValues[16]
			// is 1 while the simulation runs and goes back to 0 if the move fails.
			Player.savedX = Player.posX;
			Player.savedY = Player.posY;
			Player.savedZ = Player.posZ;
			Player.savedFacing = Player.facing;
			Player.savedPitch = Player.pitch;
			Game.simulating = true;
			setMode((short) mode);
			GameWorld.refreshEntities();

			// A failed move undoes the flags and the mode, and shows text 189.
			if (!Player.moveTo(Player.posX + Player.offsetX, Player.posY + Player.offsetY)) {
				GameWorld.statusValues[16] = 0;
				Game.simulating = false;
				setMode((short) 0);
				GameWorld.refreshEntities();
				HudOverlay.showTextFull((short) 0, (short) 189, 3);
				return;
			}

			MapRenderer.saveFog();
			MapRenderer.startTimer(400, 2);
			// An object is spawned at the start point, and its slot is kept for endSimulation.
			Game.selectedIndex = GameWorld.spawnObjectAt(Player.savedX, Player.savedY).slotIndex();
			// The pending gains and the alternate set are cleared and then swapped in. The
			// simulation therefore starts with no effects, while the live ones wait in the
			// alternate arrays.
			Game.pendingUnlockFlags = 0;

			for (int i = 0; i < Game.pendingAmmo.length; ++i) {
				Game.pendingAmmo[i] = 0;
			}

			for (int j = 0; j < Game.pendingInventory.length; ++j) {
				Game.pendingInventory[j] = 0;
			}

			Game.altStatCount = 0;

			for (int k = 0; k < 15; ++k) {
				Game.altStats[k] = (Game.altStats[k + 15] = 0);
			}

			Game.activeCountAlt = 0;

			for (int l = 0; l < 18; ++l) {
				Game.altCooldowns[l] = (Game.altCooldowns[l + 36] = (Game.altCooldowns[l + 18] = 0));
			}

			swapStats();

			boolean shown;

			// Modes 1 and 3 show hint 12, and modes 2 and 4 show hint 13; the view resets only
			// when no hint appeared.
			if (Game.lastMode == 1 || Game.lastMode == 3) {
				shown = tryHint((short) 12, false);
			} else {
				shown = tryHint((short) 13, false);
			}

			if (!shown) {
				Player.resetView();
			}
		}
	}

	public static final void dropPhaseItem(final int phaseIndex) {
		// Refused with text 220 on tiles with bit 0x20. Otherwise it spawns a pickup for the phase
		// carrying ammo[7], then revokes the phase, switching away if it was current.
		final int tileX = Player.posX >> 6;
		final int tileY = Player.posY >> 6;

		if ((MapRenderer.tileBitmask[(tileY << 5) + tileX] & 0x20) != 0x0) {
			HudOverlay.showTextFull((short) 0, (short) 220, 3);
			return;
		}

		final int actionId = Animation.actionFor(phaseIndex);
		GameWorld.spawnDropItem(Player.posX, Player.posY, actionId, 6, 1, phaseIndex, ammo[7], false);
		tryStatFlag(1, phaseIndex, -1, false);
	}

	public static final void openMenu() {
		// Does nothing in state 6; otherwise it sets menuOpened and opens dialog 12 titled with
		// text 193.
		if (Player.state != 6) {
			Game.menuOpened = true;
			final TextBuffer title = TextBuffer.acquire();
			TextBuffer.formatString((short) 0, (short) 193, title);
			Player.sendDialog(null, title, 12, 1, false);
			title.release();
		}
	}

	public static final boolean isLockOpen(final int bit) {
		if ((openLocks & 1 << bit) == 1 << bit) {
			return true;
		}

		return false;
	}

	public static final void setLockOpen(final int bit) {
		openLocks |= 1 << bit;
	}

	public static final int lockAttempts(final int slot) {
		// Slots are 3 bits each and the index is clamped to 1..18. Slots 1 to 9 are in attemptsLow
		// and 10 to 18 in attemptsHigh.
		final int clamped = Math.max(Math.min(slot, 18), 1);
		// Example: slot 12 reads attemptsHigh at offset 3, bits 6 to 8. Slot 0 or below reads slot
		// 1, and 25 reads slot 18.
		int bits;
		int offset;

		if (clamped > 9) {
			bits = attemptsHigh;
			offset = clamped - 9;
		} else {
			bits = attemptsLow;
			offset = clamped;
		}

		return bits >> 3 * (offset - 1) & 0x7;
	}

	public static final void useAttempt(final int slot) {
		// Lowers a slot by one only while it is above 0, so the subtraction cannot borrow from the
		// next slot.
		final int clamped = Math.max(Math.min(slot, 18), 1);

		if (lockAttempts(clamped) > 0) {
			if (clamped > 9) {
				attemptsHigh -= (1 << 3 * (clamped - 9 - 1));
			} else {
				attemptsLow -= (1 << 3 * (clamped - 1));
			}
		}
	}

	public static final boolean isModePhase(final int phaseIndex) {
		// The mode phases are 3 to 6, mask 0x78.
		if ((1 << phaseIndex & 0x78) != 0x0) {
			return true;
		}

		return false;
	}

	public static final boolean hasModePhase() {
		// True when any of bits 3 to 6 is set.
		final boolean phase3or5 = (unlockFlags & 0x8) != 0x0 || (unlockFlags & 0x20) != 0x0;
		final boolean phase4or6 = (unlockFlags & 0x10) != 0x0 || (unlockFlags & 0x40) != 0x0;

		if (phase3or5 || phase4or6) {
			return true;
		}

		return false;
	}

	private static final void setMode(final short mode) {
		// Stores the mode and sets the fog: none for 0, level 1 for modes 1 and 2, and level 2 for
		// modes 3 and 4. Any other value leaves the fog as it was.
		switch (Game.lastMode = mode) {
		case 0: {
			MapRenderer.fogDensity = 0;
			break;
		}

		case 1:
		case 2: {
			MapRenderer.fogDensity = 1;
			break;
		}

		case 3:
		case 4: {
			MapRenderer.fogDensity = 2;
			break;
		}
		}
	}

	public static final void startAttack(final int tileX, final int tileY, final int direction, final ScriptThread script) {
		// After saving the pose and the script state for endAttack, puts the player at the center
		// of the tile. Direction 0, 2, 4 or anything else gives facing 0, 256, 512 or 768.
		Game.inAttack = true;
		Player.pendingScript = script;
		Player.savedX = Player.posX;
		Player.savedY = Player.posY;
		Player.savedZ = Player.posZ;
		Player.savedFacing = Player.facing;

		int facing;

		if (direction == 4) {
			facing = 512;
		} else if (direction == 0) {
			facing = 0;
		} else if (direction == 2) {
			facing = 256;
		} else {
			facing = 768;
		}

		Player.facing = facing;
		Player.viewFacing = facing;
		Player.viewX = (Player.posX = (tileX << 6) + 32);
		Player.viewY = (Player.posY = (tileY << 6) + 32);
		Player.viewZ = (Player.posZ = MapRenderer.sampleHeight(Player.posX, Player.posY) + 36);
		tryHint((short) 17, false);
		ScriptThread.saveState();
		// The score starts at 0 for each attack.
		timer = 0;
		MapRenderer.startTimer(750, 2);
	}

	public static final void scoreHit(final Hud hud) {
		final int index = hud.index();
		// The aim point is taken relative to the object, and n4 keeps bits 12 to 15 of its flags.
		final int dx = Player.aimX - MapRenderer.objectData[index];
		final int dy = Player.aimY - MapRenderer.objectData[MapRenderer.yOffset + index];
		final int dz = Player.aimZ - MapRenderer.objectData[MapRenderer.zOffset + index];
		final int n4 = MapRenderer.objectFlags[index] >> 8 & 0xF0;
		final int[][] bounds = MapRenderer.getTileBounds(hud.def.modelId);
		int zone = -1;

		// The first zone whose box contains the offset wins. [0] and [1] bound both x and y, and
		// [2] and [3] bound z.
		for (int j = 0; j < 3; ++j) {
			if (dx > bounds[j][0] && dx < bounds[j][1] && dy > bounds[j][0] && dy < bounds[j][1] && dz > bounds[j][2] && dz < bounds[j][3]) {
				zone = j;
				break;
			}
		}

		if (zone != -1) {
			// Zone 0, or any hit when n4 is 16, scores 30 with text 229. Zone 1 scores 20 and zone
			// 2 scores 10. A miss shows text 67 and scores nothing.
			if (zone != 0 && n4 != 16) {
				if (zone == 1) {
					HudOverlay.showTextFlags((short) 230, 4);
					timer += 20;
				} else {
					HudOverlay.showTextFlags((short) 231, 4);
					timer += 10;
				}
			} else {
				HudOverlay.showTextFlags((short) 229, 4);
				timer += 30;
			}
		} else {
			HudOverlay.showTextFlags((short) 67, 4);
		}
	}

	public static final void endAttack() {
		// Restores the pose and script state saved by startAttack.
		Game.inAttack = false;
		Player.viewFacing = (Player.facing = Player.savedFacing);
		Player.viewX = (Player.posX = Player.savedX);
		Player.viewY = (Player.posY = Player.savedY);
		Player.viewZ = (Player.posZ = Player.savedZ);
		ScriptThread.restoreState();
		MapRenderer.startTimer(750, 2);
		TextBuffer.resetArgs();
		TextBuffer.addIntArg(timer);

		// Above 120 points, field 5 rises by one with text 232, or text 234 shows when it is
		// capped; otherwise text 233 shows. Example: three zone-0 hits and two zone-1 hits give
		// 130.
		if (timer > 120) {
			final int gained;

			if ((gained = addResource(5, 1)) > 0) {
				TextBuffer.addIntArg(gained);
				HudOverlay.showTextFlags((short) 232, 3);
			} else {
				HudOverlay.showTextFlags((short) 234, 3);
			}
		} else {
			HudOverlay.showTextFlags((short) 233, 3);
		}

		// A script passed to startAttack runs after state 3 is set, and is then dropped.
		if (Player.pendingScript != null) {
			Player.setState(3);
			Player.pendingScript.execute();
			Player.pendingScript = null;
		}
	}

	public static final void countStep(final boolean flagged) {
		// Example: 29 steps plus a flagged step with status bit 0x2 gives 31, which awards once
		// and keeps 1.
		++steps;

		if (flagged && (Animation.statusFlags & 0x2) != 0x0) {
			++steps;
		}

		// Every 30 steps award two of baseStats field 4. A flagged step counts double.
		if (steps >= 30) {
			steps %= 30;
			final int gained;

			if ((gained = addResource(4, 2)) != 0) {
				TextBuffer.resetArgs();
				TextBuffer.addIntArg(gained);
				HudOverlay.showTextFlags((short) 240, 3);
			}
		}

		// Each step plays the step effect.
		Player.playEffect(666, 1, 0);
	}

	public static final boolean hasBasicItems() {
		// True when any of inventory indices 0 to 10, the kinds that markPaused applies directly,
		// is held.
		for (int i = 0; i < 11; ++i) {
			if (inventory[i] > 0) {
				return true;
			}
		}

		return false;
	}
}
