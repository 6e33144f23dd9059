/*
 * Runnable that opens dialog 2 for one item without lookup data. Title and description come from
 * the item, and artist, album, genre and comment are blanked. The views are then refreshed,
 * showTrackInfo is set, and dialog 2 is shown.
 */
package com.pelvenor.bnz;

final class Audioplayer_1587646877_1b71a6e25e_ShowItemRunnable
implements Runnable {
	final Audioplayer_1587646877_1b71a6e25e outer;
	final AudioItem item;

	Audioplayer_1587646877_1b71a6e25e_ShowItemRunnable(Audioplayer_1587646877_1b71a6e25e player, AudioItem audioItem) {
		this.outer = player;
		this.item = audioItem;
	}

	@Override
	public final void run() {
    	// This shows item data only. cancelTrackInfoErrorTimer runs before the fields are filled and
    	// before showTrackInfo is set.
    	this.outer.removeDialog(3);
    	this.outer.clearStatus();
    	this.outer.cancelTrackInfoErrorTimer();
		this.outer.trackTitle = item.title;
		this.outer.trackArtist = "";
		this.outer.trackAlbum = "";
		this.outer.trackGenre = "";
		this.outer.trackComment = "";
		this.outer.trackDescription = item.description;
    	// The refresh happens before showDialog(2), so the dialog opens with this item's fields.
    	this.outer.updateTrackInfoViews();
    	this.outer.showTrackInfo = true;
    	this.outer.showDialog(2);
	}
}
