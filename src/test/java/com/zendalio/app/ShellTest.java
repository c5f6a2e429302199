/*
 * Launches the app under Robolectric and checks the WebView shell. At start it looks for the crash
 * handler, the bridge, the WebView client, the back callback and the wake service. It then checks
 * the page's info calls, opening and closing PlayerActivity, the delivery of player events and
 * system back. Results come from bridge return values, the host's activity list and events, and
 * the scripts recorded by RecordingWebView. ActivityTracker.currentActivity is static state that
 * follows the open player.
 */
package com.zendalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import app.shell.ActivityTracker;
import app.shell.CrashHandler;
import app.shell.PlayerWebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The WebView shell: start, the page's info calls, play/stop, player events and system back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ShellTest {
    private final AppHost host = AppHost.launch();

    /**
     * Reads the newest recorded script and throws if none has been recorded yet.
     */
    private String lastScript() {
        return RecordingWebView.scripts.get(RecordingWebView.scripts.size() - 1);
    }

    @Test
    public void startJoinsBridgeClientBackAndAutostart() {
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertTrue(host.agNative() instanceof AGNativeBridge);
        assertTrue(shadowOf(host.webView()).getWebViewClient() instanceof PlayerWebViewClient);
        assertTrue(host.main().getOnBackPressedDispatcher().hasEnabledCallbacks());
        assertNotNull(host.service(WakeService.class));
        // The trailing slash is stripped, so the compare holds whether or not the app URL ends
        // with one.
        assertEquals("https://localhost", host.main().getBridge().getAppUrl().replaceAll("/$", ""));
    }

    @Test
    public void infoCallsAnswerFromTheDeviceAndManifest() throws Exception {
        PackageInfo info = host.app.getPackageManager().getPackageInfo(host.app.getPackageName(), 0);
        assertEquals(true, host.call("isPlayerAvailable", null));
        assertEquals("android-tv", host.call("getPlatform", null));
        assertEquals(false, host.call("isDebugBuild", null));
        assertEquals(info.versionName, host.call("getAppVersion", null));
        assertEquals(info.versionCode, host.call("getVersionCode", null));
        assertEquals(Settings.Secure.getString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID), host.call("getDeviceId", null));
        // isTv reads the leanback feature on each call: false at first, then true once the package
        // manager reports the feature.
        assertEquals(false, host.call("isTv", null));
        shadowOf(host.app.getPackageManager()).setSystemFeature("android.software.leanback", true);
        assertEquals(true, host.call("isTv", null));
        host.call("setKeepScreenOn", "true");
        assertTrue(host.events.contains("screen kept on"));
        host.call("setKeepScreenOn", "false");
        assertTrue(host.events.contains("screen may turn off"));
    }

    @Test
    public void playOpensThePlayerAndStopClosesItForThePage() throws Exception {
        String json = "{\"url\":\"http://127.0.0.2:9/a.mp4\",\"id\":\"a1\"}";
        // The JSON reaches the player unchanged as the "json" extra. The player opens without
        // FLAG_ACTIVITY_NEW_TASK, so it stays in the main task.
        host.call("play", json);
        Activity player = host.front();
        assertTrue(player instanceof PlayerActivity);
        assertEquals(json, player.getIntent().getStringExtra("json"));
        assertEquals(0, player.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertTrue(ActivityTracker.currentActivity.get() == player);
        // stop destroys the player, sends the page a "closed" event with the same id and clears
        // the tracker.
        host.call("stop", null);
        assertTrue(player.isDestroyed());
        assertTrue(lastScript().contains("window.agOnNativePlayer({\"event\":\"closed\",\"id\":\"a1\""));
        assertNull(ActivityTracker.currentActivity.get());
    }

    @Test
    public void playIgnoresPayloadsWithoutUrl() throws Exception {
        // A payload with no url, text that is not JSON, and "null" each open nothing, so only the
        // main activity remains.
        for (String json : new String[] {"{\"title\":\"x\"}", "not json", "null"}) host.call("play", json);
        assertEquals(1, host.activities.size());
    }

    @Test
    public void playerEventsReachOnlyALivePage() {
        // The event is posted to the main thread and runs on pump. It is wrapped in a guarded
        // call, so a missing handler or an error in the page does not escape.
        ActivityTracker.dispatchJsonOnMain("{\"event\":\"progress\"}");
        host.pump();
        assertEquals("(function(){try{window.agOnNativePlayer&&window.agOnNativePlayer({\"event\":\"progress\"});}catch(e){}})()", lastScript());
        // Once the main activity is destroyed, later events must add no script.
        host.activities.get(0).pause().stop().destroy();
        host.pump();
        int count = RecordingWebView.scripts.size();
        ActivityTracker.dispatchJsonOnMain("{\"event\":\"closed\"}");
        host.pump();
        assertEquals(count, RecordingWebView.scripts.size());
    }

    @Test
    public void backAsksThePageFirst() {
        // When the page answers "true" it handles back and the activity stays. When it answers
        // "false" the app finishes, and the page has been asked exactly twice.
        host.back("true");
        assertTrue(lastScript().contains("window.agHandleBack()"));
        assertFalse(host.main().isFinishing());
        host.back("false");
        assertTrue(host.activities.isEmpty());
        assertEquals(2, RecordingWebView.scripts.stream().filter(s -> s.contains("agHandleBack")).count());
    }
}
