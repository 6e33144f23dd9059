package com.pelvenor.bnz;

import android.widget.Toast;

/**
 * Displays an error message when no track info can be found.
 */
final class TrackInfoErrorRunnable implements Runnable {

    final
    AudioPlayer audioPlayer;

    /**
     * Constructs an instance of TrackInfoErrorRunnable
     * @param audioPlayer the audio player
     */
    TrackInfoErrorRunnable(final AudioPlayer audioPlayer) {

        this.audioPlayer = audioPlayer;

    }

    /**
     * Removes the please wait dialog and toasts with an error message.
     */
    @Override
    public final void run() {

        audioPlayer.removeDialog(3);

        // audioPlayer serves as the Context for the toast. Toast needs a thread with a Looper, so
        // this must run on the main thread.
        Toast.makeText(audioPlayer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
