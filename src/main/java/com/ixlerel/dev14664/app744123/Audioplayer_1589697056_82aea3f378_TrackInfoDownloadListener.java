/*
 * Forwards cache download events for one item to the player. The item captured at construction
 * travels with every result to fetchTrackInfo, and an error with code -3 or -1 stores its URL in
 * lastBadHtml.
 */
package com.ixlerel.dev14664.app744123;

final class Audioplayer_1589697056_82aea3f378_TrackInfoDownloadListener implements AudioCacheCallbacks.DownloadListener {

	Audioplayer_1589697056_82aea3f378_TrackInfoDownloadListener(Audioplayer_1589697056_82aea3f378 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public void onResult(CacheResult result) {
		Audioplayer_1589697056_82aea3f378.fetchTrackInfo(audioplayer, item, result);
	}

	@Override
	public void onError(String url, int errorCode) {
		// only error codes -3 and -1 are remembered
		if( errorCode == -3 || errorCode == -1 ) {
			audioplayer.lastBadHtml = url;
		}
	}

    final Audioplayer_1589697056_82aea3f378 audioplayer;
    final AudioItem item;
}
