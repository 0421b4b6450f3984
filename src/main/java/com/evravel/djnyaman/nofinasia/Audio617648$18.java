package com.evravel.djnyaman.nofinasia;

final class Audio617648$18 implements Runnable {
	final AudioItem item;
	final Audio617648 outer;

	Audio617648$18(Audio617648 audio617648, AudioItem audioitem) {
		super();
		outer = audio617648;
		item = audioitem;
	}

	/**
	 * Same display as when details arrive, but only title and description come from the item; all
	 * other fields are cleared.
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoScrollY = 0;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
