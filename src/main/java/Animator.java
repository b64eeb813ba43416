/**
 * Plays one animation as a run of rows in GameWorld.tileData, each row a six-value pose with a
 * duration; can run a ScriptThread when it ends.
 */
final class Animator {
  public static int classLoaded = 1;

  // =======================
  // ==== VARIABLES
  // =======================

  // first row of this animation in the GameWorld tables and its row count
  public int
      startFrame,
      frameCount;

  /**
   * Time at which the current key frame began; it grows by frameLength for each frame passed.
   */
  private int segmentStart = 0; // time at which the current key frame began
  /**
   * Key frame inside the row, -1 before the first.
   */
  private int frameIndex = 0; // key frame inside the row, -1 before the first one
  public ScriptThread linkedScript;
  public ScriptThread ownerSprite;
  public int repeatCount = 0;
  public boolean
      errorFlag;

  public int posX, posY, posZ, scaleX, scaleY, scaleZ;
  /**
   * Values of the current key frame. Index 0-2 are positions, later shifted left by 4; 3-5 are
   * angles on a 1024-step circle.
   */
  private short[] currentValues = new short[6]; // values of the current key frame
  public int frameLength;

  // set when a value of the row is -2, i.e. taken from GameWorld
  private boolean animR = false, animY = false, aniX = false, animZ = false,
      animS = false;


  // =======================
  // ==== Animator Methods
  // =======================

  // starts the next row of the animation
  public final void start() {

    int level;

    GameWorld.bonusA = App.elapsedTime;

    // Uses the next row; the value read from GameWorld.tileData is -2 when it is taken from
    // GameWorld instead.
    GameWorld.targetIndex++;
    frameIndex = -1;
    segmentStart = 0;

    level = startFrame + GameWorld.targetIndex;

    Animator anim = this;

    short[] ss = GameWorld.tileData;
    short[] ss2;
    (ss2 = anim.currentValues)[0] = ss[level];
    ss2[1] = ss[GameWorld.posYColumn + level];
    ss2[2] = ss[GameWorld.posZColumn + level];
    ss2[3] = ss[GameWorld.scaleXColumn + level];
    ss2[4] = ss[GameWorld.scaleYColumn + level];
    ss2[5] = ss[GameWorld.scaleZColumn + level];
    if (ss2[0] == -2) {
      ss2[0] = (short) GameWorld.tickCounter;
      anim.aniX = true;
    } else {
      anim.aniX = false;
    }
    if (ss2[1] == -2) {
      ss2[1] = (short) GameWorld.pendingCount;
      anim.animZ = true;
    } else {
      anim.animZ = false;
    }
    if (ss2[2] == -2) {
      ss2[2] = (short) GameWorld.worldSlot;
      anim.animS = true;
    } else {
      anim.animS = false;
    }
    if (ss2[3] == -2) {
      ss2[3] = (short) GameWorld.randomSeed;
      anim.animY = true;
    } else {
      anim.animY = false;
    }
    if (ss2[4] == -2) {
      ss2[4] = (short) GameWorld.timeMark;
      anim.animR = true;
    } else {
      anim.animR = false;
    }
  }

