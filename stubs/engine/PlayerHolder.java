// Stand-in for media3 exoplayer's obfuscated player internals (FlagTask's default branch); nothing in this app creates it.
package engine;

import output.PlaybackTarget;

public final class PlayerHolder implements PlaybackTarget {
    public PlayerCore player;
}
