/*
 * Capacitor web view client that sets a fixed background color on the view once a page has loaded.
 * Requests that MainActivity.isProxyable accepts are answered by MainActivity.proxyRequest. All
 * other requests get the bridge's default handling.
 */
package app.shell;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.zendalio.app.MainActivity;
import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

public final class PlayerWebViewClient extends BridgeWebViewClient {
    public PlayerWebViewClient(Bridge bridge) {
        super(bridge);
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        view.setBackgroundColor(0xFF0F1115);
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        if (!MainActivity.isProxyable(webResourceRequest)) {
            return super.shouldInterceptRequest(webView, webResourceRequest);
        }
        // If the proxy call throws, the error does not reach the page; the request goes through
        // the normal bridge path instead.
        try {
            return MainActivity.proxyRequest(webResourceRequest);
        } catch (Exception e) {
            return super.shouldInterceptRequest(webView, webResourceRequest);
        }
    }
}
