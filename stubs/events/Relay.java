// Stand-in for media3 exoplayer's obfuscated player internals (PayloadTask cases 5, 15-19, 27); nothing in this app creates it.
package events;

import java.util.List;

public final class Relay {
    public Object target;

    public static void forward(List<?> listeners, Object value) {
    }
}
