/*
 * Error step returned by the player's createTrackInfoErrorRunnable; it keeps only the player and
 * changes none of its info fields or flags.
 */
package com.pelvenor.bnz;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports the failure in a toast.
 */
final class Audioplayer_1587646425_822b6df2ef_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1587646425_822b6df2ef player;

    Audioplayer_1587646425_822b6df2ef_TrackInfoErrorRunnable(Audioplayer_1587646425_822b6df2ef player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // The player doubles as the Context the toast needs.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
