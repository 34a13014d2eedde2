/*
 * Keeps a sprite's position in both integer and fixed-point form, and advances the sprite by
 * elapsed milliseconds through update. Each update first applies a deferred active flag, then runs
 * a countdown timer that notifies MainMenu observers, then steps the fixed-point position toward
 * the first trail target. Key presses, key releases and bottom-edge touches go through
 * fireTriggers, which matches trigger keys and passes each matching trigger's event and payload to
 * the EventListener handlers. Observers, handlers and triggers are Vectors owned by the instance.
 */
package unnamed;

import java.util.Vector;

/**
 * Position is kept in fixed point with FIXED_SHIFT fraction bits, and posX/posY hold the integer
 * part. The sprite moves toward up to MAX_HISTORY queued targets in trail. It also fires a
 * repeating timer to observers and routes keys to handlers through triggers.
 */
public class MovingSprite
{
    /**
     * Sets the trail's row count at construction and the shift loop in update, so both rely on the
     * same value.
     */
    public static int MAX_HISTORY;
    public static int FIXED_SHIFT;
    private int fixedX;
    private int fixedY;
    public int posX;
    public int posY;
    /**
     * A positive value moves toward the target because update negates the step when the current
     * value is larger than the target. With FIXED_SHIFT 8, a value of 512 is 2 pixels per second.
     */
    private int velX;
    private int velY;
    public int width;
    public int height;
    public int layer;
    public int anchor;
    private Vector observers;
    private int moveCount;
    private static int IDX_X;
    private static int IDX_Y;
    private static int IDX_TIME;
    private static int TRAIL_FIELDS;
    /**
     * Row 0 is the current target, and its coordinates are fixed-point because update compares
     * them with fixedX and fixedY.
     */
    private int[][] trail;
    public boolean active;
    /**
     * -1 means no change is queued, and 0 or 1 is copied into active at the start of the next
     * update.
     */
    private int pendingState;
    public boolean enabled;
    private Vector handlers;
    private Vector triggers;
    private int timer;
    private int interval;
    private int repeatCount;
    private int tickValue;
    
    public MovingSprite() {
        this.observers = new Vector();
        this.handlers = new Vector();
        this.triggers = new Vector();
        this.width = 0;
        this.height = 0;
        this.posX = 0;
        this.posY = 0;
        this.fixedX = 0;
        this.fixedY = 0;
        this.layer = 0;
        // 20 is TOP | LEFT (16 | 4), the same anchor bits that SpriteCanvas tests.
        this.anchor = 20;
        this.active = false;
        this.pendingState = -1;
        this.enabled = true;
        this.moveCount = 0;
        this.repeatCount = 0;
        this.interval = 0;
        this.trail = new int[MovingSprite.MAX_HISTORY][];
        for (int i = 0; i < MovingSprite.MAX_HISTORY; ++i) {
            this.trail[i] = new int[MovingSprite.TRAIL_FIELDS];
        }
    }
    
    public void render(final SpriteCanvas spriteCanvas) {
    }
    
    public final void setPosition(final int posX, final int posY) {
        this.posX = posX;
        this.posY = posY;
        // With FIXED_SHIFT 8, position 3 becomes 768.
        this.fixedX = this.posX << MovingSprite.FIXED_SHIFT;
        this.fixedY = this.posY << MovingSprite.FIXED_SHIFT;
    }
    
    public void setSize(final int width, final int height) {
        this.width = width;
        this.height = height;
    }
    
    public int getPosY() {
        return this.posY;
    }
    
    public final void setActiveNext(final boolean value) {
        this.pendingState = (value ? 1 : 0);
    }
    
