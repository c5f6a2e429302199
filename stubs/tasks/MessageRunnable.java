// Stand-in for androidx.core's internal activity recreator (InstallPermissionTask's default branch); nothing in this app creates it.
package tasks;

public final class MessageRunnable implements Runnable {
    public final int kind;
    public final Object g;
    public final Object h;

    public MessageRunnable(int kind, Object g, Object h) {
        this.kind = kind;
        this.g = g;
        this.h = h;
    }

    @Override
    public void run() {
    }
}
