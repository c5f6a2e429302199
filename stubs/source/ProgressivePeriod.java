// Stand-in for media3's internal progressive media period (PayloadTask case 8); nothing in this app creates it.
package source;

import extractor.SeekIndex;

public final class ProgressivePeriod {
    public SeekIndex seekIndex;
    public Object streamHeaders;
    public long durationUs;
    public boolean lengthKnown;
    public boolean live;
    public int dataType;
    public boolean prepared;
    public Listener listener;

    /**
     * Empty; media3's reports the period prepared.
     */
    public void maybeFinishPrepare() {
    }

    /** Told when the source info changes after preparation. */
    public interface Listener {
        void onSourceInfoRefreshed(long durationUs, SeekIndex seekIndex, boolean live);
    }
}
