/*
 * create builds a dialog by id, and fill writes a track's strings into the info view that dialog 2
 * shows.
 */
package com.priratra.djbarbiegirltiktok.terbaruoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

/**
 * The player screens' dialogs: 2 shows a track's info in the track_info layout, 3 that it is
 * being read.
 */
final class TrackDialogs {
	private static final int[] INFO_VIEWS = {R.id.info_title, R.id.info_artist, R.id.info_album, R.id.info_genre_year, R.id.info_comment, R.id.info_location};

	private TrackDialogs() {
	}

	static Dialog create(Activity activity, int id, View infoView) {
		// Every id other than 2 gets the reading dialog, not just 3.
		if (id == 2) {
			// The OK button's null listener still dismisses the dialog.
			return new AlertDialog.Builder(activity).setTitle(R.string.track_info).setView(infoView)
					.setPositiveButton(android.R.string.ok, null).create();
		}
		ProgressDialog progress = new ProgressDialog(activity);
		progress.setMessage(activity.getString(R.string.reading_track_info));
		return progress;
	}

	/**
	 * Puts title, artist, album, genre or year, comment and location into the info views, when
	 * there are any.
	 */
	static void fill(View infoView, String... values) {
		if (infoView == null) {
			return;
		}
		// values go to INFO_VIEWS by position, so passing fewer leaves the later views' text
		// unchanged.
		for (int i = 0; i < values.length; i++) {
			((TextView) infoView.findViewById(INFO_VIEWS[i])).setText(values[i]);
		}
	}
}
