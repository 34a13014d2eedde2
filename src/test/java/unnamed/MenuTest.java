/*
 * Drives the game through Game's helpers by pressing key codes and stepping frames. Each test then
 * checks the top screen's mode number, the main menu's focused row, settings, help pages, banner
 * links or the quit flag. Every test begins from Game.start or Game.toMainMenu, but static values
 * such as MainMenu.cheatProgress, MainMenu.launchingWeb and Phone.lastUrl belong to the classes
 * rather than to one test. The helpers reach the menu's row panel by reflection and read which
 * MenuItem is active. choose() walks that focus to an entry and then selects it with -5.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import org.junit.Test;

/** Jobs 2-4 and 8-12: the sound prompt, the main menu and the screens its entries open. */
public class MenuTest {
    /** Main menu entries, top to bottom. */
    private static final int PLAY = 0, FULL_GAME = 1, MORE_GAMES = 2, SETTINGS = 3, HELP = 4,
            EXIT = 5;

    @Test
    public void soundPromptSetsMusicAndEffectsThenTheNoticeContinuesToTheMenu() {
        Game.start();
        // Fifty frames are stepped before the first check, which expects the sound prompt's mode,
        // 13, on top.
        Game.frames(50);
        assertEquals(13, Game.topMode());
        // Key -1 moves the focus off the default answer onto Yes. The second half of this test
        // shows that the default answer is No.
        Game.press(-1);
        Game.press(-5); // Yes
        assertEquals(1, Game.menu().gameData.music);
        assertEquals(1, Game.menu().gameData.effects);
        // Answering the prompt replaces it with mode 18, which needs -2 and then -5 to continue.
        assertEquals(18, Game.topMode());
        Game.press(-2);
        Game.press(-5); // Continue
        // Two frames pass before mode 4 is checked, so the menu is not expected to appear within
        // the key press itself. Once it does, exactly one item is active on the stack.
        Game.frames(2);
        assertEquals(4, Game.topMode());
        assertEquals(1, Game.stack().activeItems.size());

        // A second start shows the prompt again so the other answer can be checked. Pressing -5
        // straight away picks No and leaves both values at 0.
        Game.start();
        Game.frames(50);
        Game.press(-5); // No, the focused answer
        assertEquals(0, Game.menu().gameData.music);
        assertEquals(0, Game.menu().gameData.effects);
        assertEquals(18, Game.topMode());
    }

    @Test
    public void mainMenuFocusMovesUpAndDownAndSelectFiresTheEntry() {
        Game.toMainMenu();
        Container rows = rows();
        // From PLAY, two downs give MORE_GAMES (0 to 2) and one up gives FULL_GAME (1). Two more
        // downs give SETTINGS (3), and selecting it opens mode 7.
        assertEquals(PLAY, focus(rows));
        Game.press(-2);
        Game.press(-2);
        assertEquals(MORE_GAMES, focus(rows));
        Game.press(-1);
        assertEquals(FULL_GAME, focus(rows));
        Game.press(-2);
        Game.press(-2);
        assertEquals(SETTINGS, focus(rows));
        Game.press(-5);
        assertEquals(7, Game.topMode());
    }

    @Test
    public void settingsSwitchMusicAndSoundAndQuittingSavesThem() throws Exception {
        Game.toMainMenu();
        choose(SETTINGS);
        assertEquals(7, Game.topMode());
        // data is the menu's own SaveData object, so each left or right press is visible in it at
        // once without reloading.
        SaveData data = Game.menu().gameData;
        Game.press(-4); // right on Music
        assertEquals(1, data.music);
        Game.press(-3); // left on Music
        assertEquals(0, data.music);
        // -2 moves from the Music row to the Sound row. Switching Sound leaves music at 0, so each
        // row changes only its own field.
        Game.press(-2);
        Game.press(-4); // right on Sound
        assertEquals(1, data.effects);
        assertEquals(0, data.music);
        Game.press(-22);
        assertEquals(4, Game.topMode());

        // Exit asks first: -1 moves to Yes and -5 confirms, which sets Phone.quit. By then record
        // 2 must already hold music 0 and effects 1, as the presses above left them.
        choose(EXIT);
        Game.press(-1);
        Game.press(-5);
        assertTrue(Phone.quit);
        SaveData saved = new SaveData();
        assertTrue(saved.load(new DataInputStream(
                new ByteArrayInputStream(ResourceLoader.readRecord(2)))));
        assertEquals(0, saved.music);
        assertEquals(1, saved.effects);
    }

    @Test
    public void helpFlipsAndScrollsPagesEndsWithTheVersionAndTakesTheCheatCode() {
        Game.toMainMenu();
        choose(HELP);
        assertEquals(5, Game.topMode());
        // The page is read by reflection; -4 flips forward and -3 flips back. Each page's title is
        // string 122 plus the page number, so page 1 shows 123 and page 5 shows 127.
        MenuScreen help = (MenuScreen) Game.top();
        Game.press(-4);
        assertEquals(1, Game.intField(help, "page"));
        assertEquals(StringTable.getString(123), text(help, "titleLabel"));
        Game.press(-3);
        assertEquals(0, Game.intField(help, "page"));
        assertEquals(StringTable.getString(122), text(help, "titleLabel"));

        // -2 scrolls the page body, which shows as a negative scrollOffset. -1 then scrolls back
        // to 0 instead of flipping the page.
        Container panel = (Container) Game.field(help, "panel");
        Game.press(-2);
        assertTrue(Game.intField(panel, "scrollOffset") < 0);
        Game.press(-1);
        assertEquals(0, Game.intField(panel, "scrollOffset"));

        // Five right presses from page 0 reach the last page, 5. Its body is the version text
        // placed between strings 134 and 135.
        for (int i = 0; i < 5; i++) {
            Game.press(-4);
        }
        assertEquals(5, Game.intField(help, "page"));
        assertEquals(StringTable.getString(127), text(help, "titleLabel"));
        assertEquals(StringTable.getString(134) + "1.0.0" + StringTable.getString(135),
                text(help, "bodyLabel"));

        // Digits are pressed as their character codes, so 49 is '1'. The sequence that works is 1
        // 9 7 3 4 6. A wrong third digit sets cheatProgress back to 0, five correct digits still
        // leave cheatEntered false, and the sixth sets it.
        type(49, 57, 56); // 1 9 8: a wrong key starts over
        assertEquals(0, MainMenu.cheatProgress);
        type(49, 57, 55, 51, 52);
        assertFalse(MainMenu.cheatEntered);
        type(54);
        assertTrue(MainMenu.cheatEntered);
    }

