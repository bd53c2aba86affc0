package com.garsario.devatamil.audiosongs;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, source, name, sort order, category, extra and tracks.
 */
public class Playlist
{
	public String playlistId;
	public String source;
	public String name;
	public int sortOrder;
	public String category;
	public String extra;
	public final List<Track> tracks = new ArrayList<>();

	public Playlist(String playlistId, String source)
	{
		this.playlistId = playlistId;
		this.source = source;
	}

	/**
	 * Builds the playlist that the storage loaded.
	 */
	public Playlist(PlaylistStorage storage, Context context)
	{
		this(storage.playlist.playlistId, storage.playlist.source);
		name = storage.playlist.name;
		sortOrder = storage.playlist.sortOrder;
		category = storage.playlist.category;
		extra = storage.playlist.extra;
		tracks.addAll(storage.playlist.tracks);
	}

	public static class Track
	{
		public final String file;
		public final String title;
		public final String description;
		public final String trackType;

		public Track(String file, String title, String description, String trackType)
		{
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	/**
	 * Loads a playlist from, or saves one to, the app's private file of the given name. The file
	 * holds the time of the save, the playlist's fields and its tracks; a null text is kept as "".
	 */
	public static class PlaylistStorage
	{
		public enum StorageState
		{
			LOADING,
			LOADED,
			SAVING,
			SAVED,
			CANCELLED,
			FAILED
		}

		/**
		 * Set to CANCELLED from another thread to stop a load.
		 */
		public volatile StorageState state;
		public long timestamp;
		private Playlist playlist;

		public PlaylistStorage()
		{
			state = StorageState.LOADING;
		}

		public PlaylistStorage(Playlist playlist)
		{
			this.playlist = playlist;
			state = StorageState.SAVING;
		}

		public boolean hasError()
		{
			return state == StorageState.CANCELLED || state == StorageState.FAILED;
		}

		public void load(Context context, String filename) throws IOException
		{
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))))
			{
				timestamp = in.readLong();
				Playlist loaded = new Playlist(in.readUTF(), in.readUTF());
				loaded.name = in.readUTF();
				loaded.sortOrder = in.readInt();
				loaded.category = in.readUTF();
				loaded.extra = in.readUTF();
				for (int count = in.readInt(); count > 0; count--)
				{
					if (state == StorageState.CANCELLED)
					{
						return;
					}
					loaded.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				playlist = loaded;
				state = StorageState.LOADED;
			}
		}

		public void save(Context context, String filename) throws IOException
		{
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))))
			{
				timestamp = System.currentTimeMillis();
				out.writeLong(timestamp);
				write(out, playlist.playlistId, playlist.source, playlist.name);
				out.writeInt(playlist.sortOrder);
				write(out, playlist.category, playlist.extra);
				out.writeInt(playlist.tracks.size());
				for (Track track : playlist.tracks)
				{
					write(out, track.file, track.title, track.description, track.trackType);
				}
			}
			catch (IOException e)
			{
				state = StorageState.FAILED;
				throw e;
			}
			state = StorageState.SAVED;
		}

		private static void write(DataOutputStream out, String... texts) throws IOException
		{
			for (String text : texts)
			{
				out.writeUTF(text == null ? "" : text);
			}
		}
	}

	/**
	 * Makes a playlist whose tracks are the rows of four arrays: files, titles, descriptions and
	 * track types.
	 */
	public static class PlaylistExpander
	{
		public enum ExpanderState
		{
			PENDING,
			RUNNING,
			DONE,
			CANCELLED
		}

		public volatile ExpanderState state = ExpanderState.PENDING;
		public String name;
		public int sortOrder;
		public String category;
		public String extra;
		private final String playlistId;
		private final String source;
		private String[] files;
		private String[] titles;
		private String[] descriptions;
		private String[] trackTypes;

		public PlaylistExpander(String playlistId, String source)
		{
			this.playlistId = playlistId;
			this.source = source;
		}

		public PlaylistExpander withData(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.trackTypes = trackTypes;
			return this;
		}

		/**
		 * @return The playlist with a track for each row that all four arrays have, or null once
		 * cancelled
		 */
		public Playlist build()
		{
			if (isCancelled())
			{
				return null;
			}
			state = ExpanderState.RUNNING;
			Playlist playlist = new Playlist(playlistId, source);
			playlist.name = name;
			playlist.sortOrder = sortOrder;
			playlist.category = category;
			playlist.extra = extra;
			int rows = Math.min(Math.min(files.length, titles.length), Math.min(descriptions.length, trackTypes.length));
			for (int i = 0; i < rows && !isCancelled(); i++)
			{
				playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			if (isCancelled())
			{
				return null;
			}
			state = ExpanderState.DONE;
			return playlist;
		}

		public void cancel()
		{
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == ExpanderState.CANCELLED;
		}
	}
}
