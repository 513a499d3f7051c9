/*
 * Lets the user preview one video at a chosen speed and then save a file at that speed. The
 * intent's data Uri feeds the on-screen player, while the "path" extra feeds the duration lookup,
 * the plain copy and ffmpeg's input. Each move of the range seek bar sets playbackSpeed and
 * speedIndex, refreshes timeStamp and outputPath and, for steps 0 to 8 other than 4, rebuilds
 * ffmpegCommand. Pressing save then either byte-copies the input (step 4) or runs that command in
 * VideoEncodeTask, which reads progress from ffmpeg's stderr. On success both paths open
 * VideoPlayerActivity on the new file and finish this screen, and onCreate also starts loading the
 * ffmpeg binary for the CPU and shows a hint tooltip for five seconds.
 */
package com.lormeno.slowmotionvideomaker.View;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lormeno.slowmotionvideomaker.R;
import com.lormeno.slowmotionvideomaker.Utils.ArrowDrawable;
import com.lormeno.slowmotionvideomaker.Utils.Globals;
import com.lormeno.slowmotionvideomaker.Utils.MediaHelper;
import com.lormeno.slowmotionvideomaker.Utils.RangeSeekbar;
import com.lormeno.slowmotionvideomaker.Utils.Tooltip;
import com.lormeno.slowmotionvideomaker.Utils.UiUtils;
import com.lormeno.slowmotionvideomaker.libffmpeg.CpuArchHelper;
import com.lormeno.slowmotionvideomaker.libffmpeg.FFmpeg;
import com.lormeno.slowmotionvideomaker.libffmpeg.FFmpegLog;
import com.lormeno.slowmotionvideomaker.libffmpeg.FileUtils;
import com.lormeno.slowmotionvideomaker.libffmpeg.LoadBinaryResponseHandler;
import com.lormeno.slowmotionvideomaker.libffmpeg.LoadLibraryAsyncTask;
import com.lormeno.slowmotionvideomaker.libffmpeg.ProcessUtils;
import com.lormeno.slowmotionvideomaker.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;

import net.protyposis.android.mediaplayer.MediaPlayer;
import net.protyposis.android.mediaplayer.MediaSource;
import net.protyposis.android.mediaplayer.VideoView;

