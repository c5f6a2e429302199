package shell;

/** Receives each native player event as JSON. */
public interface PlayerEventListener {
    /**
     * Called once per event, with that event's JSON as text.
     */
    void onControlEvent(String eventJson);
}
