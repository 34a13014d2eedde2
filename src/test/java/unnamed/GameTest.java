/*
 * Tests the whole MIDlet end to end, driven frame by frame through Game. A Classic game is started
 * from the main menu, and the piece, clearing and scoring, the level goal, the three ways a game
 * ends, the pause menu, a saved game, an app pause and its banner, soft-key taps and bombs are
 * each checked in turn. Each test starts a fresh MIDlet, most through play(), which reaches a
 * running game on a board seeded with 1. The GameScreen and its Playfield are read and changed
 * through reflection by get, set and board(). The numbers compared with gameState and topMode are
 * the values these fields take at each step.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import vallevel.Framework;

/** Jobs 5-7, 13 and 14: a game, its pause menu, the saved game, the app pause and touch. */
public class GameTest {

    /**
     * Play, then Classic, opens the game in state 3; each press of 53 moves it on, to 2 and then
     * to 0, where it plays. The board is 10 pixels shorter than the phone's screen, and timeLeft
     * is already counting down.
     */
    @Test
    public void aClassicGameShowsTheTipThenTheLevelInfoThenPlays() {
        Game.toMainMenu();
        Game.press(53); // Play
        assertEquals(8, Game.topMode());
        Game.press(53); // Classic
        Game.frames(20);
        assertEquals(1, Game.game().gameMode);
        assertEquals(3, Game.game().gameState);
        Game.press(53);
        Game.frames(20);
        assertEquals(2, Game.game().gameState);
        Game.press(53);
        Game.frames(2);
        assertEquals(0, Game.game().gameState);
        assertEquals(Phone.HEIGHT - 10, get("boardPixelHeight")); // the screen's height
        assertTrue(pieceX() >= 0);
        assertTrue(get("timeLeft") < Tuning.startTimeLimit);
    }

    @Test
    public void thePieceMovesWithTheArrowKeys() {
        // Holding the left key twice as long as the right key brings the piece back past its
        // start.
        play();
        int x = pieceX();
        hold(54, 6); // right
        assertTrue(pieceX() > x);
        hold(52, 12); // left
        assertTrue(pieceX() < x);
    }

    @Test
    public void aGroupOfOneColourClearsAndScores() {
        play();
        // Three cells of colour 0 on the empty bottom row are still there after 2 frames and gone
        // after 10 more, scoring 300.
        board().reset();
        for (int c = 0; c < 3; c++) {
            board().setCell(c, bottom(), 0, -1);
        }
        Game.frames(2);
        assertEquals(3, board().filledCells);
        assertEquals(0, get("score"));
        Game.frames(10);
        assertEquals(0, board().filledCells);
        assertEquals(300, get("score"));
        assertEquals(3, get("clearedBlocks"));
        // Once that chain settles, two chains of four, the second while the first's bonus shows.
        Game.frames(20);
        // Each group of four scores 420, so the totals are 720 and then 1140. The second group
        // scores the same while the first one's bonus shows.
        for (int chain = 1; chain <= 2; chain++) {
            for (int c = 0; c < 4; c++) {
                board().setCell(c, bottom(), 0, -1);
            }
            Game.frames(30);
            assertEquals(300 + 420 * chain, get("score"));
        }
    }

    @Test
    public void reachingTheLevelGoalStartsTheNextLevel() {
        play();
        // With cheatEntered set, key 42 counts as reaching the level's goal.
        MainMenu.cheatEntered = true;
        Game.press(42); // the cheat: the goal reached
        assertEquals(1, get("level"));
        assertEquals(StringTable.getString(24), message());
        // The old board settles in state 4; then the level info shows in state 2, with the goal
        // set to one step, until 53 starts play.
        assertEquals(4, Game.game().gameState); // the old board settles
        Game.frames(200);
        assertEquals(2, Game.game().gameState);
        assertEquals(Tuning.targetPerStep, get("targetBlocks"));
        Game.press(53);
        assertEquals(0, Game.game().gameState);
    }

