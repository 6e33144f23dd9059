/*
 * Opens dialog 2 using only the item's own data. It removes dialog 3, clears the status and
 * cancels the error timer, then sets title and URL from the AudioItem with the other fields blank,
 * refreshes the views and sets trackInfoReady.
 */
package com.pelvenor.bnz;

/**
 * Fallback when no track info is available. It shows dialog 2 with only the item's title and URL.
 */
final class Audioplayer_1587646425_822b6df2ef_ShowItemRunnable implements Runnable {
    final Audioplayer_1587646425_822b6df2ef player;
    final AudioItem item;

    Audioplayer_1587646425_822b6df2ef_ShowItemRunnable(Audioplayer_1587646425_822b6df2ef player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.clearStatus();
        // Cancelled before any field is written, whereas the track-info callback cancels only
        // after setting trackInfoReady.
        this.player.cancelTrackInfoErrorTimer();
        this.player.infoTitle = this.item.title;
        // These fields are cleared so values from an earlier track are not shown.
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoGenre = "";
        this.player.infoComment = "";
        this.player.infoUrl = this.item.url;
        this.player.updateTrackInfoViews();
        this.player.trackInfoReady = true;
        this.player.showDialog(2);
    }
}
