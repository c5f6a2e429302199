/*
 * Keeps at most one pending report as JSON in pending-crash.json under the app's files directory.
 * recordCrash replaces it with a crash report but carries over the existing "player" array.
 * recordPlayerError appends one entry to that array, starting a "player"-kind report when none is
 * pending. Both hold lock across the read-modify-write, and writePending writes a temporary file
 * and renames it over the target.
 */
package app.shell;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class CrashReports {
    public static final Object lock = new Object();
    public static volatile boolean enabled;

    /**
     * Reads the "auto_start" preference, giving true when it is missing or the read throws.
     */
    public static boolean isAutoStart(Context context) {
        try {
            return context.getSharedPreferences("ag_native_prefs", Context.MODE_PRIVATE)
                    .getBoolean("auto_start", true);
        } catch (Exception e) {
            return true;
        }
    }

    public static void recordCrash(Context context, Thread thread, Throwable error) {
        synchronized (lock) {
            JSONObject pending = readPending(context);
            // Only the player history survives; every other field of the pending report is
            // replaced by the new crash data.
            JSONArray playerLog = pending != null ? pending.optJSONArray("player") : null;
            JSONObject report = buildReport("crash", thread != null ? thread.getName() : "?", error);
            try {
                report.put("player", playerLog != null ? playerLog : new JSONArray());
            } catch (Exception ignored) {
            }
            // Overwrites whatever was pending, so a crash replaces an earlier player-only report
            // while keeping its entries.
            writePending(context, report);
        }
    }

    /** Adds a playback failure to the pending report's "player" history, which a crash report carries on. */
    public static void recordPlayerError(Context context, int code, String codeName, Throwable error) {
        synchronized (lock) {
            JSONObject pending = readPending(context);
            // A missing, empty or unparsable file gives null, so a new report is started whose
            // top-level fields describe this first player error.
            if (pending == null) {
                pending = buildReport("player", Thread.currentThread().getName(), error);
            }
            try {
                JSONArray playerLog = pending.optJSONArray("player");
                if (playerLog == null) {
                    playerLog = new JSONArray();
                    pending.put("player", playerLog);
                }
                JSONObject entry = new JSONObject();
                entry.put("ts", System.currentTimeMillis());
                entry.put("code", code);
                entry.put("name", codeName);
                // A null error or null message is stored as an empty string rather than left out.
                entry.put("message", error != null && error.getMessage() != null ? error.getMessage() : "");
                playerLog.put(entry);
            } catch (Exception ignored) {
            }
            writePending(context, pending);
        }
    }

    public static JSONObject buildReport(String kind, String thread, Throwable error) {
        JSONObject report = new JSONObject();
        try {
            long now = System.currentTimeMillis();
            // Formats the same instant as "ts" in UTC with millisecond precision and a literal Z
            // suffix.
            DateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            report.put("kind", kind);
            report.put("time", iso.format(new Date(now)));
            report.put("ts", now);
            report.put("thread", thread);
            report.put("exception", error != null ? error.getClass().getName() : "");
            report.put("message", error != null && error.getMessage() != null ? error.getMessage() : "");
            String stack = "";
            if (error != null) {
                StringWriter sw = new StringWriter();
                error.printStackTrace(new PrintWriter(sw));
                stack = sw.toString();
                // Only the first 8000 characters of the trace are kept, which bounds the size of
                // each report.
                if (stack.length() > 8000) {
                    stack = stack.substring(0, 8000);
                }
            }
            report.put("stack", stack);
            report.put("appVersion", "1.1.0");
            report.put("versionCode", 110);
            report.put("platform", "android-tv");
            // trim removes the joining space when either build field is empty.
            report.put("device", (Build.MANUFACTURER + " " + Build.MODEL).trim());
            report.put("android", Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        } catch (Exception ignored) {
        }
        // If a put throws, the report holds only the fields set before it.
        return report;
    }


    public static void writePending(Context context, JSONObject report) {
        File target = new File(context.getFilesDir(), "pending-crash.json");
        File tmp = new File(target.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(report.toString().getBytes(StandardCharsets.UTF_8));
            // Forces the bytes to disk before the rename, so the renamed file holds the whole
            // report.
            out.getFD().sync();
        } catch (Exception e) {
            Log.w("AGCrash", "write failed", e);
            // After a failed write the previous pending file is left untouched.
            return;
        }
        // If the rename fails, the old target is deleted and the rename tried once more; a second
        // failure leaves the report only in the .tmp file.
        if (!tmp.renameTo(target)) {
            target.delete();
            tmp.renameTo(target);
        }
    }

    /**
     * Takes no lock itself; recordCrash and recordPlayerError call it while holding lock.
     */
    public static JSONObject readPending(Context context) {
        File file = new File(context.getFilesDir(), "pending-crash.json");
        if (!file.exists() || file.length() == 0) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            // Reads at most 512 KiB; a longer file is cut off, which normally makes the JSON parse
            // throw and return null.
            int limit = (int) Math.min(file.length(), 512 * 1024);
            byte[] buf = new byte[limit];
            int total = 0;
            int read;
            // read may return fewer bytes than asked, so the loop keeps filling until limit is
            // reached or the stream ends.
            while (total < limit && (read = in.read(buf, total, limit - total)) > 0) {
                total += read;
            }
            return new JSONObject(new String(buf, 0, total, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    public static void deletePending(Context context) {
        synchronized (lock) {
            File file = new File(context.getFilesDir(), "pending-crash.json");
            // A failed delete is only logged, so the report stays pending.
            if (file.exists() && !file.delete()) {
                Log.w("AGCrash", "could not delete " + file);
            }
        }
    }

}
