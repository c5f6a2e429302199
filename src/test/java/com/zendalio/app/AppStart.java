/*
 * Runs an interactive session: the app starts through AppHost, its launch events print, then each
 * line of the calls file becomes one host action and the events it caused print after it. The
 * first word picks the action; the rest of the line is its argument, and a word matching no
 * built-in action is called as an AGNative method with its result printed after "= ".
 */
package com.zendalio.app;

import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Starts the app with Robolectric as the host and runs a file of calls that stand in for the page and the remote:
 * mvn -B -q test -Dtest=AppStart -Dcalls=FILE, each line one of the README's calls (# starts a comment).
 * -Ddevice=phone: a phone instead of a TV. The app is created once Android's default handler is in place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, PacedAudioTrack.class}, qualifiers = "w960dp-h540dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStart {
    @Test
    public void run() throws Exception {
        // Set before launch, since the lazily loaded application is created inside it.
        if ("phone".equals(System.getProperty("device"))) RuntimeEnvironment.setQualifiers("w360dp-h640dp-port-xxhdpi");
        AppHost host = AppHost.launch();
        // Real time for the host's clock, so an interactive run plays as fast as a device.
        host.pace = 1;
        print(host);
        String calls = System.getProperty("calls");
        // Without a calls file only the launch events print.
        if (calls == null || calls.isEmpty()) return;
        for (String line : Files.readAllLines(Paths.get(calls))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // Splits once: "swipe 100 350 100 50" gives "swipe" and "100 350 100 50".
            String[] parts = line.split("\\s+", 2);
            String arg = parts.length > 1 ? parts[1] : null;
            switch (parts[0]) {
                case "key":
                    // A name such as "dpad_right" becomes KEYCODE_DPAD_RIGHT.
                    host.key(KeyEvent.keyCodeFromString("KEYCODE_" + arg.toUpperCase()));
                    break;
                case "back":
                    // Without an argument the page answers "false".
                    host.back(arg == null ? "false" : arg);
                    break;
                case "wait":
                    host.waitFor(Double.parseDouble(arg));
                    break;
                case "broadcast":
                    host.broadcast(arg);
                    break;
                case "screen":
                    host.screen(arg);
                    break;
                case "doubletap":
                    // The first tap, 50 ms before the second.
                    host.touch(number(arg, 0), number(arg, 1), number(arg, 0), number(arg, 1), 0);
                    host.waitFor(0.05);
                    // fall through: the second tap
                case "tap":
                    host.touch(number(arg, 0), number(arg, 1), number(arg, 0), number(arg, 1), 0);
                    break;
                case "swipe":
                    host.touch(number(arg, 0), number(arg, 1), number(arg, 2), number(arg, 3), 3);
                    break;
                case "home":
                    host.home();
                    break;
                case "launch":
                    host.app.startActivity(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
                    host.pump();
                    break;
                case "request":
                    // "HEAD /a.m3u8" gives HEAD and "/a.m3u8"; a lone URL gives GET and the whole
                    // argument.
                    host.request(arg.contains(" ") ? arg.split(" ")[0] : "GET", arg.replaceFirst(".* ", ""));
                    break;
                case "crash":
                    // Goes to whatever default handler is installed now, AppHost's own or one the
                    // app set.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException(arg));
                    host.pump();
                    break;
                case "allow-install":
                    shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(true);
                    break;
                default:
                    Object value;
                    try {
                        // A failing call prints its exception as the value instead of ending the
                        // run.
                        value = host.call(parts[0], arg);
                    } catch (Exception e) {
                        value = "error: " + e;
                    }
                    System.out.println("= " + value);
            }
            print(host);
        }
    }

    private static float number(String arg, int index) {
        // Picks one whitespace-separated field: index 1 of "10 20" is 20.
        return Float.parseFloat(arg.split("\\s+")[index]);
    }

    private static void print(AppHost host) {
        // Continuation lines of a multi-line event are indented like the first.
        for (String event : host.events) System.out.println("  " + event.replace("\n", "\n  "));
        host.events.clear();
    }
}
