// Stand-in for media3 exoplayer's obfuscated player internals (FlagTask's default branch); nothing in this app creates it.
package engine;

public final class PlayerHolder {
    public PlayerCore player;
}
