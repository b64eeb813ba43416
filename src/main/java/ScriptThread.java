/*
 * Runs event scripts: compact bytecode in MapRenderer.scriptData, executed by a small stack
 * interpreter, one script at a time per instance. A script starts in one of two ways. Map triggers
 * go through useObjectAt or tryUseObjectAt, which find matching entries in
 * MapRenderer.visibleTiles and call startEvent; callEvent starts a script directly at a given pc.
 * Either way the start pushes an outermost frame whose return pc is -1, and execute then decodes
 * opcodes until that frame returns (result 1) or an opcode suspends the thread (result 2). A
 * suspended thread waits either for an absolute time in wakeTime, which resume checks, or with
 * wakeTime -1 until something outside calls execute again. Opcodes change shared static state in
 * GameWorld, Player, Game, MapRenderer and HudOverlay, and each finished opcode leaves its status
 * in GameWorld.statusValues[7] for later conditions to test; save and load carry pc, frame and
 * stack across a saved game.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Instances hold per-script interpreter state (pc, stack, frame, wait); the static dialogTitleId
 * is shared by all of them and feeds the next dialog any thread builds.
 */
final class ScriptThread {
    public static int classLoaded = 1;
    /**
     * Zero means not waiting and -1 means waiting until something calls execute. Any other value
     * is the App.elapsedTime at which resume runs the script again; opcode 41 stores 1 to retry at
     * the next resume.
     */
    public int wakeTime;
    /**
     * Set to 0 when a trigger lookup fails; the constructor and reset set it to 2.
     */
    public int state;
    public boolean active;
    /**
     * Index into MapRenderer.scriptData. Between opcodes it points at the last byte consumed,
     * because every read helper pre-increments and the interpreter loop adds one after each
     * opcode.
     */
    private int pc;
    /**
     * Stack index of the current call frame. stack[frameBase] holds the return pc and
     * stack[frameBase + 1] the caller's frameBase, as pushed by opcode 7 and (with -1 and 0) by
     * startEvent and callEvent.
     */
    private int frameBase;
    /**
     * Bit 0x1 is set for sprite-triggered events and for callEvent, and sleepFor then also drives
     * the player's timer; tryUseObjectAt adds bit 0x2 for an event it has started but not run.
     */
    int flags;
    /**
     * The trigger bits that started the current event; callEvent leaves it 0.
     */
    public int triggerMask;
    /**
     * When set, opcodes 33 and 41 take a quick path: opcode 33 just grants a reward, and
     * buildDialog pushes a one-line summary instead of opening a dialog and waiting.
     */
    public boolean skipping;
    /**
     * Sixteen ints shared by call frames (two cells each) and condition operands; a seventeenth
     * live value makes push throw ArrayIndexOutOfBoundsException.
     */
    private int[] stack;
    public int sp;
    /**
     * A TextBuffer kept across a run of consecutive opcode 66 instructions and released when the
     * next opcode is not 66.
     */
    private TextBuffer textBuilder;
    /**
     * Text id used as the title of the next dialog built by buildDialog; -1 means none.
     * buildDialog consumes it and sets it back to -1.
     */
    public static int dialogTitleId;

    public ScriptThread() {
        // With sp 0 there is no frame, so resume and execute report the new thread as finished
        // until an event is started.
        this.stack = new int[16];
        this.textBuilder = null;
        this.active = false;
        this.pc = 0;
        this.frameBase = 0;
        this.sp = 0;
        this.state = 2;
    }

    public final void save(final DataOutputStream out) throws IOException {
        // wakeTime is written relative to the current clock, so the wait survives a restarted
        // clock: a wake at 5000 saved at time 4200 is written as 800, and load at time 100 turns
        // it back into 900. The markers 0 and -1 are written unchanged.
        if (this.wakeTime == -1 || this.wakeTime == 0) {
            out.writeInt(this.wakeTime);
        }
        else {
            out.writeInt(this.wakeTime - App.elapsedTime);
        }
        out.writeByte(this.state);
        out.writeInt(this.pc);
        out.writeInt(this.frameBase);
        // sp and every stack cell below it are written, so a suspended script resumes after load.
        out.writeInt(this.sp);
        for (int i = 0; i < this.sp; ++i) {
            out.writeInt(this.stack[i]);
        }
    }

    public final void load(final DataInputStream in) throws IOException {
        // reset runs first so skipping and the other fields start clean. Fields are read in the
        // exact order save writes them, so the stream must come from save; the stored sp indexes
        // the 16-cell stack.
        this.reset();
        this.wakeTime = in.readInt();
        if (this.wakeTime != 0 && this.wakeTime != -1) {
            this.wakeTime += App.elapsedTime;
        }
        this.state = in.readByte();
        this.pc = in.readInt();
        this.frameBase = in.readInt();
        this.sp = in.readInt();
        for (int i = 0; i < this.sp; ++i) {
            this.stack[i] = in.readInt();
        }
    }

    /**
     * Runs every event at map cell (x, y) whose trigger bits match triggerMask, one after another,
     * and returns the result of the last one run. It returns 0 when the cell is off the 32x32 map,
     * lacks tile bit 0x40, or has no match. Each match goes through startEvent with the sprite
     * flag, so flags becomes 1, and executes at once. A later match therefore restarts this thread
     * even if an earlier one suspended.
     */
    public final int useObjectAt(final int x, final int y, final int triggerMask, final boolean spriteTrigger) {
        if (x < 0 || x >= 32 || y < 0 || y >= 32) {
            this.state = 0;
            return 0;
        }
        // ready is cleared up front, and only a matched entry carrying bit 0x40000 sets it again.
        GameWorld.ready = false;
        // Row-major index on the 32-wide map: x 3, y 2 gives 2 * 32 + 3 = 67.
        final int cell = (y << 5) + x;
        if ((MapRenderer.tileBitmask[cell] & 0x40) == 0x0) {
            this.state = 0;
            return 0;
        }
        int result = 0;
        // findVisibleTile and nextVisibleTile act as a cursor over the cell's entries. Each entry
        // is an offset into visibleTiles: [entry] holds the script start pc in its upper 16 bits,
        // and [entry + 1] holds the trigger bits tested here.
        for (int entry = MapRenderer.findVisibleTile(cell); entry != -1; entry = MapRenderer.nextVisibleTile()) {
            final int tileInfo = MapRenderer.visibleTiles[entry + 1];
            final int matched = tileInfo & triggerMask;
            // Match rule: bit 0x80000 (set by opcode 23) must be clear, the mask must share a bit
            // in 0xF and in 0xFF0, and in the 0x7000 group either both sides are zero or they
            // share a bit. Example: tileInfo 0x0011 with mask 0x0013 gives matched 0x11, which has
            // 0x1 in the low nibble and 0x10 in 0xFF0, and both 0x7000 groups are zero, so it
            // matches.
            if (((tileInfo & 0x80000) == 0x0 && (matched & 0xF) != 0x0) && (matched & 0xFF0) != 0x0 && (((tileInfo & 0x7000) == 0x0 && (triggerMask & 0x7000) == 0x0) || (matched & 0x7000) != 0x0)) {
                if ((tileInfo & 0x40000) != 0x0) {
                    GameWorld.ready = true;
                    GameWorld.needsRefresh = false;
                }
                this.startEvent(entry, triggerMask, true);
                result = this.execute();
            }
        }
        return result;
    }

    final int useObject(final int x, final int y, final int triggerMask) {
        // Same lookup without the sprite flag, so a started event gets flags 0x2 only.
        return this.tryUseObjectAt(x, y, triggerMask, false);
    }

    /**
     * Uses the same bounds, bitmask and match tests as useObjectAt, but only prepares the first
     * match and returns 2 without executing it, so the caller runs it later through execute or
     * resume. With no match, state becomes 0 and it returns 0. A caller can therefore tell a
     * started event (2) from nothing (0).
     */
    final int tryUseObjectAt(final int x, final int y, final int triggerMask, final boolean spriteTrigger) {
        if (x < 0 || x >= 32 || y < 0 || y >= 32) {
            this.state = 0;
            return 0;
        }
        GameWorld.ready = false;
        final int cell = (y << 5) + x;
        if ((MapRenderer.tileBitmask[cell] & 0x40) == 0x0) {
            this.state = 0;
            return 0;
        }
        for (int entry = MapRenderer.findVisibleTile(cell); entry != -1; entry = MapRenderer.nextVisibleTile()) {
            final int tileInfo = MapRenderer.visibleTiles[entry + 1];
            final int matched = tileInfo & triggerMask;
            if ((tileInfo & 0x80000) == 0x0 && (matched & 0xF) != 0x0 && (matched & 0xFF0) != 0x0 && (((tileInfo & 0x7000) == 0x0 && (triggerMask & 0x7000) == 0x0) || (matched & 0x7000) != 0x0)) {
                if ((tileInfo & 0x40000) != 0x0) {
                    GameWorld.ready = true;
                    GameWorld.needsRefresh = false;
                }
                this.startEvent(entry, triggerMask, spriteTrigger);
                this.flags |= 0x2;
                return 2;
            }
        }
        this.state = 0;
        return 0;
    }

    /**
     * Makes a timed wait: wakeTime becomes now plus delay and it returns 2, which stops the
     * execute loop. When GameWorld.running is set it returns 1 and leaves wakeTime alone, so the
     * script continues with no pause. For a thread with flags bit 0x1, the player's timer gets the
     * same wake time unless the player is in state 18. A player in state 6 or 1 is switched to
     * state 3, and a player in state 3 gets resetMode.
     */
    private int sleepFor(final int delay) {
        if (GameWorld.running) {
            return 1;
        }
        this.wakeTime = App.elapsedTime + delay;
        if ((this.flags & 0x1) != 0x0) {
            if (Player.state != 18) {
                Player.timer = this.wakeTime;
            }
            if (Player.state == 6 || Player.state == 1) {
                Player.setState(3);
            }
            if (Player.state == 3) {
                Player.resetMode();
            }
        }
        return 2;
    }

    /**
     * Pops any values left above the two header cells of the current frame, then the caller's
     * frameBase, then the return pc. A return pc of -1 is the marker pushed by startEvent and
     * callEvent, so leaving the outermost frame ends the script and returns true. Example:
     * frameBase 2 with sp 6 pops two values to reach sp 4, then restores frameBase from stack[3]
     * and pc from stack[2].
     */
    private boolean returnFromFrame() {
        while (this.frameBase < this.sp - 2) {
            this.pop();
        }
        this.frameBase = this.pop();
        final int returnPc = this.pop();
        // The restored pc is the last operand byte of the opcode-7 call, so the loop's ++pc lands
        // on the instruction after the call.
        if (returnPc != -1) {
            this.pc = returnPc;
            return false;
        }
        if (this.sp != 0) {
            App.showError(new Exception("The frame pointer should be zero if the script has completed."), 102);
        }
        return true;
    }

    private void startEvent(final int entry, final int triggerMask, final boolean spriteTrigger) {
        // The script's start address is the upper 16 bits of the entry's first int, so starting
        // addresses up to 32767 keep the shift positive.
        this.pc = MapRenderer.visibleTiles[entry] >> 16;
        this.frameBase = 0;
        this.sp = 0;
        // -1 as return pc and 0 as saved frameBase form the outermost frame that returnFromFrame
        // recognises as the end of the script.
        this.push(-1);
        this.push(0);
        this.triggerMask = triggerMask;
        this.flags = 0;
        if (spriteTrigger) {
            this.flags = 1;
        }
    }

    /**
     * Starts the script at pc with a fresh outermost frame, trigger mask 0 and flags 1, but runs
     * nothing; the caller must then call execute or resume.
     */
    public final void callEvent(final int pc) {
        this.pc = pc;
        this.frameBase = 0;
        this.sp = 0;
        this.push(-1);
        this.push(0);
        this.triggerMask = 0;
        this.flags = 1;
    }

    /**
     * Reads the byte after the one pc points at. While pc sits on an opcode's last operand this is
     * the next opcode, which is how opcode 66 detects the end of a text chain.
     */
    private final int peekNextByte() {
        return MapRenderer.scriptData[this.pc + 1];
    }

    /**
     * Starts routine index of GameWorld.worldInfos. It sets combat mode, a frame deadline one
     * second ahead and the current target, and records the player's position, the low 10 bits of
     * rotation and the step counter in GameWorld fields. It then loads the animator's start pose
     * from row startRow of tileData, where each pose value sits in its own column and -2 in a cell
     * means use the recorded player value.
     */
    private static void startRoutine(final int index) {
        GameWorld.frameIndex = App.elapsedTime + 1000;
        GameWorld.inCombat = true;
        final Animator animator = GameWorld.worldInfos[index];
        GameWorld.targetIndex = -1;
        GameWorld.currentTarget = animator;
        animator.finished = false;
        GameWorld.targetStartTime = App.elapsedTime;
        GameWorld.tickCounter = Player.posX;
        GameWorld.pendingCount = Player.posY;
        GameWorld.worldSlot = Player.posZ;
        GameWorld.timeMark = (Player.rotation & 0x3FF);
        GameWorld.randomSeed = Player.stepCounter;
        animator.posX = GameWorld.tileData[0 + animator.startRow];
        if (animator.posX == -2) {
            animator.posX = GameWorld.tickCounter;
        }
        animator.posY = GameWorld.tileData[GameWorld.posYColumn + animator.startRow];
        if (animator.posY == -2) {
            animator.posY = GameWorld.pendingCount;
        }
        animator.posZ = GameWorld.tileData[GameWorld.posZColumn + animator.startRow];
        if (animator.posZ == -2) {
            animator.posZ = GameWorld.worldSlot;
        }
        // Scaling by 16 comes after the -2 substitution, so player values are copied unscaled and
        // then scaled with the rest: a player posX of 224 becomes 3584.
        animator.posX <<= 4;
        animator.posY <<= 4;
        animator.posZ <<= 4;
        animator.pitch = GameWorld.tileData[GameWorld.pitchColumn + animator.startRow];
        if (animator.pitch == -2) {
            animator.pitch = GameWorld.randomSeed;
        }
        animator.yaw = GameWorld.tileData[GameWorld.yawColumn + animator.startRow];
        if (animator.yaw == -2) {
            animator.yaw = GameWorld.timeMark;
        }
        // roll has no -2 substitution, unlike the other five fields.
        animator.roll = GameWorld.tileData[GameWorld.rollColumn + animator.startRow];
    }

