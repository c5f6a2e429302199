/*
 * Forwards player events to PlayerActivity. Errors go to its error handling, and reaching
 * STATE_READY clears the retry count and the error view and records the duration. STATE_ENDED
 * triggers its end handling.
 */
package app.shell;

import com.zendalio.app.PlayerActivity;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

public final class PlayerPlaybackListener implements Player.Listener {
    public final PlayerActivity activity;

    public PlayerPlaybackListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPlayerError(PlaybackException playbackError) {
        PlayerActivity.handleErrorFor(this.activity, playbackError);
    }

    @Override
    public final void onPlaybackStateChanged(int playbackState) {
        if (playbackState == Player.STATE_READY) {
            PlayerActivity.resetRetryCount(this.activity);
            PlayerActivity.hideErrorFor(this.activity);
            // The duration is stored only when a player exists and reports a known value, so
            // C.TIME_UNSET never overwrites the last stored duration.
            if (!(PlayerActivity.getPlayer(this.activity) == null || PlayerActivity.getPlayer(this.activity).getDuration() == C.TIME_UNSET)) {
                PlayerActivity.setLastDurationMs(this.activity, PlayerActivity.getPlayer(this.activity).getDuration());
                return;
            }
            return;
        }
        if (playbackState == Player.STATE_ENDED) {
            PlayerActivity.onEndedFor(this.activity);
        }
    }
}
