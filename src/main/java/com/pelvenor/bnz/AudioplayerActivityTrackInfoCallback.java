/*
 * Receives the tag read on a worker thread and, on the UI thread, writes it into the activity's
 * info fields together with the item's title, description and local path. The timeout then no
 * longer fires, and dialog 2 replaces the wait dialog.
 */
package com.pelvenor.bnz;

/**
 * Fills the activity's info fields for item once the track info arrives, then shows dialog 2.
 */
final class AudioplayerActivityTrackInfoCallback implements TrackInfoCallback {
	final AudioItem item;
	final AudioplayerActivity outer;

	AudioplayerActivityTrackInfoCallback(AudioplayerActivity activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo id3Info) {
		// Dialog 3 is removed first, and dialog 2 is shown only after every info field is filled.
		this.outer.removeDialog(3);
		this.outer.clearStatus();
		this.outer.infoTitle = this.item.title;
		// With no track info, the fields are blanked rather than left holding the previous track's
		// values.
		if (id3Info != null) {
			this.outer.infoArtist = id3Info.artist;
			this.outer.infoAlbum = id3Info.album;
			this.outer.infoYear = id3Info.year;
			this.outer.infoGenre = id3Info.genre;
			// The comment field is blank whether or not a tag was read.
			this.outer.infoComment = "";
		} else {
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoYear = "";
			this.outer.infoGenre = "";
			this.outer.infoComment = "";
		}
		this.outer.infoDescription = this.item.description;
		// handleDownloadResult set the path on the item before this callback was made.
		this.outer.infoPath = this.item.path;
		this.outer.updateTrackInfoViews();
		// Set before cancelTrackInfoErrorTimer, so the timeout sees the info as ready.
		this.outer.trackInfoReady = true;
		this.outer.cancelTrackInfoErrorTimer();
		this.outer.showDialog(2);
	}
}
