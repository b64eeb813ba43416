/**
 * Plays a sequence of table rows from GameWorld as a pose of three positions and three angles.
 * start loads a row's base values into currentValues, replacing each -2 cell with a live GameWorld
 * value and flagging it. update relies on those stored values to compute the pose for a time
 * inside the row: it uses the row as it is, interpolates key frame deltas read from
 * GameWorld.byteTable, or blends toward the next row. render hands the pose to MapRenderer and
 * draws overlays, and advance either moves to the next row or ends the sequence and runs
 * endScript. Positions carry four fractional bits, and angles live on a 1024 step circle.
 */
final class Animator {
  /**
   * Read by App.startApp, where adding the classLoaded fields together forces each class to load.
   */
  public static int classLoaded = 1;

  // =======================
  // ==== VARIABLES
  // =======================

  // first row of this animation in the GameWorld tables and its row count
  public int
      startRow,
      rowCount;

  private int segmentStart = 0; // time at which the current key frame began
  private int frameIndex = 0; // key frame inside the row, -1 before the first one
  /**
   * Dropped when advance ends the sequence.
   */
  public ScriptThread linkedScript;
  /**
   * Runs at most once, because advance clears it before calling execute. That happens either when
   * repeatCount reaches zero or when the sequence ends while Player.state is 18 or 4.
   */
  public ScriptThread endScript;
  /**
   * update only moves past a finished row while this is above zero. advance decrements it only
   * while endScript is set, and starts the next row while repeats are left.
   */
  public int repeatCount = 0;
  /**
   * Set by advance when no row is left; after that, update and advance return at once.
   */
  public boolean
      finished;

  /**
   * Pose written by update and advance. Positions are scaled by 16, so a row value of 10 becomes
   * 160, while angles keep row units.
   */
  public int posX, posY, posZ, pitch, yaw, roll;
  private short[] currentValues = new short[6]; // values of the current key frame
  /**
   * Duration of one key frame. update divides by it, so it must be nonzero for rows that have key
   * frames.
   */
  public int frameLength;

  // set when a value of the row is -2, i.e. taken from GameWorld
  private boolean fromWorldYaw = false, fromWorldPitch = false, fromWorldX = false, fromWorldY = false,
      fromWorldZ = false;


  // =======================
  // ==== Animator Methods
  // =======================

  // starts the next row of the animation
  public final void start() {

    int row;

    // Records when this row began and moves GameWorld.targetIndex on, so the row read below is the
    // one after the previous start.
    GameWorld.targetStartTime = App.elapsedTime;

    GameWorld.targetIndex++;
    // -1 tells update that the first key frame has not passed yet, so it interpolates from these
    // base values using readFrames with frame 0.
    frameIndex = -1;
    segmentStart = 0;

    row = startRow + GameWorld.targetIndex;

    short[] tileData = GameWorld.tileData;
    // The X value sits at offset 0 of tileData; each other value sits at its column offset plus
    // the row.
    currentValues[0] = tileData[row];
    currentValues[1] = tileData[GameWorld.posYColumn + row];
    currentValues[2] = tileData[GameWorld.posZColumn + row];
    currentValues[3] = tileData[GameWorld.pitchColumn + row];
    currentValues[4] = tileData[GameWorld.yawColumn + row];
    currentValues[5] = tileData[GameWorld.rollColumn + row];
    // A -2 cell takes the live GameWorld value instead and sets the matching flag. The flag holds
    // the value still during key frames and lets it blend toward the next row over the whole row.
    // Roll has no such case.
    if (currentValues[0] == -2) {
      currentValues[0] = (short) GameWorld.tickCounter;
      fromWorldX = true;
    } else {
      fromWorldX = false;
    }
    if (currentValues[1] == -2) {
      currentValues[1] = (short) GameWorld.pendingCount;
      fromWorldY = true;
    } else {
      fromWorldY = false;
    }
    if (currentValues[2] == -2) {
      currentValues[2] = (short) GameWorld.worldSlot;
      fromWorldZ = true;
    } else {
      fromWorldZ = false;
    }
    if (currentValues[3] == -2) {
      currentValues[3] = (short) GameWorld.randomSeed;
      fromWorldPitch = true;
    } else {
      fromWorldPitch = false;
    }
    if (currentValues[4] == -2) {
      currentValues[4] = (short) GameWorld.timeMark;
      fromWorldYaw = true;
    } else {
      fromWorldYaw = false;
    }
  }

