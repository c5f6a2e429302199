/*
 * One click listener type serves several player buttons, told apart by kind. Kind 0 opens the
 * audio track dialog, 1 opens the subtitle dialog, 2 cycles the aspect mode, and any other value
 * retries playback through PlayerActivity.
 */
package app.shell;

import android.view.View;

import com.zendalio.app.PlayerActivity;

public final class PlayerClickListener implements View.OnClickListener {
    public final int kind;
    public final PlayerActivity activity;

    public PlayerClickListener(PlayerActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                PlayerActivity.showAudioDialogFor(this.activity, view);
                return;
            case 1:
                PlayerActivity.showSubtitleDialogFor(this.activity, view);
                return;
            case 2:
                PlayerActivity.cycleAspectFor(this.activity, view);
                return;
            default:
                PlayerActivity.retryFromUserFor(this.activity, view);
                return;
        }
    }
}
