/*
 * Drives autostart, the crash log and the self-update through the page's bridge calls, made with
 * host.call, and checks the results in the host's events, the receivers and services it holds, and
 * the scripts the WebView evaluated. JUnit builds a fresh instance, and so a fresh AppHost, for
 * each test. The update tests serve APKs built on the fly by a local TestServer. The update helper
 * returns only the scripts evaluated during one installUpdate call. Updater.inProgress is static
 * state shared by every call: the helper waits for it to clear, and one test sets it by hand and
 * restores it.
 */
package com.zendalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;

import app.shell.CrashHandler;
import app.shell.CrashReports;
import app.shell.Updater;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import shell.ScreenOnReceiver;

/** Autostart, the crash log and the self-update, as the page calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ServicesTest {
    private final AppHost host = AppHost.launch();

    /**
     * Scans Robolectric's list of receivers registered on the application for a ScreenOnReceiver,
     * so a test can see registration follow the autostart setting.
     */
    private boolean screenOnReceiverRegistered() {
        return shadowOf(host.app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver instanceof ScreenOnReceiver);
    }

    @Test
    public void autostartKeepsTheServiceInTheForegroundAndOpensTheAppOnScreenOn() throws Exception {
        // Autostart is on right after launch, so the wake service must already be running in the
        // foreground with its notification.
        assertEquals(true, host.call("getAutoStart", null));
        assertTrue(host.events.contains("service started: WakeService (foreground 4711: AG Player, ag_autostart)"));
        assertEquals(R.drawable.ic_stat_zendalio, shadowOf(host.service(WakeService.class)).getLastForegroundNotification().getSmallIcon().getResId());
        assertTrue(screenOnReceiverRegistered());
        // Answering back with "false" lets the main activity finish, so a MainActivity in front
        // after the screen-on broadcast has to be a newly opened one.
        host.back("false");
        host.broadcast(Intent.ACTION_SCREEN_ON);
        assertTrue(host.front() instanceof MainActivity);

        // Switching autostart off must both stop the service and unregister the screen-on
        // receiver, and switching it on must start the service again.
        host.call("setAutoStart", "false");
        assertEquals(false, host.call("getAutoStart", null));
        assertNull(host.service(WakeService.class));
        assertFalse(screenOnReceiverRegistered());
        host.call("setAutoStart", "true");
        assertNotNull(host.service(WakeService.class));
    }

    @Test
    public void serviceStopsItselfOnceAutostartIsOff() throws Exception {
        // commit writes the preference synchronously, so auto_start is already false when the
        // service starts and reads it.
        host.app.getSharedPreferences("ag_native_prefs", 0).edit().putBoolean("auto_start", false).commit();
        host.app.startService(new Intent(host.app, WakeService.class));
        host.pump();
        assertNull(host.service(WakeService.class));
    }

    @Test
    public void crashesAreStoredWithThePlayerHistoryAndHandedOn() throws Exception {
        // A player error stored first becomes the pending report of kind "player". A later crash
        // keeps it as the player history, shown by code 2001 at index 0 of the crash's "player"
        // array.
        CrashReports.recordPlayerError(host.app, 2001, "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED", new Exception("refused"));
        JSONObject player = new JSONObject((String) host.call("getPendingCrash", null));
        assertEquals("player", player.getString("kind"));
        List<Throwable> handedOn = new ArrayList<>();
        // The second argument receives each crash after it is stored, so handedOn counts the
        // hand-offs.
        CrashHandler handler = new CrashHandler(host.app, (t, e) -> handedOn.add(e));
        // 13 characters repeated 700 times give 9100 characters, which is longer than the 8000 the
        // stored stack is cut to.
        String message = "long message ".repeat(700);
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        }, "worker");
        thread.setUncaughtExceptionHandler(handler);
        // join waits for the handler on the "worker" thread to finish before the report is read
        // back.
        thread.start();
        thread.join();
        JSONObject crash = new JSONObject((String) host.call("getPendingCrash", null));
        assertEquals(1, handedOn.size());
        assertEquals("crash", crash.getString("kind"));
        assertEquals("worker", crash.getString("thread"));
        assertEquals("java.lang.IllegalStateException", crash.getString("exception"));
        assertEquals(8000, crash.getString("stack").length());
        assertEquals("1.1.0", crash.getString("appVersion"));
        assertEquals((Build.MANUFACTURER + " " + Build.MODEL).trim(), crash.getString("device"));
        assertEquals(2001, crash.getJSONArray("player").getJSONObject(0).getInt("code"));
        host.call("clearPendingCrash", null);
        assertEquals("", host.call("getPendingCrash", null));
        // A corrupt pending-crash file reads back as "" rather than failing the call.
        Files.writeString(host.app.getFilesDir().toPath().resolve("pending-crash.json"), "{broken");
        assertEquals("", host.call("getPendingCrash", null));
    }

    /** An APK of the given package and version, built by Debian's aapt. */
    private static byte[] apk(String packageName, int versionCode) throws Exception {
        // The APK holds only a manifest with the given package and versionCode. Building it needs
        // aapt on the PATH and the framework resources at that path, and the test fails unless
        // aapt exits with 0.
        Path dir = Files.createTempDirectory("apk");
        Path manifest = Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + packageName + "\" android:versionCode=\"" + versionCode + "\"/>");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.toString(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", dir.resolve("a.apk").toString()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        return Files.readAllBytes(dir.resolve("a.apk"));
    }

    private String update(TestServer server, String path) throws Exception {
        // Remembers the script count before the call, so the returned text holds only the scripts
        // this update produced.
        int from = RecordingWebView.scripts.size();
        host.call("installUpdate", path.startsWith("/") ? server.url(path) : path);
        host.waitUntil(5, () -> !Updater.inProgress.get());
        // The short extra wait lets scripts posted just after the flag clears be recorded too.
        host.waitFor(0.1);
        return String.join("\n", RecordingWebView.scripts.subList(from, RecordingWebView.scripts.size()));
    }

    @Test
    public void updateDownloadsVerifiesAndOpensTheInstaller() throws Exception {
        try (TestServer server = new TestServer()) {
            // /latest redirects to an APK with versionCode 111, one above the installed 110 that
            // the not-newer message reports.
            server.at("/latest", 302, "Location: /app.apk", null).at("/app.apk", 200, null, apk("com.zendalio.app", 111));
            assertEquals(false, host.call("canInstallUpdates", null));
            assertTrue(update(server, "/latest").endsWith("Permission required: allow AG Player to install unknown apps, then try again\"});}catch(e){}})()"));
            // Without install permission, the first outside intent opens the settings for this
            // package.
            assertEquals("package:com.zendalio.app", host.outside.get(0).getData().toString());
            shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(true);
            assertEquals(true, host.call("canInstallUpdates", null));
            String progress = update(server, "/latest");
            // Each progress state must appear somewhere in the scripts, but their order is not
            // checked.
            for (String state : new String[] {"\"downloading\",\"percent\":0", "\"downloading\",\"percent\":100", "\"verifying\"", "\"installing\""}) {
                assertTrue(progress, progress.contains("{\"state\":" + state));
            }
            assertEquals("ZendaLio-Updater/1.1.0", server.requests.get(server.requests.size() - 1).getFirst("User-Agent"));
            // The installer gets a content URI through the file provider and a read grant, so it
            // can open the downloaded file.
            Intent installer = host.outside.get(1);
            assertEquals("application/vnd.android.package-archive", installer.getType());
            assertEquals("content://com.zendalio.app.fileprovider/updates/update.apk", installer.getData().toString());
            assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }
    }

    @Test
    public void updateErrorsReachThePage() throws Exception {
        shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(true);
        try (TestServer server = new TestServer()) {
            // /missing has no route and so answers 404. /short declares Content-Length 100 but
            // sends a shorter body.
            server.at("/old.apk", 200, null, apk("com.zendalio.app", 110))
                    .at("/text", 200, null, "not an apk").at("/short", 200, "Content-Length: 100", "only 14 bytes");
            assertTrue(update(server, "ftp://x/app.apk").contains("Invalid update URL"));
            assertTrue(update(server, "/missing").contains("Download failed (HTTP 404)"));
            assertTrue(update(server, "/text").contains("Downloaded file is not a valid APK"));
            assertTrue(update(server, "/short").contains("Download incomplete"));
            // versionCode 110 equals the installed version, so it is refused as not newer.
            assertTrue(update(server, "/old.apk").contains("APK is not newer (110 <= installed 110)"));
            // Setting the flag by hand makes a new call see an update already running. It is reset
            // afterwards because the flag is static.
            Updater.inProgress.set(true);
            assertTrue(update(server, "/old.apk").contains("Update already in progress"));
            Updater.inProgress.set(false);
        }
    }

    @Test
    public void updateForAnotherAppIsRefused() throws Exception {
        try (TestServer server = new TestServer()) {
            // The package name differs, so the APK is refused even though its version 200 is
            // higher.
            server.at("/other.apk", 200, null, apk("com.example.other", 200));
            assertTrue(update(server, "/other.apk").contains("APK is for another app (com.example.other)"));
        }
    }
}
