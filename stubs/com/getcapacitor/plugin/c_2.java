// Stand-in for an obfuscated, R8-merged lambda of media3's analytics (PayloadTask case 18); nothing in this app creates it.
package com.getcapacitor.plugin;

public final class c_2 {
    public final Object g;
    public final Object h_2;
    public final int kind;

    public c_2(Object g, Object h_2, int kind) {
        this.g = g;
        this.h_2 = h_2;
        this.kind = kind;
    }
}
