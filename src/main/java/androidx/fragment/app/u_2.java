package androidx.fragment.app;

import com.zendalio.app.PlayerActivity;

/**
 * PlayerActivity's progress task: while a VOD item has a player, sends its position to the page
 * every 15 s.
 */
public final class u_2 implements Runnable {
   public final int f;
   public final Object g;

   public u_2(int kind, Object target) {
      this.f = kind;
      this.g = target;
   }

   @Override
   public final void run() {
      PlayerActivity activity = (PlayerActivity)this.g;
      if (PlayerActivity.isLive(activity) || PlayerActivity.getPlayer(activity) == null) {
         return;
      }
      PlayerActivity.callCapturePosition(activity);
      PlayerActivity.callEmitProgress(activity);
      PlayerActivity.getHandler(activity).postDelayed(this, 15_000L);
   }
}
