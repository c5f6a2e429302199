/*
 * Runs one deferred action per instance, picked by an integer kind fixed at construction and
 * applied to a stored target with a stored payload. The actions span activity back handling, HLS
 * playlist reloads, a web bridge, frame processing, an app updater, a filesystem plugin, video
 * events, network-type detection, wake locks and player state. The three fields are final, so a
 * task always does the same thing each time it runs. Some kinds build further work: kind 4 runs
 * another task under a shared lock, kind 24 starts a thread running kind 25, and kind 22 registers
 * a broadcast receiver. Any kind outside 0 to 28 takes the default branch, which reports a network
 * event.
 */
package androidx.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.metrics.NetworkEvent;
import android.media.metrics.TrackChangeEvent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Surface;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.emoji2.text.v;
import androidx.fragment.app.FragmentActivity;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.util.Assertions;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

import analytics.AnalyticsEvent;
import analytics.AnalyticsHub;
import analytics.EventStamp;
import analytics.MetricsRecorder;

import audiosys.AudioServices;

import com.zendalio.app.AGNativeBridge;
import com.capacitorjs.plugins.filesystem.FilesystemPlugin;
import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.PluginCall;
import com.getcapacitor.cordova.MockCordovaWebViewImpl;

import events.Relay;

import exo.DecodeStats;
import exo.DecoderInfo;
import exo.PlaybackState;
import exo.PlayerCore;
import exo.PlayerHolder;
import exo.PlayerHostState;
import exo.PlaylistTimeline;
import exo.SourceHolder;
import exo.VideoSizeEvent;

import extractor.SeekIndex;
import extractor.UnseekableIndex;

import frames.FrameOutput;
import frames.SharedState;
import frames.StateTransform;
import frames.TaskRunner;

import hls.PlaylistRefreshTask;
import hls.PlaylistRequest;
import hls.PlaylistSource;

import hlsplaylist.PlaylistBundle;

import holders.ValueHolder;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import media.MediaTimeline;
import media.TimelinePeriod;
import media.VideoDimensions;

import mediautil.DisplayInfoCallback;
import mediautil.HandlerWrapper;
import mediautil.NetworkWatcher;
import mediautil.SignalLatch;
import mediautil.StateDelivery;
import mediautil.ValueConsumer;
import mediautil.WakeLockTask;

import org.apache.cordova.NativeToJsMessageQueue;

import playback.PlaybackUpdate;

import receivers.MultiReceiver;

import serial.SequentialExecutor;

import source.PeriodKey;
import source.ProgressivePeriod;

import spherical.SphericalSurfaceHost;

import state.StateHolder;

import app.shell.Updater;

import video.VideoEventListener;
import video.VideoEventSender;

/**
 * One Runnable shape for many deferred actions: kind picks the action, target is the object acted
 * on and payload its argument. The casts in each case must match the kind passed at construction,
 * or run throws ClassCastException.
 */
public final class PayloadTask implements Runnable {
   /**
    * Selects the branch in run; nothing checks it against the types of target and payload until
    * run executes.
    */
   public final int kind;
   public final Object target;
   public final Object payload;

   /**
    * Stores the arguments unchecked, so a wrong pairing of kind and objects surfaces only later,
    * on whichever thread runs the task.
    */
   public PayloadTask(int kind, Object target, Object payload) {
      this.kind = kind;
      this.target = target;
      this.payload = payload;
   }

