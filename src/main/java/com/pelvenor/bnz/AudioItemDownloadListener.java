package com.pelvenor.bnz;

/**
 Listens to the download of an item's file and passes the
 result on to the audio player.
 The file download must be initiated elsewhere; this class
 simply listens to it.
 */
final class AudioItemDownloadListener
        implements Downloader.DownloadListener {

    final AudioPlayer audioPlayer;
    final AudioItem item;

    /**
     * Creates a new AudioItemDownloadListener
     * @param audioPlayer the audio player that creates this download listener
     * @param item the item for which we're downloading the file
     */
    AudioItemDownloadListener(final AudioPlayer audioPlayer,
                              final AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }

    /**
     * This is called when the file download is complete.
     * @param result The result.
     */
    @Override
    public final void onResult(
            final DownloadResult result) {

        // The item is passed along with the result so the player knows which item's download
        // finished.
        audioPlayer.handleDownloadResult(item,
                result);
    }

    /**
     * Keeps the message when the code is -3 or -1.
     *
     * @param message The message.
     * @param errorCode The Downloader error code.
     */
    @Override
    public final void onError(String message,
                             final int errorCode) {
        // Any other code is ignored. A kept message replaces the previous one.
        if (errorCode == -3 ||
                errorCode == -1) {

            audioPlayer.downloadMessage = message;
        }
    }

}
