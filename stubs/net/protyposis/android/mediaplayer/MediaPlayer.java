/*
 * Stand-in for MediaPlayer-Extended's MediaPlayer, a video renderer that is not rebuilt here. It decodes and
 * renders nothing: it keeps the state it is told (source, position, speed, playing), advances the position
 * with the clock, and calls the listeners on the main thread in the order a player would: prepared, seek then
 * seek complete, completion when the position reaches the end of the video.
 */
package net.protyposis.android.mediaplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class MediaPlayer {

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }

    public interface OnSeekListener {
        void onSeek(MediaPlayer mp);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(MediaPlayer mp);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    OnPreparedListener onPreparedListener;
    /**
     * Stored but never called in this stub, unlike the library, which reports playback errors
     * through this listener.
     */
    OnErrorListener onErrorListener;
    OnInfoListener onInfoListener;
    OnSeekListener onSeekListener;
    OnSeekCompleteListener onSeekCompleteListener;
    OnBufferingUpdateListener onBufferingUpdateListener;
    OnCompletionListener onCompletionListener;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable completion = this::complete;
    private MediaSource source;
    private boolean prepared, playing;
    private int position, pendingSeek = -1;
    private long startedAt;
    private float speed = 1.0F;

    void setDataSource(MediaSource source) {
        handler.removeCallbacksAndMessages(null);
        this.source = source;
        prepared = playing = false;
        position = 0;
        pendingSeek = -1;
        handler.post(this::prepare);
    }

    private void prepare() {
        prepared = true;
        startedAt = SystemClock.uptimeMillis();
        // Sent only once, as 100, when prepared, because the stub loads nothing, so no partial
        // progress is ever reported.
        if (onBufferingUpdateListener != null) onBufferingUpdateListener.onBufferingUpdate(this, 100);
        if (onPreparedListener != null) onPreparedListener.onPrepared(this);
        if (pendingSeek >= 0) seekTo(pendingSeek);
        scheduleCompletion();
    }

    public void start() {
        if (!playing) {
            playing = true;
            startedAt = SystemClock.uptimeMillis();
            // Sent here on start although nothing is drawn, while the library sends it when the
            // first video frame is rendered.
            if (prepared && onInfoListener != null) onInfoListener.onInfo(this, android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        }
        scheduleCompletion();
    }

    public void pause() {
        position = getCurrentPosition();
        playing = false;
        scheduleCompletion();
    }

    public void seekTo(int msec) {
        if (!prepared) {
            pendingSeek = msec;
            return;
        }
        pendingSeek = -1;
        position = (int) Math.max(0, Math.min(msec, getDuration()));
        startedAt = SystemClock.uptimeMillis();
        if (onSeekListener != null) onSeekListener.onSeek(this);
        handler.post(() -> {
            if (onSeekCompleteListener != null) onSeekCompleteListener.onSeekComplete(this);
        });
        scheduleCompletion();
    }

    public void setPlaybackSpeed(float speed) {
        position = getCurrentPosition();
        startedAt = SystemClock.uptimeMillis();
        this.speed = speed;
        scheduleCompletion();
    }

    public float getPlaybackSpeed() {
        return speed;
    }

    public boolean isPlaying() {
        return playing;
    }

    public int getDuration() {
        return source == null ? 0 : (int) source.duration;
    }

    public int getCurrentPosition() {
        if (!prepared || !playing) return position;
        return (int) Math.min(getDuration(), position + (SystemClock.uptimeMillis() - startedAt) * speed);
    }

    private void scheduleCompletion() {
        handler.removeCallbacks(completion);
        if (prepared && playing && getDuration() > 0) {
            handler.postDelayed(completion, (long) ((getDuration() - getCurrentPosition()) / speed));
        }
    }

    private void complete() {
        position = getDuration();
        playing = false;
        if (onCompletionListener != null) onCompletionListener.onCompletion(this);
    }
}
