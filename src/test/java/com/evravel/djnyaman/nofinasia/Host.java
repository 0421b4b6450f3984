/*
 * Stands in for the Android system around the app under Robolectric. The constructor resets the
 * broadcast singleton, installs a default media length, and registers binders for the two audio
 * services. Both binders come from instances that service() creates and keeps, so a screen's
 * bindService and the start commands that run() later delivers reach the same object. launch,
 * openScreen and open build activities and then call run(). run() keeps idling the main looper and
 * delivering queued service starts until a condition holds or time runs out. A Host must exist
 * before any screen is built, because the bindings have to be in place when activities bind.
 */
package com.evravel.djnyaman.nofinasia;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * What Android does around the app that Robolectric leaves to the test: binds AudioService and
 * AudioCacheService, runs every service the app starts (one instance per class, as Android
 * keeps), and gives the media player the length of what it plays (the device's decoder).
 */
final class Host {

    /**
     * The one Application that every screen and service in a test shares.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class, so each service class has one instance, created on first request and reused
     * for every later bind and command.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Raised before each delivered command, so the first command gets id 1 and each later one the
     * next number within this Host.
     */
    private int startId;

    Host() throws Exception {
        // A new process: Robolectric resets Android's state between tests, not the support
        // library's LocalBroadcastManager, which would keep the receivers of earlier screens.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // The field is static, so the instance is null; setting it to null makes the next
        // getInstance build a fresh manager with no receivers.
        instance.setAccessible(true);
        instance.set(null, null);
        // Each data source lasts 500 ms and prepares with no delay; the setting is static, so a
        // later setMediaInfoProvider call replaces it.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(500, 0);
            }
        });
        // Calling service() here creates the instance whose binder is handed out, so run() later
        // sends its start commands to that same object.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service(AudioService.class).onBind(new Intent()));
        // The cache service's binder is registered against this intent, so a bind with an equal
        // intent receives it.
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(cacheIntent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // create() runs onCreate only; no bind or start command is issued here.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        // The cast holds because the map only ever stores an instance under its own class.
        return (T) service;
    }

    /** The start screen, opened from the manifest's launcher. */
    Activity launch() throws Exception {
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Taps the start screen's row at position and runs the screen it opens until it lists its tracks. */
    Activity openScreen(Activity start, int position) throws Exception {
        ListView list = (ListView) start.findViewById(android.R.id.list);
        // getChildAt takes a visible-child index, so this matches the adapter position only while
        // the list's top row is on screen.
        list.performItemClick(list.getChildAt(position), position, position);
        // getNextStartedActivity removes the intent it returns, so it has to be read right after
        // the click that started it.
        final Activity screen = open(shadowOf(start).getNextStartedActivity());
        // The wait's result is ignored: after 5000 ms without rows the screen is still returned.
        run(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(screen).getChildCount() > 0;
            }
        }, 5000);
        return screen;
    }

    /** Starts the activity the intent names, as the system would. */
    Activity open(Intent intent) throws Exception {
        // The intent must name its component, otherwise getComponent() is null and this throws.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible before it is
        // returned.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        run(null, 0);
        return activity;
    }

    /** Runs the main thread and the started services until done holds (if given) or the time is up. */
    boolean run(Callable<Boolean> done, long millis) throws Exception {
        // With millis 0 the loop still makes at least one pass, and it stops once the wall clock
        // has passed the start time.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Runs the tasks that are due on the main looper without moving its clock.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Each intent is removed as it is read, so it is handled once; services started by a
            // command are also drained before the loop ends.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric lists binds among the started services; a bind runs no command.
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                String action = intent.getAction();
                // For the two bound services, an intent with no action or one ending in
                // ".action.START" is treated as a bind entry and skipped.
                if ((type == AudioService.class || type == AudioCacheService.class)
                        && (action == null || action.endsWith(".action.START"))) {
                    continue;
                }
                // Idling after each command runs whatever the command posted before the next
                // intent is handled.
                service(type).onStartCommand(intent, 0, ++startId);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (done != null && done.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Sleeps in real time so that work on other threads can finish between passes.
            Thread.sleep(10);
        }
    }

    /** The recycler laid out at phone size, so its rows are bound. */
    static RecyclerView rows(Activity screen) {
        // The decor view is measured and laid out at an exact 480 by 800 px, so the RecyclerView
        // binds its visible rows. Without this, getChildCount() stays at 0.
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }
}
