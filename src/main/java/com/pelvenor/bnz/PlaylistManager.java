/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action is ACTION_PREFIX plus a suffix such
 * as PLAYLIST_LOADED or ERROR. The static currentPlaylist carries data between requests: a
 * successful load or expand sets it, expand reads and replaces it, and save writes it out. Every
 * status change goes through setStatus, which also stores it in shared preferences so that the
 * static isLoading, isBusy and isExpanding helpers can query it from any context. A CANCEL request
 * is handled in onStartCommand on the main thread, setting flags that the worker checks after
 * loading or before expanding.
 */
package com.pelvenor.bnz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.pelvenor.bnz.Playlist.PlaylistBuilder;
import com.pelvenor.bnz.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {



    /**
     * Set in onCreate. Every broadcast in this class is sent through it, so results reach only
     * receivers registered with LocalBroadcastManager in this process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * If this is cancelled, then, as quickly as possible, we stop
     * what we're doing and stand by to stop ourselves.
     */
    private volatile boolean cancelled;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     * Its name is also sent as EXTRA_STATUS with error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load and save. The main thread may set its mode to CANCELLED while the
     * worker is using it.
     */
    private volatile PlaylistFile playlistFile;

    /**
     * Created by each expand. onStartCommand and onDestroy may call cancel() on it from the main
     * thread.
     */
    private volatile PlaylistBuilder playlistBuilder;

    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * The same prefix starts both the request actions and the broadcast actions. Receivers get it
     * from getActionPrefix to build the actions they filter on.
     */
    private static String ACTION_PREFIX = "com.pelvenor.bnz.Audioplayer_1587646575_5ca4274086.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /** Suffixes of the broadcast actions, appended to the action prefix. */
    private static final String PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = "broadcast.ERROR";

    /** In the case of the load and save actions, this identifies the file. */
    private static final String EXTRA_FILENAME = "com.pelvenor.bnz.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID = "com.pelvenor.bnz.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.pelvenor.bnz.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelvenor.bnz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelvenor.bnz.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** A time period in milliseconds, the age beyond which a file is treated as NOT fresh. */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelvenor.bnz.PlaylistManager.extra.MAX_AGE_MILLISECS";


    /**
     * A Boolean. If true, then we'll save the playlist after we've expanded it
     * and broadcast the expanded playlist.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelvenor.bnz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";



    /** Identifies the playlist being broadcast. */
    private static final String EXTRA_PLAYLIST_ID = "com.pelvenor.bnz.PlaylistManager.extra.PLAYLIST_ID";

    /** The current status, sent with error and not-loaded broadcasts. */
    private static final String EXTRA_STATUS = "com.pelvenor.bnz.PlaylistManager.extra.STATUS";

    /**
     * The name passed to super names the worker thread that runs onHandleIntent.
     */
    public PlaylistManager() {
        super("Audioplayer_1587646575_5ca4274086_PlaylistManager");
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
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save in progress is not interrupted, so a file being written is not left cancelled partway
     * through. Any other read or write is cancelled, and a builder is cancelled if it is running
     * or pending.
     */
    @Override
    public void onDestroy() {

        // If we're in the middle of saving the playlist,
        // don't do anything.
        // Otherwise cancel any file operation in progress.
        if (this.status != PlaylistStatus.SAVING &&
                this.playlistFile != null &&
                (this.playlistFile.isReading() || this.playlistFile.isWriting())) {

            this.playlistFile.mode = PlaylistFile.PlaylistStoreMode.CANCELLED;
        }

        if (this.playlistBuilder != null &&
                (this.playlistBuilder.isRunning() || this.playlistBuilder.isPending())) {

            this.playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
     * is still busy with an earlier request. The cancelled flag is never cleared, so it stays set
     * for the rest of this instance's life.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If we receive an intent (which is why we are here) and
        // the intent action is CANCEL, then cancel.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistFile != null) {
                    this.playlistFile.mode = PlaylistFile.PlaylistStoreMode.CANCELLED;
                }
                if (this.playlistBuilder != null) {
                    this.playlistBuilder.cancel();
                }
                // The CANCEL intent is still passed to super below and queued, but onHandleIntent
                // matches it against none of its three actions, so it does nothing there.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles the LOAD, EXPAND and SAVE actions.
     *
     * @param intent the passed intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            /**
             * Load: this tries to load the named file
             * and broadcasts the outcome.
             */

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With the default of 86400000 ms, which is 24 hours, older files are treated as
                // stale. createLoadIntent sends 0 instead, and loadPlaylist skips the age test for
                // any value that is not greater than 0.
                long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMS);

                    // Cancellation is checked only after loadPlaylist returns, through the service
                    // flag, the file's state or the builder's state. It is reported as an ERROR
                    // broadcast rather than as not-loaded.
                    if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) ||
                            (this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist == null) {
                        // A null playlist without cancellation means loadPlaylist left the status
                        // at STALE, NOT_FOUND or ERROR_LOADING. That status is sent so that
                        // receivers can tell these cases apart.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PREFIX +
                                PLAYLIST_NOT_LOADED);

                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PREFIX +
                                PLAYLIST_LOADED);

                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before the broadcast is sent, so a receiver that calls
                        // getCurrentPlaylist gets the playlist that was just loaded.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                // Expansion needs an earlier load or setCurrentPlaylist. Without a current
                // playlist, the outer else sends ERROR_EXPANDING with no ids.
                Playlist incompletePlaylist = currentPlaylist;
                if (incompletePlaylist != null) {

                    final String incompletePlaylistId = incompletePlaylist.id;
                    // These four extras name string-array resources that hold the track files,
                    // titles, descriptions and types. Each defaults to 0 when it is absent.
                    int fileResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename gives null, which passes the empty-string test. In that
                    // case saving depends only on the flag, and savePlaylist then rejects the null
                    // name and broadcasts ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


                    // A cancel that arrived before building starts ends the request here, without
                    // reading any resources.
                    if (newPlaylist == null && this.cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, incompletePlaylist.id);
                        return;


                    } else if (incompletePlaylist != null) {

                        Resources resources = this.getResources();

                        if (resources != null) {
                            this.playlistBuilder = new PlaylistBuilder(incompletePlaylist.id, incompletePlaylist.title);

                            if (this.playlistBuilder != null) {

                                String[] files = resources.getStringArray(fileResourceId);
                                String[] titles = resources.getStringArray(titleResourceId);
                                String[] descriptions = resources.getStringArray(descriptionResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypeResourceId);

                                this.playlistBuilder.title = incompletePlaylist.title;
                                this.playlistBuilder.author = incompletePlaylist.author;
                                this.playlistBuilder.description = incompletePlaylist.description;
                                this.playlistBuilder.category = incompletePlaylist.category;
                                // The builder takes the id and header fields of the incomplete
                                // playlist, so the expanded playlist keeps the same id. Only the
                                // tracks come from the resource arrays.
                                newPlaylist = this.playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();


                            }
                        }
                    }

                    // Builder cancellation is checked first, so a cancelled build is reported as
                    // CANCELLED_EXPANDING even if build() returned a playlist.
                    if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, incompletePlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // This receives the expanded playlist.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PREFIX +
                                PLAYLIST_EXPANDED);

                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced before broadcasting, so receivers and any later SAVE see the
                        // expanded playlist.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        this.broadcaster.sendBroadcast(broadcastIntent);

                        // Saving happens after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED and then PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpanding) {
                            this.savePlaylist(newPlaylist, filename);
                        }

                    } else {
                        // Something went wrong.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, incompletePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this point. If it is null, savePlaylist
                // broadcasts ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Returns a playlist only when the file was read, is neither cancelled nor failed, and passes
     * the age test; the status is FRESH in that case. In every other case it returns null and
     * leaves the status at STALE, NOT_FOUND, ERROR_LOADING or unchanged on cancel.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMS) {
        Playlist result = null;

        this.playlistFile = new PlaylistFile();

        if (this.playlistFile != null) {

            try {
                // The time is taken before the read, so time spent reading does not count toward
                // the file's age.
                long currentTimeMillis = System.currentTimeMillis();

                // Read in just the file timestamp, then decide
                // if it's worth reading in the whole file.
                this.playlistFile.read(this, filename);

                if (this.playlistFile.isCancelled()) {
                    // Just bail
                } else if (this.playlistFile.hasFailed()) {
                    // Just bail
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: now = 1000000 and timestamp = 900000 give ageMS = 100000. That is
                    // within the 86400000 default, so the file is fresh. A timestamp later than
                    // now gives a negative age, which is treated as stale.
                    long ageMS = currentTimeMillis - this.playlistFile.timestamp;

                    if (maxAgeMS > 0 && (ageMS < 0 || ageMS > maxAgeMS)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Read in the whole file now.
                        result = this.playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist before the caller broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // Caught before IOException because FileNotFoundException is its subclass. A
                // missing file gets its own NOT_FOUND status and no stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * On success it returns right after broadcasting PLAYLIST_SAVED. A null playlist, a null or
     * empty filename, or an IOException falls through to ERROR_SAVING and an error broadcast that
     * carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
                filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            this.playlistFile = new PlaylistFile(playlist);

            if (this.playlistFile == null) {
                return;
            }
            try {
                this.playlistFile.write(this, filename);

                setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory status and the stored status in step. All status changes in this class
     * go through here.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    /**
     * commit() writes synchronously, so a later loadStatus call sees the new value. The same
     * preferences name is used in loadStatus, and the two must match.
     */
    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences sharedPreferences =
                this.getSharedPreferences("com.pelvenor.bnz.Audioplayer_1587646575_5ca4274086.PlaylistManager",
                        MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Otherwise it returns the last value
     * stored by setStatus, which may belong to a service instance that has since stopped.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences("com.pelvenor.bnz.Audioplayer_1587646575_5ca4274086.PlaylistManager",
                        MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper){
        return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading as well as LOADING itself.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);

        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Covers SAVING and EXPANDING but not LOADING, so a running load does not make the service
     * busy.
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);

        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }



    /**
     * Builds a LOAD intent with a max age of 0, which turns the freshness test off, so any
     * readable file is loaded.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(PlaylistManager.ACTION_LOAD,
                null, context, PlaylistManager.class);

        result.putExtra(PlaylistManager.EXTRA_FILENAME,
                filename);

        result.putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                0L);

        return result;
    }

    private void broadcastSaved(String filename)

    {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX +
                PLAYLIST_SAVED);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(broadcastIntent);

    }

    /**
     * Always carries the current status. The filename and playlist id are added only when they are
     * non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX +
                ERROR);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(broadcastIntent);

    }

    /**
     * Receivers add a broadcast suffix to this prefix to build the action names they register for.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
