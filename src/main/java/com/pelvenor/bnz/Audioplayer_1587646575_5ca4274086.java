package com.pelvenor.bnz;

/**
 * A generated player: AudioplayerActivity, with its own callbacks $16 to $19 and the names they use.
 */
public class Audioplayer_1587646575_5ca4274086 extends AudioplayerActivity {
    String downloadErrorMessage;
    String trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackDescription;
    boolean trackInfoLoaded;

    @Override
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audioplayer_1587646575_5ca4274086$16(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1587646575_5ca4274086$17(this, item);
    }

    @Override
    Runnable createShowItemRunnable(AudioItem item) {
        return new Audioplayer_1587646575_5ca4274086$18(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new Audioplayer_1587646575_5ca4274086$19(this);
    }

    @Override
    String statusText() {
        return downloadErrorMessage;
    }

    @Override
    CharSequence trackInfoText() {
        return lines(trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackDescription);
    }
}
