package com.pelvenor.bnz;

/**
 * A generated player: AudioplayerActivity, with its own callbacks $16 to $19 and the names they use.
 */
public class Audioplayer_1587646726_19226e6f33 extends AudioplayerActivity {
    String downloadMessage;
    boolean showingTrackInfo;

    @Override
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audioplayer_1587646726_19226e6f33$16(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1587646726_19226e6f33$17(this, item);
    }

    @Override
    Runnable createShowItemRunnable(AudioItem item) {
        return new Audioplayer_1587646726_19226e6f33$18(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new Audioplayer_1587646726_19226e6f33$19(this);
    }

    @Override
    String statusText() {
        return downloadMessage;
    }
}
