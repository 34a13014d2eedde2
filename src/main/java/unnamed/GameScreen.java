package unnamed;

public final class GameScreen extends Screen {
   private int optionFlags;
   private int frameDelay;
   private int dropInterval;
   private int idleTime;
   private int lastClearCount;
   private int hintDuration;
   private int score;
   private long hintTime;
   private long lastTickTime;
   private long nextTickTime;
   private long prevTickTime;
   private long fpsWindowStart;
   private long pausedTime;
   private long pauseStart;
   private int lockDelay;
   private int matchTicks;
   private int rowsCleared;
   private int level;
   private int bonusPoints;
   private int lastLevel;
   private long elapsedTime;
   private int dropCounter;
   private int fpsCounter;
   private int nextPiece;
   private int linesThisDrop;
   private int tickCount;
   private int repeatDelay;
   private int moveDx;
   private int moveDy;
   private int downHeld;
   private int rightHeld;
   private int leftHeld;
   private int rotateHeld;
   private int keyFlags;
   private boolean paused;
   public boolean invertKeys;
   private static int FLAG_SOFT_DROP = 16;
   private static int FLAG_LEFT = 1024;
   private static int FLAG_RIGHT = 2048;
   private static int FLAG_ROTATE = 8192;
   private static int DEFAULT_FLAGS = 0 | FLAG_ROTATE | FLAG_RIGHT | FLAG_LEFT;
   private int[] nextPieces;
   private Playfield playfield;
   private int rngSeed;
   private int lastSeed;
   private int startLevel;
   private int pendingScore;
   private int bagIndex;
   private int pieceCount;
   private int pieceSpeed;
   private int[] pieceSlots;
   private int maxHeight;
   private boolean rowsPending;
   private int garbageRows;
   private boolean rowFlag;
   private int tetrisCount;
   private int comboCounter;
   private boolean spawnReady;
   private boolean gameOver;
   private boolean showBanner;
   private int flashTimer;
   private boolean fastMode;
   private boolean shakeBoard;
   private boolean useTimer;
   private int timeLeft;
   private String timeText;
   private String bannerText;
   private int[] pieceColors;
   private int[] rowSlots;
   private int[] levelColors;
   private int[] fontSizes;
   private int boardPixelWidth;
   private int boardPixelHeight;
   private int visibleRows;
   private int columns;
   private int cellSize;
   private int screenWidth;
   private int screenHeight;
   private int maxBonus;
   private int maxLevelClear;
   private int visibleHeight;
   private int bombCount;
   private boolean bombReady;
   private boolean firstFrame;
   private boolean wasPlaying;
   private boolean levelStarted;
   private int offsetX;
   private int offsetY;
   private int textWidth;
   private int fontHeight;
   private int infoY;
   private int sideMargin;
   private int sidebarWidth;
   private int bottomBarY;
   private int bottomBarHeight;
   private boolean initialized = false;
   private int statsX;
   private int statsY;
   private int nextBoxHeight;
   private int nextBoxWidth;
   private int nextBoxGap;
   private int dropStreak;
   private int targetHeight;
   private int currentHeight;
   private int savedBonus;
   private int savedCombo;
   private int savedLevel;
   private int savedScore;
   private boolean soundOn;
   private Sprite melodyA;
   private Sprite melodyB;
   private int statsLeft;
   private int statsBottom;
   private int statsTop;
   private int statsBottomEdge;
   private WrappedText mainMenu;
   private int specialClears;
   private int totalLines;
   private int borderWidth;
   private int rowHeight;
   private int lineHeight;

   public GameScreen(MainMenu host, int mode) {
      super(host);
      this.initialized = true;
      this.pieceColors = new int[Tuning.bonusTimer];
      this.levelColors = new int[Tuning.menuRowHeight];
      this.fontSizes = new int[Tuning.textPadding];
      // The size matches the loop in initTables that fills this array.
      this.rowSlots = new int[Tuning.bonusTimer * Tuning.iconSize];
      this.pieceSlots = new int[GameConfig.cursorSize];
      this.gameMode = mode;
      this.screenWidth = super.canvasWidth;
      this.screenHeight = super.canvasHeight;
      this.melodyA = null;
      this.melodyB = null;
      this.useTimer = super.owner.timedGame;
      this.timeLeft = Tuning.seedB;
      this.timeLeft = Tuning.seedA;
      super.loadingView = new OptionMenu();
      this.initKeyMap(true);
      this.initTables();
      // gameState 9 makes the first update call resetGame, which builds the board and layout from
      // the screen size stored above.
      super.gameState = 9;
   }

   public final void saveGame() {
      // The state is saved before the owner stores the save data.
      this.saveState();
      super.owner.saveGameData();
   }

   public final void unfreeze() {
      super.unfreeze();
      // Clears all held key bits so none stay set after unfreezing.
      this.keyFlags = 0;
   }

   public final void handleTouch(int x, int y) {
      // Any touch outside state 9 sets super.owner.screenState to 7.
      if (super.gameState != 9) {
         super.owner.screenState = 7;
      }

   }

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
      // Each test accepts two codes for the same flag. Codes not listed leave keyFlags unchanged.
      if (key != 50 && key != -1) {
         if (key != 56 && key != -2) {
            if (key != 52 && key != -3) {
               if (key != 54 && key != -4) {
                  if (key != 53 && key != -5) {
                     if (key == 35) {
                        this.keyFlags |= Tuning.maxBuffer;
                        return;
                     }

                     if (key == 42) {
                        this.keyFlags |= Tuning.frameSize;
                     }

                     return;
                  }

                  this.keyFlags |= Tuning.bufferSize;
                  return;
               }

               this.keyFlags |= Tuning.halfTile;
               return;
            }

            this.keyFlags |= Tuning.borderWidth;
            return;
         }

         this.keyFlags |= Tuning.tileWidth;
         return;
      }

