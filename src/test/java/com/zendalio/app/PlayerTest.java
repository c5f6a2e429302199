/*
 * Drives PlayerActivity end to end: each test opens items through AGNative.play with JSON payloads
 * against a local TestServer serving a WAV file, VOD and live HLS playlists and ADTS segments.
 * Assertions read the player's state, the screen's text views and the page's last agOnNativePlayer
 * event recorded by RecordingWebView. Remote keys, touches and waits go through AppHost, whose
 * clock advances between steps.
 */
package com.zendalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static android.view.KeyEvent.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.C;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerControlView;
import androidx.media3.ui.PlayerView;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The player screen, opened by AGNative.play, against media served on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class PlayerTest {
    /**
     * JUnit builds a new instance for each test, so each gets a freshly launched app.
     */
    private final AppHost host = AppHost.launch();
    private TestServer server;

    /** A mono 8-bit WAV of that many seconds at 8 kHz. */
    static byte[] wav(int seconds) {
        // One byte per sample, 8000 per second: 60 seconds give 480000 sample bytes.
        int n = 8000 * seconds;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes());
        // The loop below writes each value as four little-endian bytes; the first is 36 + n.
        int[] header = {36 + n, 0x45564157, 0x20746d66, 16, 0x00010001, 8000, 8000, 0x00080001, 0x61746164, n};
        for (int value : header) out.writeBytes(new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)});
        // A sine around the midpoint 128 with amplitude 60, so bytes stay within 68 to 188.
        for (int i = 0; i < n; i++) out.write(128 + (int) (60 * Math.sin(i / 3.0)));
        return out.toByteArray();
    }

    /** Four seconds of ADTS AAC frames (mono, 16 kHz): 63 of 1024 samples each. */
    static byte[] adts() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 63 frames × 1024 samples at 16 kHz is about 4.03 seconds.
        for (int frame = 0; frame < 63; frame++) {
            // A 7-byte header plus 16 zero bytes; the 23 is spread over three bytes as 23 >> 11 =
            // 0, 23 >> 3 = 2 and (23 & 7) << 5 = 224.
            int length = 7 + 16;
            out.writeBytes(new byte[] {(byte) 0xFF, (byte) 0xF1, (byte) (0x40 | (8 << 2)), (byte) (0x40 | (length >> 11)),
                    (byte) (length >> 3), (byte) (((length & 7) << 5) | 0x1F), (byte) 0xFC});
            out.writeBytes(new byte[16]);
        }
        return out.toByteArray();
    }

    static String playlist(int segments, boolean ended) {
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:4\n");
        // playlist(3, true) lists seg0.aac to seg2.aac at 4 s each; leaving out the end tag makes
        // it a live playlist.
        for (int i = 0; i < segments; i++) m3u8.append("#EXTINF:4.0,\nseg").append(i).append(".aac\n");
        return m3u8.append(ended ? "#EXT-X-ENDLIST\n" : "").toString();
    }

    @Before
    public void serve() throws Exception {
        // The 60-second WAV, a VOD playlist and a live one, each directory served its own three
        // segments.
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
        // Payloads are written with ' for ", which open swaps back.
        return "{'url':'" + server.url(path) + "'" + extra + "}";
    }

    /** Opens the player as the page does (json's ' standing for ") and lets it get ready; a VOD item is then paused where it is. */
    private PlayerActivity open(String json) throws Exception {
        host.call("play", json.replace('\'', '"'));
        PlayerActivity activity = (PlayerActivity) host.front();
        ExoPlayer player = player(activity);
        // Robolectric's audio track takes any amount at once: a VOD item would play out before a test could look
        if (player != null && !PlayerActivity.isLive(activity)) player.pause();
        // Waits up to 5 seconds for ready or an error; an item with no player returns at once.
        if (player != null) host.waitUntil(5, () -> player.getPlaybackState() == Player.STATE_READY || player.getPlayerError() != null);
        return activity;
    }

    private static ExoPlayer player(PlayerActivity activity) {
        return PlayerActivity.getPlayer(activity);
    }

    private static String text(PlayerActivity activity, int id) {
        View view = activity.findViewById(id);
        // null when the view is hidden, so assertions can tell hidden text apart from empty.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** The page's last player event, its " written ' */
    private String lastEvent() {
        for (int i = RecordingWebView.scripts.size() - 1; i >= 0; i--) {
            String script = RecordingWebView.scripts.get(i);
            // Keeps the argument between "agOnNativePlayer(" and ");}catch" of the newest such
            // script.
            if (script.contains("agOnNativePlayer(")) return script.replaceAll(".*agOnNativePlayer\\((.*)\\);}catch.*", "$1").replace('"', '\'');
        }
        return null;
    }

    private void key(int code, int times) {
        for (int i = 0; i < times; i++) host.key(code);
    }

    @Test
    public void opensAndPlaysProgressiveAndHls() throws Exception {
        // 12.5 seconds start as 12500 ms, and the payload's user agent reaches the server.
        PlayerActivity a = open(item("/movie.wav", ",'title':'Film','subtitle':'2024','id':'m1','userAgent':'TestUA','startPositionSec':12.5"));
        ExoPlayer player = player(a);
        assertEquals(Player.STATE_READY, player.getPlaybackState());
        assertEquals(12500, player.getCurrentPosition());
        assertEquals("TestUA", server.requests.get(0).getFirst("User-Agent"));
        assertEquals("Film", text(a, R.id.ag_title));
        assertEquals("2024", text(a, R.id.ag_subtitle));
        assertNull(text(a, R.id.ag_live_badge));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ag_time_row).getVisibility());

        // The entry with id c1 is second in the list, so the title is numbered 2; the payload's
        // own title wins over the entry's, and without a userAgent a default one is sent.
        a = open(item("/live/ch1", ",'title':'News','id':'c1','type':'live','list':[{'url':'http://x/1'},{'id':'c1','title':'Old'}]"));
        assertEquals(Player.STATE_READY, player(a).getPlaybackState());
        assertTrue(server.paths.contains("/live/seg0.aac"));
        assertEquals("VLC/3.0.20 LibVLC/3.0.20", server.requests.get(server.requests.size() - 1).getFirst("User-Agent"));
        assertEquals("2. News", text(a, R.id.ag_title));
        assertEquals("LIVE", text(a, R.id.ag_live_badge));
        assertEquals(View.GONE, a.findViewById(R.id.ag_time_row).getVisibility());
    }

    @Test
    public void listPayloadPicksItsItem() throws Exception {
        String list = ",'type':'live','list':[{'url':'" + server.url("/live/ch1") + "','title':'A','id':'a'},{'url':'" + server.url("/live/ch1?b")
                + "','title':'B','id':'b'}]";
        // The url matches the second entry.
        PlayerActivity a = open(item("/live/ch1?b", list));
        assertEquals("2. B", text(a, R.id.ag_title));
        // An explicit index 0 outranks id b.
        open(item("/live/ch1", ",'id':'b','index':0" + list));
        assertEquals("1. A", text(a, R.id.ag_title));
        // With an unmatched url the id picks entry 2.
        open(item("/live/ch1?c", ",'id':'b'" + list));
        assertEquals("2. B", text(a, R.id.ag_title));
        // Nothing matches, and the payload is shown as number 1 under its own title.
        open(item("/live/ch1?new", ",'title':'New'" + list));
        assertEquals("1. New", text(a, R.id.ag_title));
    }

    @Test
    public void nothingPlayableShowsUnavailableAndCloses() {
        // The only entry has no url, so nothing can play.
        host.app.startActivity(new Intent(host.app, PlayerActivity.class).putExtra("json", "{\"list\":[{\"title\":\"x\"}]}").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.pump();
        assertTrue(host.events.contains("toast: This stream is unavailable"));
        assertTrue(host.front() instanceof MainActivity);
    }

    @Test
    public void eventsReportProgressCloseAndPosition() throws Exception {
        PlayerActivity a = open(item("/movie.wav", ",'id':'m1','startPositionSec':57"));
        // The progress task reports after one 15-second interval.
        host.waitFor(15);
        assertEquals("{'event':'progress','id':'m1','type':'movie','positionSec':57,'durationSec':60,'completed':true}", lastEvent());
        player(a).seekTo(1234);
        host.call("stop", null);
        // 1234 ms is reported as 1.2 seconds, and only one closed event is sent.
        assertEquals("{'event':'closed','id':'m1','type':'movie','positionSec':1.2,'durationSec':60,'completed':false}", lastEvent());
        assertEquals(1, RecordingWebView.scripts.stream().filter(s -> s.contains("closed")).count());
    }

    /**
     * PacedAudioTrack keeps playback tied to the host clock, so positions read after waits come
     * from the seeks.
     */
    @Test
    @Config(shadows = PacedAudioTrack.class)
    public void remoteKeysPlaySeekInBatchesAndShowControls() throws Exception {
        PlayerActivity a = open(item("/movie.wav", ",'startPositionSec':20"));
        ExoPlayer player = player(a);
        // Three presses show +30 s in one OSD line but move nothing at 0.4 s; by 0.5 s the batch
        // lands at 50 s.
        key(KEYCODE_DPAD_RIGHT, 3);
        assertEquals("» +00:30   00:50 / 01:00", text(a, R.id.ag_osd));
        host.waitFor(0.4);
        assertEquals(20000, player.getCurrentPosition());
        host.waitFor(0.1);
        assertEquals(50000, player.getCurrentPosition());
        key(KEYCODE_DPAD_RIGHT, 2);
        key(KEYCODE_MEDIA_REWIND, 1);
        host.waitFor(0.5);
        assertEquals(29000, player.getCurrentPosition());
        key(KEYCODE_MEDIA_FAST_FORWARD, 1);
        host.waitFor(0.5);
        assertEquals(59000, player.getCurrentPosition());
        key(KEYCODE_MENU, 1);
        assertTrue(((PlayerControlView) a.findViewById(R.id.ag_controls)).isVisible());
        key(KEYCODE_MEDIA_PAUSE, 1);
        key(KEYCODE_MEDIA_PLAY_PAUSE, 1);
        assertTrue(player.getPlayWhenReady());
        key(KEYCODE_MEDIA_PAUSE, 1);
        assertFalse(player.getPlayWhenReady());
    }

    private String channels(int count) {
        // Entries ch1?1 to ch1?N with ids c1 to cN share one logo URL.
        StringBuilder list = new StringBuilder(",'type':'live','list':[");
        for (int i = 1; i <= count; i++) {
            list.append(i > 1 ? "," : "").append("{'url':'").append(server.url("/live/ch1?" + i)).append("','title':'Ch").append(i)
                    .append("','id':'c").append(i).append("','logo':'").append(server.url("/logo.png")).append("'}");
        }
        return list + "]";
    }

    @Test
    public void liveListZapsAndTakesChannelNumbers() throws Exception {
        server.at("/logo.png", 200, "Content-Type: image/png", android.util.Base64.decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0));
        PlayerActivity a = open(item("/live/ch1?1", channels(3)));
        // Down from channel 1 wraps to 3; the event's index is 2, zero-based.
        key(KEYCODE_CHANNEL_DOWN, 1);
        assertEquals("3. Ch3", text(a, R.id.ag_title));
        assertEquals("{'event':'channel','id':'c3','type':'live','positionSec':0,'durationSec':0,'completed':false,'index':2}", lastEvent());
        // Page up from 3 wraps to 1.
        key(KEYCODE_PAGE_UP, 1);
        assertEquals("1. Ch1", text(a, R.id.ag_title));
        key(KEYCODE_DPAD_UP, 1);
        assertEquals("2", text(a, R.id.ag_banner_number));
        assertEquals("Ch2", text(a, R.id.ag_banner_title));
        View logo = a.findViewById(R.id.ag_banner_logo);
        // The logo loads from the server, so it may take a few steps to show.
        host.waitUntil(3, () -> logo.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, logo.getVisibility());
        // The banner hides again within 4 seconds.
        host.waitFor(4);
        assertEquals(View.GONE, a.findViewById(R.id.ag_banner).getVisibility());
        key(KEYCODE_DPAD_CENTER, 1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ag_banner).getVisibility());
        key(KEYCODE_3, 1);
        assertEquals("3", text(a, R.id.ag_number_entry));
        // 1.5 seconds after the last digit the entry is taken and channel 3 plays.
        host.waitFor(1.5);
        assertEquals("3. Ch3", text(a, R.id.ag_title));
        key(KEYCODE_9, 1);
        host.waitFor(1.5);
        assertEquals("No channel 9", text(a, R.id.ag_osd));
        int scripts = RecordingWebView.scripts.size();
        // Entering the channel already playing sends no event, only the banner.
        key(KEYCODE_3, 1);
        host.waitFor(1.5);
        assertEquals(scripts, RecordingWebView.scripts.size());
        assertEquals("3", text(a, R.id.ag_banner_number));
    }

    @Test
    public void touchTogglesControlsSeeksAndZaps() throws Exception {
        PlayerActivity a = open(item("/movie.wav", ",'startPositionSec':20"));
        PlayerControlView controls = a.findViewById(R.id.ag_controls);
        // A single tap toggles the controls after 0.5 seconds.
        host.touch(10, 10, 10, 10, 0);
        host.waitFor(0.5);
        assertTrue(controls.isVisible());
        // Two taps 50 ms apart at the right side seek ahead 10 seconds: 20000 to 30000.
        host.touch(300, 10, 300, 10, 0);
        host.waitFor(0.05);
        host.touch(300, 10, 300, 10, 0);
        assertEquals(30000, player(a).getCurrentPosition());

        a = open(item("/live/ch1?1", channels(2)));
        // Swiping up from y 350 to 50 moves to the next channel.
        host.touch(100, 350, 100, 50, 3);
        assertEquals("2. Ch2", text(a, R.id.ag_title));
    }

    private void waitForOsd(PlayerActivity a, String text) {
        // Waits up to 20 seconds, then asserts so a timeout fails with the expected text.
        host.waitUntil(20, () -> text.equals(text(a, R.id.ag_osd)));
        assertEquals(text, text(a, R.id.ag_osd));
    }

    @Test
    public void networkErrorsRetryThenShowTheErrorPanel() throws Exception {
        // The first entry's connection fails, as the expected 2001 error confirms; the second
        // entry is the working live stream.
        PlayerActivity a = open("{'url':'http://127.0.0.2:1/dead.wav','type':'live','list':[{'url':'http://127.0.0.2:1/dead.wav'},{'url':'"
                + server.url("/live/ch1") + "'}]}");
        waitForOsd(a, "Reconnecting (1/3)…");
        waitForOsd(a, "Reconnecting (3/3)…");
        View panel = a.findViewById(R.id.ag_error);
        host.waitUntil(20, () -> panel.getVisibility() == View.VISIBLE);
        // After three reconnects the error panel shows with Retry focused for the remote.
        assertTrue(a.findViewById(R.id.ag_error_retry).isFocused());
        assertEquals("{'message':'ERROR_CODE_IO_NETWORK_CONNECTION_FAILED','code':2001,'event':'error','id':'','type':'live',"
                + "'positionSec':0,'durationSec':0,'completed':false,'index':0}", lastEvent());
        assertEquals(2001, new JSONObject((String) host.call("getPendingCrash", null)).getJSONArray("player").getJSONObject(0).getInt("code"));
        // Retry hides the panel and starts a new round of reconnects.
        a.findViewById(R.id.ag_error_retry).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        waitForOsd(a, "Reconnecting (1/3)…");
        panel.setVisibility(View.VISIBLE);
        // Up while the panel shows zaps to entry 2, which has no title, and hides the panel.
        key(KEYCODE_DPAD_UP, 1);
        assertEquals("2. ", text(a, R.id.ag_title));
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void liveFailuresRetryAsTheyShould() throws Exception {
        server.at("/live/page", 200, "Content-Type: text/html", "<html>not a playlist</html>");
        PlayerActivity a = open(item("/live/page", ",'type':'live'"));
        waitForOsd(a, "Reconnecting (1/3)…");
        // An HTML page instead of a playlist is retried: two requests before the first reconnect
        // shows.
        assertEquals(2, server.paths.stream().filter("/live/page"::equals).count());

        a = open(item("/vod/index.m3u8", ",'type':'live'"));
        host.waitFor(2);
        // Falling behind the live window is handled without an OSD message.
        PlayerActivity.handleErrorFor(a, new PlaybackException("behind", null, PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW));
        assertNull(text(a, R.id.ag_osd));
        // Three 4-second segments end at 12 s, so 11.5 s soon ends the stream, which as a live
        // item reconnects.
        player(a).seekTo(11500); // near its end
        waitForOsd(a, "Reconnecting (1/3)…");
    }

    @Test
    public void endOfAnEpisodePlaysTheNextOneAndAMovieCloses() throws Exception {
        // A two-second episode reaches its end quickly once played.
        server.at("/e1.wav", 200, null, wav(2));
        String list = ",'type':'episode','list':[{'url':'" + server.url("/e1.wav") + "','title':'E1'},{'url':'" + server.url("/movie.wav") + "','title':'E2'}]";
        PlayerActivity a = open(item("/e1.wav", list));
        player(a).play();
        host.waitUntil(5, () -> "E2".equals(text(a, R.id.ag_title)));
        assertEquals("E2", text(a, R.id.ag_title));
        assertTrue(RecordingWebView.scripts.stream().anyMatch(s -> s.contains("{\"event\":\"progress\",\"id\":\"\",\"type\":\"episode\",\"positionSec\":2,\"durationSec\":2,\"completed\":true,\"index\":0}")));
        player(a).pause();
        // A lone item with no list ends the screen when it finishes.
        open(item("/e1.wav", ""));
        player(a).play();
        host.waitUntil(5, a::isDestroyed);
        assertTrue(a.isDestroyed());
    }

    private ListView dialog(PlayerActivity a, int button) {
        // Clicks the button and returns the list of the dialog it opened.
        a.findViewById(button).performClick();
        host.pump();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    @Test
    public void trackDialogsAndAspect() throws Exception {
        PlayerActivity a = open(item("/movie.wav", ""));
        // The WAV file offers no subtitle tracks.
        a.findViewById(R.id.ag_btn_subs).performClick();
        host.pump();
        assertTrue(host.events.contains("toast: No tracks available"));
        TextView aspect = a.findViewById(R.id.ag_btn_aspect);
        PlayerView view = a.findViewById(R.id.ag_player_view);
        for (String label : new String[] {"Fill", "Zoom", "Fit"}) {
            aspect.performClick();
            assertEquals(label, aspect.getText().toString());
            assertEquals(label, text(a, R.id.ag_osd));
        }
        // Three clicks cycle Fill, Zoom and Fit, ending in fit mode.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, view.getResizeMode());

        // A master playlist naming one English subtitle rendition next to the VOD stream.
        server.at("/hls/master.m3u8", 200, null, "#EXTM3U\n#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",NAME=\"English\",LANGUAGE=\"en\",URI=\"subs.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=64000,CODECS=\"mp4a.40.2\",SUBTITLES=\"s\"\n/vod/index.m3u8\n")
                .at("/hls/subs.m3u8", 200, null, "#EXTM3U\n#EXT-X-TARGETDURATION:12\n#EXTINF:12.0,\nsubs.vtt\n#EXT-X-ENDLIST\n")
                .at("/hls/subs.vtt", 200, null, "WEBVTT\n\n00:00.000 --> 00:01.000\nHi\n");
        a = open(item("/hls/master.m3u8", ""));
        dialog(a, R.id.ag_btn_audio);
        ListView subs = dialog(a, R.id.ag_btn_subs);
        assertTrue(host.events.containsAll(List.of("dialog: Audio: *Track 1  [AAC]", "dialog: Subtitles: *Off | English")));
        // Item 1 selects English through a text-track override; item 0 turns text tracks off.
        subs.performItemClick(null, 1, 1);
        assertEquals(C.TRACK_TYPE_TEXT, player(a).getTrackSelectionParameters().overrides.values().iterator().next().getType());
        host.waitFor(0.5);
        subs = dialog(a, R.id.ag_btn_subs);
        assertTrue(host.events.contains("dialog: Subtitles: Off | *English"));
        subs.performItemClick(null, 0, 0);
        assertTrue(player(a).getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
    }

    @Test
    public void leavingAndReturningResumesAndOnlyAPhonePauses() throws Exception {
        PlayerActivity a = open(item("/movie.wav", ",'id':'m1','startPositionSec':20"));
        // Index 1 is the player screen above MainActivity.
        ActivityController<? extends Activity> screen = host.activities.get(1);
        screen.pause().stop();
        host.pump();
        // Stopping sends progress at 20 seconds and releases the player; restarting rebuilds it at
        // the same position.
        assertEquals("{'event':'progress','id':'m1','type':'movie','positionSec':20,'durationSec':60,'completed':false}", lastEvent());
        assertNull(player(a));
        screen.start().resume();
        assertEquals(20000, player(a).getCurrentPosition());

        open(item("/live/ch1", ",'id':'c1','type':'live'"));
        // Opening another item closes the previous one with a closed event.
        assertTrue(RecordingWebView.scripts.stream().anyMatch(s -> s.contains("{\"event\":\"closed\",\"id\":\"m1\"")));
        // Without the leanback feature the device counts as a phone, so pausing the screen pauses
        // playback.
        screen.pause();
        assertFalse(player(a).getPlayWhenReady());
        screen.resume();
        assertTrue(player(a).getPlayWhenReady());
        host.call("stop", null);
        // With leanback set the device counts as a TV, and pausing the screen keeps playing.
        shadowOf(host.app.getPackageManager()).setSystemFeature("android.software.leanback", true);
        a = open(item("/live/ch1", ",'type':'live'"));
        host.activities.get(1).pause();
        assertTrue(player(a).getPlayWhenReady());
    }
}
