/*
 * Runs playlist loading, expanding and saving one request at a time on a worker thread, driven by
 * LOAD, EXPAND, SAVE and CANCEL intents. Each step records a PlaylistStatus both in memory and in
 * private SharedPreferences, so other components can poll progress through readStatus and its
 * helpers without binding to the service. Results go out as local broadcasts and, for a fresh load
 * or an expansion, to AudioService, while the static current playlist is the input for EXPAND and
 * SAVE. CANCEL is caught on the main thread and reaches the worker through volatile fields holding
 * the active file store and builder.
 */
package com.pelvenor.bnz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.pelvenor.bnz.Playlist.PlaylistBuilder;
import com.pelvenor.bnz.Playlist.PlaylistFile;
import com.pelvenor.bnz.Playlist.PlaylistFile.PlaylistStoreMode;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Queued intents are handled in order by onHandleIntent on one worker thread, while onStartCommand
 * and onDestroy run on the main thread.
 */
public class AudioplayerPlaylistManager extends IntentService {

	/**
	 * Static, so it is shared by every instance of the service; EXPAND and SAVE read it, and
	 * successful load and expand broadcasts replace it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread writes these fields while the main-thread callbacks read
	 * them to cancel work.
	 */
	private volatile PlaylistStatus status;
	private volatile PlaylistFile playlistStore;
	private volatile PlaylistBuilder playlistBuilder;
	/**
	 * Once set by a CANCEL intent it is never cleared, so for the rest of this instance's life
	 * every EXPAND and every LOAD ends as cancelled.
	 */
	private volatile boolean cancelled;

	// Signals
	private LocalBroadcastManager broadcaster;

	public AudioplayerPlaylistManager() {
		super("Audioplayer_1587641028_da65ab1962_PlaylistManager");
		// Only the in-memory value starts as UNKNOWN; the preferences keep whatever was last
		// written until the first setStatus call.
		status = PlaylistStatus.UNKNOWN;
	}

