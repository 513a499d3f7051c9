/*
 * Checks that a missing file is reported through onLoadError on the main thread. The listener
 * completes the future with the exception only when it runs on the main looper, and with null
 * otherwise, so the final instanceof check fails for a wrong thread as well as for a success.
 */
package com.lormeno.slowmotionvideomaker.Utils;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import net.protyposis.android.mediaplayer.MediaSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MediaHelperTest {

    @Test
    public void unreadableVideoAnswersLoadErrorOnUiThread() throws Exception {
        CompletableFuture<Object> answer = new CompletableFuture<>();
        MediaHelper.loadVideoSource(RuntimeEnvironment.getApplication(), Uri.fromFile(new File("/nonexistent.mp4")),
                new MediaHelper.OnVideoSourceLoadedListener() {
                    @Override
                    public void onLoaded(MediaSource videoSource) {
                        answer.complete(videoSource);
                    }

                    @Override
                    public void onLoadError(Exception e) {
                        answer.complete(Looper.myLooper() == Looper.getMainLooper() ? e : null);
                    }
                });
        // Up to 500 rounds of 10 ms let the worker finish, idling the main looper each round so
        // the posted onPostExecute runs.
        for (int i = 0; i < 500 && !answer.isDone(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The one-second get fails with a timeout if neither callback came.
        assertTrue(answer.get(1, TimeUnit.SECONDS) instanceof Exception);
    }
}