    @Test
    public void aFullBoardEndsTheGameThenTheNoticeLeadsToTheMainMenu() {
        toLevelInfo();
        // Colours 3 and 4 alternate like a checkerboard, so no cell touches another of its colour
        // and nothing clears.
        for (int cell = 0; cell < 6 * get("visibleRows"); cell++) {
            board().setCell(cell % 6, cell / 6, 3 + (cell % 6 + cell / 6) % 2, -1);
        }
        Game.press(53);
        Game.frames(1);
        // Play ends in state 7 on the first frame of a full board, with message 26. 45 frames
        // later the notice of mode 18 replaces it, and no game is saved.
        assertEquals(7, Game.game().gameState);
        assertEquals(StringTable.getString(26), message());
        Game.frames(45);
        assertEquals(18, Game.topMode());
        assertFalse(Game.menu().gameData.gameSaved);
        // Continue leaves one screen on the stack, the main menu, and no current game.
        Game.press(-2);
        Game.press(-5); // Continue
        Game.frames(2);
        assertEquals(4, Game.topMode());
        assertEquals(1, Game.stack().activeItems.size());
        assertNull(Game.menu().currentScreen);
    }

    @Test
    public void theTimeLimitEndsTheGame() {
        play();
        set("timeLeft", 100);
        Game.frames(2);
        assertEquals(0, Game.game().gameState);
        Game.frames(2);
        assertEquals(7, Game.game().gameState);
        assertEquals(StringTable.getString(28), message());
    }

    @Test
    public void pauseFreezesTheGameAndItsMenuResumesOpensSettingsOrQuits() {
        play();
        // Key -22 pauses: the pause menu of mode 9 opens, the game enters state 1000, and timeLeft
        // stays fixed for 20 frames.
        Game.press(-22);
        assertEquals(9, Game.topMode());
        assertEquals(1000, Game.game().gameState);
        int left = get("timeLeft");
        Game.frames(20);
        assertEquals(left, get("timeLeft"));
        Game.press(-5); // Resume
        Game.frames(1);
        assertEquals(0, Game.game().gameState);
        assertSame(Game.game(), Game.top());
        Game.frames(2);
        assertTrue(get("timeLeft") < left);

        Game.press(-22);
        // Both keys are queued before the next frame, so the game resumes and pauses again within
        // it and its time stays fixed.
        Framework.canvas.keyPressed(-5); // Resume, then pause again in the same frame
        Framework.canvas.keyPressed(-22);
        Game.frames(1);
        left = get("timeLeft");
        Game.frames(20);
        assertEquals(left, get("timeLeft"));
        Game.press(-5);

        // A tap on the board pauses the game like -22.
        Game.tap(88, 100); // a tap on the game pauses it too
        assertEquals(9, Game.topMode());
        Game.press(-2);
        Game.press(-5); // Settings
        // Settings opens on top of the game and the pause menu, so three screens; -22 goes back to
        // the pause menu.
        assertEquals(7, Game.topMode());
        assertEquals(3, Game.stack().activeItems.size());
        Game.press(-22);
        assertEquals(9, Game.topMode());
        Game.press(-2);
        Game.press(-5); // Main menu
        // The third item asks for confirmation in mode 15; -1 moves to Yes, and leaving ends at
        // the main menu with no current game.
        assertEquals(15, Game.topMode());
        Game.press(-1);
        Game.press(-5); // Yes
        Game.frames(2);
        assertEquals(4, Game.topMode());
        assertNull(Game.menu().currentScreen);
    }

    @Test
    public void aGameQuitMidwayCanBeContinuedOrDropped() {
        play();
        MainMenu.cheatEntered = true;
        set("score", 1234);
        // Reaching the goal keeps the score, so level 1 begins with 1234, and quitting from the
        // pause menu saves the game.
        Game.press(42); // level 1 begins with 1234
        Game.frames(45); // the message closes
        quit();
        assertTrue(Game.menu().gameData.gameSaved);

        // The app starts again on the kept record. Play now asks first, in mode 10 above the mode
        // 8 menu, and Yes restores level 1 and 1234.
        Game.toMainMenu(true); // the app started again on the saved record
        Game.press(53); // Play
        assertEquals(10, Game.topMode());
        assertEquals(8, ((MenuScreen) Game.stack().activeItems.elementAt(1)).mode);
        Game.press(-1);
        Game.press(-5); // Yes
        Game.frames(2);
        assertEquals(1, get("level"));
        assertEquals(1234, get("score"));

        quit();
        Game.press(53);
        assertEquals(10, Game.topMode());
        // No drops the saved game and returns to the mode 8 menu, where Classic starts anew from
        // level 0 and 0 points.
        Game.press(-5); // No
        assertEquals(8, Game.topMode());
        assertFalse(Game.menu().gameData.gameSaved);
        Game.press(-5); // Classic
        Game.frames(2);
        assertEquals(0, get("level"));
        assertEquals(0, get("score"));
    }

