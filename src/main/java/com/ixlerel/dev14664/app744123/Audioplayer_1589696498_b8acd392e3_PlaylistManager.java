/*
 * Runs playlist loading, expanding and saving as queued commands on one background worker thread,
 * and reports each outcome to the rest of the app through local broadcasts. Every step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can read
 * progress through the static getStatus helpers without holding the service. A loaded or expanded
 * playlist is kept in a static field; later EXPAND and SAVE commands act on it, so a load must
 * succeed before they have anything to work with. Cancel requests are handled on the main thread,
 * which marks the running loader or expander cancelled while the worker thread checks for that
 * afterwards.
 */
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

public class Audioplayer_1589696498_b8acd392e3_PlaylistManager extends IntentService {
    
    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Holds the latest status for this instance; setStatus also persists it, and its name is
     * copied into the error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The running loader and expander are kept in fields so that onStartCommand and onDestroy, on
     * the main thread, can mark them cancelled mid-run.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcast;
    /**
     * Command actions and broadcast actions both start with this prefix, while extras use the
     * separate EXTRA_PREFIX.
     */
    private final static String ACTION_PREFIX = "com.ixlerel.dev14664.app744123.Audioplayer_1589696498_b8acd392e3.PlaylistManager.";
    private final static String EXTRA_PREFIX = "com.ixlerel.dev14664.app744123.PlaylistManager.extra.";
    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * This preferences file holds a single entry, under STATUS_KEY, with the name of the last
     * status set.
     */
    private final static String STATUS_PREFS_NAME = "com.ixlerel.dev14664.app744123.Audioplayer_1589696498_b8acd392e3.PlaylistManager";
    private final static String STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives one service instance: replaced after a successful load or expansion,
     * and read by the EXPAND and SAVE commands.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audioplayer_1589696498_b8acd392e3_PlaylistManager() {
        super("Audioplayer_1589696498_b8acd392e3_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts are delivered only inside this app's process; onCreate runs before any
        // intent is handled, so this is set whenever a broadcast is sent.
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
        public void onDestroy() {
        // While saving, the loader is left alone so an in-progress save is not marked cancelled; a
        // running or pending expansion is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the job that is running now instead of waiting behind it in the worker queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued here; onHandleIntent finds nothing to do for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default age limit is one day. A value of 0 or less turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // stop here if the load was cancelled
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            final Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // keep a reference to current playlist
                            setCurrentPlaylist(newPlaylist);
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcast.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        final Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcast.sendBroadcast(playlistNotLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND builds a new playlist from the current one plus four string-array
                // resources named by id extras.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // A missing extra gives id 0, which names no resource, so getStringArray below
                    // would throw Resources.NotFoundException; callers must pass all four ids.
                    final int fileRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typeRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check because "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Checked before the expander exists, so a cancel that arrived earlier ends
                    // the command without any expansion work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                // track definitions from the string-array resources
                                final String[] files = resources.getStringArray(fileRes);
                                final String[] titles = resources.getStringArray(titleRes);
                                final String[] descriptions = resources.getStringArray(descrRes);
                                final String[] trackTypes = resources.getStringArray(typeRes);
                                // carry over the properties of the current playlist
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.author = playlist.author;
                                expander.folder = playlist.folder;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }
                    // expand() may have been cancelled from the main thread while it ran, so this
                    // is checked only after it returns.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the broadcast goes out and before the
                        // current playlist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // keep a reference to current playlist
                            setCurrentPlaylist(expandedPlaylist);
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcast.sendBroadcast(playlistExpandedIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, moving status on to SAVING and
                        // then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist exists, so there is neither playlist id nor filename to
                    // report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes the current playlist; with none loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * On success status becomes FRESH. A stale file gives STALE, a missing one NOT_FOUND, and
     * other I/O errors or a failed load ERROR_LOADING. A cancelled load returns null and leaves
     * status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stored in the field rather than a local so a cancel from the main thread can reach it
        // during load().
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Time is taken before loading, so the time spent reading the file does not count
                // towards its age.
                final long currentDateTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // check if loaded file is not too old
                final long fileAge = currentDateTime - loader.timestamp;
                // With the default one-day limit (86400000 ms), a file stamped two days ago gives
                // fileAge 172800000 and is STALE; a timestamp in the future gives a negative age
                // and is STALE as well.
                if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // loaded a fresh playlist
                newPlaylist = loader.createPlaylist(this);
                // FRESH is set only once createPlaylist has returned, and AudioService hears of
                // the playlist before onHandleIntent broadcasts it.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(newPlaylist);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now wraps the playlist being written; with status SAVING, onDestroy
            // will not mark it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error reporting below, which is shared by every failure
                // path.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException while writing.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the persisted value in step; every status change in this class goes
     * through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences pref = getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
        if (pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a getStatus call from another component made
                // afterwards sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted value rather than the field, so it works from any context without a
     * service instance; UNKNOWN if nothing was ever stored, and valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences pref = context.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(pref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * LOADING and EXPANDING count as busy; every other status, including SAVING, gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * SAVING and EXPANDING count as busy; LOADING gives false.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The returned intent targets this service, so passing it to startService queues a LOAD
     * command.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1589696498_b8acd392e3_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A limit of 0 makes loadPlaylist skip the age check, so an old file is loaded instead of
        // being reported STALE.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // force reload
        return result;
    }

    private void broadcastSaved(String filename) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcast.sendBroadcast(i);
    }
    
    /**
     * The status name is read at call time, so callers set the failure status first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);  
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcast.sendBroadcast(i);
    }

    /**
     * Receivers can use this to recognise actions and broadcasts sent by this service; extras use
     * a different prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
