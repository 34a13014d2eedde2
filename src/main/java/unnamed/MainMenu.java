package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Drives the menus and the game screen through one LayerStack. Handlers never build screens
 * directly. They set screenState, and onFrame builds the matching screen on the next frame and
 * sets it back to 0.
 */
public final class MainMenu implements EventListener {
    private LayerStack layerStack;
    private MenuScreen loadingItem;
    private MenuScreen currentItem;
    private MenuScreen topButton;
    private MenuScreen bottomButton;
    private MenuScreen moreButton;
    public int screenState;   // screen to build on the next frame, 0 = none
    private int returnState;  // game mode to start (1 or 2)
    private boolean firstRun;
    public Screen currentScreen;
    public SaveData gameData = null;
    public int selectedIndex;    // highlighted item of the option list
    public int savedIndex; // game mode of the last started game
    public int targetCount;
    public boolean resumeFlag;
    public boolean pendingConfirm;
    public boolean dialogOpen;  // set while a message dialog is showing
    public static boolean initialized = false;
    public static int[] keyCodes = new int[]{49, 57, 55, 51, 52, 54}; // key codes of '1', '9', '7', '3', '4', '6'
    public static int pendingCount = 0;
    public static int tickCount = 0;  // frames handled by onFrame
    public static boolean showFull = false;
    public static boolean launchingWeb = false;  // set while a download page is being opened
    /**
     * Event 53 picks an entry with MenuScreen.linkIndex - 3. Events 51 and 52 keep linkIndex in
     * 3..6, so the index stays in 0..3, one per entry.
     */
    public static final String[] urls = new String[]{"http://portal.example:80/W/server/123/directcontent/1960", "http://portal.example:80/W/server/123/directcontent/Bowling_Upgrade", "http://portal.example:80/W/server/123/directcontent/1756", "http://portal.example:80/Wap/server/123/directservice/0/Default%20package"};
    public static int screenWidth;  // screen coordinates
    public static int screenHeight;

    public MainMenu() {
        currentItem = null;
        resumeFlag = false;
        savedIndex = 0;
        firstRun = true;
        pendingConfirm = false;
        dialogOpen = false;
        selectedIndex = 0;
    }

    public final boolean isReady() {
        return false;
    }

    private void buildMainMenu() {
        screenWidth = BaseScene.getScreenWidth();
        screenHeight = BaseScene.getScreenHeight();

        // Only a zero first reading falls back to 0xf0 by 0x140 (240 by 320); both values are
        // replaced together.
        if (screenWidth == 0) {
            screenWidth = 0xf0;
            screenHeight = 0x140;
        }

        BaseScreen root = new BaseScreen();
        // The bindings below use mapped key codes, as on the menu screens.
        root.mapKeys = true;
        ButtonWidget border;
        (border = new ButtonWidget(0, 3)).setPosition(screenWidth / 2, screenHeight / 2);
        root.addChild(border, 0);
        root.addHandler(this);
        // Key -106 sends event 29, which quits. Key -105 and the timeout both send event 38, which
        // removes this layer and sets state 2.
        root.addTrigger(-106, 29, null);
        root.addTrigger(-105, 38, null);
        root.addObserver(this);
        root.setTimer(2000, 38, 1);
        root.setStyle(0xffffff, -1, false);
        layerStack.pushItem(root);
    }

    public final void start() {
        // State 101 makes the first onFrame build the intro.
        screenState = 101;
        gameData = new SaveData();  // save file data (score, level, options)
        layerStack = new LayerStack();
        // When loading works, firstRun keeps the true set in the constructor. Otherwise it takes
        // the result of writing the defaults. State 2 adds button 0xc only when firstRun is false.
        if (!loadGameData()) {
            // no save data yet
            firstRun = saveGameData();
        }

        // Music (maxMana) and effects (gold) always start off after loading, whatever was saved.
        // Events 14 and 15 set both together.
        gameData.maxMana = 0;
        gameData.gold = 0;
        StringTable.getString(0);
    }

    public final void saveAndPause() {
        // The cast holds because currentScreen is only ever assigned a GameScreen in this class.
        if (currentScreen != null) {
            ((GameScreen)currentScreen).saveState();
        }

        saveGameData();
    }

