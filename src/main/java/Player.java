import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The MIDlet's only canvas. It owns the worker thread (loading, then the frame loop), the state
 * machine, the layout rectangles, key translation and the shared drawing helpers. Almost every
 * member is static, since one instance exists (App.gameScreen).
 */
final class Player extends Canvas implements Runnable {

	public static int classLoaded = 1;

	// ==========================================================================
	// LIFECYCLE
	// ==========================================================================

	private static Player instance;
	private static boolean stopped = false;
	private static int loadStep = 0;
	/**
	 * The loading bar is full after 14 progress steps; further steps keep it full.
	 */
	private static final int LOAD_STEPS = 14;
	public static boolean ready = false;
	public static boolean quitRequested = false;

	public static Painter painter = new Painter();
	public final SaveSlots saveSlots = new SaveSlots();

	Player() {
		instance = this;
		// Full screen is set before the layout, so the rectangles use the whole canvas.
		setFullScreenMode(true);
		updateLayout();
	}

	public final void start() {
		stopped = false;
		// Each call starts a new worker thread running run().
		new Thread(this).start();
	}

	public final void run() {
		try {
			if (!App.runGame()) {
				App.showErrorCode(58);
				return;
			}
			// The clock starts after loading, so the first tick does not count the loading time.
			App.lastFrameTime = App.elapsedMillis();
			while (!stopped) {
				long frameStart = System.currentTimeMillis();
				// while the host has the MIDlet paused nothing runs, so no game time passes
				if (!App.paused) {
					tick();
					repaint();
					serviceRepaints();
				}
				// A frame lasts 50 ms, or 200 ms while paused. A tick that took 30 ms leaves a 20
				// ms sleep, and the sleep is never below 1 ms.
				long wait = (App.paused ? 200 : 50) - (System.currentTimeMillis() - frameStart);
				try {
					Thread.sleep(wait > 1 ? wait : 1);
				} catch (InterruptedException e) {
				}
			}
		} catch (Throwable e) {
			// Any throwable ends the loop for good and shows error 59.
			App.showError(e, 59);
		}
	}

	public static void stop() {
		stopped = true;
	}

	public static void release() {
		App.unloadAllImages();
		iconImage = null;
		arrowImage = null;
		pointerImage = null;
		MenuController.logoImage = null;
		System.gc();
	}

	public static void onResume() {
		instance.resume();
	}

	public final void resume() {
		// Both clocks restart now, so the paused time is not added to elapsedTime on the next
		// tick.
		App.lastFrameTime = App.frameCounter = App.elapsedMillis();
		// Keys held or queued before the pause are dropped; their releases may never have arrived.
		heldKeys = 0;
		keyCount = 0;
		dirtyFlags |= 1;
		HudOverlay.pendingFlags |= 0x3F;
		repaint();
	}

	public static void initialize() {
		loadStep = 0;
		DataReader.loadTables();
		App.loadData();
		HudOverlay.init();
	}

	public static void prepare() {
		App.loadAllImages();
		loadLogo();
	}

	/**
	 * The logo of the title and the start menus (MenuController.logoImage); restartGame drops it,
	 * so it is loaded again on the way back to the main menu.
	 */
	private static void loadLogo() {
		if (MenuController.logoImage == null) {
			MenuController.logoImage = new BackdropScreen(0, 0).loadImage("");
		}
	}

	public static boolean progress() {
		// refresh(false) services the repaint at once, so the bar moves during loading. A false
		// return tells the loader that the canvas has stopped.
		loadStep++;
		refresh(false);
		return !stopped;
	}

	/**
	 * The sound prompt (menu 25) comes first; on the first run (no record stores yet) with no
	 * locale chosen by the device or App.jad, the language list is pushed over it, and choosing a
	 * language goes back to the prompt.
	 */
	public static void startGame() {
		MenuController.enterMenu(25);
		if (TextBuffer.usingDefaultLocale && App.isFirstRun()) {
			MenuController.navigateTo(23);
		}
		// a paint that ran while the list was built drew only part of it and left the next
		// paints to redraw the cursor alone: once it is over, the next paint draws every row
		instance.serviceRepaints();
		MenuController.cursorDrawn = 0;
		dirtyFlags |= 1;
		instance.repaint();
	}

	/**
	 * The save-slot list (state 26, opened through MenuController.navigateTo(19)): row 0 the main
	 * save (slot 1), row 1 the level-start backup (slot 2); a slot with no record shows "Empty".
	 * Up/down choose, fire or the left soft key continues from the slot, the right soft key or
	 * clear goes back to the menu that opened the list.
	 */
	static final class SaveSlots {
		private int row;

		public final void open() {
			row = 0;
			// A slot counts as saved when its record store can be opened; any exception counts as
			// empty.
			saved[0] = hasRecord("SDFPLAYER");
			saved[1] = hasRecord("SDBPLAYER");
			dirtyFlags |= 1;
		}

		private final boolean[] saved = new boolean[2];

