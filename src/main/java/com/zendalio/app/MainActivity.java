package com.zendalio.app;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.shell.BackPressCallback;
import shell.PlayerEventListener;
import app.shell.PlayerWebViewClient;
import shell.VideoStatusBus;

/**
 * Host activity on top of the stock Capacitor shell:
 *
 * 1. Media requests from the WebView are fetched natively with a VLC User-Agent
 *    (see {@link #shouldProxy} and {@link #proxy}); HLS playlists get their relative URIs
 *    rebased onto the final upstream URL.
 *
 * 2. Native player events are forwarded to the page through {@code window.agOnNativePlayer}
 *    (see {@link #dispatchPlayerEvent}).
 *
 * 3. System back is handled by {@link BackPressCallback}.
 */
public class MainActivity extends BridgeActivity {

    /** The WebView that receives native player events, set while the activity is alive. */
    private WebView eventWebView;

    private final PlayerEventListener playerEventListener = new PlayerEventListener() {
        @Override
        public void onControlEvent(String eventJson) {
            dispatchPlayerEvent(eventJson);
        }
    };

    /** Delivers one native player event to the page. */
    public static void sendPlayerEvent(MainActivity activity, String eventJson) {
        activity.dispatchPlayerEvent(eventJson);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        maybeTestCrash(getIntent());
        WebView.setWebContentsDebuggingEnabled(false);
        // Starts the autostart keep-alive service (no-op unless enabled).
        WakeService.start(this);
        Bridge bridge = getBridge();
        if (bridge == null) return;
        WebView wv = bridge.getWebView();
        wv.addJavascriptInterface(
            new AGNativeBridge(this, wv),
            "AGNative"
        );
        wv.setBackgroundColor(Color.TRANSPARENT);

        // Route native player events to this page.
        eventWebView = wv;
        synchronized (VideoStatusBus.class) {
            VideoStatusBus.listener = new WeakReference<>(playerEventListener);
        }

        // ── Media request interception ─────────────────────────────────────────
        wv.setWebViewClient(new PlayerWebViewClient(bridge));

        // ── System back through the WebView history ───────────────────────────
        getOnBackPressedDispatcher().addCallback(this, new BackPressCallback(this, wv));
    }

    @Override
    public void onDestroy() {
        synchronized (VideoStatusBus.class) {
            if (VideoStatusBus.listener.get() == playerEventListener) {
                VideoStatusBus.listener = new WeakReference<>(null);
            }
        }
        eventWebView = null;
        super.onDestroy();
    }

    /** Hook for a debug-only test crash; does nothing in this build. */
    private void maybeTestCrash(Intent i) {}

    private static void throwTestCrash() {
        throw new IllegalStateException("AG test crash (debug-only intent extra)");
    }

    /**
     * Evaluate {@code window.agOnNativePlayer(eventJson)} on the WebView. Swallows any
     * failure — a malformed event string must never crash.
     */
    private void dispatchPlayerEvent(String eventJson) {
        final WebView wv = eventWebView;
        if (wv == null) return;
        try {
            wv.evaluateJavascript(
                "(function(){try{window.agOnNativePlayer&&window.agOnNativePlayer(" + eventJson + ");}catch(e){}})()",
                null);
        } catch (Exception ignored) {
        }
    }

    // ── Media request interception ───────────────────────────────────────────

    /** User-Agent sent on every proxied request. */
    private static final String USER_AGENT = "VLC/3.0.20 LibVLC/3.0.20";

    /** Largest playlist body buffered for rewriting; larger bodies are streamed through
     * unchanged. */
    private static final int MAX_REWRITE_BYTES = 2 * 1024 * 1024;

    /** Matches a quoted {@code URI="..."} attribute on an HLS tag line. */
    private static final Pattern URI_ATTR = Pattern.compile("(?<![A-Za-z0-9-])URI=\"([^\"]*)\"");

