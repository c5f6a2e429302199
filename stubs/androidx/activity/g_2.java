// Stand-in for androidx.activity's obfuscated internals (the lifecycle hook of PayloadTask case 0); nothing in this app creates it.
package androidx.activity;

public final class g_2 {
    public final int kind;
    public final d0_2 dispatcher;
    public final r_2 owner;

    public g_2(int kind, d0_2 dispatcher, r_2 owner) {
        this.kind = kind;
        this.dispatcher = dispatcher;
        this.owner = owner;
    }
}
