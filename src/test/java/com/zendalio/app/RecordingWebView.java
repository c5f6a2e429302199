package com.zendalio.app;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The page's side of the WebView: records every script the app evaluates and answers those that wait for a value. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public static final List<String> scripts = new ArrayList<>();
    public static final List<ValueCallback<String>> waiting = new ArrayList<>();

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // The list of scripts is also the lock for waiting, so a script and its callback are
        // always recorded together.
        synchronized (scripts) {
            scripts.add(script);
            if (callback != null) waiting.add(callback);
        }
        super.evaluateJavascript(script, callback);
    }

    /** Answers each script that waits for a value, as the page would. */
    public static void answer(String value) {
        // Callbacks are copied and cleared under the lock and then called outside it, so a
        // callback that evaluates another script can add to waiting without disturbing this loop;
        // that new callback waits for the next answer.
        List<ValueCallback<String>> callbacks;
        synchronized (scripts) {
            callbacks = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (ValueCallback<String> callback : callbacks) callback.onReceiveValue(value);
    }
}
