// Stand-in for media3's internal state holder (PayloadTask case 21); nothing in this app creates it.
package state;

public final class StateHolder {
    public Object state;
    public Object handler;
}
