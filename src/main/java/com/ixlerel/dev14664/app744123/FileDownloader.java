/*
 * Serves download intents in two stages. onStartCommand runs on the main thread and keeps per-URI
 * bookkeeping, and the IntentService then hands each intent in turn to onHandleIntent on its
 * single worker thread. The state both threads share (queued, cancelled, downloadTask,
 * downloadingUri) is touched only under synchronized(this). onHandleIntent decides whether a
 * request was cancelled before it started, and download streams the body into a .part file that is
 * renamed over the target. Every outcome goes out through LocalBroadcastManager.
 */
package com.ixlerel.dev14664.app744123;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads one file per request, FROM_URI into TO_PATH, on the IntentService worker thread,
 * sending the request's ACCEPT_HEADER and refusing answers whose content type is listed in
 * UNACCEPTABLE_MIME_TYPES. It reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as
 * local broadcasts carrying the request's extras. The file is written beside its target and
 * renamed into place only when complete.
 */
public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.ixlerel.dev14664.app744123.FileDownloader.action.CANCEL";

    /**
     * A request that runs sends DOWNLOADING, any PROGRESS, then one of DOWNLOADED, CANCELLED or
     * ERROR. A request skipped before starting gets only CANCELLED, and one missing uri or path
     * gets only ERROR.
     */
    public static final String BROADCAST_DOWNLOADING = "com.ixlerel.dev14664.app744123.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.ixlerel.dev14664.app744123.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.ixlerel.dev14664.app744123.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.ixlerel.dev14664.app744123.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.ixlerel.dev14664.app744123.FileDownloader.broadcast.ERROR";

    /**
     * Serves as both connect and read timeout, so a connection that stalls for 15 s fails.
     */
    private static final int TIMEOUT_MS = 15000;
    private static final long PROGRESS_INTERVAL_MS = 250;

    private LocalBroadcastManager broadcaster;

    /** The download on the worker thread and its URI, or null between downloads. */
    private DownloadTask downloadTask;
    private String downloadingUri;
    /** How many requests wait in the queue, by URI. */
    private final Map<String, Integer> queued = new HashMap<>();
    /** When each URI was last cancelled: a waiting request made before that is skipped. */
    private final Map<String, Long> cancelled = new HashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            if (downloadTask != null) {
                // The running task is cancelled so the worker's read loop, which checks
                // isCancelled, can stop after the service is destroyed.
                downloadTask.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * CANCEL is acted on here, on the main thread, since the worker takes requests one at a time:
     * it stops the running download of that URI and marks its waiting requests to be skipped;
     * each of those then reports CANCELLED. When the URI is neither running nor waiting,
     * CANCELLED is reported at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (ACTION_CANCEL.equals(intent.getAction())) {
                boolean found = false;
                if (uri != null) {
                    synchronized (this) {
                        // The mark's time is the intent's TIMESTAMP, or now when it has none;
                        // later, only requests stamped at or before it are skipped.
                        cancelled.put(uri, intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis()));
                        if (queued.containsKey(uri)) {
                            found = true;
                        }
                        if (uri.equals(downloadingUri) && downloadTask != null) {
                            downloadTask.cancel();
                            found = true;
                        }
                        // With nothing running or waiting for this URI, the mark is dropped so it
                        // cannot skip a later request.
                        if (!found) {
                            cancelled.remove(uri);
                        }
                    }
                }
                if (!found) {
                    broadcast(BROADCAST_CANCELLED, intent);
                }
            } else if (uri != null) {
                // Each non-cancel request with a URI is counted on arrival, on the main thread, so
                // a cancel that comes while it still waits can find it.
                synchronized (this) {
                    Integer count = queued.get(uri);
                    queued.put(uri, count == null ? 1 : count + 1);
                }
            }
        }
        // Cancel intents still go on to the worker queue, where onHandleIntent returns on them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            // cancelling is done in onStartCommand
            return;
        }
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        if (uri == null || uri.length() == 0 || path == null || path.length() == 0) {
            broadcastError(intent, getString(R.string.audio_cache_error_request));
            return;
        }

        DownloadTask task;
        synchronized (this) {
            // This request leaves the waiting count: 2 becomes 1, and 1 removes the key.
            Integer count = queued.get(uri);
            if (count != null) {
                if (count > 1) {
                    queued.put(uri, count - 1);
                } else {
                    queued.remove(uri);
                }
            }
            Long cancelTime = cancelled.get(uri);
            // The mark is dropped once no request for the URI waits, since none could need it;
            // cancelTime above still holds it for this request.
            if (!queued.containsKey(uri)) {
                cancelled.remove(uri);
            }
            // E.g. requests stamped 100 and 300 wait for U, and a cancel stamped 200 arrives: the
            // request at 100 <= 200 is skipped with CANCELLED, and the one at 300 runs. A request
            // with no TIMESTAMP reads as 0, so any mark at 0 or later skips it.
            if (cancelTime != null && intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0) <= cancelTime) {
                task = null;
            } else {
                task = new SimpleDownloadTask();
                // Published under the lock so a cancel on the main thread can reach this task
                // while it runs.
                downloadTask = task;
                downloadingUri = uri;
            }
        }
        if (task == null) {
            broadcast(BROADCAST_CANCELLED, intent);
            return;
        }
        try {
            download(intent, uri, path, task);
        } finally {
            synchronized (this) {
                // Cleared in finally, even after a runtime exception, so a later cancel of this
                // URI is not sent to a finished task.
                downloadTask = null;
                downloadingUri = null;
            }
        }
    }

    private void download(Intent intent, String uri, String path, DownloadTask task) {
        File target = new File(path);
        // A complete file is only ever renamed into place, so one found there is kept unless
        // the request asks to overwrite it.
        if (!intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && target.isFile() && target.length() > 0) {
            broadcast(BROADCAST_DOWNLOADING, intent);
            broadcast(BROADCAST_DOWNLOADED, intent);
            return;
        }
        // DOWNLOADING goes out before connecting, so a listener sees it even when the request then
        // fails.
        broadcast(BROADCAST_DOWNLOADING, intent);

        // The partial file sits beside the target, e.g. /c/a.mp3 is written as /c/a.mp3.part. It
        // is renamed only after the whole body is read.
        File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            // For a non-HTTP URL such as file:, the cast throws ClassCastException, which the
            // catch below reports as ERROR.
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 is an ERROR; e.g. 206 passes and 404 fails.
            if (code < 200 || code >= 300) {
                broadcastError(intent, getString(R.string.audio_cache_error_http, uri, code));
                return;
            }
            String contentType = connection.getContentType();
            if (isUnacceptable(contentType, intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES))) {
                broadcastError(intent, getString(R.string.audio_cache_error_mime_type, uri, contentType));
                return;
            }
            // getContentLength gives -1 for an unknown length; clamping it to 0 marks the length
            // as unknown for the final report.
            long total = Math.max(connection.getContentLength(), 0);

            File directory = target.getParentFile();
            if (directory != null) {
                directory.mkdirs();
            }
            long progress = 0;
            // Starting at 0 makes the first chunk always report, since now minus 0 is far above
            // the 250 ms gap.
            long lastReport = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                // The cancel check runs between chunks of at most 8192 bytes; a read that is
                // already waiting returns or times out first.
                while (!task.isCancelled() && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    progress += n;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        broadcastProgress(intent, progress, total);
                    }
                }
            }
            if (task.isCancelled()) {
                part.delete();
                broadcast(BROADCAST_CANCELLED, intent);
                return;
            }
            // With an unknown length, the bytes read stand for the total, e.g. total 0 with 5000
            // bytes read reports 5000 of 5000.
            broadcastProgress(intent, progress, total > 0 ? total : progress);
            // The old file is removed only now that the new one is complete, so a download that
            // fails earlier leaves it in place.
            if (target.exists()) {
                target.delete();
            }
            if (!part.renameTo(target)) {
                throw new IOException("cannot move the file into " + path);
            }
            broadcast(BROADCAST_DOWNLOADED, intent);
        } catch (IOException | ClassCastException e) {
            // The .part file is removed on every failure; an exception after a cancel is reported
            // as CANCELLED, not ERROR.
            part.delete();
            if (task.isCancelled()) {
                broadcast(BROADCAST_CANCELLED, intent);
            } else {
                // An exception without a message is named by its class, e.g.
                // SocketTimeoutException.
                String reason = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                broadcastError(intent, getString(R.string.audio_cache_error_io, uri, reason));
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Compares the media type alone, without parameters such as charset, ignoring case.
     */
    static boolean isUnacceptable(String contentType, ArrayList<String> unacceptable) {
        if (contentType == null || unacceptable == null) {
            return false;
        }
        // E.g. "Text/HTML; charset=UTF-8" is reduced to "text/html" and matches a listed "
        // TEXT/html ".
        String type = contentType;
        int semicolon = type.indexOf(';');
        if (semicolon >= 0) {
            type = type.substring(0, semicolon);
        }
        type = type.trim().toLowerCase(Locale.US);
        for (String refused : unacceptable) {
            if (refused != null && type.equals(refused.trim().toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    private void broadcastProgress(Intent request, long progress, long total) {
        Intent intent = result(BROADCAST_PROGRESS, request);
        intent.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, progress);
        intent.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = result(BROADCAST_ERROR, request);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcast(String action, Intent request) {
        broadcaster.sendBroadcast(result(action, request));
    }

    /**
     * The request's extras are copied first, so FROM_URI, TIMESTAMP and any other key come back
     * with each reply. The extras added by the broadcast methods above are written after this
     * copy.
     */
    private static Intent result(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request != null && request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        return intent;
    }
}
