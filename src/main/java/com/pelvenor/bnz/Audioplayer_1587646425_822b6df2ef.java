/*
 * Ties AudioplayerActivity to four helper classes: each factory method returns a fresh helper
 * bound to this player, and three of them also hold one AudioItem. The helpers write
 * downloadError, infoUrl and inherited info fields, and statusText and trackInfoText read them
 * back.
 */
package com.pelvenor.bnz;

/**
 * A generated player: AudioplayerActivity, with its own four callbacks and the fields they fill.
 */
public class Audioplayer_1587646425_822b6df2ef extends AudioplayerActivity {
    String downloadError;
    String infoUrl;

    @Override
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audioplayer_1587646425_822b6df2ef_DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1587646425_822b6df2ef_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createShowItemRunnable(AudioItem item) {
        return new Audioplayer_1587646425_822b6df2ef_ShowItemRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new Audioplayer_1587646425_822b6df2ef_TrackInfoErrorRunnable(this);
    }

    @Override
    String statusText() {
        return downloadError;
    }

    @Override
    CharSequence trackInfoText() {
        // Passes the superclass text and infoUrl, in that order, to lines, so the URL set by the
        // callbacks is added to the inherited text.
        return lines(super.trackInfoText(), infoUrl);
    }
}
