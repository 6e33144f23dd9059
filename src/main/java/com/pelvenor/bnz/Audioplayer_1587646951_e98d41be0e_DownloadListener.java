/*
 * Listener made for one item by createDownloadListener. Results reach handleDownloadResult with
 * that item, and -3 or -1 errors are written to downloadError.
 */
package com.pelvenor.bnz;

/**
 * Download listener bound to a single item. Results are handed to the activity together with that
 * item.
 */
final class Audioplayer_1587646951_e98d41be0e_DownloadListener implements Downloader.DownloadListener {
    final Audioplayer_1587646951_e98d41be0e activity;
    final AudioItem item;
    
    Audioplayer_1587646951_e98d41be0e_DownloadListener(Audioplayer_1587646951_e98d41be0e activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(DownloadResult result) {
        this.activity.handleDownloadResult(this.item, result);
    }
    
    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message. Other error codes are ignored here.
        if (code == -3 || code == -1) {
            // On both failure paths Downloader calls onError before onResult, so downloadError is
            // set when handleDownloadResult runs. When the device is offline, the offline string
            // arrives with code -3.
            this.activity.downloadError = message;
        }
    }
}
