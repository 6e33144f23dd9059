/*
 * Bridges Downloader to the activity for one picked item: a result is handed to
 * handleDownloadResult, while an error only stores its message in statusText, which that method
 * shows when the path is null.
 */
package com.pelvenor.bnz;

/**
 * Passes the download result for one item to the activity and keeps some messages as its error
 * text.
 */
final class AudioplayerActivityDownloadListener implements Downloader.DownloadListener {
	final AudioItem item;
	final AudioplayerActivity outer;

	AudioplayerActivityDownloadListener(AudioplayerActivity activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public void onResult(DownloadResult result) {
		this.outer.handleDownloadResult(item, result);
	}

	@Override
	public void onError(String statusMessage, int statusCode) {
		// Only these two codes update statusText; all other codes are ignored.
		if ((statusCode == -3) || (statusCode == -1)) {
			this.outer.statusText = statusMessage;
		}
	}
}
