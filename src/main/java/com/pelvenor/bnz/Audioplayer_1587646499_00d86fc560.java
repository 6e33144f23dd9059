package com.pelvenor.bnz;

/**
 * A generated player: AudioplayerActivity, with its own callbacks $16 to $19 and the names they use.
 */
public class Audioplayer_1587646499_00d86fc560 extends AudioplayerActivity {
    String errorMessage;

    @Override
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audioplayer_1587646499_00d86fc560$16(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1587646499_00d86fc560$17(this, item);
    }

    @Override
    Runnable createShowItemRunnable(AudioItem item) {
        return new Audioplayer_1587646499_00d86fc560$18(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new Audioplayer_1587646499_00d86fc560$19(this);
    }

    @Override
    String statusText() {
        return errorMessage;
    }

    static void access$2900(Audioplayer_1587646499_00d86fc560 player, AudioItem item, DownloadResult result) {
        player.handleDownloadResult(item, result);
    }

    static void access$4500(Audioplayer_1587646499_00d86fc560 player) {
        player.clearStatus();
    }

    static void access$4300(Audioplayer_1587646499_00d86fc560 player) {
        player.updateTrackInfoViews();
    }

    static void access$4700(Audioplayer_1587646499_00d86fc560 player) {
        player.updateControls();
    }
}
