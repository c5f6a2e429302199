// Stand-in for media3's internal timeline (PayloadTask case 27); nothing in this app creates it.
package media;

public class MediaTimeline {
    /**
     * Always empty here; media3's Timeline is empty only with no windows.
     */
    public boolean isEmpty() {
        return true;
    }

    public TimelinePeriod getPeriod(Object periodUid, TimelinePeriod period) {
        return period;
    }
}
