// Stand-in for media3's internal library constants (FlagTask's default branch); nothing in this app creates it.
package util;

public final class PlayerConstants {
    public static final String label = "media3";
}
