/*
 * Requests arrive through onStartCommand. A PLAY either plays at once or, when it names a playlist
 * the service lacks, waits while a playlist manager loads it. The managers report from worker
 * threads through static calls that are posted to the main thread and reach the live service
 * through a weak reference. play and startTrack build a fresh MediaPlayer, setSource picks the
 * cached file, asset or URL, and onPrepared starts the sound. onCompletion moves on through
 * moveToPlayable. setState is the one place the playback state changes: it mirrors the state into
 * the playlist, broadcasts it and updates the foreground notification.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Players bind it (action START) to read its
 * state and hand it their playlist, and start it with the PLAY, PAUSE, STOP, PREV and NEXT
 * actions. Every change is told as a local broadcast in the DEFAULT category. While a track
 * plays, the service runs in the foreground with a notification that brings the player back.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    /**
     * Preparing lasts from startTrack until onPrepared, and Paused comes only from Playing. State
     * changes only in setState, and its name() is sent as EXTRA_STATE.
     */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * Every action, broadcast and extra shares this package prefix, so its strings cannot clash
     * with other apps' intents.
     */
    private static final String PREFIX = "com.ixlerel.dev14664.app744123.";

    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    /**
     * Each broadcast carries Intent.CATEGORY_DEFAULT, so a receiver's filter must list that
     * category, because an intent matches only filters that name all its categories.
     */
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    /**
     * The manager prefix has "broadcast.PLAYLIST_NOT_LOADED" and "broadcast.ERROR" appended in
     * listenToManager to build the actions the service listens for.
     */
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    /**
     * A PendingIntent that the service sends to have the manager load the requested playlist.
     */
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /** Status extra of the playlist managers' broadcasts. */
    private static final String EXTRA_MANAGER_STATUS = PREFIX + "PlaylistManager.extra.STATUS";

    /** The shared cache file whose map tells which tracks are downloaded. */
    static final String CACHE_FILE_NAME = "audio_cache.dat";

    /**
     * The channel is created in onCreate on Android O and later, where notifications need one.
     */
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The running service, for the playlist managers that report from their worker threads. Held
     * weakly, like the binder holds it.
     */
    private static volatile WeakReference<AudioService> running;

    /**
     * Index a PLAY request starts at when it names no valid track. Players set it to 0 whenever
     * they hand over a playlist.
     */
    public int startIndex;

    /**
     * Replaced by setPlaylist, by adoptPlaylist when a reloaded copy arrives, and by a pending
     * request's loaded playlist.
     */
    private Playlist playlist;
    /**
     * Null while no track is loaded. Every MediaPlayer callback compares its argument with this
     * field, so a released player's late calls are ignored.
     */
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release. It guards getDuration, getPosition and
     * seekTo, which a MediaPlayer does not allow before it is prepared.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * releasePlayer does not clear this, so after a stop it still names the last track; hasTrack
     * also checks the state.
     */
    private AudioItem currentItem;
    /**
     * Set from setSource's result: true only for an item played from its URL.
     */
    private boolean streaming;
    /**
     * Sent with every state broadcast. Bind and PLAY intents update it, and keep the old value
     * when they lack the extra.
     */
    private int playerType;
    /**
     * Used only while there is no playlist; once one exists, its own repeatMode is read instead.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    // A download-and-play request waiting for its playlist to be loaded.
    private boolean pendingPlay;
    private String pendingPlaylistId;
    private int pendingIndex;
    private String pendingTitle;
    /**
     * At most one receiver is registered at a time, since listenToManager unregisters any earlier
     * one first.
     */
    private BroadcastReceiver managerReceiver;

    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Tracks whether startForeground is in effect, so stopForeground runs only when it is.
     */
    private boolean foreground;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getString(R.string.audio_service_notification_channel_description));
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The weak reference lets a destroyed service be collected even if a manager's call is
        // still queued.
        running = new WeakReference<>(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind without the extra keeps the current type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing and still returns.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // The wait is dropped before stopping, so a playlist loaded later cannot start
            // playback after a STOP.
            pendingPlay = false;
            unregisterManagerReceiver();
            stopPlayback();
        } else if (ACTION_PREV.equals(action)) {
            previous();
        } else if (ACTION_NEXT.equals(action)) {
            next();
        }
        // The system does not recreate the service after killing it for memory.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unregisterManagerReceiver();
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        // Cancelling also removes the swipeable notification that a pause leaves after leaving the
        // foreground.
        notificationManager.cancel(R.id.audio_service_notification);
        // It is cleared only if it still points to this instance, so a newer service that has
        // already replaced it stays reachable.
        if (running != null && running.get() == this) {
            running = null;
        }
        super.onDestroy();
    }

    /*
     * Calls of the playlist managers, from any thread. The work is posted to the main thread,
     * where the service lives.
     */

    /**
     * A manager loaded a playlist. A download-and-play request waiting for this id plays now; a
     * playlist with the id the service holds replaces it, keeping the current track.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        postToService(loaded, true);
    }

    /**
     * A manager expanded a playlist. When it has the id the service holds but is another
     * instance, it replaces the service's one, keeping the current track.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        postToService(expanded, false);
    }

    private static void postToService(final Playlist newPlaylist, final boolean loaded) {
        // A null playlist is dropped at once, before anything is posted.
        if (newPlaylist == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The service is looked up when the task runs, not when it is posted, so a service
                // destroyed meanwhile just loses the update.
                WeakReference<AudioService> ref = running;
                AudioService service = ref != null ? ref.get() : null;
                if (service != null) {
                    service.adoptPlaylist(newPlaylist, loaded);
                }
            }
        });
    }

    private void adoptPlaylist(Playlist newPlaylist, boolean loaded) {
        // Only a load, not an expansion, can answer a waiting request, and only when the ids
        // match. For example, a wait for "news" is answered by a loaded "news" playlist, which
        // then plays at pendingIndex.
        if (loaded && pendingPlay && newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)) {
            pendingPlay = false;
            unregisterManagerReceiver();
            playlist = newPlaylist;
            play(pendingIndex);
            return;
        }
        // Nothing changes when no playlist is held, when the same instance comes back, or when the
        // id differs.
        if (playlist == null || playlist == newPlaylist
                || newPlaylist.id == null || !newPlaylist.id.equals(playlist.id)) {
            return;
        }
        // The track being played is looked up by its URL, since the new items are new objects.
        int index = currentItem != null ? newPlaylist.indexOfUrl(currentItem.url) : -1;
        // Only a valid index moves the new playlist's cursor; otherwise the cursor it arrived with
        // stays.
        if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
        }
        // The state is copied so the new playlist reports what setState last stored in the old
        // one.
        newPlaylist.playbackState = state;
        playlist = newPlaylist;
    }

    /*
     * Requests
     */

    private void handlePlay(Intent intent) {
        // Without a track extra, playback starts at startIndex.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // The service waits only when the request names an id other than the held playlist's. With
        // no id, or the same id, it plays from the playlist it holds.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            waitForPlaylist(playlistId, index, intent);
            return;
        }
        // A direct play cancels any earlier wait, so that wait's late load cannot replace this
        // track.
        pendingPlay = false;
        unregisterManagerReceiver();
        play(index);
    }

    /**
     * The request names a playlist the service does not hold: the manager is asked to load it,
     * and the track plays when onPlaylistLoaded hands it over. A manager that reports it could
     * not load the playlist ends the wait with an error.
     */
    private void waitForPlaylist(String playlistId, int index, Intent intent) {
        // The pending fields are set before anything is sent, since the load may be reported on
        // the main thread soon after.
        pendingPlay = true;
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        pendingTitle = intent.getStringExtra(EXTRA_TITLE);
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Without a prefix, no failure broadcast is heard. The wait then ends only on a load, a
        // STOP, another PLAY or setPendingPlay(false).
        if (managerPrefix != null) {
            listenToManager(managerPrefix);
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // A request with no way to load its playlist fails at once, with the error naming it.
        if (loadIntent == null) {
            failPendingPlay();
            return;
        }
        try {
            // A PendingIntent that was cancelled throws, and that is reported like a failed load.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            failPendingPlay();
        }
    }

    private void listenToManager(String managerPrefix) {
        unregisterManagerReceiver();
        // Both actions are derived from the same prefix, and the category is added so the
        // managers' DEFAULT-category broadcasts match.
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        final String notLoadedAction = managerPrefix + "broadcast.PLAYLIST_NOT_LOADED";
        managerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An error broadcast may be about saving or expanding; only a failed load ends
                // the wait.
                String status = intent.getStringExtra(EXTRA_MANAGER_STATUS);
                // The pendingPlay check makes a broadcast that arrives after the wait ended
                // harmless.
                if (pendingPlay && (notLoadedAction.equals(intent.getAction())
                        || PlaylistStatus.ERROR_LOADING.name().equals(status)
                        || PlaylistStatus.CANCELLED_LOADING.name().equals(status))) {
                    failPendingPlay();
                }
            }
        };
        // The receiver is registered with the local broadcast manager, so only broadcasts sent
        // within the app reach it.
        broadcastManager.registerReceiver(managerReceiver, filter);
    }

    private void unregisterManagerReceiver() {
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    private void failPendingPlay() {
        pendingPlay = false;
        unregisterManagerReceiver();
        // The error names the request's title, or the playlist id when no title came.
        String name = pendingTitle != null ? pendingTitle : pendingPlaylistId;
        sendError(getString(R.string.audio_service_error_playlist, name));
    }

    /**
     * Plays the track at index. The track already loaded is resumed when paused and left alone
     * while it prepares or plays; any other track starts from its beginning.
     */
    private void play(int index) {
        // An index out of range falls back to startIndex. For example, index 7 on a five-track
        // list plays startIndex, which isPlayable then checks too.
        if (playlist != null && !playlist.isValidIndex(index)) {
            index = startIndex;
        }
        // The item is null when there is no playlist or the track cannot be played, and that is
        // reported as an error.
        AudioItem item = playlist != null && playlist.isPlayable(index) ? playlist.getItem(index) : null;
        if (item == null) {
            sendError(getString(R.string.audio_service_error_no_track));
            return;
        }
        // The same track with a live player is not restarted. A paused track resumes, and one that
        // is preparing or playing just has its state broadcast again. Only a stopped one falls
        // through to startTrack.
        if (player != null && AudioItem.sameTrack(currentItem, item)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                resume();
                return;
            }
            if (state != PlaybackState.Stopped) {
                setState(state);
                return;
            }
        }
        startTrack(index, item);
    }

    private void startTrack(int index, AudioItem item) {
        // The old player is released first, so two players never sound together.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        try {
            // setSource may fail on a missing asset, a bad path or a URL the player rejects. All
            // of these become a cannot-open error, and state goes to Stopped.
            streaming = setSource(mediaPlayer, item);
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            mediaPlayer.release();
            fail(getString(R.string.audio_service_error_cannot_open, describe(item)));
            return;
        }
        // The player is stored only after its source is set, so a failed source never becomes the
        // current player.
        player = mediaPlayer;
        prepared = false;
        // Preparing is broadcast and the notification goes foreground before prepareAsync.
        // onPrepared later moves the state to Playing.
        setState(PlaybackState.Preparing);
        sendTrackChanged(index);
        sendNowPlayingText(getTrackTitle());
        mediaPlayer.prepareAsync();
    }

    /**
     * A track the cache holds plays from its cached file, a bundled track from the playlist's
     * folder in the assets, any other from its address. Returns whether it plays over the
     * network.
     */
    private boolean setSource(MediaPlayer mediaPlayer, AudioItem item) throws IOException {
        // Cached copies are used only for non-asset items, which are looked up by URL.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE_NAME);
        if (!item.isAsset() && cache != null && cache.isCached(item.url)) {
            mediaPlayer.setDataSource(cache.getPath(item.url));
            return false;
        }
        if (item.isAsset()) {
            String path = item.url;
            // A folder prefixes the asset path. For example, folder "music" and url "a.mp3" open
            // "music/a.mp3", while an empty or null folder opens "a.mp3".
            if (playlist.folder != null && playlist.folder.length() > 0) {
                path = playlist.folder + "/" + path;
            }
            AssetFileDescriptor descriptor = getAssets().openFd(path);
            try {
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                // The descriptor may be closed once setDataSource returns, and closing it in
                // finally also covers a failing setDataSource.
                descriptor.close();
            }
            return false;
        }
        mediaPlayer.setDataSource(item.url);
        return true;
    }

    private void pause() {
        // Pause works only while Playing; a pause during Preparing is ignored, and the track still
        // starts when prepared.
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // Called only from play, where the player is known to be non-null and the state Paused.
        player.start();
        setState(PlaybackState.Playing);
        // The position is broadcast so a player's progress display resyncs after the resume.
        sendPosition(player.getCurrentPosition());
    }

    /**
     * Moves to the previous track in play order (the playlist wraps at its start) and plays it.
     */
    private void previous() {
        // null as the advance type makes moveToPlayable step backwards.
        if (playlist != null && moveToPlayable(null)) {
            startTrack(playlist.getCurrentIndex(), playlist.getCurrentItem());
        }
    }

    private void next() {
        if (playlist != null && moveToPlayable(Playlist.AdvanceType.MANUAL)) {
            startTrack(playlist.getCurrentIndex(), playlist.getCurrentItem());
        }
    }

    /**
     * Moves the playlist's cursor forward as the advance type says, or back when it is null,
     * passing over tracks that cannot be played (a feed not expanded). false when no playable
     * track comes.
     */
    private boolean moveToPlayable(Playlist.AdvanceType advanceType) {
        // Tries are limited to the playlist's size, so a list with no playable track ends. For
        // example, four unplayable tracks give four moves and then false, and an empty list
        // returns false at once.
        for (int tries = playlist.size(); tries > 0; tries--) {
            boolean moved = advanceType != null ? playlist.advance(advanceType) : playlist.previous();
            // A cursor that cannot move, such as past the end with repeat off, ends the search at
            // once.
            if (!moved) {
                return false;
            }
            if (playlist.isPlayable(playlist.getCurrentIndex())) {
                return true;
            }
        }
        return false;
    }

    private void stopPlayback() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service, but a bound player keeps it alive until it unbinds.
        stopSelf();
    }

    /**
     * Unlike stopPlayback, a failure keeps the service running, so a bound player can still issue
     * another request.
     */
    private void fail(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendError(message);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is reset even when there was no player, keeping it false whenever player is
        // null.
        prepared = false;
    }

    /*
     * MediaPlayer callbacks
     */

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Stale players are ignored, so a late prepare of a replaced track cannot start it.
        if (mediaPlayer != player) {
            return;
        }
        prepared = true;
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At a track's end the playlist advances as its repeat and shuffle modes say; at the end of
     * the list (repeat off) playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        // When no playable track follows, playback stops and the service stops itself.
        if (playlist != null && moveToPlayable(Playlist.AdvanceType.AUTOMATIC)) {
            startTrack(playlist.getCurrentIndex(), playlist.getCurrentItem());
            return;
        }
        stopPlayback();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // An error from a stale player is ignored but still reported as handled.
        if (mediaPlayer == player) {
            fail(getString(R.string.audio_service_error_playback, describe(currentItem)));
        }
        // Handled: no completion follows.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        if (mediaPlayer == player) {
            // The position is broadcast only when a seek on the current player finishes.
            sendPosition(mediaPlayer.getCurrentPosition());
        }
    }

    /*
     * State the players read
     */

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Only the reference is swapped: playback, the current track, the playlist's repeat mode and
     * its state are left untouched.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * false drops a download-and-play request still waiting for its playlist.
     */
    public void setPendingPlay(boolean pendingPlay) {
        this.pendingPlay = pendingPlay;
        // Dropping the wait also unregisters the manager receiver, so a late failure broadcast
        // sends no error.
        if (!pendingPlay) {
            unregisterManagerReceiver();
        }
    }

    /**
     * These getters return the action constants to players that hold the service rather than the
     * class.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * Whether the current track comes over the network rather than from a bundled or cached file.
     */
    public boolean isStreaming() {
        // currentItem stays set after a stop, so this reports the last track's source even then.
        return currentItem != null && streaming;
    }

    public boolean hasTrack() {
        // A track counts only while it is not stopped, even though currentItem outlives the stop.
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current track's title, its address when it has none, or the no-track text.
     */
    public String getTrackTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return describe(currentItem);
    }

    /**
     * Milliseconds, or -1 while no track is prepared.
     */
    public int getDuration() {
        // Before onPrepared, or after a release, this returns -1 without calling the player.
        return player != null && prepared ? player.getDuration() : -1;
    }

    /**
     * Milliseconds, or -1 while no track is prepared.
     */
    public int getPosition() {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * A seek before preparation is dropped silently. onSeekComplete broadcasts the new position
     * when a seek ends.
     */
    public void seekTo(int millis) {
        if (player != null && prepared) {
            player.seekTo(millis);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Stored on the service too, so the mode is not lost while no playlist is held; a later
        // setPlaylist does not copy it in.
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's own mode wins whenever one is held.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        // With no playlist, SEQUENTIAL is reported.
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    /*
     * Broadcasts and notification
     */

    private static String describe(AudioItem item) {
        if (item == null) {
            return "";
        }
        // A null or empty title falls back to the URL; a null item gives the empty string.
        return item.title != null && item.title.length() > 0 ? item.title : item.url;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The state is mirrored into the playlist so players reading the playlist see it without
        // asking the service.
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
        // Every state change, repeated or not, rebuilds the notification.
        updateNotification();
    }

    private void sendTrackChanged(int index) {
        Intent intent = newBroadcast(BROADCAST_TRACK_CHANGED);
        intent.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendNowPlayingText(String text) {
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPosition(int millis) {
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, millis);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * In the foreground while a track prepares or plays; a paused track leaves a notification
     * that can be swiped away; stopping removes it.
     */
    private void updateNotification() {
        switch (state) {
            case Preparing:
            case Playing:
                // startForeground is called on each Preparing or Playing change, which also
                // refreshes the notification's title and text.
                startForeground(R.id.audio_service_notification, buildNotification());
                foreground = true;
                break;
            case Paused:
                if (foreground) {
                    // Leaving the foreground without removing the notification lets notify replace
                    // it in place, and it is not ongoing, so it can be swiped away.
                    stopForeground(false);
                    foreground = false;
                }
                notificationManager.notify(R.id.audio_service_notification, buildNotification());
                break;
            default:
                if (foreground) {
                    stopForeground(true);
                    foreground = false;
                }
                notificationManager.cancel(R.id.audio_service_notification);
                break;
        }
    }

    private Notification buildNotification() {
        Intent playerIntent = new Intent(this, Audioplayer_1589697056_82aea3f378.class);
        playerIntent.putExtra("fromNotification", true);
        // These flags bring an existing player activity to the front instead of stacking a new
        // one, and the extra marks that it was opened from the notification.
        playerIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists only from Android M, so it is added only there; newer Android
            // versions require a mutability flag on every PendingIntent.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras on each build.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, playerIntent, flags);
        int textResId;
        switch (state) {
            case Playing:
                textResId = R.string.audio_service_notification_playing;
                break;
            case Paused:
                textResId = R.string.audio_service_notification_paused;
                break;
            default:
                textResId = R.string.audio_service_notification_preparing;
                break;
        }
        // The paused icon shows only when paused, and only a paused notification is not ongoing.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused
                        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getTrackTitle())
                .setContentText(getString(textResId))
                .setContentIntent(contentIntent)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(state != PlaybackState.Paused)
                .build();
    }
}
