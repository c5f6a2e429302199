// Stand-in for media3's internal value consumer (PayloadTask case 7); nothing in this app creates it.
package mediautil;

public interface ValueConsumer {
    void accept(Object value);
}
