package com.pelvenor.bnz;

final class AudioplayerActivity$16 implements Downloader.DownloadListener {
	final AudioItem item;
	final AudioplayerActivity outer;

	AudioplayerActivity$16(AudioplayerActivity _pcls, AudioItem _pitem) {
		this.outer = _pcls;
		this.item = _pitem;
	}

	@Override
	public void onDownloadFinished(DownloadResult result) {
		this.outer.handleDownloadResult(item, result);
	}

	@Override
	public void onStatus(String statusMessage, int statusCode) {
		// Only these two codes update statusText; all other codes are ignored.
		if ((statusCode == -3) || (statusCode == -1)) {
			this.outer.statusText = statusMessage;
		}
	}
}
