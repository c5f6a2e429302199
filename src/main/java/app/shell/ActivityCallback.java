package app.shell;

/** Marks a holder of the host activity. */
public interface ActivityCallback {
}
