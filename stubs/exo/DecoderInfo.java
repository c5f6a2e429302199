// Stand-in for media3 exoplayer's obfuscated player internals (PayloadTask cases 5, 15-19, 27); nothing in this app creates it.
package exo;

public final class DecoderInfo {
}
