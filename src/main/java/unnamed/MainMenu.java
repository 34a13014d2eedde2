/*
 * Runs the app's menus and game start-up as a state machine driven once per frame. Key, timer and
 * button events arrive through onEvent and onTimerEvent, which mostly set screenState, remove the
 * top layer or edit gameData. The next onFrame then builds the matching screen and pushes it onto
 * layerStack before refreshing the whole stack. gameData holds the options and scores, read from
 * and written to record 2 through data streams. start must run before any frame or input call,
 * because it creates layerStack and queues the intro state. Every sound call goes through
 * SoundManager and is gated by gameData.music or gameData.effects.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * The screens it builds get this object as handler or observer, so their trigger and timer event
 * numbers come back to onEvent and onTimerEvent; for example, event 38 from the intro is handled
 * in both.
 */
public final class MainMenu implements EventListener {
    /**
     * Created only in start; every input, frame and render method uses it, so none may run before
     * start.
     */
    private LayerStack layerStack;
    private MenuScreen menuScreen;
    /**
     * Non-null while the continue screen is up, so markPaused and showPause never stack a second
     * one; event 41 and states 8 to 10 clear it.
     */
    private MenuScreen pauseScreen;
    private MenuScreen helpScreen;
    private MenuScreen recordsScreen;
    /**
     * Set only by state 50; events 51 and 52 read it, so they rely on that state having run.
     */
    private MenuScreen moreGamesScreen;
    /**
     * A value with no case in onFrame is left as it is and rechecked every frame; 46 is handled in
     * render instead.
     */
    public int screenState;   // screen to build on the next frame, 0 = none
    private int nextGameMode;  // game mode to start (1 or 2)
    /**
     * False only when start found no save record and then failed to write the defaults.
     */
    private boolean saveWorks;
    public Screen currentScreen;
    /**
     * Null until start; loadGameData and saveGameData return false while it is null.
     */
    public SaveData gameData = null;
    public int selectedIndex;    // highlighted item of the option list
    public int lastGameMode; // game mode of the last started game
    /**
     * Compared with gameData.gameScore in showResults; taken from the normal, timed or challenge
     * best score, depending on the mode.
     */
    public int recordToBeat;
    /**
     * Set by event 18 and cleared only when showMenuScreen pushes a new menu; startGame reads it
     * to choose the timed best score for mode 1.
     */
    public boolean timedGame;
    /**
     * True while the new-record message is up; event 11 or timer 11 then restarts music before
     * closing it.
     */
    public boolean newRecordShown;
    public boolean dialogOpen;  // set while a message dialog is showing
    public static boolean cheatEntered = false;
    public static int[] cheatKeys = new int[]{49, 57, 55, 51, 52, 54}; // key codes of '1', '9', '7', '3', '4', '6'
    public static int cheatProgress = 0;
    public static int frameCount = 0;  // frames handled by onFrame
    public static boolean showFull = false;
    /**
     * Event 47 sets it before opening the page and resets it only when that call throws.
     */
    public static boolean launchingWeb = false;  // set while a download page is being opened
    /**
     * Indexed by MenuScreen.linkIndex - 3 in event 53; events 51 and 52 keep linkIndex within 3 to
     * 6, which maps to the four entries.
     */
    public static final String[] urls = new String[]{"http://portal.example:80/W/server/123/directcontent/1960", "http://portal.example:80/W/server/123/directcontent/Bowling_Upgrade", "http://portal.example:80/W/server/123/directcontent/1756", "http://portal.example:80/Wap/server/123/directservice/0/Default%20package"};
    /**
     * Filled by showIntro; every screen is centred on half of these values.
     */
    public static int screenWidth;  // screen coordinates
    public static int screenHeight;

    /**
     * Sets only flags; layerStack and gameData wait for start.
     */
    public MainMenu() {
        pauseScreen = null;
        timedGame = false;
        lastGameMode = 0;
        saveWorks = true;
        newRecordShown = false;
        dialogOpen = false;
        selectedIndex = 0;
    }

    public final boolean isReady() {
        return false;
    }

