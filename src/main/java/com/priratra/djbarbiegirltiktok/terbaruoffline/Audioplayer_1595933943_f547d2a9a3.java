/*
 * Shows a two-column track list backed by the playlist that
 * Audioplayer_1595933943_f547d2a9a3_PlaylistManager holds. onCreate registers a local receiver,
 * then starts a load. NOT_LOADED triggers an expand from resource arrays, while LOADED and
 * EXPANDED refresh the adapter from the manager's current playlist. A tap goes through TrackLoader
 * to AudioService. A long press shows dialog 3 while TrackLoader reads info, and one of three
 * callbacks then replaces it with dialog 2 or a toast. The callbacks are static nested classes
 * that reach the activity only through its package-private info fields and static helpers.
 */
package com.priratra.djbarbiegirltiktok.terbaruoffline;

import static com.priratra.djbarbiegirltiktok.terbaruoffline.Audioplayer_1595933943_f547d2a9a3_PlaylistManager.*;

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
public class Audioplayer_1595933943_f547d2a9a3 extends Activity {
	/**
	 * The same name goes to the load and to the save after expanding, so once the playlist is
	 * saved, later launches load it.
	 */
	private static final String PLAYLIST_FILE = "Audioplayer_1595933943_f547d2a9a3.playlist";

	String trackLoadError;
	/**
	 * The content of dialog 2; each info callback sets all six, with empty strings for anything
	 * unknown, before refreshTrackViews copies them.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoLocation;
	/**
	 * True while the fields hold info for dialog 2; while it is false, updateDialogState discards
	 * dialog 2 and its view.
	 */
	boolean showingTrackInfo;
	/**
	 * Set only by onCreateDialog(2) and nulled together with the dialog, so it can be null when
	 * refreshTrackViews runs.
	 */
	private View infoView;

