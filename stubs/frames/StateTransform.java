// Stand-in for media3's internal frame processing (k_2 cases 4-5, 21); nothing in this app creates it.
package frames;

public interface StateTransform {
    Object apply(Object state);
}
