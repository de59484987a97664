/*
 * Base for the background tasks behind the track info dialog, plus two helpers they share:
 * readTags copies artist, album, year and genre from a MediaMetadataRetriever into a TrackInfo,
 * and release frees the retriever. The Listener carries a stream status back to the UI thread.
 */
package com.ixlerel.dev14664.app744123;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Background fetch of what the track info dialog shows. Like every AsyncTask, a cancelled task
 * delivers nothing.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives a live stream's status on the UI thread: null when it could not be fetched.
     */
    public interface Listener {
        void onMetadataLoaded(CacheResult result);
    }

    /** Reads the tags of the retriever's data source that the track info dialog shows. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata returns null for a tag the source does not carry, so any of these fields
        // can stay null.
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        // Any exception from release is swallowed, so it can run in a finally block without hiding
        // the task's own error.
        try {
            retriever.release();
        } catch (Exception ignored) {
            // nothing more to free
        }
    }
}
