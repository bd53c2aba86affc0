package com.garsario.devatamil.audiosongs;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The player's part that the playlist manager calls: it hands each playlist that was loaded or
 * expanded on to the listeners that other components register. Nothing more of a player is here.
 */
public final class AudioService
{
	public interface PlaylistListener
	{
		void onPlaylistLoaded(Playlist playlist);

		void onPlaylistExpanded(Playlist playlist);
	}

	private static final List<PlaylistListener> listeners = new CopyOnWriteArrayList<>();

	private AudioService()
	{
	}

	public static void addPlaylistListener(PlaylistListener listener)
	{
		listeners.add(listener);
	}

	public static void removePlaylistListener(PlaylistListener listener)
	{
		listeners.remove(listener);
	}

	static void notifyPlaylistLoaded(Playlist playlist)
	{
		for (PlaylistListener listener : listeners)
		{
			listener.onPlaylistLoaded(playlist);
		}
	}

	static void notifyPlaylistExpanded(Playlist playlist)
	{
		for (PlaylistListener listener : listeners)
		{
			listener.onPlaylistExpanded(playlist);
		}
	}
}
