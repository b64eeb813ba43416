/*
 * Runs the program as a MIDlet and hosts shared services. On its first call, startApp records the
 * clock and memory, forces the game classes to load, picks the splash state when their classLoaded
 * sum is zero or record stores exist, and starts the Player canvas; later calls only resume.
 * runGame then loads each subsystem in a fixed order and marks the canvas running. The rest of the
 * code loads images from bank files through an index of (bank, offset, size) triples, keeps memory
 * figures, reads the data tables and generates random numbers. It also shows an error alert that
 * holds the calling thread after the first error.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Most state is static and shared; instance is set by the first startApp.
 */
public class App extends MIDlet {

	// ==========================================================================
	// CONSTANTS
	// ==========================================================================

	private static final int CANVAS_STATE_RUNNING = 4;
	private static final int CANVAS_STATE_SPLASH = 2;
	private static final int CANVAS_STATE_INITIALIZING = 1;
	private static final int CANVAS_STATE_NONE = 0;

	// ==========================================================================
	// INTERNAL VARIABLES
	// ==========================================================================
	public static App instance;

	private static Runtime runtime;
	private static Class appClass;
	public static Display display;
	public static Player gameScreen;

	/**
	 * Goes from NONE to INITIALIZING on the first startApp, may become SPLASH there, and becomes
	 * RUNNING at the end of runGame.
	 */
	private static int state = 0; // canvas state
	/**
	 * Base of elapsedMillis, set on the first startApp.
	 */
	private static long startTime = 0;

	public static int memoryMark = 0;
	public static int frameCounter = 0;

	/**
	 * Set to elapsedMillis() at the start of runGame; Animator reads it as the current time.
	 */
	public static int elapsedTime = 0;
	/** Game clock read by the renderer; the frame loop keeps it equal to elapsedTime. */
	public static int time = 0;
	/** Loop time of the previous frame, in elapsedMillis units. */
	public static int lastFrameTime = 0;
	public static long totalMemoryBytes;
	public static int errorCount = 0;
	private static int elapsedBefore = 0; // time taken by the startup checks
	/**
	 * Free-memory drop across a measured span: first the class loading in startApp, then the load
	 * in runGame, which overwrites it.
	 */
	private static int freeMemoryDelta;
	/**
	 * Running estimate of memory held by images. releaseImages adds what loading used, and
	 * restoreMemory subtracts what was freed.
	 */
	public static int memoryUsage = 0;
	/**
	 * Free memory at the last mark; it is the baseline for memoryUsage updates.
	 */
	private static int memoryCheckpoint = 0;
	public static long initialMemory;
	public static long peakMemory = 0;
	public static boolean paused = false;

	private static boolean errorShown = false;

	/**
	 * Three ints per image id: bank number, byte offset in that bank file, and size.
	 */
	private static int[] imageIndex;
	/**
	 * The bank whose file is open in currentStream, and the last image read from it; loadImage
	 * uses them to skip forward.
	 */
	private static int loadedBank;
	private static int currentImage;
	private static InputStream currentStream;

	/**
	 * Seeded from the clock, truncated to int.
	 */
	private static int randomSeed = (int) System.currentTimeMillis();

	public static byte[] effectIdBytes;
	public static byte[] effectKindBytes;
	public static byte[] frameData;
	public static byte[] unitTypeData;
	public static byte[] weaponLevelData;
	public static byte[] tileGraphics;
	public static short[] shopPriceTable;
	public static int[] unitAbilityMasks;
	public static short[] spawnTable;
	public static short[] weaponTable;
	public static int[] sineTable;

