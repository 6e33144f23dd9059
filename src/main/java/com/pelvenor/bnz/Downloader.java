package com.pelvenor.bnz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Downloads a URL through AudioCacheService and hands the outcome to a listener: the file's path,
 * or an error message (code -1 from the cache, -3 when offline) followed by a result with no path.
 */
public final class Downloader {
    public interface DownloadListener {
        void onResult(DownloadResult result);

        void onError(String message, int code);
    }

    private static final String BROADCAST = "com.pelvenor.bnz.AudioCache.broadcast.";
    private static final String EXTRA = "com.pelvenor.bnz.extra.";

    private Downloader() {
    }

    /**
     * Offline: reports code -3 and a pathless result at once, without touching the service.
     * Online: registers a receiver for DOWNLOADED, ALREADY_IN_CACHE and ERROR broadcasts, then
     * starts AudioCacheService with the URL. The receiver skips success broadcasts for other URLs.
     * It stops on a matching URL or on any error, unregisters itself and calls onResult once. A
     * caller's listener therefore sees onError first, if at all, and then exactly one onResult.
     */
    public static void download(Context context, String url, DownloadListener listener) {
        if (!ConnectivityUtils.isOnline()) {
            listener.onError(context.getString(R.string.offline), -3);
            // The return after this keeps the offline path from also starting the service.
            listener.onResult(new DownloadResult(url, null));
            return;
        }
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        IntentFilter filter = new IntentFilter(BROADCAST + "DOWNLOADED");
        filter.addAction(BROADCAST + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before startService, so a reply sent as soon as the service
        // handles the request cannot arrive before the receiver exists.
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // path stays null on ERROR, so onResult then gets a result without a path, right
                // after onError.
                String path = null;
                if ((BROADCAST + "ERROR").equals(intent.getAction())) {
                    // FILE names the failed URL, or nothing, so any cache error here ends the wait.
                    listener.onError(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"), -1);
                } else if (url.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
                    path = intent.getStringExtra(EXTRA + "TO_PATH");
                } else {
                    // A success broadcast for another URL leaves the receiver registered and
                    // waiting for its own.
                    return;
                }
                // Unregistering before notifying makes the receiver one-shot, so later broadcasts
                // cannot call the listener again.
                broadcasts.unregisterReceiver(this);
                listener.onResult(new DownloadResult(url, path));
            }
        }, filter);
        // The URL goes out under the same FROM_URI key the receiver compares against.
        context.startService(new Intent("com.pelvenor.bnz.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url));
    }
}