		private static boolean hasRecord(String name) {
			try {
				DataReader.openRecordInput(name).close();
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		final void handleKey(int action) {
			if (action == 1 || action == 2) {
				// Two rows, so up and down both toggle between them.
				row ^= 1;
			} else if ((action == 6 || action == 7) && saved[row]) {
				continueFromSlot(row + 1);
			} else if (action == 5 || action == 15) {
				MenuController.enterMenu(MenuController.peekMenu());
			}
		}

		final void paint(Painter p) {
			drawFrame(p, false, true, false, false);
			TextBuffer text = TextBuffer.acquire();
			TextBuffer.formatString((short) 3, (short) 54, text);
			p.drawText(text, centerX, 4, Graphics.HCENTER | Graphics.TOP);
			for (int i = 0; i < 2; i++) {
				text.setSize(0);
				// A saved slot shows text 72 or 73, an empty one text 1.
				TextBuffer.formatString((short) 3, (short) (saved[i] ? 72 + i : 1), text);
				p.drawText(text, centerX, 40 + i * 24, Graphics.HCENTER | Graphics.TOP);
			}
			p.drawRect(8, 36 + row * 24, viewRect[2] - 17, 20);
			text.release();
		}
	}

	// ==========================================================================
	// STATE MACHINE
	// ==========================================================================

	public static int state = 0;
	public static int[] modes = new int[5];
	public static int level;
	public static short currentMap;
	public static short textBank;
	public static int levelProgress;
	public static int levelStage;
	public static boolean gameStarted;
	public static boolean finishQuietly;
	public static int startMode;
	public static int timer;
	public static int pauseCount;
	public static int frameSkip;
	public static boolean inDialog;
	public static int dialogId = -1;
	public static ScriptThread pendingScript;
	public static boolean warnPending;
	public static boolean alertPending;
	/** When the fade of death or of the game's end (FADE_MS long) began. */
	private static int fadeStart;
	private static final int FADE_MS = 1000;

	public static void setState(int newState) {
		if (state == 12) {
			// the minigames set their soft-key labels on every paint; they go with them
			messageId = -1;
			hintId = -1;
		}
		if (newState == 8 && state != 8) {
			// a script dialog returns to the play or the camera routine it came over
			dialogReturn = state;
		}
		state = newState;
		// The layout depends on the state, so it is redone on every change.
		updateLayout();
		if (newState == 3) {
			// The clock restarts here because a level load runs within one tick: without this, the
			// next tick would add the whole load to elapsedTime.
			App.lastFrameTime = App.elapsedMillis();
			inputLocked = false;
			HudOverlay.pendingFlags |= 0x3F;
		} else if (newState == 15) {
			loadLogo();
			MenuController.enterMenu(3);
		} else if (newState == 13 || newState == 25) {
			// death and the game's end fade the world out
			fadeStart = App.elapsedMillis();
			MapRenderer.startTimer(FADE_MS, 1);
		}
		dirtyFlags |= 1;
		// Null until the canvas has been made.
		if (instance != null) {
			instance.repaint();
		}
	}

	public static void resetMode() {
		heldKeys = 0;
		pendingAction = 0;
		busy = false;
	}

	/** The callers keep the minigame's result in GameWorld.statusValues[7]. */
	public static void applyResult(int result) {
	}

	/** The level that startLevel asked for; the next tick loads it (0: none). */
	private static int pendingLevel;
	/** Whether the pending level starts afresh: Game.startLevel then gives its starting kit. */
	private static boolean pendingFresh;

	/**
	 * Asks for a level (1..10). It is loaded on the next tick behind the loading bar, so a caller
	 * that still has work to do (GameWorld.loadSlot sets loadedFromSave after this) finishes
	 * first; the state stays the caller's until then (Game.startLevel tells a start from the
	 * menus by state 1). A level from the summary carries the player over, and one from a save
	 * keeps what the save restored; any other starts afresh. A level past the last (10) ends the
	 * game: Game.finishGame, quietly if asked.
	 */
	public static void startLevel(int newLevel, boolean fromSummary, boolean quiet) {
		if (newLevel > 10) {
			Game.finishGame(quiet);
			return;
		}
		pendingLevel = newLevel;
		pendingFresh = !fromSummary;
		// The bar starts empty for the load.
		loadStep = 0;
		dirtyFlags |= 1;
	}

	/**
	 * Loads the pending level: the map and its textures, the world's objects and entities (and a
	 * stored world of the level, if any), the player at the map's start or at the position a
	 * save gave, then play (state 3). A level entered afresh takes the world its start backup
	 * kept (a level seen before), and its start is backed up again (GameWorld.saveGame's mode
	 * 0x20: SDBPLAYER and SDBWORLD of the level).
	 */
	private static void loadLevel() {
		int newLevel = pendingLevel;
		level = newLevel;
		// Level n uses map n + 3: level 1 is map 4.
		currentMap = (short) (4 + newLevel - 1);
		// Per-level state and the old world go before the map loads.
		resetLevel();
		GameWorld.clearWorld();
		MapRenderer.clearTiles();
		progress();
		try {
			MapRenderer.load(newLevel);
		} catch (java.io.IOException e) {
			App.showError(e, 68);
		}
		progress();
		GameWorld.destroyWorld();
		// Read before the flag is cleared below.
		boolean fromSave = GameWorld.loadedFromSave;
		if (!fromSave) {
			GameWorld.worldMode = 2;
		}
		GameWorld.loadWorldFromStore();
		// the level's clock runs on from the time that its stored world holds (0 for a new one)
		GameWorld.lastElapsed = App.elapsedTime;
		GameWorld.placePlayer();
		// Every heading takes the player's, so no turn is animated on arrival.
		facing = rotation = angle = playerAngle;
		// The starting kit comes only when the level is entered afresh and not from a save.
		if (pendingFresh && !fromSave) {
			Game.startLevel(newLevel);
		}
		// Cleared once used, so the next level load is not taken as one from a save.
		GameWorld.loadedFromSave = false;
		if (!fromSave) {
			// 0x23 is 0x20 (the level-start backup) | 1 (the player record) | 2 (the world).
			saveGame(0x23);
		}
		moving = false;
		// Recomputes the vectors and places the camera with no move.
		snapTo(true);
		HudOverlay.bindImages();
		// Cleared before the state changes, so paint stops showing the loading bar.
		pendingLevel = 0;
		setState(3);
	}

	/**
	 * Shows the level summary (menu 1) for the given screen id.
	 */
	public static void showLevelSummary(int id) {
		// the level's rating is kept as it ends (the final rating averages them)
		Game.ratingCalc(true);
		MenuController.enterMenu(1);
	}

	/**
	 * The slot to continue from: the one written last (GameWorld.saveGame keeps in lastSaveWasBackup, and
	 * SDCONFIG after a restart, whether that was the level-start backup).
	 */
	public static int continueSlot() {
		return lastSaveWasBackup ? 2 : 1;
	}

	/**
	 * Saves the player where it stands and the world (GameWorld.saveGame; mode bit 0x20 writes the
	 * level-start backup instead of the main save).
	 */
	private static void saveGame(int mode) {
		GameWorld.saveGame(level, level, playerMapX, playerMapY, playerAngle, playerFlagA, playerStatA, playerStatB, focusX, focusY,
				playerStatE, playerStatF, playerStatG, mode);
	}

	/**
	 * Continues a saved game: slot 1 is the main save, 2 the level-start backup. loadSlot reads
	 * the player record and calls setPosition, which loads the level.
	 */
	public static void continueFromSlot(int slot) {
		// When the slot cannot be read, the state stays as it was.
		if (GameWorld.loadSlot(slot)) {
			setState(3);
		}
	}

	/**
	 * Gives the turn back to the player once the world has finished its moves.
	 */
	public static void enterLevel() {
		inputLocked = false;
		busy = false;
		HudOverlay.pendingFlags |= 0x3F;
	}

	public static void resetLevel() {
		for (int i = 0; i < modes.length; i++) {
			modes[i] = 0;
		}
		pendingScript = null;
		pendingNpc = null;
		inDialog = false;
		dialogId = -1;
		target = null;
		busy = false;
		inputLocked = false;
		pendingAction = 0;
		cursor = cursorOffset = 0;
		pauseCount = frameSkip = 0;
	}

	/**
	 * The renderer and the rules read the difficulty, GameWorld.saveVersion, when they need it, so
	 * only the HUD has to be redrawn.
	 */
	public static void applyDifficulty() {
		HudOverlay.pendingFlags |= 0x3F;
	}

	/**
	 * Switches the debug cheats (full map, infinite ammo, god mode) on or off together.
	 */
	public static void setCheats(boolean on) {
		Game.fullMap = on;
		Game.infiniteAmmo = on;
		Game.noNegativeChange = on;
		dirtyFlags |= 1;
	}

	/**
	 * Script op 80: while the player's camera move is under way the script waits for its end,
	 * which resumes it through pendingNpc (as ops 15 and 69 wait); with no move it goes on (false).
	 */
	public static boolean waitForCameraMove(ScriptThread thread) {
		if (!moving) {
			return false;
		}
		// Only one thread can wait on a move; a second call replaces the first.
		pendingNpc = thread;
		return true;
	}

	// ==========================================================================
	// CAMERA AND PLAYER POSITION
	// ==========================================================================

	public static int posX, posY, posZ;
	public static int lastX, lastY, lastZ;
	public static int angle, rotation;
	public static int facing, pitch;
	public static int viewX, viewY, viewZ, viewFacing, viewPitch;
	public static int savedX, savedY, savedZ, savedFacing, savedPitch;
	public static int startX, startY;
	public static int playerMapX, playerMapY, playerMapZ;
	public static int playerAngle, playerDirection;
	public static int dirX, dirY, facingX, facingY, viewDx, viewDy, sideDx, sideDy, offsetX, offsetY;
	public static int aimX, aimY, aimZ;
	// speed: height change per frame of a move (units); travelTime: frames a move takes at least
	public static int speed = 16, travelTime;
	public static int stepCounter, pendingSteps, counter;
	public static ScriptThread pendingNpc;
	public static int viewMode;
	public static boolean cameraLocked;
	public static int cameraPending;
	public static boolean cameraDirty, cameraCentered;
	public static int cameraHeight = 36;
	public static int zoomOffset;
	public static boolean zoomed;
	public static int zoomLevel;
	public static int focusX, focusY;
	public static int playerStatA, playerStatB, playerStatE;
	public static short playerStatF, playerStatG;
	public static int playerFlagA, playerFlagB;
	public static int panelOffset;
	public static int bonusPower;
	public static int frame;
	public static boolean swimming;
	public static boolean inMenu;
	public static Hud target;
	public static boolean altHud, mirrored, suppressTargetInfo;
	public static int stance;
	public static boolean lastSaveWasBackup, flagC;
	public static int tally, clearCount;
	public static boolean soundOn, musicOn, soundEnabled, savedMusicOn;
	public static boolean showDebugInfo, showCollision, showTriggers, showPaths;

	/** Frames of a step or a quarter turn (50 ms each). */
	private static final int MOVE_FRAMES = 4;
	/** A camera move from lastX/Y/Z and angle to posX/Y/Z and rotation is under way. */
	private static boolean moving;
	/** The move under way is the player's step: its end ends the player's turn. */
	private static boolean stepping;
	/**
	 * What stops a step (bit n: Effect category n, bit 0 also the walls): the mask that an
	 * actor's step to a neighbouring cell uses (GameWorld's wander, 15855), less the player (1)
	 * and the items (6) that the player walks onto.
	 */
	private static final int BLOCKING = 15855 & ~(1 << 1 | 1 << 6);

	/**
	 * Recomputes the forward, side and step vectors (64 units long) from the heading. Heading 0
	 * looks along +x and 256 along -y (as MapRenderer.renderTile and Game.directionTable have it);
	 * the side vector points right.
	 */
	private static void updateVectors() {
		// A heading is 1024 units per turn; the cosine is the sine a quarter turn (256) later.
		int a = rotation & 0x3FF;
		int sin = App.sineTable != null ? App.sineTable[a] : 0;
		int cos = App.sineTable != null ? App.sineTable[a + 256 & 0x3FF] : 0;
		dirX = facingX = viewDx = offsetX = cos >> 10;
		// Negated because heading 256 looks along -y.
		dirY = facingY = viewDy = offsetY = -sin >> 10;
		// (-dirY, dirX) is the facing turned to the right: facing +x gives a side of +y.
		sideDx = -dirY;
		sideDy = dirX;
	}

	/**
	 * Starts the camera move from lastX/Y/Z and angle to posX/Y/Z and rotation (over
	 * MOVE_FRAMES frames, or travelTime if longer); instant jumps there at once.
	 */
	public static void applyPosition(boolean instant) {
		updateVectors();
		// The move restarts from frame 0.
		counter = 0;
		moving = true;
		if (instant) {
			snapTo(false);
		}
	}

	/**
	 * One frame of the camera move. On arrival the position becomes the player's map position,
	 * a script waiting on the move (pendingNpc) resumes, and a step ends the player's turn.
	 */
	private static void updateCamera() {
		if (!moving) {
			return;
		}
		// Never faster than MOVE_FRAMES, 200 ms at 50 ms a frame.
		int frames = Math.max(travelTime, MOVE_FRAMES);
		dirtyFlags |= 1;
		if (++counter < frames) {
			// Linear: at counter 2 of 4 the view is halfway.
			viewX = lastX + (posX - lastX) * counter / frames;
			viewY = lastY + (posY - lastY) * counter / frames;
			viewZ = lastZ + (posZ - lastZ) * counter / frames;
			// rotation is masked only on arrival, so a left turn from 1000 runs smoothly to 1256
			// and then settles at 232.
			viewFacing = angle + (rotation - angle) * counter / frames;
			return;
		}
		rotation &= 0x3FF;
		snapTo(false);
		// Taken before the player's position changes below: these are the cell being left.
		int fromX = playerMapX >> 6;
		int fromY = playerMapY >> 6;
		playerMapX = posX;
		playerMapY = posY;
		playerMapZ = posZ;
		playerAngle = rotation;
		stepCounter = pendingSteps;
		if (pendingNpc != null) {
			ScriptThread thread = pendingNpc;
			// Cleared before execute, so the resumed thread can wait on a move again.
			pendingNpc = null;
			thread.execute();
		}
		if (stepping) {
			// Cleared before the triggers run, so a move that a trigger starts is not taken as a
			// step.
			stepping = false;
			// the step sets off the triggers for leaving the old cell and entering the new one
			GameWorld.computeOutcodes(fromX, fromY, posX >> 6, posY >> 6);
			runTrigger(fromX, fromY, GameWorld.outcodeTemp[0]);
			runTrigger(posX >> 6, posY >> 6, GameWorld.outcodeTemp[1]);
			pickUp();
			GameWorld.beginTurn();
		}
	}

	/**
	 * Picks up the items (Effect category 6) lying in the player's cell: each one that Hud.isReady
	 * takes into the stock leaves the world.
	 */
	private static void pickUp() {
		Hud next;
		for (Hud item = GameWorld.entityAt(posX, posY, 1 << 6); item != null; item = next) {
			// next is read before the item may be unlinked, so the walk goes on past it.
			next = item.nextInBucket;
			if (item.def.category == 6 && item.isReady()) {
				GameWorld.unlinkEntity(item);
			}
		}
	}

	/**
	 * Attacks with the equipped weapon (Game.useAction, state 5) the nearest targetable entity
	 * (flag 1 << 17, not a corpse) along the facing, up to the farthest tier, walls stopping the
	 * search; the attack roll itself checks the weapon's reach. False when there is none.
	 */
	private static boolean attackAhead() {
		// The sweep covers 16 times the 64-unit facing vector: 16 cells ahead. It stops at walls
		// and at categories 2, 9 and 10.
		GameWorld.sweepCollide(posX, posY, posX + (dirX << 4), posY + (dirY << 4), GameWorld.entityPool[1], 1 | 1 << 2 | 1 << 9 | 1 << 10, 16);
		Hud hit = GameWorld.nearestHit;
		// Requires bit 0x20000 (targetable) set and bit 0x1000000 (corpse) clear.
		if (hit == null || hit.def.category == 0 || (hit.flags & 0x1020000) != 0x20000) {
			return false;
		}
		target = hit;
		int[] p = hit.position();
		Game.useAction(hit, p[0], p[1]);
		return true;
	}

	/**
	 * Runs the script of a trigger on cell (x, y) that matches mask (the trigger kind in bits
	 * 0-3: 1 enter, 2 leave, 4 hit, 8 use; bits 4-11 the side it is set off from).
	 */
	private static void runTrigger(int x, int y, int mask) {
		if (GameWorld.isBlocked(x, y, mask)) {
			GameWorld.useObjectAt(x, y, mask, true);
		}
	}

	/**
	 * Uses what is in front of the player: the use trigger of the cell ahead, set off from the
	 * player's side. False when there is none.
	 */
	private static boolean useAhead() {
		int x = posX + dirX >> 6;
		int y = posY + dirY >> 6;
		// The trigger must be set off from the side the player stands on: the direction back
		// toward the player.
		int mask = 8 | GameWorld.directionBit(-dirX, -dirY);
		if (!GameWorld.isBlocked(x, y, mask)) {
			return false;
		}
		GameWorld.useObjectAt(x, y, mask, true);
		return true;
	}

	public static void snapTo(boolean recalc) {
		if (recalc) {
			updateVectors();
		}
		lastX = viewX = posX;
		lastY = viewY = posY;
		lastZ = viewZ = posZ;
		angle = viewFacing = facing = rotation;
		moving = false;
		dirtyFlags |= 1;
	}

	/**
	 * Steps the player to (x, y) unless a wall (a blocking map edge), a solid cell or a unit is in
	 * the way: on success the camera moves there (applyPosition) and the new height is taken
	 * from the map; false if blocked.
	 */
	public static boolean moveTo(int x, int y) {
		GameWorld.sweepCollide(posX, posY, x, y, GameWorld.entityPool[1], BLOCKING, 16);
		if (GameWorld.nearestHit != null || GameWorld.entityAt(x, y, 1) != null) {
			return false;
		}
		lastX = posX;
		lastY = posY;
		lastZ = posZ;
		posX = x;
		posY = y;
		// The eye is 36 units above the ground.
		posZ = MapRenderer.sampleHeight(x, y) + 36;
		applyPosition(false);
		return true;
	}

	public static void resetView() {
		resetView(true);
	}

	public static void resetView(boolean full) {
		viewX = posX;
		viewY = posY;
		viewZ = posZ;
		viewFacing = facing;
		viewPitch = pitch;
		zoomed = false;
		zoomOffset = 0;
		if (full) {
			dirtyFlags |= 1;
		}
	}

	public static void setViewMode(int mode, int arg, boolean force) {
		viewMode = 0;
		cameraLocked = false;
		resetView(force);
	}

	public static void setZoom(int z) {
		zoomLevel = z;
		MapRenderer.zoomLevel = z;
	}

	public static void playEffect(int durationMs, int amplitude, int vibrateMs) {
		// The shake is centred amplitude units back from the player, against the facing.
		MapRenderer.startShake(durationMs, posX - amplitude * (dirX >> 6), posY - amplitude * (dirY >> 6), posZ);
		if (vibrateMs > 0 && Sound.vibrationOn()) {
			App.display.vibrate(vibrateMs);
		}
	}

	/**
	 * Script op 48: fades the fog to near and far (the distances of op 58's MapRenderer.startFade,
	 * here in steps of 16; 0 and 0 fog everything) over type (1..4) tenths of a second, op 58's
	 * unit of time, as the code gives none of its own for this op.
	 */
	public static void startTransition(int near, int type, int far) {
		// type 3 fades over 300 ms.
		MapRenderer.startFade(near, far, type * 100);
	}

	/** Game calls it after a simulated move; nothing turns the animation off, so nothing is kept. */
	public static void setAnim(boolean on) {
	}

	public static int impactFlags(int unitType) {
		return 0;
	}

	// ==========================================================================
	// INPUT
	// ==========================================================================

	public static boolean inputLocked;
	public static boolean busy;
	public static int pendingAction;
	public static int cursor, cursorOffset;
	public static int heldKeys;
	private static final int[] keyQueue = new int[16];
	private static int keyCount;
	private static int textScroll;

	/**
	 * Maps a key code to the action code every handler uses: 1 up, 2 down, 3 left, 4 right,
	 * 5 clear, 6 fire, 7 left soft key, 15 right soft key, 0 none. Digits stay plain keys in the
	 * menus, which read them as codes.
	 */
	private final int actionOf(int keyCode) {
		if (keyCode == -6) {
			return 7;
		}
		if (keyCode == -7) {
			return 15;
		}
		if (keyCode == -8) {
			return 5;
		}
		// Returning 0 leaves the digit to the menu, which reads the raw keyCode.
		if (keyCode >= 48 && keyCode <= 57 && state == 1) {
			return 0;
		}
		int gameAction = 0;
		try {
			// getGameAction throws IllegalArgumentException for a key code that is not valid; such
			// keys map to 0.
			gameAction = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
		}
		switch (gameAction) {
			case UP:
				return 1;
			case DOWN:
				return 2;
			case LEFT:
				return 3;
			case RIGHT:
				return 4;
			case FIRE:
				return 6;
		}
		return 0;
	}

	protected final void keyPressed(int keyCode) {
		synchronized (keyQueue) {
			// Key code and action go in as a pair. When fewer than two places remain, the key is
			// dropped, so at most 8 keys wait.
			if (keyCount < keyQueue.length - 1) {
				keyQueue[keyCount++] = keyCode;
				keyQueue[keyCount++] = actionOf(keyCode);
			}
		}
		// The & 31 keeps the shift within an int; action 0 sets bit 0.
		heldKeys |= 1 << (actionOf(keyCode) & 31);
	}

	protected final void keyRepeated(int keyCode) {
		// A repeat counts as another press.
		keyPressed(keyCode);
	}

	protected final void keyReleased(int keyCode) {
		heldKeys &= ~(1 << (actionOf(keyCode) & 31));
	}

	/**
	 * Hands each queued key to the handler of the current state.
	 */
	private static void dispatchKeys() {
		while (true) {
			int keyCode;
			int action;
			// Only the dequeue holds the lock. The handler runs outside it, so key events from the
			// UI thread are not held up while it works.
			synchronized (keyQueue) {
				if (keyCount == 0) {
					return;
				}
				keyCode = keyQueue[0];
				action = keyQueue[1];
				keyCount -= 2;
				// The remaining pairs move to the front.
				System.arraycopy(keyQueue, 2, keyQueue, 0, keyCount);
			}
			handleKey(keyCode, action);
		}
	}

	private static void handleKey(int keyCode, int action) {
		switch (state) {
			case 0:
				break;
			case 1:
				MenuController.handleKey(keyCode, action);
				break;
			case 2:
				setState(15);
				break;
			case 12:
				if (modes[0] == 0) {
					CodeBreaker.onKey(action);
				} else if (modes[0] == 2) {
					Entity.handleKey(action);
				} else {
					DigitLockScreen.handleKey(action, keyCode);
				}
				break;
			case 3:
				playKey(action);
				break;
			case 5:
			case 22:
				break;
			case 6:
				setState(3);
				break;
			case 8:
				if (action == 6 || action == 7 || action == 15) {
					endDialog();
				}
				break;
			case 4:
			case 14:
			case 18:
			case 25:
			case 13:
				break;
			case 26:
				App.gameScreen.saveSlots.handleKey(action);
				break;
		}
		dirtyFlags |= 1;
	}

	/**
	 * A key in play: up steps forward, down steps back, left and right turn a quarter. A key
	 * that comes while the camera still moves or the world takes its turn waits in pendingAction
	 * (one key) and runs when the player has the turn again.
	 */
	private static void playKey(int action) {
		if (moving || inputLocked || busy) {
			// One key is kept; a later key replaces an earlier one.
			pendingAction = action;
			return;
		}
		// The turn starts from the settled heading.
		angle = rotation = facing;
		updateVectors();
		switch (action) {
			case 1:
				step(dirX, dirY);
				break;
			case 2:
				step(-dirX, -dirY);
				break;
			case 3:
				// Left is a quarter turn up, right a quarter turn down.
				rotation += 256;
				applyPosition(false);
				break;
			case 4:
				rotation -= 256;
				applyPosition(false);
				break;
			case 6:
				// fire attacks what is ahead; with no target it uses what is ahead
				if (Game.isModePhase(Game.supply.phase) && !Game.simulating) {
					// a spirit charm (weapon 3 to 6) uses what is ahead, or else starts the out-of-body walk
					if (!useAhead()) {
						Game.tryMove();
					}
				} else if (!attackAhead()) {
					useAhead();
				}
				break;
			case 7:
				// the left soft key opens the in-game menu; its Back returns to play
				MenuController.enterMenu(29);
				break;
		}
	}

	/**
	 * A step by (dx, dy); taking it uses up the player's turn, which ends when the camera arrives.
	 */
	private static void step(int dx, int dy) {
		if (moveTo(posX + dx, posY + dy)) {
			stepping = true;
			inputLocked = true;
		}
	}

	public static void moveBy(int lines) {
		textScroll += lines;
		if (textScroll < 0) {
			textScroll = 0;
		}
		refresh();
	}

	public static void resetPosition() {
		textScroll = 0;
	}

	// ==========================================================================
	// FRAME LOOP
	// ==========================================================================

	/**
	 * One frame of the loop: advances the clocks, then the current state.
	 */
	private static void tick() {
		int now = App.elapsedMillis();
		App.frameCounter = now;
		// Game time runs only in play, attack, dialog and camera-routine states; menus, minigames,
		// death and loading do not advance it.
		if (state == 3 || state == 5 || state == 6 || state == 8 || state == 18 || state == 4) {
			App.elapsedTime += now - App.lastFrameTime;
			App.time = App.elapsedTime;
		}
		App.lastFrameTime = now;
		// A level load takes the whole tick; queued keys wait for the next one.
		if (pendingLevel != 0) {
			loadLevel();
			return;
		}
		dispatchKeys();
		switch (state) {
			case 0:
			case 1:
			case 2:
			case 12:
				break;
			case 3:
			case 6:
				tickWorld();
				break;
			case 5:
				tickWorld();
				// the attack animation ends: the player's attack ends the turn, a unit's goes on
				// with the world's turn (unless it killed the player: state 13 stays)
				if (Animation.updateTurn() == 0 && state == 5) {
					if (Animation.selectedUnit != null) {
						// the unit's attack is done: it leaves GameWorld.deferredList
						Animation.selectedUnit.finish();
					}
					setState(3);
					// updateMode 0 means the world has nothing left pending, so the next turn
					// begins.
					if (GameWorld.updateMode == 0) {
						GameWorld.beginTurn();
					}
				}
				break;
			case 22:
				// a new game starts its set of saves whole, every record empty (GameWorld.saveGame
				// writes into a whole set; hasAllSaves then offers to continue)
				DataReader.touchRecordStore("SDFPLAYER");
				DataReader.touchRecordStore("SDFWORLD");
				DataReader.touchRecordStore("SDBPLAYER");
				for (int w = 0; w < 10; w++) {
					DataReader.touchRecordStore("SDBWORLD" + w);
				}
				// This runs once: pendingLevel is now set, so the following ticks load the level
				// before the switch is reached.
				startLevel(1, false, false);
				break;
			case 4:
			case 18:
				// a script's camera routine: the animator plays its rows; its end goes back to 3
				tickWorld();
				// The routine may have ended during tickWorld, which returns to state 3.
				if (state != 3 && GameWorld.hasActiveTarget() && GameWorld.targetIndex >= 0) {
					GameWorld.currentTarget.update(GameWorld.targetIndex, App.elapsedTime - GameWorld.targetStartTime);
				}
				break;
			case 8:
				// the world waits for the dialog
				break;
			case 13:
				// death: after its fade the death menu, to continue from a save or restart the
				// level
				if (App.elapsedMillis() - fadeStart >= FADE_MS) {
					MapRenderer.stopTransition();
					MenuController.enterMenu(51);
				}
				break;
			case 26:
				// the save slots' page waits for its keys (handleKey)
				break;
			case 25:
				// the game's end: after its fade (none when quiet) the final rating
				if (finishQuietly || App.elapsedMillis() - fadeStart >= FADE_MS) {
					MapRenderer.stopTransition();
					MenuController.enterMenu(24);
				}
				break;
			case 14:
				// a script ended the game (op 74, or a fade with MapRenderer's bit 0x20): the
				// final rating
				MenuController.enterMenu(24);
				break;
			// 20 (returnToGame with MenuController.exitPending, which nothing sets) and 24
			// (script op 94, which no level uses) have nothing in the code to do
		}
	}

	/**
	 * The world's frame in play: the camera move, script threads that sleep, effects, monster
	 * moves, the world's turn after the player's (GameWorld.finishFrame gives the turn back
	 * through enterLevel), then a key that waited for the turn.
	 */
	private static void tickWorld() {
		updateCamera();
		GameWorld.updateThreads(App.elapsedTime);
		GameWorld.tickEffects(App.elapsedTime);
		GameWorld.updateActions();
		// not while an attack plays (state 5): finishFrame would start the next unit's attack
		if (GameWorld.updateMode != 0 && !moving && state != 5) {
			GameWorld.finishFrame();
		}
		if (dirty) {
			flushDirty();
		}
		// A waiting key runs only when play is free again.
		if (pendingAction != 0 && state == 3 && !moving && !inputLocked && !busy) {
			int action = pendingAction;
			pendingAction = 0;
			playKey(action);
		}
	}

	// ==========================================================================
	// REDRAW REQUESTS
	// ==========================================================================

	public static int dirtyFlags;
	public static boolean redrawAll;
	public static boolean dirty;
	public static boolean needsUpdate;
	public static boolean sceneDirty, hudDirty, overlayDirty, refreshPending, scrollDirty, stateChanged;
	public static int uiFlags;
	public static boolean needsRedraw;

	public static void refresh() {
		dirtyFlags |= 1;
		if (instance != null) {
			instance.repaint();
		}
	}

	public static void refresh(boolean full) {
		if (full) {
			dirtyFlags |= 1;
		}
		if (instance != null) {
			instance.repaint();
			instance.serviceRepaints();
		}
	}

	public static void redraw() {
		redrawAll = true;
	}

	public static void refreshView(boolean full) {
		redraw();
		HudOverlay.pendingFlags |= 0x3F;
	}

	public static void refreshHud(boolean all) {
		HudOverlay.pendingFlags |= all ? 0x3F : 0x4;
	}

	/**
	 * Recomputes what derives from the player's state after a teleport or a weapon change.
	 */
	public static void flushDirty() {
		dirty = false;
		GameWorld.copyPlayerState();
		Game.placePlayerEntity();
		HudOverlay.pendingFlags |= 0x4;
	}

	public static void clearTarget() {
		target = null;
		HudOverlay.focusItem = null;
		HudOverlay.pendingFlags |= 0x2;
	}

	public static void clearSelection() {
		aimX = aimY = aimZ = 0;
		target = null;
	}

	public static void commit() {
		refresh(true);
	}

	public static void onLocaleChanged(int locale) {
		dirtyFlags |= 1;
		HudOverlay.pendingFlags |= 0x3F;
	}

	// ==========================================================================
	// LAYOUT
	// ==========================================================================

	public static int[] screenRect = new int[4];
	public static int[] viewRect = new int[4];
	public static int[] viewOrigin = new int[2];
	public static int centerX, centerY;
	public static int[] gameRect = new int[4];
	public static int[] fullScreenRect = new int[4];
	public static int[] overlayRect = new int[4];
	public static int menuTextWidth, gameTextWidth, textColumns;
	public static int popupX;
	public static int[] cursorOffsets = {0, 1, 2, 1};
	public static int[] hudRect = new int[4];
	public static int[] canvasRect = new int[4];
	public static int[] scratchRect = new int[4];
	public static int screenHeight;
	public static int lineWidth;
	public static int maxVisibleChars;
	public static boolean showFrame;
	public static int detailLevel = 15;

	/**
	 * Computes every layout rectangle from the canvas size.
	 */
	public static void updateLayout() {
		// 176x208 stands in until the canvas exists.
		int w = instance != null ? instance.getWidth() : 176;
		int h = instance != null ? instance.getHeight() : 208;
		screenRect[0] = screenRect[1] = 0;
		screenRect[2] = w;
		screenRect[3] = h;
		screenHeight = h;
		viewRect[0] = 0;
		// the play screens' view lies below the HUD's status band (25 pixels high); the menus,
		// the title, the minigames, the save list and the cutscene letterbox take the screen
		viewRect[1] = state == 1 || state == 2 || state == 12 || state == 18 || state == 26 ? 0 : 25;
		viewRect[2] = w;
		viewRect[3] = h - viewRect[1];
		viewOrigin[0] = viewRect[0];
		viewOrigin[1] = viewRect[1];
		// The centre is relative to the view, not the screen.
		centerX = viewRect[2] / 2;
		centerY = viewRect[3] / 2;
		gameRect[0] = viewRect[0] + 4;
		gameRect[1] = viewRect[1] + 4;
		gameRect[2] = viewRect[2] - 8;
		gameRect[3] = viewRect[3] - 8;
		hudRect[0] = hudRect[1] = 0;
		hudRect[2] = w;
		hudRect[3] = h;
		canvasRect[0] = canvasRect[1] = 0;
		canvasRect[2] = w;
		canvasRect[3] = h;
		fullScreenRect[0] = fullScreenRect[1] = 0;
		fullScreenRect[2] = w;
		fullScreenRect[3] = h;
		// the letterbox leaves an eighth of the height above and below
		overlayRect[0] = 0;
		// On a 208-pixel screen the letterbox starts at 26 and is 156 high.
		overlayRect[1] = h / 8;
		overlayRect[2] = w;
		overlayRect[3] = h - h / 4;
		// Widths in 7-pixel characters: a 176-pixel screen gives 23 for menus and 21 for the game.
		menuTextWidth = w / 7 - 2;
		gameTextWidth = (w - 24) / 7;
		textColumns = gameTextWidth;
		lineWidth = w / 7;
		maxVisibleChars = (hudRect[2] - 4) / 7;
		// 66 pixels left of centre: 22 on a 176-pixel screen.
		popupX = centerX - 75 + 9;
		Game.sceneRect[0] = fullScreenRect[0];
		Game.sceneRect[1] = fullScreenRect[1];
		Game.sceneRect[2] = fullScreenRect[2];
		Game.sceneRect[3] = fullScreenRect[3];
	}

	protected final void sizeChanged(int w, int h) {
		updateLayout();
		dirtyFlags |= 1;
	}

	public static void setDetailLevel(int detail) {
		detailLevel = detail;
	}

	// ==========================================================================
	// DRAWING
	// ==========================================================================

	public static Image fontImage;
	public static Image iconImage;
	public static Image arrowImage;
	public static Image pointerImage;
	private static int messageId = -1;
	/** When a notice that setMessage put up outside the minigames goes (App.frameCounter). */
	private static int messageUntil;
	/** The left soft key's label (slot 3) a minigame asks for (showHint); drawn over its page. */
	private static short hintId = -1;
	private static final TextBuffer popupText = new TextBuffer(256);
	private static boolean popupShown;

	/**
	 * Loads the minigames' sheets (CodeBreaker, DigitLockScreen, the column puzzle in Entity)
	 * before one of them starts; they stay loaded.
	 */
	public static void loadMinigameImages() {
		if (CodeBreaker.sprites != null) {
			return;
		}
		App.loadImageIndex();
		CodeBreaker.sprites = App.loadImage(40);
		DigitLockScreen.spriteSheet = App.loadImage(41);
		DigitLockScreen.iconSheet = App.loadImage(42);
		Entity.titleImage = App.loadImage(43);
		Entity.tileImage = App.loadImage(44);
		Entity.pieceImage = App.loadImage(45);
		App.releaseImages();
	}

	protected final void paint(Graphics g) {
		if (stopped) {
			return;
		}
		Painter p = painter;
		p.setGraphics(g);
		// a level being loaded shows the loading bar, whatever the state
		switch (pendingLevel != 0 ? 0 : state) {
			case 22:
			case 0:
				g.setColor(0);
				g.fillRect(0, 0, screenRect[2], screenRect[3]);
				int barW = screenRect[2] - 40;
				int barY = screenRect[3] / 2;
				g.setColor(0xFFFFFF);
				g.drawRect(20, barY - 4, barW, 8);
				// Half done (step 7 of 14) with barW 136 fills 133 * 7 / 14 = 66 pixels.
				g.fillRect(22, barY - 2, (barW - 3) * Math.min(loadStep, LOAD_STEPS) / LOAD_STEPS, 5);
				return;
			case 1:
				p.setClipRect(viewRect);
				viewOrigin[0] = viewRect[0];
				viewOrigin[1] = viewRect[1];
				MenuController.paintMenu(p);
				p.restoreClip();
				break;
			case 2:
				g.setColor(0);
				g.fillRect(0, 0, screenRect[2], screenRect[3]);
				if (MenuController.logoImage != null) {
					p.drawImageWithAnchor(MenuController.logoImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
				}
				break;
			case 12:
				// Cleared on every paint; a minigame that wants a notice or hint sets it again
				// while painting.
				messageId = -1;
				hintId = -1;
				if (modes[0] == 0) {
					CodeBreaker.paint(p);
				} else if (modes[0] == 2) {
					Entity.paint(p);
				} else {
					DigitLockScreen.paint(p);
				}
				break;
			case 3:
			case 5:
			case 6:
			case 4:
			case 18:
			case 13:
			case 14:
			case 25:
				paintWorld(p);
				break;
			case 26:
				App.gameScreen.saveSlots.paint(p);
				break;
			case 8:
				paintWorld(p);
				p.drawTextBox(dialogText, centerX, centerY - dialogText.countLines() * 6, 0, 0, 0);
				break;
		}
		if (popupShown) {
			p.drawTextBox(popupText, centerX, centerY - popupText.countLines() * 6, 0, 0, 0);
		}
		if (messageId != -1 && state != 12 && App.frameCounter > messageUntil) {
			// the notice has had its time: the menu under it is drawn whole again
			messageId = -1;
			MenuController.cursorDrawn = 0;
		}
		if (messageId != -1) {
			TextBuffer text = TextBuffer.acquire();
			TextBuffer.formatId(messageId, text);
			if (state == 12) {
				p.drawText(text, screenRect[2] - 2, screenRect[3] - 2, Graphics.RIGHT | Graphics.BOTTOM);
			} else {
				p.drawTextBox(text, popupX + text.maxLineWidth() / 2, centerY, 0, 0, 0);
			}
			text.release();
		}
		if (hintId != -1) {
			TextBuffer text = TextBuffer.acquire();
			TextBuffer.formatString((short) 3, hintId, text);
			p.drawText(text, 2, screenRect[3] - 2, Graphics.LEFT | Graphics.BOTTOM);
			text.release();
		}
		// The full-redraw bit clears only after a paint; ready turns true with the first paint.
		dirtyFlags &= ~1;
		ready = true;
	}

	public static void drawScrollBar(Painter p, int x, int y, int height, int first, int last, int total, int visible) {
		if (total <= 0) {
			return;
		}
		p.setColor(0x404040);
		p.fillRect(x - 3, y, 3, height);
		// The thumb is at least 3 pixels and is kept inside the track at the bottom.
		int top = y + height * first / total;
		int size = Math.max(height * (last - first) / total, 3);
		p.setColor(0xFFFFFF);
		p.fillRect(x - 3, Math.min(top, y + height - size), 3, size);
	}

	public static void drawFrame(Painter p, boolean help, boolean statusLine, boolean title, boolean softKeys) {
		p.setColor(0);
		p.fillRect(0, 0, viewRect[2], viewRect[3]);
		p.setColor(0xFFFFFF);
		p.drawRect(2, 2, viewRect[2] - 5, viewRect[3] - 5);
		if (help) {
			// The help band is 4 lines of 12 pixels above the bottom.
			p.drawLine(2, viewRect[3] - 4 * 12 - 4, viewRect[2] - 3, viewRect[3] - 4 * 12 - 4);
		}
		if (statusLine) {
			p.drawLine(2, 16, viewRect[2] - 3, 16);
		}
	}

	/**
	 * The intro page the minigames share: the title centred at the top and the body text wrapped
	 * to the view, scrolled by moveBy, with a scroll bar when it is longer than the page.
	 */
	public static void drawTitle(Painter p, int titleId, int bodyId) {
		p.fillRectWithColor(0, 0, viewRect[2], viewRect[3], 0xFF000000);
		TextBuffer text = TextBuffer.acquire();
		TextBuffer.formatId(titleId, text);
		p.drawText(text, centerX, 4, Graphics.HCENTER | Graphics.TOP);
		text.setSize(0);
		TextBuffer.formatId(bodyId, text);
		text.wrapByNewlines(viewRect[2] / 7 - 4);
		int lines = text.countLines();
		int rows = (viewRect[3] - 40) / 12;
		// Clamped to 0..lines - rows, so a scroll past the end stops at the last page.
		textScroll = Math.max(0, Math.min(textScroll, lines - rows));
		for (int i = 0; i < textScroll; i++) {
			text.deleteFirstLine();
		}
		p.clipRect(0, 20, viewRect[2], rows * 12);
		p.drawText(text, 12, 20, Graphics.LEFT | Graphics.TOP);
		p.resetClip();
		if (lines > rows) {
			drawScrollBar(p, viewRect[2] - 2, 20, rows * 12, textScroll, textScroll + rows, lines, rows);
		}
		text.release();
	}

	/**
	 * The left soft key's label for the page being painted: drawn after the page, as the games
	 * call this before they fill their background.
	 */
	public static void showHint(short id) {
		hintId = id;
	}

	public static void setMessage(short table, short id) {
		// A negative table clears the notice and the popup.
		messageId = table < 0 ? -1 : TextBuffer.packId(table, id);
		// outside the minigames it is a notice, shown as long as the HUD's tooltips
		messageUntil = App.frameCounter + 1500;
		if (table < 0) {
			popupShown = false;
		}
	}

	/** The player's own camera: Animator.render draws the 3D frame from it. */
	private static final Animator playerCamera = new Animator();

	/**
	 * The play screen: the 3D frame from the player's view (with the screen effects that
	 * Animator.render adds) copied to the screen, then particles, the timed-effects panel and
	 * the HUD. The frame covers the screen, so the HUD is drawn whole every time.
	 */
	private static void paintWorld(Painter p) {
		Animator camera = playerCamera;
		if (GameWorld.hasActiveTarget()) {
			// a camera routine plays: its animator is the camera
			camera = GameWorld.currentTarget;
		} else {
			// The animator takes positions 16 times finer than map units.
			camera.posX = viewX << 4;
			camera.posY = viewY << 4;
			camera.posZ = viewZ << 4;
			camera.yaw = viewFacing;
			camera.pitch = viewPitch;
			camera.roll = 0;
		}
		camera.render();
		Archive.frameCounter++;
		MapRenderer.present(p);
		SpriteAnimator.render(p);
		// the particles leave the drawing translated to their clip (the letterbox in state 18)
		p.restoreClip();
		Game.drawPanel(p);
		// every section but the letterbox (0x10), which belongs to the cutscene routine (state 18)
		HudOverlay.pendingFlags = state == 18 ? HudOverlay.pendingFlags | 0x3F : (HudOverlay.pendingFlags | 0x2F) & ~0x10;
		HudOverlay.draw(p);
	}

	/**
	 * Drawn by HudOverlay over the play screen: the debug read-out of the player's cell and
	 * heading when the debug menu switched it on.
	 */
	public static void drawOverlay(Painter g) {
		if (showDebugInfo) {
			TextBuffer text = TextBuffer.acquire();
			text.setSize(0);
			text.appendInt(posX >> 6);
			text.appendChar(',');
			text.appendInt(posY >> 6);
			text.appendChar(' ');
			text.appendInt(facing);
			g.drawText(text, 2, 28, Graphics.LEFT | Graphics.TOP);
			text.release();
		}
	}

	// ==========================================================================
	// MESSAGES AND DIALOGS
	// ==========================================================================

	/** The open dialog's text, the thread it resumes when closed and the state it returns to. */
	private static final TextBuffer dialogText = new TextBuffer(1024);
	private static ScriptThread dialogOwner;
	private static int dialogReturn = 3;

	/**
	 * Opens a modal dialog box (state 8) with a copy of text, wrapped to the view; fire or a soft
	 * key closes it and, with wait, resumes owner. The style and param are not told apart.
	 */
	public static void sendDialog(ScriptThread owner, TextBuffer text, int style, int param, boolean wait) {
		dialogText.setSize(0);
		dialogText.appendBuffer(text);
		// Wrapped to the view width in 7-pixel characters, less 4: 21 on a 176-pixel screen.
		dialogText.wrapByNewlines(viewRect[2] / 7 - 4);
		// Only a waiting dialog resumes its thread.
		dialogOwner = wait ? owner : null;
		inDialog = true;
		setState(8);
	}

	/**
	 * Closes the script dialog: back to the state it came over, then the waiting script goes on.
	 */
	private static void endDialog() {
		ScriptThread owner = dialogOwner;
		dialogOwner = null;
		inDialog = false;
		// The state is restored before the thread runs, so a state the script sets (another
		// dialog) is not undone.
		setState(dialogReturn);
		if (owner != null) {
			owner.execute();
		}
	}

	public static boolean showMessage(TextBuffer text, int style) {
		if (inDialog) {
			return false;
		}
		sendDialog(null, text, style, 0, false);
		// The caller's buffer is released here; it must not be used after this call.
		text.release();
		return true;
	}

	/**
	 * Formats (table, id) with the arguments set so far into the popup box, drawn centred on
	 * every paint until setMessage(-1, -1) clears it; the caller then forces a redraw.
	 */
	public static void showMessage(short table, short id) {
		popupText.setSize(0);
		TextBuffer.formatString(table, id, popupText);
		popupText.wrapByNewlines(viewRect[2] / 7 - 2);
		popupShown = true;
		dirtyFlags |= 1;
	}

	/**
	 * Shows the text (table, textId) of a script (op 13) in a dialog that resumes owner when it is
	 * closed.
	 */
	public static void dispatch(ScriptThread owner, short table, short textId, int kind, int param, boolean wait) {
		TextBuffer text = TextBuffer.acquire();
		text.setSize(0);
		TextBuffer.formatString(table, textId, text);
		sendDialog(owner, text, kind, param, wait);
		// sendDialog copies the text, so the buffer can be released at once.
		text.release();
	}

	/**
	 * The text of a script in sound slot slot (op 13 kind 2): shown as its dialog, unless one is
	 * open already (false: the script goes on without waiting).
	 */
	public static boolean addStatus(short table, short textId, byte slot) {
		if (inDialog) {
			return false;
		}
		dispatch(GameWorld.threadSlots[slot], table, textId, 2, slot, true);
		return true;
	}

	/**
	 * The first time an item, weapon or ammo kind is gained: its name joins the HUD's message
	 * queue.
	 */
	public static void announceNewItem(Effect e) {
		TextBuffer text = TextBuffer.acquire();
		TextBuffer.formatString((short) 1, e.nameId, text);
		HudOverlay.pushBuffer(text, 2);
		text.release();
	}

	/**
	 * Shows tutorial hint hintNumber (Game.tryHint, once unless forced): its text, id hintNumber
	 * of slot 0, joins the HUD's message queue, wrapped.
	 */
	public static void showTutorialHint(short hintNumber) {
		HudOverlay.showTextFull((short) 0, hintNumber, 2);
	}

	/**
	 * A save asked for in the in-game menus (actions 4, 13, 25: kinds 3 | 256, 128, 64 or 4): the
	 * low bits are GameWorld.saveGame's mode (1 the player record, 2 the world), written to the
	 * main save; then play goes on. What the high bits told apart is not shown by the code.
	 */
	public static void saveFromMenu(int kind) {
		// Only the low two bits count: 3 | 256 writes the player and the world, while 128, 64 and
		// 4 give mode 0.
		saveGame(kind & 3);
		MenuController.returnToGame();
	}

	/**
	 * Closes the panel (menu actions 5 and 23; MapRenderer at the end of its
	 * glow) and returns to the play it came from; accept is not told apart.
	 */
	public static void closeDialog(boolean accept) {
		dialogId = -1;
		MenuController.returnToGame();
	}
}
