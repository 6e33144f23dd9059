/*
 * Ties AudioplayerActivity to four helper classes and keeps its own track fields. The callback and
 * the show-item runnable write trackTitle through trackDescription and set trackInfoLoaded. The
 * download listener writes downloadErrorMessage, and statusText and trackInfoText read these
 * fields back.
 */
package com.pelvenor.bnz;

/**
 * A generated player: AudioplayerActivity, with its own four callbacks and the fields they fill.
 */
public class Audioplayer_1587646575_5ca4274086 extends AudioplayerActivity {
    String downloadErrorMessage;
    String trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackDescription;
    boolean trackInfoLoaded;

    @Override
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audioplayer_1587646575_5ca4274086_DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1587646575_5ca4274086_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createShowItemRunnable(AudioItem item) {
        return new Audioplayer_1587646575_5ca4274086_ShowItemRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new Audioplayer_1587646575_5ca4274086_TrackInfoErrorRunnable(this);
    }

    @Override
    String statusText() {
        return downloadErrorMessage;
    }

    @Override
    CharSequence trackInfoText() {
        // Uses only this class's six fields and does not call the superclass version, so inherited
        // info fields do not appear in this text.
        return lines(trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackDescription);
    }
}
