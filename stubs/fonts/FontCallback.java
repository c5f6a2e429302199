// Stand-in for androidx.core's internal font callback (PayloadTask case 26); nothing in this app creates it.
package fonts;

import android.graphics.Typeface;

public interface FontCallback {
    void onTypefaceLoaded(Typeface typeface);
}
