/*
 * Runs the copy on a worker thread and reports on the UI thread, with the Boolean from
 * doInBackground choosing the one handler call.
 */
package com.lormeno.slowmotionvideomaker.libffmpeg;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs the ffmpeg binary shipped as the asset "cpu/ffmpeg" at FileUtils.getFFmpegPath, executable, and
 * answers the handler: onFailure when the asset is missing or the copy fails.
 */
public class LoadLibraryAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private final Context context;
    /**
     * Asset folder prefix: a cpu of "x86" opens "x86/ffmpeg".
     */
    private final String cpu;
    private final LoadBinaryResponseHandler handler;

    public LoadLibraryAsyncTask(Context context, String cpu, LoadBinaryResponseHandler handler) {
        this.context = context;
        this.cpu = cpu;
        this.handler = handler;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        File binary = new File(FileUtils.getFFmpegPath(context));
        try (InputStream in = context.getAssets().open(cpu + "/ffmpeg");
             OutputStream out = new FileOutputStream(binary)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            // A missing asset or a failed write is logged and reported as failure.
            FFmpegLog.d(e);
            return false;
        }
        // A full copy still fails when the executable bit cannot be set.
        return binary.setExecutable(true);
    }

    @Override
    protected void onPostExecute(Boolean loaded) {
        if (loaded) {
            handler.onSuccess();
        } else {
            handler.onFailure();
        }
    }
}
