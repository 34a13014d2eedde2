/*
 * Draws one screen element in one of four modes chosen by the mode field: a plain image frame (0),
 * an image tiled vertically inside a clip rectangle and scrolled toward the screen height (1), a
 * filled rounded rectangle (2), and a nine-slice frame built from edge images, a fill image and
 * corner frames (3). update moves the scroll offset each tick and render reads it. Modes 0 and 1
 * draw only when imageId is not -1, and modes 2 and 3 only when it is -1.
 */
package unnamed;

public final class ButtonWidget extends MovingSprite {
    private int mode;
    /**
     * Clip rectangle for mode 1; render narrows the canvas clip to it while tiling and then
     * restores the clip it found.
     */
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private int scrollX;
    /**
     * Vertical position of the tiled image in fixed point with FIXED_SHIFT fractional bits; render
     * shifts it right to get pixels and may rewrite it.
     */
    private int scrollOffset;
    /**
     * Fixed-point units per second; update scales it by deltaMs / 1000.
     */
    private int scrollSpeed;
    /**
     * Frame id passed to the canvas; -1 means no image and switches render to the shapes of modes
     * 2 and 3.
     */
    public int imageId;
    private int color;
    /**
     * In mode 2, draws the rectangle at the origin and ignores position and anchor.
     */
    private boolean disabled;
    private SpriteCanvas topIcon;
    private SpriteCanvas leftIcon;
    private SpriteCanvas fillIcon;
    private SpriteCanvas rightIcon;
    private SpriteCanvas bottomIcon;

    public ButtonWidget(int imageId, int anchor) {
        this.imageId = imageId;
        // Without an image the size is left unchanged here.
        if (this.imageId != -1) {
            setSize(SpriteCanvas.getFrameWidth(this.imageId), SpriteCanvas.getFrameHeight(this.imageId));
        }
        this.anchor = anchor;
        mode = 0;
    }

    public final void update(int deltaMs) {
        super.update(deltaMs);
        switch (mode) {
            case 1:
                // Move the scroll offset toward the screen-height limit without overshooting it
                int speed = scrollSpeed;
                // scrollOffset is fixed point with FIXED_SHIFT fractional bits, and the limit uses
                // the same units. With FIXED_SHIFT 8 and height 320 the limit is 81920.
                int limit = MainMenu.screenHeight << FIXED_SHIFT;
                if (scrollOffset > limit) {
                    // Above the limit the step is negated, so the offset always moves toward the
                    // limit.
                    speed = -speed;
                }
                int before = scrollOffset;
                // With scrollSpeed 512 and deltaMs 50 the step is 512 * 50 / 1000 = 25 units;
                // integer division drops the remainder, so a small speed over a short frame can
                // give a step of 0.
                scrollOffset += speed * deltaMs / 1000;
                // Overshooting the limit in either direction lands exactly on it, and later steps
                // keep clamping back to it.
                if (before < scrollOffset && scrollOffset > limit) {
                    scrollOffset = limit;
                    break;
                }
                if (before > scrollOffset && scrollOffset < limit) {
                    scrollOffset = limit;
                }
                break;
            default:
                break;
        }
    }

