/*
 * Shows a two-column track list backed by the playlist that
 * Audioplayer_1595939205_68efd15df9_PlaylistManager holds. onCreate registers a local receiver,
 * then starts a load. NOT_LOADED starts an expand from resource arrays, and the other two
 * broadcasts refresh the adapter from the loaded playlist. Taps play through TrackLoader and
 * AudioService. Long presses show dialog 3 while info is read, after which a static nested
 * callback either fills the track fields and shows dialog 2 or shows a toast. Dialog 2's view is
 * rebuilt only when updateDialogState finds showTrackInfo false.
 */
package com.priratra.djbarbiegirltiktok.terbaruoffline;

import static com.priratra.djbarbiegirltiktok.terbaruoffline.Audioplayer_1595939205_68efd15df9_PlaylistManager.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

/**
 * A player screen: lists the app's playlist, which its own PlaylistManager loads, or on first run
 * expands from the app's string arrays and saves. A tap plays a track, a long press shows its info.
 */
public class Audioplayer_1595939205_68efd15df9 extends Activity {
	/**
	 * Used for both the load and the save after expanding, so a saved playlist is found again by
	 * later loads.
	 */
	private static final String PLAYLIST_FILE = "Audioplayer_1595939205_68efd15df9.playlist";

	String statusMessage;
	/**
	 * Dialog 2's content, all six set by each info callback, with empty strings for anything
	 * unknown, before refreshTrackViews copies them.
	 */
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackPath;
	/**
	 * While false, updateDialogState removes dialog 2 and drops infoView.
	 */
	boolean showTrackInfo;
	/**
	 * Created only by onCreateDialog(2), so it is null until dialog 2 is first built and after
	 * each discard.
	 */
	private View infoView;

