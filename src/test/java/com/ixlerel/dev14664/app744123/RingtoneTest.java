/*
 * Drives the player's "Set as ..." long-press entries and SetRingtoneService under Robolectric,
 * then checks what reaches the media store and the default-sound settings. Each test starts from
 * setUp. It resets the shared service registry, collects the service's local result broadcasts
 * into results, mounts external storage, starts a MediaHost and launches the player with its
 * services bound. Outcomes are read back through row, which follows a type's default sound URI to
 * its media store entry. Each case therefore checks both the broadcast and the stored file.
 */
package com.ixlerel.dev14664.app744123;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.MediaHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * REMOTE is used as the audio cache key in the service test; STREAM is found in the playlist
     * through indexOf.
     */
    private static final String REMOTE = "http://localhost:8765/media/remote.wav";
    private static final String STREAM = "http://localhost:8765/stream";
    /**
     * Asset folder of the bundled playlist; requests pass it as EXTRA_AUDIO_FOLDER, and the first
     * test reads the expected bytes of morning_tone.wav from it.
     */
    private static final String FOLDER = "Audioplayer_1589697056_82aea3f378/playlist_5";

    private Application app;
    private MediaHost host;
    private Audioplayer_1589697056_82aea3f378 player;
    /**
     * Every broadcast the receiver from setUp gets, in arrival order; tests read it at index 0, 1
     * and 2 as each request finishes.
     */
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Must run before the player or any service is created; it also drops the
        // LocalBroadcastManager singleton, so the receiver below registers on a fresh manager.
        Services.reset();
        // The static cacheMaps field outlives each test's Application, so it is cleared to keep
        // cache state from an earlier test out of this one.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // An intent that carries categories matches only a filter listing all of them, so adding
        // CATEGORY_DEFAULT lets broadcasts through whether or not they carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
        // Mounted storage is needed for a successful set; refusalsSetNothing unmounts it for one
        // case and mounts it again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = MediaHost.start(MediaHost.DEFAULT_PORT);
        player = Services.startPlayer(null).get();
    }

    @After
    public void tearDown() {
        // Each test starts a new host on the same port, so the old one must be stopped.
        host.stop();
    }

    /** A bundled track as notification sound: the system settings screen, the storage permission, then the service. */
    @Test
    public void bundledTrackBecomesTheNotificationSound() throws Exception {
        // With the WRITE_SETTINGS app op refused, the player first explains in a dialog before
        // doing anything else.
        setCanWrite(false);
        assertTrue(TrackInfoTest.choose(player, 0, "Set as notification sound"));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's posted work run, so the settings screen start is recorded before it is
        // read.
        Services.idle();
        // The player asks for the system screen with a result, scoped to this app by the package:
        // data URI.
        ShadowActivity.IntentForResult settings = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());

        // The app op is allowed before the result arrives, as the user would do on that screen;
        // the player then moves on to the storage permission.
        setCanWrite(true);
        shadowOf(player).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(player).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storage.requestedPermissions);
        // Granted in the shadow as well as passed as GRANTED to the callback, so later permission
        // checks agree with the result.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        player.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Exactly one start was recorded: the SetRingtoneService request, handled on its worker
        // thread before deliver returns.
        assertEquals(1, Services.deliver());

        Intent set = results.get(0);
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, set.getAction());
        ContentValues row = row(RingtoneManager.TYPE_NOTIFICATION);
        // The copy is placed under the notifications directory and keeps its asset's file name.
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS + "/", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("morning_tone.wav", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        try (InputStream asset = app.getAssets().open(FOLDER + "/morning_tone.wav")) {
            // DATA points at the copied file, whose bytes must equal the asset's byte for byte.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(row.getAsString(MediaStore.MediaColumns.DATA)).toPath()));
        }
        // The title differs from the file name: "Morning Tone" here, while DISPLAY_NAME keeps
        // morning_tone.wav.
        assertEquals("Morning Tone", row.getAsString(MediaStore.MediaColumns.TITLE));
        // Only the chosen type's flag is set: notification 1, ringtone 0.
        assertEquals(1, (int) row.getAsInteger(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(0, (int) row.getAsInteger(MediaStore.Audio.AudioColumns.IS_RINGTONE));
    }

    /** A live stream, missing storage, a ringtone without telephony and a denied permission each set nothing. */
    @Test
    public void refusalsSetNothing() {
        // Both permissions are granted up front, so each refusal below comes from the track, the
        // device or storage; only the last case takes storage away again.
        setCanWrite(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The stream is found by URL because its row position depends on the playlist; the entry
        // is still offered, and the player answers with a toast.
        assertTrue(TrackInfoTest.choose(player, indexOf(STREAM), "Set as alarm sound"));
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());

        // With no phone radio the menu has no "Set as ringtone" entry, so choose dismisses the
        // menu and returns false.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(TrackInfoTest.choose(player, 0, "Set as ringtone"));
        // An item with id 0 in group 1 is sent straight to onContextItemSelected; with no
        // telephony the player answers with the unable_to_set_ringtone_on_wifi toast instead of
        // setting anything.
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        player.onContextItemSelected(ringtone);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // Storage is mounted again right afterwards, so the last case fails only on the denied
        // permission.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertTrue(TrackInfoTest.choose(player, 0, "Set as notification sound"));
        assertEquals("No external storage to save the notification sound on", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // With storage revoked the player asks again, and the DENIED result given to the callback
        // must stop it before any service start.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(TrackInfoTest.choose(player, 0, "Set as alarm sound"));
        ShadowActivity.PermissionsRequest storage = shadowOf(player).getLastRequestedPermission();
        player.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // Nothing was started, no broadcast arrived and no alarm default was written.
        assertEquals(0, Services.deliver());
        assertTrue(results.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    /** The service takes a downloaded track from the audio cache; a track it cannot copy gives ERROR. */
    @Test
    public void serviceCopiesADownloadedTrackAndReportsWhatItCannotCopy() throws Exception {
        // onHandleIntent is called directly on the single SetRingtoneService instance rather than
        // through deliver, so the work runs on the test thread.
        SetRingtoneService service = Services.get(SetRingtoneService.class);
        AudioItem remote = new AudioItem("Remote Sample", REMOTE, "", AudioItem.TrackType.FILE);
        // REMOTE is not yet in any registered cache, so the service has nothing to copy and
        // broadcasts ERROR.
        service.onHandleIntent(request(remote, RingtoneManager.TYPE_ALARM));
        // The broadcast is local; idling the main looper hands it to the receiver.
        Services.idle();
        assertEquals(SetRingtoneService.BROADCAST_ERROR, results.get(0).getAction());

        File downloaded = new File(app.getFilesDir(), "remote.wav");
        // MediaHost.wav builds a WAV byte array, and the copy is later compared with exactly these
        // bytes.
        byte[] wav = MediaHost.wav(200, 440);
        try (FileOutputStream out = new FileOutputStream(downloaded)) {
            out.write(wav);
        }
        // The entry maps REMOTE to the downloaded file and sets its flag; registering it under
        // audio_cache.dat lets the service find the path for the same URL.
        AudioCacheMap cache = new AudioCacheMap();
        cache.setPath(REMOTE, downloaded.getAbsolutePath());
        cache.setFlag(REMOTE, true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        service.onHandleIntent(request(remote, RingtoneManager.TYPE_ALARM));
        Services.idle();
        // Index 1 is the second broadcast, after the ERROR at index 0.
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, results.get(1).getAction());
        ContentValues row = row(RingtoneManager.TYPE_ALARM);
        assertEquals(Environment.DIRECTORY_ALARMS + "/", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertArrayEquals(wav, Files.readAllBytes(new File(row.getAsString(MediaStore.MediaColumns.DATA)).toPath()));
        assertEquals(1, (int) row.getAsInteger(MediaStore.Audio.AudioColumns.IS_ALARM));

        // The service cannot copy missing.wav, so it broadcasts ERROR as the third result and
        // writes no ringtone default.
        AudioItem missing = new AudioItem("Missing", "missing.wav", "", AudioItem.TrackType.FILE);
        service.onHandleIntent(request(missing, RingtoneManager.TYPE_RINGTONE));
        Services.idle();
        assertEquals(SetRingtoneService.BROADCAST_ERROR, results.get(2).getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /**
     * Builds the intent the service reads: the item, the asset folder and one of RingtoneManager's
     * TYPE_ constants.
     */
    private Intent request(AudioItem item, int type) {
        return new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, FOLDER)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
    }

    /**
     * Allows or refuses the WRITE_SETTINGS app op for this uid and package; this decides whether
     * the player must first send the user to the system settings screen.
     */
    private void setCanWrite(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The media store entry of the sound set as the default of this type. */
    private ContentValues row(int type) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            // Fails the test rather than returning an empty row when the default URI leads to no
            // entry.
            assertTrue(cursor.moveToFirst());
            ContentValues values = new ContentValues();
            // Copies every column of the first row, so callers can read MediaStore columns by
            // name.
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            return values;
        }
    }

    private int indexOf(String url) {
        // The playlist is a private field of the player, read by reflection; indexOfUrl gives the
        // adapter position that choose scrolls to.
        Playlist playlist = ReflectionHelpers.getField(player, "playlist");
        return playlist.indexOfUrl(url);
    }
}
