/*
 * Fills the activity's info fields for a track whose type is not mp3 and shows dialog 2;
 * handleDownloadResult posts it on the main handler after playback starts.
 */
package com.pelvenor.bnz;

/**
 * Shows dialog 2 with only the title, description and path from item; every other info field is
 * cleared.
 */
final class AudioplayerActivityShowItemRunnable implements Runnable {
	final AudioItem item;
	final AudioplayerActivity outer;

	AudioplayerActivityShowItemRunnable(AudioplayerActivity activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public void run() {
		this.outer.removeDialog(3);
		this.outer.clearStatus();
		// Unlike the callback path, cancelTrackInfoErrorTimer runs here before trackInfoReady is set.
		this.outer.cancelTrackInfoErrorTimer();
		this.outer.infoTitle = this.item.title;
		// Tag fields are always blank in this path, and only title, description and path come from
		// the item.
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoYear = "";
		this.outer.infoGenre = "";
		this.outer.infoComment = "";
		this.outer.infoDescription = this.item.description;
		this.outer.infoPath = this.item.path;
		this.outer.updateTrackInfoViews();
		// Setting the flag after the timer is cancelled is enough here, because the timeout and
		// this runnable both run on the main thread.
		this.outer.trackInfoReady = true;
		this.outer.showDialog(2);
	}
}
