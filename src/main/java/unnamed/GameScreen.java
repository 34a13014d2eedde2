/*
 * Runs the play screen of a puzzle game in which pieces are spawned onto a playfield, groups of
 * matching blocks are marked and cleared, and levels advance on cleared or filled counts. Keys
 * arrive through onPress and onRelease as bits in keyFlags, and each update call first turns those
 * bits into per-frame move, fire and cheat values in readKeys, then advances the numeric state
 * machine in updateState. render draws whatever that state shows. All methods share the instance
 * fields, and resetGame must run before anything else reads the playfield or layout, which is why
 * the constructor starts in state 9. Modes 1 and 2 differ in level progression, scoring and end
 * conditions, and progress is kept in owner.gameData through saveState and loadSavedState.
 */
package unnamed;

public final class GameScreen extends Screen {
   /**
    * Option bits tested against the FLAG_ constants below; resetGame and resetCounters both set it
    * back to DEFAULT_FLAGS.
    */
   private int optionFlags;
   /**
    * Number of update calls counted in the last full 1000 ms window of elapsedTime, passed to
    * playfield.advance on every falling step.
    */
   private int framesPerSecond;
   /**
    * Game-clock milliseconds between spawns in updateSpawns. Mode 1 lowers it in enterLevel down
    * to a floor of 500, and it is saved and restored with the game.
    */
   private int spawnInterval;
   /**
    * Game-clock milliseconds since the last frame in which markGroups reported a match; the chain
    * bonus is awarded once it passes Tuning.chainSettleTime.
    */
   private int idleTime;
   /**
    * Number shown by the chain hint: chainBlocks in mode 2 and chainPoints otherwise. paintHud
    * zeroes it once hintTime has passed.
    */
   private int chainResult;
   private int hintDuration;
   private int score;
   /**
    * elapsedTime value at which the chain hint stops being shown; updateFalling sets it to
    * elapsedTime + hintDuration when a chain is awarded.
    */
   private long hintTime;
   /**
    * Play-only clock, equal to elapsedTime minus pausedTime, so it stands still outside states 0
    * and 4.
    */
   private long gameClock;
   private long lastSpawnTime;
   private long prevGameClock;
   private long fpsWindowStart;
   /**
    * Total elapsedTime spent outside the playing states; pauseStart holds the elapsedTime at which
    * the current pause began.
    */
   private long pausedTime;
   private long pauseStart;
   /**
    * Number of frames for which the clear sound is still to be kept playing; each clearing frame
    * adds one and each updateFalling call spends one.
    */
   private int clearSoundFrames;
   private int matchTicks;
   private int colourStep;
   private int level;
   private int bonusPoints;
   private int lastLevel;
   private long elapsedTime;
   /**
    * Milliseconds accumulated by updateState in state 0; paintDangerLine zeroes it whenever
    * inDanger is off.
    */
   private int dangerTime;
   private int fpsCounter;
   /**
    * Layout of the next piece as a result of nextRandom(Tuning.layoutCount); -1 means no preview
    * has been rolled since the last reset.
    */
   private int nextLayout;
   /**
    * Sum of the markGroups results over the current chain, reset to 0 when the chain is awarded or
    * the board is reset.
    */
   private int chainBlocks;
   /**
    * Count of pieces placed so far; spawnPiece passes it to placePiece and then increments it, and
    * the extras in updateSpawns use it as the spawn number.
    */
   private int pieceIndex;
   private int minGroupSize;
   /**
    * Per-frame movement set by readKeys in state 0 only, as plus or minus GameConfig.moveStep,
    * then applied through playfield.shift.
    */
   private int moveDx;
   private int moveDy;
   private int firePressed;
   private int rightHeld;
   private int leftHeld;
   /**
    * 1 while the star key bit is set, 2 while the pound key bit is set, otherwise 0; it acts only
    * when MainMenu.cheatEntered is set.
    */
   private int cheatKey;
   /**
    * Held-key bits, set by setKeyFlags and cleared by clearKeyFlags; readKeys also clears the fire
    * bit on every call.
    */
   private int keyFlags;
   /**
    * Set by readKeys when any key bit is set or any of the previous frame's held values was
    * nonzero, so it stays true for one frame after the last release.
    */
   private boolean keyActive;
   public boolean invertKeys;
   private static int FLAG_NO_SPAWN = 16;
   private static int FLAG_LEFT = 1024;
   private static int FLAG_RIGHT = 2048;
   private static int FLAG_CHAIN_HINT = 8192;
   private static int DEFAULT_FLAGS = FLAG_CHAIN_HINT | FLAG_RIGHT | FLAG_LEFT;
   /**
    * Four colour indexes for the next piece, filled by pickColours and handed to placePiece;
    * paintNextPieces uses three or four of them depending on nextLayout.
    */
   private int[] nextColours;
   private Playfield playfield;
   /**
    * Seed value that initPlayfield copies into lastSeed after comparing the two.
    */
   private int rngSeed;
   private int lastSeed;
   /**
    * Bomb count captured by enterLevel at the start of a level; this, not bombCount, is what
    * saveState stores.
    */
   private int levelStartBombs;
   /**
    * Mode-1 score gained by clears during the current chain, collected by addScore and shown as
    * chainResult.
    */
   private int chainPoints;
   private int tipIndex;
   private int bombStep;
   private int colourCount;
   /**
    * Frame ids passed to playfield.render alongside blockFrames, filled from 73 upward by
    * initTables.
    */
   private int[] markerFrames;
   /**
    * columns * visibleRows. Mode 1 ends when filledCells goes above it, and mode 2 moves to the
    * next level when filledCells reaches it.
    */
   private int boardCells;
   /**
    * rowsPending asks the next spawn to lay down garbageRows rows of cells along the bottom;
    * updateSpawns clears it after one spawn. dropExtras adds a few loose cells every
    * extrasPeriod-th spawn.
    */
   private boolean rowsPending;
   private int garbageRows;
   private boolean dropExtras;
   /**
    * Progress counter used by enterLevel: in mode 1 the target is Tuning.targetPerStep times it
    * until the caps are reached.
    */
   private int targetStep;
   private int extrasPeriod;
   private boolean boardSettled;
   private boolean gameOver;
   private boolean showBanner;
   private int bannerTimer;
   private boolean inDanger;
   private boolean bombFired;
   private boolean useTimer;
   /**
    * Remaining time in milliseconds; update counts it down in state 0, and chain bonuses and level
    * changes add to or reset it.
    */
   private int timeLeft;
   private String timeText;
   private String bannerText;
   /**
    * Frame id for each colour index, used by paintNextPieces to draw the preview blocks.
    */
   private int[] colourFrames;
   private int[] blockFrames;
   private int[] levelMessages;
   private int[] tipMessages;
   private int boardPixelWidth;
   private int boardPixelHeight;
   private int visibleRows;
   private int columns;
   private int cellSize;
   private int screenWidth;
   private int screenHeight;
   private int bestBonus;
   private int bestChain;
   private int filledCells;
   private int bombCount;
   private boolean bombReady;
   private boolean firstFrame;
   private boolean wasNotPlaying;
   private boolean levelStarted;
   private int offsetX;
   private int offsetY;
   private int boxHeight;
   private int boxWidth;
   private int infoY;
   private int sideMargin;
   private int centreWidth;
   private int bottomBarY;
   private int bottomBarHeight;
   /**
    * When set, the countdown and the timeout checks run even if useTimer is off; the constructor
    * sets it true.
    */
   private boolean alwaysTimed = false;
   private int timerX;
   private int timerY;
   private int timerBoxHeight;
   private int barBoxWidth;
   private int barBoxHeight;
   private int levelSpawns;
   /**
    * Blocks to clear for the level (mode 1) or the goal count counted against (mode 2). It is -1
    * until enterLevel first sets it, and the level checks test for that.
    */
   private int targetBlocks;
   private int clearedBlocks;
   /**
    * Values copied at each level start and at game over; saveState stores savedScore, and at game
    * over compares all four with the stored bests.
    */
   private int savedBestChain;
   private int savedBestBonus;
   private int savedLevel;
   private int savedScore;
   private boolean showProgressBar;
   /**
    * overlaySprite and overlayEndSprite play in sequence during states 5 and 6, and the state
    * machine moves on when the end sprite reaches frame id 56.
    */
   private Sprite overlaySprite;
   private Sprite overlayEndSprite;
   private int overlayX;
   private int overlayY;
   private int overlayEndX;
   private int overlayEndY;
   private WrappedText overlayText;
   /**
    * Count of clears of kind 6 made in mode 1, incremented in addScore.
    */
   private int specialClears;
   /**
    * Mode-1 total of cleared blocks across the game, saved and restored with gameData.totalBlocks.
    */
   private int totalBlocks;
   private int textLineHeight;
   private int bombIconHeight;
   private int largeLineHeight;

   /**
    * Sizes the frame and message tables from Tuning and GameConfig, copies the canvas size and the
    * timed setting from the owner, queues the images and fills the tables. The board itself is not
    * built here.
    */
   public GameScreen(MainMenu host, int mode) {
      super(host);
      this.alwaysTimed = true;
      this.colourFrames = new int[Tuning.maxColours];
      this.levelMessages = new int[Tuning.levelMessageCount];
      this.tipMessages = new int[Tuning.tipCount];
      this.blockFrames = new int[Tuning.maxColours * Tuning.framesPerColour];
      this.markerFrames = new int[GameConfig.markerFrameCount];
      this.gameMode = mode;
      this.screenWidth = super.canvasWidth;
      this.screenHeight = super.canvasHeight;
      this.overlaySprite = null;
      this.overlayEndSprite = null;
      this.useTimer = super.owner.timedGame;
      this.timeLeft = Tuning.levelTimeLimit;
      this.timeLeft = Tuning.startTimeLimit;
      super.loadingView = new OptionMenu();
      this.queueImages(true);
      this.initTables();
      // gameState 9 makes the first update call resetGame, which builds the board and layout from
      // the screen size stored above.
      super.gameState = 9;
   }

   /**
    * saveState writes nothing until enterLevel has set levelStarted, so saving before the first
    * level leaves gameData as it was.
    */
   public final void saveGame() {
      // The state is saved before the owner stores the save data.
      this.saveState();
      super.owner.saveGameData();
   }

   /**
    * Clearing keyFlags after unfreezing means no key reads as held until it is pressed again.
    */
   public final void unfreeze() {
      super.unfreeze();
      this.keyFlags = 0;
   }

   /**
    * The touch coordinates are not used.
    */
   public final void handleTouch(int x, int y) {
      // Any touch outside state 9 sets super.owner.screenState to 7.
      if (super.gameState != 9) {
         super.owner.screenState = 7;
      }

   }

   /**
    * Always returns false, in every state.
    */
   public final boolean onPress(int key) {
      // Outside state 9, codes 0, -21 and -22 set super.owner.screenState to 7. The key still
      // reaches setKeyFlags.
      if (super.gameState != 9) {
         if (key == 0 || key == -21 || key == -22) {
            super.owner.screenState = 7;
         }
      }

      this.setKeyFlags(key);
      return false;
   }

