package com.mivorio.dev485702.app442561;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio98887 owner;
	final AudioItem item;

	TrackInfoCallback(Audio98887 audio98887, AudioItem audioItem) {
		owner = audio98887;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Dialog 3 is dismissed first, then track info dialog 2 is shown with the fields set
		// below.
		owner.removeDialog(3);
		Audio98887.access$5300(owner);
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			// With no track info, the artist, album and year fields are set to empty strings so
			// values from an earlier track are not shown.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio98887.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio98887.access$5500(owner);
		owner.showDialog(2);
	}
}
