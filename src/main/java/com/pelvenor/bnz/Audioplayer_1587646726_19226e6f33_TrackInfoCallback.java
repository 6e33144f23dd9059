/*
 * Callback bound to one player and one item. onTrackInfo closes dialog 3 and clears the status,
 * writes title and description from the item and artist, album and year from the result, and
 * blanks the comment. It then refreshes the views, sets showingTrackInfo, stops the error timer
 * and opens dialog 2, in that order.
 */
package com.pelvenor.bnz;

/**
 * Runs when a track info lookup completes. It fills the player's info fields, then opens the info
 * dialog.
 */
final class Audioplayer_1587646726_19226e6f33_TrackInfoCallback implements TrackInfoCallback {
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		player.removeDialog(3);	// track info progress dialog
		player.clearStatus();
		player.infoTitle = item.title;
		// A null result still opens the dialog, with blank artist, album and year. Title and
		// description always come from the item.
		if (trackInfo != null) {
			player.infoArtist = trackInfo.artist;
			player.infoAlbum = trackInfo.album;
			player.infoYear = trackInfo.year;
		} else {
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoYear = "";
		}
		// The comment field is blanked whether or not a result arrived, so no lookup value ever
		// reaches it.
		player.infoComment = "";
		player.infoDescription = item.description;
		// Refreshed before showDialog so the dialog opens with the new values.
		player.updateTrackInfoViews();
		player.showingTrackInfo = true;
		// The error timer is stopped only after every field is written and the flag is set.
		player.cancelTrackInfoErrorTimer();
		player.showDialog(2);	// track info dialog
	}
	Audioplayer_1587646726_19226e6f33_TrackInfoCallback(Audioplayer_1587646726_19226e6f33 audioPlayer, AudioItem audioItem){
		player = audioPlayer;
		item = audioItem;
	}
	final AudioItem item;
	final Audioplayer_1587646726_19226e6f33 player;
}
