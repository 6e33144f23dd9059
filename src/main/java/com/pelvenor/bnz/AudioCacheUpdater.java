/*
 * Marks one URL as downloaded in a cache file. It takes the map registered under
 * AUDIO_CACHE_FILENAME, or else reads it from that private file, or starts an empty map with the
 * default capacity when the file does not exist. The entry is set downloaded and DOWNLOADED, which
 * tells the map's status listener and trims the map. The entry then gets the PATH extra as its
 * path, and the whole map is rewritten to the file.
 */
package com.pelvenor.bnz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not the current one: marks KEY downloaded
 * at PATH in the map of AUDIO_CACHE_FILENAME (registered, or read from its file) and saves it.
 * The broadcast carries the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.pelvenor.bnz.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getRegisteredCache(fileName);
            if (map == null) {
                try (InputStream in = openFileInput(fileName)) {
                    map = AudioCacheMap.readFrom(in);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            // setDownloaded comes before setState, so a listener told of DOWNLOADED finds the flag
            // already set; the path is set after both, so at that moment the listener still sees
            // the entry's earlier path.
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.getItem(key).path = intent.getStringExtra(EXTRA + "PATH");
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                map.writeTo(out);
            }
            // Any IOException, from reading a corrupt file or from writing, skips this step and
            // leaves the result as ERROR.
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        // putExtras copies every extra of the request, so the receiver gets the file name, key and
        // path back.
        Intent broadcast = new Intent("com.pelvenor.bnz.AudioCacheUpdater.broadcast." + result).putExtras(intent);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
