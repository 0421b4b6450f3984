package com.evravel.djnyaman.nofinasia;

/**
 * Title and description always come from the item; artist, album and year come from details when
 * present. It then opens dialog 2.
 */
final class Audio617650$17 implements InfoCallback {
    final Audio617650 outer;
    final AudioItem item;

    Audio617650$17(Audio617650 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        outer.pendingInfoTask = null;
        outer.pendingItem = null;
        outer.removeDialog(3);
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
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
    }
}
