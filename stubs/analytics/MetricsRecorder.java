// Stand-in for media3 exoplayer's internal media metrics listener (PayloadTask cases 28-29); nothing in this app creates it.
package analytics;

import android.media.metrics.PlaybackSession;

public final class MetricsRecorder {
    public PlaybackSession playbackSession;
}
