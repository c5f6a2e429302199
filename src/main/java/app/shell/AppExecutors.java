package app.shell;

import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AppExecutors {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final LruCache cache = new LruCache<>(40);
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
}
