/*
 * Runs a full-screen media player: it turns a JSON launch payload into a list of items and a
 * current index, builds an ExoPlayer with an HLS or progressive source for that item, and turns
 * remote keys, touch gestures and player callbacks into seeking, channel zapping, retries and
 * overlay changes. All delayed work (retries, deferred seeks, number entry, hiding the OSD and
 * banner, progress) runs on one main-looper handler that shares state with the lifecycle methods.
 * The lifecycle order matters: onCreate binds views and parses the payload, onStart builds the
 * player, onStop saves the position and releases it, and onNewIntent swaps in a new payload
 * without recreating the screen. Events go out as JSON through ActivityTracker.dispatchJsonOnMain,
 * and public static accessors at the end let the listener, task and gesture classes reach private
 * members.
 */
package com.zendalio.app;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerControlView;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.shell.ActivityTracker;
import app.shell.AppExecutors;
import app.shell.CrashReports;
import app.shell.MediaItem;
import app.shell.PlayerClickListener;
import app.shell.PlayerGestureListener;
import app.shell.PlayerPlaybackListener;
import app.shell.PlayerTask;
import app.shell.ProgressTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Full-screen ExoPlayer screen started with a JSON payload in {@link #EXTRA_JSON}. Handles
 * remote-control keys and touch gestures, channel zapping through a live list, automatic
 * reconnects, and reports playback events back to the WebView.
 */
public class PlayerActivity extends AppCompatActivity {

  /**
   * Intent extra that holds the JSON launch payload; when it is missing or blank, parseIntent
   * builds the payload from separate string extras instead.
   */
  public static final String EXTRA_JSON = "json";

  private static final String TAG = "ZendaLio";
  /**
   * Sent as the User-Agent on media HTTP requests and logo loads unless the payload carries a
   * non-blank userAgent.
   */
  private static final String DEFAULT_UA = "VLC/3.0.20 LibVLC/3.0.20";
  private static final long OSD_MS = 1200L;
  private static final long BANNER_MS = 3500L;
  /**
   * Each digit restarts this delay, so a number is committed only after a pause this long since
   * the last digit.
   */
  private static final long NUMBER_TIMEOUT_MS = 1500L;
  private static final long SEEK_STEP_MS = 10_000L;
  /**
   * Repeated seek keys only move pendingSeekMs, and the player seeks once after this quiet period.
   */
  private static final long SEEK_COMMIT_DELAY_MS = 450L;
  /**
   * Delay before the first progress post in onStart.
   */
  public static final long PROGRESS_INTERVAL_MS = 15_000L;
  /**
   * With backoff doubling from one second, the retries wait 1 s, 2 s and 4 s before the error
   * panel shows.
   */
  private static final int MAX_RETRIES = 3;

  // ── extras → state ─────────────────────────────────────────────────────

  private final List<MediaItem> items = new ArrayList<>();
  /**
   * True only when the payload had a non-empty list; zapping and the index field in events depend
   * on it.
   */
  private boolean hasList;
  private boolean isLive;
  private String type = "movie";
  private String userAgent = DEFAULT_UA;
  /**
   * Position of the playing entry in items; after a successful parse it is always a valid index.
   */
  private int index;
  /**
   * Parsed from startPositionSec, for example 90.5 becomes 90500; zero means no requested start.
   */
  private long startPositionMs;

  // ── playback ───────────────────────────────────────────────────────────

  private ExoPlayer player;
  /**
   * Start position that initializePlayer passes to loadCurrent; TIME_UNSET starts at the default
   * position. onStop updates it for VOD so a stop/start cycle resumes where playback was.
   */
  private long resumePositionMs = C.TIME_UNSET;
  /**
   * Last known position and duration, kept outside the player so emit can still report them after
   * the player has been released.
   */
  private long lastPositionMs;
  private long lastDurationMs = C.TIME_UNSET;
  private boolean ended;
  /**
   * Keeps onStop and onDestroy from both sending "closed" for the same item.
   */
  private boolean closedEmitted;
  /**
   * Number of automatic retries used for the current item; scheduleRetry compares it with
   * MAX_RETRIES.
   */
  private int retryCount;
  /**
   * Set only when isHls chose HLS purely by guessing from an extensionless live URL; handleError
   * reads it to decide on the progressive fallback.
   */
  private boolean usedHlsGuess;
  /**
   * Makes buildMediaSource skip HLS detection; set after a failed guess and cleared when a new
   * item starts.
   */
  private boolean forceProgressive;
  private boolean wasPlayingBeforePause;
  private boolean isTv;
  /**
   * Kept on the activity so the chosen aspect mode survives a rebuilt player.
   */
  private int resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
  /**
   * Accumulated seek target while keys are held; TIME_UNSET means no seek is waiting.
   */
  private long pendingSeekMs = C.TIME_UNSET;
  // Every keyDown the native handler consumes sets this to its keyCode so the matching
  // keyUp is swallowed too.
  private int consumedKeyCode = 0;
  /**
   * Channel digits typed so far; commitNumber reads and clears it.
   */
  private final StringBuilder numberBuffer = new StringBuilder();

  /**
   * Bound to the main looper, so every posted runnable runs on the UI thread and may touch views.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  // ── views ──────────────────────────────────────────────────────────────

  private PlayerView playerView;
  private PlayerControlView controls;
  private TextView osdView;
  private TextView numberEntryView;
  private View bannerView;
  private TextView bannerNumber;
  private TextView bannerTitle;
  private ImageView bannerLogo;
  private View errorPanel;
  private TextView errorText;
  private TextView retryButton;
  private TextView titleView;
  private TextView subtitleView;
  private TextView liveBadge;
  private View timeRow;
  private View playPauseButton;
  private TextView aspectButton;

  // ── listener + runnables ───────────────────────────────────────────────

  private final Player.Listener playerListener =
      new PlayerPlaybackListener(this);

  /**
   * Each runnable is removed before it is posted again, so at most one copy of each is waiting at
   * a time.
   */
  private final Runnable retryRunnable = new PlayerTask(this, 3);
  private final Runnable commitNumberRunnable = new PlayerTask(this, 4);
  private final Runnable hideOsdRunnable = new PlayerTask(this, 5);
  private final Runnable hideBannerRunnable = new PlayerTask(this, 0);
  private final Runnable commitSeekRunnable = new PlayerTask(this, 1);

  private final Runnable progressRunnable = new ProgressTask(this);

  // ── launching ──────────────────────────────────────────────────────────

  public static void start(Context context, String json) {
    // SINGLE_TOP sends a new payload to onNewIntent when this screen is already on top, instead of
    // stacking a second player; NEW_TASK is needed when the caller is not an Activity.
    Intent intent = new Intent(context, PlayerActivity.class);
    intent.putExtra(EXTRA_JSON, json);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    if (!(context instanceof Activity)) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    context.startActivity(intent);
  }

  // ── lifecycle ──────────────────────────────────────────────────────────

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Decided once here; it controls whether onPause pauses playback and whether the controls pull
    // focus when shown.
    isTv = AGNativeBridge.isTvDevice(this);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // On API 28 and later the video may draw into the display cutout along the short edges.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      WindowManager.LayoutParams params = getWindow().getAttributes();
      params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      getWindow().setAttributes(params);
    }
    setContentView(R.layout.activity_ag_player);
    hideSystemUi();
    // Views must be bound before parsing, because applyItemUi and the error panel write to them.
    bindViews();

    if (!parseIntent(getIntent())) {
      // Nothing playable: tell the user and close.
      Toast.makeText(this, R.string.ag_player_unavailable, Toast.LENGTH_SHORT).show();
      finish();
      return;
    }
    // A start position that is not positive leaves the player at its default position.
    resumePositionMs = startPositionMs > 0 ? startPositionMs : C.TIME_UNSET;
    // Registers this instance with ActivityTracker; onDestroy clears it.
    ActivityTracker.track(this);
    applyItemUi();
  }

  @Override
  public void onStart() {
    super.onStart();
    // The player is built here and not in onCreate, so each stop/start cycle rebuilds it at
    // resumePositionMs; after a failed parse items is empty and nothing is built.
    if (player == null && !items.isEmpty()) {
      initializePlayer();
    }
    // Removing first keeps repeated onStart calls from stacking progress posts.
    handler.removeCallbacks(progressRunnable);
    handler.postDelayed(progressRunnable, PROGRESS_INTERVAL_MS);
  }

  @Override
  public void onStop() {
    super.onStop();
    handler.removeCallbacks(progressRunnable);
    // The position is captured before release, because the "closed" or "progress" event and the
    // resume point all read it.
    capturePosition();
    if (isFinishing()) {
      emitClosedOnce();
    } else if (!isLive && player != null) {
      emit("progress", null); // position checkpoint
    }
    // Remember where we were so re-opening the screen can resume (VOD only). A finished
    // title is not resumed.
    if (!isLive && lastPositionMs > 0 && !ended) {
      // Example: stopping at 754 s into a film makes the next onStart load at 754000 ms, while a
      // title that has ended restarts from its default position.
      resumePositionMs = lastPositionMs;
    }
    releasePlayer();
  }

  @Override
  public void onDestroy() {
    // Clears every pending runnable so none of them runs against views or a player after destroy.
    handler.removeCallbacksAndMessages(null);
    if (isFinishing()) {
      // Guarded by closedEmitted, so a "closed" already sent in onStop is not sent twice.
      emitClosedOnce();
    }
    releasePlayer();
    ActivityTracker.clear(this);
    super.onDestroy();
  }

  @Override
  public void onResume() {
    super.onResume();
    hideSystemUi();
    // Only non-TV devices pause in onPause, so only they resume here.
    if (!isTv && player != null && wasPlayingBeforePause) {
      player.play();
    }
    // Cleared every time so a stale flag cannot restart playback on a later resume.
    wasPlayingBeforePause = false;
  }

  @Override
  public void onPause() {
    super.onPause();
    // TV devices keep playing through onPause and stop only when onStop releases the player; a
    // finishing activity is left alone.
    if (!isTv && player != null && !isFinishing()) {
      wasPlayingBeforePause = player.getPlayWhenReady();
      player.pause();
    }
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // The order matters: the old item's position is captured and its "closed" is sent before
    // parseIntent replaces items, because emit reads current().
    setIntent(intent);
    capturePosition();
    emit("closed", null);
    releasePlayer();
    // Re-armed so the new item can send its own "closed" later.
    closedEmitted = false;
    if (!parseIntent(intent)) {
      finish();
      return;
    }
    // Clears the ended flag, retries, the progressive fallback and the old position so they do not
    // carry over to the new item.
    resetPlaybackState();
    resumePositionMs = startPositionMs > 0 ? startPositionMs : C.TIME_UNSET;
    applyItemUi();
    // releasePlayer has just nulled the player, so this builds a fresh one at once, and a later
    // onStart sees a player and skips its own build.
    initializePlayer();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) hideSystemUi();
  }

  // ── intent / state ─────────────────────────────────────────────────────

  private boolean parseIntent(Intent intent) {
    // Every field is reset first, so a failed parse leaves no stale list or index; the method
    // returns true only when the selected item has a non-empty URL, and any exception returns
    // false.
    items.clear();
    hasList = false;
    index = 0;
    type = "movie";
    userAgent = DEFAULT_UA;
    startPositionMs = 0;
    if (intent == null) return false;
    try {
      JSONObject payload;
      String json = intent.getStringExtra(EXTRA_JSON);
      if (json != null && !json.trim().isEmpty()) {
        payload = new JSONObject(json);
      } else {
        // Fall back to individual string extras.
        payload = new JSONObject();
        // In the fallback every value is read as a string; optDouble still turns a numeric string
        // such as "42" for startPositionSec into a number.
        for (String k : new String[] {"url", "title", "subtitle", "type", "id", "logo",
            "userAgent", "startPositionSec"}) {
          String v = intent.getStringExtra(k);
          if (v != null) payload.put(k, v);
        }
        // A data URI on the intent supplies the URL only when no url extra was given.
        if (intent.getData() != null && !payload.has("url")) {
          payload.put("url", intent.getData().toString());
        }
      }

      MediaItem current = new MediaItem();
      current.url = payload.optString("url", "").trim();
      current.title = payload.optString("title", "");
      current.subtitle = payload.optString("subtitle", "");
      current.id = payload.optString("id", "");
      current.logo = payload.optString("logo", "");

      // Lowercased with a fixed locale so "LIVE" matches "live" on every device locale.
      type = payload.optString("type", "movie").toLowerCase(Locale.US);
      isLive = "live".equals(type);
      String ua = payload.optString("userAgent", "").trim();
      if (!ua.isEmpty()) userAgent = ua;
      double start = payload.optDouble("startPositionSec", 0);
      // NaN and values that are not positive are ignored, so startPositionMs stays 0.
      if (!Double.isNaN(start) && start > 0) startPositionMs = (long) (start * 1000);

      // Entries that are not JSON objects are skipped, so list indices can differ from the
      // payload's positions.
      JSONArray list = payload.optJSONArray("list");
      if (list != null && list.length() > 0) {
        for (int i = 0; i < list.length(); i++) {
          JSONObject o = list.optJSONObject(i);
          if (o == null) continue;
          MediaItem item = new MediaItem();
          item.url = o.optString("url", "").trim();
          item.title = o.optString("title", "");
          item.subtitle = o.optString("subtitle", "");
          item.id = o.optString("id", "");
          item.logo = o.optString("logo", "");
          items.add(item);
        }
      }

      if (!items.isEmpty()) {
        hasList = true;
        // An index that is missing or out of range falls back to searching for an entry with the
        // same id, then the same URL, and the first match wins; for example index 7 with three
        // entries triggers the search.
        int idx = payload.optInt("index", -1);
        if (idx < 0 || idx >= items.size()) {
          idx = -1;
          for (int i = 0; i < items.size(); i++) {
            MediaItem candidate = items.get(i);
            boolean sameId = !current.id.isEmpty() && current.id.equals(candidate.id);
            boolean sameUrl = !current.url.isEmpty() && current.url.equals(candidate.url);
            if (sameId || sameUrl) {
              idx = i;
              break;
            }
          }
        }
        // If the launched item has no URL, nothing is inserted and index 0 selects the first list
        // entry.
        if (idx < 0) {
          // The launched item is not in the list: put it first.
          if (!current.url.isEmpty()) items.add(0, current);
          idx = 0;
        }
        // The launched item's non-empty fields overwrite the matching list entry; empty ones keep
        // the list's values.
        index = idx;
        MediaItem target = items.get(index);
        // The payload's own fields win for the launched item; list entries fill the gaps.
        if (!current.url.isEmpty()) target.url = current.url;
        if (!current.title.isEmpty()) target.title = current.title;
        if (!current.subtitle.isEmpty()) target.subtitle = current.subtitle;
        if (!current.id.isEmpty()) target.id = current.id;
        if (!current.logo.isEmpty()) target.logo = current.logo;
      } else {
        // Without a list the launched item is the only entry, index stays 0 and hasList stays
        // false.
        items.add(current);
      }
      return !items.get(index).url.isEmpty();
    } catch (Exception e) {
      Log.w(TAG, "Invalid player intent", e);
      return false;
    }
  }

  private MediaItem current() {
    return items.get(index);
  }

  /**
   * Zapping needs a live stream, a list and at least two entries; a list of one disables it.
   */
  private boolean canZap() {
    return isLive && hasList && items.size() > 1;
  }

  private void applyItemUi() {
    if (items.isEmpty()) return;
    MediaItem item = current();
    String title = item.title;
    // Channel numbers are one-based, so index 4 shows as "5. Title".
    if (canZap()) title = (index + 1) + ". " + title;
    titleView.setText(title);
    subtitleView.setText(item.subtitle);
    subtitleView.setVisibility(TextUtils.isEmpty(item.subtitle) ? View.GONE : View.VISIBLE);
    liveBadge.setVisibility(isLive ? View.VISIBLE : View.GONE);
    // Live streams show the live badge and hide the position/duration row.
    timeRow.setVisibility(isLive ? View.GONE : View.VISIBLE);
  }

  // ── player setup ───────────────────────────────────────────────────────

  private void bindViews() {
    playerView = findViewById(R.id.ag_player_view);
    controls = findViewById(R.id.ag_controls);
    osdView = findViewById(R.id.ag_osd);
    numberEntryView = findViewById(R.id.ag_number_entry);
    bannerView = findViewById(R.id.ag_banner);
    bannerNumber = findViewById(R.id.ag_banner_number);
    bannerTitle = findViewById(R.id.ag_banner_title);
    bannerLogo = findViewById(R.id.ag_banner_logo);
    errorPanel = findViewById(R.id.ag_error);
    errorText = findViewById(R.id.ag_error_text);
    retryButton = findViewById(R.id.ag_error_retry);
    // These ids are looked up inside the control view, not the activity root.
    titleView = controls.findViewById(R.id.ag_title);
    subtitleView = controls.findViewById(R.id.ag_subtitle);
    liveBadge = controls.findViewById(R.id.ag_live_badge);
    timeRow = controls.findViewById(R.id.ag_time_row);
    playPauseButton = controls.findViewById(R.id.exo_play_pause);
    aspectButton = controls.findViewById(R.id.ag_btn_aspect);

    controls.findViewById(R.id.ag_btn_audio).setOnClickListener(new PlayerClickListener(this, 0));
    controls.findViewById(R.id.ag_btn_subs).setOnClickListener(new PlayerClickListener(this, 1));
    aspectButton.setOnClickListener(new PlayerClickListener(this, 2));
    retryButton.setOnClickListener(new PlayerClickListener(this, 3));

    // Controls hide on their own four seconds after they were last shown.
    controls.setShowTimeoutMs(4000);
    // On TV, move focus to play/pause when the controls appear and focus is outside them.
    controls.addVisibilityListener(visibility -> {
      // Focus moves only when it is outside the controls, so a button the user is already on keeps
      // focus.
      if (visibility == View.VISIBLE && isTv) {
        View focused = getCurrentFocus();
        if (focused == null || !isDescendant(controls, focused)) {
          View play = playPauseButton;
          if (play != null) play.requestFocus();
        }
      }
    });
    // Controls start hidden; keys and gestures bring them up.
    controls.hideImmediately();

    // Touch gestures on the overlay; a finished touch is also reported as a click.
    final GestureDetector detector =
        new GestureDetector(this, new PlayerGestureListener(this));
    // The overlay consumes every touch, and calling performClick on ACTION_UP keeps click handling
    // consistent with a listener that returns true.
    findViewById(R.id.ag_gesture).setOnTouchListener((v, event) -> {
      detector.onTouchEvent(event);
      if (event.getAction() == MotionEvent.ACTION_UP) {
        v.performClick();
      }
      return true;
    });
  }

  /**
   * Walks up the parent chain; it stops when a parent is not a View, such as the window root,
   * before the cast at the loop step could fail.
   */
  private static boolean isDescendant(View ancestor, View view) {
    for (; view != null; view = (View) view.getParent()) {
      if (view == ancestor) {
        return true;
      }
      if (!(view.getParent() instanceof View)) {
        return false;
      }
    }
    return false;
  }

  private void initializePlayer() {
    // A no-op when a player already exists or there is nothing to play, so onStart, onNewIntent
    // and retryFromUser can all call it.
    if (player != null || items.isEmpty()) return;

    // Platform decoders only; fall back to another decoder when one fails to initialize.
    DefaultRenderersFactory renderersFactory =
        new DefaultRenderersFactory(this)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
            .setEnableDecoderFallback(true);

    // The seek increments apply to the controls' own seek-back and seek-forward buttons.
    player = new ExoPlayer.Builder(this, renderersFactory)
        .setSeekBackIncrementMs(SEEK_STEP_MS)
        .setSeekForwardIncrementMs(SEEK_STEP_MS)
        .build();
    // Handle audio focus so other apps duck or pause this player and vice versa.
    player.setAudioAttributes(
        new AudioAttributes.Builder()
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .setUsage(C.USAGE_MEDIA)
            .build(),
        true);
    // Playback pauses when audio output becomes noisy, such as headphones being unplugged.
    player.setHandleAudioBecomingNoisy(true);
    player.addListener(playerListener);
    playerView.setPlayer(player);
    controls.setPlayer(player);
    // The saved resize mode is reapplied because the view is reused across player rebuilds.
    playerView.setResizeMode(resizeMode);
    loadCurrent(resumePositionMs);
  }

  /**
   * Builds a fresh source for current() and replaces whatever was playing; hideError runs first so
   * a retry or zap clears the error panel.
   */
  private void loadCurrent(long startAtMs) {
    if (player == null) return;
    MediaItem item = current();
    hideError();
    MediaSource source = buildMediaSource(item);
    // Live streams and unset or non-positive starts reset to the default position; for example
    // startAtMs 754000 on VOD starts 754 s in.
    if (isLive || startAtMs == C.TIME_UNSET || startAtMs <= 0) {
      player.setMediaSource(source, true);
    } else {
      player.setMediaSource(source, startAtMs);
    }
    player.prepare();
    player.setPlayWhenReady(true);
  }

  /**
   * Builds an HTTP source with the chosen User-Agent, redirects across http/https and 15 s connect
   * / 30 s read timeouts; wrapping it in DefaultDataSource also handles local and content URIs.
   */
  private MediaSource buildMediaSource(MediaItem item) {
    DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
        .setUserAgent(userAgent)
        .setAllowCrossProtocolRedirects(true)
        .setConnectTimeoutMs(15_000)
        .setReadTimeoutMs(30_000);
    DataSource.Factory dsFactory =
        new DefaultDataSource.Factory(this, httpFactory);

    androidx.media3.common.MediaItem mediaItem =
        new androidx.media3.common.MediaItem.Builder()
            .setUri(Uri.parse(item.url))
            .setMediaId(item.id)
            .setMediaMetadata(
                new androidx.media3.common.MediaMetadata.Builder()
                    .setTitle(item.title)
                    .build())
            .build();

    // Cleared before isHls runs, because isHls sets it only on its guess path.
    usedHlsGuess = false;
    boolean hls = !forceProgressive && isHls(item.url);
    if (hls) {
      HlsMediaSource.Factory factory =
          new HlsMediaSource.Factory(dsFactory);
      // Chunkless preparation lets the player prepare from the playlist without first loading
      // media chunks.
      factory.setAllowChunklessPreparation(true);
      return factory.createMediaSource(mediaItem);
    }
    // Everything else plays as a progressive stream.
    DefaultExtractorsFactory extractors = new DefaultExtractorsFactory();
    // Constant-bitrate seeking allows seeking in files that carry no seek index; the TS flag lets
    // playback start from keyframes that are not IDR frames.
    extractors.setConstantBitrateSeekingEnabled(true);
    extractors.setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES);
    return new ProgressiveMediaSource.Factory(dsFactory, extractors)
        .createMediaSource(mediaItem);
  }

  private boolean isHls(String url) {
    String lower = url.toLowerCase(Locale.US);
    Uri uri = Uri.parse(url);
    String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.US);
    if (path.endsWith(".m3u8") || path.endsWith(".m3u") || path.contains(".m3u8")) return true;
    String query = uri.getQuery() != null ? uri.getQuery().toLowerCase(Locale.US) : "";
    if (query.contains("m3u8")) return true;
    // An /hls/ path segment without a media-file extension is treated as HLS.
    if (lower.contains("/hls/") && !path.endsWith(".ts") && !path.endsWith(".mp4")
        && !path.endsWith(".mkv")) return true;
    // Live URLs without a file extension are guessed to be HLS playlists.
    if (isLive) {
      String last = uri.getLastPathSegment();
      // A URL with no path segment also counts as extensionless here.
      if (last == null || !last.contains(".")) {
        usedHlsGuess = true;
        return true;
      }
    }
    return false;
  }

  private void releasePlayer() {
    // Pending retries and deferred seeks are cancelled even when there is no player, so none of
    // them fires against a later player for a different item.
    handler.removeCallbacks(retryRunnable);
    handler.removeCallbacks(commitSeekRunnable);
    pendingSeekMs = C.TIME_UNSET;
    if (player == null) return;
    ExoPlayer current = player;
    // The listener and views are detached before release, so the released player sends no further
    // callbacks to this activity.
    current.removeListener(playerListener);
    controls.setPlayer(null);
    playerView.setPlayer(null);
    current.release();
    player = null;
  }

  // ── playback behaviour ─────────────────────────────────────────────────

  private void capturePosition() {
    // Negative positions and unknown durations are ignored, so the last good values survive; ended
    // is only ever set here, never cleared.
    if (player == null) return;
    long position = player.getCurrentPosition();
    long duration = player.getDuration();
    if (position >= 0) lastPositionMs = position;
    if (duration != C.TIME_UNSET && duration > 0) lastDurationMs = duration;
    if (player.getPlaybackState() == Player.STATE_ENDED) ended = true;
  }

  /**
   * Called whenever a different item starts, so retries, the progressive fallback and the old
   * position never carry over between items.
   */
  private void resetPlaybackState() {
    ended = false;
    retryCount = 0;
    forceProgressive = false;
    lastPositionMs = 0;
    lastDurationMs = C.TIME_UNSET;
    handler.removeCallbacks(retryRunnable);
    hideError();
  }

  /**
   * The user gets a full retry budget again; a released player is rebuilt, otherwise the current
   * source is prepared again.
   */
  private void retryFromUser() {
    hideError();
    retryCount = 0;
    if (player == null) {
      initializePlayer();
    } else {
      runStopOrRetry();
    }
  }

  /**
   * Live streams and VOD end differently: live goes through the retry path, and once retries are
   * used up showError(null) reports message "ENDED" with code 0.
   */
  private void onEnded() {
    if (isLive) {
      // A live stream should not end; treat it as a dropout and retry.
      scheduleRetry(null);
      return;
    }
    ended = true;
    // The final position is captured before any event so the last progress reports the finished
    // episode.
    capturePosition();
    // Episodes advance to the next list item; anything else closes the player.
    if (hasList && "episode".equals(type) && index + 1 < items.size()) {
      // Sent before playIndex changes index, because emit describes current().
      emit("progress", null);
      playIndex(index + 1, true);
      return;
    }
    finish();
  }

  /**
   * A stream that fell behind the live window jumps to the live edge and prepares again without
   * using a retry.
   */
  private void handleError(PlaybackException error) {
    Log.w(TAG, "Playback error " + error.getErrorCodeName(), error);
    if (player == null) return;
    int code = error.errorCode;
    if (code == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
      player.seekToDefaultPosition();
      player.prepare();
      return;
    }
    // A guessed HLS URL failed to parse: retry once as a progressive stream.
    if (usedHlsGuess && !forceProgressive && isParsingError(code)) {
      // forceProgressive makes this fallback happen once per item; a second parsing failure goes
      // on to the branches below.
      forceProgressive = true;
      loadCurrent(C.TIME_UNSET);
      return;
    }
    // Codes 2000-2999 are network / IO errors.
    boolean networkError = code >= PlaybackException.ERROR_CODE_IO_UNSPECIFIED
        && code < 3000;
    // Live streams retry on any error; VOD retries only on network errors, and other VOD errors go
    // straight to the error panel.
    if (isLive || networkError) {
      scheduleRetry(error);
    } else {
      showError(error);
    }
  }

  /**
   * Only malformed or unsupported container and manifest errors count, which are the failures a
   * wrong HLS guess produces.
   */
  private static boolean isParsingError(int code) {
    return code == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED
        || code == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED
        || code == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED
        || code == PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED;
  }

  /**
   * Re-prepares the source already set on the player; a no-op when there is no player.
   */
  private void runStopOrRetry() {
    if (player == null) return;
    // Live streams restart at the default position; then prepare and play again.
    if (isLive) {
      player.seekToDefaultPosition();
    }
    player.prepare();
    player.play();
  }

  /** Retries with exponential backoff up to {@link #MAX_RETRIES} times, then shows the error. */
  private void scheduleRetry(PlaybackException error) {
    // Example: the first call waits 1000 ms, the second 2000 ms, the third 4000 ms, and the fourth
    // shows the error; retryCount is reset by resetPlaybackState, retryFromUser or
    // resetRetryCount.
    if (retryCount >= MAX_RETRIES) {
      showError(error);
      return;
    }
    retryCount++;
    long delay = 1000L << (retryCount - 1);
    // The OSD stays up 800 ms longer than the delay, so the message is still visible when the
    // retry fires.
    showOsd("Reconnecting (" + retryCount + "/" + MAX_RETRIES + ")…", delay + 800L);
    handler.removeCallbacks(retryRunnable);
    handler.postDelayed(retryRunnable, delay);
  }

  // ── controls / keys ────────────────────────────────────────────────────

  private void togglePause() {
    // A finished item restarts from its default position, and an idle player (after an error) is
    // prepared before play.
    if (player == null) return;
    if (player.isPlaying()) {
      player.pause();
    } else {
      if (player.getPlaybackState() == Player.STATE_ENDED) {
        player.seekToDefaultPosition();
      }
      if (player.getPlaybackState() == Player.STATE_IDLE) player.prepare();
      player.play();
    }
  }

  /**
   * A consumed keyDown records its code so the matching keyUp is swallowed too; only one code is
   * tracked, so a second consumed key overwrites the first.
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    int action = event.getAction();
    if (action == KeyEvent.ACTION_DOWN) {
      if (handleKeyDown(event)) {
        consumedKeyCode = event.getKeyCode();
        return true;
      }
    } else if (action == KeyEvent.ACTION_UP && event.getKeyCode() == consumedKeyCode) {
      consumedKeyCode = 0;
      return true;
    }
    // Any keyDown that reaches normal dispatch while the controls are showing calls show() on them
    // first.
    if (action == KeyEvent.ACTION_DOWN && controls.isVisible()) {
      controls.show();
    }
    return super.dispatchKeyEvent(event);
  }

  /**
   * Returns true when the key was handled here; false lets normal dispatch move focus inside the
   * controls or dialogs.
   */
  private boolean handleKeyDown(KeyEvent event) {
    int keyCode = event.getKeyCode();
    boolean errorShown = errorPanel.getVisibility() == View.VISIBLE;
    int digit;
    // Top-row and numpad digits map to 0-9; any other key gives -1.
    if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
      digit = keyCode - KeyEvent.KEYCODE_0;
    } else if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
      digit = keyCode - KeyEvent.KEYCODE_NUMPAD_0;
    } else {
      digit = -1;
    }
    // Digits are consumed only while zapping is possible; otherwise they go through normal
    // dispatch.
    if (digit >= 0) {
      if (canZap()) {
        onDigit(digit);
        return true;
      }
      return false;
    }

    switch (keyCode) {
      case KeyEvent.KEYCODE_HEADSETHOOK:
      case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        togglePause();
        showControls();
        return true;
      case KeyEvent.KEYCODE_MENU:
      case KeyEvent.KEYCODE_GUIDE:
      case KeyEvent.KEYCODE_INFO:
        // All three keys show the controls, but only INFO also shows the channel banner.
        if (canZap() && keyCode == KeyEvent.KEYCODE_INFO) {
          showBanner();
        }
        showControls();
        return true;
      case KeyEvent.KEYCODE_MEDIA_REWIND:
        if (!isLive) {
          // Adding 6 to the repeat count moves seekStep straight into its faster tiers: the first
          // press steps 30 s, and from the 14th repeat on each step is 60 s. These keys are
          // consumed even on live streams, where they do nothing.
          seekStep(-1, event.getRepeatCount() + 6);
        }
        return true;
      case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
        if (!isLive) {
          seekStep(1, event.getRepeatCount() + 6);
        }
        return true;
      case KeyEvent.KEYCODE_PAGE_UP:
      case KeyEvent.KEYCODE_CHANNEL_UP:
        if (canZap()) {
          zap(1);
          return true;
        }
        return false;
      case KeyEvent.KEYCODE_PAGE_DOWN:
      case KeyEvent.KEYCODE_CHANNEL_DOWN:
        if (canZap()) {
          zap(-1);
          return true;
        }
        return false;
      // Consumed even without a player, so the key never reaches normal dispatch.
      case KeyEvent.KEYCODE_MEDIA_PLAY:
        if (player != null) {
          player.play();
        }
        return true;
      case KeyEvent.KEYCODE_MEDIA_PAUSE:
        if (player != null) {
          player.pause();
        }
        showControls();
        return true;
      default:
        break;
    }

    // While the error panel shows, up and down still change channel so a dead stream can be left.
    if (errorShown && canZap()
        && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
      zap(keyCode == KeyEvent.KEYCODE_DPAD_UP ? 1 : -1);
      return true;
    }
    // With the controls hidden the d-pad drives playback directly.
    if (errorShown || controls.isVisible()) {
      return false;
    }
    switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_UP:
        if (canZap()) {
          zap(1);
          return true;
        }
        showControls();
        return true;
      case KeyEvent.KEYCODE_DPAD_DOWN:
        if (canZap()) {
          zap(-1);
          return true;
        }
        showControls();
        return true;
      // Live streams cannot seek, so left and right only show the controls.
      case KeyEvent.KEYCODE_DPAD_LEFT:
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        if (isLive) {
          showControls();
          return true;
        }
        // The raw repeat count is used here, so the first six repeats step 10 s, then 30 s up to
        // repeat 19, then 60 s.
        seekStep(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1, event.getRepeatCount());
        return true;
      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_ENTER:
      case KeyEvent.KEYCODE_NUMPAD_ENTER:
        // Auto-repeat of a held OK key is swallowed, so holding it toggles pause once.
        if (event.getRepeatCount() > 0) {
          return true;
        }
        if (!isLive) {
          togglePause();
        } else if (canZap()) {
          showBanner();
        }
        showControls();
        return true;
      default:
        return false;
    }
  }

  // ── seeking ────────────────────────────────────────────────────────────

  private void seekImmediate(long deltaMs) {
    // Seeks at once instead of through pendingSeekMs; it is reached only through seekImmediateFor.
    // Example: at 50 s of a 55 s title, +10 s is clamped to 54 s and the OSD shows "» +10s   00:54
    // / 00:55".
    if (player == null || isLive) return;
    long duration = player.getDuration();
    long target = Math.max(0, player.getCurrentPosition() + deltaMs);
    if (duration != C.TIME_UNSET && duration > 0) {
      // The target stays at least one second before a known duration; an unknown duration leaves
      // it unclamped.
      target = Math.min(target, duration - 1_000L);
    }
    player.seekTo(target);
    showOsd((deltaMs >= 0 ? "» +" : "« -") + (Math.abs(deltaMs) / 1000) + "s   "
        + formatTime(target) + timeSuffix(duration), OSD_MS);
  }

  /**
   * Presses accumulate on the pending target rather than the live position: at 100 s three quick
   * right presses give 110, 120, then 130 s, and the player seeks once to 130 s after 450 ms
   * without another press.
   */
  private void seekStep(int direction, int repeat) {
    if (player == null) return;
    // Held keys accelerate: 10 s → 30 s → 60 s per repeat tier.
    long step = repeat < 6 ? SEEK_STEP_MS : repeat < 20 ? 30_000L : 60_000L;
    long base = pendingSeekMs != C.TIME_UNSET ? pendingSeekMs : player.getCurrentPosition();
    long duration = player.getDuration();
    long target = Math.max(0, base + direction * step);
    if (duration != C.TIME_UNSET && duration > 0) {
      target = Math.min(target, duration - 1_000L);
    }
    pendingSeekMs = target;
    // The OSD shows the distance from the real position, so it reads +00:30 after three 10 s
    // steps.
    long delta = target - player.getCurrentPosition();
    showOsd((delta >= 0 ? "» +" : "« -") + formatTime(Math.abs(delta)) + "   "
        + formatTime(target) + timeSuffix(duration), 1500L);
    handler.removeCallbacks(commitSeekRunnable);
    // Each press pushes the commit back, so holding a key never seeks mid-hold.
    handler.postDelayed(commitSeekRunnable, SEEK_COMMIT_DELAY_MS);
  }

  private void applyPendingSeek() {
    // The pending target is cleared even without a player, so a stale target is never applied
    // later.
    if (player != null && pendingSeekMs != C.TIME_UNSET) {
      player.seekTo(pendingSeekMs);
    }
    pendingSeekMs = C.TIME_UNSET;
  }

  /**
   * Empty for unknown or non-positive durations, so live and unprepared items show only the
   * position.
   */
  private static String timeSuffix(long durationMs) {
    return (durationMs == C.TIME_UNSET || durationMs <= 0)
        ? "" : " / " + formatTime(durationMs);
  }

  /**
   * Hours appear only when needed: 3725000 ms gives "1:02:05" and 65000 ms gives "01:05"; negative
   * values show "00:00".
   */
  private static String formatTime(long ms) {
    long total = Math.max(0, ms / 1000);
    long h = total / 3600;
    long m = (total % 3600) / 60;
    long s = total % 60;
    return h > 0
        ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
        : String.format(Locale.US, "%02d:%02d", m, s);
  }

  // ── zapping ────────────────────────────────────────────────────────────

  private void zap(int direction) {
    // The modulo wraps in both directions: with five channels, index 0 and direction -1 give (-1 %
    // 5 + 5) % 5 = 4.
    if (!canZap()) return;
    int size = items.size();
    playIndex(((index + direction) % size + size) % size, false);
  }

  /**
   * Out-of-range indices are ignored; the new item always starts from its default position, and a
   * "channel" event follows even when an episode advances.
   */
  private void playIndex(int newIndex, boolean fromAuto) {
    if (newIndex < 0 || newIndex >= items.size()) return;
    index = newIndex;
    resetPlaybackState();
    resumePositionMs = C.TIME_UNSET;
    applyItemUi();
    if (player == null) {
      initializePlayer();
    } else {
      loadCurrent(C.TIME_UNSET);
    }
    showBanner();
    emit("channel", null);
  }

  /**
   * The buffer is cleared before parsing, so a rejected number does not linger; an empty buffer
   * fails to parse and returns quietly.
   */
  private void commitNumber() {
    numberEntryView.setVisibility(View.GONE);
    String digits = numberBuffer.toString();
    numberBuffer.setLength(0);
    int number;
    try {
      number = Integer.parseInt(digits);
    } catch (Exception e) {
      return;
    }
    // Example: "12" with 30 channels plays index 11, while "45" shows "No channel 45"; choosing
    // the current channel only shows the banner.
    if (number < 1 || number > items.size()) {
      showOsd("No channel " + number, OSD_MS);
      return;
    }
    if (number - 1 != index) {
      playIndex(number - 1, false);
    } else {
      showBanner();
    }
  }

  private void onDigit(int digit) {
    // At most five digits are kept: after "12345" the next digit starts a fresh buffer, so the
    // entry becomes "6".
    if (numberBuffer.length() >= 5) numberBuffer.setLength(0);
    numberBuffer.append(digit);
    numberEntryView.setText(numberBuffer);
    numberEntryView.setVisibility(View.VISIBLE);
    handler.removeCallbacks(commitNumberRunnable);
    handler.postDelayed(commitNumberRunnable, NUMBER_TIMEOUT_MS);
  }

  // ── views visibility ───────────────────────────────────────────────────

  private void showControls() {
    // The controls stay hidden while the error panel shows, so focus stays on the retry button.
    if (errorPanel.getVisibility() == View.VISIBLE) return;
    controls.show();
  }

  private void toggleControls() {
    if (errorPanel.getVisibility() == View.VISIBLE) return;
    if (controls.isVisible()) controls.hide();
    else controls.show();
  }

  /**
   * Cycles FIT → FILL → ZOOM → FIT; any other mode goes back to FIT.
   */
  private void cycleAspect() {
    int label;
    if (resizeMode == AspectRatioFrameLayout.RESIZE_MODE_FIT) {
      resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL;
      label = R.string.ag_player_aspect_fill;
    } else if (resizeMode == AspectRatioFrameLayout.RESIZE_MODE_FILL) {
      resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM;
      label = R.string.ag_player_aspect_zoom;
    } else {
      resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
      label = R.string.ag_player_aspect_fit;
    }
    playerView.setResizeMode(resizeMode);
    aspectButton.setText(label);
    showOsd(getString(label), OSD_MS);
  }

  private void showBanner() {
    MediaItem item = current();
    bannerNumber.setText(String.valueOf(index + 1));
    bannerTitle.setText(item.title);
    // The previous logo is cleared and hidden first, so an old channel's logo never shows under a
    // new title.
    bannerLogo.setImageDrawable(null);
    bannerLogo.setVisibility(View.GONE);
    if (!TextUtils.isEmpty(item.logo)) {
      // Logos are loaded off the main thread and cached by URL.
      AppExecutors.loadLogo(item.logo, userAgent, bannerLogo);
    }
    bannerView.setVisibility(View.VISIBLE);
    handler.removeCallbacks(hideBannerRunnable);
    // Each call restarts the hide delay, so quick zaps keep the banner up.
    handler.postDelayed(hideBannerRunnable, BANNER_MS);
  }

  private void showOsd(String text, long ms) {
    osdView.setText(text);
    osdView.setVisibility(View.VISIBLE);
    // Cancelling the pending hide gives the newest text its full display time.
    handler.removeCallbacks(hideOsdRunnable);
    handler.postDelayed(hideOsdRunnable, ms);
  }

  private void hideOsd() {
    osdView.setVisibility(View.GONE);
  }

  private void hideBanner() {
    bannerView.setVisibility(View.GONE);
  }

  /**
   * A null error means the live retries ran out after the stream ended; it skips the crash record
   * and emits message "ENDED" with code 0.
   */
  private void showError(PlaybackException error) {
    if (error != null) {
      // Add the failure to the stored crash report's player history.
      CrashReports.recordPlayerError(
          this, error.errorCode, error.getErrorCodeName(), error);
    }
    // A pending retry is cancelled so it cannot restart playback behind the error panel.
    handler.removeCallbacks(retryRunnable);
    errorText.setText(R.string.ag_player_unavailable);
    errorPanel.setVisibility(View.VISIBLE);
    controls.hideImmediately();
    retryButton.requestFocus();
    JSONObject data = new JSONObject();
    try {
      data.put("message", error != null ? error.getErrorCodeName() : "ENDED");
      data.put("code", error != null ? error.errorCode : 0);
    } catch (Exception ignored) {
    }
    emit("error", data);
  }

  private void hideError() {
    // The null check covers calls made before bindViews has run.
    if (errorPanel != null) errorPanel.setVisibility(View.GONE);
  }

  // ── tracks ─────────────────────────────────────────────────────────────

  private void showTrackDialog(int trackType) {
    // Labels and actions are built as parallel lists, so a dialog position runs the action at the
    // same index; for subtitles, position 0 is the "off" entry.
    if (player == null) return;
    List<String> labels = new ArrayList<>();
    List<Runnable> actions = new ArrayList<>();
    TrackSelectionParameters params = player.getTrackSelectionParameters();
    if (trackType == C.TRACK_TYPE_TEXT) {
      labels.add(getString(R.string.ag_player_subs_off));
      actions.add(new PlayerTask(this, 2));
    }
    int checked = -1;
    boolean anySelected = false;
    int count = 0;
    for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
      TrackGroup trackGroup = group.getMediaTrackGroup();
      if (trackGroup.type != trackType) {
        continue;
      }
      for (int i = 0; i < group.length; i++) {
        if (group.isTrackSupported(i, true)) {
          // Only supported tracks count, numbered from 1 across all groups of the type; these
          // numbers feed the default labels.
          count++;
          labels.add(trackLabel(trackGroup.getFormat(i), count));
          TrackSelectionOverride override = new TrackSelectionOverride(trackGroup, i);
          actions.add(() -> selectTrack(trackType, override));
          if (group.isTrackSelected(i)) {
            checked = labels.size() - 1;
            anySelected = true;
          }
        }
      }
    }
    // "Off" is checked when no subtitle is selected or text is disabled.
    if (trackType == C.TRACK_TYPE_TEXT
        && (!anySelected || params.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT))) {
      // Example: with subtitles A and B and B selected, the labels are [Off, A, B] and 2 is
      // checked; with none selected or text disabled, Off is checked.
      checked = 0;
    }
    // With no supported track, even the subtitle dialog is skipped, since it would hold only
    // "Off".
    if (count == 0) {
      Toast.makeText(this, R.string.ag_player_no_tracks, Toast.LENGTH_SHORT).show();
      return;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(trackType == C.TRACK_TYPE_AUDIO
        ? R.string.ag_player_audio : R.string.ag_player_subtitles);
    DialogInterface.OnClickListener listener = (dialog, which) -> {
      // Negative values such as the dialog's button ids are ignored; the dialog closes after any
      // tap.
      if (which >= 0 && which < actions.size()) {
        actions.get(which).run();
      }
      dialog.dismiss();
    };
    builder.setSingleChoiceItems(labels.toArray(new String[0]), checked, listener);
    builder.create().show();
  }

  private void disableSubtitles() {
    // Clear any text override and turn text rendering off.
    player.setTrackSelectionParameters(
        player.getTrackSelectionParameters().buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            .build());
  }

  private void selectTrack(int trackType, TrackSelectionOverride override) {
    // Text may have been disabled by the off entry, so the type is re-enabled before the override
    // replaces any earlier choice for that type.
    player.setTrackSelectionParameters(
        player.getTrackSelectionParameters().buildUpon()
            .setTrackTypeDisabled(trackType, false)
            .setOverrideForType(override)
            .build());
  }

  /**
   * Example: language "en", no label, E-AC3 with 6 channels gives "English  [E-AC3 5.1]" (the
   * display name follows the device locale); a label equal to the language name, ignoring case, is
   * not repeated.
   */
  private String trackLabel(Format format, int position) {
    StringBuilder label = new StringBuilder();
    String language = format.language;
    int channels = format.channelCount;
    String labelText = format.label;
    if (!TextUtils.isEmpty(language) && !"und".equals(language)) {
      String display = Locale.forLanguageTag(language).getDisplayLanguage();
      // Use the tag verbatim when it has no display name.
      label.append(TextUtils.isEmpty(display) ? language : display);
    }
    if (!TextUtils.isEmpty(labelText)
        && (label.length() == 0 || !labelText.equalsIgnoreCase(label.toString()))) {
      if (label.length() > 0) label.append(" - ");
      label.append(labelText);
    }
    if (label.length() == 0) {
      // Without a language or label, the track is named from its position, such as the second
      // supported track.
      label.append(getString(R.string.ag_player_track_default, position));
    }
    String codec = codecName(format.sampleMimeType);
    if (codec != null) label.append("  [").append(codec);
    // Channels with no codec still open a bracket, for example "  [2.0]"; counts other than 1, 2,
    // 6 and 8 show as "Nch".
    if (channels != Format.NO_VALUE && channels > 0) {
      label.append(codec != null ? " " : "  [");
      label.append(
          channels == 6 ? "5.1"
              : channels == 8 ? "7.1"
                  : channels == 2 ? "2.0"
                      : channels == 1 ? "mono"
                          : channels + "ch");
      label.append("]");
    } else if (codec != null) {
      label.append("]");
    }
    return label.toString();
  }

  /**
   * MIME types not listed return null, which leaves the codec out of the label.
   */
  private static String codecName(String mime) {
    if (mime == null) return null;
    switch (mime) {
      case MimeTypes.AUDIO_AC3:
        return "AC3";
      case MimeTypes.AUDIO_E_AC3:
      case MimeTypes.AUDIO_E_AC3_JOC:
        return "E-AC3";
      case MimeTypes.AUDIO_DTS:
        return "DTS";
      case MimeTypes.AUDIO_DTS_HD:
        return "DTS";
      case MimeTypes.AUDIO_AAC:
        return "AAC";
      case MimeTypes.AUDIO_MPEG:
      case MimeTypes.AUDIO_MPEG_L2:
        return "MP3";
      case MimeTypes.AUDIO_FLAC:
        return "FLAC";
      case MimeTypes.AUDIO_OPUS:
        return "Opus";
      case MimeTypes.AUDIO_TRUEHD:
        return "TrueHD";
      case MimeTypes.APPLICATION_SUBRIP:
        return "SRT";
      case MimeTypes.TEXT_SSA:
        return "SSA";
      case MimeTypes.TEXT_VTT:
        return "VTT";
      case MimeTypes.APPLICATION_PGS:
        return "PGS";
      default:
        return null;
    }
  }

  // ── events to the WebView ──────────────────────────────────────────────

  /** Sends a player event with the current item, position and duration to the WebView. */
  private void emit(String event, JSONObject extra) {
    // The extra object, if given, is filled in and sent, so callers should not reuse it
    // afterwards.
    if (items.isEmpty()) return;
    try {
      JSONObject data = extra != null ? extra : new JSONObject();
      MediaItem item = current();
      data.put("event", event);
      data.put("id", item.id);
      data.put("type", type);
      // Live items always report position and duration 0; VOD uses the values captured last, not
      // the live player.
      double position = isLive ? 0 : lastPositionMs / 1000.0;
      double duration = !isLive && lastDurationMs != C.TIME_UNSET && lastDurationMs > 0
          ? lastDurationMs / 1000.0 : 0;
      if ("channel".equals(event)) position = 0;
      // Values are rounded to a tenth of a second, for example 123.456 becomes 123.5.
      data.put("positionSec", Math.round(position * 10.0) / 10.0);
      data.put("durationSec", Math.round(duration * 10.0) / 10.0);
      // Completed when the item ended or reached 95% of a known duration: with a 3000 s duration,
      // 2850 s counts as completed. A "channel" event always reports position 0 and completed
      // false.
      boolean completed = !isLive && (ended || (duration > 0 && position >= duration * 0.95));
      data.put("completed", "channel".equals(event) ? false : completed);
      if (hasList) data.put("index", index);
      // Delivered to the WebView on the main thread.
      ActivityTracker.dispatchJsonOnMain(data.toString());
    } catch (Exception e) {
      Log.w(TAG, "emit failed", e);
    }
  }

  private void emitClosedOnce() {
    // Nothing is sent when there is no item, since emit needs current().
    if (closedEmitted || items.isEmpty()) return;
    closedEmitted = true;
    emit("closed", null);
  }

  // ── system chrome ──────────────────────────────────────────────────────

  private void hideSystemUi() {
    // Draws edge to edge with the system bars hidden; a swipe shows them briefly and they hide
    // again by themselves.
    Window window = getWindow();
    WindowCompat.setDecorFitsSystemWindows(window, false);
    WindowInsetsControllerCompat controller =
        new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
    controller.setSystemBarsBehavior(
        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    controller.hide(WindowInsetsCompat.Type.systemBars());
  }

  // ── access for the listener and gesture classes ────────────────────────

  public static void capturePositionFor(PlayerActivity activity) {
    // These static accessors expose private members to the listener, task and gesture classes,
    // which call them with this activity.
    activity.capturePosition();
  }

  public static void emitProgressFor(PlayerActivity activity) {
    activity.emit("progress", null);
  }

  public static void handleErrorFor(PlayerActivity activity, PlaybackException error) {
    activity.handleError(error);
  }

  public static void hideErrorFor(PlayerActivity activity) {
    activity.hideError();
  }

  public static void onEndedFor(PlayerActivity activity) {
    activity.onEnded();
  }

  public static void seekImmediateFor(PlayerActivity activity, long deltaMs) {
    activity.seekImmediate(deltaMs);
  }

  public static void toggleControlsFor(PlayerActivity activity) {
    activity.toggleControls();
  }

  public static void zapFor(PlayerActivity activity, int direction) {
    activity.zap(direction);
  }

  public static void hideBannerFor(PlayerActivity activity) {
    activity.hideBanner();
  }

  public static void applyPendingSeekFor(PlayerActivity activity) {
    activity.applyPendingSeek();
  }

  public static void commitNumberFor(PlayerActivity activity) {
    activity.commitNumber();
  }

  public static void hideOsdFor(PlayerActivity activity) {
    activity.hideOsd();
  }

  public static void disableSubtitlesFor(PlayerActivity activity) {
    activity.disableSubtitles();
  }

  public static void runStopOrRetryFor(PlayerActivity activity) {
    activity.runStopOrRetry();
  }

  public static void showAudioDialogFor(PlayerActivity activity, View view) {
    activity.showTrackDialog(C.TRACK_TYPE_AUDIO);
  }

  public static void showSubtitleDialogFor(PlayerActivity activity, View view) {
    activity.showTrackDialog(C.TRACK_TYPE_TEXT);
  }

  public static void cycleAspectFor(PlayerActivity activity, View view) {
    activity.cycleAspect();
  }

  public static void retryFromUserFor(PlayerActivity activity, View view) {
    activity.retryFromUser();
  }

  public static Handler getHandler(PlayerActivity activity) {
    return activity.handler;
  }

  public static boolean isLive(PlayerActivity activity) {
    return activity.isLive;
  }

  public static ExoPlayer getPlayer(PlayerActivity activity) {
    return activity.player;
  }

  public static PlayerView getPlayerView(PlayerActivity activity) {
    return activity.playerView;
  }

  public static void setLastDurationMs(PlayerActivity activity, long lastDurationMs) {
    // Overwrites the duration that emit reports, for callers that learn it from the player.
    activity.lastDurationMs = lastDurationMs;
  }

  public static void resetRetryCount(PlayerActivity activity) {
    // Gives the current item its full retry budget again.
    activity.retryCount = 0;
  }

  public static boolean canZapFor(PlayerActivity activity) {
    return activity.canZap();
  }
}
