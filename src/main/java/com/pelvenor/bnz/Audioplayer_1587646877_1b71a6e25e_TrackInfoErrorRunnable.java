/*
 * Error runnable returned by createTrackInfoErrorRunnable. It holds only the player, which also
 * serves as the Context for the toast.
 */
package com.pelvenor.bnz;

import android.widget.Toast;

final class Audioplayer_1587646877_1b71a6e25e_TrackInfoErrorRunnable
implements Runnable {
	final Audioplayer_1587646877_1b71a6e25e outer; 

	Audioplayer_1587646877_1b71a6e25e_TrackInfoErrorRunnable(Audioplayer_1587646877_1b71a6e25e player) {
		this.outer = player;
	}
	
	@Override
	public final void run() {
		// Only closes dialog 3 and shows a long toast; the track fields and dialog 2 are left
		// untouched.
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