    private static void resetDisplay() {
        SpriteCanvas.unloadImage(72);
        SpriteCanvas.unloadImage(79);
        // For example, if bonusTimer times iconSize is 4, images 88 to 91 are freed along with 72
        // and 79.
        int count = Tuning.bonusTimer * Tuning.iconSize;

        for(int i = 0; i < count; ++i) {
            SpriteCanvas.unloadImage(88 + i);
        }

        System.gc();
    }

    public final void handlePointer(int x, int y) {
        layerStack.sendTopPointer(x, y);
    }

    public final boolean handleKey(int key) {
        return layerStack.handleKeyPress(key);
    }

    public final boolean handleRelease(int key) {
        return layerStack.handleKeyRelease(key);
    }

    public static void clearSoundQueue() {
        SoundManager.stopAllPlayers();
    }

    /**
     * Music restarts only with no game running, or when the game's gameState is 8.
     */
    public final void resumeScreen() {
        if (currentScreen == null) {
            toggleSound(gameData.maxMana != 0);
        } else if (currentScreen.gameState == 8) {
            toggleSound(gameData.maxMana != 0);
        }

    }

    public final void markPaused() {
        // A running game with gameState below 7 gets the continue screen next frame, unless one is
        // already up. An open message dialog is removed first, so the continue screen lands
        // directly above the game. For that, dialogOpen must match the stack.
        if (currentItem == null && currentScreen != null && currentScreen.gameState < 7) {
            screenState = 7;
            if (dialogOpen) {
                layerStack.removeTop();
                dialogOpen = false;
            }
        }

        if (currentScreen != null) {
            currentScreen.backgroundDrawn = false;
        }

        layerStack.redrawAll = true;
    }

    public final void onFrame(int dt) {
        // Layers removed during the last frame are freed before any case below pushes new ones.
        layerStack.disposeRemoved();
        // Each case runs once: screenState goes back to 0 so the same screen is not pushed again
        // next frame.
        switch(this.screenState) {
            case 2:
                SpriteCanvas.unloadImage(0);
                showLoadingItem();
                screenState = 0;

                addButton(0xd);
                if (!firstRun) {
                    addButton(0xc);
                }
                break;
            case 3:
                showOptions();
                screenState = 0;
                break;
            case 4:
                showTopButton();
                screenState = 0;
                break;
            case 5:
                showBottomButton();
                screenState = 0;
                break;
            case 6:
                showHelp();
                screenState = 0;
                break;
            case 7:
                showContinue();
                screenState = 0;
                break;
            case 8:
                // start the game
                layerStack.moveAllToRemoved();
                // Everything on the stack is dropped, and images 0 to 94 are unloaded before the
                // game screen is built.
                loadingItem = null;
                currentItem = null;
                // This is kept so event 20 can start the same mode again.
                savedIndex = returnState;
                for(int i = 0; i < 95; ++i) {
                    SpriteCanvas.unloadImage(i);
                }

                startGame(returnState);
                screenState = 0;
                break;
            case 9:
                resetDisplay();
                // Return from a game: the second disposeRemoved frees the game screen before
                // screen 4 is pushed. Clearing returnState and savedIndex makes event 20 open
                // state 3 again instead of a game.
                layerStack.moveAllToRemoved();
                currentItem = null;
                loadingItem = null;
                currentScreen = null;
                layerStack.disposeRemoved();
                showLoadingItem();
                returnState = 0;
                savedIndex = 0;
                screenState = 0;
                toggleSound(gameData.maxMana != 0);
                break;
            case 10:
                currentItem = null;
                loadingItem = null;
                showLevelPrompt();
                gameData.soundOn = false;
                screenState = 0;
                break;
            case 48: {
                // showFull, set by event 39, picks message 42 over 41. Only the 42 variant
                // restarts music; the other gets NO_COLOR.
                int msgId = showFull ? 42 : 41;
                MenuScreen dialog;
                (dialog = new MenuScreen(this, 0x12, StringTable.getString(msgId))).anchor = 3;
                dialog.setPosition(screenWidth / 2, screenHeight / 2);
                if (!showFull) {
                    dialog.setStyle(BaseScreen.NO_COLOR, -1, false);
                } else {
                    toggleSound(gameData.maxMana != 0);
                }

                layerStack.pushItem(dialog);
                screenState = 0;
                break;
            }
            case 50:
                moreButton = new MenuScreen(this, 0x14, "Get More");
                moreButton.anchor = 3;
                moreButton.setPosition(screenWidth / 2, screenHeight / 2);
                layerStack.pushItem(moreButton);
                screenState = 0;
                break;
            case 101:
                // intro
                buildMainMenu();
                screenState = 0;
                break;
            default:
                break;
        }

        layerStack.refreshStack(dt);
        ++tickCount;
    }