      this.keyFlags |= Tuning.playerSpeed;
   }

   // Clears the input flag of a released key code.
   private void clearKeyFlags(int key) {
      if (key != 50 && key != -1) {
         if (key != 56 && key != -2) {
            if (key != 52 && key != -3) {
               if (key != 54 && key != -4) {
                  // Releasing 48 or 35 clears maxBuffer, and releasing 49 or 42 clears frameSize.
                  // A press sets these bits only for 35 and 42.
                  if (key != 48 && key != 35) {
                     if (key != 49 && key != 42) {
                        return;
                     }

                     this.keyFlags &= ~Tuning.frameSize;
                     return;
                  }

                  this.keyFlags &= ~Tuning.maxBuffer;
                  return;
               }

               this.keyFlags &= ~Tuning.halfTile;
               return;
            }

            this.keyFlags &= ~Tuning.borderWidth;
            return;
         }

         this.keyFlags &= ~Tuning.tileWidth;
         return;
      }

      this.keyFlags &= ~Tuning.playerSpeed;
   }

   private void resetGame() {
      // resetGame leaves the screen in state 3, which waits for a key before play starts.
      super.gameState = 3;
      this.lastLevel = -1;
      this.targetHeight = -1;
      this.score = 0;
      this.savedScore = 0;
      this.savedBonus = 0;
      this.savedCombo = 0;
      this.savedLevel = 0;
      this.currentHeight = 0;
      this.hintTime = 0L;
      this.elapsedTime = 0L;
      this.pieceSpeed = 3;
      this.nextPiece = -1;
      this.linesThisDrop = 0;
      this.frameDelay = 50;
      this.tickCount = 0;
      this.lastTickTime = 0L;
      this.repeatDelay = Tuning.retryCount;
      this.dropInterval = GameConfig.startLevel;
      this.idleTime = 0;
      this.prevTickTime = 0L;
      this.lastClearCount = 0;
      this.pendingScore = 0;
      this.hintTime = 0L;
      this.hintDuration = Tuning.hintDelay;
      this.optionFlags = DEFAULT_FLAGS;
      this.nextTickTime = 0L;
      this.pausedTime = 0L;
      this.pauseStart = 0L;
      this.rngSeed = 239809824;
      this.lastSeed = -1;
      this.fpsWindowStart = 0L;
      this.fpsCounter = 0;
      this.tetrisCount = 0;
      this.rowsCleared = 0;
      this.bonusPoints = 0;
      this.dropCounter = 0;
      this.dropStreak = 0;
      this.flashTimer = 0;
      this.comboCounter = Tuning.scoreStep;
      this.specialClears = 0;
      this.maxBonus = 0;
      this.maxLevelClear = 0;
      this.totalLines = 0;
      this.visibleHeight = 0;
      this.bombCount = 0;
      this.startLevel = 0;
      this.rowsPending = false;
      this.garbageRows = 0;
      this.rowFlag = false;
      this.firstFrame = true;
      this.wasPlaying = false;
      this.paused = false;
      this.invertKeys = false;
      this.soundOn = true;
      this.spawnReady = false;
      this.fastMode = false;
      this.gameOver = false;
      this.shakeBoard = false;
      this.showBanner = false;
      this.bombReady = false;
      this.levelStarted = false;
      this.pieceCount = 1;
      this.lineHeight = SpriteCanvas.getFontHeight(4);
      SpriteCanvas.getFontHeight(2);
      this.borderWidth = SpriteCanvas.getFontHeight(1);
      this.rowHeight = SpriteCanvas.getFrameHeight(79);
      this.cellSize = SpriteCanvas.getFrameHeight(88) - 2;
      // For example, screenHeight 320 and cellSize 20 give 15 rows.
      this.visibleRows = this.screenHeight / this.cellSize - 1;
      this.columns = Tuning.initialLives + 1;
      this.boardPixelWidth = this.cellSize * this.columns;
      this.boardPixelHeight = this.screenHeight - 10;
      // This call must follow the columns, visibleRows and cellSize assignments, which
      // Playfield.init uses. It must also precede the transition text below, which reads the
      // bagIndex set there.
      this.initLayout();
      this.sidebarWidth = SpriteCanvas.getFrameWidth(36);
      this.bottomBarY = this.screenHeight - (SpriteCanvas.getFrameHeight(38) - SpriteCanvas.getFrameHeight(36));
      this.sideMargin = (this.screenWidth - this.sidebarWidth) / 2;
      this.textWidth = SpriteCanvas.getFrameHeight(39);
      this.infoY = super.canvasHeight / 20 + this.textWidth + 1;
      this.fontHeight = SpriteCanvas.getFrameWidth(39);
      SpriteCanvas.getFrameWidth(41);
      this.nextBoxHeight = SpriteCanvas.getFrameHeight(41);
      this.nextBoxWidth = SpriteCanvas.getFrameWidth(40);
      this.nextBoxGap = SpriteCanvas.getFrameHeight(40);
      this.statsX = this.sidebarWidth + this.sideMargin + this.sideMargin / 2;
      this.statsY = this.screenHeight - (this.nextBoxGap + this.nextBoxHeight) - BaseConfig.maxLives;
      this.maxHeight = this.columns * this.visibleRows;
      this.mainMenu = new WrappedText(StringTable.getString(1), true, 1);
      this.mainMenu.setSize(this.boardPixelWidth, this.boardPixelHeight);
      this.mainMenu.setPosition(this.screenWidth / 2, this.boardPixelHeight / 2);
      this.mainMenu.anchor = 3;
      this.mainMenu.relayout();
      String[] messageArgs = new String[]{StringTable.getString(7), StringTable.getString(8), StringTable.getString(9), StringTable.getString(10), StringTable.getString(11)};
      super.transition = new WrappedText(StringTable.formatMessage(this.fontSizes[this.bagIndex], messageArgs), true, 1);
      super.transition.setSize(this.boardPixelWidth, this.boardPixelHeight);
      super.transition.anchor = 3;
      super.transition.setPosition(this.screenWidth / 2, this.boardPixelHeight / 2);
      super.transition.relayout();
      this.statsLeft = this.screenWidth / 2 - this.sidebarWidth / 2;
      this.statsBottom = this.screenHeight - this.bottomBarHeight - 5;
      if (this.melodyA == null) {
         this.melodyA = new Sprite();
         this.melodyA.setMode(Sprite.MODE_STATIC);
         this.melodyA.addFrame(0, 43, 1000);
         this.melodyA.addFrame(1, 44, 100);
         this.melodyA.addFrame(2, 43, 100);
         this.melodyA.addFrame(3, 44, 100);
         this.melodyA.addFrame(4, 43, 100);
         this.melodyA.addFrame(5, 44, 100);
         this.melodyA.addFrame(6, 43, 100);
         this.melodyA.addFrame(7, 44, 100);
         this.melodyA.addFrame(8, 43, 100);
         this.melodyA.addFrame(9, 44, 100);
         this.melodyA.addFrame(10, 45, 100);
         this.melodyA.addFrame(11, 46, 100);
         this.melodyA.addFrame(12, 47, 100);
         this.melodyA.addFrame(13, 48, 100);
         this.melodyA.addFrame(14, 49, 100);
         this.melodyA.addFrame(15, 48, 100);
         this.melodyA.addFrame(16, 49, 100);
         this.melodyA.addFrame(17, 48, 100);
         this.melodyA.addFrame(18, 49, 100);
         this.melodyA.addFrame(19, 48, 100);
         this.melodyA.addFrame(20, 49, 100);
         this.melodyA.addFrame(21, 50, 100);
         this.melodyA.addFrame(22, 51, 300);
         this.melodyA.setPosition(this.statsLeft, this.statsBottom);
         this.melodyA.alpha = 36;
      }

      // This reads melodyA's position, so melodyA must be created and placed first.
      this.statsTop = this.melodyA.getX() + SpriteCanvas.getFrameWidth(42) / 22;
      this.statsBottomEdge = this.statsBottom - SpriteCanvas.getFrameHeight(42) - Tuning.indicatorGap;
      if (this.melodyB == null) {
         this.melodyB = new Sprite();
         this.melodyB.setMode(Sprite.MODE_STATIC);
         this.melodyB.addFrame(0, 53, 700);
         this.melodyB.addFrame(1, 54, 40);
         this.melodyB.addFrame(2, 55, 20);
         this.melodyB.addFrame(3, 56, 1000);
         this.melodyB.setPosition(this.statsTop, this.statsBottomEdge);
      }

   }

   private void initLayout() {
      this.playfield = new Playfield();
      this.playfield.init(this.columns, this.visibleRows, this.cellSize);
      // bagIndex indexes fontSizes, whose length is also Tuning.textPadding.
      this.bagIndex = this.playfield.nextRandom(Tuning.textPadding);
      this.nextPieces = new int[4];
      // Counters are reset before loading, so without a save, level and score start at 0.
      this.resetCounters();
      this.loadSavedState();
      if (!super.owner.gameData.soundOn && this.lastSeed != this.rngSeed) {
         this.resetCounters();
      }

      this.lastSeed = this.rngSeed;
   }

   public final void render(SpriteCanvas canvas) {
      // Before resetGame has built the playfield, only a blank screen is drawn.
      if (this.playfield == null) {
         canvas.drawFlags = 1;
         canvas.fillColor = 0;
         canvas.drawRect(0, 0, super.canvasWidth, super.canvasHeight);
      } else {
         int left = super.canvasWidth / 2 - this.sidebarWidth / 2;
         // backgroundDrawn false forces a full background repaint. It is set true after drawing, so
         // other code clears it to request a repaint.
         if (!super.backgroundDrawn) {
            canvas.drawRect(0, 0, super.canvasWidth, super.canvasHeight);
            canvas.drawFrame(37, left, super.canvasHeight, 40);
            canvas.drawFrame(38, super.canvasWidth / 2 + this.sidebarWidth / 2, super.canvasHeight, 36);
         }

         canvas.drawFlags = 1;
         canvas.fillColor = 27598;
         int margin = (this.screenWidth - this.sidebarWidth) / 2;
         int innerWidth = this.screenWidth - margin * 2;
         canvas.drawRect(margin, this.bottomBarY, innerWidth, super.canvasHeight - (this.bottomBarHeight + this.bottomBarY));
         canvas.drawFrame(36, super.canvasWidth / 2, this.bottomBarY, 33);
         this.paintState(canvas);
         super.backgroundDrawn = true;
      }
   }

   private void paintState(SpriteCanvas canvas) {
      this.paintGrid(canvas);
      switch (super.gameState) {
         case 0:
         case 2:
         case 4:
            this.paintField(canvas);
            this.paintHud(canvas);
            this.paintNextPieces(canvas, this.nextPiece);
            // The banner is drawn last, over the field and HUD.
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
         // State 7 shows the board without the next-piece preview.
         case 7:
            this.paintField(canvas);
            this.paintHud(canvas);
            return;
         default:
            break;
      }

   }

   private void paintOverlay(SpriteCanvas canvas) {
      this.melodyA.paint(canvas);
      // 51 is the second argument of melodyA's last addFrame call. mainMenu shows until that
      // sequence ends. Then melodyB is started once, and the transition text replaces mainMenu
      // when melodyB reaches 56.
      if (this.melodyA.getFrame() == 51) {
         if (this.melodyB.getFrame() == 53) {
            this.melodyB.play(1, true);
         }

         this.melodyB.paint(canvas);
         if (this.melodyB.getFrame() == 56) {
            super.transition.render(canvas);
         } else {
            this.mainMenu.render(canvas);
         }
      } else {
         this.mainMenu.render(canvas);
      }

   }

   private void paintField(SpriteCanvas canvas) {
      this.paintRuler(canvas);
      // A nextPiece of -1 marks a reset, so a new preview is rolled on the first paint.
      if (this.nextPiece == -1) {
         this.nextPiece = this.playfield.nextRandom(Tuning.startDelay);
         this.pickPieces(this.pieceSpeed, this.nextPieces);
      }

   }

   private void paintRuler(SpriteCanvas canvas) {
      int left = (this.screenWidth - this.boardPixelWidth) / 2;
      this.playfield.setOrigin(left, this.cellSize);
      canvas.setClip(left - GameConfig.borderWidth, 0, this.boardPixelWidth + GameConfig.borderWidth * 2, this.boardPixelHeight);
      this.playfield.render(canvas, this.rowSlots, this.pieceSlots);
      canvas.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   // Dashed line above the field; red while fastMode is set, blinking every tenth layer tick.
   private void paintGrid(SpriteCanvas canvas) {
      // layer counts painted frames. When it reaches 10 the line is skipped for one frame and the
      // count restarts at 1, so in fastMode the line is hidden one frame in ten. State 7 keeps
      // drawing and freezes the count.
      boolean blink = super.stateTicks == 10;
      int x = (this.screenWidth - this.boardPixelWidth) / 2 + 2;
      int y = this.screenHeight - this.cellSize * this.visibleRows - this.bottomBarHeight;
      int span = this.boardPixelWidth - 8;
      // Dashes are 8 px long at a 12 px pitch. For example, boardPixelWidth 160 gives span 152, so
      // 12 more dashes follow the first.
      int segments = span / 12;
      if (this.fastMode) {
         canvas.fillColor = 16711680;
      } else {
         canvas.fillColor = 5664414;
         // Keeps the idle game-over in updateState from firing unless fastMode is set.
         this.dropCounter = 0;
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

   private void paintHud(SpriteCanvas canvas) {
      int remaining = this.targetHeight - this.currentHeight;
      if (remaining < 0) {
         remaining = 0;
      }

      canvas.setFont(1);
      if (super.gameState == 0 && (this.optionFlags & FLAG_ROTATE) != 0) {
         if (this.lastClearCount != 0 && this.hintTime > this.elapsedTime) {
            String countText = String.valueOf(this.lastClearCount);
            // The text rises as the hint runs out. With hintDuration 1000 and the hint just set,
            // rise is 1000 * 25 / 500 = 50 px, falling to 0. hintDuration must be at least 2.
            int rise = (int)((this.hintTime - this.elapsedTime) * 25L / (long)(this.hintDuration / 2));
            int textX = this.playfield.clearX;
            int textY = this.playfield.clearY - this.borderWidth;
            // Keeps the number inside the board horizontally.
            if (textX < this.screenWidth / 2 - this.boardPixelWidth / 2) {
               textX = this.screenWidth / 2 - this.boardPixelWidth / 2 + 2;
            }

            if (textX > this.screenWidth / 2 + this.boardPixelWidth / 2 - this.borderWidth * 3) {
               textX = this.screenWidth / 2 + this.boardPixelWidth / 2 - 2 - this.borderWidth * 3;
            }

            int textTop = textY + rise - 12;
            if (textTop >= this.screenHeight - this.borderWidth * 2) {
               textTop = this.screenHeight - this.borderWidth * 2;
            }

            textTop -= 10;
            switch (super.gameMode) {
               case 1:
                  canvas.drawText(countText, textX, textTop, 0);
                  canvas.setFont(4);
                  if (this.lastClearCount >= Tuning.maxScroll && this.lastClearCount < Tuning.pageCount) {
                     canvas.drawText(StringTable.getString(12), this.screenWidth / 2, this.screenHeight / 2, 3);
                  }

                  if (this.lastClearCount >= Tuning.pageCount && this.lastClearCount < Tuning.stepCount) {
                     canvas.drawText(StringTable.getString(13), this.screenWidth / 2, this.screenHeight / 2, 3);
                  }

                  if (this.lastClearCount >= Tuning.stepCount && this.lastClearCount < Tuning.rangeLimit) {
                     canvas.drawText(StringTable.getString(14), this.screenWidth / 2, this.screenHeight / 2, 3);
                  }

                  if (this.lastClearCount >= Tuning.rangeLimit) {
                     canvas.drawText(StringTable.getString(15), this.screenWidth / 2, this.screenHeight / 2, 3);
                  }

                  if (this.bonusPoints != 0) {
                     canvas.setFont(1);
                     canvas.drawText(StringTable.getString(16), this.screenWidth / 2, this.screenHeight / 2 - this.borderWidth * 5, 3);
                     canvas.drawText(String.valueOf(this.bonusPoints), this.screenWidth / 2, this.screenHeight / 2 - this.borderWidth * 4, 3);
                  }
                  break;
               case 2:
                  canvas.setFont(4);
                  if (remaining <= Tuning.cellSize && remaining > Tuning.alertDelay) {
                     canvas.drawText(StringTable.getString(17), this.screenWidth / 2, this.screenHeight / 2, 3);
                  }

                  if (remaining <= Tuning.alertDelay && remaining > Tuning.comboWindow) {
                     canvas.drawText(StringTable.getString(18), this.screenWidth / 2, this.screenHeight / 2, 3);
                  }

                  if (remaining <= Tuning.comboWindow && remaining > Tuning.pauseLimit) {
                     canvas.drawText(StringTable.getString(19), this.screenWidth / 2, this.screenHeight / 2 - this.lineHeight, 3);
                     canvas.drawText(StringTable.getString(20), this.screenWidth / 2, this.screenHeight / 2, 3);
                  }

                  if (remaining <= Tuning.pauseLimit) {
                     canvas.drawText(StringTable.getString(21), this.screenWidth / 2, this.screenHeight / 2, 3);
                  }
                  break;
               default:
                  break;
            }
         } else {
            // The clear count and bonus are cleared here once the hint has expired.
            this.lastClearCount = 0;
            this.bonusPoints = 0;
         }
      }

      if (super.gameState == 0 || super.gameState == 2 || super.gameState == 4) {
         int shownLevel = this.level;
         // In state 4 level has already been raised, so the finished level is shown.
         if (super.gameState == 4) {
            --shownLevel;
         }

         if (this.nextPiece == -1) {
            this.nextPiece = this.playfield.nextRandom(Tuning.startDelay);
            this.pickPieces(this.pieceSpeed, this.nextPieces);
         }

         int progress;
         // Mode 2 shows the rows still needed. Mode 1 shows the rows done, capped at the target.
         if (super.gameMode == 2) {
            progress = this.targetHeight - this.currentHeight;
            if (progress < 0) {
               progress = 0;
            }
         } else {
            progress = this.currentHeight;
            if (progress > this.targetHeight) {
               progress = this.targetHeight;
            }
         }

         canvas.setFont(2);
         canvas.drawFrame(39, this.sideMargin / 2 - this.fontHeight / 2, this.infoY - 1 - this.textWidth, 20);
         canvas.drawText(StringTable.getString(4), this.sideMargin / 2, this.infoY, 17);
         canvas.drawText(String.valueOf(shownLevel), this.sideMargin / 2, this.infoY - 1 - this.textWidth / 2, 3);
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

         if (this.timeLeft / 1000 <= 10) {
            canvas.setFont(3);
         }

         canvas.drawFrame(41, this.statsX, this.statsY, 17);
         canvas.drawFrame(40, this.statsX, this.statsY + this.nextBoxHeight, 17);
         if (this.useTimer) {
            canvas.drawText(this.timeText, this.statsX, this.statsY + this.nextBoxHeight / 2 + 2, 3);
         } else {
            canvas.drawText(String.valueOf(this.timeText), this.statsX, this.statsY + this.nextBoxHeight / 2 + 2, 3);
         }

         canvas.setFont(2);
         int total;
         if (super.gameMode == 2) {
            progress = this.visibleHeight;
            if (progress > this.maxHeight) {
               progress = this.maxHeight;
            }

            total = this.maxHeight;
         } else {
            total = this.targetHeight;
         }

         if (this.soundOn) {
            int barWidth = this.nextBoxWidth - 2;
            int barHeight = this.nextBoxGap - 1;
            int barX = this.statsX - barWidth / 2;
            int barY = this.statsY + this.nextBoxHeight;
            canvas.drawFlags = 1;
            canvas.fillColor = Tuning.backgroundColor;
            // The bar fills from the bottom. For example, barHeight 40, progress 5 and total 20
            // give 10 px.
            int filled = barHeight * progress / total;
            canvas.drawRect(barX, barY + (barHeight - filled), barWidth, filled);
         }

         if (super.gameMode == 1 && this.bombCount != 0) {
            int bombX = this.sideMargin / 2;

            for (int i = 0; i < this.bombCount; ++i) {
               // Bomb icons are stacked from statsY at a pitch of rowHeight - 6.
               canvas.drawFrame(79, bombX, (this.rowHeight - 6) * i + this.statsY, 17);
            }

            if (this.bombReady) {
               canvas.drawFrame(80, bombX, this.statsY, 17);
            } else {
               super.backgroundDrawn = false;
            }
         }
      }

      if (super.gameState == 2) {
         canvas.setFont(1);
         int goalText;
         if (super.gameMode == 1) {
            goalText = 2;
         } else {
            goalText = 3;
         }

         canvas.drawText(new StringBuffer(StringTable.getString(52)).toString(), this.screenWidth / 2, this.boardPixelHeight / 2 - 2 * this.borderWidth, 1);
         StringBuffer goalLine = new StringBuffer(StringTable.getString(goalText));
         goalLine.append(": ").append(this.targetHeight - this.currentHeight);
         canvas.drawText(goalLine.toString(), this.screenWidth / 2, this.boardPixelHeight / 2 - this.borderWidth, 1);
         StringBuffer speedLine = new StringBuffer(StringTable.getString(5));
         speedLine.append(": ").append(this.pieceSpeed);
         canvas.drawText(speedLine.toString(), this.screenWidth / 2, this.boardPixelHeight / 2, 1);
         // When the garbage line is shown, the prompt moves down by one more borderWidth.
         int promptLine = 2;
         if (this.garbageRows != 0 && this.visibleHeight == 0) {
            promptLine = 3;
            StringBuffer garbageLine = new StringBuffer(StringTable.getString(6));
            garbageLine.append(": ").append(this.garbageRows);
            canvas.drawText(garbageLine.toString(), this.screenWidth / 2, this.boardPixelHeight / 2 + this.borderWidth, 1);
         }

         canvas.drawText(StringTable.getString(7), this.screenWidth / 2, this.boardPixelHeight / 2 + this.borderWidth * promptLine, 1);
      }

   }

   private void paintNextPieces(SpriteCanvas canvas, int layout) {
      // layout is nextPiece. 0 draws three pieces in an L, 1 a column of three, and 2 a 2x2 square
      // of four. Other values draw nothing.
      int step = (this.textWidth - 4) / 3;
      int boxX = this.sidebarWidth + this.sideMargin * 3 / 2 - this.fontHeight / 2;
      int boxY = this.infoY - 1 - this.textWidth;
      int centerY = boxY + this.textWidth / 2;
      int centerX = boxX + this.fontHeight / 2;
      int topY = centerY - step;
      int bottomY = centerY + step;
      int leftX = centerX - step / 2;
      int rightX = centerX + step / 2;
      int upperY = centerY - step / 2;
      int lowerY = centerY + step / 2;
      canvas.setFont(2);
      canvas.drawFrame(39, boxX, boxY, 20);
      canvas.drawText(StringTable.getString(23), this.sidebarWidth + this.sideMargin * 3 / 2, this.infoY, 17);
      if (this.nextPieces != null) {
         int first = this.nextPieces[0];
         int second = this.nextPieces[1];
         int third = this.nextPieces[2];
         int fourth = this.nextPieces[3];
         switch (layout) {
            case 0:
               canvas.drawFrame(this.pieceColors[first], leftX, upperY, 3);
               canvas.drawFrame(this.pieceColors[second], leftX, lowerY, 3);
               canvas.drawFrame(this.pieceColors[third], rightX, lowerY, 3);
               return;
            case 1:
               canvas.drawFrame(this.pieceColors[first], centerX, topY, 3);
               canvas.drawFrame(this.pieceColors[second], centerX, centerY, 3);
               canvas.drawFrame(this.pieceColors[third], centerX, bottomY, 3);
               return;
            case 2:
               canvas.drawFrame(this.pieceColors[first], leftX, upperY, 3);
               canvas.drawFrame(this.pieceColors[second], rightX, upperY, 3);
               canvas.drawFrame(this.pieceColors[third], leftX, lowerY, 3);
               canvas.drawFrame(this.pieceColors[fourth], rightX, lowerY, 3);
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
         if ((super.gameState == 0 || super.gameState == 2) && (this.useTimer || this.initialized)) {
            if (super.gameState == 0) {
               // The countdown pauses while a chain is still being counted, unless initialized is
               // set.
               if (this.linesThisDrop == 0 || this.initialized) {
                  this.timeLeft -= dt;
               }

               // The clamp keeps formatTime and the timeout checks from seeing a negative value.
               if (this.timeLeft < 0) {
                  this.timeLeft = 0;
               }
            }

            this.timeText = this.formatTime(this.timeLeft);
         }

         this.elapsedTime += (long)dt;
         // Every 1000 ms of elapsedTime, frameDelay takes the number of update calls in the window
         // just ended; for example, 30 calls give 30. The first window is skipped, so frameDelay
         // keeps its reset value of 50 until then.
         if (this.elapsedTime - this.fpsWindowStart >= 1000L) {
            if (this.fpsWindowStart != 0L) {
               this.frameDelay = this.fpsCounter;
            }

            this.fpsCounter = 0;
            this.fpsWindowStart = this.elapsedTime;
         }

         ++this.fpsCounter;
         // The sprite sequences run only outside states 0 and 4.
         if (super.gameState != 0 && super.gameState != 4) {
            if (this.melodyA != null) {
               this.melodyA.update(dt);
            }

            if (this.melodyB != null) {
               this.melodyB.update(dt);
            }
         }

      }
   }

   private void readKeys() {
      int flags = this.keyFlags;
      this.paused = false;
      // This check runs before the held values are cleared below, so a key released this frame
      // still counts as input for one more frame.
      if (flags != 0 || this.downHeld != 0 || this.rightHeld != 0 || this.leftHeld != 0) {
         this.paused = true;
      }

      this.rotateHeld = 0;
      this.leftHeld = 0;
      this.rightHeld = 0;
      this.downHeld = 0;
      this.moveDy = 0;
      this.moveDx = 0;
      // downHeld is edge-triggered. Its bit is cleared at the end of this method, so holding the
      // key acts once per press.
      if ((flags & Tuning.bufferSize) != 0) {
         this.downHeld = 1;
      }

      if ((flags & Tuning.maxBuffer) != 0) {
         this.rotateHeld = 2;
      }

      // When both rotate keys are held, frameSize wins because it is assigned second.
      if ((flags & Tuning.frameSize) != 0) {
         this.rotateHeld = 1;
      }

      // invertKeys swaps which held value Tuning.borderWidth and Tuning.halfTile each set.
      if (!this.invertKeys) {
         if ((flags & Tuning.halfTile) != 0) {
            this.rightHeld = 1;
         }

         if ((flags & Tuning.borderWidth) != 0) {
            this.leftHeld = 1;
         }
      } else {
         if ((flags & Tuning.borderWidth) != 0) {
            this.rightHeld = 1;
            this.downHeld = 0;
         }

         if ((flags & Tuning.halfTile) != 0) {
            this.leftHeld = 1;
         }
      }

      // Movement applies only in state 0. When opposite directions are held, the later check wins.
      if (super.gameState == 0) {
         if ((flags & Tuning.borderWidth) != 0) {
            this.moveDx = -GameConfig.moveStep;
         }

         if ((flags & Tuning.halfTile) != 0) {
            this.moveDx = GameConfig.moveStep;
         }

         if ((flags & Tuning.playerSpeed) != 0) {
            this.moveDy = -GameConfig.moveStep;
         }

         if ((flags & Tuning.tileWidth) != 0) {
            this.moveDy = GameConfig.moveStep;
         }
      }

      // clearKeyFlags has no case for this bit, so this is the only place it is cleared.
      this.keyFlags &= ~Tuning.bufferSize;
   }

   private void updateState(int dt) {
      switch (super.gameState) {
         case 0: {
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
                     // One bomb is awarded per threshold, and pieceCount moves the threshold up
                     // one step each time. With bombScoreStep 1000, bombs come at 1000, 2000 and
                     // 3000. At most one is awarded per frame.
                     if (this.score >= Tuning.bombScoreStep * this.pieceCount) {
                        ++this.bombCount;
                        ++this.pieceCount;
                     }

                     if (this.bombCount > Tuning.maxBombs) {
                        this.bombCount = Tuning.maxBombs;
                     }
                  }

                  // Using a bomb needs the edge-triggered downHeld, so one press spends one bomb.
                  // The board change is applied in updateBoard through shakeBoard.
                  if (this.bombCount != 0 && this.paused && this.downHeld != 0 && this.bombReady) {
                     --this.bombCount;
                     if (this.bombCount <= 0) {
                        this.bombCount = 0;
                     }

                     this.shakeBoard = true;
                  }

                  if (this.paused && this.rotateHeld == 1 && MainMenu.cheatEntered) {
                     this.currentHeight = this.targetHeight;
                  }

                  if (this.paused && this.rotateHeld == 2 && MainMenu.cheatEntered) {
                     filled = this.maxHeight;
                  }

                  // Waiting for hintTime lets the chain display finish before the level advances.
                  // level stops rising at Tuning.msPerSecond.
                  if (this.targetHeight != -1 && this.currentHeight >= this.targetHeight && this.hintTime <= this.elapsedTime && this.level < Tuning.msPerSecond) {
                     ++this.level;
                     super.owner.showMessage(StringTable.getString(24));
                     super.owner.silenceSound();
                     super.owner.playSound(3);
                  }

                  // There is no game over while a chain is still being counted, that is while
                  // linesThisDrop is above 0.
                  if (filled >= this.maxHeight && this.linesThisDrop <= 0) {
                     super.gameState = 7;
                     super.stateTicks = 0;
                     super.owner.silenceSound();
                     super.owner.playSound(4);
                     super.owner.showMessage(StringTable.getString(26));
                  }

                  // The timer checks below apply only in timed play or when initialized is set.
                  if (!this.useTimer && !this.initialized) {
                     break;
                  }

                  if (this.timeLeft <= 0 && this.linesThisDrop <= 0) {
                     super.gameState = 7;
                     super.stateTicks = 0;
                     super.owner.silenceSound();
                     if (!this.initialized) {
                        super.owner.playSound(4);
                     }

                     super.owner.showMessage(StringTable.getString(28));
                  }

                  if (this.timeLeft / 1000 <= 10 && this.timeLeft / 1000 % 3 == 0) {
                  }
                  break;
               case 2:
                  if (this.paused && this.rotateHeld == 1 && MainMenu.cheatEntered) {
                     filled = this.maxHeight;
                  }

                  if (this.paused && this.rotateHeld == 2 && MainMenu.cheatEntered) {
                     this.currentHeight = this.targetHeight;
                  }

                  if (this.targetHeight != -1 && this.currentHeight >= this.targetHeight && this.hintTime <= this.elapsedTime) {
                     super.gameState = 7;
                     super.stateTicks = 0;
                     super.owner.playSound(4);
                     super.owner.showMessage(StringTable.getString(27));
                  }

                  if (filled >= this.maxHeight) {
                     int remaining = this.targetHeight - this.currentHeight;
                     // Each outstanding target row is worth level * levelBonusFactor. For example,
                     // 4 rows at level 3 with factor 10 adds 120.
                     this.score += remaining * (this.level * Tuning.levelBonusFactor);
                     if (this.level < Tuning.msPerSecond) {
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
               if (this.flashTimer >= Tuning.bannerDelay) {
                  this.showBanner = false;
                  this.flashTimer = 0;
               } else {
                  this.flashTimer += dt;
               }
            }

            // paintGrid zeroes dropCounter on every paint while fastMode is off. So this idle
            // game-over can only fire after BaseConfig.splashDelayMs has passed with fastMode set,
            // which means with playfield.dangerLevel above 2.
            if (this.dropCounter >= BaseConfig.splashDelayMs) {
               super.gameState = 7;
               super.stateTicks = 0;
               super.owner.silenceSound();
               super.owner.playSound(4);
               super.owner.showMessage(StringTable.getString(25));
            } else {
               this.dropCounter += dt;
            }

            // lastLevel is set back to level when the next round starts (states 3, 4 and 7), so
            // each level change enters state 4 only once.
            if (this.lastLevel != this.level) {
               super.gameState = 4;
               this.fastMode = false;
               super.stateTicks = 0;
               this.currentHeight = 0;
               this.visibleHeight = 0;
               this.matchTicks = 0;
               this.enterLevel(this.level);
               break;
            }

            this.updateFalling();
            break;
         }
         case 2:
            super.backgroundDrawn = false;
            if (this.paused && this.downHeld != 0) {
               super.gameState = 0;
            }
            break;
         case 3:
            if (this.paused && this.downHeld != 0) {
               this.gameOver = false;
               super.gameState = 2;
               this.enterLevel(this.level);
               super.backgroundDrawn = false;
               this.firstFrame = true;
               this.playfield.reset();
               this.nextPiece = -1;
               this.lastLevel = this.level;
               this.linesThisDrop = 0;
               this.matchTicks = 0;
               // Recomputes the bomb threshold from the current score so thresholds already passed
               // are not awarded again. For example, score 2500 with step 1000 gives pieceCount 3,
               // so the next bomb comes at 3000.
               this.pieceCount = this.score / Tuning.bombScoreStep + 1;
               this.keyFlags = 0;
            }
            break;
         case 4:
            super.backgroundDrawn = false;
            // updateFalling sets spawnReady once playfield.step(false) returns 0. Until then the
            // board keeps animating without scoring.
            if (this.spawnReady) {
               this.linesThisDrop = 0;
               this.timeLeft = Tuning.seedB;
               // The level switch waits until no dialog is open.
               if (!super.owner.dialogOpen) {
                  this.currentHeight = 0;
                  this.melodyB.reset();
                  // Even levels show the sprite overlay (states 5 and 6) before play. Odd levels
                  // go straight to state 2.
                  if (this.level % 2 == 0) {
                     super.gameState = 5;
                  } else {
                     super.gameState = 2;
                  }

                  this.spawnReady = false;
                  super.backgroundDrawn = false;
                  this.playfield.reset();
                  this.firstFrame = true;
                  this.nextPiece = -1;
                  this.lastLevel = this.level;
                  this.linesThisDrop = 0;
                  super.stateTicks = 1;
                  this.bonusPoints = 0;
                  this.keyFlags = 0;
                  this.flashTimer = 0;
               }
               break;
            }

            this.updateFalling();
            break;
         case 5:
            // 56 is the second argument of melodyB's last addFrame call, so state 6 begins when
            // that sequence reaches its end.
            if (this.melodyB.getFrame() == 56) {
               super.gameState = 6;
            }
            break;
         case 6:
            if (this.paused && this.downHeld != 0) {
               super.gameState = 2;
            }

            // In this state layer accumulates dt. The overlay closes on a key press or once layer
            // exceeds Tuning.connectTimeout * 8.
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
            this.fastMode = false;
            // The snapshot and save wait until no dialog is open. Until then this state repeats
            // every frame.
            if (!super.owner.dialogOpen) {
               // The saved values must be set before saveState, which reads them. gameOver is
               // already true, so the best records are updated too.
               this.savedScore = this.score;
               this.savedBonus = this.maxLevelClear;
               this.savedCombo = this.maxBonus;
               this.savedLevel = this.level;
               super.gameState = 8;
               super.owner.onEvent(43, null);
               super.backgroundDrawn = false;
               this.saveState();
               this.playfield.reset();
               this.firstFrame = true;
               this.nextPiece = -1;
               this.lastLevel = this.level;
               this.linesThisDrop = 0;
               super.stateTicks = 1;
               this.bonusPoints = 0;
               this.matchTicks = 0;
            }
            break;
         case 8:
            super.backgroundDrawn = false;
            break;
         case 1000:
            super.backgroundDrawn = false;
            break;
         default:
            // Any state not listed restarts the game clock at zero before play.
            this.pausedTime = this.elapsedTime;
            super.gameState = 0;
            break;
      }

      // Time spent outside the playing states is excluded from the game clock.
      boolean notPlaying = super.gameState != 0 && super.gameState != 4;
      // wasPlaying holds the previous frame's notPlaying value, so this block runs only when play
      // stops or resumes.
      if (notPlaying != this.wasPlaying) {
         if (notPlaying) {
            this.pauseStart = this.elapsedTime;
         } else {
            // Adds the length of the pause to pausedTime. For example, leaving play at elapsedTime
            // 10000 and returning at 13000 adds 3000, so lastTickTime picks up where it stopped
            // instead of jumping 3000 ms ahead and firing a drop at once.
            this.pausedTime += this.elapsedTime - this.pauseStart;
         }
      }

      if (!notPlaying) {
         // lastTickTime is the game clock used by updateBoard's drop timer and by markGroups and
         // removeCleared. It only advances in states 0 and 4.
         this.lastTickTime = this.elapsedTime - this.pausedTime;
      }

      this.wasPlaying = notPlaying;
   }

   private void enterLevel(int newLevel) {
      this.levelStarted = true;
      this.bombReady = false;
      // The result indexes levelColors, whose length is also Tuning.menuRowHeight.
      int messageIndex = this.playfield.nextRandom(Tuning.menuRowHeight);
      if (newLevel > 1) {
         super.transition.setText(StringTable.getString(this.levelColors[messageIndex]), true);
      }

      super.transition.setPosition(this.screenWidth / 2, this.boardPixelHeight / 2);
      super.transition.relayout();
      this.melodyA.play(1, true);
      // This is the level-start snapshot. saveState stores savedScore, so a resume restarts the
      // level with the score it began with.
      this.savedScore = this.score;
      this.savedBonus = this.maxLevelClear;
      this.savedCombo = this.maxBonus;
      this.savedLevel = this.level;
      // startLevel keeps the bomb count from the start of the level. saveState stores it, so a
      // resumed level starts with that many bombs.
      this.startLevel = this.bombCount;
      this.dropStreak = 0;
      this.showBanner = false;
      switch (super.gameMode) {
         case 1:
            if (newLevel > 1) {
               if (this.level % Tuning.minLevel == 0) {
                  this.rowFlag = true;
               } else {
                  this.rowFlag = false;
               }

               // Once garbage reaches GameConfig.retryDelay rows it is cleared. rowsCleared then
               // grows, and it is added to pieceSpeed below. comboCounter shrinks, and updateBoard
               // adds its extra cells on every comboCounter-th spawn.
               if (this.garbageRows >= GameConfig.retryDelay) {
                  ++this.rowsCleared;
                  --this.comboCounter;
                  this.garbageRows = 0;
                  if (this.pieceSpeed < Tuning.bonusTimer) {
                     this.tetrisCount = 0;
                  }
               } else {
                  // Otherwise garbage grows by one row per level. It starts at 2 once tetrisCount
                  // has reached Tuning.spawnCount.
                  if (this.garbageRows >= 0 && this.tetrisCount >= Tuning.spawnCount) {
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
                     this.rowsCleared = 0;
                  }
               }

               if (this.rowsPending) {
                  this.rowFlag = false;
               }

               if (this.tetrisCount < Tuning.spawnCount) {
                  ++this.tetrisCount;
               }

               // pieceSpeed is the colour count passed to nextRandom. Capping it at
               // Tuning.bonusTimer keeps indexes inside pieceColors, which has that length.
               this.pieceSpeed += this.rowsCleared;
               if (this.pieceSpeed >= Tuning.bonusTimer) {
                  this.pieceSpeed = Tuning.bonusTimer;
               }

               // Once both counts are at their caps, the target only grows, by titleRowHeight on
               // even levels. Before that it is panelMargin * tetrisCount; for example, 3 * 10
               // gives 30.
               if (this.tetrisCount == Tuning.spawnCount && this.pieceSpeed == Tuning.bonusTimer) {
                  if (this.level % 2 == 0) {
                     this.rowFlag = true;
                     this.targetHeight += Tuning.titleRowHeight;
                  } else {
                     this.rowFlag = false;
                  }

                  if (this.level % 4 == 0) {
                     this.rowsPending = true;
                     this.garbageRows = this.playfield.nextRandom(GameConfig.retryDelay - 1) + 1;
                  } else {
                     this.rowsPending = false;
                     this.garbageRows = 0;
                  }
               } else {
                  this.targetHeight = Tuning.panelMargin * this.tetrisCount;
               }

               if (this.targetHeight == Tuning.pauseDelay) {
                  this.targetHeight = Tuning.pauseDelay;
               }

               // dropInterval falls by 500 at levels 5, 15, 20, 25, 30, 35 and 40, and never goes
               // below 500.
               switch (newLevel) {
                  case 5:
                     this.dropInterval -= 500;
                     break;
                  case 15:
                     this.dropInterval -= 500;
                     break;
                  case 20:
                  case 25:
                  case 30:
                  case 35:
                  case 40:
                     this.dropInterval -= 500;
                     break;
                  default:
                     break;
               }

               if (this.dropInterval <= 500) {
                  this.dropInterval = 500;
                  return;
               }
               break;
            }

            // Starting values for levels 0 and 1.
            if (newLevel == 0) {
               this.pieceSpeed = 3;
               this.rowFlag = false;
               this.rowsPending = true;
               this.garbageRows = 3;
               this.targetHeight = Tuning.panelMargin * 4;
               this.rowsCleared = 1;
               return;
            }

            this.pieceSpeed = Tuning.iconRows;
            this.rowFlag = false;
            this.rowsPending = false;
            this.garbageRows = 0;
            this.targetHeight = Tuning.panelMargin;
            this.rowsCleared = 1;
            return;
         case 2:
            // Mode 2 runs the other way: pieceSpeed drops by rowsCleared each time the garbage
            // runs out.
            if (newLevel > 1) {
               if (this.level % Tuning.minLevel == 0) {
                  --this.comboCounter;
                  this.rowFlag = true;
               } else {
                  this.rowFlag = false;
               }

               if (this.garbageRows <= 0) {
                  ++this.rowsCleared;
                  ++this.tetrisCount;
                  this.garbageRows = GameConfig.retryDelay;
                  this.rowsPending = true;
               } else {
                  --this.garbageRows;
                  if (this.garbageRows > 0) {
                     this.rowsPending = true;
                  }

                  this.rowsCleared = 0;
               }

               this.pieceSpeed -= this.rowsCleared;
               // The floor is iconRows - 1 colours. At the floor the target shrinks by 5 rows per
               // level instead, never below 0.
               if (this.pieceSpeed <= Tuning.iconRows - 1) {
                  this.pieceSpeed = Tuning.iconRows - 1;
               }

               if (this.pieceSpeed == Tuning.iconRows - 1) {
                  this.targetHeight -= 5;
               } else {
                  this.targetHeight = GameConfig.rowHeight;
               }

               if (this.targetHeight <= 0) {
                  this.targetHeight = 0;
               }

               if (this.rowsPending) {
                  this.rowFlag = false;
                  return;
               }
               break;
            }

            this.pieceSpeed = Tuning.bonusTimer;
            this.rowFlag = false;
            this.rowsPending = true;
            this.garbageRows = GameConfig.retryDelay;
            this.targetHeight = GameConfig.rowHeight;
            this.tetrisCount = 1;
            break;
         default:
            break;
      }

   }

   private void updateFalling() {
      // No rows or pieces are spawned during the level transition in state 4.
      if (super.gameState != 4) {
         this.updateBoard();
      }

      this.playfield.advance(this.frameDelay);
      this.offsetX += this.moveDx;
      this.offsetY += this.moveDy;
      // tickCount - 1 is the index passed to placePiece for the most recent spawn.
      this.playfield.shift(this.tickCount - 1, this.moveDx, this.moveDy);
      if (super.gameState == 4) {
         if (this.playfield.step(false) == 0) {
            this.spawnReady = true;
         }
      } else {
         this.playfield.step(true);
      }

      int matched = 0;
      int cleared = 0;
      // Matching and clearing are skipped in state 4, so the old board settles without scoring.
      if (super.gameState != 4) {
         matched = this.playfield.markGroups((int)this.lastTickTime, this.repeatDelay);
         cleared = this.playfield.removeCleared((int)this.lastTickTime);
      }

      if (matched != 0) {
         ++this.matchTicks;
      }

      if (this.matchTicks > 0) {
         --this.matchTicks;
      }

      if (cleared != 0) {
         this.addScore(this.playfield.clearedColour, cleared);
         ++this.lockDelay;
         this.dropStreak = 0;
      }

      // Sound 6 keeps playing for as many frames as there were clearing frames. It is restarted
      // only after it has stopped.
      if (this.lockDelay > 0) {
         if (!SoundManager.isPlaying(6)) {
            super.owner.playSound(6);
         }

         --this.lockDelay;
      }

      this.linesThisDrop += matched;
      // idleTime measures game-clock time since the last match.
      this.idleTime = (int)((long)this.idleTime + (this.lastTickTime - this.prevTickTime));
      if (matched != 0) {
         this.idleTime = 0;
      }

      // Once the chain has settled, award its bonus. The chain stays open for a second after the
      // last match, long enough for cleared blocks to go and the blocks above to fall and match.
      if (this.idleTime > Tuning.mediumDelay) {
         if (this.linesThisDrop != 0) {
            if (super.gameMode == 2) {
               // Mode 2 shows the number of lines in the chain. Mode 1 shows the points earned
               // through addScore.
               this.lastClearCount = this.linesThisDrop;
            } else {
               this.lastClearCount = this.pendingScore;
            }

            this.hintTime = this.elapsedTime + (long)this.hintDuration;
            // With comboDivisor 4 and comboPoints 10, an 8-line chain adds 40 bonus points. A
            // count not divisible by comboDivisor needs more than turnLimit lines to earn the full
            // rate. The bonus is this chain's alone, so one still shown from the last chain is not
            // added to the score again.
            this.bonusPoints = 0;
            if (this.linesThisDrop % Tuning.comboDivisor == 0) {
               this.bonusPoints += this.linesThisDrop * Tuning.comboPoints / 2;
            } else if (this.linesThisDrop > Tuning.turnLimit) {
               this.bonusPoints += this.linesThisDrop * Tuning.comboPoints;
            }

            this.score += this.bonusPoints;
            if (super.gameMode == 1) {
               if (this.linesThisDrop > this.maxLevelClear) {
                  this.maxLevelClear = this.linesThisDrop;
               }

               if (this.bonusPoints > this.maxBonus) {
                  this.maxBonus = this.bonusPoints;
               }
            }

            // Longer chains add more time: one, two or three times Tuning.cacheDelay, depending on
            // the tier.
            if (this.useTimer) {
               if (this.linesThisDrop >= Tuning.flashCount && this.linesThisDrop < Tuning.gridSteps) {
                  this.timeLeft += Tuning.cacheDelay;
               }

               if (this.linesThisDrop >= Tuning.gridSteps && this.linesThisDrop < Tuning.hitRadius) {
                  this.timeLeft += Tuning.cacheDelay * 2;
               }

               if (this.linesThisDrop >= Tuning.hitRadius) {
                  this.timeLeft += Tuning.cacheDelay * 3;
               }
            }
         }

         // These are reset even when nothing matched, so the next chain starts from zero.
         this.linesThisDrop = 0;
         this.pendingScore = 0;
      }

      this.currentHeight += cleared;
      this.prevTickTime = this.lastTickTime;
      if (super.gameState != 4) {
         if (this.playfield.dangerLevel > 2) {
            this.fastMode = true;
         } else {
            this.fastMode = false;
         }

         this.visibleHeight = this.playfield.filledCells;
         switch (super.gameMode) {
            case 1:
               // Mode 1 ends when the filled count exceeds maxHeight and no chain is being
               // counted.
               if (this.visibleHeight > this.maxHeight && this.linesThisDrop <= 0) {
                  super.gameState = 7;
                  super.stateTicks = 0;
                  super.owner.silenceSound();
                  super.owner.playSound(4);
                  super.owner.showMessage(StringTable.getString(26));
               }
               break;
            case 2: {
               int remaining = this.targetHeight - this.currentHeight;
               // In mode 2 a full board advances the level instead of ending the game. The
               // remaining target rows are scored first.
               if (this.visibleHeight >= this.maxHeight) {
                  this.score += remaining * (this.level * Tuning.levelBonusFactor);
                  if (this.level < Tuning.msPerSecond) {
                     ++this.level;
                  }

                  super.gameState = 4;
                  super.stateTicks = 0;
                  this.fastMode = false;
                  this.enterLevel(this.level);
                  String remainingText = String.valueOf(remaining);
                  String bonusLabel = new StringBuffer().append(remainingText).append(" x ").toString();
                  new StringBuffer().append(bonusLabel).append(remaining * (this.level * Tuning.levelBonusFactor)).toString();
                  super.owner.showMessage(StringTable.getString(24));
                  super.owner.silenceSound();
                  super.owner.playSound(3);
                  this.currentHeight = 0;
                  this.visibleHeight = 0;
                  return;
               }
               break;
            }
            default:
               break;
         }
      }
   }

   private void updateBoard() {
      // With FLAG_SOFT_DROP set, lastTickTime is pinned to nextTickTime, so the drop interval
      // below never elapses and the spawn block is skipped. DEFAULT_FLAGS does not include this
      // bit.
      if ((this.optionFlags & FLAG_SOFT_DROP) != 0) {
         this.lastTickTime = this.nextTickTime;
      }

      if (this.shakeBoard) {
         // The bomb writes the row at index visibleRows - skipRows - 1. For example, filledCells 40
         // with 8 columns gives 40 / 8 / 2 = 2, so row visibleRows - 3.
         int skipRows = this.playfield.filledCells / this.columns / 2;
         this.shakeBoard = false;

         for (int col = 0; col < this.columns; ++col) {
            // pieceSpeed must be at least 1 here and below, since it is both the range of
            // nextRandom and a modulus.
            int color = this.playfield.nextRandom(this.pieceSpeed);
            this.playfield.setCell(col, this.visibleRows - skipRows - 1, color % this.pieceSpeed, -1);
         }

         super.backgroundDrawn = false;
      }

      // Spawns on the first frame after a reset, then once every dropInterval of game-clock time.
      // For example, dropInterval 2000 after a spawn at 10000 gives the next spawn at 12000.
      if (this.firstFrame || this.lastTickTime - (long)this.dropInterval >= this.nextTickTime) {
         if ((this.optionFlags & FLAG_SOFT_DROP) == 0) {
            int color = this.playfield.nextRandom(this.pieceSpeed);
            switch (super.gameMode) {
               case 1:
                  if (this.rowsPending) {
                     for (int col = 0; col < this.columns; ++col) {
                        for (int row = 0; row < this.garbageRows; ++row) {
                           // Colours advance by one per cell down each column. When pieceSpeed
                           // equals garbageRows, the next column starts from a fresh random
                           // colour.
                           this.playfield.setCell(col, this.visibleRows - row - 1, color++ % this.pieceSpeed, -1);
                        }

                        if (this.pieceSpeed == this.garbageRows) {
                           color = this.playfield.nextRandom(this.pieceSpeed);
                        }
                     }
                  }

                  if (this.rowFlag) {
                     // The floor of 1 keeps the modulo below from dividing by zero.
                     if (this.comboCounter <= 0) {
                        this.comboCounter = 1;
                     }

                     if (this.comboCounter != 0 && this.tickCount % this.comboCounter == 0) {
                        this.playfield.setCell(0, -1, color++ % this.pieceSpeed, -1);
                        this.playfield.setCell(1, 0, color++ % this.pieceSpeed, -1);
                        if (this.playfield.nextRandom(2) != 0) {
                           this.playfield.setCell(4, 0, color++ % this.pieceSpeed, -1);
                        }

                        this.playfield.setCell(5, -1, color % this.pieceSpeed, -1);
                     }
                  }
                  break;
               case 2:
                  ++this.dropStreak;
                  // Every Tuning.cellRowCount spawns, the target grows by a larger step. With
                  // cellRowCount 10 and bonusTargetStep 2, it rises by 2 at 10 spawns and by 4
                  // more at 20.
                  if (this.dropStreak % Tuning.cellRowCount == 0) {
                     this.targetHeight += Tuning.bonusTargetStep * (this.dropStreak / Tuning.cellRowCount);
                     this.bannerText = StringTable.getString(29);
                     this.showBanner = true;
                  }

                  if (this.rowsPending) {
                     for (int col = 0; col < this.columns; ++col) {
                        for (int row = 0; row < this.garbageRows; ++row) {
                           this.playfield.setCell(col, this.visibleRows - row - 1, color++ % this.pieceSpeed, -1);
                        }

                        if (this.pieceSpeed == this.garbageRows) {
                           color = this.playfield.nextRandom(this.pieceSpeed);
                        }
                     }
                  }

                  if (this.rowFlag) {
                     // Mode 2 keeps comboCounter at no less than Tuning.minLevel.
                     if (this.comboCounter <= Tuning.minLevel) {
                        this.comboCounter = Tuning.minLevel;
                     }

                     if (this.comboCounter != 0 && this.tickCount % this.comboCounter == 0) {
                        this.playfield.setCell(0, -1, color++ % this.pieceSpeed, -1);
                        this.playfield.setCell(1, 0, color++ % this.pieceSpeed, -1);
                        if (this.playfield.nextRandom(2) != 0) {
                           this.playfield.setCell(4, 0, color++ % this.pieceSpeed, -1);
                        }

                        this.playfield.setCell(5, -1, color % this.pieceSpeed, -1);
                     }
                  }
                  break;
               default:
                  break;
            }

            this.spawnPiece();
            // rowsPending is cleared after the first spawn, so garbage is laid once per level.
            this.rowsPending = false;
         }

         // This also runs with FLAG_SOFT_DROP set, keeping the timer base at the pinned value.
         this.nextTickTime = this.lastTickTime;
      }

      // firstFrame forces only one spawn.
      this.firstFrame = false;
   }

   private void spawnPiece() {
      int piece = this.nextPiece;
      int[] pieces = this.nextPieces;
      int centerColumn = this.columns / 2;
      // The piece is placed one column left of centre; with 6 or 7 columns that is column 2.
      // tickCount is incremented after use.
      this.playfield.placePiece(piece, centerColumn - 1, 0, this.tickCount++, pieces);
      // The preview for the following spawn is rolled straight away.
      this.nextPiece = this.playfield.nextRandom(Tuning.startDelay);
      this.pickPieces(this.pieceSpeed, this.nextPieces);
   }

   // Picks four piece colours; the last colour is rerolled when the roll exceeds the rare
   // threshold.
   private void pickPieces(int kinds, int[] pieces) {
      // rarePiece can only come up when kinds reaches Tuning.bonusTimer. kinds must be at least 2,
      // or the third loop never ends.
      int rarePiece = Tuning.bonusTimer - 1;
      int roll = this.playfield.nextRandom(Tuning.maxEntries);

      int first;
      // roll is drawn once. Above the threshold these loops retry until the result is not
      // rarePiece; at or below it, rarePiece is kept.
      while ((first = this.playfield.nextRandom(kinds)) == rarePiece && roll > Tuning.rareThreshold) {
      }

      int second;
      while ((second = this.playfield.nextRandom(kinds)) == rarePiece && roll > Tuning.rareThreshold) {
      }

      int third;
      do {
         int thirdRoll = this.playfield.nextRandom(Tuning.maxEntries);
         third = this.playfield.nextRandom(kinds);
         // third and fourth each use their own roll and get a single redraw, which may return
         // rarePiece again.
         if (third == rarePiece && thirdRoll > Tuning.rareThreshold) {
            third = this.playfield.nextRandom(kinds);
         }
      } while ((third == second || third == first) && first == second);

      int fourth;
      do {
         int fourthRoll = this.playfield.nextRandom(Tuning.maxEntries);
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

   private void addScore(int kind, int count) {
      int points = this.score;
      // Only mode 1 adds points here, and pendingScore collects them for the chain display. With
      // lineScore 100, kind 3 clearing 2 lines adds 150 * 2 = 300.
      switch (super.gameMode) {
         case 1:
            switch (kind) {
               case 0:
               case 1:
               case 2:
                  this.score += Tuning.lineScore * count;
                  break;
               case 3:
                  this.score += (Tuning.lineScore + Tuning.lineScore / 2) * count;
                  break;
               case 4:
                  this.score += Tuning.lineScore * 2 * count;
                  break;
               case 5:
                  this.score += (Tuning.lineScore * 2 + Tuning.lineScore / 2) * count;
                  break;
               case 6:
                  // Kind 6 also counts toward specialClears.
                  ++this.specialClears;
                  this.score += Tuning.specialScore * count;
                  break;
               default:
                  break;
            }

            points = this.score - points;
            this.totalLines += count;
            break;
         default:
            break;
      }

      this.pendingScore += points;
   }

   private void loadSavedState() {
      if (super.owner.gameData.soundOn) {
         this.level = super.owner.gameData.stage;
         this.score = super.owner.gameData.wins;
         this.garbageRows = super.owner.gameData.lives;
         this.tetrisCount = super.owner.gameData.coins;
         this.pieceSpeed = super.owner.gameData.items;
         super.gameMode = super.owner.gameData.difficulty;
         this.dropInterval = super.owner.gameData.timePlayed;
         this.useTimer = super.owner.gameData.musicOn;
         this.bombCount = super.owner.gameData.checkpoint;
         // lastLevel one below level marks that the level still has to be entered.
         this.lastLevel = this.level - 1;
         this.totalLines = super.owner.gameData.experience;
         this.maxBonus = super.owner.gameData.kills;
         this.maxLevelClear = super.owner.gameData.deaths;
         // enterLevel reapplies the level's progression on resume. So mode 1 rolls tetrisCount and
         // garbageRows back one step, and mode 2 raises garbageRows, which enterLevel lowers
         // again.
         if (super.gameMode == 1) {
            if (this.level > 1 && this.tetrisCount != 0) {
               --this.tetrisCount;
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

   public final void saveState() {
      // Nothing is written before the first enterLevel.
      if (!this.levelStarted) {
         return;
      }

      super.owner.gameData.stage = this.level;
      // Stores the level-start values savedScore and startLevel, so resuming restarts the current
      // level as it began.
      super.owner.gameData.wins = this.savedScore;
      super.owner.gameData.lives = this.garbageRows;
      super.owner.gameData.coins = this.tetrisCount;
      super.owner.gameData.items = this.pieceSpeed;
      super.owner.gameData.difficulty = super.gameMode;
      super.owner.gameData.timePlayed = this.dropInterval;
      // A game in progress leaves a snapshot to continue; a finished game leaves none.
      super.owner.gameData.soundOn = !this.gameOver;
      super.owner.gameData.experience = this.totalLines;
      super.owner.gameData.musicOn = this.useTimer;
      super.owner.gameData.checkpoint = this.startLevel;
      super.owner.gameData.kills = this.maxBonus;
      super.owner.gameData.deaths = this.maxLevelClear;
      // Best records are updated only at game over. They are kept separately for timed mode 1,
      // untimed mode 1 and mode 2.
      if (!this.gameOver) {
         return;
      }

      if (super.gameMode == 1) {
         if (this.useTimer) {
            if (this.savedLevel > super.owner.gameData.highScore) {
               super.owner.gameData.highScore = this.savedLevel;
            }

            if (this.savedScore > super.owner.gameData.misses) {
               super.owner.gameData.misses = this.savedScore;
            }
         } else {
            if (this.savedLevel > super.owner.gameData.rank) {
               super.owner.gameData.rank = this.savedLevel;
            }

            if (this.savedScore > super.owner.gameData.score) {
               super.owner.gameData.score = this.savedScore;
            }

            if (this.savedCombo > super.owner.gameData.bonus) {
               super.owner.gameData.bonus = this.savedCombo;
            }

            if (this.savedBonus > super.owner.gameData.hits) {
               super.owner.gameData.hits = this.savedBonus;
            }
         }
      } else {
         if (this.savedLevel > super.owner.gameData.bestTime) {
            super.owner.gameData.bestTime = this.savedLevel;
         }

         if (this.savedScore > super.owner.gameData.combo) {
            super.owner.gameData.combo = this.savedScore;
         }
      }
   }

   private void resetCounters() {
      this.level = 0;
      this.lastSeed = -1;
      this.optionFlags = DEFAULT_FLAGS;
      this.playfield.seed = this.playfield.initialSeed;
      this.score = 0;
      this.currentHeight = 0;
   }

   private void initKeyMap(boolean unused) {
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

   private void initTables() {
      int slotCount = Tuning.bonusTimer * Tuning.iconSize;

      // rowSlots and pieceSlots are passed to playfield.render.
      for (int i = 0; i < slotCount; ++i) {
         this.rowSlots[i] = 88 + i;
      }

      for (int i = 0; i < GameConfig.cursorSize; ++i) {
         this.pieceSlots[i] = 73 + i;
      }

      this.pieceColors[0] = 60;
      this.pieceColors[1] = 61;
      this.pieceColors[2] = 62;
      this.pieceColors[3] = 65;
      this.pieceColors[4] = 63;
      this.pieceColors[5] = 64;
      this.pieceColors[6] = 66;

      for (int i = 0; i < Tuning.menuRowHeight; ++i) {
         this.levelColors[i] = 90 + i;
      }

      this.fontSizes[0] = 30;
      this.fontSizes[1] = 31;
      this.fontSizes[2] = 32;
      this.fontSizes[3] = 33;
      this.fontSizes[4] = 34;
      this.fontSizes[5] = 35;
      this.fontSizes[6] = 36;
      this.fontSizes[7] = 37;
      this.fontSizes[8] = 38;
      this.fontSizes[9] = 39;
      this.fontSizes[10] = 40;
   }
}
