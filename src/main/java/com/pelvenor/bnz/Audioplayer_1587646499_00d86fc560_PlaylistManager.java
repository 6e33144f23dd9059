/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: loading a
 * playlist file, expanding the current playlist from resource string arrays, and saving a playlist
 * to a file. Each step records a PlaylistStatus both in a volatile field and in SharedPreferences,
 * so other components can query progress through the static helpers. Outcomes are announced with
 * LocalBroadcastManager, and AudioService is told of loaded and expanded playlists. The static
 * currentPlaylist links the steps: a load or expand sets it, and a later expand or save reads it.
 * Cancel intents are handled on the main thread in onStartCommand, which flags the store and
 * builder currently in use.
 */
package com.pelvenor.bnz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1587646499_00d86fc560_PlaylistManager extends IntentService {
	/**
	 * Used as the SharedPreferences file name and as the base of every action and broadcast action
	 * name.
	 */
	private static final String PREFERENCES_PREFIX = "com.pelvenor.bnz.Audioplayer_1587646499_00d86fc560.PlaylistManager";
	private static final String PATH_FROM_PACKAGE = "com.pelvenor.bnz";
	private static final PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Volatile because the worker thread writes it while onDestroy and the broadcasts read it;
	 * this field is the source of the status name sent in broadcasts.
	 */
	private volatile PlaylistStatus status = DEFAULT_STATUS;
	private volatile Playlist.PlaylistFile playlistStore; // currently being loaded or saved
	private volatile Playlist.PlaylistBuilder playlistBuilder; // currently being expanded
	/**
	 * Only ever set to true, so once a cancel arrives, any expand or load still handled by this
	 * service instance reports a cancellation.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so it is shared across service instances; expand and save read it, and a successful
	 * load or expand replaces it.
	 */
	private static Playlist currentPlaylist;
	
	public Audioplayer_1587646499_00d86fc560_PlaylistManager() {
		super("Audioplayer_1587646499_00d86fc560_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1587646499_00d86fc560_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return Audioplayer_1587646499_00d86fc560_PlaylistManager.currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The builder is cancelled whatever the status, while the file store is flagged only when no
	 * save is in progress, so a running write can finish.
	 */
	@Override
	public void onDestroy() {
		/*
		 * - unless saving, stop loading or saving the playlist file
		 * - stop expanding the playlist
		 */
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting())) {
				playlistStore.mode = Playlist.PlaylistFile.PlaylistStoreMode.CANCELLED;
			}
		}
		if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel can reach the store and
	 * builder while onHandleIntent is still busy with an earlier intent; the cancel intent is
	 * still passed on and later reaches onHandleIntent, which does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.mode = Playlist.PlaylistFile.PlaylistStoreMode.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// get extras from intent
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 86,400,000 ms; createLoadIntent always sends 0, which turns the
				// age check off in loadPlaylist.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // default: one day
	
				handleActionLoad(filename, maxAgeMilliSecs);
			} else if (ACTION_EXPAND.equals(action)) {
				// expand the current playlist and cache the files
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = Audioplayer_1587646499_00d86fc560_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename =  intent.getStringExtra(EXTRA_FILENAME);
					// For a null filename, "".equals(null) is false, so the flag alone decides;
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					final boolean saveAfterExpanding =
							(! "".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// A cancel received before this point skips building entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastPlaylistExpandingError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							this.playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (playlistBuilder != null) {
								// A resource id missing from the intent defaults to 0, which
								// getStringArray rejects with Resources.NotFoundException.
								final String[] filenames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// copy original playlist's attributes
								playlistBuilder.description = playlist.description;
								playlistBuilder.category = playlist.category;
								playlistBuilder.author = playlist.author;
								playlistBuilder.title = playlist.title;
								// The four arrays are passed as parallel lists, one entry per
								// track.
								expandedPlaylist =
										playlistBuilder.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after build, so a cancel that arrives during addTracks reports
					// CANCELLED_EXPANDING even if a playlist was built.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastPlaylistExpandingError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							// broadcast an intent that may be received by the activity's broadcast listener
							final Intent expandedIntent = new Intent();
							// This action has no constant; receivers must match the prefix plus
							// ".broadcast.PLAYLIST_EXPANDED".
							expandedIntent.setAction(PREFERENCES_PREFIX + ".broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers that call getCurrentPlaylist
							// see the expanded playlist.
							setCurrentPlaylist(expandedPlaylist);
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastPlaylistExpandingError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastPlaylistExpandingError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; if none has been set, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = Audioplayer_1587646499_00d86fc560_PlaylistManager.currentPlaylist;
				// get extras from intent
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do - cancelling is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * The three checks cover cancels that reach the service flag, the file store, or a leftover
	 * builder. When the load fails, the NOT_LOADED broadcast carries whatever status loadPlaylist
	 * left. A null or empty name is reported as ERROR_LOADING through the ERROR broadcast.
	 */
	private void handleActionLoad(String filename, long maxAgeMilliSecs) {
		if (filename != null && ! "".equals(filename)) {
			final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
			if (! cancelled && (playlistStore == null || ! playlistStore.isCancelled())
					&& (playlistBuilder == null || ! playlistBuilder.isCancelled())) {
				if (playlist != null) {
					// broadcast an intent that may be received by the activity's broadcast listener
					final Intent intent = new Intent();
					intent.setAction(EXTRA_PLAYLIST_LOADED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					intent.putExtra(EXTRA_FILENAME, filename);
					intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(intent);
				} else {
					final Intent intent = new Intent();
					intent.setAction(EXTRA_PLAYLIST_NOT_LOADED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is NOT_FOUND, STALE or ERROR_LOADING.
					intent.putExtra(EXTRA_STATUS, status.name());
					intent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(intent);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastPlaylistExpandingError(filename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastPlaylistExpandingError(filename, null);
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		playlistStore = new Playlist.PlaylistFile();
		Playlist playlist = null;
		if (playlistStore != null) {
			try {
				// Captured before reading, so the time the read takes is not counted in the file's
				// age.
				final long now = System.currentTimeMillis();
				playlistStore.read(this, filename);
				// On a cancelled read the status stays LOADING and null is returned.
				if (playlistStore.isCancelled()) {
					// we attempted to load a playlist but aborted
					// no need to do anything here
				} else if (playlistStore.hasFailed()) {
					// the file could not be read
					// don't use it
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					final long age = (now - playlistStore.timestamp);
					// A limit of 0 or less accepts any age. Otherwise a timestamp in the future
					// (negative age) is STALE, and so is one older than the limit: with a limit of
					// 86,400,000 and a file written 90,000,000 ms ago, the playlist is not used.
					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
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
	 * Success requires a non-null playlist, a non-empty name and a write that throws no
	 * IOException; every other path ends in ERROR_SAVING plus an ERROR broadcast naming the file.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean success = false;
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.playlistStore = new Playlist.PlaylistFile(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (! success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastPlaylistExpandingError(filename, null);
		}
	}
	
	/**
	 * Every change is persisted so the static queries, which only see SharedPreferences, stay in
	 * step with the field.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS_KEY, status);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_PREFIX, Context.MODE_PRIVATE);
		if (preferences != null) {
	        SharedPreferences.Editor editor = preferences.edit();
	        if (editor != null) {
	        	editor.putString(key, value.name());
	        	// commit writes synchronously on the worker thread, so the stored status is up to
	        	// date before the broadcast that usually follows.
	        	editor.commit();
	        }
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus value = DEFAULT_STATUS;
	    SharedPreferences preferences =
	    		context.getSharedPreferences(PREFERENCES_PREFIX, Context.MODE_PRIVATE);
	    if (preferences != null && preferences.contains(STATUS_KEY)) {
	    	value = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, DEFAULT_STATUS.name()));
	    }
	    return value;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		PlaylistStatus status =
				getStatus(context);
		// Only EXPANDING counts; the file is not consulted beyond the stored status.
		if (status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean loading = false;
		PlaylistStatus status =
				getStatus(context);
		// Reads the stored status once and checks it against both values.
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			loading = true;
		}
		return loading;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean saving = false;
		PlaylistStatus status =
				getStatus(context);
		// Reads the stored status once and checks it against both values.
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			saving = true;
		}
		return saving;
	}
	
	/**
	 * Adds a trailing dot to the prefix, for callers that build names under it.
	 */
	public static String getPrefix() {
		return PREFERENCES_PREFIX + ".";
	}

	// Actions that this service can receive
	
	private static final String ACTION_LOAD = createAction("LOAD");
	/**
	 * Each action is the prefix plus ".action." and the name, for example the prefix followed by
	 * ".action.EXPAND".
	 */
	private static final String ACTION_EXPAND = createAction("EXPAND");
	private static final String ACTION_SAVE = createAction("SAVE");


	private static final String ACTION_CANCEL = createAction("CANCEL");
	
	// extra params we use or receive
	private static final String EXTRA_PLAYLIST_ID =
			PATH_FROM_PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Extra keys are built from the package path, not from the preferences prefix, so they differ
	 * from the action names.
	 */
	private static final String EXTRA_FILENAME =
			PATH_FROM_PACKAGE + ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			PATH_FROM_PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
			PATH_FROM_PACKAGE + ".PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID =
			PATH_FROM_PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			PATH_FROM_PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			PATH_FROM_PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			PATH_FROM_PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			PATH_FROM_PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// broadcasts this service sends
	private static final String EXTRA_PLAYLIST_ERROR =
			PREFERENCES_PREFIX + ".broadcast.ERROR";
	/**
	 * These are broadcast action names; the one ERROR action serves load, expand and save
	 * failures, and receivers tell them apart by the STATUS extra.
	 */
	private static final String EXTRA_PLAYLIST_LOADED =
			PREFERENCES_PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String EXTRA_PLAYLIST_NOT_LOADED =
			PREFERENCES_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String EXTRA_PLAYLIST_SAVED =
			PREFERENCES_PREFIX + ".broadcast.PLAYLIST_SAVED";
	
	/**
	 * Creates an intent that loads a playlist - a serialized file of a Playlist object
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587646499_00d86fc560_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A value of 0 makes loadPlaylist accept the file whatever its timestamp.
		long maxAgeMilliSecs = 0;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliSecs);
		return intent;
	}

	// Broadcasts this service sends
	
	private void broadcastPlaylistSaved(String filename) {
		// broadcast an intent that may be received by the activity's broadcast listener
		final Intent intent = new Intent();
		final String action = Audioplayer_1587646499_00d86fc560_PlaylistManager.EXTRA_PLAYLIST_SAVED;
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sends the current status name with every error, so receivers can tell, for example,
	 * CANCELLED_LOADING from ERROR_SAVING; the filename and id extras are added only when
	 * non-null.
	 */
	private void broadcastPlaylistExpandingError(String filename, String id) {
		// broadcast an intent that may be received by the activity's broadcast listener
		final Intent intent = new Intent();
		final String action = Audioplayer_1587646499_00d86fc560_PlaylistManager.EXTRA_PLAYLIST_ERROR;
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		localBroadcastManager.sendBroadcast(intent);
	}


	/**
	 * For "SAVE" this gives the prefix followed by ".action.SAVE".
	 */
	private static String createAction(String action) {
		return PREFERENCES_PREFIX + "." + "action" + "." + action;
	}
}