    /** Leading scheme in a URL reference ({@code http:}, {@code https:}, {@code data:}, ...);
     * references WITH one have nothing to resolve and pass through unchanged. */
    private static final Pattern HAS_SCHEME = Pattern.compile("^[A-Za-z][A-Za-z0-9+.\\-]*:.*");

    /** Fetches a request natively; see {@link #proxy}. */
    public static WebResourceResponse proxyRequest(WebResourceRequest request) throws IOException {
        return proxy(request);
    }

    /**
     * Whether a request should be fetched natively: only {@code GET}/{@code HEAD} over
     * {@code http(s)}, and never for local hosts or the listed backend/library/font hosts.
     */
    public static boolean isProxyable(WebResourceRequest request) {
        return shouldProxy(request);
    }

    private static boolean shouldProxy(WebResourceRequest request) {
        String method = request.getMethod();
        if (method == null) return false;
        method = method.toUpperCase(Locale.US);
        if (!method.equals("GET") && !method.equals("HEAD")) return false;

        Uri uri = request.getUrl();
        if (uri == null) return false;
        String scheme = uri.getScheme();
        if (scheme == null) return false;
        scheme = scheme.toLowerCase(Locale.US);
        if (!scheme.equals("http") && !scheme.equals("https")) return false;

        String host = uri.getHost();
        if (host == null) return false;
        host = host.toLowerCase(Locale.US);
        if (host.equals("localhost") || host.equals("127.0.0.1")) return false;

        return !host.endsWith(".supabase.co")
            && !host.endsWith(".supabase.in")
            && !host.equals("cdn.jsdelivr.net")
            && !host.equals("cdnjs.cloudflare.com")
            && !host.equals("unpkg.com")
            && !host.equals("fonts.googleapis.com")
            && !host.equals("fonts.gstatic.com");
    }

    /**
     * Synchronously fetch a media request natively and return it as a streaming response.
     *
     * <p>Redirects are followed manually (up to a fixed limit) so that every hop carries the
     * same headers. The status code is clamped to the valid HTTP range and the reason phrase
     * sanitized so the {@link WebResourceResponse} constructor never throws. HLS playlists are
     * buffered and their relative URIs rebased onto the final upstream URL.
     *
     * @throws IOException when the upstream request cannot be made
     */
    private static WebResourceResponse proxy(WebResourceRequest request) throws IOException {
        String method = request.getMethod().toUpperCase(Locale.US);
        URL url = new URL(request.getUrl().toString());
        Map<String, String> headers = request.getRequestHeaders();

        HttpURLConnection conn = null;
        final int MAX_REDIRECTS = 8;
        int code = 0;
        for (int redirect = 0; redirect <= MAX_REDIRECTS; redirect++) {
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(30_000);

            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    String key = entry.getKey();
                    if (key == null || entry.getValue() == null) continue;
                    if (isSkippedRequestHeader(key)) continue;
                    conn.setRequestProperty(key, entry.getValue());
                }
            }
            conn.setRequestProperty("User-Agent", USER_AGENT);

