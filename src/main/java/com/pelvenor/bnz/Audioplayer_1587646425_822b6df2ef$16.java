package com.pelvenor.bnz;

/**
 * Keeps the item it was created for, so each download reports against its own item.
 */
final class Audioplayer_1587646425_822b6df2ef$16 implements Downloader.DownloadListener {
    final Audioplayer_1587646425_822b6df2ef this$0;
    final AudioItem val$item;

    Audioplayer_1587646425_822b6df2ef$16(Audioplayer_1587646425_822b6df2ef audioplayer_1587646425_822b6df2ef, AudioItem audioItem) {
        this.this$0 = audioplayer_1587646425_822b6df2ef;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        Audioplayer_1587646425_822b6df2ef.access$2900(this.this$0, this.val$item, downloadResult);
    }

    @Override
    public final void onError(String str, int i) {
        // Only status codes -3 and -1 record the message as the download error. Other codes are
        // ignored.
        if (i == -3 || i == -1) {
            this.this$0.downloadError = str;
        }
    }
}
