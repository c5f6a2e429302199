package com.zendalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/** The player screen, opened by AGNative.play, against media served on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class PlayerTest {
    private final AppHost host = AppHost.launch();
    private TestServer server;

    /** A mono 8-bit WAV of that many seconds at 8 kHz. */
    static byte[] wav(int seconds) {
        int n = 8000 * seconds;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes());
        int[] header = {36 + n, 0x45564157, 0x20746d66, 16, 0x00010001, 8000, 8000, 0x00080001, 0x61746164, n};
        for (int value : header) out.writeBytes(new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)});
        for (int i = 0; i < n; i++) out.write(128 + (int) (60 * Math.sin(i / 3.0)));
        return out.toByteArray();
    }

    /** Four seconds of ADTS AAC frames (mono, 16 kHz) whose payload the stand-in decoder passes through. */
    static byte[] adts() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int frame = 0; frame < 63; frame++) {
            int length = 7 + 16;
            out.writeBytes(new byte[] {(byte) 0xFF, (byte) 0xF1, (byte) (0x40 | (8 << 2)), (byte) (0x40 | (length >> 11)),
                    (byte) (length >> 3), (byte) (((length & 7) << 5) | 0x1F), (byte) 0xFC});
            out.writeBytes(new byte[16]);
        }
        return out.toByteArray();
    }

    static String playlist(int segments, boolean ended) {
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n");
        for (int i = 0; i < segments; i++) m3u8.append("#EXTINF:4.0,\nseg").append(i).append(".aac\n");
        return m3u8.append(ended ? "#EXT-X-ENDLIST\n" : "").toString();
    }

    @Before
    public void serve() throws Exception {
        // the device's AAC decoder: Robolectric's codec that passes its input through
        MediaFormat aac = MediaFormat.createAudioFormat("audio/mp4a-latm", 16000, 1);
        MediaCodecInfo.CodecProfileLevel lc = new MediaCodecInfo.CodecProfileLevel();
        lc.profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.aac.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {lc}).build()).build());
        ShadowMediaCodec.addDecoder("test.aac.decoder", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        server = new TestServer().at("/movie.wav", 200, "Content-Type: audio/wav", wav(60))
                .at("/vod/index.m3u8", 200, "Content-Type: application/vnd.apple.mpegurl", playlist(3, true))
                .at("/live/ch1", 200, "Content-Type: application/vnd.apple.mpegurl", playlist(3, false));
        for (String dir : new String[] {"/vod/", "/live/"}) {
            for (int i = 0; i < 3; i++) server.at(dir + "seg" + i + ".aac", 200, "Content-Type: audio/aac", adts());
        }
    }

    @After
    public void stop() {
        server.close();
    }

    private String item(String path, String extra) {
        return "{\"url\":\"" + server.url(path) + "\"" + extra + "}";
    }

    /** Opens the player as the page does and lets it get ready; a VOD item is then paused where it is. */
    private PlayerActivity open(String json) throws Exception {
        host.call("play", json);
        PlayerActivity activity = (PlayerActivity) host.front();
        ExoPlayer player = PlayerActivity.getPlayer(activity);
        // Robolectric's audio track takes any amount at once: a VOD item would play out before a test could look
        if (player != null && !PlayerActivity.isLive(activity)) player.pause();
        for (int i = 0; i < 100 && player != null && player.getPlaybackState() != Player.STATE_READY && player.getPlayerError() == null; i++) {
            host.waitFor(0.05);
        }
        return activity;
    }

    private static String text(PlayerActivity activity, int id) {
        View view = activity.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private String lastEvent() {
        for (int i = RecordingWebView.scripts.size() - 1; i >= 0; i--) {
            String script = RecordingWebView.scripts.get(i);
            if (script.contains("agOnNativePlayer(")) return script.replaceAll(".*agOnNativePlayer\\((.*)\\);}catch.*", "$1");
        }
        return null;
    }

    private void key(int code, int times) {
        for (int i = 0; i < times; i++) host.key(code);
    }

    @Test
    public void opensAndPlaysProgressiveAndHls() throws Exception {
        PlayerActivity a = open(item("/movie.wav", ",\"title\":\"Film\",\"subtitle\":\"2024\",\"id\":\"m1\",\"userAgent\":\"TestUA\",\"startPositionSec\":12.5"));
        ExoPlayer player = PlayerActivity.getPlayer(a);
        assertEquals(Player.STATE_READY, player.getPlaybackState());
        assertEquals(12500, player.getCurrentPosition());
        assertEquals("TestUA", server.requests.get(0).getFirst("User-Agent"));
        assertEquals("Film", text(a, R.id.ag_title));
        assertEquals("2024", text(a, R.id.ag_subtitle));
        assertNull(text(a, R.id.ag_live_badge));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ag_time_row).getVisibility());

        a = open(item("/live/ch1", ",\"title\":\"News\",\"id\":\"c1\",\"type\":\"live\",\"list\":[{\"url\":\"http://x/1\"},{\"id\":\"c1\",\"title\":\"Old\"}]"));
        assertEquals(Player.STATE_READY, PlayerActivity.getPlayer(a).getPlaybackState());
        assertTrue(server.paths.contains("/live/seg0.aac"));
        assertEquals("VLC/3.0.20 LibVLC/3.0.20", server.requests.get(server.requests.size() - 1).getFirst("User-Agent"));
        assertEquals("2. News", text(a, R.id.ag_title));
        assertEquals("LIVE", text(a, R.id.ag_live_badge));
        assertEquals(View.GONE, a.findViewById(R.id.ag_time_row).getVisibility());
    }

    @Test
    public void listPayloadPicksItsItem() throws Exception {
        String list = ",\"type\":\"live\",\"list\":[{\"url\":\"" + server.url("/live/ch1") + "\",\"title\":\"A\",\"id\":\"a\"},{\"url\":\"" + server.url("/live/ch1?b")
                + "\",\"title\":\"B\",\"id\":\"b\"}]";
        PlayerActivity a = open(item("/live/ch1?b", list));
        assertEquals("2. B", text(a, R.id.ag_title));
        open(item("/live/ch1", ",\"id\":\"b\",\"index\":0" + list));
        assertEquals("1. A", text(a, R.id.ag_title));
        open(item("/live/ch1?c", ",\"id\":\"b\"" + list));
        assertEquals("2. B", text(a, R.id.ag_title));
        open(item("/live/ch1?new", ",\"title\":\"New\"" + list));
        assertEquals("1. New", text(a, R.id.ag_title));
    }

    @Test
    public void nothingPlayableShowsUnavailableAndCloses() {
        host.app.startActivity(new android.content.Intent(host.app, PlayerActivity.class).putExtra("json", "{\"list\":[{\"title\":\"x\"}]}")
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
        host.pump();
        assertTrue(host.events.contains("toast: This stream is unavailable"));
        assertTrue(host.front() instanceof MainActivity);
    }

    @Test
    public void eventsReportProgressCloseAndPosition() throws Exception {
        PlayerActivity a = open(item("/movie.wav", ",\"id\":\"m1\",\"startPositionSec\":57"));
        host.waitFor(15);
        assertEquals("{\"event\":\"progress\",\"id\":\"m1\",\"type\":\"movie\",\"positionSec\":57,\"durationSec\":60,\"completed\":true}", lastEvent());
        PlayerActivity.getPlayer(a).seekTo(1234);
        host.call("stop", null);
        assertEquals("{\"event\":\"closed\",\"id\":\"m1\",\"type\":\"movie\",\"positionSec\":1.2,\"durationSec\":60,\"completed\":false}", lastEvent());
        assertEquals(1, RecordingWebView.scripts.stream().filter(s -> s.contains("closed")).count());
    }
}
