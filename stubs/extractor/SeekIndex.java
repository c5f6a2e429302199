// Stand-in for media3's internal seek map (PayloadTask case 8); nothing in this app creates it.
package extractor;

public interface SeekIndex {
    long durationUs();
}
