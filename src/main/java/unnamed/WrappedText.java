/*
 * Draws a string either in one call or broken into lines that fit the sprite's width. computeLines
 * asks SpriteCanvas for each break, records each line's start and length in lineBounds, and sets
 * height to the line count times the font height; setSize and relayout rerun it so a new width
 * rewraps. render draws only lines inside the canvas clip, and getPosY turns a vertically centred
 * anchor into a top edge.
 */
package unnamed;

public final class WrappedText extends MovingSprite {
    /**
     * lineBounds is sized from this at construction; text needing more lines is cut off.
     */
    public static int MAX_LINES = 128;
    /**
     * Per line: start offset and char count; clearBounds sets unused entries to -1.
     */
    private int[][] lineBounds;
    private String text;
    private boolean wrapped;
    private int fontId;
    private int lineCount;

    public WrappedText(String text, boolean wrapped, int fontId) {
        this.lineBounds = new int[MAX_LINES][];
        for (int i = 0; i < MAX_LINES; i++) {
            this.lineBounds[i] = new int[2];
        }
        // A null argument to setText is ignored, so a null text stays null and render draws
        // nothing.
        this.text = null;
        // width is the wrap width, starting at the screen width. height holds the wrapped height.
        this.width = MainMenu.screenWidth;
        this.fontId = fontId;
        setText(text, wrapped);
    }

    public final void setSize(int width, int height) {
        // Lines are recomputed after every resize, wrapped or not.
        super.setSize(width, height);
        computeLines();
    }

    public final void setText(String value, boolean wrapped) {
        if (value != null) {
            this.text = value;
            this.wrapped = wrapped;
            // Only wrapped text is broken into lines. Otherwise render draws the whole string in
            // one call.
            if (this.wrapped) {
                computeLines();
            }
        }
    }

    private void clearBounds() {
        for (int i = 0; i < MAX_LINES; i++) {
            lineBounds[i][0] = -1;
            lineBounds[i][1] = -1;
        }
    }

    public final void relayout() {
        computeLines();
    }

    private void computeLines() {
        int textHeight = 0;
        lineCount = 0;
        if (text != null) {
            clearBounds();
            int length = text.length();
            int offset = 0;
            while (offset < length) {
                // findLineBreak gives the end of a line that fits width; skipLineBreak then steps
                // past the break and blank padding. An empty string makes no lines and height 0.
                int newlineIndex = SpriteCanvas.findLineBreak(text, offset, fontId, width);
                lineBounds[lineCount][0] = offset;
                lineBounds[lineCount][1] = newlineIndex - offset;
                textHeight += SpriteCanvas.getFontHeight(fontId);
                offset = StringTable.skipLineBreak(text, newlineIndex);
                lineCount++;
                // Text past MAX_LINES lines is neither measured nor drawn.
                if (lineCount >= MAX_LINES) {
                    break;
                }
            }
        }
        height = textHeight;
    }

    public final int getPosY() {
        int top = posY;
        // Example: posY 100 and height 240 give 100 - 120 = -20, clamped to 0.
        if ((anchor & 0x02) == 2) {
            top -= height / 2;
            if (top < 0) {
                top = 0;
            }
        }
        return top;
    }

    public final void render(SpriteCanvas canvas) {
        if (text == null) {
            return;
        }
        int bottom = canvas.getClipY() + canvas.getClipHeight();
        int clipTop = canvas.getClipY();
        int fontHeight = SpriteCanvas.getFontHeight(fontId);
        canvas.setFont(fontId);
        int lineY = getPosY();
        int flags = anchor;
        // Vertical centering is applied through getPosY, so draw lines top-anchored
        if ((flags & 0x02) == 2) {
            // ^ binds tighter than |, so this clears the centre bit and sets 0x10.
            flags = flags ^ 0x02 | 0x10;
        }
        if (!wrapped) {
            canvas.drawText(text, posX, lineY, flags);
            return;
        }
        for (int i = 0; i < lineCount; i++) {
            // A line is drawn only when its bottom edge lies within the clip; empty lines are
            // skipped but still advance lineY.
            if (lineY + fontHeight >= clipTop && lineY + fontHeight <= bottom && lineBounds[i][1] > 0) {
                canvas.drawTextRange(text, lineBounds[i][0], lineBounds[i][1], posX, lineY, flags);
            }
            lineY += fontHeight;
            // Once past the clip bottom no later line can be visible.
            if (lineY > bottom) {
                break;
            }
        }
    }
}
