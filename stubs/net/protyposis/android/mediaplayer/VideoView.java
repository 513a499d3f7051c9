/*
 * Stand-in for MediaPlayer-Extended's VideoView: a view for layouts that hands every call on to the stand-in
 * MediaPlayer. It draws no picture.
 */
package net.protyposis.android.mediaplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.MediaController;

/**
 * Owns one private MediaPlayer made with the view and forwards playback, speed, seeking and each
 * listener setter to it, while buffer percentage, pause and seek abilities and audio session id
 * are fixed values.
 */
public class VideoView extends View implements MediaController.MediaPlayerControl {
    private final MediaPlayer player = new MediaPlayer();

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoSource(MediaSource source) {
        player.setDataSource(source);
    }

    public void setPlaybackSpeed(float speed) {
        player.setPlaybackSpeed(speed);
    }

    public float getPlaybackSpeed() {
        return player.getPlaybackSpeed();
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        player.onPreparedListener = l;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        player.onErrorListener = l;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
        player.onInfoListener = l;
    }

    public void setOnSeekListener(MediaPlayer.OnSeekListener l) {
        player.onSeekListener = l;
    }

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener l) {
        player.onSeekCompleteListener = l;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
        player.onBufferingUpdateListener = l;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        player.onCompletionListener = l;
    }

    @Override
    public void start() {
        player.start();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public int getDuration() {
        return player.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public void seekTo(int msec) {
        player.seekTo(msec);
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return 100;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }
}