    /**
     * Builds the first screen: a centred logo with two key triggers and a timer, all handled by
     * this object.
     */
    private void showIntro() {
        screenWidth = BaseScene.getScreenWidth();
        screenHeight = BaseScene.getScreenHeight();

        // A reported width of 0 replaces both dimensions with the fixed 0xf0 by 0x140 size.
        if (screenWidth == 0) {
            screenWidth = 0xf0;
            screenHeight = 0x140;
        }

        BaseScreen root = new BaseScreen();
        // The bindings below use mapped key codes, as on the menu screens.
        root.mapKeys = true;
        ButtonWidget logo = new ButtonWidget(0, 3);
        logo.setPosition(screenWidth / 2, screenHeight / 2);
        root.addChild(logo, MenuScreen.LAYER_BASE);
        root.addHandler(this);
        // Key -106 sends event 29, which exits the app; key -105 sends event 38, which removes
        // this screen and queues state 2, the main menu.
        root.addTrigger(-106, 29, null);
        root.addTrigger(-105, 38, null);
        root.addObserver(this);
        // The timer delivers condition 38, which onTimerEvent handles like event 38, so the menu
        // follows without a key press.
        root.setTimer(2000, 38, 1);
        root.setStyle(0xffffff, -1, false);
        layerStack.pushItem(root);
    }

    public final void start() {
        // State 101 makes the first onFrame call showIntro.
        screenState = 101;
        gameData = new SaveData();  // save file data (score, level, options)
        layerStack = new LayerStack();
        // When loading works, saveWorks keeps the true set in the constructor. Otherwise it takes
        // the result of writing the defaults. State 2 adds screen 0xc only when saveWorks is false.
        if (!loadGameData()) {
            // no save data yet
            saveWorks = saveGameData();
        }

        // Music and effects always start off after loading, whatever was saved.
        // Events 14 and 15 set both together.
        gameData.music = 0;
        gameData.effects = 0;
        StringTable.getString(0);
    }

    /**
     * Stores the running game's state, then the options and scores; currentScreen is only ever
     * assigned a GameScreen in startGame, so the cast holds.
     */
    public final void saveAll() {
        if (currentScreen != null) {
            ((GameScreen)currentScreen).saveState();
        }

        saveGameData();
    }

    /**
     * Frees the game-only images: 72, 79 and one run starting at 88 whose length follows the
     * colour tuning.
     */
    private static void unloadGameImages() {
        SpriteCanvas.unloadImage(72);
        SpriteCanvas.unloadImage(79);
        // For example, if maxColours times framesPerColour is 4, images 88 to 91 are freed along
        // with 72 and 79.
        int count = Tuning.maxColours * Tuning.framesPerColour;

        for(int i = 0; i < count; ++i) {
            SpriteCanvas.unloadImage(88 + i);
        }

        System.gc();
    }

    /**
     * Input goes straight to layerStack; the key methods return whatever the stack reports.
     */
    public final void handlePointer(int x, int y) {
        layerStack.sendTopPointer(x, y);
    }

    public final boolean handleKey(int key) {
        return layerStack.handleKeyPress(key);
    }

    public final boolean handleRelease(int key) {
        return layerStack.handleKeyRelease(key);
    }

    public static void stopAllSounds() {
        SoundManager.stopAllPlayers();
    }

    /**
     * Music restarts only with no game running, or when the game's gameState is 8.
     */
    public final void resumeMusic() {
        if (currentScreen == null) {
            setMusic(gameData.music != 0);
        } else if (currentScreen.gameState == 8) {
            setMusic(gameData.music != 0);
        }

    }

    public final void markPaused() {
        // A running game with gameState below 7 gets the continue screen next frame, unless one is
        // already up. An open message dialog is removed first, so the continue screen lands
        // directly above the game. For that, dialogOpen must match the stack.
        if (pauseScreen == null && currentScreen != null && currentScreen.gameState < 7) {
            screenState = 7;
            if (dialogOpen) {
                layerStack.removeTop();
                dialogOpen = false;
            }
        }

        // The redraw flags are set even when no continue screen is queued, so the next render
        // repaints every layer.
        if (currentScreen != null) {
            currentScreen.backgroundDrawn = false;
        }

        layerStack.redrawAll = true;
    }

