// Stand-in for media3 exoplayer-hls's internal playlist tracker (PayloadTask cases 1-2); nothing in this app creates it.
package hls;

import android.net.Uri;
import hlsplaylist.PlaylistBundle;
import java.util.HashMap;

public final class PlaylistSource {
    public final Tracker tracker = new Tracker();

    /** The playlist tracker: one bundle per playlist url. */
    public static final class Tracker {
        public final HashMap<Uri, PlaylistBundle> bundles = new HashMap<>();
    }
}
