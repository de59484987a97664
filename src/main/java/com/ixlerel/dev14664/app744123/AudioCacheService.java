/*
 * Runs an Android service that owns the in-memory audio cache map, queues audio downloads to a
 * downloader service, and hands saving, loading and per-file updates to separate helper services,
 * relaying their outcomes to the app as local broadcasts. Requests arrive as started-service
 * actions in onStartCommand or as direct calls through the binder. Results come back through four
 * LocalBroadcastManager receivers, which update item status, the pendingDownloads set and the
 * activeDownloads count that keeps the service in the foreground. Maps are shared across the
 * process in a static registry keyed by cache filename; switchCache, the save path and
 * merge-and-delete loads read and write it. savingFilename and loadingFilename block a second save
 * or load of the same name while one is in flight, and lastChangeTime compared with lastSaveTime
 * decides whether a save is due.
 */
package com.ixlerel.dev14664.app744123;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.ixlerel.dev14664.app744123.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both as a started service (actions in onStartCommand) and as a bound one (onBind returns
 * a ServiceBinder built from this instance), and both paths work on the same cache field.
 */
public class AudioCacheService extends Service implements StatusReporter {

    /* Default maximum cache size */
    private static final int MAX_SIZE = 1024;

    /**
     * Keys of downloads this service queued or saw reported as downloading. The field is null
     * rather than empty when nothing is pending: every removal site nulls it once it empties and
     * addPending recreates it, so readers must check for null first, as isPending does.
     */
    private Set<String> pendingDownloads;

    /**
     * lastChangeTime is stamped on every status change and after merges; lastSaveTime takes, when
     * a save completes, the time that save started (saveStartTime). A save is needed only while
     * the change is newer: a change at 1500 ms after a save at 1200 ms needs a save.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Example: a save starts at 1000 ms, a status change lands at 1100 ms and SAVED arrives at
     * 1300 ms; lastSaveTime becomes 1000, and since 1100 > 1000 a save is still needed.
     */
    private long saveStartTime;