   public final boolean onRelease(int key) {
      this.clearKeyFlags(key);
      return false;
   }

   // Maps a pressed key code to its input flag.
   private void setKeyFlags(int key) {
      // Each direction accepts a positive code and a negative code: 50 or -1 up, 56 or -2 down, 52
      // or -3 left, 54 or -4 right, 53 or -5 fire. For example, 52 fails the first two tests and
      // passes the third, so leftKeyBit is set. Any other code besides 35 and 42 sets nothing.
      if (key != 50 && key != -1) {
         if (key != 56 && key != -2) {
            if (key != 52 && key != -3) {
               if (key != 54 && key != -4) {
                  if (key != 53 && key != -5) {
                     if (key == 35) {
                        this.keyFlags |= Tuning.poundKeyBit;
                        return;
                     }

                     if (key == 42) {
                        this.keyFlags |= Tuning.starKeyBit;
                     }

                     return;
                  }

                  this.keyFlags |= Tuning.fireKeyBit;
                  return;
               }

               this.keyFlags |= Tuning.rightKeyBit;
               return;
            }

            this.keyFlags |= Tuning.leftKeyBit;
            return;
         }

         this.keyFlags |= Tuning.downKeyBit;
         return;
      }

      this.keyFlags |= Tuning.upKeyBit;
   }

   // Clears the input flag of a released key code.
   private void clearKeyFlags(int key) {
      // The direction codes match setKeyFlags, so releasing either code of a pair clears the bit
      // set by either. The fire codes 53 and -5 are not handled here, since readKeys clears the
      // fire bit itself.
      if (key != 50 && key != -1) {
         if (key != 56 && key != -2) {
            if (key != 52 && key != -3) {
               if (key != 54 && key != -4) {
                  // Releasing 48 or 35 clears poundKeyBit, and releasing 49 or 42 clears
                  // starKeyBit. A press sets these bits only for 35 and 42.
                  if (key != 48 && key != 35) {
                     if (key != 49 && key != 42) {
                        return;
                     }

                     this.keyFlags &= ~Tuning.starKeyBit;
                     return;
                  }

                  this.keyFlags &= ~Tuning.poundKeyBit;
                  return;
               }

               this.keyFlags &= ~Tuning.rightKeyBit;
               return;
            }

            this.keyFlags &= ~Tuning.leftKeyBit;
            return;
         }

         this.keyFlags &= ~Tuning.downKeyBit;
         return;
      }

      this.keyFlags &= ~Tuning.upKeyBit;
   }

   /**
    * Builds a fresh game: resets every counter and flag, works out the board and HUD geometry from
    * frame sizes, builds the playfield and restores any save, and creates the overlay sprites. It
    * leaves gameState at 3, where the tip text waits for a fire press.
    */
   private void resetGame() {
      super.gameState = 3;
      this.lastLevel = -1;
      this.targetBlocks = -1;
      this.score = 0;
      this.savedScore = 0;
      this.savedBestChain = 0;
      this.savedBestBonus = 0;
      this.savedLevel = 0;
      this.clearedBlocks = 0;
      this.hintTime = 0L;
      this.elapsedTime = 0L;
      // The starting colourCount and targetBlocks are replaced by enterLevel or a restored save
      // before play begins.
      this.colourCount = 3;
      this.nextLayout = -1;
      this.chainBlocks = 0;
      // 50 stands in as the frame rate until the first full 1000 ms window of update calls has
      // been counted.
      this.framesPerSecond = 50;
      this.pieceIndex = 0;
      this.gameClock = 0L;
      this.minGroupSize = Tuning.minGroupSize;
      this.spawnInterval = GameConfig.startSpawnInterval;
      this.idleTime = 0;
      this.prevGameClock = 0L;
      this.chainResult = 0;
      this.chainPoints = 0;
      this.hintTime = 0L;
      this.hintDuration = Tuning.hintDuration;
      this.optionFlags = DEFAULT_FLAGS;
      this.lastSpawnTime = 0L;
      this.pausedTime = 0L;
      this.pauseStart = 0L;
      // initPlayfield compares rngSeed with lastSeed and then copies it across.
      this.rngSeed = 239809824;
      this.lastSeed = -1;
      this.fpsWindowStart = 0L;
      this.fpsCounter = 0;
      this.targetStep = 0;
      this.colourStep = 0;
      this.bonusPoints = 0;
      this.dangerTime = 0;
      this.levelSpawns = 0;
      this.bannerTimer = 0;
      this.extrasPeriod = Tuning.startExtrasPeriod;
      this.specialClears = 0;
      this.bestBonus = 0;
      this.bestChain = 0;
      this.totalBlocks = 0;
      this.filledCells = 0;
      this.bombCount = 0;
      this.levelStartBombs = 0;
      this.rowsPending = false;
      this.garbageRows = 0;
      this.dropExtras = false;
      this.firstFrame = true;
      this.wasNotPlaying = false;
      this.keyActive = false;
      this.invertKeys = false;
      this.showProgressBar = true;
      this.boardSettled = false;
      this.inDanger = false;
      this.gameOver = false;
      this.bombFired = false;
      this.showBanner = false;
      this.bombReady = false;
      this.levelStarted = false;
      this.bombStep = 1;
      this.largeLineHeight = SpriteCanvas.getFontHeight(4);
      this.textLineHeight = SpriteCanvas.getFontHeight(1);
      this.bombIconHeight = SpriteCanvas.getFrameHeight(79);
      // Each cell is two pixels shorter than the height of frame 88, the first block frame.
      this.cellSize = SpriteCanvas.getFrameHeight(88) - 2;
      // One row is kept back from the number that fits; for example, screenHeight 320 and cellSize
      // 20 give 320 / 20 - 1 = 15 rows.
      this.visibleRows = this.screenHeight / this.cellSize - 1;
      this.columns = Tuning.lastColumn + 1;
      this.boardPixelWidth = this.cellSize * this.columns;
      // Used as the clip height when the board is painted and as the height of the overlay and
      // transition text boxes.
      this.boardPixelHeight = this.screenHeight - 10;
      // This call must follow the columns, visibleRows and cellSize assignments, which
      // Playfield.init uses. It must also precede the transition text below, which reads the
      // tipIndex set there.
      this.initPlayfield();
      this.centreWidth = SpriteCanvas.getFrameWidth(36);
      // The bottom bar starts above the canvas bottom by the difference in height between frames
      // 38 and 36.
      this.bottomBarY = this.screenHeight - (SpriteCanvas.getFrameHeight(38) - SpriteCanvas.getFrameHeight(36));
      // Width of each side column beside the centre frame; for example, screenWidth 240 and
      // centreWidth 180 give 30.
      this.sideMargin = (this.screenWidth - this.centreWidth) / 2;
      this.boxHeight = SpriteCanvas.getFrameHeight(39);
      // Baseline of the info labels: one twentieth of the canvas height plus the height of box
      // frame 39 plus one pixel.
      this.infoY = super.canvasHeight / 20 + this.boxHeight + 1;
      this.boxWidth = SpriteCanvas.getFrameWidth(39);
      SpriteCanvas.getFrameWidth(41);
      this.timerBoxHeight = SpriteCanvas.getFrameHeight(41);
      this.barBoxWidth = SpriteCanvas.getFrameWidth(40);
      this.barBoxHeight = SpriteCanvas.getFrameHeight(40);
      // The middle of the right side column; with centreWidth 180 and sideMargin 30 this is 180 +
      // 30 + 15 = 225.
      this.timerX = this.centreWidth + this.sideMargin + this.sideMargin / 2;
      // The timer box and progress bar sit together above the bottom of the screen, with
      // BaseConfig.timerBoxMargin below them.
      this.timerY = this.screenHeight - (this.barBoxHeight + this.timerBoxHeight) - BaseConfig.timerBoxMargin;
      this.boardCells = this.columns * this.visibleRows;
      // overlayText is the text shown during states 5 and 6 until overlayEndSprite reaches frame
      // id 56.
      this.overlayText = new WrappedText(StringTable.getString(1), true, 1);
      this.overlayText.setSize(this.boardPixelWidth, this.boardPixelHeight);
      this.overlayText.setPosition(this.screenWidth / 2, this.boardPixelHeight / 2);
      this.overlayText.anchor = 3;
      this.overlayText.relayout();
      // These five strings fill the placeholders of the chosen tip message.
      String[] messageArgs = new String[]{StringTable.getString(7), StringTable.getString(8), StringTable.getString(9), StringTable.getString(10), StringTable.getString(11)};
      super.transition = new WrappedText(StringTable.formatMessage(this.tipMessages[this.tipIndex], messageArgs), true, 1);
      super.transition.setSize(this.boardPixelWidth, this.boardPixelHeight);
      super.transition.anchor = 3;
      super.transition.setPosition(this.screenWidth / 2, this.boardPixelHeight / 2);
      super.transition.relayout();
      this.overlayX = this.screenWidth / 2 - this.centreWidth / 2;
      this.overlayY = this.screenHeight - this.bottomBarHeight - 5;
      // The constructor sets overlaySprite to null, so the first reset builds the sprite and a
      // later reset keeps the existing one.
      if (this.overlaySprite == null) {
         this.overlaySprite = new Sprite();
         this.overlaySprite.setMode(Sprite.MODE_STATIC);
         // The frame sequence alternates two frame ids, steps through further ids and ends on
         // frame id 51, which paintOverlay tests to start overlayEndSprite.
         this.overlaySprite.addFrame(0, 43, 1000);
         this.overlaySprite.addFrame(1, 44, 100);
         this.overlaySprite.addFrame(2, 43, 100);
         this.overlaySprite.addFrame(3, 44, 100);
         this.overlaySprite.addFrame(4, 43, 100);
         this.overlaySprite.addFrame(5, 44, 100);
         this.overlaySprite.addFrame(6, 43, 100);
         this.overlaySprite.addFrame(7, 44, 100);
         this.overlaySprite.addFrame(8, 43, 100);
         this.overlaySprite.addFrame(9, 44, 100);
         this.overlaySprite.addFrame(10, 45, 100);
         this.overlaySprite.addFrame(11, 46, 100);
         this.overlaySprite.addFrame(12, 47, 100);
         this.overlaySprite.addFrame(13, 48, 100);
         this.overlaySprite.addFrame(14, 49, 100);
         this.overlaySprite.addFrame(15, 48, 100);
         this.overlaySprite.addFrame(16, 49, 100);
         this.overlaySprite.addFrame(17, 48, 100);
         this.overlaySprite.addFrame(18, 49, 100);
         this.overlaySprite.addFrame(19, 48, 100);
         this.overlaySprite.addFrame(20, 49, 100);
         this.overlaySprite.addFrame(21, 50, 100);
         this.overlaySprite.addFrame(22, 51, 300);
         this.overlaySprite.setPosition(this.overlayX, this.overlayY);
         this.overlaySprite.anchor = 36;
      }

      // This reads overlaySprite's position, so overlaySprite must be created and placed first.
      this.overlayEndX = this.overlaySprite.getX() + SpriteCanvas.getFrameWidth(42) / 22;
      this.overlayEndY = this.overlayY - SpriteCanvas.getFrameHeight(42) - Tuning.indicatorGap;
      // As with overlaySprite, the end sprite is built once and its position set only then.
      if (this.overlayEndSprite == null) {
         this.overlayEndSprite = new Sprite();
         this.overlayEndSprite.setMode(Sprite.MODE_STATIC);
         this.overlayEndSprite.addFrame(0, 53, 700);
         this.overlayEndSprite.addFrame(1, 54, 40);
         this.overlayEndSprite.addFrame(2, 55, 20);
         this.overlayEndSprite.addFrame(3, 56, 1000);
         this.overlayEndSprite.setPosition(this.overlayEndX, this.overlayEndY);
      }

   }

