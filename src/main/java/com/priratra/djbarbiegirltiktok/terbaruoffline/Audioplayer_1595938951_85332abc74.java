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

/**
 * A player screen: lists the app's playlist, which its own PlaylistManager loads, or on first run
 * expands from the app's string arrays and saves. A tap plays a track, a long press shows its info.
 */
public class Audioplayer_1595938951_85332abc74 extends Activity {
	private static final String PLAYLIST_FILE = "Audioplayer_1595938951_85332abc74.playlist";

	String trackLoadError;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoUrl;
	boolean trackInfoReady;
	private View infoView;

	private final TrackListAdapter adapter = new TrackListAdapter(this::playTrack, this::readTrackInfo);

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				setLoadedPlaylist(new Playlist.PlaylistBuilder(getString(R.string.playlist_id), getString(R.string.playlist_name)).build());
				startService(new Intent(ACTION_EXPAND, null, context, Audioplayer_1595938951_85332abc74_PlaylistManager.class)
						.putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
						.putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
						.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
						.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
						.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
						.putExtra(EXTRA_FILENAME, PLAYLIST_FILE));
			} else {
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
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(createLoadIntent(this, PLAYLIST_FILE));
	}

	private void playTrack(AudioItem item) {
		TrackLoader.load(this, item, new Audioplayer_1595938951_85332abc74$16(this, item));
	}

	private void readTrackInfo(AudioItem item) {
		showDialog(3);
		TrackLoader.readInfo(this, item, new Audioplayer_1595938951_85332abc74$17(this, item), new Audioplayer_1595938951_85332abc74$18(this, item), new Audioplayer_1595938951_85332abc74$19(this));
	}

	static void access$3300(Audioplayer_1595938951_85332abc74 activity, AudioItem item, TrackResult track) {
		activity.startService(AudioService.createPlayIntent(activity, item, track));
	}

	static void access$5100(Audioplayer_1595938951_85332abc74 activity) {
		TrackDialogs.fill(activity.infoView, activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoYear, activity.infoComment, activity.infoUrl);
	}

	static void access$5300(Audioplayer_1595938951_85332abc74 activity) {
		activity.infoTitle = activity.infoArtist = activity.infoAlbum = activity.infoYear = activity.infoComment = activity.infoUrl = "";
		activity.trackInfoReady = false;
	}

	/**
	 * While no info is to show, dialog 2 goes, so that the next showDialog(2) builds it afresh.
	 */
	static void access$5500(Audioplayer_1595938951_85332abc74 activity) {
		if (!activity.trackInfoReady) {
			activity.removeDialog(2);
			activity.infoView = null;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			infoView = getLayoutInflater().inflate(R.layout.track_info, null);
			access$5100(this);
		}
		return id == 2 || id == 3 ? TrackDialogs.create(this, id, infoView) : super.onCreateDialog(id);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}
}
