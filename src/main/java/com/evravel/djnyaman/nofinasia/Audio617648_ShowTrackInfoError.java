/*
 * Removes dialog 3 and shows a long toast with unable_to_get_track_info; the track-info fields and
 * dialog 2 stay as they were.
 */
package com.evravel.djnyaman.nofinasia;

import android.widget.Toast;

final class Audio617648_ShowTrackInfoError implements Runnable {
	final Audio617648 outer;

	Audio617648_ShowTrackInfoError(Audio617648 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
