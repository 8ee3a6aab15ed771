package com.mivorio.dev485702.app442561;

final class TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener2 {
	final Audio98887 owner;
	final AudioItem item;

	TrackInfoDownloadListener(Audio98887 audio98887, AudioItem audioItem) {
		owner = audio98887;
		item = audioItem;
	}

	@Override
	public final void onDownloaded(DownloadResult downloadResult) {
		owner.showTrackInfo(item, downloadResult);
	}

	@Override
	public final void onError(String s, int i) {
		// Only error codes -3 and -1 keep the returned text as lastBadHtml; other codes are
		// ignored.
		if (i == -3 || i == -1)
			 owner.lastBadHtml = s;
	}
}
