/*
 * Shows an audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * sending it action intents with startService, while a bound AudioCacheService tracks downloaded
 * copies of tracks. The playlist is either built at once from resource arrays or, when expandable,
 * loaded, expanded and saved by the PlaylistManager service, which reports back through local
 * broadcasts that PlaylistManagerReceiver handles. onStart binds both services and registers three
 * receivers, and onStop undoes each of these steps. The player connection reconciles this
 * activity's playlist with the service's playlist and consumes any pending auto-play request.
 * Context-menu sound actions pass through the write-settings and storage-permission steps held in
 * pendingRequestCode and pendingTrackIndex, and track info uses managed dialog 3 while loading and
 * dialog 2 to show the result.
 */
package com.ixlerel.dev14664.app744123;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item and context-menu
 * listener for PlaylistAdapter, so all user actions come back into the methods of this class.
 */
public class Audioplayer_1589697056_82aea3f378 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnContextMenuListener {

    private static boolean enabled = true;

    /**
     * One checker is shared by every instance of this activity because the field is static;
     * isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource rather than code, so they can
        // change without touching this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1589697056_82aea3f378_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // The same "Audio" literal is lowercased by getEventName to build the event name, so both
        // labels change together only if both literals are edited.
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means the app-name resource has not been looked up yet; onCreate fills it once through
     * AppInfo, and the share actions use it for their fallback text.
     */
    int appNameResId = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receivers are registered on this local manager in onStart and unregistered in onStop, so it
     * must be set in onCreate before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1589697056_82aea3f378_activity_title);

        // The music controls live behind a ViewStub; with View.NO_ID the inflated root keeps the
        // id from its own layout instead of taking one from the stub.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility later; the other buttons only need a listener and stay local.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that changes to the items do not change the
        // RecyclerView's own size, which lets it skip a full layout on updates.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Set when a track-info fetch was running before a restart, so the playlist load below
        // asks for a maximum age of 0.
        boolean hasTrackInfo = false;
        // Each key read here is written by onSaveInstanceState; renaming one side without the
        // other silently restores null, false or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            hasTrackInfo = (pendingTrack != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Reapplying the saved title through setTrackTitle also stores it back into
            // statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        // "AutoPlayTrack" is a track index or -1 for none; it is consumed either by
        // refreshPlaylistView or by the player connection, whichever first has both a playlist and
        // a service.
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Pending auto-play of track 0 is always off at creation; only the intent index can
        // request a start here.
        this.autoPlayPending = false;

        // When the playlist manager is already loading or expanding, no new request is sent; the
        // result arrives through PlaylistManagerReceiver once onStart has registered it.
        if (!Audioplayer_1589697056_82aea3f378_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist.isExpandable decides from the track type and file arrays whether the
            // playlist must go through the manager service instead of being built directly.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1589697056_82aea3f378_track_types,
                    R.array.Audioplayer_1589697056_82aea3f378_track_files);
            if (playlistExpandable) {
                // needRefreshAction keeps the refresh item in the options menu for expandable
                // playlists only.
                needRefreshAction = true;
                // A max age of 0 is passed when track info was showing or being fetched before a
                // restart. Otherwise the age is one day.
                loadPlaylistFile(showingTrackInfo || hasTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays;
                // the folder string and the class-name id match those used in
                // startPlaylistExpansion.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.folder = "Audioplayer_1589697056_82aea3f378/playlist_5";
                builder = builder.withResources(
                        this,
                        R.array.Audioplayer_1589697056_82aea3f378_track_files,
                        R.array.Audioplayer_1589697056_82aea3f378_track_titles,
                        R.array.Audioplayer_1589697056_82aea3f378_track_descriptions,
                        R.array.Audioplayer_1589697056_82aea3f378_track_types);
                // Modes come from getShuffleMode and getRepeatMode, which read the saved
                // preferences first, so the user's last choice survives a restart.
                builder.loadTrigger = Playlist.LoadTrigger.AUTOMATIC;
                builder.playlistMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                this.playlist = builder.build();
                // Building the adapter right away lets the list appear without waiting for any
                // service.
                refreshPlaylistView();
            }
        } else {
            // With saved state the flags were restored above; without it they are computed again
            // so the menu matches the manager's work in progress.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1589697056_82aea3f378_track_types,
                        R.array.Audioplayer_1589697056_82aea3f378_track_files);
            }
            // While the manager is expanding, the spinner is requested now; showRefreshAction
            // defers it until the menu exists if needed.
            if (Audioplayer_1589697056_82aea3f378_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, bannerLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Color.WHITE here means "take the colors from the toolbar theme", as applyToolbarColors
        // treats white as that signal.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Derives primaryColor and secondaryColor and tints the controls: a white argument takes the
     * theme's text color when a toolbar theme exists, otherwise keeps the current field value; any
     * other argument is used as is. Secondary starts equal to primary and is replaced by the
     * theme's secondary text color, with primary passed as its fallback.
     */
    private void applyToolbarColors(int toolbarTextColor) {

        if (toolbarTextColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getStyleAttributes(this, toolbarTheme));
            }
        } else {
            primaryColor = toolbarTextColor;
        }
        // Without a toolbar theme the secondary color stays equal to the primary color, so the
        // mode indicators look the same as the other controls.
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getStyleAttributes(this, toolbarTheme), primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators start in the secondary color, their "off" look;
        // updateShuffleIcon and updateRepeatIcon switch them to primary when a mode is on.
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * Default colors used until applyToolbarColors replaces them; applyToolbarColors keeps the
     * current value when called with white and no toolbar theme is found.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * A white swatch leaves the controls background alone; any other swatch is stored and painted
     * behind the music controls before the text colors are reapplied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
        if (swatchColor != Color.WHITE) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(toolbarTextColor);
    }

    /**
     * Last non-white swatch color passed to onToolbarSwatchReady; it stays 0 until such a swatch
     * arrives.
     */
    private int toolbarColor;

    /**
     * Lowercases the type label and appends "_event", so "Audio" yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Runs each time the activity becomes visible and undoes what onStop tore down: binding,
     * receivers and the seek bar state.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding guards the gap between bindService and onServiceConnected, so a second
        // onStart or playTrack in that gap does not bind twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.ixlerel.dev14664.app744123.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.ixlerel.dev14664.app744123.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound each start until its connection callback sets cacheBound.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null; onStop unregisters and nulls them, so each visible
        // period registers exactly one instance of each.
        if (audioServiceReceiver == null) {
            // These five actions are the ones AudioServiceReceiver checks for; an action added
            // here needs a branch there as well.
            IntentFilter audioServiceFilter = new IntentFilter("com.ixlerel.dev14664.app744123.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.ixlerel.dev14664.app744123.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.ixlerel.dev14664.app744123.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.ixlerel.dev14664.app744123.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.ixlerel.dev14664.app744123.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        // Results of SetRingtoneService arrive here after setAsRingtoneOrSound starts it.
        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneServiceFilter = new IntentFilter("com.ixlerel.dev14664.app744123.SetRingtoneService.RINGTONE_SET");
            setRingtoneServiceFilter.addAction("com.ixlerel.dev14664.app744123.SetRingtoneService.ERROR");
            setRingtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneServiceFilter);
            }
        }

        // Playlist manager results drive the whole expandable-playlist flow, so this receiver must
        // be registered before any LOAD or EXPAND answer arrives.
        if (playlistReceiver == null) {
            IntentFilter playlistServiceFilter = new IntentFilter("com.ixlerel.dev14664.app744123.Audioplayer_1589697056_82aea3f378.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistServiceFilter.addAction("com.ixlerel.dev14664.app744123.Audioplayer_1589697056_82aea3f378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistServiceFilter.addAction("com.ixlerel.dev14664.app744123.Audioplayer_1589697056_82aea3f378.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistServiceFilter.addAction("com.ixlerel.dev14664.app744123.Audioplayer_1589697056_82aea3f378.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistServiceFilter.addAction("com.ixlerel.dev14664.app744123.Audioplayer_1589697056_82aea3f378.PlaylistManager.broadcast.ERROR");
            playlistServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistServiceFilter);
            }
        }

        // Before the player connects this shows the idle state; onServiceConnected calls
        // updateSeekBar again once audioService is set.
        updateSeekBar();
    }

    /**
     * Only expandable playlists are refreshed on return: an EXPANDED status starts a new
     * expansion, a SAVED status reloads the saved file, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Audioplayer_1589697056_82aea3f378_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpansion();
            } else if (status == PlaylistStatus.SAVED) {
                // This uses the same one-day maximum age as onCreate.
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The scroll position is saved on every pause so restoreListPosition can bring the list back
     * after a rebuild.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Attaches the banner again once the base class reports its delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, bannerLayout);
    }

    /**
     * Save runs first, while the playlist is still known, and is skipped when the manager is
     * already saving or expanding so two jobs do not overlap.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audioplayer_1589697056_82aea3f378_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these views makes setTrackTitle and updateSeekBar look them up again, and makes
        // progressUpdater stop because it requires a seek bar.
        titleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so a spinner requested before stopping is not shown
        // on return.
        hideRefreshAction();
    }

    /**
     * Stops any running metadata fetch and drops the pending track before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    private boolean retainingInstance;

    /**
     * Marks that the instance is going through a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back; the pending track is stored only while a fetch is
     * running, which onCreate uses to tell that track info was in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrack != null) {
            // save the track info we're trying to get
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is showing; otherwise the
        // last stored trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds an empty playlist with this player's folder, modes and id, hands it to the manager
     * through its static current-playlist slot, then sends EXPAND with the resource ids of the
     * four arrays. The manager answers with PLAYLIST_EXPANDED or ERROR, and the spinner stays
     * until PlaylistManagerReceiver hides it.
     */
    private void startPlaylistExpansion() {
        Intent managerIntent = new Intent("com.ixlerel.dev14664.app744123.Audioplayer_1589697056_82aea3f378.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audioplayer_1589697056_82aea3f378_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.folder = "Audioplayer_1589697056_82aea3f378/playlist_5";
        builder.loadTrigger = Playlist.LoadTrigger.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Playlist playlist = builder.build();
        // The manager reads this static slot, so it must be set before startService sends the
        // intent.
        Audioplayer_1589697056_82aea3f378_PlaylistManager.setCurrentPlaylist(playlist);
        managerIntent.putExtra("com.ixlerel.dev14664.app744123.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1589697056_82aea3f378_track_files);
        managerIntent.putExtra("com.ixlerel.dev14664.app744123.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1589697056_82aea3f378_track_titles);
        managerIntent.putExtra("com.ixlerel.dev14664.app744123.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1589697056_82aea3f378_track_descriptions);
        managerIntent.putExtra("com.ixlerel.dev14664.app744123.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1589697056_82aea3f378_track_types);
        managerIntent.putExtra("com.ixlerel.dev14664.app744123.PlaylistManager.extra.FILENAME", "Audioplayer_1589697056_82aea3f378_playlist.json");
        // Asking the manager to save after expanding is why the EXPANDED branch of
        // PlaylistManagerReceiver does not call savePlaylistFile itself.
        managerIntent.putExtra("com.ixlerel.dev14664.app744123.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);
        showRefreshAction();
    }

    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean autoPlayPending;
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner was requested before the refresh menu item existed; onCreateOptionsMenu
     * shows the spinner once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment dialog 2 is shown until its OK button or cancel clears it; also saved
     * across restarts.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistCacheState cacheState;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean serviceBound = false;
    /**
     * True between bindService and the connection callback, or until onStop resets it.
     */
    private boolean serviceBinding = false;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent; -1 means no auto-play request is waiting.
     */
    private int autoPlayIndex = -1;

    /**
     * Creates the adapter on first call and afterwards swaps in the current playlist, then
     * restores the saved scroll position. With both playlist and service present it consumes an
     * auto-play request: the intent index wins over the pending flag.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1589697056_82aea3f378));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.updatePlaylist(playlist);
            }
        }

        restoreListPosition();

        // Without a service the auto-play fields stay as they are, so onServiceConnected can
        // consume them later.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean servicePaused = audioService.isPaused();
                // A track starts only when the service is stopped, or paused on another playlist.
                // For example, with autoPlayIndex 2 and the service paused on this playlist
                // nothing starts, and the index is still reset to -1.
                if (audioService.isStopped() || (servicePaused && playingPlaylist == false)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (autoPlayPending) {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean servicePaused = audioService.isPaused();
                if (audioService.isStopped() || (servicePaused && playingPlaylist == false)) {
                    playTrack(0);
                }
            } else {
                // Nothing to consume, so autoPlayPending is left untouched.
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index first, even when no service is bound, so the list
     * highlights the choice. Playback starts only when the adapter has an item at that index and
     * the service exists; the whole playlist goes to the service and the index travels in
     * TRACK_INDEX.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPendingPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ixlerel.dev14664.app744123.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping the cached title view makes the next update look it up and refresh the
            // title.
            titleView = null;
            // If the connection was lost, the same play intent is used to bind again; otherwise
            // the seek bar is refreshed right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }


    /**
     * Holds the repeat and shuffle modes; list position uses the activity's own getPreferences
     * file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev14664.app744123.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, this playlist, the icon and the stored preference, in
     * that order. The mode is saved as its enum name with a synchronous commit, and a toast
     * appears only for non-empty text, which the button path passes and the menu path does not.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String repeatModeText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (repeatModeText != null && repeatModeText.length() > 0) {
            showToast(repeatModeText);
        }
    }

    /**
     * Sets the shuffle mode on this playlist and on the service's playlist, reshuffling each when
     * switching to SHUFFLE, then updates the icon and stores the enum name in the preferences.
     */
    private void applyShuffleMode(Playlist.PlaylistMode playlistMode, String playlistModeText) {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            // reshuffle the playlist if we just switched to Shuffle
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service may hold a different playlist object than this activity, so its mode is set
        // separately.
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
            // reshuffle the service playlist too unless it has the same tracks as ours
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE
                    && (playlist != null ? servicePlaylist.hasSameTracks(playlist) == false : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(playlistMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (playlistModeText != null && playlistModeText.length() > 0) {
            showToast(playlistModeText);
        }
    }

    /**
     * The stored preference wins; loadRepeatMode returns the OFF default when no value was ever
     * saved, so the playlist, service and hard-coded fallbacks are used only when the preferences
     * are unavailable.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: stored preference first, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode playlistMode = loadShuffleMode();
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playlistMode;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // RepeatMode constant, so only names written by applyRepeatMode belong under this key.
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.PlaylistMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // As with the repeat mode, only names written by applyShuffleMode parse here.
            return Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        return null;
    }


    /**
     * A missing "listIndex" gives 0, which scrolls to the top of the list.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, for example on an empty list or when no row is fully visible, is stored
            // as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The playlist's playback state name and current index are written alongside
                    // the scroll position.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The share item is forced into the action bar when visible; the refresh item is kept only
     * when needRefreshAction holds, and a spinner requested earlier is shown now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // Clearing refreshMenuItem makes showRefreshAction fall back to remembering the
            // request instead of touching a removed item.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens: SEQUENTIAL
     * checks "off" and any other shuffle mode checks "on"; a repeat mode other than ONE_TRACK or
     * ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int checkedItemId = -1;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                checkedItemId = (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = sub.findItem(checkedItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = sub.findItem(checkedItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled stays false for the shuffle entries and for repeat entries with no playlist, so
     * those items are passed on to the base class as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;


            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;


            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.refresh: {
                // The list position is saved before expansion replaces the playlist, so
                // refreshPlaylistView can restore it afterwards.
                saveListPosition();
                startPlaylistExpansion();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;


            case R.id.goto_current_track:
                // This entry always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The share text prefers the service's track: a title other than the no-track
            // placeholder becomes "listening to" text, and a URL is appended when the item shows
            // it, so title "A" and URL "u" give the formatted title followed by " u". Without a
            // service track the playlist's current item is used, and an empty result falls back to
            // the app name.
            case R.id.share: {
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null
                            && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.showsUrl()) {
                            if (description.length() > 0) {
                                description += " ";
                            }
                            description += currentItem.url;
                        }
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            description = buildListeningText(playlist.getCurrentItem());
                        }
                    }
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * True only when both exist and the service's playlist is the same as this one; most UI
     * updates and service commands are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * All four sound and share entries are enabled and are checked when the context menu is built
     * and again when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Each entry uses its group id for the action and its item id for the row position, which
     * onContextItemSelected reads back. The track-info entry is added only when the row has an
     * item, and the ringtone entry only on devices with telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {

        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // -1 means the item carries no row position, so it belongs to the base class.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 become request codes 1 to 3, which requestStoragePermission and
            // onRequestPermissionsResult map to the ringtone, notification and alarm types; the
            // write-settings step, when needed, comes first and resumes through onActivityResult.
            case 1: { // RINGTONE
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        // check storage permission
                        requestStoragePermission(1, itemId);
                    } else {
                        // we cannot write to settings; request system permission
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            }

            case 2: { // NOTIFICATION
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        // check storage permission
                        requestStoragePermission(2, itemId);
                    } else {
                        // we cannot write to settings; request system permission
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            }

            case 3: { // ALARM
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        // check storage permission
                        requestStoragePermission(3, itemId);
                    } else {
                        // we cannot write to settings; request system permission
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            }

            // Shares one row's text; a missing item or playlist shows a toast and nothing is sent.
            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String description = buildListeningText(audioItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            // Only the item is recorded here; onPrepareDialog for dialog 3 starts the fetch using
            // pendingTrack.
            case 6: { // Track Info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Only remote, non-live items can be downloaded. A PLAY intent for this row is wrapped
            // in a PendingIntent that the cache service fires when the download finishes, together
            // with a nested PendingIntent that reloads the saved playlist file. Each PendingIntent
            // gets a new request code from IdGenerator so they are not matched to earlier ones.
            case 11: { // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null
                            && audioItem.isRemote()
                            && audioItem.type.isLive() == false) {
                        int requestCode = IdGenerator.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.ixlerel.dev14664.app744123.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev14664.app744123.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlerel.dev14664.app744123.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.ixlerel.dev14664.app744123.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.ixlerel.dev14664.app744123.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1589697056_82aea3f378_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev14664.app744123.extra.TITLE", title);
                        }
                        Intent playlistIntent = Audioplayer_1589697056_82aea3f378_PlaylistManager.createLoadIntent(this, "Audioplayer_1589697056_82aea3f378_playlist.json");
                        playIntent.putExtra("com.ixlerel.dev14664.app744123.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carries the same PendingIntent with AUTOPLAY set.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.url, false, true, pendingIntent);
                            } else {
                                Intent dlIntent = new Intent("com.ixlerel.dev14664.app744123.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("com.ixlerel.dev14664.app744123.extra.FROM_URI", audioItem.url);
                                dlIntent.putExtra("com.ixlerel.dev14664.app744123.extra.AUTOPLAY", true);
                                dlIntent.putExtra("com.ixlerel.dev14664.app744123.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(dlIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Same remote, non-live check as above, but without auto-play; the fallback intent
            // sets AUTOPLAY false.
            case 12: { // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null
                            && audioItem.isRemote()
                            && audioItem.type.isLive() == false) {
                        // start caching
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url);
                        } else {
                            Intent dlIntent = new Intent("com.ixlerel.dev14664.app744123.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.ixlerel.dev14664.app744123.extra.FROM_URI", audioItem.url);
                            dlIntent.putExtra("com.ixlerel.dev14664.app744123.extra.AUTOPLAY", false);
                            startService(dlIntent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; no intent is sent when it is not bound.
            case 13: { // Cancel
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                }
                break;
            }

            case 14: { // Play
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 15: { // Play
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause is sent only when the service is playing this playlist and the row is
            // playable.
            case 16: { // Pause
                if (audioService != null && playlist != null) {
                    boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean validIndex = playingPlaylist && playlist.isPlayable(itemId);
                    if (playingPlaylist && validIndex) {
                        audioService.startIndex = 0;
                        audioService.setPendingPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }

            case 17: { // Stop
                if (audioService != null && playlist != null) {
                    boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean validIndex = playingPlaylist && playlist.isPlayable(itemId);
                    if (playingPlaylist && validIndex) {
                        audioService.startIndex = 0;
                        audioService.setPendingPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }

            // Seeking to 0 happens only when the service plays this playlist; the cache size for
            // the row's URL is zeroed whenever the cache service is bound, and the list is redrawn
            // after either change.
            case 18: { // Reset
                if (audioService != null && playlist != null) {
                    boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean validIndex = playingPlaylist && playlist.isPlayable(itemId);
                    boolean needRefresh = false;
                    if (playingPlaylist && validIndex) {
                        audioService.startIndex = 0;
                        audioService.setPendingPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.urlAt(itemId), 0);
                        }
                        needRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.urlAt(itemId), 0);
                        needRefresh = true;
                    }
                    if (needRefresh == true) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // it is not bound.
            case 19: { // Empty Cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.url);
                        } else {
                            Intent delCacheIntent = new Intent("com.ixlerel.dev14664.app744123.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            delCacheIntent.putExtra("com.ixlerel.dev14664.app744123.extra.FROM_URI", audioItem.url);
                            startService(delCacheIntent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        // Every listed group reports the selection as handled, even when its checks let nothing
        // happen.
        return true;
    }

    /**
     * -1 means no sound request is waiting; the pair survives the rationale dialog, the permission
     * prompt and the settings screen, which all finish asynchronously.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Records the request, then either acts at once when storage permission is held or asks for
     * it, showing the rationale dialog first when the platform advises it. Results of the prompt
     * arrive in onRequestPermissionsResult with the same request code.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // check storage permission
        final int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // we do not have permission; request it from user
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // we should let the user know why we need it
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The dialog reads pendingRequestCode at click time; it
                                        // still holds the code stored when the dialog was shown
                                        // unless another request replaced it.
                                        ActivityCompat.requestPermissions(Audioplayer_1589697056_82aea3f378.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEUTRAL:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // we can request the permission directly
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // we already have permission
            switch (requestCode) {
                case 1:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // With permission already held the request is complete, so the pending pair is
            // cleared.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; cancelling by
     * back or outside touch goes to the separate cancel listener.
     */
    private void showPermissionDialog(String dialogMessage, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(dialogMessage)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 carry the sound type, while the row comes from pendingTrackIndex; an
     * empty grantResults array, as when the prompt is interrupted, does nothing. The pending pair
     * is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request and explains why settings access is needed; OK opens the system
     * write-settings screen for this package with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev14664.app744123"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Last text given to setTrackTitle; it is saved across restarts and compared with the no-track
     * string to decide when the title may be replaced.
     */
    private String statusText;

    /**
     * Before API level 23 there is no runtime check for writing system settings, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Clears the running task and pending track, then posts the rest to the main thread, which
     * closes the progress dialog, fills the track-info fields from the item and result, and opens
     * dialog 2.
     */
    private void fetchTrackInfo(AudioItem item, final CacheResult result) {
        metadataTask = null;
        pendingTrack = null;
        final AudioItem fetchedItem = item;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String strSeparator = System.getProperty("line.separator");
                    // CacheResult.empty() is compared by reference, so only that shared empty
                    // result, or null, skips the status block.
                    if (result != null && result != CacheResult.empty()) {
                        if (result.getDescription().length() > 0) {
                            // A title "Song" with description "Live" becomes "Song", two line
                            // separators, then "Live"; without a description the title stands
                            // alone.
                            trackInfoTitle = fetchedItem.title + strSeparator + strSeparator + result.getDescription();
                        } else {
                            trackInfoTitle = fetchedItem.title;
                        }
                        // The online flag picks one of two status strings; the listener counts and
                        // bitrate follow, one per line.
                        trackInfoShoutcast = getString(result.online != 0 ?
                                R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + strSeparator + getString(R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.uniqueListeners)
                                + strSeparator + getString(R.string.metadata_peak_listeners,
                                result.peakListeners)
                                + strSeparator + getString(R.string.metadata_max_listeners,
                                result.maxListeners)
                                + strSeparator + getString(R.string.metadata_bitrate,
                                result.bitrate);
                    } else {
                        trackInfoTitle = fetchedItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked because neither path here sets them,
                    // which hides those sections in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = fetchedItem.description;
                    trackInfoScrollY = 0;
                    // present the view
                    showingTrackInfo = true;
                    showDialog(2);
                    // A status page that could not be fetched (null result) is not asked again.
                    if (result == null && isNewTrackInfo(fetchedItem.url)) {
                        lastBadHtml = fetchedItem.url;
                    }
                }
            });
        }
    }

    /**
     * Scroll offset of the track-info dialog, saved across restarts and reapplied when the
     * description is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    View trackInfoView;
    /**
     * Item whose info is being fetched; non-null only between the menu choice and the end of the
     * fetch.
     */
    AudioItem pendingTrack;
    MetadataTask metadataTask;
    /**
     * URL of the last live stream whose status could not be fetched; volatile makes a write on one
     * thread visible to reads on others.
     */
    volatile String lastBadHtml;
    
    private boolean isNewTrackInfo(String checkUrl) {
        // true unless the URL is the last one recorded as bad
        if (checkUrl != null) {
            // A null URL counts as not new, so items without a URL never start a status fetch; any
            // other URL is new unless it equals lastBadHtml.
            return checkUrl.equals(lastBadHtml) == false;
        }
        return false;
    }

    // Used by the TrackInfoDownloadListener classes.
    static void fetchTrackInfo(Audioplayer_1589697056_82aea3f378 player, AudioItem item, CacheResult result) {
        player.fetchTrackInfo(item, result);
    }

    /** Ends the fetch and blanks the fields a previous track left. */
    static void clearTrackInfo(Audioplayer_1589697056_82aea3f378 player) {
        // Fields become empty strings, not null, so onPrepareDialog's length checks hide every
        // section and show the no-title text.
        player.metadataTask = null;
        player.pendingTrack = null;
        player.trackInfoTitle = player.trackInfoArtist = player.trackInfoAlbum = player.trackInfoYear = player.trackInfoShoutcast = player.trackInfoDescription = "";
    }

    /** New info opens scrolled to the top. */
    static void updateTrackInfoViews(Audioplayer_1589697056_82aea3f378 player) {
        // Both the stored offset and the live view are reset, so neither the next onPrepareDialog
        // nor a state save brings back the old offset.
        player.trackInfoScrollY = 0;
        View scrollView = player.trackInfoView != null ? player.trackInfoView.findViewById(R.id.scrollview) : null;
        if (scrollView != null) {
            scrollView.scrollTo(0, 0);
        }
    }

    /** Drops an info dialog built for an earlier track, so showDialog(2) builds a fresh one. */
    static void refreshTrackInfoDisplay(Audioplayer_1589697056_82aea3f378 player) {
        player.removeDialog(2);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog runs
     * on every showDialog. Dialog 2 inflates trackInfoView, which onPrepareDialog and
     * onSaveInstanceState read, and both OK and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            // Cancelling the progress dialog stops the fetch only when a task is running;
            // otherwise the cancel does nothing more.
            case 3: { // fetching track info
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            Audioplayer_1589697056_82aea3f378.this.removeDialog(3);
                        }
                    }
                });
                dialog = trackInfoDialog;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs before each showing. For dialog 2 each section is shown only when its string is
     * non-empty, so null and "" both hide the heading, divider and text. For dialog 3 it starts
     * the fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it is applied after the new text has been laid
                        // out; it is restored only when a description is present.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The item is copied to a final local so the listeners and posted runnables keep the
            // item this fetch began with.
            final AudioItem scopedItem = pendingTrack;
            if (scopedItem != null) {
                // Live items get a stream-status fetch unless their URL was recorded as bad, in
                // which case the basic info is shown straight away.
                if (scopedItem.type.isLive()) {
                    if (isNewTrackInfo(scopedItem.url)) {
                        // start fetching the stream status for this track
                        pendingTrack = scopedItem;
                        MetadataTask.Listener listener = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(CacheResult result) {
                                fetchTrackInfo(scopedItem, result);
                            }
                        };
                        StreamStatusTask statusTask = new StreamStatusTask(listener);
                        metadataTask = statusTask;
                        statusTask.execute(new String[]{scopedItem.url});
                    } else {
                        // show the basic info without fetching again
                        fetchTrackInfo(scopedItem, CacheResult.empty());
                    }
                } else {
                    // start fetching info for this track
                    pendingTrack = scopedItem;
                    MetadataTask.Listener listener = new MetadataTask.Listener() {
                        @Override
                        public void onMetadataLoaded(CacheResult result) {
                            fetchTrackInfo(scopedItem, result);
                        }
                    };
                    // Bundled assets are read through an AssetFileDescriptor; any other item is
                    // fetched by URL. Both use the dialog callback class instead of the local
                    // listener.
                    if (scopedItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(new Audioplayer_1589697056_82aea3f378_TrackInfoDialogCallback(this, scopedItem));
                        metadataTask = assetTask;
                        // we need an AssetFileDescriptor to extract metadata
                        try {
                            String filePath = scopedItem.url;
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "f" and url "t.mp3" give "f/t.mp3"; an empty or null folder leaves
                            // the url as it is, as does a playlist that a restart has not read
                            // again yet.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }
                            // openFd throws IOException when no readable asset exists at the path,
                            // which falls back to the basic info.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrack = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        fetchTrackInfo(scopedItem, CacheResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        UrlMetadataTask urlTask = new UrlMetadataTask(new Audioplayer_1589697056_82aea3f378_TrackInfoDialogCallback(this, scopedItem));
                        metadataTask = urlTask;
                        urlTask.execute(new String[]{scopedItem.url});
                    }
                }
            } else {
                // With no pending track there is nothing to fetch, so the progress dialog is
                // removed on the main thread.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the settings screen opened by requestWriteSettings; if writing is now allowed
        // and a request is pending, it continues to the storage step, otherwise the request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1
                        && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as telephony being present; PHONE_TYPE_NONE marks a device
     * without a phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true;
        }
        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not live, and, for the ringtone type only, that the device has telephony; each
     * failed check shows its own toast. On success SetRingtoneService gets the item, folder and
     * type.
     */
    private void setAsRingtoneOrSound(int startIndex, int ringtoneType) {
        AudioItem item;
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                item = this.playlist.isValidIndex(startIndex) ? this.playlist.getItem(startIndex) : null;
                if (item != null) {
                    if (!item.type.isLive()) {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.ixlerel.dev14664.app744123.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.ixlerel.dev14664.app744123.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.ixlerel.dev14664.app744123.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class have a label; any other value throws
     * IllegalArgumentException.
     */
    private String getSetTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (artist, album, year)" using only the parts present, then appends the URL when
     * the item shows it. For example, title "T" with artist "A" and year "Y" but no album gives "T
     * (A, Y)". With no title, the URL alone is used, and the result is always passed through the
     * listening_to format.
     */
    private String buildListeningText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle += " (";
                    if (hasArtist) {
                        itemTitle += itemArtist;
                        if (hasAlbum) {
                            itemTitle += ", " + itemAlbum;
                            if (hasYear) {
                                itemTitle += ", " + itemYear;
                            }
                        } else if (hasYear) {
                            itemTitle += ", " + itemYear;
                        }
                    } else if (hasAlbum) {
                        itemTitle += itemAlbum;
                        if (hasYear) {
                            itemTitle += ", " + itemYear;
                        }
                    } else if (hasYear) {
                        itemTitle += itemYear;
                    }
                    itemTitle += ")";
                }
                if (item.showsUrl()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.url;
                }
                listeningText = itemTitle;
            } else {
                String itemUrl = item.url;
                if (itemUrl != null && itemUrl.length() > 0) {
                    listeningText = item.url;
                }
            }
        }
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Cancelled and dropped in onStop.
     */
    private PlaylistCacheTask cacheTask;

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(this.playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The service receives the whole playlist and starts at its current index, or at 0
                // when there is no playlist.
                playIntent.putExtra("com.ixlerel.dev14664.app744123.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.ixlerel.dev14664.app744123.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            return;
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
            return;
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            return;
        } else if (viewId == R.id.prev) {
            // When the service plays another playlist or none, prev and next only move this
            // playlist's current index and redraw the list without starting playback.
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        } else if (viewId == R.id.indicator_shuffle) {
            // The button toggles between SEQUENTIAL and SHUFFLE and announces the new state.
            if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // The button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each
            // step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Without a menu item yet, the request is remembered in startProgressWhenReady for
     * onCreateOptionsMenu to act on.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the remembered request, even when no menu item exists.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    
    private boolean cacheBound;
    /**
     * On connect the service is taken from the binder and the seek bar refreshed. If the service
     * already holds a non-empty playlist that is the same as this one, this activity adopts the
     * service's instance; if it holds none or an empty one, it receives this activity's playlist.
     * A different non-empty playlist in the service is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The later null checks allow the binder's reference to yield no service.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            Audioplayer_1589697056_82aea3f378.this.updateSeekBar();
            // A paused service on this playlist makes the current time blink, as the Paused
            // broadcast would.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setPendingPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.updatePlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPendingPlay(false);
                }
                // An auto-play request is consumed here once the service is bound. autoPlayIndex
                // is reset to -1 even though playTrack may find no adapter item. As in
                // refreshPlaylistView, a track starts only when the service is stopped, or paused
                // on a different playlist, so a user's session on this playlist is not interrupted.
                boolean mayStart = audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingPlaylist());
                if (autoPlayIndex >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayStart) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // The icons are updated last because the modes may now come from the service's
            // playlist.
            Audioplayer_1589697056_82aea3f378.this.updateShuffleIcon(getShuffleMode());
            Audioplayer_1589697056_82aea3f378.this.updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // changeFile is called before loadAndMerge, with the shared cache file name first and
            // this player's file name second.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audioplayer_1589697056_82aea3f378_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheState is cleared with the binding because it describes the lost service.
            cacheBound = false;
            cacheState = null;
        }
    };
    
    /**
     * Looks the seek bar up again on every call because onStop drops it. With the service playing
     * this playlist, it sets the maximum to the duration, shows position and total time (a value
     * of -1 shows "0:00"), refreshes the title when it is missing or shows the no-track text, and
     * starts the one-second progress ticks while playing. Otherwise every control returns to its
     * idle state.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                boolean hasTrack = audioService.hasTrack();
                if (hasTrack) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags made by the user seek, and only while the service plays this
                // playlist; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTrackTitleAnimation();
                // The list is redrawn so row status indicators lose any playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load this player's saved JSON playlist no older than the given age; it
     * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.ixlerel.dev14664.app744123.Audioplayer_1589697056_82aea3f378.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1589697056_82aea3f378_PlaylistManager.class);
        loadIntent.putExtra("com.ixlerel.dev14664.app744123.PlaylistManager.extra.FILENAME", "Audioplayer_1589697056_82aea3f378_playlist.json");
        loadIntent.putExtra("com.ixlerel.dev14664.app744123.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.ixlerel.dev14664.app744123.Audioplayer_1589697056_82aea3f378.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1589697056_82aea3f378_PlaylistManager.class);
        saveIntent.putExtra("com.ixlerel.dev14664.app744123.PlaylistManager.extra.FILENAME", "Audioplayer_1589697056_82aea3f378_playlist.json");
        // The manager reads the playlist from its static slot, so it is set just before the SAVE
        // request is sent.
        Audioplayer_1589697056_82aea3f378_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing and the service holds this playlist; a service
        // playing another playlist leaves the play button visible.
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    // brings the service's playlist in line with a newly loaded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare() runs before the comparisons that follow.
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only when it points at the item the service
                    // is actually playing.
                    if (serviceIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceIndex = newPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            serviceIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The new playlist takes over the service's playback state so the list shows the
                // same status.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible; started while paused
     * and stopped by resetTrackTitleAnimation, which also leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private boolean blinkState = false;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created with the activity, so posted runnables run on the main thread and may touch dialogs
     * and views.
     */
    private final Handler mainHandler = new Handler();

    /**
     * SHUFFLE keeps the current drawable and tints it primary; any other mode resets the drawable
     * and tints it secondary.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode playlistMode) {
    	ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
			switch (playlistMode) {
			case SHUFFLE:
				shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case SEQUENTIAL:
			default:
				shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
        }
	}
    /**
     * OFF and ALL_TRACKS share a drawable and differ only in tint; in the ALL_TRACKS case the
     * later setColorFilter call replaces the earlier one, so the shown tint is primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
			switch (repeatMode) {
			default:
			case OFF:
				repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    			repeat.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
				repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
        }
	}

    /**
     * One Toast is kept and its text replaced, so repeated taps update the message already on
     * screen instead of queuing new toasts.
     */
    private void showToast(String text) {
    	if (text != null && text.length() > 0) {
    		if (toast == null) {
    			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		}
    		if (toast != null) {
    			toast.setText(text);
    			toast.show();
    		}
    	}
    }

    private Toast toast = null;
    /**
     * Reschedules itself every second while the service is playing and stops when playback stops
     * or the seek bar is dropped; a position of -1 is passed to setProgress, which clamps it to 0,
     * and shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000); // call again in a second
                }
            }
        }
    };
    
	/**
	 * The view is looked up lazily and cached; if the layout has no such view, calls do nothing.
	 */
	private void setTotalTime(String string) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(string);
		}
	}

	private void setCurrentTime(String string) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(string);
		}
	}

    /**
     * statusText is recorded even when no title view exists, so state saving and the placeholder
     * comparisons still see it.
     */
    private void setTrackTitle(String string) {
        statusText = string;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(string);
        }
    }
    
    /**
     * Does nothing unless the time label has been found, since blinking only affects that label.
     */
    private void resetTrackTitleAnimation() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Ignores every broadcast unless the service is playing this playlist, so another player's
     * updates never change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                // broadcast is about another playlist
                return;
            }
            if ("com.ixlerel.dev14664.app744123.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.ixlerel.dev14664.app744123.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev14664.app744123.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or not a PlaybackState name, so
                // the service must always send a known state.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTrackTitleAnimation();
                        // A stopped player blanks the title unless it shows the no-track text.
                        if (statusText != null && !statusText.equals(Audioplayer_1589697056_82aea3f378.this.getString(R.string.no_track))) {
                        	setTrackTitle("");
                        }
                        break;
                    // Preparing already shows the pause button so the user can stop a slow start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetTrackTitleAnimation();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                    	updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetTrackTitleAnimation();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                // Every state change redraws the list so row indicators match the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev14664.app744123.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev14664.app744123.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.ixlerel.dev14664.app744123.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String artistAndSong = intent.getStringExtra("com.ixlerel.dev14664.app744123.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string; while the service is stopped any other
                // text is blanked unless the title is already the no-track string.
                if (artistAndSong == null || artistAndSong.length() == 0) {
                    artistAndSong = getString(R.string.no_track);
                } else if (audioService != null
                		&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                		&& statusText != null
                		&& !statusText.equals(Audioplayer_1589697056_82aea3f378.this.getString(R.string.no_track))) {
                	artistAndSong = "";
                }
                setTrackTitle(artistAndSong);
            } else if ("com.ixlerel.dev14664.app744123.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one leaves the title as
                // it is.
                String description = intent.getStringExtra("com.ixlerel.dev14664.app744123.extra.ERROR_MESSAGE");
                if (description != null) {
                    setTrackTitle(description);
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // results of SetRingtoneService are not shown to the user
            String action = intent.getAction();
            if ("com.ixlerel.dev14664.app744123.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlerel.dev14664.app744123.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    /**
     * Handles every manager result: LOADED and EXPANDED install the new playlist, NOT_LOADED
     * starts an expansion, SAVED needs nothing, and ERROR hides the spinner only for an expansion
     * failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev14664.app744123.Audioplayer_1589697056_82aea3f378.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: true when the service exists and
                // holds either no playlist or the same one as the old playlist.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // Modes are read before the swap and reapplied, so a loaded file cannot override
                // the user's stored choices.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.PlaylistMode currentShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1589697056_82aea3f378_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.playlistMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is saved back right away; the EXPANDED branch omits this
                    // because the manager was asked to save after expanding.
                    savePlaylistFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.ixlerel.dev14664.app744123.Audioplayer_1589697056_82aea3f378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpansion();
            } else if ("com.ixlerel.dev14664.app744123.Audioplayer_1589697056_82aea3f378.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.PlaylistMode currentShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1589697056_82aea3f378_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.playlistMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshAction();
            } else if ("com.ixlerel.dev14664.app744123.Audioplayer_1589697056_82aea3f378.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if ("com.ixlerel.dev14664.app744123.Audioplayer_1589697056_82aea3f378.PlaylistManager.broadcast.ERROR".equals(action)) {
            	String feedErrorString = intent.getStringExtra("com.ixlerel.dev14664.app744123.PlaylistManager.extra.STATUS");
            	if (feedErrorString != null) {
                	// valueOf throws for a STATUS that is not a PlaylistStatus name.
                	PlaylistStatus feedError = PlaylistStatus.valueOf(feedErrorString);
                	switch (feedError) {
                	case ERROR_LOADING:
                		break;
                	case ERROR_EXPANDING:
						hideRefreshAction();
						break;
                	case ERROR_SAVING:
						break;
                	}
            	}
            }
        }
    }

    /**
     * Reconciles the cache service's entries for each playlist item with the files on disk and
     * with the player state in the background; it returns whether any entry changed so
     * onPostExecute can redraw the list, unless the task was cancelled.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {

        Audioplayer_1589697056_82aea3f378 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean from doInBackground is unboxed here.
            boolean clear = (Boolean)result;
            if (isCancelled() == false) {
            	if (clear) {
            		if (owner.recyclerView != null) {
            			RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
            			if (adapter != null) {
            				adapter.notifyDataSetChanged();
            			}
            		}
            	}
            }
        }

        @Override
        protected final Object doInBackground(Object[] parameters) {
        	boolean clear = false;
        	// Nothing is checked without both a playlist and a bound cache service, and the result
        	// stays false.
        	if (owner.playlist != null && owner.audioCacheService != null) {
        		boolean cacheAllowed = NetworkUtils.isCacheAllowed();
        		boolean isOnline = NetworkUtils.isOnline();
            	if (owner.audioService != null) {
            		boolean isSameAsPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
		        	int count = owner.playlist.size();
		        	AudioItem item;
		        	boolean isSameItem = false;
		        	final AudioItem currentItem;
		        	// For another playlist the current item is the empty item, so no row is
		        	// treated as the one playing.
		        	if (isSameAsPlaylist) {
		        		currentItem = owner.audioService.getCurrentItem();
		        	}
		        	else {
		        		currentItem = AudioItem.empty();
		        	}
		        	for (int index = 0; index < count; index++) {
		                if (isCancelled()) {
		                    break;
		                }
		        		item = owner.playlist.getItem(index);
		        		if (item != null) {
		        			String url = item.url;
		        			isSameItem = item.isSameAs(currentItem);
		        			if (owner.audioCacheService.hasItem(url)) {
		        				CacheItem cacheItem = owner.audioCacheService.getItem(url);
		        				// fileExists stays false when caching is not allowed, so in that
		        				// case every pinned item loses its flag, as does any item whose
		        				// file is missing.
		        				if (cacheItem.pinned) {
		        					boolean fileExists = false;
		        					if (cacheAllowed && owner.audioCacheService != null) {
		        						if (cacheItem.localPath != null && cacheItem.localPath.length() > 0) {
		        							String cachePath = owner.audioCacheService.getItemPath(cacheItem.localPath);
		        							fileExists = new File(cachePath).exists();
		        						}
		        					}
		        					if (fileExists == false) {
		        						// the cached file is gone - clear the flag
		        						owner.audioCacheService.setItemFlag(url, false);
		        						clear = true;
		        					}
		        				}
		        				else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
		        					boolean fileExists = false;
		        					if (cacheAllowed && owner.audioCacheService != null) {
		        						if (cacheItem.localPath != null && cacheItem.localPath.length() > 0) {
		        							String cachePath = owner.audioCacheService.getItemPath(cacheItem.localPath);
		        							fileExists = new File(cachePath).exists();
		        						}
		        					}
		        					if (fileExists) {
		        						// we have a cached file but the flag is not set - set the flag
		        						owner.audioCacheService.setItemFlag(url, true);
		        					}
		        					else {
		        						// the cached file is gone - clear the cache entry
		        						owner.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
		        					}
		        					clear = true;
		        				}
		        				CacheItem.CacheStatus status = cacheItem.status;
		        				// Queued downloads restart only when online and only for remote,
		        				// non-live items.
		        				if (isOnline && status == CacheItem.CacheStatus.QUEUED) {
		        					// restart the queued download
		        					if (item.isRemote() && !item.type.isLive()) {
		        						owner.audioCacheService.download(item.url);
		        					}
		        				}
		        				else if ((status == CacheItem.CacheStatus.PLAYING
		        						|| status == CacheItem.CacheStatus.STREAMING)
		        						&& (isSameAsPlaylist == false || isSameItem == false)) {
		        					// this item is no longer the one being played - mark as stopped
		        					owner.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
		        					clear = true;
		        				}
		        			}
		        			// The current item's status follows the player: STREAMING or PLAYING
		        			// while playing, PAUSED while paused, and unchanged when stopped.
		        			if (isSameAsPlaylist && isSameItem) {
		        				// reflect the player state on the current item
		        				if (owner.audioService.isPlaying()) {
		        					if (owner.audioService.isStreaming()) {
		        						owner.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STREAMING);
		        					}
		        					else {
		        						owner.audioCacheService.setItemStatus(url,
		        								CacheItem.CacheStatus.PLAYING);
		        					}
		        					clear = true;
		        				}
		        				else if (owner.audioService.isPaused()) {
		        					owner.audioCacheService.setItemStatus(url,
		        							CacheItem.CacheStatus.PAUSED);
		        					clear = true;
		        				}
		        			}
		        		}
		        	}
            	}
            	else {
		        	// Without a player service only the file checks run; queued and playing
		        	// statuses are left as they are.
		        	int count = owner.playlist.size();
		        	AudioItem item;
		        	for (int index = 0; index < count; index++) {
		                if (isCancelled()) {
		                    break;
		                }
		        		item = owner.playlist.getItem(index);
		        		if (item != null) {
		        			String url = item.url;
		        			if (owner.audioCacheService.hasItem(url)) {
		        				CacheItem cacheItem = owner.audioCacheService.getItem(url);
		        				if (cacheItem.pinned) {
		        					boolean fileExists = false;
		        					if (cacheAllowed && owner.audioCacheService != null) {
		        						if (cacheItem.localPath != null && cacheItem.localPath.length() > 0) {
		        							String cachePath = owner.audioCacheService.getItemPath(cacheItem.localPath);
		        							fileExists = new File(cachePath).exists();
		        						}
		        					}
		        					if (fileExists == false) {
		        						// the cached file is gone - clear the flag
		        						owner.audioCacheService.setItemFlag(url, false);
		        						clear = true;
		        					}
		        				}
		        				else {
		        					if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
		        						boolean fileExists = false;
		        						if (cacheAllowed && owner.audioCacheService != null) {
		        							if (cacheItem.localPath != null && cacheItem.localPath.length() > 0) {
		        								String cachePath = owner.audioCacheService.getItemPath(cacheItem.localPath);
		        								fileExists = new File(cachePath).exists();
		        							}
		        						}
		        						if (fileExists) {
		        							// we have a cached file but the flag is not set - set the flag
		        							owner.audioCacheService.setItemFlag(url, true);
		        						}
		        						else {
		        							// the cached file is gone - clear the cache entry
		        							owner.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
		        						}
		        						clear = true;
		        					}
		        				}
		        			}
		        		}
		        	}
            		
            	}
            }
            // Autoboxed into the Object result that onPostExecute casts back to Boolean.
            return clear;
        }
    }
}
