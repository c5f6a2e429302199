/*
 * Fetches small logo bitmaps over HTTP for image views, with an in-memory cache in front and a
 * hand-off to the main thread behind. loadLogo tags the view with the url, answers from the cache
 * when it can, and otherwise queues a download. show is the only place a bitmap reaches the view,
 * and it checks the tag so a view reused for another logo keeps the newer one.
 */
package app.shell;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AppExecutors {
    /**
     * One worker thread, so logo downloads run one at a time in the order they were queued.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * LruCache without a sizeOf override counts entries, so this keeps the 40 most recently used
     * bitmaps.
     */
    public static final LruCache cache = new LruCache<>(40);
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Loads a logo off the main thread, caches it by url and shows it in the view on the main thread. */
    public static void loadLogo(String url, String userAgent, ImageView view) {
        // Set before the cache check so any older pending load for this view fails the tag test in
        // show.
        view.setTag(url);
        Bitmap cached = (Bitmap) cache.get(url);
        if (cached != null) {
            show(view, url, cached);
            return;
        }
        executor.execute(() -> {
            Bitmap bitmap;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty("User-Agent", userAgent);
                try (InputStream input = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(input);
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                // A network or decode error leaves the view as it was, and nothing is cached, so
                // the next call for this url tries again.
                return;
            }
            if (bitmap != null) {
                cache.put(url, bitmap);
                mainHandler.post(() -> show(view, url, bitmap));
            }
        });
    }

    /** Shows the logo unless the view has moved on to another one meanwhile. */
    private static void show(ImageView view, String url, Bitmap bitmap) {
        if (url.equals(view.getTag())) {
            view.setImageBitmap(bitmap);
            view.setVisibility(View.VISIBLE);
        }
    }
}
