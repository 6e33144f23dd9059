package com.pelvenor.bnz;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that track info could not be fetched.
 */
final class Audioplayer_1587646575_5ca4274086$19 implements Runnable {
    final Audioplayer_1587646575_5ca4274086 activity;
    
    Audioplayer_1587646575_5ca4274086$19(Audioplayer_1587646575_5ca4274086 activity) {
         super();
         this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // The literal 1 equals Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
