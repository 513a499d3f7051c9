package com.lormeno.slowmotionvideomaker.libffmpeg;

import android.content.Context;

/**
 * The app's one ffmpeg loader: the context the binary is installed for and the task that installs it.
 */
public class FFmpeg {
    private static FFmpeg instance;
    public final Context context;
    public LoadLibraryAsyncTask loadTask;

    private FFmpeg(Context context) {
        this.context = context;
    }

    public static FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg(context.getApplicationContext());
        }
        return instance;
    }
}
