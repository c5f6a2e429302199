// Stand-in for media3 exoplayer's obfuscated player internals (PayloadTask cases 5, 15-19, 27); nothing in this app creates it.
package exo;

import media.MediaTimeline;

public final class SourceHolder {
    public MediaTimeline timeline;
}