    public final void render(SpriteCanvas canvas) {
        // enabled is inherited; when it is false nothing is drawn in any mode.
        if (!enabled) {
            return;
        }
        if (imageId != -1) {
            switch (mode) {
                case 0:
                    canvas.drawFrame(imageId, posX, posY, anchor);
                    break;
                case 1:
                    // The clip is saved here and restored after tiling, so the narrower clip does
                    // not reach later drawing.
                    int savedClipX = canvas.getClipX();
                    int savedClipY = canvas.getClipY();
                    int savedClipWidth = canvas.getClipWidth();
                    int savedClipHeight = canvas.getClipHeight();
                    canvas.clipRect(clipX, clipY, clipWidth, clipHeight);
                    int startY = scrollOffset >> FIXED_SHIFT;
                    int endY = posY;
                    // The base copy uses posX, while the tiles above and below it use scrollX.
                    canvas.drawFrame(imageId, posX, startY, anchor);
                    // Tile the image upward and downward to fill the clip area
                    int cursor = startY - height;
                    // Tiles go upward while any part of the next tile reaches below clipY; endY
                    // ends one tile height above the topmost drawn tile, or stays posY if none is
                    // drawn.
                    while (cursor + height > clipY) {
                        canvas.drawFrame(imageId, scrollX, cursor, anchor);
                        cursor -= height;
                        endY = cursor;
                    }
                    cursor = startY + height;
                    // Tiles go downward until the next one would start at or below the clip
                    // bottom.
                    while (cursor < clipY + clipHeight) {
                        canvas.drawFrame(imageId, scrollX, cursor, anchor);
                        cursor += height;
                    }
                    // Once the base copy is wholly below the clip, the offset jumps up to endY.
                    // Example: height 40, clipY 0, clipHeight 100, startY 110 draws tiles at 70,
                    // 30 and -10, leaves endY at -50, and sets scrollOffset to -50 << FIXED_SHIFT.
                    if (startY >= clipY + clipHeight) {
                        scrollOffset = endY << FIXED_SHIFT;
                    }
                    canvas.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                    break;
                default:
                    break;
            }
            return;
        }
        int drawX = posX;
        int drawY = posY;
        switch (mode) {
            case 2:
                // Sets the canvas drawing fields before the rectangle: fillColor takes this
                // widget's color, while color and drawFlags get fixed values.
                canvas.drawFlags = 3;
                canvas.fillColor = color;
                canvas.color = 16777215;
                if (!disabled) {
                    // Anchor bits move the top-left corner: 0x01 centres horizontally, 0x08
                    // right-aligns, 0x02 centres vertically and 0x20 bottom-aligns. Example:
                    // anchor 0x03, posX 120, width 80 gives drawX 80.
                    if ((anchor & 0x01) == 1) {
                        drawX = posX - width / 2;
                    } else if ((anchor & 0x08) == 8) {
                        drawX = posX - width;
                    }
                    if ((anchor & 0x02) == 2) {
                        drawY = posY - height / 2;
                    } else if ((anchor & 0x20) == 32) {
                        drawY = posY - height;
                    }
                } else {
                    drawY = 0;
                    drawX = 0;
                }
                canvas.drawRoundRect(drawX, drawY, width, height, 16, 16);
                break;
            case 3:
                if ((anchor & 0x01) == 1) {
                    drawX = posX - width / 2;
                } else if ((anchor & 0x08) == 8) {
                    drawX = posX - width;
                }
                if ((anchor & 0x02) == 2) {
                    drawY = posY - height / 2;
                } else if ((anchor & 0x20) == 32) {
                    drawY = posY - height;
                }
                // Nine-slice frame: edges and fill from images, corners from frames 29-32
                int inset = leftIcon.getImageWidth();
                // The fill is drawn first, so edges and corners drawn after it cover any overlap.
                canvas.drawSpriteCanvas(fillIcon, drawX + inset, drawY + inset, 20);
                canvas.drawSpriteCanvas(leftIcon, drawX, drawY + inset, 20);
                canvas.drawSpriteCanvas(rightIcon, drawX + width - inset, drawY + inset, 20);
                canvas.drawSpriteCanvas(topIcon, drawX + inset, drawY, 20);
                canvas.drawSpriteCanvas(bottomIcon, drawX + inset, (drawY + height) - inset, 20);
                canvas.drawFrame(29, drawX, drawY, 20);
                canvas.drawFrame(31, drawX + width - inset, drawY, 20);
                canvas.drawFrame(30, drawX, (drawY + height) - inset, 20);
                canvas.drawFrame(32, (drawX + width) - inset, (drawY + height) - inset, 20);
                break;
            default:
                break;
        }
    }
}