	private final TrackListAdapter adapter = new TrackListAdapter(this::playTrack, this::readTrackInfo);

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				// The manager gets a playlist with the app's id and name and no tracks before the
				// expand is started.
				setLoadedPlaylist(new Playlist.PlaylistBuilder(getString(R.string.playlist_id), getString(R.string.playlist_name)).build());
				// The *_EXTRA keys belong to this screen's own PlaylistManager; saving to
				// PLAYLIST_FILE lets a later load end in LOADED.
				startService(new Intent(ACTION_EXPAND, null, context, Audioplayer_1595939205_68efd15df9_PlaylistManager.class)
						.putExtra(FILES_RES_ID_EXTRA, R.array.playlist_files)
						.putExtra(TITLES_RES_ID_EXTRA, R.array.playlist_titles)
						.putExtra(DESCRIPTIONS_RES_ID_EXTRA, R.array.playlist_descriptions)
						.putExtra(TRACK_TYPES_RES_ID_EXTRA, R.array.playlist_track_types)
						.putExtra(SAVE_AFTER_EXPANDING_EXTRA, true)
						.putExtra(FILENAME_EXTRA, PLAYLIST_FILE));
			} else {
				// The tracks are read from the manager's loaded playlist, not from the broadcast.
				adapter.setTracks(getLoadedPlaylist().tracks);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);
		RecyclerView trackList = findViewById(R.id.track_list);
		trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		trackList.setAdapter(adapter);
		IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
		filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered first, so the broadcast from the load started next can't go unheard.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(createLoadIntent(this, PLAYLIST_FILE));
	}

	private void playTrack(AudioItem item) {
		TrackLoader.load(this, item, new AudioTrackLoadListener(this, item));
	}

	private void readTrackInfo(AudioItem item) {
		// Dialog 3 stays up until one of the three callbacks removes it.
		showDialog(3);
		TrackLoader.readInfo(this, item, new AudioTrackInfoListener(this, item), new AudioTrackRunnable(this, item), new AudioTrackErrorToast(this));
	}

	static void handleTrackResult(Audioplayer_1595939205_68efd15df9 activity, AudioItem item, TrackResult track) {
		activity.startService(AudioService.createPlayIntent(activity, item, track));
	}

	static void refreshTrackViews(Audioplayer_1595939205_68efd15df9 activity) {
		// Positional: title, artist, album, genre, comment, path.
		TrackDialogs.fill(activity.infoView, activity.trackTitle, activity.trackArtist, activity.trackAlbum, activity.trackGenre, activity.trackComment, activity.trackPath);
	}

	static void clearTrackState(Audioplayer_1595939205_68efd15df9 activity) {
		activity.trackTitle = activity.trackArtist = activity.trackAlbum = activity.trackGenre = activity.trackComment = activity.trackPath = "";
		activity.showTrackInfo = false;
	}

	/**
	 * While no info is to show, dialog 2 goes, so that the next showDialog(2) builds it afresh.
	 */
	static void updateDialogState(Audioplayer_1595939205_68efd15df9 activity) {
		if (!activity.showTrackInfo) {
			activity.removeDialog(2);
			activity.infoView = null;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			// Filled straight away from the fields, which the callbacks set before calling
			// showDialog(2).
			infoView = getLayoutInflater().inflate(R.layout.track_info, null);
			refreshTrackViews(this);
		}
		// Dialog 3 gets the current infoView, which may be null.
		return id == 2 || id == 3 ? TrackDialogs.create(this, id, infoView) : super.onCreateDialog(id);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate, so no broadcast reaches the receiver after
		// destruction.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	/**
	 * Forwards results to the outer activity together with the item captured at construction.
	 */
	static final class AudioTrackLoadListener implements TrackLoader.TrackLoadListener {
		final Audioplayer_1595939205_68efd15df9 outer;
		final AudioItem item;

		AudioTrackLoadListener(Audioplayer_1595939205_68efd15df9 activity, AudioItem item) {
			outer = activity;
			this.item = item;
		}

		@Override
		public final void onTrackLoaded(TrackResult track) {
			Audioplayer_1595939205_68efd15df9.handleTrackResult(outer, item,
					track);
		}

		@Override
		public final void onTrackLoadFailed(String message, int code) {
			// Only codes -3 and -1 update the message; every other code is ignored.
			if (code == -3 || code == -1)
				outer.statusMessage = message;
		}
	}

	static final class AudioTrackInfoListener implements TrackInfoListener {
		final Audioplayer_1595939205_68efd15df9 outer;
		final AudioItem item;

		AudioTrackInfoListener(Audioplayer_1595939205_68efd15df9 activity, AudioItem item) {
			outer = activity;
			this.item = item;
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
			// Updates a kept dialog 2 in place, since showDialog does not call onCreateDialog for
			// an existing dialog.
			Audioplayer_1595939205_68efd15df9.refreshTrackViews(outer);
			outer.showTrackInfo = true;
			// showTrackInfo is already true, so this call keeps dialog 2 rather than removing it.
			Audioplayer_1595939205_68efd15df9.updateDialogState(outer);
			outer.showDialog(2);
		}
	}

	/**
	 * Shows the same details as a null TrackInfo, but updateDialogState runs here before showTrackInfo
	 * is set.
	 */
	static final class AudioTrackRunnable implements Runnable {
		final Audioplayer_1595939205_68efd15df9 outer;
		final AudioItem item;

		AudioTrackRunnable(Audioplayer_1595939205_68efd15df9 activity, AudioItem item) {
			outer = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			outer.removeDialog(3);
			Audioplayer_1595939205_68efd15df9.clearTrackState(outer);
			// With showTrackInfo false, dialog 2 and infoView are discarded; refreshTrackViews
			// below finds no view, and showDialog(2) builds a new dialog that onCreateDialog
			// fills.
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

	static final class AudioTrackErrorToast implements Runnable {
		final Audioplayer_1595939205_68efd15df9 outer;

		AudioTrackErrorToast(Audioplayer_1595939205_68efd15df9 activity) {
			outer = activity;
		}

		@Override
		public final void run() {
			// Dialog 2 and the track fields are left as they were.
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
					.show();
		}
	}
}
