// Stand-in for media3's internal condition variable (PayloadTask case 20); nothing in this app creates it.
package mediautil;

import java.util.concurrent.CountDownLatch;

public final class SignalLatch {
    public final CountDownLatch latch = new CountDownLatch(1);

    public void open() {
        latch.countDown();
    }
}
