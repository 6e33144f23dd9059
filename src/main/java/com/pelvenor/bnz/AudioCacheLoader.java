/*
 * Loads a saved cache map in the background. The IntentService handles one intent at a time: it
 * reads the private file named by the FILENAME extra, registers the map with AudioCacheService,
 * then sends a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The broadcast
 * carries the file name and the MERGE_AND_DELETE flag, so the receiver can decide what to do with
 * the loaded map.
 */
package com.pelvenor.bnz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a cache map and registers it under that name.
 * MERGE_AND_DELETE is handed back with the result.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.pelvenor.bnz.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.pelvenor.bnz.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try (InputStream in = openFileInput(fileName)) {
            AudioCacheService.registerCache(fileName, AudioCacheMap.readFrom(in));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.pelvenor.bnz.AudioCacheLoader.broadcast." + result);
        // A broadcast matches a filter only if the filter lists every category the intent carries,
        // so receivers must list CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
