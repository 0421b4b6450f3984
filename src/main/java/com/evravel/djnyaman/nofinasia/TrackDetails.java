/*
 * Carries the artist, album and year tags of one audio file as immutable strings, with the year
 * kept as text.
 */
package com.evravel.djnyaman.nofinasia;

/**
 * Tags read from an audio file. Each field is null when the file does not carry that tag.
 */
public class TrackDetails {
    public final String artist;
    public final String album;
    public final String year;

    public TrackDetails(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
