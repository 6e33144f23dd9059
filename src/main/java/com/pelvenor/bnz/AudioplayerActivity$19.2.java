package com.pelvenor.bnz;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows an error toast instead of the info dialog.
 */
final class AudioplayerActivity$19 implements Runnable {
   final AudioplayerActivity activity;

   AudioplayerActivity$19(AudioplayerActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
       this.activity.removeDialog(3);
       // The duration 1 is Toast.LENGTH_LONG.
       Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
