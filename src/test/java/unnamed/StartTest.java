package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1, the start: the intro gives way to the main menu; the right soft key quits. */
public class StartTest {
    @Test
    public void introTimesOutIntoTheMenuWithTheSoundPrompt() {
        Game.start();
        assertEquals(-1, Game.topMode());
        Game.frames(30);
        assertEquals(-1, Game.topMode());
        Game.frames(20);
        // The main menu (4) with the sound prompt (13) above it.
        assertEquals(2, Game.stack().activeItems.size());
        assertEquals(13, Game.topMode());
        assertEquals(176, MainMenu.screenWidth);
        assertEquals(220, MainMenu.screenHeight);
    }

    @Test
    public void selectSkipsTheIntro() {
        Game.start();
        Game.press(-21);
        Game.frames(1);
        assertEquals(13, Game.topMode());
        assertFalse(Phone.quit);
    }

    @Test
    public void rightSoftKeyQuits() {
        Game.start();
        Game.press(-22);
        assertTrue(Phone.quit);
        assertNull(Game.field(vallevel.Framework.engine, "engine"));
    }
}
