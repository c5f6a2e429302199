package app.shell;

import com.zendalio.app.AGNativeBridge;

import util.PlayerConstants;

import androidx.media3.common.Player;

import engine.PlayerCore;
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
        int kind = this.kind;
        boolean flag = this.flag;
        Object target = this.target;
        switch (kind) {
            case 0:
                AGNativeBridge.applyKeepScreenOn((AGNativeBridge) target, flag);
                return;
            default:
                output.PlaybackTarget playbackTarget = (output.PlaybackTarget) ((PlayerHostState) target).playbackTarget;
                String constant = PlayerConstants.label;
                PlayerCore core = ((engine.PlayerHolder) playbackTarget).player;
                if (core.flagState != flag) {
                    core.flagState = flag;
                    core.listeners.sendEvent(Player.EVENT_SKIP_SILENCE_ENABLED_CHANGED, new engine.PlayerEvent(1, flag));
                }
                return;
        }
    }
}
