// Stand-in for androidx.fragment's obfuscated activity (PayloadTask case 0); nothing in this app creates it.
package androidx.fragment.app;

public class k_2 extends androidx.activity.r_2 {
}