    @Test
    public void moreGamesCyclesTheBannersAndOpensTheShownOne() {
        Game.toMainMenu();
        choose(MORE_GAMES);
        assertEquals(20, Game.topMode());
        MenuScreen more = (MenuScreen) Game.top();
        // Only the banner at linkIndex, among children 3 to 6, is enabled. Left from 3 wraps to 6
        // and right from 6 wraps to 3. Selecting banner 4 opens urls[1] but does not quit.
        assertBanner(more, 3);
        Game.press(-3);
        assertBanner(more, 6);
        Game.press(-4);
        assertBanner(more, 3);
        Game.press(-4);
        assertBanner(more, 4);
        Game.press(-5);
        assertEquals(MainMenu.urls[1], Phone.lastUrl);
        assertFalse(Phone.quit);
    }

    @Test
    public void getTheFullGameOpensItsPageAndTheGameWaitsForTheResume() {
        Game.toMainMenu();
        choose(FULL_GAME);
        // Selecting the entry asks the phone for the page straight away. Phone's platformRequest
        // records the URL and returns false.
        assertEquals("http://portal.example:80/W/server/123/directcontent/2163", Phone.lastUrl);
        // The flag stays set after the request returns; the engine stands still until resumed.
        assertTrue(MainMenu.launchingWeb);
        // While launchingWeb is set, a down press leaves the focus on FULL_GAME, so input has no
        // effect until onResume clears the flag.
        Game.press(-2);
        assertEquals(FULL_GAME, focus(rows()));
        vallevel.Framework.engine.onResume(); // as startApp does when the phone hands back
        assertFalse(MainMenu.launchingWeb);
        Game.press(-5); // dismisses the "press 5" banner
        Game.press(-2);
        assertEquals(MORE_GAMES, focus(rows()));
    }

    @Test
    public void exitAsksAndNoStays() {
        Game.toMainMenu();
        choose(EXIT);
        assertEquals(14, Game.topMode());
        Game.press(-5); // No, the focused answer
        assertEquals(4, Game.topMode());
        assertFalse(Phone.quit);
    }

    @Test
    public void menuFocusSettingsAndHelpPagesStopAtTheirEnds() {
        // Focus stops at the ends instead of wrapping. Up from PLAY stays on PLAY, and down from
        // EXIT stays on EXIT once -22 has closed the exit prompt. In the same way, Settings stops
        // at 0 and 1, and Help stops at pages 0 and 5.
        Game.toMainMenu();
        Game.press(-1);
        assertEquals(PLAY, focus(rows()));
        choose(EXIT);
        Game.press(-22);
        Game.press(-2);
        assertEquals(EXIT, focus(rows()));

        choose(SETTINGS);
        SaveData data = Game.menu().gameData;
        Game.press(-3);
        assertEquals(0, data.music);
        Game.press(-4);
        Game.press(-4);
        assertEquals(1, data.music);
        Game.press(-22);

        choose(HELP);
        MenuScreen help = (MenuScreen) Game.top();
        Game.press(-3);
        assertEquals(0, Game.intField(help, "page"));
        for (int i = 0; i < 7; i++) {
            Game.press(-4);
        }
        assertEquals(5, Game.intField(help, "page"));
    }

    /** The main menu's rows: the panel is the last child of the menu screen. */
    private static Container rows() {
        // The menu screen is taken to be the first active item, and its private children list is
        // read by reflection.
        Vector children = (Vector) Game.field(Game.stack().activeItems.elementAt(0),
                "children");
        return (Container) children.lastElement();
    }

    /**
     * Returns the index of the first active row, or -1 when no row is active.
     */
    private static int focus(Container rows) {
        Vector items = (Vector) Game.field(rows, "children");
        for (int i = 0; i < items.size(); i++) {
            if (((MenuItem) items.elementAt(i)).active) {
                return i;
            }
        }
        return -1;
    }

    /** Moves the main menu's focus to the entry and selects it. */
    private static void choose(int entry) {
        // At most six presses, one per entry, so a focus that never reaches the entry cannot loop
        // forever. The -5 press follows whether or not the focus arrived.
        for (int i = 0; i < 6 && focus(rows()) != entry; i++) {
            Game.press(focus(rows()) < entry ? -2 : -1);
        }
        Game.press(-5);
    }

    private static void type(int... keys) {
        for (int key : keys) {
            Game.press(key);
        }
    }

    private static String text(MenuScreen screen, String label) {
        // Two reflective reads: first the screen's named label field, then that label's text
        // field.
        return (String) Game.field(Game.field(screen, label), "text");
    }

    private static void assertBanner(MenuScreen more, int shown) {
        assertEquals(shown, MenuScreen.linkIndex);
        for (int i = 3; i <= 6; i++) {
            assertEquals(i == shown, more.childAt(i).enabled);
        }
    }
}
