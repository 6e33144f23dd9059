/*
 * Error runnable returned by createTrackInfoErrorRunnable. It keeps only the activity, which is
 * both the target of removeDialog(3) and the Context for the long toast. The info fields and
 * infoDialogRequested are left untouched.
 */
package com.pelvenor.bnz;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audioplayer_1587646951_e98d41be0e_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1587646951_e98d41be0e activity;
    
    Audioplayer_1587646951_e98d41be0e_TrackInfoErrorRunnable(Audioplayer_1587646951_e98d41be0e activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
