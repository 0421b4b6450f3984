/*
 * Drives playback on each of the three screens through one Host. setUp builds a fresh Host, gives
 * every track LENGTH ms, launches the start screen and takes the single AudioService that all
 * screens bind to. open() taps a start-screen row and waits for the screen's three rows. The tests
 * then act through tap, click, option, rowMenu and drag, and each of these ends with host.run, so
 * service commands and posted UI work land before the assertions. Time moves only through
 * advance(), which moves the main looper's clock so the shadow player reaches its completion or
 * scheduled error and the screens' timers fire. The service outlives each screen, so modes set in
 * one loop pass carry into the next unless the test resets them.
 */
package com.evravel.djnyaman.nofinasia;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback: from the start screen, each screen plays a tapped track through AudioService
 * and its controls drive it. Tracks last 83 s ("1:23"); the test moves the main looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * 83000 ms is 1 minute 23 seconds, which the screens show as "1:23"; half of it, 41500, is
     * where the seek test aims.
     */
    private static final int LENGTH = 83000;
    /**
     * Listed in start-screen order: SCREENS[i] is the screen that row i opens, which the
     * notification check compares by class name.
     */
    private static final Class<?>[] SCREENS = {Audio612888.class, Audio617648.class, Audio617650.class};

    private Host host;
    private Activity start;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Has to come after new Host(), which installs its own static provider; the last call
        // wins.
        media(-1);
        start = host.launch();
        // The same instance that Host bound, so the test sees exactly what the screens drive.
        service = host.service(AudioService.class);
    }

    @Test
    public void tappingTrackPlaysItOnEachScreen() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            Activity screen = open(i, -1);
            tap(screen, 1);
            assertEquals(AudioService.State.Playing, service.getState());
            assertEquals(rowTitle(screen, 1), service.getCurrentItem().title);
            assertEquals(rowTitle(screen, 1), text(screen, R.id.track_title));
            assertEquals("1:23", text(screen, R.id.time_total));
            assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.row_marker).getVisibility());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
            // After 2000 ms the elapsed text reads "0:02" and the seek bar's progress is 2000, so
            // 2000 / 1000 = 2.
            advance(2000);
            assertEquals("0:02", text(screen, R.id.time_current));
            assertEquals(2, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() / 1000);
            // Playing in the foreground, with a notification that opens this screen.
            Notification notification = shadowOf(service).getLastForegroundNotification();
            // The saved intent is the one the notification's PendingIntent would fire.
            Intent open = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(SCREENS[i].getName(), open.getComponent().getClassName());
            assertEquals(screen.getString(R.string.listening_to, rowTitle(screen, 1)),
                    notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        }
    }

    @Test
    public void pauseResumeAndStopOnEachScreen() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            Activity screen = open(i, -1);
            tap(screen, 0);
            // Plays for 3 s before pausing, so the position after resuming is still 3 s: 3000 /
            // 1000 = 3.
            advance(3000);
            click(screen, R.id.pause);
            assertEquals(AudioService.State.Paused, service.getState());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
            // The elapsed time blinks while paused.
            View time = screen.findViewById(R.id.time_current);
            // The blink toggles every 500 ms: hidden after the first 500 ms, shown again after the
            // next 500 ms.
            advance(500);
            assertEquals(View.INVISIBLE, time.getVisibility());
            advance(500);
            assertEquals(View.VISIBLE, time.getVisibility());
            click(screen, R.id.play);
            assertEquals(AudioService.State.Playing, service.getState());
            assertEquals(View.VISIBLE, time.getVisibility());
            assertEquals(3, service.getCurrentPosition() / 1000);
            click(screen, R.id.stop);
            assertEquals(AudioService.State.Stopped, service.getState());
            assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
            assertEquals("0:00", text(screen, R.id.time_current));
            // After a row tap, the options menu's Stop reports itself handled and leaves the
            // service stopped.
            tap(screen, 0);
            assertTrue(option(screen, R.id.stop));
            assertEquals(AudioService.State.Stopped, service.getState());
        }
    }

    @Test
    public void nextAndPreviousOnEachScreen() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            Activity screen = open(i, -1);
            tap(screen, 0);
            // From row 0, next moves to row 1 and again to row 2; prev then goes back to row 1 and
            // keeps playing.
            click(screen, R.id.next);
            assertEquals(AudioService.State.Playing, service.getState());
            assertEquals(rowTitle(screen, 1), text(screen, R.id.track_title));
            click(screen, R.id.next);
            assertEquals(rowTitle(screen, 2), service.getCurrentItem().title);
            click(screen, R.id.prev);
            assertEquals(rowTitle(screen, 1), text(screen, R.id.track_title));
            assertEquals(AudioService.State.Playing, service.getState());
        }
    }

    @Test
    public void seekBarSeeksOnEachScreen() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            Activity screen = open(i, -1);
            tap(screen, 0);
            SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
            assertEquals(LENGTH, bar.getMax());
            // Touches the middle of the bar's track. The check allows LENGTH / 10 = 8300 ms either
            // side of 41500, because the touch-to-progress mapping need not match this linear
            // estimate exactly.
            drag(bar, 0.5f);
            int position = service.getCurrentPosition();
            assertTrue(String.valueOf(position), Math.abs(position - LENGTH / 2) < LENGTH / 10);
            assertEquals(TimeFormatter.format(position), text(screen, R.id.time_current));
        }
    }

    @Test
    public void shuffleAndRepeatOnEachScreen() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            Activity screen = open(i, -1);
            tap(screen, 0);
            // Starting from OFF (each pass ends there), the repeat button moves to ONE_TRACK and
            // then to ALL_TRACKS, each with its own toast and icon.
            click(screen, R.id.indicator_repeat);
            assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
            assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
            assertEquals(R.drawable.ic_repeat_one_black_24dp,
                    shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
            click(screen, R.id.indicator_repeat);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
            assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
            click(screen, R.id.indicator_shuffle);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
            assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            Menu menu = shadowOf(screen).getOptionsMenu();
            // The checked state only changes after onPrepareOptionsMenu runs, which the test calls
            // directly.
            screen.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
            assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
            // The options sub-menus; they also leave the stored modes off for the next screen.
            option(screen, R.id.repeat_mode_single);
            assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
            option(screen, R.id.repeat_mode_off);
            assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
            option(screen, R.id.shuffle_mode_off);
            assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
            screen.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
            assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        }
    }

    @Test
    public void trackEndMovesOnOnEachScreen() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            Activity screen = open(i, -1);
            tap(screen, 1);
            // LENGTH + 1000 = 84000 ms takes the clock past the track's end. With repeat off, row
            // 1 moves on to row 2.
            advance(LENGTH + 1000);
            assertEquals(AudioService.State.Playing, service.getState());
            assertEquals(rowTitle(screen, 2), text(screen, R.id.track_title));
        }
    }

    @Test
    public void autoPlayTrackFromLaunchIntentOnEachScreen() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            // Opens the screen with AutoPlayTrack 2, so row 2 plays without a tap.
            Activity screen = open(i, 2);
            assertEquals(AudioService.State.Playing, service.getState());
            assertEquals(SCREENS[i].getName(), service.getPlaylist().id);
            assertEquals(rowTitle(screen, 2), text(screen, R.id.track_title));
            // A rotation recreates the screen with the same intent: the track the user moved to
            // plays on.
            click(screen, R.id.prev);
            advance(2000);
            // recreate() reuses the same intent. The checks show that AutoPlayTrack does not
            // restart row 2: row 1 keeps playing at 2 s.
            screen.recreate();
            host.run(null, 0);
            assertEquals(rowTitle(screen, 1), service.getCurrentItem().title);
            assertEquals(2, service.getCurrentPosition() / 1000);
            // Sends the service's stop action, so the next pass starts with playback stopped.
            host.app.startService(new Intent(service.getStopAction(), null, host.app, AudioService.class));
            host.run(null, 0);
        }
    }

    @Test
    public void rowMenuPlaysPausesAndStopsOnEachScreen() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            Activity screen = open(i, -1);
            rowMenu(screen, 1, R.string.audio_context_menu_play);
            assertEquals(AudioService.State.Playing, service.getState());
            assertEquals(rowTitle(screen, 1), service.getCurrentItem().title);
            // After 4 s of play, "beginning" puts the position back under one second.
            advance(4000);
            rowMenu(screen, 1, R.string.audio_context_menu_beginning);
            assertEquals(0, service.getCurrentPosition() / 1000);
            rowMenu(screen, 1, R.string.audio_context_menu_pause);
            assertEquals(AudioService.State.Paused, service.getState());
            rowMenu(screen, 1, R.string.audio_context_menu_stop);
            assertEquals(AudioService.State.Stopped, service.getState());
        }
    }

    @Test
    public void notificationOpensTheScreen() throws Exception {
        Activity screen = open(0, -1);
        tap(screen, 2);
        // The content intent of the last foreground notification, which carries the
        // fromNotification flag.
        Intent intent = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertTrue(intent.getBooleanExtra("fromNotification", false));
        // Builds a new screen from that intent, which shows the playing track and its pause
        // button.
        Activity opened = host.open(intent);
        assertEquals(Audio612888.class, opened.getClass());
        assertEquals(rowTitle(screen, 2), text(opened, R.id.track_title));
        assertEquals(View.VISIBLE, opened.findViewById(R.id.pause).getVisibility());
        // Paused, the service leaves the foreground.
        click(opened, R.id.pause);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void playRequestForAnotherPlaylistLoadsIt() throws Exception {
        // The third screen is opened first so its rows can later show the track the request picks;
        // the first screen then starts a track of its own.
        Activity mixtape = open(2, -1);
        Activity songs = open(0, -1);
        tap(songs, 0);
        // What a screen's "play after download" sends once the download is done.
        String extra = "com.evravel.djnyaman.nofinasia.extra.";
        // The extras name the third screen's playlist, its manager's action prefix and a
        // PendingIntent that loads its saved file, which is what lets the service switch
        // playlists.
        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class);
        play.putExtra(extra + "TRACK_INDEX", 2);
        play.putExtra(extra + "PLAYLIST_ID", Audio617650.class.getName());
        play.putExtra(extra + "PLAYLIST_MANAGER_PREFIX", Audio617650_PlaylistManager.getActionPrefix());
        play.putExtra(extra + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                Audio617650_PlaylistManager.createLoadIntent(host.app, "Audio617650_playlist.json"), 0));
        host.app.startService(play);
        // Waits up to 10 s, because the playlist has to be loaded before the service can play its
        // track 2.
        assertTrue(host.run(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.getPlaylist().id.equals(Audio617650.class.getName()) && service.isPlaying();
            }
        }, 10000));
        assertEquals(rowTitle(mixtape, 2), service.getCurrentItem().title);
        assertEquals(rowTitle(mixtape, 2), text(mixtape, R.id.track_title));
    }

    @Test
    public void trackEndAndSkipFollowRepeatAndShuffle() throws Exception {
        Activity screen = open(0, -1);
        // Off: the last track ends playback; previous stops at the first track.
        tap(screen, 0);
        click(screen, R.id.prev);
        assertEquals(rowTitle(screen, 0), service.getCurrentItem().title);
        tap(screen, 2);
        // Row 2 is the last of three, so with repeat off its end stops the service.
        advance(LENGTH + 1000);
        assertEquals(AudioService.State.Stopped, service.getState());
        // One track: the track that ended plays again; next still moves on.
        option(screen, R.id.repeat_mode_single);
        tap(screen, 0);
        advance(LENGTH + 1000);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(rowTitle(screen, 0), service.getCurrentItem().title);
        click(screen, R.id.next);
        assertEquals(rowTitle(screen, 1), service.getCurrentItem().title);
        // All tracks: both ends wrap around.
        option(screen, R.id.repeat_mode_all);
        tap(screen, 2);
        advance(LENGTH + 1000);
        assertEquals(rowTitle(screen, 0), service.getCurrentItem().title);
        click(screen, R.id.prev);
        assertEquals(rowTitle(screen, 2), service.getCurrentItem().title);
        // Shuffle, repeat off: from the current track, each track plays once, then playback ends.
        option(screen, R.id.repeat_mode_off);
        tap(screen, 1);
        option(screen, R.id.shuffle_mode_on);
        List<String> played = new ArrayList<>();
        // The limit of 5 ends the loop even if playback never stops. Three plays of three
        // different titles means each track played exactly once.
        while (service.isPlaying() && played.size() < 5) {
            played.add(service.getCurrentItem().title);
            advance(LENGTH + 1000);
        }
        assertEquals(rowTitle(screen, 1), played.get(0));
        assertEquals(3, new HashSet<>(played).size());
        assertEquals(3, played.size());
    }

    @Test
    public void rememberedShuffleShufflesALoadedPlaylist() throws Exception {
        // Shuffle was chosen on an earlier visit; the saved playlist lists twenty tracks in order.
        host.app.getSharedPreferences("com.evravel.djnyaman.nofinasia.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").commit();
        String[] files = new String[20], titles = new String[20], descriptions = new String[20], types = new String[20];
        for (int k = 0; k < 20; k++) {
            // Twenty entries reuse three sound files in turn: k % 3 + 1 gives 1, 2, 3, 1, ... (k =
            // 4 gives 2).
            files[k] = "Audio617650_" + (k % 3 + 1) + ".wav";
            titles[k] = "Track " + k;
            descriptions[k] = "";
            types[k] = "file";
        }
        new Playlist.PlaylistStore(new Playlist.PlaylistExpander(Audio617650.class.getName(), "Audio617650/playlist_0")
                .addTracks(files, titles, descriptions, types).build()).write(host.app, "Audio617650_playlist.json");
        // openScreen waits only for a first row, so this also waits for more than 3 rows. At 480
        // by 800 px only some of the twenty rows are laid out.
        final Activity mixtape = host.openScreen(start, 2);
        assertTrue(host.run(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Host.rows(mixtape).getChildCount() > 3;
            }
        }, 10000));
        tap(mixtape, 0);
        // Next and a track's end in turn: every other track once, not in list order.
        List<Integer> played = new ArrayList<>();
        List<Integer> listOrder = new ArrayList<>();
        // Nineteen moves from track 0, alternating next (odd k) and a track end (even k). The set
        // check means tracks 1 to 19 each played once.
        for (int k = 1; k < 20; k++) {
            if (k % 2 == 0) {
                advance(LENGTH + 1000);
            } else {
                click(mixtape, R.id.next);
            }
            played.add(service.getPlaylist().getCurrentIndex());
            listOrder.add(k);
        }
        assertEquals(new HashSet<>(listOrder), new HashSet<>(played));
        assertFalse("a shuffled order", played.equals(listOrder));
        click(mixtape, R.id.prev);
        // After 19 moves the last entry is played.get(18), so prev returns to the one before it,
        // played.get(17).
        assertEquals(played.get(17).intValue(), service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void refreshWhilePlayingKeepsTheTrack() throws Exception {
        final Activity screen = open(2, -1);
        tap(screen, 1);
        final Playlist before = service.getPlaylist();
        option(screen, R.id.refresh);
        // Waits until the service holds a different Playlist object than before the refresh.
        assertTrue(host.run(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.getPlaylist() != before;
            }
        }, 10000));
        // The service holds the expanded copy, still on the playing track.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.row_marker).getVisibility());
        click(screen, R.id.next);
        assertEquals(rowTitle(screen, 2), service.getCurrentItem().title);
    }

    @Test
    public void playerErrorStopsWithMessage() throws Exception {
        // Every data source now fails 5500 ms into playback, so advancing 6000 ms passes the
        // error.
        media(5500);
        Activity screen = open(0, -1);
        tap(screen, 0);
        advance(6000);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(screen.getString(R.string.unable_to_play_track, rowTitle(screen, 0)), text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // A remote track that breaks off is prepared again and goes on where it was, once.
        Playlist remote = new Playlist.PlaylistExpander("remote", "Remote").addTracks(new String[]{"http://127.0.0.1:9/a.mp3"},
                new String[]{"Remote"}, new String[]{""}, new String[]{"file"}).build();
        // A playlist with one http track, played through the service's play action rather than a
        // screen.
        service.setPlaylist(remote);
        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class));
        host.run(null, 0);
        // After 5700 ms the first error has occurred and the track has been prepared again and
        // resumed at 5000 ms or more. The next error, within 1000 ms, stops it.
        advance(5700);
        assertEquals(AudioService.State.Playing, service.getState());
        assertTrue(String.valueOf(service.getCurrentPosition()), service.getCurrentPosition() >= 5000);
        advance(1000);
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    // Helpers.

    /** Every data source lasts LENGTH ms and, when errorAt is not -1, fails at that offset. */
    private static void media(final int errorAt) {
        // The provider is asked for each data source, so every new player gets the same length
        // and, if one is set, the same scheduled error.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
                if (errorAt != -1) {
                    // The offset counts from the start of playback of that data source.
                    info.scheduleErrorAtOffset(errorAt, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
                return info;
            }
        });
    }

    /** Opens screen i from the start screen (with an AutoPlayTrack extra unless -1), rows loaded. */
    private Activity open(int i, int autoPlayTrack) throws Exception {
        ListView list = (ListView) start.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(i), i, i);
        // The intent is taken before the screen is built, so the AutoPlayTrack extra is already
        // present at creation.
        Intent intent = shadowOf(start).getNextStartedActivity();
        if (autoPlayTrack != -1) {
            intent.putExtra("AutoPlayTrack", autoPlayTrack);
        }
        final Activity screen = host.open(intent);
        // Fails the test if the screen does not show exactly its three rows within 10 s.
        assertTrue(host.run(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Host.rows(screen).getChildCount() == 3;
            }
        }, 10000));
        return screen;
    }

    private static View row(Activity screen, int row) {
        // The child index equals the row position here because all three rows fit in the 480 by
        // 800 px layout.
        return Host.rows(screen).getChildAt(row);
    }

    private static String rowTitle(Activity screen, int row) {
        return ((TextView) row(screen, row).findViewById(R.id.row_title)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void tap(Activity screen, int row) throws Exception {
        row(screen, row).performClick();
        host.run(null, 0);
    }

    private void click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run(null, 0);
    }

    private boolean option(Activity screen, int id) throws Exception {
        // Returns whether the screen handled the item; the menu is the one the screen built for
        // its options.
        boolean used = screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(id));
        host.run(null, 0);
        return used;
    }

    /** Picks the entry with that title from the row's context menu. */
    private void rowMenu(Activity screen, int row, int title) throws Exception {
        // Fills a context menu as a long press would; the item is then found by its displayed
        // title.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, row).createContextMenu(menu);
        MenuItem item = null;
        for (int k = 0; k < menu.size(); k++) {
            // If several items share the title, the last one wins; the assertion fails when none
            // matches.
            if (menu.getItem(k).getTitle().toString().equals(screen.getString(title))) {
                item = menu.getItem(k);
            }
        }
        assertNotNull(screen.getString(title), item);
        screen.onContextItemSelected(item);
        host.run(null, 0);
    }

    private void drag(SeekBar bar, float fraction) throws Exception {
        // x lies inside the bar's track between its paddings; at fraction 0.5 it is the track's
        // midpoint.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // DOWN and UP at the same point and time amount to a tap, which sets the bar's progress
        // from x.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        host.run(null, 0);
    }

    /** Moves the clock on; the player reaches its events and the screens their timers. */
    private void advance(long millis) throws Exception {
        // idleFor moves the virtual clock and runs the tasks due along the way; host.run then
        // delivers any service starts those tasks made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run(null, 0);
    }
}
