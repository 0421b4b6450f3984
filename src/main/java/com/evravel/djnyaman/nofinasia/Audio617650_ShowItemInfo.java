/*
 * Swaps DIALOG_PROGRESS for DIALOG_SONG_INFO on the outer screen. All fields are written before
 * showDialog, because the song info dialog is built from them.
 */
package com.evravel.djnyaman.nofinasia;

/**
 * Opens the same track info dialog as the details callback but shows only the item's title and
 * description; artist, album, year and shoutcast are cleared.
 */
final class Audio617650_ShowItemInfo implements Runnable {
    final Audio617650 outer;
    final AudioItem item;

    Audio617650_ShowItemInfo(Audio617650 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio617650.DIALOG_PROGRESS);
        // A new display always opens scrolled to the top.
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio617650.DIALOG_SONG_INFO);
    }
}
