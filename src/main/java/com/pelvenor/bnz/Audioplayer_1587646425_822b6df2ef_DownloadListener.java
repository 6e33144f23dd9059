/*
 * Connects one download to this player: onResult forwards the result with the captured item to
 * handleDownloadResult, and onError may leave a message in downloadError for statusText to return.
 */
package com.pelvenor.bnz;

/**
 * Keeps the item it was created for, so each download reports against its own item.
 */
final class Audioplayer_1587646425_822b6df2ef_DownloadListener implements Downloader.DownloadListener {
    final Audioplayer_1587646425_822b6df2ef player;
    final AudioItem item;

    Audioplayer_1587646425_822b6df2ef_DownloadListener(Audioplayer_1587646425_822b6df2ef player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        this.player.handleDownloadResult(this.item, downloadResult);
    }

    @Override
    public final void onError(String message, int code) {
        // Only status codes -3 and -1 record the message as the download error. Other codes are
        // ignored.
        if (code == -3 || code == -1) {
            // Overwrites any earlier message, so statusText shows only the most recent qualifying
            // error.
            this.player.downloadError = message;
        }
    }
}
