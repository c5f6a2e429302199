// Stand-in for androidx.activity's obfuscated internals (the lifecycle hook of PayloadTask case 0); nothing in this app creates it.
package androidx.activity;

public class r_2 {
    public final Lifecycle lifecycle = new Lifecycle();

    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    /** The value of getLifecycle(). */
    public static final class Lifecycle {
        public void a(Object observer) {
        }
    }
}