	private final TrackListAdapter adapter = new TrackListAdapter(this::playTrack, this::readTrackInfo);

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				// A playlist with the app's id and name but no tracks becomes the manager's
				// current one before the expand starts.
				setCurrentPlaylist(new Playlist.PlaylistBuilder(getString(R.string.playlist_id), getString(R.string.playlist_name)).build());
				// SAVE_AFTER_EXPANDING with PLAYLIST_FILE writes the expanded playlist, so the
				// next load can end in LOADED instead of another expand.
				startService(new Intent(ACTION_EXPAND, null, context, Audioplayer_1595933943_f547d2a9a3_PlaylistManager.class)
						.putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
						.putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
						.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
						.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
						.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
						.putExtra(EXTRA_FILENAME, PLAYLIST_FILE));
			} else {
				// The list is always taken from the manager's current playlist, not from the
				// broadcast.
				adapter.setTracks(getCurrentPlaylist().tracks);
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
		// Registered before the load is started, so the first broadcast it causes can't go
		// unheard.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(buildLoadIntent(this, PLAYLIST_FILE));
	}

	private void playTrack(AudioItem item) {
		TrackLoader.load(this, item, new AudioTrackLoadListener(this, item));
	}

	private void readTrackInfo(AudioItem item) {
		// Dialog 3 goes up before the read starts and stays until one of the three callbacks
		// removes it.
		showDialog(3);
		TrackLoader.readInfo(this, item, new AudioTrackInfoListener(this, item), new AudioTrackRunnable(this, item), new AudioTrackErrorToast(this));
	}

	static void handleTrackResult(Audioplayer_1595933943_f547d2a9a3 activity, AudioItem item, TrackResult track) {
		activity.startService(AudioService.createPlayIntent(activity, item, track));
	}

	static void refreshTrackViews(Audioplayer_1595933943_f547d2a9a3 activity) {
		// Arguments are positional: title, artist, album, genre, comment, location.
		TrackDialogs.fill(activity.infoView, activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoGenre, activity.infoComment, activity.infoLocation);
	}

	static void clearTrackState(Audioplayer_1595933943_f547d2a9a3 activity) {
		activity.infoTitle = activity.infoArtist = activity.infoAlbum = activity.infoGenre = activity.infoComment = activity.infoLocation = "";
		activity.showingTrackInfo = false;
	}

	/**
	 * While no info is to show, dialog 2 goes, so that the next showDialog(2) builds it afresh.
	 */
	static void updateDialogState(Audioplayer_1595933943_f547d2a9a3 activity) {
		if (!activity.showingTrackInfo) {
			activity.removeDialog(2);
			activity.infoView = null;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			// A fresh view for each build, filled at once from the fields, which the callbacks set
			// before calling showDialog(2).
			infoView = getLayoutInflater().inflate(R.layout.track_info, null);
			refreshTrackViews(this);
		}
		// Dialog 3 is built with whatever infoView is at that moment, possibly null.
		return id == 2 || id == 3 ? TrackDialogs.create(this, id, infoView) : super.onCreateDialog(id);
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate, so no broadcast reaches this receiver after
		// destruction.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	static final class AudioTrackLoadListener implements TrackLoader.TrackLoadListener {
		final Audioplayer_1595933943_f547d2a9a3 activity;
		final AudioItem item;

		AudioTrackLoadListener(Audioplayer_1595933943_f547d2a9a3 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackLoaded(TrackResult trackResult) {
			Audioplayer_1595933943_f547d2a9a3.handleTrackResult(activity, item, trackResult);
		}

		@Override
		public final void onTrackLoadFailed(String message, int code) {
			// Only codes -3 and -1 record the message; every other failure code is ignored.
			if (code == -3 || code == -1) {
				activity.trackLoadError = message;
			}
		}
	}

	static final class AudioTrackInfoListener implements TrackInfoListener {
		final Audioplayer_1595933943_f547d2a9a3 activity;
		final AudioItem item;

		AudioTrackInfoListener(Audioplayer_1595933943_f547d2a9a3 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Dialog 3 is removed before dialog 2 is shown.
			activity.removeDialog(3);
			// This also sets showingTrackInfo to false, but it is true again before
			// updateDialogState below, so an existing dialog 2 is kept.
			Audioplayer_1595933943_f547d2a9a3.clearTrackState(activity);
			activity.infoTitle = item.title;
			// A null trackInfo still opens the info dialog, with artist, album and genre left empty.
			if (trackInfo != null) {
				activity.infoArtist = trackInfo.artist;
				activity.infoAlbum = trackInfo.album;
				activity.infoGenre = trackInfo.genre;
			} else {
				activity.infoArtist = "";
				activity.infoAlbum = "";
				activity.infoGenre = "";
			}
			// The comment field is always cleared; no comment is ever filled in here.
			activity.infoComment = "";
			activity.infoLocation = item.location;
			// Writes into the kept dialog's view, if there is one, because showDialog does not
			// rebuild an existing dialog 2.
			Audioplayer_1595933943_f547d2a9a3.refreshTrackViews(activity);
			activity.showingTrackInfo = true;
			Audioplayer_1595933943_f547d2a9a3.updateDialogState(activity);
			// Example: on a second long press dialog 2 already exists, so it is shown again with
			// the view refreshed above.
			activity.showDialog(2);
		}
	}

	static final class AudioTrackRunnable implements Runnable {
		final Audioplayer_1595933943_f547d2a9a3 activity;
		final AudioItem item;

		AudioTrackRunnable(Audioplayer_1595933943_f547d2a9a3 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			// Used when no track info is available: the same dialog opens with only title and location
			// filled in.
			activity.removeDialog(3);
			Audioplayer_1595933943_f547d2a9a3.clearTrackState(activity);
			// showingTrackInfo is still false here, so dialog 2 and infoView are always discarded.
			// refreshTrackViews below then has no view, and showDialog(2) builds a new dialog that
			// onCreateDialog fills.
			Audioplayer_1595933943_f547d2a9a3.updateDialogState(activity);
			activity.infoTitle = item.title;
			// These are cleared so values from a previously shown track do not remain.
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
			activity.infoComment = "";
			activity.infoLocation = item.location;
			Audioplayer_1595933943_f547d2a9a3.refreshTrackViews(activity);
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}

	static final class AudioTrackErrorToast implements Runnable {
		final Audioplayer_1595933943_f547d2a9a3 activity;

		AudioTrackErrorToast(Audioplayer_1595933943_f547d2a9a3 activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			activity.removeDialog(3);
			// Dialog 3 is removed first so it does not stay open.
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
