package com.pelvenor.bnz;

/**
 * Listener for the download of one item. Results go to the outer player together with that item.
 */
final class Audioplayer_1587646350_64fc22c5b3$16 implements Downloader.DownloadListener {
    final Audioplayer_1587646350_64fc22c5b3 outer;
    final AudioItem item;

    Audioplayer_1587646350_64fc22c5b3$16(Audioplayer_1587646350_64fc22c5b3 paramAudioplayer_1587646350_64fc22c5b3, AudioItem paramAudioItem) {
        outer = paramAudioplayer_1587646350_64fc22c5b3;
        item = paramAudioItem;
    }

    @Override
    public final void onResult(DownloadResult paramDownloadResult) {
        Audioplayer_1587646350_64fc22c5b3.access$2900(outer, item, paramDownloadResult);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        // Only codes -1 and -3 record their message on the outer player. All other error codes are
        // ignored.
        if ((paramInt == -3) || (paramInt == -1)) {
            outer.lastErrorMessage = paramString;
        }
    }
}
