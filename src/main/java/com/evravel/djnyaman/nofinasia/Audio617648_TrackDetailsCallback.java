/*
 * Handles the tags read for one item. It clears the outer screen's infoTask and pendingItem so no
 * request looks in flight, then fills the track-info fields and opens dialog 2. Shoutcast text is
 * always empty on this path.
 */
package com.evravel.djnyaman.nofinasia;

final class Audio617648_TrackDetailsCallback implements InfoCallback {
	final AudioItem item;
	final Audio617648 outer;

	Audio617648_TrackDetailsCallback(Audio617648 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	/**
	 * Dialog 3 is dropped before the track info dialog 2 is built and shown.
	 */
	@Override
	public final void onTrackDetails(final TrackDetails details) {
		outer.infoTask = null;
		outer.pendingItem = null;
		outer.removeDialog(3);
		outer.trackInfoTitle = item.title;
		// Null details clear the three tag fields, so a previous track's tags do not remain.
		if (details != null) {
			outer.trackInfoArtist = details.artist;
			outer.trackInfoAlbum = details.album;
			outer.trackInfoYear = details.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.trackInfoScrollY = 0;
		outer.showDialog(2);
	}
}
