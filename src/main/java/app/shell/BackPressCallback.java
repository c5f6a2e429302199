package app.shell;

import android.webkit.WebView;

import androidx.activity.w_2;

import com.zendalio.app.MainActivity;

public final class BackPressCallback extends w_2 {
    public final MainActivity activity;
    public final WebView webView;

    public BackPressCallback(MainActivity activity, WebView webView) {
        super(true);
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public final void b() {
        BackValueCallback valueCallback = new BackValueCallback(this, this);
        webView.evaluateJavascript("(function(){try{return !!(window.agHandleBack && window.agHandleBack());}catch(e){return false;}})()",
                valueCallback);
    }
}
