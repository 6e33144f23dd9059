/*
 * Runs playlist work on one background thread: load, expand and save requests arrive as intents,
 * and onHandleIntent handles them in arrival order, while onStartCommand acts on a cancel on the
 * main thread before it is queued. Each status change goes through setStatus, which writes the
 * status field and a shared preference that getStatus and its helpers read back. Results go out as
 * local broadcasts; a successful load or expand also replaces the static currentPlaylist and
 * passes it to AudioService, and a save writes currentPlaylist. The volatile cancelled,
 * playlistFile and playlistBuilder fields let a cancel reach work already running on the worker
 * thread.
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
 * An {@link IntentService} for managing {@link Playlist.PlaylistFile} instances. <br>
 * <br>
 * Supports loading playlist files; expanding the current playlist into a
 * {@link Playlist} built from string array resources; and saving playlist
 * files.
 * 
 */
public class Audioplayer_1587646726_19226e6f33_PlaylistManager extends IntentService {
    
    /** The current playlist. */
    static  private Playlist            currentPlaylist     = null;
    
    /** Sends local broadcasts with the results. */
    private LocalBroadcastManager       localBroadcastManager;
    
    /** Enumeration for status. */
    private volatile PlaylistStatus     status              = PlaylistStatus.UNKNOWN;
    
    /** Set once a cancel request has been received. */
    private volatile boolean            cancelled;
    
    /** For playlist file management. */
    private volatile Playlist.PlaylistFile    playlistFile;
    
    /** For playlist building. */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
  
    
    /**
     * Creates the playlist manager service.
     * 
     */
    public Audioplayer_1587646726_19226e6f33_PlaylistManager() {
        // The name given to IntentService labels its one worker thread. Requests run on it one at
        // a time, in the order they arrive.
        super(PLAYLIST_MANAGER_NAME);
    }
    
    /**
     * Sets the current playlist to the specified playlist.
     * 
     * @param playlist          {@link Playlist} to set as the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so it outlives any one service instance and is shared with other components in
        // the process. Nothing here synchronizes access to it.
        currentPlaylist = playlist;
    }
    
    /**
     * Returns the current playlist, or null if there is none.
     * 
     * @return                  The current {@link Playlist} or null.
     */
    static Playlist getCurrentPlaylist() {
        // Null until a load or expand succeeds, or setCurrentPlaylist is called, in this process;
        // callers get the shared reference itself.
        return currentPlaylist;
    }
    
    /**
     * The broadcast manager is fetched in onCreate rather than in the constructor because a
     * Service has no attached Context until onCreate runs.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        
        // All requests will use the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);   
    }
    
    /**
     * Runs after stopSelf(), including the one made for a cancel request. Work still in progress
     * is marked cancelled so that the worker thread's checks discard its result.
     */
    @Override
    public void onDestroy() {
        // While saving, leave the playlist file alone so that the write is
        // not interrupted.
        if( null != playlistFile  &&  (status != PlaylistStatus.SAVING) ) {
            // Only a load or save still in progress is marked; a finished file keeps its mode.
            if(playlistFile.isReading()  ||  playlistFile.isWriting())
                playlistFile.mode = Playlist.PlaylistFile.PlaylistStoreMode.CANCELLED;
        }
        
        // Only the expand branch ever creates a builder, so after loads and saves alone this field
        // stays null and this block is skipped.
        if( null != playlistBuilder ) {
            // Only a pending or running builder is cancelled; a finished one is left as it is.
            if(playlistBuilder.isPending()  ||  playlistBuilder.isRunning())
                playlistBuilder.cancel();
        }   
        
        // IntentService.onDestroy stops the worker's queue, dropping intents not yet handled, but
        // an onHandleIntent call already running continues; only the marks set above let that call
        // discard its result.
        super.onDestroy();
    }
    
