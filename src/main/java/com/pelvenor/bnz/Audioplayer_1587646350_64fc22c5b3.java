/*
 * Plugs its own download listener, track-info callback and runnables into the player activity
 * through the create methods. The failure text shown in the status line is lastErrorMessage.
 * Dialog 2 lists the non-empty ones of title, artist, album, genre, comment and description, one
 * per line, without the year and path that the base class shows.
 */
package com.pelvenor.bnz;

/**
 * A generated player: AudioplayerActivity, with its own four callbacks and the fields they fill.
 */
public class Audioplayer_1587646350_64fc22c5b3 extends AudioplayerActivity {
    String lastErrorMessage;
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription;
    boolean trackInfoShown;

    @Override
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audioplayer_1587646350_64fc22c5b3_DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1587646350_64fc22c5b3_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createShowItemRunnable(AudioItem item) {
        return new Audioplayer_1587646350_64fc22c5b3_ShowItemRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new Audioplayer_1587646350_64fc22c5b3_TrackInfoErrorRunnable(this);
    }

    @Override
    String statusText() {
        return lastErrorMessage;
    }

    @Override
    CharSequence trackInfoText() {
        return lines(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription);
    }
}
