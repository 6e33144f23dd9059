/*
 * Player subclass whose factory methods hand this activity to its own listener, callback and
 * runnables. Download errors with code -3 or -1 are stored in downloadError, which statusText
 * returns. The info callbacks write the info fields and set infoDialogRequested before dialog 2 is
 * shown.
 */
package com.pelvenor.bnz;

/**
 * A generated player: AudioplayerActivity, with its own four callbacks and the fields they fill.
 */
public class Audioplayer_1587646951_e98d41be0e extends AudioplayerActivity {
    String downloadError;
    /**
     * Set true by both the show-item runnable and the lookup callback just before showDialog(2).
     */
    boolean infoDialogRequested;

    @Override
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audioplayer_1587646951_e98d41be0e_DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1587646951_e98d41be0e_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createShowItemRunnable(AudioItem item) {
        return new Audioplayer_1587646951_e98d41be0e_ShowItemRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new Audioplayer_1587646951_e98d41be0e_TrackInfoErrorRunnable(this);
    }

    @Override
    String statusText() {
        return downloadError;
    }
}
