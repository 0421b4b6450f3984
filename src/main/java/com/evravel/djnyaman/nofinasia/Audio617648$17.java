package com.evravel.djnyaman.nofinasia;

final class Audio617648$17 implements InfoCallback {
	final AudioItem item;
	final Audio617648 outer;

	Audio617648$17(Audio617648 audio617648, AudioItem audioitem) {
		super();
		outer = audio617648;
		item = audioitem;
	}

	/**
	 * Dialog 3 is dropped before the track info dialog 2 is built and shown.
	 */
	@Override
	public final void onTrackDetails(final TrackDetails trackdetails) {
		outer.infoTask = null;
		outer.pendingItem = null;
		outer.removeDialog(3);
		outer.trackInfoTitle = item.title;
		if (trackdetails != null) {
			outer.trackInfoArtist = trackdetails.artist;
			outer.trackInfoAlbum = trackdetails.album;
			outer.trackInfoYear = trackdetails.year;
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
