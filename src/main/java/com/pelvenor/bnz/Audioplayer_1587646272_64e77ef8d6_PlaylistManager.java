/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, dispatched by
 * intent action in onHandleIntent, and reports each outcome as a local broadcast. Each phase is
 * recorded by updateStatus, both in a volatile field and in private SharedPreferences, so the
 * static query methods can read it from any context. A loaded or expanded playlist is kept in a
 * static field shared across service instances: EXPAND builds on whatever the last load or expand
 * left there, and SAVE writes that same playlist. A CANCEL request is caught in onStartCommand on
 * the main thread, which sets a flag and marks the current file store and builder cancelled.
 * onDestroy does the same unless a save is in progress.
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
import java.util.concurrent.TimeUnit;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists on a background thread.
 */
public class Audioplayer_1587646272_64e77ef8d6_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is built from this prefix, and getActionPrefix returns it to
     * outside callers.
     */
    private static final String ACTION_PREFIX =
            "com.pelvenor.bnz.Audioplayer_1587646272_64e77ef8d6.PlaylistManager.";

    /**
     * Request actions handled in onHandleIntent; CANCEL is also intercepted earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    /**
     * Actions of the broadcasts sent back through the LocalBroadcastManager, each with
     * CATEGORY_DEFAULT; NOT_LOADED and ERROR also carry the status name current at send time.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "com.pelvenor.bnz.PlaylistManager.extra.FILENAME";
    /**
     * Age limit in milliseconds; onHandleIntent uses one day when it is absent, and zero or less
     * turns the staleness check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.pelvenor.bnz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.pelvenor.bnz.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.pelvenor.bnz.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.pelvenor.bnz.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.pelvenor.bnz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.pelvenor.bnz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.pelvenor.bnz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.pelvenor.bnz.PlaylistManager.extra.STATUS";

    /**
     * Static, so it outlives a single service instance; LOAD and EXPAND replace it only on
     * success, while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these on the worker thread; each load or save replaces fileLoader and each expand
     * replaces playlistBuilder.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Set only by a CANCEL intent and never cleared, so once set, every later LOAD or EXPAND
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to updateStatus; the persisted copy is what getStatus and its
     * helpers read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1587646272_64e77ef8d6_PlaylistManager() {
        // The name given to super names the worker thread that IntentService creates.
        super("Audioplayer_1587646272_64e77ef8d6_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A read or write in progress is marked cancelled when the service is torn down, but not
        // while the status is SAVING, so a save is not cut short here.
        if ((status != PlaylistStatus.SAVING) &&
                (fileLoader != null) && (fileLoader.isReading() || fileLoader.isWriting())) {
            fileLoader.mode = Playlist.PlaylistFile.PlaylistStoreMode.CANCELLED;
        }
        if ((playlistBuilder != null) &&
                (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, so a CANCEL takes effect while an
        // earlier intent is still being handled, rather than waiting its turn in the queue.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileLoader != null) {
                fileLoader.mode = Playlist.PlaylistFile.PlaylistStoreMode.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            stopSelf();
        }

        // The CANCEL intent is still queued by super, and onHandleIntent then does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent passes 0 here, which makes loadPlaylist accept a file of any
                // age.
                long staleBeforeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        TimeUnit.DAYS.toMillis(1));
                // A missing or empty filename fails before any file access; when it was null, the
                // error broadcast carries no filename extra.
                if ((filename == null) || ("".equals(filename))) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loaded = loadPlaylist(filename, staleBeforeMillis);
                // Cancellation is checked after the load returns, from the flag or either worker's
                // own state, and it wins over the result: even a loaded playlist is dropped and
                // reported as CANCELLED_LOADING.
                if (cancelled || (fileLoader != null && fileLoader.isCancelled()) ||
                        (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Null here means stale, missing or unreadable, and the status extra tells the
                // receiver which, for example STALE for a file older than the limit.
                if (loaded == null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
                else {
                    if (loaded != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status stays FRESH, as set in loadPlaylist, and the shared playlist
                        // is replaced before the broadcast goes out.
                        currentPlaylist = loaded;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on whatever playlist is current; with none, it fails with
                // ERROR_EXPANDING without reading any extras.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = basePlaylist.id;
                // An absent array id defaults to 0, which names no resource, so callers supply all
                // four.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                        0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                        0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, but savePlaylist then rejects it and reports
                // ERROR_SAVING with an error broadcast.
                final boolean save = (!"".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                // The flag is checked only once, before building; a cancel that arrives during the
                // build shows up through the builder's own state, checked further down.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else {
                    if (basePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder is stored in the field rather than a local so that
                            // onStartCommand and onDestroy can cancel it mid-build.
                            playlistBuilder = new Playlist.PlaylistBuilder(
                                    basePlaylist.id, basePlaylist.title);
                            if (playlistBuilder != null) {
                                final String[] filenames =
                                        resources.getStringArray(filesResId);
                                final String[] titles =
                                        resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                // The base playlist's title, author, description and category carry
                                // over, so the expanded playlist keeps them alongside its new
                                // tracks.
                                final Playlist.PlaylistBuilder builder = playlistBuilder;
                                builder.title = basePlaylist.title;
                                builder.author = basePlaylist.author;
                                builder.description = basePlaylist.description;
                                builder.category = basePlaylist.category;
                                playlist = builder
                                        .addTracks(filenames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                }
                // A cancel during the build is reported as CANCELLED_EXPANDING even if build
                // returned a playlist.
                if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // On success, AudioService is told first, then the shared playlist is replaced and
                // broadcast, and only then does the optional save run, which moves the status on
                // to SAVING and then SAVED or ERROR_SAVING.
                if (playlist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // This receives the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes the shared current playlist; if there is none, savePlaylist ends as
                // ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Already cancelled in onStartCommand()
            }
        }
    }

    /**
     * Returns null when the file is stale, missing, unreadable, failed or cancelled. If the read
     * itself was cancelled, status stays LOADING; if it failed, status is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long staleBeforeMillis) {
        fileLoader = new Playlist.PlaylistFile();
        Playlist result = null;
        if (fileLoader != null) {
            try {
                // The time is taken before the read, so the read's own duration does not count
                // toward the file's age.
                final long now = System.currentTimeMillis();
                fileLoader.read(this, filename);
                if (!(fileLoader.isCancelled() || fileLoader.hasFailed())) {
                    // With the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms
                    // before now is stale, and so is a timestamp later than now, whose age is
                    // negative.
                    final long ageMillis = now - fileLoader.timestamp;
                    if ((staleBeforeMillis > 0) &&
                            ((ageMillis < 0) || (ageMillis > staleBeforeMillis))) {
                        updateStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = fileLoader.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before onHandleIntent stores and
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (fileLoader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            updateStatus(PlaylistStatus.SAVING);
            // Storing the writer in the field lets a CANCEL intent mark it; onDestroy leaves it
            // alone while the status is SAVING.
            fileLoader = new Playlist.PlaylistFile(playlist);
            if (fileLoader == null) {
                return;
            }
            try {
                fileLoader.write(this, filename);
                success = true;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // The final status matches the broadcast: SAVED with the filename on success, otherwise
        // ERROR_SAVING through broadcastError.
        updateStatus((success) ? PlaylistStatus.SAVED : PlaylistStatus.ERROR_SAVING);
        if (success) {
            broadcastSaved(filename);
        }
        else {
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first, then the value is written to preferences so static callers in other
     * components can see it.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus("STATUS", newStatus);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs =
                getSharedPreferences("com.pelvenor.bnz.Audioplayer_1587646272_64e77ef8d6.PlaylistManager",
                        MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, which blocks only the worker thread this runs on.
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted value, so it reflects the last phase recorded by any instance, even one
     * no longer running; it returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                context.getSharedPreferences("com.pelvenor.bnz.Audioplayer_1587646272_64e77ef8d6.PlaylistManager",
                        MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // True only while an expansion is recorded as in progress.
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Builds an explicit LOAD intent for startService; a max age of 0 turns off the staleness
     * check, so any saved file loads.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Audioplayer_1587646272_64e77ef8d6_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The status extra comes from the field, so callers set the status with updateStatus before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
