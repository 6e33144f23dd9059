/*
 * Opens dialog 2 for an item that has no lookup result. It removes dialog 3, clears the status and
 * cancels the error timer, then sets title and path from the AudioItem and leaves artist, album,
 * genre and comment empty. Finally it refreshes the views and sets trackInfoReady.
 */
package com.pelvenor.bnz;

final class Audioplayer_1587646499_00d86fc560_ShowItemRunnable implements Runnable {

    final Audioplayer_1587646499_00d86fc560 owner;
    final AudioItem item;

    Audioplayer_1587646499_00d86fc560_ShowItemRunnable(Audioplayer_1587646499_00d86fc560 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Same result as a null TrackInfo, but here cancelTrackInfoErrorTimer runs before the fields are filled
        // and before trackInfoReady is set.
        owner.clearStatus();
        owner.cancelTrackInfoErrorTimer();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoPath = item.path;
        owner.updateTrackInfoViews();
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
