// Stand-in for media3 exoplayer-hls's internal playlist tracker (PayloadTask cases 1-2); nothing in this app creates it.
package hlsplaylist;

import android.net.Uri;

public final class PlaylistBundle {
    public boolean loadPending;

    public void loadPlaylist(boolean allowDeferral) {
    }

    public void loadPlaylistNow(Uri uri) {
    }
}