    /**
     * Runs from pc until the script returns from its outermost frame or hits opcode -1 (result 1),
     * or until an opcode suspends it (result 2). It can also return 0, either because no action
     * slot was free or because an instant move reported no progress. The loop also stops once pc
     * reaches MapRenderer.objectCount. copyPlayerState runs before anything else, even for a
     * thread with no frame.
     */
    public final int execute() {
        GameWorld.copyPlayerState();
        if (this.sp == 0) {
            return 1;
        }
        // Running again ends any wait (a callback resumes a thread that waits with -1).
        this.wakeTime = 0;
        int result = 1;
        final byte[] scriptData = MapRenderer.scriptData;
        // Each pass decodes one opcode; a result of 2 suspends the script.
        while (this.pc < MapRenderer.objectCount && result != 2) {
            // Opcodes 0 and 1 clear updateStatus so conditions and jumps leave statusValues[7]
            // alone. Every other opcode that finishes through break writes statusValue there: 0
            // unless the opcode set 1 or -1. A following condition reads it with operand byte
            // 0x87.
            boolean updateStatus = true;
            int statusValue = 0;
            switch (scriptData[this.pc]) {
                // Byte 0xFF ends the script without unwinding frames; a nonzero sp is reported but
                // 1 is still returned, and pc stays on the marker.
                case -1: {
                    if (this.sp != 0) {
                        App.showError(new Exception("The frame pointer should be zero if the script has completed."), 102);
                    }
                    return 1;
                }
                case 0: {
                    // Evaluates a postfix condition and skips the following block when it is false.
                    short count = this.readSByte();
                    updateStatus = false;
                    // A count of zero or less reads no operand bytes. Operands and operators share
                    // the frame stack, so an expression needs fewer than 16 live cells in total.
                    while (--count >= 0) {
                        final short op = this.readUByte();
                        // Operand encoding: bit 0x80 pushes statusValues[op & 0x7F]; bit 0x40
                        // starts a 14-bit literal; anything else is an operator from 0 to 6.
                        if ((op & 0x80) != 0x0) {
                            this.push(GameWorld.statusValues[op & 0x7F]);
                            continue;
                        }
                        if ((op & 0x40) != 0x0) {
                            // The six low bits and the next byte form 14 bits, and the shift pair
                            // sign-extends them. Bytes 0x41 0x00 push 256, while 0x7F 0xFF form
                            // 0x3FFF and push -1.
                            this.push(((op & 0x3F) << 8 | this.readUByte()) << 18 >> 18);
                            continue;
                        }
                        switch (op) {
                            case 0: {
                                // & and | evaluate both sides, so both operands are always
                                // popped.
                                this.pushBool(this.pop() == 1 & this.pop() == 1);
                                continue;
                            }
                            case 1: {
                                this.pushBool(this.pop() == 1 | this.pop() == 1);
                                continue;
                            }
                            // The right operand is popped first, so for postfix "a b <=" the test
                            // is a <= b; opcode 3 uses the same order for a < b.
                            case 2: {
                                final int right = this.pop();
                                this.pushBool(this.pop() <= right);
                                continue;
                            }
                            case 3: {
                                final int right = this.pop();
                                this.pushBool(this.pop() < right);
                                continue;
                            }
                            case 4: {
                                // Equality and inequality do not depend on operand order, so both
                                // pops can go straight into the comparison.
                                this.pushBool(this.pop() == this.pop());
                                continue;
                            }
                            case 5: {
                                this.pushBool(this.pop() != this.pop());
                                continue;
                            }
                            case 6: {
                                // Logical not: only 0 becomes 1, and any other value becomes 0.
                                if (this.pop() == 0) {
                                    this.push(1);
                                    continue;
                                }
                                this.push(0);
                                continue;
                            }
                            default: {
                                // Unknown operator bytes are skipped without touching the stack.
                                continue;
                            }
                        }
                    }
                    // The skip distance counts bytes after the skip byte itself. If that byte sits
                    // at 120 and holds 5, a false condition sets pc to 125, and the loop's ++pc
                    // resumes at 126. Only an exact 0 counts as false.
                    final short skip = this.readUByte();
                    if (this.pop() == 0) {
                        this.pc += skip;
                    }
                    break;
                }
                case 1: {
                    updateStatus = false;
                    // The offset is unsigned and measured from the operand's last byte: an opcode
                    // at 100 with offset 10 leaves pc at 102 + 10, and ++pc continues at 113, so
                    // this jump only goes forward.
                    final int offset = this.readUShort();
                    this.pc += offset;
                    break;
                }
                case 2: {
                    if (this.returnFromFrame()) {
                        return 1;
                    }
                    break;
                }
                case 3: {
                    // Bit 15 selects full text display with kind 3, and the low 15 bits are the
                    // text id in the current map. Otherwise, when the player is in state 18, the
                    // HUD queue is emptied before the text is shown.
                    final int packed = this.readUShort();
                    final short textId = (short)(packed & 0x7FFF);
                    if ((packed & 0x8000) >> 15 == 1) {
                        HudOverlay.showTextFull(Player.currentMap, textId, 3);
                        break;
                    }
                    if (Player.state == 18) {
                        HudOverlay.queueLength = 0;
                    }
                    HudOverlay.showTextWithKind(Player.currentMap, textId);
                    break;
                }
                case 4: {
                    // Three operand bytes, least significant first, form 24 bits: slot in bits 14
                    // to 21, cell x in 9 to 13, cell y in 4 to 8, mode in 0 to 3. Mode bit 0x8
                    // drops the height byte (fixed 32) and 0x4 drops the duration byte (duration
                    // 0), so the instruction is 4 to 6 bytes long.
                    final int packed = this.readUByte() | this.readUByte() << 8 | this.readUByte() << 16;
                    final int slot = packed >> 14 & 0xFF;
                    final int cellX = packed >> 9 & 0x1F;
                    final int cellY = packed >> 4 & 0x1F;
                    final int mode = packed & 0xF;
                    int heightOffset;
                    if ((mode & 0x8) == 0x0) {
                        // Height is stored with a bias of 48: byte 48 means 0 and byte 80 means 32
                        // above the ground at the target.
                        heightOffset = this.readUByte() - 48;
                    }
                    else {
                        heightOffset = 32;
                    }
                    int duration;
                    if ((mode & 0x4) == 0x0) {
                        // Duration is in tenths of a second: byte 15 gives 1500 ms.
                        duration = this.readUByte() * 100;
                    }
                    else {
                        duration = 0;
                    }
                    // With mode bit 0x2 the thread also gets a timed wake for the move's duration,
                    // and acquireAction is told the same bit. sleepFor's return value is not used
                    // here; the code below decides whether to suspend.
                    if (duration != 0 && (mode & 0x2) != 0x0) {
                        this.sleepFor(duration);
                    }
                    final boolean async = (mode & 0x1) != 0x0;
                    final Action action = GameWorld.acquireAction(this, slot, (mode & 0x2) != 0x0);
                    // With no action slot available the script stops here with 0, and pc stays on
                    // this opcode.
                    if (action == null) {
                        return 0;
                    }
                    // Cell coordinates become cell centres on a 64-unit grid: cell 3 maps to 3 *
                    // 64 + 32 = 224.
                    action.targetX = 32 + (cellX << 6);
                    action.targetY = 32 + (cellY << 6);
                    final short spriteIndex;
                    // An entity bound to the slot is flagged 0x400000 as touched by a script, and
                    // its input gets flag bit 0x4000; opcodes 75 and 95 clear that input bit
                    // instead.
                    if ((spriteIndex = MapRenderer.objectData[MapRenderer.entityOffset + slot]) != -1) {
                        GameWorld.entityPool[spriteIndex].flags |= 0x400000;
                        if (GameWorld.entityPool[spriteIndex].input != null) {
                            GameWorld.entityPool[spriteIndex].input.flagBits |= 0x4000;
                        }
                    }
                    // Target height is the sampled ground height at the target plus the biased
                    // offset, while the start pose and scale come from the slot's current object
                    // data.
                    action.targetZ = MapRenderer.sampleHeight(action.targetX, action.targetY) + heightOffset;
                    action.startX = MapRenderer.objectData[slot];
                    action.startY = MapRenderer.objectData[MapRenderer.yOffset + slot];
                    action.startZ = MapRenderer.objectData[MapRenderer.zOffset + slot];
                    action.startScale = (action.targetScale = MapRenderer.objectData[MapRenderer.scaleOffset + slot]);
                    action.startTime = App.elapsedTime;
                    action.duration = duration;
                    action.flags = (mode & 0x3);
                    action.init();
                    // An instant move is applied at once. Bit 0x1 of updateAction's result
                    // refreshes the player and goes on; otherwise result becomes 0, which keeps
                    // the loop running but makes execute return 0 if nothing later sets result.
                    if (duration == 0) {
                        if ((GameWorld.updateAction(action) & 0x1) != 0x0) {
                            Player.refresh();
                            break;
                        }
                        result = 0;
                        break;
                    }
                    // A blocking move waits with wakeTime -1, so resume never wakes it by time; it
                    // stays suspended until execute is called for it again. Mode bit 0x1 lets the
                    // script continue while the move runs.
                    if (!async) {
                        GameWorld.ready = true;
                        GameWorld.needsRefresh = false;
                        this.wakeTime = -1;
                        result = 2;
                    }
                    break;
                }
                case 5: {
                    // Starts a routine without suspending. The routine's endScript is set to this
                    // thread, and the player enters state 18 unless already in state 1 or 18.
                    // Opcode 18 later uses the same GameWorld.currentTarget.
                    final byte routine = this.readSByte();
                    resetCamera();
                    startRoutine(routine);
                    GameWorld.currentTarget.endScript = this;
                    if (Player.state != 1 && Player.state != 18) {
                        Player.setState(18);
                    }
                    GameWorld.ready = true;
                    GameWorld.needsRefresh = false;
                    break;
                }
                case 6: {
                    final short index = this.readSByte();
                    // Stores a signed 16-bit big-endian literal into statusValues[index].
                    final short value = this.readShort();
                    GameWorld.statusValues[index] = value;
                    break;
                }
                case 7: {
                    final int address = this.readUShort();
                    // The new frame starts at the current sp, so anything already on the stack
                    // stays below it and belongs to the caller.
                    final int savedFrame = this.frameBase;
                    this.frameBase = this.sp;
                    this.push(this.pc);
                    this.push(savedFrame);
                    // Subtracting 1 lets the ++pc at the end of the loop land exactly on the
                    // target. The old pc is pushed before the caller's frameBase, which is the
                    // order returnFromFrame pops them back.
                    this.pc = address - 1;
                    break;
                }
                case 8: {
                    // Source is in bits 0 to 4 and index in bits 5 to 9. Source 0 reads inventory,
                    // 1 turns unlock bit index into 0 or 1, and 2 reads ammo; any other source
                    // stores 0. Example: packed 0x0061 gives source 1, index 3, so the slot gets 1
                    // when unlockFlags has bit 3.
                    final int packed = this.readUShort();
                    final int source = packed & 0x1F;
                    final int index = (packed & 0x3E0) >> 5;
                    short value = 0;
                    final byte slot = this.readSByte();
                    if (source == 0) {
                        value = Game.inventory[index];
                    }
                    else if (source == 1) {
                        if ((Game.unlockFlags & 1 << index) != 0x0) {
                            value = 1;
                        }
                    }
                    else if (source == 2) {
                        value = Game.ammo[index];
                    }
                    GameWorld.statusValues[slot] = value;
                    break;
                }
                case 9: {
                    // Stores 1 in the slot when cell (x, y) holds no blocking entity and 0
                    // otherwise; bits 0 to 4 are x and bits 5 to 9 are y.
                    final int packed = this.readUShort();
                    final int cellX = packed & 0x1F;
                    final int cellY = packed >> 5 & 0x1F;
                    final byte slot = this.readSByte();
                    int isFree = 1;
                    for (Hud hud = GameWorld.entityBuckets[cellX + (cellY << 5)]; hud != null; hud = hud.nextInBucket) {
                        // 0x6240 has bits 6, 9, 13 and 14 set, so entities of those categories,
                        // and of category 12, never make the cell count as taken.
                        if (hud.def.category != 12 && (1 << hud.def.category & 0x6240) == 0x0) {
                            isFree = 0;
                            break;
                        }
                    }
                    GameWorld.statusValues[slot] = (short)isFree;
                    break;
                }
                case 10: {
                    final byte slot = this.readSByte();
                    // The slot byte is masked to 7 bits, so a negative byte still indexes within 0
                    // to 127.
                    GameWorld.statusValues[slot & 0x7F] = (short)Game.supply.phase;
                    break;
                }
                case 11: {
                    // Ends the level. The current level is marked in finishedLevels (level 1 sets
                    // bit 0), the low nibble of mode picks the next level, and mode bits 4 to 6
                    // together with the 10-bit ray value form pendingStart. Example: mode 0x23 and
                    // ray 0x105 give next level 3 and pendingStart 2 << 10 | 0x105 = 0x905.
                    final short mode = this.readUByte();
                    final int ray = this.readUShort();
                    boolean showSummary = true;
                    final short levelBit = (short)(Player.level - 1);
                    Game.finishedLevels |= 1 << levelBit;
                    GameWorld.pendingStart = (mode >> 4 & 0x7) << 10 | ray & 0x3FF;
                    // A summary is shown only when the next level is not below the current one;
                    // moving back starts the level directly.
                    if ((MenuController.nextLevel = (short)(mode & 0xF)) < Player.level) {
                        showSummary = false;
                    }
                    GameWorld.drainEffects();
                    // Mode bit 0x80 defers the change to a one-second timer (kind 9 with a
                    // summary, 5 without), and a player in state 6 is moved to state 3 first.
                    if ((mode & 0x80) != 0x0) {
                        int timerKind;
                        if (showSummary) {
                            timerKind = 9;
                        }
                        else {
                            timerKind = 5;
                        }
                        if (Player.state == 6) {
                            Player.setState(3);
                        }
                        MapRenderer.startTimer(1000, timerKind);
                    }
                    else if (showSummary) {
                        Player.showLevelSummary(51);
                    }
                    else {
                        Player.startLevel(MenuController.nextLevel, false, false);
                    }
                    Player.scrollDirty = true;
                    break;
                }
                case 12: {
                    // Both operands are read before the running check, so pc stays aligned even
                    // when the text is not shown.
                    final int packed = this.readUShort();
                    final int delay = this.readUShort();
                    if (!GameWorld.running) {
                        final short textId = (short)(packed & 0x3FFF);
                        // Bit 15 chooses the primary slot, bit 14 asks for compact mode, and bits
                        // 0 to 13 are the text id; the primary slot forces compact mode off. The
                        // text is set to expire delay ms from now.
                        final int primary = (packed & 0x8000) >> 15;
                        HudOverlay.compactMode = ((packed & 0x4000) != 0x0);
                        if (primary == 1) {
                            HudOverlay.compactMode = false;
                        }
                        if (primary == 0) {
                            HudOverlay.secondaryId = TextBuffer.packId(Player.currentMap, textId);
                            HudOverlay.secondaryTime = App.elapsedTime + delay;
                        }
                        else {
                            HudOverlay.primaryId = TextBuffer.packId(Player.currentMap, textId);
                            HudOverlay.primaryTime = App.elapsedTime + delay;
                        }
                        Player.uiFlags |= 0x10;
                        HudOverlay.pendingFlags = 16;
                    }
                    break;
                }
                case 13: {
                    // The second byte holds param in its high nibble and kind in its low nibble. A
                    // player in state 6 is returned to state 3 and refreshed before anything else.
                    // When GameWorld.skipUpdate is set the opcode does nothing further and does
                    // not wait.
                    final short textId = this.readUByte();
                    final short packed = this.readUByte();
                    final int param = packed >> 4;
                    final int kind = packed & 0xF;
                    if (Player.state == 6) {
                        Player.setState(3);
                        Player.refresh();
                    }
                    if (!GameWorld.skipUpdate) {
                        if (kind == 6 || kind == 7 || kind == 1) {
                            Game.flagI = false;
                        }
                        if (kind == 2) {
                            boolean added = false;
                            Game.lastSource = Game.supply.phase;
                            // Kind 2 looks for this thread among the first 20 threadSlots and
                            // registers the status under that index. If the thread is not there,
                            // or addStatus returns false, the opcode ends without waiting.
                            for (byte slot = 0; slot < 20; ++slot) {
                                if (GameWorld.threadSlots[slot] == this) {
                                    added = Player.addStatus(Player.currentMap, textId, slot);
                                    break;
                                }
                            }
                            if (!added) {
                                break;
                            }
                        }
                        else {
                            if (kind == 4) {
                                Game.lastSource = Game.supply.phase;
                            }
                            // Every other kind goes through Player.dispatch with this thread, and
                            // the script then waits with wakeTime -1. Kind 4 also records the
                            // supply phase in lastSource first.
                            Player.dispatch(this, Player.currentMap, textId, kind, param, true);
                        }
                        GameWorld.ready = true;
                        GameWorld.needsRefresh = false;
                        this.wakeTime = -1;
                        result = 2;
                    }
                    break;
                }
                case 14: {
                    // Sleeps for the byte in tenths of a second (25 gives 2500 ms); while
                    // GameWorld.running is set sleepFor returns 1 and the script goes on.
                    result = this.sleepFor(this.readUByte() * 100);
                    break;
                }
                case 15: {
                    // Before the player is placed, any moving turn is ended, every deferred entity
                    // is finished and turn state is reset.
                    if (GameWorld.anyMoving) {
                        GameWorld.tryEndTurn(true);
                    }
                    // This assumes finish() takes the head off deferredList; otherwise the loop would
                    // never end.
                    while (GameWorld.deferredList != null) {
                        GameWorld.deferredList.finish();
                    }
                    GameWorld.resetTurnState();
                    final int packed = this.readUShort();
                    final boolean animated = (packed & 0x4000) != 0x0;
                    // Bits 5 to 9 give cell x and bits 0 to 4 cell y, placed at cell centres; the
                    // player stands 36 above the sampled ground.
                    Player.posX = (((packed >> 5 & 0x1F) << 6) + 32);
                    Player.posY = (((packed & 0x1F) << 6) + 32);
                    Player.posZ = MapRenderer.sampleHeight(Player.posX, Player.posY) + 36;
                    // Direction sits in bits 10 to 13, in eighths of a turn (value times 128 on a
                    // 1024 circle); 15 keeps the current facing.
                    final int direction = packed >> 10 & 0xF;
                    Player.pendingSteps = 0;
                    Player.stepCounter = 0;
                    Player.counter = 0;
                    if (animated) {
                        if (direction != 15) {
                            final int current = Player.angle & 0x3FF;
                            int wanted;
                            // The target angle is moved by a full circle when needed so the turn
                            // takes the short way. Example: current 960 and direction 0 give
                            // wanted 0 and a difference of -960, so wanted becomes 1024 and the
                            // player turns by +64.
                            if ((wanted = (direction << 7)) - current > 512) {
                                wanted -= 1024;
                            }
                            else if (wanted - current < -512) {
                                wanted += 1024;
                            }
                            Player.angle = current;
                            Player.rotation = wanted;
                        }
                        Player.applyPosition(false);
                        // Rounds up the climb time: a height change of 40 at speed 16 gives (40 +
                        // 15) / 16 = 3.
                        Player.travelTime = (Math.abs(Player.posZ - Player.lastZ) + Player.speed - 1) / Player.speed;
                        // If applyPosition leaves position and angle unchanged there is nothing to
                        // animate, so steps are committed and the script continues. Otherwise
                        // Player.pendingNpc holds this thread and the script waits with wakeTime
                        // -1.
                        if (Player.posX == Player.lastX && Player.posY == Player.lastY && Player.angle == Player.rotation) {
                            Player.stepCounter = Player.pendingSteps;
                        }
                        else {
                            Player.pendingNpc = this;
                            this.wakeTime = -1;
                            result = 2;
                        }
                    }
                    else {
                        // Instant placement sets the last position equal to the new one so no
                        // movement is animated. Bit 0x8000 also begins a new turn.
                        Player.lastX = Player.posX;
                        Player.lastY = Player.posY;
                        Player.lastZ = Player.posZ;
                        if (direction != 15) {
                            Player.rotation = (Player.angle = direction << 7);
                            Player.snapTo(true);
                        }
                        if ((packed & 0x8000) != 0x0) {
                            GameWorld.beginTurn();
                        }
                        // In player state 18 the position is not applied and step counts stay
                        // zero.
                        if (Player.state != 18) {
                            Player.applyPosition(false);
                            Player.stepCounter = Player.pendingSteps;
                        }
                        else {
                            Player.pendingSteps = 0;
                            Player.stepCounter = 0;
                        }
                        GameWorld.allowSave = true;
                        Player.cameraDirty = false;
                    }
                    Game.placePlayerEntity();
                    Player.clearSelection();
                    Player.dirty = true;
                    Player.refresh();
                    break;
                }
                case 16: {
                    // Locks player input; no opcode here unlocks it.
                    Player.inputLocked = true;
                    break;
                }
                case 17: {
                    // Replaces bits 8 to 15 of the slot's object flags with value, keeping the
                    // rest: value 3 puts 0x0300 there. A nonzero delay byte then sleeps for that
                    // many tenths of a second.
                    final short slot = this.readUByte();
                    final short value = this.readUByte();
                    final int delay = this.readUByte() * 100;
                    final short spriteIndex = MapRenderer.objectData[MapRenderer.entityOffset + slot];
                    MapRenderer.objectFlags[slot] = (MapRenderer.objectFlags[slot] & ~0xFF00 | value << 8);
                    Player.sceneDirty = true;
                    if (spriteIndex != -1) {
                        GameWorld.entityPool[spriteIndex].flags |= 0x400000;
                        if (GameWorld.entityPool[spriteIndex].input != null) {
                            GameWorld.entityPool[spriteIndex].input.actionTime = Integer.MAX_VALUE;
                        }
                    }
                    if (delay > 0) {
                        result = this.sleepFor(delay);
                    }
                    break;
                }
                case 18: {
                    // Only in player state 18 or 4, which opcodes 5 and 68 set, does this start
                    // the current routine target. The repeat count comes from the operand, and the
                    // target links back to this thread before the thread waits with -1. In any
                    // other state the operand is consumed and the script goes on.
                    if (Player.state != 18 && Player.state != 4) {
                        this.readUByte();
                        break;
                    }
                    GameWorld.currentTarget.repeatCount = this.readUByte();
                    GameWorld.currentTarget.linkedScript = this;
                    GameWorld.currentTarget.start();
                    this.wakeTime = -1;
                    result = 2;
                    break;
                }
                case 19: {
                    // Sets a new state on the slot's entity and marks it with flag 0x20000. The
                    // entity is killed when its first stat is zero or below, and an entity without
                    // input is killed at once.
                    final short slot = this.readUByte();
                    final byte newState = this.readSByte();
                    final short spriteIndex;
                    if ((spriteIndex = MapRenderer.objectData[MapRenderer.entityOffset + slot]) != -1) {
                        final Hud hud = GameWorld.entityPool[spriteIndex];
                        if (hud.input != null) {
                            hud.flags |= 0x20000;
                            hud.setState(newState);
                            if (hud.input.stats.get(0) <= 0) {
                                hud.kill(false, null);
                            }
                        }
                        else {
                            hud.kill(false, null);
                        }
                    }
                    Player.sceneDirty = true;
                    break;
                }
                case 20: {
                    // A positive attack deals that much damage, a negative one restores -attack
                    // through trySupply, and 0 does neither. The time byte is always charged as
                    // addTime(-time).
                    final byte attack = this.readSByte();
                    final byte time = this.readSByte();
                    final byte hint = this.readSByte();
                    if (attack > 0) {
                        Game.setTarget(null, false);
                        HudOverlay.hintEndTime = App.frameCounter + 1000;
                        if (hint != -1) {
                            // Subtraction binds tighter than the shift, so this is hint + ((256 -
                            // angle) >> 7) + 1, kept to 3 bits. Example: angle 0 and hint 1 give 1
                            // + 2 + 1 = 4; angle 512 and hint 1 give 1 - 2 + 1 = 0.
                            HudOverlay.hintKind = (hint + (256 - (Player.angle & 0x3FF) >> 7) + 1 & 0x7);
                        }
                        Animation.phaseCounter = 1;
                        Game.takeDamage(attack, null, true);
                    }
                    else if (attack < 0) {
                        Game.trySupply(-attack);
                    }
                    Game.addTime(-time);
                    break;
                }
                case 21: {
                    final int packed = this.readUShort();
                    final int options = packed >> 10;
                    // Option bit 0x4 turns off waiting, and so does player mode 6. Actions 2 and 3
                    // only set or clear the entity flag; actions 0 and 1 go through
                    // tryEntityActionFull. Either way the entity is marked as touched by a script
                    // (0x400000), so that the saved world keeps it, as ops 22 and 24 do.
                    final boolean wait = (options & 0x4) == 0x0 && Player.state != 6;
                    final int action = options & 0x3;
                    final short spriteIndex;
                    // The low 10 bits of the operand are the object slot; bits 10 and up carry the
                    // options.
                    if ((spriteIndex = MapRenderer.objectData[MapRenderer.entityOffset + (packed & 0x3FF)]) != -1) {
                        final Hud hud = GameWorld.entityPool[spriteIndex];
                        hud.flags |= 0x400000;
                        if (action != 1 && action != 0) {
                            if (action == 2) {
                                GameWorld.setEntityVariant(hud, true);
                                if (wait) {
                                    Sound.playSound(24);
                                }
                                break;
                            }
                            GameWorld.setEntityVariant(hud, false);
                            if (wait) {
                                Sound.playSound(24);
                            }
                            break;
                        }
                        if (action == 1 && hud.def.category == 5) {
                            GameWorld.setEntityVariant(hud, false);
                        }
                        // Waiting happens only when wait is set and tryEntityActionFull returns
                        // true; the thread is then passed as the one to resume, and it suspends
                        // with wakeTime -1.
                        if (GameWorld.tryEntityActionFull(action, wait ? this : null, hud, wait ? 1 : 0, false) && wait) {
                            this.wakeTime = -1;
                            result = 2;
                        }
                    }
                    break;
                }
                case 22: {
                    // The second byte holds the operation in bits 6 and 7 and the bit number in
                    // bits 0 to 5. Operation 0 sets the bit, 1 clears it, and 2 or 3 replace
                    // flagBits with that single bit. Only entities with input are changed and
                    // flagged 0x400000.
                    final short slot = this.readUByte();
                    final short packed = this.readUByte();
                    final int operation = packed >> 6 & 0x3;
                    final int bit = 1 << (packed & 0x3F);
                    final short spriteIndex;
                    if ((spriteIndex = MapRenderer.objectData[MapRenderer.entityOffset + slot]) != -1) {
                        final Hud hud = GameWorld.entityPool[spriteIndex];
                        if (hud.input != null) {
                            if (operation == 0) {
                                hud.input.flagBits |= bit;
                            }
                            else if (operation == 1) {
                                hud.input.flagBits &= ~bit;
                            }
                            else {
                                hud.input.flagBits = (short)bit;
                            }
                            hud.flags |= 0x400000;
                        }
                    }
                    break;
                }
                case 23: {
                    // Bit 15 decides whether the entry's disable bit 0x80000 is set or cleared,
                    // and bits 0 to 14 are the entry number, two ints per entry. Example: packed
                    // 0x8005 sets bit 0x80000 in visibleTiles[11], which stops useObjectAt and
                    // tryUseObjectAt from matching entry 5.
                    final int packed = this.readUShort();
                    final int disabledBit = (packed & 0x8000) >> 15 << 19;
                    final int entry = packed & 0x7FFF;
                    final int tileInfo = MapRenderer.visibleTiles[(entry << 1) + 1] & ~0x80000;
                    MapRenderer.visibleTiles[(entry << 1) + 1] = (tileInfo | disabledBit);
                    break;
                }
                case 24: {
                    final short slot = this.readUByte();
                    // Object flag 0x10000 is set for the slot even when no entity is bound to it.
                    MapRenderer.objectFlags[slot] |= 0x10000;
                    final short spriteIndex;
                    if ((spriteIndex = MapRenderer.objectData[MapRenderer.entityOffset + slot]) != -1) {
                        final Hud hud = GameWorld.entityPool[spriteIndex];
                        hud.flags |= 0x400000;
                        GameWorld.removeEntity(hud);
                        final Effect effect;
                        // After removal, category 10 entities other than subtype 3 count as
                        // collected items, and category 6 with subtype 1, subtype 2, or subtype 0
                        // with variant 21 count as kills. Category 2 entities are instead reset to
                        // their bucket cell and unlinked.
                        if ((effect = hud.def).category == 10) {
                            if (effect.subtype != 3) {
                                GameWorld.incrementItems();
                            }
                        }
                        else if (effect.category == 6 && (effect.subtype == 1 || effect.subtype == 2 || (effect.subtype == 0 && effect.variant == 21))) {
                            GameWorld.addKill();
                        }
                        else if (effect.category == 2) {
                            // hud.cell is row-major with 32 columns, so % 32 and / 32 give cell
                            // coordinates, which become positions at the cell centre.
                            moveSprite(hud.bucketIndex % 32 * 64 + 32, hud.bucketIndex / 32 * 64 + 32, hud, false);
                            GameWorld.unlinkEntity(hud);
                            hud.flags |= 0x400000;
                        }
                    }
                    Player.dirty = true;
                    break;
                }
                case 25: {
                    // Bits 0 to 4 are cell x, 5 to 9 cell y and 10 to 14 the amount (0 to 31); the
                    // next byte is the entity id to drop at the cell centre.
                    final int packed = this.readUShort();
                    final short entityId = this.readUByte();
                    final short cellX = (short)(packed & 0x1F);
                    final short cellY = (short)(packed >> 5 & 0x1F);
                    final short amount = (short)(packed >> 10 & 0x1F);
                    final Effect found;
                    if ((found = Effect.findByIndex(entityId)) == null) {
                        App.showError(new Exception("Cannot find an entity to drop"), 109);
                    }
                    GameWorld.spawnDropItem((cellX << 6) + 32, (cellY << 6) + 32, entityId, found.category, found.subtype, found.variant, amount, true);
                    Player.sceneDirty = true;
                    break;
                }
                case 26: {
                    // Decrements statusValues at the signed byte index; opcode 27 increments it
                    // the same way.
                    final short index = this.readSByte();
                    --GameWorld.statusValues[index];
                    break;
                }
                case 27: {
                    final short index = this.readSByte();
                    ++GameWorld.statusValues[index];
                    break;
                }
                case 28: {
                    // Looks up the entity bound to the slot and reports error code 23 when there
                    // is none or it has no input. A category 2 entity gets actionTime 0, its
                    // object flag bits 8 to 15 cleared, and is activated again.
                    final short slot = this.readUByte();
                    final short spriteIndex;
                    if ((spriteIndex = MapRenderer.objectData[MapRenderer.entityOffset + slot]) == -1 || GameWorld.entityPool[spriteIndex].input == null) {
                        App.showErrorCode(23);
                    }
                    final Hud entity = GameWorld.entityPool[spriteIndex];
                    if (entity.def.category == 2) {
                        final int entitySlot = entity.index();
                        entity.input.actionTime = 0;
                        MapRenderer.objectFlags[entitySlot] = (MapRenderer.objectFlags[entitySlot] & ~0xFF00);
                        GameWorld.activateEntity(entity, true, false);
                    }
                    break;
                }
                case 29: {
                    // lastCell is always stored. Only when the world is not running and the player
                    // is in state 18 are animation ammo and cooldown reloaded from row lastCell of
                    // frameData, 9 values per row. Example: lastCell 2 gives base 18, ammo 10 *
                    // frameData[25] and cooldown frameData[26] * 10 ms.
                    GameWorld.lastCell = this.readSByte();
                    if (!GameWorld.running && Player.state == 18) {
                        final int base = GameWorld.lastCell * 9;
                        Animation.ammo = 10 * Animation.frameData[base + 7];
                        Animation.cooldown = Animation.frameData[base + 8] * 10;
                        Animation.endTime = (Animation.startTime = App.elapsedTime) + Animation.cooldown;
                        Animation.fireDeadline = Animation.startTime;
                    }
                    break;
                }
                case 30: {
                    // Spawns a hit effect on the entity bound to the slot; an empty slot does
                    // nothing.
                    final short slot = this.readUByte();
                    if (MapRenderer.objectData[MapRenderer.entityOffset + slot] != -1) {
                        SpriteAnimator.spawnHitEffect(GameWorld.entityPool[MapRenderer.objectData[MapRenderer.entityOffset + slot]], false);
                    }
                    break;
                }
                case 31: {
                    // Kind is in bits 3 to 6 and the palette index in bits 0 to 2, capped at the
                    // last palette entry. With bit 0x80 the 16-bit position is read as cells (x in
                    // bits 11 to 15, y in 6 to 10) and placed at the biased height above ground;
                    // without it the raw position goes to spawnAt.
                    final short packed = this.readUByte();
                    final int kind = packed >> 3 & 0xF;
                    final int animIndex = Math.min(packed & 0x7, SpriteAnimator.palette.length - 1);
                    final int position = this.readUShort();
                    final int heightOffset = this.readUByte() - 48;
                    if ((packed & 0x80) != 0x0) {
                        final int posX = ((position >> 11 & 0x1F) << 6) + 32;
                        final int posY = ((position >> 6 & 0x1F) << 6) + 32;
                        final int posZ = heightOffset + MapRenderer.sampleHeight(posX, posY);
                        SpriteAnimator.spawnEffect(kind, SpriteAnimator.palette[animIndex], posX, posY, posZ);
                        break;
                    }
                    SpriteAnimator.spawnAt(kind, SpriteAnimator.palette[animIndex], position);
                    break;
                }
                case 32: {
                    // While the world is running only bit 15 has an effect, stopping the
                    // transition. Otherwise bit 15 starts timer kind 2 with the low 15 bits, and a
                    // clear bit 15 starts kind 1 with the whole value, which then equals those
                    // same bits.
                    final int packed = this.readUShort();
                    final boolean stop = (packed & 0x8000) == 0x8000;
                    if (GameWorld.running) {
                        if (stop) {
                            MapRenderer.stopTransition();
                        }
                        break;
                    }
                    if (stop) {
                        MapRenderer.startTimer(packed & 0x7FFF, 2);
                        break;
                    }
                    MapRenderer.startTimer(packed, 1);
                    break;
                }
                case 33: {
                    // Gives or checks an entity and reports failure as status 1. With skipping set
                    // it only grants one reward and reports 1. Mode 0 checks a bound entity, a
                    // negative count takes stats away, and other cases spawn a new entity.
                    final short entityId = this.readUByte();
                    final short count = this.readUByte();
                    final byte mode = this.readSByte();
                    if (this.skipping) {
                        statusValue = 1;
                        GameWorld.addRewards(1);
                        break;
                    }
                    if (mode == 0) {
                        // In mode 0 the two bytes form a 16-bit slot: entityId 1 and count 4 give
                        // slot 260. Status 1 means the bound entity is not ready.
                        final short slot = (short)(entityId << 8 | count);
                        final short spriteIndex;
                        if ((spriteIndex = MapRenderer.objectData[MapRenderer.entityOffset + slot]) == -1) {
                            App.showError(new Exception(new StringBuffer().append("Sprite index ").append(slot).append(" error.").toString()), 16);
                        }
                        if (!GameWorld.entityPool[spriteIndex].isReady()) {
                            statusValue = 1;
                        }
                        break;
                    }
                    final Effect found;
                    if ((found = Effect.findByIndex(entityId)) == null) {
                        App.showError(new Exception("Cannot find an entity to give"), 109);
                    }
                    final byte amount;
                    // The count byte is reread as signed, so 0xFF means -1 and goes through
                    // tryStatFlag as a removal, with status 1 on failure. Category 6, subtype 1
                    // entities in a mode phase take the same path.
                    if ((amount = (byte)count) < 0) {
                        if (!Game.tryStatFlag(found.subtype, found.variant, amount, true)) {
                            statusValue = 1;
                        }
                        break;
                    }
                    if (found.category == 6 && found.subtype == 1 && Game.isModePhase(found.variant)) {
                        if (!Game.tryStatFlag(found.subtype, found.variant, amount, true)) {
                            statusValue = 1;
                        }
                        break;
                    }
                    final Hud spawned;
                    // Spawned at (0, 0) as a held item. If it is not ready it is unlinked and
                    // status 1 is set; otherwise a positive amount outside category 3 adds one
                    // reward.
                    final byte type = (spawned = GameWorld.spawnEntity(0, 0, entityId, found, amount, false)).def.category;
                    if (!spawned.isReady()) {
                        GameWorld.unlinkEntity(spawned);
                        statusValue = 1;
                        break;
                    }
                    if (type != 3 && amount > 0) {
                        GameWorld.addRewards(1);
                    }
                    break;
                }
                case 34: {
                    // The owner is tagged with the current map in bits 10 and up: owner 5 on map 2
                    // gives 5 | 2 << 10 = 2053.
                    final short slot = this.readUByte();
                    final short owner = this.readUByte();
                    final short spriteIndex;
                    if ((spriteIndex = MapRenderer.objectData[MapRenderer.entityOffset + slot]) != -1) {
                        final Hud hud = GameWorld.entityPool[spriteIndex];
                        hud.flags |= 0x400000;
                        hud.owner = (short)(owner | Player.currentMap << 10);
                    }
                    break;
                }
                case 35: {
                    boolean moveExisting = false;
                    // Bit 15 of the slot word switches to moving an existing entity; a second id
                    // byte is then read, so entityId becomes a 16-bit slot. The destination is the
                    // x and y of the object in slot.
                    int slot = this.readUShort();
                    int entityId = this.readUByte();
                    if ((slot & 0x8000) != 0x0) {
                        entityId = (entityId << 8 | this.readUByte());
                        slot &= 0x7FFF;
                        moveExisting = true;
                    }
                    final short amount = this.readUByte();
                    final short posX = MapRenderer.objectData[slot];
                    final short posY = MapRenderer.objectData[MapRenderer.yOffset + slot];
                    if (!moveExisting) {
                        final Effect found;
                        if ((found = Effect.findByIndex(entityId)) == null) {
                            App.showError(new Exception("Cannot find an entity to drop"), 109);
                        }
                        // A new entity is spawned at the slot object's position with the given
                        // amount.
                        GameWorld.spawnEntity(posX, posY, entityId, found, amount, true);
                    }
                    else {
                        // Moving an existing entity updates its object position (32 above the
                        // ground), re-sorts tiles, moves it to the bucket of the new cell and
                        // tosses it there. It is flagged 0x400000.
                        final short spriteIndex = MapRenderer.objectData[MapRenderer.entityOffset + entityId];
                        final Hud hud = GameWorld.entityPool[spriteIndex];
                        final int height = MapRenderer.sampleHeight(posX, posY);
                        MapRenderer.objectData[entityId] = posX;
                        MapRenderer.objectData[MapRenderer.yOffset + entityId] = posY;
                        MapRenderer.objectData[MapRenderer.zOffset + entityId] = (short)(height + 32);
                        MapRenderer.updateTileSort(entityId);
                        GameWorld.removeEntity(hud);
                        GameWorld.insertEntity(hud, posX >> 6, posY >> 6);
                        GameWorld.tossEntity(posX, posY, height, hud);
                        hud.flags |= 0x400000;
                    }
                    Player.sceneDirty = true;
                    break;
                }
                case 36: {
                    final short slot = this.readUByte();
                    // Registers the signed 16-bit function as the death handler of the slot's
                    // entity; -1 removes any handler instead.
                    final short function = this.readShort();
                    final short spriteIndex;
                    if ((spriteIndex = MapRenderer.objectData[MapRenderer.entityOffset + slot]) != -1) {
                        final Hud hud = GameWorld.entityPool[spriteIndex];
                        if (function != -1) {
                            GameWorld.registerDeathFunc(hud, function);
                            break;
                        }
                        GameWorld.unregisterDeathFunc(hud);
                    }
                    break;
                }
                case 37: {
                    // The second byte is read only to advance pc. With sound and music both on,
                    // the track starts while muted and the previous mute setting is then put back.
                    final short track = this.readUByte();
                    this.readUByte();
                    if (Player.soundOn && Player.musicOn) {
                        final boolean muted = Sound.isMuted();
                        Sound.setMuted(true);
                        Sound.playTrack(track, 0);
                        Sound.setMuted(muted);
                        break;
                    }
                    Sound.playTrack(track, 0);
                    break;
                }
                case 38: {
                    // Bits 14 and 15 are the direction (0 to 3) and bits 0 to 13 the slot. Only a
                    // category 3 entity takes the direction; anything else reports error code 14.
                    final int packed = this.readUShort();
                    final int direction = packed >> 14 & 0x3;
                    final int slot = packed & 0x3FFF;
                    if (MapRenderer.objectData[MapRenderer.entityOffset + slot] != -1) {
                        final Hud hud = GameWorld.entityPool[MapRenderer.objectData[MapRenderer.entityOffset + slot]];
                        if (hud.def.category == 3) {
                            hud.direction = direction;
                            break;
                        }
                    }
                    App.showErrorCode(14);
                }
                // falls through
                case 41: {
                    // While another dialog is open this returns 2 before reading any operand, so
                    // pc still points at the opcode. wakeTime 1 has passed at any resume with now
                    // of 1 or more, so the next resume runs the same opcode again.
                    if (Player.inDialog) {
                        this.wakeTime = 1;
                        return 2;
                    }
                    // buildDialog reads the dialog's entry list from the script. Unless skipping,
                    // the script then waits with wakeTime -1 for the dialog to finish.
                    this.buildDialog();
                    if (!this.skipping) {
                        GameWorld.ready = true;
                        GameWorld.needsRefresh = false;
                        this.wakeTime = -1;
                        result = 2;
                    }
                    break;
                }
                case 40: {
                    // Consumes three operand bytes without acting on them.
                    this.readUByte();
                    this.readUShort();
                    break;
                }
                case 42: {
                    // Bits 10 to 15 are a mask and the cell is x in bits 5 to 9, y in 0 to 4. Mask
                    // bit 0x1 sets a tile flag, 0x20 and 0x10 store the cell in fogStart and
                    // lastPaletteB, and 0x2 stores it in the first free paletteIndex entry (-1);
                    // when none is free it is dropped.
                    final int packed = this.readUShort();
                    final int mask = packed >> 10 & 0x3F;
                    final int cellX = packed >> 5 & 0x1F;
                    final int cellY = packed & 0x1F;
                    if ((mask & 0x1) != 0x0) {
                        Hud.setTileFlag(cellX, cellY);
                    }
                    if ((mask & 0x20) != 0x0) {
                        MapRenderer.fogStart = (short)((cellY << 5) + cellX);
                    }
                    if ((mask & 0x10) != 0x0) {
                        MapRenderer.lastPaletteB = (short)((cellY << 5) + cellX);
                    }
                    if ((mask & 0x2) != 0x0) {
                        int index;
                        for (index = 0; index < MapRenderer.paletteIndex.length && MapRenderer.paletteIndex[index] != -1; ++index) {}
                        if (index != MapRenderer.paletteIndex.length) {
                            MapRenderer.paletteIndex[index] = (short)((cellY << 5) + cellX);
                        }
                    }
                    // Only mask bits 0x4 and 0x8 remain after the four ands, and they land in
                    // tileBitmask as 0x10 and 0x20. Example: mask 0x0D keeps 0x0C and ors in 0x30.
                    MapRenderer.tileBitmask[(cellY << 5) + cellX] |= (mask & 0xFFFFFFFE & 0xFFFFFFDF & 0xFFFFFFEF & 0xFFFFFFFD) << 2;
                    break;
                }
                case 43: {
                    // Adds amount of resource; an amount of 0 also calls tryHint with 5.
                    final short resource = this.readUByte();
                    final short amount = this.readUByte();
                    Game.addResource(resource, amount);
                    if (amount == 0) {
                        Game.tryHint((short)5, true);
                    }
                    break;
                }
                case 45: {
                    final short packed;
                    // One byte: resource in bits 5 to 7 and a signed 5-bit amount in bits 0 to 4.
                    // Low bits 0x1F give -1, 0x0F gives 15 and 0x10 gives -16.
                    Game.addResource((packed = this.readUByte()) >> 5 & 0x7, (packed & 0x1F) << 27 >> 27);
                    break;
                }
                case 47: {
                    // Moves the slot's entity to the centre of (cellX, cellY) when it has any flag
                    // in 0x1010000 and entityAt finds nothing there with mask 1030. Otherwise
                    // status becomes -1 for the next condition.
                    final int slot = this.readUShort();
                    final short cellX = this.readUByte();
                    final short cellY = this.readUByte();
                    if (MapRenderer.objectData[MapRenderer.entityOffset + slot] != -1) {
                        final Hud entity = GameWorld.entityPool[MapRenderer.objectData[MapRenderer.entityOffset + slot]];
                        if ((entity.flags & 0x1010000) != 0x0 && GameWorld.entityAt(cellX, cellY, 1030) == null) {
                            entity.moveTo((cellX << 6) + 32, (cellY << 6) + 32, 32);
                            break;
                        }
                    }
                    statusValue = -1;
                    break;
                }
                case 48: {
                    // Type is bits 14 and 15 plus one (1 to 4). first (bits 7 to 13) and second
                    // (bits 0 to 6) become (value + 1) * 16 when nonzero and stay 0 otherwise: 3
                    // becomes 64.
                    final int packed = this.readUShort();
                    int type;
                    if ((type = packed >> 14 & 0x3) >= 0) {
                        ++type;
                    }
                    int first;
                    if ((first = packed >> 7 & 0x7F) > 0) {
                        first = first + 1 << 4;
                    }
                    int second;
                    if ((second = packed & 0x7F) > 0) {
                        second = second + 1 << 4;
                    }
                    Player.startTransition(first, type, second);
                    break;
                }
                case 49: {
                    // Java evaluates arguments left to right, so the 16-bit text value is read
                    // before the flag byte.
                    HudOverlay.showTextWithKindFlags(this.readUShort(), this.readUByte());
                    break;
                }
                case 50: {
                    GameWorld.tickDay();
                    break;
                }
                case 51: {
                    // Kind is in bits 12 to 15, slot in bits 0 to 11, and a signed param byte
                    // follows; a slot with no entity reports error code 76.
                    final int packed = this.readUShort();
                    final int kind = packed >> 12 & 0xF;
                    final byte param = this.readSByte();
                    final int slot = packed & 0xFFF;
                    if (MapRenderer.objectData[MapRenderer.entityOffset + slot] != -1) {
                        setSpriteMode(GameWorld.entityPool[MapRenderer.objectData[MapRenderer.entityOffset + slot]], kind, param);
                        break;
                    }
                    App.showErrorCode(76);
                    break;
                }
                case 52: {
                    // Same turn cleanup as opcode 15, then selection is cleared and a new turn
                    // begins without moving the player.
                    if (GameWorld.anyMoving) {
                        GameWorld.tryEndTurn(true);
                    }
                    while (GameWorld.deferredList != null) {
                        GameWorld.deferredList.finish();
                    }
                    GameWorld.resetTurnState();
                    Player.clearSelection();
                    GameWorld.beginTurn();
                    break;
                }
                case 53: {
                    // Four signed bytes: screen, choice, text id, option. Screens 0 and 4 start a
                    // minigame and wait with -1. When GameWorld.dirty is set the answer is shown
                    // or the target restored at once.
                    final short screen = this.readSByte();
                    final short choice = this.readSByte();
                    final short textId = this.readSByte();
                    final short option = this.readSByte();
                    Player.loadMinigameImages();
                    if (screen == 0) {
                        CodeBreaker.start(this, choice);
                        if (GameWorld.dirty) {
                            CodeBreaker.showAnswer();
                        }
                        this.wakeTime = -1;
                        result = 2;
                        break;
                    }
                    if (screen == 4) {
                        // The lock index depends on level and choice: level 3 with choice 1 gives
                        // (2 << 1) + 1 = 5.
                        DigitLockScreen.start(this, Player.level, (Player.level - 1 << 1) + choice);
                        if (GameWorld.dirty) {
                            DigitLockScreen.resetToTarget();
                        }
                        this.wakeTime = -1;
                        result = 2;
                        break;
                    }
                    // Screen 2 starts a puzzle: choice 1 builds it from formatted text, choice 0
                    // by text id, and option -1 means no limit. Other screen values start nothing
                    // and do not wait.
                    if (screen == 2) {
                        if (choice == 1) {
                            final TextBuffer puzzleText = TextBuffer.acquireLast();
                            TextBuffer.formatString(Player.currentMap, textId, puzzleText);
                            if (option == -1) {
                                Entity.loadPuzzle(this, puzzleText);
                            }
                            else {
                                Entity.loadPuzzleWithLimit(this, puzzleText, option);
                            }
                            puzzleText.release();
                        }
                        else if (choice == 0) {
                            if (option == -1) {
                                Entity.startPuzzle(this, textId);
                            }
                            else {
                                Entity.generatePuzzle(this, textId, option);
                            }
                        }
                        if (GameWorld.dirty) {
                            Entity.resetBoard();
                        }
                        this.wakeTime = -1;
                        result = 2;
                    }
                    break;
                }
                // These opcodes take no operands; they only reset status slot 7.
                case 54:
                case 55:
                case 62:
                case 65: {
                    break;
                }
                case 56: {
                    // Bits 12 to 15 set the supply phase and bits 0 to 11 the slot. A battle
                    // starts only when the slot holds an entity, but the one-millisecond sleep is
                    // taken either way, so the thread yields unless the world is running.
                    final int packed = this.readUShort();
                    final int value = packed >> 12 & 0xF;
                    final int slot = packed & 0xFFF;
                    if (MapRenderer.objectData[MapRenderer.entityOffset + slot] != -1) {
                        final Hud hud = GameWorld.entityPool[MapRenderer.objectData[MapRenderer.entityOffset + slot]];
                        Game.supply.phase = value;
                        Animation.startBattle(null, hud, 0, 0);
                    }
                    result = this.sleepFor(1);
                    break;
                }
                case 57: {
                    // The 4-byte big-endian operand is passed to applyFogColor as is.
                    MapRenderer.applyFogColor(this.readInt());
                    break;
                }
                case 58: {
                    final int packed = this.readInt();
                    // Three fields: bits 0 to 10, bits 11 to 21, and bits 22 to 29 as tenths of a
                    // second. A value of 5 in the last field gives 500 ms.
                    MapRenderer.startFade(packed & 0x7FF, packed >> 11 & 0x7FF, (packed >> 22 & 0xFF) * 100);
                    break;
                }
                case 59: {
                    // Unlike opcode 4, positions here are raw 11-bit map coordinates rather than
                    // cell centres: y in bits 0 to 10, x in 11 to 21, mode in 22 and 23.
                    final short slot = this.readUByte();
                    final int duration = this.readUByte() * 100;
                    final int packed = this.readInt();
                    final int posY = packed & 0x7FF;
                    final int posX = packed >> 11 & 0x7FF;
                    final int mode = packed >> 22 & 0x3;
                    // The unsigned shift treats the top byte as 0 to 255 before the bias of 48, so
                    // 50 gives +2 and 0 gives -48.
                    final int heightOffset = (packed >>> 24) - 48;
                    final Action action = GameWorld.acquireAction(this, slot, (mode & 0x2) != 0x0);
                    if (action == null) {
                        return 0;
                    }
                    action.targetX = posX;
                    action.targetY = posY;
                    final short spriteIndex;
                    if ((spriteIndex = MapRenderer.objectData[MapRenderer.entityOffset + slot]) != -1) {
                        GameWorld.entityPool[spriteIndex].flags |= 0x400000;
                        if (GameWorld.entityPool[spriteIndex].input != null) {
                            GameWorld.entityPool[spriteIndex].input.flagBits |= 0x4000;
                        }
                    }
                    action.targetZ = MapRenderer.sampleHeight(action.targetX, action.targetY) + heightOffset;
                    action.startX = MapRenderer.objectData[slot];
                    action.startY = MapRenderer.objectData[MapRenderer.yOffset + slot];
                    action.startZ = MapRenderer.objectData[MapRenderer.zOffset + slot];
                    action.startScale = (action.targetScale = MapRenderer.objectData[MapRenderer.scaleOffset + slot]);
                    action.startTime = App.elapsedTime;
                    action.duration = duration;
                    action.init();
                    action.flags = (mode & 0x3);
                    if (duration == 0) {
                        if ((GameWorld.updateAction(action) & 0x1) != 0x0) {
                            Player.refresh();
                            break;
                        }
                        result = 0;
                        break;
                    }
                    if (duration != 0 && (mode & 0x2) != 0x0) {
                        this.sleepFor(duration);
                    }
                    if ((action.flags & 0x1) == 0x0) {
                        GameWorld.ready = true;
                        GameWorld.needsRefresh = false;
                        this.wakeTime = -1;
                        result = 2;
                    }
                    break;
                }
                case 60: {
                    // Stores a new set of disabled phase bits and moves on to the next phase when
                    // the current supply phase is among them.
                    if (((Game.disabledPhases = this.readShort()) & 1 << Game.supply.phase) != 0x0) {
                        Game.nextPhase();
                    }
                    break;
                }
                case 61: {
                    // Changes only scale. The slot is bits 4 to 15 and the mode bits 0 to 3, and
                    // the start and target positions are both the object's current position.
                    final int packed = this.readUShort();
                    final int slot = packed >> 4;
                    final int mode = packed & 0xF;
                    final int duration = this.readUShort();
                    final short angle = this.readUByte();
                    final Action action = GameWorld.acquireAction(this, slot, (mode & 0x2) != 0x0);
                    if (action == null) {
                        return 0;
                    }
                    action.targetX = (action.startX = MapRenderer.objectData[slot]);
                    action.targetY = (action.startY = MapRenderer.objectData[MapRenderer.yOffset + slot]);
                    action.targetZ = (action.startZ = MapRenderer.objectData[MapRenderer.zOffset + slot]);
                    action.startScale = MapRenderer.objectData[MapRenderer.scaleOffset + slot];
                    // The scale target is twice the byte: 90 becomes 180.
                    action.targetScale = angle << 1;
                    final short spriteIndex;
                    if ((spriteIndex = MapRenderer.objectData[MapRenderer.entityOffset + slot]) != -1) {
                        GameWorld.entityPool[spriteIndex].flags |= 0x400000;
                    }
                    action.startTime = App.elapsedTime;
                    action.duration = duration;
                    action.flags = (mode & 0x3);
                    if (duration == 0) {
                        if ((GameWorld.updateAction(action) & 0x1) != 0x0) {
                            Player.refresh();
                            break;
                        }
                        result = 0;
                        break;
                    }
                    if (duration != 0 && (mode & 0x2) != 0x0) {
                        this.sleepFor(duration);
                    }
                    if ((action.flags & 0x1) == 0x0) {
                        GameWorld.ready = true;
                        GameWorld.needsRefresh = false;
                        this.wakeTime = -1;
                        result = 2;
                    }
                    break;
                }
                case 66: {
                    // Opcode 66 appends to textBuilder. Kind 0 appends characters up to a zero
                    // byte, kind 1 appends the decimal value of a status slot, and other kinds
                    // append nothing.
                    if (this.textBuilder == null) {
                        this.textBuilder = TextBuffer.acquire();
                    }
                    final byte kind;
                    if ((kind = this.readSByte()) == 0) {
                        for (char ch = (char)this.readUByte(); ch != '\0'; ch = (char)this.readUByte()) {
                            this.textBuilder.appendChar(ch);
                        }
                    }
                    else if (kind == 1) {
                        final short index = this.readUByte();
                        this.textBuilder.appendInt(GameWorld.statusValues[index]);
                    }
                    // The builder stays acquired while the next opcode is another 66, so a chain
                    // of 66 instructions fills one buffer; it is released after the last one.
                    if (this.peekNextByte() != 66) {
                        this.textBuilder.release();
                        this.textBuilder = null;
                    }
                    break;
                }
                case 67: {
                    // Enters the menu given by the byte operand.
                    MenuController.enterMenu(this.readUByte());
                    break;
                }
                case 68: {
                    // Starts a routine like opcode 5, but without a camera reset, with the index
                    // kept to 7 bits, and with the player forced into state 4.
                    startRoutine(this.readUByte() & 0x7F);
                    GameWorld.currentTarget.endScript = this;
                    Player.setState(4);
                    break;
                }
                case 69: {
                    // The signed byte holds direction in bits 0 to 2 and mode above them. Mode 1
                    // animates the turn and waits with -1; any other mode snaps the angle. No
                    // change is made when the player already faces that way.
                    final byte packed = this.readSByte();
                    final int mode = packed >> 3;
                    final int direction = packed & 0x7;
                    final int current = Player.angle & 0x3FF;
                    int wanted;
                    // Same short-way rule as opcode 15: current 64 with direction 7 gives 896, a
                    // difference of 832, so wanted becomes -128 and the turn is -192.
                    if ((wanted = (direction << 7)) - current > 512) {
                        wanted -= 1024;
                    }
                    else if (wanted - current < -512) {
                        wanted += 1024;
                    }
                    if (current != wanted) {
                        if (mode == 1) {
                            Player.angle = current;
                            Player.rotation = wanted;
                            Player.applyPosition(false);
                            Player.pendingNpc = this;
                            this.wakeTime = -1;
                            result = 2;
                            break;
                        }
                        Player.rotation = wanted;
                        Player.angle = wanted;
                    }
                    break;
                }
                case 70: {
                    final short stat;
                    // Bit 0x80 clears the cooldown of stat (low 7 bits). Otherwise a signed amount
                    // follows and is applied with a per-stat cooldown: 20 for stat 2, 10 for 9 and
                    // 1, 6 for 11, 5 for 17, and 30 for any other.
                    if (((stat = this.readUByte()) & 0x80) != 0x0) {
                        Game.clearCooldown(stat & 0x7F);
                        break;
                    }
                    final byte amount = this.readSByte();
                    int cooldown = 30;
                    if (stat == 2) {
                        cooldown = 20;
                    }
                    else if (stat == 9) {
                        cooldown = 10;
                    }
                    else if (stat == 1) {
                        cooldown = 10;
                    }
                    else if (stat == 11) {
                        cooldown = 6;
                    }
                    else if (stat == 17) {
                        cooldown = 5;
                    }
                    Game.tryCooldown(stat, amount, cooldown);
                    Game.recomputeStats();
                    break;
                }
                case 71: {
                    // Three bytes read in argument order; the second and third are kept to 5 bits.
                    Game.setActionParam(this.readUByte(), this.readUByte() & 0x1F, this.readUByte() & 0x1F);
                    break;
                }
                case 72: {
                    // Moves the slot's entity to the centre of a cell given by two bytes (byte 3
                    // becomes 224), but only an entity with input.
                    final int slot = this.readUShort();
                    final short posX = (short)(this.readUByte() * 64 + 32);
                    final short posY = (short)(this.readUByte() * 64 + 32);
                    final short spriteIndex = MapRenderer.objectData[MapRenderer.entityOffset + slot];
                    final Hud hud;
                    if ((hud = GameWorld.entityPool[spriteIndex]).input != null) {
                        moveSprite(posX, posY, hud, true);
                    }
                    break;
                }
                case 73: {
                    // Operation 2 restores saved inventory, 1 saves and strips it, 0 runs
                    // applyMenuFlags; other values do nothing.
                    final byte operation = this.readSByte();
                    if (operation == 2) {
                        restoreState();
                        break;
                    }
                    if (operation == 1) {
                        saveState();
                        break;
                    }
                    if (operation == 0) {
                        applyMenuFlags();
                    }
                    break;
                }
                case 74: {
                    // Marks the game done, asks to quit and switches the player to state 14.
                    Game.done = true;
                    Player.quitRequested = true;
                    Player.setState(14);
                    break;
                }
                case 75: {
                    // An arc move. Bits 22 to 31 are the slot, 17 to 21 cell x, 12 to 16 cell y, 4
                    // to 11 the biased arc height and 0 to 3 the mode; a 16-bit duration in
                    // milliseconds follows.
                    final int packed = this.readInt();
                    final int duration = this.readUShort();
                    final int slot = packed >> 22 & 0x3FF;
                    final int cellX = packed >> 17 & 0x1F;
                    final int cellY = packed >> 12 & 0x1F;
                    final int variant = (packed >> 4 & 0xFF) - 48;
                    final int mode = packed & 0xF;
                    final Action action = GameWorld.acquireAction(this, slot, (mode & 0x2) != 0x0);
                    if (action == null) {
                        return 0;
                    }
                    action.targetX = 32 + (cellX << 6);
                    action.targetY = 32 + (cellY << 6);
                    final short spriteIndex;
                    if ((spriteIndex = MapRenderer.objectData[MapRenderer.entityOffset + slot]) != -1) {
                        GameWorld.entityPool[spriteIndex].flags |= 0x400000;
                        if (GameWorld.entityPool[spriteIndex].input != null) {
                            GameWorld.entityPool[spriteIndex].input.flagBits &= ~0x4000;
                        }
                    }
                    action.startX = MapRenderer.objectData[slot];
                    action.startY = MapRenderer.objectData[MapRenderer.yOffset + slot];
                    action.startZ = MapRenderer.objectData[MapRenderer.zOffset + slot];
                    // Keeps the object's height above the ground: start ground 100, startZ 132 and
                    // target ground 80 give targetZ 80 + 32 = 112.
                    action.targetZ = MapRenderer.sampleHeight(action.targetX, action.targetY) + (action.startZ - MapRenderer.sampleHeight(action.startX, action.startY));
                    action.startScale = (action.targetScale = MapRenderer.objectData[MapRenderer.scaleOffset + slot]);
                    action.arcHeight = variant;
                    action.startTime = App.elapsedTime;
                    action.duration = duration;
                    action.init();
                    action.flags = (mode & 0x3);
                    // Bit 0x4 is added only by opcodes 75 and 95, the two that also set arcHeight.
                    action.flags |= 0x4;
                    if (duration == 0) {
                        if ((GameWorld.updateAction(action) & 0x1) != 0x0) {
                            Player.refresh();
                            break;
                        }
                        result = 0;
                        break;
                    }
                    if (duration != 0 && (mode & 0x2) != 0x0) {
                        this.sleepFor(duration);
                    }
                    if ((action.flags & 0x1) == 0x0) {
                        GameWorld.ready = true;
                        GameWorld.needsRefresh = false;
                        this.wakeTime = -1;
                        result = 2;
                    }
                    break;
                }
                case 76: {
                    // Toggles an int buffer sized to the background image. It is allocated when
                    // absent and an image exists; otherwise it is dropped and System.gc is
                    // requested.
                    final Image image = HudOverlay.backgroundImage;
                    if (HudOverlay.pixelBuffer == null && image != null) {
                        HudOverlay.pixelBuffer = new int[image.getWidth() * image.getHeight()];
                        break;
                    }
                    HudOverlay.pixelBuffer = null;
                    System.gc();
                    break;
                }
                case 77: {
                    // Consumes one operand byte without acting on it.
                    this.readSByte();
                    break;
                }
                case 78: {
                    // Sets Game.allowed from a byte, where any nonzero value means true; opcodes
                    // 79, 86 and 96 set their flags the same way.
                    Game.allowed = (this.readSByte() != 0);
                    break;
                }
                case 79: {
                    MapRenderer.selectionLeft = (this.readSByte() != 0);
                    break;
                }
                case 80: {
                    // Waits with -1 only when waitForCameraMove returns true; otherwise the script
                    // continues at once.
                    if (Player.waitForCameraMove(this)) {
                        this.wakeTime = -1;
                        result = 2;
                    }
                    break;
                }
                case 81: {
                    // Updates moves only while a simulation is running.
                    if (Game.simulating) {
                        Game.updateMoves(false);
                    }
                    break;
                }
                case 82: {
                    // Undoes opcode 42 for the cell. fogStart and lastPaletteB are reset to -1
                    // only if they point at this cell, every paletteIndex entry for the cell is
                    // freed, and the 0x10 and 0x20 tile bits from mask bits 0x4 and 0x8 are
                    // cleared.
                    final int packed = this.readUShort();
                    final int mask = packed >> 10 & 0x3F;
                    final int cellX = packed >> 5 & 0x1F;
                    final int cellY = packed & 0x1F;
                    if ((mask & 0x1) != 0x0) {
                        Hud.clearTileFlag(cellX, cellY);
                    }
                    if ((mask & 0x20) != 0x0 && MapRenderer.fogStart == (cellY << 5) + cellX) {
                        MapRenderer.fogStart = -1;
                    }
                    if ((mask & 0x10) != 0x0 && MapRenderer.lastPaletteB == (cellY << 5) + cellX) {
                        MapRenderer.lastPaletteB = -1;
                    }
                    if ((mask & 0x2) != 0x0) {
                        for (int index = 0; index < MapRenderer.paletteIndex.length; ++index) {
                            if (MapRenderer.paletteIndex[index] == (cellY << 5) + cellX) {
                                MapRenderer.paletteIndex[index] = -1;
                            }
                        }
                    }
                    MapRenderer.tileBitmask[(cellY << 5) + cellX] &= (short)~((mask & 0xFFFFFFFE & 0xFFFFFFDF & 0xFFFFFFEF & 0xFFFFFFFD) << 2);
                    break;
                }
                case 83: {
                    // Replaces the slot entity's drop list. The slot is the low 12 bits; a missing
                    // entity reports error code 117.
                    final int slot = this.readUShort() & 0xFFF;
                    if (MapRenderer.objectData[MapRenderer.entityOffset + slot] != -1) {
                        final Hud hud = GameWorld.entityPool[MapRenderer.objectData[MapRenderer.entityOffset + slot]];
                        final boolean hasStats = hud.dropItems != null;
                        final short count = this.readUByte();
                        // Values are read even when the entity has no drop list, so pc still ends
                        // on the last operand. Entries from count up to 3 are zeroed: count 1
                        // leaves [v, 0, 0].
                        for (int i = 0; i < count; ++i) {
                            final int value = this.readUShort();
                            if (hasStats) {
                                hud.dropItems[i] = value;
                            }
                        }
                        if (hasStats) {
                            for (int i = count; i < 3; ++i) {
                                hud.dropItems[i] = 0;
                            }
                        }
                        break;
                    }
                    App.showErrorCode(117);
                    break;
                }
                case 84: {
                    // Starts an attack at x (bits 8 to 12), y (bits 3 to 7) with kind (bits 0 to
                    // 2), passes this thread in, and waits with -1.
                    final int packed = this.readUShort();
                    final int kind = packed & 0x7;
                    Game.startAttack(packed >> 8 & 0x1F, packed >> 3 & 0x1F, kind, this);
                    this.wakeTime = -1;
                    result = 2;
                    break;
                }
                case 85: {
                    // Reveals the whole 32x32 map.
                    GameWorld.revealMap(0, 0, 32, 32);
                    break;
                }
                case 86: {
                    GameWorld.extraFlag = (this.readSByte() != 0);
                    break;
                }
                case 87: {
                    // Clears tile bit 0x8 over an inclusive rectangle; left 2 and right 4 cover
                    // three columns. Opcode 88 sets the same bit over the same kind of rectangle.
                    final short left = this.readSByte();
                    final short top = this.readSByte();
                    final short right = this.readSByte();
                    final short bottom = this.readSByte();
                    for (int row = top; row <= bottom; ++row) {
                        for (int column = left; column <= right; ++column) {
                            MapRenderer.tileBitmask[(row << 5) + column] &= ~8;
                        }
                    }
                    Player.cameraDirty = false;
                    break;
                }
                case 88: {
                    final short left = this.readSByte();
                    final short top = this.readSByte();
                    final short right = this.readSByte();
                    final short bottom = this.readSByte();
                    for (int row = top; row <= bottom; ++row) {
                        for (int column = left; column <= right; ++column) {
                            MapRenderer.tileBitmask[(row << 5) + column] |= 0x8;
                        }
                    }
                    Player.cameraDirty = false;
                    break;
                }
                case 89: {
                    // The low nibble is the highlight state and the high nibble the kind; state 4
                    // turns the highlight off and leaves the old values in place.
                    final byte packed = this.readSByte();
                    final int highlightState = packed & 0xF;
                    final int highlightKind = packed >> 4 & 0xF;
                    if (highlightState == 4) {
                        MapRenderer.highlightActive = false;
                        break;
                    }
                    MapRenderer.highlightActive = true;
                    MapRenderer.highlightState = highlightState;
                    MapRenderer.highlightKind = highlightKind;
                    break;
                }
                case 90: {
                    // Texture is bits 0 to 2, cell y bits 3 to 7, cell x bits 8 to 12, and bit 13
                    // selects removal. An added entry packs x, y << 5 and texture << 10: x 3, y 2,
                    // texture 5 give 3 + 64 + 5120 = 5187. When the table is full the entry is
                    // dropped.
                    final int packed = this.readUShort();
                    final int texture = packed & 0x7;
                    final int cellX = packed >> 8 & 0x1F;
                    final int cellY = packed >> 3 & 0x1F;
                    final int remove = packed >> 13 & 0x1;
                    if (remove == 0) {
                        int index;
                        for (index = 0; index < MapRenderer.textureIndex.length && MapRenderer.textureIndex[index] != -1; ++index) {}
                        if (index != MapRenderer.textureIndex.length) {
                            MapRenderer.textureIndex[index] = (short)cellX;
                            MapRenderer.textureIndex[index] |= (short)(cellY << 5);
                            MapRenderer.textureIndex[index] |= (short)(texture << 10);
                        }
                        break;
                    }
                    if (remove == 1) {
                        for (int index = 0; index < MapRenderer.textureIndex.length; ++index) {
                            if (MapRenderer.textureIndex[index] != -1) {
                                final short entry = MapRenderer.textureIndex[index];
                                // Removal frees every entry whose cell and texture both match, so
                                // duplicates go together.
                                if ((cellY << 5) + cellX == (entry & 0x3FF) && texture == (entry & 0xFFFFFC00) >> 10) {
                                    MapRenderer.textureIndex[index] = -1;
                                }
                            }
                        }
                    }
                    break;
                }
                case 91: {
                    // Counts one step through Game.countStep.
                    Game.countStep(false);
                    break;
                }
                case 92: {
                    // Visibility uses entity flag 0x20000000: 1 clears it, 0 sets it, and other
                    // values leave it as is.
                    final short slot = this.readUByte();
                    final short visible = this.readUByte();
                    final short spriteIndex;
                    if ((spriteIndex = MapRenderer.objectData[MapRenderer.entityOffset + slot]) != -1) {
                        final Hud hud = GameWorld.entityPool[spriteIndex];
                        if (visible == 1) {
                            hud.flags &= 0xDFFFFFFF;
                            break;
                        }
                        if (visible == 0) {
                            hud.flags |= 0x20000000;
                        }
                    }
                    break;
                }
                case 93: {
                    // Nothing happens while paused. Outside a simulation the damage is supply
                    // value 0, the current target is cleared, and supply value 2 is charged as
                    // time. In a simulation the damage is ammo[7], and mode 0 sets skipDrop.
                    final short mode = this.readSByte();
                    if (!Game.paused) {
                        // While simulating, the attack comes from ammo[7] and the time cost
                        // is not charged.
                        final int attack = Game.simulating ? Game.ammo[7] : Game.supply.get(0);
                        if (!Game.simulating) {
                            Game.setTarget(null, false);
                        }
                        HudOverlay.hintEndTime = App.frameCounter + 1000;
                        Animation.phaseCounter = 1;
                        Game.takeDamage(attack, null, true);
                        if (Game.simulating) {
                            if (mode == 0) {
                                Game.skipDrop = true;
                            }
                            break;
                        }
                        Game.addTime(-Game.supply.get(2));
                    }
                    break;
                }
                case 94: {
                    // Switches the player to state 24.
                    Player.setState(24);
                    break;
                }
                case 95: {
                    // Combines opcode 75's arc move with opcode 61's scale change. The same bit
                    // layout and duration are followed by a byte whose double is the target scale.
                    final int packed = this.readInt();
                    final int duration = this.readUShort();
                    final int slot = packed >> 22 & 0x3FF;
                    final int cellX = packed >> 17 & 0x1F;
                    final int cellY = packed >> 12 & 0x1F;
                    final int variant = (packed >> 4 & 0xFF) - 48;
                    final int mode = packed & 0xF;
                    final short angle = this.readUByte();
                    final Action action = GameWorld.acquireAction(this, slot, (mode & 0x2) != 0x0);
                    if (action == null) {
                        return 0;
                    }
                    action.targetX = 32 + (cellX << 6);
                    action.targetY = 32 + (cellY << 6);
                    final short spriteIndex;
                    if ((spriteIndex = MapRenderer.objectData[MapRenderer.entityOffset + slot]) != -1) {
                        GameWorld.entityPool[spriteIndex].flags |= 0x400000;
                        if (GameWorld.entityPool[spriteIndex].input != null) {
                            GameWorld.entityPool[spriteIndex].input.flagBits &= ~0x4000;
                        }
                    }
                    action.startX = MapRenderer.objectData[slot];
                    action.startY = MapRenderer.objectData[MapRenderer.yOffset + slot];
                    action.startZ = MapRenderer.objectData[MapRenderer.zOffset + slot];
                    action.targetZ = MapRenderer.sampleHeight(action.targetX, action.targetY) + (action.startZ - MapRenderer.sampleHeight(action.startX, action.startY));
                    action.startScale = MapRenderer.objectData[MapRenderer.scaleOffset + slot];
                    action.targetScale = angle << 1;
                    action.arcHeight = variant;
                    action.startTime = App.elapsedTime;
                    action.duration = duration;
                    action.init();
                    action.flags = (mode & 0x3);
                    action.flags |= 0x4;
                    if (duration == 0) {
                        if ((GameWorld.updateAction(action) & 0x1) != 0x0) {
                            Player.refresh();
                            break;
                        }
                        result = 0;
                        break;
                    }
                    if (duration != 0 && (mode & 0x2) != 0x0) {
                        this.sleepFor(duration);
                    }
                    if ((action.flags & 0x1) == 0x0) {
                        GameWorld.ready = true;
                        GameWorld.needsRefresh = false;
                        this.wakeTime = -1;
                        result = 2;
                    }
                    break;
                }
                case 96: {
                    // Sets the right-hand selection flag, as opcode 79 does for the left.
                    MapRenderer.selectionRight = (this.readSByte() != 0);
                    break;
                }
                default: {
                    // An unknown opcode is reported, and decoding then goes on at the next byte,
                    // which is read as an opcode.
                    App.showError(new Exception(new StringBuffer().append("Cannot handle event: ").append(scriptData[this.pc]).toString()), 2);
                    break;
                }
            }
            if (updateStatus) {
                GameWorld.statusValues[7] = (short)statusValue;
            }
            // Every read helper leaves pc on the last byte it read, so this step moves to the next
            // opcode; opcodes that return early skip it along with the status write.
            ++this.pc;
        }
        return result;
    }

