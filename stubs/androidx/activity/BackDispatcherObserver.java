// Stand-in for androidx.activity's anonymous lifecycle observer that hands the back dispatcher its back-invoked dispatcher (PayloadTask case 0); nothing in this app creates it.
package androidx.activity;

import androidx.lifecycle.LifecycleObserver;

public final class BackDispatcherObserver implements LifecycleObserver {
    public final int kind;
    public final OnBackPressedDispatcher dispatcher;
    public final ComponentActivity owner;

    public BackDispatcherObserver(int kind, OnBackPressedDispatcher dispatcher, ComponentActivity owner) {
        this.kind = kind;
        this.dispatcher = dispatcher;
        this.owner = owner;
    }
}
