// Stand-in for the Capacitor Filesystem plugin's obfuscated download callback (PayloadTask cases 13-14, ConfigHolder); nothing in this app creates it.
package androidx.emoji2.text;

public final class v {
    public final Object plugin;
    public final Object directory;
    public final Object call;
    public final int kind;

    public v(Object plugin, Object directory, Object call, int kind) {
        this.plugin = plugin;
        this.directory = directory;
        this.call = call;
        this.kind = kind;
    }
}
