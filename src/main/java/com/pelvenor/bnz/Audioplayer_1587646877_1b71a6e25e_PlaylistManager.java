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
import java.util.concurrent.TimeUnit;

/**
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread.
 * Results go out as local broadcasts, and each status change is also saved to shared preferences
 * so other components can read it with readStatus.
 */
public class Audioplayer_1587646877_1b71a6e25e_PlaylistManager extends IntentService {

    // Actions
    private static final String prefix = getPrefix();
    
    public static final String ACTION_LOAD = prefix + "action.LOAD";
    public static final String ACTION_EXPAND = prefix + "action.EXPAND";
    public static final String ACTION_SAVE = prefix + "action.SAVE";
    public static final String ACTION_CANCEL = prefix + "action.CANCEL";
    public static final String BROADCAST_ERROR = prefix + "broadcast.ERROR";
    public static final String BROADCAST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";
    

    // Intent extra parameters
    private static final String extraPrefix = "com.pelvenor.bnz.PlaylistManager.";

    public static final String PLAYLIST_FILENAME = extraPrefix + "extra.FILENAME";
    public static final String PLAYLIST_MAX_AGE = extraPrefix + "extra.MAX_AGE_MILLISECS";
    public static final String PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";
    public static final String PLAYLIST_STATUS = extraPrefix + "extra.STATUS";
    
    public static final String FILES_RES = extraPrefix + "extra.FILES_RES_ID";
    public static final String TITLES_RES = extraPrefix + "extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES = extraPrefix + "extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPAND = extraPrefix + "extra.SAVE_AFTER_EXPANDING";

    /**
     * These fields are written on the worker thread and read on the main thread in onStartCommand
     * and onDestroy, so they are volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    
    /** This is the copy of the currently-loaded playlist that is used for playback. */
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcaster;
    /**
     * Set on the main thread by ACTION_CANCEL and never reset. Once set, every later load or
     * expansion handled by this instance reports cancellation.
     */
    private volatile boolean cancelled; 

    public Audioplayer_1587646877_1b71a6e25e_PlaylistManager() {
        super("Audioplayer_1587646877_1b71a6e25e_PlaylistManager");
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
        // playlistFile also holds the write during a save, so it is marked cancelled only when the
        // status is not SAVING.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isReading() || playlistFile.isWriting())) {
            playlistFile.mode = Playlist.PlaylistFile.PlaylistStoreMode.CANCELLED;
        }
        if (playlistBuilder != null
                && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.mode = Playlist.PlaylistFile.PlaylistStoreMode.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * @see android.app.IntentService#onHandleIntent(android.app.Intent)
     * This is run as a service in a background thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load playlist file.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        PLAYLIST_FILENAME);
                // Defaults to one day when the extra is absent. loadIntent passes 0, which turns
                // the age check off.
                final long maxAge = intent.getLongExtra(PLAYLIST_MAX_AGE,
                        TimeUnit.DAYS.toMillis(1));
                // A null filename is left out of the error broadcast, and an empty one is
                // included.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loadPlaylist returns and takes precedence over
                    // a playlist that was read anyway.
                    if (cancelled || playlistFile != null && playlistFile.isCancelled()
                            || playlistBuilder != null
                            && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        // Broadcast a message that we've loaded the playlist.
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);