  public final void update(int level, int gameTime) {

    short[] ss = GameWorld.tileData;
    byte[] bA = GameWorld.byteTable;

    if (errorFlag) return;

    // Reached only when errorFlag is already false, so this assignment changes nothing.
    errorFlag = false;

    level = startFrame + level;

    // Counts down the repeats of the Animation phase; when none are left lastCell is reset to -1,
    // which stops Animation.drawUnitSprite in render.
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
    // Durations are read as unsigned 16 bit, so rows can last up to 65535.
    if (gameTime >= (ss[GameWorld.durationColumn + level] & 65535)) { // past the end of the row
      if (repeatCount > 0) {
        advance(level - startFrame);
      }
      return;
    } else { // check whether any value of the row has key frames
      hasFrames = false;
      int v;
      // heightTable holds six entries per row: -1 or -2 means no key frames, any other value is an
      // offset into byteTable.
      for (v=0; v<6; v++)
        if (GameWorld.heightTable[level * 6 + v] != -1 &&
        GameWorld.heightTable[level * 6 + v] != -2) {
          hasFrames = true;
          break;
        }
    }

    int deltaTime;
    short[] ss2 = null;

    if (!hasFrames) { // the row values are used as they are
      posX = ss[level];
      posY = ss[GameWorld.posYColumn + level];
      posZ = ss[GameWorld.posZColumn + level];
      scaleX = ss[GameWorld.scaleXColumn + level];
      scaleY = ss[GameWorld.scaleYColumn + level];
      scaleZ = ss[GameWorld.scaleZColumn + level];
      if (posX == -2) {
        posX = GameWorld.tickCounter;
      }
      if (posY == -2) {
        posY = GameWorld.pendingCount;
      }
      if (posZ == -2) {
        posZ = GameWorld.worldSlot;
      }
      // Positions are stored with 4 fraction bits; 3 becomes 48.
      posX <<= 4;
      posY <<= 4;
      posZ <<= 4;
      if (scaleY == -2) {
        scaleY = GameWorld.timeMark;
      }
      if (scaleX == -2) {
        scaleX = GameWorld.randomSeed;
      }
    } else { // the row has key frames
      deltaTime = frameLength;
      int sessionIdx = -1;

      if (frameIndex == -1) {
        // While still inside the first key frame, the values move towards frame 0; crossing it
        // adds frame 0's deltas to currentValues.
        if (gameTime >= segmentStart + frameLength) { // past the first key frame
          frameIndex = 0;
          segmentStart += frameLength;
          addFrameDeltas(level, 0);
        } else { // inside the first key frame
          ss2 = readFrames(bA, level, 0);
        }
      }
      if (ss2 == null) {
        // index of the last key frame of the row
        sessionIdx = level + 1 == GameWorld.rowCount ? 0
            : ((GameWorld.tileData[GameWorld.durationColumn + level] & 65535) - 1) / frameLength;
        --sessionIdx;
        // advance while we are beyond the current key frame
        while (frameIndex != sessionIdx && gameTime >= segmentStart + frameLength)
        {
          segmentStart += frameLength;
          frameIndex += 1;
          addFrameDeltas(level, frameIndex);
        }
        // On the last key frame, blends towards the next row; the time left in the row is used as
        // the span.
        if (frameIndex == sessionIdx) { // last key frame: interpolate towards the next row
          short[] ss3;
          int t;
          ss3 = ss;
          t = level + 1;
          Animator anim = this;

          short[] temp = new short[6];

          if (anim.aniX) {
            temp[0] = 0;
          } else
            temp[0] = (short)
                (ss3[t] - anim.currentValues[0]);

          if (anim.animZ) {
            temp[1] = 0;
          } else
            temp[1] = (short)
                (ss3[GameWorld.posYColumn + t] - anim.currentValues[1]);

          if (anim.animS) {
            temp[2] = 0;
          } else
            temp[2] = (short)
                (ss3[GameWorld.posZColumn + t] - anim.currentValues[2]);

          if (anim.animY) {
            temp[3] = 0;
          } else {
            temp[3] =  (short)
                wrapDelta(anim.currentValues[3] & 1023, ss3[GameWorld.scaleXColumn + t]);
          }

          if (anim.animR) {
            temp[4] = 0;
          } else {
            temp[4] =  (short)
                wrapDelta(
                    anim.currentValues[4] & 1023, ss3[GameWorld.scaleYColumn + t]);
          }

          temp[5] = (short)
              wrapDelta(anim.currentValues[5] & 1023, ss3[GameWorld.scaleZColumn + t]);
          ss2 = temp;

          deltaTime = (ss[GameWorld.durationColumn + level] & 65535) - segmentStart;
        } else {
          ss2 = readFrames(bA, level, frameIndex + 1);
        }
      }
      // 16.16 fixed point fraction of the current key frame
      int deltaF = ((gameTime - segmentStart << 16) / deltaTime);

      short[] deltas = ss2;

      Animator anim = this;

      // Adding 32768 before the shift rounds to the nearest value instead of cutting off.
      scaleX =
          ((anim.currentValues[3] << 16) + (deltaF * deltas[3]) + 32768 >> 16);

      anim.scaleY =
          (((anim.currentValues[4] << 16) + (deltaF * deltas[4]) + 32768 >> 16));

      anim.scaleZ =
          (((anim.currentValues[5] << 16) + (deltaF * deltas[5]) + 32768 >> 16));

      // Positions shift left by 20 to keep the 4 fraction bits; the delta also shifts by 4.
      anim.posX = (((anim.currentValues[0] << 20) + (deltaF * (deltas[0] << 4)) + 32768) >> 16);

      anim.posY = (((anim.currentValues[1] << 20) + (deltaF * (deltas[1] << 4)) + 32768) >> 16);

      anim.posZ = (((anim.currentValues[2] << 20) + (deltaF * (deltas[2] << 4)) + 32768) >> 16);

    }

    // values taken from GameWorld are interpolated over the whole row
    int time = (gameTime << 16) / (ss[GameWorld.durationColumn + level] & 65535);

    if (aniX && ss[level + 1] != -2)
      posX =
          ((currentValues[0] << 20) + time * (ss[level + 1] - currentValues[0] << 4) + 32768) >> 16;
    if (animZ && ss[GameWorld.posYColumn + level + 1] != -2)
      posY =
          ((currentValues[1] << 20) + time * (ss[GameWorld.posYColumn + level + 1] - currentValues[1] << 4) + 32768) >> 16;
    if (animS && ss[GameWorld.posZColumn + level + 1] != -2)
      posZ =
          ((currentValues[2] << 20) + time * (ss[GameWorld.posZColumn + level + 1] - currentValues[2] << 4) + 32768) >> 16;
    // angles
    if (animR && ss[GameWorld.scaleYColumn + level + 1] != -2) {
      int i;
      i = wrapDelta(currentValues[4], ss[GameWorld.scaleYColumn + level + 1]);

      scaleY =
          (((currentValues[4] << 16) + (time * i) + 32768) >> 16);
    }

    if (animY && ss[GameWorld.scaleXColumn + level + 1] != -2) {
      int i;
      i = wrapDelta(currentValues[3], ss[GameWorld.scaleXColumn + level + 1]);

      scaleX =
          (((currentValues[3] << 16) + (time * i)+ 32768) >> 16);
    }
  }

