package com.pelvenor.bnz;

/**
 * A generated player: AudioplayerActivity, with its own callbacks $16 to $19 and the names they use.
 */
public class Audioplayer_1587646425_822b6df2ef extends AudioplayerActivity {
    String downloadError;
    String infoUrl;

    @Override
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audioplayer_1587646425_822b6df2ef$16(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1587646425_822b6df2ef$17(this, item);
    }

    @Override
    Runnable createShowItemRunnable(AudioItem item) {
        return new Audioplayer_1587646425_822b6df2ef$18(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new Audioplayer_1587646425_822b6df2ef$19(this);
    }

    @Override
    String statusText() {
        return downloadError;
    }

    @Override
    CharSequence trackInfoText() {
        return lines(super.trackInfoText(), infoUrl);
    }
}
