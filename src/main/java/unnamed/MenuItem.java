package unnamed;

/**
 * One text row of a menu. width holds the label width and height the font height. Event 100 hands
 * focus to another item.
 */
public final class MenuItem extends MovingSprite implements EventListener {
    public String label;  // label string
    public int itemId;  // font while focused
    public int itemType;  // font while not focused

    public MenuItem() {
        this.label = null;
        this.addHandler(this);
    }

    public MenuItem(String label, int type, int id) {
        this.label = null;
        this.addHandler(this);
        this.setType(type, id);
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

    private void setType(int type, int id) {
        this.itemType = type;
        this.itemId = id;
        this.height = SpriteCanvas.getFontHeight(this.itemType);
    }

    private void setLabel(String label) {
        this.label = label;
        // The width is measured with whatever itemType holds at this moment.
        this.width = SpriteCanvas.stringWidth(this.itemType, this.label);
    }

    public final void render(SpriteCanvas canvas) {
        // A non-null label must not be empty, since the unfocused branch reads its first
        // character.
        if (label != null) {
            if (active) {
                canvas.setFont(itemId);
            } else {
                canvas.setFont(itemType);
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
