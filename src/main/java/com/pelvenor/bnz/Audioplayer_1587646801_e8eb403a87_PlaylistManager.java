/*
 * Runs playlist work on the IntentService worker thread. A LOAD request reads a stored playlist
 * file and checks its age. An EXPAND request builds a new playlist from the currently loaded one
 * plus string-array resources, and a SAVE request writes the loaded playlist to a file. Each step
 * records its status in a field and in shared preferences through updateStatus, so readStatus and
 * the is... helpers can query it, and each step reports its outcome as a local broadcast. The
 * static loadedPlaylist links requests: load and expand set it, and expand and save read it.
 */
package com.pelvenor.bnz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Processes playlists in a background thread, broadcasting their status upon
 * exit. Three functions are currently performed:
 * 1. Restoring the playlist from cached storage
 * 2. Adding playlist items from packaged resources
 * 3. Saving the playlist to storage
 */
public class Audioplayer_1587646801_e8eb403a87_PlaylistManager extends IntentService {
	/**
	 * The prefix shared by the action and broadcast names of the manager.
	 */
    public static final String getActionPrefix() { return "com.pelvenor.bnz.Audioplayer_1587646801_e8eb403a87.PlaylistManager."; }
	/**
	 * Set in onCreate; broadcasts sent through it reach only receivers registered with the same
	 * LocalBroadcastManager in this process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Request actions dispatched by onHandleIntent; CANCEL is acted on in onStartCommand instead.
	 */
	private static final String LOAD = "com.pelvenor.bnz.Audioplayer_1587646801_e8eb403a87.PlaylistManager.action.LOAD";
	private static final String EXPAND = "com.pelvenor.bnz.Audioplayer_1587646801_e8eb403a87.PlaylistManager.action.EXPAND";
	private static final String SAVE = "com.pelvenor.bnz.Audioplayer_1587646801_e8eb403a87.PlaylistManager.action.SAVE";
	private static final String CANCEL = "com.pelvenor.bnz.Audioplayer_1587646801_e8eb403a87.PlaylistManager.action.CANCEL";

	/**
	 * Outcome actions sent by the broadcast helpers below; error broadcasts carry the status name
	 * in EXTRA_STATUS.
	 */
	private static final String PLAYLIST_LOADED = "com.pelvenor.bnz.Audioplayer_1587646801_e8eb403a87.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.pelvenor.bnz.Audioplayer_1587646801_e8eb403a87.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.pelvenor.bnz.Audioplayer_1587646801_e8eb403a87.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "com.pelvenor.bnz.Audioplayer_1587646801_e8eb403a87.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR = "com.pelvenor.bnz.Audioplayer_1587646801_e8eb403a87.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys shared by incoming request intents and outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.pelvenor.bnz.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelvenor.bnz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.pelvenor.bnz.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.pelvenor.bnz.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.pelvenor.bnz.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.pelvenor.bnz.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelvenor.bnz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelvenor.bnz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelvenor.bnz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preference key under which updateStatus stores the status name.
	 */
	private static final String STATUS = "STATUS";

	/**
	 * 86400000 ms is 24 hours, the age limit a LOAD request gets when it carries no max-age extra.
	 */
	private static final long LOAD_FILE_IF_TOO_OLD_MILLISECS = 86400000L;
	/**
	 * Zero turns the age check off, because loadPlaylist accepts any age when maxAgeMillis <= 0.
	 */
	private static final long LOAD_FILE_NO_AGE_LIMIT = 0L;

