package com.evravel.djnyaman.nofinasia;

import android.widget.Toast;

final class Audio617648$19 implements Runnable {
	final Audio617648 outer;

	Audio617648$19(Audio617648 audio617648) {
		super();
		outer = audio617648;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// 1 equals Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
