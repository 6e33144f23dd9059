/*
 * Ends a pick that has no info: used both when the download fails and when the 30-second timeout
 * passes with no info ready, replacing the wait dialog with a long toast.
 */
package com.pelvenor.bnz;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows an error toast instead of the info dialog.
 */
final class AudioplayerActivityTrackInfoErrorRunnable implements Runnable {
	final AudioplayerActivity outer;

	AudioplayerActivityTrackInfoErrorRunnable(final AudioplayerActivity activity) {
		this.outer = activity;
	}

	@Override
	public void run() {
		// Dialog 3 is removed before the toast so it does not stay open.
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
