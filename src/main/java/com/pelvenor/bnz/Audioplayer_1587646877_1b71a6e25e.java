/*
 * Player subclass whose four factory methods pass this activity to its own callback classes, so
 * they can write its fields directly. The download listener keeps error text in downloadMessage,
 * which statusText returns. The lookup callback and the show-item runnable fill the six track
 * fields and set showTrackInfo, and trackInfoText joins those fields through lines, in the order
 * they are passed.
 */
package com.pelvenor.bnz;

/**
 * A generated player: AudioplayerActivity, with its own four callbacks and the fields they fill.
 */
public class Audioplayer_1587646877_1b71a6e25e extends AudioplayerActivity {
    String downloadMessage;
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription;
    /**
     * Set true by both the show-item runnable and the lookup callback just before dialog 2 is
     * opened.
     */
    boolean showTrackInfo;

    @Override
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audioplayer_1587646877_1b71a6e25e_DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1587646877_1b71a6e25e_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createShowItemRunnable(AudioItem item) {
        return new Audioplayer_1587646877_1b71a6e25e_ShowItemRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new Audioplayer_1587646877_1b71a6e25e_TrackInfoErrorRunnable(this);
    }

    @Override
    String statusText() {
        return downloadMessage;
    }

    @Override
    CharSequence trackInfoText() {
        return lines(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription);
    }
}
