/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. LOAD reads a playlist file and keeps it only if its
 * timestamp is within a maximum age. EXPAND builds a new playlist from four string-array resources
 * plus the metadata of the current playlist, and can then save it. SAVE writes the current
 * playlist. The current playlist is a static field read and written by the handlers and the static
 * accessors, while every status change is also committed to shared preferences so the static
 * status helpers can read it from any context. CANCEL is handled in onStartCommand on the main
 * thread, so it can stop work that is already running.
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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService queues intents and hands them to onHandleIntent one by one on a single worker
 * thread, so LOAD, EXPAND and SAVE never overlap within an instance, but the volatile fields below
 * are also touched from the main thread.
 */
public class Audioplayer_1587646951_e98d41be0e_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts use this prefix and extras use EXTRA_PREFIX; the two strings differ,
     * so keys must be built from these constants.
     */
    private static final String ACTION_PREFIX = "com.pelvenor.bnz.Audioplayer_1587646951_e98d41be0e.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.pelvenor.bnz.PlaylistManager.";
    private static final String PREFS_NAME = "com.pelvenor.bnz.Audioplayer_1587646951_e98d41be0e.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * LOAD reads this extra as a long, and a value of 0 or less turns the age check off.
     */
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final long DEFAULT_MAX_AGE = 86400000; // 1 day in milliseconds
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives a single service instance; it is replaced after a successful LOAD or
     * EXPAND and is the source for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel whichever
     * store or builder the worker created last.
     */
    private volatile PlaylistFile playlistStore;
    private volatile PlaylistBuilder playlistBuilder;
    /**
     * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast read it, so
     * setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by CANCEL in onStartCommand; LOAD tests it after reading and EXPAND before
     * building.
     */
    private volatile boolean cancelled;

    /* Local broadcast manager for status broadcasts */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1587646951_e98d41be0e_PlaylistManager() {
        super("Audioplayer_1587646951_e98d41be0e_PlaylistManager");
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
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /* Cancel unfinished work, unless a save is running */
        if (status != PlaylistStatus.SAVING && playlistStore != null &&
                (playlistStore.isReading() || playlistStore.isWriting())) {
            // The store is stopped by setting its mode to CANCELLED rather than by a method call,
            // the same way CANCEL does it.
            playlistStore.mode = PlaylistFile.PlaylistStoreMode.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches
        // the work onHandleIntent is doing now instead of waiting behind it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.mode = PlaylistFile.PlaylistStoreMode.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                /* Stop the service once the work is cancelled. */
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on and queued; onHandleIntent does
        // nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed first so isLoadingOrExpanding reports true for the whole
                // read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);

                // A null or empty name ends the load as ERROR_LOADING; for null the error
                // broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist returns a playlist only after setting FRESH; otherwise it returns
                // null having set STALE, NOT_FOUND or ERROR_LOADING, or no status at all when the
                // store reports cancel.
                Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation is checked after the read, so a cancelled load reports
                // CANCELLED_LOADING even when a fresh playlist came back, and that status replaces
                // FRESH.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                        (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Reached with status STALE, NOT_FOUND or ERROR_LOADING; receivers tell these
                // apart by the status extra.
                if (playlist == null) {
                    /* No fresh playlist could be loaded, report the status */
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {

                    if (playlist != null) {
                        /* Broadcast Loaded event. */
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before sending, so a receiver calling getCurrentPlaylist sees
                        // this playlist; the status stays FRESH.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion takes its id, title and metadata from whatever LOAD or
                // setCurrentPlaylist left. With none, it ends as ERROR_EXPANDING with no id.
                Playlist persistablePlaylist = currentPlaylist;
                if (persistablePlaylist != null) {
                    // Each id must name a string array; 0 is the default for a missing extra, and
                    // getStringArray throws Resources.NotFoundException for an id it cannot find.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes the empty-string test, so with saving requested
                    // savePlaylist receives null, rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before building, so a CANCEL received earlier skips the resource
                    // reads.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, persistablePlaylist.id);
                        return;
                    } else if (persistablePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so CANCEL or onDestroy on the main thread can
                            // cancel it while addTracks and build run.
                            playlistBuilder =
                                    new PlaylistBuilder(persistablePlaylist.id, persistablePlaylist.title);
                            if (playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                PlaylistBuilder builder = playlistBuilder;
                                // The id, author, title, description and category come from the
                                // current playlist, while the tracks come from the four arrays.
                                builder.author = persistablePlaylist.author;
                                builder.title = persistablePlaylist.title;
                                builder.description = persistablePlaylist.description;
                                builder.category = persistablePlaylist.category;
                                playlist =
                                        builder.addTracks(files, titles, descriptions, trackTypes)
                                                .build();
                            }
                        }
                    }

                    // A cancel from the main thread during build is caught here even when build
                    // returned a playlist.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, persistablePlaylist.id);
                        return;
                    }

                    if (playlist == null) {
                        /* Return error status for expanding */
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, persistablePlaylist.id);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // This receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        /* Broadcast Expanded event. */
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the current playlist before the broadcast, so a later SAVE
                            // writes the expanded version.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // With saving, the status moves on to SAVING and then SAVED or
                        // ERROR_SAVING after the EXPANDED broadcast has gone out.
                        if (saveAfterExpanding) {
                            /* Save expanded playlist to disk */
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    /* Return error status for expanding */
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever LOAD, EXPAND or setCurrentPlaylist left; with none, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /* Cancelling is handled in onStartCommand */
            }
        }
    }

    /**
     * Reads the file through a new PlaylistFile held in playlistStore, so CANCEL can reach it, and
     * converts it only when the read neither failed nor was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistStore = new PlaylistFile();
        if (playlistStore != null) {
            try {
                // Taken before the read, so time spent reading does not count toward the age.
                long now = System.currentTimeMillis();
                playlistStore.read(this, filename);
                // If the store reports cancel without throwing, no status is set here and null is
                // returned; an error sets ERROR_LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long age = now - playlistStore.timestamp;
                    // With the default 86400000 ms, a file stamped 90000000 ms ago is STALE and
                    // one stamped 3600000 ms ago is FRESH; a timestamp in the future gives a
                    // negative age, which is STALE unless maxAge is 0 or less.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; success returns early after SAVED and
     * the saved broadcast, while bad arguments or an IOException from write fall through to
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces playlistStore, so a later CANCEL or onDestroy acts on this writer.
            playlistStore = new PlaylistFile(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.write(this, filename);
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
     * Every status change goes through here, so the field and the persisted value are updated
     * together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_KEY, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes before returning; its boolean result is ignored.
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted value, so it works from any context whether or not the service runs, and
     * gives UNKNOWN when nothing was stored; a stored name that is no PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_KEY)) {
            String statusName = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * This and the two helpers below compare against the persisted status only, so they reflect
     * the last status written by any instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean expanding = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING)
            expanding = true;
        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean loadingOrExpanding = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
            loadingOrExpanding = true;
        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean savingOrExpanding = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
            savingOrExpanding = true;
        return savingOrExpanding;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587646951_e98d41be0e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check, so a load started from this intent accepts a file
        // of any age.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        /* Broadcast Saved event. */
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Puts the current status field in the extra, so callers set the error status first; the
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        /* Broadcast Error event. */
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
