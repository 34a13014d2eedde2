package unnamed;

import java.util.Vector;

/**
 * Input is queued by the key callbacks and handed to the engine only during the next getMaxValue
 * call.
 */
public final class PlayScene extends BaseScene {
    // Upper bound for the frame delta passed to the engine

    private static int MAX_DELTA = 300;
    private int frameDelta;
    private int lastTime;
    private MainMenu engine;

    // Queued key and pointer events
    private Vector pendingEvents;
    /**
     * Holds two-int arrays whose elements are passed to handlePointer.
     */
    private Vector pendingKeys;
    private ButtonWidget cursor = null;
    /**
     * Static, so the banner state is shared by all instances. While it is set, input only
     * dismisses the banner.
     */
    public static boolean transitioning = false; 
    private WrappedText banner;

    public PlayScene() {
        pendingEvents = new Vector();
        pendingKeys = new Vector();
    }

    /**
     * Event arrays are {type, keyCode}, where type 1 is a press and -1 is a release.
     */
    public final void onKey(int keyCode) {
        int[] event = new int[2];
        event[0] = 1;          // type: press
        event[1] = keyCode;
        if (pendingEvents != null) {
            pendingEvents.addElement(event);
        }
    }

    /**
     * Pointer arrays are {x, y}.
     */
    public final void onPointer(int x, int y) {
        int[] event = new int[2];
        event[0] = x;
        event[1] = y;
        if (pendingKeys != null) {
            pendingKeys.addElement(event);
        }
    }

    public final void onKeyRelease(int keyCode) {
        int[] event = new int[2];
        event[0] = -1;          // type: release
        event[1] = keyCode;
        if (pendingEvents != null) {
            pendingEvents.addElement(event);
        }
    }

    public final void onStart() {
        banner = null;
        engine = new MainMenu();
        engine.start();
    }

    public final void onDestroy() {
        transitioning = false;
        cursor = null;
        if (engine != null) {
            engine.saveAndPause();
        }
        engine = null;
        banner = null;
    }

    /**
     * Drops queued input so stale presses do not reach the engine after a pause.
     */
    public final void onPause() {
        if (pendingEvents != null) {
            pendingEvents.removeAllElements();
        }
        if (pendingKeys != null) {
            pendingKeys.removeAllElements();
        }
        MainMenu.clearSoundQueue();
    }

    /**
     * Needs onStart to have run, since engine is used without a null check. Shows a banner when
     * there is no current screen or it is in state 8.
     */
    public final void onResume() {
        MainMenu.launchingWeb = false;
        if (pendingEvents != null) {
            pendingEvents.removeAllElements();
        }
        if (pendingKeys != null) {
            pendingKeys.removeAllElements();
        }
        engine.markPaused();
        if (engine.currentScreen == null || engine.currentScreen.gameState == 8) {
            String bannerText = StringTable.getString(128);
            banner = new WrappedText(bannerText, true, 1);
            banner.anchor = 3;
            banner.setSize(SpriteCanvas.getFrameWidth(35) - GameConfig.itemWidth, SpriteCanvas.getFrameHeight(35));
            cursor = new ButtonWidget(35, 3);
            cursor.setPosition(MainMenu.screenWidth / 2, MainMenu.screenHeight / 2);
            banner.setPosition(MainMenu.screenWidth / 2, MainMenu.screenHeight / 2);
            transitioning = true;
        }
    }

    @Override
    public final int getMaxValue(int currentTime) {
        if (MainMenu.launchingWeb) {
            return 0;
        } else {
            int eventCount;
            int[] keyEvent;
            int i;
            if (pendingEvents != null) {
                eventCount = pendingEvents.size();
                if (transitioning) {
                    for (i = 0; i < eventCount; i++) {
                        keyEvent = (int[]) pendingEvents.elementAt(i);
                        // A press of -5, -21 or 53 dismisses the banner and resumes the engine.
                        // All other queued events are discarded.
                        if (keyEvent[0] == 1 && (keyEvent[1] == -5 || keyEvent[1] == -21 || keyEvent[1] == 53)) {
                            transitioning = false;
                            cursor = null;
                            banner = null;
                            if (engine != null) {
                                engine.resumeScreen();
                            }
                        }
                    }
                } else {
                    for (i = 0; i < eventCount; i++) {
                        keyEvent = (int[]) pendingEvents.elementAt(i);
                        if (keyEvent[0] == 1 && engine != null) {
                            engine.handleKey(keyEvent[1]);
                        }

                        if (keyEvent[0] == -1 && engine != null) {
                            engine.handleRelease(keyEvent[1]);
                        }
                    }
                }
                // Cleared after processing so each event is handled once.
                pendingEvents.removeAllElements();
            }

            if (pendingKeys != null) {
                eventCount = pendingKeys.size();
                // Any pointer event also dismisses the banner, and the whole batch is consumed.
                if (transitioning && eventCount > 0) {
                    transitioning = false;
                    banner = null;
                    cursor = null;
                    if (engine != null) {
                        engine.resumeScreen();
                    }
                } else {
                    for (i = 0; i < eventCount; i++) {
                        int[] pointerEvent = (int[]) pendingKeys.elementAt(i);
                        engine.handlePointer(pointerEvent[0], pointerEvent[1]);
                    }
                }
                pendingKeys.removeAllElements();
            }

            // A 1000 ms stall advances the engine by only 300 ms. On the first frame lastTime is
            // 0, so the raw time is capped.
            frameDelta = currentTime - lastTime;
            lastTime = currentTime;

            // Cap the frame delta
            if (frameDelta > MAX_DELTA) {
                frameDelta = MAX_DELTA;
            }

            if (engine != null) {
                engine.onFrame(frameDelta);
            }
            return 0;
        }
    }

    @Override
    public final void paint(SpriteCanvas g) {
        // Draws the banner overlay instead of the engine until a confirm input arrives.
        if (transitioning) {
            g.drawFrame(1, MainMenu.screenWidth / 2, MainMenu.screenHeight / 2, 3);
            cursor.render(g);
            banner.render(g);
            g.drawFrame(25, 0, MainMenu.screenHeight, 36);
        } else if (engine != null) {
            engine.render(g);
        }
    }
}
