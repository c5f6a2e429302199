// Stand-in for media3 exoplayer-hls's internal playlist tracker (PayloadTask cases 1-2); nothing in this app creates it.
package holders;

public final class ValueHolder {
    public Object value;
}
