// Stand-in for an obfuscated, R8-merged lambda of media3's analytics that tells a listener one event (PayloadTask case 18); nothing in this app creates it.
package analytics;

public final class AnalyticsEvent {
    public final EventStamp eventTime;
    public final Object payload;
    public final int kind;

    public AnalyticsEvent(EventStamp eventTime, Object payload, int kind) {
        this.eventTime = eventTime;
        this.payload = payload;
        this.kind = kind;
    }
}
