/*
 * Connects one download to its player: onResult forwards the result with the captured item to
 * handleDownloadResult, and onError may store the message in the player's errorMessage, which
 * statusText returns.
 */
package com.pelvenor.bnz;

final class Audioplayer_1587646499_00d86fc560_DownloadListener implements Downloader.DownloadListener {

    final Audioplayer_1587646499_00d86fc560 owner;
    /**
     * Fixed at construction, so every result from this listener is reported against the same item.
     */
    final AudioItem item;

    Audioplayer_1587646499_00d86fc560_DownloadListener(Audioplayer_1587646499_00d86fc560 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        // Hands the result on together with the item captured at construction.
        owner.handleDownloadResult(item, downloadResult);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message on the owner; every other code is ignored.
        if (code == -3 || code == -1)
            owner.errorMessage = message;
    }
}
