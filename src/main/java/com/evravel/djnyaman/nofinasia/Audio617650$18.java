package com.evravel.djnyaman.nofinasia;

/**
 * Opens the same dialog 2 as the details callback but shows only the item's title and description;
 * artist, album, year and shoutcast are cleared.
 */
final class Audio617650$18 implements Runnable {
    final Audio617650 outer;
    final AudioItem item;

    Audio617650$18(Audio617650 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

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
