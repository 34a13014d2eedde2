package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import vallevel.Framework;

/**
 * Drives the MIDlet as the phone and its game thread do, one frame at a time: the engine is
 * PlayScene driving MainMenu, fed key and pointer events through the canvas callbacks.
 */
final class Game {
    /** Milliseconds of game time per frame. */
    static final int FRAME = 50;
    static int time;
    private static SpriteCanvas screen;

    private Game() {
    }

    /**
     * A fresh MIDlet on a phone with no saved data (unless keepRecords), run to its first frame.
     */
    static Framework start(boolean keepRecords) {
        Phone.start();
        if (!keepRecords) {
            Phone.resetRecordStore();
        }
        Phone.quit = false;
        Phone.lastUrl = null;
        // The statics a previous MIDlet in this JVM may have left set.
        MainMenu.cheatEntered = false;
        MainMenu.cheatProgress = 0;
        MainMenu.showFull = false;
        MainMenu.launchingWeb = false;
        PlayScene.bannerShown = false;
        // A phone loads the pack once per run; here each start reloads it, so the cache's pixel
        // count of the images the last MIDlet decoded is dropped with them.
        setField(SpriteCanvas.class, null, "cacheSize", 0);
        time = 0;
        Framework midlet = Phone.launch(Framework.class);
        Framework.canvas.sizeChanged(Phone.WIDTH, Phone.HEIGHT);
        Framework.engine.onStart();
        frames(1);
        return midlet;
    }

    static Framework start() {
        return start(false);
    }

    static Framework toMainMenu() {
        return toMainMenu(false);
    }

    /** Starts and answers the sound prompt with no and the notice with Continue. */
    static Framework toMainMenu(boolean keepRecords) {
        Framework midlet = start(keepRecords);
        frames(50);
        press(-5);
        frames(2);
        press(-2);
        press(-5);
        frames(2);
        return midlet;
    }

    /** Frames as the game thread runs them: an update, then a paint, which the game relies on. */
    static void frames(int count) {
        if (screen == null) {
            screen = new SpriteCanvas();
            screen.attach(Image.createImage(Phone.WIDTH, Phone.HEIGHT).getGraphics());
        }
        for (int i = 0; i < count; i++) {
            time += FRAME;
            Framework.engine.update(time);
            Framework.engine.paint(screen);
        }
    }

    /** Presses and releases a key, a frame each. */
    static void press(int key) {
        Framework.canvas.keyPressed(key);
        frames(1);
        Framework.canvas.keyReleased(key);
        frames(1);
    }

    static void tap(int x, int y) {
        Framework.canvas.pointerPressed(x, y);
        frames(1);
    }

    static MainMenu menu() {
        return (MainMenu) field(Framework.engine, "engine");
    }

    static LayerStack stack() {
        return (LayerStack) field(menu(), "layerStack");
    }

    static BaseScreen top() {
        LayerStack stack = stack();
        return (BaseScreen) stack.activeItems.elementAt(stack.activeItems.size() - 1);
    }

    /** The mode of the MenuScreen on top, or -1 for another screen. */
    static int topMode() {
        BaseScreen top = top();
        return top instanceof MenuScreen ? ((MenuScreen) top).mode : -1;
    }

    static GameScreen game() {
        return (GameScreen) menu().currentScreen;
    }

    /** A private field of owner's class or of a class it extends. */
    static Object field(Object owner, String name) {
        for (Class type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the class it extends
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("no field " + name);
    }

    /** Sets a private int field of owner's class, or a static one of a class with owner null. */
    static void setField(Class type, Object owner, String name, int value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.setInt(owner, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static int intField(Object owner, String name) {
        return ((Integer) field(owner, name)).intValue();
    }
}
