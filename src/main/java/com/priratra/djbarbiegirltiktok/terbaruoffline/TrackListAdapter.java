/*
 * setTracks swaps in the list, and each bind shows a row's title and hooks both listeners to that
 * row's item.
 */
package com.priratra.djbarbiegirltiktok.terbaruoffline;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The track list of the player screens: one row a track, showing its title; a tap or a long press
 * on it goes to the screen.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackHolder> {
	static class TrackHolder extends RecyclerView.ViewHolder {
		TrackHolder(TextView view) {
			super(view);
		}
	}

	interface TrackListener {
		void onTrack(AudioItem item);
	}

	private final TrackListener onTap;
	private final TrackListener onLongPress;
	private List<AudioItem> tracks = new ArrayList<>();

	TrackListAdapter(TrackListener onTap, TrackListener onLongPress) {
		this.onTap = onTap;
		this.onLongPress = onLongPress;
	}

	void setTracks(List<AudioItem> tracks) {
		// Keeps the caller's list itself; later changes to it show only after another notify.
		this.tracks = tracks;
		notifyDataSetChanged();
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Rows are bare TextViews made in code; the cast in onBindViewHolder depends on it.
		TextView view = new TextView(parent.getContext());
		view.setTextSize(18);
		view.setPadding(24, 24, 24, 24);
		return new TrackHolder(view);
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		AudioItem item = tracks.get(position);
		((TextView) holder.itemView).setText(item.title);
		// Set on every bind so that a recycled row reports the item it now shows.
		holder.itemView.setOnClickListener(view -> onTap.onTrack(item));
		holder.itemView.setOnLongClickListener(view -> {
			onLongPress.onTrack(item);
			// Returning true consumes the long press, so no tap follows it.
			return true;
		});
	}

	@Override
	public int getItemCount() {
		return tracks.size();
	}
}