	// called when the MIDlet is started
	protected void startApp() {
		// Only the first call initializes; every later call resumes.
		if (state == CANVAS_STATE_NONE) {
			state = CANVAS_STATE_INITIALIZING;

			instance = this;
			appClass = getClass();
			runtime = Runtime.getRuntime();
			initialMemory = usedMemory();
			startTime = System.currentTimeMillis();
			display = Display.getDisplay(this);

			// elapsedBefore first holds the start time and then becomes the duration of the checks
			// below.
			elapsedBefore = elapsedMillis();

			freeMemoryDelta = freeMemory();
			display.vibrate(0);
			System.gc();

			// Reading every classLoaded field forces each class to load; a zero total selects the
			// splash state.
			if (0
					== (
					// force the game classes to be loaded
					DataReader.classLoaded + Player.classLoaded + Animation.classLoaded + ResourcePool.classLoaded + Hud.classLoaded + Effect.classLoaded +
					Input.classLoaded + GameWorld.classLoaded + Scene.classLoaded + HudOverlay.classLoaded + Action.classLoaded + Effects.classLoaded
							+ SpriteAnimator.classLoaded + Game.classLoaded + MapRenderer.classLoaded + ScriptThread.classLoaded + Sound.classLoaded + Entity.classLoaded
							+ Animator.classLoaded + CodeBreaker.classLoaded + DigitLockScreen.classLoaded)) {
				state = CANVAS_STATE_SPLASH;
			}

			System.gc(); // try to collect the trash opened so far
			System.gc();

			// existing record stores also select the splash state
			String[] stores = RecordStore.listRecordStores();

			// In MIDP, listRecordStores returns null when the MIDlet owns no record stores.
			if (stores != null && stores.length > 0) {
				state = CANVAS_STATE_SPLASH;
			}

			System.gc(); // try to collect the trash opened so far

			// Free memory before minus free memory after gives the memory taken by the class
			// loading above.
			freeMemoryDelta -= freeMemory();

			elapsedBefore = elapsedMillis() - elapsedBefore;
			gameScreen = new Player();
			display.setCurrent(gameScreen);
			gameScreen.start();
		} else {
			resumeGame();

			// Player.onResume is reached only after runGame has finished loading, since RUNNING is
			// set there.
			if (state == CANVAS_STATE_RUNNING) {
				Player.onResume();
			}
		}
	}

	/**
	 * startApp selects SPLASH when record stores already exist, so any other state before RUNNING
	 * is the first run.
	 */
	static boolean isFirstRun() {
		return state != CANVAS_STATE_SPLASH;
	}

	public static void pauseGame() {
		// The paused flag makes repeat calls do nothing, so sound is released once per pause.
		if (!paused) {
			paused = true;

			Sound.release();
		}
	}

	public static void resumeGame() {
		if (paused) {
			paused = false;
			return;
		}
	}

	public void pauseApp() {
		pauseGame();
	}

	// called before the MIDlet is terminated
	protected void destroyApp(boolean unconditional) {
		resumeGame();

		Player.stop();

		Sound.release();

		GameWorld.clearWorld();
		MapRenderer.clearTiles();

		Player.release();
	}

	/**
	 * Loads the game data step by step.
	 * 
	 * @return false if a loading step reports a failure
	 */
	public static boolean runGame() {
		// Loads in a fixed order with a Player.progress call after each step; later steps read
		// data set by earlier ones, for example Archive.initialize takes its size from MapRenderer after
		// reset.
		int value;

		value = elapsedMillis();
		try {
			// elapsedTime is taken once here, before loading starts.
			elapsedTime = elapsedMillis();

			freeMemoryDelta = freeMemory();

			Player.initialize();
			Player.progress();

			Player.prepare();
			Player.progress();


			TextBuffer.init();
			Player.progress();
			MapRenderer.reset();
			Player.progress();

			Archive.initialize(MapRenderer.mapWidth, MapRenderer.mapHeight);
			Player.progress();
			// A false from Effect.load or Sound.loadSoundIndex ends loading early with false and
			// leaves state unchanged.
			if (!Effect.load()) {
				return false;
			}
			Player.progress();
			Game.reset();
			Player.progress();
			MenuController.loadMenuData();
			Player.progress();
			if (!Sound.loadSoundIndex()) {
				return false;
			}
			Player.progress();
			GameWorld.initWorld();
			Player.progress();
			SpriteAnimator.init();
			Player.progress();
			Animation.initBattle();

			// freeMemoryDelta now holds the free-memory drop from the start of runGame up to this
			// point.
			value = freeMemory();

			freeMemoryDelta -= value;

			Player.progress();
			GameWorld.loadConfig();

			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}

			Player.startGame();

			// Polls Player.progress every 10 ms until Player.ready is set. A false from progress
			// stops the wait, and state becomes RUNNING either way.
			while (!Player.ready) {
				if (!Player.progress()) {
					break;
				}

				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}

			value = elapsedMillis();

			state = CANVAS_STATE_RUNNING;
		} catch (Exception e) {
			// showErrorDetail does not return on the first error, so after a caught exception the
			// return of true is reached only if an error was already shown.
			showErrorDetail(e, 57, "");
		}