    @Test
    public void anAppPauseDropsQueuedInputAndResumesIntoThePauseMenuOrTheBanner() {
        Game.toMainMenu();
        // Key 53 is pressed once before and once during the pause. Neither opens Play: after the
        // resume the banner shows.
        Framework.canvas.keyPressed(53);
        Framework.engine.onPause();
        Framework.canvas.keyPressed(53);
        Framework.engine.onResume();
        Game.frames(2);
        assertTrue(PlayScene.bannerShown);
        // 52 leaves the banner up and 53 closes it, back to the main menu alone on the stack.
        Game.press(52);
        assertTrue(PlayScene.bannerShown);
        Game.press(53);
        assertFalse(PlayScene.bannerShown);
        assertEquals(4, Game.topMode());
        assertEquals(1, Game.stack().activeItems.size());
        // Destroyed with the banner up and started again, the app reaches mode 13 after 60 frames,
        // as it does after the intro in tapsInTheBottomCornersActAsTheSoftKeys.
        Framework.engine.onPause();
        Framework.engine.onResume();
        Framework.engine.onDestroy(); // closed with the banner up, then started again
        Framework.engine.onStart();
        Game.frames(60);
        assertEquals(13, Game.topMode());

        play();
        // Resumed during a game, the app shows no banner and opens the pause menu over the paused
        // game.
        Framework.engine.onPause();
        Framework.engine.onResume();
        Game.frames(2);
        assertFalse(PlayScene.bannerShown);
        assertEquals(9, Game.topMode());
        assertEquals(1000, Game.game().gameState);
    }

    @Test
    public void tapsInTheBottomCornersActAsTheSoftKeys() {
        Game.start();
        // A tap away from the bottom corners does nothing, and the intro stays on top.
        Game.tap(10, 100);
        assertEquals(-1, Game.topMode());
        Game.tap(10, 215); // left: select, skips the intro
        assertEquals(13, Game.topMode());
        // The right corner acts as the right soft key, which the sound prompt leaves unbound; the
        // focused No then leads to the notice of mode 18.
        Game.tap(170, 215); // right: no binding on the sound prompt
        assertEquals(13, Game.topMode());
        Game.tap(10, 215); // the focused No
        assertEquals(18, Game.topMode());
        Game.start();
        // On the intro, the right corner quits the app.
        Game.tap(170, 215); // right: quit
        assertTrue(Phone.quit);
    }

    @Test
    public void bombsComeWithTheScoreAndGoOffOnlyOnAFullEnoughBoard() {
        play();
        board().reset();
        set("score", 2500);
        Game.frames(3);
        assertEquals(2, get("bombCount")); // at 1000 and 2000
        Game.press(53);
        assertEquals(2, get("bombCount")); // not ready: the board holds 12 or fewer
        // Five cells on the bottom row plus eight up column 0 make 13, and with alternating
        // colours nothing clears, so the bomb goes off and fills the five free cells of the next
        // row up.
        for (int c = 1; c < 6; c++) {
            board().setCell(c, bottom(), 3 + c % 2, -1);
        }
        for (int r = bottom(); r > bottom() - 8; r--) {
            board().setCell(0, r, 4 + r % 2, -1);
        }
        Game.frames(1);
        Game.press(53);
        assertEquals(1, get("bombCount"));
        assertEquals(13 + 5, board().filledCells); // the bomb filled the row above the bottom
    }

