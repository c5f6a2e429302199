// Stand-in for the Capacitor Filesystem plugin's obfuscated download callback (PayloadTask cases 13-14, ConfigHolder); nothing in this app creates it.
package androidx.emoji2.text;

public final class v {
    public final Object g;
    public final Object h_2;
    public final Object i;
    public final int kind;

    public v(Object g, Object h_2, Object i, int kind) {
        this.g = g;
        this.h_2 = h_2;
        this.i = i;
        this.kind = kind;
    }
}
