/*
 * Runs playlist load, expand and save jobs on the background thread of an IntentService and
 * reports each outcome as a local broadcast. onHandleIntent sends each action to loadPlaylist, to
 * an inline expand step, or to savePlaylist. Each of these records its progress through setStatus,
 * which also writes the status to SharedPreferences so other components can poll it through the
 * static helpers. A static current playlist is shared with callers: LOAD and EXPAND replace it
 * just before they broadcast, and EXPAND and SAVE read it. CANCEL is handled on the main thread in
 * onStartCommand, which signals the worker through volatile fields.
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
 * When PlaylistManager receives any of the following intents, it does its duty once:
 *
 *   * Start a load operation by sending an intent with action
 *     "com.pelvenor.bnz.Audioplayer_1587646425_822b6df2ef.PlaylistManager.action.LOAD" and extras:
 *     "com.pelvenor.bnz.PlaylistManager.extra.FILENAME" (String, Required),
 *     "com.pelvenor.bnz.PlaylistManager.extra.MAX_AGE_MILLISECS" (long, Optional).
 *     Upon completion of the load operation, one of the following intents are broadcast:
 *     "com.pelvenor.bnz.Audioplayer_1587646425_822b6df2ef.PlaylistManager.broadcast.PLAYLIST_LOADED" (with extras
 *     "com.pelvenor.bnz.PlaylistManager.extra.PLAYLIST_ID" and
 *     "com.pelvenor.bnz.PlaylistManager.extra.FILENAME") or
 *     "com.pelvenor.bnz.Audioplayer_1587646425_822b6df2ef.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" (with extras
 *     "com.pelvenor.bnz.PlaylistManager.extra.STATUS" and
 *     "com.pelvenor.bnz.PlaylistManager.extra.FILENAME") or
 *     "com.pelvenor.bnz.Audioplayer_1587646425_822b6df2ef.PlaylistManager.broadcast.ERROR".
 *
 *   * Start an expand operation by sending an intent with action
 *     "com.pelvenor.bnz.Audioplayer_1587646425_822b6df2ef.PlaylistManager.action.EXPAND" and extras:
 *     "com.pelvenor.bnz.PlaylistManager.extra.FILES_RES_ID" (int Resource ID),
 *     "com.pelvenor.bnz.PlaylistManager.extra.TITLES_RES_ID" (int Resource ID),
 *     "com.pelvenor.bnz.PlaylistManager.extra.DESCRIPTIONS_RES_ID" (int Resource ID),
 *     "com.pelvenor.bnz.PlaylistManager.extra.TRACK_TYPES_RES_ID" (int Resource ID),
 *     "com.pelvenor.bnz.PlaylistManager.extra.FILENAME" (String, Optional),
 *     "com.pelvenor.bnz.PlaylistManager.extra.SAVE_AFTER_EXPANDING" (boolean, Optional).
 *     Upon completion of the expand operation, one of the following intents are broadcast:
 *     "com.pelvenor.bnz.Audioplayer_1587646425_822b6df2ef.PlaylistManager.broadcast.PLAYLIST_EXPANDED" (with extra
 *     "com.pelvenor.bnz.PlaylistManager.extra.PLAYLIST_ID") or
 *     "com.pelvenor.bnz.Audioplayer_1587646425_822b6df2ef.PlaylistManager.broadcast.ERROR".
 *
 *   * Start a save operation by sending an intent with action
 *     "com.pelvenor.bnz.Audioplayer_1587646425_822b6df2ef.PlaylistManager.action.SAVE" and extra:
 *     "com.pelvenor.bnz.PlaylistManager.extra.FILENAME" (String, Required).
 *     Upon completion of the save operation, one of the following intents are broadcast:
 *     "com.pelvenor.bnz.Audioplayer_1587646425_822b6df2ef.PlaylistManager.broadcast.PLAYLIST_SAVED" (with extra
 *     "com.pelvenor.bnz.PlaylistManager.extra.FILENAME") or
 *     "com.pelvenor.bnz.Audioplayer_1587646425_822b6df2ef.PlaylistManager.broadcast.ERROR".
 *
 *   * Cancel a running operation by sending an intent with action
 *     "com.pelvenor.bnz.Audioplayer_1587646425_822b6df2ef.PlaylistManager.action.CANCEL" (without any extras).
 *
 * Error intents sent by PlaylistManager have extra
 * "com.pelvenor.bnz.PlaylistManager.extra.STATUS" set to the PlaylistStatus name
 * that describes the last status, and optional extras
 * "com.pelvenor.bnz.PlaylistManager.extra.FILENAME" and/or
 * "com.pelvenor.bnz.PlaylistManager.extra.PLAYLIST_ID".
 *
 * PlaylistManager uses SharedPreferences file
 * "com.pelvenor.bnz.Audioplayer_1587646425_822b6df2ef.PlaylistManager" to store its current status
 * under the name "STATUS" (retrievable using {@link #getStatus(ContextWrapper)}).
 */
