package com.priratra.djbarbiegirltiktok.terbaruoffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's playback service.
 */
public class AudioService extends Service {
	/**
	 * The playlist the screens show, as the playlist managers hand it over.
	 */
	private static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
