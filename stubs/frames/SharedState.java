// Stand-in for media3's internal frame processing (PayloadTask cases 4-5, 21); nothing in this app creates it.
package frames;

public final class SharedState {
    public final Object lock = new Object();

    public void prepare() {
    }
}