  // ==========
  // ==== Static methods
  // ===========

  // shortest difference between two angles on a 1024 step circle
  private static int wrapDelta(int deltaPos, int deltaZ) {

    if (deltaZ - deltaPos > 512) {
      deltaZ -= 1024;
    } else if (deltaZ - deltaPos < -512) {
      deltaZ += 1024;
    }

    deltaZ -= deltaPos;
    return deltaZ;
  }

  // reads the per key frame deltas of a row

  private static short[] readFrames(byte[] stream, int level, int time) {
    // Each delta is one signed byte, so one key frame moves a value by at most -128 to 127.
    short[] ss2 = new short[6];

    short[] ss = GameWorld.scratchShorts;

    int v;
    for (v=0; v<6; v++)
      if (GameWorld.heightTable[level * 6 + v] == -1 ||
          GameWorld.heightTable[level * 6 + v] == -2)
        ss2[v] = 0; // no key frames for this value
      else
        ss2[v] =
            (short) (stream[ss[v] + GameWorld.heightTable[level * 6 + v] + time]);
    return ss2;
  }

  /**
   * Adds the deltas of key frame time to currentValues, so they build up frame by frame.
   */
  private void addFrameDeltas(int level, int time) {
    byte[] combatStream = GameWorld.byteTable;
    int v;
    for (v=0; v<6; v++)
      if (GameWorld.heightTable[level * 6 + v]
          != -1
          && GameWorld.heightTable
          [level * 6 + v] != -2) {
        byte value =
            combatStream[
                GameWorld.scratchShorts[v] +
                    GameWorld.heightTable[level * 6 + v] + time];

        currentValues[v] += value;
      }
  }


