/*
 * Runs as a queued IntentService: each intent that names a file is handled in turn on the worker
 * thread. A CANCEL intent acts at once from onStartCommand on the main thread, through
 * downloadTask, which the worker sets before loading and clears afterwards. A cancelled load never
 * registers its new map, and onDestroy cancels whatever is still running.
 */
package com.ixlerel.dev14664.app744123;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads one audio cache file (FILENAME) into a new map on the IntentService worker thread and
 * registers the map with AudioCacheService under the file's name. It reports LOADED,
 * FILE_NOT_FOUND, CANCELLED or ERROR as local broadcasts carrying the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public static final String ACTION_CANCEL = "com.ixlerel.dev14664.app744123.AudioCacheLoader.action.CANCEL";

    /**
     * Written by the worker and read on the main thread, hence volatile; it is null while no load
     * is running.
     */
    private volatile DownloadTask downloadTask;
    private LocalBroadcastManager broadcaster;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        DownloadTask task = downloadTask;
        if (task != null) {
            task.cancel();
            downloadTask = null;
        }
        super.onDestroy();
    }

    /**
     * CANCEL stops the running load here, on the main thread; the worker would reach it only
     * after that load.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            DownloadTask task = downloadTask;
            if (task != null) {
                task.cancel();
            }
        }
        // The CANCEL intent is still queued here, and onHandleIntent drops it later.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // A request without a file name is answered with ERROR rather than dropped without a word.
        if (filename == null || filename.length() == 0) {
            broadcast("com.ixlerel.dev14664.app744123.AudioCacheLoader.broadcast.ERROR", intent);
            return;
        }
        AudioCacheMap audioCacheMap = new AudioCacheMap();
        DownloadTask task = new SimpleDownloadTask();
        // Published before loading starts, so a CANCEL that arrives in the meantime reaches this
        // task.
        downloadTask = task;
        try {
            audioCacheMap.load(this, filename, task);
            // load returns normally when cancelled, so the task's flag, not an exception, tells a
            // stopped load apart from a finished one.
            if (task.isCancelled()) {
                broadcast("com.ixlerel.dev14664.app744123.AudioCacheLoader.broadcast.CANCELLED", intent);
            } else {
                AudioCacheService.registerCache(filename, audioCacheMap);
                broadcast("com.ixlerel.dev14664.app744123.AudioCacheLoader.broadcast.LOADED", intent);
            }
        } catch (FileNotFoundException e) {
            // This is caught ahead of the general IOException it extends, so a missing file gets
            // its own broadcast.
            broadcast("com.ixlerel.dev14664.app744123.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("com.ixlerel.dev14664.app744123.AudioCacheLoader.broadcast.ERROR", intent);
        } finally {
            downloadTask = null;
        }
    }

    private void broadcast(String action, Intent request) {
        Intent localIntent = new Intent(action);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras, FILENAME included, are copied so that receivers can tell which
        // file the result is for.
        if (request.getExtras() != null) {
            localIntent.putExtras(request.getExtras());
        }
        broadcaster.sendBroadcast(localIntent);
    }
}
