/*
 * Downloads and checks an app update, then hands it on to be installed, reporting each stage to
 * the page. download empties the cache "updates" folder, fetches the APK into update.apk while
 * following redirects itself, and returns the file, or null after posting an error. verifyApk
 * checks that the file parses as an APK for this package with a strictly higher version code.
 * install opens either the installer step or, without install permission, the settings screen.
 * Each stage posts a state, percent and message through reportProgress.
 */
package app.shell;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebView;

import androidx.activity.PayloadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class Updater {
    public final Activity activity;
    public final WebView webView;
    public static final AtomicBoolean inProgress = new AtomicBoolean(false);

    public Updater(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public static void reportProgress(WebView webView, Activity activity, String state, int percent, String message) {
        // Without a web view or activity there is nowhere to report, so progress is dropped
        // silently.
        if (webView == null || activity == null) {
            return;
        }
        String json;
        try {
            JSONObject payload = new JSONObject();
            payload.put("state", state);
            payload.put("percent", percent);
            // A null message becomes an empty string, so the page always receives a string.
            payload.put("message", message == null ? "" : message);
            json = payload.toString();
        } catch (Exception error) {
            return;
        }
        // The JSON object is embedded as a literal argument; the page hook is optional, and any
        // error it throws is caught inside the script.
        String js = "(function(){try{window.agOnUpdateProgress&&window.agOnUpdateProgress(" + json + ");}catch(e){}})()";
        // Posted to the UI thread because WebView calls must run there, while download reports
        // from whatever thread calls it.
        activity.runOnUiThread(new PayloadTask(11, webView, js));
    }

    public final File download(String downloadUrl) throws IOException {
        File cacheDir = new File(this.activity.getCacheDir(), "updates");
        // Every file left in the folder by an earlier download is deleted before the new one
        // starts.
        if (cacheDir.exists() || cacheDir.mkdirs()) {
            File[] children = cacheDir.listFiles();
            if (children != null) {
                for (File child : children) {
                    child.delete();
                }
            }
            File apk = new File(cacheDir, "update.apk");
            reportProgress(this.webView, this.activity, "downloading", 0, "Downloading update");
            URL target = new URL(downloadUrl);
            HttpURLConnection connection = null;
            int responseCode = -1;
            // Redirects are followed by hand, at most 8 times.
            for (int redirects = 0; redirects <= 8; redirects++) {
                connection = (HttpURLConnection) target.openConnection();
                // Redirects are handled in this loop, where a relative Location is resolved
                // against the current URL by new URL(target, location).
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(60000);
                connection.setRequestProperty("User-Agent", "ZendaLio-Updater/1.1.0");
                // Asking for identity encoding keeps the body uncompressed, so Content-Length
                // matches the bytes written and the completeness check below holds.
                connection.setRequestProperty("Accept-Encoding", "identity");
                responseCode = connection.getResponseCode();
                // Any code outside 300 to 399 ends the loop. A 3xx without a Location also stops
                // it and is reported as a failure below.
                if (responseCode < 300 || responseCode >= 400) break;
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (location == null || location.isEmpty()) break;
                target = new URL(target, location);
            }
            // Only 200 counts as success. After nine redirects in a row, the last 3xx code ends up
            // here too, as in "Download failed (HTTP 302)".
            if (connection == null || responseCode != 200) {
                if (connection != null) {
                    connection.disconnect();
                }
                reportProgress(this.webView, this.activity, "error", 0, "Download failed (HTTP " + responseCode + ")");
                return null;
            }
            // The value is -1 when the server sends no length, which switches progress reporting
            // to a kilobyte count.
            long total = connection.getContentLengthLong();
            long written = 0L;
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(apk)) {
                byte[] buffer = new byte[65536];
                int read;
                int lastPct = -1;
                long lastPostMs = 0L;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    written += read;
                    long now = System.currentTimeMillis();
                    // Capped at 99 so 100 is sent only once the download completes; 5,242,880 of
                    // 10,485,760 bytes gives 50.
                    int pct = total > 0 ? (int) Math.min(99L, (100L * written) / total) : -1;
                    // Updates go out at most once every 250 ms, and with a known size only when
                    // the percent has changed.
                    if ((pct != lastPct || total <= 0) && now - lastPostMs >= 250L) {
                        // With an unknown size pct is -1, so 0 is sent and the kilobyte count goes
                        // in the message.
                        int outPct = Math.max(pct, 0);
                        String message = total > 0 ? "Downloading update"
                                : "Downloading update (" + (written / 1024L) + " KB)";
                        reportProgress(this.webView, this.activity, "downloading", outPct, message);
                        lastPct = pct;
                        lastPostMs = now;
                    }
                }
            } finally {
                connection.disconnect();
            }
            // With a known length, a body shorter than that length is rejected; with an unknown
            // length, any size is accepted.
            if (total > 0 && written != total) {
                reportProgress(this.webView, this.activity, "error", 0, "Download incomplete");
                return null;
            }
            reportProgress(this.webView, this.activity, "downloading", 100, "Download complete");
            return apk;
        }
        // Reached only when the folder neither exists nor could be created.
        throw new IllegalStateException("cannot create cache dir");
    }

    public final void install(File apk) {
        boolean allowed;
        // Below API 26 no per-app install permission is checked, so installing is treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                allowed = this.activity.getPackageManager().canRequestPackageInstalls();
            } catch (Exception e) {
                allowed = false;
            }
        } else {
            allowed = true;
        }
        if (!allowed) {
            reportProgress(this.webView, this.activity, "error", 0, "Permission required: allow AG Player to install unknown apps, then try again");
            // Opens the unknown-sources settings so the user can grant the permission and try
            // again.
            this.activity.runOnUiThread(new InstallPermissionTask(this.activity, 0));
        } else {
            reportProgress(this.webView, this.activity, "installing", 100, "Opening installer");
            // The APK is passed with this Updater to a kind 12 PayloadTask run on the UI thread.
            this.activity.runOnUiThread(new PayloadTask(12, this, apk));
        }
    }

    public final boolean verifyApk(File apk) {
        reportProgress(this.webView, this.activity, "verifying", 100, "Verifying update");
        PackageManager pm = this.activity.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        // null means the package manager could not parse the file as an APK.
        if (archive == null) {
            reportProgress(this.webView, this.activity, "error", 0, "Downloaded file is not a valid APK");
            return false;
        }
        String installedPackage = this.activity.getPackageName();
        if (!installedPackage.equals(archive.packageName)) {
            reportProgress(this.webView, this.activity, "error", 0, "APK is for another app (" + archive.packageName + ")");
            return false;
        }
        long archiveVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? archive.getLongVersionCode() : archive.versionCode;
        // Fallback used when the installed package info cannot be read.
        long installedVersion = 110L;
        try {
            PackageInfo installed = pm.getPackageInfo(installedPackage, 0);
            installedVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? installed.getLongVersionCode() : installed.versionCode;
        } catch (Exception ignored) {
        }
        // Equal versions are rejected too, so archive 110 against installed 110 fails with "APK is
        // not newer (110 <= installed 110)".
        if (archiveVersion <= installedVersion) {
            reportProgress(this.webView, this.activity, "error", 0, "APK is not newer (" + archiveVersion + " <= installed " + installedVersion + ")");
            return false;
        }
        return true;
    }
}
