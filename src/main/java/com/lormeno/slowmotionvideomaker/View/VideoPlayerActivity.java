/*
 * Plays one file: the VideoView built in code is the whole content, gets a MediaController for
 * play, pause and seeking, and starts at once.
 */
package com.lormeno.slowmotionvideomaker.View;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the saved video named by the "VideoPath" extra.
 */
public class VideoPlayerActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(getIntent().getStringExtra("VideoPath"));
        videoView.start();
    }
}
