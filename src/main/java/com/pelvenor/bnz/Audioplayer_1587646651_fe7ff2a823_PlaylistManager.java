/*
 * An IntentService that runs load, expand and save requests for playlists one at a time on its
 * worker thread, while cancel requests are acted on at once in onStartCommand on the main thread
 * by flagging the service and the current loader or expander. Load reads a file through a
 * PlaylistFile, rejects it when older than a maximum age, and hands the result to AudioService.
 * Expand builds a playlist from four string-array resources, using the static current playlist as
 * a template, and can save it afterwards; save writes the current playlist. Every stage change
 * goes through setStatus, which mirrors the status into private shared preferences so that static
 * helpers can query it from other components, and each outcome is reported by a local broadcast.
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

/**
 * Service that loads, expands and saves playlists. Results are reported
 * through local broadcasts, and the current status is also persisted in
 * shared preferences so it can be read from outside the service.
 */
public class Audioplayer_1587646651_fe7ff2a823_PlaylistManager extends IntentService
{ 
	/**
	 * Touched by both the worker thread and onStartCommand/onDestroy on the main thread, hence
	 * volatile; replaced by each load and each save.
	 */
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Created only by the expand action, so it stays null until an expand has run.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel request on the main thread; the worker checks it between the steps of load
	 * and expand.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it is shared by every instance: it is the template for expand and save, and it is
	 * replaced by the loaded and expanded broadcasts.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1587646651_fe7ff2a823_PlaylistManager() {
		super("Audioplayer_1587646651_fe7ff2a823_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	} 
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}	
	@Override
	public void onDestroy() {
		// Writes are left running, so a save in progress is not cut off when the service is
		// destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) { 
			loader.mode = Playlist.PlaylistFile.PlaylistStoreMode.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) { 
			expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches a job that
		// is already running; super still queues the cancel intent, which onHandleIntent then
		// ignores.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) { 
				cancelled = true;
				if (loader != null) {
					loader.mode = Playlist.PlaylistFile.PlaylistStoreMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillis);
				// A cancel can arrive during the read, so the flags are checked afterwards; this
				// replaces the LOADING status that loadPlaylist leaves behind on cancel.
				if (cancelled || (loader != null && loader.isCancelled()) 
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}				
				if (playlist != null) {
					sendLoadedBroadcast(playlist, filename);
					return;
				}
				// Reached when loadPlaylist returned null for a stale, missing or unreadable file;
				// the status it set travels in the broadcast.
				sendNotLoadedBroadcast(filename);
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so that a later change to the static field cannot mix two
				// playlists in one expansion.
				final Playlist template = currentPlaylist;
				String uuid;
				int filesResourceId = 0;
				int titlesResourceId = 0;
				int descriptionsResourceId = 0;
				int trackTypesResourceId = 0;
				boolean saveAfterExpanding = false;
				String filename = "";
				if (template == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				uuid = template.id;
				filesResourceId = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResourceId = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResourceId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResourceId = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving; a null filename passes this test, and
				// savePlaylist then rejects it with ERROR_SAVING.
				saveAfterExpanding = !("".equals(filename)) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				playlist = null;
				// Catches a cancel that arrived before the builder was created.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, template.id);
					return;
				} else if (template != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistBuilder(template.id, 
								template.title);
						if (expander != null) {
							// Each id is read from the intent with a default of 0 and must name a
							// string-array resource; the four arrays are passed together to
							// addTracks.
							String[] files = 
									resources.getStringArray(filesResourceId);
							String[] titles
									= resources.getStringArray(titlesResourceId);
							String[] descriptions
									= resources.getStringArray(descriptionsResourceId);
							String[] trackTypes
									= resources.getStringArray(trackTypesResourceId);
							expander.author = template.author;
							expander.title = template.title;
							expander.description = template.description;
							expander.category = template.category;
							playlist = expander.addTracks(files, titles, 
									descriptions, trackTypes).build();
						} 
					} 
				} 
				// The builder can be cancelled from the main thread while addTracks or build runs.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, uuid);
					return;
				}					
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the expanded playlist.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						sendExpandedBroadcast(playlist);
					}
					// Saving comes after the expanded broadcast, so the status moves EXPANDED,
					// then SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				sendErrorBroadcast(null, uuid);
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the last load or expand left in the static field.
				final Playlist template = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(template, filename);
				return;
			}
			if (ACTION_CANCEL.equals(action)) { 
				return;	// Nothing to do - already cancelled in onStartCommand()
			}
		}
	}
	/**
	 * Returns null when the load is cancelled, fails, is stale or missing, or hits an I/O error.
	 * Cancel leaves the status at LOADING; failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Stored in the shared field so that a cancel or onDestroy on the main thread can reach
		// this read.
		loader = new Playlist.PlaylistFile();
		Playlist playlist = null;
		if (loader == null) {
			return null;
		}
		try {
			// Taken before the read, so the age is measured against the request time, not against
			// when the read finishes.
			final long currentTimeMillis = System.currentTimeMillis();
			loader.read(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			final long playlistAge = currentTimeMillis - loader.timestamp; 
			// With the default of 86,400,000 ms, a file stamped 25 hours ago has age 90,000,000
			// and is STALE; a timestamp in the future gives a negative age and is also STALE. A
			// maxAge of 0 or less skips the check.
			if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	private void savePlaylist(Playlist template, String filename) {
		// Requires a playlist and a non-empty filename; otherwise reports ERROR_SAVING with the
		// filename, which may be null.
		if (template == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the shared loader; the SAVING status set above is what stops onDestroy from
		// cancelling this write.
		loader = new Playlist.PlaylistFile(template);
		if (loader == null) {
			return;
		}
		try {
			loader.write(this, filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVED);
		sendSavedBroadcast(filename);
	}
	private void setStatus(PlaylistStatus status) {
		// The field feeds the broadcasts, while the stored copy serves readers outside the
		// service.
		this.status = status;
		storeStatus(KEY_STATUS, status);
	}
	private void storeStatus(String key, PlaylistStatus value) {
		final SharedPreferences sharedPreferences 
			= getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is on disk before the worker
				// moves on to the next step.
				editor.commit();
			}
		}
	}
	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name that matches no enum
	 * constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = 
			context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE); 
		if (sharedPreferences != null 
				&& sharedPreferences.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	/**
	 * These helpers read the persisted status, so callers need no reference to a running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context); 
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context); 
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audioplayer_1587646651_fe7ff2a823_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so a file opened through this intent loads
		// whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	private void sendSavedBroadcast(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelvenor.bnz.Audioplayer_1587646651_fe7ff2a823.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.pelvenor.bnz.Audioplayer_1587646651_fe7ff2a823.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.pelvenor.bnz.Audioplayer_1587646651_fe7ff2a823.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelvenor.bnz.Audioplayer_1587646651_fe7ff2a823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.pelvenor.bnz.Audioplayer_1587646651_fe7ff2a823.PlaylistManager.broadcast.ERROR";
	/**
	 * Besides broadcasting, this replaces the static current playlist; receivers get only the id
	 * and must read the playlist through getCurrentPlaylist.
	 */
	private void sendExpandedBroadcast(Playlist playlist) { 
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT); 
		currentPlaylist = playlist;
		final String UUID = playlist.id;
		broadcast.putExtra(EXTRA_PLAYLIST_ID, UUID);
		broadcaster.sendBroadcast(broadcast);
	}
	private void sendLoadedBroadcast(Playlist playlist, String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT); 
		// Publishing the playlist before sending lets a receiver that reacts to the broadcast find
		// it in the static field.
		currentPlaylist = playlist;
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(broadcast);
	}
	private void sendNotLoadedBroadcast(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the reason set by loadPlaylist, such as STALE or NOT_FOUND.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}
	private void sendErrorBroadcast(String filename, String uuid) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The filename and the id are each added only when non-null, so receivers must allow for
		// either to be absent.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (uuid != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, uuid);
		}
		broadcaster.sendBroadcast(broadcast);
	}
	static final String  KEY_STATUS = "STATUS";
	private static final String PREFERENCES_NAME = "com.pelvenor.bnz.Audioplayer_1587646651_fe7ff2a823.PlaylistManager";
	/**
	 * Each factor is cast to long, so the product of 86,400,000 is computed in long arithmetic.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = (long)60 * (long)60 * (long)24 * (long)1000;
		// = 24 hours
	private static final String ACTION_PREFIX = getActionPrefix();
	/**
	 * ACTION_PREFIX is declared above these, so it is already set when they are built during class
	 * initialization; placed below them it would still be null and give "nullaction.LOAD".
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Extras use a different prefix from the actions, so intents built elsewhere must use these
	 * exact keys.
	 */
	private static final String EXTRA_PREFIX = "com.pelvenor.bnz.PlaylistManager.";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static String getActionPrefix() {
		return "com.pelvenor.bnz.Audioplayer_1587646651_fe7ff2a823.PlaylistManager.";
	}
}
