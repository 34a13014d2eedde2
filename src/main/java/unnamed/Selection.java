package unnamed;

/**
 * A key binding of MovingSprite: the key code, the event it sends and an attached object; these
 * start at 0, 0 and null.
 */
public final class Selection {
    public int key = 0;
    public int event = 0;
    public Object payload = null;
}
