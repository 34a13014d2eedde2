package vallevel;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.BaseScene;
import unnamed.GameCanvas;
import unnamed.PlayScene;
import unnamed.ResourceLoader;
import unnamed.SoundManager;
import unnamed.SpriteCanvas;

/**
 * Midlet implementation, main class of the game. Runs the game thread.
 */
public final class Framework extends MIDlet implements Runnable {
    public static Framework instance;
    public static Display display;
    public static GameCanvas canvas;
    private static boolean ready;
    public static BaseScene engine;
    private static boolean running = true;
    private static volatile boolean wakePending;
    private static boolean destroyed;
    private long timeBase = -1L;
    private long pausedAt = 0L;
    private int elapsed;
    /**
     * Lifecycle state: 0 not started, 1 paused, 2 running, 3 destroyed.
     */
    private static int state;
    private static final Object lock = new Object();
    public static int visibilityFlags = 13;

    private static void wake() {
        // A pending wake means the game thread will not block, so a second notify is skipped.
        // After shutdown nothing is woken.
        if (wakePending || destroyed)
            return;
        wakePending = true;
        synchronized (lock) {
            lock.notify();
        }
    }

    public static void quit() {
        shutdown();
        instance.notifyDestroyed();
    }

    public Framework() {
        Framework.instance = this;
        Framework.display = Display.getDisplay(this);
        Framework.ready = false;
        Framework.canvas = new GameCanvas();
        Framework.canvas.framework = this;
        Framework.state = 0;

        ResourceLoader.init(this);
        Framework.engine = new PlayScene();
    }

    public static void dispatch(SpriteCanvas graphics) {
        if(Framework.ready) {
            Framework.engine.paint(graphics);
        }
    }

    public final void startApp() throws MIDletStateChangeException {
        if(0 == Framework.state) {
            this.startGame();
        } else if(1 == Framework.state) {
            Framework.state = 2;
            Framework.engine.onResume();
            // Shifts the time base forward by the length of the pause so the elapsed time given to
            // the engine leaves the pause out. For example, a 5000 ms pause adds 5000 to
            // timeBase.
            this.timeBase += (int) (System.currentTimeMillis() - this.pausedAt);
            this.pausedAt = 0L;
            // Cleared first because wake() returns early while a wake is already pending.
            Framework.wakePending = false;
            wake();
        }

    }

    private final void startGame() {
        Framework.state = 2;
        this.timeBase = System.currentTimeMillis();
        Framework.display.setCurrent(Framework.canvas);
        (new Thread(this)).start();
    }

    /**
     * Pause the Midlet: sounds are reset, the engine is paused and the
     * pause time is recorded.
     *
     * @param systemPause unused
     */
    public final void pause(boolean systemPause) {
        // Uses the same canvas monitor as the engine update, so the engine is never paused in the
        // middle of an update.
        synchronized (Framework.canvas) {
            if (2 == Framework.state) {
                Framework.wakePending = false;
                SoundManager.reset();
                Framework.engine.onPause();
                // A nonzero pausedAt stops the game thread from updating, and it blocks until
                // startApp resumes it.
                this.pausedAt = System.currentTimeMillis();
                Framework.state = 1;
            }

        }
    }

    public final void pauseApp() {
        this.pause(true);
    }

    private static void shutdown() {
        synchronized (Framework.canvas) {
            // State 3 makes shutdown run only once, whether it comes from quit() or destroyApp().
            if (3 != Framework.state) {

                Framework.destroyed = true;
                Framework.running = false;
                Framework.engine.onDestroy();
                SoundManager.releaseAll();
                Framework.state = 3;
            }
        }
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        shutdown();
    }

    /**
     * Game thread, will ask for the game engine to upadte and then request to
     * paint the screen.
     */
    public final void run() {
        Framework.engine.onStart();
        int delay;
        // Painting through dispatch() is skipped until the engine has started on this thread.
        Framework.ready = true;
        try {
            while (true) {

                if (0L == this.pausedAt) {
                    delay = updateEngine(this.getElapsed());
                } else {
                    delay = Integer.MAX_VALUE;
                }

                if (!Framework.running)
                    return;

                if (!Framework.wakePending && delay > -1) {
                    if (0 == delay) {
                        // wait(0) would block with no timeout, so a zero delay waits 1 ms instead.
                        delay = 1;
                    } else if (Integer.MAX_VALUE == delay) {
                        // wait(0) blocks until wake() notifies
                        delay = 0;
                    }

                    synchronized (lock) {
                        // A wake that came after the check above has already notified.
                        if (!Framework.wakePending)
                            lock.wait(delay);
                    }
                    continue;
                }
                // Delays of 100 ms or less are not waited on. The loop yields and updates again.
                Thread.yield();
            }
        } catch (InterruptedException e) {
            // the game thread ends
        } catch (Throwable e) {
            // the game thread ends
        }
    }

    /**
     * Update the game engine from the elapsed time parameter.
     *
     * @param time Time since the game started, pauses excluded, in milliseconds.
     * @return Time in milliseconds to wait before the next update.
     */
    private static int updateEngine(int time) {
        int startTime = (int) System.currentTimeMillis();
        Framework.wakePending = false;
        int delay;
        synchronized (Framework.canvas) {
            delay = Framework.engine.update(time);
        }

        if (!Framework.destroyed) {
            Framework.canvas.requestRepaint();
        }

        if (Integer.MAX_VALUE != delay) {
            delay -= (int) System.currentTimeMillis() - startTime;
            if (delay < 0) {
                delay = 0;
            }

            Framework.wakePending = delay <= 100;
        }

        return delay;
    }

    private int getElapsed() {
        this.elapsed = (int) (System.currentTimeMillis() - this.timeBase);
        return this.elapsed;
    }
}
