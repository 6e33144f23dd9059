/*
 * Shows an item that has no lookup result. After removing dialog 3 and clearing the status, it
 * cancels the error timer and fills all six track fields. It then refreshes the views, sets
 * trackInfoLoaded and shows dialog 2.
 */
package com.pelvenor.bnz;

/**
 * Shows the track-info dialog with only the item's title and description, leaving the other fields
 * empty.
 */
final class Audioplayer_1587646575_5ca4274086_ShowItemRunnable implements Runnable {
    final AudioItem audioItem;
    final Audioplayer_1587646575_5ca4274086 activity;
    
    Audioplayer_1587646575_5ca4274086_ShowItemRunnable(Audioplayer_1587646575_5ca4274086 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearStatus();
        // The track info error timer is cancelled before the fields are filled.
        activity.cancelTrackInfoErrorTimer();
        activity.trackTitle = audioItem.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        // Blanks are empty strings, the same values the callback stores for a null TrackInfo.
        activity.trackYear = "";
        activity.trackComment = "";
        activity.trackDescription = audioItem.description;
        activity.updateTrackInfoViews();
        activity.trackInfoLoaded = true;
        activity.showDialog(2);
    }
}