  /**
   * Computes the pose for gameTime, measured from the start of the row whose index is given
   * relative to startRow. Past the row's duration it calls advance, but only while repeatCount is
   * above zero, and leaves the pose as it was.
   */
  public final void update(int row, int gameTime) {

    short[] tileData = GameWorld.tileData;
    byte[] byteTable = GameWorld.byteTable;

    if (finished) return;

    // Reached only when finished is already false, so this assignment changes nothing.
    finished = false;

    // From here on, row is an absolute table row; advance below gets it back as row - startRow.
    row = startRow + row;

    // Counts down the repeats of the Animation phase; when none are left lastCell is reset to -1,
    // which stops Animation.drawWeaponSprite in render.
    if (GameWorld.lastCell != -1 && App.elapsedTime > Animation.endTime && Animation.pauseState == 0) {
      if (Animation.ammo <= 0) {
        GameWorld.lastCell = -1;
      } else {
        Animation.ammo--;
        Animation.endTime = (Animation.startTime = App.elapsedTime) + Animation.cooldown;
        Animation.firedThisTurn = false;
        Animation.fireDeadline = Animation.startTime;
        Animation.nextTurnTime = Animation.endTime;
      }
    }

    boolean hasFrames;
    // The duration is read as unsigned 16 bits.
    if (gameTime >= (tileData[GameWorld.durationColumn + row] & 65535)) { // past the end of the row
      if (repeatCount > 0) {
        advance(row - startRow);
      }
      return;
    } else { // check whether any value of the row has key frames
      hasFrames = false;
      int v;
      // heightTable keeps six entries per row, one per value. -1 and -2 mark a value without key
      // frames; any other entry is part of the byteTable index.
      for (v=0; v<6; v++)
        if (GameWorld.heightTable[row * 6 + v] != -1 &&
        GameWorld.heightTable[row * 6 + v] != -2) {
          hasFrames = true;
          break;
        }
    }

    int deltaTime;
    short[] deltas = null;

    if (!hasFrames) { // the row values are used as they are
      posX = tileData[row];
      posY = tileData[GameWorld.posYColumn + row];
      posZ = tileData[GameWorld.posZColumn + row];
      pitch = tileData[GameWorld.pitchColumn + row];
      yaw = tileData[GameWorld.yawColumn + row];
      roll = tileData[GameWorld.rollColumn + row];
      if (posX == -2) {
        posX = GameWorld.tickCounter;
      }
      if (posY == -2) {
        posY = GameWorld.pendingCount;
      }
      if (posZ == -2) {
        posZ = GameWorld.worldSlot;
      }
      // Only positions are scaled by 16; angles keep row units.
      posX <<= 4;
      posY <<= 4;
      posZ <<= 4;
      if (yaw == -2) {
        yaw = GameWorld.timeMark;
      }
      if (pitch == -2) {
        pitch = GameWorld.randomSeed;
      }
    } else { // the row has key frames
      deltaTime = frameLength;
      int lastFrame = -1;

      // While the first key frame is open, interpolation runs from the base values using that
      // frame's deltas. Once it has passed, those deltas are added to currentValues and frame 0
      // becomes current.
      if (frameIndex == -1) {
        if (gameTime >= segmentStart + frameLength) { // past the first key frame
          frameIndex = 0;
          segmentStart += frameLength;
          addFrameDeltas(row, 0);
        } else { // inside the first key frame
          deltas = readFrames(byteTable, row, 0);
        }
      }
      if (deltas == null) {
        // index of the last key frame of the row
        lastFrame = row + 1 == GameWorld.rowCount ? 0
            : ((GameWorld.tileData[GameWorld.durationColumn + row] & 65535) - 1) / frameLength;
        // Example: duration 100 and frameLength 30 give 99 / 30 = 3, less one is 2. Times 0 to 29
        // use frame 0's deltas, 30 to 59 frame 1, 60 to 89 frame 2, and from 90 the last 10 units
        // blend to the next row. On the table's last row, lastFrame becomes -1.
        --lastFrame;
        // advance while we are beyond the current key frame
        while (frameIndex != lastFrame && gameTime >= segmentStart + frameLength)
        {
          // Catches up several key frames in one call when gameTime has jumped. Each frame's
          // deltas are added in order, so currentValues stays the sum of all passed frames.
          segmentStart += frameLength;
          frameIndex += 1;
          addFrameDeltas(row, frameIndex);
        }
        if (frameIndex == lastFrame) { // last key frame: interpolate towards the next row
          int nextRow;
          nextRow = row + 1;
          short[] nextDeltas = new short[6];

          // Flagged values get a zero delta, so the key frame blend leaves them alone; the
          // whole-row blend at the end of update sets them.
          if (fromWorldX) {
            nextDeltas[0] = 0;
          } else
            nextDeltas[0] = (short)
                (tileData[nextRow] - currentValues[0]);

          if (fromWorldY) {
            nextDeltas[1] = 0;
          } else
            nextDeltas[1] = (short)
                (tileData[GameWorld.posYColumn + nextRow] - currentValues[1]);

          if (fromWorldZ) {
            nextDeltas[2] = 0;
          } else
            nextDeltas[2] = (short)
                (tileData[GameWorld.posZColumn + nextRow] - currentValues[2]);

          if (fromWorldPitch) {
            nextDeltas[3] = 0;
          } else {
            // The current angle is masked to 0..1023 before wrapDelta, so the blend takes the
            // short way around the circle. Roll always blends.
            nextDeltas[3] =  (short)
                wrapDelta(currentValues[3] & 1023, tileData[GameWorld.pitchColumn + nextRow]);
          }

          if (fromWorldYaw) {
            nextDeltas[4] = 0;
          } else {
            nextDeltas[4] =  (short)
                wrapDelta(
                    currentValues[4] & 1023, tileData[GameWorld.yawColumn + nextRow]);
          }

          nextDeltas[5] = (short)
              wrapDelta(currentValues[5] & 1023, tileData[GameWorld.rollColumn + nextRow]);
          deltas = nextDeltas;

          // The last segment lasts whatever remains of the row rather than a full frameLength; in
          // the example above that is 100 - 90 = 10.
          deltaTime = (tileData[GameWorld.durationColumn + row] & 65535) - segmentStart;
        } else {
          // The next frame's deltas carry the values on from the sum built so far.
          deltas = readFrames(byteTable, row, frameIndex + 1);
        }
      }
      // 16.16 fixed point fraction of the current key frame
      int fraction = ((gameTime - segmentStart << 16) / deltaTime);

      // Each value is base plus fraction times delta in 16.16, with 32768 added before the shift
      // to round. Example: base 100, delta 10 and fraction 32768 (half way) give 105.
      pitch =
          ((currentValues[3] << 16) + (fraction * deltas[3]) + 32768 >> 16);

      yaw =
          (((currentValues[4] << 16) + (fraction * deltas[4]) + 32768 >> 16));

      roll =
          (((currentValues[5] << 16) + (fraction * deltas[5]) + 32768 >> 16));

      // Positions shift the base by 20 and the delta by 4, so the result keeps four fractional
      // bits. Example: base 10, delta 4, half way gives 192, which is 12 times 16.
      posX = (((currentValues[0] << 20) + (fraction * (deltas[0] << 4)) + 32768) >> 16);

      posY = (((currentValues[1] << 20) + (fraction * (deltas[1] << 4)) + 32768) >> 16);

      posZ = (((currentValues[2] << 20) + (fraction * (deltas[2] << 4)) + 32768) >> 16);

    }

    // values taken from GameWorld are interpolated over the whole row
    int rowFraction = (gameTime << 16) / (tileData[GameWorld.durationColumn + row] & 65535);

    // The fraction here is gameTime over the whole row's duration. The blend runs from the live
    // value stored by start toward the next row's cell, unless that cell is also -2. Example:
    // duration 200 and gameTime 50 give 16384, a quarter.
    if (fromWorldX && tileData[row + 1] != -2)
      posX =
          ((currentValues[0] << 20) + rowFraction * (tileData[row + 1] - currentValues[0] << 4) + 32768) >> 16;
    if (fromWorldY && tileData[GameWorld.posYColumn + row + 1] != -2)
      posY =
          ((currentValues[1] << 20) + rowFraction * (tileData[GameWorld.posYColumn + row + 1] - currentValues[1] << 4) + 32768) >> 16;
    if (fromWorldZ && tileData[GameWorld.posZColumn + row + 1] != -2)
      posZ =
          ((currentValues[2] << 20) + rowFraction * (tileData[GameWorld.posZColumn + row + 1] - currentValues[2] << 4) + 32768) >> 16;
    // angles
    if (fromWorldYaw && tileData[GameWorld.yawColumn + row + 1] != -2) {
      int delta;
      delta = wrapDelta(currentValues[4], tileData[GameWorld.yawColumn + row + 1]);

      yaw =
          (((currentValues[4] << 16) + (rowFraction * delta) + 32768) >> 16);
    }

    if (fromWorldPitch && tileData[GameWorld.pitchColumn + row + 1] != -2) {
      int delta;
      delta = wrapDelta(currentValues[3], tileData[GameWorld.pitchColumn + row + 1]);

      pitch =
          (((currentValues[3] << 16) + (rowFraction * delta)+ 32768) >> 16);
    }
  }

