/*
 * Keeps one screen's tracks with a cursor and a shuffle order, and builds them three ways. Builder
 * copies the resource arrays as they are. PlaylistExpander replaces M3U, PLS and RSS entries by
 * the tracks they list, and PlaylistStore restores a playlist from JSON written earlier.
 * moveToNext and moveToPrevious are the only methods that walk order, and they look at repeatMode
 * at either end. order has one slot per track, is fixed in length at construction and is refilled
 * in place by shuffle(). A Builder must be created before an asset playlist is expanded, since its
 * constructor sets the static context the expander opens assets with.
 */
package com.evravel.djnyaman.nofinasia;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one audio screen, a cursor on the current track and a play order for shuffling.
 * Rows and indexes always follow the listing order; only moveToNext and moveToPrevious follow the
 * play order, and only while shuffling.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK acts only on an automatic advance; a manual next still moves on.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC: the next track is loaded when one ends. */
    public enum LoadMode { AUTOMATIC }

    /** Why the cursor moves on: MANUAL when the user asks, AUTOMATIC when a track has ended. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /**
     * Lets the expander, which gets no context, open playlists stored as assets. Set by the Builder,
     * which every screen creates before it asks its manager to expand.
     */
    private static Context appContext;
    /** Where the app's audio assets are. */
    private static final String ASSET_FOLDER = "audio";

    /**
     * isSamePlaylist compares by this; a null id matches nothing, not even another null id.
     */
    public String id;
    public String name;
    /** Asset sub-folder of the tracks; null or "" means the root. */
    public String folder = ASSET_FOLDER;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * PlaylistStore does not write this, so a restored playlist starts Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    // Metadata, carried through expansion and saving; a podcast feed fills some of it.
    public String author;
    public String artwork;
    public String description;
    public String genre;
    /**
     * Feed or playlist metadata, separate from PlaylistStore.timestamp, which is when the file was
     * written.
     */
    public long timestamp;
    public boolean shoutcast;
    public String baseUrl;
    public String options;
    public String dateTime;
    public String creator;
    public String location;

    /**
     * Never changed after construction; both builders hand over a fresh copy, so adding to a
     * builder later does not reach a built playlist.
     */
    private final List<AudioItem> items;
    /** order[k] is the index of the k-th track to play while shuffling. */
    private final int[] order;
    /** False until shuffle() makes the order: a mode set on the field alone shuffles at the first move. */
    private boolean shuffled;
    /**
     * -1 means no current track; setCurrentIndex ignores invalid indexes, so through it the cursor
     * never goes back to -1.
     */
    private int currentIndex = -1;

    /**
     * Starts with the identity order, so three tracks give {0, 1, 2}.
     */
    private Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index, including -1, is ignored without notice.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps -1 from counting as current when no track is chosen.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // isSameAs decides the match; the first match wins, and the result is -1 when there is
            // none.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact string match on uri; the first match wins.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Makes a new play order, with the current track first so the rest follow it. */
    public void shuffle() {
        // Collects every index but the current one; with no current track all indexes are
        // collected, so the list always ends with order.length entries.
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                list.add(i);
            }
        }
        // For four tracks with current 2, {0, 1, 3} may shuffle to {3, 0, 1}, and putting the
        // current track in front gives the order {2, 3, 0, 1}.
        Collections.shuffle(list);
        if (isValidIndex(currentIndex)) {
            list.add(0, currentIndex);
        }
        for (int k = 0; k < order.length; k++) {
            order[k] = list.get(k);
        }
        // Marks the order as made, so playPosition does not reshuffle at every move.
        shuffled = true;
    }

    /** Position of the current track in the order being followed; -1 when there is none. */
    private int playPosition() {
        // Without shuffling, the play position and the listing index are the same number.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        if (!shuffled) {
            shuffle();
        }
        for (int k = 0; k < order.length; k++) {
            if (order[k] == currentIndex) {
                return k;
            }
        }
        // Reached only when no slot holds currentIndex, as with no current track; the caller's +1
        // then starts at position 0.
        return -1;
    }

    /**
     * Maps a play position back to a listing index: order[position] while shuffling, the position
     * itself otherwise.
     */
    private int trackAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Returns true when the cursor is on a track to play. A track that ended stays current while
     * repeating one track; past the last track the cursor wraps only when repeating all tracks.
     */
    public boolean moveToNext(AdvanceType advanceType) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeat-one keeps the same track only for an automatic advance and only when a track is
        // current; a manual next moves on.
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Sequential with three tracks on index 1 gives position 2 and track 2. On index 2,
        // position 3 is past the end, so the result is false unless ALL_TRACKS wraps it to 0.
        // Shuffled with order {2, 0, 1} on track 0, position 1 + 1 = 2 gives track order[2] = 1.
        int position = playPosition() + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                // The cursor stays where it was when not wrapping.
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /** Before the first track the cursor wraps to the last only when repeating all tracks. */
    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track playPosition is -1 and this would be -2; the next check starts at
        // position 0 instead.
        int position = playPosition() - 1;
        if (currentIndex == -1) {
            // Previous with nothing current picks the first track in play order, not the last.
            position = 0;
        } else if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Wraps to the last play position, e.g. 2 for three tracks; while shuffling that is
            // track order[2].
            position = items.size() - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameOrder(Playlist other) {
        // Compares play orders only, not tracks: two unshuffled playlists of the same size match.
        return other != null && Arrays.equals(order, other.order);
    }

    /** Same tracks in the same listing order, on the same track. */
    public boolean equalsContent(Object other) {
        // Ignores id, name, modes, metadata and play order.
        if (!(other instanceof Playlist) || ((Playlist) other).size() != size() || ((Playlist) other).currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(((Playlist) other).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Called by the screens before they hand a new playlist to the service. Playlists share no
     * state between instances, so there is nothing to reset.
     */
    static void resetSyncState() {
    }

    /**
     * True when an entry of the arrays is itself a playlist (an M3U or PLS file, or a podcast RSS
     * feed, by its type) that PlaylistExpander must replace by its tracks.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Loops over files but reads types[i], so the types array needs at least as many entries
        // as files.
        for (int i = 0; i < files.length; i++) {
            if (isExpandable(trackType(types[i]))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isExpandable(AudioItem.TrackType type) {
        return type == AudioItem.TrackType.M3U || type == AudioItem.TrackType.PLS || type == AudioItem.TrackType.RSS;
    }

    /** A track types array value ("file", "stream", "m3u", "pls", "rss"); anything else is a file. */
    private static AudioItem.TrackType trackType(String name) {
        for (AudioItem.TrackType type : AudioItem.TrackType.values()) {
            // Trimmed and case-insensitive, so " M3U " gives M3U.
            if (type.name().equalsIgnoreCase(name.trim())) {
                return type;
            }
        }
        return AudioItem.TrackType.FILE;
    }

    /** Builds a playlist on the UI thread: a seed with no tracks, or the arrays' tracks as they are. */
    public static class Builder {
        public String name;
        public String id;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
            // Sets the static context the expander uses for assets; the application context is
            // kept so no screen is held by a static field.
            appContext = context.getApplicationContext();
        }

        public Builder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            // The title, description and type arrays are read by the files index, so each needs at
            // least files.length entries; entries are added unexpanded.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], trackType(types[i])));
            }
            return this;
        }

        public Playlist build() {
            // A copy, so further calls on this builder leave the built playlist alone; metadata
            // fields stay null because a Builder has none.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.name = name;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Builds a playlist on a worker thread, replacing each playlist entry by the tracks it lists.
     * Remote playlists are fetched over HTTP, the others are read from the assets.
     */
    public static class PlaylistExpander {
        public String author;
        public String artwork;
        public String description;
        public String genre;
        public long timestamp;
        public boolean shoutcast;
        public String baseUrl;
        public String options;
        public String dateTime;
        public String creator;
        public String location;

        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile because the worker writes running and done while the main thread polls them and
         * writes cancelled.
         */
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * True only before addTracks has begun.
         */
        public boolean isPending() {
            return !running && !done;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Called from the main thread; the worker stops at the next entry or line. */
        public void cancel() {
            cancelled = true;
        }

        /** May block on the network. A playlist that can't be read makes build() return null. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            try {
                // The loop stops at the next entry once cancelled; an entry that is being expanded
                // stops at its next line or XML event.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem entry = new AudioItem(files[i], titles[i], descriptions[i], trackType(types[i]));
                    if (isExpandable(entry.type)) {
                        expand(entry);
                    } else {
                        items.add(entry);
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                failed = true;
            }
            // Set on success and failure alike, so afterwards isPending and isRunning are both
            // false.
            running = false;
            done = true;
            return this;
        }

        /** Null when expanding failed or was cancelled. */
        public Playlist build() {
            // A cancel that comes after addTracks finished still makes this null.
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.name = name;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.description = description;
            playlist.genre = genre;
            playlist.timestamp = timestamp;
            playlist.shoutcast = shoutcast;
            playlist.baseUrl = baseUrl;
            playlist.options = options;
            playlist.dateTime = dateTime;
            playlist.creator = creator;
            playlist.location = location;
            return playlist;
        }

        private void expand(AudioItem entry) throws IOException, XmlPullParserException {
            InputStream in;
            if (entry.isRemote()) {
                HttpURLConnection connection = (HttpURLConnection) new URL(entry.uri).openConnection();
                // 15 seconds to connect and 15 seconds for each read.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                try {
                    in = connection.getInputStream();
                } catch (IOException e) {
                    // An HTTP error gives no stream to close below, so the connection is let go here.
                    connection.disconnect();
                    throw e;
                }
            } else if (appContext != null) {
                in = appContext.getAssets().open(ASSET_FOLDER + "/" + entry.uri);
            } else {
                // No Builder has been created, so there is no context to open assets with; as an
                // IOException this makes addTracks mark the expander failed.
                throw new FileNotFoundException(entry.uri);
            }
            try {
                // The feed parser gets the raw stream; the text playlists are read as UTF-8.
                if (entry.type == AudioItem.TrackType.RSS) {
                    readFeed(in, entry);
                } else if (entry.type == AudioItem.TrackType.PLS) {
                    readPls(new BufferedReader(new InputStreamReader(in, "UTF-8")), entry);
                } else {
                    readM3u(new BufferedReader(new InputStreamReader(in, "UTF-8")), entry);
                }
            } finally {
                // Closed whichever way the parser ends.
                in.close();
            }
        }

        /** "#EXTINF:length,title" lines name the track on the next line; a length of -1 is a live stream. */
        private void readM3u(BufferedReader reader, AudioItem entry) throws IOException {
            // title and length hold the last #EXTINF values until the next track line uses and
            // resets them, so a track line with no #EXTINF before it gets no title and length 0.
            String title = null;
            int length = 0;
            String line;
            while ((line = reader.readLine()) != null && !cancelled) {
                // Drops byte order marks that some files begin with, then trims.
                line = line.replace("\uFEFF", "").trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // #EXTINF:-1 tvg-id=x,Radio gives -1 from the first word before the comma, so
                    // a live stream, and the title Radio; without a comma the whole rest is taken
                    // as the length and the title stays null.
                    length = parseLength((comma >= 0 ? line.substring(8, comma) : line.substring(8)).trim().split("\\s")[0]);
                    title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    items.add(track(entry, line, title, length));
                    title = null;
                    length = 0;
                }
            }
        }

        /** "FileN=", "TitleN=" and "LengthN=" lines, taken in the order of N. */
        private void readPls(BufferedReader reader, AudioItem entry) throws IOException {
            // Case-insensitive, so File1= and file1= both count; lines like [playlist] or
            // NumberOfEntries= don't match and are skipped.
            Pattern pattern = Pattern.compile("(file|title|length)(\\d+)=(.*)", Pattern.CASE_INSENSITIVE);
            // A TreeMap keeps file numbers in numeric order, so File2 comes before File10; titles
            // and lengths are only looked up, so a HashMap will do.
            Map<Integer, String> files = new TreeMap<>();
            Map<Integer, String> titles = new HashMap<>();
            Map<Integer, String> lengths = new HashMap<>();
            String line;
            while ((line = reader.readLine()) != null && !cancelled) {
                Matcher m = pattern.matcher(line.trim());
                if (m.matches()) {
                    // A later line with the same key and number replaces the earlier one.
                    String key = m.group(1).toLowerCase();
                    Integer n = Integer.valueOf(m.group(2));
                    ("file".equals(key) ? files : "title".equals(key) ? titles : lengths).put(n, m.group(3).trim());
                }
            }
            for (Map.Entry<Integer, String> file : files.entrySet()) {
                // A file with no TitleN falls back to the entry's title in track(), and one with
                // no LengthN gets length 0 and stays a plain file; LengthN=-1 makes it a stream.
                items.add(track(entry, file.getValue(), titles.get(file.getKey()), parseLength(lengths.get(file.getKey()))));
            }
        }

        /**
         * Each item with an enclosure becomes a track. The channel's title, description, author,
         * artwork, category, link, editor and date are kept as the playlist's metadata.
         */
        private void readFeed(InputStream in, AudioItem entry) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser detect it from the document.
            parser.setInput(in, null);
            // inItem and inImage tell which block the current tag is in; the four per-item fields
            // are reset at each item start tag.
            boolean inItem = false;
            boolean inImage = false;
            // The album starts as the entry's title and is replaced by any channel title seen
            // before an item ends.
            String album = entry.title;
            String title = null;
            String text = null;
            String artist = null;
            String enclosure = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                String tag = parser.getName();
                // True when the parser reports no namespace for the tag; only such title and link
                // tags are taken for the channel.
                boolean plain = "".equals(parser.getNamespace());
                if (event == XmlPullParser.START_TAG) {
                    // Both attributes are read for every start tag but used only for image and
                    // category.
                    String href = parser.getAttributeValue(null, "href");
                    String category = parser.getAttributeValue(null, "text");
                    if ("item".equals(tag)) {
                        inItem = true;
                        title = text = artist = enclosure = null;
                    } else if ("enclosure".equals(tag)) {
                        enclosure = parser.getAttributeValue(null, "url");
                    } else if ("image".equals(tag) && href != null) {
                        if (!inItem) {
                            artwork = href;
                        }
                    } else if ("image".equals(tag)) {
                        inImage = true;
                    } else if (inImage) {
                        // Within an image block, its url gives the artwork only when none has been
                        // set yet.
                        if ("url".equals(tag) && artwork == null) {
                            artwork = parser.nextText();
                        }
                    } else if (inItem) {
                        if ("title".equals(tag)) {
                            title = parser.nextText();
                        } else if ("description".equals(tag) || ("summary".equals(tag) && text == null)) {
                            text = parser.nextText();
                        } else if ("author".equals(tag) || "creator".equals(tag)) {
                            artist = parser.nextText();
                        }
                    } else if ("category".equals(tag)) {
                        // The first category outside items wins, and its text attribute is
                        // preferred over the element text.
                        if (genre == null) {
                            genre = category != null ? category : parser.nextText();
                        }
                    } else if ("title".equals(tag) && plain) {
                        album = parser.nextText();
                    } else if ("description".equals(tag)) {
                        description = parser.nextText();
                    } else if ("author".equals(tag)) {
                        author = parser.nextText();
                    } else if ("link".equals(tag) && plain) {
                        location = parser.nextText();
                    } else if ("managingEditor".equals(tag)) {
                        creator = parser.nextText();
                    } else if ("lastBuildDate".equals(tag) || "pubDate".equals(tag)) {
                        dateTime = parser.nextText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(tag)) {
                        inItem = false;
                        // Only items with an enclosure become tracks; length 0 makes them plain
                        // files.
                        if (enclosure != null) {
                            AudioItem item = track(entry, enclosure, title, 0);
                            item.description = text != null ? text : "";
                            // Falls back to the channel author read so far, then to empty; album
                            // likewise uses the channel title seen before this item ends.
                            item.artist = artist != null ? artist : author != null ? author : "";
                            item.album = album != null ? album : "";
                            items.add(item);
                        }
                    } else if ("image".equals(tag)) {
                        inImage = false;
                    }
                }
            }
        }

        /** A track of a playlist entry; relative uris are taken from where the playlist is. */
        private AudioItem track(AudioItem entry, String uri, String title, int length) throws IOException {
            // A remote playlist's relative address resolves against its own URL, so b.mp3 in a
            // playlist at .../a/list.m3u gives .../a/b.mp3; absolute URLs stay as they are.
            if (entry.isRemote()) {
                uri = new URL(new URL(entry.uri), uri).toString();
            } else if (!uri.contains(":") && !uri.startsWith("/") && entry.uri.contains("/")) {
                uri = entry.uri.substring(0, entry.uri.lastIndexOf('/') + 1) + uri;
            }
            // An empty or missing title falls back to the entry's; the description always comes
            // from the entry, and a negative length marks a stream.
            return new AudioItem(uri, title != null && title.length() > 0 ? title : entry.title, entry.description,
                    length < 0 ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE);
        }

        private static int parseLength(String length) {
            try {
                // Missing or non-numeric lengths count as 0, a plain file.
                return length != null ? Integer.parseInt(length.trim()) : 0;
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    /** Reads and writes a playlist as JSON in the app's files, stamped with the time it was written. */
    public static class PlaylistStore {
        /**
         * IDLE until read or write starts; finish never replaces CANCELLED, which none of the
         * shown methods set.
         */
        public enum State { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /** Written from the main thread to cancel. */
        public volatile State state = State.IDLE;
        /** When the file was written (epoch ms); set by read and write. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean isReading() {
            return state == State.READING;
        }

        public boolean isWriting() {
            return state == State.WRITING;
        }

        /** A cancel from the main thread is not overwritten. */
        private void finish(State end) {
            if (state != State.CANCELLED) {
                state = end;
            }
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void read(Context context, String filename) throws IOException {
            // Setting READING replaces any earlier state, a cancel included.
            state = State.READING;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // Cancel is checked between 8 KB chunks.
                    while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // On cancel the file is not parsed, and timestamp and the parsed playlist stay as
                // they were.
                if (isCancelled()) {
                    return;
                }
                // The file holds one object with the write time under timestamp and the playlist
                // under playlist.
                JSONObject file = new JSONObject(bytes.toString("UTF-8"));
                timestamp = file.getLong("timestamp");
                json = file.getJSONObject("playlist");
                finish(State.DONE);
            } catch (JSONException e) {
                finish(State.FAILED);
                // Malformed JSON is reported as an IOException, like a missing or unreadable file.
                throw new IOException(e);
            } catch (IOException e) {
                finish(State.FAILED);
                throw e;
            }
        }

        /** The playlist read by read(). */
        public Playlist getPlaylist(Context context) throws IOException {
            // Needs a completed read(), which sets the parsed JSON this works from.
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.getString("uri"), o.getString("title"),
                            o.getString("description"), AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = o.getString("artist");
                    item.album = o.getString("album");
                    item.year = o.getString("year");
                    items.add(item);
                }
                Playlist p = new Playlist(items);
                JSONArray order = json.getJSONArray("order");
                // The order array is read for as many slots as there are items, so it must have at
                // least that many entries.
                for (int k = 0; k < p.order.length; k++) {
                    p.order[k] = order.getInt(k);
                }
                // Restored so that a saved shuffle order is followed and not remade at the first
                // move.
                p.shuffled = json.optBoolean("shuffled");
                p.currentIndex = json.getInt("currentIndex");
                // JSONObject.put leaves out fields that were null on write, so optString with a
                // null fallback gives them back as null.
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                p.folder = json.optString("folder", null);
                p.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.author = json.optString("author", null);
                p.artwork = json.optString("artwork", null);
                p.description = json.optString("description", null);
                p.genre = json.optString("genre", null);
                p.timestamp = json.getLong("timestamp");
                p.shoutcast = json.getBoolean("shoutcast");
                p.baseUrl = json.optString("baseUrl", null);
                p.options = json.optString("options", null);
                p.dateTime = json.optString("dateTime", null);
                p.creator = json.optString("creator", null);
                p.location = json.optString("location", null);
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        /**
         * Takes the playlist given to the constructor; openFileOutput in private mode replaces the
         * whole file.
         */
        public void write(Context context, String filename) throws IOException {
            state = State.WRITING;
            try {
                JSONObject p = new JSONObject();
                p.put("id", playlist.id);
                p.put("name", playlist.name);
                p.put("folder", playlist.folder);
                p.put("loadMode", playlist.loadMode.name());
                p.put("shuffleMode", playlist.shuffleMode.name());
                p.put("repeatMode", playlist.repeatMode.name());
                p.put("currentIndex", playlist.currentIndex);
                p.put("author", playlist.author);
                p.put("artwork", playlist.artwork);
                p.put("description", playlist.description);
                p.put("genre", playlist.genre);
                p.put("timestamp", playlist.timestamp);
                p.put("shoutcast", playlist.shoutcast);
                p.put("baseUrl", playlist.baseUrl);
                p.put("options", playlist.options);
                p.put("dateTime", playlist.dateTime);
                p.put("creator", playlist.creator);
                p.put("location", playlist.location);
                JSONArray order = new JSONArray();
                JSONArray items = new JSONArray();
                for (int i = 0; i < playlist.items.size(); i++) {
                    AudioItem item = playlist.items.get(i);
                    // order is written beside items with one entry per track, which getPlaylist
                    // relies on.
                    order.put(playlist.order[i]);
                    items.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("description", item.description)
                            .put("type", item.type.name()));
                }
                p.put("order", order);
                p.put("shuffled", playlist.shuffled);
                p.put("items", items);
                // The store's timestamp becomes the write time, the same value that is saved in
                // the file.
                timestamp = System.currentTimeMillis();
                JSONObject file = new JSONObject();
                file.put("timestamp", timestamp);
                file.put("playlist", p);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(file.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // Cancel is not checked while writing; finish only keeps a cancel set in the
                // meantime.
                finish(State.DONE);
            } catch (JSONException e) {
                finish(State.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(State.FAILED);
                throw e;
            }
        }
    }
}
