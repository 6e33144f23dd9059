/*
 * Lookup callback for one item. Title and path come from the item, and artist, album and genre
 * come from the result, or blanks when it is null. The comment is always blanked. The views are
 * then refreshed, infoDialogRequested is set and the error timer cancelled, and dialog 2 is shown
 * last.
 */
package com.pelvenor.bnz;

/**
 * Fills the activity's info fields for one item after closing dialog 3, then shows dialog 2.
 */
final class Audioplayer_1587646951_e98d41be0e_TrackInfoCallback implements TrackInfoCallback {
    final Audioplayer_1587646951_e98d41be0e activity;
    final AudioItem item;
    
    Audioplayer_1587646951_e98d41be0e_TrackInfoCallback(Audioplayer_1587646951_e98d41be0e activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.clearStatus();
        this.activity.infoTitle = this.item.title;
        // Null info clears artist, album and genre, so values from an earlier item are not shown.
        if (info != null) {
            this.activity.infoArtist = info.artist;
            this.activity.infoAlbum = info.album;
            this.activity.infoGenre = info.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }

        // infoComment is blanked whether or not info is present.
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        this.activity.updateTrackInfoViews();
        this.activity.infoDialogRequested = true;
        this.activity.cancelTrackInfoErrorTimer();
        this.activity.showDialog(2);
    }
}
