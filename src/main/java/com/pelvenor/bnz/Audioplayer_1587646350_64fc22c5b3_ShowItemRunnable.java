/*
 * Shows dialog 2, using only the generated player's fields, for a track whose type is not mp3.
 */
package com.pelvenor.bnz;

final class Audioplayer_1587646350_64fc22c5b3_ShowItemRunnable implements Runnable {
    final Audioplayer_1587646350_64fc22c5b3 outer;
    final AudioItem item;

    Audioplayer_1587646350_64fc22c5b3_ShowItemRunnable(Audioplayer_1587646350_64fc22c5b3 player, AudioItem audioItem) {
        outer = player;
        item = audioItem;
    }

    /**
     * Fallback showing dialog 2 with only the item's title and description. Unlike the track-info
     * callback, cancelTrackInfoErrorTimer runs here before the fields are set.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearStatus();
        // This runs on the main thread, as does the timeout, so cancelling it here before the
        // fields are filled leaves no gap in which the toast could appear.
        outer.cancelTrackInfoErrorTimer();
        outer.trackTitle = item.title;
        // Artist, album, genre and comment are blanked, so no value from an earlier track shows.
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackDescription = item.description;
        outer.updateTrackInfoViews();
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
