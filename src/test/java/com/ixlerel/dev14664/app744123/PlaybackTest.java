/*
 * Robolectric tests that drive the player activity and AudioService together: a tapped row or a
 * start command plays a track, controls and menu items act on it, and the end of a track, a
 * failing source or a missing playlist each lead to an asserted state. setUp resets Services,
 * clears the manager's current playlist, makes every shadow media source last LENGTH milliseconds
 * and records every error broadcast in errors. Time moves only when idleFor advances the main
 * looper, so track ends and blinking are reached by idling. Each action must be followed by
 * Services.deliver or Services.idle before its effects are checked. tearDown stops the media host
 * if one was started and registers null for the service's cache.
 */
package com.ixlerel.dev14664.app744123;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import standin.MediaHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /** Every source plays for 1:05 */
    private static final int LENGTH = 65_000;
    /**
     * Row 2 of the sample list; the shadow player must receive exactly this data source, and Share
     * appends it to the title.
     */
    private static final String REMOTE = "http://localhost:8765/media/remote.wav";
    /**
     * Data source of the sample's live stream at row 3; failingSourcesStopWithAnError schedules an
     * error on it.
     */
    private static final String STREAM = "http://localhost:8765/stream";

    /**
     * Started lazily by startPlayer, at most once per test, and stopped in tearDown; it stays null
     * in tests that never open the player.
     */
    private MediaHost host;
    /**
     * The tests call this instance directly and also check it after player actions, so they expect
     * the player to act on this same service; it is replaced after the Services.reset in
     * shuffleAndRepeatModesChangeAndPersist.
     */
    private AudioService service;
    /**
     * Every BROADCAST_ERROR intent in arrival order; lastError reads the newest one.
     */
    private final List<Intent> errors = new ArrayList<>();

    @Before
    public void setUp() {
        Services.reset();
        // Clears the playlist the manager holds statically, so no playlist carries over from an
        // earlier test.
        Audioplayer_1589697056_82aea3f378_PlaylistManager.setCurrentPlaylist(null);
        // Any data source without its own info reports 65000 ms, which is 65 s and shows as 1:05;
        // idleFor(LENGTH) therefore always reaches a track's end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        service = Services.bindable(AudioService.class);
        // With the default category added, the filter matches error intents that carry no category
        // and those that carry CATEGORY_DEFAULT.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent);
            }
        }, new IntentFilter(AudioService.BROADCAST_ERROR) {{ addCategory(Intent.CATEGORY_DEFAULT); }});
    }

    @After
    public void tearDown() {
        // Null when the test never started the player.
        if (host != null) {
            host.stop();
        }
        // Registering null under the service's cache file name keeps the cache set by
        // eachTrackPlaysFromItsSource out of later tests.
        AudioCacheService.registerCache(AudioService.CACHE_FILE_NAME, null);
    }

    // A tapped row plays; pause, seek, next, prev and stop act on it; an unplayable one tells why
    @Test
    public void tappedRowPlaysAndTheControlsActOnIt() {
        // No extras are passed, so nothing plays until a row is tapped.
        Audioplayer_1589697056_82aea3f378 player = startPlayer(null);
        tapRow(player, 0);
        assertEquals("Morning Tone", text(player, R.id.track_title));
        assertEquals("1:05", text(player, R.id.time_total));
        SeekBar bar = (SeekBar) player.findViewById(R.id.seekbar);
        assertEquals(LENGTH, bar.getMax());
        assertEquals(View.GONE, player.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.pause).getVisibility());
        // Playing puts the service in the foreground; the notification's content intent must
        // reopen this activity with fromNotification set to true.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audioplayer_1589697056_82aea3f378.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("fromNotification", false));

        // Two seconds of looper time move playback on; the label shows whole seconds while the
        // bar's progress counts milliseconds.
        idleFor(2_000);
        assertEquals("0:02", text(player, R.id.time_current));
        assertTrue(bar.getProgress() >= 2_000);

        // pause: the current time blinks
        player.findViewById(R.id.pause).performClick();
        Services.deliver();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
        // Sampling three times 500 ms apart and collecting into a set makes the check independent
        // of the blink's starting phase; it passes only if both VISIBLE and INVISIBLE were seen.
        HashSet<Integer> shown = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            idleFor(500);
            shown.add(player.findViewById(R.id.time_current).getVisibility());
        }
        assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), shown);

        // a drag on the seek bar seeks; play resumes there
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30_000, true);
        Services.idle();
        assertEquals(30_000, service.getPosition());
        assertEquals("0:30", text(player, R.id.time_current));
        player.findViewById(R.id.play).performClick();
        Services.deliver();
        assertTrue(service.isPlaying());
        // The 100 ms tolerance allows for playback moving slightly once resumed.
        assertEquals(30_000, service.getPosition(), 100);

        // Next moves from row 0 to row 1 and prev returns to row 0; the second check reads the
        // service rather than the label.
        player.findViewById(R.id.next).performClick();
        Services.deliver();
        assertEquals("Evening Tone", text(player, R.id.track_title));
        player.findViewById(R.id.prev).performClick();
        Services.deliver();
        assertEquals("Morning Tone", service.getTrackTitle());

        // at the track's end the next one plays (repeat off, in order)
        idleFor(LENGTH);
        // A full LENGTH of idling from the resumed Morning Tone passes its end; with repeat off
        // and sequential order the service moves on to row 1 and keeps playing.
        assertEquals("Evening Tone", text(player, R.id.track_title));
        assertTrue(service.isPlaying());

        // Stop from the options menu must stop the service, clear the title, bring back the play
        // button and end the foreground state.
        assertTrue(shadowOf(player).clickMenuItem(R.id.stop));
        Services.deliver();
        assertTrue(service.isStopped());
        assertEquals("", text(player, R.id.track_title));
        assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
        assertTrue(shadowOf(service).isForegroundStopped());

        // An IOException registered for the remote data source makes opening row 2 fail; the title
        // then shows the reason and the service stays stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("refused"));
        tapRow(player, 2);
        assertEquals("Cannot play \"Remote Sample\": the file could not be opened", text(player, R.id.track_title));
        assertTrue(service.isStopped());
    }

    // Buttons and menu items change the modes with toast and tint; a new start keeps them
    @Test
    public void shuffleAndRepeatModesChangeAndPersist() {
        Audioplayer_1589697056_82aea3f378 player = startPlayer(null);
        ImageView shuffle = (ImageView) player.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) player.findViewById(R.id.indicator_repeat);
        ImageView play = (ImageView) player.findViewById(R.id.play);
        // Tint of an indicator while its mode is off; the on tint is checked by comparing with the
        // play button's filter.
        Object offTint = shuffle.getColorFilter();

        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        shadowOf(player).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service.getPlaylistMode());
        assertEquals(offTint, shuffle.getColorFilter());
        // Shuffle is left on, so the restart below can show that it persisted.
        shadowOf(player).clickMenuItem(R.id.shuffle_mode_on);

        // Each click steps repeat from OFF to ONE_TRACK, ALL_TRACKS and back to OFF; index i pairs
        // the toast, the mode and the tint, which is the on tint for i 0 and 1 only.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            repeat.performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
            assertEquals(i < 2 ? play.getColorFilter() : offTint, repeat.getColorFilter());
        }
        // ALL_TRACKS is chosen from the menu before the restart, so both modes checked afterwards
        // differ from the defaults.
        shadowOf(player).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // Resetting Services and binding a new service drops in-memory state; the modes must still
        // come back when the new player starts.
        Services.reset();
        service = Services.bindable(AudioService.class);
        Audioplayer_1589697056_82aea3f378 next = startPlayer(null);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        // The new player's repeat indicator must carry the on tint.
        assertEquals(((ImageView) next.findViewById(R.id.play)).getColorFilter(),
                ((ImageView) next.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    // Share tells what plays (or the app); the row's Share tells that row; Go to current track
    @Test
    public void shareSendsTheListeningTextAndGoToCurrentTrackTellsThereIsNone() {
        Audioplayer_1589697056_82aea3f378 player = startPlayer(null);
        // With nothing playing, the shared text names the app, taken from its string resource.
        shadowOf(player).clickMenuItem(R.id.share);
        assertEquals("Listening to " + app().getString(R.string.app_name), sharedText(player));

        tapRow(player, 2);
        shadowOf(player).clickMenuItem(R.id.share);
        // For the remote track the text adds its location after the title.
        assertEquals("Listening to Remote Sample " + REMOTE, sharedText(player));

        // Builds row 0's context menu directly and keeps the last item whose group id is 4;
        // onContextItemSelected must report that item handled.
        ContextMenuBuilder menu = new ContextMenuBuilder(player);
        row(player, 0).createContextMenu(menu);
        MenuItem share = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 4) {
                share = menu.getItem(i);
            }
        }
        assertTrue(player.onContextItemSelected(share));
        // Row 0 is bundled, so only its title is shared.
        assertEquals("Listening to Morning Tone", sharedText(player));

        // At this point the menu item is expected to toast that there is no current track.
        shadowOf(player).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    // AutoPlayTrack plays its track once the service is there
    @Test
    public void autoPlayTrackPlaysThatTrack() {
        // AutoPlayTrack holds a row index; 1 is Evening Tone in the sample list.
        Intent intent = new Intent(app(), Audioplayer_1589697056_82aea3f378.class).putExtra("AutoPlayTrack", 1);
        Audioplayer_1589697056_82aea3f378 player = startPlayer(intent);
        // No tap or deliver: by the time startPlayer returns, the service must already play row 1.
        assertTrue(service.isPlaying());
        assertEquals("Evening Tone", service.getCurrentItem().title);
        assertEquals("Evening Tone", text(player, R.id.track_title));
    }

    /** At a track's end: OFF goes on to the list's end, ONE_TRACK repeats, ALL_TRACKS starts over */
    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        // Rows of the sample: 0 and 1 bundled, 2 remote, 3 the stream, 4 the unexpanded feed.
        Playlist playlist = sample();
        play(playlist, 2);
        // From row 2, one LENGTH moves to row 3; the next LENGTH ends row 3, passes over the
        // unplayable feed at 4 and, with repeat off, stops.
        idleFor(LENGTH);
        assertEquals(3, playlist.getCurrentIndex());
        idleFor(LENGTH);
        assertTrue(service.isStopped()); // the feed (not expanded) is passed over, and the list ends

        // Set on the playlist object directly, whereas the third case goes through
        // service.setRepeatMode.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        play(playlist, 1);
        // ONE_TRACK stays on index 1, but the service's player field must hold a different
        // MediaPlayer after the repeat.
        MediaPlayer first = mediaPlayer();
        idleFor(LENGTH);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertFalse(first == mediaPlayer());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // From row 3 with ALL_TRACKS, the track end passes over the feed and wraps to index 0.
        play(playlist, 3);
        idleFor(LENGTH);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    /** A bundled track plays from the assets, a cached one from its file, others from the network */
    @Test
    public void eachTrackPlaysFromItsSource() throws IOException {
        Playlist playlist = sample();
        play(playlist, 0);
        assertTrue(service.isPlaying());
        // Row 0 is bundled, so it is not streamed, and its duration comes from the shadow's media
        // info.
        assertFalse(service.isStreaming());
        assertEquals(LENGTH, service.getDuration());

        play(playlist, 2);
        // The remote row's data source must be its location, unchanged.
        assertEquals(DataSource.toDataSource(REMOTE), shadowOf(mediaPlayer()).getDataSource());
        assertTrue(service.isStreaming());

        // The temp file's path goes into a cache map with its flag set, registered under the name
        // the service uses, so the next play of row 2 must open that file and not stream.
        File file = File.createTempFile("remote", ".wav");
        AudioCacheMap cache = new AudioCacheMap();
        cache.setPath(REMOTE, file.getAbsolutePath());
        cache.setFlag(REMOTE, true);
        AudioCacheService.registerCache(AudioService.CACHE_FILE_NAME, cache);
        // Stops the remote playback before row 2 is played again with the cache in place.
        send(AudioService.ACTION_STOP);
        play(playlist, 2);
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), shadowOf(mediaPlayer()).getDataSource());
        assertFalse(service.isStreaming());
        assertTrue(service.isPlaying());
    }

    /** A source that fails while it plays stops with a readable error */
    @Test
    public void failingSourcesStopWithAnError() {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
        // The stream's media info raises MEDIA_ERROR_IO one second into playback.
        failing.scheduleErrorAtOffset(1_000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), failing);
        Playlist playlist = sample();

        play(playlist, 3);
        assertTrue(service.isPlaying());
        // Idling exactly to the offset triggers the error: the service must stop, broadcast a
        // message naming the track and report position -1.
        idleFor(1_000);
        assertTrue(service.isStopped());
        assertEquals("Cannot play \"Stand-in Radio\": playback failed", lastError());
        assertEquals(-1, service.getPosition());
    }

    /** A download-and-play for a playlist the service lacks asks its manager and plays once loaded */
    @Test
    public void playForAnotherPlaylistWaitsForItsManager() {
        // The playlist the manager will hand in, carrying the id the play intent asks for.
        Playlist loaded = sample();
        loaded.id = "saved";
        Intent load = Audioplayer_1589697056_82aea3f378_PlaylistManager.createLoadIntent(app(), "saved.json");
        // Play intent naming a playlist id, the manager's action prefix and a PendingIntent that
        // starts the load.
        Intent play = new Intent(AudioService.ACTION_PLAY)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "saved")
                .putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audioplayer_1589697056_82aea3f378_PlaylistManager.getActionPrefix())
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, android.app.PendingIntent.getService(app(), 1, load,
                        android.app.PendingIntent.FLAG_IMMUTABLE));
        // The service holds a sample without the id "saved", so it must start the load intent and
        // wait while stopped.
        service.setPlaylist(sample());
        service.onStartCommand(play, 0, 1);
        assertEquals(load.getAction(), shadowOf(app()).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // Handing in the loaded playlist ends the wait: the service adopts it and plays index 1.
        AudioService.onPlaylistLoaded(loaded);
        Services.idle();
        assertTrue(service.isPlaying());
        assertEquals(loaded, service.getPlaylist());
        assertEquals(1, loaded.getCurrentIndex());

        // a reload of the same playlist replaces it and keeps the track that plays
        Playlist again = sample();
        again.id = "saved";
        // Removing the first track shifts the playing track from index 1 to 0; the reload must
        // find it there and keep it playing.
        again.tracks.remove(0);
        AudioService.onPlaylistLoaded(again);
        Services.idle();
        assertEquals(again, service.getPlaylist());
        assertEquals(0, again.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, again.playbackState);

        // a manager that could not load ends the wait with an error
        service.onStartCommand(play.putExtra(AudioService.EXTRA_PLAYLIST_ID, "missing"), 0, 2);
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent(
                Audioplayer_1589697056_82aea3f378_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        Services.idle();
        assertEquals("Cannot play \"missing\": its playlist could not be loaded", lastError());
    }

    /**
     * Starts the media host on first use, because the player's first start fetches the feed from
     * it, then starts the activity through Services.
     */
    private Audioplayer_1589697056_82aea3f378 startPlayer(Intent intent) {
        if (host == null) {
            host = MediaHost.start(MediaHost.DEFAULT_PORT);
        }
        return Services.startPlayer(intent).get();
    }

    /** The sample playlist as its resources name it: two bundled tracks, a remote file, a stream, a feed */
    private static Playlist sample() {
        // The rows are not expanded here, so the feed stays a single unplayable entry at index 4.
        Playlist.Builder builder = new Playlist.Builder(app());
        builder.folder = "Audioplayer_1589697056_82aea3f378/playlist_5";
        return builder.withResources(app(), R.array.Audioplayer_1589697056_82aea3f378_track_files,
                R.array.Audioplayer_1589697056_82aea3f378_track_titles, R.array.Audioplayer_1589697056_82aea3f378_track_descriptions,
                R.array.Audioplayer_1589697056_82aea3f378_track_types).build();
    }

    /**
     * Replaces the service's playlist and sends ACTION_PLAY for the index, idling so the result is
     * visible on return; startId 1 is reused each time.
     */
    private void play(Playlist playlist, int index) {
        service.setPlaylist(playlist);
        service.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
        Services.idle();
    }

    private void send(String action) {
        service.onStartCommand(new Intent(action), 0, 1);
        Services.idle();
    }

    /**
     * Reads the service's private field named player, so tests can compare MediaPlayer instances
     * and their shadows' data sources.
     */
    private MediaPlayer mediaPlayer() {
        return ReflectionHelpers.getField(service, "player");
    }

    /**
     * Throws IndexOutOfBoundsException when no error was broadcast.
     */
    private String lastError() {
        return errors.get(errors.size() - 1).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
    }

    /**
     * Lays the list out 480 by 4000 so the row has a view holder; findViewHolderForAdapterPosition
     * returns null for rows not laid out.
     */
    private static View row(Audioplayer_1589697056_82aea3f378 player, int position) {
        RecyclerView list = (RecyclerView) player.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Delivering runs the service work queued by the tap, so playback is visible afterwards.
     */
    private static void tapRow(Audioplayer_1589697056_82aea3f378 player, int position) {
        row(player, position).performClick();
        Services.deliver();
    }

    /**
     * Takes the next started activity, which must be a send intent, and returns its text; each
     * share consumes one started activity.
     */
    private static String sharedText(Audioplayer_1589697056_82aea3f378 player) {
        Intent sent = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String text(Audioplayer_1589697056_82aea3f378 player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /**
     * Advances the main looper's clock, running every task that falls due in that span, such as
     * progress updates and track ends.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
