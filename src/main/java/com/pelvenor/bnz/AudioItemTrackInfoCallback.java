package com.pelvenor.bnz;

/**
 Receives track information for an {@link AudioItem} and shows it.
 */
final class AudioItemTrackInfoCallback
        implements TrackInfoCallback {

    final AudioPlayer audioPlayer;
    final AudioItem item;

    /**
     * Creates a new track info callback.
     * @param audioPlayer the {@link AudioPlayer} that creates this.
     * @param item the item for which track info is required.
     */
    AudioItemTrackInfoCallback(final AudioPlayer audioPlayer,
                               final AudioItem item) {

        this.audioPlayer = audioPlayer;
        this.item = item;

    }

    /**
     * Gets the track info.
     * @param trackInfo The trackinfo, or null if there is none.
     */
    @Override
    public final void onTrackInfo(
            final TrackInfo trackInfo) {

        audioPlayer.removeDialog(3);

        audioPlayer.cancelTrackInfoErrorTimer();

        // The title and description always come from the item itself, not from the track info.
        audioPlayer.trackTitle = item.title;

        if (trackInfo != null) {
            audioPlayer.trackArtist = trackInfo.artist;
            audioPlayer.trackAlbum = trackInfo.album;
            audioPlayer.trackYear = trackInfo.year;
        } else {
            audioPlayer.trackArtist = "";
            audioPlayer.trackAlbum = "";
            audioPlayer.trackYear = "";
        }

        // No recording location is shown.
        audioPlayer.trackLocation = "";

        audioPlayer.trackDescription = item.description;

        audioPlayer.updateTrackInfoViews();

        // Every track field is set before the dialog is shown.
        audioPlayer.trackInfoDialogShown = true;
        audioPlayer.clearStatus();
        audioPlayer.showDialog(2);
    }
}