	static void setCurrentPlaylist(Playlist p) {
		AudioplayerPlaylistManager.currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return AudioplayerPlaylistManager.currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every broadcast method uses it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish its write; only a load's read or write is stopped
		// by switching the store's mode.
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null)) {
			if (playlistStore.isReading() || playlistStore.isWriting()) {
				playlistStore.mode = PlaylistStoreMode.CANCELLED;
			}
		}
		if (playlistBuilder != null) {
			if (playlistBuilder.isRunning() || playlistBuilder.isPending()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Checked here, before the intent joins the queue, so the cancel reaches the running job
		// instead of waiting behind it.
		if ((intent != null) && (AudioplayerPlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.mode = PlaylistStoreMode.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued and later reaches onHandleIntent, whose CANCEL branch
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((AudioplayerPlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(AudioplayerPlaylistManager.getExtraPrefix() + "extra.FILENAME");
				// The default is 24 hours, 86,400,000 ms; a value of 0 or less accepts a stored
				// copy of any age.
				long maxAgeMilliSecs = intent.getLongExtra(AudioplayerPlaylistManager.getExtraPrefix() + "extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				// A missing or empty name fails at once with ERROR_LOADING, without creating a
				// file store.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist p = loadPlaylist(filename, maxAgeMilliSecs);
					// Checked after the load returns, so a read that completed may already have
					// reached AudioService before the cancel is reported.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						broadcastPlaylistLoaded(p, filename);
					} else {
						// A null playlist covers STALE, NOT_FOUND and read failures; the broadcast
						// carries the status that tells them apart.
						broadcastPlaylistNotLoaded(filename);
					}
				}
			} else if ((AudioplayerPlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist p = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				String filename = null;
				if (p != null) {
					// Each absent id defaults to 0 and is still passed to getStringArray, so
					// callers must supply all four string-array resources.
					final int filesArrayId = intent.getIntExtra(AudioplayerPlaylistManager.getExtraPrefix() + "extra.FILES_RES_ID", 0);
					final int titlesArrayId = intent.getIntExtra(AudioplayerPlaylistManager.getExtraPrefix() + "extra.TITLES_RES_ID", 0);
					final int descriptionsArrayId = intent.getIntExtra(AudioplayerPlaylistManager.getExtraPrefix() + "extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesArrayId = intent.getIntExtra(AudioplayerPlaylistManager.getExtraPrefix() + "extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra(AudioplayerPlaylistManager.getExtraPrefix() + "extra.FILENAME");
					// Only an empty name disables saving; a null name with the flag set still
					// tries to save, which then ends in ERROR_SAVING after the expand succeeds.
					boolean save =
							("".equals(filename)) ? false : intent.getBooleanExtra(AudioplayerPlaylistManager.getExtraPrefix() + "extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else if (p != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field so a CANCEL or onDestroy on the main thread can
							// stop the build.
							if ((playlistBuilder = new PlaylistBuilder(p.id, p.title)) != null) {
								String[] filesArray = res.getStringArray(filesArrayId);
								String[] titlesArray = res.getStringArray(titlesArrayId);
								String[] descriptionsArray = res.getStringArray(descriptionsArrayId);
								String[] trackTypeStringsArray = res.getStringArray(trackTypesArrayId);
								// Metadata is copied from the current playlist, while the tracks
								// come only from the four resource arrays.
								playlistBuilder.title = p.title;
								playlistBuilder.author = p.author;
								playlistBuilder.description = p.description;
								playlistBuilder.category = p.category;
								expandedPlaylist = playlistBuilder.addTracks(filesArray, titlesArray, descriptionsArray, trackTypeStringsArray).build();
							}
						}
					}
					// A cancelled builder reports CANCELLED_EXPANDING even if a playlist was built.
					if (playlistBuilder != null && (playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, and receivers get its id.
						// Saving runs only after both.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, p.id);
					}
				} else {
					// Reached when no current playlist exists, so neither filename nor id can be
					// reported.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((AudioplayerPlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; when none exists, savePlaylist reports
				// ERROR_SAVING.
				Playlist p = AudioplayerPlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(AudioplayerPlaylistManager.getExtraPrefix() + "extra.FILENAME");
				savePlaylist(p, filename);
			} else if ((AudioplayerPlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
			}
		}
	}

	/**
	 * Publishes the new store in the field before reading so cancellation can reach it, and
	 * returns a playlist only when the stored copy is FRESH, otherwise null with the reason left
	 * in the status.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMilliSecs) {
		playlistStore = new PlaylistFile();
		Playlist p = null;
		if (playlistStore != null) {
			try {
				// Taken before the read, so time spent reading does not add to the computed age.
				long now = System.currentTimeMillis();
				playlistStore.read(this, filename);
				if (playlistStore.isCancelled()) {
					// Cancelled
				} else if (!playlistStore.hasFailed()) {
					// Age of the stored copy. A timestamp in the future gives a negative age and
					// counts as stale. Example: an age of 3,600,000 against 86,400,000 gives FRESH.
					long age = now - playlistStore.timestamp;
					if ((maxAgeMilliSecs <= 0) || ((age >= 0) && (age <= maxAgeMilliSecs))) {
						// Only a fresh copy is converted and sent to AudioService; a stale one is
						// read but discarded.
						p = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass and would otherwise be
				// swallowed as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Reports ERROR_SAVING for a null playlist or a null or empty name; otherwise writes through a
	 * new store and reports SAVED or, after an IOException, ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist p, final String filename) {
		if ((p == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Published in the field so a CANCEL arriving during the write can mark it cancelled.
		playlistStore = new PlaylistFile(p);
		if (playlistStore == null) {
			return;
		} else {
			try {
				playlistStore.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only when the write threw, since success returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the in-memory copy used by broadcasts in step with the persisted copy read by other
	 * components.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		putStatus("STATUS", s);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences sp = this.getSharedPreferences(AudioplayerPlaylistManager.getPreferencesFilename(), Context.MODE_PRIVATE);
		if (sp == null) {
			return;
		}
		SharedPreferences.Editor ed = sp.edit();
		if (ed == null) {
			return;
		}
		ed.putString(key, value.name());
		// commit writes synchronously, so the new status is stored before the following broadcast
		// is sent.
		ed.commit();
	}

	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(AudioplayerPlaylistManager.getPreferencesFilename(), Context.MODE_PRIVATE);
		if ((sp != null) && (sp.contains("STATUS"))) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * A max age of 0 makes the load accept the stored copy however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent lpIntent = new Intent(AudioplayerPlaylistManager.getActionPrefix() + "action.LOAD", null, context, AudioplayerPlaylistManager.class);
		lpIntent.putExtra(AudioplayerPlaylistManager.getExtraPrefix() + "extra.FILENAME", filename);
		lpIntent.putExtra(AudioplayerPlaylistManager.getExtraPrefix() + "extra.MAX_AGE_MILLISECS", 0L);
		return lpIntent;
	}

	private void broadcastSaved(final String filename) {
		Intent intent = new Intent();

		intent.setAction(AudioplayerPlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioplayerPlaylistManager.getExtraPrefix() + "extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();

		intent.setAction(AudioplayerPlaylistManager.getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// Carries the status last set, so receivers can tell which step failed or was cancelled.
		intent.putExtra(AudioplayerPlaylistManager.getExtraPrefix() + "extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra(AudioplayerPlaylistManager.getExtraPrefix() + "extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra(AudioplayerPlaylistManager.getExtraPrefix() + "extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	private static String getPreferencesFilename() {
		// Drops the final character, the trailing dot of the action prefix.
		return AudioplayerPlaylistManager.getActionPrefix().substring(0, AudioplayerPlaylistManager.getActionPrefix().length() - 1);
	}

	public static String getActionPrefix() {
		return "com.pelvenor.bnz.Audioplayer_1587641028_da65ab1962.PlaylistManager.";
	}

	/**
	 * Extras use a different prefix from actions, so senders and receivers must build keys from
	 * this one.
	 */
	private static String getExtraPrefix() {
		return "com.pelvenor.bnz.PlaylistManager.";
	}

	private void broadcastPlaylistLoaded(final Playlist p, final String filename) {
		if (p != null) {
			Intent intent = new Intent();

			intent.setAction(AudioplayerPlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			// Set before sending so a receiver calling getCurrentPlaylist sees the playlist named
			// in the broadcast.
			currentPlaylist = p;
			intent.putExtra(AudioplayerPlaylistManager.getExtraPrefix() + "extra.FILENAME", filename);
			intent.putExtra(AudioplayerPlaylistManager.getExtraPrefix() + "extra.PLAYLIST_ID", p.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(final Playlist p) {
		if (p != null) {
			Intent intent = new Intent();

			intent.setAction(AudioplayerPlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			currentPlaylist = p;
			intent.putExtra(AudioplayerPlaylistManager.getExtraPrefix() + "extra.PLAYLIST_ID", p.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent intent = new Intent();

		intent.setAction(AudioplayerPlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// Tells receivers whether the copy was stale, missing or failed to read.
		intent.putExtra(AudioplayerPlaylistManager.getExtraPrefix() + "extra.STATUS", status.name());
		intent.putExtra(AudioplayerPlaylistManager.getExtraPrefix() + "extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

}
