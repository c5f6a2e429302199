package app.shell;

import com.zendalio.app.PlayerActivity;

/**
 * PlayerActivity's progress task: while a VOD item has a player, sends its position to the page
 * every 15 s.
 */
public final class ProgressTask implements Runnable {
    public final PlayerActivity activity;

    public ProgressTask(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // For a live item or a missing player, the task is not posted again, and the cycle ends
        // until something posts it anew.
        if (PlayerActivity.isLive(this.activity) || PlayerActivity.getPlayer(this.activity) == null) {
            return;
        }
        PlayerActivity.capturePositionFor(this.activity);
        PlayerActivity.emitProgressFor(this.activity);
        // The task reposts itself only after sending, so each run schedules the next.
        PlayerActivity.getHandler(this.activity).postDelayed(this, PlayerActivity.PROGRESS_INTERVAL_MS);
    }
}
