// Stand-in for media3 ui's internal spherical surface view (PayloadTask case 19); nothing in this app creates it.
package spherical;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import exo.PlayerHolder;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SphericalSurfaceHost {
    public final CopyOnWriteArrayList<PlayerHolder> listeners = new CopyOnWriteArrayList<>();
    public SurfaceTexture texture;
    public Surface surface;
}
