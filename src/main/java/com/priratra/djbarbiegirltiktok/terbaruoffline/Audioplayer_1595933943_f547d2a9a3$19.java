package com.priratra.djbarbiegirltiktok.terbaruoffline;

import android.widget.Toast;

final class Audioplayer_1595933943_f547d2a9a3$19 implements Runnable {
    final Audioplayer_1595933943_f547d2a9a3 activity;

    Audioplayer_1595933943_f547d2a9a3$19(Audioplayer_1595933943_f547d2a9a3 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so it does not stay open.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