   /**
    * Builds the playfield for the current geometry, picks a tip, then resets the counters and
    * restores a saved game if one exists.
    */
   private void initPlayfield() {
      this.playfield = new Playfield();
      this.playfield.init(this.columns, this.visibleRows, this.cellSize);
      // tipIndex indexes tipMessages, whose length is also Tuning.tipCount.
      this.tipIndex = this.playfield.nextRandom(Tuning.tipCount);
      this.nextColours = new int[4];
      // resetCounters sets the playfield seed back to playfield.initialSeed, so random draws after
      // this start from the same point whatever the tip roll consumed.
      this.resetCounters();
      this.loadSavedState();
      // The second reset clears any values left in the counters when no game is saved.
      if (!super.owner.gameData.gameSaved && this.lastSeed != this.rngSeed) {
         this.resetCounters();
      }

      this.lastSeed = this.rngSeed;
   }

   /**
    * With no playfield yet, only the whole canvas is filled with colour 0. Otherwise the bottom
    * bar area is redrawn every frame, while the full background and side frames only when
    * backgroundDrawn is false.
    */
   public final void render(SpriteCanvas canvas) {
      if (this.playfield == null) {
         canvas.drawFlags = 1;
         canvas.fillColor = 0;
         canvas.drawRect(0, 0, super.canvasWidth, super.canvasHeight);
      } else {
         int left = super.canvasWidth / 2 - this.centreWidth / 2;
         // backgroundDrawn false forces a full background repaint. It is set true after drawing, so
         // other code clears it to request a repaint.
         if (!super.backgroundDrawn) {
            canvas.drawRect(0, 0, super.canvasWidth, super.canvasHeight);
            canvas.drawFrame(37, left, super.canvasHeight, 40);
            canvas.drawFrame(38, super.canvasWidth / 2 + this.centreWidth / 2, super.canvasHeight, 36);
         }

         canvas.drawFlags = 1;
         canvas.fillColor = 27598;
         // This repeats the sideMargin calculation, so the filled bar spans the centre frame
         // width.
         int margin = (this.screenWidth - this.centreWidth) / 2;
         int innerWidth = this.screenWidth - margin * 2;
         canvas.drawRect(margin, this.bottomBarY, innerWidth, super.canvasHeight - (this.bottomBarHeight + this.bottomBarY));
         canvas.drawFrame(36, super.canvasWidth / 2, this.bottomBarY, 33);
         // paintState draws after the bar so the field and HUD appear on top of it.
         this.paintState(canvas);
         super.backgroundDrawn = true;
      }
   }

   /**
    * Chooses what to draw from gameState. States 0, 2 and 4 draw the field, HUD, preview and any
    * banner; 3 draws only the transition text; 5 and 6 draw the overlay; 7 draws the field and HUD
    * without the preview. Other states draw only the danger line.
    */
   private void paintState(SpriteCanvas canvas) {
      // paintDangerLine runs in every state and increments super.stateTicks on each paint outside
      // state 7, so in state 6 the timeout counter grows by one per paint besides the dt added by
      // updateState.
      this.paintDangerLine(canvas);
      switch (super.gameState) {
         case 0:
         case 2:
         case 4:
            this.paintField(canvas);
            this.paintHud(canvas);
            this.paintNextPieces(canvas, this.nextLayout);
            if (this.showBanner) {
               canvas.setFont(1);
               canvas.drawText(this.bannerText, MainMenu.screenWidth / 2, 20, 17);
               return;
            }
            break;
         case 3:
            super.transition.render(canvas);
            break;
         case 5:
         case 6:
            this.paintOverlay(canvas);
            return;
         case 7:
            this.paintField(canvas);
            this.paintHud(canvas);
            return;
         default:
            break;
      }

   }

   private void paintOverlay(SpriteCanvas canvas) {
      this.overlaySprite.paint(canvas);
      // 51 is the second argument of overlaySprite's last addFrame call. overlayText shows until
      // that sequence ends. Then overlayEndSprite is started once, and the transition text replaces
      // overlayText when overlayEndSprite reaches 56.
      if (this.overlaySprite.getFrame() == 51) {
         if (this.overlayEndSprite.getFrame() == 53) {
            this.overlayEndSprite.play(1, true);
         }

         this.overlayEndSprite.paint(canvas);
         if (this.overlayEndSprite.getFrame() == 56) {
            super.transition.render(canvas);
         } else {
            this.overlayText.render(canvas);
         }
      } else {
         this.overlayText.render(canvas);
      }

   }

   /**
    * Draws the board, then rolls the next piece preview if a reset left nextLayout at -1, so the
    * preview exists before paintNextPieces reads it.
    */
   private void paintField(SpriteCanvas canvas) {
      this.paintBoard(canvas);
      // A nextLayout of -1 marks a reset, so a new preview is rolled on the first paint.
      if (this.nextLayout == -1) {
         this.nextLayout = this.playfield.nextRandom(Tuning.layoutCount);
         this.pickColours(this.colourCount, this.nextColours);
      }

   }