    /**
     * Clears the run state and sets state back to 2, but leaves active, flags, triggerMask,
     * textBuilder and the stack's contents as they are.
     */
    public final void reset() {
        this.sp = 0;
        this.pc = 0;
        this.frameBase = 0;
        this.wakeTime = 0;
        this.state = 2;
        this.skipping = false;
    }

    /**
     * Marks the thread inactive and clears its run state, so a later resume returns 1 at once.
     */
    public final void stop() {
        this.active = false;
        this.reset();
    }

    /**
     * Resumes a thread from its wait. It returns 1 when no frame is left, and 2 while the thread
     * waits with -1 or now is before wakeTime: wakeTime 900 at now 850 gives 2. Otherwise the wait
     * is cleared and execute runs from pc.
     */
    public final int resume(final int now) {
        if (this.sp == 0) {
            return 1;
        }
        if (this.wakeTime == -1 || now < this.wakeTime) {
            return 2;
        }
        this.wakeTime = 0;
        return this.execute();
    }

    /**
     * Returns this thread's index in GameWorld.threadSlots, or -1 when it is not there.
     */
    public final int findSlot() {
        for (int i = 0; i < GameWorld.threadSlots.length; ++i) {
            if (this == GameWorld.threadSlots[i]) {
                return i;
            }
        }
        return -1;
    }