  // ==========
  // ==== Static methods
  // ===========

  // shortest difference between two angles on a 1024 step circle
  private static int wrapDelta(int from, int to) {

    // Example: from 1000 to 20 the raw difference is -980, so to becomes 1044 and the result is
    // +44.
    if (to - from > 512) {
      to -= 1024;
    } else if (to - from < -512) {
      to += 1024;
    }

    to -= from;
    return to;
  }

  // reads the per key frame deltas of a row

  private static short[] readFrames(byte[] stream, int row, int frame) {
    short[] deltas = new short[6];

    // scratchShorts holds one byteTable base per value. The index is that base plus the row's
    // heightTable entry plus frame, and the byte is signed, so each delta lies in -128..127.
    short[] bases = GameWorld.scratchShorts;

    int v;
    for (v=0; v<6; v++)
      if (GameWorld.heightTable[row * 6 + v] == -1 ||
          GameWorld.heightTable[row * 6 + v] == -2)
        deltas[v] = 0; // no key frames for this value
      else
        deltas[v] =
            (short) (stream[bases[v] + GameWorld.heightTable[row * 6 + v] + frame]);
    return deltas;
  }

  /**
   * Adds the deltas of key frame `frame` to currentValues, so they build up frame by frame.
   */
  private void addFrameDeltas(int row, int frame) {
    byte[] byteTable = GameWorld.byteTable;
    int v;
    for (v=0; v<6; v++)
      if (GameWorld.heightTable[row * 6 + v]
          != -1
          && GameWorld.heightTable
          [row * 6 + v] != -2) {
        byte value =
            byteTable[
                GameWorld.scratchShorts[v] +
                    GameWorld.heightTable[row * 6 + v] + frame];

        // After frame k has been added, currentValues equals the row's base plus deltas 0..k,
        // which is where readFrames with k + 1 carries on.
        currentValues[v] += value;
      }
  }