    /**
     * disposeRemoved runs first and frees layers removed during the previous frame. Then at most
     * one screen is built for screenState, and each built state sets screenState back to 0 so it
     * runs only once.
     */
    public final void onFrame(int dt) {
        layerStack.disposeRemoved();
        switch(this.screenState) {
            // State 2 is the main menu. showMenuScreen pushes the mode 4 menu only if none exists,
            // yet screen 0xd is pushed above it each time, with screen 0xc above that when saving
            // failed.
            case 2:
                SpriteCanvas.unloadImage(0);
                showMenuScreen();
                screenState = 0;

                showScreen(0xd);
                if (!saveWorks) {
                    showScreen(0xc);
                }
                break;
            case 3:
                showGameChoice();
                screenState = 0;
                break;
            case 4:
                showHelp();
                screenState = 0;
                break;
            case 5:
                showRecords();
                screenState = 0;
                break;
            case 6:
                showSettings();
                screenState = 0;
                break;
            case 7:
                showPause();
                screenState = 0;
                break;
            // Every layer goes to the removed list, to be freed by the next frame's
            // disposeRemoved. Images 0 to 94 are unloaded before the game screen loads its own.
            case 8:
                // start the game
                layerStack.moveAllToRemoved();
                menuScreen = null;
                pauseScreen = null;
                // Kept so that events 19 and 20 can start the same mode again.
                lastGameMode = nextGameMode;
                for(int i = 0; i < 95; ++i) {
                    SpriteCanvas.unloadImage(i);
                }

                // When currentScreen still refers to a game, startGame only removes the top layer
                // and builds nothing; event 19 and state 9 clear currentScreen first.
                startGame(nextGameMode);
                screenState = 0;
                break;
            case 9:
                unloadGameImages();
                // Return from a game: the second disposeRemoved frees the game screen before
                // screen 4 is pushed. Clearing nextGameMode and lastGameMode makes event 20 open
                // state 3 again instead of a game.
                layerStack.moveAllToRemoved();
                pauseScreen = null;
                menuScreen = null;
                currentScreen = null;
                layerStack.disposeRemoved();
                showMenuScreen();
                nextGameMode = 0;
                lastGameMode = 0;
                screenState = 0;
                setMusic(gameData.music != 0);
                break;
            // State 10 shows the results. It drops the menu and pause references so that later
            // states build them afresh, and gameSaved is cleared so showGameChoice no longer
            // offers screen 10.
            case 10:
                pauseScreen = null;
                menuScreen = null;
                showResults();
                gameData.gameSaved = false;
                screenState = 0;
                break;
            // Events 14 and 15 queue this after changing the sound settings. Event 39 sets
            // showFull, which picks message 42 over 41 and restarts music instead of applying the
            // NO_COLOR style.
            case 48: {
                int msgId = showFull ? 42 : 41;
                MenuScreen dialog = new MenuScreen(this, 0x12, StringTable.getString(msgId));
                dialog.anchor = 3;
                dialog.setPosition(screenWidth / 2, screenHeight / 2);
                if (!showFull) {
                    dialog.setStyle(BaseScreen.NO_COLOR, -1, false);
                } else {
                    setMusic(gameData.music != 0);
                }

                layerStack.pushItem(dialog);
                screenState = 0;
                break;
            }
            // moreGamesScreen must stay this instance, because events 51 and 52 enable and disable
            // its children by linkIndex.
            case 50:
                moreGamesScreen = new MenuScreen(this, 0x14, "Get More");
                moreGamesScreen.anchor = 3;
                moreGamesScreen.setPosition(screenWidth / 2, screenHeight / 2);
                layerStack.pushItem(moreGamesScreen);
                screenState = 0;
                break;
            case 101:
                // intro
                showIntro();
                screenState = 0;
                break;
            default:
                break;
        }

        // The stack is refreshed every frame with the elapsed dt, whether or not a screen was
        // built.
        layerStack.refreshStack(dt);
        ++frameCount;
    }

