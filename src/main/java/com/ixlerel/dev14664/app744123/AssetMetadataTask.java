/*
 * Opens a bundled track through its asset descriptor and reads its tags with a
 * MediaMetadataRetriever in doInBackground. It then passes the TrackInfo, or null when reading
 * failed, to the callback in onPostExecute.
 */
package com.ixlerel.dev14664.app744123;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the app's assets. The descriptor is closed when done.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private static final String TAG = "AssetMetadataTask";

    private final TrackInfoCallback callback;

    public AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length select the track's bytes inside the packaged file, because the
            // descriptor can cover more than this one asset.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot read the tags of an asset", e);
            return null;
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