    static {
        ScriptThread.dialogTitleId = -1;
    }

    /**
     * No bounds check: popping an empty stack throws ArrayIndexOutOfBoundsException.
     */
    private int pop() {
        return this.stack[--this.sp];
    }

    /**
     * Conditions use 1 for true and 0 for false; the and, or and skip tests rely on these exact
     * values.
     */
    private void pushBool(final boolean value) {
        if (value) {
            this.push(1);
        }
        else {
            this.push(0);
        }
    }

    private void push(final int value) {
        this.stack[this.sp++] = value;
    }

    /**
     * Pre-increments pc and returns the byte as 0 to 255, so a 0xFF byte gives 255 rather than -1.
     */
    private short readUByte() {
        return (short)(MapRenderer.scriptData[++this.pc] & 0xFF);
    }

    /**
     * Pre-increments pc and returns the byte sign-extended, -128 to 127.
     */
    private byte readSByte() {
        return MapRenderer.scriptData[++this.pc];
    }

    /**
     * Big-endian, unsigned: bytes 0x12 0x34 give 0x1234. pc advances by two and ends on the second
     * byte.
     */
    private int readUShort() {
        final int value = (MapRenderer.scriptData[this.pc + 1] & 0xFF) << 8 | (MapRenderer.scriptData[this.pc + 2] & 0xFF);
        this.pc += 2;
        return value;
    }

