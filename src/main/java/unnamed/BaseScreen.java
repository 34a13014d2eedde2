package unnamed;

import java.util.Vector;

/**
 * Screen driven by a state machine: state 2 is initial, state 3 preloads queued resources, and
 * state 4 updates and renders normally.
 */
public class BaseScreen extends Container {

    public static int MAX_RESOURCES = 128;               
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
    public OptionMenu loadingView;
    /**
     * resources and flags are parallel arrays of MAX_RESOURCES entries. Slots at or past count stay
     * -1.
     */
    public int[] resources;          
    public int[] flags;
    public int index;
    public int count;
    public boolean loaded;
    public Vector stackListeners = new Vector(); 
    public boolean showsBelow = false;             
    public boolean updatesBelow = false;              

    public BaseScreen() {
        this.mapKeys = false;     
        this.scrollable = false;        
        this.titleText = null;          
        this.labelText = null;          
        this.state = 2;                 
        this.previousState = 2;
        // The screen registers itself as its own first stack listener, so notifyStackListeners also
        // reaches this screen.
        this.addStackListener(this);
        this.resources = new int[MAX_RESOURCES];
        this.flags = new int[MAX_RESOURCES];
        this.loadingView = null;
        for (int i = 0; i < MAX_RESOURCES; i++) {
            this.resources[i] = -1;
            this.flags[i] = -1;
        }
        this.index = 0;
        this.count = 0;
        this.loaded = false;
        this.titleX = 0;
        this.titleY = 0;
        this.labelX = 0;
        this.labelY = 0;
    }

    /**
     * Each step that finishes calls updateLayer again with the new state, so several steps can
     * complete in one call.
     */
    public final void updateLayer(int deltaTime) {
        this.previousState = this.state;
        switch (this.previousState) {
            case 2:
                // A loaded screen goes straight to state 3, without resetting the loading view.
                if (this.loaded) {
                    this.state = 3;
                    this.updateLayer(deltaTime);
                    return;
                }

                if (this.loadingView != null) {
                    this.loadingView.resetProgress(this.count);
                }

                // Falls through into state 3 so loading starts in the same call.
                this.state = 3;
            case 3:
                // Stays in state 3 until every queued resource has been processed. loaded then
                // marks the load as done.
                if (this.loadResources()) {
                    this.loaded = true;
                    this.state = 4;
                    this.updateLayer(deltaTime);
                    return;
                }
                break;
            case 4:
                this.update(deltaTime);
        }

    }

    public final void queueResources(int[] resourceList, int length, int flag) {
        for (int i = 0; i < length; ++i) {
            this.queueResource(flag, resourceList[i]);
        }

    }

    /**
     * Any add resets the state to 2 and clears loaded, so a loaded screen loads again. Duplicate
     * resources and resources beyond MAX_RESOURCES are dropped silently.
     */
    public final void queueResource(int flag, int resource) {
        this.state = 2;
        this.loaded = false;
        if (this.count < MAX_RESOURCES) {
            boolean isNew = true;
            for (int i = 0; i < this.count; ++i) {
                if (this.resources[i] == resource) {
                    isNew = false;
                    break;
                }
            }

            if (isNew) {
                this.flags[this.count] = flag;
                this.resources[this.count++] = resource;
            }
        }

    }

    // Preloads queued images; with a loading view set, stops once the time slice is used up
    private boolean loadResources() {
        // Without a loading view the whole queue loads in one call. With one, a call stops once
        // TIME_SLICE_MS (100 ms) has passed.
        int startTime = (int) System.currentTimeMillis();
        int deadline = startTime + TIME_SLICE_MS;
        while (this.index < this.count) {
            switch (this.flags[this.index]) {
                case 0:
                    SpriteCanvas.preloadImage(this.resources[this.index++]);
                    break;
                default:
                    this.index++;
                    break;
            }
            int now = (int) System.currentTimeMillis();
            if (this.loadingView != null && now > deadline) {
                break;
            }
        }

        // Reports progress as the number of entries processed so far.
        if (this.loadingView != null) {
            this.loadingView.advanceProgress(this.index);
        }

        if (this.index == this.count) {
            return true;
        } else {
            return false;
        }
    }

    public final void renderLayer(SpriteCanvas canvas) {
        // Uses previousState, the state at the start of the last updateLayer, so drawing matches
        // the step that ran.
        switch (this.previousState) {
            case 2:
            case 3:
                if (this.loadingView != null) {
                    this.loadingView.draw(canvas);
                }
                break;
            case 4:
                this.render(canvas);
        }

    }

    @Override
    public void render(SpriteCanvas canvas) {
        super.render(canvas);
        // The title and label draw only while active, which onStackEvent switches.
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

    public final void addStackListener(BaseScreen screen) {
        if (screen != null && !this.stackListeners.contains(screen)) {
            this.stackListeners.addElement(screen);
        }

    }

    public final void notifyStackListeners(int event) {
        for (int i = 0; i < this.stackListeners.size(); ++i) {
            ((BaseScreen) this.stackListeners.elementAt(i)).onStackEvent(event);
        }

    }

    /**
     * Events 5 and 6 activate, 7 and 8 deactivate, and any other event leaves active unchanged.
     */
    public final void onStackEvent(int event) {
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
