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

/**
 * Intents are handled one at a time on the IntentService worker thread, while CANCEL is also
 * caught on the main thread in onStartCommand so it can stop the job in progress. The mutable
 * fields are volatile because both threads touch them.
 */
public class Audioplayer_1587646350_64fc22c5b3_PlaylistManager extends IntentService
{

	// Prefix for intent actions
	private static final String ACTION_PREFIX =
		"com.pelvenor.bnz.Audioplayer_1587646350_64fc22c5b3.PlaylistManager.";
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	// Prefix for intent extras
	private static final String EXTRA_PREFIX =
		"com.pelvenor.bnz.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * The extras use EXTRA_PREFIX both on intents sent to this service and on the broadcasts it
	 * sends.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	private static final String BROADCAST_PREFIX =
		"com.pelvenor.bnz.Audioplayer_1587646350_64fc22c5b3.PlaylistManager.broadcast.";
	
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static, so a loaded or expanded playlist outlives this service instance and other classes in
	 * the package can read it.
	 */
	private static Playlist currentPlaylist = null;
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	volatile private Playlist.PlaylistFile playlistFile = null;

	volatile private Playlist.PlaylistBuilder playlistBuilder = null;

	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	volatile private boolean cancelled = false;
	
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	public void onDestroy()
	{
		// Stop a file read/write still in progress (unless saving) and any running expansion
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isReading() || playlistFile.isWriting()) {
					playlistFile.mode = Playlist.PlaylistFile.PlaylistStoreMode.CANCELLED;
				}
			}
		}
		if (playlistBuilder != null) {
			if (playlistBuilder.isRunning() || playlistBuilder.isPending()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}
	
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Nothing clears this flag, so later LOAD or EXPAND intents handled by this same
				// instance are reported as cancelled.
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.mode = Playlist.PlaylistFile.PlaylistStoreMode.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// Stopping leads to onDestroy, which also cancels any file or builder work still
				// running.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	public Audioplayer_1587646350_64fc22c5b3_PlaylistManager()
	{
		super("Audioplayer_1587646350_64fc22c5b3_PlaylistManager");
	}
	
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// nothing to do; already cancelled
			}
			else if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
				// A null or empty filename ends in ERROR_LOADING, and the broadcast carries no
				// filename extra for a null name.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// This check runs after the load because cancel arrives from the main thread while
				// loadPlaylist runs here.
				if ((cancelled) ||
					((playlistFile != null) && (playlistFile.isCancelled())) ||
					((playlistBuilder != null) && (playlistBuilder.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so receivers calling getCurrentPlaylist see the new
					// playlist.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(loadedIntent);
					return;
				}
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Status is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(notLoadedIntent);
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				// The four resource IDs default to 0. Resources.getStringArray throws
				// NotFoundException for an invalid ID, so callers must supply all four.
				final int filesResId =
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId =
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descResId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test. savePlaylist then reports
				// ERROR_SAVING.
				final boolean save =
					((!"".equals(filename)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else {
					final Resources res = getResources();
					if (res != null) {
						playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if (playlistBuilder != null) {
							final String files[] = res.getStringArray(filesResId);
							final String titles[] = res.getStringArray(titlesResId);
							final String desc[] = res.getStringArray(descResId);
							final String trackTypes[] = res.getStringArray(trackTypesResId);
							final Playlist.PlaylistBuilder builder = playlistBuilder;
							builder.description = playlist.description;
							builder.category = playlist.category;
							builder.author = playlist.author;
							builder.title = playlist.title;
							expandedPlaylist = builder.addTracks(files, titles, desc, trackTypes).build();
						}
					}
				}
				// The builder can be cancelled from onStartCommand or onDestroy while building, so
				// the result is checked afterwards.
				if ((playlistBuilder != null) && (playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast so receivers see the expanded playlist. Saving
					// happens only after this broadcast.
					currentPlaylist = expandedPlaylist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(expandedIntent);
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// A null current playlist or an empty filename makes savePlaylist report
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}
	
	/**
	 * Load a playlist from a file
	 *
	 * @param filename File to be loaded
	 * @param maxAgeMillis Maximum allowable age of the file
	 * @return The playlist loaded from the file; null if not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				final long timeNow = System.currentTimeMillis();
				playlistFile.read(this, filename);
				if ((playlistFile.isCancelled()) || (playlistFile.hasFailed())) {
					if (playlistFile.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist; // give up now
				}
				long fileAge = timeNow - playlistFile.timestamp;
				// A maxAgeMillis of 0 or less turns off the age check. A negative fileAge, from a
				// timestamp later than now, counts as stale.
				if ((maxAgeMillis <= 0L) ||
					((fileAge >= 0L) && (fileAge <= maxAgeMillis))) {
					// load playlist into object
					playlist = playlistFile.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Save a playlist to a file
	 *
	 * @param playlist The playlist to be saved
	 * @param filename The file name to be saved to
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) &&
			(filename != null) &&
			(!"".equals(filename))) {

			// instantiate the playlist write task
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) return;
			try {
				playlistFile.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException during the
		// write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Helper method to persist the playlist manager's current status
	 * 
	 * @param status Current status
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// The status is persisted so the static helpers can read it from an activity without a
		// reference to this service.
		saveStatusPreference("STATUS", status);
	}
	
	/**
	 * Helper method to persist the status
	 * 
	 * @param name Preference key
	 * @param status Status value to persist
	 */
	private void saveStatusPreference(String name, PlaylistStatus status)
	{
		// The file name must match the one in getStatus, or the status written here is never read.
		SharedPreferences sharedPrefs =
			getSharedPreferences(
				"com.pelvenor.bnz.Audioplayer_1587646350_64fc22c5b3.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			// open an editor on the preferences
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				// update the required persisted preference
				prefsEditor.putString(name, status.name());
				// commit the changes to persisted storage
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Helper method to read the persisted status
	 * 
	 * @param context Context wrapper (activity or service)
	 * @return PlaylistStatus value read from persisted storage
	 * (if there is no persisted status, return UNKNOWN)
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs =
			context.getSharedPreferences(
				"com.pelvenor.bnz.Audioplayer_1587646350_64fc22c5b3.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				// Stored strings must be PlaylistStatus constant names. Renaming a constant makes
				// an older stored value throw IllegalArgumentException here.
				status = PlaylistStatus.valueOf(
					sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Helper method to test whether the playlist manager is busy expanding a playlist
	 * 
	 * @param context Context wrapper (activity or service)
	 * @return true if the playlist manager is expanding, else false
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Helper method to test whether the playlist manager is busy loading or expanding
	 *
	 * @param context Context wrapper (activity or service)
	 * @return true if the playlist manager is loading or expanding, else false
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Helper method to test whether the playlist manager is busy saving or expanding
	 *
	 * @param context Context wrapper (activity or service)
	 * @return true if the playlist manager is saving or expanding, else false
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Create an intent to load a playlist from a file
	 *
	 * @param context Calling activity or service
	 * @param filename File to be loaded
	 * @return Intent that can be used to start the service
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587646350_64fc22c5b3_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no stale file check
		return intent;
	}
	
	/**
	 * Broadcast that a playlist has been saved
	 * 
	 * @param filename File the playlist was saved to
	 */
	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Broadcast that an error has occurred
	 * 
	 * @param filename File involved, or null
	 * @param playlistId Playlist involved, or null
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

}
