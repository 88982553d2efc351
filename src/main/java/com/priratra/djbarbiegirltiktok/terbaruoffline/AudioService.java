/*
 * Each start command releases the current MediaPlayer and opens a new one on a file packaged in
 * the app's assets. It prepares the player asynchronously and starts playback once prepared,
 * running in the foreground. The notification's subtitle names whichever playlist a
 * PlaylistManager last handed over through onPlaylistLoaded or onPlaylistExpanded. The service
 * stops itself when the track completes or its asset can't be opened.
 */
package com.priratra.djbarbiegirltiktok.terbaruoffline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * The app's playback service: plays one track at a time with MediaPlayer, in the foreground, its
 * notification showing the track and the playlist's name.
 */
public class AudioService extends Service {
	private static final String EXTRA_TITLE = "com.priratra.djbarbiegirltiktok.terbaruoffline.AudioService.extra.TITLE";
	private static final String EXTRA_ASSET_PATH = "com.priratra.djbarbiegirltiktok.terbaruoffline.AudioService.extra.ASSET_PATH";

	/**
	 * The playlist the screens show, as the playlist managers hand it over.
	 */
	private static volatile Playlist playlist;

	/**
	 * Null before the first start and after release, so at most one player exists at a time.
	 */
	MediaPlayer player;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	/**
	 * Only the item's title and the track's asset path travel in the intent; the item's location
	 * plays no part in playback.
	 */
	static Intent createPlayIntent(Context context, AudioItem item, TrackResult track) {
		return new Intent(context, AudioService.class).putExtra(EXTRA_TITLE, item.title).putExtra(EXTRA_ASSET_PATH, track.assetPath);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel("playback", getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Releasing first cuts off any track still playing, so each start command replaces the
		// previous one.
		release();
		player = new MediaPlayer();
		// The descriptor is closed when the try ends, which MediaPlayer allows once setDataSource
		// has returned.
		try (AssetFileDescriptor fd = getAssets().openFd(intent.getStringExtra(EXTRA_ASSET_PATH))) {
			player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		} catch (IOException e) {
			e.printStackTrace();
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		player.setOnPreparedListener(MediaPlayer::start);
		// stopSelf(startId) stops the service only if no later start command has arrived, so an
		// older command cannot end a newer one.
		player.setOnCompletionListener(done -> stopSelf(startId));
		player.prepareAsync();
		// Read once into a local, because the volatile field can be replaced between the null
		// check and its use; a null playlist gives an empty subtitle.
		Playlist shown = playlist;
		startForeground(R.id.audio_playback_notification, new NotificationCompat.Builder(this, "playback")
				.setContentTitle(intent.getStringExtra(EXTRA_TITLE))
				.setContentText(shown != null ? shown.name : "")
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setOngoing(true)
				.build());
		return START_NOT_STICKY;
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