            code = conn.getResponseCode();
            if (code < 300 || code >= 400 || code == 304) break;
            String location = conn.getHeaderField("Location");
            if (location == null || location.isEmpty()) break;
            url = new URL(conn.getURL(), location);
            conn.disconnect();
        }
        if (conn == null) {
            throw new IllegalStateException("no connection");
        }
        // A chain deeper than MAX_REDIRECTS (or a redirect with no Location) is not a usable
        // response.
        if (code >= 300 && code < 400) {
            conn.disconnect();
            throw new IllegalStateException("unresolved redirect " + code);
        }
        // Clamp the status code to the valid HTTP range so the constructor never throws.
        int status = safeStatus(code);

        String safeReason = safeReason(conn.getResponseMessage(), status, code);

        InputStream body;
        try {
            body = conn.getInputStream();
        } catch (Exception e) {
            body = conn.getErrorStream();
        }
        if (body == null) body = new ByteArrayInputStream(new byte[0]);

        String upstreamPath = "";
        if (conn.getURL().getPath() != null) {
            upstreamPath = conn.getURL().getPath().toLowerCase(Locale.US);
        }
        String requestPath = "";
        if (request.getUrl().getPath() != null) {
            requestPath = request.getUrl().getPath().toLowerCase(Locale.US);
        }

        // ── MIME type: bare type and charset ──
        String mimeType = "application/octet-stream";
        String encoding = null;
        String contentType = conn.getContentType();
        if (contentType != null) {
            String[] parts = contentType.split(";");
            if (!parts[0].trim().isEmpty()) mimeType = parts[0].trim();
            for (int i = 1; i < parts.length; i++) {
                String param = parts[i].trim().toLowerCase(Locale.US);
                if (param.startsWith("charset=")) encoding = param.substring("charset=".length()).trim();
            }
        }

        // Playlists may be served with a generic type, so the upstream and request paths
        // decide too.
        boolean isPlaylist = mimeType.toLowerCase(Locale.US).contains("mpegurl")
            || upstreamPath.contains(".m3u8") || requestPath.contains(".m3u8");
        if (!isPlaylist && (upstreamPath.endsWith(".ts") || requestPath.endsWith(".ts"))) {
            mimeType = "video/mp2t";
        }

        // ── Buffer-and-rewrite HLS relative-URI rebasing ───────────────────────
        boolean didRewrite = false;
        if (isPlaylist && !method.equals("HEAD") && status >= 200 && status < 300) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            boolean truncated = false;
            try {
                while ((n = body.read(chunk)) != -1) {
                    buf.write(chunk, 0, n);
                    if (buf.size() > MAX_REWRITE_BYTES) { truncated = true; break; }
                }
            } catch (IOException e) {
                conn.disconnect();
                throw e;
            }
            byte[] bodyBytes = buf.toByteArray();
            if (truncated) {
                body = new SequenceInputStream(new ByteArrayInputStream(bodyBytes), body);
            } else {
                body.close();
                String playlist = new String(bodyBytes, "UTF-8");
                if (playlist.contains("#EXT-X-")) {
                    playlist = rewritePlaylist(playlist, conn.getURL());
                    body = new ByteArrayInputStream(playlist.getBytes("UTF-8"));
                    // The rewritten text is re-encoded as UTF-8 regardless of the upstream charset.
                    encoding = "UTF-8";
                    mimeType = "application/vnd.apple.mpegurl";
                    didRewrite = true;
                } else {
                    body = new ByteArrayInputStream(bodyBytes);
                }
            }
        }

        HashMap<String, String> respHeaders = new HashMap<>();
        copyHeader(conn, respHeaders, "Content-Type");
        copyHeader(conn, respHeaders, "Content-Range");
        copyHeader(conn, respHeaders, "Accept-Ranges");
        // A rebased body no longer matches the upstream length — drop it.
        if (!didRewrite) copyHeader(conn, respHeaders, "Content-Length");
        if (didRewrite) respHeaders.put("Content-Type", "application/vnd.apple.mpegurl; charset=UTF-8");
        // Permissive CORS so the page can read the proxied response.
        respHeaders.put("Access-Control-Allow-Origin", "*");
        respHeaders.put("Access-Control-Allow-Methods", "GET, HEAD, OPTIONS");
        respHeaders.put("Access-Control-Allow-Headers", "*");
        respHeaders.put("Access-Control-Expose-Headers",
                "Content-Length, Content-Range, Accept-Ranges, Content-Type");

        return new WebResourceResponse(mimeType, encoding, status, safeReason, respHeaders, body);
    }

    /** Copy one upstream response header onto the synthetic response when it is present and
     * non-empty. */
    private static void copyHeader(HttpURLConnection conn, Map<String, String> target, String name) {
        String value = conn.getHeaderField(name);
        if (value != null && !value.isEmpty()) target.put(name, value);
    }

    /**
     * Resolve relative URIs in an HLS playlist against {@code baseUrl}, leaving references
     * with a scheme untouched and plain comment lines as-is. {@code URI="..."} attribute values
     * on tag lines are resolved too; other tag lines pass through verbatim.
     */
    public static String rewritePlaylist(String body, URL baseUrl) {
        if (body.length() > 0 && body.charAt(0) == 0xFEFF) body = body.substring(1);
        StringBuilder out = new StringBuilder(body.length() + 1024);
        final String terminator = "\r?\n";
        String[] lines = body.split(terminator, -1);
        for (int i = 0; i < lines.length; i++) {
            String raw = lines[i];
            String trimmed = raw.trim();
            if (trimmed.isEmpty()) {
                out.append(raw);
            } else if (trimmed.startsWith("#")) {
                if (trimmed.contains("URI=\"")) {
                    Matcher m = URI_ATTR.matcher(raw);
                    StringBuffer sb = new StringBuffer();
                    while (m.find()) {
                        m.appendReplacement(sb,
                            Matcher.quoteReplacement("URI=\"" + resolve(baseUrl, m.group(1)) + "\""));
                    }
                    m.appendTail(sb);
                    out.append(sb);
                } else {
                    out.append(raw);
                }
            } else {
                out.append(resolve(baseUrl, trimmed));
            }
            if (i < lines.length - 1) out.append('\n');
        }
        return out.toString();
    }

    /** Resolve {@code ref} against {@code base} unless it is null, empty or scheme-bearing
     * ({@code http:}, {@code data:}, ...); unresolvable references are returned unchanged. */
    private static String resolve(URL base, String ref) {
        if (ref == null || ref.isEmpty() || HAS_SCHEME.matcher(ref).matches()) return ref;
        try {
            return new URL(base, ref).toString();
        } catch (Exception e) {
            return ref;
        }
    }

    /** Clamps a status code to the range the {@link WebResourceResponse} constructor accepts
     * (100..599); anything else becomes 502. */
    public static int safeStatus(int code) {
        return (code >= 100 && code <= 599) ? code : 502;
    }

    /** The rendered reason phrase: drop control/non-ASCII chars, and fall back to a standard
     * phrase when sanitization empties the string — or "Bad Gateway" when the status was
     * clamped. */
    public static String safeReason(String raw, int safeCode, int detectedCode) {
        if (detectedCode != safeCode) return "Bad Gateway";
        StringBuilder sb = new StringBuilder();
        if (raw != null) {
            for (int i = 0; i < raw.length(); i++) {
                char c = raw.charAt(i);
                if (c >= 0x20 && c < 0x7f) sb.append(c);
            }
        }
        String reason = sb.toString().trim();
        return reason.isEmpty() ? defaultReason(safeCode) : reason;
    }

    private static String defaultReason(int code) {
        switch (code) {
            case 200: return "OK";
            case 204: return "No Content";
            case 206: return "Partial Content";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 416: return "Range Not Satisfiable";
            case 429: return "Too Many Requests";
            case 500: return "Internal Server Error";
            case 502: return "Bad Gateway";
            case 503: return "Service Unavailable";
            case 504: return "Gateway Timeout";
            default: return code < 400 ? "OK" : "Error";
        }
    }

    /** Inbound request headers that are not forwarded upstream. */
    private static boolean isSkippedRequestHeader(String name) {
        String lower = name.toLowerCase(Locale.US);
        return lower.equals("host")
            || lower.equals("origin")
            || lower.equals("referer")
            || lower.equals("user-agent")
            || lower.equals("x-requested-with")
            || lower.equals("accept-encoding")
            || lower.equals("connection")
            || lower.startsWith("sec-fetch-")
            || lower.startsWith("sec-ch-");
    }
}
