package com.ixlerel.dev14664.app744123;

final class Audioplayer_1589697056_82aea3f378$16 implements AudioCacheCallbacks.DownloadListener {

	Audioplayer_1589697056_82aea3f378$16(Audioplayer_1589697056_82aea3f378 audioplayer_1589697056_82aea3f378, AudioItem audioitem) {
		audioplayer = audioplayer_1589697056_82aea3f378;
		item = audioitem;
	}

	@Override
	public void onResult(CacheResult cachestatus) {
		Audioplayer_1589697056_82aea3f378.fetchTrackInfo(audioplayer, item, cachestatus);
	}

	@Override
	public void onError(String error, int errorCode) {
		// only error codes -3 and -1 are remembered
		if( errorCode == -3 || errorCode == -1 ) {
			audioplayer.lastBadHtml = error;
		}
	}

    final Audioplayer_1589697056_82aea3f378 audioplayer;
    final AudioItem item;
}
