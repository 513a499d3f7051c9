/*
 * Drives the speed screen under Robolectric against a real two-second clip, made once by the
 * host's ffmpeg and measured with ffprobe, whose duration is fed to the metadata shadow. Most
 * tests open the screen through open(), which waits for the loaded source and the finished binary
 * install. They then act through clicks, touches on the slider at computed mark positions, keys
 * and lifecycle calls. Saves are checked on disk: the starting mark must give a byte copy, mark 1
 * an eightfold re-encode, and a failed save must close its dialog and keep the screen open.
 */
package com.lormeno.slowmotionvideomaker.View;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.VideoView;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VideoSpeedOldActivityTest {
    /**
     * Made once for the class and shared by every test.
     */
    static File clip;
    /**
     * The clip's duration in ms as text, the form the metadata shadow stores.
     */
    static String clipMs;

    @BeforeClass
    public static void makeClip() throws Exception {
        clip = File.createTempFile("clip", ".mp4");
        // lavfi synthesizes a 25 fps 320x240 test pattern and a sine tone, both 2 s, encoded as
        // H.264 with AAC audio; -shortest ends the file with the shorter stream.
        run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=2:size=320x240:rate=25",
                "-f", "lavfi", "-i", "sine=duration=2", "-c:v", "libx264", "-c:a", "aac", "-shortest", clip.getPath());
        // format=duration yields one line, so index 0 is the whole file's length.
        clipMs = String.valueOf(probe(clip, "format=duration")[0]);
    }

    static String run(String... command) throws Exception {
        // Merging stderr into stdout puts a failing tool's messages into the assertion text.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes()).trim();
        // The output is the assertion's message, shown when the exit code is not 0.
        assertEquals(out, 0, process.waitFor());
        return out;
    }

    /** The durations that ffprobe gives for the entries, in ms: "format=duration", or one per stream. */
    static long[] probe(File video, String entries) throws Exception {
        // csv=p=0 prints bare values, one per line; each is in seconds, so "2.000000" becomes 2000
        // ms. "stream=duration" gives one line per stream.
        return Arrays.stream(run("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0", video.getPath())
                .split("\n")).mapToLong(line -> Math.round(1000 * Double.parseDouble(line.trim()))).toArray();
    }

    /** The duration that the device would read from the file's metadata, in ms. */
    static void addDuration(File video) {
        // Registered under both the plain path and the file URI, so a lookup by either form finds
        // the duration.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, clipMs);
        ShadowMediaMetadataRetriever.addMetadata(Uri.fromFile(video).toString(), MediaMetadataRetriever.METADATA_KEY_DURATION, clipMs);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 60 s, idling the main looper each round so posted callbacks
        // and AsyncTask results can run; past the deadline the assertion fails.
        for (long end = System.currentTimeMillis() + 60_000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static Intent intentFor(File video) {
        // The video goes in both as the intent's data URI and as the "path" extra.
        return new Intent(Intent.ACTION_VIEW, Uri.fromFile(video)).putExtra("path", video.getPath());
    }

    @Before
    public void setUp() throws Exception {
        // Clears the FFmpeg singleton so each test gets a loader bound to its own application and
        // a fresh loadTask.
        ReflectionHelpers.setStaticField(FFmpeg.class, "instance", null);
        // Shadow metadata is cleared between tests, so the clip's duration is registered again.
        addDuration(clip);
    }

    ActivityController<VideoSpeedOldActivity> open() throws Exception {
        return open(clip);
    }

    ActivityController<VideoSpeedOldActivity> open(File video) throws Exception {
        addDuration(video);
        ActivityController<VideoSpeedOldActivity> controller =
                Robolectric.buildActivity(VideoSpeedOldActivity.class, intentFor(video)).setup();
        VideoSpeedOldActivity activity = controller.get();
        // Waits for both the loaded source and the finished binary install, so tests start from a
        // loaded preview and an installed ffmpeg.
        waitFor(() -> activity.videoSource != null && FFmpeg.getInstance(activity).loadTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        return controller;
    }

    static void slide(VideoSpeedOldActivity activity, int mark) {
        View bar = activity.findViewById(R.id.rangeseekbar);
        float inset = bar.getHeight() / 2F;
        // Matches RangeSeekbar's mark layout: an inset of half the height and eight gaps. A
        // 900x100 bar puts mark 1 at 50 + 800/8 = 150.
        float x = inset + mark * (bar.getWidth() - 2 * inset) / 8;
        // ACTION_DOWN moves the thumb; the bar ignores the UP that follows.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, inset, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, inset, 0));
    }

    static Intent saveAndWait(VideoSpeedOldActivity activity) throws Exception {
        activity.findViewById(R.id.btnSave).performClick();
        // A save ends by starting the player and finishing this screen.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(activity.isFinishing());
        // getNext removes the intent from the queue, so a later peek sees only newer starts.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A save that fails dismisses its dialog and keeps this screen, opening no player. */
    static void saveFails(VideoSpeedOldActivity activity) throws Exception {
        activity.findViewById(R.id.btnSave).performClick();
        // The latest dialog is the save's progress dialog.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void opensOnVideo() throws Exception {
        VideoSpeedOldActivity activity = open().get();
        assertEquals("Video Speed", ((TextView) activity.findViewById(R.id.toolbarTitle)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnSave).getVisibility());
        // The duration read from metadata, within 100 ms of the 2 s clip.
        assertEquals(2000, activity.videoDuration, 100);
        assertTrue(new File(FileUtils.getFFmpegPath(activity)).canExecute());
        assertTrue(activity.videoView.isPlaying());
        assertEquals(1.0F, activity.videoView.getPlaybackSpeed(), 0);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        // A hint tooltip is showing as soon as the screen is ready.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void motionHintGoesOnNextOnTouchOrAfterFiveSeconds() throws Exception {
        VideoSpeedOldActivity activity = open().get();
        PopupWindow hint = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The modal overlay is the last child added to the decor view.
        View overlay = decor.getChildAt(decor.getChildCount() - 1);
        assertEquals(0x99000000, ((ColorDrawable) overlay.getBackground()).getColor());
        int[] anchor = new int[2], popup = new int[2];
        activity.findViewById(R.id.motionhint).getLocationOnScreen(anchor);
        hint.getContentView().getLocationOnScreen(popup);
        // The popup's bottom is at or above the anchor's top, so the hint sits above the motion
        // hint view.
        assertTrue(popup[1] + hint.getContentView().getHeight() <= anchor[1]);
        // Next dismisses the hint, which also takes the overlay out of the decor view.
        hint.getContentView().findViewById(R.id.btn_next).performClick();
        assertFalse(hint.isShowing());
        assertEquals(-1, decor.indexOfChild(overlay));

        decor = (ViewGroup) open().get().getWindow().getDecorView();
        hint = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // A tap released on the overlay, away from the popup, dismisses it.
        decor.getChildAt(decor.getChildCount() - 1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertFalse(hint.isShowing());

        long created = SystemClock.uptimeMillis();
        Robolectric.buildActivity(VideoSpeedOldActivity.class, intentFor(clip)).setup();
        // Advances to 4.9 s after creation, when the hint still shows; 200 ms more, at 5.1 s, it
        // is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created + 4900 - SystemClock.uptimeMillis()));
        hint = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(hint.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(hint.isShowing());
    }

    @Test
    public void slidingSetsSpeedAndPreparesCommand() throws Exception {
        VideoSpeedOldActivity activity = open().get();
        slide(activity, 1);
        // Mark 1 previews at a quarter speed.
        assertEquals(0.25F, activity.videoView.getPlaybackSpeed(), 0);
        List<String> command = Arrays.asList(activity.ffmpegCommand);
        assertEquals(FileUtils.getFFmpegPath(activity), command.get(0));
        // The export slows eightfold: setpts 8.0 stretches video time, and three atempo 0.5 steps
        // multiply to 0.125 for the audio.
        assertTrue(command.contains("[0:v]setpts=8.0*PTS[v];[0:a]atempo=0.5,atempo=0.5,atempo=0.5[a]"));
        assertEquals(VideoSpeedOldActivity.outputPath, command.get(command.size() - 1));
        // Output goes to SlowMotion/Video under a VID_ name made of digits and underscores.
        assertTrue(VideoSpeedOldActivity.outputPath.matches(".*/SlowMotion/Video/VID_[0-9_]+\\.mp4"));

        slide(activity, 7);
        assertEquals(2.5F, activity.videoView.getPlaybackSpeed(), 0);
        // At mark 7 the command quarters the video timestamps and speeds the audio by 2.0 × 2.0 =
        // 4.
        assertTrue(Arrays.asList(activity.ffmpegCommand).contains("[0:v]setpts=0.25*PTS[v];[0:a]atempo=2.0,atempo=2.0[a]"));

        slide(activity, 0);
        // The preview speed and the playbackSpeed field stay equal.
        assertEquals(activity.videoView.getPlaybackSpeed(), activity.playbackSpeed, 0);
        // A touch past the end clamps to the last mark, 8.
        slide(activity, 20);
        assertEquals(8, activity.speedIndex);
    }

    @Test
    public void savesCopyAtNormalSpeed() throws Exception {
        VideoSpeedOldActivity activity = open().get();
        // At the starting mark 4 nothing is re-encoded: the save is a byte copy named with the
        // activity's timeStamp, passed to the media scanner, then played.
        Intent player = saveAndWait(activity);
        File copy = new File(player.getStringExtra("VideoPath"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "SlowMotion/Video/VID_" + activity.timeStamp + ".mp4"), copy);
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(copy.toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(copy.getPath()));
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        // No percentage is shown for a plain copy.
        assertEquals("Please wait… ", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        File gone = File.createTempFile("gone", ".mp4");
        Files.copy(clip.toPath(), gone.toPath(), StandardCopyOption.REPLACE_EXISTING);
        activity = open(gone).get();
        // Deleting the source after it opened makes the copy fail.
        assertTrue(gone.delete());
        saveFails(activity);
    }

    @Test
    public void savesReencodedAtSlowSpeed() throws Exception {
        VideoSpeedOldActivity activity = open().get();
        slide(activity, 1);
        Intent player = saveAndWait(activity);
        File output = new File(player.getStringExtra("VideoPath"));
        assertTrue(output.getPath().matches(".*/SlowMotion/Video/VID_[0-9_]+\\.mp4"));
        // Both the video and the audio stream are checked, each about 8 times the 2 s input,
        // within 300 ms.
        long[] videoAndAudio = probe(output, "stream=duration");
        assertEquals(2, videoAndAudio.length);
        for (long ms : videoAndAudio) {
            assertEquals(8 * activity.videoDuration, ms, 300);
        }
        // A re-encode shows progress as a whole percentage.
        assertTrue(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString().matches("Please wait… \\d+%"));

        File silent = File.createTempFile("silent", ".mp4");
        // -an drops the audio and -c copy keeps the video as is; slowing this soundless clip must
        // fail.
        run("ffmpeg", "-y", "-loglevel", "error", "-i", clip.getPath(), "-an", "-c", "copy", silent.getPath());
        activity = open(silent).get();
        slide(activity, 2);
        saveFails(activity);
    }

    @Test
    public void backClosesWithSlide() throws Exception {
        VideoSpeedOldActivity activity = open().get();
        // The toolbar back button finishes with slide_from_left coming in; the hardware back key
        // below leaves with slide_to_right.
        activity.findViewById(R.id.btnBack).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(R.anim.slide_from_left, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());

        activity = open().get();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals(R.anim.slide_to_right, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void pausesResumesAndLoops() throws Exception {
        ActivityController<VideoSpeedOldActivity> controller = open();
        VideoSpeedOldActivity activity = controller.get();
        // Pause stops playback, and resume restarts it once the looper has run.
        controller.pause();
        assertFalse(activity.videoView.isPlaying());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.videoView.isPlaying());
        // At 1.9 s, near the 2 s end, the position is past 1.5 s; 200 ms later playback has looped
        // to under 0.5 s and still plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue(activity.videoView.getCurrentPosition() > 1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.videoView.isPlaying());
        assertTrue(activity.videoView.getCurrentPosition() < 500);
    }

    @Test
    public void recreateKeepsVideoPositionAndSpeed() throws Exception {
        ActivityController<VideoSpeedOldActivity> controller = open();
        // Mark 2 is half speed; after 1 s the position is kept across recreate, and playback
        // resumes at or after it.
        slide(controller.get(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        int position = controller.get().videoView.getCurrentPosition();
        controller.recreate();
        VideoSpeedOldActivity activity = controller.get();
        waitFor(() -> activity.videoSource != null);
        assertEquals(0.5F, activity.videoView.getPlaybackSpeed(), 0);
        assertEquals(position, activity.seekPosition);
        assertTrue(activity.videoView.getCurrentPosition() >= position);
        assertTrue(activity.videoView.isPlaying());
    }

    @Test
    public void pickedVideoOpensFreshScreen() throws Exception {
        VideoSpeedOldActivity activity = open().get();
        // Request code 2000 with a picked video URI starts a new screen for it; a screen built
        // from that intent takes the file's path as inputPath.
        activity.onActivityResult(2000, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        Intent next = shadowOf(activity).getNextStartedActivity();
        VideoSpeedOldActivity fresh = Robolectric.buildActivity(VideoSpeedOldActivity.class, next).setup().get();
        waitFor(() -> fresh.videoSource != null);
        assertEquals(clip.getPath(), fresh.inputPath);
        assertTrue(fresh.videoView.isPlaying());
    }

    @Test
    public void ffmpegTimeParsesToMillis() {
        // Hours, minutes and seconds with hundredths: 1 min 2.50 s is 62,500 ms, and 1 h 2 min
        // 3.04 s is 3,600,000 + 120,000 + 3,040 = 3,723,040 ms.
        assertEquals(62500, VideoSpeedOldActivity.parseTimeToMillis("00:01:02.50"));
        assertEquals(3723040, VideoSpeedOldActivity.parseTimeToMillis("01:02:03.04"));
    }

    @Test
    public void playerPlaysSavedVideo() {
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent().putExtra("VideoPath", clip.getPath())).setup().get();
        // The VideoView is the first child of the content frame; START means playback was started.
        ShadowVideoView video = shadowOf((VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(clip.getPath(), video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void unsupportedCpuStillPreviewsAndCopies() throws Exception {
        // An ABI with no shipped binary gets no load task and no ffmpeg file; the preview still
        // plays, a slowed save fails, and a save at the starting mark 4 still copies.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "mips");
        ActivityController<VideoSpeedOldActivity> controller =
                Robolectric.buildActivity(VideoSpeedOldActivity.class, intentFor(clip)).setup();
        VideoSpeedOldActivity activity = controller.get();
        waitFor(() -> activity.videoSource != null);
        assertNull(FFmpeg.getInstance(activity).loadTask);
        assertFalse(new File(FileUtils.getFFmpegPath(activity)).exists());
        assertTrue(activity.videoView.isPlaying());
        slide(activity, 2);
        saveFails(activity);
        slide(activity, 4);
        assertTrue(new File(saveAndWait(activity).getStringExtra("VideoPath")).exists());
    }
}