    /**
     * Whatever the action, the intent is handed to IntentService.onStartCommand at the end, so
     * queuing and the return value are the base class's.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued. This lets a cancel reach work
        // already running on the worker thread instead of waiting behind it. The intent can be
        // null, so it is checked before its action is read.
        if( null != intent ) {
            // getAction can be null, and ACTION_CANCEL.equals(null) is false, so such an intent is
            // simply queued.
            String action = intent.getAction();
            // Only ACTION_CANCEL is acted on here; all other actions reach the worker unchanged.
            if(ACTION_CANCEL.equals(action)) {
                // Volatile, so the worker thread sees it at its next check.
                cancelled = true;
                
                // Sets CANCELLED whatever the file's current mode, even during a save; only
                // onDestroy spares a save in progress.
                if( null != playlistFile )
                    playlistFile.mode = Playlist.PlaylistFile.PlaylistStoreMode.CANCELLED;
                
                // cancel is called whatever the builder's state, unlike onDestroy, which first
                // checks isPending or isRunning.
                if( null != playlistBuilder )
                    playlistBuilder.cancel();
                 
                // Stops the service without a start id, even with requests still queued; onDestroy
                // then runs.
                stopSelf();
            }
        }

        // The cancel intent is still queued; onHandleIntent does nothing for ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread, one intent at a time. Each branch sets the status first, so
     * getStatus reports the work in progress.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // newPlaylist serves only the load branch and expandedPlaylist both; only currentPlaylist
        // keeps a result after this call returns.
        Playlist                    newPlaylist;
        Playlist                    expandedPlaylist;

        // A null intent returns without setting a status or sending any broadcast.
        if (intent == null)
            return;
        
        // An action matching none of the four constants falls through every branch and does
        // nothing, leaving the stored status unchanged.
        final String action = intent.getAction();
        
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so even a request rejected at once
            // briefly reads as loading.
            setStatus(PlaylistStatus.LOADING);
            // getStringExtra returns null when the extra is absent, and the check below treats
            // that like an empty name.
            final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day when the extra is absent. Zero or less turns the age check off,
            // as loadIntent does.
            long maxAgeMilliseconds =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            
            // A null filename is left out of the error broadcast; an empty one is sent as is.
            if(null == filename  ||  "".equals(filename)) {
                // Bad input
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            // loadPlaylist sets the outcome status itself and stores its PlaylistFile in the field
            // that the cancel check below reads. Example: a file read without error but older than
            // the limit yields null with STALE, and the branch below sends NOT_LOADED.
            newPlaylist =
                    loadPlaylist(filename, maxAgeMilliseconds);
            // Checked after loading returns, because a cancel only sets flags and does not stop
            // the call. A cancelled load is discarded even if a playlist came back, and the
            // current playlist is left unchanged.
            if(cancelled  ||  (null != playlistFile  &&  playlistFile.isCancelled())
                          ||  (null != playlistBuilder && playlistBuilder.isCancelled())) {
                // Stop if the request, the playlist file or the builder was
                // cancelled.
                setStatus(PlaylistStatus.CANCELLED_LOADING);

                // A cancelled load is reported through ACTION_ERROR with CANCELLED_LOADING, never
                // through ACTION_PLAYLIST_NOT_LOADED; receivers tell it apart from a bad filename
                // only by EXTRA_STATUS.
                broadcastError(filename, null);
                // AudioService.onPlaylistLoaded may already have run inside loadPlaylist;
                // returning here only skips setCurrentPlaylist and the LOADED broadcast.
                return;
            }
            
            // Null covers stale, not found, failed and read errors. The current status goes out in
            // EXTRA_STATUS so receivers can tell them apart.
            if(null != newPlaylist) {
                // A load does no expanding; expandedPlaylist here is the loaded playlist itself.
                expandedPlaylist = newPlaylist;
                
                if( null != expandedPlaylist ) {
                    // Broadcast the result
                    final Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_LOADED);
                    // Because the intent carries CATEGORY_DEFAULT, a receiver's IntentFilter must
                    // list that category too or it will not match; the same holds for every
                    // broadcast this class sends.
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // Set current playlist which is used by other instances
                    // such as audio service.
                    setCurrentPlaylist(expandedPlaylist);
                    
                    // Receivers get the filename from the request and the id from the loaded
                    // playlist, but no status extra.
                    broadcast.putExtra(
                            EXTRA_FILENAME,
                            filename);
                    // The id comes from the loaded playlist, not from the request, which carries
                    // only a filename.
                    broadcast.putExtra(
                            EXTRA_PLAYLIST_ID,
                            expandedPlaylist.id);
                    
                    // No further status is written here; the stored status stays FRESH as set in
                    // loadPlaylist.
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            } else {
                // Broadcast that the playlist could not be loaded
                final Intent broadcast = new Intent();
                // Only a load that returned null uses this action; an empty filename or a cancel
                // sends ACTION_ERROR instead.
                broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                
                broadcast.putExtra(
                        EXTRA_STATUS,
                        status.name());
                broadcast.putExtra(
                        EXTRA_FILENAME,
                        filename);
                
                // After this broadcast, currentPlaylist still holds whatever was loaded or
                // expanded before.
                localBroadcastManager.sendBroadcast(broadcast);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // currentPlaylist is read when this request is handled, not when it was sent. A load
            // or expand queued before it changes what gets saved.
            setStatus(PlaylistStatus.SAVING);
            // Example: with no playlist loaded yet, currentPlaylist is null, so savePlaylist
            // stores ERROR_SAVING and broadcasts ACTION_ERROR with the filename.
            savePlaylist(
                    currentPlaylist, 
                    intent.getStringExtra(EXTRA_FILENAME));
        } else if(ACTION_CANCEL.equals(action)) {
            // this is handled by onStartCommand 
        } else if(ACTION_EXPAND.equals(action)) {
            // EXPANDING is stored before anything else, which is what isExpanding,
            // isLoadingOrExpanding and isSavingOrExpanding detect while the work runs.
            setStatus(PlaylistStatus.EXPANDING);
            
            // Can only expand the current playlist
            Playlist startPlaylist = currentPlaylist;
            // Only the current playlist can be expanded. Without one the error broadcast carries
            // neither filename nor id.
            if(null == startPlaylist) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Kept in a local so the error broadcasts after the build can still name the playlist
            // when expandedPlaylist is null.
            String playlistId = startPlaylist.id;
            // Each of the four ids must name a string-array resource. getStringArray throws
            // Resources.NotFoundException otherwise, and the default of 0 names none.
            int filesResId =    
                intent.getIntExtra(Audioplayer_1587646726_19226e6f33_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            int titlesResId =    
                intent.getIntExtra(Audioplayer_1587646726_19226e6f33_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId =    
                intent.getIntExtra(Audioplayer_1587646726_19226e6f33_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId =    
                intent.getIntExtra(Audioplayer_1587646726_19226e6f33_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            // Only save if the filename is not empty and saving was requested.
            String filename = 
                intent.getStringExtra(EXTRA_FILENAME);
            // A null filename is not caught here, because "".equals(null) is false. savePlaylist
            // later rejects it with ERROR_SAVING.
            boolean doSave = ("".equals(filename)) ? false :
                    intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING,
                            DEFAULT_SAVE_AFTER_EXPANDING);

            // Execution returns here, so the checks below do not report a second error.
            if(cancelled) {
                // A cancel request was received before expanding started.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                // Nothing has been built yet; the id sent is the start playlist's, the same value
                // as playlistId.
                broadcastError(null, startPlaylist.id);
                expandedPlaylist = null;
                return;
            } else if(null != startPlaylist) {
                
                // The four ids are resolved in this service's own Resources.
                Resources res = getResources();
                if(null == res) {
                    // Something terrible happened
                    expandedPlaylist = null;
                } else {
                    /* 
                     * Load the strings from the specified resources. The 
                     * playlist manager does not have any application-specific
                     * resources at this level.
                     */
                    this.playlistBuilder = new Playlist.PlaylistBuilder(startPlaylist.id, startPlaylist.title);
                    if( null != playlistBuilder ) {
                        // A bad id throws out of onHandleIntent here, before build runs. With no
                        // catch, the stored status stays EXPANDING and no broadcast is sent. The
                        // reads go files, titles, descriptions, track types, so the first bad id
                        // stops the rest.
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // The expanded playlist keeps the id, title, description, author and
                        // category of the start playlist; only the tracks come from the resources.
                        playlistBuilder.description = startPlaylist.description;
                        playlistBuilder.title = startPlaylist.title;
                        playlistBuilder.author = startPlaylist.author;
                        playlistBuilder.category = startPlaylist.category;

                        // The arrays go to addTracks in the order files, titles, descriptions,
                        // track types, matching the four extras.
                        expandedPlaylist =
                                playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                    } else {
                        // Something terrible happened
                        expandedPlaylist = null;
                    }
                }
            } else {
                expandedPlaylist = null;
            }
            
            // Stop if the builder was cancelled.
            if(null != playlistBuilder  &&  playlistBuilder.isCancelled()) {
                // A builder cancel outranks a completed build: the expanded playlist is dropped,
                // AudioService is not told and currentPlaylist keeps its old value. Example: a
                // cancel during build that still returns a playlist ends with CANCELLED_EXPANDING
                // and an ACTION_ERROR carrying only the id.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if(null != expandedPlaylist) {
                // EXPANDED is stored before AudioService gets the playlist and before the
                // broadcast, so a receiver calling getStatus already sees it.
                setStatus(PlaylistStatus.EXPANDED);

                // Update the audio service playlist
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if(null != expandedPlaylist) {
                    // Broadcast the result
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // Set the current playlist which is used by other instances
                    // such as audio service.
                    setCurrentPlaylist(expandedPlaylist);
                    
                    // Only the id is sent, with no filename, even when a save follows.
                    broadcast.putExtra(
                            EXTRA_PLAYLIST_ID,
                            expandedPlaylist.id);
                    
                    localBroadcastManager.sendBroadcast(broadcast);
                }
                
                // Now that this playlist has been broadcast as updated, save it
                if(doSave)
                    savePlaylist(expandedPlaylist, filename);
            } else {
                // Broadcast that the playlist could not be expanded
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // Reached when Resources was null or build returned null; the id still names the
                // start playlist, with ERROR_EXPANDING in EXTRA_STATUS.
                broadcastError(null, playlistId);
            }
        }
    }


    /**
     * Loads the playlist file with the specified filename.
     * 
     * @param   filename        The filename to load.
     * @param   maxAgeMilliseconds   The maximum age of the playlist file, in
     *                          milliseconds to be considered "fresh". If less than 
     *                          or equal to zero, then do not limit by age, and
     *                          if older than this age the playlist file is
     *                          considered to be "stale".
     * @return                  The loaded {@link Playlist}, or null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        // Returns a playlist only when the file loads and is fresh; the status is then FRESH. A
        // stale file leaves STALE and null. A file-level cancel returns null and leaves the status
        // as LOADING; a failure returns null with ERROR_LOADING.
        Playlist        playlist = null;
        long            now;
        long            age;
        
        // Stored in the field before loading, so onStartCommand and onDestroy can mark this load
        // cancelled while it runs.
        playlistFile = new Playlist.PlaylistFile();
        if (null != playlistFile) {

            try {
                // The time is taken before the load, so a slow read does not add to the file's
                // age.
                now = System.currentTimeMillis();
                // An exception from read skips the freshness check entirely; the catch blocks
                // below then set the status.
                playlistFile.read(this, filename);
                // When the file is both cancelled and failed, the else-if still sets
                // ERROR_LOADING; only a cancel without failure leaves LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Now determine if this playlist has gone stale
                    age = now - playlistFile.timestamp;
                    // Example: with the one-day default of 86,400,000 ms, a file stamped 3,600,000
                    // ms ago is fresh. A file stamped in the future has a negative age and is
                    // stale unless the limit is zero or less.
                    if ((maxAgeMilliseconds <= 0)
                            || (age >= 0 && age <= maxAgeMilliseconds)) {
                        // toPlaylist runs only for a fresh file, so a stale one is read but never
                        // converted.
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Update the audio playlist
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Unless a cancel intervenes, the caller then sees null and broadcasts
                        // ACTION_PLAYLIST_NOT_LOADED with STALE in EXTRA_STATUS.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                // Any other IOException, such as a read error, ends with ERROR_LOADING and a null
                // result.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    
    /**
     * Saves the specified playlist with the specified filename.
     * @param   playlist        The {@link Playlist} to save.
     * @param   filename        The filename to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a missing filename writes nothing and reports ERROR_SAVING.
        if(null == playlist  ||  null == filename  ||  "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        // While the status is SAVING, onDestroy leaves the playlist file alone so the write is not
        // cut short.
        setStatus(PlaylistStatus.SAVING);
        
        // The new PlaylistFile replaces the field before writing, so a cancel from onStartCommand
        // during the write marks this file, not an earlier one.
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (null == playlistFile)
            return;
        
        try {
            playlistFile.write(this, filename);
            // SAVED is written before broadcastSaved, so getStatus already reads SAVED when
            // receivers get the broadcast, and isSavingOrExpanding is then false.
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            // The exception is only printed; the status check below turns it into ERROR_SAVING and
            // an error broadcast.
            e.printStackTrace();
        } 
        
        // A status still at SAVING means save threw; success has already moved it to SAVED. Either
        // way exactly one of PLAYLIST_SAVED or ERROR is broadcast.
        if(status == PlaylistStatus.SAVING) {
            // Broadcast
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The filename passed the first check to get here, so it is non-empty and this
            // broadcast always carries it.
            broadcastError(filename, null);
        }
    }
    
    /**
     * Sets the status in the preferences.
     * @param   newStatus       The {@link PlaylistStatus} to set. 
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field supplies EXTRA_STATUS for broadcasts. The preference lets other components
        // read the status through getStatus.
        this.status = newStatus;
        this.putStatus(STATUS, newStatus);
    }
    
    /**
     * Sets the status in the shared preferences.
     * @param   keyRoot         The key root to add the status to.
     * @param   newStatus       The {@link PlaylistStatus} to set.
     */
    private void putStatus(String keyRoot, PlaylistStatus newStatus) {
        SharedPreferences       preferences;
        SharedPreferences.Editor preferencesEditor;
        
        // getStatus opens the same file and key, so both must change together if either is
        // renamed.
        preferences = this.getSharedPreferences(
                PREFERENCES_FILENAME,
                Context.MODE_PRIVATE);
        if(null != preferences) {
            preferencesEditor = preferences.edit();
            if(null != preferencesEditor) {
                // Stored by constant name, for example "SAVED"; renaming a PlaylistStatus constant
                // breaks reading values stored before.
                preferencesEditor.putString(keyRoot, newStatus.name());
                // commit() writes synchronously, so the status is stored before any broadcast that
                // follows it.
                preferencesEditor.commit();
            }
        }
        
    }
    
    /**
     * Returns the status from shared preferences.
     * @param   context         The {@link Context}.
     * @return                  The {@link PlaylistStatus} from shared preferences.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the stored
        // string is not a PlaylistStatus name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Only getSharedPreferences is needed, so any Activity or Service, both ContextWrappers,
        // can be passed, and the static helpers work without the service running.
        SharedPreferences preferences = context.getSharedPreferences(
                PREFERENCES_FILENAME, Context.MODE_PRIVATE);

        if (null != preferences && preferences.contains(STATUS)) {
            // Example: a stored "EXPANDING" yields PlaylistStatus.EXPANDING; the getString default
            // is not used because contains was checked first.
            status = PlaylistStatus.valueOf(preferences.getString(STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Returns true if status indicates that the playlist is being expanded, 
     * otherwise false.
     * 
     * @param   contextWrapper  {@link ContextWrapper}.
     * @return                  True if the playlist is being expanded, otherwise false.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the stored status, so it reports the last status written even after the service
        // has stopped.
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if status indicates that the playlist is being loaded or 
     * expanded, otherwise false.
     * 
     * @param   contextWrapper  {@link ContextWrapper}.
     * @return                  True if the playlist is being loaded or 
     *                          expanded, otherwise false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // Reads the preference once, so both comparisons test the same value. Example: a stored
        // LOADING gives true, while FRESH or SAVING gives false.
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns true if status indicates that the playlist is being saved or 
     * expanded, otherwise false.
     * 
     * @param   contextWrapper  {@link ContextWrapper}.
     * @return                  True if the playlist is being saved or 
     *                          expanded, otherwise false.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        // Same single read as isLoadingOrExpanding; SAVED and ERROR_SAVING count as not saving, so
        // this is false once a save ends either way.
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns an intent configured for starting playlist manager with the
     * specified filename.
     * @param   context         The {@link Context}.
     * @param   filename        The filename to load the playlist from.
     * @return                  The {@link Intent}.
     */
    static Intent loadIntent(Context context, String filename) {
        // Only builds the intent; nothing happens until the caller passes it to startService. The
        // zero age extra turns off the freshness check, so a file of any age, even one stamped in
        // the future, loads as FRESH.
        final Intent intent;
        
        // An explicit intent for this service with ACTION_LOAD and no data URI.
        intent = new Intent (ACTION_LOAD, 
                null, 
                context, 
                Audioplayer_1587646726_19226e6f33_PlaylistManager.class);
        
        // Put extras
        intent.putExtra(EXTRA_FILENAME, filename);
        // Do not limit the playlist file by age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    
    /**
     * Broadcasts PlaylistManager.broadcast.PLAYLIST_SAVED with the specified filename.
     * @param   filename        The filename to save the playlist to.
     */
    private void broadcastSaved(String filename) {
        // Carries only the filename, with no EXTRA_STATUS, unlike broadcastError.
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcast.putExtra(
                EXTRA_FILENAME,
                filename);
        
        // LocalBroadcastManager delivers only to receivers registered with it in this process, so
        // these broadcasts never reach other apps.
        localBroadcastManager.sendBroadcast(broadcast);
    }
    
    /**
     * Broadcasts PlaylistManager.broadcast.ERROR with a specified filename and
     * playlist id.
     * @param   filename        The filename to load a playlist from or save a 
     *                          playlist to. Can be null.
     * @param   playlistId      The playlist id. Can be null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Sends the status field as it stands now, so callers set the status before calling this.
        broadcast.putExtra(
                EXTRA_STATUS,
                status.name());
        // Null values are left out; receivers get null from getStringExtra either way.
        if(null != filename) {
            broadcast.putExtra(
                    EXTRA_FILENAME,
                    filename);
        }
        
        if(null != playlistId) {
            broadcast.putExtra(
                    EXTRA_PLAYLIST_ID,
                    playlistId);
        }

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns the Intent action prefix.
     * @return                  The ACTION prefix.
     */
    static public String getActionPrefix() {
        // Every ACTION_ name here starts with this prefix; the EXTRA_ names use the separate
        // "com.pelvenor.bnz.PlaylistManager.extra." prefix, so matching extras by this prefix will
        // not work.
        return ACTION_PREFIX;
    }
    
    /** The action prefix */
    static private final String ACTION_PREFIX =
            "com.pelvenor.bnz.Audioplayer_1587646726_19226e6f33.PlaylistManager.";
    
    /** The playlist manager name. */
    static private final String PLAYLIST_MANAGER_NAME =
            "Audioplayer_1587646726_19226e6f33_PlaylistManager";
    
    /** Preferences filename. */
    static private final String PREFERENCES_FILENAME =
            "com.pelvenor.bnz.Audioplayer_1587646726_19226e6f33.PlaylistManager";
    
    /** Preferences key for the status. */
    static private final String STATUS = "STATUS";
    
    /** Intent action to load a playlist from a file. */
    static private final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    
    /** Intent action to expand a playlist. */
    static private final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    
    /** Intent action to save a playlist to a file. */
    static private final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    
    /** Intent action to cancel a load or save. */
    static private final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    
    /** Intent broadcast that a playlist has been loaded. */
    static public final String ACTION_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    
    /** Intent broadcast that a playlist has not been loaded. */
    static public final String ACTION_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    
    /** Intent broadcast that a playlist has been expanded. */
    static public final String ACTION_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    
    /** Intent broadcast that a playlist has been saved. */
    static public final String ACTION_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    
    /** Intent broadcast that there is an error. */
    static public final String ACTION_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    
    /** Intent extra for the status when not loaded. */
    static public final String EXTRA_STATUS =
            "com.pelvenor.bnz.PlaylistManager.extra.STATUS";
    
    /** Intent extra for the filename. */
    static public final String EXTRA_FILENAME =
            "com.pelvenor.bnz.PlaylistManager.extra.FILENAME";
    
    /** Intent extra for the playlist id. */
    static public final String EXTRA_PLAYLIST_ID =
            "com.pelvenor.bnz.PlaylistManager.extra.PLAYLIST_ID";
    
    /** Default maximum age in milliseconds. */
    static public final long DEFAULT_MAX_AGE_MILLISECS =
            1000L * 60 * 60 * 24;
    
    /** 
     * Intent extra for the maximum playlist file age, in milliseconds. A
     * playlist file dated in the future is considered to be stale.
     */
    static public final String EXTRA_MAX_AGE_MILLISECS =
            "com.pelvenor.bnz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /** Default for whether to save after expanding. */
    static public final boolean DEFAULT_SAVE_AFTER_EXPANDING = false;

    /** Intent extra for whether to save after expanding. */
    static public final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.pelvenor.bnz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Intent extra for files resource id of string resource string array. */
    static public final String EXTRA_FILES_RES_ID =
            "com.pelvenor.bnz.PlaylistManager.extra.FILES_RES_ID";
    
    /** Intent extra for titles resource id of string resource string array. */
    static public final String EXTRA_TITLES_RES_ID =
            "com.pelvenor.bnz.PlaylistManager.extra.TITLES_RES_ID";
    
    /** Intent extra for descriptions resource id of string resource string array. */
    static public final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.pelvenor.bnz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    /** Intent extra for track types resource id of string resource string array. */
    static public final String EXTRA_TRACK_TYPES_RES_ID =
            "com.pelvenor.bnz.PlaylistManager.extra.TRACK_TYPES_RES_ID";

}
