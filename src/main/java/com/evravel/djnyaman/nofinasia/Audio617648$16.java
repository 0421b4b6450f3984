package com.evravel.djnyaman.nofinasia;

final class Audio617648$16 implements RemoteInfoTask.LoadListener {
	final AudioItem item;
	final Audio617648 outer;

	Audio617648$16(Audio617648 audio617648, AudioItem audioitem) {
		super();
		outer = audio617648;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(final ShoutcastInfo trackinfo) {
		outer.showTrackInfo(item, trackinfo);
	}

	@Override
	public final void onLoadStatus(final String badUrl, final int nStatus) {
		// Only statuses -3 and -1 record the failing URL; any other status leaves lastBadUrl as it
		// was.
		if (nStatus == -3 || nStatus == -1) {
			outer.lastBadUrl = badUrl;
		}
	}
}
