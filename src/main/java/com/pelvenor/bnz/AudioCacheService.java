/*
 * Keeps one in-memory audio cache map current, named by a cache file name, and hands the slow work
 * to other services. It starts AudioCacheLoader, AudioCacheSaver, FileDownloader and
 * AudioCacheUpdater with a file name or URL. It learns their outcomes from local broadcasts caught
 * by four inner receivers registered in onCreate, which update the map and re-broadcast AudioCache
 * events. Maps are kept in a static registry keyed by file name, through which a map is found
 * again when its name is selected or a load result arrives. Unsaved changes are detected by
 * comparing the last activity time with the start time of the last successful save. The service
 * stays in the foreground while its count of started downloads is above zero, and saves any
 * changes when that count returns to zero.
 */
package com.pelvenor.bnz;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class AudioCacheService extends Service implements AudioCacheInterface {
    /**
     * Static, so it is shared by every instance in the process and outlives onDestroy. It maps a
     * cache file name to the map for that file and is created lazily by registerCache, so it stays
     * null until the first registration.
     */
    private static Map<String, AudioCacheMap> cacheRegistry; // keyed by filename
    /**
     * Name of the file that the map in cache belongs to. It is empty until selectCache runs.
     * Requests without a file name fall back to it, and downloads are tagged with it so their
     * results can be routed back.
     */
    private String currentFileName = "";
    /**
     * A load waiting behind a save. Each saver result starts it through loadCache and then clears
     * it. loadCache and a matching LOADED result also clear it when that name loads.
     */
    private String queuedFileName = "";
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    LocalBroadcastManager broadcastManager;
    /**
     * Each holds the name of the load or save in progress, or "" when idle. A repeated request for
     * the same name is dropped, and a result broadcast counts only when its name matches.
     */
    private String loadingFileName;
    private String savingFileName;
    /**
     * lastActivityTime is stamped on every status change and every applied load; lastSaveTime
     * takes the start time of the last successful save. saveStartTime holds that start time until
     * the save's result arrives.
     */
    private long lastActivityTime;
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * URLs with a download in flight, used to ignore repeat requests. It is set back to null
     * whenever it empties, so null means none.
     */
    private Set<String> pendingUrls;
    /**
     * Number of downloads counted by showForegroundNotification and not yet finished. The
     * receivers clamp it at zero and leave the foreground state when it gets there.
     */
    private int activeDownloads;
    private android.app.NotificationManager notificationManager;
    private android.support.v4.app.NotificationCompat.Builder notificationBuilder;
    /**
     * Given to every map the service creates or adopts. It reports a delete performed by the map
     * as a DELETED broadcast carrying the path, or as an ERROR broadcast with a formatted message
     * naming the path.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = (cacheName, filePath, result) -> {
        if (result) {
            broadcastDeleted(cacheName, filePath);
        } else {
            broadcastErrorMessage(cacheName, getString(R.string.unable_to_delete_file, filePath));
        }
    };
    /**
     * Built in the field initializer, before onCreate runs; onCreate replaces it when it is null
     * or AudioCacheMap.EMPTY. It is set to null in onDestroy, which is why the public accessors
     * below all check it first.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
    private AudioCacheInterface.AudioCacheStatusListener statusListener;
    /**
     * Attached as the status listener of each map made current. Every item state change stamps
     * lastActivityTime, which makes isDirty true. It then sends a STATUS_CHANGE broadcast with the
     * state name and file, and finally calls statusListener when one is set. broadcastManager must
     * already be assigned when it fires.
     */
    private AudioCacheInterface.AudioCacheStatusListener statusForwarder =
            (file, state) -> {
                lastActivityTime = System.currentTimeMillis();
                Intent statusBroadcast = new Intent();
                statusBroadcast.setAction("com.pelvenor.bnz.AudioCache.broadcast.STATUS_CHANGE");
                statusBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                statusBroadcast.putExtra("com.pelvenor.bnz.extra.STATUS", state.name());
                statusBroadcast.putExtra("com.pelvenor.bnz.extra.FILE", file);
                broadcastManager.sendBroadcast(statusBroadcast);
                if (statusListener != null) {
                    statusListener.onStateChanged(file, state);
                }
            };

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything that broadcasts or registers a receiver, because
        // statusForwarder and all the broadcast helpers use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android 8.0 and later a notification channel must exist before the download
        // notification can post. The "audio_cache" id here has to match the id used in
        // getNotificationBuilder. The channel uses low importance, no badge, lights or vibration,
        // and is hidden on the lock screen.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            android.app.NotificationChannel channel = new android.app.NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    android.app.NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(android.support.v4.app.NotificationCompat.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Covers a map that is absent or is the shared EMPTY instance, so the service always
        // starts with a map of its own that it can write to.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }
        // From here on, every state change in the current map stamps activity time and is
        // re-broadcast.
        cache.statusListener = statusForwarder;
        // Each receiver is registered at most once, guarded by its field being null, and listens
        // only to the result actions of its own worker service. onDestroy unregisters each one and
        // sets its field back to null.
        if (downloaderReceiver == null) {
            IntentFilter filters = new IntentFilter("com.pelvenor.bnz.FileDownloader.broadcast.DOWNLOADED");
            filters.addAction("com.pelvenor.bnz.FileDownloader.broadcast.DOWNLOADING");
            filters.addAction("com.pelvenor.bnz.FileDownloader.broadcast.PROGRESS");
            filters.addAction("com.pelvenor.bnz.FileDownloader.broadcast.CANCELLED");
            filters.addAction("com.pelvenor.bnz.FileDownloader.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filters);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filters = new IntentFilter("com.pelvenor.bnz.AudioCacheSaver.broadcast.SAVED");
            filters.addAction("com.pelvenor.bnz.AudioCacheSaver.broadcast.CANCELLED");
            filters.addAction("com.pelvenor.bnz.AudioCacheSaver.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filters);
                // No save is running yet; saveCacheFile compares against this name to drop
                // duplicate requests.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filters = new IntentFilter("com.pelvenor.bnz.AudioCacheLoader.broadcast.LOADED");
            filters.addAction("com.pelvenor.bnz.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filters.addAction("com.pelvenor.bnz.AudioCacheLoader.broadcast.CANCELLED");
            filters.addAction("com.pelvenor.bnz.AudioCacheLoader.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filters);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filters = new IntentFilter("com.pelvenor.bnz.AudioCacheUpdater.broadcast.SAVED");
            filters.addAction("com.pelvenor.bnz.AudioCacheUpdater.broadcast.CANCELLED");
            filters.addAction("com.pelvenor.bnz.AudioCacheUpdater.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filters);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // One branch per action name; an action not listed falls through and only the return value
        // applies.
        String action = intent.getAction();
        // START and SET_ITEM do nothing here beyond having the service running with its receivers
        // registered.
        if (action.equals("com.pelvenor.bnz.AudioCache.action.START")) {
        } else if (action.equals("com.pelvenor.bnz.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.pelvenor.bnz.extra.FILENAME");
            // With no FILENAME extra, or an empty one, the save goes to the current file. If there
            // is no current file either, saveCacheFile ignores the empty name.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // ONLY_IF_CHANGED skips the save unless isDirty reports activity since the last save
            // started; without the flag the save always runs.
            boolean onlyIfChanged = intent.getBooleanExtra("com.pelvenor.bnz.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isDirty()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.pelvenor.bnz.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.pelvenor.bnz.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadCache(fileName);
        } else if (action.equals("com.pelvenor.bnz.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.pelvenor.bnz.AudioCache.action.DOWNLOAD")) {
            // DOWNLOAD passes its extras straight to startDownload, including an optional
            // PendingIntent to send when playback should start.
            startDownload(
                    intent.getStringExtra("com.pelvenor.bnz.extra.FROM_URI"),
                    intent.getBooleanExtra("com.pelvenor.bnz.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.pelvenor.bnz.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.pelvenor.bnz.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.pelvenor.bnz.AudioCache.action.DELETE")) {
            // DELETE takes the URL from FROM_URI and removes the downloaded file, keeping the
            // entry itself.
            deleteCache(intent.getStringExtra("com.pelvenor.bnz.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the process is killed, Android does not restart the service until a
        // new start request arrives.
        return START_NOT_STICKY;
    }
    @Override
    public void onDestroy() {
        // Receivers are detached first, so no result broadcast can reach the service while cache
        // is being torn down below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must run before cache becomes null, since it saves the current map under
        // currentFileName when there is unsaved activity.
        flushPendingSave();
        if (cache != null) {
            // The map may still be held in the static registry, so its listeners are cleared to
            // stop it from calling into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    private void showForegroundNotification(android.app.Notification notification) {
        // Each call counts one more active download. startForeground with the same id replaces the
        // notification already shown instead of adding another one.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Saves to the current file only when there has been activity since the last save started.
     * With an empty current name, saveCacheFile does nothing.
     */
    private void flushPendingSave() {
        if (isDirty()) {
            saveCacheFile(currentFileName, cache);
        }
    }

    private void saveCache(String fileName) {
        saveCacheFile(fileName, cache);
    }

    /**
     * Ignores an empty name or a null map. A second request for the name already being saved is
     * dropped. A request for a different name replaces savingFileName, so only that newer save's
     * result is then honoured by the receiver.
     */
    private void saveCacheFile(String fileName, AudioCacheMap cacheToSave) {
        if (fileName != null && fileName.length() > 0 && cacheToSave != null) {
            if (fileName.equals(savingFileName)) {
                // skip duplicate requests for the same save file while we are busy
                return;
            }
            Intent i = new Intent(this, AudioCacheSaver.class);
            // Only the file name travels in the intent. The map itself is placed in the static
            // registry under that name.
            registerCache(fileName, cacheToSave);
            i.putExtra("com.pelvenor.bnz.extra.FILENAME", fileName);
            savingFileName = fileName;
            // Recorded now so that a successful save marks the cache clean as of this moment
            // rather than as of the later moment the result arrives.
            saveStartTime = System.currentTimeMillis();
            // Started as a foreground service on Android 8.0 and later, through ContextCompat.
            android.support.v4.content.ContextCompat.startForegroundService(this, i);
        }
    }

    /**
     * Starts AudioCacheLoader for the name unless that name is already loading. The result arrives
     * through AudioCacheLoaderReceiver and applies only if the name is current by then. A matching
     * queued load is cleared because it is now running.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (fileName.equals(loadingFileName)) {
                return; // we are busy loading this file already
            }
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.pelvenor.bnz.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(i);
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * A null or empty key is ignored. A null map removes the key's entry. A later put under the
     * same key replaces the earlier map.
     */
    public static void registerCache(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new java.util.concurrent.ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (map != null) {
                    cacheRegistry.put(key, map);
                } else {
                    cacheRegistry.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for an empty key, before any registration, or when nothing is registered under
     * that name.
     */
    public static AudioCacheMap getRegisteredCache(String key) {
        return (key != null && key.length() > 0 && cacheRegistry != null) ? cacheRegistry.get(key) : null;
    }

    /**
     * Asks the loader to read another cache file and fold it into the current one
     * (MERGE_AND_DELETE). Names earlier recorded as not found in the shared preferences are
     * skipped, as is the current name. The key must not be null, since its length is read first.
     */
    public final void preload(String key) {
        if (key.length() > 0) {
            SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            boolean alreadyChecked = key.length() > 0 && prefs != null && prefs.getBoolean("notfound_" + key, false);
            if (!alreadyChecked && !key.equals(currentFileName)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.pelvenor.bnz.extra.FILENAME", key);
                i.putExtra("com.pelvenor.bnz.extra.MERGE_AND_DELETE", true);
                startService(i);
            }
        }
    }

    /**
     * mergeExisting true keeps the current entries by merging them into the map for the new name.
     * False starts from that name's own map, or from an empty one until its file loads.
     */
    private void selectCache(String key, boolean mergeExisting) {
        AudioCacheMap loadedCache = getRegisteredCache(key);
        // Unknown name: an empty map, or when merging the current one, is registered and made
        // current at once; the loaded file is merged with it in the background.
        if (loadedCache == null) {
            if (!mergeExisting || cache == null) {
                cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            }
            cache.statusListener = statusForwarder;
            registerCache(key, cache);
            loadCache(key);
        } else {
            // A registered map is adopted as current, so it gets this service's listeners before
            // any of its state changes can fire.
            loadedCache.deleteListener = deleteListener;
            loadedCache.statusListener = statusForwarder;
            if (mergeExisting && cache != null && loadedCache != cache) {
                loadedCache.mergeFrom(cache);
            }
            cache = loadedCache;
        }
        currentFileName = key;
    }

    /**
     * Example: with current file "a" and a call for "b", the map is registered under "a" and a
     * save of "a" starts. Then "b" is selected with no merge, from the registry or as a fresh map
     * being loaded. With no current name yet, the existing entries are merged into "b" instead of
     * being saved. A null key throws, and an empty one is ignored.
     */
    public final void switchCache(String key) {
        if (key.length() > 0) {
            if (cache != null) {
                if (key.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    selectCache(key, true);
                    return;
                }
                registerCache(currentFileName, cache);
                saveCache(currentFileName);
            }
            selectCache(key, false);
        }
    }

    /**
     * Example: activity at 1000 ms and a save started at 1200 ms; when SAVED arrives, lastSaveTime
     * becomes 1200 and the cache is clean. Activity at 1250 ms during that save leaves it dirty,
     * because 1250 > 1200.
     */
    private boolean isDirty() {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Creates the set on first use, so pendingUrls is non-null only while it holds something.
     */
    private void markPending(String url) {
        if (pendingUrls == null) {
            pendingUrls = new android.support.v4.util.ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Null-safe for both the set and the URL.
     */
    final boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * Plain download of a URL: no overwrite, no autoplay and nothing sent when it is done.
     */
    public final boolean download(String fileName) {
        return startDownload(fileName, false, false, null);
    }

    /**
     * Created once and shared by the start of a download and its progress updates, so the text and
     * the bar of one notification are updated in place.
     */
    private android.support.v4.app.NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new android.support.v4.app.NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(android.app.Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URL is already pending, when its file is already cached, or when a
     * download was started. It returns false with no map, with a null or empty URL, or when
     * offline. A started download adds to activeDownloads and is marked pending.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent intentToSendWhenDone) {
        if (isPending(url)) {
            return true;
        }
        boolean started = false;
        if (cache != null && url != null && url.length() > 0) {
            // With overwrite false and an existing file, nothing is fetched: the item becomes
            // READY and ALREADY_IN_CACHE is broadcast. An entry whose file is gone falls through
            // to a fresh download.
            if (!overwrite && cache.contains(url)) {
                String internalPath = cache.getPath(url);
                File internalFile = new File(internalPath);
                if (internalFile.exists()) {
                    cache.setState(url, CacheItem.CacheState.READY);
                    started = true;
                    broadcastAlreadyInCache(url, internalPath);
                    return started;
                }
            }
            // When offline, nothing is queued or counted and the method returns false.
            if (ConnectivityUtils.isOnline()) {
                // The shared builder still holds the last file name from a PROGRESS update, so the
                // text is cleared. The notification is shown only for a download that is started.
                android.support.v4.app.NotificationCompat.Builder nBuilder = getNotificationBuilder();
                nBuilder.setContentText("");
                showForegroundNotification(nBuilder.build());
                cache.setState(url, CacheItem.CacheState.QUEUED);
                // Creates the cache directory if needed before the downloader writes into it.
                File dir = new File(cache.getDirectory());
                dir.mkdirs();
                String tempPath = cache.createTempPath(url);
                cache.setTempPath(url, tempPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.pelvenor.bnz.extra.FROM_URI", url);
                // The downloader receives the final path. The temp path is only recorded in the
                // map.
                downloadIntent.putExtra("com.pelvenor.bnz.extra.TO_PATH", cache.getPath(url));
                downloadIntent.putExtra("com.pelvenor.bnz.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.pelvenor.bnz.extra.AUTOPLAY", autoplay);
                // Tags the request with the file that is current now. Results still find their way
                // back if another file is selected before the download finishes.
                downloadIntent.putExtra("com.pelvenor.bnz.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.pelvenor.bnz.extra.TIMESTAMP", System.currentTimeMillis());
                if (intentToSendWhenDone != null) {
                    downloadIntent.putExtra("com.pelvenor.bnz.extra.AUTOPLAY_INTENT", intentToSendWhenDone);
                }
                // The downloader always gets OVERWRITE false. The caller's overwrite flag only
                // decides whether the existing-file check above is skipped.
                downloadIntent.putExtra("com.pelvenor.bnz.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimes = new ArrayList<String>();
                unacceptableMimes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.pelvenor.bnz.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);
                startService(downloadIntent);
                started = true;
                // Marked pending only after the start, so a repeated call returns at the isPending
                // check instead of starting a second download.
                markPending(url);
            }
        }
        return started;
    }

    /**
     * Acts only on items that are QUEUED or DOWNLOADING. The outcome comes back as the
     * downloader's CANCELLED broadcast, which sets the state and adjusts the active count.
     */
    public final void cancelDownload(String url) {
        if (cache != null && url != null && url.length() > 0) {
            CacheItem.CacheState existingState = cache.getState(url);
            if (existingState == CacheItem.CacheState.QUEUED || existingState == CacheItem.CacheState.DOWNLOADING) {
                Intent downloadIntent = new Intent("com.pelvenor.bnz.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                downloadIntent.putExtra("com.pelvenor.bnz.extra.FROM_URI", url);
                downloadIntent.putExtra("com.pelvenor.bnz.extra.TIMESTAMP", System.currentTimeMillis());
                downloadIntent.putExtra("com.pelvenor.bnz.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(downloadIntent);
            }
        }
    }

    /**
     * Returns false without a map, with an empty key, when offline, or when the key is unknown.
     * Otherwise it returns true, meaning the request was taken; an empty stored path changes
     * nothing. A background delete reports through a DELETED or ERROR broadcast.
     */
    public final boolean deleteCache(String key) {
        if (cache == null || key == null || key.length() <= 0 || !ConnectivityUtils.isOnline() || !cache.contains(key)) {
            return false;
        }
        String internalPath = cache.getPath(key);
        if (internalPath != null && internalPath.length() > 0) {
            File file = new File(internalPath);
            if (file.exists()) {
                // Runs after the background delete, on the map it was asked of, which the service
                // may have dropped by then. On success the entry is kept but marked not
                // downloaded and READY.
                AudioCacheMap deleteFrom = cache;
                FileDeleteTask deleteTask = new FileDeleteTask((result) -> {
                    if (result) {
                        deleteFrom.setDownloaded(key, false);
                        deleteFrom.setState(key, CacheItem.CacheState.READY);
                        broadcastDeleted(key, internalPath);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, internalPath));
                    }
                });
                deleteTask.execute(new String[]{internalPath});
            } else {
                // The file is already gone, so the entry is marked not downloaded and READY at
                // once, with no broadcast.
                cache.setDownloaded(key, false);
                cache.setState(key, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    /**
     * These accessors delegate to the current map. When the map is null after onDestroy they
     * return "", false or CacheItem.empty() instead of throwing.
     */
    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    public final CacheItem getItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        return cache != null ? cache.hasItem(key) : false;
    }

    public final boolean contains(String url) {
        return cache != null ? cache.contains(url) : false;
    }

    public final void setDownloaded(String url, boolean value) {
        if (cache != null) {
            cache.setDownloaded(url, value);
        }
    }

    public final void setProgress(String url, int percent) {
        if (cache != null) {
            cache.setProgress(url, percent);
        }
    }

    public final void setState(String url, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(url, state);
        }
    }

    public final void setProgressState(String url, int percent, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setProgressState(url, percent, state);
        }
    }

    public final String getPath(String url) {
        return cache != null ? cache.getPath(url) : "";
    }

    public final String getTempPath(String url) {
        return cache != null ? cache.getTempPath(url) : "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when a client binds again after all clients
        // had unbound.
        return true;
    }

    /**
     * Every AudioCache event goes through the local broadcast manager with CATEGORY_DEFAULT, so
     * only this process receives it. FROM_URI carries the URL and TO_PATH the local file.
     */
    final void broadcastDownloaded(String url, String internalPath) {
        Intent broadcastDone = new Intent();
        broadcastDone.setAction("com.pelvenor.bnz.AudioCache.broadcast.DOWNLOADED");
        broadcastDone.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastDone.putExtra("com.pelvenor.bnz.extra.FROM_URI", url);
        broadcastDone.putExtra("com.pelvenor.bnz.extra.TO_PATH", internalPath);
        broadcastManager.sendBroadcast(broadcastDone);
    }

    private void broadcastAlreadyInCache(String url, String internalPath) {
        Intent broadcastDone = new Intent();
        broadcastDone.setAction("com.pelvenor.bnz.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastDone.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastDone.putExtra("com.pelvenor.bnz.extra.FROM_URI", url);
        broadcastDone.putExtra("com.pelvenor.bnz.extra.TO_PATH", internalPath);
        broadcastManager.sendBroadcast(broadcastDone);
    }

    final void broadcastLoaded(String fileName) {
        Intent broadcastDone = new Intent();
        broadcastDone.setAction("com.pelvenor.bnz.AudioCache.broadcast.LOADED");
        broadcastDone.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastDone.putExtra("com.pelvenor.bnz.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastDone);
    }

    final void broadcastCancelled(String fileName) {
        Intent broadcastDone = new Intent();
        broadcastDone.setAction("com.pelvenor.bnz.AudioCache.broadcast.CANCELLED");
        broadcastDone.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastDone.putExtra("com.pelvenor.bnz.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastDone);
    }

    final void broadcastDeleted(String url, String internalPath) {
        Intent broadcastDeleted = new Intent();
        broadcastDeleted.setAction("com.pelvenor.bnz.AudioCache.broadcast.DELETED");
        broadcastDeleted.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastDeleted.putExtra("com.pelvenor.bnz.extra.FROM_URI", url);
        broadcastDeleted.putExtra("com.pelvenor.bnz.extra.TO_PATH", internalPath);
        broadcastManager.sendBroadcast(broadcastDeleted);
    }

    /**
     * Shares the ERROR action with broadcastErrorMessage but sends an empty FILE and no
     * ERROR_MESSAGE. A receiver that reads the message gets null.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pelvenor.bnz.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelvenor.bnz.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent broadcastError = new Intent();
        broadcastError.setAction("com.pelvenor.bnz.AudioCache.broadcast.ERROR");
        broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastError.putExtra("com.pelvenor.bnz.extra.ERROR_MESSAGE", errorMessage);
        broadcastError.putExtra("com.pelvenor.bnz.extra.FILE", file);
        broadcastManager.sendBroadcast(broadcastError);
    }

    /**
     * Records in the service's private preferences that the file did not exist or has been merged
     * away; preload reads this flag and skips the name. apply writes the change in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver. Each branch acts only when the result names the save
     * in progress; a result for an older, replaced save is ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelvenor.bnz.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.pelvenor.bnz.extra.FILENAME");
                // Only the result for the save in progress counts. Setting lastSaveTime marks the
                // cache clean as of the save's start; later changes keep it dirty.
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = saveStartTime;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.pelvenor.bnz.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.pelvenor.bnz.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcast);
                    savingFileName = "";
                    // A load queued behind the save starts now that no save is running.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.pelvenor.bnz.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.pelvenor.bnz.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.pelvenor.bnz.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.pelvenor.bnz.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. An event counts when it is tagged with the current cache
     * file or when the current map holds the URL; other events are ignored, except that DOWNLOADED
     * is passed on for a file that is not current.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.pelvenor.bnz.extra.AUDIO_CACHE_FILENAME");
            boolean currentAudioCacheFile = fileName != null && fileName.equals(currentFileName);
            if ("com.pelvenor.bnz.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String sourceUrl = intent.getStringExtra("com.pelvenor.bnz.extra.FROM_URI");
                if (sourceUrl != null && sourceUrl.length() > 0 && (currentAudioCacheFile || cache.hasItem(sourceUrl))) {
                    String internalPath = intent.getStringExtra("com.pelvenor.bnz.extra.TO_PATH");
                    cache.setState(sourceUrl, CacheItem.CacheState.DOWNLOADING);
                    // A download seen in progress is marked pending, so startDownload for the same
                    // URL returns early instead of fetching it twice.
                    markPending(sourceUrl);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.pelvenor.bnz.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.pelvenor.bnz.extra.FROM_URI", sourceUrl);
                    broadcast.putExtra("com.pelvenor.bnz.extra.TO_PATH", internalPath);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            if ("com.pelvenor.bnz.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String sourceUrl = intent.getStringExtra("com.pelvenor.bnz.extra.FROM_URI");
                if (sourceUrl != null && sourceUrl.length() > 0 && (currentAudioCacheFile || cache.hasItem(sourceUrl))) {
                    String internalPath = intent.getStringExtra("com.pelvenor.bnz.extra.TO_PATH");
                    cache.setDownloaded(sourceUrl, true);
                    cache.setState(sourceUrl, CacheItem.CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.pelvenor.bnz.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.pelvenor.bnz.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // ignore
                            }
                        }
                    }
                    // This is decided before the URL leaves pendingUrls, because isPending would
                    // be false afterwards.
                    boolean adjustedActiveCount = currentAudioCacheFile || isPending(sourceUrl);
                    if (pendingUrls != null) {
                        pendingUrls.remove(sourceUrl);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(sourceUrl, internalPath);
                    // The count drops only for downloads this service started or that belong to
                    // the current file. Reaching zero saves changes and removes the foreground
                    // notification. The clamp stops an extra event from driving the count below
                    // zero.
                    if (adjustedActiveCount) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            flushPendingSave();
                            stopForeground(true);
                        }
                    }
                }
                if (!currentAudioCacheFile) {
                    // the download belongs to another cache file: let the updater record it there
                    String internalPath = intent.getStringExtra("com.pelvenor.bnz.extra.TO_PATH");
                    // File name, URL and path must all be non-empty before the result is passed
                    // on. The updater is started in the foreground with all the downloader's
                    // extras plus KEY and PATH, which the updater receiver below reads from its
                    // result.
                    if (fileName != null && !fileName.isEmpty() && sourceUrl != null && !sourceUrl.isEmpty() && internalPath != null && !internalPath.isEmpty()) {
                        Intent targetCacheBackgroundIntent = new Intent("com.pelvenor.bnz.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            Bundle intentExtras = intent.getExtras();
                            targetCacheBackgroundIntent.putExtras(intentExtras);
                        }
                        targetCacheBackgroundIntent.putExtra("com.pelvenor.bnz.extra.AUDIO_CACHE_FILENAME", fileName);
                        targetCacheBackgroundIntent.putExtra("com.pelvenor.bnz.extra.KEY", sourceUrl);
                        targetCacheBackgroundIntent.putExtra("com.pelvenor.bnz.extra.PATH", internalPath);
                        android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, targetCacheBackgroundIntent);
                    }
                }
            } else if ("com.pelvenor.bnz.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String sourceUrl = intent.getStringExtra("com.pelvenor.bnz.extra.FROM_URI");
                if (sourceUrl != null && sourceUrl.length() > 0 && (currentAudioCacheFile || cache.hasItem(sourceUrl))) {
                    long progress = intent.getLongExtra("com.pelvenor.bnz.extra.PROGRESS_BYTES", 0);
                    long length = intent.getLongExtra("com.pelvenor.bnz.extra.TOTAL_BYTES", 0);
                    String internalPath = intent.getStringExtra("com.pelvenor.bnz.extra.TO_PATH");
                    String tempFname = "";
                    if (internalPath != null) {
                        // The file name is taken after the last '/' or, failing that, the last
                        // '\\'. Example: "/files/audio/track.mp3" gives "track.mp3", and a path
                        // with neither character is shown whole.
                        int slashIndex = internalPath.lastIndexOf('/');
                        if (slashIndex < 0) {
                            slashIndex = internalPath.lastIndexOf('\\');
                        }
                        if (slashIndex >= 0) {
                            tempFname = internalPath.substring(slashIndex + 1);
                        } else {
                            tempFname = internalPath;
                        }
                    }
                    android.support.v4.app.NotificationCompat.Builder nBuilder = getNotificationBuilder();
                    nBuilder.setContentText(tempFname);
                    nBuilder.setProgress((int) length, (int) progress, false);
                    // Uses the same id as startForeground, so the foreground notification itself
                    // is updated.
                    notificationManager.notify(R.id.audio_download_notification, nBuilder.build());
                }
            } else if ("com.pelvenor.bnz.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String sourceUrl = intent.getStringExtra("com.pelvenor.bnz.extra.FROM_URI");
                if (sourceUrl != null && sourceUrl.length() > 0 && (currentAudioCacheFile || cache.hasItem(sourceUrl))) {
                    cache.setState(sourceUrl, CacheItem.CacheState.CANCELLED);
                    // The state becomes CANCELLED for any matching event, but the active count
                    // drops only for downloads of the current file or ones pending here.
                    if (currentAudioCacheFile || isPending(sourceUrl)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(sourceUrl);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            flushPendingSave();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.pelvenor.bnz.FileDownloader.broadcast.ERROR".equals(action)) {
                String sourceUrl = intent.getStringExtra("com.pelvenor.bnz.extra.FROM_URI");
                if (sourceUrl != null && sourceUrl.length() > 0 && (currentAudioCacheFile || cache.hasItem(sourceUrl))) {
                    cache.setState(sourceUrl, CacheItem.CacheState.ERROR);
                    // The downloader's message is re-broadcast with the URL as FILE. Without a
                    // message, the generic ERROR with an empty FILE is sent instead.
                    String errorMessage = intent.getStringExtra("com.pelvenor.bnz.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.pelvenor.bnz.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.pelvenor.bnz.extra.ERROR_MESSAGE", errorMessage);
                        broadcast.putExtra("com.pelvenor.bnz.extra.FILE", sourceUrl);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    if (currentAudioCacheFile || isPending(sourceUrl)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(sourceUrl);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            flushPendingSave();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater, which the DOWNLOADED branch above starts for files
     * that are not current. A URL still pending here was not counted down there because the
     * current map lacked it. The updater's result finishes that bookkeeping.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String updaterAction = intent.getAction();
            if ("com.pelvenor.bnz.AudioCacheUpdater.broadcast.SAVED".equals(updaterAction)) {
                String key = intent.getStringExtra("com.pelvenor.bnz.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.pelvenor.bnz.extra.PATH");
                if (intent.getBooleanExtra("com.pelvenor.bnz.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.pelvenor.bnz.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException ex) {
                            // ignore
                        }
                    }
                }
                // DOWNLOADED is broadcast on both paths. Only a pending URL lowers the count, and
                // may end the foreground state.
                if (isPending(key)) {
                    pendingUrls.remove(key);
                    if (pendingUrls.isEmpty()) {
                        pendingUrls = null;
                    }
                    broadcastDownloaded(key, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        flushPendingSave();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if ("com.pelvenor.bnz.AudioCacheUpdater.broadcast.CANCELLED".equals(updaterAction)) {
                String key = intent.getStringExtra("com.pelvenor.bnz.extra.KEY");
                // A cancelled or failed update just releases a pending URL and its count; nothing
                // is broadcast.
                if (key != null && key.length() > 0 && isPending(key)) {
                    pendingUrls.remove(key);
                    if (pendingUrls.isEmpty()) {
                        pendingUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        flushPendingSave();
                        stopForeground(true);
                    }
                }
            } else if ("com.pelvenor.bnz.AudioCacheUpdater.broadcast.ERROR".equals(updaterAction)) {
                String key = intent.getStringExtra("com.pelvenor.bnz.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    pendingUrls.remove(key);
                    if (pendingUrls.isEmpty()) {
                        pendingUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        flushPendingSave();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results of two kinds. Regular loads from loadCache are tracked by
     * loadingFileName. Preloads carry MERGE_AND_DELETE and are not tracked.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelvenor.bnz.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.pelvenor.bnz.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean jobDone = false;
                    boolean mergeAndDelete = intent.getBooleanExtra("com.pelvenor.bnz.extra.MERGE_AND_DELETE", false);
                    // Preload result: applies only to a name other than the current one that has a
                    // registered map. That map, with the current entries merged in, becomes the
                    // current map.
                    if (mergeAndDelete) {
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap otherCache = getRegisteredCache(fileName);
                            if (otherCache != null) {
                                // merge the active cache into the loaded one, then delete the loaded file
                                otherCache.deleteListener = deleteListener;
                                otherCache.statusListener = statusForwarder;
                                if (otherCache != cache && cache != null) {
                                    otherCache.mergeFrom(cache);
                                }
                                cache = otherCache;
                                // The merged map replaces the current file's registry entry, and
                                // currentFileName keeps its value. With an empty current name the
                                // registration does nothing.
                                registerCache(currentFileName, cache);
                                // getFileStreamPath resolves the name in the app's private files
                                // directory. That file is deleted in the background, and the
                                // delete result is ignored.
                                File previousLiveFile = AudioCacheService.this.getFileStreamPath(fileName);
                                String previousLivePath = previousLiveFile.getAbsolutePath();
                                if (previousLiveFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask((result) -> {
                                    });
                                    deleteTask.execute(new String[]{previousLivePath});
                                }
                                // The name is flagged so later preloads skip it, and it is dropped
                                // from the registry so it no longer leads to the now-current map.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(fileName);
                                }
                                jobDone = true;
                            }
                        }
                    } else {
                        // A regular load is applied only while its name is still current; a result
                        // for a name switched away from changes nothing here.
                        if (fileName.equals(currentFileName)) {
                            // Adopts the map registered under the name and merges the current
                            // entries into it when the two maps differ.
                            selectCache(fileName, true);
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            jobDone = true;
                        }
                    }
                    if (jobDone) {
                        // Stamping activity marks the merged result dirty, so the next flush or
                        // ONLY_IF_CHANGED save writes it out.
                        AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Preloads never set loadingFileName, so it is left alone in case a
                        // regular load is still running.
                        if (!mergeAndDelete) {
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.pelvenor.bnz.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.pelvenor.bnz.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.pelvenor.bnz.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.pelvenor.bnz.extra.FILENAME");
                // A missing preload file is recorded so preload stops asking for it. A missing
                // regular load sends an error only if it is the load in progress.
                if (intent.getBooleanExtra("com.pelvenor.bnz.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.pelvenor.bnz.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.pelvenor.bnz.extra.FILENAME");
                // Preload failures are dropped silently; only the tracked regular load reports an
                // error.
                if (!intent.getBooleanExtra("com.pelvenor.bnz.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Capacity passed to every map the service builds: in the field initializer, in onCreate and
     * in selectCache.
     */
    static int getDefaultCapacity() {
        return 1024;
    }
}
