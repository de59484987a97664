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
 * IntentService handles one queued intent at a time on its own worker thread. Cancel requests
 * bypass that queue in onStartCommand, and every status change is also written to shared
 * preferences so other components can read it through the static helpers below.
 */
public class Audioplayer_1589695669_3c04bd2331_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives this service instance. It is replaced after a successful load or
     * expand, and a later expand or save uses whatever is stored here when that intent is handled.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and must see the loader
     * or expander that the worker thread created.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    // prefix of the actions handled and the broadcasts sent by PlaylistManager
    private static String actionPrefix = "com.ixlerel.dev14664.app744123.Audioplayer_1589695669_3c04bd2331.PlaylistManager.";
    private LocalBroadcastManager broadcaster;
    /**
     * The static getStatus reads this same file, so renaming it leaves previously stored status
     * behind.
     */
    private static final String preferencesName = "com.ixlerel.dev14664.app744123.Audioplayer_1589695669_3c04bd2331.PlaylistManager";
    /**
     * The stored value is a PlaylistStatus name read back with valueOf, so renaming an enum
     * constant makes an old stored value unreadable.
     */
    private static final String STATUS_KEY = "STATUS";
    private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
    private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
    private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
    private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
    static final String EXTRA_FILENAME = "com.ixlerel.dev14664.app744123.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev14664.app744123.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev14664.app744123.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.ixlerel.dev14664.app744123.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev14664.app744123.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev14664.app744123.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev14664.app744123.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev14664.app744123.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev14664.app744123.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // status of loading, expanding and saving playlists
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // flag indicating whether a request to cancel loading or expanding a playlist arrived
    private volatile boolean cancelled;

    /**
     * Receivers build broadcast action names from this prefix, e.g. prefix +
     * "broadcast.PLAYLIST_LOADED".
     */
    public static String getActionPrefix() {
        return actionPrefix;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audioplayer_1589695669_3c04bd2331_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1589695669_3c04bd2331_PlaylistManager.class.getSimpleName());
    }

    // runs on the UI thread once when the IntentService is created. Initializes the broadcaster for
    // broadcasting loaded and expanded playlists to other parts of  the app
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel loading, except when saving has already started
        if (status != PlaylistStatus.SAVING) {
            // A running save is never interrupted. A load is cancelled only while the status is
            // not SAVING, and the expander is cancelled in either case.
            if ((loader != null) && (loader.isLoading() || loader.isSaving()))
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        // finally call super method
        super.onDestroy();
    }

    // runs in the IntentService's background thread for each intent: loads, expands or saves a playlist
    @Override
    protected void onHandleIntent(Intent intent) {
        // handle intent if present
        if (intent != null) {
            String action = intent.getAction();
            int filesResId, titlesResId, descriptionsResId, trackTypesResId;
            Playlist playlist, expandedPlaylist;
            String filename;

            // handle the following actions:
            // * "load a playlist from disk",
            // * "expand a previously loaded playlist" and
            // * "save a previously loaded or expanded playlist"
            if (ACTION_LOAD.equals(action)) {
                // handle the load action
                setStatus(PlaylistStatus.LOADING);
                long maxFileAgeMS;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age: one day
                maxFileAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename ends as ERROR_LOADING. broadcastError then leaves the
                // filename extra out when it is null.
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxFileAgeMS);
                    // loading or expanding was cancelled
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    // successfully loaded playlist
                    else if (playlist != null) {
                        if (playlist != null) {
                            // broadcast playlist loaded result
                            Intent broadcastIntent = new Intent(actionPrefix + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before broadcasting, so receivers calling
                            // getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    // failed to load playlist
                    else {
                        Intent broadcastIntent = new Intent(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // the status at which loading stopped
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // handle the expand action
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist that was loaded or expanded earlier. Without one, the
                // error broadcast carries neither filename nor id.
                playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // get resource ids (IDs) for file, title, description, and
                    // track type resource arrays
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "" does not equal null.
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // expand the playlist
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        // get the resources
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding so a cancel on the main thread
                            // can reach it while expand runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                // expand the playlist with the resource arrays
                                // first, get the resources
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // second, set parameters on the PlaylistExpander
                                expander.author = playlist.author;
                                expander.folder = playlist.folder;
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                // third, expand (!) the playlist
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            } else
                                expandedPlaylist = null;
                        } else
                            expandedPlaylist = null;
                    } else
                        expandedPlaylist = null;
                    // expanding cancelled? Then stop now
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // playlist expanded
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // inform the audio service about the playlist that was expanded
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                // broadcast playlist expanded result
                                Intent broadcastIntent = new Intent(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced before the broadcast is sent.
                                setCurrentPlaylist(expandedPlaylist);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            // save playlist
                            if (saveAfterExpanding) {
                                // Runs after the expanded broadcast, so the status then moves on
                                // from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, filename);
                            }
                            // playlist was not successfully expanded
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // handle the save action
                setStatus(PlaylistStatus.SAVING);
                // Intents run in arrival order, so this saves whatever an earlier queued load or
                // expand left as current.
                playlist = currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // the cancel action is handled in onStartCommand
            }
        }
    }

    // handles cancel requests at once, since onHandleIntent receives intents only one after another
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // handle intent and action if present, looking for a request to cancel the load or expand operation
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            // This runs on the main thread immediately rather than waiting behind queued intents.
            // Volatile makes the flag visible to the worker.
            cancelled = true;
            // cancel the current playlist loader if it is still there
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            // cancel the current playlist expander too if it is still there
            if (expander != null) {
                expander.cancel();
            }
            // stop self
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    // loads the specified playlist file. If the file is older than the maximum age, the status
    // becomes PlaylistStatus.STALE and no playlist is returned.
    private Playlist loadPlaylist(String filename, long maxCacheFileAgeMS) {

        Playlist playlist = null;

        // data storage for playlist
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // load (!) and handle the playlist
            try {
                // get the current time
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // stop if cancelled otherwise load and handle the playlist
                if (loader.isCancelled() || loader.isFailed()) {
                    // loading was cancelled or failed; a failure is a loading error
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // check age of playlist if maximum age is specified
                    long lastModified = loader.timestamp;
                    long age = now - lastModified;
                    // Example: max age 86400000 and a file modified 25 h ago give age 90000000,
                    // which is STALE. A negative age, meaning a modification time in the future,
                    // is also STALE. A max age of 0 or less skips the check.
                    if ((maxCacheFileAgeMS > 0L) && ((age < 0L) || (age > maxCacheFileAgeMS))) {
                        // file is too old, needs to be updated
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // load the playlist from the disk
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears only about fresh playlists.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // return the playlist
        return playlist;
    }

    // saves the playlist to the specified file
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if ((filename != null) && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // The field now holds a saving loader, which onDestroy leaves alone while the
                // status is SAVING.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    // save the previously loaded or expanded playlist to disk
                    try {
                        loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastSaved(filename);
                        // Returning here skips the error report below.
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // sets and saves the status
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it.
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    // saves the status of major asynchronous operations by PlaylistManager so that other components
    // can read the current status from shared preferences
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(preferencesName, MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the following broadcast goes out.
                editor.commit();
            }
        }
    }

    // reads the status of major asynchronous operations by the PlaylistManager from the shared preferences
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        SharedPreferences preferences;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This reads the persisted value, which can still say LOADING or EXPANDING if the process
        // ended mid-operation.
        preferences = wrapper.getSharedPreferences(preferencesName, MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains(STATUS_KEY)))
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    // indicates whether PlaylistManager is currently expanding a playlist
    static boolean isExpanding(ContextWrapper wrapper) {
        return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    // indicates whether PlaylistManager is currently loading or expanding a playlist
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    // indicates whether PlaylistManager is currently saving or expanding a playlist
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    // creates an intent to load the specified playlist file
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589695669_3c04bd2331_PlaylistManager.class);
        // the playlist file to load
        intent.putExtra(EXTRA_FILENAME, filename);
        // a maximum age of 0 disables the age check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // broadcasts information about successful saving of the current playlist
    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent(actionPrefix + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    // broadcasts information about errors loading, expanding or saving the playlist
    private void broadcastError(String filename, String playlistId) {
        // EXTRA_STATUS lets receivers tell which operation failed. Filename and id are added only
        // when they are non-null.
        Intent broadcastIntent = new Intent(actionPrefix + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // the status at which the error occurred
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

}
