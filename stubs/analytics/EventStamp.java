// Stand-in for media3 exoplayer's obfuscated analytics collector (PayloadTask case 18); nothing in this app creates it.
package analytics;

public final class EventStamp {
}
