package app.shell;

import com.zendalio.app.PlayerActivity;

import media.PlaybackError;
import media.PlayerListener;

import engine.PlayerCore;

public final class PlayerPlaybackListener implements PlayerListener {
    public final PlayerActivity activity;

    public PlayerPlaybackListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onError(PlaybackError playbackError) {
        PlayerActivity.handleErrorFor(this.activity, playbackError);
    }

    @Override
    public final void onStateChanged(int i) {
        if (i == 3) {
            PlayerActivity.resetRetryCount(this.activity);
            PlayerActivity.hideErrorFor(this.activity);
            if (!(PlayerActivity.getPlayer(this.activity) == null || ((PlayerCore) PlayerActivity.getPlayer(this.activity)).getDuration() == -9223372036854775807L)) {
                PlayerActivity.setLastDurationMs(this.activity, ((PlayerCore) PlayerActivity.getPlayer(this.activity)).getDuration());
                return;
            }
            return;
        }
        if (i == 4) {
            PlayerActivity.onEndedFor(this.activity);
        }
    }
}
