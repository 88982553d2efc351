package com.priratra.djbarbiegirltiktok.terbaruoffline;

/**
 * Shows the same details as a null TrackInfo, but updateDialogState runs here before showTrackInfo
 * is set.
 */
final class AudioTrackRunnable implements Runnable {
	final Audioplayer_1595939205_68efd15df9 outer;
	final AudioItem item;
	
	AudioTrackRunnable(Audioplayer_1595939205_68efd15df9 audioplayer_1595939205_68efd15df9, AudioItem audioitem) {
		outer = audioplayer_1595939205_68efd15df9;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1595939205_68efd15df9.clearTrackState(outer);
		Audioplayer_1595939205_68efd15df9.updateDialogState(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackPath = item.location;
		Audioplayer_1595939205_68efd15df9.refreshTrackViews(outer);
		outer.showTrackInfo = true;
		outer.showDialog(2);
	}
}
