/*
 * Shows a two-column track list backed by the playlist that
 * Audioplayer_1595938951_85332abc74_PlaylistManager holds. A local receiver is registered before a
 * load is started. NOT_LOADED starts an expand from resource arrays, while LOADED and EXPANDED
 * refresh the adapter from the manager's loaded playlist. A tap sends the track through
 * TrackLoader to AudioService. A long press shows dialog 3 during the info read, and one of three
 * static nested callbacks then swaps it for dialog 2 or a toast. The callbacks pass data only
 * through the activity's package-private info fields.
 */
package com.priratra.djbarbiegirltiktok.terbaruoffline;

import static com.priratra.djbarbiegirltiktok.terbaruoffline.Audioplayer_1595938951_85332abc74_PlaylistManager.*;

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
public class Audioplayer_1595938951_85332abc74 extends Activity {
	/**
	 * Passed both to the load and to the save after expanding, so a saved playlist is found again
	 * by later loads.
	 */
	private static final String PLAYLIST_FILE = "Audioplayer_1595938951_85332abc74.playlist";

	String trackLoadError;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	/**
	 * Dialog 2's content, set in full by each info callback; infoYear and infoUrl fill the fourth
	 * and sixth slots of TrackDialogs.fill.
	 */
	String infoYear;
	String infoComment;
	String infoUrl;
	/**
	 * While false, updateDialogState removes dialog 2 and drops infoView, so the next
	 * showDialog(2) rebuilds it.
	 */
	boolean trackInfoReady;
	/**
	 * Created only in onCreateDialog(2); null after updateDialogState discards the dialog.
	 */
	private View infoView;

