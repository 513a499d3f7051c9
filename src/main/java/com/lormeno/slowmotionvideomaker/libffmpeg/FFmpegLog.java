/*
 * Logs under one tag; d takes any object, such as an exception, through String.valueOf.
 */
package com.lormeno.slowmotionvideomaker.libffmpeg;

import android.util.Log;

public class FFmpegLog {
    private static final String TAG = "FFmpeg";

    public static void d(Object message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }
}