    public final void handleInput(SpriteCanvas canvas) {
        // State 46 draws one label-only OptionMenu and switches to 9, so the next frame performs
        // the state 9 teardown.
        if (screenState == 46) {
            screenState = 9;
            OptionMenu overlay;
            (overlay = new OptionMenu(true)).draw(canvas);
        } else {
            layerStack.renderAll(canvas);
        }

    }

    private void showLoadingItem() {
        SpriteCanvas.unloadImage(0);

        // This is pushed at most once until loadingItem is cleared by states 8, 9 or 10.
        // resumeFlag is cleared only on that push.
        if (loadingItem == null) {
            this.loadingItem = new MenuScreen(this, 4, null);
            this.loadingItem.setStyle(0, -1, false);
            this.loadingItem.anchor = 3;
            this.loadingItem.setPosition(screenWidth / 2, screenHeight / 2);
            this.resumeFlag = false;
            this.layerStack.pushItem(loadingItem);
        }
    }

    public final void showMessage(String text) {
        MenuScreen dialog;
        (dialog = new MenuScreen(this, 11, text)).anchor = 3;
        dialog.setPosition(screenWidth / 2, screenHeight / 2);
        dialog.showsBelow = true;
        dialog.updatesBelow = true;
        dialog.addObserver(this);
        dialog.addTrigger(-106, 11, null);
        dialog.addTrigger(-105, 11, null);
        dialog.setTimer(2000, 11, 1);
        dialogOpen = true;
        layerStack.pushItem(dialog);
    }

    private void addButton(int id) {
        MenuScreen button;
        (button = new MenuScreen(this, id, null)).anchor = 3;
        button.setPosition(screenWidth / 2, screenHeight / 2);
        layerStack.pushItem(button);
    }

    private void showContinue() {
        // The continue screen is pushed once, but the game is frozen on every call.
        if (currentItem == null) {
            currentItem = new MenuScreen(this, 9, null);
            currentItem.anchor = 3;
            currentItem.setPosition(screenWidth / 2, screenHeight / 2);
            layerStack.pushItem(currentItem);
            ((MenuScreen)currentItem).showsBelow = true;
            currentItem.updatesBelow = true;
        }

        currentScreen.freeze();
    }

    private void showLevelPrompt() {
        MenuScreen prompt;
        (prompt = new MenuScreen(this, 17, null)).anchor = 3;
        prompt.setPosition(screenWidth / 2, screenHeight / 2);
        // When wins exceed targetCount, message 86 goes on top, and pendingConfirm makes its
        // closing (event 11) restart music. Otherwise music restarts at once.
        layerStack.pushItem(prompt);

        // the last result beat the target
        if (gameData.wins > targetCount) {
            MenuScreen item;
            (item = new MenuScreen(this, 11, StringTable.getString(86))).anchor = 3;
            item.setPosition(screenWidth / 2, screenHeight / 2);
            item.showsBelow = true;
            item.updatesBelow = true;
            item.addHandler(this);
            item.addObserver(this);
            item.addTrigger(-106, 11, null);
            item.addTrigger(-105, 11, null);
            item.setTimer(2000, 11, 1);
            layerStack.pushItem(item);
            pendingConfirm = true;
        } else {
            pendingConfirm = false;
            // Stopping all players first lets the next call move to the next track instead of
            // finding the old one still playing.
            toggleSound(false);
            toggleSound(gameData.maxMana != 0);
        }

    }

    private void showOptions() {
        MenuScreen opt;
        (opt = new MenuScreen(this, 8, null)).anchor = 3;
        opt.setPosition(screenWidth / 2, screenHeight / 2);
        layerStack.pushItem(opt);
        // Screen 10 goes above screen 8 only while soundOn is set. State 10 and event 13 clear it.
        if (gameData.soundOn) {
            MenuScreen item;
            (item = new MenuScreen(this, 10, null)).anchor = 3;
            item.setPosition(screenWidth / 2, screenHeight / 2);
            layerStack.pushItem(item);
        }

    }

