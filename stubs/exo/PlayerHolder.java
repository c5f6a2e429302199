// Stand-in for media3 exoplayer's obfuscated player internals (PayloadTask cases 5, 15-19, 27); nothing in this app creates it.
package exo;

import media.VideoDimensions;
import video.VideoEventListener;

public final class PlayerHolder implements VideoEventListener {
    public PlayerCore player;

    @Override
    public void onVideoSizeChanged(VideoDimensions size) {
    }
}
