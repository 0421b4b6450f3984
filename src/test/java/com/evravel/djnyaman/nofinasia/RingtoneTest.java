/*
 * Checks the row menu's three sound choices on every screen that the start list opens, and checks
 * what the ringtone service leaves behind. Each choice acts on row 0, an asset track. A local
 * receiver collects the service's result broadcasts into results, and assertSoundSet waits for a
 * new entry, then reads the new default from the media store and compares the stored file with the
 * asset byte for byte. The second test first refuses write-settings or storage, then walks the
 * dialog, settings-screen and permission-request steps that must come before the same result.
 */
package com.evravel.djnyaman.nofinasia;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The row menu's Set as ringtone / notification sound / alarm sound on each screen,
 * reached from the start screen, with SetRingtoneService run as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private Host host;
    /**
     * Action suffixes of the service's broadcasts, in arrival order. assertSoundSet notes the size
     * before a choice and reads the entry at that index once the list grows.
     */
    private final List<String> results = new ArrayList<>();
    /** Counts the service's result broadcasts. */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps the text after the last dot, so an action ending in
            // .SetRingtoneService.RINGTONE_SET is stored as RINGTONE_SET and the error action as
            // ERROR.
            results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };

    /** External storage mounted, a phone radio; write-settings is allowed unless a test refuses it. */
    @Before
    public void setUp() throws Exception {
        host = new Host();
        // The copy goes to a folder on external storage, and assertSoundSet checks that folder's
        // name, so storage must read as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // Both actions the service reports with. An ERROR arriving instead of RINGTONE_SET makes
        // assertSoundSet fail on its equality check rather than wait out its limit.
        IntentFilter filter = new IntentFilter("com.evravel.djnyaman.nofinasia.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.evravel.djnyaman.nofinasia.SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Undoes the registration from setUp, so the receiver and its results list do not outlive
        // this test.
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
    }

    @Test
    public void setsAssetTrackAsEachSoundOnEachScreen() throws Exception {
        // Storage is granted up front and write-settings stays allowed, so every choice here goes
        // straight to the service without any dialog.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity start = host.launch();
        ListView list = (ListView) start.findViewById(android.R.id.list);
        // One pass per start-list entry, with the count taken from the list, so every screen is
        // covered.
        for (int i = 0; i < list.getCount(); i++) {
            Activity screen = host.openScreen(start, i);
            // Each screen's first asset is named after its class: a screen class X reads
            // audio/X_1.wav, the file the copy is compared with.
            String asset = "audio/" + screen.getClass().getSimpleName() + "_1.wav";
            // The three choices act on the same row in turn. Each assertSoundSet waits for its own
            // broadcast before the next choice is made.
            choose(screen, R.string.audio_context_menu_ringtone);
            assertSoundSet(RingtoneManager.TYPE_RINGTONE, "Ringtones", asset);
            choose(screen, R.string.audio_context_menu_notification_sound);
            assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, "Notifications", asset);
            choose(screen, R.string.audio_context_menu_alarm_sound);
            assertSoundSet(RingtoneManager.TYPE_ALARM, "Alarms", asset);

            // Replaces the rows with the asset and a live stream, so row 1 is a stream.
            TrackInfoTest.handPlaylist(host, screen, "http://127.0.0.1:9/stream");
            screen.onContextItemSelected(TrackInfoTest.rowMenuItem(screen, 1, R.string.audio_context_menu_ringtone));
            // The refusal toast puts the sound type, here the ringtone string, into the
            // live-stream message.
            assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
                    ShadowToast.getTextOfLatestToast());
            // No service intent may be pending, so the refusal has to happen before anything is
            // started.
            assertNull(shadowOf(host.app).peekNextStartedService());
            // Finishing the screen lets the next pass open a fresh one from the start list.
            screen.finish();
        }
    }

    @Test
    public void asksForWriteSettingsAndStorageFirstAndResumes() throws Exception {
        // The write-settings app-op mode is switched between errored and allowed, to refuse and
        // then grant it as the system settings screen would.
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        Activity start = host.launch();
        ListView list = (ListView) start.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            Activity screen = host.openScreen(start, i);
            String asset = "audio/" + screen.getClass().getSimpleName() + "_1.wav";
            ShadowActivity shadow = shadowOf(screen);

            // Write-settings refused: the confirm dialog leads to the system screen, and the
            // choice resumes on return once allowed there.
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
            // Storage is granted here so that only write-settings blocks this first choice.
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            choose(screen, R.string.audio_context_menu_alarm_sound);
            confirm(screen, R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
            // Tapping OK starts the system write-settings screen for a result. Its action, its
            // package URI and request code 50 are checked.
            ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertEquals(Uri.parse("package:" + host.app.getPackageName()), settings.intent.getData());
            assertEquals(50, settings.requestCode);
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
            // Returns RESULT_CANCELED after the mode was set to allowed, and the alarm is still
            // expected to be set. Resuming therefore depends on the mode, not on the result code.
            shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            assertSoundSet(RingtoneManager.TYPE_ALARM, "Alarms", asset);

            // Cancelling the confirm dialog clears the pending choice: a late return does nothing.
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
            choose(screen, R.string.audio_context_menu_alarm_sound);
            confirm(screen, R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
            // Delivers request code 50 directly, because Cancel started no settings screen. The
            // choice was cleared, so nothing may start even though write-settings is now allowed.
            shadow.callOnActivityResult(50, Activity.RESULT_CANCELED, null);
            assertNull(shadowOf(host.app).peekNextStartedService());

            // Storage refused: the request carries the choice's code and the grant resumes it.
            shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            choose(screen, R.string.audio_context_menu_notification_sound);
            // The storage request must carry code 2 for the notification choice. Granting it lets
            // that choice go on to the service.
            grant(screen, 2);
            assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, "Notifications", asset);

            // With a rationale due, the explanation comes first; OK asks, and the grant resumes.
            shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // With a rationale due, an explanation dialog must come before the system request.
            shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            choose(screen, R.string.audio_context_menu_ringtone);
            confirm(screen, R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
            // After OK, the system request for the ringtone choice carries code 1.
            grant(screen, 1);
            assertSoundSet(RingtoneManager.TYPE_RINGTONE, "Ringtones", asset);
            // Cleared so that the next screen's storage step, which expects no explanation dialog,
            // starts from the same state.
            shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
            screen.finish();
        }
    }

    /** The confirm dialog shows the message; the user taps the button. */
    private void confirm(Activity screen, int message, int button) throws Exception {
        // Takes the latest dialog to be the confirm dialog the choice just showed, and requires
        // its message text to match.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        host.run(null, 0);
    }

    /** The user grants storage in the system's request, which reports back to the screen. */
    private void grant(Activity screen, int requestCode) {
        // The permission request shows up as an activity started for result, and its request code
        // tells which sound choice asked.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        // Granted before the result arrives, so a fresh permission check during the callback also
        // passes.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result carries the permission names and grant results under the extras the platform
        // reads when it turns this result into onRequestPermissionsResult.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED}));
    }


    /** Chooses the row menu item on the first row, an asset track. */
    private static void choose(Activity screen, int title) {
        screen.onContextItemSelected(TrackInfoTest.rowMenuItem(screen, 0, title));
    }

    /** Waits for the service; the copy is in the media store as that sound and is the default. */
    private void assertSoundSet(final int type, String folder, String asset) throws Exception {
        // The default before the choice. An earlier pass may already have set this type, so only
        // the inequality checked later proves that this choice changed it.
        final Uri before = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        // Index that the new broadcast will take in results.
        final int done = results.size();
        // The condition is that results has grown. The call is bounded by 5000 and must return
        // true.
        assertTrue(host.run(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.size() > done;
            }
        }, 5000));
        // Only the first broadcast after the choice is checked, and it must be the success action.
        assertEquals("RINGTONE_SET", results.get(done));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        assertTrue(!uri.equals(before));
        // Asks for the file path and the three type flags, which are read back as indexes 0 to 3.
        Cursor row = host.app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null);
        assertTrue(row.moveToFirst());
        File file = new File(row.getString(0));
        int[] flags = {row.getInt(1), row.getInt(2), row.getInt(3)};
        row.close();
        // The copy sits in a folder named after the type: TYPE_ALARM gives Alarms.
        assertEquals(folder, file.getParentFile().getName());
        // Exactly one flag is set, the one for the chosen type. TYPE_NOTIFICATION expects {0, 1,
        // 0}.
        assertArrayEquals(new int[]{type == RingtoneManager.TYPE_RINGTONE ? 1 : 0,
                type == RingtoneManager.TYPE_NOTIFICATION ? 1 : 0, type == RingtoneManager.TYPE_ALARM ? 1 : 0}, flags);
        assertArrayEquals(read(host.app.getAssets().open(asset)), read(new FileInputStream(file)));
    }

    /**
     * Reads the stream to its end in 8192-byte chunks, appending only the n bytes each read
     * returned, then closes it.
     */
    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
