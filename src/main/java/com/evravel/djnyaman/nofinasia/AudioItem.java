/*
 * Holds one track's URI, texts and TrackType, and tells from the URI alone whether the track is
 * remote (http or https), an asset (relative path) or neither. isSameAs matches URI and title
 * together, which the player uses to decide whether its track is the one requested. Parcel writing
 * and reading list the fields in the same fixed order.
 */
package com.evravel.djnyaman.nofinasia;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Carried in saved state and in service intents, hence Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track, as named (in lower case) by the track types arrays: a plain file, a live
     * stream, or a playlist (M3U, PLS or podcast RSS feed) that is expanded into its tracks.
     */
    public enum TrackType {
        /**
         * The parcel restores a constant with valueOf on its name, so renaming a constant breaks
         * restoring an item parceled under the old name.
         */
        FILE, STREAM, M3U, PLS, RSS;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String uri;
    public String title;
    /**
     * The tag fields start as "" because the constructor does not set them.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that matches no track (isSameAs is false against it). */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.FILE);
    }

    public boolean isRemote() {
        String u = uri.toLowerCase();
        return u.startsWith("http://") || u.startsWith("https://");
    }

    /** A relative path: an APK asset under the playlist's folder. */
    public boolean isAsset() {
        return uri.length() > 0 && !uri.contains(":") && !uri.startsWith("/");
    }

    public boolean isDownloadable() {
        // Only remote non-stream tracks qualify, so live streams are never downloadable.
        return isRemote() && !type.isLiveStream();
    }

    public boolean isSameAs(AudioItem other) {
        // An empty URI never matches, not even itself, so empty() items match nothing.
        return other != null && uri.length() > 0 && uri.equals(other.uri) && title.equals(other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Null-safe for a; a null b gives false through isSameAs.
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // Java evaluates arguments left to right, so the description is read before the type,
            // matching the order writeToParcel used.
            AudioItem item = new AudioItem(uri, title, in.readString(), TrackType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
