/*
 * Marks one entry of an on-disk audio cache map as downloaded on the IntentService worker thread.
 * A SET_DOWNLOADED request must carry a cache file name, a key and a path. The worker loads that
 * file into a new AudioCacheMap, sets the key's path, downloaded flag and DOWNLOADED status, then
 * saves the map back to the same file. The foreground notification, the CANCEL handling in
 * onStartCommand and the volatile DownloadTask shared with onDestroy work as in AudioCacheSaver.
 * Unlike that service, this one never touches the map held by AudioCacheService, only the file.
 */
package com.ixlerel.dev14664.app744123;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    /**
     * These match AudioCacheSaver's values, so both services share one notification slot and one
     * channel.
     */
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";

    /**
     * Volatile because the worker writes it and the main thread reads it to cancel in
     * onStartCommand and onDestroy.
     */
    private volatile DownloadTask downloadTask;
    private boolean isForeground;
    private LocalBroadcastManager broadcaster;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel =
                    new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Runs on the main thread; cancelling lets a running load or save stop early.
        if (downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips the foreground notification and the cancel check.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        // Every start enters the foreground on API 26+, including CANCEL, and the same id makes
        // later starts replace the one notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setContentTitle(getString(R.string.audio_notification_saving) )
                    .setContentText("")
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            isForeground = true;
            startForeground(notificationId, notification);
        }
        String action = intent.getAction();
        // CANCEL must act here, because a CANCEL queued for the worker would only be handled after
        // the running request.
        if (action != null && action.equals("com.ixlerel.dev14664.app744123.AudioCacheUpdater.action.CANCEL")) {
            if (downloadTask != null) {
                downloadTask.cancel();
            }
            stopForeground(true);
            isForeground = false;
            // Stopping the service leads to onDestroy, which cancels the task again and clears the
            // field.
            stopSelf();
        }
        // The superclass queues every intent, CANCEL included, for the worker.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each break out of this labelled block jumps to the stopForeground step at the end, so
        // every exit leaves the foreground without repeating that cleanup.
        handleIntent:
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev14664.app744123.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                final String cacheFilename = intent.getStringExtra("com.ixlerel.dev14664.app744123.extra.AUDIO_CACHE_FILENAME");
                // The extras are checked in order: file name, then key, then path. The first one
                // that is missing or empty sends a single ERROR and ends the request.
                if (cacheFilename == null || cacheFilename.length() == 0) {
                    broadcastError(intent);
                    break handleIntent;
                }
                final String key = intent.getStringExtra("com.ixlerel.dev14664.app744123.extra.KEY");
                if (key == null || key.length() == 0) {
                    broadcastError(intent);
                    break handleIntent;
                }
                final String path = intent.getStringExtra("com.ixlerel.dev14664.app744123.extra.PATH");
                if (path == null || path.length() == 0) {
                    broadcastError(intent);
                    break handleIntent;
                }
                // A new map is filled by load, so any changes made to the in-memory cache
                // elsewhere are not part of what gets saved.
                AudioCacheMap audioCacheMap = new AudioCacheMap();
                // The local copy stays valid when onDestroy clears the field on the main thread.
                DownloadTask task = new SimpleDownloadTask();
                downloadTask = task;
                try {
                    audioCacheMap.load(this, cacheFilename, task);
                    if (task.isCancelled()) {
                        broadcastCancelled(intent);
                        // The field is cleared once the load is over, so a later CANCEL or
                        // onDestroy does not cancel a finished task.
                        downloadTask = null;
                        break handleIntent;
                    }
                    downloadTask = null;
                } catch (FileNotFoundException ignore) {
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(intent);
                    downloadTask = null;
                    break handleIntent;
                }
                // These three calls record the finished download for the key before the map is
                // written out.
                audioCacheMap.setPath(key, path);
                audioCacheMap.setDownloaded(key, true);
                audioCacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                if (cacheFilename != null && cacheFilename.length() > 0) {
                    // The save gets a new task, so whether it was cancelled is judged apart from
                    // the load.
                    task = new SimpleDownloadTask();
                    downloadTask = task;
                    try {
                        audioCacheMap.save(this, cacheFilename, task);
                        if (task.isCancelled()) {
                            broadcastCancelled(intent);
                            break handleIntent;
                        }
                        downloadTask = null;
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.ixlerel.dev14664.app744123.AudioCacheUpdater.broadcast.SAVED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null) {
                            localIntent.putExtras(intent.getExtras());
                        }
                        broadcaster.sendBroadcast(localIntent);
                        // Breaking here skips the ERROR broadcast below, so a successful save
                        // sends only SAVED.
                        break handleIntent;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Reached only when the save throws an IOException.
                broadcastError(intent);
            } else if ("com.ixlerel.dev14664.app744123.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
        // Runs after every path, including an action that matches neither branch.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    /**
     * Replies carry the request's extras, so receivers can tell which file and key were cancelled.
     */
    private void broadcastCancelled(Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.ixlerel.dev14664.app744123.AudioCacheUpdater.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            localIntent.putExtras(intent.getExtras());
        }
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Also copies the request's extras, so receivers can match the ERROR to the file, key and path
     * that failed.
     */
    private void broadcastError(Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.ixlerel.dev14664.app744123.AudioCacheUpdater.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            localIntent.putExtras(intent.getExtras());
        }
        broadcaster.sendBroadcast(localIntent);
    }
}
