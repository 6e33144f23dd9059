/*
 * Turns the tag read for a picked track into the generated player's info fields and shows them in
 * dialog 2 on the UI thread, where handleDownloadResult delivers it through runOnUiThread.
 */
package com.pelvenor.bnz;

final class Audioplayer_1587646350_64fc22c5b3_TrackInfoCallback implements TrackInfoCallback {
    final Audioplayer_1587646350_64fc22c5b3 outer;
    final AudioItem item;

    Audioplayer_1587646350_64fc22c5b3_TrackInfoCallback(Audioplayer_1587646350_64fc22c5b3 player, AudioItem audioItem) {
        outer = player;
        item = audioItem;
    }

    /**
     * Replaces dialog 3 with dialog 2 once track info arrives. Title and description always come
     * from the item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.clearStatus();
        // The tag's year is not used, since this player's trackInfoText has no year line.
        outer.trackTitle = item.title;
        // With null info, artist, album and genre are blanked rather than left from the previous
        // track. The comment is always cleared.
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackGenre = trackInfo.genre;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.trackDescription = item.description;
        outer.updateTrackInfoViews();
        outer.trackInfoShown = true;
        // Cancelling the timer before showDialog keeps the 30-second timeout from following the
        // info dialog with the error toast.
        outer.cancelTrackInfoErrorTimer();
        outer.showDialog(2);
    }
}