    @Test
    public void stayingInTheDangerZoneEndsTheGame() {
        play();
        // Column 0 filled up to row 2 leaves the game running for 100 frames. Once row 1 is
        // filled, the game still plays after 75 frames (3.75 s) and has ended, with message 25, by
        // 85 (4.25 s).
        board().reset();
        for (int r = bottom(); r > 1; r--) {
            board().setCell(0, r, 3 + r % 2, -1);
        }
        Game.frames(100);
        assertEquals(0, Game.game().gameState); // row 2 is not in the zone
        board().setCell(0, 1, 4, -1);
        Game.frames(75);
        assertEquals(0, Game.game().gameState);
        Game.frames(10);
        assertEquals(7, Game.game().gameState);
        assertEquals(StringTable.getString(25), message());
    }

    @Test
    public void classicScoresEachColourAtItsRate() {
        play();
        board().reset();
        // Three cells of colours 3 to 6 in turn, stacked in column 5, score three times that
        // colour's rate; exactly one of the four clears counts as special.
        int[] rates = {150, 200, 250, 500};
        for (int i = 0; i < rates.length; i++) {
            int score = get("score");
            for (int r = bottom() - 2; r <= bottom(); r++) {
                board().setCell(5, r, 3 + i, -1);
            }
            Game.frames(12);
            assertEquals(3 * rates[i], get("score") - score);
        }
        assertEquals(1, get("specialClears"));
    }

    /**
     * Keeps the key down for a number of frames before releasing it, so that the game repeats its
     * move.
     */
    private static void hold(int key, int frames) {
        Framework.canvas.keyPressed(key);
        Game.frames(frames);
        Framework.canvas.keyReleased(key);
        Game.frames(1);
    }

    /** A new Classic game, at its level info, with a fixed board seed. */
    private static void toLevelInfo() {
        Game.toMainMenu();
        Game.press(53);
        Game.press(53);
        Game.frames(20);
        // The seed is set before the press that starts play, so each test gets the same pieces.
        board().seed = 1;
        Game.press(53);
    }

    private static void play() {
        toLevelInfo();
        Game.press(53);
        Game.frames(1);
    }

    /** Pause, Main menu, Yes. */
    private static void quit() {
        // The pause menu opens on Resume. Two -2 presses reach its third item, and -1 on the
        // confirm moves to Yes; two more frames let the main menu come up.
        Game.press(-22);
        Game.press(-2);
        Game.press(-2);
        Game.press(-5);
        Game.press(-1);
        Game.press(-5);
        Game.frames(2);
    }

    /** The board's bottom row. */
    private static int bottom() {
        return get("visibleRows") - 1;
    }

    private static Playfield board() {
        return (Playfield) Game.field(Game.game(), "playfield");
    }

    /** Left edge of the falling piece last placed. */
    private static int pieceX() {
        // pieceIndex - 1 is the piece last placed. The smallest x among its blocks in state 1 is
        // its left edge, or -1 when it has no such block.
        int[] state = (int[]) Game.field(board(), "state");
        int[] x = (int[]) Game.field(board(), "blockX");
        int[] piece = (int[]) Game.field(board(), "piece");
        int left = -1;
        for (int b = 0; b < state.length; b++) {
            if (state[b] == 1 && piece[b] == get("pieceIndex") - 1 && (left < 0 || x[b] < left)) {
                left = x[b];
            }
        }
        return left;
    }

    private static int get(String name) {
        return Game.intField(Game.game(), name);
    }

    private static void set(String name, int value) {
        Game.setField(GameScreen.class, Game.game(), name, value);
    }

    /** The text of the message on top. */
    private static String message() {
        // The message screen is the MenuScreen of mode 11. Its text is the first WrappedText found
        // depth first through nested Containers, or null when there is none.
        assertEquals(11, Game.topMode());
        return text(Game.top());
    }

    private static String text(Object node) {
        if (node instanceof WrappedText) {
            return (String) Game.field(node, "text");
        }
        for (Object child : (Vector<?>) Game.field(node, "children")) {
            String found = child instanceof Container || child instanceof WrappedText ? text(child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
