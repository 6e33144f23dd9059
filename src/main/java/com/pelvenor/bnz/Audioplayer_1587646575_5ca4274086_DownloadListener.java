/*
 * Connects one download to its player: onResult forwards the result with the captured item to
 * handleDownloadResult, and onError may store the message in downloadErrorMessage for statusText
 * to return.
 */
package com.pelvenor.bnz;

/**
 * Download listener bound to one audio item, which it passes back to the activity along with the
 * result.
 */
final class Audioplayer_1587646575_5ca4274086_DownloadListener implements Downloader.DownloadListener {
    final AudioItem audioItem;
    final Audioplayer_1587646575_5ca4274086 activity;
    
    Audioplayer_1587646575_5ca4274086_DownloadListener(Audioplayer_1587646575_5ca4274086 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        activity.handleDownloadResult(audioItem, result);
    }

    /**
     * A later qualifying error replaces the earlier message, so statusText returns only the latest
     * one.
     */
    @Override
    public final void onError(String message, int errorCode) {
        // Only error codes -1 and -3 store the message. All other codes are ignored here.
        if(errorCode == -1 || errorCode == -3)
            activity.downloadErrorMessage = message;
    }
}
