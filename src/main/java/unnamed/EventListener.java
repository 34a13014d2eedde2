/*
 * Callback contract taking an event id with a payload, plus a readiness query.
 */
package unnamed;

public interface EventListener {

    public boolean onEvent(int eventId, Object data);
    public boolean isReady();
}
