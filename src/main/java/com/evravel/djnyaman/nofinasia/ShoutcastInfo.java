/*
 * Holds one parsed SHOUTcast status line as immutable values. Because the constructor is
 * package-private, parse is the only way outside the package to build a filled instance. empty()
 * gives the shared all-zero instance used when nothing parsed.
 */
package com.evravel.djnyaman.nofinasia;

/**
 * The fields of a SHOUTcast server's status line (its 7.html page), in the order the server
 * writes them: current listeners, stream status, peak listeners, max listeners, unique
 * listeners, bitrate and song title.
 */
public class ShoutcastInfo {
    /**
     * Zero counts and an empty title, so readers of a failed lookup need no null checks.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero while a source is connected, so the stream is on the air. */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one "no info" value; callers recognise it by reference.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Never null; empty when the server has no song title.
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a status line such as "3,1,10,100,5,128,Artist - Song". The song title is the
     * rest of the line and may itself hold commas.
     *
     * @return null for a line with fewer than seven fields or with a field that is not a number.
     */
    public static ShoutcastInfo parse(String line) {
        // The limit of 7 stops splitting after the sixth comma. A line such as "3,1,10,100,5,128"
        // has only six fields and is rejected, while everything after the sixth comma becomes the
        // title.
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            return null;
        }

        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // Each field is trimmed first, so " 128" parses; a value beyond int's range also
                // throws NumberFormatException and gives null.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }

        return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                fields[6].trim());
    }
}
