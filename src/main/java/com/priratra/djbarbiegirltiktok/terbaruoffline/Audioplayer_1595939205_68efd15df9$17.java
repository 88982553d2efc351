package com.priratra.djbarbiegirltiktok.terbaruoffline;

final class AudioTrackInfoListener implements TrackInfoListener {
	final Audioplayer_1595939205_68efd15df9 outer;
	final AudioItem item;
	
	AudioTrackInfoListener(Audioplayer_1595939205_68efd15df9 audioplayer_1595939205_68efd15df9, AudioItem audioitem) {
		outer = audioplayer_1595939205_68efd15df9;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// clearTrackState runs before the fields are filled, so what it resets cannot overwrite
		// them.
		outer.removeDialog(3);
		Audioplayer_1595939205_68efd15df9.clearTrackState(outer);
		outer.trackTitle = item.title;
		// Without info, artist, album and genre become empty strings. Title and path always come
		// from the item.
		if (info != null) {
			outer.trackArtist = info.artist;
			outer.trackAlbum = info.album;
			outer.trackGenre = info.genre;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackComment = "";
		outer.trackPath = item.location;
		Audioplayer_1595939205_68efd15df9.refreshTrackViews(outer);
		outer.showTrackInfo = true;
		Audioplayer_1595939205_68efd15df9.updateDialogState(outer);
		outer.showDialog(2);
	}
}
