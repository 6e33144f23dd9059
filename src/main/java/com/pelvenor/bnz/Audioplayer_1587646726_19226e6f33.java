/*
 * Ties AudioplayerActivity to four helper classes, each created per call and bound to this player,
 * three of them also to one AudioItem. statusText returns downloadMessage, which the download
 * listener sets for codes -3 and -1.
 */
package com.pelvenor.bnz;

/**
 * A generated player: AudioplayerActivity, with its own four callbacks and the fields they fill.
 */
public class Audioplayer_1587646726_19226e6f33 extends AudioplayerActivity {
    /**
     * Null until such a message is stored; each later one replaces it.
     */
    String downloadMessage;
    boolean showingTrackInfo;

    @Override
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audioplayer_1587646726_19226e6f33_DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1587646726_19226e6f33_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createShowItemRunnable(AudioItem item) {
        return new Audioplayer_1587646726_19226e6f33_ShowItemRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new Audioplayer_1587646726_19226e6f33_TrackInfoErrorRunnable(this);
    }

    @Override
    String statusText() {
        return downloadMessage;
    }
}
