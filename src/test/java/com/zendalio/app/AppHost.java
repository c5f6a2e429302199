/*
 * Plays Android's side of a Robolectric run so a scripted session sees the app as on a device.
 * launch sets up a WebView package, a random ANDROID_ID, TV features when the UI mode says
 * television, and a silent AAC decoder, then starts the launcher intent. pump is where everything
 * meets: it idles the main looper, turns the activity and service starts and stops Robolectric
 * recorded into controller lifecycle calls, retires finishing activities, and appends lines for
 * page scripts, keep-on changes, toasts and dialogs to events. The input helpers reach the focused
 * view root through deliver, then pump.
 */
package com.zendalio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.provider.Settings;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaCrypto;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewRootImpl;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.LockSupport;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Android's part, as far as Robolectric leaves it out: creates each activity and service the app starts, finishes
 * activities, stops services, delivers broadcasts, and reports what happened, one line each.
 */
public final class AppHost {
    /**
     * Set by launch; null before it.
     */
    public Application app;
    /**
     * The back stack, bottom first: the last element is the front activity; startActivity appends
     * and pump removes finishing entries.
     */
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Keyed by the service's full class name; insertion order keeps the self-stop scan in pump in
     * start order.
     */
    public final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Lines only ever appended here; the reader (AppStart.print) prints and clears them.
     */
    public final List<String> events = new ArrayList<>();
    /**
     * Intents with no component, or aimed at another package, kept instead of started.
     */
    public final List<Intent> outside = new ArrayList<>();
    /** Real time for each moment of the host's clock: 1 on the start's device, less in tests. */
    public double pace = 0.1;
    /**
     * How many entries of RecordingWebView.scripts, ShadowToast and ShadowDialog earlier pumps
     * already logged, so each is logged once.
     */
    private int scriptsSeen;
    private int toastsSeen;
    private int dialogsSeen;
    /**
     * The view root last told it has window focus; window compares against it so focus changes are
     * sent only when the target changes.
     */
    private ViewRootImpl focused;
    /**
     * True from home until an activity starts or is brought to front; while true the screen is not
     * reported kept on.
     */
    private boolean away;
    /**
     * Last keep-on state reported, so pump logs only changes.
     */
    private boolean screenOn;

