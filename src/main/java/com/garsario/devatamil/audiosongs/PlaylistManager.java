/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, chosen by the
 * intent action built from ACTION_PREFIX. Each job reports progress through setStatus, which keeps
 * the status in a volatile field and also writes it to shared preferences under "STATUS", so
 * static helpers such as isExpanding can read it from other components. Results go out as local
 * broadcasts, and the loaded or expanded playlist becomes the static current playlist that EXPAND
 * and SAVE then read. A CANCEL intent is handled on the main thread in onStartCommand: it sets the
 * cancelled flag and cancels the live storage or expander, and the worker checks these once its
 * job returns.
 */
package com.garsario.devatamil.audiosongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlists, like loading them from file or expanding a playlist.
 */
public class PlaylistManager extends IntentService
{
	/**
	 * Every intent action and broadcast action is this prefix plus a suffix, so senders and
	 * receivers must build names the same way.
	 */
	private static final String ACTION_PREFIX =
			"com.garsario.devatamil.audiosongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.";

	private static final String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + "broadcast" + ".";

	/**
	 * Static, so it is shared by all service instances in the process. Only setCurrentPlaylist and
	 * the loaded and expanded broadcasts assign it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status;

	/**
	 * These hold the running job's objects so that main-thread cancellation in onStartCommand or
	 * onDestroy can reach them.
	 */
	private volatile Playlist.PlaylistStorage storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set, it stays set for this instance, so later LOAD or EXPAND intents handled by the
	 * same instance report cancellation.
	 */
	private volatile boolean cancelled;

