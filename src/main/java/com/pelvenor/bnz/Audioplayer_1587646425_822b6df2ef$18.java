package com.pelvenor.bnz;

/**
 * Fallback when no track info is available. It shows dialog 2 with only the item's title and URL.
 */
final class Audioplayer_1587646425_822b6df2ef$18 implements Runnable {
    final Audioplayer_1587646425_822b6df2ef this$0;
    final AudioItem val$item;

    Audioplayer_1587646425_822b6df2ef$18(Audioplayer_1587646425_822b6df2ef audioplayer_1587646425_822b6df2ef, AudioItem audioItem) {
        this.this$0 = audioplayer_1587646425_822b6df2ef;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1587646425_822b6df2ef.access$4500(this.this$0);
        Audioplayer_1587646425_822b6df2ef.access$4700(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        // These fields are cleared so values from an earlier track are not shown.
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoUrl = this.val$item.url;
        Audioplayer_1587646425_822b6df2ef.access$4300(this.this$0);
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
