/*
 * Sends the system back press to the page first. The script yields true only when
 * window.agHandleBack exists and returns a truthy value, and BackValueCallback falls back to
 * normal back handling otherwise.
 */
package app.shell;

import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.zendalio.app.MainActivity;

public final class BackPressCallback extends OnBackPressedCallback {
    public final MainActivity activity;
    public final WebView webView;

    public BackPressCallback(MainActivity activity, WebView webView) {
        super(true);
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public final void handleOnBackPressed() {
        webView.evaluateJavascript("(function(){try{return !!(window.agHandleBack && window.agHandleBack());}catch(e){return false;}})()",
                new BackValueCallback(this, this));
    }
}
