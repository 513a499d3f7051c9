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

    /**
     * Maps each CpuArch ordinal to the binary to load: 1 x86, 2 armeabi-v7a, 3 none.
     */
    public static int[] cpuArchSwitchTable() {
        int[] table = new int[CpuArch.values().length];
        table[CpuArch.x86.ordinal()] = 1;
        table[CpuArch.ARMv7.ordinal()] = 2;
        table[CpuArch.NONE.ordinal()] = 3;
        return table;
    }
}
