/*
 * Checks how the screens and their playlist managers list, expand, save, load, refresh, shuffle
 * and remember playlists. Each test gets a fresh Host; start() builds screens through
 * ActivityController and records them so stopScreens can finish those still alive. record()
 * registers a local broadcast receiver for one manager's action prefix and turns each broadcast
 * into a "NAME STATUS" entry in events. saw() and load() poll that list through host.run. Playlist
 * expansion and parsing are also tested directly, against a local HttpServer that serves an m3u
 * list and an RSS feed.
 */
package com.evravel.djnyaman.nofinasia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each screen lists, expands, saves, loads, refreshes, shuffles and remembers its playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Row titles per start-screen position, in the order the screens list them.
     */
    private static final String[][] TITLES = {
            {"Morning Tone", "Noon Tone", "Evening Tone"},
            {"Low Remix", "Middle Remix", "High Remix"},
            {"Dusk Tone", "Night Tone", "Dawn Tone"}};   // the m3u entry expanded

    private Host host;
    /** Manager broadcasts: "PLAYLIST_LOADED FRESH", "PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", ... */
    private final List<String> events = new ArrayList<>();
    /**
     * Every screen that start() built, so stopScreens can destroy those a test left running.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Test
    public void eachScreenListsItsTracksAndHandlesRowTapAndLongPress() throws Exception {
        Activity start = host.launch();
        ListView list = (ListView) start.findViewById(android.R.id.list);
        assertEquals(3, list.getCount());
        for (int i = 0; i < list.getCount(); i++) {
            list.performItemClick(list.getChildAt(i), i, i);
            ActivityController<? extends Activity> screen = start(shadowOf(start).getNextStartedActivity());
            // run() with no condition simply waits the whole 1000 ms.
            host.run(null, 1000);
            assertEquals(Arrays.asList(TITLES[i]), titles(screen.get()));

            Host.rows(screen.get()).getChildAt(2).performClick();
            host.run(null, 300);
            assertEquals("tap marks row 2", 2, markedRow(screen.get()));

            // The long press opens an AlertDialog listing the row's context menu; every item's id
            // is the row's position.
            assertTrue(Host.rows(screen.get()).getChildAt(1).performLongClick());
            ListAdapter menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
            Set<Integer> groups = new HashSet<>();
            MenuItem play = null;
            for (int k = 0; k < menu.getCount(); k++) {
                MenuItem item = (MenuItem) menu.getItem(k);
                assertEquals("item id = row", 1, item.getItemId());
                groups.add(item.getGroupId());
                play = item.getGroupId() == 14 ? item : play;
            }
            assertTrue(groups.toString(), groups.containsAll(Arrays.asList(6, 14)));   // track info, play
            screen.get().onContextItemSelected(play);
            ShadowDialog.getLatestDialog().dismiss();
            host.run(null, 300);
            assertEquals("menu Play marks row 1", 1, markedRow(screen.get()));
            // Destroys the screen before the next row of the start screen is tapped.
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void expandableScreenExpandsSavesLoadsAndRefreshes() throws Exception {
        record(Audio617650_PlaylistManager.getActionPrefix());
        File file = new File(host.app.getFilesDir(), "Audio617650_playlist.json");
        Intent intent = new Intent(host.app, Audio617650.class);

        // No saved file exists yet, so the manager reports NOT_FOUND, expands the playlist and
        // saves it.
        ActivityController<? extends Activity> screen = start(intent);
        assertTrue(host.run(saw("PLAYLIST_SAVED"), 5000));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertTrue(file.exists());
        assertEquals(Arrays.asList(TITLES[2]), titles(screen.get()));

        events.clear();
        screen.pause().stop();   // saved when the screen stops, checked again on restart
        assertTrue(host.run(saw("PLAYLIST_SAVED"), 5000));
        screen.restart().resume();
        assertTrue(host.run(saw("PLAYLIST_LOADED FRESH"), 5000));
        screen.pause().stop().destroy();
        host.run(null, 300);

        events.clear();
        screen = start(intent);   // the next start loads the file
        assertTrue(host.run(saw("PLAYLIST_LOADED FRESH"), 5000));
        host.run(null, 300);
        // Loading the saved file means the playlist is not expanded again.
        assertFalse(events.toString(), events.contains("PLAYLIST_EXPANDED"));
        assertEquals(Arrays.asList(TITLES[2]), titles(screen.get()));

        assertTrue(file.delete());
        events.clear();
        MenuItem refresh = shadowOf(screen.get()).getOptionsMenu().findItem(R.id.refresh);
        screen.get().onOptionsItemSelected(refresh);
        // The refresh item's action view stays expanded as a progress sign until the new save
        // arrives.
        assertTrue("refresh shows progress", refresh.isActionViewExpanded());
        assertTrue(host.run(saw("PLAYLIST_SAVED"), 5000));
        assertTrue(events.toString(), events.contains("PLAYLIST_EXPANDED"));
        assertFalse("progress ends", refresh.isActionViewExpanded());
        assertTrue(file.exists());
        assertEquals(Arrays.asList(TITLES[2]), titles(screen.get()));
    }

    @Test
    public void remoteM3uAndRssFeedExpandIntoTheirTracks() throws Exception {
        // Port 0 lets the system pick a free port, which base reads back after start().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // one.mp3 is relative and resolves against the list's folder, /music/. The #EXTINF length
        // of -1 marks "Live" as a live stream.
        serve(server, "/music/list.m3u", "#EXTM3U\n#EXTINF:120,Remote One\none.mp3\n\n#EXTINF:-1,Live\nhttp://127.0.0.1:9/live\n");
        // The item without an enclosure is skipped, so the feed adds two tracks and the playlist
        // has 2 + 2 = 4.
        serve(server, "/feed.rss", "<?xml version=\"1.0\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>Show</title><description>About the show</description><itunes:author>Ann</itunes:author>"
                + "<itunes:image href=\"http://127.0.0.1/art.png\"/><itunes:category text=\"Music\"/>"
                + "<item><title>Episode 1</title><enclosure url=\"ep1.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>No audio</title></item>"
                + "<item><title>Episode 2</title><enclosure url=\"http://127.0.0.1/ep2.mp3\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>");
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Playlist playlist = new Playlist.PlaylistExpander("id", "Remote/playlist_1").addTracks(
                    new String[]{base + "/music/list.m3u", base + "/feed.rss"}, new String[]{"List", "Feed"},
                    new String[]{"", ""}, new String[]{"m3u", "rss"}).build();
            assertNotNull(playlist);
            String[] uris = {base + "/music/one.mp3", "http://127.0.0.1:9/live", base + "/ep1.mp3", "http://127.0.0.1/ep2.mp3"};
            String[] titles = {"Remote One", "Live", "Episode 1", "Episode 2"};
            assertEquals(uris.length, playlist.size());
            for (int i = 0; i < uris.length; i++) {
                assertEquals(uris[i], playlist.getItem(i).uri);
                assertEquals(titles[i], playlist.getItem(i).title);
            }
            assertTrue(playlist.getItem(1).type.isLiveStream());
            assertEquals("Ann", playlist.author);
            assertEquals("http://127.0.0.1/art.png", playlist.artwork);
            assertEquals("About the show", playlist.description);
            assertEquals("Music", playlist.genre);

            // No context serves /gone.m3u, so the server answers with an error and build() returns
            // null.
            assertNull("a playlist that can't be fetched fails the expansion", new Playlist.PlaylistExpander("id", "n")
                    .addTracks(new String[]{base + "/gone.m3u"}, new String[]{"t"}, new String[]{""}, new String[]{"m3u"}).build());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void shuffleChangesThePlayingOrderOnly() throws Exception {
        ActivityController<? extends Activity> screen = start(new Intent(host.app, Audio612888.class));
        AudioService service = host.service(AudioService.class);
        Menu menu = shadowOf(screen.get()).getOptionsMenu();
        boolean reordered = false;
        // Two later tracks can play in 2 orders, so one shuffle keeps list order half the time. Up
        // to 30 attempts leave 2^-30 odds of never seeing a new order.
        for (int attempt = 0; attempt < 30 && !reordered; attempt++) {
            Host.rows(screen.get()).getChildAt(0).performClick();
            host.run(null, 0);
            // Choosing shuffle again draws a new order that starts from the playing track.
            screen.get().onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));   // a new order from the track
            List<Integer> order = new ArrayList<>();
            for (int k = 0; k < 2; k++) {
                screen.get().findViewById(R.id.next).performClick();
                host.run(null, 0);
                order.add(service.getPlaylist().getCurrentIndex());
                assertEquals("rows stay as listed", Arrays.asList(TITLES[0]), titles(screen.get()));
                assertEquals(service.getPlaylist().getCurrentIndex(), markedRow(screen.get()));
            }
            assertEquals("each track once", new HashSet<>(Arrays.asList(1, 2)), new HashSet<>(order));
            reordered = !order.equals(Arrays.asList(1, 2));
        }
        assertTrue("shuffle changes the playing order", reordered);
    }

    @Test
    @Config(qualifiers = "h340dp")   // room for about one row
    public void modesAndScrollPositionSurviveARestart() throws Exception {
        Intent intent = new Intent(host.app, Audio612888.class);
        ActivityController<? extends Activity> screen = start(intent);
        Menu menu = shadowOf(screen.get()).getOptionsMenu();
        screen.get().onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        screen.get().onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        ((RecyclerView) screen.get().findViewById(R.id.recycler)).scrollToPosition(2);
        host.run(null, 0);
        assertEquals(2, firstRow(screen.get()));
        screen.pause().stop().destroy();

        screen = start(intent);
        host.run(null, 300);
        assertEquals(2, firstRow(screen.get()));
        menu = shadowOf(screen.get()).getOptionsMenu();
        screen.get().onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void loadReportsFreshStaleNotFoundAndUnreadable() throws Exception {
        // A saved playlist built from the first screen's resources; all three managers are made to
        // load it.
        Playlist saved = new Playlist.Builder(host.app).fromResources(host.app, R.array.Audio612888_track_files,
                R.array.Audio612888_track_titles, R.array.Audio612888_track_descriptions, R.array.Audio612888_track_types).build();
        Intent[] loads = {Audio612888_PlaylistManager.createLoadIntent(host.app, "p.json"),
                Audio617648_PlaylistManager.createLoadIntent(host.app, "p.json"),
                Audio617650_PlaylistManager.createLoadIntent(host.app, "p.json")};
        for (Intent load : loads) {
            host.app.deleteFile("p.json");
            events.clear();
            // The manager's prefix is the load action without "action.LOAD".
            record(load.getAction().replace("action.LOAD", ""));
            String maxAge = key(load, ".MAX_AGE_MILLISECS");
            // The sequence is: no file gives NOT_FOUND, then a just-written file with 60000 ms max
            // age gives FRESH.
            load(load, maxAge, 60000L);
            new Playlist.PlaylistStore(saved).write(host.app, "p.json");
            load(load, maxAge, 60000L);
            Thread.sleep(20);
            // After 20 ms the file is older than the 10 ms max age, so it is reported STALE.
            load(load, maxAge, 10L);
            // Cuts the file down to an unfinished JSON object, which gives ERROR_LOADING.
            try (OutputStream out = new FileOutputStream(new File(host.app.getFilesDir(), "p.json"))) {
                out.write("{\"timestamp\":".getBytes());
            }
            load(load, maxAge, 0L);
            assertEquals(load.getAction(), Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_LOADED FRESH",
                    "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED ERROR_LOADING"), events);
        }
    }

    @Test
    public void playlistAndItemChecks() throws Exception {
        Playlist playlist = new Playlist.Builder(host.app).fromResources(host.app, R.array.Audio617648_track_files,
                R.array.Audio617648_track_titles, R.array.Audio617648_track_descriptions, R.array.Audio617648_track_types).build();
        // Indexes below 0 or at size() return null rather than throwing.
        assertNull(playlist.getItem(-1));
        assertNull(playlist.getItem(playlist.size()));
        assertFalse(playlist.isSamePlaylist(null));
        assertNotNull(playlist.playerState);

        AudioItem item = playlist.getItem(1);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        // Round-trips the item through a Parcel; resetting the data position lets the CREATOR read
        // from the start.
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameAs(item));
        assertEquals(Arrays.asList(item.description, "Artist", item.type),
                Arrays.asList(copy.description, copy.artist, copy.type));
    }

    @Before
    public void newProcess() throws Exception {
        host = new Host();
    }

    @After
    public void stopScreens() {
        for (ActivityController<? extends Activity> screen : screens) {
            // Screens the test already destroyed are skipped.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
    }

    private ActivityController<? extends Activity> start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the screen to resumed; the controller is kept so tests can pause, stop and
        // restart it.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        host.run(null, 0);
        return controller;
    }

    /** Records the manager's broadcasts with their STATUS extra, or for a load the status it persisted. */
    private void record(final String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix and "broadcast.", leaving the event name.
                String name = intent.getAction().substring(prefix.length() + "broadcast.".length());
                String status = intent.getStringExtra(key(intent, ".STATUS"));
                if (name.equals("PLAYLIST_LOADED")) {
                    // The preferences file is named by the prefix without its last character; a
                    // prefix "a.b." reads from "a.b".
                    status = host.app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null);
                }
                events.add(status != null ? name + " " + status : name);
            }
        }, filter);
    }

    /** The manager's name of the extra that ends with the suffix. */
    private static String key(Intent intent, String suffix) {
        String found = null;
        // The last key ending with the suffix wins; if none matches, the result is null.
        for (String key : intent.getExtras().keySet()) {
            found = key.endsWith(suffix) ? key : found;
        }
        return found;
    }

    private Callable<Boolean> saw(final String event) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.contains(event);
            }
        };
    }

    private void load(Intent load, String maxAgeKey, long maxAge) throws Exception {
        final int before = events.size();
        // Sends a copy of the load intent with its max age, then waits up to 5 s for one new
        // event; the assertion fails otherwise.
        host.app.startService(new Intent(load).putExtra(maxAgeKey, maxAge));
        assertTrue(host.run(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.size() > before;
            }
        }, 5000));
    }

    private static void serve(HttpServer server, String path, final String body) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // The body is sent as UTF-8 with its exact length, then the exchange is closed.
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
    }

    private static List<String> titles(Activity screen) {
        RecyclerView rows = Host.rows(screen);
        List<String> titles = new ArrayList<>();
        // Only rows that are laid out count, in on-screen order.
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** The row showing the current-track marker, or -1. */
    private static int markedRow(Activity screen) {
        RecyclerView rows = Host.rows(screen);
        int marked = -1;
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i).findViewById(R.id.row_marker).getVisibility() == View.VISIBLE) {
                // Fails if more than one row shows the marker.
                assertEquals("one marked row", -1, marked);
                // Returns the adapter position, not the child index, so it can be compared with
                // the playlist's current index.
                marked = rows.getChildAdapterPosition(rows.getChildAt(i));
            }
        }
        return marked;
    }

    private static int firstRow(Activity screen) {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // Returns -1 when no row is fully visible. The recycler is read without a new layout pass,
        // so this relies on the layout that has already run.
        return ((LinearLayoutManager) rows.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }
}
