/*
 * Error step returned by the player's createTrackInfoErrorRunnable; it writes no track fields and
 * leaves trackInfoLoaded as it was.
 */
package com.pelvenor.bnz;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that track info could not be fetched.
 */
final class Audioplayer_1587646575_5ca4274086_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1587646575_5ca4274086 activity;
    
    Audioplayer_1587646575_5ca4274086_TrackInfoErrorRunnable(Audioplayer_1587646575_5ca4274086 activity) {
         this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // The activity doubles as the Context the toast needs.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
