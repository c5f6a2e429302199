package app.shell;

import android.webkit.ValueCallback;

// When the page did not handle back, the callback is disabled for one dispatcher pass.
public final class BackValueCallback implements ValueCallback {
    public final BackPressCallback owner;
    public final BackPressCallback callback;

    public BackValueCallback(BackPressCallback owner, BackPressCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void onReceiveValue(Object value) {
        // evaluateJavascript passes the result as a JSON string, so a handled back arrives as
        // "true".
        if (!"true".equals(value)) {
            // Disabled for this one pass so the dispatcher falls through to the next callback or
            // the default action instead of re-entering here.
            callback.setEnabled(false);
            owner.activity.getOnBackPressedDispatcher().onBackPressed();
            callback.setEnabled(true);
        }
    }
}
