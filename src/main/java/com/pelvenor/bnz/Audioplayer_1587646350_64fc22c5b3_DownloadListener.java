/*
 * Connects Downloader to the generated player for one picked item: results go to
 * handleDownloadResult, and the stored error message is what statusText returns when a download
 * ends without a path.
 */
package com.pelvenor.bnz;

/**
 * Listener for the download of one item. Results go to the outer player together with that item.
 */
final class Audioplayer_1587646350_64fc22c5b3_DownloadListener implements Downloader.DownloadListener {
    final Audioplayer_1587646350_64fc22c5b3 outer;
    final AudioItem item;

    Audioplayer_1587646350_64fc22c5b3_DownloadListener(Audioplayer_1587646350_64fc22c5b3 player, AudioItem audioItem) {
        outer = player;
        item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        // The item fixed at construction is passed along, so a result always refers to the track
        // that was picked for this listener.
        outer.handleDownloadResult(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -1 and -3 record their message on the outer player. All other error codes are
        // ignored.
        if ((code == -3) || (code == -1)) {
            outer.lastErrorMessage = message;
        }
    }
}
