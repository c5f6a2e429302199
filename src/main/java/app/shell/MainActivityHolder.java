/*
 * Holds a MainActivity as an ActivityCallback and defines no behavior of its own.
 */
package app.shell;

import com.zendalio.app.MainActivity;

public final class MainActivityHolder implements ActivityCallback {
    public final MainActivity activity;

    public MainActivityHolder(MainActivity activity) {
        this.activity = activity;
    }
}
