// Stand-in for androidx.activity's obfuscated internals (the lifecycle hook of PayloadTask case 0); nothing in this app creates it.
package androidx.activity;

public class d0_2 {
}
