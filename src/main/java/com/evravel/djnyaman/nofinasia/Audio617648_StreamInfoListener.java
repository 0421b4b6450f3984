package com.evravel.djnyaman.nofinasia;

/**
 * Ties a RemoteInfoTask for one item to the outer screen. Loaded stream info goes to showTrackInfo
 * together with the item captured here, and HTTP or IO failures leave their URL in lastBadUrl.
 */
final class Audio617648_StreamInfoListener implements RemoteInfoTask.LoadListener {
	final AudioItem item;
	final Audio617648 outer;

	Audio617648_StreamInfoListener(Audio617648 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(final ShoutcastInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onLoadStatus(final String url, final int status) {
		// Only HTTP and IO errors record the failing URL; any other status leaves lastBadUrl as it
		// was.
		if (status == RemoteInfoTask.STATUS_HTTP_ERROR || status == RemoteInfoTask.STATUS_IO_ERROR) {
			outer.lastBadUrl = url;
		}
	}
}