    private void showTopButton() {
        topButton = new MenuScreen(this, 5, null);
        topButton.anchor = 3;
        topButton.setPosition(screenWidth / 2, screenHeight / 2);
        layerStack.pushItem(topButton);
    }

    private void showBottomButton() {
        bottomButton = new MenuScreen(this, 6, null);
        bottomButton.anchor = 3;
        bottomButton.setPosition(screenWidth / 2, screenHeight / 2);
        layerStack.pushItem(bottomButton);
    }

    private void showHelp() {
        MenuScreen help;
        (help = new MenuScreen(this, 7, null)).anchor = 3;
        help.setPosition(screenWidth / 2, screenHeight / 2);
        layerStack.pushItem(help);
    }

    private void startGame(int mode) {
        // With a game already present this only removes the top layer. A new game is built only
        // when currentScreen is null, as event 19 and state 9 arrange.
        if (currentScreen != null) {
            layerStack.removeTop();
        } else {
            saveGameData();
            pendingConfirm = false;
            currentScreen = new GameScreen(this, mode);
            currentScreen.setStyle(0, -1, false);
            currentScreen.anchor = 3;
            currentScreen.setPosition(screenWidth / 2, screenHeight / 2);
            layerStack.pushItem(currentScreen);
            pauseSound();

            // Mode 1 resumed aims at misses, mode 1 fresh at score, and any other mode at combo.
            if (returnState == 1) {
                if (resumeFlag) {
                    targetCount = gameData.misses;
                } else {
                    targetCount = gameData.score;
                }
            } else {
                targetCount = gameData.combo;
            }

        }
    }

    private void applySoundToggle(int id, boolean on) {
        // Music needs maxMana nonzero; playSound below likewise needs gold nonzero.
        if (gameData.maxMana != 0) {
            SoundManager.playMusic(id, on);
        }
    }

    public final void playSound(int id) {
        if (gameData.gold != 0) {
            SoundManager.playSfx(id, false);
        }
    }

    private void pauseSound() {
        if (gameData.maxMana != 0) {
            SoundManager.stopMusicIfPlaying();
        }
    }

    public final void silenceSound() {
        if (gameData.maxMana != 0 || gameData.gold != 0) {
            SoundManager.stopAllPlayers();
        }
    }

    public final void toggleSound(boolean on) {
        if (on) {
            int next;
            // Tracks cycle 0, 1, 2, 0: level 2 wraps to 0.
            if ((next = gameData.level + 1) > 2) {
                next = 0;
            }

            // The track advances only when the current one has stopped, so repeated calls while
            // music plays change nothing.
            if (!SoundManager.isPlaying(gameData.level)) {
                gameData.level = next;
                applySoundToggle(next, true);
            }
        } else {
            SoundManager.stopAllPlayers();
        }

    }

    public final void onDialogResult(int condition) {
        switch(condition) {
            // These are the same closing steps as event 11 in onEvent, except that selectedIndex
            // is kept.
            case 0xb:
                if (pendingConfirm) {
                    toggleSound(false);
                    toggleSound(gameData.maxMana != 0);
                    pendingConfirm = false;
                }

                layerStack.removeTop();
                dialogOpen = false;
                screenState = 0;
                break;
            case 0x26:
                layerStack.removeTop();
                screenState = 2;
                return;
            default:
                break;
        }

    }

