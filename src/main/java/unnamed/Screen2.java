package unnamed;

import java.util.Vector;

/**
 * Screen driven by a state machine: state 2 is initial, state 3 preloads queued keys, and state 4
 * updates and renders normally.
 */
public class Screen2 extends Container {

    public static int MAX_KEYS = 128;               
    public static int TIME_SLICE_MS = 100;
    public int previousState;
    public int state;
    public boolean mapKeys;
    public int titleFont;
    public int labelFont;
    public String titleText;
    public String labelText;
    public int titleX;
    public int titleY;
    public int labelX;
    public int labelY;
    public OptionMenu listener;
    /**
     * keys and flags are parallel arrays of MAX_KEYS entries. Slots at or past count stay -1.
     */
    public int[] keys;          
    public int[] flags;
    public int index;
    public int count;
    public boolean dirty;
    public Vector children2 = new Vector(); 
    public boolean visible = false;             
    public boolean ready = false;              

    public Screen2() {
        this.mapKeys = false;     
        this.scrollable = false;        
        this.titleText = null;          
        this.labelText = null;          
        this.state = 2;                 
        this.previousState = 2;
        // The screen registers itself as its own first child, so notifyChildren also reaches this
        // screen.
        this.addChild(this);
        this.keys = new int[MAX_KEYS];
        this.flags = new int[MAX_KEYS];
        this.listener = null;
        for (int i = 0; i < MAX_KEYS; i++) {
            this.keys[i] = -1;
            this.flags[i] = -1;
        }
        this.index = 0;
        this.count = 0;
        this.dirty = false;
        this.titleX = 0;
        this.titleY = 0;
        this.labelX = 0;
        this.labelY = 0;
    }

    /**
     * Each step that finishes calls update2 again with the new state, so several steps can
     * complete in one call.
     */
    public final void update2(int deltaTime) {
        this.previousState = this.state;
        switch (this.previousState) {
            case 2:
                // A dirty screen goes straight to loading.
                if (this.dirty) {
                    this.state = 3;
                    this.update2(deltaTime);
                    return;
                }

                if (this.listener != null) {
                    this.listener.resetSelection(this.count);
                }

                // Falls through into state 3 so loading starts in the same call.
                this.state = 3;
            case 3:
                // Stays in state 3 until every queued key has been processed. dirty then marks the
                // load as done.
                if (this.loadResources()) {
                    this.dirty = true;
                    this.state = 4;
                    this.update2(deltaTime);
                    return;
                }
                break;
            case 4:
                this.update(deltaTime);
        }

    }

    public final void addKeys(int[] keyList, int length, int flag) {
        for (int i = 0; i < length; ++i) {
            this.addKey(flag, keyList[i]);
        }

    }

    /**
     * Any add resets the state to 2 and clears dirty, so a loaded screen loads again. Duplicate
     * keys and keys beyond MAX_KEYS are dropped silently.
     */
    public final void addKey(int flag, int key) {
        this.state = 2;
        this.dirty = false;
        if (this.count < MAX_KEYS) {
            boolean isNew = true;
            for (int i = 0; i < this.count; ++i) {
                if (this.keys[i] == key) {
                    isNew = false;
                    break;
                }
            }

            if (isNew) {
                this.flags[this.count] = flag;
                this.keys[this.count++] = key;
            }
        }

    }

    // Preloads queued images; with a listener set, stops once the time slice is used up
    private boolean loadResources() {
        // Without a listener the whole queue loads in one call. With a listener, a call stops once
        // TIME_SLICE_MS (100 ms) has passed.
        int startTime = (int) System.currentTimeMillis();
        int deadline = startTime + TIME_SLICE_MS;
        while (this.index < this.count) {
            switch (this.flags[this.index]) {
                case 0:
                    SpriteCanvas.preloadImage(this.keys[this.index++]);
                    break;
                default:
                    this.index++;
                    break;
            }
            int now = (int) System.currentTimeMillis();
            if (this.listener != null && now > deadline) {
                break;
            }
        }

        // Reports progress as the number of entries processed so far.
        if (this.listener != null) {
            this.listener.advanceSelection(this.index);
        }

        if (this.index == this.count) {
            return true;
        } else {
            return false;
        }
    }

    public final void render2(SpriteCanvas canvas) {
        // Uses previousState, the state at the start of the last update2, so drawing matches the
        // step that ran.
        switch (this.previousState) {
            case 2:
            case 3:
                if (this.listener != null) {
                    this.listener.draw(canvas);
                }
                break;
            case 4:
                this.render(canvas);
        }

    }

    @Override
    public void render(SpriteCanvas canvas) {
        super.render(canvas);
        // The title and label draw only while active, which handleKey switches.
        if (this.active) {
            if (this.titleText != null) {
                canvas.setFont(this.titleFont);
                canvas.drawText(this.titleText, this.titleX, this.titleY, 20);
            }

            if (this.labelText != null) {
                canvas.setFont(this.labelFont);
                canvas.drawText(this.labelText, this.labelX, this.labelY, 20);
            }
        }

    }

    public final void addChild(Screen2 screen) {
        if (screen != null && !this.children2.contains(screen)) {
            this.children2.addElement(screen);
        }

    }

    public final void notifyChildren(int event) {
        for (int i = 0; i < this.children2.size(); ++i) {
            Screen2 child;
            (child = (Screen2) ((Screen2) this.children2.elementAt(i))).handleKey(event);
        }

    }

    /**
     * Events 5 and 6 activate, 7 and 8 deactivate, and any other event leaves active unchanged.
     */
    public final void handleKey(int event) {
        switch (event) {
            case 5:
            case 6:
                this.active = true;
                break;
            case 7:
            case 8:
                this.active = false;
        }

    }

    /**
     * Only applies while mapKeys is set. A negative code and its digit code map to the same value,
     * e.g. -1 and 50 both give -101. Unlisted codes become 0.
     */
    public final int mapKey(int keyCode) {
        if (this.mapKeys) {
            if (keyCode == -21) {
                return -105;
            }

            if (keyCode == 0) {
                return -106;
            }

            if (keyCode == -22) {
                return -106;
            }

            if (keyCode == -5 || keyCode == 53) {
                return -105;
            }

            if (keyCode == -1 || keyCode == 50) {
                return -101;
            }

            if (keyCode == -3 || keyCode == 52) {
                return -103;
            }

            if (keyCode == -4 || keyCode == 54) {
                return -104;
            }

            if (keyCode == -2 || keyCode == 56) {
                return -102;
            }

            return 0;
        }

        return keyCode;
    }
}
