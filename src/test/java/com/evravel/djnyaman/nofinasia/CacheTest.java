/*
 * Tests the audio download cache end to end against a local HTTP server with four paths: a normal
 * song, a 404, a page served as HTML, and a slow file that pauses after 1000 bytes until the
 * release latch opens. setUp writes a four-track playlist, so the Mixtape screen shows rows 0 to 3
 * as song, missing, page and slow. Each test opens that screen, picks menu groups by row and polls
 * CacheItem statuses through Host.run. newProcess clears the app's static cache registrations
 * before and after each test, so no index in memory survives from one test to the next.
 */
package com.evravel.djnyaman.nofinasia;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads of the Mixtape screen's remote tracks, served from 127.0.0.1, through the
 * row menu (groups 11 to 19), AudioCacheService and its helper services.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * The Mixtape screen's cache index, read both through AudioCacheService.getCache and from the
     * app's private files.
     */
    private static final String INDEX = "Audio617650_cache.dat";
    /**
     * setUp fills it with (byte) i, so byte k is k mod 256 wrapped to a signed byte, and a shifted
     * or truncated copy fails the byte comparison.
     */
    private static final byte[] BODY = new byte[40000];

    private HttpServer server;
    /**
     * Holds the slow path after its first 1000 bytes until one countDown releases it; tearDown
     * always counts down, so no handler thread is left waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private String song, missing, page, slow;
    private Host host;
    private Activity screen;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        newProcess();
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which is read back below to build the URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // page.mp3 differs from song.mp3 only in this text/html type, so its ERROR result
                // can only come from the content type.
                exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
                if (path.equals("/missing.mp3")) {
                    // A length of -1 means no body, so the 404 carries nothing to save.
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    // A fixed length of 40000 tells the client the total size, which the progress
                    // notification reports as its maximum.
                    exchange.sendResponseHeaders(200, BODY.length);
                    OutputStream out = exchange.getResponseBody();
                    int start = 0;
                    if (path.equals("/slow.mp3")) {
                        // The first kilobyte, then the rest once the test lets it go on.
                        out.write(BODY, 0, 1000);
                        out.flush();
                        start = 1000;
                        try {
                            // The wait's result is ignored, so after 10 seconds the handler sends
                            // the rest anyway.
                            release.await(10, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                    }
                    out.write(BODY, start, BODY.length - start);
                }
                exchange.close();
            }
        });
        // A thread pool keeps the slow handler, while it blocks on the latch, from holding up
        // requests for the other paths. Without an executor, requests run on the server's own
        // dispatcher thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        song = base + "/song.mp3";
        missing = base + "/missing.mp3";
        page = base + "/page.mp3";
        slow = base + "/slow.mp3";
        // The screen's saved playlist, as its manager writes it after expanding.
        Playlist playlist = new Playlist.PlaylistExpander(Audio617650.class.getName(), Audio617650.PLAYLIST_NAME)
                .addTracks(new String[]{song, missing, page, slow}, new String[]{"Song", "Missing", "Page", "Slow"},
                        new String[]{"", "", "", ""}, new String[]{"file", "file", "file", "file"})
                .build();
        // Row order follows the array order (0 song, 1 missing, 2 page, 3 slow), which select and
        // groups rely on.
        new Playlist.PlaylistStore(playlist).write(RuntimeEnvironment.getApplication(), "Audio617650_playlist.json");
    }

    @After
    public void tearDown() throws Exception {
        // Lets a slow handler that is still waiting finish before the server stops.
        release.countDown();
        server.stop(0);
        newProcess();
    }

    @Test
    public void rowMenuDownloadsPlaysFromTheFileAndDeletes() throws Exception {
        openScreen();
        final List<DataSource> played = new ArrayList<>();
        // Records every data source the shadow player is given and reports a 500 ms track that is
        // ready at once, so playback starts and the last source can be checked.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                played.add(source);
                return new ShadowMediaPlayer.MediaInfo(500, 0);
            }
        });
        List<Integer> before = groups(0);
        // Before downloading, the row offers play-after-download (11) and download (12) but no
        // delete (19).
        assertTrue(before.contains(11) && before.contains(12) && before.contains(15) && !before.contains(19));

        select(0, 11); // play after download
        // Started as well as bound, so the download outlives the screens' unbinding.
        assertTrue(startedCacheService());
        await(song, CacheItem.Status.DOWNLOADED);
        final File file = new File(cache.getCachePath(song));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(song));
        // The service has left the foreground once the download finished.
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(host.run(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.service(AudioService.class).isPlaying();
            }
        }, 10000));
        // The last source the player opened is the downloaded file, not the URL.
        assertEquals(DataSource.toDataSource(file.getPath()), played.get(played.size() - 1));
        List<Integer> downloaded = groups(0);
        // Once the song is downloaded, delete (19) replaces the download choices 11 and 12.
        assertTrue(downloaded.contains(19) && downloaded.contains(16) && !downloaded.contains(12) && !downloaded.contains(11));

        select(0, 19); // delete download
        await(song, CacheItem.Status.READY);
        // Deleting removes the file and returns the item to READY.
        assertFalse(file.exists());
        assertFalse(cache.isCached(song));
        assertTrue(groups(0).contains(12));
    }

    @Test
    public void downloadSurvivesRestart() throws Exception {
        openScreen();
        select(0, 12); // download
        await(song, CacheItem.Status.DOWNLOADED);
        // AudioCacheSaver writes the index to the app's files.
        assertTrue(host.run(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AudioCacheMap saved = new AudioCacheMap(10, null);
                try (InputStream in = host.app.openFileInput(INDEX)) {
                    saved.read(in);
                } catch (IOException e) {
                    return false;
                }
                return saved.isCached(song);
            }
        }, 10000));

        // With the static registration cleared, the next check passes only if the index is read
        // back from the file.
        newProcess();
        openScreen();
        // AudioCacheLoader reads the index back into the new service instance.
        assertTrue(host.run(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cache.isCached(song);
            }
        }, 10000));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(song).status);
        assertTrue(new File(cache.getCachePath(song)).exists());
        List<Integer> menu = groups(0);
        assertTrue(menu.contains(19) && menu.contains(14) && !menu.contains(12));
    }

    @Test
    public void notFoundAndHtmlEndInErrorAndFreeTheSlot() throws Exception {
        openScreen();
        select(1, 12);
        select(2, 12);
        // Checked right after the request, before the download can end.
        assertTrue(cache.isPending(missing));
        // A repeated request for a pending key starts nothing and reserves no slot.
        assertTrue(cache.download(missing));
        assertEquals(1, downloaderStarts(missing));
        // Both downloads still count, so the service stays in the foreground until both end.
        assertFalse(shadowOf(cache).isForegroundStopped());
        await(missing, CacheItem.Status.ERROR);
        await(page, CacheItem.Status.ERROR);
        // A failed download leaves no file behind.
        assertFalse(new File(cache.getCachePath(missing)).exists());
        assertFalse(new File(cache.getCachePath(page)).exists());
        assertFalse(cache.isPending(missing) || cache.isPending(page));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(groups(1).contains(12));
    }

    @Test
    public void cancelsQueuedAndRunningDownloads() throws Exception {
        openScreen();
        // slow is requested first so it takes the running slot, and song then waits as QUEUED
        // behind it.
        select(3, 12);
        select(0, 12);
        await(slow, CacheItem.Status.DOWNLOADING);
        assertEquals(CacheItem.Status.QUEUED, cache.getCacheItem(song).status);
        // The progress notification names the file and counts its bytes.
        final NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(host.run(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Notification n = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                // 1000 is exactly what slow.mp3 sends before pausing, so the notification shows
                // the bytes actually read.
                return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) == 1000;
            }
        }, 10000));
        Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        assertEquals(new File(cache.getCachePath(slow)).getName(), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(BODY.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // Both the queued row and the running row offer cancel (13).
        assertTrue(groups(0).contains(13) && groups(3).contains(13));
        select(0, 13); // cancel the queued download
        select(3, 13); // cancel the running one
        host.run(null, 0);
        // Opens the latch after both cancels, so the paused handler can finish its response.
        release.countDown();
        await(slow, CacheItem.Status.CANCELLED);
        await(song, CacheItem.Status.CANCELLED);
        // Cancelling removes any partial file and frees both slots.
        assertFalse(new File(cache.getCachePath(slow)).exists());
        assertFalse(new File(cache.getCachePath(song)).exists());
        assertFalse(cache.isPending(slow) || cache.isPending(song));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(groups(0).contains(12));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
        openScreen();
        select(3, 12);
        await(slow, CacheItem.Status.DOWNLOADING);
        // Another screen binds the service and switches it to its own cache file.
        Activity start = host.launch();
        ListView list = (ListView) start.findViewById(android.R.id.list);
        // Row 0 opens a different screen from the Mixtape row 2 that openScreen uses.
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.open(shadowOf(start).getNextStartedActivity());
        // The service's current map is now the other screen's, so it no longer holds slow.
        assertFalse(cache.hasItem(slow));
        release.countDown();
        // AudioCacheUpdater marks it in the Mixtape index; its SAVED frees the slot.
        assertTrue(host.run(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !cache.isPending(slow);
            }
        }, 10000));
        // Both the static map registered for INDEX and the saved file record the finished
        // download.
        assertTrue(AudioCacheService.getCache(INDEX).isCached(slow));
        assertTrue(new File(AudioCacheService.getCache(INDEX).getPath(slow)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
        AudioCacheMap saved = new AudioCacheMap(10, null);
        try (InputStream in = host.app.openFileInput(INDEX)) {
            saved.read(in);
        }
        assertTrue(saved.isCached(slow));
    }

    @Test
    public void noNetworkRefusesDownloads() throws Exception {
        openScreen();
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, NetworkChecker reports no connection, which the next assert
        // confirms before the request is made.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(NetworkChecker.isConnected());
        select(0, 12);
        // The request is refused before any FileDownloader starts, so the item stays NONE and
        // nothing is pending.
        assertEquals(0, downloaderStarts(song));
        host.run(null, 0);
        assertEquals(CacheItem.Status.NONE, cache.getCacheItem(song).status);
        assertFalse(cache.isPending(song));
        // No download, so no foreground notification is left behind.
        assertNull(shadowOf(cache).getLastForegroundNotification());
        assertTrue(groups(0).contains(12));
    }

    /**
     * What a new process starts without: Robolectric resets Android's static state between tests,
     * not the app's (Host resets the support library's).
     */
    private void newProcess() throws Exception {
        // Both known index names are cleared, the Mixtape's and audio_cache.dat, so nothing cached
        // in memory carries over.
        AudioCacheService.registerCache(INDEX, null);
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** The Mixtape screen opened from the start screen, with its saved playlist loaded. */
    private void openScreen() throws Exception {
        // Each call builds a new Host and takes cache from it, so downloadSurvivesRestart checks
        // the instance from its second call.
        host = new Host();
        cache = host.service(AudioCacheService.class);
        Activity start = host.launch();
        ListView list = (ListView) start.findViewById(android.R.id.list);
        // List position 2 is the Mixtape screen, which reads the playlist written in setUp.
        list.performItemClick(list.getChildAt(2), 2, 2);
        screen = host.open(shadowOf(start).getNextStartedActivity());
        assertTrue(host.run(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until all four playlist rows are laid out, since select and groups address
                // rows by index.
                return Host.rows(screen).getChildCount() == 4;
            }
        }, 10000));
    }

    /** The groups of the row's context menu, built as a long press builds it. */
    private List<Integer> groups(int row) {
        Menu menu = rowMenu(row);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Collects group ids in menu order; the tests only check which ones are present.
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private Menu rowMenu(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        Host.rows(screen).getChildAt(row).createContextMenu(menu);
        return menu;
    }

    private void select(int row, int group) {
        Menu menu = rowMenu(row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // A result of true means the screen handled the item; the first item in the group
                // is the one used.
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
                return;
            }
        }
        // Fails at the menu, naming the row and group, rather than later in an await.
        throw new AssertionError("row " + row + " offers no group " + group);
    }

    private int downloaderStarts(String key) {
        int starts = 0;
        for (Intent intent : shadowOf(host.app).getAllStartedServices()) {
            // Counts every start recorded for the app, so repeated starts for the same key are all
            // seen.
            if (intent.getComponent().getClassName().equals(FileDownloader.class.getName())
                    && key.equals(intent.getStringExtra("com.example.audioplayer.extra.FROM_URI"))) {
                starts++;
            }
        }
        return starts;
    }

    private boolean startedCacheService() {
        for (Intent intent : shadowOf(host.app).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(AudioCacheService.class.getName())
                    && "com.example.audioplayer.AudioCache.action.START".equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private void await(final String key, final CacheItem.Status status) throws Exception {
        boolean reached = host.run(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cache.getCacheItem(key).status == status;
            }
        }, 10000);
        // On timeout the message shows the status reached, for example ".../missing.mp3
        // DOWNLOADING != ERROR".
        assertTrue(key + " " + cache.getCacheItem(key).status + " != " + status, reached);
    }
}
