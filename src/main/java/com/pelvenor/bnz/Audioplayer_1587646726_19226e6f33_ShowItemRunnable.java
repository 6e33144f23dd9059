/*
 * Runnable holding one player and one item; run closes dialog 3, clears the status, stops the
 * error timer, copies title and description from the item, blanks artist, album, year and comment,
 * refreshes the info views, and only then sets showingTrackInfo and opens dialog 2.
 */
package com.pelvenor.bnz;

/**
 * Shows the info dialog without lookup data. Only the item's title and description are filled, and
 * the other fields are cleared.
 */
final class Audioplayer_1587646726_19226e6f33_ShowItemRunnable implements Runnable {

    Audioplayer_1587646726_19226e6f33_ShowItemRunnable(
            Audioplayer_1587646726_19226e6f33 audioplayer, AudioItem audioitem) {
        player = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run() {
        player.removeDialog(3); // track info progress dialog
        player.clearStatus();
        // The error timer is stopped here before any field is written, whereas the lookup callback
        // stops it only after the fields are set.
        player.cancelTrackInfoErrorTimer();
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoYear = "";
        player.infoComment = "";
        player.infoDescription = item.description;
        // The views are refreshed before dialog 2 opens, so the dialog shows this item's values.
        player.updateTrackInfoViews();
        player.showingTrackInfo = true;
        player.showDialog(2); // track info dialog
    }

    final AudioItem item;
    final Audioplayer_1587646726_19226e6f33 player;
}
