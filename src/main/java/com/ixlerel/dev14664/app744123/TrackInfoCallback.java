/*
 * UrlMetadataTask calls this from onPostExecute with its result.
 */
package com.ixlerel.dev14664.app744123;

/**
 * Receives a track's own tags on the UI thread; null when they could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
