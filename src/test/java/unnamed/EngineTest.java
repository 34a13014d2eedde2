/*
 * Tests the engine's parts one at a time: the string and font tables read from the resource pack,
 * line breaking, the image cache, Sprite and MovingSprite timing and triggers, Container scrolling
 * and child order, LayerStack changes and its update and render rules, BaseScreen resource
 * loading, key mapping and time formatting. Probe and Drawing append what they see to the shared
 * static log, and taken() reads and empties it, so each assertion sees only the calls made since
 * the last read. pack() loads the pack once for the class. Tests that change the loaded tables or
 * the cache call ResourceLoader.init again in a finally block, so later tests see the pack's own
 * state. Private statics are reached by reflection through field().
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The engine's rules, one group of related cases per test. */
public class EngineTest {
    /**
     * One buffer for every double; each entry ends with a space, so a run of calls reads as a
     * space-separated string.
     */
    private static final StringBuilder log = new StringBuilder();

    /**
     * Runs once before any test. The phone is started before the pack is read, and MainMenu gets
     * the phone's screen size for code that lays out against it.
     */
    @BeforeClass
    public static void pack() {
        Phone.start();
        ResourceLoader.init(null);
        MainMenu.screenWidth = Phone.WIDTH;
        MainMenu.screenHeight = Phone.HEIGHT;
    }

    /**
     * Clears the log before each test, so entries left by an earlier test never reach this one's
     * first taken().
     */
    @Before
    public void emptyLog() {
        log.setLength(0);
    }

    /**
     * Trims the trailing space of the last entry and empties the log, so the next call starts
     * fresh; with nothing logged it returns "".
     */
    private static String taken() {
        String s = log.toString().trim();
        log.setLength(0);
        return s;
    }

    /** Logs updates (u), renders (r), presses (p), releases (q), events and isReady (?). */
    private static class Probe extends BaseScreen implements EventListener {
        /**
         * Follows the one-letter prefix in each log entry, so the log shows which Probe was
         * called.
         */
        private final String name;
        /**
         * What every handler and isReady returns, so one Probe either takes keys and events or
         * passes them on.
         */
        private final boolean takes;

        Probe(String name, boolean takes) {
            this.name = name;
            this.takes = takes;
            // A Probe starts active, so one added straight to a Container is drawn and gets keys;
            // containerChildrenGoInFrameIndexOrder clears this to hide one.
            active = true;
        }

        /**
         * Logs and answers in one statement, so each callback below is a single line.
         */
        private boolean log(Object what) {
            log.append(what).append(' ');
            return takes;
        }

        public void update(int dt) {
            log("u" + name);
        }

        public void render(SpriteCanvas canvas) {
            log("r" + name);
        }

        public boolean onPress(int key) {
            return log("p" + name);
        }

        public boolean onRelease(int key) {
            return log("q" + name);
        }

        public boolean onEvent(int event, Object data) {
            // Logs the name, the event number and the data when there is some: handler a given
            // event 40 with "p" logs "a40p", and with null logs "a40".
            return log(name + event + (data == null ? "" : data));
        }

        public boolean isReady() {
            return log(name + "?");
        }
    }

    /** Logs the images drawn: whole ones as i, regions as r, with size and position. */
    private static class Drawing extends Graphics {
        /**
         * Whole images log their own size, and regions log only the cut width and height, so the
         * log shows which kind of frame a Sprite drew and where.
         */
        public void drawImage(Image img, int x, int y, int anchor) {
            log.append("i" + img.getWidth() + "x" + img.getHeight() + "@" + x + "," + y + " ");
        }

