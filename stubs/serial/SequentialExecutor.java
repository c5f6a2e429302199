// Stand-in for media3's internal sequential executor (PayloadTask case 6); nothing in this app creates it.
package serial;

public final class SequentialExecutor {
    public void scheduleNext() {
    }
}
