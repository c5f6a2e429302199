// Stand-in for media3's internal frame processing (PayloadTask cases 4-5, 21); nothing in this app creates it.
package frames;

import exo.PlayerHostState;
import java.util.concurrent.atomic.AtomicReference;

public final class FrameOutput {
    public final AtomicReference<Object> pendingConfig = new AtomicReference<>();
    public Object outputSettings;

    public Object buildConfig(PlayerHostState request, Object outputSettings, int flags) {
        return null;
    }
}
