/*
 * Loads, expands and saves playlists on the IntentService worker thread, which handles queued
 * intents one at a time, and reports each outcome as a local broadcast. Every state change goes
 * through setStatus(), which updates the status field and also writes it to SharedPreferences, so
 * other components can poll it through getStatus() without binding. A static currentPlaylist links
 * the actions: a successful load or expand stores the result there, and later EXPAND and SAVE
 * requests read it. Cancel requests are caught in onStartCommand() on the main thread, so they can
 * reach a load or expand that is still running.
 */
package com.ixlerel.dev14664.app744123;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    /**
     * Shared by all instances because it is static; written by broadcastLoaded(),
     * broadcastExpanded() and setCurrentPlaylist(), and read when ACTION_EXPAND or ACTION_SAVE
     * runs.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the loader of the latest load or save, so that onDestroy() and ACTION_CANCEL on the
     * main thread can mark it CANCELLED while the worker thread uses it; volatile for that
     * cross-thread hand-off.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Last value given to setStatus(); broadcastError() and the not-loaded broadcast send its name
     * as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by ACTION_CANCEL and not cleared anywhere in this class, so later loads and expands on
     * the same instance also report as cancelled.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Returns the same text as ACTION_PREFIX.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev14664.app744123.Audioplayer_1589696315_1186a028b4.PlaylistManager.";
    }

	public PlaylistManager() {
        // IntentService uses this string to name its worker thread.
        super("Audioplayer_1589696315_1186a028b4_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is cancelled on shutdown, but not while the status is SAVING, so a save
        // that is under way is left to finish.
        if(status != PlaylistStatus.SAVING && (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))){
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread before super queues the intent, so the flags are set at once
            // instead of after the current job ends; onHandleIntent() later ignores the queued
            // copy.
            if (ACTION_CANCEL.equals(action)) {
                // Note: The thread calling onStartCommand() should not be blocked for long periods.
                cancelled = true;
                if(playlistFile != null){
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if(expander != null){
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is one day; createLoadIntent() passes 0, which
                // loadPlaylist() treats as "accept any age".
                final long maxFreshnessInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null name leaves EXTRA_FILENAME out of the error broadcast, because
                // broadcastError() skips null values.
                if(fileName == null || "".equals(fileName)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(fileName, maxFreshnessInMillisecs);
                // Cancellation wins over a result: if the cancel came after loadPlaylist() had
                // already built a playlist, listeners still get CANCELLED_LOADING and
                // currentPlaylist is not replaced.
                if(cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())){
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }else if (loadedPlaylist != null){
                    broadcastLoaded(loadedPlaylist, fileName);
                }else{
                    // No playlist and no cancel: EXTRA_STATUS carries the reason set by
                    // loadPlaylist(), such as STALE, NOT_FOUND or ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static once, so a later change by another caller cannot affect this
                // expand partway through.
                final Playlist pl = currentPlaylist;
                if(pl == null){
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = pl.id;
                // All four array resource IDs have to be supplied; each defaults to 0 when the
                // extra is missing.
                final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // For example, a null filename with the flag true still gives true here, and
                // savePlaylist() then reports ERROR_SAVING after EXPANDED has been broadcast.
                final boolean shouldSaveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist newPlaylist = null;
                if(cancelled){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                    return;
                }else if (pl != null) {
                    final Resources r = getResources();
                    if(r != null) {
                        // Stored in the field before expanding so that a cancel or onDestroy() can
                        // reach it while expand() runs.
                        expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                        if (expander != null) {
                            String[] files = r.getStringArray(filesResID);
                            String[] titles = r.getStringArray(titlesResID);
                            String[] descriptions = r.getStringArray(descriptionsResID);
                            String[] types = r.getStringArray(trackTypesResID);
                            expander.folder = pl.folder;
                            expander.author = pl.author;
                            expander.description = pl.description;
                            expander.artwork = pl.artwork;
                            newPlaylist = expander.expand(files, titles, descriptions, types).toPlaylist();
                        }
                    }
                }
                // Checked first so that a cancel coming in during expand() is reported as
                // CANCELLED_EXPANDING even if a playlist was returned.
                if(expander != null && expander.isCancelled()){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Broadcast before the optional save, so listeners get the expanded playlist
                    // even if saving it fails; the save then moves the status to SAVING and on to
                    // SAVED or ERROR_SAVING.
                    broadcastExpanded(newPlaylist);
                    if (shouldSaveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist() reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is done in onStartCommand(), before the intent is queued.
            }
        }
	}

    /**
     * Returns a playlist only when the file loads and is fresh enough; otherwise it returns null
     * and leaves the reason in status (STALE, NOT_FOUND, ERROR_LOADING), or leaves status at
     * LOADING if the loader was cancelled.
     */
    private Playlist loadPlaylist(String fileName, long maxFreshnessInMillisecs) {
        Playlist newPlaylist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Check freshness of loaded playlist
                final long now = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                // The status stays LOADING on this path, unless the loader failed.
                if(playlistFile.isCancelled() || playlistFile.isFailed()){
                    if(playlistFile.isFailed()){
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // For example, with the one-day default of 86,400,000 ms, a file stamped two days
                // earlier gives 172,800,000, which is too large, so the result is STALE; a
                // timestamp in the future gives a negative gap and is STALE too.
                final long timeBetweenNowAndFilesModifiedTime = (now - playlistFile.timestamp);
                if (maxFreshnessInMillisecs > 0
                        && (timeBetweenNowAndFilesModifiedTime < 0
                        || timeBetweenNowAndFilesModifiedTime > maxFreshnessInMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                newPlaylist = playlistFile.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told about the playlist before onHandleIntent() broadcasts it as
                // loaded.
                AudioService.onPlaylistLoaded(newPlaylist);

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e){
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Rejects a missing playlist or file name before any loader is made; on success it ends at
     * SAVED with a saved broadcast, and on IOException it ends at ERROR_SAVING with an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if(playlist == null || fileName == null || "".equals(fileName)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the field so that a cancel from onStartCommand() reaches this save, while
        // onDestroy() leaves it alone because the status is SAVING.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if(playlistFile == null){
            return;
        }
        try {
            playlistFile.save(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
    }

    private void broadcastLoaded(Playlist loadedPlaylist, String fileName) {
        if(loadedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending, so receivers that call getCurrentPlaylist() find the new
            // playlist; the broadcast itself carries only the file name and id.
            currentPlaylist = loadedPlaylist;
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends whatever status is current, so every caller sets the failure status before calling
     * this.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist newPlaylist) {
        if(newPlaylist != null){
            // AudioService is notified first, then currentPlaylist is replaced, and only the id
            // goes in the broadcast.
            AudioService.onPlaylistExpanded(newPlaylist);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = newPlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void setStatus(PlaylistStatus newStatus){
        status = newStatus;
        // commit() writes at once, so a getStatus() call from another component right after this
        // sees the new value.
        saveStatus(STATUS, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus value){
        SharedPreferences pref = getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
        if(pref == null){
            return;
        }
        SharedPreferences.Editor edit = pref.edit();
        if(edit == null){
            return;
        }
        edit.putString(key, value.name());
        edit.commit();
    }

    /**
     * A missing key gives UNKNOWN; any other value is turned back into the enum constant that
     * saveStatus() stored by name.
     */
    static PlaylistStatus getStatus(ContextWrapper context){
        PlaylistStatus pls = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
        if(pref == null){
            return pls;
        }
        if(!pref.contains(STATUS)){
            return pls;
        }
        final String result = pref.getString(STATUS, PlaylistStatus.UNKNOWN.name());
        pls = PlaylistStatus.valueOf(result);
        return pls;
    }

    static boolean isExpanding(ContextWrapper context){
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a load or expand is in progress as seen through the persisted status; a cancelled
     * or failed job shows a different value.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus pls = getStatus(context);
        return pls == PlaylistStatus.LOADING || pls == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context){
        PlaylistStatus pls = getStatus(context);
        return pls == PlaylistStatus.SAVING || pls == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Zero turns off the freshness check in loadPlaylist(), which needs a positive limit, so a
        // file of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   // Optional. Default is 1 day.
        return intent;
    }

    /**
     * Load, save, expand and cancel action names, as well as broadcast names, are built on this
     * prefix.
     */
    public static final String ACTION_PREFIX = "com.ixlerel.dev14664.app744123.Audioplayer_1589696315_1186a028b4.PlaylistManager.";
    /**
     * Name of the preferences file that setStatus() writes and getStatus() reads.
     */
    public static final String STATUS_PREFS_NAME = "com.ixlerel.dev14664.app744123.Audioplayer_1589696315_1186a028b4.PlaylistManager";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Common extras
    private static final String EXTRA_PREFIX = "com.ixlerel.dev14664.app744123.PlaylistManager.extra.";
    /**
     * These extras serve both as request parameters and as fields in the outgoing broadcasts.
     */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * The only key that the status preferences file uses.
     */
    private static final String STATUS = "STATUS";
}
