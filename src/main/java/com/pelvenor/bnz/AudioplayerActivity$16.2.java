package com.pelvenor.bnz;

/**
 * Passes the download result for one item to the activity and keeps some messages as its error
 * text.
 */
final class AudioplayerActivity$16 implements AudioSource.Callback {
   final  AudioplayerActivity activity;

   final  AudioItem item;

   AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(DownloadResult result) {
      AudioplayerActivity.access$2900(this.activity, this.item, result);
   }

   @Override
   public final void onMessage(String s, int i) {
      // Only codes -3 and -1 are kept in errorMessage; other codes are ignored.
      if (i == -3 || i == -1) {
         this.activity.errorMessage = s;
      }
   }
}
