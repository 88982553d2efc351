/*
 * Keeps a playlist in memory and moves it through two helpers: PlaylistFile saves it to and loads
 * it from a private properties file, and PlaylistBuilder assembles one from parallel arrays. Both
 * use the LoadState values and a volatile state that another thread may set to CANCELLED, which
 * their loops check once per track. The nine detail fields pass through values and setValues,
 * whose order must match FIELDS.
 */
package com.priratra.djbarbiegirltiktok.terbaruoffline;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A playlist: its details and its tracks.
 */
public class Playlist {
	public String id;
	public String name;
	public String description;
	public String author;
	public String category;
	public String genre;
	public String tags;
	public String album;
	public String artwork;
	public final List<AudioItem> tracks = new ArrayList<>();

	/**
	 * Property names in the order values() and setValues use; index i of each names the same
	 * field.
	 */
	private static final String[] FIELDS = {"id", "name", "description", "author", "category", "genre", "tags", "album", "artwork"};
	private static final String[] TRACK_FIELDS = {"title", "location", "description", "type"};

	private static AudioItem track(String title, String location, String description, String type) {
		AudioItem item = new AudioItem();
		item.title = title;
		item.location = location;
		item.description = description;
		item.type = type;
		return item;
	}

	private String[] values() {
		return new String[] {id, name, description, author, category, genre, tags, album, artwork};
	}

	/**
	 * v needs at least nine entries, in FIELDS order.
	 */
	private void setValues(String[] v) {
		id = v[0]; name = v[1]; description = v[2]; author = v[3]; category = v[4];
		genre = v[5]; tags = v[6]; album = v[7]; artwork = v[8];
	}

	/**
	 * A playlist's file in the app's files dir: a properties text file holding the time it was saved,
	 * the playlist's details and, for track i, "track.i.title" and so on. state may be set to
	 * CANCELLED from another thread to stop a load.
	 */
	public static class PlaylistFile {
		public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile LoadState state = LoadState.PENDING;
		// when the file was saved
		public long timestamp;
		private Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file. Throws FileNotFoundException when there is no such file, IOException when
		 * it can't be read.
		 */
		public void load(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			Properties properties = new Properties();
			try (InputStream in = context.openFileInput(filename)) {
				properties.load(in);
				Playlist read = new Playlist();
				String[] values = new String[FIELDS.length];
				for (int i = 0; i < FIELDS.length; i++) {
					// A detail missing from the file reads back as null.
					values[i] = properties.getProperty(FIELDS[i]);
				}
				read.setValues(values);
				// Tracks are read from index 0 up to the first index with no location key: a file
				// with tracks 0, 1 and 3 loads two. A track saved with a null location ends the
				// list there.
				for (int i = 0; properties.containsKey("track." + i + ".location"); i++) {
					if (state == LoadState.CANCELLED) {
						// Leaves playlist and timestamp as they were, and state CANCELLED.
						return;
					}
					read.tracks.add(track(properties.getProperty("track." + i + ".title"), properties.getProperty("track." + i + ".location"),
							properties.getProperty("track." + i + ".description"), properties.getProperty("track." + i + ".type")));
				}
				// Read last; a missing or non-numeric timestamp throws NumberFormatException,
				// which fails the whole load.
				timestamp = Long.parseLong(properties.getProperty("timestamp"));
				// The result replaces playlist only after everything has parsed.
				playlist = read;
			} catch (IOException | RuntimeException e) {
				state = LoadState.FAILED;
				// RuntimeExceptions are wrapped so callers only have to catch IOException.
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			// Only RUNNING turns into DONE, so a cancel set after the last track check is kept.
			if (state == LoadState.RUNNING) {
				state = LoadState.DONE;
			}
		}

		public Playlist createPlaylist(Context context) {
			// null until a load succeeds, unless the constructor was given a playlist.
			return playlist;
		}

		public void save(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			Properties properties = new Properties();
			// Needs a playlist, from the constructor or from a successful load.
			String[] values = playlist.values();
			for (int i = 0; i < FIELDS.length; i++) {
				// Null details are left out, and load reads them back as null.
				if (values[i] != null) {
					properties.setProperty(FIELDS[i], values[i]);
				}
			}
			for (int i = 0; i < playlist.tracks.size(); i++) {
				AudioItem item = playlist.tracks.get(i);
				String[] trackValues = {item.title, item.location, item.description, item.type};
				for (int f = 0; f < TRACK_FIELDS.length; f++) {
					if (trackValues[f] != null) {
						// Keys look like track.0.title; null track values are left out.
						properties.setProperty("track." + i + "." + TRACK_FIELDS[f], trackValues[f]);
					}
				}
			}
			timestamp = System.currentTimeMillis();
			properties.setProperty("timestamp", Long.toString(timestamp));
			// MODE_PRIVATE replaces any earlier file of that name.
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				// store still writes a date comment line, which load skips.
				properties.store(out, null);
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			}
			state = LoadState.DONE;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == LoadState.RUNNING;
		}
	}

	/**
	 * Builds a playlist with the given details and tracks. cancel() may be called from another
	 * thread to stop a build.
	 */
	public static class PlaylistBuilder {
		public String description;
		public String author;
		public String category;
		public String genre;
		public String tags;
		public String album;
		public String artwork;
		private final String id;
		private final String name;
		private final List<AudioItem> tracks = new ArrayList<>();
		private volatile PlaylistFile.LoadState state = PlaylistFile.LoadState.PENDING;

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Entry i of each array makes track i.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// files sets the count; the other arrays need at least as many entries.
			for (int i = 0; i < files.length; i++) {
				tracks.add(track(titles[i], files[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		/**
		 * Returns null when cancelled.
		 */
		public Playlist build() {
			// A builder cancelled before build stays cancelled and returns null below.
			if (state == PlaylistFile.LoadState.PENDING) {
				state = PlaylistFile.LoadState.RUNNING;
			}
			Playlist playlist = new Playlist();
			// The public detail fields are read now, so they may be set at any time before build.
			playlist.setValues(new String[] {id, name, description, author, category, genre, tags, album, artwork});
			for (AudioItem track : tracks) {
				if (isCancelled()) {
					return null;
				}
				// Adds the builder's own AudioItem objects, so the playlist and the builder share
				// them.
				playlist.tracks.add(track);
			}
			// Catches a cancel after the last track, or one made when there are no tracks at all.
			if (isCancelled()) {
				return null;
			}
			state = PlaylistFile.LoadState.DONE;
			return playlist;
		}

		public void cancel() {
			state = PlaylistFile.LoadState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistFile.LoadState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistFile.LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistFile.LoadState.RUNNING;
		}
	}
}