    /**
     * Package-visible. Every outgoing broadcast and all four receivers go through this in-process
     * manager, so none of these broadcasts leave the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Attached to every map this service creates or adopts (the initializer, onCreate, switchCache
     * and the merge-and-delete load), so a deletion of a marked entry reaches listeners as
     * DELETED, or as ERROR with a localized message that includes the path.
     */
    private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void deletedMarked(String key, String path, boolean success) {
            if (success) {
                sendDeleted(key, path);
            } else {
                sendErrorForFile(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // cache
    private AudioCacheMap cache = new AudioCacheMap(MAX_SIZE, cacheDeleteListener);

    /**
     * Name of the file the current map belongs to, empty until switchCache sets it. SAVE_CACHE and
     * LOAD_CACHE fall back to it when no filename is given, it is stamped into every download
     * intent, and incoming broadcasts are compared with it to tell main-cache events from others.
     */
    private String currentFilename = "";
    /**
     * Name of the save in flight, or empty. startSaving ignores a request for this same name, and
     * only saver broadcasts naming it are acted on. It starts as null until onCreate registers the
     * saver receiver and sets it to "".
     */
    private String savingFilename;
    /**
     * Name of the plain load in flight, or empty. startLoading refuses to start the same name
     * again, and the loader receiver clears it when a matching cancelled, not-found or error
     * outcome arrives, or when the load of the current file completes.
     */
    private String loadingFilename;
    /**
     * A load waiting for the running save to end. Each saver outcome that matches savingFilename
     * (saved, cancelled or error) starts it and clears it, and startLoading clears it when it
     * starts that name directly.
     */
    private String pendingLoadFilename = "";

    /**
     * Process-wide registry of maps by cache filename, shared by every instance of this service
     * and read through getCache. registerCache creates it lazily as a ConcurrentHashMap, which
     * rejects null values, so a null map is removed rather than stored.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    static int getDefaultMaxSize() {
        return MAX_SIZE;
    }

    /**
     * Number of downloads holding the foreground notification. startDownloadForeground raises it,
     * and each terminal download or updater broadcast for a pending or main-cache key lowers it.
     * Example: two queued downloads give 2; after one DOWNLOADED it is 1 and the notification
     * stays; after the second it is 0, the cache is saved if changed and the foreground ends.
     */
    private int activeDownloads;

    /**
     * Built once by getNotificationBuilder and reused for the initial foreground notification and
     * for every progress update, so setters applied for one update carry over into the next build.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Creates the notification channel, makes sure a usable map exists with this service's status
     * listener, and registers the four local receivers. Each receiver field is checked for null
     * first, so a receiver is registered at most once per instance; onDestroy unregisters them and
     * nulls the fields again.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Must run before downloadFile or deleteCache, since both of them consult
        // NetworkUtils.isAvailable.
        NetworkUtils.init(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from Android O. The id "audio_cache" must match the id given to the
        // builder in getNotificationBuilder, or notifications on O and later have no channel to
        // post to.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer already builds a map, but this check also replaces the shared
        // EMPTY placeholder. The status listener is attached either way, so status changes stamp
        // lastChangeTime and broadcast STATUS_CHANGE.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(MAX_SIZE, cacheDeleteListener);
        }
        cache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            // The helper services' action strings are written out inline here and again in each
            // receiver, so the two places must stay identical for a broadcast to be matched.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app744123.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev14664.app744123.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixlerel.dev14664.app744123.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev14664.app744123.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev14664.app744123.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app744123.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev14664.app744123.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev14664.app744123.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Reset to "" here so startSaving's equals check compares against an empty name
                // rather than the field's initial null.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app744123.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev14664.app744123.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixlerel.dev14664.app744123.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev14664.app744123.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app744123.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev14664.app744123.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev14664.app744123.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond keeping the service
     * started; SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no filename extra is
     * given; DOWNLOAD and DELETE act on the URI extra; other actions are ignored. START_NOT_STICKY
     * tells the system not to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals(ACTION_START)) {
            if (action.equals(ACTION_SAVE_CACHE)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || filename.length() == 0) {
                    if (currentFilename != null && currentFilename.length() > 0) {
                        filename = currentFilename;
                    }
                }

                // With ONLY_IF_CHANGED set, the save is skipped unless a status change or merge is
                // newer than the last completed save; without it the request goes to saveCache and
                // is subject only to startSaving's guards.
                boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
                if (!onlyIfChanged || isSaveNeeded()) {
                    saveCache(filename);
                }
            } else if (action.equals(ACTION_LOAD_CACHE)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || filename.length() == 0) {
                    if (currentFilename != null && currentFilename.length() > 0) {
                        filename = currentFilename;
                    }
                }

                // startLoading ignores an empty name, so a LOAD_CACHE with no filename while no
                // file is current does nothing.
                startLoading(filename);
            } else if (!action.equals(ACTION_SET_ITEM)) {
                if (action.equals(ACTION_DOWNLOAD)) {

                    String uriStr = intent.getStringExtra(EXTRA_FROM_URI);
                    boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // The PendingIntent is forwarded to the downloader, and the receivers send it
                    // only when autoplay is set and the download completes.
                    PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                    downloadFile(uriStr, overwrite, autoplay, pendingIntent);
                } else if (action.equals(ACTION_DELETE)) {

                    String uriStr = intent.getStringExtra(EXTRA_FROM_URI);

                    deleteCache(uriStr);
                }
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Every call raises the count and reposts under the same notification id, so concurrent
     * downloads share one foreground notification; progress updates later replace it through
     * notificationManager.notify with that id.
     */
    private void startDownloadForeground(Notification notification) {
        // increases active downloads count
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under currentFilename only. With no current file the name is empty and startSaving
     * drops the call.
     */
    private void saveIfChanged() {
        if (isSaveNeeded()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Copies the field into a local before delegating, so the map saved is the one that is current
     * at the moment of the call.
     */
    private void saveCache(String filename) {
        AudioCacheMap cache = this.cache;
        startSaving(filename, cache);
    }

    /**
     * Does nothing for an empty name, a null map, or a name already being saved; the SAVED,
     * CANCELLED or ERROR broadcast for that name clears savingFilename and reopens the guard. A
     * save for a different name while one runs replaces savingFilename, so only the later save's
     * outcome is matched afterwards.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(savingFilename)) {
                    Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                    // The saver intent carries only the filename, and the map is placed in the
                    // static registry under that name before the saver starts.
                    registerCache(filename, cache);
                    saverIntent.putExtra(EXTRA_FILENAME, filename);
                    savingFilename = filename;
                    saveStartTime = System.currentTimeMillis();
                    // ContextCompat calls startForegroundService on Android O and later and
                    // startService on earlier versions.
                    ContextCompat.startForegroundService(this, saverIntent);
                }
            }
        }
    }

    /**
     * Starts the loader for a name unless that name is already loading. When the started name is
     * the deferred one, pendingLoadFilename is cleared so the saver receiver does not start it a
     * second time.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra(EXTRA_FILENAME, filename);
                loadingFilename = filename;
                startService(loaderIntent);

                if (filename.equals(pendingLoadFilename)) {
                    pendingLoadFilename = "";
                }
            }
        }
    }

    /**
     * Static and shared by all instances. Null or empty keys are ignored; a null map removes the
     * entry for the key instead of storing it.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null){
                    cacheMaps.put(key, cache);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before anything has been registered, or for a key
     * never registered; switchCache takes null as the cue to create a fresh map and start a load.
     */
    public static AudioCacheMap getCache(String key) {
        AudioCacheMap cache = null;
        if (key != null && key.length() > 0) {
            if (cacheMaps != null) {
                cache = cacheMaps.get(key);
            }
        }
        return cache;
    }

    /**
     * Asks the loader to read another cache file and fold it into the current map. It is skipped
     * when the name equals currentFilename or when the preference notfound_<name> is set;
     * markNotFound writes that flag after a merge or a missing file, so each file is requested for
     * merging until that happens. filename must be non-null, since length() is called on it first.
     */
    public final void loadAndMerge(String filename) {

        if (filename.length() > 0) {
            boolean notTried = true;
            if (filename.length() > 0) {
                // Same preferences file and key prefix as markNotFound; the two must stay in step
                // or the skip check never sees the mark.
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notTried = !prefs.getBoolean("notfound_" + filename, false);
                }
            }

            if (notTried && !filename.equals(currentFilename)) {
                // not marked as missing and not the current cache
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra(EXTRA_FILENAME, filename);
                loaderIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(loaderIntent);
            }
        }

    }

    /**
     * Handles the results of the updater service, which FileDownloaderReceiver starts for
     * downloads that belong to another cache file. SAVED fires the autoplay PendingIntent and
     * relays DOWNLOADED; on any of the three outcomes, a key still pending is dropped from
     * pendingDownloads and releases one foreground slot.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev14664.app744123.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);

                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            // A cancelled PendingIntent is ignored; the download is still recorded
                            // and reported.
                            try { pendingIntent.send(); } catch (PendingIntent.CanceledException cee) { }
                        }
                    }

                    // Only a key still counted as pending releases a foreground slot. A key
                    // already removed, for example by the DOWNLOADED branch of
                    // FileDownloaderReceiver when the current map also held it, is still reported
                    // as downloaded but leaves the count alone.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        sendDownloaded(key, path);

                        // decreases active downloads count
                        activeDownloads--;
                        // Clamped at zero so surplus outcome broadcasts cannot drive the count
                        // negative. On the last release the cache is saved if changed and
                        // stopForeground(true) removes the notification too.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        sendDownloaded(key, path);
                    }
                }
            } else if ("com.ixlerel.dev14664.app744123.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // decreases active downloads count
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixlerel.dev14664.app744123.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // decreases active downloads count
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies downloader broadcasts to the current map. An event is applied when it is for the
     * main cache or when the current map already holds the URI. Terminal events (DOWNLOADED,
     * CANCELLED, ERROR) release a foreground slot only when the download is for the main cache or
     * still pending.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A broadcast with no cache filename is never mainCache. Example: currentFilename is
            // "a" and a broadcast for "b" carries a URI the map lacks; only the updater hand-off
            // in the DOWNLOADED branch runs, and other actions do nothing.
            boolean mainCache = fileName != null && fileName.equals(currentFilename);
            if ("com.ixlerel.dev14664.app744123.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uriStr = intent.getStringExtra(EXTRA_FROM_URI);
                if (uriStr != null && uriStr.length() > 0) {
                    if (mainCache || cache.hasItem(uriStr)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(uriStr, CacheStatus.DOWNLOADING);
                        // make sure the downloading item is marked as pending
                        addPending(uriStr);
                        sendDownloading(uriStr, path);
                    }
                }
            } else

            if ("com.ixlerel.dev14664.app744123.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uriStr = intent.getStringExtra(EXTRA_FROM_URI);
                if (uriStr != null && uriStr.length() > 0) {
                    if (mainCache || cache.hasItem(uriStr)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The flag is set on completion and cleared again by deleteCache once the
                        // file is gone.
                        cache.setFlag(uriStr, true);
                        cache.setStatus(uriStr, CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try { pendingIntent.send(); } catch (PendingIntent.CanceledException cee) { }
                            }
                        }

                        // Must be computed before the key is removed from the pending set below,
                        // because isPending would be false afterwards.
                        boolean releasesForeground = mainCache || isPending(uriStr);

                        // The removal is unconditional; when releasesForeground is false the key
                        // was not in the set anyway.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uriStr);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        sendDownloaded(uriStr, path);

                        if (releasesForeground) {
                            // decreases active downloads count
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs independently of the branch above, so a URI that the current map also
                    // holds is both recorded there and handed to the updater for its own file.
                    if (!mainCache) {
                        // the download belongs to another cache file, let the updater record it
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (fileName != null && fileName.length() > 0) {
                            if (path != null && uriStr != null && path.length() > 0 && uriStr.length() > 0) {
                                Intent updaterIntent = new Intent("com.ixlerel.dev14664.app744123.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                if (intent != null) {
                                    // Copies the downloader's extras, autoplay and its
                                    // PendingIntent among them; the putExtra calls that follow
                                    // replace any copied extras of the same name.
                                    updaterIntent.putExtras(intent.getExtras());
                                }
                                updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
                                updaterIntent.putExtra(EXTRA_KEY, uriStr);
                                updaterIntent.putExtra(EXTRA_PATH, path);
                                // Called through the outer instance because this code runs inside
                                // the receiver.
                                ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                            }
                        }
                    }
                }
            } else

            if ("com.ixlerel.dev14664.app744123.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uriStr = intent.getStringExtra(EXTRA_FROM_URI);
                if (uriStr != null && uriStr.length() > 0) {
                    if (mainCache || cache.hasItem(uriStr)) {
                        long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // Shows only the last path segment, trying '/' first and then '\\'.
                        // Example: "/data/cache/song.mp3" shows "song.mp3"; a path with no
                        // separator is shown whole, and a null path shows "".
                        String fileStr = "";
                        if (path != null) {
                            int idx;
                            idx = path.lastIndexOf('/');
                            if (idx < 0) {
                                idx = path.lastIndexOf('\\');
                            }
                            if (idx >= 0) {
                                fileStr = path.substring(idx + 1);
                            } else {
                                fileStr = path;
                            }
                        }
                        // Posted under the same id passed to startForeground, so it updates the
                        // foreground notification in place instead of adding a second one.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileStr)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else

            if ("com.ixlerel.dev14664.app744123.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uriStr = intent.getStringExtra(EXTRA_FROM_URI);
                if (uriStr != null && uriStr.length() > 0) {
                    if (mainCache || cache.hasItem(uriStr)) {
                        cache.setStatus(uriStr, CacheStatus.CANCELLED);

                        // Unlike DOWNLOADED, there is no updater hand-off here for other cache
                        // files; the slot is released only for the main cache or a pending key.
                        if (mainCache || isPending(uriStr)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uriStr);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            // decreases active downloads count
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else

            if ("com.ixlerel.dev14664.app744123.FileDownloader.broadcast.ERROR".equals(action)) {
                String uriStr = intent.getStringExtra(EXTRA_FROM_URI);
                if (uriStr != null && uriStr.length() > 0) {
                    if (mainCache || cache.hasItem(uriStr)) {
                        cache.setStatus(uriStr, CacheStatus.ERROR);

                        // A non-empty message from the downloader is relayed together with the
                        // URI; otherwise a generic ERROR with an empty FILE extra is sent.
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(AudioCacheService.BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            errorIntent.putExtra(EXTRA_FILE, uriStr);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            sendError();
                        }

                        if (mainCache || isPending(uriStr)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uriStr);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            // decreases active downloads count
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes the map for filename current. If the registry has none, a fresh map with this
     * service's listeners is registered, a load is started for the file, and the previous map is
     * dropped without merging even when merge is true. If the registry has one, that map takes
     * over the listeners and, when merge is true, absorbs the previous map's entries before it
     * becomes current.
     */
    private void switchCache(String filename, boolean merge) {

        AudioCacheMap newCache = getCache(filename);

        if (newCache == null) {
            cache = new AudioCacheMap(MAX_SIZE, cacheDeleteListener);
            cache.statusListener = cacheStatusListener;
            registerCache(filename, cache);
            startLoading(filename);
        } else {
            // Replaces whatever listeners the registered map carried, so its events reach this
            // instance from now on.
            newCache.deleteListener = cacheDeleteListener; // delegate listener
            newCache.statusListener = cacheStatusListener;
            if (merge && cache != null) {
                // Skipped when the registry already holds the current map itself, so a map is
                // never merged into itself.
                if (newCache != cache) {
                    // merge
                    newCache.merge(cache);
                }
            }
            cache = newCache;
        }

        // Set after the map is swapped; download intents started from now on carry this name.
        currentFilename = filename;
    }

    /**
     * Handles loader outcomes for two kinds of load. A plain load of the current file becomes the
     * current map through switchCache. A merge-and-delete load from loadAndMerge folds the current
     * map into the loaded one, keeps it under currentFilename and deletes the old file. Not-found
     * and error outcomes of a plain load are reported only when they match loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev14664.app744123.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        boolean oldCacheDeleted = false;
                        if (filename.length() > 0) {
                            if (!filename.equals(currentFilename)) {
                                // The loaded map is looked up in the static registry under the
                                // file's own name; if it is absent, nothing is merged or deleted
                                // and no LOADED is sent.
                                AudioCacheMap oldCache = getCache(filename);
                                if (oldCache != null) { // cached
                                    oldCache.deleteListener = cacheDeleteListener; // delegate listener
                                    oldCache.statusListener = cacheStatusListener;
                                    // The current map's entries are merged into the loaded map,
                                    // which then becomes current and is registered under
                                    // currentFilename, so both names point to the same map until
                                    // the old name is removed below.
                                    if (oldCache != cache && cache != null) {
                                        // merge
                                        oldCache.merge(cache);
                                    }
                                    cache = oldCache;
                                    // push back
                                    registerCache(currentFilename, cache);

                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory; the delete runs in the background and its
                                    // result is ignored.
                                    File oldAudioCache = getFileStreamPath(filename);
                                    // delete old cache after merged
                                    String oldAudioCachePath = oldAudioCache.getAbsolutePath();
                                    if (oldAudioCache.exists()) {
                                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                            @Override
                                            public void callback(boolean status) {
                                            }
                                        }).execute(oldAudioCachePath);
                                    }

                                    // mark the merged file so it is not loaded and merged again
                                    markNotFound(AudioCacheService.this, filename);

                                    // Removed from the registry directly; cacheMaps cannot be null
                                    // here because getCache just returned a map from it.
                                    cacheMaps.remove(filename);

                                    oldCacheDeleted = true;
                                }
                            }
                        }
                        // lastChangeTime is stamped so that the merged map counts as unsaved, and
                        // the next saveIfChanged or ONLY_IF_CHANGED save writes it.
                        if (oldCacheDeleted) {
                            // update status
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                        }
                    } else {
                        // A plain load is applied only while its file is still current;
                        // switchCache with merge folds the current map's entries into the loaded
                        // one.
                        if (filename.equals(currentFilename)) {
                            switchCache(filename, true);
                            if (filename.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else

            if ("com.ixlerel.dev14664.app744123.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load this service is tracking is reported as cancelled.
                if (filename != null && filename.equals(loadingFilename)) {
                    sendCancelled(filename);
                    loadingFilename = "";
                }
            } else

            if ("com.ixlerel.dev14664.app744123.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // For a merge-and-delete load, a missing file is marked in preferences so
                // loadAndMerge will not request it again, and no error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        sendError();
                        loadingFilename = "";
                    }
                }
            } else

            if ("com.ixlerel.dev14664.app744123.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors of merge-and-delete loads produce no broadcast and no preference mark, so
                // loadAndMerge may request that file again later.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        sendError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Static with an explicit Context and the same preferences file as loadAndMerge. apply()
     * writes asynchronously: the flag is visible in memory at once and reaches disk later.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Both times start at 0, so a fresh service needs no save until the first status change or
     * merge.
     */
    private boolean isSaveNeeded() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Recreates the set after it was nulled on emptying; adding a key that is already there leaves
     * a single entry.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * False for a null key and whenever the set is null, meaning nothing is pending.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Shortcut for bound clients: no overwrite, no autoplay and no PendingIntent, returning
     * whatever downloadFile returns.
     */
    public final boolean download(String key) {
        return downloadFile(key, false, false, null);
    }

    /**
     * Built once on first use, with channel id "audio_cache" matching onCreate. Ongoing and
     * alert-once, so repeated progress posts do not alert again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("") // don't show any text on the status bar
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the key is already pending, is already cached with its file present, or is
     * queued now. Returns false when the key is empty, there is no map, or there is no network.
     * Only a download that is queued raises the foreground count.
     */
    public final boolean downloadFile(String key, boolean overwrite, final boolean autoplay, final PendingIntent pendingIntent) {

        // pending items are excluded
        if (isPending(key)) {
            // A repeat request for a pending key does nothing more and still reports success.
            return true;
        }

        boolean status = false;

        if (cache != null && key != null && key.length() > 0) {

            if (!overwrite) {
                if (cache.isCached(key)) {
                    String path = cache.getPath(key);
                    // Only a cached entry whose file still exists on disk short-circuits; a cached
                    // entry whose file has vanished falls through to a new download.
                    if ((new File(path).exists())) {
                        cache.setStatus(key, CacheStatus.READY);
                        sendAlreadyInCache(key, path);

                        return true;
                    }
                }
            }

            // With no network nothing is queued, the status is left unchanged and false is
            // returned.
            if (NetworkUtils.isAvailable()) {

                cache.setStatus(key, CacheStatus.QUEUED);

                // create directory if not exist
                File directory = new File(cache.getDirectory());
                // The result of mkdirs is ignored; it also returns false when the directory
                // already exists.
                directory.mkdirs();

                // A new path is created and stored in the map first, and the intent reads it back
                // from the map.
                String path = cache.createPath(key);
                cache.setPath(key, path);

                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra(EXTRA_FROM_URI, key);
                downloaderIntent.putExtra(EXTRA_TO_PATH, cache.getPath(key));
                downloaderIntent.putExtra(EXTRA_ACCEPT_HEADER, AUDIO_ACCEPT_HEADER);
                downloaderIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Stamps the current file so the receivers can tell main-cache downloads from
                // others when results arrive, even if the current file changes meanwhile.
                downloaderIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);

                downloaderIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (pendingIntent != null) {
                    downloaderIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
                }
                // The overwrite argument only decides whether the cached short-circuit above is
                // tried; the downloader intent always gets false.
                downloaderIntent.putExtra(EXTRA_OVERWRITE, false);

                ArrayList<String> unacceptablesList = new ArrayList<>();
                unacceptablesList.add("text/html");
                downloaderIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptablesList);

                // run in the foreground while downloading
                startDownloadForeground(getNotificationBuilder().setContentText("").build());
                // Foreground is entered before the downloader starts and the key is marked pending
                // afterwards; both happen only on this queued path.
                startService(downloaderIntent);

                addPending(key);
                status = true;
            }
        }
        return status;
    }

    /**
     * Switches the service to another cache file and returns at once when the name is already
     * current. With a current file, its map is registered and saved under the old name, then the
     * target becomes current without merging. With no current file yet, the in-memory map is
     * merged into the target's registered map. filename must be non-null.
     */
    public final void changeFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    // register updated cache just in case
                    registerCache(currentFilename, cache);
                    // save the current cache before switching
                    saveCache(currentFilename);
                    switchCache(filename, false);
                    return;
                }
                // load and switch, merging the current cache into the loaded one
                switchCache(filename, true);
            } else {
                switchCache(filename, false);
            }
        }
    }

    /**
     * Only QUEUED or DOWNLOADING entries get a CANCEL request; status and foreground changes that
     * follow are left to the CANCELLED branch of FileDownloaderReceiver.
     */
    public final void cancelDownload(String uriStr) {

        if (cache != null && uriStr != null && uriStr.length() > 0) {

            CacheStatus status = cache.getStatus(uriStr);
            if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {

                Intent downloaderIntent = new Intent("com.ixlerel.dev14664.app744123.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                downloaderIntent.putExtra(EXTRA_FROM_URI, uriStr);
                downloaderIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                // audio cache filename
                downloaderIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);

                startService(downloaderIntent);
            }
        }
    }

    /**
     * Returns true as soon as a cached entry is found, before any background delete finishes. It
     * returns false for an empty key, a null map, no network, or an uncached key. A file already
     * gone resets the entry at once without a DELETED broadcast, and an entry with an empty path
     * returns true with nothing changed.
     */
    public final boolean deleteCache(final String uriStr) {
        boolean status = false;

        if (cache != null && uriStr != null && uriStr.length() > 0) {
            if (NetworkUtils.isAvailable()) {
                if (cache.isCached(uriStr)) {
                    final String path = cache.getPath(uriStr);
                    if (path != null && path.length() > 0) {
                        if ((new File(path).exists())) {
                            // async
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void callback(boolean status) {
                                    // delete complete (or failed)
                                    if (status) {
                                        // Runs when the task reports back: success clears the flag
                                        // and resets the status to READY before DELETED is
                                        // broadcast.
                                        cache.setFlag(uriStr, false);
                                        cache.setStatus(uriStr, CacheStatus.READY);
                                        sendDeleted(uriStr, path);
                                    } else {
                                        sendErrorForFile(uriStr, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            cache.setFlag(uriStr, false);
                            cache.setStatus(uriStr, CacheStatus.READY);
                        }
                    }
                    status = true;
                }
            }
        }
        return status;
    }

    /**
     * This accessor and the ones below delegate to the current map; once onDestroy has nulled it
     * they return "", CacheItem.empty() or false, or do nothing.
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (cache != null) {
            return cache.hasItem(key);
        } else {
            return false;
        }
    }

    public final boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        } else {
            return false;
        }
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setFlag(key, flag);
        }
    }

    public final void setItemSize(String key, int size) {
        if (cache != null) {
            cache.setSize(key, size);
        }
    }

    public final void setItemStatus(String key, CacheStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setItemSizeAndStatus(String key, int size, CacheStatus status) {
        if (cache != null) {
            cache.setSizeAndStatus(key, size, status);
        }
    }

    public final String getItemPath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        } else {
            return "";
        }
    }

    public final String getItemFileName(String key) {
        if (cache != null) {
            return cache.getFileName(key);
        } else {
            return "";
        }
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again, instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Unregisters the receivers first so no result arrives during teardown, then saves if needed,
     * detaches this instance's listeners from the maps and drops the current map.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save cache if needed - it may have changed since last save operation
        saveIfChanged();

        // Listeners are detached only after saveIfChanged, which needs the map, so no map left in
        // the static registry, the current one or one switched away from, calls into this instance.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                // Maps are matched by listener identity, so a map that carries another instance's
                // listener keeps it.
                if (map.statusListener == cacheStatusListener) {
                    map.statusListener = null;
                    map.deleteListener = null;
                }
            }
        }

        // After this, the public accessors return their neutral values if they are still called.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Actions and extras shared with callers and helper services. The BROADCAST_ actions are those
     * this service sends; the helper services' broadcast actions are written inline in onCreate
     * and in the receivers.
     */
    public static final String ACTION_START = "com.ixlerel.dev14664.app744123.AudioCache.action.START";

    public static final String BROADCAST_ALREADY_IN_CACHE = "com.ixlerel.dev14664.app744123.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADED = "com.ixlerel.dev14664.app744123.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.ixlerel.dev14664.app744123.AudioCache.broadcast.DOWNLOADING";

    public static final String BROADCAST_STATUS_CHANGE = "com.ixlerel.dev14664.app744123.AudioCache.broadcast.STATUS_CHANGE";

    public static final String BROADCAST_SAVED = "com.ixlerel.dev14664.app744123.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.ixlerel.dev14664.app744123.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.ixlerel.dev14664.app744123.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DELETED = "com.ixlerel.dev14664.app744123.AudioCache.broadcast.DELETED";

    public static final String EXTRA_FROM_URI = "com.ixlerel.dev14664.app744123.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.ixlerel.dev14664.app744123.extra.TO_PATH";
    public static final String EXTRA_PROGRESS_BYTES = "com.ixlerel.dev14664.app744123.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.ixlerel.dev14664.app744123.extra.TOTAL_BYTES";

    public static final String EXTRA_STATUS = "com.ixlerel.dev14664.app744123.extra.STATUS";

    public static final String EXTRA_FILENAME = "com.ixlerel.dev14664.app744123.extra.FILENAME";

    // save only if the cache has changed since the last save
    public static final String EXTRA_ONLY_IF_CHANGED = "com.ixlerel.dev14664.app744123.extra.ONLY_IF_CHANGED";

    /**
     * Set on loader intents by loadAndMerge and read back from loader broadcasts to tell merge
     * loads from plain ones.
     */
    public static final String EXTRA_MERGE_AND_DELETE = "com.ixlerel.dev14664.app744123.extra.MERGE_AND_DELETE";

    public static final String ACTION_DOWNLOAD = "com.ixlerel.dev14664.app744123.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.ixlerel.dev14664.app744123.AudioCache.action.DELETE";

    public static final String ACTION_SET_ITEM = "com.ixlerel.dev14664.app744123.AudioCache.action.SET_ITEM";

    public static final String ACTION_SAVE_CACHE = "com.ixlerel.dev14664.app744123.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.ixlerel.dev14664.app744123.AudioCache.action.LOAD_CACHE";
    public static final String EXTRA_OVERWRITE = "com.ixlerel.dev14664.app744123.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.ixlerel.dev14664.app744123.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.ixlerel.dev14664.app744123.extra.AUTOPLAY_INTENT";

    public static final String EXTRA_ACCEPT_HEADER = "com.ixlerel.dev14664.app744123.extra.ACCEPT_HEADER";
    public static final String AUDIO_ACCEPT_HEADER = "audio/*";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlerel.dev14664.app744123.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Carries the cache filename a download belongs to, from downloadFile and cancelDownload to
     * the downloader and back in its broadcasts.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ixlerel.dev14664.app744123.extra.AUDIO_CACHE_FILENAME";

    public static final String EXTRA_TIMESTAMP = "com.ixlerel.dev14664.app744123.extra.TIMESTAMP";
    public static final String EXTRA_KEY = "com.ixlerel.dev14664.app744123.extra.KEY";
    public static final String EXTRA_PATH = "com.ixlerel.dev14664.app744123.extra.PATH";

    /**
     * Each bind returns a new ServiceBinder built from this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * These send helpers each build a fresh local broadcast in the default category with the URI
     * and path, or the filename; app listeners filter on the BROADCAST_ action.
     */
    final void sendDownloaded(String uriStr, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uriStr);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendAlreadyInCache(String uriStr, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uriStr);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendDownloading(String uriStr, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uriStr);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendDeleted(String uriStr, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uriStr);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    public static final String BROADCAST_ERROR = "com.ixlerel.dev14664.app744123.AudioCache.broadcast.ERROR";
    public static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev14664.app744123.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.ixlerel.dev14664.app744123.extra.FILE";

    /**
     * Generic error with an empty FILE extra and no message, used where no file or message text is
     * at hand.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used by delete failures, with the localized message that names the path.
     */
    final void sendErrorForFile(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Attached to every map this service adopts. Each change stamps lastChangeTime, making
     * isSaveNeeded true, broadcasts STATUS_CHANGE with the status name and the key, then forwards
     * to statusListener when one is set.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Receives every status change after the STATUS_CHANGE broadcast when non-null.
     */
    private StatusListener statusListener;

    /**
     * Completes the save started by startSaving. An outcome that matches savingFilename clears it
     * and starts any deferred load; outcomes for other names are ignored. Only SAVED advances
     * lastSaveTime, so a cancelled or failed save leaves the cache marked as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev14664.app744123.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A SAVED for a name no longer being saved is ignored and leaves lastSaveTime
                // unchanged.
                if (filename != null && filename.equals(savingFilename)) {
                    // The save's start time, so status changes made while the save was running
                    // still count as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(AudioCacheService.BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    // clean
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else

            if ("com.ixlerel.dev14664.app744123.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    sendCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else

            if ("com.ixlerel.dev14664.app744123.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    sendError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

}