	private final TrackListAdapter adapter = new TrackListAdapter(this::playTrack, this::readTrackInfo);

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				// The manager gets a track-less playlist with the app's id and name before the
				// expand is started.
				setLoadedPlaylist(new Playlist.PlaylistBuilder(getString(R.string.playlist_id), getString(R.string.playlist_name)).build());
				// Saving to PLAYLIST_FILE after expanding lets the next launch's load end in
				// LOADED.
				startService(new Intent(ACTION_EXPAND, null, context, Audioplayer_1595938951_85332abc74_PlaylistManager.class)
						.putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
						.putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
						.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
						.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
						.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
						.putExtra(EXTRA_FILENAME, PLAYLIST_FILE));
			} else {
				// Tracks always come from the manager's loaded playlist, never from the
				// broadcast's extras.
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
		// The receiver is already registered, so the broadcast this load causes can't be missed.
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

	static void handleTrackResult(Audioplayer_1595938951_85332abc74 activity, AudioItem item, TrackResult track) {
		activity.startService(AudioService.createPlayIntent(activity, item, track));
	}

	static void refreshTrackViews(Audioplayer_1595938951_85332abc74 activity) {
		// Positional: title, artist, album, year, comment, url.
		TrackDialogs.fill(activity.infoView, activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoYear, activity.infoComment, activity.infoUrl);
	}

	static void clearTrackState(Audioplayer_1595938951_85332abc74 activity) {
		activity.infoTitle = activity.infoArtist = activity.infoAlbum = activity.infoYear = activity.infoComment = activity.infoUrl = "";
		activity.trackInfoReady = false;
	}

	/**
	 * While no info is to show, dialog 2 goes, so that the next showDialog(2) builds it afresh.
	 */
	static void updateDialogState(Audioplayer_1595938951_85332abc74 activity) {
		if (!activity.trackInfoReady) {
			activity.removeDialog(2);
			activity.infoView = null;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			// Filled from the fields at once, because the callbacks set them before calling
			// showDialog(2).
			infoView = getLayoutInflater().inflate(R.layout.track_info, null);
			refreshTrackViews(this);
		}
		// Dialog 3 receives the current infoView, which may be null.
		return id == 2 || id == 3 ? TrackDialogs.create(this, id, infoView) : super.onCreateDialog(id);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate, so the receiver gets nothing after destruction.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	/**
	 * Forwards track load results to the activity. Failures only record a message.
	 */
	static final class AudioTrackLoadListener implements TrackLoader.TrackLoadListener {
		final Audioplayer_1595938951_85332abc74 outer;
		final AudioItem item;

		AudioTrackLoadListener(Audioplayer_1595938951_85332abc74 activity, AudioItem item) {
			this.outer = activity;
			this.item = item;
		}

		@Override
		public final void onTrackLoaded(TrackResult result) {
			Audioplayer_1595938951_85332abc74.handleTrackResult(this.outer, this.item, result);
		}

		@Override
		public final void onTrackLoadFailed(String message, int code) {
			// Only codes -3 and -1 store the message. Every other failure code is ignored.
			if (code == -3 || code == -1) {
				this.outer.trackLoadError = message;
			}

		}
	}

	/**
	 * Fills the activity's info fields from the result, then shows dialog 2 in place of dialog 3.
	 */
	static final class AudioTrackInfoListener implements TrackInfoListener {
		final Audioplayer_1595938951_85332abc74 outer;
		final AudioItem item;

		AudioTrackInfoListener(Audioplayer_1595938951_85332abc74 activity, AudioItem item) {
			this.outer = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo info) {
			this.outer.removeDialog(3);
			// Besides blanking the fields, this sets trackInfoReady to false until it is set again
			// further down.
			Audioplayer_1595938951_85332abc74.clearTrackState(this.outer);
			this.outer.infoTitle = this.item.title;
			// A null result still opens the dialog, with artist, album and year blank.
			if (info != null) {
				this.outer.infoArtist = info.artist;
				this.outer.infoAlbum = info.album;
				this.outer.infoYear = info.year;
			} else {
				this.outer.infoArtist = "";
				this.outer.infoAlbum = "";
				this.outer.infoYear = "";
			}

			// The comment field is always cleared, whatever info holds.
			this.outer.infoComment = "";
			this.outer.infoUrl = this.item.location;
			// Updates a kept dialog 2's view, since showDialog reuses an existing dialog without
			// calling onCreateDialog.
			Audioplayer_1595938951_85332abc74.refreshTrackViews(this.outer);
			// Set before showDialog(2), after every info field is filled.
			this.outer.trackInfoReady = true;
			// trackInfoReady is already true here, so dialog 2 is never removed on this path.
			Audioplayer_1595938951_85332abc74.updateDialogState(this.outer);
			this.outer.showDialog(2);
		}
	}

	/**
	 * Fallback that opens dialog 2 with only title and url, leaving all other info fields blank.
	 */
	static final class AudioTrackRunnable implements Runnable {
		final Audioplayer_1595938951_85332abc74 outer;
		final AudioItem item;

		AudioTrackRunnable(Audioplayer_1595938951_85332abc74 activity, AudioItem item) {
			this.outer = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			this.outer.removeDialog(3);
			Audioplayer_1595938951_85332abc74.clearTrackState(this.outer);
			// Here updateDialogState runs before the fields and trackInfoReady are set, unlike the
			// listener path.
			Audioplayer_1595938951_85332abc74.updateDialogState(this.outer);
			// Dialog 2 and infoView were just discarded, so refreshTrackViews below finds no view
			// and showDialog(2) builds a new dialog that onCreateDialog fills from these fields.
			this.outer.infoTitle = this.item.title;
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoYear = "";
			this.outer.infoComment = "";
			this.outer.infoUrl = this.item.location;
			Audioplayer_1595938951_85332abc74.refreshTrackViews(this.outer);
			this.outer.trackInfoReady = true;
			this.outer.showDialog(2);
		}
	}

	static final class AudioTrackErrorToast implements Runnable {
		final Audioplayer_1595938951_85332abc74 outer;

		AudioTrackErrorToast(Audioplayer_1595938951_85332abc74 activity) {
			this.outer = activity;
		}

		@Override
		public final void run() {
			this.outer.removeDialog(3);
			// Dialog 3 is removed first so it does not stay open behind the message.
			Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
