/*
 * Runs playlist jobs in the background: loading a saved playlist file, expanding the current
 * playlist from string-array resources, and saving a playlist to disk. Jobs arrive as intents and
 * run one at a time on the IntentService worker thread. Each outcome is reported through local
 * broadcasts. Every status change is also written to private shared preferences, so other
 * components can poll it through the static query methods. A static current playlist is shared
 * across the app: successful loads and expansions replace it, expansion uses it as its source, and
 * save writes it out. Cancel intents are caught on the main thread in onStartCommand, so they can
 * flag a loader or expander that the worker thread is still using.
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

/**
 * The ACTION and EXTRA strings are private, so among the intent builders only createLoadIntent is
 * offered to other classes.
 */
public class Audioplayer_1589696897_d65d40a9b5_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.ixlerel.dev14664.app744123.Audioplayer_1589696897_d65d40a9b5.PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String EXTRA_PREFIX = "com.ixlerel.dev14664.app744123.PlaylistManager.extra.";
    /**
     * Name of the preferences file that holds the persisted status; getStatus must open the same
     * name to read what saveStatus wrote.
     */
    private static final String STATUS_SHARED_PREFS = "com.ixlerel.dev14664.app744123.Audioplayer_1589696897_d65d40a9b5.PlaylistManager";
    /**
     * Key that getStatus reads, while setStatus passes the literal "STATUS", so the two values
     * must stay equal or reads will always return UNKNOWN.
     */
    private static final String STATUS_TAG = "STATUS";
    
    /**
     * In-memory copy of the latest status, used for the EXTRA_STATUS value of broadcasts;
     * setStatus keeps it in step with the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;  
    /**
     * Written on the main thread by ACTION_CANCEL and read on the worker thread, which is why it
     * is volatile.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save; volatile so onStartCommand and onDestroy on the main
     * thread see the instance the worker is using.
     */
    private volatile Playlist.PlaylistLoader playlistLoader; 
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives a single service instance and is shared with other classes through
     * the package-level accessors.
     */
    private static Playlist currentPlaylist; // currently loaded playlist

    /**
     * Set in onCreate; every broadcast goes through it, so results are delivered only inside this
     * app process.
     */
    private LocalBroadcastManager broadcastManager;
    
	////////////////// Intent Actions ///////////////////////
    
	// load up saved playlist file into current playlist
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";  
    // expand current playlist using string array resources
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";  
    // save current playlist to disk
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; 	     
    // attempt to cancel pending loading/expanding/saving playlist
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; 	  
    
	/////////////////// Extras Tags ///////////////////////

    // extra tags    
    // milliseconds before playlist file considered stale - used in ACTION_LOAD 
    // this can be set to 0 to ensure playlist is never considered stale
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS"; 
    // playlist filename - used in ACTION_LOAD, ACTION_EXPAND (optional) and ACTION_SAVE
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    
    // resource ids of string arrays used by ACTION_EXPAND
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID"; 
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID"; 
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; 
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; 
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; 
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID"; 
    // status of a manager session used by broadcasts 
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; 	 
    
	/////////////////// Extras Tag Default Values ///////////////////////
    
	// playlist file older than 1-day old will be considered stale
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    //////////////////// Broadcasts Actions ////////////////////////

    // loading playlist task (read previously saved file from disk)
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED"; 
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	// expanding playlist task
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";     
	// saving playlist task (save current playlist to disk)
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED"; 
	// generic error broadcasts - for load, expand and save tasks
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR"; 
	
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    public Audioplayer_1589696897_d65d40a9b5_PlaylistManager() {
        super("Audioplayer_1589696897_d65d40a9b5_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	
	    // Must be ready before any onHandleIntent call, because every broadcast helper
	    // dereferences it without a null check.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
    }
   
  	/**
  	 * Runs when the queue drains or after stopSelf, and marks any unfinished work as cancelled; a
  	 * loader is spared while status is SAVING, so an in-progress file write is not abandoned.
  	 */
  	@Override
  	public void onDestroy() {			
  		// do not cancel the loader while saving
  		if( status != PlaylistStatus.SAVING 
        		&& playlistLoader != null 
        		&& (playlistLoader.isLoading() || playlistLoader.isSaving()) ) {
      		// The loader is cancelled by writing its state field directly, the same way
      		// ACTION_CANCEL does.
      		playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        
        if( playlistExpander != null
        		&&  (playlistExpander.isPending() || playlistExpander.isRunning()) ) {
        	playlistExpander.cancel();
        }

        super.onDestroy();
    }
	    
 	@Override
 	public int onStartCommand(Intent intent, int flags, int startId) {	       
	      // onStartCommand runs on the main thread before the intent is queued, so a cancel
	      // reaches a job that onHandleIntent is still processing.
	      if( intent != null ) {
	      	String action = intent.getAction();
	      	if( ACTION_CANCEL.equals(action) ) {
	      		cancelled = true;
	      		if( playlistLoader != null ) playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	      		if( playlistExpander != null ) playlistExpander.cancel();
	      		// After the flags are set, the cancel intent is still passed to super and queued;
	      		// onHandleIntent then matches it and does nothing.
	      		stopSelf();
	      	}
	      }
	 	
	      return super.onStartCommand(intent, flags, startId);  
 	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);            	
            	String filename = intent.getStringExtra(EXTRA_FILENAME);   
            	// An absent extra defaults to one day; a value of 0 or less turns off the
            	// staleness check in loadPlaylist.
            	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);           	
            	// A null or empty filename fails at once with ERROR_LOADING; when the filename is
            	// null, the error broadcast carries no filename extra.
            	if( filename == null || "".equals(filename) ) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	
            	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            	// This is checked only after load returns, so a cancel that arrives during loading
            	// turns even a loaded playlist into CANCELLED_LOADING. By then AudioService has
            	// already been told about a fresh playlist.
            	if( cancelled
            			|| (playlistLoader != null && playlistLoader.isCancelled())
            			|| (playlistExpander != null && playlistExpander.isCancelled()) ) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING); 
            		broadcastError(filename, null);  
            		return;
            	}	            		            	
            	
                // A null result covers the STALE, NOT_FOUND and ERROR_LOADING cases; the
                // not-loaded broadcast reports whichever of these loadPlaylist recorded.
                if (playlist != null) {
                	broadcastPlaylistLoaded(playlist, filename);
                } else {
                	broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) { 
            	setStatus(PlaylistStatus.EXPANDING); 

            	boolean okay = true;
            	// Expansion starts from the shared current playlist, so a load or
            	// setCurrentPlaylist must come first; if there is none, it fails with
            	// ERROR_EXPANDING and an error broadcast that has neither a filename nor an id.
            	Playlist shoutcastPlaylist = currentPlaylist;
            	if( shoutcastPlaylist != null ) {
            		Playlist expandedPlaylist = null;
	            	String playlistId = shoutcastPlaylist.id;
	            	// Each id defaults to 0 when absent, and Resources.getStringArray throws
	            	// NotFoundException for an invalid id, so callers must supply all four.
	            	int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
	        			titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
	        			descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
	        			trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);				
	            	// An empty filename forces false. A missing filename does not: with
	            	// SAVE_AFTER_EXPANDING true, savePlaylist receives null and reports
	            	// ERROR_SAVING after a successful expansion.
	            	final boolean saveAfterExpanding = "".equals(intent.getStringExtra(EXTRA_FILENAME)) 
	            									? false 
	            									: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
	        		
		        	if( cancelled ) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, shoutcastPlaylist.id);
		        		return;
		        	} else { 
	        			Resources res;
		        		if( shoutcastPlaylist == null || (res=getResources()) == null ) { 
			        		okay = false;
		        		} else {

			               	// The expander is built from the id and title only; the other metadata
			               	// is copied onto it field by field below.
			               	playlistExpander = new Playlist.PlaylistExpander(shoutcastPlaylist.id, shoutcastPlaylist.title);
			               	if( playlistExpander != null ) {
				        		String[] files=res.getStringArray(filesResId),
				        					titles=res.getStringArray(titlesResId),
				        					descriptions=res.getStringArray(descriptionsResId),
				        					trackTypes=res.getStringArray(trackTypesResId);
				        		
			        			playlistExpander.description = shoutcastPlaylist.description;
			        			playlistExpander.author = shoutcastPlaylist.author;
			        			playlistExpander.folder = shoutcastPlaylist.folder;
			        			playlistExpander.artwork = shoutcastPlaylist.artwork;	

				        	    // expand returns the expander itself, and toPlaylist then builds
				        	    // the new Playlist from it.
				        	    expandedPlaylist = playlistExpander
				        				.expand(files, titles, descriptions, trackTypes)
				        				.toPlaylist();
			               	}
		        		}
		        	}	
		        	
		        	// A cancel that reached the expander while it was running wins over any result
		        	// it produced.
		        	if( playlistExpander != null && playlistExpander.isCancelled() ) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlistId);  	        		
		        		return;
		        	}  		        	

	            	// On success the order is: set EXPANDED, notify AudioService, then broadcast.
	            	// The broadcast replaces the current playlist. An optional save follows, which
	            	// moves status to SAVING and then to SAVED or ERROR_SAVING.
	            	if( okay && expandedPlaylist != null ) {
	                	setStatus(PlaylistStatus.EXPANDED);	                	 
	        			// notify audio service about the expanded playlist
	        			AudioService.onPlaylistExpanded(expandedPlaylist);    							
	        			if( expandedPlaylist != null ) {
	        				broadcastPlaylistExpanded(expandedPlaylist);
	        			}
	                    // put expanded playlist to disk if requested
	                    if( saveAfterExpanding ) savePlaylist(expandedPlaylist, intent.getStringExtra(EXTRA_FILENAME));	    	                    	
	            	} else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
	            	}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);            		
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                // If no current playlist exists, savePlaylist reports ERROR_SAVING with the given
                // filename.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if( ACTION_CANCEL.equals(action) ) {
            	// cancelling is handled in onStartCommand()
            }
        }
    }

    /////////////// Background Task & Broadcast wrappers //////////////////////////
    
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	// Returns the playlist only when the file loads and is fresh. Every other outcome returns
    	// null and is recorded only in status, which stays LOADING on cancel.
    	playlistLoader = new Playlist.PlaylistLoader();
    	Playlist playlist = null;
    	if( playlistLoader != null ) {
           	try {
            	// The clock is read before load, so time spent reading the file does not count
            	// toward its age.
            	long currentTimestamp = System.currentTimeMillis(); 
    			playlistLoader.load(this, filename);				
     			if( ! playlistLoader.isCancelled() && ! playlistLoader.isFailed() ) {
     				// With the default max age of 86,400,000 ms, a file stamped 7,200,000 ms ago
     				// is FRESH and one stamped 90,000,000 ms ago is STALE. A timestamp ahead of
     				// the clock gives a negative difference, which counts as STALE unless the max
     				// age is 0 or less.
     				long millisecondsBetweenTimestamps = currentTimestamp - playlistLoader.timestamp;
    				if( maxAgeMillisecs <= 0
    						|| ( millisecondsBetweenTimestamps >= 0 && millisecondsBetweenTimestamps <= maxAgeMillisecs ) ) {
    					playlist = playlistLoader.createPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
    					// AudioService is notified here, before onHandleIntent checks whether the
    					// load was cancelled.
    					AudioService.onPlaylistLoaded(playlist);
    				} else {
    					setStatus(PlaylistStatus.STALE);
    				}                    
    			} else if( playlistLoader.isFailed() ) {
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
    
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to the error path at the end.
        if (playlist != null && filename != null && ! "".equals(filename)) {
           	setStatus(PlaylistStatus.SAVING);
        	// The new loader wraps the playlist and replaces the field, so onDestroy and
        	// ACTION_CANCEL act on this save.
        	playlistLoader = new Playlist.PlaylistLoader(playlist);
            if( playlistLoader != null ) {
                try {
                	playlistLoader.save(this, filename);
                	setStatus(PlaylistStatus.SAVED);
                	broadcastPlaylistSaved(filename);
                	// Returning here is what keeps a successful save from reaching the error
                	// status and broadcast below.
                	return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }  
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	// Updates both copies: the field feeds broadcast extras, and the preferences entry is what
    	// the static queries read.
    	saveStatus("STATUS", status);
    }
    
    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(STATUS_SHARED_PREFS, Context.MODE_PRIVATE);       
        if( sharedPreferences != null ) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if( sharedPreferencesEditor != null ) {
                sharedPreferencesEditor.putString(name, status.name());
                // commit writes synchronously, so the worker thread waits until the status is
                // stored and a query made right afterwards sees it.
                sharedPreferencesEditor.commit();     
            }
        }
    }
    	
    /**
     * Static, so any context can read the last persisted status without a service instance; it
     * returns UNKNOWN if no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences sharedPreferences = wrapper.getSharedPreferences(STATUS_SHARED_PREFS, Context.MODE_PRIVATE); 
        if( sharedPreferences != null ) {
	        if( sharedPreferences.contains(STATUS_TAG) ) {
	        	String statusTag = sharedPreferences.getString(STATUS_TAG, PlaylistStatus.UNKNOWN.name());        	
	        	// valueOf throws IllegalArgumentException if the stored text does not match any
	        	// PlaylistStatus constant.
	        	status = PlaylistStatus.valueOf(statusTag);
	        }
        }
    	return status;
    }
    
    ////////////////////// STATUS QUERIES ////////////////////////////    
	
    static boolean isExpanding(ContextWrapper wrapper) {
    	return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    	PlaylistStatus status = getStatus(wrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    	PlaylistStatus status = getStatus(wrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    
	// generator for ACTION_LOAD
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(Audioplayer_1589696897_d65d40a9b5_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1589696897_d65d40a9b5_PlaylistManager.class);
		intent.putExtra(Audioplayer_1589696897_d65d40a9b5_PlaylistManager.EXTRA_FILENAME, fileName);
		// A max age of 0 means the saved file is accepted however old it is.
		intent.putExtra(Audioplayer_1589696897_d65d40a9b5_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);		
		return intent;
	}
      	    
    ///////////// PRIVATE BROADCAST WRAPPERS FOR DIFFERENT ACTIONS /////////////
    
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
  	    if( playlist != null ) {
		    Intent intent = new Intent();
		    intent.setAction(Audioplayer_1589696897_d65d40a9b5_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		    intent.addCategory(Intent.CATEGORY_DEFAULT);
		    // The shared current playlist is replaced only here, for loads, and in
		    // broadcastPlaylistExpanded, so a load that ends in a cancel leaves the current
		    // playlist unchanged.
		    currentPlaylist = playlist;
		    intent.putExtra(Audioplayer_1589696897_d65d40a9b5_PlaylistManager.EXTRA_FILENAME, filename);
		    intent.putExtra(Audioplayer_1589696897_d65d40a9b5_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
		    broadcastManager.sendBroadcast(intent);
  	    }
    }
    
    private void broadcastPlaylistNotLoaded(String filename) {
	    Intent intent = new Intent();
	    intent.setAction(Audioplayer_1589696897_d65d40a9b5_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Receivers learn the reason for the failure from this status name, such as STALE or
	    // NOT_FOUND.
	    intent.putExtra(Audioplayer_1589696897_d65d40a9b5_PlaylistManager.EXTRA_STATUS, status.name());
	    intent.putExtra(Audioplayer_1589696897_d65d40a9b5_PlaylistManager.EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(String filename) {
	    Intent intent = new Intent();
	    intent.setAction(Audioplayer_1589696897_d65d40a9b5_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(Audioplayer_1589696897_d65d40a9b5_PlaylistManager.EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(intent);  
    }
    
    private void broadcastPlaylistExpanded(Playlist playlist) {
	    Intent intent = new Intent();
	    intent.setAction(Audioplayer_1589696897_d65d40a9b5_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    currentPlaylist = playlist;
	    intent.putExtra(Audioplayer_1589696897_d65d40a9b5_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
	    broadcastManager.sendBroadcast(intent);      	
    }
    
    private void broadcastError(String filename, String playlistId) {
	    Intent intent = new Intent();
	    intent.setAction(Audioplayer_1589696897_d65d40a9b5_PlaylistManager.BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
  	    // The status name tells receivers which job failed and how, since load, expand and save
  	    // errors all share this one action.
  	    intent.putExtra(Audioplayer_1589696897_d65d40a9b5_PlaylistManager.EXTRA_STATUS, status.name());
 	    if( filename != null ) {
		    intent.putExtra(Audioplayer_1589696897_d65d40a9b5_PlaylistManager.EXTRA_FILENAME, filename);
	    } 	    
 	    if( playlistId != null ) {
		    intent.putExtra(Audioplayer_1589696897_d65d40a9b5_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
	    }
	    broadcastManager.sendBroadcast(intent);    	
    }
}
