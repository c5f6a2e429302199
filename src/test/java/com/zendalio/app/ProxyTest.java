package com.zendalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.Headers;

import java.nio.charset.StandardCharsets;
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

    private WebResourceResponse fetch(String method, String path, Map<String, String> headers) {
        return host.intercept(AppHost.request(method, server.url(path), headers));
    }

    static String body(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void playlistBehindARedirectIsRebasedOntoTheFinalUrl() throws Exception {
        server.at("/tv/ch1", 302, "Location: /cdn/live/index.m3u8", null)
                .at("/cdn/live/index.m3u8", 200, "Content-Type: application/x-mpegURL\nContent-Length: 96",
                        "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n#EXTINF:4,\nseg1.ts\nhttp://other.example/seg2.ts\n");
        WebResourceResponse response = fetch("GET", "/tv/ch1", Map.of());
        String base = server.url("/cdn/live/");
        assertEquals("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"" + base + "key.bin\"\n#EXTINF:4,\n" + base
                + "seg1.ts\nhttp://other.example/seg2.ts\n", body(response));
        assertEquals("application/vnd.apple.mpegurl", response.getMimeType());
        assertEquals("UTF-8", response.getEncoding());
        assertNull(response.getResponseHeaders().get("Content-Length"));
        assertEquals("*", response.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertEquals(2, server.requests.size());
        for (Headers h : server.requests) assertEquals("VLC/3.0.20 LibVLC/3.0.20", h.getFirst("User-Agent"));
    }

    @Test
    public void onlyMediaRequestsOfOtherHostsAreProxied() {
        assertFalse(MainActivity.isProxyable(AppHost.request("POST", "http://media.example/a.ts", null)));
        assertFalse(MainActivity.isProxyable(AppHost.request("GET", "file:///sdcard/a.ts", null)));
        for (String host : new String[] {"localhost", "127.0.0.1", "x.supabase.co", "cdn.jsdelivr.net", "fonts.gstatic.com"}) {
            assertFalse(host, MainActivity.isProxyable(AppHost.request("GET", "https://" + host + "/a.js", null)));
        }
        assertTrue(MainActivity.isProxyable(AppHost.request("HEAD", "https://media.example/a.ts", null)));
    }

    @Test
    public void browserHeadersAreNotForwardedOnAnyHop() throws Exception {
        server.at("/a", 301, "Location: /b.ts", null).at("/b.ts", 200, null, "ts");
        WebResourceResponse response = fetch("GET", "/a", Map.of("Origin", "https://localhost", "Referer", "https://localhost/", "Sec-Fetch-Mode", "cors",
                "X-Requested-With", "com.zendalio.app", "Range", "bytes=0-"));
        assertEquals("video/mp2t", response.getMimeType());
        assertEquals(2, server.requests.size());
        for (Headers h : server.requests) {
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
            assertThrows(IllegalStateException.class, () -> MainActivity.proxyRequest(AppHost.request("GET", server.url(path), null)));
            assertNull(fetch("GET", path, null));
        }
        assertTrue(server.paths.contains("/r8"));
        assertFalse(server.paths.contains("/r9"));
    }

    @Test
    public void largePlaylistsStreamThroughUnchanged() throws Exception {
        String playlist = "#EXTM3U\n" + "#EXTINF:4,\nsegment-0000000000.ts\n".repeat(65536);
        server.at("/big.m3u8", 200, "Content-Type: application/vnd.apple.mpegurl", playlist);
        WebResourceResponse response = fetch("GET", "/big.m3u8", null);
        assertEquals(playlist, body(response));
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
