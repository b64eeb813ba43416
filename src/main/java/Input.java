/**
 * The AI record of a mobile unit (Hud.input, only for category 2). Awake and dormant units sit in
 * two circular rings through nextHud/prevHud; deferred units in GameWorld.deferredList through nextDead.
 */
final class Input {
	static int classLoaded = 1;

	/**
	 * Ring links for the awake or dormant ring. nextDead is a separate link, so a unit can sit in
	 * a ring and be deferred at once.
	 */
	public Hud nextHud;
	public Hud prevHud;
	public Hud nextDead;
	/** The unit to attack when the turn is deferred. */
	public Hud target;
	/** Bit 0: moving to tileX, tileY this turn. */
	public int moveFlags;
	/** 2 alert sound pending, 8 dormant, 0x80 out of play, 0x400 attacked this turn, 0x800 no loot. */
	public int stateFlags;
	/** 2 skip the update, 8 idle, 0x800 and 0x1000 no reaction or knockback, 0x4000 moved by a script. */
	public int flagBits;
	public int tileX;
	public int tileY;
	public int timer;
	/** Frame counter time of the next shot or animation hold; Integer.MAX_VALUE = frozen. */
	public int actionTime;
	/** App.time after which a hit animation goes back to idle; 0 = none. */
	public int resetTime;
	public final ResourcePool stats = new ResourcePool();
	/** Status effects; bits 1, 2 and 8 colour the sprite. */
	public int statusBits;
	/** 4 = stunned. */
	public int state;
	public int substate;
	/** Behaviour mode set by a script (2, 3, 4, 6) and its parameter. */
	public byte kind;
	public int param;

	/**
	 * stats is left as it is; Hud.init copies the unit type's stats into it.
	 */
	public final void reset() {
		nextHud = prevHud = nextDead = target = null;
		moveFlags = stateFlags = flagBits = 0;
		tileX = tileY = timer = 0;
		actionTime = resetTime = 0;
		statusBits = state = substate = 0;
		kind = 0;
		param = 0;
	}

	/** Stops the current behaviour and movement. */
	public final void stop() {
		// Only the move bit and the script behaviour are cleared; the target cell, timers and
		// stats stay.
		moveFlags &= ~1;
		kind = 0;
		param = 0;
	}
}
