/*
 * Opens a MediaMetadataRetriever on one URL in the background and reads the tags through readTags.
 * It then hands the result to the callback on the UI thread, or null when opening or reading
 * failed. The retriever is released on every path.
 */
package com.ixlerel.dev14664.app744123;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.util.HashMap;

/**
 * Reads the tags of a track at a URL (a remote file, or a path on the device).
 */
public class UrlMetadataTask extends MetadataTask<String, TrackInfo> {
    private static final String TAG = "UrlMetadataTask";

    private final TrackInfoCallback callback;

    public UrlMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        // Only the first argument is read; any further URLs are ignored.
        String url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                // network sources need the headers form
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot read the tags of " + url, e);
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