   @Override
   public final void run() {
      switch(this.kind) {
      case 0: {
         ComponentActivity activity = (FragmentActivity)this.target;
         OnBackPressedDispatcher dispatcher = (OnBackPressedDispatcher)this.payload;
         // Only registers the observer with the activity's lifecycle; the observer, built with
         // kind 0, holds both the dispatcher and the activity.
         activity.getLifecycle().addObserver(new BackDispatcherObserver(0, dispatcher, activity));
         break;
      }
      case 1: {
         PlaylistRefreshTask host = (PlaylistRefreshTask)this.target;
         PlaylistRequest request = (PlaylistRequest)this.payload;
         // Looks up the bundle for the request's URI in the source's tracker and forces a reload
         // by passing true.
         ValueHolder manager = host.holder;
         Uri uri = request.uri;
         ((PlaylistBundle)((PlaylistSource)manager.value).tracker.bundles.get(uri)).loadPlaylist(true);
         break;
      }
      case 2: {
         PlaylistBundle task = (PlaylistBundle)this.target;
         Uri uri = (Uri)this.payload;
         // Clears the pending flag before loading, so it is already false while loadPlaylistNow
         // runs.
         task.loadPending = false;
         task.loadPlaylistNow(uri);
         break;
      }
      case 3:
         ((MockCordovaWebViewImpl.CapacitorEvalBridgeMode)this.target).onNativeToJsMessageAvailable((NativeToJsMessageQueue)this.payload);
         break;
      case 4: {
         TaskRunner holder = (TaskRunner)this.target;
         PayloadTask task = (PayloadTask)this.payload;
         // Marks the tracker started, then runs prepare and the wrapped task under one hold of the
         // shared lock. Other code locking the same object cannot run between those two steps.
         holder.tracker.markStarted();
         SharedState shared = holder.state;
         synchronized(shared.lock) {
            shared.prepare();
            task.run();
         }
         break;
      }
      case 5: {
         FrameOutput owner = (FrameOutput)this.target;
         PlayerHostState request = (PlayerHostState)this.payload;
         // Builds a config from the request and the owner's output settings, with 0 as the third
         // argument, and sets it as the pending config.
         owner.pendingConfig.set(owner.buildConfig(request, owner.outputSettings, 0));
         break;
      }
      case 6: {
         SequentialExecutor gate = (SequentialExecutor)this.target;
         Runnable action = (Runnable)this.payload;
         // The finally block schedules the next action even when this one throws, so one failing
         // action does not stall the sequence. The exception still leaves run.
         Objects.requireNonNull(gate);
         try {
            action.run();
         } finally {
            gate.scheduleNext();
         }
         break;
      }
      case 7:
         ((ValueConsumer)this.target).accept(this.payload);
         break;
      case 8: {
         ProgressivePeriod player = (ProgressivePeriod)this.target;
         SeekIndex info = (SeekIndex)this.payload;
         // Non-null stream headers replace the index with one that cannot seek. The duration is
         // still read from the incoming index.
         player.seekIndex = player.streamHeaders == null ? info : new UnseekableIndex(C.TIME_UNSET);
         player.durationUs = info.durationUs();
         boolean unknownDuration;
         // The stream counts as of unknown duration only when its length is not known and the
         // index reports the unset time value; that also marks it live and picks the progressive
         // live data type instead of plain media.
         if (player.lengthKnown || info.durationUs() != C.TIME_UNSET) {
            unknownDuration = false;
         } else {
            unknownDuration = true;
         }

         player.live = unknownDuration;
         player.dataType = unknownDuration ? C.DATA_TYPE_MEDIA_PROGRESSIVE_LIVE : C.DATA_TYPE_MEDIA;
         // After preparation the listener gets the refreshed duration and index; before it, the
         // same data goes into finishing preparation instead.
         if (player.prepared) {
            player.listener.onSourceInfoRefreshed(player.durationUs, info, unknownDuration);
         } else {
            player.maybeFinishPrepare();
         }
         break;
      }
      case 9:
         // Passes the payload as the string argument of the bridge's static openPlayer.
         AGNativeBridge.openPlayer((AGNativeBridge)this.target, (String)this.payload);
         break;
      case 10: {
         Updater updater = (Updater)this.target;
         String url = (String)this.payload;
         try {
            // Installs only when a file comes back and passes verifyApk. A null file or a failed
            // check ends the task without any error report.
            File file = updater.download(url);
            if (file != null && updater.verifyApk(file)) {
               updater.install(file);
            }
         } catch (Exception e) {
            // Any exception is logged and reported as "error" with the class name and message; an
            // IOException with message "timeout" gives "Update failed: IOException timeout".
            Log.w("AGUpdater", "update failed", e);
            Updater.reportProgress(updater.webView, updater.activity, "error", 0, "Update failed: " + e.getClass().getSimpleName() + (e.getMessage() != null ? " " + e.getMessage() : ""));
         } finally {
            // Runs on every outcome, so the shared in-progress flag never stays set after this
            // task.
            Updater.inProgress.set(false);
         }
         break;
      }
      case 11: {
         WebView webView = (WebView)this.target;
         String script = (String)this.payload;

         try {
            // A null callback discards the script's result, and any exception from evaluation is
            // swallowed.
            webView.evaluateJavascript(script, null);
         } catch (Exception e) {
         }
         break;
      }
      case 12: {
         Updater updater = (Updater)this.target;
         File apk = (File)this.payload;
         Activity activity = updater.activity;

         try {
            // The content URI uses the authority package name plus ".fileprovider"; for package
            // "com.example" that is "com.example.fileprovider".
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // NEW_TASK lets the installer start from this context, and the read grant lets it open
            // the APK through the content URI. Any failure reports a fixed message.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
         } catch (Exception e) {
            Log.w("AGUpdater", "installer launch failed", e);
            Updater.reportProgress(updater.webView, activity, "error", 0, "Cannot open the system installer");
         }
         break;
      }
      case 13: {
         v holder = (v)this.target;
         JSObject result = (JSObject)this.payload;
         FilesystemPlugin plugin = (FilesystemPlugin)holder.plugin;
         // The media scanner sees the saved path only when a legacy implementation exists and the
         // directory is DOCUMENTS or EXTERNAL_STORAGE. The call is resolved with the result in
         // every branch.
         if (plugin.legacyImplementation != null) {
            String directory = (String)holder.directory;
            if ("DOCUMENTS".equals(directory) || "EXTERNAL_STORAGE".equals(directory)) {
               MediaScannerConnection.scanFile(plugin.getContext(), new String[]{result.getString("path")}, null, null);
            }
         }

         ((PluginCall)holder.call).resolve(result);
         break;
      }
      case 14: {
         v holder = (v)this.target;
         Exception exception = (Exception)this.payload;
         // Logs first, then rejects; if the exception has no localized message, Java string
         // concatenation yields "Error downloading file: null".
         Logger.error("error", exception);
         ((PluginCall)holder.call).reject("Error downloading file: " + exception.getLocalizedMessage(), exception);
         break;
      }
      case 15: {
         Relay relay = (Relay)this.target;
         VideoDimensions size = (VideoDimensions)this.payload;
         ((VideoEventSender)relay.target).listener.onVideoSizeChanged(size);
         break;
      }
      case 16: {
         Relay relay = (Relay)this.target;
         DecoderInfo item = (DecoderInfo)this.payload;
         VideoEventListener host = (VideoEventListener)relay.target;
         // Forwards decoder info to every video listener on the player behind the relay.
         Relay.forward(((PlayerHolder)host).player.videoListeners, item);
         break;
      }
      case 17: {
         Relay relay = (Relay)this.target;
         VideoDimensions size = (VideoDimensions)this.payload;
         VideoEventListener host = (VideoEventListener)relay.target;
         PlayerCore core = ((PlayerHolder)host).player;
         // Stores the size first, so the field already holds it when the size-changed event is
         // sent.
         core.videoSize = size;
         core.listeners.sendEvent(Player.EVENT_VIDEO_SIZE_CHANGED, new VideoSizeEvent(size));
         break;
      }
      case 18: {
         Relay relay = (Relay)this.target;
         DecodeStats stats = (DecodeStats)this.payload;
         // Taking the monitor makes the latest writes to the stats visible here.
         synchronized(stats) {
         }
         VideoEventListener host = (VideoEventListener)relay.target;
         AnalyticsHub session = ((PlayerHolder)host).player.analytics;
         // Stamps the disabled event against the queue's reading period before sending it with the
         // stats.
         EventStamp stamp = session.eventTimeFor((PeriodKey)session.periodQueue.readingPeriod);
         session.sendEvent(stamp, AnalyticsListener.EVENT_VIDEO_DISABLED, new AnalyticsEvent(stamp, stats, 20));
         break;
      }
      case 19: {
         SphericalSurfaceHost view = (SphericalSurfaceHost)this.target;
         SurfaceTexture texture = (SurfaceTexture)this.payload;
         SurfaceTexture oldTexture = view.texture;
         Surface oldSurface = view.surface;
         // Wraps the new texture in a surface, swaps both fields, and points each listener's
         // player at the new surface. Only then are the old texture and surface released, so no
         // player is still drawing to a released surface.
         Surface surface = new Surface(texture);
         view.texture = texture;
         view.surface = surface;

         for(PlayerHolder listener : view.listeners) {
            listener.player.setVideoSurface(surface);
         }

         if (oldTexture != null) {
            oldTexture.release();
         }

         if (oldSurface != null) {
            oldSurface.release();
         }
         break;
      }
      case 20: {
         Context context = (Context)this.target;
         SignalLatch latch = (SignalLatch)this.payload;
         // Publishes the audio manager in the static field before opening the latch, so threads
         // waiting on the latch see it already set.
         AudioServices.audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
         latch.open();
         break;
      }
      case 21: {
         StateHolder holder = (StateHolder)this.target;
         // Applies the transform to the current state and writes it back first. The delivery is
         // posted only while the handler's looper thread is alive; otherwise the state changes but
         // no one is told.
         Object state = holder.state = ((StateTransform)this.payload).apply(holder.state);
         StateDelivery message = new StateDelivery(holder, state, 1);
         HandlerWrapper wrapper = (HandlerWrapper)holder.handler;
         if (wrapper.handler.getLooper().getThread().isAlive()) {
            wrapper.post(message);
         }
         break;
      }
      case 22: {
         NetworkWatcher owner = (NetworkWatcher)this.target;
         Context context = (Context)this.payload;
         IntentFilter filter = new IntentFilter();
         filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
         // Registers a receiver built with kind 3 for the owner, for connectivity changes only.
         context.registerReceiver(new MultiReceiver(3, owner), filter);
         break;
      }
      case 23: {
         MultiReceiver receiver = (MultiReceiver)this.target;
         Context context = (Context)this.payload;
         NetworkWatcher owner = (NetworkWatcher)receiver.owner;
         // Maps the active network to one of C's network types. A missing connectivity manager or
         // a SecurityException gives UNKNOWN, and so does NR before Android 10.
         ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
         // GPRS and EDGE keep this value.
         int networkType = C.NETWORK_TYPE_2G;
         // Breaking out of resolved keeps the chosen type. Breaking out of unresolved, or running
         // off the end of it, reaches the UNKNOWN assignment below.
         resolved: {
            unresolved: {
               if (connectivity != null) {
                  NetworkInfo activeNetworkInfo;
                  try {
                     activeNetworkInfo = connectivity.getActiveNetworkInfo();
                  } catch (SecurityException e) {
                     break unresolved;
                  }

                  // No active or no connected network counts as offline.
                  if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                     networkType = C.NETWORK_TYPE_OFFLINE;
                     break resolved;
                  }

                  int type = activeNetworkInfo.getType();
                  if (type != ConnectivityManager.TYPE_MOBILE) {
                     if (type == ConnectivityManager.TYPE_WIFI) {
                        networkType = C.NETWORK_TYPE_WIFI;
                        break resolved;
                     }

                     // Mobile, mobile DUN and mobile HIPRI fall through to the subtype table below;
                     // Wi-Fi is WIFI, WiMAX 4G, Ethernet ETHERNET and any other type OTHER.
                     if (type != ConnectivityManager.TYPE_MOBILE_DUN
                           && type != ConnectivityManager.TYPE_MOBILE_HIPRI) {
                        if (type != ConnectivityManager.TYPE_WIMAX) {
                           if (type != ConnectivityManager.TYPE_ETHERNET) {
                              networkType = C.NETWORK_TYPE_OTHER;
                              break resolved;
                           }

                           networkType = C.NETWORK_TYPE_ETHERNET;
                           break resolved;
                        }

                        networkType = C.NETWORK_TYPE_4G;
                        break resolved;
                     }
                  }

                  // Only mobile, mobile DUN and mobile HIPRI reach here. For example, subtype LTE
                  // gives 4G, HSPA gives 3G, and an unlisted subtype gives CELLULAR_UNKNOWN.
                  switch(activeNetworkInfo.getSubtype()) {
                  case TelephonyManager.NETWORK_TYPE_GPRS:
                  case TelephonyManager.NETWORK_TYPE_EDGE:
                     break resolved;
                  case TelephonyManager.NETWORK_TYPE_UMTS:
                  case TelephonyManager.NETWORK_TYPE_CDMA:
                  case TelephonyManager.NETWORK_TYPE_EVDO_0:
                  case TelephonyManager.NETWORK_TYPE_EVDO_A:
                  case TelephonyManager.NETWORK_TYPE_1xRTT:
                  case TelephonyManager.NETWORK_TYPE_HSDPA:
                  case TelephonyManager.NETWORK_TYPE_HSUPA:
                  case TelephonyManager.NETWORK_TYPE_HSPA:
                  case TelephonyManager.NETWORK_TYPE_IDEN:
                  case TelephonyManager.NETWORK_TYPE_EVDO_B:
                  case TelephonyManager.NETWORK_TYPE_EHRPD:
                  case TelephonyManager.NETWORK_TYPE_HSPAP:
                  case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                     networkType = C.NETWORK_TYPE_3G;
                     break resolved;
                  case TelephonyManager.NETWORK_TYPE_LTE:
                     networkType = C.NETWORK_TYPE_4G;
                     break resolved;
                  case TelephonyManager.NETWORK_TYPE_IWLAN:
                     networkType = C.NETWORK_TYPE_WIFI;
                     break resolved;
                  // NR counts as 5G SA only from Android 10; on older releases it leaves the inner
                  // block and ends as UNKNOWN.
                  case TelephonyManager.NETWORK_TYPE_NR:
                     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        networkType = C.NETWORK_TYPE_5G_SA;
                        break resolved;
                     }
                     break;
                  default:
                     networkType = C.NETWORK_TYPE_CELLULAR_UNKNOWN;
                     break resolved;
                  }
               }
            }

            networkType = C.NETWORK_TYPE_UNKNOWN;
         }

         // On Android 12 and up, 4G is not reported directly: a telephony callback is registered
         // and unregistered at once so the callback can deliver the final type. If telephony
         // throws, 4G is reported as is.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && networkType == C.NETWORK_TYPE_4G) {
            try {
               TelephonyManager telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
               Objects.requireNonNull(telephony);
               DisplayInfoCallback callback = new DisplayInfoCallback(owner);
               // Registering and unregistering at once leaves the callback, running on the owner's
               // executor, to report the type.
               telephony.registerTelephonyCallback(owner.executor, callback);
               telephony.unregisterTelephonyCallback(callback);
            } catch (RuntimeException e) {
               // A missing telephony service fails requireNonNull, and failed registration also
               // lands here; either way 4G is reported unchanged.
               owner.updateType(C.NETWORK_TYPE_4G);
            }
         } else {
            // Every type other than 4G on Android 12 and up is reported directly.
            owner.updateType(networkType);
         }
         break;
      }
      case 24: {
         WakeLockTask task = (WakeLockTask)this.target;
         AtomicBoolean acquired = (AtomicBoolean)this.payload;
         Relay owner = task.relay;
         Objects.requireNonNull(owner);
         // Does nothing when the flag is false. Otherwise the release runs on a new named thread
         // with the same owner and flag, off the calling thread.
         if (acquired.get()) {
            new Thread(new PayloadTask(25, owner, acquired), "ExoPlayer:WakeLockManager").start();
         }
         break;
      }
      case 25: {
         Relay owner = (Relay)this.target;
         AtomicBoolean acquired = (AtomicBoolean)this.payload;
         // Checks the flag again under the owner's monitor, because it may have changed between
         // the check in kind 24 and this thread running. A null lock is skipped.
         synchronized(owner) {
            if (acquired.get()) {
               PowerManager.WakeLock lock = (PowerManager.WakeLock)owner.target;
               if (lock != null) {
                  lock.release();
               }
            }
         }
         break;
      }
      case 26:
         ((ResourcesCompat.FontCallback)this.target).onFontRetrieved((Typeface)this.payload);
         break;
      case 27: {
         PlayerCore core = (PlayerCore)this.target;
         PlaybackUpdate update = (PlaybackUpdate)this.payload;
         // Subtracts this update's acknowledgements and applies state only once the count reaches
         // zero. With 2 pending, an update carrying 1 leaves 1 and applies nothing; the next one
         // carrying 1 reaches 0 and applies.
         int remaining = core.pendingOperationAcks -= update.operationAcks;
         // A discontinuity is remembered across updates until the count reaches zero; a later one
         // overwrites the earlier reason.
         if (update.positionDiscontinuity) {
            core.pendingDiscontinuityReason = update.discontinuityReason;
            core.pendingDiscontinuity = true;
         }

         if (remaining == 0) {
            MediaTimeline timeline = ((PlaybackState)update.playbackState).timeline;
            // When the timeline goes from non-empty to empty, the masked index is cleared and the
            // masked position reset to zero.
            if (!core.playbackInfo.timeline.isEmpty() && timeline.isEmpty()) {
               core.maskingWindowIndex = C.INDEX_UNSET;
               core.maskingPositionMs = 0L;
            }

            if (!timeline.isEmpty()) {
               List list = Arrays.asList(((PlaylistTimeline)timeline).timelines);
               // The playlist's per-source timelines must match the holders one to one, since each
               // is assigned by index.
               Assertions.checkState(list.size() == core.sourceHolders.size());

               for(int i = 0; i < list.size(); ++i) {
                  ((SourceHolder)core.sourceHolders.get(i)).timeline = (MediaTimeline)list.get(i);
               }
            }

            boolean resetPosition;
            long positionUs;
            int mediaItemIndex;
            if (core.pendingDiscontinuity) {
               boolean bothEmpty = ((PlaybackState)update.playbackState).timeline.isEmpty() && core.playbackInfo.timeline.isEmpty();
               boolean isSameMediaItem = ((PlaybackState)update.playbackState).periodKey.equals(core.playbackInfo.periodKey);
               boolean samePosition = ((PlaybackState)update.playbackState).discontinuityStartUs == core.playbackInfo.positionUs;
               // No reset when both timelines are empty, or when the period key matches and the
               // discontinuity start equals the current position. Any other discontinuity resets
               // the position.
               resetPosition = !(bothEmpty || isSameMediaItem && samePosition);
               if (resetPosition) {
                  mediaItemIndex = core.currentWindowIndex();
                  if (!timeline.isEmpty() && !((PlaybackState)update.playbackState).periodKey.isAd()) {
                     PlaybackState state = (PlaybackState)update.playbackState;
                     PeriodKey period = state.periodKey;
                     long periodPos = state.discontinuityStartUs;
                     Object periodUid = period.uid;
                     TimelinePeriod window = core.scratchPeriod;
                     timeline.getPeriod(periodUid, window);
                     // For content periods the position is the discontinuity start plus the
                     // period's window offset: 5,000,000 plus 2,000,000 gives 7,000,000 µs. Ads
                     // and empty timelines use the raw start.
                     positionUs = periodPos + window.windowOffsetUs;
                  } else {
                     positionUs = ((PlaybackState)update.playbackState).discontinuityStartUs;
                  }
               } else {
                  // An unset time is passed along with an unset index when no reset applies.
                  positionUs = C.TIME_UNSET;
                  mediaItemIndex = C.INDEX_UNSET;
               }
            } else {
               resetPosition = false;
               positionUs = C.TIME_UNSET;
               mediaItemIndex = C.INDEX_UNSET;
            }

            // The flag is cleared before the update, but the reason is left as is and passed
            // along.
            core.pendingDiscontinuity = false;
            core.updatePlaybackInfo((PlaybackState)update.playbackState, Player.TIMELINE_CHANGE_REASON_SOURCE_UPDATE, resetPosition, core.pendingDiscontinuityReason, positionUs, mediaItemIndex, false);
         }
         break;
      }
      case 28: {
         MetricsRecorder reporter = (MetricsRecorder)this.target;
         TrackChangeEvent event = (TrackChangeEvent)this.payload;
         // Hands the track change to the recorder's playback session.
         reporter.playbackSession.reportTrackChangeEvent(event);
         break;
      }
      default: {
         MetricsRecorder reporter = (MetricsRecorder)this.target;
         NetworkEvent event = (NetworkEvent)this.payload;
         // Every kind not listed above lands here and is treated as a network event for the
         // recorder.
         reporter.playbackSession.reportNetworkEvent(event);
      }
      }

   }
}
