// Stand-in for media3's internal timeline period (PayloadTask case 27); nothing in this app creates it.
package media;

public final class TimelinePeriod {
    public long windowOffsetUs;
}
