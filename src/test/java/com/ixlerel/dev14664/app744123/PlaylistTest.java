/*
 * Robolectric tests for the playlist managers: loading, expanding, saving and cancelling through
 * their intents, the statuses and broadcasts these produce, and how Playlist advances through its
 * tracks. setUp resets Services, registers one receiver for the five broadcast names under all six
 * managers' prefixes, collecting them in broadcasts, and clears the current playlist. Tests that
 * need the feed start a MediaHost, whose hit counts show how often the feed was fetched;
 * cancelEndsAnExpansionWaitingForItsFeed instead binds the same port with a socket that never
 * answers. Checks read broadcasts in arrival order, by suffix through names() or last(), and the
 * stored status through status().
 */
package com.ixlerel.dev14664.app744123;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import standin.MediaHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The file the player's manager saves to and loads from; its presence in the files dir shows
     * that a save happened.
     */
    private static final String FILE = "Audioplayer_1589697056_82aea3f378_playlist.json";
    /**
     * Extra keys are this string plus a name such as FILENAME or STATUS, and all six managers are
     * sent the same keys.
     */
    private static final String EXTRA = "com.ixlerel.dev14664.app744123.PlaylistManager.extra.";
    /**
     * Actions are this prefix plus "action." and a name, broadcasts this prefix plus "broadcast."
     * and a name.
     */
    private static final String PREFIX = Audioplayer_1589697056_82aea3f378_PlaylistManager.getActionPrefix();
    /** The sample playlist as the player shows it: the feed's entry becomes its two episodes */
    private static final List<String> TRACKS = Arrays.asList("Morning Tone", "Evening Tone", "Remote Sample",
            "Stand-in Radio", "Episode 1", "Episode 2");

    /**
     * Null in tests that do not need the feed; stopped in tearDown.
     */
    private MediaHost host;
    /** Every playlist manager broadcast, in order */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        Services.reset();
        // One filter for 6 prefixes times 5 names, 30 actions, so a broadcast from any manager
        // lands in one ordered list.
        IntentFilter filter = new IntentFilter();
        for (String prefix : Arrays.asList(PREFIX, PlaylistManager.getActionPrefix(),
                Audioplayer_1589695669_3c04bd2331_PlaylistManager.getActionPrefix(),
                Audioplayer_1589696498_b8acd392e3_PlaylistManager.getActionPrefix(),
                Audioplayer_1589696708_3a8aa68c97_PlaylistManager.getActionPrefix(),
                Audioplayer_1589696897_d65d40a9b5_PlaylistManager.getActionPrefix())) {
            for (String name : Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        // With the default category, intents carrying CATEGORY_DEFAULT match as well as intents
        // with no category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Cleared so a playlist from an earlier test is not taken as current.
        Audioplayer_1589697056_82aea3f378_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    // The player lists the expanded playlist, saves it, and a later start reads the file
    @Test
    public void playerShowsExpandedPlaylistAndLoadsItFromItsFileLater() {
        host = MediaHost.start(MediaHost.DEFAULT_PORT);
        // First start: no saved file, so the load fails with NOT_FOUND, then expansion and save
        // follow in that order.
        ActivityController<Audioplayer_1589697056_82aea3f378> first = Services.startPlayer(null);
        assertEquals(TRACKS, shownTitles(first.get()));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), names());
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertTrue(new File(app().getFilesDir(), FILE).isFile());
        // Destroying the first player and delivering lets its queued work finish before the second
        // start.
        first.pause().stop().destroy();
        Services.deliver();

        broadcasts.clear();
        ActivityController<Audioplayer_1589697056_82aea3f378> second = Services.startPlayer(null);
        assertEquals(TRACKS, shownTitles(second.get()));
        assertEquals("PLAYLIST_LOADED", names().get(0));
        // One fetch in total: the second start reads the saved expanded list and does not fetch
        // the feed again.
        assertEquals(1, host.hits("/feed.xml"));
    }

    // Refresh expands again with its progress shown meanwhile; a failing feed keeps the list
    @Test
    public void refreshReplacesTheListAndAFailingFeedLeavesItUsable() {
        host = MediaHost.start(MediaHost.DEFAULT_PORT);
        Audioplayer_1589697056_82aea3f378 player = Services.startPlayer(null).get();
        // Taken before the click, so its action view can be checked both while refresh runs and
        // after it ends.
        MenuItem refresh = shadowOf(player).getOptionsMenu().findItem(R.id.refresh);
        // Row 4 is the first episode from the feed; after a good refresh it must be a different
        // object.
        AudioItem before = adapter(player).getItem(4);

        // With the feed failing, refresh shows a progress action view until delivered, then clears
        // it; the status and the ERROR broadcast say ERROR_EXPANDING, the rows remain and the
        // activity stays open.
        host.setFailing("/feed.xml", true);
        assertTrue(shadowOf(player).clickMenuItem(R.id.refresh));
        assertNotNull(refresh.getActionView());
        Services.deliver();
        assertNull(refresh.getActionView());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals("ERROR_EXPANDING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(TRACKS, shownTitles(player));
        assertFalse(player.isFinishing());

        host.setFailing("/feed.xml", false);
        shadowOf(player).clickMenuItem(R.id.refresh);
        Services.deliver();
        assertNull(refresh.getActionView());
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(TRACKS, shownTitles(player));
        assertNotSame(before, adapter(player).getItem(4));
        // Three fetches: the initial start, the failing refresh and this one.
        assertEquals(3, host.hits("/feed.xml"));
    }

    @Test
    public void loadTellsStaleMissingAndBrokenFilesApart() throws Exception {
        // onHandleIntent is called directly, so each load runs on the test thread and its
        // broadcasts are recorded after the idle.
        Audioplayer_1589697056_82aea3f378_PlaylistManager manager = Services.get(Audioplayer_1589697056_82aea3f378_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(app());
        builder.folder = "Audioplayer_1589697056_82aea3f378/playlist_5";
        // A non-default repeat mode, to check it survives saving and loading.
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist saved = builder.withResources(app(), R.array.Audioplayer_1589697056_82aea3f378_track_files,
                R.array.Audioplayer_1589697056_82aea3f378_track_titles, R.array.Audioplayer_1589697056_82aea3f378_track_descriptions,
                R.array.Audioplayer_1589697056_82aea3f378_track_types).build();
        new Playlist.PlaylistLoader(saved).save(app(), "old.json");
        File old = new File(app().getFilesDir(), "old.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(old.toPath()), StandardCharsets.UTF_8));
        // Moves the saved timestamp back two days, 2*24*60*60*1000 = 172,800,000 ms, so the plain
        // load action reports STALE.
        json.put("timestamp", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
        write("old.json", json.toString());
        // Truncated JSON with an unclosed array, so loading fails with ERROR_LOADING.
        write("broken.json", "{\"tracks\": [");

        // Each case must produce exactly one PLAYLIST_NOT_LOADED with its own status; the file
        // name serves as the assertion message.
        String[][] cases = {{"none.json", "NOT_FOUND"}, {"old.json", "STALE"}, {"broken.json", "ERROR_LOADING"}};
        for (String[] c : cases) {
            broadcasts.clear();
            manager.onHandleIntent(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", c[0]));
            Services.idle();
            assertEquals(c[0], Arrays.asList("PLAYLIST_NOT_LOADED"), names());
            assertEquals(c[0], c[1], broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        }

        // the same stale file, asked for at any age
        manager.onHandleIntent(Audioplayer_1589697056_82aea3f378_PlaylistManager.createLoadIntent(app(), "old.json"));
        // The intent from createLoadIntent loads the two-day-old file anyway and makes it current,
        // with status FRESH.
        Playlist loaded = Audioplayer_1589697056_82aea3f378_PlaylistManager.getCurrentPlaylist();
        assertEquals(PlaylistStatus.FRESH, status());
        // The tracks, the folder, the repeat mode and the stream's track type must all survive the
        // round trip.
        assertTrue(loaded.matches(saved));
        assertEquals(saved.folder, loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(AudioItem.TrackType.LIVE_STREAM, loaded.getItem(3).type);
    }

    @Test
    public void cancelEndsAnExpansionWaitingForItsFeed() throws Exception {
        // A plain socket on the host's port, with backlog 4, accepts the feed request and never
        // replies, so the expansion keeps waiting; the 10 s timeouts end the test if the request
        // never comes.
        try (ServerSocket silentHost = new ServerSocket(MediaHost.DEFAULT_PORT, 4, InetAddress.getLoopbackAddress())) {
            silentHost.setSoTimeout(10000);
            Audioplayer_1589697056_82aea3f378_PlaylistManager manager = Services.get(Audioplayer_1589697056_82aea3f378_PlaylistManager.class);
            Audioplayer_1589697056_82aea3f378_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(app()).build());
            // Unlike onHandleIntent, onStartCommand hands the work to the IntentService's own
            // looper thread, so the test thread is free to accept the request.
            manager.onStartCommand(expandIntent(PREFIX, true), 0, 1);
            // the request reaches the host, which holds it unanswered while the cancel arrives
            try (Socket request = silentHost.accept()) {
                request.setSoTimeout(10000);
                // Reading one byte shows the request arrived; the status must already be
                // EXPANDING.
                assertTrue(request.getInputStream().read() != -1);
                assertEquals(PlaylistStatus.EXPANDING, status());
                // The cancel also goes through onStartCommand; idling the manager's service
                // looper, a private field read by reflection, runs what was queued on it.
                manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 2);
                shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
            }
            // The request socket is closed by now; idling the main looper delivers the resulting
            // broadcast.
            Services.idle();
        }
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals(Arrays.asList("ERROR"), names());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // A cancelled expansion must not save the file.
        assertFalse(new File(app().getFilesDir(), FILE).exists());
    }

    @Test
    public void advanceFollowsRepeatAndShuffleModes() {
        // Built without expanding, so index 4 is the feed and is not playable.
        Playlist playlist = new Playlist.Builder(app()).withResources(app(), R.array.Audioplayer_1589697056_82aea3f378_track_files,
                R.array.Audioplayer_1589697056_82aea3f378_track_titles, R.array.Audioplayer_1589697056_82aea3f378_track_descriptions,
                R.array.Audioplayer_1589697056_82aea3f378_track_types).build();
        assertTrue(playlist.isPlayable(3));
        assertFalse(playlist.isPlayable(4)); // a feed that was not expanded
        // At the feed with repeat OFF, an automatic advance fails and stays at 4; a manual one
        // wraps to 0 and previous wraps back to 4.
        playlist.setCurrentIndex(4);
        assertFalse(playlist.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(4, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceType.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(4, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        // ONE_TRACK keeps index 0 for an automatic advance, but a manual advance still moves to 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceType.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        // shuffled, every track comes once, starting from the current one
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        // After shuffle(), the traversal starts from the current index 1, which the order list
        // already holds.
        playlist.shuffle();
        List<Integer> order = new ArrayList<>(Arrays.asList(1));
        // Automatic advances until one fails; order must then hold 5 entries, all distinct, so
        // each of the five indexes comes exactly once.
        while (playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
            order.add(playlist.getCurrentIndex());
        }
        assertEquals(5, new java.util.HashSet<>(order).size());
        assertEquals(5, order.size());
    }

    /**
     * Each of the six managers answers its own actions, under its own prefix and preferences; the
     * audio service gets the expanded playlist; an empty file is an error
     */
    @Test
    public void everyManagerExpandsSavesLoadsAndCancelsUnderItsOwnPrefix() throws Exception {
        host = MediaHost.start(MediaHost.DEFAULT_PORT);
        // An empty file, for the load that must fail with ERROR_LOADING.
        write("empty.json", "");
        checkManager(PlaylistManager.class, PlaylistManager.getActionPrefix(), PlaylistManager::setCurrentPlaylist);
        checkManager(Audioplayer_1589695669_3c04bd2331_PlaylistManager.class, Audioplayer_1589695669_3c04bd2331_PlaylistManager.getActionPrefix(),
                Audioplayer_1589695669_3c04bd2331_PlaylistManager::setCurrentPlaylist);
        checkManager(Audioplayer_1589696498_b8acd392e3_PlaylistManager.class, Audioplayer_1589696498_b8acd392e3_PlaylistManager.getActionPrefix(),
                Audioplayer_1589696498_b8acd392e3_PlaylistManager::setCurrentPlaylist);
        checkManager(Audioplayer_1589696708_3a8aa68c97_PlaylistManager.class, Audioplayer_1589696708_3a8aa68c97_PlaylistManager.getActionPrefix(),
                Audioplayer_1589696708_3a8aa68c97_PlaylistManager::setCurrentPlaylist);
        checkManager(Audioplayer_1589696897_d65d40a9b5_PlaylistManager.class, Audioplayer_1589696897_d65d40a9b5_PlaylistManager.getActionPrefix(),
                Audioplayer_1589696897_d65d40a9b5_PlaylistManager::setCurrentPlaylist);
        checkManager(Audioplayer_1589697056_82aea3f378_PlaylistManager.class, PREFIX,
                Audioplayer_1589697056_82aea3f378_PlaylistManager::setCurrentPlaylist);
        // One feed fetch per manager: of each manager's two expansions, only the first reaches the
        // feed, as the second is cancelled.
        assertEquals(6, host.hits("/feed.xml"));
    }

    /**
     * Runs one manager's sequence: an unsaved expand, delivered on its own so the audio service's
     * playlist size can be checked, then save, load, load of empty.json, cancel, load and expand,
     * all queued and delivered together.
     */
    private void checkManager(Class<? extends IntentService> type, String prefix, Consumer<Playlist> setCurrent) {
        // Each manager gets its own file named after its class, so the six runs do not share a
        // file.
        String file = type.getSimpleName() + ".json";
        Playlist current = new Playlist.Builder(app()).build();
        setCurrent.accept(current);
        // The audio service gets the same empty playlist; the expansion must grow it to the six
        // shown tracks.
        AudioService audio = Services.get(AudioService.class);
        audio.setPlaylist(current);
        broadcasts.clear();
        app().startService(expandIntent(prefix, false).setClass(app(), type));
        Services.deliver();
        assertEquals(type.getSimpleName(), TRACKS.size(), audio.getPlaylist().size());
        app().startService(new Intent(prefix + "action.SAVE").setClass(app(), type).putExtra(EXTRA + "FILENAME", file));
        app().startService(new Intent(prefix + "action.LOAD").setClass(app(), type).putExtra(EXTRA + "FILENAME", file));
        app().startService(new Intent(prefix + "action.LOAD").setClass(app(), type).putExtra(EXTRA + "FILENAME", "empty.json"));
        // The cancel, queued after the empty-file load, must end both the following load and the
        // following expansion with an ERROR broadcast carrying a CANCELLED status.
        app().startService(new Intent(prefix + "action.CANCEL").setClass(app(), type));
        app().startService(new Intent(prefix + "action.LOAD").setClass(app(), type).putExtra(EXTRA + "FILENAME", file));
        app().startService(expandIntent(prefix, false).setClass(app(), type));
        Services.deliver();

        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        // after the cancel, an expansion ends with one error, that it was cancelled
        assertEquals(type.getSimpleName(), Arrays.asList(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED",
                prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.ERROR",
                prefix + "broadcast.ERROR"), actions);
        // Index 3 is the empty-file load, 4 the cancelled load and 5 the cancelled expansion.
        assertEquals("ERROR_LOADING", broadcasts.get(3).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_LOADING", broadcasts.get(4).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(5).getStringExtra(EXTRA + "STATUS"));
        // The manager's preferences file is named by the prefix without its last character and
        // must hold the last status.
        assertEquals("CANCELLED_EXPANDING", app().getSharedPreferences(prefix.substring(0, prefix.length() - 1),
                Context.MODE_PRIVATE).getString("STATUS", null));
        assertTrue(new File(app().getFilesDir(), file).isFile());
    }

    /**
     * EXPAND intent with the four resource arrays, the target file and whether to save afterwards;
     * callers going through startService set the class.
     */
    private static Intent expandIntent(String prefix, boolean save) {
        return new Intent(prefix + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1589697056_82aea3f378_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1589697056_82aea3f378_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1589697056_82aea3f378_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1589697056_82aea3f378_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    /** Titles of the player's rows, with the list laid out tall enough to show them all */
    private static List<String> shownTitles(Audioplayer_1589697056_82aea3f378 player) {
        RecyclerView list = (RecyclerView) player.findViewById(R.id.recycler);
        // A 4000-pixel-tall layout is taken to be enough for all six rows to exist as children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.audio_row_title)).getText().toString());
        }
        return titles;
    }

    private static PlaylistAdapter adapter(Audioplayer_1589697056_82aea3f378 player) {
        return (PlaylistAdapter) ((RecyclerView) player.findViewById(R.id.recycler)).getAdapter();
    }

    /** Names of the recorded broadcasts, without their prefix */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps the text after the last dot, so PREFIX plus "broadcast.ERROR" gives ERROR.
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    /**
     * The latest broadcast ending in "." plus the name, or null when none does; later matches
     * overwrite earlier ones.
     */
    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("." + name)) {
                found = intent;
            }
        }
        return found;
    }

    private static PlaylistStatus status() {
        // Reads the status stored by the player's manager.
        return Audioplayer_1589697056_82aea3f378_PlaylistManager.readStatus(app());
    }

    /**
     * Writes into the app's files dir, where the managers look up FILENAME.
     */
    private static void write(String name, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(app().getFilesDir(), name))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
