// Stand-in for media3 exoplayer's obfuscated player internals (FlagTask's default branch); nothing in this app creates it.
package engine;

public final class PlayerCore {
    public final ListenerSet listeners = new ListenerSet();
    public boolean flagState;

    /** The player's listeners, told each event by its number. */
    public static final class ListenerSet {
        public void sendEvent(int eventFlag, Object event) {
        }
    }
}
