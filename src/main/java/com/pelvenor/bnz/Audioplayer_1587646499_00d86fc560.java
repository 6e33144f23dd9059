/*
 * Ties AudioplayerActivity to four helper classes, each created fresh per call and bound to this
 * player, three of them also to one AudioItem. The download listener keeps error text in
 * errorMessage, which statusText returns, while the other helpers fill inherited info fields such
 * as infoPath.
 */
package com.pelvenor.bnz;

/**
 * A generated player: AudioplayerActivity, with its own four callbacks and the fields they fill.
 */
public class Audioplayer_1587646499_00d86fc560 extends AudioplayerActivity {
    String errorMessage;

    @Override
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audioplayer_1587646499_00d86fc560_DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1587646499_00d86fc560_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createShowItemRunnable(AudioItem item) {
        return new Audioplayer_1587646499_00d86fc560_ShowItemRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new Audioplayer_1587646499_00d86fc560_TrackInfoErrorRunnable(this);
    }

    @Override
    String statusText() {
        return errorMessage;
    }
}
