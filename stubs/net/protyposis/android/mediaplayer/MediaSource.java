/*
 * Stand-in for MediaPlayer-Extended's MediaSource (served by no registry here): a video that the stand-in
 * player can "play". It carries only the video's duration.
 */
package net.protyposis.android.mediaplayer;

public abstract class MediaSource {
    long duration;
}
