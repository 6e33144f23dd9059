package com.pelvenor.bnz;

/**
 * A generated player: AudioplayerActivity, with its own callbacks $16 to $19 and the names they use.
 */
public class Audioplayer_1587646350_64fc22c5b3 extends AudioplayerActivity {
    String lastErrorMessage;
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription;
    boolean trackInfoShown;

    @Override
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audioplayer_1587646350_64fc22c5b3$16(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1587646350_64fc22c5b3$17(this, item);
    }

    @Override
    Runnable createShowItemRunnable(AudioItem item) {
        return new Audioplayer_1587646350_64fc22c5b3$18(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new Audioplayer_1587646350_64fc22c5b3$19(this);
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
