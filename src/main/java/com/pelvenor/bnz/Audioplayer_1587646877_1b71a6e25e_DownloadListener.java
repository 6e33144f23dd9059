/*
 * Listener made for one item by createDownloadListener. Results go to handleDownloadResult
 * together with the bound item, and error messages with code -3 or -1 are kept in downloadMessage
 * for statusText.
 */
package com.pelvenor.bnz;

/**
 * Callback bound to one AudioItem; it forwards the download result to the outer object together
 * with that item.
 */
final class Audioplayer_1587646877_1b71a6e25e_DownloadListener
implements Downloader.DownloadListener {
	final Audioplayer_1587646877_1b71a6e25e outer; 
	final AudioItem item;

	Audioplayer_1587646877_1b71a6e25e_DownloadListener(Audioplayer_1587646877_1b71a6e25e player, AudioItem audioItem) {
		this.outer = player;
		this.item = audioItem;
	}

	@Override
	public final void onResult(DownloadResult result) {
		this.outer.handleDownloadResult(item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 store the message; every other value is ignored.
		if (code == -3 || code == -1) {
			// Downloader always calls onError before onResult, so the message is already stored
			// when handleDownloadResult runs.
			this.outer.downloadMessage = message;
		}				
	}	
}
