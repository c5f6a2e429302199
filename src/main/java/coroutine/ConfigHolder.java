/*
 * Keeps a constant default v beside a settable static instance slot.
 */
package coroutine;

import androidx.emoji2.text.v;

public abstract class ConfigHolder
{
    public static final v DEFAULT_CONFIG = new v(null, null, null, 4);
    public static v instance;

}
