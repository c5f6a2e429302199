// Stand-in for media3's internal media period id (PayloadTask cases 18, 27); nothing in this app creates it.
package source;

public final class PeriodKey {
    public Object uid;
    public int adGroupIndex = -1;

    public boolean isAd() {
        return adGroupIndex != -1;
    }
}
