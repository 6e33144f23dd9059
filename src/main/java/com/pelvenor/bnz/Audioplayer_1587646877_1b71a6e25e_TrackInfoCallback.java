/*
 * Lookup callback bound to one player and one item. After closing dialog 3 and clearing the
 * status, it writes title and description from the item, and artist, album and genre from the
 * result, or blanks them when the result is null. It always clears the comment, refreshes the
 * views, and only then sets showTrackInfo, stops the error timer and opens dialog 2.
 */
package com.pelvenor.bnz;

final class Audioplayer_1587646877_1b71a6e25e_TrackInfoCallback
implements TrackInfoCallback {
	final Audioplayer_1587646877_1b71a6e25e outer;
	final AudioItem item;
	Audioplayer_1587646877_1b71a6e25e_TrackInfoCallback(Audioplayer_1587646877_1b71a6e25e player, AudioItem audioItem) {
		this.outer = player;
		this.item = audioItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed and the status message is cleared before the track fields are filled
		// in.
		this.outer.removeDialog(3);
		this.outer.clearStatus();
		this.outer.trackTitle = item.title;
		// Without track info, artist, album and genre become empty strings; title and description
		// always come from the item.
		if (trackInfo != null) {
			this.outer.trackArtist = trackInfo.artist;
			this.outer.trackAlbum = trackInfo.album;
			this.outer.trackGenre = trackInfo.genre;
		} else {
			this.outer.trackArtist = "";
			this.outer.trackAlbum = "";
			this.outer.trackGenre = "";
		}
		// trackComment is blanked even when trackInfo is present, so the result never sets it.
		this.outer.trackComment = "";
		this.outer.trackDescription = item.description;
		this.outer.updateTrackInfoViews();
		// Set before cancelTrackInfoErrorTimer, and dialog 2 is shown last, after the view has been
		// updated.
		this.outer.showTrackInfo = true;
		this.outer.cancelTrackInfoErrorTimer();
		this.outer.showDialog(2);
	}
}
