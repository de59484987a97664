/*
 * onHandleIntent reads the track, the asset folder and the sound type from the intent and calls
 * setSound. setSound opens the source through openSource, writes it with copy under a name from
 * fileName, registers it in the media store and sets the default. Any IOException or
 * RuntimeException along the way becomes the ERROR broadcast, and both outcomes carry the type
 * back. The file is written to the media store or to disk depending on the platform level.
 */
package com.ixlerel.dev14664.app744123;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound: copies the sound (a
 * bundled asset, or a downloaded track from the audio cache) into the shared folder of its kind,
 * adds it to the media store flagged for that kind and sets it as the default. The outcome is
 * told by a local broadcast, RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";

    /**
     * The item is a parcelable AudioItem, the folder is the asset subfolder for bundled tracks,
     * and the type is a RingtoneManager TYPE_ constant that defaults to TYPE_RINGTONE.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.ixlerel.dev14664.app744123.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.ixlerel.dev14664.app744123.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.ixlerel.dev14664.app744123.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Both result broadcasts carry EXTRA_RINGTONE_TYPE and CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_RINGTONE_SET = "com.ixlerel.dev14664.app744123.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.ixlerel.dev14664.app744123.SetRingtoneService.ERROR";

    /** the audio cache whose downloaded tracks can be used */
    private static final String CACHE_FILE = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The platform can hand an IntentService a null intent when it restarts the service; there
        // is then nothing to do and nothing is broadcast.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            setSound(item, folder, type);
            result = new Intent(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot set the sound", e);
            result = new Intent(BROADCAST_ERROR);
        }
        // A receiver's filter must list CATEGORY_DEFAULT, because a filter without categories does
        // not match an intent that carries one.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // A live item has no file to copy, so it is refused before anything is written.
        if (item == null || item.type.isLive()) {
            throw new IllegalArgumentException("no track that can be a sound");
        }
        // The type is checked here, before the source is opened, so an unknown type fails with
        // nothing written.
        String directory = directoryFor(type);
        String name = fileName(item.url);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        String mimeType = URLConnection.guessContentTypeFromName(name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        if (item.artist != null) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        // Exactly one of the three flags is true, matching the type; for example, TYPE_ALARM sets
        // only IS_ALARM.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri;
        // the source is opened first, so a track that cannot be read leaves nothing behind
        try (InputStream source = openSource(item, folder)) {
            // From Q on, the row is inserted first and the bytes go through its content URI.
            // Before Q, the file is written to the public folder first and then registered by path
            // and size.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // the media store keeps the file, in the shared folder its relative path names
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                uri = resolver.insert(table, values);
                if (uri == null) {
                    throw new IOException("the media store did not take " + name);
                }
                // The "wt" mode truncates anything already at the URI; a null stream becomes an
                // IOException in copy.
                copy(source, resolver.openOutputStream(uri, "wt"));
            } else {
                File shared = Environment.getExternalStoragePublicDirectory(directory);
                // An existing folder passes without mkdirs; mkdirs returning false means the
                // folder could not be made.
                if (!(shared.isDirectory() || shared.mkdirs())) {
                    throw new IOException("no folder for sounds: " + shared);
                }
                File file = new File(shared, name);
                // A copy that fails part way deletes the partial file before the error is
                // rethrown.
                try {
                    copy(source, new FileOutputStream(file));
                } catch (IOException e) {
                    file.delete();
                    throw e;
                }
                // The size is read after the copy, so it is the number of bytes actually written.
                values.put(MediaStore.MediaColumns.SIZE, file.length());
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(table, values);
                if (uri == null) {
                    throw new IOException("the media store did not take " + file);
                }
            }
        }
        // Runs after the try has closed the source, so the sound is complete before it becomes the
        // default for the given type.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            // Any other value, such as a combined type mask, is refused.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * A bundled track is read from the playlist's assets folder, any other from its downloaded
     * file in the audio cache; a track that is neither cannot be copied.
     */
    private InputStream openSource(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // For example, folder "sounds" and url "bell.mp3" open "sounds/bell.mp3"; a null or
            // empty folder opens the url as given.
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
            return getAssets().open(path);
        }
        // A null cache is treated the same as a track that is not downloaded.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        if (cache != null && cache.isCached(item.url)) {
            return new FileInputStream(cache.getPath(item.url));
        }
        throw new FileNotFoundException("not bundled and not downloaded: " + item.url);
    }

    /**
     * Closes the target but not the input, which the caller's try closes; the target is null when
     * the media store gave no stream.
     */
    private static void copy(InputStream in, OutputStream target) throws IOException {
        if (target == null) {
            throw new IOException("no place to write the sound");
        }
        // Copies in 8192-byte chunks until read returns -1.
        try (OutputStream out = target) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * The last segment of the track's URL, without query, made safe for a file name, e.g.
     * "http://host/media/a b.mp3?x=1" gives "a_b.mp3".
     */
    static String fileName(String url) {
        // A null url becomes "" and ends as "sound". The query is cut before the fragment, and
        // each character outside letters, digits, dot, underscore and hyphen becomes "_".
        String name = url != null ? url : "";
        int cut = name.indexOf('?');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        cut = name.indexOf('#');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return name.length() > 0 && !name.startsWith(".") ? name : "sound" + name;
    }
}
