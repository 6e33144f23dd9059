/*
 * Error step returned by createTrackInfoErrorRunnable; it holds only the player and reads no item
 * or track data.
 */
package com.pelvenor.bnz;

import android.widget.Toast;

final class Audioplayer_1587646499_00d86fc560_TrackInfoErrorRunnable implements Runnable {

    /**
     * Used both for removeDialog and as the Context the toast needs.
     */
    final Audioplayer_1587646499_00d86fc560 owner;

    Audioplayer_1587646499_00d86fc560_TrackInfoErrorRunnable(Audioplayer_1587646499_00d86fc560 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed and a long toast is shown in place of the info dialog.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
