/*
 * Turns touch gestures on the player into PlayerActivity actions. Single taps toggle the controls,
 * double taps seek or toggle, and vertical flings change channel when zapping is allowed.
 */
package app.shell;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.zendalio.app.PlayerActivity;

public final class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final PlayerActivity activity;

    public PlayerGestureListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onDown(MotionEvent motionEvent) {
        // Claiming the down event lets GestureDetector go on to report taps, double taps and
        // flings for this touch.
        return true;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        PlayerActivity.toggleControlsFor(this.activity);
        return true;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent motionEvent) {
        if (!PlayerActivity.isLive(this.activity) && PlayerActivity.getPlayer(this.activity) != null) {
            // Seeks 10 s forward for a tap right of the view's middle and 10 s back otherwise. On
            // a 1920 px wide view, x = 1200 is past 960 and seeks +10000 ms.
            PlayerActivity.seekImmediateFor(this.activity,
                    motionEvent.getX() > PlayerActivity.getPlayerView(this.activity).getWidth() / 2.0F ? 10000L : -10000L);
            return true;
        }

        // On a live stream, or before a player exists, a double tap acts like a single tap.
        PlayerActivity.toggleControlsFor(this.activity);
        return true;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if((e1 != null) && (PlayerActivity.canZapFor(this.activity))) {
            float dy = e2.getY() - e1.getY();
            float dx = e2.getX() - e1.getX();
            // The swipe must be mostly vertical and longer than 120 px. An upward swipe (negative
            // dy) zaps +1 and a downward one -1.
            if((Math.abs(dy) > Math.abs(dx)) && (Math.abs(dy) > 120f)) {
                PlayerActivity.zapFor(this.activity, dy < 0f ? 1 : -1);
                return true;
            }
        }

        return false;
    }
}
