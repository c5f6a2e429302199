package app.shell;

import com.zendalio.app.PlayerActivity;

/**
 * PlayerActivity's progress task: while a VOD item has a player, sends its position to the page
 * every 15 s.
 */
public final class ProgressTask implements Runnable {
    public final int kind;
    public final Object target;

    public ProgressTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        PlayerActivity activity = (PlayerActivity) this.target;
        if (PlayerActivity.isLive(activity) || PlayerActivity.getPlayer(activity) == null) {
            return;
        }
        PlayerActivity.capturePositionFor(activity);
        PlayerActivity.emitProgressFor(activity);
        PlayerActivity.getHandler(activity).postDelayed(this, PlayerActivity.PROGRESS_INTERVAL_MS);
    }
}
