// Stand-in for media3 exoplayer's obfuscated analytics collector (PayloadTask case 18); nothing in this app creates it.
package analytics;

import source.PeriodKey;

public final class AnalyticsHub {
    public final PeriodQueue periodQueue = new PeriodQueue();

    public EventStamp eventTimeFor(PeriodKey period) {
        return new EventStamp();
    }

    /**
     * Sends nothing; media3's collector tells its listeners.
     */
    public void sendEvent(EventStamp stamp, int eventFlag, Object event) {
    }

    /** The queue of media periods, with the one being read. */
    public static final class PeriodQueue {
        public Object readingPeriod;
    }
}
