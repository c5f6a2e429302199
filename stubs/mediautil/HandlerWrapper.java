// Stand-in for media3's internal handler wrapper (PayloadTask case 21); nothing in this app creates it.
package mediautil;

import android.os.Handler;

public final class HandlerWrapper {
    public final Handler handler;

    public HandlerWrapper(Handler handler) {
        this.handler = handler;
    }

    public boolean post(Runnable runnable) {
        return handler.post(runnable);
    }
}
