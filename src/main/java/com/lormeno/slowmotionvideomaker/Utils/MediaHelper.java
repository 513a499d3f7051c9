/*
 * Media-player helpers for screens: one routes the volume keys to the music stream, the other
 * builds a UriSource on a worker thread and hands it, or the exception that stopped it, to a
 * listener on the UI thread.
 */
package com.lormeno.slowmotionvideomaker.Utils;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;

import net.protyposis.android.mediaplayer.MediaSource;
import net.protyposis.android.mediaplayer.UriSource;

public class MediaHelper {

    public interface OnVideoSourceLoadedListener {
        void onLoaded(MediaSource videoSource);

        void onLoadError(Exception e);
    }

    /**
     * Lets the volume keys drive the media stream while the screen is shown.
     */
    public static void prepareActivity(Activity activity) {
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Loads the source off the UI thread, then answers the listener on the UI thread.
     */
    public static void loadVideoSource(Context context, Uri uri, OnVideoSourceLoadedListener listener) {
        // The result type is Object so it can carry either the source or the caught exception from
        // the worker thread to onPostExecute, where nothing is thrown.
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    return new UriSource(context, uri);
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                // Anything that is not a MediaSource is the exception returned by doInBackground.
                if (result instanceof MediaSource) {
                    listener.onLoaded((MediaSource) result);
                } else {
                    listener.onLoadError((Exception) result);
                }
            }
        }.execute();
    }
}
