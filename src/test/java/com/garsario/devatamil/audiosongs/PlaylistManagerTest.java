/*
 * Runs PlaylistManager's intent handling for save, load, expand and cancel, and checks the
 * broadcasts it sends, the playlist it makes current, the listeners it tells and the status it
 * stores in its preferences. setUp registers a receiver for all five broadcast actions, adds a
 * playlist listener and clears the current playlist, which is static state shared by all tests.
 * handle builds a fresh manager for each intent, calls onHandleIntent on the test thread, then
 * idles the main looper so the broadcasts arrive.
 */
package com.garsario.devatamil.audiosongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist manager gets its intents and answers through LocalBroadcastManager.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Action names come from the manager; extra names are spelled out here with their own prefix.
	 */
	private static final String ACTION = PlaylistManager.getActionPrefix();
	private static final String EXTRA = "com.garsario.devatamil.audiosongs.PlaylistManager.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	/**
	 * Every playlist that the AudioService listeners were told about, whether loaded or expanded.
	 */
	private final List<Playlist> told = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			received.add(intent);
		}
	};
	private final AudioService.PlaylistListener listener = new AudioService.PlaylistListener()
	{
		@Override
		public void onPlaylistLoaded(Playlist playlist)
		{
			told.add(playlist);
		}

		@Override
		public void onPlaylistExpanded(Playlist playlist)
		{
			told.add(playlist);
		}
	};

	@Before
	public void setUp()
	{
		IntentFilter filter = new IntentFilter();
		for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
		{
			filter.addAction(ACTION + "broadcast." + broadcast);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		AudioService.addPlaylistListener(listener);
		// The current playlist is static, so each test starts without one.
		PlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void tearDown()
	{
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// Removed so that it does not collect playlists from later tests.
		AudioService.removePlaylistListener(listener);
	}

	/**
	 * Hands the intent to a new manager and returns the broadcasts that it sent, by their last word.
	 */
	private List<String> handle(Intent intent)
	{
		received.clear();
		// onHandleIntent is called directly, so its work finishes on this thread before the looper
		// is idled.
		Robolectric.buildService(PlaylistManager.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = new ArrayList<>();
		for (Intent broadcast : received)
		{
			String action = broadcast.getAction();
			// The action's last word plus the STATUS extra, e.g. "PLAYLIST_NOT_LOADED NOT_FOUND",
			// or "null" when no status was sent.
			names.add(action.substring(action.lastIndexOf('.') + 1) + " " + broadcast.getStringExtra(EXTRA + "STATUS"));
		}
		return names;
	}

	private Intent action(String name, String filename)
	{
		return new Intent(ACTION + "action." + name).putExtra(EXTRA + "FILENAME", filename);
	}

	private PlaylistStatus status()
	{
		// The status the manager last stored in its preferences.
		return PlaylistManager.readSavedStatus(app);
	}

	@Test
	public void savedPlaylistLoadsBack() throws Exception
	{
		Playlist playlist = new Playlist("pl-1", "source");
		playlist.name = "Songs";
		playlist.tracks.add(new Playlist.Track("one.mp3", "One", "first", "audio"));
		playlist.tracks.add(new Playlist.Track("two.mp3", "Two", "second", "audio"));
		PlaylistManager.setCurrentPlaylist(playlist);
		// A save sends PLAYLIST_SAVED with no STATUS extra.
		assertEquals("[PLAYLIST_SAVED null]", handle(action("SAVE", "p1")).toString());
		PlaylistManager.setCurrentPlaylist(null);

		// The load restores the id, name and both tracks in order, and the listener is told about
		// an equal playlist.
		assertEquals("[PLAYLIST_LOADED null]", handle(PlaylistManager.createLoadIntent(app, "p1")).toString());
		assertEquals("pl-1", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist loaded = PlaylistManager.getCurrentPlaylist();
		assertEquals("Songs", loaded.name);
		assertEquals("two.mp3", loaded.tracks.get(1).file);
		assertEquals(2, loaded.tracks.size());
		assertEquals(loaded, told.get(0));
		// A successful load stores FRESH.
		assertEquals(PlaylistStatus.FRESH, status());
	}

	@Test
	public void loadTellsMissingStaleUnreadableAndUnnamedFilesApart() throws Exception
	{
		// A name with no file reports NOT_FOUND.
		assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", handle(action("LOAD", "none")).toString());

		PlaylistManager.setCurrentPlaylist(new Playlist("old", null));
		handle(action("SAVE", "old"));
		// The 20ms sleep makes the saved file older than the 10ms MAX_AGE_MILLISECS, so loading it
		// reports STALE.
		Thread.sleep(20);
		Intent load = action("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
		assertEquals("[PLAYLIST_NOT_LOADED STALE]", handle(load).toString());

		// A one-byte file that does not read as a playlist gives PLAYLIST_NOT_LOADED with
		// ERROR_LOADING, while an empty filename sends the ERROR broadcast instead.
		try (FileOutputStream out = app.openFileOutput("broken", 0))
		{
			out.write(1);
		}
		assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", handle(action("LOAD", "broken")).toString());
		assertEquals("[ERROR ERROR_LOADING]", handle(action("LOAD", "")).toString());
		// No failed load reached the listeners.
		assertTrue(told.isEmpty());
	}

	@Test
	public void expandMakesATrackPerRowAndSavesIt()
	{
		// One framework string array is used for files, titles, descriptions and types, so the
		// track count equals its length.
		int rows = android.R.array.phoneTypes;
		Intent expand = action("EXPAND", "p2")
				.putExtra(EXTRA + "FILES_RES_ID", rows)
				.putExtra(EXTRA + "TITLES_RES_ID", rows)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", rows)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", rows)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		// With no current playlist, EXPAND fails with ERROR_EXPANDING.
		assertEquals("[ERROR ERROR_EXPANDING]", handle(expand).toString());

		Playlist source = new Playlist("pl-2", "source");
		PlaylistManager.setCurrentPlaylist(source);
		// Expanding a current playlist sends PLAYLIST_EXPANDED and then, because of
		// SAVE_AFTER_EXPANDING, PLAYLIST_SAVED.
		assertEquals("[PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]", handle(expand).toString());
		String[] files = app.getResources().getStringArray(rows);
		Playlist expanded = PlaylistManager.getCurrentPlaylist();
		assertEquals("pl-2", expanded.playlistId);
		assertEquals(files.length, expanded.tracks.size());
		// Titles come from the rows in order, so the last row is the last track's title.
		assertEquals(files[files.length - 1], expanded.tracks.get(files.length - 1).title);
		assertEquals(expanded, told.get(0));
		assertTrue(app.getFileStreamPath("p2").exists());
		assertEquals(PlaylistStatus.SAVED, status());
		// After the save the stored status is SAVED, which counts as neither saving nor expanding.
		assertFalse(PlaylistManager.isSavingOrExpanding(app));
	}

	@Test
	public void cancelStopsALoadAndOthersReadTheStatus() throws Exception
	{
		PlaylistManager.setCurrentPlaylist(new Playlist("p4", null));
		handle(action("SAVE", "p4"));
		Intent load = PlaylistManager.createLoadIntent(app, "p4");
		PlaylistManager manager =
				Robolectric.buildService(PlaylistManager.class, load).create().get();
		// CANCEL goes through onStartCommand before the load is handled, so the load that follows
		// reports CANCELLED_LOADING.
		manager.onStartCommand(new Intent(ACTION + "action.CANCEL"), 0, 1);
		received.clear();
		manager.onHandleIntent(load);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
		assertFalse(PlaylistManager.isLoadingOrExpanding(app));

		// a manager stopped while expanding leaves EXPANDING behind
		app.getSharedPreferences("com.garsario.devatamil.audiosongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager", 0)
				.edit().putString("STATUS", "EXPANDING").commit();
		// A stored EXPANDING counts for isExpanding, isLoadingOrExpanding and isSavingOrExpanding
		// alike.
		assertTrue(PlaylistManager.isExpanding(app));
		assertTrue(PlaylistManager.isLoadingOrExpanding(app));
		assertTrue(PlaylistManager.isSavingOrExpanding(app));
	}
}
