/*
 * Handles one item's lookup result. Title and description come from the captured AudioItem,
 * artist, album and year come from the TrackInfo when it is not null, and comment is always
 * emptied. It then sets trackInfoLoaded, cancels the error timer and shows dialog 2.
 */
package com.pelvenor.bnz;

/**
 * Fills the track-info fields for one item from the lookup result, then swaps dialog 3 for dialog
 * 2.
 */
final class Audioplayer_1587646575_5ca4274086_TrackInfoCallback implements TrackInfoCallback {
    final AudioItem audioItem;
    final Audioplayer_1587646575_5ca4274086 activity;
    
    Audioplayer_1587646575_5ca4274086_TrackInfoCallback(Audioplayer_1587646575_5ca4274086 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 goes first, before the status is cleared or any field changes.
        activity.removeDialog(3);
        activity.clearStatus();
        activity.trackTitle = audioItem.title;
        // With no result, artist, album and year become empty strings rather than null.
        if(trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackComment = "";
        activity.trackDescription = audioItem.description;
        // The fields are all assigned before this call, so the dialog is updated from complete
        // values.
        activity.updateTrackInfoViews();
        activity.trackInfoLoaded = true;
        // Cancelled after trackInfoLoaded is set, whereas the show-item runnable cancels before
        // filling any field.
        activity.cancelTrackInfoErrorTimer();
        activity.showDialog(2);
    }
}
