package unnamed;

import java.util.Vector;

/**
 * Holds children ordered by layer, with optional vertical scrolling and clipped drawing.
 */
public class Container extends MovingSprite {
    private Vector children;
    private MovingSprite prevScroll;
    private MovingSprite nextScroll;

    // Vertical scroll state
    private int scrollOffset;
    private int contentHeight;
    private int scrollStep;

    // Background rendering
    public static int NO_COLOR = -1;
    private int backgroundColor;
    private int borderColor;
    public boolean scrollable;
    public boolean rounded;

    public Container() {
        this.children = new Vector();
        setPosition(0, 0);
        setSize(MainMenu.screenWidth, MainMenu.screenHeight);
        this.backgroundColor = NO_COLOR;
        this.borderColor = NO_COLOR;
        this.scrollOffset = 0;
        this.scrollable = false;
        this.contentHeight = 0;
        this.scrollStep = 10;
        this.prevScroll = null;
        this.nextScroll = null;
    }

    /**
     * Sets the background and border colors for this container.
     */
    public final void setStyle(int bgColor, int borderCol, boolean rounded) {
        this.backgroundColor = bgColor;
        this.borderColor = borderCol;
        this.rounded = rounded;
    }

    public final MovingSprite childAt(int index) {
        return (MovingSprite) this.children.elementAt(index);
    }

    /**
     * Inserts before the first child with a larger layer. Equal values keep insertion order,
     * and lower values draw first.
     */
    public final void addChild(MovingSprite sprite, int layer) {
        boolean inserted = false;

        sprite.layer = layer;
        for (int i = 0; i < this.children.size(); i++) {
            if (layer < ((MovingSprite) this.children.elementAt(i)).layer) {
                this.children.insertElementAt(sprite, i);
                inserted = true;
                break;
            }
        }

        if (!inserted) {
            this.children.addElement(sprite);
        }

        // contentHeight is the lowest child bottom (posY plus height). Adding a child only ever
        // raises it.
        this.contentHeight = Math.max(sprite.getPosY() + sprite.height, this.contentHeight);
        this.updateArrows();
    }

    /**
     * Resets the scroll position to top.
     */
    public final void resetScroll() {
        this.scrollOffset = 0;
    }

    /**
     * Sets the scroll step size.
     */
    public final void setScrollStep(int step) {
        if (this.scrollStep >= 0) {
            this.scrollStep = step;
        }
    }

    /**
     * Rebuilds contentHeight from all children and scrolls back to the top. Call this after
     * children move or shrink.
     */
    public final void recalcHeight() {
        this.scrollOffset = 0;
        this.contentHeight = 0;
        for (int i = 0; i < this.children.size(); i++) {
            MovingSprite child = (MovingSprite) this.children.elementAt(i);
            this.contentHeight = Math.max(child.getPosY() + child.height, this.contentHeight);
        }
        this.updateArrows();
    }

    @Override
    public void handleTouch(int x, int y) {
        // A disabled container ignores touches entirely. Inactive children are skipped.
        if (this.enabled) {
            super.handleTouch(x, y);
            for (int i = 0; i < children.size(); i++) {
                MovingSprite child = (MovingSprite) this.children.elementAt(i);
                if (child.active) {
                    child.handleTouch(x, y);
                }
            }
        }

    }

    @Override
    public boolean onPress(int keyCode) {
        boolean handled = false;
        if (this.enabled) {
            // Scrolling applies only when the content is taller than the visible height.
            if (this.scrollable && this.contentHeight > this.height) {
                switch (keyCode) {
                    case -102:
                        this.scrollOffset -= this.scrollStep;
                        // scrollOffset stays within [height - contentHeight, 0]. For example,
                        // content 300 and height 200 stop at -100.
                        if (this.scrollOffset < -this.contentHeight + this.height) {
                            this.scrollOffset = -this.contentHeight + this.height;
                        }
                        break;
                    case -101:
                        this.scrollOffset += this.scrollStep;
                        if (this.scrollOffset > 0) {
                            this.scrollOffset = 0;
                        }
                }

                this.updateArrows();
            }

            // Children see the key only if the base sprite did not consume it. Every active child
            // gets it, whereas onRelease stops at the first child that takes it.
            if (!super.onPress(keyCode)) {
                for (int i = 0; i < this.children.size(); i++) {
                    MovingSprite child = (MovingSprite) this.children.elementAt(i);
                    if (child.active && child.onPress(keyCode)) {
                        handled = true;
                    }
                }
            }
        }
        return handled;
    }

