package unnamed;

/**
 * One text row of a menu. width holds the label width and height the font height. Event 100 hands
 * focus to another item.
 */
public final class MenuItem extends MovingSprite implements EventListener {
    public String label;  // label string
    public int focusFont;  // font while focused
    public int font;  // font while not focused

    public MenuItem() {
        this.label = null;
        this.addHandler(this);
    }

    public MenuItem(String label, int font, int focusFont) {
        this.label = null;
        this.addHandler(this);
        this.setFonts(font, focusFont);
        this.setLabel(label);
    }

    public final boolean isReady() {
        return false;
    }

    public final boolean onEvent(int event, Object data) {
        switch(event) {
            case 100: {
                // move the focus to the given item
                active = false;
                if (data != null) {
                    ((MovingSprite)data).setActiveNext(true);
                }
                return true;
            }
            default:
                return false;
        }
    }

    private void setFonts(int font, int focusFont) {
        this.font = font;
        this.focusFont = focusFont;
        this.height = SpriteCanvas.getFontHeight(this.font);
    }

    private void setLabel(String label) {
        this.label = label;
        // The width is measured with the unfocused font.
        this.width = SpriteCanvas.stringWidth(this.font, this.label);
    }

    public final void render(SpriteCanvas canvas) {
        // A non-null label must not be empty, since the unfocused branch reads its first
        // character.
        if (label != null) {
            if (active) {
                canvas.setFont(focusFont);
            } else {
                canvas.setFont(font);
            }

            if (!active) {
                // a leading '*' is not drawn while the item is not focused
                if (label.charAt(0) == '*') {
                    canvas.drawText(label.substring(1), posX, posY, anchor);
                } else {
                    canvas.drawText(label, posX, posY, anchor);
                }
            } else {
                canvas.drawText(label, posX, posY, anchor);
            }

        }
    }
}
