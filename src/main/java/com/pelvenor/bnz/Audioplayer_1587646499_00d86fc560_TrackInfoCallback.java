/*
 * Handles one item's lookup result. Title and path always come from the AudioItem captured at
 * construction, and artist, album and genre come from the TrackInfo when it is not null. It then
 * refreshes the views through updateTrackInfoViews, sets trackInfoReady, cancels the error timer
 * and shows dialog 2.
 */
package com.pelvenor.bnz;

final class Audioplayer_1587646499_00d86fc560_TrackInfoCallback implements TrackInfoCallback {

    final Audioplayer_1587646499_00d86fc560 owner;
    final AudioItem item;

    Audioplayer_1587646499_00d86fc560_TrackInfoCallback(Audioplayer_1587646499_00d86fc560 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled, and dialog 2 is shown only after
        // trackInfoReady is set.
        owner.removeDialog(3);
        owner.clearStatus();
        owner.infoTitle = item.title;
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        }
        else {
            // With no track info, the tag fields become empty strings rather than keeping an
            // earlier track's values.
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        // Emptied on both branches; nothing here reads a comment from the TrackInfo.
        owner.infoComment = "";
        owner.infoPath = item.path;
        owner.updateTrackInfoViews();
        owner.trackInfoReady = true;
        owner.cancelTrackInfoErrorTimer();
        owner.showDialog(2);
    }
}
