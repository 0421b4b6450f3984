package com.evravel.djnyaman.nofinasia;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows only a toast; the track-info fields are untouched and no info dialog
 * opens.
 */
final class Audio617650$19 implements Runnable {
    final Audio617650 outer;

    Audio617650$19(Audio617650 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