  // ==========================================================================
  // ACTIONS
  // ==========================================================================

  public final void render() {
    MapRenderer.renderTile(
        posX,
        posY,
        posZ,
        scaleY,
        scaleX,
        scaleZ,
        250);

    MapRenderer.drawHighlight();

    if (GameWorld.lastCell != -1)
      Animation.drawUnitSprite(0, 0);

    if (HudOverlay.sourceImage != null)
      HudOverlay.drawMirroredImage();

    if (MapRenderer.fogDensity != 0)
      MapRenderer.applyScreenTint();

    if (MapRenderer.isTimerActive())
      MapRenderer.updateTransition();

    // Sets bit 0x40 in Player.dirtyFlags after drawing.
    Player.dirtyFlags |= 0x40;
  }

  public final void advance(int level) {
    short[] ss = GameWorld.tileData;

    if (errorFlag) return;

    level += startFrame;

    // Moves to the next row while one is left; otherwise the animation ends below.
    if (level + 1 < startFrame + frameCount) { // another row is left

      level++; // advance

      posX = ss[level] << 4;
      posY = ss[GameWorld.posYColumn + level] << 4;
      posZ = ss[GameWorld.posZColumn + level] << 4;
      scaleX = ss[GameWorld.scaleXColumn + level];
      scaleY = ss[GameWorld.scaleYColumn + level];
      scaleZ = ss[GameWorld.scaleZColumn + level];
      if (aniX && ss[level] == -2) {
        posX = GameWorld.tickCounter << 4;
      }
      if (animZ && ss[GameWorld.posYColumn + level] == -2) {
        posY = GameWorld.pendingCount << 4;
      }
      if (animS && ss[GameWorld.posZColumn + level] == -2) {
        posZ = GameWorld.worldSlot << 4;
      }
      if (animY && ss[GameWorld.scaleXColumn + level] == -2) {
        scaleX = (short) GameWorld.randomSeed;
      }
      if (animR && ss[GameWorld.scaleYColumn + level] == -2) {
        scaleY = (short) GameWorld.timeMark;
      }

      // Counts down repeats only when a script is attached; on the last one the script is cleared
      // before execute runs, so it runs once even if it starts this animator again.
      if (this.ownerSprite != null && --repeatCount == 0) { // last repetition done
        ScriptThread script = this.ownerSprite;
        this.ownerSprite = null;
        script.execute();
        return;
      }
      if (this.ownerSprite != null && repeatCount > 0)
        start();
      return;
    }

    // end of the sequence
    errorFlag = true;
    GameWorld.running = false;
    GameWorld.frameIndex = 0;
    GameWorld.inCombat = false;

    if (Player.state != 18 && Player.state != 4)
      return;

    Archive.resetClip();

    Player.switchTo(3);

    Player.refreshPending = true;

    if (Game.gameOver) {
      Game.gameOver = false;
      Game.markInit();
    }

    if (this.ownerSprite != null) {
      ScriptThread script = this.ownerSprite;
      this.ownerSprite = null;
      script.execute();
    }

    this.linkedScript = null;

    Player.cursor = 0;
    Player.cursorOffset = 0;

    Player.resetView(true);
  }

  /** Jumps to the end of the given row. */
  public final void selectTarget(int row) {
    advance(row);
  }
}
