/*
 * Handles one item's lookup result. Title and URL come from the AudioItem captured at
 * construction, and artist, album and genre come from the TrackInfo when one arrives. It then
 * refreshes the views, sets trackInfoReady, cancels the error timer and shows dialog 2, the same
 * end state the show-item runnable reaches.
 */
package com.pelvenor.bnz;

/**
 * Fills the track-info fields from the lookup result, then shows dialog 2.
 */
final class Audioplayer_1587646425_822b6df2ef_TrackInfoCallback implements TrackInfoCallback {
    final Audioplayer_1587646425_822b6df2ef player;
    final AudioItem item;

    Audioplayer_1587646425_822b6df2ef_TrackInfoCallback(Audioplayer_1587646425_822b6df2ef player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.player.removeDialog(3);
        this.player.clearStatus();
        this.player.infoTitle = this.item.title;
        // A null result clears artist, album and genre, so no values from an earlier track remain.
        if (trackInfo != null) {
            this.player.infoArtist = trackInfo.artist;
            this.player.infoAlbum = trackInfo.album;
            this.player.infoGenre = trackInfo.genre;
        } else {
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoGenre = "";
        }
        // Emptied on both branches; nothing here reads a comment from the TrackInfo.
        this.player.infoComment = "";
        this.player.infoUrl = this.item.url;
        this.player.updateTrackInfoViews();
        this.player.trackInfoReady = true;
        this.player.cancelTrackInfoErrorTimer();
        // All fields are set before the dialog is shown, so it displays this item.
        this.player.showDialog(2);
    }
}
