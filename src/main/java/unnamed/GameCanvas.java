/*
 * Full-screen MIDP canvas that feeds platform callbacks into the framework. paint attaches the
 * Graphics to one reused SpriteCanvas and passes it to Framework.dispatch. Key presses, key
 * releases and pointer presses go to Framework.engine, and key repeats are dropped. Show and hide
 * notifications resync the stored size, then act through the framework field as
 * Framework.visibilityFlags selects.
 */
package unnamed;

import javax.microedition.midlet.MIDletStateChangeException;

import vallevel.Framework;

public final class GameCanvas extends javax.microedition.lcdui.Canvas {
    public int width;
    public int height;
    public Framework framework;
    private SpriteCanvas renderer = new SpriteCanvas();

    public GameCanvas() {
        this.setFullScreenMode(true);
    }

    public final void requestRepaint() {
        // serviceRepaints waits until the requested paint has run, so the frame is drawn before
        // this returns; anything thrown is swallowed.
        try {
            this.repaint();
            this.serviceRepaints();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sharing the canvas lock with the input handlers keeps events from reaching the engine midway
     * through a frame, and catching every Throwable keeps a failing frame away from the platform.
     */
    public final synchronized void paint(javax.microedition.lcdui.Graphics graphics) {
        try {
            this.renderer.attach(graphics);
            Framework.dispatch(this.renderer);
        } catch (Throwable ignored) {
        }
    }

    public final synchronized void keyPressed(int keyCode) {
        Framework.engine.onKey(keyCode);
    }

    public final synchronized void keyReleased(int keyCode) {
        Framework.engine.onKeyRelease(keyCode);
    }

    public final synchronized void pointerPressed(int x, int y) {
        Framework.engine.onPointer(x, y);
    }

    public final synchronized void keyRepeated(int keyCode) {
    }

    public final synchronized void sizeChanged(int newWidth, int newHeight) {
        this.width = newWidth;
        this.height = newHeight;
    }

    public final void showNotify() {
        // width and height change only through sizeChanged, so this comparison keeps them matched
        // to the live size even when no sizeChanged call arrived.
        int currentWidth = this.getWidth();
        int currentHeight = this.getHeight();
        if (this.width != currentWidth || this.height != currentHeight) {
            this.sizeChanged(currentWidth, currentHeight);
        }

        // visibilityFlags is tested as bit flags here. Bits 1 and 2 select actions on show, and
        // bits 4 and 8 select actions on hide.
        if ((Framework.visibilityFlags & 1) != 0) {
            this.framework.resumeRequest();
        }

        if ((Framework.visibilityFlags & 2) != 0) {
            try {
                this.framework.startApp();
            } catch (MIDletStateChangeException ignored) {
            }
        }
    }

    public final void hideNotify() {
        if ((Framework.visibilityFlags & 8) != 0) {
            this.framework.pause(false);
        }

        if ((Framework.visibilityFlags & 4) != 0) {
            this.framework.notifyPaused();
        }
    }
}
