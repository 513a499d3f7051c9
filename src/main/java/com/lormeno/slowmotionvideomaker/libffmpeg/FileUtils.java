package com.lormeno.slowmotionvideomaker.libffmpeg;

import android.content.Context;

import java.io.File;

public class FileUtils {

    /** Where the ffmpeg binary for this CPU is installed: the app's files folder. */
    public static String getFFmpegPath(Context context) {
        return new File(context.getFilesDir(), "ffmpeg").getAbsolutePath();
    }
}
