// Stand-in for media3 exoplayer's obfuscated player internals (PayloadTask cases 5, 15-19, 27); nothing in this app creates it.
package exo;

import media.MediaTimeline;
import source.PeriodKey;

public final class PlaybackState {
    public MediaTimeline timeline;
    public PeriodKey periodKey;
    public long discontinuityStartUs;
    public long positionUs;
}
