package com.zendalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Media requests of the WebView, fetched natively through PlayerWebViewClient. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ProxyTest {
    private final AppHost host = AppHost.launch();
    private final TestServer server = new TestServer();

    public ProxyTest() throws Exception {
    }

    @After
    public void stop() {
        server.close();
    }

    static WebResourceRequest request(String method, String url, Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    private WebResourceResponse fetch(String method, String path, Map<String, String> headers) {
        WebViewClient client = shadowOf(host.webView()).getWebViewClient();
        return client.shouldInterceptRequest(host.webView(), request(method, server.url(path), headers));
    }

    static String body(WebResourceResponse response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = response.getData()) {
            in.transferTo(out);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void playlistBehindARedirectIsRebasedOntoTheFinalUrl() throws Exception {
        server.at("/tv/ch1", 302, "Location: /cdn/live/index.m3u8", null)
                .at("/cdn/live/index.m3u8", 200, "Content-Type: application/x-mpegURL\nContent-Length: 96",
                        "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n#EXTINF:4,\nseg1.ts\nhttp://other.example/seg2.ts\n");
        WebResourceResponse response = fetch("GET", "/tv/ch1", new HashMap<>());
        String base = server.url("/cdn/live/");
        assertEquals("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"" + base + "key.bin\"\n#EXTINF:4,\n" + base
                + "seg1.ts\nhttp://other.example/seg2.ts\n", body(response));
        assertEquals("application/vnd.apple.mpegurl", response.getMimeType());
        assertEquals("UTF-8", response.getEncoding());
        assertNull(response.getResponseHeaders().get("Content-Length"));
        assertEquals("*", response.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertEquals(2, server.requests.size());
        for (com.sun.net.httpserver.Headers h : server.requests) assertEquals("VLC/3.0.20 LibVLC/3.0.20", h.getFirst("User-Agent"));
    }

    @Test
    public void onlyMediaRequestsOfOtherHostsAreProxied() {
        assertFalse(MainActivity.isProxyable(request("POST", "http://media.example/a.ts", null)));
        assertFalse(MainActivity.isProxyable(request("GET", "file:///sdcard/a.ts", null)));
        for (String host : new String[] {"localhost", "127.0.0.1", "x.supabase.co", "cdn.jsdelivr.net", "fonts.gstatic.com"}) {
            assertFalse(host, MainActivity.isProxyable(request("GET", "https://" + host + "/a.js", null)));
        }
        assertTrue(MainActivity.isProxyable(request("HEAD", "https://media.example/a.ts", null)));
    }

    @Test
    public void browserHeadersAreNotForwardedOnAnyHop() throws Exception {
        server.at("/a", 301, "Location: /b.ts", null).at("/b.ts", 200, null, "ts");
        Map<String, String> headers = new HashMap<>();
        headers.put("Origin", "https://localhost");
        headers.put("Referer", "https://localhost/");
        headers.put("Sec-Fetch-Mode", "cors");
        headers.put("X-Requested-With", "com.zendalio.app");
        headers.put("Range", "bytes=0-");
        WebResourceResponse response = fetch("GET", "/a", headers);
        assertEquals("video/mp2t", response.getMimeType());
        assertEquals(2, server.requests.size());
        for (com.sun.net.httpserver.Headers h : server.requests) {
            assertEquals("bytes=0-", h.getFirst("Range"));
            assertNull(h.getFirst("Origin"));
            assertNull(h.getFirst("Referer"));
            assertNull(h.getFirst("Sec-Fetch-Mode"));
            assertNull(h.getFirst("X-Requested-With"));
        }
    }

    @Test
    public void unresolvedRedirectsFailAndFallBackToCapacitor() throws Exception {
        for (int i = 0; i < 9; i++) server.at("/r" + i, 302, "Location: /r" + (i + 1), null);
        server.at("/r9", 200, null, "too deep").at("/nowhere", 302, null, null);
        for (String path : new String[] {"/r0", "/nowhere"}) {
            try {
                MainActivity.proxyRequest(request("GET", server.url(path), null));
                fail(path);
            } catch (IllegalStateException expected) {
            }
            assertNull(fetch("GET", path, null));
        }
        assertTrue(server.paths.contains("/r8"));
        assertFalse(server.paths.contains("/r9"));
    }

    @Test
    public void largePlaylistsStreamThroughUnchanged() throws Exception {
        StringBuilder playlist = new StringBuilder("#EXTM3U\n");
        while (playlist.length() <= 2 * 1024 * 1024) playlist.append("#EXTINF:4,\nsegment-0000000000.ts\n");
        server.at("/big.m3u8", 200, "Content-Type: application/vnd.apple.mpegurl", playlist.toString());
        WebResourceResponse response = fetch("GET", "/big.m3u8", null);
        assertEquals(playlist.toString(), body(response));
        assertEquals(String.valueOf(playlist.length()), response.getResponseHeaders().get("Content-Length"));
    }

    @Test
    public void statusAndReasonAreClamped() throws Exception {
        server.at("/gone", 410, null, "gone");
        WebResourceResponse response = fetch("GET", "/gone", null);
        assertEquals(410, response.getStatusCode());
        assertEquals("Gone", response.getReasonPhrase());
        assertEquals("gone", body(response));
        assertEquals(502, MainActivity.safeStatus(99));
        assertEquals(502, MainActivity.safeStatus(600));
        assertEquals("Bad Gateway", MainActivity.safeReason("Weird", 502, 700));
        assertEquals("OK fine", MainActivity.safeReason("OK\u0007 fine\u00e9", 200, 200));
        assertEquals("Not Found", MainActivity.safeReason("\u00e9\u0001", 404, 404));
        assertEquals("Error", MainActivity.safeReason(null, 418, 418));
    }
}
