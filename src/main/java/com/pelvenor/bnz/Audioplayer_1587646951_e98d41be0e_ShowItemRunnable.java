/*
 * Order in run: close dialog 3, clear the status, stop the error timer, write the fields, refresh
 * the views, set infoDialogRequested, then show dialog 2.
 */
package com.pelvenor.bnz;

/**
 * Used when there is no track info. Only the title and path come from the item, and the rest are
 * cleared before dialog 2 is shown.
 */
final class Audioplayer_1587646951_e98d41be0e_ShowItemRunnable implements Runnable {
    final Audioplayer_1587646951_e98d41be0e activity;
    final AudioItem item;
    
    Audioplayer_1587646951_e98d41be0e_ShowItemRunnable(Audioplayer_1587646951_e98d41be0e activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearStatus();
        // The error timer is stopped before any field is written, whereas the lookup callback
        // stops it only after the fields are set.
        this.activity.cancelTrackInfoErrorTimer();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        // The refresh happens before showDialog(2), so the dialog opens with this item's title and
        // path.
        this.activity.updateTrackInfoViews();
        this.activity.infoDialogRequested = true;
        this.activity.showDialog(2);
    }
}
