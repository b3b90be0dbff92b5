package com.miritix.kennyrogers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its item's title and description, and the track the
 * playlist is playing is marked. A tap plays a row; a long press opens its context menu.
 */
final class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

	interface OnTrackClickListener {
		void onTrackClick(int position);
	}

	interface OnTrackMenuListener {
		/** Fills the row's context menu; the choices reach the activity's onContextItemSelected. */
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackMenuListener menuListener;
	private final int rowLayoutId;
	private Playlist playlist;

	TrackListAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener,
			Playlist playlist, int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is rebound, since the new playlist can differ in size and in its current
		// track.
		notifyDataSetChanged();
	}

	/** The item at {@code position}; null without a playlist or for an invalid position. */
	AudioItem getItem(int position) {
		// Rows bound while there is no playlist get an empty title and a hidden description.
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row to the list itself.
		return new TrackViewHolder(inflater.inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText(item != null ? item.title : "");
		String description = item != null ? item.description : null;
		holder.description.setText(description);
		holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
		// The playing row is the playlist's current track while the player is not stopped.
		boolean playing = playlist.state != AudioService.State.Stopped && playlist.isCurrentIndex(position);
		holder.title.setTypeface(null, playing ? Typeface.BOLD : Typeface.NORMAL);
		// The colour is ARGB with alpha 0x1F, a faint tint under the text.
		holder.itemView.setBackgroundColor(playing ? 0x1F3F51B5 : Color.TRANSPARENT);
	}

	final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		TrackViewHolder(View itemView) {
			super(itemView);
			// The row layout must hold views with ids row_title and row_description.
			title = (TextView) itemView.findViewById(R.id.row_title);
			description = (TextView) itemView.findViewById(R.id.row_description);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition is RecyclerView.NO_POSITION (-1) while the list is being changed;
			// the listener gets it as it is.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
