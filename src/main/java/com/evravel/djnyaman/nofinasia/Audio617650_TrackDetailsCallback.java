/*
 * Clears pendingInfoTask and pendingItem first, so the outer screen sees no request in flight once
 * the result is in. It then replaces the progress dialog with the song info dialog.
 */
package com.evravel.djnyaman.nofinasia;

/**
 * Title and description always come from the item; artist, album and year come from details when
 * present. It then opens the track info dialog.
 */
final class Audio617650_TrackDetailsCallback implements InfoCallback {
    final Audio617650 outer;
    final AudioItem item;

    Audio617650_TrackDetailsCallback(Audio617650 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        outer.pendingInfoTask = null;
        outer.pendingItem = null;
        outer.removeDialog(Audio617650.DIALOG_PROGRESS);
        outer.trackInfoTitle = item.title;
        // Without details the fields are cleared, so values from a track shown earlier do not
        // carry over.
        if(details != null) {
            outer.trackInfoArtist = details.artist;
            outer.trackInfoAlbum = details.album;
            outer.trackInfoYear = details.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The tag path never has stream info, so the shoutcast text from an earlier stream is
        // cleared.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        // The scroll is reset before showDialog, so the dialog opens at the top.
        outer.trackInfoScrollY = 0;
        outer.showDialog(Audio617650.DIALOG_SONG_INFO);
    }
}
