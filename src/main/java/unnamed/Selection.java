package unnamed;

/**
 * Plain holder for a focus index, a scroll position and an attached object; these start at 0, 0
 * and null.
 */
public final class Selection {
    public int focusIndex = 0;
    public int scrollPos = 0;
    public Object payload = null;
}
