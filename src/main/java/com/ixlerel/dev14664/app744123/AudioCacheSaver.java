/*
 * Runs save requests one at a time on the IntentService worker thread, while onStartCommand runs
 * first on the main thread. On API 26+ onStartCommand puts the service in the foreground, and it
 * acts on CANCEL at once. The worker and the main thread share the current DownloadTask through a
 * volatile field. onHandleIntent stores the task before saving, and the CANCEL path and onDestroy
 * call cancel on it so a save in progress can stop early. A save request ends with one of the
 * three broadcasts and then leaves the foreground.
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

import java.io.IOException;

/**
 * Saves the cached audio map to one file on the IntentService worker thread. It reports the
 * outcome as a local broadcast (SAVED, CANCELLED or ERROR) that carries the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * AudioCacheUpdater uses the same notification id and channel id, so both services post into
     * one notification slot and one channel.
     */
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";

    /**
     * Volatile because the worker thread writes it and the main thread reads it in onStartCommand
     * and onDestroy to cancel.
     */
    private volatile DownloadTask downloadTask;
    /**
     * Set only where startForeground is called, so the worker calls stopForeground only after the
     * service has entered the foreground.
     */
    private boolean isForeground;
    private LocalBroadcastManager broadcaster;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, the same level at which onStartCommand
        // starts the foreground, so older devices need no channel.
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
        // Runs on the main thread; cancelling lets a running save stop early, while the worker
        // keeps its own local reference to the task.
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
        // Every start enters the foreground on API 26+, including a CANCEL start, and posting
        // again with the same id replaces the same notification.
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
        // CANCEL must act here because onHandleIntent takes requests one at a time, so a queued
        // CANCEL would only be seen after the running save had finished.
        if (action != null && action.equals("com.ixlerel.dev14664.app744123.AudioCacheSaver.action.CANCEL")) {
            if (downloadTask != null) {
                downloadTask.cancel();
            }
            stopForeground(true);
            isForeground = false;
            // Stopping the service leads to onDestroy, which cancels the task again and clears the
            // field.
            stopSelf();
        }
        // The superclass queues every intent, CANCEL included, for onHandleIntent on the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A queued CANCEL was acted on in onStartCommand and is not a save request.
        if ("com.ixlerel.dev14664.app744123.AudioCacheSaver.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.ixlerel.dev14664.app744123.extra.FILENAME");
        // The map comes from AudioCacheService by file name, so this saves the in-memory cache
        // that service holds rather than reading one from disk.
        AudioCacheMap audioCacheMap = AudioCacheService.getCache(filename);
        // A missing cache, a null or empty file name, or an IOException from save all end in the
        // ERROR broadcast below.
        if (audioCacheMap != null && filename != null && filename.length() > 0) {
            // The local copy stays valid when onDestroy clears the field on the main thread.
            DownloadTask task = new SimpleDownloadTask();
            downloadTask = task;
            try {
                // save returns normally even after a cancel, so isCancelled alone chooses between
                // the CANCELLED and SAVED broadcasts.
                audioCacheMap.save(this, filename, task);
                if (task.isCancelled()) {
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.ixlerel.dev14664.app744123.AudioCacheSaver.broadcast.CANCELLED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        // Copying the request's extras, such as the file name, lets receivers tell
                        // which request the reply belongs to.
                        localIntent.putExtras(intent.getExtras());
                    }
                    broadcaster.sendBroadcast(localIntent);
                } else {
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.ixlerel.dev14664.app744123.AudioCacheSaver.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        localIntent.putExtras(intent.getExtras());
                    }
                    broadcaster.sendBroadcast(localIntent);
                }
                // The service leaves the foreground after each request; the next start enters it
                // again.
                if (isForeground) {
                    stopForeground(true);
                    isForeground = false;
                }
                // Returning here keeps a finished or cancelled save from also sending ERROR.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent localIntent = new Intent();
        localIntent.setAction("com.ixlerel.dev14664.app744123.AudioCacheSaver.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            localIntent.putExtras(intent.getExtras());
        }
        broadcaster.sendBroadcast(localIntent);
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }
}
