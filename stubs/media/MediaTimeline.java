// Stand-in for media3's internal timeline (k_2 case 27); nothing in this app creates it.
package media;

public class MediaTimeline {
    public boolean isEmpty() {
        return true;
    }

    public TimelinePeriod getPeriod(Object periodUid, TimelinePeriod period) {
        return period;
    }
}
