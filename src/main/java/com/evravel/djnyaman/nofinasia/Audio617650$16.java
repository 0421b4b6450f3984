package com.evravel.djnyaman.nofinasia;

final class Audio617650$16 implements RemoteInfoTask.LoadListener {
    final Audio617650 outer;
    final AudioItem item;

    Audio617650$16(Audio617650 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(ShoutcastInfo info) {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onLoadStatus(String url, int statusCode) {
        // Only these two codes record the URL; other codes leave lastFailedUrl as it was.
        if(statusCode == -3 || statusCode == -1)
            outer.lastFailedUrl = url;
    }
}
