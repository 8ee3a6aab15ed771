package com.mivorio.dev485702.app442561;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio98887 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio98887 audio98887, AudioItem audioItem) {
		owner = audio98887;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Shows the item's own title and description, with the other fields blanked.
		owner.removeDialog(3);
		Audio98887.access$5300(owner);
		Audio98887.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio98887.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
