/*
 * Slows the shadowed AudioTrack so its playback head moves no faster than the uptime clock: played
 * time accumulates across play and pause, and the reported head position is capped by it.
 */
package com.zendalio.app;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;

/** The device's audio output in time: it plays what the app wrote no faster than the host's clock moves on. */
@Implements(AudioTrack.class)
public class PacedAudioTrack extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;
    private long playedMs;
    /**
     * -1 while not playing.
     */
    private long playingSince = -1;

    private long played() {
        return playedMs + (playingSince < 0 ? 0 : SystemClock.uptimeMillis() - playingSince);
    }

    @Implementation
    protected void play() {
        super.play();
        // A second play while playing keeps the first start time.
        if (playingSince < 0) playingSince = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void pause() {
        playedMs = played();
        playingSince = -1;
        // Calls the real pause, not this shadow's, to avoid recursing.
        Shadow.directlyOn(track, AudioTrack.class, "pause");
    }

    @Implementation
    protected int getPlaybackHeadPosition() {
        // At 16000 Hz after 500 ms played the head reports at most 8000 frames.
        return (int) Math.min(super.getPlaybackHeadPosition(), played() * track.getSampleRate() / 1000);
    }
}
