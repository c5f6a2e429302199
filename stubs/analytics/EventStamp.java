// Stand-in for media3 exoplayer's obfuscated analytics collector (k_2 case 18); nothing in this app creates it.
package analytics;

public final class EventStamp {
}