    /**
     * Big-endian and signed: bytes 0xFF 0xFE give -2.
     */
    private short readShort() {
        final short value = (short)(MapRenderer.scriptData[this.pc + 1] << 8 | (MapRenderer.scriptData[this.pc + 2] & 0xFF));
        this.pc += 2;
        return value;
    }

    /**
     * Big-endian 32-bit value; pc ends on the fourth byte.
     */
    private int readInt() {
        final int value = MapRenderer.scriptData[this.pc + 1] << 24 | (MapRenderer.scriptData[this.pc + 2] & 0xFF) << 16 | (MapRenderer.scriptData[this.pc + 3] & 0xFF) << 8 | (MapRenderer.scriptData[this.pc + 4] & 0xFF);
        this.pc += 4;
        return value;
    }

    /**
     * Builds and shows a reward dialog from the script. A header line comes first: the pending
     * title followed by text 128, or text 129 alone. Then a signed count of 16-bit entries is
     * read, whose top 4 bits choose the kind. Kind 6 appends a text line, kind 5 registers an
     * action, and the other kinds grant an item and add a line. Money items are summed into one
     * line at the end.
     */
    private void buildDialog() {
        final TextBuffer text = TextBuffer.acquire();
        if (ScriptThread.dialogTitleId != -1) {
            TextBuffer.formatPacked(ScriptThread.dialogTitleId, text);
            TextBuffer.formatString((short)0, (short)128, text);
            ScriptThread.dialogTitleId = -1;
        }
        else {
            TextBuffer.formatString((short)0, (short)129, text);
        }
        // Unless skipping, the player enters dialog mode (state 8) before entries are processed.
        if (!this.skipping) {
            Player.inDialog = true;
            Player.setState(8);
        }
        int rewardCount = 0;
        final byte entryCount = this.readSByte();
        int money = 0;
        for (int i = 0; i < entryCount; ++i) {
            final int entry = this.readUShort();
            final int kind;
            // A kind 6 entry adds a marker character, text id bits 0 to 11 and a separator to the
            // dialog text.
            if ((kind = (entry >> 12 & 0xF)) == 6) {
                final short textId = (short)(entry & 0xFFF);
                text.appendChar('\u0088');
                TextBuffer.formatString(Player.currentMap, textId, text);
                text.appendString("|");
            }
            else if (kind == 5) {
                Game.registerAction((short)(entry & 0xFFF), 0);
            }
            else {
                // Item is bits 6 to 11 and amount bits 0 to 5. Example: entry 0x0643 is kind 0,
                // item 25, amount 3, which adds 300 to money.
                final int item = (entry & 0xFC0) >> 6;
                final int amount = entry & 0x3F;
                // Counted for every entry that is not kind 5 or 6, money included and also when
                // skipping; the total goes to addRewards at the end.
                ++rewardCount;
                if (!this.skipping) {
                    if (kind == 0) {
                        if (item == 24) {
                            money += amount;
                            continue;
                        }
                        if (item == 25) {
                            money += amount * 100;
                            continue;
                        }
                    }
                    // The format arguments are reset for each granted item, and a break argument
                    // is added first.
                    TextBuffer.resetArgs();
                    TextBuffer.addBreakArg();
                    switch (kind) {
                        case 0:
                        case 3: {
                            Game.tryStatFlag(kind, item, amount, false);
                            final Effect effect = Effect.findByKind(6, kind, item);
                            TextBuffer.addIntArg(amount);
                            TextBuffer.formatIntoArg((short)1, effect.nameId);
                            TextBuffer.formatString((short)0, (short)89, text);
                            break;
                        }
                        case 1: {
                            Game.tryStatFlag(1, item, amount, true);
                            // Kind 1 grants the item. When column 5 of the item's 9-value
                            // frameData row is nonzero, it also grants 10 of the stat named in
                            // column 4.
                            final int base = item * 9;
                            if (Animation.frameData[base + 5] != 0) {
                                Game.tryStatFlag(2, Animation.frameData[base + 4], 10, true);
                            }
                            TextBuffer.formatIntoArg((short)1, Effect.findByKind(6, kind, item).nameId);
                            TextBuffer.formatString((short)0, (short)90, text);
                            break;
                        }
                        case 2: {
                            // Kind 2 is neither granted nor listed when GameWorld.saveVersion is
                            // 4.
                            if (GameWorld.saveVersion != 4) {
                                Game.tryStatFlag(2, item, amount, false);
                                final Effect effect = Effect.findByKind(6, kind, item);
                                TextBuffer.addIntArg(amount);
                                TextBuffer.formatIntoArg((short)1, effect.nameId);
                                TextBuffer.formatString((short)0, (short)89, text);
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
        // Money from all entries is granted once as item 24 of kind 0 and listed as a single line.
        if (money != 0) {
            Game.tryStatFlag(0, 24, money, false);
            TextBuffer.resetArgs();
            TextBuffer.addBreakArg();
            TextBuffer.addIntArg(money);
            TextBuffer.formatIntoArg((short)1, (short)157);
            TextBuffer.formatString((short)0, (short)89, text);
        }
        // The final character is dropped before the dialog is sent with this thread, which opcode
        // 41 then waits on. When skipping, the text is replaced by one HUD line built from text
        // 144 with the entry count.
        if (!this.skipping) {
            text.setSize(text.getSize() - 1);
            Player.sendDialog(this, text, 4, 0, true);
        }
        else {
            text.setSize(0);
            TextBuffer.resetArgs();
            TextBuffer.addIntArg(entryCount);
            TextBuffer.formatString((short)0, (short)144, text);
            HudOverlay.pushBuffer(text, 3);
        }
        text.release();
        GameWorld.addRewards(rewardCount);
    }

    /**
     * Stops the entity's input and sets its kind. Kinds 2 and 3 force param 1, kinds 4 and 6 take
     * the given param, and others keep the old one. When not paused the entity is activated
     * (unless flag 0x40000 is already set) and marked active. Kind 3 also clears state bit 0x8 and
     * starts a battle for the first deferred entity.
     */
    private static final void setSpriteMode(final Hud hud, final int kind, final int param) {
        hud.input.stop();
        hud.input.kind = (byte)kind;
        if (kind == 2 || kind == 3) {
            hud.input.param = 1;
        }
        else if (kind == 4 || kind == 6) {
            hud.input.param = param;
        }
        if (!Game.paused) {
            if ((hud.flags & 0x40000) == 0x0) {
                GameWorld.activateEntity(hud, true, false);
            }
            hud.setActive(true);
        }
        if (kind == 3) {
            hud.input.stateFlags &= 0xFFFFFFF7;
            if (GameWorld.deferredList != null) {
                Animation.startBattle(GameWorld.deferredList, GameWorld.deferredList.input.target, 0, 0);
            }
        }
    }

    /**
     * Returns an entity to a resting state at (posX, posY). Its actions, input and own work are
     * stopped, and it is deactivated. Its object position is set 32 above the ground, its
     * definition becomes the kind 9 entry for the same subtype and variant, and it is moved to the
     * bucket of the new cell.
     */
    private static final void moveSprite(final int posX, final int posY, final Hud hud, final boolean active) {
        final int slot = hud.index();
        GameWorld.finishActions(slot);
        hud.input.stop();
        hud.input.reset();
        hud.finish();
        GameWorld.deactivateEntity(hud);
        // Clears object flag bits 8 to 16 and sets 0x7000; entity flags keep their low 16 bits and
        // gain 0x1000000, 0x20000 and 0x400000.
        MapRenderer.objectFlags[slot] = (MapRenderer.objectFlags[slot] & 0xFFFE00FF | 0x7000);
        MapRenderer.objectData[slot] = (short)posX;
        MapRenderer.objectData[MapRenderer.yOffset + slot] = (short)posY;
        MapRenderer.objectData[MapRenderer.zOffset + slot] = (short)(MapRenderer.sampleHeight(posX, posY) + 32);
        MapRenderer.updateTileSort(slot);
        hud.flags = ((hud.flags & 0xFFFF) | 0x1000000 | 0x20000 | 0x400000);
        hud.def = Effect.findByKind(9, hud.def.subtype, hud.def.variant);
        GameWorld.removeEntity(hud);
        GameWorld.insertEntity(hud, posX >> 6, posY >> 6);
        hud.setActive(false, active);
    }

    /**
     * Takes certain unlocks and slot-3 ammo away and records them in pendingUnlockFlags and
     * pendingAmmo[3] so restoreState's second branch can return them. Unlocks 0x4 and 0x2000 are
     * checked one by one, while the chain from 0x8 to 0x40 takes only the first one set.
     */
    private static final void applyMenuFlags() {
        Game.pendingUnlockFlags = 0;
        Game.pendingAmmo[3] = Game.ammo[3];
        Game.ammo[3] = 0;
        if ((Game.unlockFlags & 0x4) != 0x0) {
            Game.tryStat(1, 2, -1);
            Game.pendingUnlockFlags |= 0x4;
        }
        if ((Game.unlockFlags & 0x2000) != 0x0) {
            Game.tryStat(1, 13, -1);
            Game.pendingUnlockFlags |= 0x2000;
        }
        if ((Game.unlockFlags & 0x8) != 0x0) {
            Game.tryStat(1, 3, -1);
            Game.pendingUnlockFlags |= 0x8;
        }
        else if ((Game.unlockFlags & 0x10) != 0x0) {
            Game.tryStat(1, 4, -1);
            Game.pendingUnlockFlags |= 0x10;
        }
        else if ((Game.unlockFlags & 0x20) != 0x0) {
            Game.tryStat(1, 5, -1);
            Game.pendingUnlockFlags |= 0x20;
        }
        else if ((Game.unlockFlags & 0x40) != 0x0) {
            Game.tryStat(1, 6, -1);
            Game.pendingUnlockFlags |= 0x40;
        }
    }

    /**
     * Stores all ammo and unlock flags in the pending fields and the supply phase in lastSource.
     * It then clears the first 9 ammo counts and every unlock, and grants stat (1, 9, 1) and (2,
     * 1, 8).
     */
    public static final void saveState() {
        Game.lastSource = Game.supply.phase;
        System.arraycopy(Game.ammo, 0, Game.pendingAmmo, 0, Game.ammo.length);
        Game.pendingUnlockFlags = Game.unlockFlags;
        for (int i = 0; i < 9; ++i) {
            Game.ammo[i] = 0;
        }
        Game.unlockFlags = 0;
        Game.tryStatFlag(1, 9, 1, true);
        Game.tryStatFlag(2, 1, 8, true);
    }

    public static final void restoreState() {
        // When unlock bit 0x1 is clear, the saved counts and unlocks are restored in full.
        // Otherwise only the units in slot 3 and the listed unlocks come back, and ammo[7]
        // is kept.
        if ((Game.unlockFlags & 0x1) == 0x0) {
            // Reads bit 9 of the saved unlocks: when it was already set before saveState, the
            // unlock 9 that saveState grants is kept rather than taken back.
            final int keepItem = ((Game.pendingUnlockFlags & 0x200) != 0x0) ? 1 : 0;
            for (int i = 0; i < 9; ++i) {
                Game.ammo[i] = 0;
                Game.tryStatFlag(2, i, Game.pendingAmmo[i], true);
            }
            // Restores the first 15 saved unlock bits one by one through tryStatFlag, after the 9
            // ammo counts are granted back.
            for (int j = 0; j < 15; ++j) {
                if ((1 << j & Game.pendingUnlockFlags) != 0x0) {
                    Game.tryStatFlag(1, j, 1, true);
                }
            }
            resetCamera();
            if (keepItem == 0) {
                Game.tryStat(1, 9, -1);
            }
            Game.setPhase(Game.lastSource);
        }
        else {
            Game.lastSource = Game.supply.phase;
            Game.ammo[3] = Game.pendingAmmo[3];
            if ((Game.pendingUnlockFlags & 0x4) != 0x0) {
                Game.tryStatFlag(1, 2, 1, true);
            }
            if ((Game.pendingUnlockFlags & 0x2000) != 0x0) {
                Game.tryStatFlag(1, 13, 1, true);
            }
            // As in applyMenuFlags, only the first of unlocks 0x8 to 0x40 is returned, and ammo[7]
            // is kept around the grant.
            if ((Game.pendingUnlockFlags & 0x8) != 0x0) {
                final short saved = Game.ammo[7];
                Game.tryStatFlag(1, 3, 1, true);
                Game.ammo[7] = saved;
            }
            else if ((Game.pendingUnlockFlags & 0x10) != 0x0) {
                final short saved = Game.ammo[7];
                Game.tryStatFlag(1, 4, 1, true);
                Game.ammo[7] = saved;
            }
            else if ((Game.pendingUnlockFlags & 0x20) != 0x0) {
                final short saved = Game.ammo[7];
                Game.tryStatFlag(1, 5, 1, true);
                Game.ammo[7] = saved;
            }
            else if ((Game.pendingUnlockFlags & 0x40) != 0x0) {
                final short saved = Game.ammo[7];
                Game.tryStatFlag(1, 6, 1, true);
                Game.ammo[7] = saved;
            }
            resetCamera();
            Game.setPhase(Game.lastSource);
            GameWorld.extraFlag = false;
        }
    }

    /**
     * Only a locked camera is reset: its pending value is cleared and view mode 6 is set.
     */
    private static final void resetCamera() {
        if (Player.cameraLocked) {
            Player.cameraPending = 0;
            Player.setViewMode(6, 15, true);
        }
    }
}
