package com.pelvenor.bnz;

/**
 * Fills the activity's info fields for item once the track info arrives, then shows dialog 2.
 */
final class AudioplayerActivity$17 implements TrackInfoCallback {
   final  AudioplayerActivity activity;

   final  AudioItem item;

   AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.activity.removeDialog(3);
      AudioplayerActivity.access$4500(this.activity);
      this.activity.infoTitle = this.item.title;
      // A null trackInfo clears artist, album and genre instead of leaving values from an earlier
      // track.
      if(null != trackInfo) {
         this.activity.infoArtist = trackInfo.artist;
         this.activity.infoAlbum = trackInfo.album;
         this.activity.infoGenre = trackInfo.genre;
      } else {
         this.activity.infoArtist = "";
         this.activity.infoAlbum = "";
         this.activity.infoGenre = "";
      }
      this.activity.infoComment = "";
      this.activity.infoPath = this.item.path;
      AudioplayerActivity.access$4300(this.activity);
      // Set only after every info field is filled.
      this.activity.trackInfoReady = true;
      AudioplayerActivity.access$4700(this.activity);
      this.activity.showDialog(2);
   }
}