    /**
     * Draws all layers, except in state 46, which draws a single OptionMenu frame instead of the
     * stack.
     */
    public final void render(SpriteCanvas canvas) {
        // State 46 draws one label-only OptionMenu and switches to 9, so the next frame performs
        // the state 9 teardown.
        if (screenState == 46) {
            screenState = 9;
            new OptionMenu(true).draw(canvas);
        } else {
            layerStack.renderAll(canvas);
        }

    }

    /**
     * Image 0 is unloaded here as well as in state 2, so other callers such as state 9 also free
     * it.
     */
    private void showMenuScreen() {
        SpriteCanvas.unloadImage(0);

        // This is pushed at most once until menuScreen is cleared by states 8, 9 or 10.
        // timedGame is cleared only on that push.
        if (menuScreen == null) {
            this.menuScreen = new MenuScreen(this, 4, null);
            this.menuScreen.setStyle(0, -1, false);
            this.menuScreen.anchor = 3;
            this.menuScreen.setPosition(screenWidth / 2, screenHeight / 2);
            this.timedGame = false;
            this.layerStack.pushItem(menuScreen);
        }
    }

    /**
     * Pushes a self-closing message over the current screen. showsBelow and updatesBelow keep the
     * layer below drawn and updated. Keys -106 and -105 and the timer all send 11, which removes
     * the dialog and clears dialogOpen.
     */
    public final void showMessage(String text) {
        MenuScreen dialog = new MenuScreen(this, 11, text);
        dialog.anchor = 3;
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

    /**
     * Pushes a centred MenuScreen of the given mode; no handler or trigger is added here.
     */
    private void showScreen(int mode) {
        MenuScreen screen = new MenuScreen(this, mode, null);
        screen.anchor = 3;
        screen.setPosition(screenWidth / 2, screenHeight / 2);
        layerStack.pushItem(screen);
    }

    /**
     * The continue screen is pushed only once, but currentScreen is frozen on every call. That
     * needs a running game: markPaused queues state 7 only when currentScreen is set.
     */
    private void showPause() {
        if (pauseScreen == null) {
            pauseScreen = new MenuScreen(this, 9, null);
            pauseScreen.anchor = 3;
            pauseScreen.setPosition(screenWidth / 2, screenHeight / 2);
            layerStack.pushItem(pauseScreen);
            pauseScreen.showsBelow = true;
            pauseScreen.updatesBelow = true;
        }

        currentScreen.freeze();
    }

    /**
     * Pushes the mode 17 results screen, then decides from gameData.gameScore whether the
     * new-record message follows.
     */
    private void showResults() {
        MenuScreen prompt = new MenuScreen(this, 17, null);
        prompt.anchor = 3;
        prompt.setPosition(screenWidth / 2, screenHeight / 2);
        // When gameScore exceeds recordToBeat, message 86 goes on top, and newRecordShown makes its
        // closing (event 11) restart music. Otherwise music restarts at once.
        layerStack.pushItem(prompt);

        // the last result beat the target
        if (gameData.gameScore > recordToBeat) {
            MenuScreen item = new MenuScreen(this, 11, StringTable.getString(86));
            item.anchor = 3;
            item.setPosition(screenWidth / 2, screenHeight / 2);
            item.showsBelow = true;
            item.updatesBelow = true;
            item.addHandler(this);
            item.addObserver(this);
            item.addTrigger(-106, 11, null);
            item.addTrigger(-105, 11, null);
            item.setTimer(2000, 11, 1);
            layerStack.pushItem(item);
            newRecordShown = true;
        } else {
            newRecordShown = false;
            // setMusic(false) stops every player. setMusic with the music option then starts the
            // next track only if music is on; for example, musicTrack 2 gives track 0.
            setMusic(false);
            setMusic(gameData.music != 0);
        }

    }

    /**
     * Screen 8 offers the modes. Screen 10 sits on top of it while a saved game exists, and event
     * 13 closes it and clears gameSaved.
     */
    private void showGameChoice() {
        MenuScreen opt = new MenuScreen(this, 8, null);
        opt.anchor = 3;
        opt.setPosition(screenWidth / 2, screenHeight / 2);
        layerStack.pushItem(opt);
        // Screen 10 goes above screen 8 only while gameSaved is set. State 10 and event 13 clear
        // it.
        if (gameData.gameSaved) {
            MenuScreen item = new MenuScreen(this, 10, null);
            item.anchor = 3;
            item.setPosition(screenWidth / 2, screenHeight / 2);
            layerStack.pushItem(item);
        }

    }

    /**
     * The help and records screens are kept in fields because events 33 to 37 page them; the
     * options screen below is rebuilt from scratch each time.
     */
    private void showHelp() {
        helpScreen = new MenuScreen(this, 5, null);
        helpScreen.anchor = 3;
        helpScreen.setPosition(screenWidth / 2, screenHeight / 2);
        layerStack.pushItem(helpScreen);
    }

    private void showRecords() {
        recordsScreen = new MenuScreen(this, 6, null);
        recordsScreen.anchor = 3;
        recordsScreen.setPosition(screenWidth / 2, screenHeight / 2);
        layerStack.pushItem(recordsScreen);
    }

    private void showSettings() {
        MenuScreen help = new MenuScreen(this, 7, null);
        help.anchor = 3;
        help.setPosition(screenWidth / 2, screenHeight / 2);
        layerStack.pushItem(help);
    }

    /**
     * Builds the game screen only when no game is current. Saving first stores the options and
     * scores before play starts.
     */
    private void startGame(int mode) {
        if (currentScreen != null) {
            layerStack.removeTop();
        } else {
            saveGameData();
            newRecordShown = false;
            currentScreen = new GameScreen(this, mode);
            currentScreen.setStyle(0, -1, false);
            currentScreen.anchor = 3;
            currentScreen.setPosition(screenWidth / 2, screenHeight / 2);
            layerStack.pushItem(currentScreen);
            // Any menu music stops as the game begins.
            stopMusic();

            // This reads nextGameMode, not mode; the two match because state 8 passes
            // nextGameMode. Mode 1 uses the timed or normal best score, and any other mode uses
            // the challenge best score.
            if (nextGameMode == 1) {
                if (timedGame) {
                    recordToBeat = gameData.timedBestScore;
                } else {
                    recordToBeat = gameData.bestScore;
                }
            } else {
                recordToBeat = gameData.challengeBestScore;
            }

        }
    }

    /**
     * Plays only while the music option is nonzero; playSound below likewise needs the effects
     * option.
     */
    private void playMusic(int id, boolean on) {
        // Music needs music nonzero; playSound below likewise needs effects nonzero.
        if (gameData.music != 0) {
            SoundManager.playMusic(id, on);
        }
    }

    public final void playSound(int id) {
        if (gameData.effects != 0) {
            SoundManager.playSfx(id, false);
        }
    }

    private void stopMusic() {
        if (gameData.music != 0) {
            SoundManager.stopMusicIfPlaying();
        }
    }

    /**
     * Stops all players only if music or effects is on, while setMusic(false) stops them
     * regardless.
     */
    public final void silenceSound() {
        if (gameData.music != 0 || gameData.effects != 0) {
            SoundManager.stopAllPlayers();
        }
    }

    /**
     * Tracks cycle 0, 1, 2 and back to 0: musicTrack 1 gives next 2, and musicTrack 2 gives 3,
     * which wraps to 0. The track advances only when the current one is not playing, so repeated
     * calls during playback do not restart it.
     */
    public final void setMusic(boolean on) {
        if (on) {
            int next;
            if ((next = gameData.musicTrack + 1) > 2) {
                next = 0;
            }

            if (!SoundManager.isPlaying(gameData.musicTrack)) {
                gameData.musicTrack = next;
                playMusic(next, true);
            }
        } else {
            SoundManager.stopAllPlayers();
        }

    }

    /**
     * Condition 0xb closes the top dialog the way event 11 does, without resetting selectedIndex.
     * Condition 0x26 ends the intro and queues the main menu.
     */
    public final void onTimerEvent(int condition) {
        switch(condition) {
            case 0xb:
                if (newRecordShown) {
                    setMusic(false);
                    setMusic(gameData.music != 0);
                    newRecordShown = false;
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
     * Lays out count rows centred in parent, one rowHeight apart. Example: height 200, rowHeight
     * 20, count 3 starts at (200 - 60) / 2 = 70, giving rows at 70, 90 and 110; with topMargin the
     * start is 20 + (200 - 20 - 60) / 2 = 80. A negative start is clamped to 0.
     */
    public final void addButtonRow(Container parent, int itemFont, int focusFont, int[] textIds, int[] selectIds, int[] leftIds, int[] rightIds, int count, int xPadding, boolean topMargin) {
        // count must be at least 2, because the first row is always linked to rowItems[1] and the
        // first row is made active.
        MenuItem[] rowItems = new MenuItem[count];
        // center horizontally
        int screenCenterX = parent.width / 2;
        int rowHeight = SpriteCanvas.getFontHeight(itemFont) + BaseConfig.lineSpacing;
        int y;
        if (topMargin) {
            y = rowHeight + (parent.height - rowHeight - rowHeight * count) / 2;
        } else {
            y = (parent.height - rowHeight * count) / 2;
        }

        if (y < 0) {
            y = 0;
        }

        int i = 0;
        while (i < count) {
            rowItems[i] = new MenuItem(StringTable.getString(textIds[i]), itemFont, focusFont);
            rowItems[i].addHandler(this);

            if (selectIds != null) {
                rowItems[i].addTrigger(-105, selectIds[i], null);
            }

            // The value 44 in the left or right id arrays means no trigger for that row and
            // direction.
            if (leftIds != null && leftIds[i] != 44) {
                rowItems[i].addTrigger(-103, leftIds[i], null);
            }

            if (rightIds != null && rightIds[i] != 44) {
                rowItems[i].addTrigger(-104, rightIds[i], null);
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
            // Key -102 sends event 100 with the next row and -101 with the previous one; MenuItem
            // then deactivates itself and activates the target. The first row has no up link and
            // the last no down link, so focus does not wrap.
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
     * Like addButtonRow, but the ids come as Integer elements and each trigger carries the row
     * index as its payload. Events 22 to 27, 45 and 30 read that payload back into selectedIndex.
     */
    public final void addVectorButtonRow(Container parent, int itemFont, int focusFont, Vector strings, Vector selectIds, Vector leftIds, Vector rightIds, int count, boolean alignRight) {
        // At most 16 rows fit. count must be at least 2 for the neighbour links, and selectedIndex
        // must be below count.
        MenuItem[] items = new MenuItem[16];
        int x = SpriteCanvas.getFontHeight(itemFont) / 2;
        int rowHeight = SpriteCanvas.getFontHeight(itemFont) + BaseConfig.lineSpacing;
        int offset = 0;
        int y;
        // The start leaves one row of margin. Example: height 200, rowHeight 20, count 4 gives 20
        // + (200 - 100) / 2 = 70.
        if ((y = rowHeight + (parent.height - rowHeight * (count + 1)) / 2) < 0) {
            y = 0;
        }

        if (alignRight) {
            x = parent.width - x;
        }

        int i = 0;

        while(i < count) {
            items[i] = new MenuItem(StringTable.getString(((Integer)strings.elementAt(i)).intValue()), itemFont, focusFont);
            items[i].addHandler(this);

            if (selectIds != null) {
                items[i].addTrigger(-105, ((Integer)selectIds.elementAt(i)).intValue(), new Integer(i));
            }

            if (leftIds != null && ((Integer)leftIds.elementAt(i)).intValue() != 44) {
                items[i].addTrigger(-103, ((Integer)leftIds.elementAt(i)).intValue(), new Integer(i));
            }

            if (rightIds != null && ((Integer)rightIds.elementAt(i)).intValue() != 44) {
                items[i].addTrigger(-104, ((Integer)rightIds.elementAt(i)).intValue(), new Integer(i));
            }

            if (alignRight) {
                // With alignRight, each row moves left by its label width in the focused font, so
                // labels end near the right edge; otherwise offset stays 0.
                offset = SpriteCanvas.stringWidth(focusFont, items[i].label);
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

    /**
     * Returns whether the event was consumed. Most cases only queue a screenState for the next
     * frame, while some change layers or gameData at once.
     */
    public final boolean onEvent(int event, Object obj) {
        boolean eaten = false;
        switch(event) {
            case 11:
                // Closes the top dialog; event 11 comes from the message and new-record screens.
                selectedIndex = 0;  // reset cursor position
                if (newRecordShown) {
                    setMusic(false);
                    setMusic(gameData.music != 0);
                    newRecordShown = false;
                }

                layerStack.removeTop();
                screenState = 0;
                dialogOpen = false;
                eaten = true;
                break;
            case 12:
                // Continues with the mode stored in the save data.
                nextGameMode = gameData.gameMode;
                screenState = 8;
                eaten = true;
                break;
            case 13:
                layerStack.removeTop();
                gameData.gameSaved = false;
                screenState = 0;
                eaten = true;
                break;
            // Events 14 and 15 turn both sound options on or off together, then queue the state 48
            // message; the earlier assignment of 0 is overwritten.
            case 14:
                layerStack.removeTop();
                screenState = 0;
                gameData.effects = 1;
                gameData.music = 1;
                setMusic(true);
                screenState = 48;
                return true;
            case 15:
                layerStack.removeTop();
                screenState = 0;
                gameData.effects = 0;
                gameData.music = 0;
                screenState = 48;
                return true;
            case 16:
                recordToBeat = gameData.bestScore;
                nextGameMode = 1;
                screenState = 8;
                eaten = true;
                break;
            case 17:
                recordToBeat = gameData.challengeBestScore;
                nextGameMode = 2;
                screenState = 8;
                eaten = true;
                break;
            case 18:
                timedGame = true;
                recordToBeat = gameData.timedBestScore;
                nextGameMode = 1;
                screenState = 8;
                // The game is queued, yet the event is still reported as not consumed.
                return false;
            case 19:
                // Clearing currentScreen lets startGame in state 8 build a new game in the last
                // mode instead of only removing a layer.
                layerStack.moveAllToRemoved();
                currentScreen = null;
                nextGameMode = lastGameMode;
                screenState = 8;
                eaten = true;
                break;
            case 20:
                // Event 20 starts the last mode again, or opens the mode choice when state 9 has
                // reset lastGameMode to 0.
                if (lastGameMode != 0) {
                    nextGameMode = lastGameMode;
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
            // Option changes: music and effects are clamped to 0 or 1, and volume to 0 through 2.
            // Example: music 1 with event 25 becomes 2 and is clamped back to 1, so nothing
            // changes and no restart follows. Event 45 cycles volume 0, 1, 2, 0.
            case 45: {
                int oldMusic = gameData.music;
                int oldEffects = gameData.effects;
                int oldVolume = gameData.volume;
                if (event == 24) {
                    gameData.music--;
                } else if (event == 25) {
                    gameData.music++;
                } else if (event == 26) {
                    gameData.effects--;
                } else if (event == 27) {
                    gameData.effects++;
                }

                if (event == 45) {
                    gameData.volume++;
                    gameData.volume = gameData.volume > 2 ? 0 : gameData.volume;
                }

                if (event == 22) {
                    gameData.volume--;
                } else if (event == 23) {
                    gameData.volume++;
                }

                if (gameData.volume < 0) {
                    gameData.volume = 0;
                }

                if (gameData.volume > 2) {
                    gameData.volume = 2;
                }

                if (gameData.music < 0) {
                    gameData.music = 0;
                }

                if (gameData.music > 1) {
                    gameData.music = 1;
                }

                if (gameData.effects < 0) {
                    gameData.effects = 0;
                }

                if (gameData.effects > 1) {
                    gameData.effects = 1;
                }

                // the screen below the options list
                MenuScreen below = (MenuScreen) layerStack.activeItems.elementAt(layerStack.activeItems.size() - 2);
                if (oldMusic != gameData.music || oldVolume != gameData.volume) {
                    SoundManager.stopMusicIfPlaying();
                }

                int stopAll = 1;
                if (oldEffects != gameData.effects && below.mode != 4) {
                    playSound(5);
                    stopAll = 0;
                }

                if (below.mode == 4) {
                    if (oldMusic != gameData.music || oldVolume != gameData.volume) {
                        setMusic(gameData.music != 0);
                    }
                } else if (stopAll != 0) {
                    setMusic(false);
                }

                // The options list is rebuilt rather than updated. selectedIndex takes the row
                // index from the payload so focus stays on the changed row, and refreshStack(0)
                // lays the new screen out at once.
                layerStack.removeTop();
                selectedIndex = ((Integer) obj).intValue();

                showSettings();
                layerStack.refreshStack(0);
                eaten = true;
                break;
            }
            case 28:
                showScreen(14);
                return true;
            case 29:
                BaseScene.exitApp();
                return true;
            case 30:
                // Keeps focus on the chosen row for when the options list is rebuilt.
                selectedIndex = ((Integer) obj).intValue();
                showScreen(16);
                return true;
            case 31:
                // Resets the saved data, removes the top two layers and pushes a fresh options
                // list.
                gameData.reset(false);
                layerStack.removeTop();
                layerStack.removeTop();
                showSettings();
                return true;
            case 32:
                screenState = 4;
                eaten = true;
                break;
            case 33:
            case 34:
                // helpScreen is set only by state 4, so these page events need the help screen to
                // have been built; 33 pages back and 34 forward.
                helpScreen.changeHelpPage(event == 33 ? -1 : 1);
                eaten = true;
                break;
            case 35:
                screenState = 5;
                eaten = true;
                break;
            case 36:
            case 37:
                recordsScreen.changeRecordsPage(event == 36 ? -1 : 1);
                eaten = true;
                break;
            case 38:
                layerStack.removeTop();
                screenState = 2;
                return true;
            case 39:
                // showFull stays set, so a later state 48 shows message 42 and restarts music.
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
                // Clearing pauseScreen lets markPaused show the continue screen again.
                pauseScreen = null;
                // Clearing pauseScreen before unfreezing lets markPaused queue the continue screen
                // again.
                currentScreen.unfreeze();
                screenState = 0;
                eaten = true;
                break;
            case 42:
                showScreen(15);
                return true;
            case 43:
                screenState = 48;
                eaten = true;
                break;
            case 47:
                try {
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
                // Events 51 and 52 move the enabled link within 3 to 6 and wrap at both ends: from
                // 3, event 51 gives 2, which becomes 6; from 6, event 52 gives 7, which becomes 3.
                moreGamesScreen.childAt(MenuScreen.linkIndex).enabled = false;
                MenuScreen.linkIndex--;
                if (MenuScreen.linkIndex == 2) {
                    MenuScreen.linkIndex = 6;
                }
                moreGamesScreen.childAt(MenuScreen.linkIndex).enabled = true;
                eaten = true;
                break;
            case 52:
                moreGamesScreen.childAt(MenuScreen.linkIndex).enabled = false;
                MenuScreen.linkIndex++;
                if (MenuScreen.linkIndex == 7) {
                    MenuScreen.linkIndex = 3;
                }
                moreGamesScreen.childAt(MenuScreen.linkIndex).enabled = true;
                eaten = true;
                break;
            case 53:
                // linkIndex - 3 maps links 3 to 6 onto urls entries 0 to 3.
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
        // Returns false when record 2 is absent or gameData is null; otherwise returns the result
        // of gameData.load.
        byte[] data;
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
        // Returns true only when gameData exists, serialises and the record write succeeds; a
        // failed save skips the write.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);

        if (gameData != null && 
            gameData.save(out) && 
            ResourceLoader.writeRecord(2, baos.toByteArray(), null)) {
                return true;
        } else {
            return false;
        }
    }
}
