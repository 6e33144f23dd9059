package com.pelvenor.bnz;

/**
 * Shows the track info dialog for an item, using only the item's
 * own title and description.
 */
final class ShowAudioItemRunnable implements Runnable {

    final AudioPlayer audioPlayer;
    final AudioItem item;

    /**
     * Constructs an instance of ShowAudioItemRunnable
     * @param audioPlayer the audio player
     * @param item the audio item to show
     */
    ShowAudioItemRunnable(final AudioPlayer audioPlayer,
                          final AudioItem item) {

        this.audioPlayer = audioPlayer;
        this.item = item;

    }

    /**
     * Fills in the item's details and shows the track info dialog.
     */
    @Override
    public final void run() {

        audioPlayer.removeDialog(3);

        audioPlayer.cancelTrackInfoErrorTimer();
        audioPlayer.clearStatus();

        // Artist, album, year and location are always blank here. Unlike
        // AudioItemTrackInfoCallback, no track info is used, and the timer is cancelled and the
        // status cleared before any field is set.
        audioPlayer.trackTitle = item.title;
        audioPlayer.trackArtist = "";
        audioPlayer.trackAlbum = "";
        audioPlayer.trackYear = "";
        audioPlayer.trackLocation = "";
        audioPlayer.trackDescription = item.description;

        audioPlayer.updateTrackInfoViews();

        audioPlayer.trackInfoDialogShown = true;
        audioPlayer.showDialog(2);
    }

}
