package com.pelvenor.bnz;

/**
 * Fills the track-info fields from the lookup result, then shows dialog 2.
 */
final class Audioplayer_1587646425_822b6df2ef$17 implements TrackInfoCallback {
    final Audioplayer_1587646425_822b6df2ef this$0;
    final AudioItem val$item;

    Audioplayer_1587646425_822b6df2ef$17(Audioplayer_1587646425_822b6df2ef audioplayer_1587646425_822b6df2ef, AudioItem audioItem) {
        this.this$0 = audioplayer_1587646425_822b6df2ef;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1587646425_822b6df2ef.access$4500(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        // A null result clears artist, album and genre, so no values from an earlier track remain.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoUrl = this.val$item.url;
        Audioplayer_1587646425_822b6df2ef.access$4300(this.this$0);
        this.this$0.trackInfoReady = true;
        Audioplayer_1587646425_822b6df2ef.access$4700(this.this$0);
        // All fields are set before the dialog is shown, so it displays this item.
        this.this$0.showDialog(2);
    }
}
