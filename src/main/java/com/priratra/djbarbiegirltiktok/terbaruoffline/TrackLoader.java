/*
 * Both calls queue work on one shared background thread and post each result to the main looper
 * through mainHandler. Only items whose type is "asset" go on; any other type gets a failure or
 * the unreadable callback at once.
 */
package com.priratra.djbarbiegirltiktok.terbaruoffline;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Opens a playlist's tracks off the main thread and answers on the main thread. The app ships its
 * tracks as bundled assets, the one type it plays.
 */
public class TrackLoader {
	public interface TrackLoadListener {
		void onTrackLoaded(TrackResult trackResult);

		/**
		 * Code -1: the track's file is not there; -3: its type is one that can't be played.
		 */
		void onTrackLoadFailed(String message, int code);
	}

	static final String TYPE_ASSET = "asset";

	/**
	 * One thread for all callers: loads and info reads run one at a time, in call order.
	 */
	private static final Executor executor = Executors.newSingleThreadExecutor();
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private TrackLoader() {
	}

	static void load(Context context, AudioItem item, TrackLoadListener listener) {
		// The application context, so a queued task holds no activity.
		Context app = context.getApplicationContext();
		executor.execute(() -> {
			if (!TYPE_ASSET.equals(item.type)) {
				mainHandler.post(() -> listener.onTrackLoadFailed("Can't play " + item.type + " track " + item.location, -3));
				return;
			}
			try {
				// Opened only to see that it can be; openFd's FileNotFoundException for a missing
				// asset lands in the -1 branch.
				app.getAssets().openFd(item.location).close();
				mainHandler.post(() -> listener.onTrackLoaded(new TrackResult(item.location)));
			} catch (IOException e) {
				mainHandler.post(() -> listener.onTrackLoadFailed("No track at " + item.location, -1));
			}
		});
	}

	/**
	 * Reads the track's info for the listener; posts unreadable instead for a type whose info
	 * can't be read, failed when the file is missing or can't be read.
	 */
	static void readInfo(Context context, AudioItem item, TrackInfoListener listener, Runnable unreadable, Runnable failed) {
		Context app = context.getApplicationContext();
		executor.execute(() -> {
			if (!TYPE_ASSET.equals(item.type)) {
				mainHandler.post(unreadable);
				return;
			}
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try (AssetFileDescriptor fd = app.getAssets().openFd(item.location)) {
				// Offset and length are needed because an asset lies inside the package file, not
				// in a file of its own.
				retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				TrackInfo info = new TrackInfo();
				info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
				info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
				info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
				boolean none = info.artist == null && info.album == null && info.genre == null && info.year == null;
				// All four null means the file carries no info, so the listener gets null.
				mainHandler.post(() -> listener.onTrackInfo(none ? null : info));
			} catch (IOException | RuntimeException e) {
				// setDataSource throws a RuntimeException for data it can't read; that case also
				// goes to failed.
				mainHandler.post(failed);
			} finally {
				try {
					// Errors from release are dropped; the outcome has already been posted.
					retriever.release();
				} catch (IOException | RuntimeException ignored) {
				}
			}
		});
	}
}