		return true;
	}

	// ==========================================================================
	// UTILITY METHODS
	// ==========================================================================

	public static final void showError(Throwable err, int errorCode) {
		showErrorDetail(err, errorCode, "");
	}
	/**
	 * Frees texture and text memory, runs a collection and counts the error. Only the first error
	 * builds and shows an alert; later calls return right after counting.
	 */
	private static void showErrorDetail(Throwable err, int errorCode, String detail) {
		StringBuffer buffer;
		int i;

		Archive.textureData = null;
		TextBuffer.releaseAll();

		System.gc();

		errorCount++;
		if (!errorShown) {
			errorShown = true;
		} else {
			return;
		}

		TextBuffer text = TextBuffer.acquire();

		TextBuffer.resetArgs();
		TextBuffer.addIntArg(errorCode);
		TextBuffer.formatString((short) 0, (short) 36, text);
		text.removeDashes();

		// Example: code 56 with detail "12" appends " (", the exception text, "+12" and ")".
		if (err != null) {
			text.appendString(" (");
			text.appendString(err.toString());

			if (detail.length() != 0) {
				text.appendString("+");
				text.appendString(detail);
			}

			text.appendString(")");
		}

		Alert alert;
		alert = new Alert("Error " + errorCode + "!");

		alert.setType(AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);

		buffer = new StringBuffer(text.getSize());

		for (i = 0; i < text.getSize(); i++) {
			buffer.append(text.charAt(i));
		}

		alert.setString(buffer.toString());
		display.setCurrent(alert);


		text.release();


		// The alert has no timeout and this loop never ends, so the thread that reported the first
		// error stays here.
		while (true) {
			try
			{
				Thread.sleep(5000);
			}
			catch (Exception e)
			{
				// no need to catch it
			}
		}
	}

	public static final void showErrorCode(int errorCode) {
		showErrorDetail(null, errorCode, "");
	}

	public final void exit() {
		Sound.release();

		notifyDestroyed();
	}

	// ==========================================================================
	// RESOURCE MANAGEMENT
	// ==========================================================================

	public static final void loadImageIndex() {
		// Baseline for the memoryUsage update in releaseImages.
		memoryCheckpoint = freeMemory();

		try {
			imageIndex = DataReader.loadTriples("/images.idx");

			// Resetting the bank and current image makes the next loadImage open a bank file.
			currentImage = -1;
			loadedBank = -1;
			currentStream = null;
		} catch (Throwable err) {
			showErrorDetail(err, 56, imageIndex + "");
		}
	}

	public static final void releaseImages() {
		imageIndex = null;
		DataReader.closeStream(currentStream);
		currentStream = null;

		System.gc();

		// Adds the memory still in use since loadImageIndex, which is what the loaded images keep.
		memoryUsage += memoryCheckpoint - freeMemory();
	}

	public static final void markMemory() {
		memoryCheckpoint = freeMemory();
	}

	public static final void restoreMemory() {
		memoryUsage -= freeMemory() - memoryCheckpoint;
	}

	public static final InputStream openResource(String path) {
		InputStream is = appClass.getResourceAsStream(path);

		trackPeakMemory(path);

		return is;
	}

	/**
	 * Reads image id from its bank file and keeps the file open, so the next image from the same
	 * bank continues from the current position. Returns null if reading fails and the error
	 * handler returns.
	 */
	public static final Image loadImage(int id) {
		Image image = null;

		try {
			int size = imageIndex[id * 3 + 2];

			InputStream is;

			// A different bank: close the old file, open this bank's file and pass the image's
			// offset to move to it.
			if (loadedBank != imageIndex[id * 3]) {
				loadedBank = imageIndex[id * 3];
				currentImage = id;
				DataReader.closeStream(currentStream);
				is = openResource("images" + loadedBank + ".bin");
				currentStream = is;

				DataReader.readStreamChunked(currentStream, imageIndex[id * 3 + 1], false);
			} else {
				is = currentStream;
				// The same bank: the stream sits right after the previous image, so the count is
				// this offset minus the previous image's end. Example: previous image at 100 with
				// size 50 and this one at 170 give 20.
				DataReader.readStreamChunked(
						is,
						imageIndex[id * 3 + 1]
								- imageIndex[currentImage * 3 + 1]
								- imageIndex[currentImage * 3 + 2],
						false);

				currentImage = id;
			}

			// DataReader.buffer must hold size bytes after this call; Image.createImage decodes
			// them from index 0.
			DataReader.readBuffer(is, size);

			System.gc();

			image = Image.createImage(DataReader.buffer, 0, size);
		} catch (Throwable err) {
			err.printStackTrace();
			showErrorDetail(err, 56, id + "");
		}

		return image;
	}

	public static final int elapsedMillis() {
		// Milliseconds since the first startApp, truncated to int.
		return (int) (System.currentTimeMillis() - startTime);
	}

	/**
	 * Free-memory drop measured around the whole load in runGame, the sounds included.
	 */
	public static int soundMemoryBytes() {
		return freeMemoryDelta;
	}

	/**
	 * Each memory helper runs System.gc first, so its figures are taken after a collection; the
	 * casts to int keep the low 32 bits.
	 */
	public static final int usedMemory() {
		System.gc();

		return (int) (runtime.totalMemory() - runtime.freeMemory());
	}

	public static int totalMemory() {
		System.gc();

		return (int) runtime.totalMemory();
	}

	public static int freeMemory() {
		System.gc();

		return (int) runtime.freeMemory();
	}

	/**
	 * Raises peakMemory to the current usedMemory when that is higher.
	 */
	public static void trackPeakMemory(String path) {
		int used;

		used = usedMemory();

		if (used > peakMemory) {
			peakMemory = used;
		}
	}

	// binary search for the largest byte array that can still be allocated
	public static int maxAllocatable() {
		// Bounds start at 0 and free memory. The loop stops when they are one apart and returns
		// the lower bound, the largest size that was allocated.
		int mid = 0;
		int high = freeMemory();
		int low = 0;
		byte[] probe = null;
		// Example: with 1000 free, 500 succeeds (low 500) and 750 fails (high 750), then 625 is
		// tried, and so on until the bounds meet.
		while (high - low > 1) {
			mid = (high + low) / 2;
			try {
				probe = new byte[mid];
			} catch (OutOfMemoryError err) {
				probe = null;
			}
			if (probe != null) {
				probe = null;

				// The probe is dropped and collected before the next try, so it does not count
				// against the next size.
				System.gc();

				low = mid;
			} else {
				high = mid;
			}
		}
		return low;
	}

	public static void loadAllImages() {
		Player.refresh(false);

		// Each slot is filled only when it is null, so a repeated call loads only what is missing.
		// The ids are requested in ascending order, and within a bank loadImage only moves
		// forward.
		loadImageIndex();

		if (Player.fontImage == null) {
			Player.fontImage = loadImage(0);
		}

		if (HudOverlay.image4 == null) {
			HudOverlay.image4 = loadImage(4);
		}

		if (HudOverlay.image6 == null) {
			HudOverlay.image6 = loadImage(6);
		}

		if (HudOverlay.image7 == null) {
			HudOverlay.image7 = loadImage(7);
		}

		if (HudOverlay.image14 == null) {
			HudOverlay.image14 = loadImage(14);
		}

		Player.refresh(false);

		if (HudOverlay.image17 == null) {
			HudOverlay.image17 = loadImage(17);
		}

		Player.refresh(false);

		if (HudOverlay.image18 == null) {
			HudOverlay.image18 = loadImage(18);
		}

		// The variant image has no null check and is loaded only for scenarios 1 to 3; any other
		// id keeps the previous image.
		switch (Game.scenarioId) {
			case 1:
				HudOverlay.variantImage = loadImage(19);
				break;
			case 2:
				HudOverlay.variantImage = loadImage(20);
				break;
			case 3:
				HudOverlay.variantImage = loadImage(21);
				break;
		}

		if (HudOverlay.image23 == null) {
			HudOverlay.image23 = loadImage(23);
		}

		if (HudOverlay.image24 == null) {
			HudOverlay.image24 = loadImage(24);
		}

		if (HudOverlay.image32 == null) {
			HudOverlay.image32 = loadImage(32);
		}

		if (SpriteAnimator.images[2] == null) {
			SpriteAnimator.images[2] = loadImage(34);
		}

		if (SpriteAnimator.images[1] == null) {
			SpriteAnimator.images[1] = loadImage(37);
		}

		if (SpriteAnimator.images[0] == null) {
			SpriteAnimator.images[0] = loadImage(49);
		}

		// Closes the bank file and adds the memory held by the images to memoryUsage.
		releaseImages();

		Player.refresh(false);
	}

	public static void unloadAllImages() {
		// The mark is taken before the slots are cleared, so restoreMemory subtracts the memory
		// that freeing them gave back.
		memoryCheckpoint = freeMemory();

		Player.fontImage = null;
		HudOverlay.image4 = null;
		HudOverlay.image6 = null;
		HudOverlay.image7 = null;
		HudOverlay.image14 = null;
		HudOverlay.image17 = null;
		HudOverlay.image18 = null;
		HudOverlay.image24 = null;
		HudOverlay.variantImage = null;
		HudOverlay.image32 = null;
		HudOverlay.image23 = null;
		SpriteAnimator.images[2] = null;
		SpriteAnimator.images[1] = null;
		SpriteAnimator.images[0] = null;

		restoreMemory();
	}

	// ==========================================================================
	// UTILITY METHODS
	// ==========================================================================

	public static final short nextShort() {
		// The low eight bits of the generator, 0 to 255.
		return (short) (nextRandom() & 0xff);
	}

	// linear congruential generator
	public static final int nextRandom() {
		// The multiply wraps in 32 bits, and masking the sign bit gives 0 to 2147483647. Example:
		// seed 0 gives 1, then 69070.
		randomSeed = randomSeed * 69069 + 1;
		return randomSeed & 2147483647;
	}

	public static void loadData() {
		// Sizes come from DataReader before the tables are opened; the arrays are then filled in
		// entry order 0 to 10.
		frameData = new byte[DataReader.entrySize(1)];
		weaponLevelData = new byte[DataReader.entrySize(2)];
		unitTypeData = new byte[DataReader.entrySize(3)];
		effectKindBytes = new byte[DataReader.entrySize(5)];
		effectIdBytes = new byte[DataReader.entrySize(6)];

		weaponTable = new short[DataReader.entryShortCount(0)];
		unitAbilityMasks = new int[DataReader.entryIntCount(4)];
		spawnTable = new short[DataReader.entryShortCount(7)];

		tileGraphics = new byte[DataReader.entrySize(10)];

		sineTable = new int[DataReader.entryIntCount(8)];
		shopPriceTable = new short[DataReader.entryShortCount(9)];

		try
		{
			DataReader.openTables();

			DataReader.readEntryShorts(weaponTable, 0);

			DataReader.readEntryBytes(frameData, 1);
			DataReader.readEntryBytes(weaponLevelData, 2);
			DataReader.readEntryBytes(unitTypeData, 3);
			DataReader.readEntryInts(unitAbilityMasks, 4);
			DataReader.readEntryBytes(effectKindBytes, 5);

			DataReader.readEntryBytes(effectIdBytes, 6);
			DataReader.readEntryShorts(spawnTable, 7);
			DataReader.readEntryInts(sineTable, 8);
			DataReader.readEntryShorts(shopPriceTable, 9);

			DataReader.readEntryBytes(tileGraphics, 10);

			DataReader.closeTables();
		}
		catch (Exception err)
		{
			// Error 77 reports any failure while reading the tables.
			showErrorDetail(err, 77, "");
		}
	}
}
