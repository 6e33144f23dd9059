/*
 * Failure branch of the track info lookup for this player. run closes dialog 3 and shows a long
 * toast with the unable_to_get_track_info string, leaving every info field, the status and
 * showingTrackInfo as they were.
 */
package com.pelvenor.bnz;

import android.widget.Toast;

/**
 * Failure path: closes the progress dialog and shows a toast. The info dialog is never opened
 * here.
 */
final class Audioplayer_1587646726_19226e6f33_TrackInfoErrorRunnable implements Runnable {

    Audioplayer_1587646726_19226e6f33_TrackInfoErrorRunnable(Audioplayer_1587646726_19226e6f33 audioplayer) {
        player = audioplayer;
    }

    @Override
    public final void run() {
        player.removeDialog(3); // track info progress dialog
        // The player is passed as the toast's Context, so it must be a Context subclass.
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1587646726_19226e6f33 player;
}
