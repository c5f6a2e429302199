// Stand-in for media3's internal network type observer (PayloadTask cases 22-23); nothing in this app creates it.
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class MultiReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object owner;

    public MultiReceiver(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