    /**
     * Stacks count MenuItems at parent.width / 2 + xPadding, one rowHeight apart, and links them
     * for focus moves. The id arrays need at least count entries, and 44 means no left or right
     * binding. count must be at least 2, because the first and last items always look up a
     * neighbour.
     */
    public final void addButtonRow(Container parent, int itemStyle, int focusStyle, int[] textIds, int[] exitIds, int[] rightIds, int[] leftIds, int count, int xPadding, boolean topMargin) {
        MenuItem[] rowItems = new MenuItem[count];
        // center horizontally
        int screenCenterX = parent.width / 2;
        int rowHeight = SpriteCanvas.getFontHeight(itemStyle) + BaseConfig.lineSpacing;
        int y;
        if (topMargin) {
            // Example with height 320, rowHeight 20 and count 4: anchored gives 20 + (320 - 20 -
            // 80) / 2 = 130, unanchored gives (320 - 80) / 2 = 120. A negative start (rows taller
            // than the parent) clamps to 0.
            y = rowHeight + (parent.height - rowHeight - rowHeight * count) / 2;
        } else {
            y = (parent.height - rowHeight * count) / 2;
        }

        if (y < 0) {
            y = 0;
        }

        int i = 0;
        while (i < count) {
            rowItems[i] = new MenuItem(StringTable.getString(textIds[i]), itemStyle, focusStyle);
            rowItems[i].addHandler(this);

            if (exitIds != null) {
                rowItems[i].addTrigger(-105, exitIds[i], null);
            }

            if (rightIds != null && rightIds[i] != 44) {
                rowItems[i].addTrigger(-103, rightIds[i], null);
            }

            if (leftIds != null && leftIds[i] != 44) {
                rowItems[i].addTrigger(-104, leftIds[i], null);
            }

            rowItems[i].anchor = 17;
            rowItems[i].setPosition(screenCenterX + xPadding, y);
            parent.addChild(rowItems[i], 5);
            y += rowHeight;
            ++i;
        }

        (rowItems[0]).active = true;

        // link each item to its neighbours
        for(i = 0; i < count; ++i) {
            // Key -102 sends event 100 with the next item and -101 with the previous one. The ends
            // do not wrap.
            if (i == 0) {
                rowItems[i].addTrigger(-102, 100, rowItems[i + 1]);
            } else if (i == count - 1) {
                rowItems[i].addTrigger(-101, 100, rowItems[i - 1]);
            } else {
                rowItems[i].addTrigger(-102, 100, rowItems[i + 1]);
                rowItems[i].addTrigger(-101, 100, rowItems[i - 1]);
            }
        }

    }

    /**
     * This takes at most 16 rows, the array size. Each binding carries its row index, so onEvent
     * can restore selectedIndex when the list is rebuilt. selectedIndex must be below count, and
     * count at least 2.
     */
    public final void addVectorButtonRow(Container parent, int itemType, int focusType, Vector strings, Vector exitIds, Vector rightIds, Vector leftIds, int count, boolean alignRight) {
        MenuItem[] items = new MenuItem[16];
        int x = SpriteCanvas.getFontHeight(itemType) / 2;
        int rowHeight = SpriteCanvas.getFontHeight(itemType) + BaseConfig.lineSpacing;
        int offset = 0;
        int y;
        // One row of top margin, as in the anchored layout: 4 rows of 20 in 320 start at 20 + (320
        // - 100) / 2 = 130.
        if ((y = rowHeight + (parent.height - rowHeight * (count + 1)) / 2) < 0) {
            y = 0;
        }

        // Right-aligned rows end half a font height from the right edge, shifted left by each
        // label's focused width.
        if (alignRight) {
            x = parent.width - x;
        }

        int i = 0;

        while(i < count) {
            items[i] = new MenuItem(StringTable.getString(((Integer)strings.elementAt(i)).intValue()), itemType, focusType);
            items[i].addHandler(this);

            if (exitIds != null) {
                items[i].addTrigger(-105, ((Integer)exitIds.elementAt(i)).intValue(), new Integer(i));
            }

            if (rightIds != null && ((Integer)rightIds.elementAt(i)).intValue() != 44) {
                items[i].addTrigger(-103, ((Integer)rightIds.elementAt(i)).intValue(), new Integer(i));
            }

            if (leftIds != null && ((Integer)leftIds.elementAt(i)).intValue() != 44) {
                items[i].addTrigger(-104, ((Integer)leftIds.elementAt(i)).intValue(), new Integer(i));
            }

            if (alignRight) {
                offset = SpriteCanvas.stringWidth(focusType, items[i].label);
            }

            items[i].anchor = 20;
            items[i].setPosition(x - offset, y);
            parent.addChild(items[i], 5);
            y += rowHeight;
            ++i;
        }

        (items[selectedIndex]).active = true;

        for(i = 0; i < count; ++i) {
            if (i == 0) {
                items[i].addTrigger(-102, 100, items[i + 1]);
            } else if (i == count - 1) {
                items[i].addTrigger(-101, 100, items[i - 1]);
            } else {
                items[i].addTrigger(-102, 100, items[i + 1]);
                items[i].addTrigger(-101, 100, items[i - 1]);
            }
        }

    }

