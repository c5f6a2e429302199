// Stand-in for media3 exoplayer's obfuscated player internals (FlagTask's default branch); nothing in this app creates it.
package engine;

public final class PlayerEvent {
    public final int kind;
    public final boolean value;

    public PlayerEvent(int kind, boolean value) {
        this.kind = kind;
        this.value = value;
    }
}