    /** Starts the app as the launcher does. Robolectric's WebView has no package: the host gives it one. */
    public static AppHost launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Both lists are static and outlive a host, so a new launch starts without an earlier
        // run's scripts or pending answers.
        RecordingWebView.scripts.clear();
        RecordingWebView.waiting.clear();
        AppHost host = new AppHost();
        // Android's own default handler, in place before the app's Application (created here when lazy) installs its own
        if (Thread.getDefaultUncaughtExceptionHandler() == null) Thread.setDefaultUncaughtExceptionHandler(host::processEnds);
        host.app = RuntimeEnvironment.getApplication();
        // A fresh id each launch, in hex: nextLong returning -1 gives "ffffffffffffffff".
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong()));
        // a TV device also says so through its UI mode service and the leanback feature
        if ((host.app.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION) {
            shadowOf((UiModeManager) host.app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
            shadowOf(host.app.getPackageManager()).setSystemFeature("android.software.leanback", true);
            // A D-pad device is not in touch mode, so views can take focus without being touched
            // first.
            InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        }
        // the device's AAC decoder: 1024 samples of silence for each channel of each AAC frame
        MediaCodecInfo.CodecProfileLevel lc = new MediaCodecInfo.CodecProfileLevel();
        lc.profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
        // Registers codec info so a lookup for audio/mp4a-latm at the AAC LC profile finds
        // "aac.decoder".
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac.decoder").setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                .newBuilder().setMediaFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 16000, 1)).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {lc}).build()).build());
        // Input and output buffers of 4096 and 16384 bytes.
        ShadowMediaCodec.addDecoder("aac.decoder", new ShadowMediaCodec.CodecConfig(4096, 16384, new ShadowMediaCodec.CodecConfig.Codec() {
            private int channels;

            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            }

            public void process(ByteBuffer in, ByteBuffer out) {
                // 16-bit silence: 1024 samples × 2 bytes × channels, so a mono frame yields 2048
                // bytes and eight channels fill the 16384-byte buffer exactly; an empty input
                // buffer yields nothing.
                if (in.hasRemaining()) out.put(new byte[1024 * 2 * channels]);
            }
        }));
        // The pump after this call creates the launcher activity.
        host.startActivity(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
        host.pump();
        return host;
    }

    public Activity front() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    public MainActivity main() {
        // Scans from the bottom, so the first MainActivity on the stack is returned.
        for (ActivityController<? extends Activity> c : activities) {
            if (c.get() instanceof MainActivity) return (MainActivity) c.get();
        }
        return null;
    }

    public WebView webView() {
        return main().getBridge().getWebView();
    }

    public Object agNative() {
        if (main() == null) throw new IllegalStateException("MainActivity is not running");
        // Checking main first turns a missing activity into a clear error instead of a null
        // dereference inside webView.
        return shadowOf(webView()).getJavascriptInterface("AGNative");
    }

    public Service service(Class<?> type) {
        ServiceController<? extends Service> c = services.get(type.getName());
        return c == null ? null : c.get();
    }

    private String name(Intent intent) {
        // A component gives its short class name without the leading dot, ".PlayerActivity"
        // becoming "PlayerActivity"; otherwise the action, followed by the data URI when present.
        if (intent.getComponent() != null) return intent.getComponent().getShortClassName().replaceFirst("^\\.", "");
        return intent.getAction() + (intent.getData() != null ? " " + intent.getData() : "");
    }

    private static Class<?> type(Intent intent) {
        return ReflectionHelpers.loadClass(AppHost.class.getClassLoader(), intent.getComponent().getClassName());
    }

    private void startActivity(Intent intent) {
        // Only components of the app's own package are created; everything else is logged as
        // leaving the app.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            outside.add(intent);
            events.add("activity started (outside the app): " + name(intent));
            return;
        }
        Class<? extends Activity> type = type(intent).asSubclass(Activity.class);
        // Searches from the top for a running instance of the same class; the first match decides
        // between reusing it and falling through to a new instance.
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = activities.get(i);
            if (c.get().getClass() != type) continue;
            boolean top = i == activities.size() - 1;
            // An instance already on top with SINGLE_TOP gets onNewIntent instead of a second
            // instance.
            if (top && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                c.newIntent(intent);
                events.add("activity new intent: " + name(intent));
                return;
            }
            // With NEW_TASK an existing instance anywhere counts as bringing the task forward; the
            // stack is not reordered, and the current top restarts only if the user had gone home.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
                events.add("activity brought to front: " + name(intent));
                if (away) activities.get(activities.size() - 1).restart().resume();
                away = false;
                return;
            }
        }
        // A new instance: the old top pauses before setup creates, starts and resumes the new one
        // and stops after it, the order Android uses.
        ActivityController<? extends Activity> below = activities.isEmpty() ? null : activities.get(activities.size() - 1);
        if (below != null) below.pause();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
        if (below != null) below.stop();
        activities.add(c);
        away = false;
        events.add("activity started: " + name(intent));
    }

    private void startService(Intent intent) {
        ServiceController<? extends Service> c = services.get(intent.getComponent().getClassName());
        if (c == null) {
            c = Robolectric.buildService(type(intent).asSubclass(Service.class), intent).create();
            services.put(intent.getComponent().getClassName(), c);
        }
        // Every start uses start id 1 and no flags; a service created by an earlier start is
        // reused.
        c.withIntent(intent).startCommand(0, 1);
        Notification n = shadowOf(c.get()).getLastForegroundNotification();
        events.add("service started: " + name(intent) + (n == null ? "" : " (foreground " + shadowOf(c.get()).getLastForegroundNotificationId()
                + ": " + n.extras.getString(Notification.EXTRA_TITLE) + ", " + n.getChannelId() + ")"));
    }

    private void stopService(String type) {
        // Removed before destroy; an unknown type does nothing and logs nothing.
        ServiceController<? extends Service> c = services.remove(type);
        if (c != null) {
            c.destroy();
            events.add("service stopped: " + type.substring(type.lastIndexOf('.') + 1));
        }
    }

    /** Lets the main thread run and does Android's part of what the app asked for, until nothing more changes. */
    public void pump() {
        ShadowApplication shadowApp = shadowOf(app);
        // Repeats while a pass changed anything, since lifecycle callbacks run here can request
        // further starts, stops or finishes.
        for (boolean changed = true; changed; ) {
            // Runs the main-thread tasks due by now before looking at what they asked for.
            shadowOf(Looper.getMainLooper()).idle();
            changed = false;
            for (Intent next; (next = shadowApp.getNextStartedActivity()) != null; changed = true) startActivity(next);
            for (Intent next; (next = shadowApp.getNextStartedService()) != null; changed = true) startService(next);
            for (Intent next; (next = shadowApp.getNextStoppedService()) != null; changed = true) stopService(next.getComponent().getClassName());
            // Iterates a copy because stopService removes from the map.
            for (String type : new ArrayList<>(services.keySet())) {
                if (shadowOf(services.get(type).get()).isStoppedBySelf()) {
                    stopService(type);
                    changed = true;
                }
            }
            // From the top down; when the top finishes, the activity below is started and resumed
            // before the finished one is stopped and destroyed.
            for (int i = activities.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = activities.get(i);
                if (!c.get().isFinishing()) continue;
                boolean top = i == activities.size() - 1;
                activities.remove(i);
                if (top) {
                    c.pause();
                    if (!activities.isEmpty()) activities.get(activities.size() - 1).start().resume();
                }
                c.stop().destroy();
                events.add("activity finished: " + c.get().getClass().getSimpleName());
                changed = true;
            }
        }
        // Locked while read, since call runs bridge methods on a thread of its own.
        synchronized (RecordingWebView.scripts) {
            for (; scriptsSeen < RecordingWebView.scripts.size(); scriptsSeen++) {
                events.add("page: " + RecordingWebView.scripts.get(scriptsSeen));
            }
        }
        // Kept on only when the user is not at home and the front window carries
        // FLAG_KEEP_SCREEN_ON; e.g. after home the next pump logs "screen may turn off".
        boolean on = !away && front() != null && (front().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
        if (on != screenOn) events.add((screenOn = on) ? "screen kept on" : "screen may turn off");
        // ShadowToast offers only the latest text, so several toasts shown within one pump are all
        // logged with that text.
        for (; toastsSeen < ShadowToast.shownToastCount(); toastsSeen++) {
            events.add("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Every shown dialog is taken to be an AlertDialog; the line reads like "dialog:
        // Subtitles: *Off | English", a star marking checked items.
        for (List<Dialog> shown = ShadowDialog.getShownDialogs(); dialogsSeen < shown.size(); dialogsSeen++) {
            AlertDialog dialog = (AlertDialog) shown.get(dialogsSeen);
            ListView list = dialog.getListView();
            StringBuilder line = new StringBuilder("dialog: " + ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText() + ":");
            for (int i = 0; list != null && i < list.getCount(); i++) {
                line.append(i == 0 ? " " : " | ").append(list.isItemChecked(i) ? "*" : "").append(list.getItemAtPosition(i));
            }
            events.add(line.toString());
        }
    }

    /** Lets the app run for that long: the main thread's clock moves on in 10 ms steps, its other threads run for pace times as long. */
    public void waitFor(double seconds) {
        // Rounds up to 10 ms steps: 0.05 s gives 5 steps, 0.4 s gives 40, each followed by a pump.
        for (long ms = 0; ms < seconds * 1000; ms += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Real sleep lets background threads progress; with pace 0.1 each 10 ms step parks 1
            // ms.
            LockSupport.parkNanos((long) (10_000_000 * pace));
            pump();
        }
    }

    /** Lets the app run, in steps of 50 ms, until done says so or that many seconds have passed. */
    public void waitUntil(double seconds, java.util.function.BooleanSupplier done) {
        // done is checked before each 50 ms step, so 5 seconds allow up to 100 steps and a
        // condition already true costs none.
        for (int i = 0; i < seconds * 20 && !done.getAsBoolean(); i++) waitFor(0.05);
    }

    /** Calls an AGNative method on a thread of its own, as the page's bridge does, and returns its value. */
    public Object call(String method, String arg) throws Exception {
        Object bridge = agNative();
        for (java.lang.reflect.Method m : bridge.getClass().getMethods()) {
            // Matches by name and arity, 0 parameters when arg is null and 1 otherwise; the first
            // public match found is called.
            if (!m.getName().equals(method) || m.getParameterCount() != (arg == null ? 0 : 1)) continue;
            Object[] args = arg == null ? new Object[0] : new Object[] {convert(arg, m.getParameterTypes()[0])};
            // The caller waits on get until the method returns; work it posts to the main looper
            // runs only in the pump that follows, and a thrown exception arrives wrapped in an
            // ExecutionException.
            FutureTask<Object> task = new FutureTask<>(() -> m.invoke(bridge, args));
            new Thread(task, "JavaBridge").start();
            Object result = task.get();
            pump();
            return result;
        }
        throw new IllegalArgumentException("AGNative has no method " + method + (arg == null ? "()" : "(arg)"));
    }

    private static Object convert(String arg, Class<?> type) {
        // booleans and ints are parsed; any other parameter type gets the string, with the literal
        // "null" passed as null.
        if (type == boolean.class) return Boolean.parseBoolean(arg);
        if (type == int.class) return Integer.parseInt(arg);
        return "null".equals(arg) ? null : arg;
    }

    /** The window that has focus, the latest dialog's while one shows, else the front activity's; it is told so once. */
    private ViewRootImpl window() {
        if (front() == null) return null;
        View decor = front().getWindow().getDecorView();
        // A later showing dialog overwrites an earlier one, so the last shown still open takes
        // focus.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) decor = dialog.getWindow().getDecorView();
        }
        // The old root is told it lost focus before the new one gains it.
        if (focused != decor.getViewRootImpl()) {
            if (focused != null) focused.windowFocusChanged(false);
            focused = decor.getViewRootImpl();
            focused.windowFocusChanged(true);
        }
        return focused;
    }

    /** Delivers input events to the focused window as Android does, through its view root, with ms between them, then draws the focused window's frame. */
    private void deliver(long ms, InputEvent... inputs) {
        ViewRootImpl root = window();
        // With no activity, the inputs are dropped and only the event line remains.
        if (root == null) {
            events.add("no activity in front");
            return;
        }
        for (InputEvent input : inputs) {
            root.dispatchInputEvent(input);
            // Advancing the clock after each input lets timed gestures such as a double tap reach
            // the app's handlers with their gaps; keys use no gap.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        }
        // Asks window again because the input may have shown a dialog.
        frame(window().getView());
        pump();
    }

    /** Presses a key of the remote, down then up. */
    public void key(int keyCode) {
        deliver(0, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode), new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** A finger touches the front window at (x, y) (window pixels), moves to (x2, y2) in that many steps 20 ms apart, and lifts. */
    public void touch(float x, float y, float x2, float y2, int steps) {
        // All events share one down time and are 20 ms apart; steps 3 gives five events at
        // fractions 0, 0.25, 0.5, 0.75 and 1 of the path, steps 0 a down and an up at the start
        // point.
        long down = SystemClock.uptimeMillis();
        MotionEvent[] moves = new MotionEvent[steps + 2];
        for (int i = 0; i < moves.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == moves.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float part = i / (steps + 1f);
            moves[i] = MotionEvent.obtain(down, down + 20 * i, action, x + (x2 - x) * part, y + (y2 - y) * part, 0);
            moves[i].setSource(InputDevice.SOURCE_TOUCHSCREEN);
        }
        deliver(20, moves);
    }

    /** The user goes to the home screen: the front activity is paused and stopped, its window loses focus. */
    public void home() {
        // Going home twice, or with nothing running, does nothing.
        if (activities.isEmpty() || away) return;
        activities.get(activities.size() - 1).pause().stop();
        // The stack is unchanged, so front still names the stopped activity.
        events.add("activity stopped: " + front().getClass().getSimpleName());
        if (focused != null) focused.windowFocusChanged(false);
        focused = null;
        away = true;
        pump();
    }

    /** Presses system back; the page answers the app's question with pageAnswer. */
    public void back(String pageAnswer) {
        key(KeyEvent.KEYCODE_BACK);
        // The answer is handed over after the key, once the back press has raised the page
        // question.
        RecordingWebView.answer(pageAnswer);
        pump();
    }

    /** Android's own default handler: the app's process ends, and none of its parts is called back. */
    private void processEnds(Thread thread, Throwable error) {
        // Controllers are dropped without lifecycle calls; events is kept, so this line survives,
        // and dialogsSeen restarts because ShadowDialog.reset empties its list.
        events.add("process ended: uncaught in " + thread.getName() + ": " + error);
        activities.clear();
        services.clear();
        shadowOf(app).clearRegisteredReceivers();
        ShadowPausedLooper.resetLoopers();
        ShadowDialog.reset();
        dialogsSeen = 0;
        focused = null;
    }

    /** A request of the page's, as the WebView engine hands it to the app's WebView client. */
    public static WebResourceRequest request(String method, String url, Map<String, String> headers) {
        // A subresource request: never the main frame, a redirect or from a gesture.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    public WebResourceResponse intercept(WebResourceRequest request) {
        // Calls the app's WebView client directly, as the engine would for a page request.
        return shadowOf(webView()).getWebViewClient().shouldInterceptRequest(webView(), request);
    }

    /** The page's video element asks for url: prints the app's answer, or that it left the request to the WebView. */
    public void request(String method, String url) throws IOException {
        // Sent without headers.
        WebResourceResponse response = intercept(request(method, url, Map.of()));
        if (response == null) {
            events.add("left to the WebView");
            return;
        }
        byte[] body = response.getData().readAllBytes();
        events.add("response: " + response.getStatusCode() + " " + response.getReasonPhrase() + ", " + response.getMimeType() + ", " + response.getEncoding());
        response.getResponseHeaders().forEach((name, value) -> events.add("  " + name + ": " + value));
        // Bodies over 4096 bytes are logged by size only; smaller ones as UTF-8 text.
        events.add(body.length > 4096 ? body.length + " bytes" : new String(body, StandardCharsets.UTF_8));
    }

    public void broadcast(String action) {
        // An implicit broadcast carrying only the action.
        app.sendBroadcast(new Intent(action));
        pump();
    }

    /** Draws the window's next frame, as the device does after each input. */
    private static Bitmap frame(View decor) {
        // Moves the clock one frame delay so Choreographer callbacks run before drawing into a
        // bitmap of the view's size.
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Saves the front activity's window as a PNG. */
    public void screen(String file) throws IOException {
        Bitmap bitmap = frame(front().getWindow().getDecorView());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        events.add("screen saved: " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
