/*
 * Loads, expands and saves a shared Playlist on an IntentService worker thread, reports each
 * outcome as a local broadcast, and records a status both in a volatile field and in
 * SharedPreferences so that other components can query it through the static helpers. A load
 * intent reads a file through a PlaylistLoader, checks its age against a maximum and, on success,
 * publishes the result as the static current playlist. An expand intent builds a new playlist from
 * the current one plus four string-array resources, and may then save it; a save intent writes the
 * current playlist. Cancel intents are handled on the main thread in onStartCommand, which flags
 * the active loader and expander before stopping the service. Expand and save only report errors
 * until a load or setCurrentPlaylist has provided a current playlist.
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

public class Audioplayer_1589696708_3a8aa68c97_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance and is shared with callers of the static
     * accessors; it is replaced after a successful load or expansion, or through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker; the loader and expander references let those main-thread
     * paths reach work in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Set in onCreate; every broadcast in this class goes through it, so none may be sent before
     * onCreate has run.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audioplayer_1589696708_3a8aa68c97_PlaylistManager() {
        super("Audioplayer_1589696708_3a8aa68c97_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1589696708_3a8aa68c97_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    public void onCreate() {
        super.onCreate();

        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // An in-flight load is marked CANCELLED on destroy, but not while status is SAVING, so a
        // write under way is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind queued work; the cancel intent still goes to super and later
     * reaches onHandleIntent, which ignores it.
     */
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null) expander.cancel();

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // The default is one day.
                final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A missing or empty file name skips loading entirely and ends as ERROR_LOADING.
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMS);

                    // Cancellation outranks any result: a playlist that loaded fully is still
                    // discarded if the flag, the loader or the expander reports cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist != null) {

                        if (playlist != null) {
                            final Intent local = new Intent();
                            local.setAction(ACTION_PLAYLIST_LOADED);
                            local.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            Audioplayer_1589696708_3a8aa68c97_PlaylistManager.currentPlaylist = playlist;

                            local.putExtra(EXTRA_FILENAME, fileName);
                            local.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(local);
                        }

                    }
                    else {
                        // Reached with the status loadPlaylist left behind, STALE, NOT_FOUND or
                        // ERROR_LOADING, which goes into the broadcast so receivers can tell an
                        // old file from a missing one.
                        final Intent local = new Intent();
                        local.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        local.addCategory(Intent.CATEGORY_DEFAULT);
                        local.putExtra(EXTRA_STATUS, status.name());
                        local.putExtra(EXTRA_FILENAME, fileName);

                        broadcaster.sendBroadcast(local);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist oldPlaylist = Audioplayer_1589696708_3a8aa68c97_PlaylistManager.currentPlaylist;

                Playlist newPlaylist = null;

                String oldPlaylistId = null;

                if (oldPlaylist != null) {
                    oldPlaylistId = oldPlaylist.id;

                    // Each id must name a string-array resource; they default to 0 when the extra
                    // is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Needs both the flag and a file name; with no filename extra, "".equals(null)
                    // is false so this can still be true, and savePlaylist then rejects the null
                    // name and reports ERROR_SAVING.
                    final boolean shouldSaveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion started ends here, before any
                    // expander is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else if (oldPlaylist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // Kept in the field so a cancel can reach it; id and title come from
                            // the old playlist, and the four fields copied below carry over its
                            // remaining metadata.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);

                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.author = oldPlaylist.author;
                                expander.artwork = oldPlaylist.artwork;
                                expander.description = oldPlaylist.description;
                                expander.folder = oldPlaylist.folder;

                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }

                    // Checked before the result, so a cancelled expansion reports an error even if
                    // it produced a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced below.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            final Intent local = new Intent();
                            local.setAction(ACTION_PLAYLIST_EXPANDED);
                            local.addCategory(Intent.CATEGORY_DEFAULT);

                            Audioplayer_1589696708_3a8aa68c97_PlaylistManager.currentPlaylist = newPlaylist;

                            local.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                            broadcaster.sendBroadcast(local);
                        }

                        // Runs after the EXPANDED broadcast, so receivers hear of the expansion
                        // first and then of SAVED or an error; status moves on from EXPANDED to
                        // SAVING.
                        if (shouldSaveAfterExpanding) savePlaylist(newPlaylist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing or empty filename ends as ERROR_SAVING.
                savePlaylist(Audioplayer_1589696708_3a8aa68c97_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when loading neither failed nor was cancelled and the file is fresh
     * enough; every other path returns null with the reason left in status.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMS) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load, so age is measured from when this request started.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = now - loader.timestamp;

                    // A max age of zero or less turns the check off, as createLoadIntent does.
                    // With the default one day (86,400,000 ms), a file saved 2 hours earlier has
                    // age 7,200,000 and is FRESH, while one saved 25 hours earlier has age
                    // 90,000,000 and is STALE; a negative age, from a timestamp after now, is also
                    // STALE.
                    if (maxAgeMS <= 0L || (age >= 0L && age <= maxAgeMS)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist before the LOADED broadcast and
                        // before currentPlaylist is replaced.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;
    }

    /**
     * Success returns early after broadcasting SAVED; null or empty input and an IOException both
     * fall through to the single ERROR_SAVING path below.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so onDestroy sees this saving loader, but it skips
            // cancelling because status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                broadcastSaved(filename);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first because broadcastError reads it; commit then writes the
     * preferences synchronously, so a readStatus that runs after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(KEY_STATUS, newStatus);
    }

    private void persistStatus(final String key, PlaylistStatus newStatus) {
        // Preferences file named by manager_tag, the action prefix without its trailing dot.
        SharedPreferences sp = getSharedPreferences(manager_tag(), MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status was ever persisted. valueOf throws IllegalArgumentException if
     * the stored name matches no constant, so renaming a constant breaks values already persisted.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences(manager_tag(), MODE_PRIVATE);

        if (sp != null && sp.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These checks reflect the last persisted status, not whether a worker thread is actually
     * running.
     */
    static boolean isExpanding( final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 disables the freshness check, so the file is accepted however old it is.
     */
    static Intent createLoadIntent(Context ctx, final String refreshFilename) {
        final Intent internal = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1589696708_3a8aa68c97_PlaylistManager.class);
        internal.putExtra(EXTRA_FILENAME, refreshFilename);
        internal.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return internal;
    }

    private void broadcastSaved(final String filename) {
        final Intent local = new Intent();
        local.setAction(ACTION_PLAYLIST_SAVED);
        local.addCategory(Intent.CATEGORY_DEFAULT);

        local.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(local);
    }

    /**
     * The status extra carries the current status, so callers set it before calling this.
     */
    private void broadcastError( final String filename, final String playlistId) {
        final Intent local = new Intent();
        local.setAction(ACTION_PLAYLIST_ERROR);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) local.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) local.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(local);
    }

    /**
     * Builds each action name by appending the suffix to the action prefix.
     */
    private static String action_manager(final String action) {
        return getActionPrefix() + action;
    }

    private static String manager_tag() {
        // Drops the prefix's final character, the trailing dot, so the tag ends in
        // "PlaylistManager".
        return getActionPrefix().substring(0, getActionPrefix().length() - 1);
    }

    /**
     * Intents sent to this service must carry one of these four actions; any other action is
     * ignored by onHandleIntent.
     */
    private static final String ACTION_LOAD = action_manager("action.LOAD");
    private static final String ACTION_SAVE = action_manager("action.SAVE");
    private static final String ACTION_EXPAND = action_manager("action.EXPAND");
    private static final String ACTION_CANCEL = action_manager("action.CANCEL");

    /**
     * Broadcast actions sent to local receivers, which must register for these exact names with
     * the default category.
     */
    private static final String ACTION_PLAYLIST_LOADED= action_manager("broadcast.PLAYLIST_LOADED");
    private static final String ACTION_PLAYLIST_NOT_LOADED = action_manager("broadcast.PLAYLIST_NOT_LOADED");
    private static final String ACTION_PLAYLIST_EXPANDED = action_manager("broadcast.PLAYLIST_EXPANDED");
    private static final String ACTION_PLAYLIST_SAVED = action_manager("broadcast.PLAYLIST_SAVED");
    private static final String ACTION_PLAYLIST_ERROR = action_manager("broadcast.ERROR");

    /**
     * Same key for persistStatus and readStatus.
     */
    private static final String KEY_STATUS = "STATUS";

    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev14664.app744123.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.ixlerel.dev14664.app744123.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev14664.app744123.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev14664.app744123.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev14664.app744123.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev14664.app744123.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev14664.app744123.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev14664.app744123.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.ixlerel.dev14664.app744123.PlaylistManager.extra.STATUS";

    /**
     * The trailing dot is required, since action names are appended directly to it and manager_tag
     * removes exactly one character.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev14664.app744123.Audioplayer_1589696708_3a8aa68c97.PlaylistManager.";
    }
}
