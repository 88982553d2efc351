package com.priratra.djbarbiegirltiktok.terbaruoffline;

import android.widget.Toast;

final class AudioTrackErrorToast implements Runnable {
	final Audioplayer_1595939205_68efd15df9 outer;
	
	AudioTrackErrorToast(Audioplayer_1595939205_68efd15df9 audioplayer_1595939205_68efd15df9) {
		outer = audioplayer_1595939205_68efd15df9;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
