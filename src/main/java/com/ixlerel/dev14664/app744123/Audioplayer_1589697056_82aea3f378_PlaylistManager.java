package com.ixlerel.dev14664.app744123;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1589697056_82aea3f378_PlaylistManager extends IntentService {
    /**
     * Status reported by the manager
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Local broadcast manager to communicate with application components relevant to this class.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * PlaylistLoader instance, which is used if a playlist is being loaded or saved to a device
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * PlaylistExpander instance, which is used if a playlist is being expanded
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Most recently loaded or created playlist
     */
    private static Playlist currentPlaylist;

    /**
     * Sets the most recently loaded or created playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1589697056_82aea3f378_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Returns the most recently loaded or created playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Flag indicating if the current task is being cancelled by the user or the service as part
     * of stopping the service.
     */
    private volatile boolean cancelRequested;

    @Override
    public void onCreate() {
        super.onCreate();
        // Get an instance of the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is not cancelled, so teardown does not interrupt a
        // write under way. Loading and expansion are cancelled here in any case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && playlistLoader.isLoading() || playlistLoader != null && playlistLoader.isSaving()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here and not in onHandleIntent. That method runs intents one at a
            // time on the worker thread, so a queued cancel would only be seen after the running
            // task ended. The worker reads the flags set here, which is why those fields are
            // volatile.
            if (ACTION_CANCEL.equals(action)) {
                // Handling any call to cancel
                cancelRequested = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates a default instance.
     */
    public Audioplayer_1589697056_82aea3f378_PlaylistManager() {
        super("Audioplayer_1589697056_82aea3f378_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, stored playlists older than one day count as stale. A value of
                // 0 or less, as createLoadIntent sends, accepts any age.
                final long playlistMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty name fails at once with ERROR_LOADING, and no file access is
                // tried.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, playlistMaxAge);
                // Cancellation wins over the load result: even a fully read playlist is dropped
                // and reported as CANCELLED_LOADING.
                if (cancelRequested || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (playlist == null) {
                    // Playlist could not be loaded
                    final Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is the reason left by loadPlaylist, such as STALE, NOT_FOUND
                    // or ERROR_LOADING. An aborted read leaves LOADING.
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    return;
                }
                if (playlist != null) {
                    // Notify listeners that reading of the playlist was successful
                    final Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction(PLAYLIST_LOADED_ACTION);
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced before the broadcast, so receivers that
                    // call getCurrentPlaylist see the new one.
                    setCurrentPlaylist(playlist);
                    playlistLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(playlistLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist oldPlaylist = getCurrentPlaylist();
                // Expansion always builds on the current playlist. With no earlier load or
                // expansion it fails with ERROR_EXPANDING.
                if (oldPlaylist == null) {
                    // There is no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = oldPlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name turns saving off even when the save extra is true. A missing
                // name still reaches savePlaylist, which rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Expanding the playlist with the tracks from the given resources
                Playlist expandedPlaylist = null;
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the old id and title. The fields copied below
                        // carry description, author, artwork and folder over to the expanded
                        // playlist.
                        playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            final Playlist.PlaylistExpander expander = playlistExpander;
                            expander.description = oldPlaylist.description;
                            expander.author = oldPlaylist.author;
                            expander.artwork = oldPlaylist.artwork;
                            expander.folder = oldPlaylist.folder;
                            expandedPlaylist = expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .toPlaylist();
                        }
                    }
                }
                // This is checked after expand returns, so a cancel that arrives mid-expansion
                // still discards the result.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist == null) {
                    // Expanded playlist could not be obtained
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service is handed the expanded playlist before it becomes
                    // current.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // Notify listeners that expanding of the playlist was successful
                    final Intent playlistExpandedIntent = new Intent();
                    playlistExpandedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(expandedPlaylist);
                    playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    localBroadcastManager.sendBroadcast(playlistExpandedIntent);
                }
                // Saving runs after the expanded broadcast on the same thread, so the status goes
                // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, fileName);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // This saves whatever is current. With no playlist loaded it ends in ERROR_SAVING
                // plus an error broadcast.
                savePlaylist(getCurrentPlaylist(), fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Currently handled in onStartCommand(Intent intent, int flags, int startId)
            }
        }
    }

    /**
     * Loads the playlist from the file with the provided name
     * @param fileName  Name of the file which is read from the device
     * @param maxAge    Maximum age of the stored playlist in milliseconds; 0 or less accepts any age
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                // A cancelled read returns null without changing the status from LOADING; an
                // aborted one is a loading error.
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    // Loading was cancelled or aborted
                    if (playlistLoader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = now - playlistLoader.timestamp;
                    // A future timestamp (negative age) is also stale, but only when maxAge is
                    // positive. Example: maxAge 86,400,000 and age 90,000,000 gives STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // Persisted playlist is stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service learns of the load here, on the worker thread, before
                        // the caller's cancel check and broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // File not found
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Create a new file and saves the provided playlist to it
     * @param playlist  Playlist object which is being persisted on the device
     * @param fileName  Name of the file which is saved on the device
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty name skips writing and falls through to ERROR_SAVING
        // with an error broadcast.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The field is replaced so that a cancel during the write reaches this writer.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Every status change is also written to shared preferences, so the static readers can answer
     * without a handle to the service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_PREF_KEY, status);
    }

    /**
     * Stores the provided status in the manager's shared preferences under the provided key
     */
    private void persistStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(MANAGER_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs == null) return;

        final SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;

        editor.putString(key, status.name());
        // commit writes synchronously, so the stored value is current before any following
        // broadcast.
        editor.commit();
    }

    /**
     * Reads the last persisted status of the manager from its shared preferences
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // With no stored status, UNKNOWN is returned. Values are stored as enum constant names, so
        // renaming a PlaylistStatus constant makes valueOf throw on values stored earlier.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(MANAGER_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
            String name = prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    /**
     * if the service is currently expanding a playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        // These readers report the last persisted status, which stays as stored until the service
        // sets another.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * if the service is currently loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * if the service is currently saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an {@link android.content.Intent} to load a playlist from a file, regardless of its age,
     * in a service on a separate handler thread.
     * </p>
     *
     * @see {@link IntentService}
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent playlistLoggerIntent = new Intent(context, com.ixlerel.dev14664.app744123.Audioplayer_1589697056_82aea3f378_PlaylistManager.class);
        playlistLoggerIntent.setAction(ACTION_LOAD);
        playlistLoggerIntent.putExtra(EXTRA_FILENAME, fileName);
        playlistLoggerIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return playlistLoggerIntent;
    }

    /**
     * Tell those interested that the playlist has been successfully persisted and name of it
     */
    private void broadcastSaved(String fileName) {
        final Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(PLAYLIST_SAVED_ACTION);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(playlistSavedIntent);
    }

    /**
     * Tell those interested that the current task has failed and the resulting status
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR_ACTION);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error carries the current status, so the status must be set before broadcastError is
        // called.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        // The file name and playlist id are added only when known, so receivers must allow either
        // to be absent.
        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /*
     * Export Section
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev14664.app744123.Audioplayer_1589697056_82aea3f378.PlaylistManager.";
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Extras use a different prefix from actions. Always use these constants instead of building
     * names from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.ixlerel.dev14664.app744123.PlaylistManager.extra.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String PLAYLIST_LOADED_ACTION = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_SAVED_ACTION = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ACTION = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ERROR_ACTION = BROADCAST_PREFIX + "ERROR";

    // extra constants
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /*
     * Persistence constants
     */
    private static final String MANAGER_PREFS_FILE_NAME = "com.ixlerel.dev14664.app744123.Audioplayer_1589697056_82aea3f378.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";
}
