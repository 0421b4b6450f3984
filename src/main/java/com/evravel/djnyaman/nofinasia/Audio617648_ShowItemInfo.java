/*
 * Fills the outer screen's track-info fields from the AudioItem alone and swaps dialog 3 for
 * dialog 2. The fields must be set before showDialog, because dialog 2 is built from them.
 */
package com.evravel.djnyaman.nofinasia;

final class Audio617648_ShowItemInfo implements Runnable {
	final AudioItem item;
	final Audio617648 outer;

	Audio617648_ShowItemInfo(Audio617648 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	/**
	 * Same display as when details arrive, but only title and description come from the item; all
	 * other fields are cleared.
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);
		// Resetting the scroll makes the new text open at its top.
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