    public final boolean onEvent(int event, Object obj) {
        boolean eaten = false;
        switch(event) {
            case 11:
                selectedIndex = 0;  // reset cursor position
                if (pendingConfirm) {
                    toggleSound(false);
                    toggleSound(gameData.maxMana != 0);
                    pendingConfirm = false;
                }

                layerStack.removeTop();
                screenState = 0;
                dialogOpen = false;
                eaten = true;
                break;
            case 12:
                returnState = gameData.difficulty;
                screenState = 8;
                eaten = true;
                break;
            case 13:
                layerStack.removeTop();
                gameData.soundOn = false;
                screenState = 0;
                eaten = true;
                break;
            case 14:
                layerStack.removeTop();
                screenState = 0;
                // Event 14 turns music and effects on, event 15 turns both off. Both end in state
                // 48, which shows the confirmation.
                gameData.gold = 1;
                gameData.maxMana = 1;
                toggleSound(true);
                screenState = 48;
                return true;
            case 15:
                layerStack.removeTop();
                screenState = 0;
                gameData.gold = 0;
                gameData.maxMana = 0;
                screenState = 48;
                return true;
            case 16:
                targetCount = gameData.score;
                returnState = 1;
                screenState = 8;
                eaten = true;
                break;
            case 17:
                targetCount = gameData.combo;
                returnState = 2;
                screenState = 8;
                eaten = true;
                break;
            case 18:
                resumeFlag = true;
                targetCount = gameData.misses;
                returnState = 1;
                screenState = 8;
                return false;
            case 19:
                layerStack.moveAllToRemoved();
                currentScreen = null;
                returnState = savedIndex;
                screenState = 8;
                eaten = true;
                break;
            case 20:
                if (savedIndex != 0) {
                    returnState = savedIndex;
                    screenState = 8;
                } else {
                    screenState = 3;
                }

                eaten = true;
                break;
            case 21:
                screenState = 6;
                eaten = true;
                break;
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 45: {
                // The music and effects flags clamp to 0..1 and volume to 0..2. Event 45 cycles
                // volume instead: 2 becomes 3, then 0. Events 22 and 23 stop at the ends.
                int oldMusic = gameData.maxMana;
                int oldSound = gameData.gold;
                int oldVolume = gameData.maxHealth;
                if (event == 24) {
                    gameData.maxMana--;
                } else if (event == 25) {
                    gameData.maxMana++;
                } else if (event == 26) {
                    gameData.gold--;
                } else if (event == 27) {
                    gameData.gold++;
                }

                if (event == 45) {
                    gameData.maxHealth++;
                    gameData.maxHealth = gameData.maxHealth > 2 ? 0 : gameData.maxHealth;
                }

                if (event == 22) {
                    gameData.maxHealth--;
                } else if (event == 23) {
                    gameData.maxHealth++;
                }

                if (gameData.maxHealth < 0) {
                    gameData.maxHealth = 0;
                }

                if (gameData.maxHealth > 2) {
                    gameData.maxHealth = 2;
                }

                if (gameData.maxMana < 0) {
                    gameData.maxMana = 0;
                }

                if (gameData.maxMana > 1) {
                    gameData.maxMana = 1;
                }

                if (gameData.gold < 0) {
                    gameData.gold = 0;
                }

                if (gameData.gold > 1) {
                    gameData.gold = 1;
                }

                // the screen below the options list
                MenuScreen below = (MenuScreen) layerStack.activeItems.elementAt(layerStack.activeItems.size() - 2);
                // This needs at least two layers. Above screen 4, a music or volume change
                // restarts music. Elsewhere, a changed effects flag plays effect 5 as feedback,
                // and any other change stops all players.
                if (oldMusic != gameData.maxMana || oldVolume != gameData.maxHealth) {
                    SoundManager.stopMusicIfPlaying();
                }

                int stopAll = 1;
                if (oldSound != gameData.gold && below.mode != 4) {
                    playSound(5);
                    stopAll = 0;
                }

                if (below.mode == 4) {
                    if (oldMusic != gameData.maxMana || oldVolume != gameData.maxHealth) {
                        toggleSound(gameData.maxMana != 0);
                    }
                } else if (stopAll != 0) {
                    toggleSound(false);
                }

                // The list is replaced by a fresh screen 7 with the row from the event focused.
                // refreshStack(0) lays it out before the next draw.
                layerStack.removeTop();
                if (event != 24 && event != 25) {
                    if (event != 26 && event != 27) {
                        selectedIndex = ((Integer) obj).intValue();
                    } else {
                        selectedIndex = ((Integer) obj).intValue();
                    }
                } else {
                    selectedIndex = ((Integer) obj).intValue();
                }

                showHelp();
                layerStack.refreshStack(0);
                eaten = true;
                break;
            }
            case 28:
                addButton(14);
                return true;
            case 29:
                BaseScene.exitApp();
                return true;
            case 30:
                selectedIndex = ((Integer) obj).intValue();
                addButton(16);
                return true;
            case 31:
                // Two layers are removed, the prompt and the list below it, before screen 7
                // reopens.
                gameData.reset(false);
                layerStack.removeTop();
                layerStack.removeTop();
                showHelp();
                return true;
            case 32:
                screenState = 4;
                eaten = true;
                break;
            case 33:
            case 34:
                topButton.changeAboutPage(event == 33 ? -1 : 1);
                eaten = true;
                break;
            case 35:
                screenState = 5;
                eaten = true;
                break;
            case 36:
            case 37:
                bottomButton.changeInfoPage(event == 36 ? -1 : 1);
                eaten = true;
                break;
            case 38:
                layerStack.removeTop();
                screenState = 2;
                return true;
            case 39:
                showFull = true;
                screenState = 9;
                eaten = true;
                break;
            case 40:
                screenState = 7;
                eaten = true;
                break;
            case 41:
                layerStack.removeTop();
                // Clearing currentItem lets markPaused show the continue screen again.
                currentItem = null;
                currentScreen.unfreeze();
                screenState = 0;
                eaten = true;
                break;
            case 42:
                addButton(15);
                return true;
            case 43:
                screenState = 48;
                eaten = true;
                break;
            case 47:
                try {
                    // launchingWeb stays set after the call returns; only a thrown error clears
                    // it.
                    launchingWeb = true;
                    BaseScene.openPlatformUrl("http://portal.example:80/W/server/123/directcontent/2163");
                } catch (Throwable e) {
                    e.printStackTrace();
                    launchingWeb = false;
                }
                return true;
            case 49:
                screenState = 50;
                return true;
            case 51:
                // linkIndex cycles 3..6: down from 3 wraps to 6, up from 6 wraps to 3. The old
                // item is unselected before the index moves.
                moreButton.childAt(MenuScreen.linkIndex).enabled = false;
                MenuScreen.linkIndex--;
                if (MenuScreen.linkIndex == 2) {
                    MenuScreen.linkIndex = 6;
                }
                moreButton.childAt(MenuScreen.linkIndex).enabled = true;
                eaten = true;
                break;
            case 52:
                moreButton.childAt(MenuScreen.linkIndex).enabled = false;
                MenuScreen.linkIndex++;
                if (MenuScreen.linkIndex == 7) {
                    MenuScreen.linkIndex = 3;
                }
                moreButton.childAt(MenuScreen.linkIndex).enabled = true;
                eaten = true;
                break;
            case 53:
                try {
                    // The app quits only when openPlatformUrl returns true. Any exception is
                    // dropped and the screen stays.
                    if (BaseScene.openPlatformUrl(urls[MenuScreen.linkIndex - 3])) {
                        BaseScene.exitApp();
                    }
                } catch (Exception e) {}
                eaten = true;
                break;
            default:
                break;
        }
        return eaten;
    }

    // reads the saved options and scores from record 2
    private boolean loadGameData() {
        byte[] data;
        // Returns false when record 2 is absent or gameData is null, otherwise whatever
        // gameData.load reports.
        if ((data = ResourceLoader.readRecord(2)) == null) {
            return false;
        }

        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);

        if (gameData != null) {
            return gameData.load(dis);
        } else {
            return false;
        }
    }

    // writes the options and scores to record 2
    public final boolean saveGameData() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);

        // Returns true only when both serialising and writing record 2 succeed.
        if (gameData != null && 
            gameData.save(out) && 
            ResourceLoader.writeRecord(2, baos.toByteArray(), null)) {
                return true;
        } else {
            return false;
        }
    }
}