  // ==========================================================================
  // ACTIONS
  // ==========================================================================

  public final void render() {
    // Draws the pose, then the overlays in a fixed order: highlight, weapon sprite while
    // GameWorld.lastCell is set, mirrored HUD image, screen tint and transition.
    MapRenderer.renderTile(
        posX,
        posY,
        posZ,
        yaw,
        pitch,
        roll,
        250);

    MapRenderer.drawHighlight();

    if (GameWorld.lastCell != -1)
      Animation.drawWeaponSprite(0, 0);

    if (HudOverlay.sourceImage != null)
      HudOverlay.drawMirroredImage();

    if (MapRenderer.fogDensity != 0)
      MapRenderer.applyScreenTint();

    if (MapRenderer.isTimerActive())
      MapRenderer.updateTransition();

    Player.dirtyFlags |= 0x40;
  }

  /**
   * Takes a row index relative to startRow. If a next row exists, it sets the pose straight from
   * that row; when endScript is set it then either runs endScript once repeatCount reaches zero or
   * starts the next row. Past the last row it ends the sequence.
   */
  public final void advance(int row) {
    short[] tileData = GameWorld.tileData;

    if (finished) return;

    row += startRow;

    // Example: startRow 5 and rowCount 3 cover rows 5 to 7. From relative row 1 (absolute 6), row
    // 7 is still inside the sequence.
    if (row + 1 < startRow + rowCount) { // another row is left

      row++; // advance

      posX = tileData[row] << 4;
      posY = tileData[GameWorld.posYColumn + row] << 4;
      posZ = tileData[GameWorld.posZColumn + row] << 4;
      pitch = tileData[GameWorld.pitchColumn + row];
      yaw = tileData[GameWorld.yawColumn + row];
      roll = tileData[GameWorld.rollColumn + row];
      // A -2 cell is replaced only when start flagged that value; otherwise it is scaled like any
      // other cell.
      if (fromWorldX && tileData[row] == -2) {
        posX = GameWorld.tickCounter << 4;
      }
      if (fromWorldY && tileData[GameWorld.posYColumn + row] == -2) {
        posY = GameWorld.pendingCount << 4;
      }
      if (fromWorldZ && tileData[GameWorld.posZColumn + row] == -2) {
        posZ = GameWorld.worldSlot << 4;
      }
      if (fromWorldPitch && tileData[GameWorld.pitchColumn + row] == -2) {
        pitch = (short) GameWorld.randomSeed;
      }
      if (fromWorldYaw && tileData[GameWorld.yawColumn + row] == -2) {
        yaw = (short) GameWorld.timeMark;
      }

      // repeatCount is decremented only when endScript is set. endScript is cleared before execute
      // so it cannot run twice, and the next row is then not started.
      if (this.endScript != null && --repeatCount == 0) { // last repetition done
        ScriptThread script = this.endScript;
        this.endScript = null;
        script.execute();
        return;
      }
      if (this.endScript != null && repeatCount > 0)
        start();
      return;
    }

    // end of the sequence
    finished = true;
    // These world flags are cleared for every caller; the remaining steps run only when
    // Player.state is 18 or 4.
    GameWorld.running = false;
    GameWorld.frameIndex = 0;
    GameWorld.inCombat = false;

    if (Player.state != 18 && Player.state != 4)
      return;

    Archive.resetClip();

    Player.setState(3);

    Player.refreshPending = true;

    if (Game.gameOver) {
      Game.gameOver = false;
      Game.markInit();
    }

    // endScript runs after Player is back in state 3 and before linkedScript and the cursor are
    // reset.
    if (this.endScript != null) {
      ScriptThread script = this.endScript;
      this.endScript = null;
      script.execute();
    }

    this.linkedScript = null;

    Player.cursor = 0;
    Player.cursorOffset = 0;

    Player.resetView(true);
  }
}
