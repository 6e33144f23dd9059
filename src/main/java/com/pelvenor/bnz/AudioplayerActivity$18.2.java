package com.pelvenor.bnz;

/**
 * Shows dialog 2 with only the title and path from item; every other info field is cleared.
 */
final class AudioplayerActivity$18 implements Runnable {
   final  AudioplayerActivity activity;

   final  AudioItem item;

   AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
       this.activity.removeDialog(3);
       AudioplayerActivity.access$4500(this.activity);
       AudioplayerActivity.access$4700(this.activity);
       this.activity.infoTitle = this.item.title;
       this.activity.infoArtist = "";
       this.activity.infoAlbum = "";
       this.activity.infoGenre = "";
       this.activity.infoComment = "";
       this.activity.infoPath = this.item.path;
       AudioplayerActivity.access$4300(this.activity);
       // Set even though no track info was read, so dialog 2 still opens.
       this.activity.trackInfoReady = true;
       this.activity.showDialog(2);
   }
}
