package unnamed;

import javax.microedition.io.ConnectionNotFoundException;

import vallevel.Framework;

/**
 * Lifecycle and input hooks default to doing nothing. Only paint must be overridden.
 */
public abstract class BaseScene {

    public void onStart() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    /**
     * Returns Integer.MAX_VALUE by default. PlayScene overrides this to run a frame and return 0.
     */
    public int update(int currentTime) {
        return Integer.MAX_VALUE;
    }

    /**
     * Renders the scene to the canvas.
     */
    public abstract void paint(SpriteCanvas canvas);

    /**
     * Called when a key is pressed.
     */
    public void onKey(int keyCode) {
    }

    /**
     * Called when a key is released.
     */
    public void onKeyRelease(int keyCode) {
    }

    /**
     * Called when the screen is touched.
     */
    public void onPointer(int x, int y) {
    }

    /**
     * Returns the canvas height recorded on the last size change.
     */
    public static int getScreenHeight() {
        return Framework.canvas.height;
    }

    /**
     * Returns the canvas width recorded on the last size change.
     */
    public static int getScreenWidth() {
        return Framework.canvas.width;
    }

    public static void exitApp() {
        Framework.quit();
    }

    /**
     * Returns an application property, falling back to the system property.
     */
    public static String getProperty(String key) {
        String value = null;
        try {
            value = Framework.instance.getAppProperty(key);
            if (value == null) {
                value = System.getProperty(key);
            }
        } catch (Exception e) {
            // Any exception from either lookup, such as a refused System.getProperty, gives null
            // instead of propagating.
            value = null;
        }
        return value;
    }

    /**
     * Opens a platform URL through the MIDlet.
     */
    public static final boolean openPlatformUrl(String url) throws ConnectionNotFoundException {
        // Returns the platformRequest result. ConnectionNotFoundException passes through to the
        // caller.
        return Framework.instance.platformRequest(url);
    }
}
