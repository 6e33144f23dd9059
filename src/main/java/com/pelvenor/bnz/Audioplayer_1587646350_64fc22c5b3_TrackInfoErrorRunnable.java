/*
 * Runs when Audioplayer_1587646350_64fc22c5b3 cannot produce track info: it closes dialog 3 and
 * shows the unable_to_get_track_info message, and it holds nothing but the player it acts on.
 */
package com.pelvenor.bnz;

import android.widget.Toast;

final class Audioplayer_1587646350_64fc22c5b3_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1587646350_64fc22c5b3 outer;

    Audioplayer_1587646350_64fc22c5b3_TrackInfoErrorRunnable(Audioplayer_1587646350_64fc22c5b3 player) {
        outer = player;
    }

    /**
     * Closes dialog 3 and shows a long toast instead of track info. Dialog 2 is never shown here.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
