/*
 * Keeps a stack of screens, bottom first in activeItems, and routes frames and input to it. Pushes
 * and removals are deferred: pushItem queues a screen in pendingItems, removals move screens to
 * removedItems, and refreshStack, once per frame, first disposes removed screens (saving any
 * GameScreen), then activates pending ones and only then updates the run of screens at the top.
 * Only the top screen receives keys and pointer events, and each screen hears of stack changes
 * through numbered notifyStackListeners codes.
 */
package unnamed;

import java.util.Vector;

public final class LayerStack {
    /**
     * Bottom-to-top order; the last element is the top screen.
     */
    public Vector activeItems = new Vector();
    /**
     * Screens taken off the stack and held until the next disposeRemoved; the contains checks keep
     * each screen in it only once.
     */
    public Vector removedItems = new Vector();
    /**
     * Screens pushed since the last refreshStack; they get no input, updates or rendering until
     * flushPending moves them.
     */
    public Vector pendingItems = new Vector();
    /**
     * When set, renderAll draws every screen instead of stopping at the first one that hides those
     * below.
     */
    public boolean redrawAll;

    public LayerStack() {
        redrawAll = false;
    }

    public final void disposeRemoved() {
        // Walks backward, so removing index i never shifts an entry still to be visited.
        for (int i = removedItems.size() - 1; i >= 0; i--) {
            BaseScreen screen = (BaseScreen) removedItems.elementAt(i);
            // A GameScreen saves its game here, at disposal, rather than at the moment it left the
            // stack.
            if (screen instanceof GameScreen) {
                ((GameScreen) screen).saveGame();
            }
            removedItems.removeElementAt(i);
        }
    }

    private void flushPending() {
        int size = pendingItems.size();
        // Pending screens join on top in the order they were pushed, and each is sent code 5 as it
        // becomes active.
        for (int i = 0; i < size; i++) {
            BaseScreen screen = (BaseScreen) pendingItems.elementAt(i);
            activeItems.addElement(screen);
            screen.notifyStackListeners(5);
        }
        if (size > 0) {
            pendingItems.removeAllElements();
        }
    }

    private void removeAt(int index) {
        BaseScreen removed = (BaseScreen) activeItems.elementAt(index);
        // Whether the removed screen was on top decides below whether the newly exposed screen
        // gets code 6.
        boolean top = index == activeItems.size() - 1;
        if (removed != null) {
            // Code 8 is sent before the screen leaves the stack; it is then queued for disposal.
            removed.notifyStackListeners(8);
            activeItems.removeElement(removed);
            if (!removedItems.contains(removed)) {
                removedItems.addElement(removed);
            }
        }
        // Only removing the top exposes a new top; removing a lower screen sends no code 6.
        if (top && activeItems.size() > 0) {
            BaseScreen next = (BaseScreen) activeItems.elementAt(activeItems.size() - 1);
            next.notifyStackListeners(6);
        }
    }

    public final void removeTop() {
        // The stack must not be empty, since elementAt(-1) throws ArrayIndexOutOfBoundsException.
        removeAt(activeItems.size() - 1);
    }

    public final void moveAllToRemoved() {
        int size = activeItems.size();
        // Top to bottom, each screen gets code 8 and moves to removedItems; no code 6 is sent
        // because nothing stays on the stack.
        for (int i = size - 1; i >= 0; i--) {
            BaseScreen screen = (BaseScreen) activeItems.elementAt(i);
            screen.notifyStackListeners(8);
            activeItems.removeElement(screen);
            if (!removedItems.contains(screen)) {
                removedItems.addElement(screen);
            }
        }
    }

    public final void pushItem(BaseScreen item) {
        int size = activeItems.size();
        if (size > 0) {
            BaseScreen top = (BaseScreen) activeItems.elementAt(size - 1);
            // The current top gets code 7 at once, but the new screen only goes on top at the next
            // refreshStack, so until then input still reaches the old top.
            top.notifyStackListeners(7);
        }
        pendingItems.addElement(item);
    }

    public final void sendTopPointer(int x, int y) {
        int size = activeItems.size();
        if (size > 0) {
            BaseScreen top = (BaseScreen) activeItems.elementAt(size - 1);
            // Pointer events reach only the top screen and are dropped when the stack is empty.
            top.handleTouch(x, y);
        }
    }

    public final boolean handleKeyPress(int keyCode) {
        int size = activeItems.size();
        if (size > 0) {
            BaseScreen screen = (BaseScreen) activeItems.elementAt(size - 1);
            // A top MenuScreen in mode 5 also sees the raw key code before mapping, besides the
            // normal press handling.
            if (screen instanceof MenuScreen) {
                MenuScreen menu = (MenuScreen) screen;
                if (menu.mode == 5) {
                    MenuScreen.checkCheatCode(keyCode);
                }
            }
            // The screen maps the device key code to its own key value; the return value tells the
            // caller whether the press was consumed.
            int key = screen.mapKey(keyCode);
            if (screen.onPress(key)) {
                return true;
            }
        }
        return false;
    }

    public final boolean handleKeyRelease(int keyCode) {
        int size = activeItems.size();
        if (size > 0) {
            BaseScreen screen = (BaseScreen) activeItems.elementAt(size - 1);
            int key = screen.mapKey(keyCode);
            if (screen.onRelease(key)) {
                return true;
            }
        }
        return false;
    }

    public final void refreshStack(int deltaMs) {
        // Disposal runs before activation and both before updates, so pushes and removals from the
        // last frame are settled before any screen updates.
        disposeRemoved();
        flushPending();
        int size = activeItems.size();
        if (size > 0) {
            // Count the top screens that let the ones below them keep updating
            int updateCount = 1;
            for (int i = size - 1; i >= 0; i--) {
                BaseScreen screen = (BaseScreen) activeItems.elementAt(i);
                // The walk stops at the first screen that does not let lower ones update, whose
                // previousState is not 4, or which is the bottom. Example: with three screens
                // where only the top passes, updateCount is 2 and indices 1 and 2 update.
                if (!screen.updatesBelow || screen.previousState != 4 || i - 1 < 0) {
                    break;
                }
                updateCount++;
            }
            for (int i = size - updateCount; i < size; i++) {
                BaseScreen screen = (BaseScreen) activeItems.elementAt(i);
                if (screen != null) {
                    screen.updateLayer(deltaMs);
                }
            }
        }
    }

    public final void renderAll(SpriteCanvas canvas) {
        int size = activeItems.size();
        if (size > 0) {
            // The top screen always renders. Screens below it render while the one above shows what
            // is below, or always when redrawAll is set. They draw bottom first so the top ends up
            // drawn last.
            int visibleCount = 1;
            for (int i = size - 1; i >= 0; i--) {
                BaseScreen screen = (BaseScreen) activeItems.elementAt(i);
                // The bottom screen always ends the count. Example: five screens whose top two
                // have showsBelow set and the third does not give visibleCount 3, so indices 2, 3
                // and 4 render.
                if (!redrawAll && !screen.showsBelow) {
                    break;
                }
                if (i - 1 < 0) {
                    break;
                }
                visibleCount++;
            }
            for (int i = size - visibleCount; i < size; i++) {
                BaseScreen screen = (BaseScreen) activeItems.elementAt(i);
                screen.renderLayer(canvas);
            }
        }
        // redrawAll lasts for one rendered frame only.
        redrawAll = false;
    }
}