	public PlaylistManager()
	{
		super("PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which tests for maxAgeMillis >
	 * 0, so these loads accept a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, PlaylistManager.class);
		intent.putExtra("com.garsario.devatamil.audiosongs.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.garsario.devatamil.audiosongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readSavedStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readSavedStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readSavedStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status rather than the field, so it sees the last status written by any
	 * instance. It returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException
	 * for a stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readSavedStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
				context.getSharedPreferences("com.garsario.devatamil.audiosongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(
					preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the storage is not cancelled, so a save in progress is left to finish. A
		// load in progress is marked CANCELLED.
		if (status != PlaylistStatus.SAVING)
		{
			if (storage != null && (storage.state == Playlist.PlaylistStorage.StorageState.LOADING ||
					storage.state == Playlist.PlaylistStorage.StorageState.SAVING))
			{
				storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
			}
		}

		if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING ||
				expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		final String action = intent.getAction();
		if ((ACTION_PREFIX + "action.LOAD").equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.garsario.devatamil.audiosongs.PlaylistManager.extra.FILENAME");
			// When the extra is missing, the default is 24 * 3600 * 1000 = 86,400,000 ms, that is
			// one day.
			final long maxAgeMillis = intent.getLongExtra("com.garsario.devatamil.audiosongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// Because && binds tighter than ||, any one of three conditions leads here: the cancel
			// flag, a storage error, or an expander cancelled during an earlier EXPAND.
			// CANCELLED_LOADING then overwrites whatever status loadPlaylist set.
			if (cancelled || storage != null && storage.hasError() ||
					(expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// A null playlist can come from STALE, NOT_FOUND or ERROR_LOADING, and the not-loaded
			// broadcast carries the current status so receivers can tell these apart.
			if (playlist != null)
			{
				broadcastPlaylistLoaded(playlist, filename);
			}
			else
			{
				broadcastPlaylistNotLoaded(filename);
			}
		}
		else if ((ACTION_PREFIX + "action.EXPAND").equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			String playlistId = null;
			Playlist sourcePlaylist = PlaylistManager.getCurrentPlaylist();
			Playlist expandedPlaylist = null;
			if (sourcePlaylist != null)
			{
				playlistId = sourcePlaylist.playlistId;
				Resources resources = getResources();
				// Each id defaults to 0 when its extra is missing, and getStringArray cannot
				// resolve id 0, so senders of EXPAND must supply all four ids.
				int filesId = intent.getIntExtra("com.garsario.devatamil.audiosongs.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesId = intent.getIntExtra("com.garsario.devatamil.audiosongs.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsId = intent.getIntExtra("com.garsario.devatamil.audiosongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesId = intent.getIntExtra("com.garsario.devatamil.audiosongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.garsario.devatamil.audiosongs.PlaylistManager.extra.FILENAME");
				// A null filename passes the "" test, but savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra("com.garsario.devatamil.audiosongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.playlistId);
				}
				else if (sourcePlaylist != null && resources != null)
				{
					expander = new Playlist.PlaylistExpander(sourcePlaylist.playlistId, sourcePlaylist.source);
					if (expander != null)
					{
						String[] files = resources.getStringArray(filesId);
						String[] titles = resources.getStringArray(titlesId);
						String[] descriptions = resources.getStringArray(descriptionsId);
						String[] trackTypes = resources.getStringArray(trackTypesId);
						expander.name = sourcePlaylist.name;
						expander.sortOrder = sourcePlaylist.sortOrder;
						expander.category = sourcePlaylist.category;
						expander.extra = sourcePlaylist.extra;
						expandedPlaylist = expander.withData(files, titles, descriptions, trackTypes).build();
					}
				}

				// A cancel that reached the expander while it was building wins over any result it
				// produced.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null)
				{
					// EXPANDED is written before any save, so a later SAVING, SAVED or
					// ERROR_SAVING status replaces it.
					setStatus(PlaylistStatus.EXPANDED);
					// Listeners get the expanded playlist here. The broadcast that follows makes it
					// the current playlist too.
					AudioService.notifyPlaylistExpanded(expandedPlaylist);
					broadcastPlaylistExpanded(expandedPlaylist);
					if (saveAfterExpanding)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			{
				// There is no current playlist here, so the error broadcast carries neither a
				// filename nor a playlist id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if ((ACTION_PREFIX + "action.SAVE").equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.garsario.devatamil.audiosongs.PlaylistManager.extra.FILENAME");
			// savePlaylist sets SAVING again and rejects a null current playlist or a null or
			// empty filename.
			savePlaylist(PlaylistManager.getCurrentPlaylist(), filename);
		}
		else if ((ACTION_PREFIX + "action.CANCEL").equals(action))
		{
			// Cancellation is handled in onStartCommand.
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect even while the
	 * worker is busy. The CANCEL intent is still passed to super, which queues it for
	 * onHandleIntent, where it does nothing. stopSelf leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ((ACTION_PREFIX + "action.CANCEL").equals(action))
			{
				cancelled = true;
				if (storage != null)
				{
					storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		storage = new Playlist.PlaylistStorage();
		if (storage == null)
		{
			return playlist;
		}
		// The time is taken before the read, so age is measured from the start of the load.
		long now = 0;
		try
		{
			now = System.currentTimeMillis();
			storage.load(this, filename);
			if (!storage.hasError() && storage.state != Playlist.PlaylistStorage.StorageState.FAILED)
			{
				long age = now - storage.timestamp;
				// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now,
				// age exceeds the limit and the result is STALE. A timestamp in the future gives a
				// negative age and is also STALE.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = new Playlist(storage, this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist here, before broadcastPlaylistLoaded makes it
				// the current playlist.
				AudioService.notifyPlaylistLoaded(playlist);
			}
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the storage field lets a CANCEL that arrives during the save mark this storage
		// CANCELLED in onStartCommand.
		storage = new Playlist.PlaylistStorage(playlist);
		if (storage == null)
		{
			return;
		}
		try
		{
			storage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		persistStatus("STATUS", status);
	}

	private void persistStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preferences =
				getSharedPreferences("com.garsario.devatamil.audiosongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows, and receivers calling readSavedStatus see it.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		if (playlist == null)
		{
			return;
		}
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before the broadcast is sent, so receivers calling getCurrentPlaylist get this
		// playlist.
		PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.garsario.devatamil.audiosongs.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.garsario.devatamil.audiosongs.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garsario.devatamil.audiosongs.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.garsario.devatamil.audiosongs.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garsario.devatamil.audiosongs.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist == null)
		{
			return;
		}
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.garsario.devatamil.audiosongs.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The status name is always included. The filename and playlist id are added only when they
	 * are not null, so receivers must handle their absence.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX_BROADCAST + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garsario.devatamil.audiosongs.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.garsario.devatamil.audiosongs.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.garsario.devatamil.audiosongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
}
