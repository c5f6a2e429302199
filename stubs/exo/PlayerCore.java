// Stand-in for media3 exoplayer's obfuscated player internals (PayloadTask cases 5, 15-19, 27); nothing in this app creates it.
package exo;

import android.view.Surface;
import analytics.AnalyticsHub;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import media.TimelinePeriod;
import media.VideoDimensions;

/**
 * Methods here do nothing or return fixed values: currentWindowIndex always gives 0 and sendEvent
 * tells no listener, unlike ExoPlayer's internals.
 */
public final class PlayerCore {
    public final CopyOnWriteArrayList<Object> videoListeners = new CopyOnWriteArrayList<>();
    public final ListenerSet listeners = new ListenerSet();
    public final ArrayList<SourceHolder> sourceHolders = new ArrayList<>();
    public final TimelinePeriod scratchPeriod = new TimelinePeriod();
    public VideoDimensions videoSize;
    public AnalyticsHub analytics;
    public PlaybackState playbackInfo;
    public int pendingOperationAcks;
    public int pendingDiscontinuityReason;
    public boolean pendingDiscontinuity;
    public int maskingWindowIndex;
    public long maskingPositionMs;

    public void setVideoSurface(Surface surface) {
    }

    public int currentWindowIndex() {
        return 0;
    }

    public void updatePlaybackInfo(PlaybackState state, int timelineChangeReason, boolean positionDiscontinuity,
            int discontinuityReason, long discontinuityWindowStartPositionUs, int mediaItemIndex, boolean repeatCurrent) {
    }

    /** The player's listeners, told each event by its number. */
    public static final class ListenerSet {
        public void sendEvent(int eventFlag, Object event) {
        }
    }
}
