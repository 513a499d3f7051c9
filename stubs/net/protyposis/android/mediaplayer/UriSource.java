/*
 * Stand-in for MediaPlayer-Extended's UriSource: a video named by a Uri. It reads the video's duration from
 * the file's metadata and fails when there is none to read.
 */
package net.protyposis.android.mediaplayer;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;

public class UriSource extends MediaSource {

    public UriSource(Context context, Uri uri) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (time == null) {
                throw new IOException("no video at " + uri);
            }
            duration = Long.parseLong(time);
        } catch (RuntimeException e) {
            throw new IOException("cannot read " + uri, e);
        } finally {
            retriever.release();
        }
    }
}