    public void update(final int elapsed) {
        if (this.pendingState != -1) {
            this.active = (this.pendingState != 0);
            this.pendingState = -1;
        }
        // A negative interval pauses the timer without clearing repeatCount. Time past the
        // interval is dropped: with interval 500 and steps of 300, the event fires at 600 and the
        // count restarts at 0, not 100. With interval 0 it fires on every update until repeatCount
        // reaches 0.
        if (this.repeatCount > 0 && this.interval >= 0) {
            this.timer += elapsed;
            if (this.timer >= this.interval) {
                for (int i = 0; i < this.observers.size(); ++i) {
                    ((MainMenu)this.observers.elementAt(i)).onTimerEvent(this.tickValue);
                }
                this.timer = 0;
                --this.repeatCount;
            }
        }
        if (this.moveCount > 0 && (this.velX != 0 || this.velY != 0)) {
            int stepX = this.velX;
            int stepY = this.velY;
            final int targetX = this.trail[0][MovingSprite.IDX_X];
            final int targetY = this.trail[0][MovingSprite.IDX_Y];
            // When an axis already equals its target, the positive step overshoots and the clamp
            // below puts it back, so that axis stays still.
            if (this.fixedX > targetX) {
                stepX = -stepX;
            }
            if (this.fixedY > targetY) {
                stepY = -stepY;
            }
            final int oldX = this.fixedX;
            final int oldY = this.fixedY;
            // Integer division truncates: velX 512 with elapsed 100 moves 51 units, and a product
            // under 1000 moves nothing on that call.
            this.fixedX += stepX * elapsed / 1000;
            this.fixedY += stepY * elapsed / 1000;
            if (oldX < this.fixedX && this.fixedX > targetX) {
                this.fixedX = targetX;
            }
            else if (oldX > this.fixedX && this.fixedX < targetX) {
                this.fixedX = targetX;
            }
            if (oldY < this.fixedY && this.fixedY > targetY) {
                this.fixedY = targetY;
            }
            else if (oldY > this.fixedY && this.fixedY < targetY) {
                this.fixedY = targetY;
            }
            // Arrival needs both axes to match. The queue then shifts up one row, and the last row
            // keeps its old values.
            if (this.fixedX == targetX && this.fixedY == targetY) {
                for (int j = 0; j < MovingSprite.MAX_HISTORY - 1; ++j) {
                    this.trail[j][MovingSprite.IDX_X] = this.trail[j + 1][MovingSprite.IDX_X];
                    this.trail[j][MovingSprite.IDX_Y] = this.trail[j + 1][MovingSprite.IDX_Y];
                    this.trail[j][MovingSprite.IDX_TIME] = this.trail[j + 1][MovingSprite.IDX_TIME];
                }
                --this.moveCount;
            }
            // The arithmetic shift rounds down: fixedX 767 gives 2, and -1 gives -1.
            this.posX = this.fixedX >> MovingSprite.FIXED_SHIFT;
            this.posY = this.fixedY >> MovingSprite.FIXED_SHIFT;
        }
    }
    
    /**
     * Triggers are not deduplicated, so two triggers with the same key run the handlers twice.
     */
    public final void addTrigger(final int key, final int event, final Object payload) {
        final Selection trigger = new Selection();
        trigger.key = key;
        trigger.event = event;
        trigger.payload = payload;
        this.triggers.addElement(trigger);
    }
    
    public void handleTouch(final int x, final int y) {
        // Only touches in the bottom 30 pixels count. The left half sends key -105 as a press, and
        // the right half, including the exact middle, sends -106.
        if (this.enabled && y > MainMenu.screenHeight - 30) {
            int key;
            if (x < MainMenu.screenWidth / 2) {
                key = -105;
            }
            else {
                key = -106;
            }
            fireTriggers(key, true);
        }
    }
    
    public boolean onPress(final int key) {
        if (this.enabled) {
            return fireTriggers(key, true);
        }
        return false;
    }
    
    public boolean onRelease(final int key) {
        if (this.enabled) {
            return fireTriggers(key, false);
        }
        return false;
    }
    
    /**
     * Every trigger whose key matches runs every handler, and no handler stops the others. A
     * press calls onEvent with the trigger's event and payload; a release asks isReady. Returns
     * true if any handler reported true.
     */
    private boolean fireTriggers(final int key, final boolean pressed) {
        boolean handled = false;
        for (int i = 0; i < this.triggers.size(); ++i) {
            final Selection trigger = (Selection)this.triggers.elementAt(i);
            if (trigger.key == key) {
                for (int j = 0; j < this.handlers.size(); ++j) {
                    final EventListener eventListener = (EventListener)this.handlers.elementAt(j);
                    if (pressed) {
                        if (eventListener.onEvent(trigger.event, trigger.payload)) {
                            handled = true;
                        }
                    }
                    else if (eventListener.isReady()) {
                        handled = true;
                    }
                }
            }
        }
        return handled;
    }
    
    /**
     * Null and already-registered handlers are ignored, so each handler runs once per matching
     * trigger.
     */
    public final void addHandler(final EventListener eventListener) {
        if (eventListener != null && !this.handlers.contains(eventListener)) {
            this.handlers.addElement(eventListener);
        }
    }
    
    public final void setTimer(final int interval, final int tickValue, final int repeatCount) {
        this.timer = 0;
        this.interval = interval;
        this.tickValue = tickValue;
        this.repeatCount = repeatCount;
    }
    
    public final void addObserver(final MainMenu mainMenu) {
        if (mainMenu != null && !this.observers.contains(mainMenu)) {
            this.observers.addElement(mainMenu);
        }
    }
    
    static {
        MovingSprite.MAX_HISTORY = 4;
        MovingSprite.FIXED_SHIFT = 8;
        MovingSprite.IDX_X = 0;
        MovingSprite.IDX_Y = 1;
        MovingSprite.IDX_TIME = 2;
        MovingSprite.TRAIL_FIELDS = 3;
    }
}