                            // Save a copy of the loaded playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(PLAYLIST_FILENAME,
                                    filename);
                            broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Loading failed.
                        Intent broadcastIntent = new Intent();
                        // loadPlaylist has already set the status: STALE, NOT_FOUND or
                        // ERROR_LOADING. That status name goes in the broadcast.
                        broadcastIntent.setAction(
                                BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(PLAYLIST_STATUS, 
                                status.name());
                        broadcastIntent.putExtra(PLAYLIST_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expand a captured playlist into a full one.
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so the rest of this branch works on a single
                // playlist even if another thread replaces it.
                Playlist captured = currentPlaylist;
                if (captured != null) {
                    Playlist playlist = null;
                    String id = captured.id;
                    // Callers must supply all four array ids. A missing extra reads as 0, which is
                    // not a valid resource id.
                    final int filesResource = intent.getIntExtra(
                            FILES_RES, 0);
                    final int titlesResource = intent.getIntExtra(
                            TITLES_RES, 0);
                    final int descriptionsResource = intent.getIntExtra(
                            DESCRIPTIONS_RES, 0);
                    final int typesResource = intent.getIntExtra(
                            TRACK_TYPES_RES, 0);
                    final String filename = intent.getStringExtra(
                            PLAYLIST_FILENAME);
                    // A null filename passes this check, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfter = 
                            !"".equals(filename) && intent.getBooleanExtra(
                                    SAVE_AFTER_EXPAND, false);
                    // Checked before reading the arrays, so a cancelled service skips that work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    else if (captured != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // Held in a field so onStartCommand and onDestroy can cancel it while
                            // addTracks runs.
                            playlistBuilder 
                                = new Playlist.PlaylistBuilder(
                                        captured.id, captured.title);
                            if (playlistBuilder != null) {
                                // Read all the arrays into memory and use them 
                                // to build the playlist entries.
                                final String[] files
                                    = resources.getStringArray(filesResource);
                                final String[] titles
                                    = resources.getStringArray(titlesResource);
                                final String[] descriptions 
                                    = resources.getStringArray(descriptionsResource);
                                final String[] trackTypes 
                                    = resources.getStringArray(typesResource);
                                
                                playlistBuilder.author = captured.author;
                                playlistBuilder.category = captured.category;
                                playlistBuilder.description = captured.description;
                                playlistBuilder.title = captured.title;
                                playlist = playlistBuilder.addTracks(files, 
                                        titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled builder wins over any playlist that build returned.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // This is passed the expanded playlist, and is called before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(playlist);
                     
                        if (playlist != null) {
                            // Broadcast a message that we've expanded the 
                            // playlist.
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Save a copy of the loaded playlist.
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        // Saving changes the status to SAVING and then SAVED or ERROR_SAVING, so
                        // EXPANDED is not the final stored value.
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else {
                    // With no current playlist there is no id, so the error carries neither an id
                    // nor a filename.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Save the current playlist.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds when this intent runs. A null value yields
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = 
                        intent.getStringExtra(PLAYLIST_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Tries to load a playlist from cached data if possible, and returns 
     * null if it fails. The playlist must also be newer than the specified
     * maximum age, if any.
     * @param filename filename without path.
     * @param maxAgeMillis the maximum permissible age of cached data. If it
     * is more than this, we'll return null. A value of zero or less means no
     * maximum age.
     * @return the loaded playlist, if successful, or null otherwise.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Assigned to the field before reading, so a cancel arriving mid-read can mark it.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Sampled before the read, so time spent reading does not count toward the age.
                long clockMillis = System.currentTimeMillis();
                
                // Read in the file synchronously, so we can return it to
                // the caller. This is run in the background anyway.
                playlistFile.read(this, filename);
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    if (playlistFile.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                
                // A non-positive maximum age means the cached data never
                // goes stale.
                
                long ageMillis = clockMillis - playlistFile.timestamp;
                // With a one-day maximum of 86,400,000 ms, a timestamp two hours old gives
                // 7,200,000 ms and is fresh. A timestamp in the future gives a negative age, which
                // is stale unless the maximum is 0 or less.
                if (maxAgeMillis <= 0 || ageMillis >= 0
                     && ageMillis <= maxAgeMillis) {
                    playlist = playlistFile.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                else {
                    setStatus(PlaylistStatus.STALE);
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
     * Saves the given playlist with the given filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            // Notify caller about empty or invalid filename.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the read wrapper. While the status is SAVING, onDestroy leaves this one
            // alone.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                // The save was not completed.
                // Notify caller about the problem.
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            } 
        }        
    }
    
    /**
     * Sets the current status of the playlist manager and saves it.
     * @param status the status, from PlaylistStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Every status change is written out at once, so readStatus from another component sees
        // it.
        saveStatus("STATUS", status);
    }
    
    /**
     * Saves the given status to the named key, using the shared preferences
     * of this class. The changes are committed synchronously.
     * @param key the saved key, such as "STATUS".
     * @param status from PlaylistStatus.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        // Must match the name used in readStatus.
        String preferencesName = "com.pelvenor.bnz.Audioplayer_1587646877_1b71a6e25e.PlaylistManager";
        SharedPreferences preferences = getSharedPreferences(preferencesName,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit blocks until the value is written. This is called from the worker thread.
                editor.commit();
            }
        }
    }
    
    /**
     * Retrieves the most recently-saved status of this class, as saved by 
     * saveStatus. Note that this may not be the current status of this class, 
     * if one of its methods is running in another thread.
     * @param context context of caller, such as an activity.
     * @return the status previously saved by saveStatus, or UNKNOWN if there
     * is no saved value.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String preferencesName = "com.pelvenor.bnz.Audioplayer_1587646877_1b71a6e25e.PlaylistManager";
        SharedPreferences preferences = context.getSharedPreferences(
                preferencesName, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                // valueOf throws if the stored string is no longer a constant name, so renaming a
                // PlaylistStatus constant breaks reading older saved values.
                status = PlaylistStatus.valueOf(
                        preferences.getString("STATUS", 
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    /**
     * Reports the current status of an in-progress expansion.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the saved status, not the live one. A value of EXPANDING stays stored until a
        // later status replaces it.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Reports the current status of an in-progress loading or expansion.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Reports the current status of an in-progress saving or expansion.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    /**
     * This returns an intent to load a playlist manager.
     * @param context a context, usually an activity.
     * @param filename filename of playlist to load.
     * @return an intent that you can use to start this service, via 
     * startService(intent).
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, 
                Audioplayer_1587646877_1b71a6e25e_PlaylistManager.class);
        intent.putExtra(PLAYLIST_FILENAME, filename);
        // 0 disables the age check, so any cached copy is loaded.
        intent.putExtra(PLAYLIST_MAX_AGE, 0L);
        return intent;
    }
    /**
     * Broadcasts a message that saving the playlist succeeded.
     * @param filename the filename of the saved playlist
     */
    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PLAYLIST_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts a message that there was an error and the operation failed.
     * Includes the status.
     * @param filename filename of playlist as specified, or null if this
     * is an expansion.
     * @param id of playlist, or null if unknown.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status as it stands now, which callers set just before calling this.
        broadcastIntent.putExtra(PLAYLIST_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(PLAYLIST_FILENAME, filename);
        }
        if (id != null) {
            broadcastIntent.putExtra(PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
    
    /**
     * A static method, so it can be called while the static fields are being initialised.
     */
    public static String getPrefix() {
        return "com.pelvenor.bnz.Audioplayer_1587646877_1b71a6e25e.PlaylistManager.";
    }
}
