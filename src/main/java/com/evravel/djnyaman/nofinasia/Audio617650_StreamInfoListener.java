/*
 * Ties a RemoteInfoTask for one item to the outer screen. Loaded stream info is shown with the
 * item captured at construction, and HTTP or IO failures store their URL in lastFailedUrl.
 */
package com.evravel.djnyaman.nofinasia;

final class Audio617650_StreamInfoListener implements RemoteInfoTask.LoadListener {
    final Audio617650 outer;
    final AudioItem item;

    Audio617650_StreamInfoListener(Audio617650 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(ShoutcastInfo info) {
        // The item passed on is the one this listener was built with, not whatever the screen
        // holds at the time the info arrives.
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onLoadStatus(String url, int statusCode) {
        // Only these two codes record the URL; other codes leave lastFailedUrl as it was.
        if(statusCode == RemoteInfoTask.STATUS_HTTP_ERROR || statusCode == RemoteInfoTask.STATUS_IO_ERROR)
            outer.lastFailedUrl = url;
    }
}
