package com.lormeno.slowmotionvideomaker.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lormeno.slowmotionvideomaker.R;
import com.lormeno.slowmotionvideomaker.libffmpeg.FFmpeg;
import com.lormeno.slowmotionvideomaker.libffmpeg.FileUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VideoSpeedOldActivityTest {
    static File clip;

    @BeforeClass
    public static void makeClip() throws Exception {
        clip = File.createTempFile("clip", ".mp4");
        run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=2:size=320x240:rate=25",
                "-f", "lavfi", "-i", "sine=duration=2", "-c:v", "libx264", "-c:a", "aac", "-shortest", clip.getPath());
    }

    static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes()).trim();
        assertEquals(out, 0, process.waitFor());
        return out;
    }

    /** The duration that the device would read from the file's metadata, in ms. */
    static void addDuration(File video) throws Exception {
        String ms = String.valueOf(Math.round(1000 * Double.parseDouble(
                run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", video.getPath()))));
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, ms);
        ShadowMediaMetadataRetriever.addMetadata(Uri.fromFile(video).toString(), MediaMetadataRetriever.METADATA_KEY_DURATION, ms);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static Intent intentFor(File video) {
        return new Intent(Intent.ACTION_VIEW, Uri.fromFile(video)).putExtra("path", video.getPath());
    }

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(FFmpeg.class, "instance", null);
        addDuration(clip);
    }

    ActivityController<VideoSpeedOldActivity> open() throws Exception {
        ActivityController<VideoSpeedOldActivity> controller =
                Robolectric.buildActivity(VideoSpeedOldActivity.class, intentFor(clip)).setup();
        VideoSpeedOldActivity activity = controller.get();
        waitFor(() -> activity.videoSource != null && FFmpeg.getInstance(activity).loadTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        return controller;
    }

    @Test
    public void opensOnVideo() throws Exception {
        VideoSpeedOldActivity activity = open().get();
        assertEquals("Video Speed", ((TextView) activity.findViewById(R.id.toolbarTitle)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnSave).getVisibility());
        assertEquals(2000, activity.videoDuration, 100);
        assertTrue(new File(FileUtils.getFFmpegPath(activity)).canExecute());
        assertTrue(activity.videoView.isPlaying());
        assertEquals(1.0F, activity.videoView.getPlaybackSpeed(), 0);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        PopupWindow tooltip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(tooltip.isShowing());
    }
}
