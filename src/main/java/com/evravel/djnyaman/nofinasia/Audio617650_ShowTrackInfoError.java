/*
 * Drops DIALOG_PROGRESS and shows unable_to_get_track_info for Toast.LENGTH_LONG, leaving
 * DIALOG_SONG_INFO closed.
 */
package com.evravel.djnyaman.nofinasia;

import android.widget.Toast;

/**
 * Removes the progress dialog and shows only a toast; the track-info fields are untouched and no
 * info dialog opens.
 */
final class Audio617650_ShowTrackInfoError implements Runnable {
    final Audio617650 outer;

    Audio617650_ShowTrackInfoError(Audio617650 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio617650.DIALOG_PROGRESS);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
