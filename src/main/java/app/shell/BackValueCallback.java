package app.shell;

import android.webkit.ValueCallback;

import androidx.activity.w_2;

import callbacks.ChangeCallback;
import functions.BackCallbackRunner;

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
        if (!"true".equals((String) value)) {
            w_2 callback = this.callback;
            callback.a = false;
            ChangeCallback listener = callback.c;
            if (listener != null) {
                ((BackCallbackRunner) listener).invoke();
            }
            owner.activity.getOnBackPressedDispatcher().c();
            callback.a = true;
            ChangeCallback listener1 = callback.c;
            if (listener1 != null) {
                ((BackCallbackRunner) listener1).invoke();
            }
        }
    }
}
