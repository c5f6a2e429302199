/*
 * Performs one PlayerActivity step chosen by kind: 0 hides the banner, 1 applies a pending seek, 2
 * turns subtitles off, 3 runs the stop-or-retry step, 4 commits a typed number, and any other
 * value hides the OSD.
 */
package app.shell;

import com.zendalio.app.PlayerActivity;

public final class PlayerTask implements Runnable {
    public final int kind;
    public final PlayerActivity activity;

    public PlayerTask(PlayerActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                PlayerActivity.hideBannerFor(this.activity);
                return;
            case 1:
                PlayerActivity.applyPendingSeekFor(this.activity);
                return;
            case 2:
                PlayerActivity.disableSubtitlesFor(this.activity);
                return;
            case 3:
                PlayerActivity.runStopOrRetryFor(this.activity);
                return;
            case 4:
                PlayerActivity.commitNumberFor(this.activity);
                return;
            default:
                PlayerActivity.hideOsdFor(this.activity);
                return;
        }
    }
}
