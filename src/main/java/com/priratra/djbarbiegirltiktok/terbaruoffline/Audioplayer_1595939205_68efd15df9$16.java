package com.priratra.djbarbiegirltiktok.terbaruoffline;

/**
 * Forwards results to the outer activity together with the item captured at construction.
 */
final class AudioTrackLoadListener implements TrackLoader.TrackLoadListener {
	final Audioplayer_1595939205_68efd15df9 outer;
	final AudioItem item;
	
	AudioTrackLoadListener(Audioplayer_1595939205_68efd15df9 audioplayer_1595939205_68efd15df9, AudioItem audioitem) {
		outer = audioplayer_1595939205_68efd15df9;
		item = audioitem;
	}

	@Override
	public final void onTrackLoaded(TrackResult track) {
		Audioplayer_1595939205_68efd15df9.handleTrackResult(outer, item,
				track);
	}

	@Override
	public final void onTrackLoadFailed(String s, int i) {
		// Only codes -3 and -1 update the message; every other code is ignored.
		if (i == -3 || i == -1)
			outer.statusMessage = s;
	}
}