   /**
    * The clip covers the board plus GameConfig.borderWidth on each side, and is reset to the whole
    * screen afterwards so the HUD drawn next is not cut off.
    */
   private void paintBoard(SpriteCanvas canvas) {
      int left = (this.screenWidth - this.boardPixelWidth) / 2;
      // The board origin is set on every paint, one cellSize below the top.
      this.playfield.setOrigin(left, this.cellSize);
      canvas.setClip(left - GameConfig.borderWidth, 0, this.boardPixelWidth + GameConfig.borderWidth * 2, this.boardPixelHeight);
      this.playfield.render(canvas, this.blockFrames, this.markerFrames);
      canvas.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   // Dashed line above the field; red while inDanger is set, blinking every tenth stateTicks tick.
   private void paintDangerLine(SpriteCanvas canvas) {
      // layer counts painted frames. When it reaches 10 the line is skipped for one frame and the
      // count restarts at 1, so in inDanger the line is hidden one frame in ten. State 7 keeps
      // drawing and freezes the count.
      boolean blink = super.stateTicks == 10;
      // Dashes are 8 pixels long at a pitch of 12. For example, boardPixelWidth 160 gives span 152
      // and 12 segments, so 13 dashes are drawn counting the first.
      int x = (this.screenWidth - this.boardPixelWidth) / 2 + 2;
      // y is the top edge of the visible rows measured up from the bottom bar.
      int y = this.screenHeight - this.cellSize * this.visibleRows - this.bottomBarHeight;
      int span = this.boardPixelWidth - 8;
      int segments = span / 12;
      if (this.inDanger) {
         canvas.fillColor = 16711680;
      } else {
         canvas.fillColor = 5664414;
         // Keeps the idle game-over in updateState from firing unless inDanger is set.
         this.dangerTime = 0;
         blink = false;
      }

      if (!blink || super.gameState == 7) {
         canvas.drawLine(x, y, x + 8, y);

         for (int i = 0; i < segments; ++i) {
            x += 12;
            canvas.drawLine(x, y, x + 8, y);
         }

         if (super.gameState != 7) {
            ++super.stateTicks;
         }
      } else {
         super.stateTicks = 1;
      }
   }

   /**
    * Draws the chain hint in state 0, the level, score, timer, progress bar and bomb icons in
    * states 0, 2 and 4, and the level intro text in state 2.
    */
   private void paintHud(SpriteCanvas canvas) {
      int remaining = this.targetBlocks - this.clearedBlocks;
      if (remaining < 0) {
         remaining = 0;
      }

      canvas.setFont(1);
      // The hint only shows in state 0 with FLAG_CHAIN_HINT set; once chainResult is 0 or hintTime
      // has passed, the else branch clears both hint values.
      if (super.gameState == 0 && (this.optionFlags & FLAG_CHAIN_HINT) != 0) {
         if (this.chainResult != 0 && this.hintTime > this.elapsedTime) {
            String countText = String.valueOf(this.chainResult);
            // rise shrinks as the hint runs out, so the number moves up toward textY - 12. For
            // example, hintDuration 2000 with 1000 ms left gives 1000 * 25 / 1000 = 25 pixels; at
            // the start it is 50. hintDuration must be at least 2 or the divisor is 0.
            int rise = (int)((this.hintTime - this.elapsedTime) * 25L / (this.hintDuration / 2));
            int textX = this.playfield.clearX;
            int textY = this.playfield.clearY - this.textLineHeight;
            // The hint x is kept inside the board, leaving three line heights on the right for the
            // text.
            if (textX < this.screenWidth / 2 - this.boardPixelWidth / 2) {
               textX = this.screenWidth / 2 - this.boardPixelWidth / 2 + 2;
            }

            if (textX > this.screenWidth / 2 + this.boardPixelWidth / 2 - this.textLineHeight * 3) {
               textX = this.screenWidth / 2 + this.boardPixelWidth / 2 - 2 - this.textLineHeight * 3;
            }

            int textTop = textY + rise - 12;
            // The hint is kept at least two line heights above the bottom of the screen before the
            // final 10-pixel lift.
            if (textTop >= this.screenHeight - this.textLineHeight * 2) {
               textTop = this.screenHeight - this.textLineHeight * 2;
            }

            textTop -= 10;
            switch (super.gameMode) {
               case 1:
                  canvas.drawText(countText, textX, textTop, 0);
                  canvas.setFont(4);
                  // Mode 1 picks one of strings 12 to 15 by which half-open range between the
                  // Tuning bounds chainResult falls in, and shows the bonus when one was awarded.
                  if (this.chainResult >= Tuning.maxScroll && this.chainResult < Tuning.pageCount) {
                     canvas.drawText(StringTable.getString(12), this.screenWidth / 2, this.screenHeight / 2, 3);
                  }

                  if (this.chainResult >= Tuning.pageCount && this.chainResult < Tuning.stepCount) {
                     canvas.drawText(StringTable.getString(13), this.screenWidth / 2, this.screenHeight / 2, 3);
                  }

                  if (this.chainResult >= Tuning.stepCount && this.chainResult < Tuning.rangeLimit) {
                     canvas.drawText(StringTable.getString(14), this.screenWidth / 2, this.screenHeight / 2, 3);
                  }

                  if (this.chainResult >= Tuning.rangeLimit) {
                     canvas.drawText(StringTable.getString(15), this.screenWidth / 2, this.screenHeight / 2, 3);
                  }

                  if (this.bonusPoints != 0) {
                     canvas.setFont(1);
                     canvas.drawText(StringTable.getString(16), this.screenWidth / 2, this.screenHeight / 2 - this.textLineHeight * 5, 3);
                     canvas.drawText(String.valueOf(this.bonusPoints), this.screenWidth / 2, this.screenHeight / 2 - this.textLineHeight * 4, 3);
                  }
                  break;
               case 2:
                  canvas.setFont(4);
                  // Mode 2 picks one of strings 17 to 21 as the remaining count falls through the
                  // Tuning bounds, closest to the goal last.
                  if (remaining <= Tuning.cellSize && remaining > Tuning.goalNearBlocks) {
                     canvas.drawText(StringTable.getString(17), this.screenWidth / 2, this.screenHeight / 2, 3);
                  }

                  if (remaining <= Tuning.goalNearBlocks && remaining > Tuning.goalCloseBlocks) {
                     canvas.drawText(StringTable.getString(18), this.screenWidth / 2, this.screenHeight / 2, 3);
                  }

                  if (remaining <= Tuning.goalCloseBlocks && remaining > Tuning.goalLastBlocks) {
                     canvas.drawText(StringTable.getString(19), this.screenWidth / 2, this.screenHeight / 2 - this.largeLineHeight, 3);
                     canvas.drawText(StringTable.getString(20), this.screenWidth / 2, this.screenHeight / 2, 3);
                  }

                  if (remaining <= Tuning.goalLastBlocks) {
                     canvas.drawText(StringTable.getString(21), this.screenWidth / 2, this.screenHeight / 2, 3);
                  }
                  break;
               default:
                  break;
            }
         } else {
            this.chainResult = 0;
            this.bonusPoints = 0;
         }
      }

      if (super.gameState == 0 || super.gameState == 2 || super.gameState == 4) {
         int shownLevel = this.level;
         // In state 4 level has already been raised for the next level, so the previous number is
         // shown until the level change completes.
         if (super.gameState == 4) {
            --shownLevel;
         }

         if (this.nextLayout == -1) {
            this.nextLayout = this.playfield.nextRandom(Tuning.layoutCount);
            this.pickColours(this.colourCount, this.nextColours);
         }

         int progress;
         // In mode 2 progress counts down the blocks still to clear; otherwise it counts cleared
         // blocks, capped at the target.
         if (super.gameMode == 2) {
            progress = this.targetBlocks - this.clearedBlocks;
            if (progress < 0) {
               progress = 0;
            }
         } else {
            progress = this.clearedBlocks;
            if (progress > this.targetBlocks) {
               progress = this.targetBlocks;
            }
         }

         canvas.setFont(2);
         canvas.drawFrame(39, this.sideMargin / 2 - this.boxWidth / 2, this.infoY - 1 - this.boxHeight, 20);
         canvas.drawText(StringTable.getString(4), this.sideMargin / 2, this.infoY, 17);
         canvas.drawText(String.valueOf(shownLevel), this.sideMargin / 2, this.infoY - 1 - this.boxHeight / 2, 3);
         StringBuffer scoreLine = new StringBuffer(StringTable.getString(22));
         scoreLine.append(" : ");
         scoreLine.append(this.score);
         canvas.drawText(scoreLine.toString(), super.canvasWidth / 2, 4, 17);
         canvas.color = 2;
         if (progress <= 10 && super.gameState == 0 && super.gameMode == 2) {
            canvas.setFont(3);
         } else {
            canvas.setFont(2);
         }

         // timeLeft is in milliseconds, so this switches font from 10999 ms down; for example,
         // 10999 / 1000 is 10.
         if (this.timeLeft / 1000 <= 10) {
            canvas.setFont(3);
         }

         canvas.drawFrame(41, this.timerX, this.timerY, 17);
         canvas.drawFrame(40, this.timerX, this.timerY + this.timerBoxHeight, 17);
         if (this.useTimer) {
            canvas.drawText(this.timeText, this.timerX, this.timerY + this.timerBoxHeight / 2 + 2, 3);
         } else {
            canvas.drawText(String.valueOf(this.timeText), this.timerX, this.timerY + this.timerBoxHeight / 2 + 2, 3);
         }

         canvas.setFont(2);
         int total;
         // The bar's fraction is filled cells of boardCells in mode 2 and cleared blocks of
         // targetBlocks otherwise.
         if (super.gameMode == 2) {
            progress = this.filledCells;
            if (progress > this.boardCells) {
               progress = this.boardCells;
            }

            total = this.boardCells;
         } else {
            total = this.targetBlocks;
         }

         if (this.showProgressBar) {
            int barWidth = this.barBoxWidth - 2;
            int barHeight = this.barBoxHeight - 1;
            int barX = this.timerX - barWidth / 2;
            int barY = this.timerY + this.timerBoxHeight;
            canvas.drawFlags = 1;
            canvas.fillColor = Tuning.progressBarColour;
            // The bar fills up from the bottom. For example, barHeight 60, progress 15 and total
            // 30 give 30 pixels. total must not be 0 here.
            int filled = barHeight * progress / total;
            canvas.drawRect(barX, barY + (barHeight - filled), barWidth, filled);
         }

         if (super.gameMode == 1 && this.bombCount != 0) {
            int bombX = this.sideMargin / 2;

            for (int i = 0; i < this.bombCount; ++i) {
               // Bomb icons are stacked from timerY at a pitch of bombIconHeight - 6.
               canvas.drawFrame(79, bombX, (this.bombIconHeight - 6) * i + this.timerY, 17);
            }

            // Frame 80 is drawn over the top icon only while a bomb can be used; otherwise a full
            // repaint is requested for the next frame.
            if (this.bombReady) {
               canvas.drawFrame(80, bombX, this.timerY, 17);
            } else {
               super.backgroundDrawn = false;
            }
         }
      }

      // State 2 shows the level goal, colour count, garbage rows when no cells are filled yet, and
      // then the prompt string 7.
      if (super.gameState == 2) {
         canvas.setFont(1);
         int goalText;
         // String 2 labels the goal in mode 1 and string 3 in any other mode.
         if (super.gameMode == 1) {
            goalText = 2;
         } else {
            goalText = 3;
         }

         canvas.drawText(StringTable.getString(52), this.screenWidth / 2, this.boardPixelHeight / 2 - 2 * this.textLineHeight, 1);
         StringBuffer goalLine = new StringBuffer(StringTable.getString(goalText));
         goalLine.append(": ").append(this.targetBlocks - this.clearedBlocks);
         canvas.drawText(goalLine.toString(), this.screenWidth / 2, this.boardPixelHeight / 2 - this.textLineHeight, 1);
         StringBuffer speedLine = new StringBuffer(StringTable.getString(5));
         speedLine.append(": ").append(this.colourCount);
         canvas.drawText(speedLine.toString(), this.screenWidth / 2, this.boardPixelHeight / 2, 1);
         // When the garbage line is shown, the prompt moves down by one more textLineHeight.
         int promptLine = 2;
         if (this.garbageRows != 0 && this.filledCells == 0) {
            promptLine = 3;
            StringBuffer garbageLine = new StringBuffer(StringTable.getString(6));
            garbageLine.append(": ").append(this.garbageRows);
            canvas.drawText(garbageLine.toString(), this.screenWidth / 2, this.boardPixelHeight / 2 + this.textLineHeight, 1);
         }

         canvas.drawText(StringTable.getString(7), this.screenWidth / 2, this.boardPixelHeight / 2 + this.textLineHeight * promptLine, 1);
      }

   }

   private void paintNextPieces(SpriteCanvas canvas, int layout) {
      // layout is nextLayout. 0 draws three pieces in an L, 1 a column of three, and 2 a 2x2 square
      // of four. Other values draw nothing.
      int step = (this.boxHeight - 4) / 3;
      int boxX = this.centreWidth + this.sideMargin * 3 / 2 - this.boxWidth / 2;
      int boxY = this.infoY - 1 - this.boxHeight;
      int centerY = boxY + this.boxHeight / 2;
      int centerX = boxX + this.boxWidth / 2;
      int topY = centerY - step;
      int bottomY = centerY + step;
      int leftX = centerX - step / 2;
      int rightX = centerX + step / 2;
      int upperY = centerY - step / 2;
      int lowerY = centerY + step / 2;
      canvas.setFont(2);
      canvas.drawFrame(39, boxX, boxY, 20);
      canvas.drawText(StringTable.getString(23), this.centreWidth + this.sideMargin * 3 / 2, this.infoY, 17);
      // nextColours is null until initPlayfield has run, and nothing is then drawn inside the box.
      if (this.nextColours != null) {
         int first = this.nextColours[0];
         int second = this.nextColours[1];
         int third = this.nextColours[2];
         int fourth = this.nextColours[3];
         switch (layout) {
            case 0:
               canvas.drawFrame(this.colourFrames[first], leftX, upperY, 3);
               canvas.drawFrame(this.colourFrames[second], leftX, lowerY, 3);
               canvas.drawFrame(this.colourFrames[third], rightX, lowerY, 3);
               return;
            case 1:
               canvas.drawFrame(this.colourFrames[first], centerX, topY, 3);
               canvas.drawFrame(this.colourFrames[second], centerX, centerY, 3);
               canvas.drawFrame(this.colourFrames[third], centerX, bottomY, 3);
               return;
            case 2:
               canvas.drawFrame(this.colourFrames[first], leftX, upperY, 3);
               canvas.drawFrame(this.colourFrames[second], rightX, upperY, 3);
               canvas.drawFrame(this.colourFrames[third], leftX, lowerY, 3);
               canvas.drawFrame(this.colourFrames[fourth], rightX, lowerY, 3);
               break;
            default:
               break;
         }
      }

   }

   public final void update(int dt) {
      // resetGame runs once and sets gameState to 3, so later calls take the other branch.
      if (super.gameState == 9) {
         this.resetGame();
      } else {
         this.readKeys();
         this.updateState(dt);
         // The time text is refreshed in states 0 and 2, but time only runs down in state 0.
         if ((super.gameState == 0 || super.gameState == 2) && (this.useTimer || this.alwaysTimed)) {
            if (super.gameState == 0) {
               // The countdown pauses while a chain is still being counted, unless alwaysTimed is
               // set.
               if (this.chainBlocks == 0 || this.alwaysTimed) {
                  this.timeLeft -= dt;
               }

               if (this.timeLeft < 0) {
                  this.timeLeft = 0;
               }
            }

            this.timeText = this.formatTime(this.timeLeft);
         }

         this.elapsedTime += dt;
         // Every 1000 ms of elapsedTime, framesPerSecond takes the number of update calls in the
         // window just ended; for example, 30 calls give 30. The first window is skipped, so
         // framesPerSecond keeps its reset value of 50 until then.
         if (this.elapsedTime - this.fpsWindowStart >= 1000L) {
            if (this.fpsWindowStart != 0L) {
               this.framesPerSecond = this.fpsCounter;
            }

            this.fpsCounter = 0;
            this.fpsWindowStart = this.elapsedTime;
         }

         ++this.fpsCounter;
         // The overlay sprites only animate outside the playing states, where they are shown.
         if (super.gameState != 0 && super.gameState != 4) {
            if (this.overlaySprite != null) {
               this.overlaySprite.update(dt);
            }

            if (this.overlayEndSprite != null) {
               this.overlayEndSprite.update(dt);
            }
         }

      }
   }

   /**
    * Turns the held bits in keyFlags into this frame's fire, cheat, held and move values. All of
    * them are zeroed first, so a value is nonzero only while its bit is set.
    */
   private void readKeys() {
      int flags = this.keyFlags;
      this.keyActive = false;
      if (flags != 0 || this.firePressed != 0 || this.rightHeld != 0 || this.leftHeld != 0) {
         this.keyActive = true;
      }

      this.cheatKey = 0;
      this.leftHeld = 0;
      this.rightHeld = 0;
      this.firePressed = 0;
      this.moveDy = 0;
      this.moveDx = 0;
      // firePressed is edge-triggered. Its bit is cleared at the end of this method, so holding the
      // key acts once per press.
      if ((flags & Tuning.fireKeyBit) != 0) {
         this.firePressed = 1;
      }

      if ((flags & Tuning.poundKeyBit) != 0) {
         this.cheatKey = 2;
      }

      // When both cheat keys are held, starKeyBit wins because it is assigned second.
      if ((flags & Tuning.starKeyBit) != 0) {
         this.cheatKey = 1;
      }

      // invertKeys swaps which held value Tuning.leftKeyBit and Tuning.rightKeyBit each set.
      if (!this.invertKeys) {
         if ((flags & Tuning.rightKeyBit) != 0) {
            this.rightHeld = 1;
         }

         if ((flags & Tuning.leftKeyBit) != 0) {
            this.leftHeld = 1;
         }
      } else {
         // With invertKeys, the left key also cancels a fire press made in the same frame.
         if ((flags & Tuning.leftKeyBit) != 0) {
            this.rightHeld = 1;
            this.firePressed = 0;
         }

         if ((flags & Tuning.rightKeyBit) != 0) {
            this.leftHeld = 1;
         }
      }

      // Movement reads the unswapped bits and only in state 0. When opposite keys are both held,
      // right and down win because they are tested last.
      if (super.gameState == 0) {
         if ((flags & Tuning.leftKeyBit) != 0) {
            this.moveDx = -GameConfig.moveStep;
         }

         if ((flags & Tuning.rightKeyBit) != 0) {
            this.moveDx = GameConfig.moveStep;
         }

         if ((flags & Tuning.upKeyBit) != 0) {
            this.moveDy = -GameConfig.moveStep;
         }

         if ((flags & Tuning.downKeyBit) != 0) {
            this.moveDy = GameConfig.moveStep;
         }
      }

      this.keyFlags &= ~Tuning.fireKeyBit;
   }

   /**
    * Advances one frame of the state machine: 0 plays, 2 is the level intro, 3 the start screen, 4
    * the level change, 5 and 6 the overlay, 7 game over and 8 the end, all waiting on fire,
    * dialogs or timers. Afterwards it keeps gameClock paused outside states 0 and 4.
    */
   private void updateState(int dt) {
      switch (super.gameState) {
         case 0: {
            // A local copy, so the cheat keys can treat the board as full without touching
            // playfield.filledCells.
            int filled = this.playfield.filledCells;
            switch (super.gameMode) {
               case 1:
                  // Bombs can be used only while playfield.filledCells exceeds twice the column
                  // count.
                  if (filled > this.columns * 2) {
                     this.bombReady = true;
                  } else {
                     this.bombReady = false;
                  }

                  if (this.score != 0) {
                     // One bomb is awarded per threshold, and bombStep moves the threshold up
                     // one step each time. With bombScoreStep 1000, bombs come at 1000, 2000 and
                     // 3000. At most one is awarded per frame.
                     if (this.score >= Tuning.bombScoreStep * this.bombStep) {
                        ++this.bombCount;
                        ++this.bombStep;
                     }

                     if (this.bombCount > Tuning.maxBombs) {
                        this.bombCount = Tuning.maxBombs;
                     }
                  }

                  // Using a bomb needs the edge-triggered firePressed, so one press spends one
                  // bomb. The board change is applied in updateSpawns through bombFired.
                  if (this.bombCount != 0 && this.keyActive && this.firePressed != 0 && this.bombReady) {
                     --this.bombCount;
                     if (this.bombCount <= 0) {
                        this.bombCount = 0;
                     }

                     this.bombFired = true;
                  }

                  // Each cheat needs keyActive, its cheat key and MainMenu.cheatEntered; here star
                  // completes the level target and pound fills the board, and mode 2 swaps the
                  // two.
                  if (this.keyActive && this.cheatKey == 1 && MainMenu.cheatEntered) {
                     this.clearedBlocks = this.targetBlocks;
                  }

                  if (this.keyActive && this.cheatKey == 2 && MainMenu.cheatEntered) {
                     filled = this.boardCells;
                  }

                  // Waiting for hintTime lets the chain display finish before the level advances.
                  // level stops rising at Tuning.maxLevel.
                  if (this.targetBlocks != -1 && this.clearedBlocks >= this.targetBlocks && this.hintTime <= this.elapsedTime && this.level < Tuning.maxLevel) {
                     // Raising level is enough to start the level change: the lastLevel test
                     // further down then moves to state 4.
                     ++this.level;
                     super.owner.showMessage(StringTable.getString(24));
                     super.owner.silenceSound();
                     super.owner.playSound(3);
                  }

                  // There is no game over while a chain is still being counted, that is while
                  // chainBlocks is above 0.
                  if (filled >= this.boardCells && this.chainBlocks <= 0) {
                     super.gameState = 7;
                     super.stateTicks = 0;
                     super.owner.silenceSound();
                     super.owner.playSound(4);
                     super.owner.showMessage(StringTable.getString(26));
                  }

                  // The timer checks below apply only in timed play or when alwaysTimed is set.
                  if (!this.useTimer && !this.alwaysTimed) {
                     break;
                  }

                  if (this.timeLeft <= 0 && this.chainBlocks <= 0) {
                     super.gameState = 7;
                     super.stateTicks = 0;
                     super.owner.silenceSound();
                     if (!this.alwaysTimed) {
                        super.owner.playSound(4);
                     }

                     super.owner.showMessage(StringTable.getString(28));
                  }

                  break;
               case 2:
                  if (this.keyActive && this.cheatKey == 1 && MainMenu.cheatEntered) {
                     filled = this.boardCells;
                  }

                  if (this.keyActive && this.cheatKey == 2 && MainMenu.cheatEntered) {
                     this.clearedBlocks = this.targetBlocks;
                  }

                  // In mode 2, reaching the target ends the game with string 27, after the chain
                  // hint has finished.
                  if (this.targetBlocks != -1 && this.clearedBlocks >= this.targetBlocks && this.hintTime <= this.elapsedTime) {
                     super.gameState = 7;
                     super.stateTicks = 0;
                     super.owner.playSound(4);
                     super.owner.showMessage(StringTable.getString(27));
                  }

                  // A full board in mode 2 scores the remaining target at level *
                  // Tuning.levelBonusFactor per block and raises the level. For example, 10
                  // remaining at level 3 with a factor of 5 adds 150.
                  if (filled >= this.boardCells) {
                     int remaining = this.targetBlocks - this.clearedBlocks;
                     this.score += remaining * (this.level * Tuning.levelBonusFactor);
                     if (this.level < Tuning.maxLevel) {
                        ++this.level;
                        super.owner.showMessage(StringTable.getString(24));
                        super.owner.silenceSound();
                        super.owner.playSound(3);
                     }
                  }
                  break;
               default:
                  break;
            }

            if (this.showBanner) {
               // The banner stays up until bannerTimer has gathered Tuning.bannerTime of dt.
               if (this.bannerTimer >= Tuning.bannerTime) {
                  this.showBanner = false;
                  this.bannerTimer = 0;
               } else {
                  this.bannerTimer += dt;
               }
            }

            // paintDangerLine zeroes dangerTime on every paint while inDanger is off. So this idle
            // game-over can only fire after BaseConfig.dangerTimeLimit has passed with inDanger
            // set, which means with playfield.dangerLevel above 2.
            if (this.dangerTime >= BaseConfig.dangerTimeLimit) {
               super.gameState = 7;
               super.stateTicks = 0;
               super.owner.silenceSound();
               super.owner.playSound(4);
               super.owner.showMessage(StringTable.getString(25));
            } else {
               this.dangerTime += dt;
            }

            // lastLevel trails level, so a level raised anywhere above is picked up here; the
            // break skips updateFalling for this frame.
            if (this.lastLevel != this.level) {
               super.gameState = 4;
               this.inDanger = false;
               super.stateTicks = 0;
               this.clearedBlocks = 0;
               this.filledCells = 0;
               this.matchTicks = 0;
               this.enterLevel(this.level);
               break;
            }

            this.updateFalling();
            break;
         }
         case 2:
            super.backgroundDrawn = false;
            // State 2 waits for a fire press before play begins.
            if (this.keyActive && this.firePressed != 0) {
               super.gameState = 0;
            }
            break;
         case 3:
            // The first fire press on the start screen sets up the current level and goes to the
            // level intro in state 2.
            if (this.keyActive && this.firePressed != 0) {
               this.gameOver = false;
               super.gameState = 2;
               this.enterLevel(this.level);
               super.backgroundDrawn = false;
               this.firstFrame = true;
               this.playfield.reset();
               this.nextLayout = -1;
               this.lastLevel = this.level;
               this.chainBlocks = 0;
               this.matchTicks = 0;
               // Recomputes the bomb threshold from the current score so thresholds already passed
               // are not awarded again. For example, score 2500 with step 1000 gives bombStep 3,
               // so the next bomb comes at 3000.
               this.bombStep = this.score / Tuning.bombScoreStep + 1;
               this.keyFlags = 0;
            }
            break;
         case 4:
            super.backgroundDrawn = false;
            // updateFalling sets boardSettled once playfield.step(false) returns 0. Until then the
            // board keeps animating without scoring.
            if (this.boardSettled) {
               this.chainBlocks = 0;
               this.timeLeft = Tuning.levelTimeLimit;
               // The level change waits while the owner has a dialog open.
               if (!super.owner.dialogOpen) {
                  this.clearedBlocks = 0;
                  this.overlayEndSprite.reset();
                  // Even levels show the overlay sequence in states 5 and 6 first; odd levels go
                  // straight to the intro.
                  if (this.level % 2 == 0) {
                     super.gameState = 5;
                  } else {
                     super.gameState = 2;
                  }

                  this.boardSettled = false;
                  super.backgroundDrawn = false;
                  this.playfield.reset();
                  this.firstFrame = true;
                  this.nextLayout = -1;
                  this.lastLevel = this.level;
                  this.chainBlocks = 0;
                  super.stateTicks = 1;
                  this.bonusPoints = 0;
                  this.keyFlags = 0;
                  this.bannerTimer = 0;
               }
               break;
            }

            this.updateFalling();
            break;
         case 5:
            // 56 is the second argument of overlayEndSprite's last addFrame call, so state 6 begins
            // when that sequence reaches its end.
            if (this.overlayEndSprite.getFrame() == 56) {
               super.gameState = 6;
            }
            break;
         case 6:
            if (this.keyActive && this.firePressed != 0) {
               super.gameState = 2;
            }

            // State 6 ends on fire, or once stateTicks passes Tuning.connectTimeout * 8.
            if (super.stateTicks > Tuning.connectTimeout * 8) {
               super.gameState = 2;
               super.stateTicks = 1;
               break;
            }

            super.stateTicks += dt;
            break;
         case 7:
            this.gameOver = true;
            super.backgroundDrawn = false;
            this.inDanger = false;
            // Game-over processing waits for any open dialog to close, then snapshots the results,
            // signals event 43 to the owner and saves with gameOver set.
            if (!super.owner.dialogOpen) {
               this.savedScore = this.score;
               this.savedBestChain = this.bestChain;
               this.savedBestBonus = this.bestBonus;
               this.savedLevel = this.level;
               super.gameState = 8;
               super.owner.onEvent(43, null);
               super.backgroundDrawn = false;
               // With gameOver set, saveState marks no game as saved and compares the snapshot
               // with the stored bests.
               this.saveState();
               this.playfield.reset();
               this.firstFrame = true;
               this.nextLayout = -1;
               this.lastLevel = this.level;
               this.chainBlocks = 0;
               super.stateTicks = 1;
               this.bonusPoints = 0;
               this.matchTicks = 0;
            }
            break;
         // States 8 and 1000 only keep requesting a full repaint until something outside this
         // method changes the state.
         case 8:
            super.backgroundDrawn = false;
            break;
         case 1000:
            super.backgroundDrawn = false;
            break;
         // Any other state value starts play at once.
         default:
            this.pausedTime = this.elapsedTime;
            super.gameState = 0;
            break;
      }

      // Time spent outside the playing states is excluded from the game clock.
      boolean notPlaying = super.gameState != 0 && super.gameState != 4;
      // wasNotPlaying holds the previous frame's notPlaying value, so this block runs only when
      // play stops or resumes.
      if (notPlaying != this.wasNotPlaying) {
         if (notPlaying) {
            this.pauseStart = this.elapsedTime;
         } else {
            // Adds the length of the pause to pausedTime. For example, leaving play at elapsedTime
            // 10000 and returning at 13000 adds 3000, so gameClock picks up where it stopped
            // instead of jumping 3000 ms ahead and firing a drop at once.
            this.pausedTime += this.elapsedTime - this.pauseStart;
         }
      }

      if (!notPlaying) {
         // gameClock is the game clock used by the spawn timer of updateSpawns and by markGroups
         // and removeCleared. It only advances in states 0 and 4.
         this.gameClock = this.elapsedTime - this.pausedTime;
      }

      this.wasNotPlaying = notPlaying;
   }

   /**
    * Starts a level: sets the transition text, starts overlaySprite, snapshots the values saved
    * for the level, then applies the mode's progression of colours, garbage rows, extras, target
    * and spawn speed. All three calls pass this.level, so tests on level and newLevel agree.
    */
   private void enterLevel(int newLevel) {
      this.levelStarted = true;
      this.bombReady = false;
      // The result indexes levelMessages, whose length is also Tuning.levelMessageCount.
      int messageIndex = this.playfield.nextRandom(Tuning.levelMessageCount);
      // Level 1 and below keep the tip text set up by resetGame.
      if (newLevel > 1) {
         super.transition.setText(StringTable.getString(this.levelMessages[messageIndex]), true);
      }

      super.transition.setPosition(this.screenWidth / 2, this.boardPixelHeight / 2);
      super.transition.relayout();
      this.overlaySprite.play(1, true);
      this.savedScore = this.score;
      this.savedBestChain = this.bestChain;
      this.savedBestBonus = this.bestBonus;
      this.savedLevel = this.level;
      // levelStartBombs keeps the bomb count from the start of the level. saveState stores it, so a
      // resumed level starts with that many bombs.
      this.levelStartBombs = this.bombCount;
      this.levelSpawns = 0;
      this.showBanner = false;
      switch (super.gameMode) {
         case 1:
            if (newLevel > 1) {
               // In mode 1, levels that are a multiple of Tuning.minLevel drop extras, unless
               // garbage rows are pending.
               if (this.level % Tuning.minLevel == 0) {
                  this.dropExtras = true;
               } else {
                  this.dropExtras = false;
               }

               // Once garbage reaches GameConfig.maxGarbageRows rows it is cleared. colourStep then
               // grows, and it is added to colourCount below. extrasPeriod shrinks, and
               // updateSpawns adds its extra cells on every extrasPeriod-th spawn.
               if (this.garbageRows >= GameConfig.maxGarbageRows) {
                  ++this.colourStep;
                  --this.extrasPeriod;
                  this.garbageRows = 0;
                  if (this.colourCount < Tuning.maxColours) {
                     this.targetStep = 0;
                  }
               } else {
                  // Otherwise garbage grows by one row per level. It starts at 2 once targetStep
                  // has reached Tuning.maxTargetStep.
                  if (this.garbageRows >= 0 && this.targetStep >= Tuning.maxTargetStep) {
                     if (this.garbageRows <= 1) {
                        this.garbageRows = 2;
                     } else {
                        ++this.garbageRows;
                     }

                     this.rowsPending = true;
                  } else if (this.garbageRows != 0) {
                     ++this.garbageRows;
                     this.rowsPending = true;
                  }

                  if (newLevel > 2) {
                     this.colourStep = 0;
                  }
               }

               if (this.rowsPending) {
                  this.dropExtras = false;
               }

               if (this.targetStep < Tuning.maxTargetStep) {
                  ++this.targetStep;
               }

               // colourCount is the number of colours passed to nextRandom. Capping it at
               // Tuning.maxColours keeps indexes inside colourFrames, which has that length.
               this.colourCount += this.colourStep;
               if (this.colourCount >= Tuning.maxColours) {
                  this.colourCount = Tuning.maxColours;
               }

               // Once both counts are at their caps, the target only grows, by targetGrowth on
               // even levels. Before that it is targetPerStep * targetStep; for example, 3 * 10
               // gives 30.
               if (this.targetStep == Tuning.maxTargetStep && this.colourCount == Tuning.maxColours) {
                  if (this.level % 2 == 0) {
                     this.dropExtras = true;
                     this.targetBlocks += Tuning.targetGrowth;
                  } else {
                     this.dropExtras = false;
                  }

                  // Past the caps, every fourth level lays 1 to GameConfig.maxGarbageRows - 1
                  // random garbage rows.
                  if (this.level % 4 == 0) {
                     this.rowsPending = true;
                     this.garbageRows = this.playfield.nextRandom(GameConfig.maxGarbageRows - 1) + 1;
                  } else {
                     this.rowsPending = false;
                     this.garbageRows = 0;
                  }
               } else {
                  this.targetBlocks = Tuning.targetPerStep * this.targetStep;
               }

               if (this.targetBlocks == Tuning.pauseDelay) {
                  this.targetBlocks = Tuning.pauseDelay;
               }

               // spawnInterval falls by 500 at levels 5, 15, 20, 25, 30, 35 and 40, and never goes
               // below 500.
               switch (newLevel) {
                  case 5:
                     this.spawnInterval -= 500;
                     break;
                  case 15:
                     this.spawnInterval -= 500;
                     break;
                  case 20:
                  case 25:
                  case 30:
                  case 35:
                  case 40:
                     this.spawnInterval -= 500;
                     break;
                  default:
                     break;
               }

               // The floor also covers levels that did not lower the interval.
               if (this.spawnInterval <= 500) {
                  this.spawnInterval = 500;
                  return;
               }
               break;
            }

            // Level 0 starts with three garbage rows, three colours and a target of four steps;
            // level 1 starts with Tuning.startColours, no garbage and a one-step target.
            if (newLevel == 0) {
               this.colourCount = 3;
               this.dropExtras = false;
               this.rowsPending = true;
               this.garbageRows = 3;
               this.targetBlocks = Tuning.targetPerStep * 4;
               this.colourStep = 1;
               return;
            }

            this.colourCount = Tuning.startColours;
            this.dropExtras = false;
            this.rowsPending = false;
            this.garbageRows = 0;
            this.targetBlocks = Tuning.targetPerStep;
            this.colourStep = 1;
            return;
         case 2:
            // Mode 2 runs the other way: colourCount drops by colourStep each time the garbage
            // runs out.
            if (newLevel > 1) {
               if (this.level % Tuning.minLevel == 0) {
                  --this.extrasPeriod;
                  this.dropExtras = true;
               } else {
                  this.dropExtras = false;
               }

               // When the garbage is used up, colourStep and targetStep rise and a full
               // GameConfig.maxGarbageRows of garbage is pending again; otherwise one row fewer is
               // pending and colourStep is 0. For example, garbageRows 0 gives colourCount one
               // lower with max garbage, while garbageRows 3 gives 2 rows and no colour change.
               if (this.garbageRows <= 0) {
                  ++this.colourStep;
                  ++this.targetStep;
                  this.garbageRows = GameConfig.maxGarbageRows;
                  this.rowsPending = true;
               } else {
                  --this.garbageRows;
                  if (this.garbageRows > 0) {
                     this.rowsPending = true;
                  }

                  this.colourStep = 0;
               }

               this.colourCount -= this.colourStep;
               // The floor is startColours - 1 colours. At the floor the target shrinks by 5 rows
               // per level instead, never below 0.
               if (this.colourCount <= Tuning.startColours - 1) {
                  this.colourCount = Tuning.startColours - 1;
               }

               if (this.colourCount == Tuning.startColours - 1) {
                  this.targetBlocks -= 5;
               } else {
                  this.targetBlocks = GameConfig.challengeTarget;
               }

               if (this.targetBlocks <= 0) {
                  this.targetBlocks = 0;
               }

               if (this.rowsPending) {
                  this.dropExtras = false;
                  return;
               }
               break;
            }

            // Mode 2 starts at level 1 and below with every colour, full garbage and
            // GameConfig.challengeTarget.
            this.colourCount = Tuning.maxColours;
            this.dropExtras = false;
            this.rowsPending = true;
            this.garbageRows = GameConfig.maxGarbageRows;
            this.targetBlocks = GameConfig.challengeTarget;
            this.targetStep = 1;
            break;
         default:
            break;
      }

   }

   /**
    * Moves the board one frame: spawns (outside state 4), advances and shifts the falling piece,
    * steps the board, then outside state 4 marks and removes groups, scores clears, awards a
    * settled chain and checks the mode's fill limit.
    */
   private void updateFalling() {
      if (super.gameState != 4) {
         this.updateSpawns();
      }

      // framesPerSecond is passed so the playfield can scale its advance to the measured update
      // rate.
      this.playfield.advance(this.framesPerSecond);
      this.offsetX += this.moveDx;
      this.offsetY += this.moveDy;
      // pieceIndex - 1 is the index passed to placePiece for the most recent spawn.
      this.playfield.shift(this.pieceIndex - 1, this.moveDx, this.moveDy);
      if (super.gameState == 4) {
         // In state 4 the board is stepped without the flag used in play, and a result of 0 marks
         // it as settled for the level change.
         if (this.playfield.step(false) == 0) {
            this.boardSettled = true;
         }
      } else {
         this.playfield.step(true);
      }

      int matched = 0;
      int cleared = 0;
      if (super.gameState != 4) {
         // Both calls take the play clock, so matches and removals do not advance while play is
         // paused.
         matched = this.playfield.markGroups((int)this.gameClock, this.minGroupSize);
         cleared = this.playfield.removeCleared((int)this.gameClock);
      }

      // matchTicks rises on a matching frame and drops again in the same call, so it ends every
      // call where it began when it was 0.
      if (matched != 0) {
         ++this.matchTicks;
      }

      if (this.matchTicks > 0) {
         --this.matchTicks;
      }

      if (cleared != 0) {
         this.addScore(this.playfield.clearedColour, cleared);
         ++this.clearSoundFrames;
         this.levelSpawns = 0;
      }

      if (this.clearSoundFrames > 0) {
         // The clear sound is started again if it has stopped while frames remain.
         if (!SoundManager.isPlaying(6)) {
            super.owner.playSound(6);
         }

         --this.clearSoundFrames;
      }

      this.chainBlocks += matched;
      // Adding the game-clock delta makes idleTime count only play time.
      this.idleTime = (int)(this.idleTime + (this.gameClock - this.prevGameClock));
      if (matched != 0) {
         this.idleTime = 0;
      }

      // Once the chain has settled, award its bonus. The chain stays open for a second after the
      // last match, long enough for cleared blocks to go and the blocks above to fall and match.
      if (this.idleTime > Tuning.chainSettleTime) {
         if (this.chainBlocks != 0) {
            if (super.gameMode == 2) {
               this.chainResult = this.chainBlocks;
            } else {
               this.chainResult = this.chainPoints;
            }

            // The hint starts now and lasts hintDuration of elapsedTime.
            this.hintTime = this.elapsedTime + this.hintDuration;
            // With comboDivisor 4 and comboPoints 10, an 8-line chain adds 40 bonus points. A count
            // not divisible by comboDivisor needs more than fullBonusChain lines to earn the full
            // rate. The bonus is this chain's alone, so one still shown from the last chain is not
            // added to the score again.
            this.bonusPoints = 0;
            if (this.chainBlocks % Tuning.comboDivisor == 0) {
               this.bonusPoints += this.chainBlocks * Tuning.comboPoints / 2;
            } else if (this.chainBlocks > Tuning.fullBonusChain) {
               this.bonusPoints += this.chainBlocks * Tuning.comboPoints;
            }

            this.score += this.bonusPoints;
            // Best chain and best bonus are only kept in mode 1, matching the bests saveState
            // stores.
            if (super.gameMode == 1) {
               if (this.chainBlocks > this.bestChain) {
                  this.bestChain = this.chainBlocks;
               }

               if (this.bonusPoints > this.bestBonus) {
                  this.bestBonus = this.bonusPoints;
               }
            }

            // Longer chains add more time: one, two or three times Tuning.timeBonus, depending on
            // the tier.
            if (this.useTimer) {
               if (this.chainBlocks >= Tuning.timeBonusChain && this.chainBlocks < Tuning.doubleTimeBonusChain) {
                  this.timeLeft += Tuning.timeBonus;
               }

               if (this.chainBlocks >= Tuning.doubleTimeBonusChain && this.chainBlocks < Tuning.tripleTimeBonusChain) {
                  this.timeLeft += Tuning.timeBonus * 2;
               }

               if (this.chainBlocks >= Tuning.tripleTimeBonusChain) {
                  this.timeLeft += Tuning.timeBonus * 3;
               }
            }
         }

         // Resetting the counts after the settle time ends the chain even when it was empty.
         this.chainBlocks = 0;
         this.chainPoints = 0;
      }

      // The cleared count is added after the chain check, so the level checks in updateState see
      // it next frame.
      this.clearedBlocks += cleared;
      this.prevGameClock = this.gameClock;
      if (super.gameState != 4) {
         // inDanger follows playfield.dangerLevel each frame and drives the red danger line and
         // the idle game-over.
         if (this.playfield.dangerLevel > 2) {
            this.inDanger = true;
         } else {
            this.inDanger = false;
         }

         this.filledCells = this.playfield.filledCells;
         switch (super.gameMode) {
            case 1:
               // Mode 1 ends when the filled count exceeds boardCells and no chain is being
               // counted.
               if (this.filledCells > this.boardCells && this.chainBlocks <= 0) {
                  super.gameState = 7;
                  super.stateTicks = 0;
                  super.owner.silenceSound();
                  super.owner.playSound(4);
                  super.owner.showMessage(StringTable.getString(26));
               }
               break;
            case 2: {
               int remaining = this.targetBlocks - this.clearedBlocks;
               // A full board in mode 2 scores the remaining target, raises the level and starts
               // the level change straight away, as the check in updateState does.
               if (this.filledCells >= this.boardCells) {
                  this.score += remaining * (this.level * Tuning.levelBonusFactor);
                  if (this.level < Tuning.maxLevel) {
                     ++this.level;
                  }

                  super.gameState = 4;
                  super.stateTicks = 0;
                  this.inDanger = false;
                  this.enterLevel(this.level);
                  super.owner.showMessage(StringTable.getString(24));
                  super.owner.silenceSound();
                  super.owner.playSound(3);
                  this.clearedBlocks = 0;
                  this.filledCells = 0;
                  return;
               }
               break;
            }
            default:
               break;
         }
      }
   }

   /**
    * Applies a fired bomb, then on the spawn timer lays any pending garbage rows and extras for
    * the mode and spawns the next piece. firstFrame is cleared at the end, so only the first call
    * after a reset spawns without waiting.
    */
   private void updateSpawns() {
      // With FLAG_NO_SPAWN set, gameClock is pinned to lastSpawnTime, so the drop interval
      // below never elapses and the spawn block is skipped. DEFAULT_FLAGS does not include this
      // bit.
      if ((this.optionFlags & FLAG_NO_SPAWN) != 0) {
         this.gameClock = this.lastSpawnTime;
      }

      // The bomb overwrites one row across all columns with random colours, higher up the fuller
      // the board is.
      if (this.bombFired) {
         // The bomb writes the row at index visibleRows - skipRows - 1. For example, filledCells 40
         // with 8 columns gives 40 / 8 / 2 = 2, so row visibleRows - 3.
         int skipRows = this.playfield.filledCells / this.columns / 2;
         this.bombFired = false;

         for (int col = 0; col < this.columns; ++col) {
            // colourCount must be at least 1 here and below, since it is both the range of
            // nextRandom and a modulus.
            int color = this.playfield.nextRandom(this.colourCount);
            this.playfield.setCell(col, this.visibleRows - skipRows - 1, color % this.colourCount, -1);
         }

         super.backgroundDrawn = false;
      }

      // Spawns on the first frame after a reset, then once every spawnInterval of game-clock time.
      // For example, spawnInterval 2000 after a spawn at 10000 gives the next spawn at 12000.
      if (this.firstFrame || this.gameClock - this.spawnInterval >= this.lastSpawnTime) {
         if ((this.optionFlags & FLAG_NO_SPAWN) == 0) {
            int color = this.playfield.nextRandom(this.colourCount);
            switch (super.gameMode) {
               case 1:
                  // Garbage fills each column from the bottom. For example, colourCount 4,
                  // garbageRows 2 and a first colour of 1 give column 0 colours 1 and 2, column 1
                  // colours 3 and 0, and column 2 colours 1 and 2.
                  if (this.rowsPending) {
                     for (int col = 0; col < this.columns; ++col) {
                        for (int row = 0; row < this.garbageRows; ++row) {
                           // Colours advance by one per cell down each column. When colourCount
                           // equals garbageRows, the next column starts from a fresh random
                           // colour.
                           this.playfield.setCell(col, this.visibleRows - row - 1, color++ % this.colourCount, -1);
                        }

                        if (this.colourCount == this.garbageRows) {
                           color = this.playfield.nextRandom(this.colourCount);
                        }
                     }
                  }

                  // Extras go into columns 0, 1, 5 and sometimes 4, at rows -1 and 0, so the board
                  // must have at least six columns.
                  if (this.dropExtras) {
                     if (this.extrasPeriod <= 0) {
                        this.extrasPeriod = 1;
                     }

                     if (this.extrasPeriod != 0 && this.pieceIndex % this.extrasPeriod == 0) {
                        this.playfield.setCell(0, -1, color++ % this.colourCount, -1);
                        this.playfield.setCell(1, 0, color++ % this.colourCount, -1);
                        if (this.playfield.nextRandom(2) != 0) {
                           this.playfield.setCell(4, 0, color++ % this.colourCount, -1);
                        }

                        this.playfield.setCell(5, -1, color % this.colourCount, -1);
                     }
                  }
                  break;
               case 2:
                  // levelSpawns is zeroed in updateFalling whenever blocks are cleared, so the
                  // raises only come after spawns without a clear.
                  ++this.levelSpawns;
                  // Every Tuning.spawnsPerRaise spawns, the target grows by a larger step. With
                  // spawnsPerRaise 10 and bonusTargetStep 2, it rises by 2 at 10 spawns and by 4
                  // more at 20.
                  if (this.levelSpawns % Tuning.spawnsPerRaise == 0) {
                     this.targetBlocks += Tuning.bonusTargetStep * (this.levelSpawns / Tuning.spawnsPerRaise);
                     this.bannerText = StringTable.getString(29);
                     this.showBanner = true;
                  }

                  if (this.rowsPending) {
                     for (int col = 0; col < this.columns; ++col) {
                        for (int row = 0; row < this.garbageRows; ++row) {
                           this.playfield.setCell(col, this.visibleRows - row - 1, color++ % this.colourCount, -1);
                        }

                        if (this.colourCount == this.garbageRows) {
                           color = this.playfield.nextRandom(this.colourCount);
                        }
                     }
                  }

                  if (this.dropExtras) {
                     // Mode 2 keeps extrasPeriod at no less than Tuning.minLevel.
                     if (this.extrasPeriod <= Tuning.minLevel) {
                        this.extrasPeriod = Tuning.minLevel;
                     }

                     if (this.extrasPeriod != 0 && this.pieceIndex % this.extrasPeriod == 0) {
                        this.playfield.setCell(0, -1, color++ % this.colourCount, -1);
                        this.playfield.setCell(1, 0, color++ % this.colourCount, -1);
                        if (this.playfield.nextRandom(2) != 0) {
                           this.playfield.setCell(4, 0, color++ % this.colourCount, -1);
                        }

                        this.playfield.setCell(5, -1, color % this.colourCount, -1);
                     }
                  }
                  break;
               default:
                  break;
            }

            this.spawnPiece();
            // Pending garbage is laid by one spawn only.
            this.rowsPending = false;
         }

         // This also runs with FLAG_NO_SPAWN set, keeping the timer base at the pinned value.
         this.lastSpawnTime = this.gameClock;
      }

      this.firstFrame = false;
   }

   /**
    * Places the previewed piece with its colours at the top of the board, then rolls the next
    * preview.
    */
   private void spawnPiece() {
      int piece = this.nextLayout;
      int[] pieces = this.nextColours;
      int centerColumn = this.columns / 2;
      // The piece is placed one column left of centre; with 6 or 7 columns that is column 2.
      // pieceIndex is incremented after use.
      this.playfield.placePiece(piece, centerColumn - 1, 0, this.pieceIndex++, pieces);
      this.nextLayout = this.playfield.nextRandom(Tuning.layoutCount);
      this.pickColours(this.colourCount, this.nextColours);
   }

   // Picks four piece colours; the last colour is rerolled when the roll exceeds the rare
   // threshold.
   private void pickColours(int kinds, int[] pieces) {
      // rarePiece can only come up when kinds reaches Tuning.maxColours. kinds must be at least 2,
      // or the third loop never ends.
      int rarePiece = Tuning.maxColours - 1;
      // One roll decides for both the first and the second colour: when it is above the threshold,
      // rarePiece is redrawn until another colour comes up.
      int roll = this.playfield.nextRandom(Tuning.rollRange);

      int first;
      while ((first = this.playfield.nextRandom(kinds)) == rarePiece && roll > Tuning.rareThreshold) {
      }

      int second;
      while ((second = this.playfield.nextRandom(kinds)) == rarePiece && roll > Tuning.rareThreshold) {
      }

      // The third colour is redrawn only when the first two are equal and it matches them, so a
      // piece never starts with three of the same colour. Unlike the first two, the rare colour
      // gets a single reroll here, which can land on it again.
      int third;
      do {
         int thirdRoll = this.playfield.nextRandom(Tuning.rollRange);
         third = this.playfield.nextRandom(kinds);
         if (third == rarePiece && thirdRoll > Tuning.rareThreshold) {
            third = this.playfield.nextRandom(kinds);
         }
      } while ((third == second || third == first) && first == second);

      // The fourth colour is rejected whenever it would make three of one colour with an equal
      // pair among the first three. For example, first 0, second 1 and third 1 reject a fourth of
      // 1.
      int fourth;
      do {
         int fourthRoll = this.playfield.nextRandom(Tuning.rollRange);
         fourth = this.playfield.nextRandom(kinds);
         if (fourth == rarePiece && fourthRoll > Tuning.rareThreshold) {
            fourth = this.playfield.nextRandom(kinds);
         }
      } while (fourth == third && third == first || fourth == second && second == first || fourth == second && fourth == third);

      pieces[0] = first;
      pieces[1] = second;
      pieces[2] = third;
      pieces[3] = fourth;
   }

   /**
    * Adds the mode-1 score for a clear of count blocks of the given kind, and adds the points
    * gained to chainPoints.
    */
   private void addScore(int kind, int count) {
      int points = this.score;
      // Only mode 1 adds points here, and chainPoints collects them for the chain display. With
      // blockScore 100, kind 3 clearing 2 lines adds 150 * 2 = 300.
      switch (super.gameMode) {
         case 1:
            // Kinds 0 to 2 score blockScore per block, 3 one and a half times, 4 twice, 5 two and
            // a half times, and 6 Tuning.specialScore; any other kind scores nothing.
            switch (kind) {
               case 0:
               case 1:
               case 2:
                  this.score += Tuning.blockScore * count;
                  break;
               case 3:
                  this.score += (Tuning.blockScore + Tuning.blockScore / 2) * count;
                  break;
               case 4:
                  this.score += Tuning.blockScore * 2 * count;
                  break;
               case 5:
                  this.score += (Tuning.blockScore * 2 + Tuning.blockScore / 2) * count;
                  break;
               case 6:
                  ++this.specialClears;
                  this.score += Tuning.specialScore * count;
                  break;
               default:
                  break;
            }

            points = this.score - points;
            this.totalBlocks += count;
            break;
         default:
            break;
      }

      this.chainPoints += points;
   }

   /**
    * Copies the saved level, score, progression values, mode, timing and bests from gameData when
    * a game was saved; otherwise nothing changes.
    */
   private void loadSavedState() {
      if (super.owner.gameData.gameSaved) {
         this.level = super.owner.gameData.gameLevel;
         this.score = super.owner.gameData.gameScore;
         this.garbageRows = super.owner.gameData.garbageRows;
         this.targetStep = super.owner.gameData.targetStep;
         this.colourCount = super.owner.gameData.colourCount;
         super.gameMode = super.owner.gameData.gameMode;
         this.spawnInterval = super.owner.gameData.spawnInterval;
         this.useTimer = super.owner.gameData.timed;
         this.bombCount = super.owner.gameData.gameBombs;
         // lastLevel is set below level, so the two differ after a restore.
         this.lastLevel = this.level - 1;
         this.totalBlocks = super.owner.gameData.totalBlocks;
         this.bestBonus = super.owner.gameData.gameBestBonus;
         this.bestChain = super.owner.gameData.gameBestChain;
         // enterLevel reapplies the level's progression on resume. So mode 1 rolls targetStep and
         // garbageRows back one step, and mode 2 raises garbageRows, which enterLevel lowers
         // again.
         if (super.gameMode == 1) {
            if (this.level > 1 && this.targetStep != 0) {
               --this.targetStep;
            }

            if (this.garbageRows != 0) {
               --this.garbageRows;
               return;
            }
         } else if (this.level > 1) {
            ++this.garbageRows;
         }

      }
   }

   /**
    * Writes the current progression into gameData and marks whether a game is in progress. At game
    * over it also raises the stored bests, which are kept apart for mode 1 timed, mode 1 untimed
    * and any other mode.
    */
   public final void saveState() {
      if (!this.levelStarted) {
         return;
      }

      super.owner.gameData.gameLevel = this.level;
      // Stores the level-start values savedScore and levelStartBombs, so resuming restarts the
      // current level as it began.
      super.owner.gameData.gameScore = this.savedScore;
      super.owner.gameData.garbageRows = this.garbageRows;
      super.owner.gameData.targetStep = this.targetStep;
      super.owner.gameData.colourCount = this.colourCount;
      super.owner.gameData.gameMode = super.gameMode;
      super.owner.gameData.spawnInterval = this.spawnInterval;
      // A game in progress leaves a snapshot to continue; a finished game leaves none.
      super.owner.gameData.gameSaved = !this.gameOver;
      super.owner.gameData.totalBlocks = this.totalBlocks;
      super.owner.gameData.timed = this.useTimer;
      super.owner.gameData.gameBombs = this.levelStartBombs;
      super.owner.gameData.gameBestBonus = this.bestBonus;
      super.owner.gameData.gameBestChain = this.bestChain;
      if (!this.gameOver) {
         return;
      }

      if (super.gameMode == 1) {
         if (this.useTimer) {
            if (this.savedLevel > super.owner.gameData.timedBestLevel) {
               super.owner.gameData.timedBestLevel = this.savedLevel;
            }

            if (this.savedScore > super.owner.gameData.timedBestScore) {
               super.owner.gameData.timedBestScore = this.savedScore;
            }
         } else {
            if (this.savedLevel > super.owner.gameData.bestLevel) {
               super.owner.gameData.bestLevel = this.savedLevel;
            }

            if (this.savedScore > super.owner.gameData.bestScore) {
               super.owner.gameData.bestScore = this.savedScore;
            }

            if (this.savedBestBonus > super.owner.gameData.bestBonus) {
               super.owner.gameData.bestBonus = this.savedBestBonus;
            }

            if (this.savedBestChain > super.owner.gameData.bestChain) {
               super.owner.gameData.bestChain = this.savedBestChain;
            }
         }
      } else {
         if (this.savedLevel > super.owner.gameData.challengeBestLevel) {
            super.owner.gameData.challengeBestLevel = this.savedLevel;
         }

         if (this.savedScore > super.owner.gameData.challengeBestScore) {
            super.owner.gameData.challengeBestScore = this.savedScore;
         }
      }
   }

   /**
    * Zeroes level, score and cleared blocks and restores the default flags. Reseeding the
    * playfield with initialSeed makes the random sequence after each reset start from the same
    * value.
    */
   private void resetCounters() {
      this.level = 0;
      this.lastSeed = -1;
      this.optionFlags = DEFAULT_FLAGS;
      this.playfield.seed = this.playfield.initialSeed;
      this.score = 0;
      this.clearedBlocks = 0;
   }

   /**
    * Queues the 66 image ids this screen draws in one call to queueResources.
    */
   private void queueImages(boolean unused) {
      int[] ids = new int[66];

      // ids 10 to 65 get 88 to 143, and the first ten are set below. All 66 are passed to
      // queueResources.
      for (int i = 0; i < 56; ++i) {
         ids[10 + i] = 88 + i;
      }

      ids[0] = 37;
      ids[1] = 38;
      ids[2] = 57;
      ids[3] = 58;
      ids[4] = 73;
      ids[5] = 52;
      ids[6] = 42;
      ids[7] = 39;
      ids[8] = 40;
      ids[9] = 41;
      this.queueResources(ids, ids.length, 0);
   }

   /**
    * Fills the lookup tables from fixed ids: block frames from 88, the same range queueImages
    * queues, marker frames from 73, level messages from string 90, and the colour and tip tables
    * by hand.
    */
   private void initTables() {
      int slotCount = Tuning.maxColours * Tuning.framesPerColour;

      // blockFrames and markerFrames are passed to playfield.render.
      for (int i = 0; i < slotCount; ++i) {
         this.blockFrames[i] = 88 + i;
      }

      for (int i = 0; i < GameConfig.markerFrameCount; ++i) {
         this.markerFrames[i] = 73 + i;
      }

      // Seven colour indexes are assigned, so Tuning.maxColours must be at least 7 for these
      // writes to fit.
      this.colourFrames[0] = 60;
      this.colourFrames[1] = 61;
      this.colourFrames[2] = 62;
      this.colourFrames[3] = 65;
      this.colourFrames[4] = 63;
      this.colourFrames[5] = 64;
      this.colourFrames[6] = 66;

      for (int i = 0; i < Tuning.levelMessageCount; ++i) {
         this.levelMessages[i] = 90 + i;
      }

      // Eleven tip entries are assigned, so Tuning.tipCount must be at least 11 for these writes
      // to fit.
      this.tipMessages[0] = 30;
      this.tipMessages[1] = 31;
      this.tipMessages[2] = 32;
      this.tipMessages[3] = 33;
      this.tipMessages[4] = 34;
      this.tipMessages[5] = 35;
      this.tipMessages[6] = 36;
      this.tipMessages[7] = 37;
      this.tipMessages[8] = 38;
      this.tipMessages[9] = 39;
      this.tipMessages[10] = 40;
   }
}
