/*
 * Checks the row menu's Track info on every screen. A local HTTP server on a port the system picks
 * answers /7.html with whatever status code and page the test last set, and counts each request.
 * Per screen, the test registers tag metadata for the first asset, hands over a two-track
 * playlist, and then opens info for the asset, the stream online, the stream failing, the failed
 * stream again and a restored progress dialog. statusLineParser calls ShoutcastInfo.parse
 * directly. handPlaylist and rowMenuItem are static so that RingtoneTest reuses them.
 */
package com.evravel.djnyaman.nofinasia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The row menu's Track info on each screen, reached from the start screen. Asset tags
 * come from Robolectric's MediaMetadataRetriever shadow, stream status from a SHOUTcast-like
 * 7.html page served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer server;
    /**
     * Counts status-page requests, so the test can prove that a remembered failure asks the server
     * nothing.
     */
    private final AtomicInteger statusHits = new AtomicInteger();
    /**
     * Written on the test thread and read on the server's handler thread, hence volatile.
     */
    private volatile int statusCode;
    private volatile String statusPage = "";

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port, and the stream URL later reads the actual
        // port from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                statusHits.incrementAndGet();
                byte[] body = statusPage.getBytes("UTF-8");
                // The body is sent with every status code, including 404, with the length given up
                // front.
                exchange.sendResponseHeaders(statusCode, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Resets Robolectric's data-source state, so the offset transform set by the test does not
        // carry into later tests.
        DataSource.reset();
    }

    @Test
    public void trackInfoShowsTagsOrStreamStatusAndRemembersFailedStreams() throws Exception {
        Host host = new Host();
        // Assets open as parts of one file; their start offset tells them apart.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                // Turns each asset into a key from its start offset: an asset starting at 1234
                // becomes asset@1234.
                return "asset@" + offset;
            }
        });
        Activity start = host.launch();
        ListView list = (ListView) start.findViewById(android.R.id.list);
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        for (int i = 0; i < list.getCount(); i++) {
            Activity screen = host.openScreen(start, i);
            assertEquals(3, Host.rows(screen).getChildCount());
            String name = screen.getClass().getSimpleName();
            // Opens the same asset the app will open, only to learn its start offset and build the
            // matching key.
            AssetFileDescriptor fd = host.app.getAssets().openFd("audio/" + name + "_1.wav");
            DataSource asset = DataSource.toDataSource("asset@" + fd.getStartOffset());
            fd.close();
            // Tags are attached to that key, so only this screen's first asset reports them.
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist " + name);
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album " + name);
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
            handPlaylist(host, screen, stream);

            // An asset track: its tags with the playlist's title and description.
            Dialog info = trackInfo(host, screen, 0);
            // The title comes from the playlist, not from the tags, while artist, album and year
            // come from the registered metadata.
            assertEquals("Tone", text(info, R.id.title_text));
            assertEquals("Artist " + name, text(info, R.id.artist_text));
            assertEquals("Album " + name, text(info, R.id.album_text));
            assertEquals("1999", text(info, R.id.year_text));
            assertEquals("A tone", text(info, R.id.description_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            close(host, screen, info);

            // A live stream: the server's status line.
            statusCode = 200;
            // The body's comma fields map, going by the expected text, to current 3, status 1
            // (online), peak 10, max 100, unique 5 and bitrate 128. Everything after the sixth
            // comma is the song, commas included.
            statusPage = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                    + "<body>3,1,10,100,5,128,Band - Song, Part 2</body></html>";
            info = trackInfo(host, screen, 1);
            // For a stream, the title is the playlist title, a blank line, then the song from the
            // status line.
            assertEquals("Radio\n\nBand - Song, Part 2", text(info, R.id.title_text));
            assertEquals("Stream is online\nCurrent listeners: 3 (5 unique)\nPeak listeners: 10\n"
                    + "Max listeners: 100\nBitrate: 128 kbps", text(info, R.id.shoutcast_text));
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
            close(host, screen, info);

            // The status page fails: the playlist's own title and description show.
            statusCode = 404;
            info = trackInfo(host, screen, 1);
            assertEquals("Radio", text(info, R.id.title_text));
            assertEquals("Live radio", text(info, R.id.description_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            close(host, screen, info);

            // The failure is remembered: the next request shows at once, without asking the server.
            int hits = statusHits.get();
            screen.onContextItemSelected(rowMenuItem(screen, 1, R.string.audio_context_menu_track_info));
            host.run(null, 0);
            info = ShadowDialog.getLatestDialog();
            // The info dialog must already be showing without waiting, because no lookup runs.
            assertTrue(info.isShowing());
            assertEquals("Radio", text(info, R.id.title_text));
            assertEquals(hits, statusHits.get());
            close(host, screen, info);

            // No item: Android prepares the progress dialog again when it restores it after a
            // rotation that came once the lookup was over (Robolectric keeps no dialogs in the
            // saved state, so the test shows it as that restore does). It goes, with a toast.
            ShadowToast.reset();
            screen.showDialog(3);
            host.run(null, 0);
            // The toast reports the failure instead of showing info.
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            screen.finish();
        }
    }

    @Test
    public void statusLineParser() {
        // Seven fields with an empty last field parse, and the song title is empty.
        ShoutcastInfo offline = ShoutcastInfo.parse("0,0,4,50,2,64,");
        assertEquals(0, offline.streamStatus);
        assertEquals(4, offline.peakListeners);
        assertEquals(50, offline.maxListeners);
        assertEquals(64, offline.bitrate);
        assertEquals("", offline.getSongTitle());
        // Six fields with no seventh give null, like the empty line and a non-numeric field below.
        assertNull(ShoutcastInfo.parse("3,1,10,100,5,128"));
        assertNull(ShoutcastInfo.parse(""));
        assertNull(ShoutcastInfo.parse("3,1,ten,100,5,128,Song"));
    }

    /** Hands the screen a playlist of its first asset track and a live stream, as its manager does after a load. */
    static void handPlaylist(Host host, final Activity screen, String stream) throws Exception {
        String name = screen.getClass().getSimpleName();
        // The four arrays run in parallel per track: file name, title, description and type. Row 0
        // is the asset and row 1 the stream.
        Playlist playlist = new Playlist.PlaylistExpander(screen.getClass().getName(), name)
                .addTracks(new String[]{name + "_1.wav", stream}, new String[]{"Tone", "Radio"},
                        new String[]{"A tone", "Live radio"}, new String[]{"file", "stream"})
                .build();
        // Writes the playlist as JSON under the screen's simple name, for example X_playlist.json.
        new Playlist.PlaylistStore(playlist).write(screen, name + "_playlist.json");
        // The manager is found by reflection as the screen class name plus _PlaylistManager, with
        // a static createLoadIntent(Context, String).
        Class<?> manager = Class.forName(screen.getClass().getName() + "_PlaylistManager");
        screen.startService((Intent) manager.getDeclaredMethod("createLoadIntent", Context.class, String.class)
                .invoke(null, screen, name + "_playlist.json"));
        // Waits, bounded by 5000, until the screen shows exactly two rows with Radio second, which
        // shows that the handed playlist replaced the screen's own.
        assertTrue(host.run(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView rows = Host.rows(screen);
                return rows.getChildCount() == 2
                        && "Radio".equals(((TextView) rows.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
            }
        }, 5000));
    }

    /** The row's context menu item with the given title, as a long press shows it. */
    static MenuItem rowMenuItem(Activity screen, int row, int title) {
        // A long press shows the context menu as a dialog whose list adapter yields MenuItems.
        Host.rows(screen).getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        // The menu is dismissed before its item is returned, because callers pass the item to
        // onContextItemSelected themselves.
        menu.dismiss();
        // The first item whose title equals the requested string wins. If none matches, the loop
        // ends in an AssertionError.
        for (int i = 0; i < items.getCount(); i++) {
            MenuItem item = (MenuItem) items.getItem(i);
            if (screen.getString(title).equals(item.getTitle().toString())) {
                return item;
            }
        }
        throw new AssertionError("no menu item " + screen.getString(title));
    }

    /** Chooses Track info on the row: the progress dialog shows, then the info dialog. */
    private static Dialog trackInfo(Host host, Activity screen, int row) throws Exception {
        screen.onContextItemSelected(rowMenuItem(screen, row, R.string.audio_context_menu_track_info));
        // The progress dialog must show first, with the getting-track-info message.
        assertEquals(screen.getString(R.string.getting_track_info),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // Waits until the latest dialog is showing and has a title field, which only the info
        // dialog has.
        assertTrue(host.run(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
            }
        }, 5000));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // The field must be visible, so a hidden field fails the test instead of yielding stale
        // text.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    /**
     * The user closes the info dialog. Android prepares a managed dialog on every showDialog,
     * Robolectric only when it makes it, so the test drops it for the next request to prepare.
     */
    private static void close(Host host, Activity screen, Dialog dialog) throws Exception {
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(null, 0);
        screen.removeDialog(2);
    }
}
