/*
 * Applies a boolean chosen by kind. Kind 0 passes it to AGNativeBridge.applyKeepScreenOn. Any
 * other kind stores it on the PlayerCore reached through the PlayerHostState's playbackTarget
 * holder.
 */
package app.shell;

import com.zendalio.app.AGNativeBridge;

import androidx.media3.common.Player;

import engine.PlayerCore;
import engine.PlayerEvent;
import engine.PlayerHolder;
import engine.PlayerHostState;

public final class FlagTask implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean flag;

    public FlagTask(Object target, boolean flag, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AGNativeBridge.applyKeepScreenOn((AGNativeBridge) target, flag);
                return;
            default:
                PlayerCore core = ((PlayerHolder) ((PlayerHostState) target).playbackTarget).player;
                // Only a real change is stored and announced, so setting the same value again
                // sends no EVENT_SKIP_SILENCE_ENABLED_CHANGED event.
                if (core.flagState != flag) {
                    core.flagState = flag;
                    core.listeners.sendEvent(Player.EVENT_SKIP_SILENCE_ENABLED_CHANGED, new PlayerEvent(1, flag));
                }
                return;
        }
    }
}
