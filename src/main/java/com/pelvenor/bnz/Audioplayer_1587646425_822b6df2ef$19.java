package com.pelvenor.bnz;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports the failure in a toast.
 */
final class Audioplayer_1587646425_822b6df2ef$19 implements Runnable {
    final Audioplayer_1587646425_822b6df2ef this$0;

    Audioplayer_1587646425_822b6df2ef$19(Audioplayer_1587646425_822b6df2ef audioplayer_1587646425_822b6df2ef) {
        this.this$0 = audioplayer_1587646425_822b6df2ef;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The literal 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