	/**
	 * Static, so it outlives a single service instance within the process; broadcastLoaded,
	 * broadcastExpanded and setLoadedPlaylist assign it.
	 */
	private static Playlist loadedPlaylist;
	static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }

	/**
	 * The status of the last requested operation
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; loadTask holds the file task for both reading and writing.
	 */
	private volatile Playlist.PlaylistBuilder expandTask;
	private volatile Playlist.PlaylistFile loadTask;
	/**
	 * Once set by a CANCEL intent, it stays true for the rest of this service instance, so any
	 * load or expand handled afterwards reports cancellation.
	 */
	private volatile boolean cancelled;
	
    public Audioplayer_1587646801_e8eb403a87_PlaylistManager() {
		// The name is given to IntentService's worker thread.
		super("Audioplayer_1587646801_e8eb403a87_PlaylistManager");
    }

	@Override
    public  void onCreate() {
		super.onCreate();
		// Must run before any intent is handled, since every broadcast helper dereferences
		// broadcastManager.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public  void onDestroy() {
		// While saving, the file task is not marked cancelled; otherwise an active read or write
		// is.
		if (status != PlaylistStatus.SAVING)
			if (loadTask != null && (loadTask.isReading() || loadTask.isWriting()))
				loadTask.mode = Playlist.PlaylistFile.PlaylistStoreMode.CANCELLED;
		// A builder that is running or still pending is cancelled.
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending()))
			expandTask.cancel();
		super.onDestroy();
	}
	
	@Override
	public  int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is caught here on the main thread so it can flag the running task at once.
		// Waiting in the worker queue would delay it until the current request ends.
		if (intent != null && CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loadTask != null)
				loadTask.mode = Playlist.PlaylistFile.PlaylistStoreMode.CANCELLED;
			if (expandTask != null)
				expandTask.cancel();
			// The intent is still handed to super below, so it is queued and reaches
			// onHandleIntent, which ignores it.
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
     * Dispatches the load, expand and save requests.
     *
     * @param intent The IntentService request, see
     *            {@link #createLoadIntent(Context, String)}
     */
	@Override
	protected  void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 hours; createLoadIntent always supplies 0, meaning no limit.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						LOAD_FILE_IF_TOO_OLD_MILLISECS);
				// A missing or empty name gives ERROR_LOADING. A null name is left out of the
				// error broadcast, while an empty one is included.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the read, so any of the three flags yields
					// CANCELLED_LOADING even if a playlist was read.
					if (!this.cancelled &&
							(loadTask == null || !loadTask.isCancelled()) &&
							(expandTask == null || !expandTask.isCancelled())) {
						if (playlist != null) {
							broadcastLoaded(filename, playlist);
						} else {
							// The broadcast carries whatever status loadPlaylist left: NOT_FOUND,
							// STALE or ERROR_LOADING. If the file reported cancelled, the status
							// stays LOADING.
							broadcastNotLoaded(filename);
						}
					} else {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Stays null when no playlist is loaded, so the error broadcast in the final else
				// carries no playlist id.
				String playlistId = null;
				Playlist playlist = null;
				// Works from a snapshot of the static list; title, author, description and
				// category are copied into the builder below.
				Playlist baseList = loadedPlaylist;
				if (baseList != null) {
					playlistId = baseList.id;
					// A missing extra gives id 0, which names no resource, so getStringArray
					// throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving follows only when the flag is true and the name is not empty. A
					// missing name passes this test, but savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean writePlaylistOut = !"".equals(playlistName) && intent.
							getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Checks for a cancel that arrived before building starts.
					if (this.cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseList.id);
						return;
					} else if (baseList != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field before tracks are added, so onStartCommand or
							// onDestroy can cancel it mid-build.
							expandTask = new Playlist.PlaylistBuilder(
									baseList.id,
									baseList.title);
							if (expandTask != null) {
								String files[] = res.getStringArray(filesResId);
								String titles[] = res.getStringArray(titlesResId);
								String descriptions[]= res.getStringArray(descriptionsResId);
								String trackTypes[] = res.getStringArray(trackTypesResId);
								expandTask.title = baseList.title;
								expandTask.author = baseList.author;
								expandTask.description = baseList.description;
								expandTask.category = baseList.category;
								playlist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
							}		
						}
					}
					if (expandTask != null) {
						// Builder cancellation takes precedence over a built result.
						if (expandTask.isCancelled()) {
							updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, baseList.id);
						} else if (playlist != null) {
							updateStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded list; broadcastExpanded then
							// makes it the loaded one.
							AudioService.onPlaylistExpanded(playlist);
							broadcastExpanded(playlist);
							// Runs after the expanded broadcast; savePlaylist moves the status to
							// SAVING and sends its own SAVED or ERROR broadcast.
							if (writePlaylistOut) {
								savePlaylist(playlist, playlistName);
							}
						} else {
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, baseList.id);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, baseList.id);
					}														
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);							
				}
			} else if (SAVE.equals(action)) {
				// Saves the static loadedPlaylist; if none is loaded, savePlaylist reports
				// ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			} else if (CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only if the read was neither cancelled nor failed and the file is fresh
	 * enough; otherwise it returns null with the status set. Example: with maxAgeMillis 86400000
	 * and a timestamp 90000000 ms before now, age is 90000000, which exceeds the limit, so the
	 * status is STALE. A timestamp in the future gives a negative age, which is also STALE unless
	 * the limit is off.
	 */
	private Playlist loadPlaylist(String filename,
			long maxAgeMillis) {
		Playlist playlist = null;
		loadTask = new Playlist.PlaylistFile();
		if (loadTask != null) {
			try {
				// Read before the file is read, so the time spent reading does not add to the age.
				long timeNow = System.currentTimeMillis();
				loadTask.read(this, filename);
				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
					long age = timeNow - loadTask.timestamp;
					if (maxAgeMillis <= 0
							|| (age >= 0 && age <= maxAgeMillis)) {
						playlist = loadTask.toPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						updateStatus(PlaylistStatus.STALE);
					}
				} else if (loadTask.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// Kept in loadTask so a CANCEL intent can reach the write; onDestroy leaves it alone
			// while the status is SAVING.
			loadTask = new Playlist.PlaylistFile(playlist);
			if (loadTask == null) {
				return;
			}
			try {
				loadTask.write(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException ex) {
				// Falls through to the error status below.
				ex.printStackTrace();
			}				
		} 
		// Reached on a null playlist, a null or empty filename, or a failed write.
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field feeds the broadcasts and onDestroy, while the persisted copy lets readStatus
	 * answer from any ContextWrapper.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(STATUS, status);
	}
	
	private void persistStatus(String key, PlaylistStatus value) {				
	    // The preference file is named after the action prefix without its trailing dot; commit
	    // writes it synchronously.
	    SharedPreferences prefs = getSharedPreferences(
	    		getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
	    if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();		
			if (prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				prefsEditor.commit();
			}			
	    }
	}
	
    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it returns the constant whose
     * name was last persisted.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = context.getSharedPreferences(
	    		getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
	    if (prefs != null) {
	    	if (prefs.contains(STATUS)) {
	    		status = PlaylistStatus.valueOf(prefs.
	    				getString(STATUS, PlaylistStatus.UNKNOWN.name()));
	    	}
	    }
	    return  status;
    }

    
    /**
     * Reports whether the last persisted status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a LOAD or EXPAND request is in progress, per the last persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a SAVE or EXPAND request is in progress, per the last persisted status.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	/**
     * Creates an intent that invokes the {@link #onHandleIntent(Intent)}
     * command {@link #LOAD}, which loads the playlist from persistent
     * storage without an age limit
     * 
     * @return the intent
     */
    static Intent createLoadIntent(Context context,
    		String fileName) {
    	// Explicit intent, so only this service receives it.
    	Intent intent = new Intent(LOAD, null, context,
    			Audioplayer_1587646801_e8eb403a87_PlaylistManager.class);
   		intent.putExtra(Audioplayer_1587646801_e8eb403a87_PlaylistManager.EXTRA_FILENAME, fileName);
		intent.putExtra(Audioplayer_1587646801_e8eb403a87_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				LOAD_FILE_NO_AGE_LIMIT);
    	return intent;
    }

    private void broadcastLoaded(String fileName, Playlist playlist) {
    	if (playlist != null) {
	     	Intent broadcast = new Intent();
	    	broadcast.setAction(PLAYLIST_LOADED);
	    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    	// Set before sending, so receivers that call getLoadedPlaylist see the new playlist.
	    	loadedPlaylist = playlist;
	    	broadcast.putExtra(EXTRA_FILENAME, fileName);
	    	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    	broadcastManager.sendBroadcast(broadcast);
    	}
    }

    private void broadcastNotLoaded(String fileName) {
     	Intent broadcast = new Intent();
    	broadcast.setAction(PLAYLIST_NOT_LOADED);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	// Carries the current status field, e.g. NOT_FOUND or STALE as left by loadPlaylist.
    	broadcast.putExtra(EXTRA_STATUS, status.name());
    	broadcast.putExtra(EXTRA_FILENAME, fileName);
    	broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastExpanded(Playlist playlist) {
    	if (playlist != null) {
	     	Intent broadcast = new Intent();
	    	broadcast.setAction(PLAYLIST_EXPANDED);
	    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    	// Replaces the loaded playlist with the expanded one before receivers are notified.
	    	loadedPlaylist = playlist;
	    	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    	broadcastManager.sendBroadcast(broadcast);
    	}
    }
    
    private void broadcastSaved(String fileName) {
     	Intent broadcast = new Intent();
    	broadcast.setAction(PLAYLIST_SAVED);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(EXTRA_FILENAME, fileName);
    	broadcastManager.sendBroadcast(broadcast);    	
    }

    /**
     * Null filename or id extras are omitted, so receivers see them as absent rather than null.
     */
    private void broadcastError(String fileName, String playlistId) {
     	Intent broadcast = new Intent();
    	broadcast.setAction(ERROR);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(EXTRA_STATUS, status.name());    	
    	if (fileName != null) {
    		broadcast.putExtra(EXTRA_FILENAME, fileName);    	    		
    	}
    	if (playlistId != null) {
    		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);    	    		
    	}
    	broadcastManager.sendBroadcast(broadcast);    	
    }
    
}
