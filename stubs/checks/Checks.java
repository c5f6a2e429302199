// Stand-in for media3's internal assertions (PayloadTask case 27); nothing in this app creates it.
package checks;

public final class Checks {
    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }
}
