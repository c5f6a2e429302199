// Stand-in for media3's internal audio manager holder (PayloadTask case 20); nothing in this app creates it.
package audiosys;

import android.media.AudioManager;

public final class AudioServices {
    public static AudioManager audioManager;
}