    public boolean onRelease(int keyCode) {
        if (this.enabled && !super.onRelease(keyCode)) {
            for (int i = 0; i < this.children.size(); i++) {
                MovingSprite child = (MovingSprite) this.children.elementAt(i);
                if (child.active && child.onRelease(keyCode)) {
                    return true;
                }
            }
        }

        return false;
    }

    public final void setScrollButtons(MovingSprite prev, MovingSprite next) {
        this.prevScroll = prev;
        this.nextScroll = next;
    }

    /**
     * Each arrow is enabled only while there is room to scroll in its direction.
     */
    private void updateArrows() {
        boolean canScrollUp = this.scrollOffset < 0;
        boolean canScrollDown = this.scrollOffset > -this.contentHeight + this.height;
        if (this.prevScroll != null) {
            if (canScrollUp) {
                this.prevScroll.enabled = true;
            } else {
                this.prevScroll.enabled = false;
            }
        }

        if (this.nextScroll != null) {
            if (canScrollDown) {
                this.nextScroll.enabled = true;
            } else {
                this.nextScroll.enabled = false;
            }
        }

    }

    @Override
    public void update(int deltaTime) {
        super.update(deltaTime);

        for (int i = 0; i < this.children.size(); i++) {
            ((MovingSprite) this.children.elementAt(i)).update(deltaTime);
        }

    }

    @Override
    public void render(SpriteCanvas canvas) {
        // The clip is saved because clipRect narrows it. It is restored at the end.
        int savedClipX = canvas.getClipX();
        int savedClipY = canvas.getClipY();
        int savedClipW = canvas.getClipWidth();
        int savedClipH = canvas.getClipHeight();
        int drawX = this.posX;
        int drawY = this.posY;
        int arc = 0;

        if (this.rounded) {
            // rounded sets the corner arc size of the background.
            arc = 10;
        }

        // Apply width alignment
        if ((this.anchor & 1) == 1) {
            // Bit 1 centers on posX, and bit 8 makes posX the right edge. For example, width 100
            // at posX 150 starts at 100 or 50.
            drawX -= this.width / 2;
        } else if ((this.anchor & 8) == 8) {
            drawX -= this.width;
        }

        // Apply height alignment
        if ((this.anchor & 2) == 2) {
            // Bit 2 centers vertically, and bit 32 makes posY the bottom edge.
            drawY -= this.height / 2;
        } else if ((this.anchor & 0x20) == 32) {
            drawY -= this.height;
        }

        canvas.clipRect(drawX, drawY, this.width, this.height);
        canvas.translate(drawX, drawY);

        // Draw background if set
        if (this.backgroundColor != NO_COLOR) {
            canvas.fillColor = this.backgroundColor;
            canvas.drawFlags = 1;
            // With a border, a second round rect inset by one pixel is drawn in borderColor over
            // the background.
            if (this.borderColor != NO_COLOR) {
                canvas.drawRoundRect(0, 0, this.width, this.height, arc, arc);
                canvas.color = this.borderColor;
                canvas.drawFlags = 2;
                canvas.drawRoundRect(1, 1, this.width - 2, this.height - 2, arc, arc);
            } else {
                canvas.drawRoundRect(0, 0, this.width, this.height, arc, arc);
            }
        }

        // Translate for scroll and render visible children
        canvas.translate(0, this.scrollOffset);
        // The band is read after the scroll translate, in the same space as the children's posY.
        int minY = canvas.getClipY();
        int maxY = minY + canvas.getClipHeight();

        for (int i = 0; i < this.children.size(); i++) {
            MovingSprite child = (MovingSprite) this.children.elementAt(i);
            // Only render children within the visible scroll region
            if (child.enabled
                    && child.getPosY() + child.height >= minY && child.getPosY() <= maxY) {
                child.render(canvas);
            }
        }

        // Restore translation and clip
        canvas.translate(0, -this.scrollOffset);
        canvas.translate(-drawX, -drawY);
        canvas.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }
}