        public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y,
                int anchor) {
            log.append("r" + w + "x" + h + "@" + x + "," + y + " ");
        }
    }

    /**
     * A canvas must be attached to a Graphics before it can draw; this gives one ready to draw.
     */
    private static SpriteCanvas canvasOn(Graphics graphics) {
        SpriteCanvas canvas = new SpriteCanvas();
        canvas.attach(graphics);
        return canvas;
    }

    /**
     * Opens a private field; get(null) and setInt(null, ...) then reach a static one.
     */
    private static Field field(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Whether the image of a whole-image frame is in the cache. */
    private static boolean cached(int frame) throws Exception {
        // imageRefs gives a frame's slot in chainHeads. The test reads element 4 of that slot as
        // the decoded image, so null means the image is not cached.
        short[] refs = (short[]) field(SpriteCanvas.class, "imageRefs").get(null);
        Object[] slots = (Object[]) field(SpriteCanvas.class, "chainHeads").get(null);
        return ((Object[]) slots[refs[frame]])[4] != null;
    }

    /**
     * Ids 0 and 136 are the first and last strings of the pack's 137. The hand-made table is the
     * resource number one below the pack's first string resource as a big-endian short, a count of
     * 2, then block sizes 10 and 137, so every pack id moves up by 10.
     */
    @Test
    public void stringTableFindsIdsAcrossBlocks() throws Exception {
        assertEquals("Vallevel", StringTable.getString(0));
        assertEquals("More games", StringTable.getString(136));
        int first = field(StringTable.class, "firstResource").getInt(null) - 1;
        byte[] table = {(byte) (first >> 8), (byte) first, 2, 0, 10, 0, (byte) 137};
        try {
            // Each pass checks the first id past the current table: 137 for the pack's, then 10 +
            // 137 = 147 for the two blocks. Each pass then loads the hand-made table, and the
            // second load repeats the first.
            for (int past : new int[] {137, 147}) {
                try {
                    StringTable.getString(past);
                    fail("id " + past + " is past the table");
                } catch (ArrayIndexOutOfBoundsException expected) {
                }
                // Then blocks of 10 and 137, the second being the pack's: id 25 is its id 15.
                StringTable.load(new DataInputStream(new ByteArrayInputStream(table)));
            }
            // 25 - 10 = 15, so id 25 reads the pack's string 15.
            assertEquals("Amazing chain!", StringTable.getString(25));
            // 10 is the first id of the second block, the pack's id 0.
            assertEquals("Vallevel", StringTable.getString(10));
            // 146 = 10 + 136, the pack's last string.
            assertEquals("More games", StringTable.getString(146));
        } finally {
            // Reloads the pack, so later tests read the pack's own table.
            ResourceLoader.init(null);
        }
    }

    /**
     * Each %n takes args[n]. In template 31, %1, %2 and %0 give "4", "6" and "Press 5", and the
     * extra "2" is never used. In template 33, %4 with one argument writes nothing, leaving two
     * spaces.
     */
    @Test
    public void formatMessageFillsTheTipTemplates() {
        // 31 is "Press %1 and %2 to move the falling piece.\n\n%0".
        assertEquals("Press 4 and 6 to move the falling piece.\n\nPress 5",
                StringTable.formatMessage(31, new String[] {"Press 5", "4", "6", "2"}));
        // 33 is "Hold %4 to make ...": %4 past the arguments writes nothing.
        assertEquals("Hold  to make the piece fall faster.\n\nx",
                StringTable.formatMessage(33, new String[] {"x"}));
    }

    /**
     * From the start index, spaces are skipped, then one line break, where CR and LF in either
     * order count as one. So "\n\nx" stops at 1 with the second break left, "x " stays at 0, and
     * running off the end gives the length.
     */
    @Test
    public void skipLineBreakStopsAfterOneBreak() {
        String[] texts = {" \r\nx", "\n\rx", "\n\nx", "\n\nx", "  x", "x ", " \r", "  "};
        int[] from = {0, 0, 0, 1, 0, 0, 0, 0};
        int[] to = {3, 2, 1, 2, 2, 0, 2, 2};
        for (int i = 0; i < texts.length; i++) {
            assertEquals("case " + i, to[i], StringTable.skipLineBreak(texts[i], from[i]));
        }
    }

    @Test
    public void findLineBreakBreaksBeforeTheOverflowingWord() {
        // upToC is the width of "ab  c" exactly, so "c" fits and "d" is the first char past the
        // limit.
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int abc = font.charWidth('a') + font.charWidth('b') + font.charWidth('c');
        int upToC = abc + 2 * font.charWidth(' ');
        // "c" fits and "d" overflows: the break is the first space of the run before "cd".
        assertEquals(2, SpriteCanvas.findLineBreak("ab  cd", 0, 0, upToC));
        // The same text starting at index 3 gives the same break moved 3 along: 2 + 3 = 5.
        assertEquals(5, SpriteCanvas.findLineBreak("xy ab  cd", 3, 0, upToC));
        // A first word longer than the line is cut at the char that overflows.
        assertEquals(3, SpriteCanvas.findLineBreak("abcdef", 0, 0, abc));
        // A newline forces the break before the line is full, at the first space of the run before
        // it. A line that fits ends at the text's length, or at the first trailing space when
        // trailing spaces follow.
        assertEquals(2, SpriteCanvas.findLineBreak("ab  \ncd", 0, 0, 1000));
        assertEquals(5, SpriteCanvas.findLineBreak("ab cd", 0, 0, 1000));
        assertEquals(5, SpriteCanvas.findLineBreak("ab cd  ", 0, 0, 1000));
    }

    /**
     * The widths of font 1 match those of the small bold system font.
     */
    @Test
    public void fontsAndFrameSizesComeFromThePack() {
        Font bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        Font large = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        // The font's height plus the leading of fonts.txt: 1 for font 3, 0 for font 4.
        assertEquals(bold.getHeight() + 1, SpriteCanvas.getFontHeight(3));
        assertEquals(large.getHeight(), SpriteCanvas.getFontHeight(4));
        assertEquals(bold.stringWidth("Level 12"), SpriteCanvas.stringWidth(1, "Level 12"));
        // Sprite records: 3 (8x8, inset 3) and 68 (30x10 of 120x10); whole images: 67 and 1.
        int[] frames = {3, 68, 67, 1};
        int[][] sizes = {{8, 8}, {30, 10}, {120, 10}, {240, 320}};
        // A sprite record reports the size of its own cell, such as 30x10 cut from a 120x10 image
        // for frame 68. A whole-image frame reports its image's size.
        for (int i = 0; i < frames.length; i++) {
            assertEquals(sizes[i][0], SpriteCanvas.getFrameWidth(frames[i]));
            assertEquals(sizes[i][1], SpriteCanvas.getFrameHeight(frames[i]));
        }
    }

    @Test
    public void imageCacheDropsTheLeastRecentlyUsedImage() throws Exception {
        // A reload leaves no image decoded, so cacheSize is zeroed to match, and the sums below
        // count only this test's images.
        ResourceLoader.init(null);
        Field size = field(SpriteCanvas.class, "cacheSize");
        Field limit = field(SpriteCanvas.class, "cacheLimit");
        size.setInt(null, 0);
        // Frames 39, 40, 67, 79 and 80 are whole images of 1600, 1440, 1200, 192 and 192 pixels.
        limit.setInt(null, 1600 + 1440 + 1200);
        try {
            // 39, 40 and 67 fill the limit exactly: 1600 + 1440 + 1200 = 4240. Loading 39 again
            // adds nothing, but makes it the most recently used, so 40 becomes the oldest.
            for (int frame : new int[] {39, 40, 67, 39}) {
                SpriteCanvas.preloadImage(frame);
            }
            assertEquals(4240, size.getInt(null));
            // 4240 + 192 = 4432 is over the limit, so the oldest image, 40, is dropped, leaving
            // 2992.
            SpriteCanvas.preloadImage(79);
            assertEquals(4240 + 192 - 1440, size.getInt(null));
            assertFalse(cached(40));
            assertTrue(cached(39) && cached(67) && cached(79));
            // Unloading frees its pixels at once: 2992 - 1200 = 1792.
            SpriteCanvas.unloadImage(67);
            assertEquals(1600 + 192, size.getInt(null));
            assertFalse(cached(67));
            // An image over the limit by itself goes too.
            limit.setInt(null, 100);
            // With a limit of 100, no image fits. Evicting empties the cache, and the 192-pixel
            // image just loaded goes with the rest.
            SpriteCanvas.preloadImage(80);
            assertEquals(0, size.getInt(null));
            assertFalse(cached(39) || cached(79) || cached(80));
        } finally {
            // Restores the pack and an empty cache, so other tests do not run with the 100-pixel
            // limit.
            ResourceLoader.init(null);
            size.setInt(null, 0);
        }
    }

    /** Frames 5, 6 and 7 lasting 100, 50 and 100; frame 9 after an empty slot is never played. */
    private static Sprite threeFrames() {
        // addFrame takes a slot, a frame and a duration in ms. A full pass through slots 0 to 2
        // takes 100 + 50 + 100 = 250 ms.
        Sprite sprite = new Sprite();
        sprite.addFrame(0, 5, 100);
        sprite.addFrame(1, 6, 50);
        sprite.addFrame(2, 7, 100);
        sprite.addFrame(4, 9, 100);
        return sprite;
    }

    /**
     * With 50 ms steps, each frame changes when its duration is used up: 5 for two steps, 6 for
     * one, 7 for two, then a second pass. After 11 steps (550 ms) the two passes of 250 have
     * ended, and the sprite rests on 7 with state 0.
     */
    @Test
    public void spritePlaysItsRepetitionsThenStopsOnTheLastFrame() {
        Sprite sprite = threeFrames();
        sprite.play(2, true);
        int[] expected = {5, 6, 7, 7, 5, 5, 6, 7, 7, 7, 7};
        for (int i = 0; i < expected.length; i++) {
            sprite.update(50);
            assertEquals("update " + i, expected[i], sprite.getFrame());
            if (i == 1) {
                sprite.play(9, true); // ignored while playing
            }
        }
        assertEquals(0, sprite.state);
        // The overshoot is dropped: 130 ends frame 5, and 40 more do not end 6.
        sprite.play(1, true);
        sprite.update(130);
        sprite.update(40);
        assertEquals(6, sprite.getFrame());

        // A negative count loops for ever, and 0 stops after the first frame.
        Sprite looping = threeFrames(), once = threeFrames();
        // After 40 steps of 100 ms, the looping sprite still reads state 1, while the one played
        // with 0 has stopped on 5.
        looping.play(-1, true);
        once.play(0, true);
        for (int i = 0; i < 40; i++) {
            looping.update(100);
            once.update(100);
        }
        assertEquals(1, looping.state);
        assertEquals(0, once.state);
        assertEquals(5, once.getFrame());
    }

    @Test
    public void spritePaintsItsCurrentFrame() {
        // In static mode the current frame is drawn whether or not the sprite plays, so the first
        // paint draws frame 39 at the position.
        SpriteCanvas canvas = canvasOn(new Drawing());
        Sprite sprite = new Sprite();
        sprite.setMode(Sprite.MODE_STATIC);
        sprite.addFrame(0, 39, 100); // a whole 40x40 image
        sprite.addFrame(1, 3, 100); // a sprite record: 8x8 drawn as 2x2, 3 px in
        sprite.addFrame(2, Sprite.NO_FRAME, 100);
        sprite.setPosition(20, 30);
        sprite.paint(canvas);
        sprite.play(1, true);
        // The first update moves to slot 1, the 8x8 record drawn 3 px in at 23,33. The second
        // reaches the NO_FRAME slot, which draws nothing, so the log holds two images for three
        // paints.
        for (int i = 0; i < 2; i++) {
            sprite.update(100);
            sprite.paint(canvas);
        }
        assertEquals("i40x40@20,30 r2x2@23,33", taken());
        // An animated sprite is drawn only while it plays.
        sprite.setMode(Sprite.MODE_ANIMATED);
        sprite.update(100);
        sprite.reset();
        sprite.paint(canvas);
        assertEquals("", taken());
        sprite.play(1, false);
        sprite.paint(canvas);
        assertEquals("i40x40@20,30", taken());
    }

    @Test
    public void movingSpriteTimerTicksItsObservers() throws Exception {
        // A started MainMenu with three screens on its stack is the observer that the timer's
        // event acts on.
        MainMenu menu = new MainMenu();
        menu.start();
        LayerStack stack = (LayerStack) field(MainMenu.class, "layerStack").get(menu);
        for (int i = 0; i < 3; i++) {
            stack.pushItem(new BaseScreen());
        }
        stack.refreshStack(0);
        MovingSprite sprite = new MovingSprite();
        // The menu is added twice, yet each tick takes only one screen off, as the sizes show.
        sprite.addObserver(menu);
        sprite.addObserver(menu);
        // Each tick 38 removes the top screen and sets state 2.
        sprite.setTimer(100, 38, 2);
        // 60 then 60 makes 120, one tick, and the 20 past it are dropped. 90 more falls short of
        // 100, and 10 more completes the next tick. After the 1000 step the stack still holds one
        // screen.
        int[] steps = {60, 60, 90, 10, 1000};
        int[] sizes = {3, 2, 2, 1, 1}; // the 20 past the first interval are dropped
        for (int i = 0; i < steps.length; i++) {
            sprite.update(steps[i]);
            assertEquals("step " + i, sizes[i], stack.activeItems.size());
        }
        assertEquals(2, menu.screenState);
        sprite.setTimer(-1, 38, 1); // a negative interval stops the timer
        sprite.update(1000);
        assertEquals(1, stack.activeItems.size());
    }

    @Test
    public void movingSpriteTriggersRunEveryHandler() {
        // Handler a passes events and b takes them; b is added twice.
        MovingSprite sprite = new MovingSprite();
        Probe b = new Probe("b", true);
        sprite.addHandler(new Probe("a", false));
        sprite.addHandler(b);
        sprite.addHandler(b);
        sprite.addTrigger(-105, 40, "p");
        sprite.addTrigger(-105, 41, null);
        sprite.addTrigger(-106, 42, null);
        // Every trigger on the key runs, and each sends its event to every handler in the order
        // added, even after b takes it. b appears once per event, so a handler added twice runs
        // once. A key with no trigger gives false.
        assertTrue(sprite.onPress(-105));
        assertEquals("a40p b40p a41 b41", taken());
        assertFalse(sprite.onPress(-101));
        // Releasing -106 asks isReady of each handler instead of sending event 42; the true
        // returned is b's answer.
        assertTrue(sprite.onRelease(-106));
        assertEquals("a? b?", taken());

        // A disabled MovingSprite answers no press, release or touch, so its handlers see nothing.
        sprite.enabled = false;
        sprite.onPress(-105);
        sprite.onRelease(-106);
        sprite.handleTouch(10, 200);
        assertEquals("", taken());
    }

    @Test
    public void containerScrollsWithinItsContent() throws Exception {
        Field offset = field(Container.class, "scrollOffset");
        Container box = new Container();
        // The child ends at 200 + 50 = 250, so the content is 150 taller than the 100-high box,
        // and the offset can go from 0 down to -150.
        box.setSize(176, 100);
        box.setScrollStep(60);
        MovingSprite up = new MovingSprite(), down = new MovingSprite();
        box.setScrollButtons(up, down);
        MovingSprite tall = new MovingSprite();
        tall.setPosition(0, 200);
        tall.setSize(10, 50);
        box.addChild(tall, 0); // content 250 high in 100
        box.onPress(-102);
        // Keys move nothing until scrollable is set.
        assertEquals(0, offset.getInt(box)); // not scrollable
        box.scrollable = true;
        int[] keys = {-102, -102, -102, -101, -101, -101};
        // -102 moves the offset down by the step of 60, clamped at -150, and -101 moves it back
        // up, clamped at 0. The up button is enabled only below 0, and the down button only above
        // -150.
        int[] offsets = {-60, -120, -150, -90, -30, 0};
        for (int i = 0; i < keys.length; i++) {
            box.onPress(keys[i]);
            int at = offset.getInt(box);
            assertEquals(offsets[i], at);
            assertEquals(at < 0, up.enabled);
            assertEquals(at > -150, down.enabled);
        }
        // Leaves the offset at -60 before the content shrinks.
        box.onPress(-102);
        tall.setPosition(0, 20);
        box.recalcHeight(); // content 70: back to the top, and no more scrolling
        box.onPress(-102);
        // Content 70 high fits in 100, so recalcHeight puts the offset back to 0, further -102
        // presses do nothing, and both buttons are disabled.
        assertEquals(0, offset.getInt(box));
        assertFalse(up.enabled || down.enabled);
    }

    @Test
    public void containerChildrenGoInFrameIndexOrder() {
        // Children are kept in order of the index given to addChild, and those with equal indexes
        // in the order added, so b comes before c.
        Container box = new Container();
        Probe hidden = new Probe("d", true);
        hidden.active = false;
        hidden.enabled = false;
        Probe below = new Probe("e", false);
        below.setPosition(0, 300); // under the visible band
        box.addChild(new Probe("b", true), 5);
        box.addChild(new Probe("c", true), 5);
        box.addChild(below, 9);
        box.addChild(new Probe("a", false), 1);
        box.addChild(hidden, 0);
        // The inactive child is neither drawn nor given keys. The child at y 300, below the
        // 220-high image, is not drawn.
        box.render(canvasOn(Image.createImage(176, 220).getGraphics()));
        assertEquals("ra rb rc", taken());
        // A press reaches every enabled child in index order, even after b takes it, and the child
        // below the visible band gets it too.
        assertTrue(box.onPress(-105));
        assertEquals("pa pb pc pe", taken());
        // A release stops at the first child that takes it, here b.
        assertTrue(box.onRelease(-105));
        assertEquals("qa qb", taken());
        // A key the container's own trigger takes does not reach the children.
        box.addHandler(new Probe("h", true));
        box.addTrigger(-106, 70, null);
        box.onPress(-106);
        assertEquals("h70", taken());
        // Anchored RIGHT|TOP, the container ends at its posX.
        Container right = new Container();
        // 24 is RIGHT|TOP, so the 40-wide box covers x 60 to 99.
        right.anchor = 24;
        right.setPosition(100, 0);
        right.setSize(40, 10);
        right.setStyle(0xff0000, -1, false);
        Image image = Image.createImage(176, 220);
        right.render(canvasOn(image.getGraphics()));
        int[] row = new int[176];
        image.getRGB(row, 0, 176, 0, 5, 176, 1);
        // A new mutable image is white, so red shows only inside the box: at x 60 and not at x
        // 100.
        assertEquals(0xff0000, row[60] & 0xffffff);
        assertEquals(0xffffff, row[100] & 0xffffff);
    }

    @Test
    public void layerStackChangesOnRefreshAndNotifiesScreens() {
        // pushItem and removeTop act on the stack and the screens' active flags at once. A pushed
        // screen joins activeItems only at the next refreshStack.
        LayerStack stack = new LayerStack();
        BaseScreen a = new BaseScreen(), b = new BaseScreen(), c = new BaseScreen();
        stack.pushItem(a);
        assertTrue(stack.activeItems.isEmpty() && !a.active);
        stack.refreshStack(0);
        assertTrue(a.active); // 5: joined
        // The push deactivates a at once, but b does not join activeItems until the refresh.
        stack.pushItem(b);
        assertFalse(a.active); // 7: covered
        assertEquals(1, stack.activeItems.size());
        stack.refreshStack(0);
        stack.pushItem(c);
        stack.refreshStack(0);
        // Only the top screen of the three is active.
        assertEquals(Arrays.asList(a, b, c), stack.activeItems);
        assertTrue(c.active && !b.active);

        // removeTop moves the top screen to removedItems at once and makes the one below active.
        stack.removeTop();
        assertFalse(c.active); // 8: removed
        assertTrue(b.active); // 6: uncovered
        assertEquals(Arrays.asList(c), stack.removedItems);
        // moveAllToRemoved takes the screens from the top down, so removedItems ends c, b, a.
        stack.moveAllToRemoved();
        assertEquals(Arrays.asList(c, b, a), stack.removedItems);
        assertFalse(a.active || b.active);
        // disposeRemoved empties the removed list; the active list was already empty.
        stack.disposeRemoved();
        assertTrue(stack.removedItems.isEmpty() && stack.activeItems.isEmpty());
        // Calling removeTop on an empty stack throws rather than doing nothing.
        try {
            stack.removeTop();
            fail("removeTop on an empty stack");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void layerStackUpdatesAndRendersTheScreensOnTop() {
        LayerStack stack = new LayerStack();
        Probe b = new Probe("b", false), m = new Probe("m", false), t = new Probe("t", false);
        stack.pushItem(b);
        stack.pushItem(m);
        stack.pushItem(t);
        // A screen below updates only while every screen above it is ready and loaded.
        String[] updated = {"ut", "um ut", "ub um ut", "ub um", "ut", "ub um ut"};
        BaseScreen.TIME_SLICE_MS = -1; // every slice ends after one image
        try {
            for (int i = 0; i < updated.length; i++) {
                t.updatesBelow |= i == 1;
                m.updatesBelow |= i == 2;
                // In frame 3, image 39 is loaded: t is skipped while b and m update. In frame 4,
                // image 40 is loaded and only t updates. From frame 5 all three update again.
                if (i == 3) { // t starts loading two images, one per frame
                    t.loadingView = new OptionMenu();
                    t.queueResources(new int[] {39, 40}, 2, 0);
                }
                stack.refreshStack(0);
                assertEquals("frame " + i, updated[i], taken());
            }
        } finally {
            // Restores the slice, so other tests load as many images as fit in 100 ms.
            BaseScreen.TIME_SLICE_MS = 100;
        }
        // A screen below renders only while the one above shows what is below, or with redrawAll.
        String[] drawn = {"rt", "rm rt", "rb rm rt", "rm rt"};
        for (int i = 0; i < drawn.length; i++) {
            t.showsBelow = i > 0;
            stack.redrawAll |= i == 2; // for one frame only
            stack.renderAll(new SpriteCanvas());
            assertEquals("frame " + i, drawn[i], taken());
        }
    }

    @Test
    public void screen2LoadsItsImagesBeforeUpdating() throws Exception {
        // Unloading first makes sure both images are loaded by this test.
        SpriteCanvas.unloadImage(79);
        SpriteCanvas.unloadImage(80);
        Probe screen = new Probe("s", false);
        // The repeated 79 is queued once, so two resources are pending.
        screen.queueResources(new int[] {79, 80, 79}, 3, 0);
        assertEquals(2, screen.count);
        // Without a loading view, 2 -> 3 -> 4 and the first update all happen in one call.
        screen.updateLayer(0);
        assertEquals(4, screen.previousState);
        assertEquals("us", taken());
        assertTrue(cached(79) && cached(80));
        // Queuing one more resource puts a loaded screen back in state 2 before any update.
        screen.queueResource(0, 79);
        assertEquals(2, screen.state);
        assertEquals(2, screen.count);
        // With a loading view, loading stops when the slice is used up, and renderLayer draws the
        // view.
        Image image = Image.createImage(176, 220);
        SpriteCanvas canvas = canvasOn(image.getGraphics());
        screen.loadingView = new OptionMenu();
        screen.queueResources(new int[] {39, 40}, 2, 0);
        // With the slice at -1, each updateLayer loads one image and stops.
        BaseScreen.TIME_SLICE_MS = -1; // every slice ends after one image
        try {
            // After one of the two images the screen stays in state 3, and renderLayer draws the
            // loading view instead of the screen, so the screen logs nothing.
            screen.updateLayer(0);
            screen.renderLayer(canvas);
            assertEquals(3, screen.state);
            assertEquals(3, screen.index);
            int[] pixel = new int[1];
            image.getRGB(pixel, 0, 1, 0, 105, 1, 1);
            assertEquals(6824218, pixel[0] & 0xffffff); // the loading band of OptionMenu
            // The second call loads the other image and updates, and the screen is rendered
            // itself.
            screen.updateLayer(0);
            screen.renderLayer(canvas);
            assertEquals("us rs", taken());
            screen.queueResource(1, 41); // a key with another flag is passed over, not loaded
            screen.updateLayer(0);
            assertEquals(4, screen.state);
        } finally {
            BaseScreen.TIME_SLICE_MS = 100;
        }
    }

    @Test
    public void keysAreMappedForTheTopScreen() {
        // Each row pairs a raw key with the value mapKey gives when mapKeys is set. -21, -5 and 53
        // all map to -105, and 49 maps to 0. With mapKeys off, keys pass unchanged.
        int[][] table = {{-21, -105}, {0, -106}, {-22, -106}, {-5, -105}, {53, -105},
            {-1, -101}, {50, -101}, {-3, -103}, {52, -103}, {-4, -104}, {54, -104},
            {-2, -102}, {56, -102}, {49, 0}};
        BaseScreen screen = new BaseScreen();
        assertEquals(53, screen.mapKey(53));
        screen.mapKeys = true;
        for (int[] row : table) {
            assertEquals("key " + row[0], row[1], screen.mapKey(row[0]));
        }
        // The top screen gets the key; one pushed is not on top before the next refresh.
        LayerStack stack = new LayerStack();
        // Each layer's trigger on -105 sends its own index as the event. The third is pushed
        // without a refresh, so layer 1 is still on top.
        for (int i = 0; i < 3; i++) {
            BaseScreen layer = new BaseScreen();
            layer.mapKeys = true;
            layer.addHandler(new Probe("s", true));
            layer.addTrigger(-105, i, null);
            stack.pushItem(layer);
            if (i < 2) {
                stack.refreshStack(0);
            }
        }
        // 53 maps to -105 and fires only the top layer's trigger, logging "s1". 49 maps to 0,
        // which no trigger takes.
        stack.handleKeyPress(53);
        stack.handleKeyPress(49);
        assertEquals("s1", taken());
    }

    @Test
    public void formatTimeWritesMinutesAndSeconds() {
        // Milliseconds become m:ss below an hour and h:mm:ss from one hour on. 3725000 ms is 3725
        // s = 1 h 2 min 5 s. Seconds always take two digits, and minutes take two once hours are
        // shown.
        assertEquals("2:05", Screen.formatTime(125000));
        assertEquals("1:02:05", Screen.formatTime(3725000));
        assertEquals("1:15:00", Screen.formatTime(4500000));
        assertEquals("0:05", Screen.formatTime(5000));
    }
}
