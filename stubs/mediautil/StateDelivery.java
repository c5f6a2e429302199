// Stand-in for media3's internal state delivery message (PayloadTask case 21); nothing in this app creates it.
package mediautil;

public final class StateDelivery implements Runnable {
    public final Object holder;
    public final Object state;
    public final int kind;

    public StateDelivery(Object holder, Object state, int kind) {
        this.holder = holder;
        this.state = state;
        this.kind = kind;
    }

    @Override
    public void run() {
    }
}
