// Stand-in for media3's internal frame processing (PayloadTask cases 4-5, 21); nothing in this app creates it.
package frames;

public final class TaskRunner {
    public final Tracker tracker = new Tracker();
    public SharedState state;

    /** Notes that a task has started. */
    public static final class Tracker {
        public boolean started;

        public void markStarted() {
            started = true;
        }
    }
}
