package com.zendalio.app;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.activity.PayloadTask;

import java.util.Locale;

import app.shell.ActivityTracker;
import app.shell.CrashReports;
import app.shell.FinishTask;
import app.shell.FlagTask;
import app.shell.InstallPermissionTask;
import app.shell.Updater;

import org.json.JSONObject;

/**
 * JavaScript bridge exposed to the WebView.
 *
 * <p>{@code play(json)} launches {@link PlayerActivity}.
 */
public class AGNativeBridge {

    private static final String TAG = "AGNative";

    private final Activity activity;
    private final WebView webView;

    public AGNativeBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /** {@code true} when this build ships the native {@link PlayerActivity}. */
    @JavascriptInterface
    public boolean isPlayerAvailable() {
        return true;
    }

    @JavascriptInterface
    public void play(String json) {
        // Null input, unparseable JSON or an empty "url" only logs and returns, so nothing is
        // posted to the UI thread.
        if (json == null) return;
        try {
            JSONObject opts = new JSONObject(json);
            if (opts.optString("url", "").isEmpty()) {
                Log.w(TAG, "play(): missing url");
                return;
            }
        } catch (Exception ex) {
            Log.w(TAG, "play(): invalid json", ex);
            return;
        }
        // JavascriptInterface calls arrive off the UI thread, so the player is started from a
        // posted task. The raw string is passed on, not the parsed object.
        activity.runOnUiThread(new PayloadTask(9, this, json));
    }

    /** The body of {@link #play}'s task on the UI thread. */
    public static void openPlayer(AGNativeBridge bridge, String json) {
        PlayerActivity.start(bridge.activity, json);
    }

    /** Posts a stop task to the main thread. */
    @JavascriptInterface
    public void stop() {
        ActivityTracker.mainHandler.post(new FinishTask(0));
    }

    /** Hint to expose small TV-only features in the UI. */
    @JavascriptInterface
    public boolean isTv() {
        return isTvDevice(activity);
    }

    /**
     * Checks run in order: the ag_is_tv_app resource, the current UI mode, then the leanback
     * feature. An exception in one check falls through to the next, and a failing last check
     * yields false.
     */
    public static boolean isTvDevice(Context ctx) {
        try {
            if (ctx.getResources().getBoolean(R.bool.ag_is_tv_app)) return true;
        } catch (Exception ignored) {}
        try {
            UiModeManager umm = (UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE);
            if (umm != null && umm.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                return true;
            }
        } catch (Exception ignored) {}
        try {
            return ctx.getPackageManager().hasSystemFeature("android.software.leanback");
        } catch (Exception e) {
            return false;
        }
    }

    /** Keep the screen on while a player overlay is open. */
    @JavascriptInterface
    public void setKeepScreenOn(boolean on) {
        // Window flags may only change on the UI thread, so the change is posted.
        activity.runOnUiThread(new FlagTask(this, on, 0));
    }

    /** The body of {@link #setKeepScreenOn}'s task on the UI thread. */
    public static void applyKeepScreenOn(AGNativeBridge bridge, boolean on) {
        if (on) bridge.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else bridge.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Always "android-tv", even where isTv() returns false.
     */
    @JavascriptInterface
    public String getPlatform() { return "android-tv"; }

    // ─── Auto-start ──────────────────────────────────────────────────

    /** Returns true if the auto-start preference is set. */
    @JavascriptInterface
    public boolean getAutoStart() {
        return CrashReports.isAutoStart(activity);
    }

    /** Persist the auto-start preference. */
    @JavascriptInterface
    public void setAutoStart(boolean flag) {
        // The application context keeps the preference write and the service start or stop
        // independent of this activity.
        Context c = activity.getApplicationContext();
        // apply() writes to disk asynchronously, but the new value is visible to readers at once.
        c.getSharedPreferences("ag_native_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("auto_start", flag).apply();

        if (flag) {
            // Start the wake service.
            WakeService.start(c);
        } else {
            // Stop the wake service immediately.
            try {
                Intent stop = new Intent(c, WakeService.class);
                c.stopService(stop);
            } catch (Exception ignored) {}
        }
    }

    // ─── Crash log ───────────────────────────────────────────────────

    /**
     * Returns the pending crash log JSON.
     *
     * @return JSON string of the pending crash, or "" if nothing to show.
     */
    @JavascriptInterface
    public String getPendingCrash() {
        try {
            String result;
            // Read under CrashReports.lock so it is serialized with other holders of that lock.
            synchronized (CrashReports.lock) {
                JSONObject j = CrashReports.readPending(activity);
                result = j != null ? j.toString() : "";
            }
            return result;
        } catch (Throwable t) {
            return "";
        }
    }

    /** Clears the pending crash log so the JS side won't show it again. */
    @JavascriptInterface
    public void clearPendingCrash() {
        try { CrashReports.deletePending(activity); } catch (Throwable ignored) {}
    }

    @JavascriptInterface
    public boolean isDebugBuild() { return false; }

    // ─── Self-update bridge ──────────────────────────────────────────

    @JavascriptInterface
    public String getAppVersion() { return "1.1.0"; }

    @JavascriptInterface
    public int getVersionCode() { return 110; }

    /**
     * Accepts only http(s) URLs and runs the update on a background thread;
     * errors are reported back to the WebView.
     */
    @JavascriptInterface
    public void installUpdate(String url) {
        Updater updater = new Updater(activity, webView);
        if (url != null) {
            Locale locale = Locale.US;
            // The scheme check ignores case. Locale.US keeps lowercasing stable under locales such
            // as Turkish.
            if (url.toLowerCase(locale).startsWith("http://") || url.toLowerCase(locale).startsWith("https://")) {
                // Claims the single update slot atomically. If it is already taken, this call
                // reports an error and starts no thread.
                if (!Updater.inProgress.compareAndSet(false, true)) {
                    Updater.reportProgress(webView, activity, "error", 0, "Update already in progress");
                    return;
                }
                new Thread(new PayloadTask(10, updater, url), "ag-updater").start();
                return;
            }
        }
        // Reached for a null URL or any scheme other than http or https.
        Updater.reportProgress(webView, activity, "error", 0, "Invalid update URL");
    }

    /** Runs the install-permission task on the UI thread. */
    @JavascriptInterface
    public void openInstallPermissionSettings() {
        activity.runOnUiThread(new InstallPermissionTask(activity, 0));
    }

    /** Returns true if we currently hold the install-permission. */
    @JavascriptInterface
    public boolean canInstallUpdates() {
        // canRequestPackageInstalls exists only from API 26, so older versions report true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }
        try {
            return activity.getPackageManager().canRequestPackageInstalls();
        } catch (Exception e) {
            return false;
        }
    }

    // ─── Device id ───────────────────────────────────────────────────

    /** Returns the Android id, or "" if it is unavailable. */
    @JavascriptInterface
    public String getDeviceId() {
        try {
            String id = Settings.Secure.getString(
                    activity.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // A null id becomes "", so JS always receives a string.
            return id != null ? id : "";
        } catch (Exception e) {
            return "";
        }
    }
}
