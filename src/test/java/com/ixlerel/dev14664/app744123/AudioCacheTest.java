/*
 * Robolectric tests of the audio cache. The player's context menu drives AudioCacheService, which
 * starts FileDownloader, and the saver and updater services write the cache map to files. A
 * MediaHost HTTP server serves the tracks to the whole class and counts hits per path. Services is
 * a helper that starts the app's services and drains their work: deliver, idle and await run
 * queued work until results appear. The service's static registry of cache maps is cleared before
 * and after each test, so no map outlives its test.
 */
package com.ixlerel.dev14664.app744123;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.ixlerel.dev14664.app744123.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import standin.MediaHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * REMOTE and STREAM are looked up in the player's playlist with indexOfUrl, and all three
     * addresses point at the MediaHost started below.
     */
    private static final String REMOTE = "http://localhost:8765/media/remote.wav";
    private static final String STREAM = "http://localhost:8765/stream";
    private static final String EPISODE = "http://localhost:8765/media/episode1.wav";
    /**
     * A map file that the player merges on its first start and then deletes, as the second test
     * asserts.
     */
    private static final String MODULE_FILE = "Audioplayer_1589697056_82aea3f378_cache.dat";
    /**
     * The expected size of a downloaded track: the length of MediaHost.wav(1000, 440), which is
     * compared with the files and with the progress.
     */
    private static final int WAV_LENGTH = MediaHost.wav(1000, 440).length;

    /**
     * The host is static and runs for the whole class, so hit counts build up across tests; tests
     * compare counts before and after a step, not absolute values.
     */
    private static MediaHost host;
    private Application app;
    /**
     * Kept so a test can take the player through pause, stop and destroy before starting it again
     * as a new process.
     */
    private ActivityController<Audioplayer_1589697056_82aea3f378> controller;

    @BeforeClass
    public static void startHost() {
        host = MediaHost.start(MediaHost.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopHost() {
        host.stop();
    }

    /** The registry is static: leave none of these maps to the tests that follow. */
    @After
    public void forgetMaps() {
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // cacheFileIsSavedLoadedAndMergedOnce calls setUp again in the middle of the test to mimic
        // a restart, so setUp must stay safe to call twice.
        Services.reset();
        // a new process starts with an empty registry of cache maps
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    }

    /** The player's cache items on a remote track, through a bound cache service. */
    @Test
    public void contextItemsDownloadPlayCancelResetAndEmptyTheCache() {
        Audioplayer_1589697056_82aea3f378 player = startPlayer();
        AudioCacheService cache = Services.get(AudioCacheService.class);
        Playlist playlist = ReflectionHelpers.getField(player, "playlist");
        int remote = playlist.indexOfUrl(REMOTE);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        List<Notification> shown = new ArrayList<>();
        // Each progress broadcast records the download notification as it is at that moment, so
        // the last entry holds the final progress.
        receive(intent -> shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification)),
                FileDownloader.BROADCAST_PROGRESS);

        // Download
        player.onContextItemSelected(item(12, remote));
        // Runs the started services, so the file is fetched before the checks below.
        Services.deliver();
        String path = cache.getItemPath(REMOTE);
        assertTrue(cache.isCached(REMOTE));
        assertEquals(CacheStatus.DOWNLOADED, cache.getItem(REMOTE).status);
        assertEquals(WAV_LENGTH, new File(path).length());
        Notification progress = shown.get(shown.size() - 1);
        // At the end the progress equals its maximum, and both are the full file length.
        assertEquals(WAV_LENGTH, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(WAV_LENGTH, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(new File(path).getName(), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Reset
        assertEquals(WAV_LENGTH, cache.getItem(REMOTE).size);
        player.onContextItemSelected(item(18, remote));
        // Reset keeps the item, since getItem still returns it, but sets its recorded size to 0.
        assertEquals(0, cache.getItem(REMOTE).size);

        // Empty cache
        player.onContextItemSelected(item(19, remote));
        // The cache is emptied asynchronously, hence the wait instead of an immediate check.
        Services.await(() -> !cache.isCached(REMOTE));
        assertFalse(new File(path).exists());

        // Download and play: the player service is asked to play the track once it is cached,
        // and plays the cached file
        List<DataSource> played = new ArrayList<>();
        // Records every source the shadow MediaPlayer is given and reports a 1000 ms duration with
        // no preparation delay, so the test can see which source was played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        player.onContextItemSelected(item(11, remote));
        // The download is handled by hand on the test thread, so the play request it leads to
        // becomes the next started service.
        Intent download = shadowOf(app).getNextStartedService();
        Services.get(FileDownloader.class).onHandleIntent(download);
        Services.idle();
        Intent play = shadowOf(app).peekNextStartedService();
        assertEquals(AudioService.ACTION_PLAY, play.getAction());
        // The play request carries the track's playlist index under this extra key.
        assertEquals(remote, play.getIntExtra("com.ixlerel.dev14664.app744123.extra.TRACK_INDEX", -1));
        Services.deliver();
        assertTrue(cache.isCached(REMOTE));
        // This source equals a recorded one only if the player opened the local cached file rather
        // than the URL.
        assertTrue(played.contains(DataSource.toDataSource(path)));

        // Pause and Stop go to the player service
        player.onContextItemSelected(item(16, remote));
        assertEquals(AudioService.ACTION_PAUSE, shadowOf(app).getNextStartedService().getAction());
        player.onContextItemSelected(item(17, remote));
        assertEquals(Services.get(AudioService.class).getStopAction(), shadowOf(app).getNextStartedService().getAction());
        Services.deliver();

        // Cancel a queued download: the downloader skips it and fetches nothing
        player.onContextItemSelected(item(19, remote));
        Services.await(() -> !cache.isCached(REMOTE));
        // The hit count is taken before queuing; an unchanged count afterwards shows that the
        // cancelled item was never fetched.
        int hits = host.hits("/media/remote.wav");
        player.onContextItemSelected(item(12, remote));
        // The status is QUEUED at once, before the start request has been delivered.
        assertEquals(CacheStatus.QUEUED, cache.getItem(REMOTE).status);
        player.onContextItemSelected(item(13, remote));
        deliverWhileDownloaderWaits();
        assertEquals(CacheStatus.CANCELLED, cache.getItem(REMOTE).status);
        assertFalse(new File(path).exists());
        assertEquals(hits, host.hits("/media/remote.wav"));

        // a live stream and a bundled track are not downloaded
        int bundled = 0;
        // Scans for the first bundled asset track in the playlist; the loop relies on there being
        // one.
        while (!playlist.getItem(bundled).isAsset()) {
            bundled++;
        }
        player.onContextItemSelected(item(12, playlist.indexOfUrl(STREAM)));
        player.onContextItemSelected(item(11, bundled));
        // Neither request starts a service, and neither URL gets a cache entry.
        assertNull(shadowOf(app).peekNextStartedService());
        assertFalse(cache.hasItem(STREAM));
        assertFalse(cache.hasItem(playlist.getItem(bundled).url));

        // without a network nothing is queued
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        player.onContextItemSelected(item(12, remote));
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(CacheStatus.CANCELLED, cache.getItem(REMOTE).status);
    }

    /**
     * The module's own cache file is merged once and deleted; the map is saved after a
     * download and loaded at the next start; a download that lands after a switch to another
     * cache file is recorded in its own file by the updater.
     */
    @Test
    public void cacheFileIsSavedLoadedAndMergedOnce() throws IOException {
        // A 100-byte file in the cache directory, which the module file below records as cached
        // for EPISODE.
        File episode = audioFile("episode1.wav", 100);
        writeMap(MODULE_FILE, EPISODE, episode.getPath());
        Audioplayer_1589697056_82aea3f378 player = startPlayer();
        // The player merges the module file and then deletes it; waiting for the deletion makes
        // sure the merge has happened.
        Services.await(() -> !app.getFileStreamPath(MODULE_FILE).exists());
        AudioCacheService cache = Services.get(AudioCacheService.class);
        assertTrue(cache.isCached(EPISODE));

        player.onContextItemSelected(item(12, ((Playlist) ReflectionHelpers.getField(player, "playlist")).indexOfUrl(REMOTE)));
        Services.deliver();
        // audio_cache.dat is the file the service saves its map to, read back here after the
        // download.
        AudioCacheMap saved = readMap("audio_cache.dat");
        assertTrue(saved.isCached(REMOTE));
        assertTrue(saved.isCached(EPISODE));

        // next start: a new process; the module file, written again, is not merged a second time
        writeMap(MODULE_FILE, STREAM, episode.getPath());
        controller.pause().stop().destroy();
        // setUp clears the static registry, so the next start has to load the map from
        // audio_cache.dat, as a fresh process would.
        setUp();
        player = startPlayer();
        cache = Services.get(AudioCacheService.class);
        assertTrue(cache.isCached(REMOTE));
        assertTrue(cache.isCached(EPISODE));
        assertFalse(cache.hasItem(STREAM));
        // The file is still there because the second start neither reads nor deletes it.
        assertTrue(app.getFileStreamPath(MODULE_FILE).exists());

        // a download queued under audio_cache.dat finishes after the service moved to another file
        player.onContextItemSelected(item(19, ((Playlist) ReflectionHelpers.getField(player, "playlist")).indexOfUrl(REMOTE)));
        String path = cache.getItemPath(REMOTE);
        AudioCacheService current = cache;
        Services.await(() -> !current.isCached(REMOTE));
        // download queues REMOTE under audio_cache.dat. changeFile then moves the service to
        // other_cache.dat before deliver lets the download finish.
        cache.download(REMOTE);
        cache.changeFile("other_cache.dat");
        Services.deliver();
        // The new map never held REMOTE. The updater records the finished download, with the same
        // path, in the file it was queued under.
        assertFalse(cache.hasItem(REMOTE));
        AudioCacheMap recorded = readMap("audio_cache.dat");
        assertTrue(recorded.isCached(REMOTE));
        assertEquals(CacheStatus.DOWNLOADED, recorded.getStatus(REMOTE));
        assertEquals(path, recorded.getPath(REMOTE));
        assertTrue(new File(path).exists());
    }

    @Test
    public void cachedFileIsNotFetchedAgainUnlessItIsGone() {
        AudioCacheService cache = Services.get(AudioCacheService.class);
        cache.download(REMOTE);
        Services.deliver();
        File file = new File(cache.getItemPath(REMOTE));
        int hits = host.hits("/media/remote.wav");
        // With a null action, receive only collects the broadcasts.
        List<Intent> already = receive(null, AudioCacheService.BROADCAST_ALREADY_IN_CACHE);

        // The track is already cached: download still returns true but starts no service,
        // broadcasts BROADCAST_ALREADY_IN_CACHE once and sets the item to READY.
        assertTrue(cache.download(REMOTE));
        assertNull(shadowOf(app).peekNextStartedService());
        Services.idle();
        assertEquals(1, already.size());
        assertEquals(CacheStatus.READY, cache.getItem(REMOTE).status);
        // nothing is fetched, so no download notification stays
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));

        // Deleting the file without telling the map makes the next download fetch it again: one
        // more hit, and no further already-in-cache broadcast.
        assertTrue(file.delete());
        assertTrue(cache.download(REMOTE));
        Services.deliver();
        assertTrue(file.exists());
        assertEquals(hits + 1, host.hits("/media/remote.wav"));
        assertEquals(1, already.size());
    }

    @Test
    public void downloaderRefusesHtmlAndReportsServerErrors() {
        AudioCacheService cache = Services.get(AudioCacheService.class);
        List<Intent> errors = receive(null, AudioCacheService.BROADCAST_ERROR);
        // The host serves this path as an HTML page, which the downloader refuses with a message
        // naming text/html, leaving no file behind.
        String page = "http://localhost:8765/page.html";
        cache.download(page);
        Services.deliver();
        assertEquals(CacheStatus.ERROR, cache.getItem(page).status);
        assertTrue(errors.get(0).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertFalse(new File(cache.getItemPath(page)).exists());

        // setFailing makes the host answer this path with an error, reported as 500 according to
        // the check below. The finally turns it off so later tests get the file.
        host.setFailing("/media/remote.wav", true);
        try {
            cache.download(REMOTE);
            Services.deliver();
        } finally {
            host.setFailing("/media/remote.wav", false);
        }
        assertEquals(CacheStatus.ERROR, cache.getItem(REMOTE).status);
        assertTrue(errors.get(1).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("500"));
        assertFalse(cache.isCached(REMOTE));
    }

    @Test
    public void cancelStopsARunningDownloadAndAnswersAtOnceWhenNothingRuns() throws Exception {
        FileDownloader downloader = Services.get(FileDownloader.class);
        List<Intent> results = receive(null, FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_DOWNLOADED);
        // While running, the downloader writes to target plus ".part"; after the cancel, neither
        // that file nor the target may remain.
        File target = new File(app.getFilesDir(), "audio_cache/stream.wav");
        Intent request = new Intent(app, FileDownloader.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, STREAM)
                .putExtra(AudioCacheService.EXTRA_TO_PATH, target.getPath());
        // onHandleIntent runs on its own thread, so the test thread can send the cancel while the
        // stream is being read.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        File part = new File(target.getPath() + ".part");
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to 5 seconds until the part file has its first bytes, which shows the
        // download is running. It also stops early if the worker ends.
        while (part.length() == 0 && worker.isAlive() && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, STREAM);
        // Calls onStartCommand directly on the test thread, the way the system would deliver a
        // cancel to the running service.
        downloader.onStartCommand(cancel, 0, 1);
        worker.join(10000);
        Services.idle();
        // Exactly one result arrives, and it is CANCELLED, not DOWNLOADED.
        assertEquals(1, results.size());
        assertEquals(FileDownloader.BROADCAST_CANCELLED, results.get(0).getAction());
        assertFalse(target.exists());
        assertFalse(part.exists());

        // nothing running or waiting for that URI: the answer comes at once
        downloader.onStartCommand(cancel, 0, 2);
        Services.idle();
        assertEquals(2, results.size());
        assertEquals(FileDownloader.BROADCAST_CANCELLED, results.get(1).getAction());
    }

    /** A cancel that ends the saver or the updater while it writes the map ends that save as cancelled. */
    @Test
    public void cancelWhileTheMapIsWrittenEndsTheSaveAsCancelled() {
        List<Intent> cancelled = receive(null, "com.ixlerel.dev14664.app744123.AudioCacheSaver.broadcast.CANCELLED",
                "com.ixlerel.dev14664.app744123.AudioCacheUpdater.broadcast.CANCELLED");
        AudioCacheSaver idle = Services.get(AudioCacheSaver.class);
        // A cancel sent to an idle saver is drained on the saver's own worker looper before the
        // real saves below run.
        idle.onStartCommand(new Intent("com.ixlerel.dev14664.app744123.AudioCacheSaver.action.CANCEL"), 0, 1);
        shadowOf((Looper) ReflectionHelpers.getField(idle, "mServiceLooper")).idle();
        AudioCacheMap map = new AudioCacheMap();
        map.setStatus(REMOTE, CacheStatus.QUEUED);
        // Registered under saved.dat so that the saver and the updater find the map by its file
        // name.
        AudioCacheService.registerCache("saved.dat", map);
        // Each subclass sends itself a cancel and destroys itself the moment it asks for the .tmp
        // path, just before the map is written.
        Robolectric.buildService(CancelledSaver.class).create().get()
                .onHandleIntent(new Intent().putExtra(AudioCacheService.EXTRA_FILENAME, "saved.dat"));
        Robolectric.buildService(CancelledUpdater.class).create().get()
                .onHandleIntent(new Intent("com.ixlerel.dev14664.app744123.AudioCacheUpdater.action.SET_DOWNLOADED")
                        .putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, "saved.dat")
                        .putExtra(AudioCacheService.EXTRA_KEY, REMOTE)
                        .putExtra(AudioCacheService.EXTRA_PATH, "/cache/remote.wav"));
        Services.idle();
        assertEquals(2, cancelled.size());
        // No save finished, so saved.dat was never written.
        assertFalse(app.getFileStreamPath("saved.dat").exists());
    }

    /** Just as the map's file is written, the service gets a cancel and is destroyed. */
    private static void cancelWhenWriting(IntentService service, String name, String cancelAction) {
        // Only the lookup of the temporary file triggers the cancel; every other path lookup
        // passes through unchanged.
        if (name.endsWith(".tmp")) {
            // Uses start id 2, different from the start of the intent being handled.
            service.onStartCommand(new Intent(cancelAction), 0, 2);
            service.onDestroy();
        }
    }

    public static class CancelledSaver extends AudioCacheSaver {
        @Override
        public File getFileStreamPath(String name) {
            cancelWhenWriting(this, name, "com.ixlerel.dev14664.app744123.AudioCacheSaver.action.CANCEL");
            return super.getFileStreamPath(name);
        }
    }

    public static class CancelledUpdater extends AudioCacheUpdater {
        @Override
        public File getFileStreamPath(String name) {
            cancelWhenWriting(this, name, "com.ixlerel.dev14664.app744123.AudioCacheUpdater.action.CANCEL");
            return super.getFileStreamPath(name);
        }
    }

    @Test
    public void mergeKeepsCachedFilesAndTheLimitDropsTheOldest() throws IOException {
        AudioCacheMap mine = new AudioCacheMap();
        mine.setPath(REMOTE, "/cache/remote.wav");
        mine.setFlag(REMOTE, true);
        mine.setStatus(EPISODE, CacheStatus.QUEUED);
        AudioCacheMap theirs = new AudioCacheMap();
        theirs.setStatus(REMOTE, CacheStatus.ERROR);
        theirs.setStatus(EPISODE, CacheStatus.DOWNLOADING);
        theirs.setStatus(STREAM, CacheStatus.PLAYING);
        // As the checks show, a cached entry on this side survives the other side's ERROR, and for
        // entries that are not cached the other side's status wins.
        mine.merge(theirs);
        assertTrue(mine.isCached(REMOTE));
        assertEquals("/cache/remote.wav", mine.getPath(REMOTE));
        assertEquals(CacheStatus.DOWNLOADING, mine.getStatus(EPISODE));
        assertEquals(CacheStatus.PLAYING, mine.getStatus(STREAM));

        // one megabyte at most: caching a second 600 KB file drops the first and deletes its file
        List<String> deleted = new ArrayList<>();
        // The first argument is the limit in megabytes, as the comment above says. The listener
        // gets the key, the path and whether the delete succeeded.
        AudioCacheMap small = new AudioCacheMap(1, (key, path, success) -> deleted.add(key + " " + path + " " + success));
        File first = audioFile("first.wav", 600 * 1024);
        File second = audioFile("second.wav", 600 * 1024);
        small.setPath(REMOTE, first.getPath());
        small.setFlag(REMOTE, true);
        small.setPath(EPISODE, second.getPath());
        small.setFlag(EPISODE, true);
        // Caching EPISODE brings the total to 1,200 KB, which is over the 1,024 KB limit, so the
        // older REMOTE leaves the map at once.
        assertFalse(small.hasItem(REMOTE));
        assertTrue(small.isCached(EPISODE));
        // The file is deleted asynchronously, hence the wait before checking the listener.
        Services.await(() -> !deleted.isEmpty());
        assertEquals(REMOTE + " " + first.getPath() + " true", deleted.get(0));
        assertFalse(first.exists());

        // a download in flight when saved comes back queued; a missing file is not found
        small.setStatus(EPISODE, CacheStatus.DOWNLOADING);
        small.save(app, "small.dat", new SimpleDownloadTask());
        assertEquals(CacheStatus.QUEUED, readMap("small.dat").getStatus(EPISODE));
        try {
            // Loading a file that is absent throws FileNotFoundException rather than giving an
            // empty map.
            readMap("missing.dat");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    /**
     * Starts the player through Services.startPlayer and keeps the controller for the restart
     * step.
     */
    private Audioplayer_1589697056_82aea3f378 startPlayer() {
        controller = Services.startPlayer(null);
        return controller.get();
    }

    /**
     * Builds a context-menu item in the form the player's onContextItemSelected reads: the group
     * id selects the action and the item id is the track index.
     */
    private static MenuItem item(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        return item;
    }

    /** Delivers the recorded starts while the downloader's worker waits, so they queue up. */
    private void deliverWhileDownloaderWaits() {
        FileDownloader downloader = Services.get(FileDownloader.class);
        Looper worker = ReflectionHelpers.getField(downloader, "mServiceLooper");
        // Pausing the worker's looper stops it handling anything while all the starts, the cancel
        // among them, are delivered. Unpausing then processes them in order.
        shadowOf(worker).pause();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            // Every recorded start must be for FileDownloader; anything else fails the test.
            assertEquals(FileDownloader.class.getName(), intent.getComponent().getClassName());
            downloader.onStartCommand(intent, 0, 1);
        }
        shadowOf(worker).unPause();
        shadowOf(worker).idle();
        Services.deliver();
    }

    /**
     * Registers a local receiver for the given actions and returns a list that fills as broadcasts
     * arrive. The optional action runs on each broadcast.
     */
    private List<Intent> receive(java.util.function.Consumer<Intent> action, String... actions) {
        List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String a : actions) {
            filter.addAction(a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
                if (action != null) {
                    action.accept(intent);
                }
            }
        }, filter);
        return got;
    }

    /**
     * Writes a file of the given length, all zero bytes, under files/audio_cache, creating the
     * directory first.
     */
    private File audioFile(String name, int length) throws IOException {
        File file = new File(app.getFilesDir(), "audio_cache/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[length]);
        }
        return file;
    }

    /**
     * Writes a map with a single entry that marks the key as downloaded and cached at the given
     * path.
     */
    private void writeMap(String name, String key, String path) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        map.setPath(key, path);
        map.setFlag(key, true);
        map.setStatus(key, CacheStatus.DOWNLOADED);
        map.save(app, name, new SimpleDownloadTask());
    }

    /**
     * Loads a map file into a new map; FileNotFoundException propagates when the file is absent.
     */
    private AudioCacheMap readMap(String name) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        map.load(app, name, new SimpleDownloadTask());
        return map;
    }
}