public class VideoSpeedOldActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Static, so it is shared with the inner classes and any other instance. onClick and onSlide
     * set it, and VideoEncodeTask.onPostExecute reads it to request the media scan.
     */
    public static String outputPath;
    /**
     * Input length in milliseconds from getVideoDuration, or 0 when the metadata could not be
     * read. VideoEncodeTask scales it into targetDuration for the progress percentage.
     */
    public long videoDuration;
    public MediaSource videoSource;
    public ProgressBar progressBar;
    /**
     * Speed given to the player each time a source is loaded in prepareVideo. It is saved and
     * restored with the instance state.
     */
    public float playbackSpeed;
    /**
     * Position in milliseconds the player seeks to in onLoaded. onCreate sets it to 0, and only
     * onRestoreInstanceState gives it another value.
     */
    public int seekPosition;
    public VideoView videoView;
    /**
     * Expected output length in milliseconds, recomputed for every ffmpeg progress line as
     * videoDuration times the current step's factor.
     */
    public long targetDuration;
    /**
     * Path handed to the player after encoding. onClick builds it from the same timeStamp the last
     * slide used for the command's output.
     */
    public String outputFile;
    /**
     * Value of the "path" extra. It is the source of the copy at normal speed and the -i argument
     * of every ffmpeg command.
     */
    public String inputPath;
    RangeSeekbar rangeSeekBar;
    /**
     * ffmpeg argument list whose first element is the binary path. It stays empty until the seek
     * bar picks a step other than 4, and moving to step 4 leaves the previous command in place.
     */
    String[] ffmpegCommand = new String[0];
    /**
     * Seek bar step from 0 to 8, where 4 is normal speed, lower steps slow down and higher steps
     * speed up. Starting at 4 means that a save with no slide takes the copy branch.
     */
    public int speedIndex = 4;
    /**
     * Twelve-hour clock time followed by day, month and year, joined by underscores. It becomes
     * part of the output file name and is refreshed on every slide.
     */
    public String timeStamp = DateFormat.format("hh_mm_ss_dd_MM_yyyy", new Date()).toString();
    private File muteAudioFile;
    private boolean wasPlaying;
    /**
     * Intent data Uri that the player loads. It is saved and restored with the instance state, so
     * a recreated screen plays the same video.
     */
    private Uri contentUri;
    private FFmpeg ffmpeg;
    private Typeface typeface;
    private Uri pickedUri;
    private ImageView backButton, saveButton;
    private MediaController.MediaPlayerControl mediaControl;
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private View motionHint;

    /**
     * Reads the container's duration metadata, in milliseconds. Any failure is caught and yields
     * 0, whether setDataSource rejects the Uri or the key is missing (parseLong of null throws
     * NumberFormatException).
     */
    private static long getVideoDuration(Context context, Uri videoUri) {
        long duration = 0;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(context, videoUri);
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();
            duration = Long.parseLong(time);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return duration;
    }

    /**
     * Builds the path for dir under the external storage root and creates that directory with any
     * missing parents when it is absent. Callers receive the path string in either case.
     */
    public static String getOrCreateExternalDir(String dir) {
        File file = new File(Environment.getExternalStorageDirectory() + "/" + dir);

        if (file.exists()) {
            file = new File(Environment.getExternalStorageDirectory() + "/" + dir);
        } else {
            file.mkdirs();
        }
        return file.getPath();
    }

    /**
     * Works like getOrCreateExternalDir but under any parent. Chaining the two gives <external
     * root>/SlowMotion/Video, the folder every output is written to.
     */
    public static String getOrCreateSubDir(String mainDir, String subDir) {
        File file = new File(mainDir + "/" + subDir);
        if (file.exists()) {
            file = new File(mainDir + "/" + subDir);
        } else {
            file.mkdirs();
        }
        return file.getPath();
    }

    /**
     * Walks the view tree depth-first and sets typeface on each TextView leaf. Groups are recursed
     * into but not styled themselves, and TextView subclasses such as buttons match too.
     */
    private void applyTypefaceToViews(ViewGroup parent) {
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                applyTypefaceToViews((ViewGroup) child);
            } else if (child instanceof TextView) {
                ((TextView) child).setTypeface(typeface);
            }
        }
    }

    /**
     * Copies src to dst in 1 KB chunks, creating or truncating dst. try-with-resources closes both
     * streams even when a read or write throws, and that IOException then reaches the caller.
     */
    public static void copyFile(File src, File dst) throws IOException {
        try (FileInputStream inStream = new FileInputStream(src);
             FileOutputStream outStream = new FileOutputStream(dst)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = inStream.read(buf)) > 0) {
                outStream.write(buf, 0, len);
            }
        }
    }

    /**
     * Turns an "HH:MM:SS.ss" string, the form ffmpeg prints after time=, into milliseconds. For
     * example "00:01:02.50" gives 0 + 60000 + 2500 = 62500, and any fraction of a millisecond is
     * cut off by the long cast. Fewer than three colon-separated parts throw
     * ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
     */
    public static long parseTimeToMillis(String duration) {
        String[] parts = duration.split(":");
        return (long) (Double.parseDouble(parts[0].trim()) * 60.0 * 60.0 * 1000.0
                + Double.parseDouble(parts[1].trim()) * 60.0 * 1000.0
                + Double.parseDouble(parts[2].trim()) * 1000.0);
    }

    /**
     * Attaches the player listeners and then loads the source once, reusing it on later calls.
     * With a cached videoSource the load listener runs straight away on the calling thread.
     * Otherwise MediaHelper loads contentUri and calls back later. In both cases the player seeks
     * to seekPosition, takes playbackSpeed and starts.
     */
    public final void prepareVideo() {
        videoView.setOnPreparedListener(new PreparedListener());
        videoView.setOnErrorListener(new ErrorListener());
        videoView.setOnInfoListener(new InfoListener());
        videoView.setOnSeekListener(new SeekListener());
        videoView.setOnSeekCompleteListener(new SeekCompleteListener());
        videoView.setOnBufferingUpdateListener(new BufferingListener());
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public final void onCompletion(MediaPlayer mp) {
                // When the clip ends and the player is stopped, prepareVideo reuses the cached
                // source and seeks to seekPosition. That restarts the video from there, which is 0
                // unless a saved state supplied another value.
                if (!videoView.isPlaying()) {
                    prepareVideo();
                }
            }
        });

        MediaHelper.OnVideoSourceLoadedListener loadListener = new MediaHelper.OnVideoSourceLoadedListener() {
            @Override
            public final void onLoaded(MediaSource videoSource) {
                VideoSpeedOldActivity.this.videoSource = videoSource;
                videoView.setVideoSource(videoSource);
                videoView.seekTo(seekPosition);
                // Reapplies the speed last chosen on the seek bar, so a reload after pause or
                // recreation keeps the preview at that speed.
                videoView.setPlaybackSpeed(playbackSpeed);
                videoView.start();
            }

            @Override
            public final void onLoadError(Exception e) {
                Log.e("VideoSpeedOldActivity", "error loading video", e);
            }

        };

        if (videoSource == null) {
            MediaHelper.loadVideoSource(this, contentUri, loadListener);
        } else {
            loadListener.onLoaded(videoSource);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A video picked with request 2000 opens in a fresh instance of this screen rather than
        // replacing the current one.
        if (resultCode == RESULT_OK && requestCode == 2000) {
            this.pickedUri = data.getData();
            startActivity(new Intent(VideoSpeedOldActivity.this, VideoSpeedOldActivity.class).setData(this.pickedUri).putExtra("path", this.pickedUri.getPath()));
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity. The transition set right after it replaces
        // the default exit animation with the slide.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    public void onClick(View view) {
        // The back button goes through onBackPressed and the save button pauses playback and
        // branches on speedIndex. Any other view id returns without action.
        int id = view.getId();
        if (id != R.id.btnBack) {
            if (id != R.id.btnSave) return;
            if (videoView != null) {
                videoView.pause();
            }
            // At normal speed nothing is encoded. The input file is byte-copied to
            // SlowMotion/Video/VID_<timeStamp>.mp4 on a background thread while a non-cancelable
            // dialog blocks the screen.
            if (speedIndex == 4) {
                outputPath = getOrCreateSubDir(getOrCreateExternalDir("SlowMotion"), "Video") + "/VID_" + this.timeStamp + ".mp4";
                File inputFile = new File(inputPath);
                File targetFile = new File(outputPath);
                ProgressDialog progressDialog = new ProgressDialog(this);
                new AsyncTask() {
                    @Override
                    protected final Object doInBackground(Object[] params) {
                        try {
                            copyFile(inputFile, targetFile);
                            // The scan is requested only after the copy has finished, so the file
                            // is complete when it is indexed. Both scanner callbacks are empty.
                            MediaScannerConnection.scanFile(VideoSpeedOldActivity.this, new String[]{outputPath}, null, new MediaScannerConnection.MediaScannerConnectionClient() {
                                @Override
                                public final void onMediaScannerConnected() {
                                }

                                @Override
                                public final void onScanCompleted(String path, Uri uri) {
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                            return false;
                        }
                        return true;
                    }

                    @Override
                    protected final void onPreExecute() {
                        super.onPreExecute();
                        progressDialog.setMessage(getResources().getString(R.string.loader_message));
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }

                    @Override
                    protected final void onPostExecute(Object result) {
                        super.onPostExecute(result);
                        progressDialog.dismiss();
                        // A failed copy keeps this screen open. Otherwise the player is given the
                        // copied file, not inputPath, and this screen finishes so back does not
                        // return to it.
                        if (!(Boolean) result) {
                            return;
                        }
                        Intent intent = new Intent(VideoSpeedOldActivity.this, VideoPlayerActivity.class);
                        Globals.videoPath = targetFile.getAbsolutePath();
                        intent.putExtra("VideoPath", targetFile.getAbsolutePath());
                        startActivity(intent);
                        finish();
                    }
                }.execute();
                return;
            }
            // Both paths are built from the timeStamp that the last onSlide call also used for the
            // output argument in ffmpegCommand, so outputFile names the file ffmpeg writes.
            outputPath = getOrCreateSubDir(getOrCreateExternalDir("SlowMotion"), "Video") + "/VID_" + this.timeStamp + ".mp4";
            outputFile = getOrCreateSubDir(getOrCreateExternalDir("SlowMotion"), "Video") + "/VID_" + this.timeStamp + ".mp4";
            muteAudioFile = new File(getExternalFilesDir(null), "muteAudio.m4a");
            if (videoView != null) {
                videoView.start();
            }
            if (videoView.isPlaying()) {
                videoView.pause();
            }
            // Encoding runs whatever command the last slide built. The dialog, progress, exit
            // check and the hand-off to the player all happen inside VideoEncodeTask.
            new VideoEncodeTask().execute();
            return;
        }
        onBackPressed();
    }

    /**
     * Sets up the views and font, reads both forms of the input from the intent and starts the
     * asynchronous ffmpeg binary load. It then builds the hint tooltip, shows it and schedules its
     * dismissal.
     */
    @SuppressLint("ResourceType")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videospeed);
        MediaHelper.prepareActivity(this);
        // Must be loaded before applyTypefaceToViews runs below, because that method reads this
        // field.
        typeface = Typeface.createFromAsset(getAssets(), "fonts/aftaserifthin.otf");

        backButton = findViewById(R.id.btnBack);
        saveButton = findViewById(R.id.btnSave);

        toolbarTitle = findViewById(R.id.toolbarTitle);
        toolbarTitle.setText("Video Speed");
        saveButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        setSupportActionBar(this.toolbar);

        applyTypefaceToViews(findViewById(android.R.id.content));

        videoView = findViewById(R.id.vv);
        progressBar = findViewById(R.id.progress);
        mediaControl = videoView;
        // The spinner stays visible until the player reports prepared, seek complete or an error.
        progressBar.setVisibility(View.VISIBLE);

        // Playback uses this Uri, while inputPath from the "path" extra drives the duration
        // lookup, the copy and ffmpeg. When onActivityResult starts this screen, the extra is the
        // picked Uri's path component.
        contentUri = this.getIntent().getData();
        Log.d("tag", "" + this.contentUri);
        seekPosition = 0;
        playbackSpeed = 1.0F;
        wasPlaying = false;
        inputPath = getIntent().getStringExtra("path");
        // The result is 0 if the metadata read fails. That value flows into the progress division
        // in VideoEncodeTask.
        videoDuration = getVideoDuration(VideoSpeedOldActivity.this, Uri.parse(inputPath));
        Log.e("VideoSpeedOldActivity", "recive Video Path: " + inputPath);
        Log.e("VideoSpeedOldActivity", "Content Uri Video Path: " + contentUri);

        rangeSeekBar = findViewById(R.id.rangeseekbar);
        // From here on each slide only updates the speed state and the command. Nothing is encoded
        // until save is pressed.
        rangeSeekBar.setOnSlideListener(new SeekbarListener());

        try {
            // getInstance runs only when the field is unset, which is always the case on a newly
            // created activity.
            if (ffmpeg == null) {
                Log.d("VideoSpeedOldActivity", "ffmpeg : era nulo");
                ffmpeg = FFmpeg.getInstance(this);
            }
            String arch = null;
            FFmpegLog.d(CpuArchHelper.getCpuArch());
            // Only x86 and armeabi-v7a are loaded. NONE and any other kind leave no arch and end in
            // FFmpegNotSupportedException.
            switch (CpuArchHelper.getCpuArch()) {
                case x86:
                    FFmpegLog.i("Loading FFmpeg for x86 CPU");
                    arch = "x86";
                    break;
                case ARMv7:
                    FFmpegLog.i("Loading FFmpeg for armv7 CPU");
                    arch = "armeabi-v7a";
                    break;
                case NONE:
                    throw new FFmpegNotSupportedException("Device not supported");

            }
            if (TextUtils.isEmpty(arch)) {
                throw new FFmpegNotSupportedException("Device not supported");
            }
            // The binary loads on an AsyncTask, so onCreate carries on at once. Both handler
            // methods only log, so nothing in this class waits for or checks the load before a
            // save.
            ffmpeg.loadTask = new LoadLibraryAsyncTask(ffmpeg.context, arch, new LoadBinaryResponseHandler() {
                @Override
                public final void onFailure() {
                    Log.e("VideoSpeedOldActivity", "onFailure: ");
                }

                @Override
                public final void onSuccess() {
                    Log.d("VideoSpeedOldActivity", "ffmpeg : correct Loaded");
                }

            });
            ffmpeg.loadTask.execute();
        } catch (Exception e) {
            Log.d("VideoSpeedOldActivity", "EXception no controlada : " + e);
        }
        // The tooltip is anchored to the hint view. Builder fields are set directly here, and any
        // left unset are filled from resource defaults further down.
        motionHint = this.getWindow().getDecorView().findViewById(R.id.motionhint);
        final Tooltip.Builder builder = new Tooltip.Builder(this.getApplicationContext());
        builder.anchorView = motionHint;
        builder.gravity = Gravity.TOP;
        builder.dismissOnOutsideTouch = true;
        builder.dismissOnInsideTouch = true;
        builder.modal = true;
        builder.transparentOverlay = false;
        builder.animated = true;
        builder.animationDuration = 500L;
        builder.animationPadding = UiUtils.dpToPx(5.0F);

        final Tooltip.Builder tooltipBuilder = builder.configure();
        tooltipBuilder.textColor = this.getResources().getColor(R.color.back_button_color);
        tooltipBuilder.typeface = Typeface.createFromAsset(tooltipBuilder.context.getAssets(), "fonts/aftaserifthin.otf");

        // Context and anchor view are required. The defaults below read resources through the
        // context.
        if (tooltipBuilder.context == null) {
            throw new IllegalArgumentException("Context not specified.");
        } else if (tooltipBuilder.anchorView == null) {
            throw new IllegalArgumentException("Anchor View not specified.");
        } else {
            // In this block a 0, or a negative size, marks a field as unset and gets a resource
            // default. Values set above, such as textColor, animationDuration and
            // animationPadding, are kept.
            if (tooltipBuilder.backgroundColor == 0) {
                tooltipBuilder.backgroundColor = UiUtils.getColor(tooltipBuilder.context, R.color.simpletooltip_background);
            }

            if (tooltipBuilder.textColor == 0) {
                tooltipBuilder.textColor = UiUtils.getColor(tooltipBuilder.context, R.color.colorPrimary);
            }

            TextView textView;
            // A plain TextView is created as content only when none was supplied. It takes the
            // builder's background color, text color and typeface.
            if (tooltipBuilder.contentView == null) {
                textView = new TextView(tooltipBuilder.context);
                // setTextAppearance(int) exists from API 23. Older versions need the overload that
                // also takes a Context.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    textView.setTextAppearance(R.style.simpletooltip_default);
                } else {
                    textView.setTextAppearance(textView.getContext(), R.style.simpletooltip_default);
                }

                textView.setBackgroundColor(tooltipBuilder.backgroundColor);
                textView.setTextColor(tooltipBuilder.textColor);
                textView.setTypeface(tooltipBuilder.typeface);
                tooltipBuilder.contentView = textView;
            }

            if (tooltipBuilder.arrowColor == 0) {
                tooltipBuilder.arrowColor = UiUtils.getColor(tooltipBuilder.context, R.color.simpletooltip_arrow);
            }

            if (tooltipBuilder.margin < 0.0F) {
                tooltipBuilder.margin = tooltipBuilder.context.getResources().getDimension(R.dimen.simpletooltip_margin);
            }

            if (tooltipBuilder.padding < 0.0F) {
                tooltipBuilder.padding = tooltipBuilder.context.getResources().getDimension(R.dimen.simpletooltip_padding);
            }

            if (tooltipBuilder.animationPadding < 0.0F) {
                tooltipBuilder.animationPadding = tooltipBuilder.context.getResources().getDimension(R.dimen.simpletooltip_animation_padding);
            }

            if (tooltipBuilder.animationDuration == 0L) {
                tooltipBuilder.animationDuration = tooltipBuilder.context.getResources().getInteger(R.integer.simpletooltip_animation_duration);
            }

            // Below API 11 the tooltip animation is turned off, whatever was requested above.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                tooltipBuilder.animated = false;
            }

            if (tooltipBuilder.showArrow) {
                // 4 is replaced by a direction derived from gravity. With Gravity.TOP used
                // above, the arrow direction becomes 3. Any gravity outside CENTER, TOP, BOTTOM,
                // START or END throws.
                if (tooltipBuilder.arrowDirection == 4) {
                    int arrowDirection;
                    switch (tooltipBuilder.gravity) {
                        case Gravity.CENTER:
                            arrowDirection = 1;
                            break;
                        case Gravity.TOP:
                            arrowDirection = 3;
                            break;
                        case Gravity.BOTTOM:
                            arrowDirection = 1;
                            break;
                        case Gravity.START:
                            arrowDirection = 2;
                            break;
                        case Gravity.END:
                            arrowDirection = 0;
                            break;
                        default:
                            throw new IllegalArgumentException("Gravity must have be CENTER, START, END, TOP or BOTTOM.");
                    }

                    tooltipBuilder.arrowDirection = arrowDirection;
                }

                // The drawable is created after the direction has been resolved, because it is
                // built with that direction and the arrow color.
                if (tooltipBuilder.arrowDrawable == null) {
                    tooltipBuilder.arrowDrawable = new ArrowDrawable(tooltipBuilder.arrowColor, tooltipBuilder.arrowDirection);
                }

                // Arrow width and height take resource sizes only when they were left at 0.
                if (tooltipBuilder.arrowWidth == 0.0F) {
                    tooltipBuilder.arrowWidth = tooltipBuilder.context.getResources().getDimension(R.dimen.simpletooltip_arrow_width);
                }

                if (tooltipBuilder.arrowHeight == 0.0F) {
                    tooltipBuilder.arrowHeight = tooltipBuilder.context.getResources().getDimension(R.dimen.simpletooltip_arrow_height);
                }
            }

            final Tooltip tooltip = new Tooltip(tooltipBuilder.configure());
            // The Next button inside the tooltip's content only closes the tooltip, and only while
            // it is still showing.
            tooltip.contentLayout.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    if (tooltip.isShowing()) {
                        tooltip.dismiss();
                    }

                }
            });
            // A tooltip that has already been dismissed cannot be shown again.
            if (tooltip.dismissed) {
                throw new IllegalArgumentException("Tooltip has ben dismissed.");
            }
            // Both layout listeners are registered before the show is posted to the root view's
            // queue, so they are in place for the first layout pass after it appears.
            tooltip.contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(tooltip.locationLayoutListener);
            tooltip.contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(tooltip.arrowLayoutListener);
            tooltip.rootView.post(tooltip.new ShowRunnable());
            // Dismisses the tooltip after 5 seconds; the 100 ms ticks do nothing. If Next or an
            // outside touch already closed it, onFinish has nothing to do.
            new CountDownTimer(5000L, 100L) {
                @Override
                @SuppressLint({"LongLogTag"})
                public final void onTick(long millisUntilFinished) {
                }

                @Override
                public final void onFinish() {
                    if (tooltip.isShowing()) {
                        tooltip.dismiss();
                    }

                }
            }.start();


        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Because the player is paused here, onResume finds it stopped and calls prepareVideo.
        // That seeks to seekPosition and starts again.
        if (videoView != null) {
            videoView.pause();
        }

    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        // Runs after onCreate, so these values replace onCreate's defaults (position 0, speed 1.0)
        // before onResume calls prepareVideo. The keys must match onSaveInstanceState, and a new
        // instance has no cached source, so the Uri is loaded again.
        super.onRestoreInstanceState(state);
        this.contentUri = state.getParcelable("uri");
        this.seekPosition = state.getInt("position");
        this.playbackSpeed = state.getFloat("playbackSpeed");
        this.wasPlaying = state.getBoolean("playing");
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Saves the player's live position rather than seekPosition, so a recreated screen resumes
        // where playback had reached. This relies on videoView having been assigned in onCreate.
        super.onSaveInstanceState(state);
        state.putParcelable("uri", contentUri);
        state.putInt("position", videoView.getCurrentPosition());
        state.putFloat("playbackSpeed", playbackSpeed);
        state.putBoolean("playing", videoView.isPlaying());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also runs on first start. The player is not playing yet at that point, so the first
        // source load happens here and not in onCreate.
        if (!this.videoView.isPlaying()) {
            this.prepareVideo();
        }
    }

    final class BufferingListener implements MediaPlayer.OnBufferingUpdateListener {
        @Override
        public final void onBufferingUpdate(MediaPlayer mp, int percent) {
            Log.d("VideoSpeedOldActivity", "onBufferingUpdate " + percent + "%");
        }
    }

    final class SeekCompleteListener implements MediaPlayer.OnSeekCompleteListener {
        @Override
        public final void onSeekComplete(MediaPlayer mp) {
            // Hides the spinner that SeekListener shows when a seek begins. The seekTo in onLoaded
            // passes through here as well.
            Log.d("VideoSpeedOldActivity", "onSeekComplete");
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Maps a seek bar step to a preview speed and an ffmpeg export command. Each call first
     * refreshes timeStamp and outputPath, so slides in different seconds target different file
     * names, and slides within the same second share one name. Step 4 sets speed 1.0 without
     * touching ffmpegCommand, and indexes outside 0 to 8 change only timeStamp and outputPath.
     */
    final class SeekbarListener implements RangeSeekbar.OnSlideListener {
        @Override
        public final void onSlide(int index) {
            try {
                timeStamp = DateFormat.format("hh_mm_ss_dd_MM_yyyy", new Date()).toString();
                outputPath = getOrCreateSubDir(getOrCreateExternalDir("SlowMotion"), "Video") + "/VID_" + timeStamp + ".mp4";
                if (index == 0) {
                    speedIndex = index;
                    videoView.setPlaybackSpeed(0.1F);
                    playbackSpeed = 0.1F;
                    // The binary path is placed first in the array because ProcessBuilder runs the
                    // first element as the program.
                    String path = FileUtils.getFFmpegPath(VideoSpeedOldActivity.this);
                    // Video timestamps are multiplied by 8.0, and audio tempo is chained 0.5 × 0.5
                    // × 0.5 = 0.125. Each atempo stage stays within 0.5..2.0, so larger changes
                    // are built by chaining. -y overwrites an existing output. -vcodec and -c:v
                    // both pick the video encoder, and ffmpeg applies the last one given, libx264.
                    ffmpegCommand = new String[]{path, "-y", "-i", inputPath, "-strict", "experimental", "-filter_complex", "[0:v]setpts=8.0*PTS[v];[0:a]atempo=0.5,atempo=0.5,atempo=0.5[a]", "-map", "[v]", "-map", "[a]", "-r", "25", "-b:v", "5000k", "-minrate", "5000k", "-maxrate", "5000k", "-vcodec", "mpeg4", "-ab", "48000", "-ac", "2", "-ar", "22050", "-c:v", "libx264", "-preset", "superfast", outputPath};
                    return;
                } else if (index == 1) {
                    speedIndex = index;
                    videoView.setPlaybackSpeed(0.25F);
                    playbackSpeed = 0.25F;
                    String path = FileUtils.getFFmpegPath(VideoSpeedOldActivity.this);
                    // Every command shares these output settings. They are 25 fps, a video bitrate
                    // held at 5000k by equal -b:v, -minrate and -maxrate, 48000 bit/s stereo audio
                    // at 22050 Hz, and the superfast preset.
                    ffmpegCommand = new String[]{path, "-y", "-i", inputPath, "-strict", "experimental", "-filter_complex", "[0:v]setpts=8.0*PTS[v];[0:a]atempo=0.5,atempo=0.5,atempo=0.5[a]", "-map", "[v]", "-map", "[a]", "-r", "25", "-b:v", "5000k", "-minrate", "5000k", "-maxrate", "5000k", "-vcodec", "mpeg4", "-ab", "48000", "-ac", "2", "-ar", "22050", "-c:v", "libx264", "-preset", "superfast", outputPath};
                    return;
                } else if (index == 2) {
                    speedIndex = index;
                    videoView.setPlaybackSpeed(0.5F);
                    playbackSpeed = 0.5F;
                    String path = FileUtils.getFFmpegPath(VideoSpeedOldActivity.this);
                    // Video timestamps are stretched 4x, and audio is slowed by 0.5 × 0.5 = 0.25
                    // to match.
                    ffmpegCommand = new String[]{path, "-y", "-i", inputPath, "-strict", "experimental", "-filter_complex", "[0:v]setpts=4.0*PTS[v];[0:a]atempo=0.5,atempo=0.5[a]", "-map", "[v]", "-map", "[a]", "-r", "25", "-b:v", "5000k", "-minrate", "5000k", "-maxrate", "5000k", "-vcodec", "mpeg4", "-ab", "48000", "-ac", "2", "-ar", "22050", "-c:v", "libx264", "-preset", "superfast", outputPath};
                    return;
                } else if (index == 3) {
                    speedIndex = index;
                    videoView.setPlaybackSpeed(0.75F);
                    playbackSpeed = 0.75F;
                    String path = FileUtils.getFFmpegPath(VideoSpeedOldActivity.this);
                    // Video timestamps are stretched 2x, which needs only a single 0.5 atempo
                    // stage.
                    ffmpegCommand = new String[]{path, "-y", "-i", inputPath, "-strict", "experimental", "-filter_complex", "[0:v]setpts=2.0*PTS[v];[0:a]atempo=0.5[a]", "-map", "[v]", "-map", "[a]", "-r", "25", "-b:v", "5000k", "-minrate", "5000k", "-maxrate", "5000k", "-vcodec", "mpeg4", "-ab", "48000", "-ac", "2", "-ar", "22050", "-c:v", "libx264", "-preset", "superfast", outputPath};
                    return;
                } else if (index == 4) {
                    speedIndex = index;
                    videoView.setPlaybackSpeed(1.0F);
                    playbackSpeed = 1.0F;
                    return;
                } else if (index == 5) {
                    speedIndex = index;
                    videoView.setPlaybackSpeed(1.5F);
                    playbackSpeed = 1.5F;
                    String path = FileUtils.getFFmpegPath(VideoSpeedOldActivity.this);
                    // Video timestamps are halved, and one atempo stage at its 2.0 limit doubles
                    // the audio tempo to match.
                    ffmpegCommand = new String[]{path, "-y", "-i", inputPath, "-strict", "experimental", "-filter_complex", "[0:v]setpts=0.5*PTS[v];[0:a]atempo=2.0[a]", "-map", "[v]", "-map", "[a]", "-r", "25", "-b:v", "5000k", "-minrate", "5000k", "-maxrate", "5000k", "-vcodec", "mpeg4", "-ab", "48000", "-ac", "2", "-ar", "22050", "-c:v", "libx264", "-preset", "superfast", outputPath};
                    return;
                } else if (index == 6) {
                    speedIndex = index;
                    videoView.setPlaybackSpeed(2.0F);
                    playbackSpeed = 2.0F;
                    String path = FileUtils.getFFmpegPath(VideoSpeedOldActivity.this);
                    // With 0.25*PTS the output plays 4x faster. Two stages of 2.0 make 4.0, which
                    // keeps the audio in step.
                    ffmpegCommand = new String[]{path, "-y", "-i", inputPath, "-strict", "experimental", "-filter_complex", "[0:v]setpts=0.25*PTS[v];[0:a]atempo=2.0,atempo=2.0[a]", "-map", "[v]", "-map", "[a]", "-r", "25", "-b:v", "5000k", "-minrate", "5000k", "-maxrate", "5000k", "-vcodec", "mpeg4", "-ab", "48000", "-ac", "2", "-ar", "22050", "-c:v", "libx264", "-preset", "superfast", outputPath};
                    return;
                } else if (index == 7) {
                    speedIndex = index;
                    videoView.setPlaybackSpeed(2.5F);
                    playbackSpeed = 2.5F;
                    String path = FileUtils.getFFmpegPath(VideoSpeedOldActivity.this);
                    ffmpegCommand = new String[]{path, "-y", "-i", inputPath, "-strict", "experimental", "-filter_complex", "[0:v]setpts=0.25*PTS[v];[0:a]atempo=2.0,atempo=2.0[a]", "-map", "[v]", "-map", "[a]", "-r", "25", "-b:v", "5000k", "-minrate", "5000k", "-maxrate", "5000k", "-vcodec", "mpeg4", "-ab", "48000", "-ac", "2", "-ar", "22050", "-c:v", "libx264", "-preset", "superfast", outputPath};
                    return;
                } else if (index == 8) {
                    speedIndex = index;
                    videoView.setPlaybackSpeed(3.0F);
                    playbackSpeed = 3.0F;
                    String path = FileUtils.getFFmpegPath(VideoSpeedOldActivity.this);
                    ffmpegCommand = new String[]{path, "-y", "-i", inputPath, "-strict", "experimental", "-filter_complex", "[0:v]setpts=0.25*PTS[v];[0:a]atempo=2.0,atempo=2.0[a]", "-map", "[v]", "-map", "[a]", "-r", "25", "-b:v", "5000k", "-minrate", "5000k", "-maxrate", "5000k", "-vcodec", "mpeg4", "-ab", "48000", "-ac", "2", "-ar", "22050", "-c:v", "libx264", "-preset", "superfast", outputPath};
                    return;
                }
                return;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    final class SeekListener implements MediaPlayer.OnSeekListener {
        @Override
        public final void onSeek(MediaPlayer mp) {
            Log.d("VideoSpeedOldActivity", "onSeek");
            // Shows the spinner while a seek is in progress. SeekCompleteListener hides it again.
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    final class InfoListener implements MediaPlayer.OnInfoListener {
        @Override
        public final boolean onInfo(MediaPlayer mp, int what, int extra) {
            // The media player's info codes below are logged by name. Other codes log an empty
            // label.
            String infoName = "";
            switch (what) {
                case android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    infoName = "MEDIA_INFO_VIDEO_RENDERING_START";
                    break;
                case android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    infoName = "MEDIA_INFO_BUFFERING_START";
                    break;
                case android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    infoName = "MEDIA_INFO_BUFFERING_END";
                    break;
                case android.media.MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                    infoName = "MEDIA_INFO_VIDEO_TRACK_LAGGING";
                    break;
                default:
                    break;
            }
            Log.d("VideoSpeedOldActivity", "onInfo " + infoName);
            // Returns false, so this listener reports the info as not handled.
            return false;
        }
    }

    final class ErrorListener implements MediaPlayer.OnErrorListener {
        @Override
        public final boolean onError(MediaPlayer mp, int what, int extra) {
            // Only hides the spinner so the screen is not left loading. It returns true to report
            // the error as handled.
            progressBar.setVisibility(View.GONE);
            return true;
        }
    }

    final class PreparedListener implements MediaPlayer.OnPreparedListener {
        @Override
        public final void onPrepared(MediaPlayer mp) {
            // Hides the spinner and starts playback as soon as the player is ready.
            progressBar.setVisibility(View.GONE);
            mp.start();
        }
    }

    /**
     * Runs ffmpegCommand as a child process off the UI thread and turns its stderr time= lines
     * into a percentage on a non-cancelable dialog. On exit status 0 it scans the output, opens
     * the player on outputFile and finishes this screen.
     */
    final class VideoEncodeTask extends AsyncTask {
        public ProgressDialog progressDialog;
        public String outputPath;
        Process process = null;

        @Override
        public final void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(VideoSpeedOldActivity.this);
            progressDialog.setMessage(getResources().getString(R.string.loader_message));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public final Object doInBackground(Object[] params) {
            boolean saved = false;
            try {
                outputPath = VideoSpeedOldActivity.this.inputPath + Globals.outputFolder + "/VIdeo" + DateFormat.format("hh_mm_ss_dd_MM_yyyy", new Date()).toString() + ".mp4";
                // The first array element is run as the program and the rest are passed as
                // separate arguments, with no shell parsing, so paths containing spaces need no
                // quoting.
                process = new ProcessBuilder().command(ffmpegCommand).start();

                // Polls until the process has exited. ffmpeg writes its progress to stderr, and
                // readLine blocks until a line arrives or the stream ends, so the inner loop
                // normally drains the output until ffmpeg closes stderr.
                while (!ProcessUtils.isProcessCompleted(this.process)) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(this.process.getErrorStream()));
                    String readLine;
                    while ((readLine = reader.readLine()) != null) {
                        final String line = readLine;
                        Log.e("process", line);
                        // The dialog may only be changed on the UI thread, so each line is handed
                        // to a Runnable through a final local.
                        runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                // Only lines containing time= carry progress, and the 11
                                // characters after it are parsed. For example, "time=00:00:05.00"
                                // gives 5000 ms. At step 0 with videoDuration 10000,
                                // targetDuration is 80000, and 5000 / 80000 × 100 = 6.25 shows as
                                // 6%.
                                if (line.contains("time=")) {
                                    if (VideoSpeedOldActivity.this.speedIndex == 0) {
                                        // The factors here are 8, 8, 4 and 2 for the slow steps
                                        // and 1/2 and 1/4 for the fast ones. If videoDuration is
                                        // 0, the double division gives infinity or NaN, which the
                                        // int cast turns into Integer.MAX_VALUE or 0.
                                        VideoSpeedOldActivity.this.targetDuration = VideoSpeedOldActivity.this.videoDuration * 8L;
                                        progressDialog.setMessage(VideoSpeedOldActivity.this.getResources().getString(R.string.loader_message) + (int) (VideoSpeedOldActivity.parseTimeToMillis(line.substring(line.lastIndexOf("time=") + 5, line.lastIndexOf("time=") + 16)) / (double) VideoSpeedOldActivity.this.targetDuration * 100.0D) + "%");
                                    } else if (VideoSpeedOldActivity.this.speedIndex == 1) {
                                        VideoSpeedOldActivity.this.targetDuration = VideoSpeedOldActivity.this.videoDuration * 8L;
                                        progressDialog.setMessage(VideoSpeedOldActivity.this.getResources().getString(R.string.loader_message) + (int) (VideoSpeedOldActivity.parseTimeToMillis(line.substring(line.lastIndexOf("time=") + 5, line.lastIndexOf("time=") + 16)) / (double) VideoSpeedOldActivity.this.targetDuration * 100.0D) + "%");
                                    } else if (VideoSpeedOldActivity.this.speedIndex == 2) {
                                        VideoSpeedOldActivity.this.targetDuration = VideoSpeedOldActivity.this.videoDuration * 4L;
                                        progressDialog.setMessage(VideoSpeedOldActivity.this.getResources().getString(R.string.loader_message) + (int) (VideoSpeedOldActivity.parseTimeToMillis(line.substring(line.lastIndexOf("time=") + 5, line.lastIndexOf("time=") + 16)) / (double) VideoSpeedOldActivity.this.targetDuration * 100.0D) + "%");
                                    } else if (VideoSpeedOldActivity.this.speedIndex == 3) {
                                        VideoSpeedOldActivity.this.targetDuration = VideoSpeedOldActivity.this.videoDuration * 2L;
                                        progressDialog.setMessage(VideoSpeedOldActivity.this.getResources().getString(R.string.loader_message) + (int) (VideoSpeedOldActivity.parseTimeToMillis(line.substring(line.lastIndexOf("time=") + 5, line.lastIndexOf("time=") + 16)) / (double) VideoSpeedOldActivity.this.targetDuration * 100.0D) + "%");
                                    } else if (VideoSpeedOldActivity.this.speedIndex == 5) {
                                        VideoSpeedOldActivity.this.targetDuration = VideoSpeedOldActivity.this.videoDuration / 2L;
                                        progressDialog.setMessage(VideoSpeedOldActivity.this.getResources().getString(R.string.loader_message) + (int) (VideoSpeedOldActivity.parseTimeToMillis(line.substring(line.lastIndexOf("time=") + 5, line.lastIndexOf("time=") + 16)) / (double) VideoSpeedOldActivity.this.targetDuration * 100.0D) + "%");
                                    } else if (VideoSpeedOldActivity.this.speedIndex == 6) {
                                        VideoSpeedOldActivity.this.targetDuration = VideoSpeedOldActivity.this.videoDuration / 4L;
                                        progressDialog.setMessage(VideoSpeedOldActivity.this.getResources().getString(R.string.loader_message) + (int) (VideoSpeedOldActivity.parseTimeToMillis(line.substring(line.lastIndexOf("time=") + 5, line.lastIndexOf("time=") + 16)) / (double) VideoSpeedOldActivity.this.targetDuration * 100.0D) + "%");
                                    } else if (VideoSpeedOldActivity.this.speedIndex == 7) {
                                        VideoSpeedOldActivity.this.targetDuration = VideoSpeedOldActivity.this.videoDuration / 4L;
                                        progressDialog.setMessage(VideoSpeedOldActivity.this.getResources().getString(R.string.loader_message) + (int) (VideoSpeedOldActivity.parseTimeToMillis(line.substring(line.lastIndexOf("time=") + 5, line.lastIndexOf("time=") + 16)) / (double) VideoSpeedOldActivity.this.targetDuration * 100.0D) + "%");
                                    } else if (VideoSpeedOldActivity.this.speedIndex == 8) {
                                        VideoSpeedOldActivity.this.targetDuration = VideoSpeedOldActivity.this.videoDuration / 4L;
                                        progressDialog.setMessage(VideoSpeedOldActivity.this.getResources().getString(R.string.loader_message) + (int) (VideoSpeedOldActivity.parseTimeToMillis(line.substring(line.lastIndexOf("time=") + 5, line.lastIndexOf("time=") + 16)) / (double) VideoSpeedOldActivity.this.targetDuration * 100.0D) + "%");
                                    }
                                }
                            }
                        });
                    }
                }
                // exitValue is read only after the loop has seen the process finish, and status 0
                // alone counts as success.
                saved = process.exitValue() == 0;
            } catch (IOException e) {
                // An IOException from starting or reading the process is logged and leaves saved
                // false, so onPostExecute keeps this screen open.
                e.printStackTrace();
            }
            System.out.println("output = " + outputPath);
            return saved;
        }

        @Override
        public final void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Runs after doInBackground returns, whether the run finished or hit an IOException.
            // Unless ffmpeg exited with status 0, this screen stays open and no player is opened.
            ProcessUtils.destroyProcess(process);
            progressDialog.dismiss();
            if (!(Boolean) result) {
                return;
            }
            // Scans the static outputPath, which was built from the same timeStamp as outputFile.
            // The scan callbacks do nothing.
            MediaScannerConnection.scanFile(VideoSpeedOldActivity.this, new String[]{VideoSpeedOldActivity.outputPath}, null, new MediaScanListener());
            Intent intent = new Intent(VideoSpeedOldActivity.this, VideoPlayerActivity.class);
            // The file is passed both through Globals.videoPath and as the VideoPath extra, in the
            // same way as the copy branch in onClick.
            Globals.videoPath = outputFile;
            intent.putExtra("VideoPath", outputFile);
            startActivity(intent);
            finish();
        }

        /**
         * Both callbacks are empty, so the scan request has no completion handling.
         */
        final class MediaScanListener implements MediaScannerConnection.MediaScannerConnectionClient {
            @Override
            public final void onMediaScannerConnected() {
            }

            @Override
            public final void onScanCompleted(String path, Uri uri) {
            }
        }
    }
}