public class Audioplayer_1587646425_822b6df2ef_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name starts with this prefix, and getActionPrefix hands it to
     * callers. The extra keys below use a different, shorter prefix.
     */
    private static final String ACTION_PREFIX = "com.pelvenor.bnz.Audioplayer_1587646425_822b6df2ef.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String EXTRA_FILENAME = "com.pelvenor.bnz.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.pelvenor.bnz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelvenor.bnz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID = "com.pelvenor.bnz.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.pelvenor.bnz.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelvenor.bnz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelvenor.bnz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS = "com.pelvenor.bnz.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.pelvenor.bnz.PlaylistManager.extra.PLAYLIST_ID";

    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    /**
     * 86400000 ms is 24 hours. It applies only when a LOAD intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;

    /**
     * Static, so it outlives any one service instance. Receivers of LOADED or EXPANDED read the
     * new playlist from here, and EXPAND and SAVE take their input from it.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are written by the worker thread in onHandleIntent and read on the main thread
     * in onStartCommand and onDestroy. Being volatile lets a cancel set on one thread be seen by
     * the other.
     */
    private volatile Playlist.PlaylistFile playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus. The NOT_LOADED and ERROR broadcasts send its
     * name as the status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audioplayer_1587646425_822b6df2ef_PlaylistManager() {
        super(Audioplayer_1587646425_822b6df2ef_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method dereferences broadcastManager. onCreate runs before any intent
        // reaches onHandleIntent, so it is set in time.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress read or write is marked cancelled, except while status is SAVING, so
        // destroying the service does not cut off a save. A pending or running expander is always
        // cancelled.
        if (status != PlaylistStatus.SAVING &&
                playlistStore != null &&
                (playlistStore.isReading() || playlistStore.isWriting()))
            playlistStore.mode = Playlist.PlaylistFile.PlaylistStoreMode.CANCELLED;
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService handles queued intents one at a time. A CANCEL left to onHandleIntent
        // would therefore wait behind the job it means to stop, so it is acted on here, on the
        // main thread, by setting the flag and cancelling the active store and expander.
        if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null)
                playlistStore.mode = Playlist.PlaylistFile.PlaylistStoreMode.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still queued by super, and onHandleIntent just returns for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);

            // A null or empty filename ends the load with ERROR_LOADING. The filename, possibly
            // null, is passed on, and broadcastError adds it only when it is non-null.
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxage);
            // Cancellation is checked after loading and wins over the result. Even a playlist that
            // loaded, and was already reported to AudioService, yields CANCELLED_LOADING and an
            // ERROR broadcast instead of LOADED.
            if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // On null, the NOT_LOADED broadcast carries the status left by loadPlaylist: STALE,
            // NOT_FOUND, ERROR_LOADING, or LOADING after a cancelled read.
            if (playlist != null)
                broadcastPlaylistLoaded(playlist, filename);
            else broadcastPlaylistNotLoaded(filename);

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // This local hides the static field of the same name, so the rest of the branch uses
            // this one snapshot.
            final Playlist currentPlaylist = getCurrentPlaylist();
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = currentPlaylist.id;
            final int files = intent.getIntExtra(Audioplayer_1587646425_822b6df2ef_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            final int titles = intent.getIntExtra(Audioplayer_1587646425_822b6df2ef_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            final int descriptions = intent.getIntExtra(Audioplayer_1587646425_822b6df2ef_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int tracktypes = intent.getIntExtra(Audioplayer_1587646425_822b6df2ef_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(Audioplayer_1587646425_822b6df2ef_PlaylistManager.EXTRA_FILENAME);
            // An empty filename turns saving off. A null filename does not: with the flag true,
            // save is true and savePlaylist then reports ERROR_SAVING.
            final boolean save = !("".equals(filename)) && intent.getBooleanExtra(Audioplayer_1587646425_822b6df2ef_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

            final Playlist playlist;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                playlist = null;
                return;
            } else if (null == currentPlaylist) {
                playlist = null;
            } else {
                final Resources resources = getResources();
                if (null == resources) {
                    playlist = null;
                } else {
                    playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                    if (null == playlistExpander) {
                        playlist = null;
                    } else {
                        // Each resource id extra defaults to 0 when absent. The four arrays go to
                        // addTracks in files, titles, descriptions, track-types order.
                        final String[] filesArray = resources.getStringArray(files);
                        final String[] titlesArray = resources.getStringArray(titles);
                        final String[] descriptionsArray = resources.getStringArray(descriptions);
                        final String[] trackTypesArray = resources.getStringArray(tracktypes);
                        // Copied from the source playlist so the expanded one keeps its title,
                        // author, description and category.
                        playlistExpander.title = currentPlaylist.title;
                        playlistExpander.author = currentPlaylist.author;
                        playlistExpander.description = currentPlaylist.description;
                        playlistExpander.category = currentPlaylist.category;
                        playlist = playlistExpander
                                .addTracks(filesArray, titlesArray, descriptionsArray,
                                        trackTypesArray)
                                .build();
                    }
                }
            }

            // A cancel that arrives while the builder runs discards whatever build() returned and
            // reports CANCELLED_EXPANDING with the source playlist's id.
            if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told about the expanded playlist. The broadcast then makes it
                // current, and saving starts only after listeners have received EXPANDED.
                AudioService.onPlaylistExpanded(playlist);
                broadcastPlaylistExpanded(playlist);
                // The save writes the expanded playlist, which broadcastPlaylistExpanded has just
                // made current.
                if (save) savePlaylist(playlist, filename);

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;

        } else if (ACTION_SAVE.equals(action)) {
            // ACTION_SAVE writes whatever playlist is current. If there is none, savePlaylist
            // reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(Audioplayer_1587646425_822b6df2ef_PlaylistManager.EXTRA_FILENAME));
            return;

        } else if (ACTION_CANCEL.equals(action)) {
            // Already handled in onStartCommand().
            return;
        }
    }

    /**
     * Returns null when the read is cancelled or fails, the file is missing, reading throws, or
     * the data is stale. Each case sets its own status, except cancel, which leaves LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxage) {
        // The field is replaced before reading, so a CANCEL or onDestroy during the read targets
        // this store.
        playlistStore = new Playlist.PlaylistFile();
        Playlist result = null;
        if (playlistStore != null) try {
            // The time is taken before the read, so the time spent reading does not count toward
            // the age.
            final long now = System.currentTimeMillis();

            playlistStore.read(this, filename);

            // A cancelled read returns null and leaves status as LOADING. The caller then sees the
            // cancel and sets CANCELLED_LOADING.
            if (playlistStore.isCancelled()) return result;
            if (playlistStore.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return result;
            }

            // Example: now = 100000 and timestamp = 40000 give age 60000, which is fresh under the
            // 86400000 default. A timestamp later than now gives a negative age, which counts as
            // stale. A maxage of 0 or less skips the check entirely.
            final long age = now - playlistStore.timestamp;
            if (maxage > 0 && (age < 0 || age > maxage)) {
                setStatus(PlaylistStatus.STALE);
                return result;
            }

            // AudioService is notified here, before onHandleIntent checks for cancellation or
            // sends any broadcast.
            result = playlistStore.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return result;
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist, or a null or empty filename, fails before any file is touched.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The new store goes into the shared field so a CANCEL can mark it. onDestroy leaves it
        // alone because status is now SAVING.
        playlistStore = new Playlist.PlaylistFile(playlist);
        if (playlistStore == null) return;
        try {
            playlistStore.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // SAVED is stored before the broadcast goes out, so a receiver that polls getStatus
            // sees SAVED.
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private static final String STORE_KEY = "com.pelvenor.bnz.Audioplayer_1587646425_822b6df2ef.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Every status change goes through here, so the in-memory field and the persisted value stay
     * the same.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        persistStatus(KEY_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus s) {
        final SharedPreferences prefs = getSharedPreferences(STORE_KEY, MODE_PRIVATE);
        if (null == prefs) return;
        final SharedPreferences.Editor editor = prefs.edit();
        if (null == editor) return;
        editor.putString(key, s.name());
        // commit() writes synchronously, so the new status is stored before the following
        // broadcast is sent.
        editor.commit();
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper appContext) {
        final PlaylistStatus NULL_OBJECT = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = appContext.getSharedPreferences(STORE_KEY, MODE_PRIVATE);
        if (null == prefs) return NULL_OBJECT;
        if (prefs.contains(KEY_STATUS)) {
            final String s = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            return PlaylistStatus.valueOf(s);
        }
        return NULL_OBJECT;
    }

    /**
     * These helpers read the persisted status, so they report the last recorded state even after
     * the service has stopped.
     */
    static boolean isExpanding(ContextWrapper appContext) {
        return (getStatus(appContext) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper appContext) {
        final PlaylistStatus s = getStatus(appContext);
        return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper appContext) {
        final PlaylistStatus s = getStatus(appContext);
        return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist compares age only when
     * maxage > 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1587646425_822b6df2ef_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The playlist is made current before sending, so receivers calling getCurrentPlaylist get the
     * one just loaded.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String listname) {
        if (null == playlist) return;
        final Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        i.putExtra(EXTRA_FILENAME, listname);
        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistNotLoaded(String listname) {
        final Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra tells receivers why loading returned nothing, such as STALE or
        // NOT_FOUND.
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, listname);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (null == playlist) return;
        final Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_EXPANDED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Made current before sending, so receivers and a following save see the expanded
        // playlist.
        setCurrentPlaylist(playlist);
        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastSaved(String listname) {
        final Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, listname);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Null arguments are left out of the intent, so receivers must treat both extras as optional.
     */
    private void broadcastError(String listname, String id) {
        final Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (null != listname) i.putExtra(EXTRA_FILENAME, listname);
        if (null != id) i.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Exposes the shared prefix so other code can build or match these action names.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
