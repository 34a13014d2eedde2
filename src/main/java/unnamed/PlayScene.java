/*
 * Runs the game inside the scene lifecycle. onStart creates and starts a MainMenu engine, and the
 * key and pointer callbacks append two-int arrays to the pending vectors. update drains those
 * vectors into the engine, then drives one frame with a capped delta, and paint draws the engine.
 * After a resume with no current screen, or one whose gameState is 8, a text banner covers the
 * game. The static bannerShown flag holds it until a press of key -5, -21 or 53, or any pointer
 * event, dismisses it and resumes music. onDestroy saves the engine's data and drops it.
 */
package unnamed;

import java.util.Vector;

/**
 * Input is queued by the key callbacks and handed to the engine only during the next update
 * call.
 */
public final class PlayScene extends BaseScene {
    // Upper bound for the frame delta passed to the engine

    private static int MAX_DELTA = 300;
    /**
     * lastTime starts at 0, so the first update's delta equals currentTime itself, which the
     * MAX_DELTA cap clips to 300.
     */
    private int frameDelta;
    private int lastTime;
    private MainMenu engine;

    // Queued key and pointer events
    private Vector pendingKeys;
    private Vector pendingPointers;
    private ButtonWidget bannerFrame = null;
    public static boolean bannerShown = false; 
    private WrappedText banner;

    public PlayScene() {
        pendingKeys = new Vector();
        pendingPointers = new Vector();
    }

    public final void onKey(int keyCode) {
        int[] event = new int[2];
        event[0] = 1;          // type: press
        event[1] = keyCode;
        if (pendingKeys != null) {
            pendingKeys.addElement(event);
        }
    }

    /**
     * Pointer arrays are {x, y}.
     */
    public final void onPointer(int x, int y) {
        int[] event = new int[2];
        event[0] = x;
        event[1] = y;
        if (pendingPointers != null) {
            pendingPointers.addElement(event);
        }
    }

    public final void onKeyRelease(int keyCode) {
        int[] event = new int[2];
        event[0] = -1;          // type: release
        event[1] = keyCode;
        if (pendingKeys != null) {
            pendingKeys.addElement(event);
        }
    }

    public final void onStart() {
        banner = null;
        engine = new MainMenu();
        engine.start();
    }

    public final void onDestroy() {
        bannerShown = false;
        bannerFrame = null;
        if (engine != null) {
            engine.saveAll();
        }
        engine = null;
        banner = null;
    }

    /**
     * Queued input is discarded so that events from before the pause are not replayed after it.
     */
    public final void onPause() {
        if (pendingKeys != null) {
            pendingKeys.removeAllElements();
        }
        if (pendingPointers != null) {
            pendingPointers.removeAllElements();
        }
        MainMenu.stopAllSounds();
    }

    public final void onResume() {
        MainMenu.launchingWeb = false;
        if (pendingKeys != null) {
            pendingKeys.removeAllElements();
        }
        if (pendingPointers != null) {
            pendingPointers.removeAllElements();
        }
        // engine is used here without a null check, so onStart must have run before any resume.
        engine.markPaused();
        if (engine.currentScreen == null || engine.currentScreen.gameState == 8) {
            String bannerText = StringTable.getString(128);
            banner = new WrappedText(bannerText, true, 1);
            banner.anchor = 3;
            // The text area is narrower than frame 35 by GameConfig.itemWidth, 20 pixels, and as
            // tall as that frame.
            banner.setSize(SpriteCanvas.getFrameWidth(35) - GameConfig.itemWidth, SpriteCanvas.getFrameHeight(35));
            bannerFrame = new ButtonWidget(35, 3);
            bannerFrame.setPosition(MainMenu.screenWidth / 2, MainMenu.screenHeight / 2);
            banner.setPosition(MainMenu.screenWidth / 2, MainMenu.screenHeight / 2);
            bannerShown = true;
        }
    }

    @Override
    public final int update(int currentTime) {
        // While launchingWeb is set, queued input stays pending and no frame runs. lastTime is
        // also left unchanged, so the first delta afterwards is large and gets capped.
        if (MainMenu.launchingWeb) {
            return 0;
        } else {
            int eventCount;
            int[] keyEvent;
            int i;
            if (pendingKeys != null) {
                eventCount = pendingKeys.size();
                // While the banner shows, key events only serve to dismiss it and never reach the
                // engine. Releases are ignored, and every key event is dropped by the clear below.
                if (bannerShown) {
                    for (i = 0; i < eventCount; i++) {
                        keyEvent = (int[]) pendingKeys.elementAt(i);
                        if (keyEvent[0] == 1 && (keyEvent[1] == -5 || keyEvent[1] == -21 || keyEvent[1] == 53)) {
                            bannerShown = false;
                            bannerFrame = null;
                            banner = null;
                            if (engine != null) {
                                engine.resumeMusic();
                            }
                        }
                    }
                } else {
                    for (i = 0; i < eventCount; i++) {
                        keyEvent = (int[]) pendingKeys.elementAt(i);
                        if (keyEvent[0] == 1 && engine != null) {
                            engine.handleKey(keyEvent[1]);
                        }

                        if (keyEvent[0] == -1 && engine != null) {
                            engine.handleRelease(keyEvent[1]);
                        }
                    }
                }
                pendingKeys.removeAllElements();
            }

            if (pendingPointers != null) {
                eventCount = pendingPointers.size();
                // Any pointer event dismisses the banner, and all pointer events of that update
                // are dropped rather than passed on.
                if (bannerShown && eventCount > 0) {
                    bannerShown = false;
                    banner = null;
                    bannerFrame = null;
                    if (engine != null) {
                        engine.resumeMusic();
                    }
                } else {
                    for (i = 0; i < eventCount; i++) {
                        int[] pointerEvent = (int[]) pendingPointers.elementAt(i);
                        engine.handlePointer(pointerEvent[0], pointerEvent[1]);
                    }
                }
                pendingPointers.removeAllElements();
            }

            // For example, with lastTime 960 and currentTime 1000 the delta is 40, while a 2000 ms
            // stall gives 2000, which is cut to 300.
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
        // This relies on banner and bannerFrame existing, as onResume creates both before setting
        // the flag. Later draws overlap earlier ones, so the backdrop frame goes first.
        if (bannerShown) {
            g.drawFrame(1, MainMenu.screenWidth / 2, MainMenu.screenHeight / 2, 3);
            bannerFrame.render(g);
            banner.render(g);
            g.drawFrame(25, 0, MainMenu.screenHeight, 36);
        } else if (engine != null) {
            engine.render(g);
        }
    }
}
