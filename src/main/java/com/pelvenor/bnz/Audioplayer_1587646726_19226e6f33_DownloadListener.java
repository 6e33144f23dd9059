/*
 * Carries one download's outcome back to its player: results go to handleDownloadResult with the
 * captured item, and qualifying error text goes into downloadMessage, which statusText returns.
 */
package com.pelvenor.bnz;

/**
 * Download callback bound to one player and item. A result is handed straight back to the player
 * together with that item.
 */
final class Audioplayer_1587646726_19226e6f33_DownloadListener implements Downloader.DownloadListener  {
	
	Audioplayer_1587646726_19226e6f33_DownloadListener(Audioplayer_1587646726_19226e6f33 audioPlayer, AudioItem audioItem) {
		player = audioPlayer;
		item = audioItem;
	}
	@Override
	public final void onResult(DownloadResult downloadResult) {
		player.handleDownloadResult(item, downloadResult);
	}
	@Override
	public final void onError(String errorMessage, int statusCode) {
		// only these status codes keep their message
		if (statusCode == -3 || statusCode == -1) { 
			// Replaces any earlier message, so statusText shows only the latest.
			player.downloadMessage = errorMessage;
		}
	}
	final Audioplayer_1587646726_19226e6f33 player;
	final AudioItem item;
}
