/*
 * Robolectric tests of the PlaylistManager service covering its LOAD, EXPAND, SAVE and CANCEL
 * actions. Playlists are saved to app files, and their stored timestamp is rewritten to test the
 * age rules. Results are read from the manager's broadcasts, from its static current playlist,
 * which AudioService.playlist shares, and from the status it persists.
 */
package com.raltemex.ceramahhabibluthfioffline;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;

import static com.raltemex.ceramahhabibluthfioffline.TestSupport.app;
import static com.raltemex.ceramahhabibluthfioffline.TestSupport.respond;
import static com.raltemex.ceramahhabibluthfioffline.TestSupport.serve;
import static com.raltemex.ceramahhabibluthfioffline.TestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	private static final Class<PlaylistManager> MANAGER =
		PlaylistManager.class;
	/**
	 * The action and extra prefixes are fixed strings, unlike the broadcast prefix, which the
	 * manager supplies itself.
	 */
	private static final String ACTION = "com.examplestudio.ceramahhabibluthfioffline.Audioplayer_1605461126_e16399df3e.PlaylistManager.action.";
	private static final String EXTRA = "com.examplestudio.ceramahhabibluthfioffline.PlaylistManager.extra.";
	private static final String BROADCAST = PlaylistManager.getActionPrefix() + "broadcast.";
	/**
	 * 24 * 60 * 60 * 1000 milliseconds.
	 */
	private static final long DAY = 86400000L;

	private TestSupport.Broadcasts broadcasts;
	private Playlist playlist;

	@Before
	public void setUp()
	{
		broadcasts = new TestSupport.Broadcasts(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
			BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
		// Two tracks plus every metadata field, so a round trip can be checked field by field; the
		// current playlist is cleared because it is static and shared across tests.
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("talks-1", "talks");
		builder.title = "Talks";
		builder.subtitle = "Evening";
		builder.description = "Recorded talks";
		builder.artwork = "talks.png";
		playlist = builder.addTracks(new String[]{"http://localhost/1.mp3", "http://localhost/2.mp3"},
			new String[]{"One", "Two"}, new String[]{"First", "Second"}, new String[]{"audio", "audio"}).build();
		PlaylistManager.setCurrentPlaylist(null);
	}

	private static Intent intent(String action, String filename)
	{
		// An explicit intent for the manager, with the file name or URL under the FILENAME extra.
		return new Intent(ACTION + action, null, app(), MANAGER).putExtra(EXTRA + "FILENAME", filename);
	}

	/**
	 * Saves the playlist to the file, then sets the time the file says it was saved at.
	 */
	private void save(String filename, long timestamp) throws Exception
	{
		new Playlist.PlaylistFile(playlist).save(app(), filename);
		// The saved JSON is read back and written again with only its "timestamp" field changed.
		final JSONObject json = new JSONObject(DownloadManager.readText(app().openFileInput(filename)));
		try (OutputStream out = app().openFileOutput(filename, 0))
		{
			out.write(json.put("timestamp", timestamp).toString().getBytes("UTF-8"));
		}
	}

	private String status(String action, int count) throws InterruptedException
	{
		// Waits for the count-th broadcast of the action and returns its STATUS extra, a
		// PlaylistStatus name.
		return broadcasts.await(BROADCAST + action, count).getStringExtra(EXTRA + "STATUS");
	}

	private static void assertSamePlaylist(Playlist expected, Playlist actual)
	{
		assertEquals(expected.id, actual.id);
		assertEquals(expected.name + expected.title + expected.subtitle + expected.description + expected.artwork,
			actual.name + actual.title + actual.subtitle + actual.description + actual.artwork);
		assertEquals(expected.tracks.size(), actual.tracks.size());
		for (int i = 0; i < expected.tracks.size(); i++)
		{
			final Playlist.Track a = expected.tracks.get(i), b = actual.tracks.get(i);
			assertEquals(a.file + a.title + a.description + a.type, b.file + b.title + b.description + b.type);
		}
	}

	@Test
	public void loadOfAFreshFileOrUrlMakesItTheCurrentPlaylist() throws Exception
	{
		save("fresh.json", System.currentTimeMillis());
		start(MANAGER, intent("LOAD", "fresh.json"));

		final Intent loaded = broadcasts.await(BROADCAST + "PLAYLIST_LOADED");
		assertEquals("fresh.json", loaded.getStringExtra(EXTRA + "FILENAME"));
		assertEquals("talks-1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		// A load makes the playlist current and sets it as the same object on AudioService.
		final Playlist current = PlaylistManager.getCurrentPlaylist();
		assertSamePlaylist(playlist, current);
		assertSame(current, AudioService.playlist);

		// The same saved JSON is served over HTTP, and a URL passed as FILENAME is loaded and
		// reported back under that URL.
		final String url = serve(respond(200, "application/json",
			DownloadManager.readText(app().openFileInput("fresh.json")).getBytes("UTF-8"))) + "/list.json";
		start(MANAGER, intent("LOAD", url));
		assertEquals(url, broadcasts.await(BROADCAST + "PLAYLIST_LOADED", 2).getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app()));
	}

	@Test
	public void loadRulesForAgeMissingFilesAndEmptyNames() throws Exception
	{
		// One file is two days old and one is a day in the future, and both are refused as STALE
		// under the default age limit.
		save("old.json", System.currentTimeMillis() - 2 * DAY);
		save("future.json", System.currentTimeMillis() + DAY);

		start(MANAGER, intent("LOAD", "old.json"));
		assertEquals("STALE", status("PLAYLIST_NOT_LOADED", 1));
		// With MAX_AGE_MILLISECS set to 0, the two-day-old file loads, so a maximum age of 0 skips
		// the age check.
		start(MANAGER, intent("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
		broadcasts.await(BROADCAST + "PLAYLIST_LOADED");
		start(MANAGER, intent("LOAD", "future.json"));
		assertEquals("STALE", status("PLAYLIST_NOT_LOADED", 2));
		// A missing file gives PLAYLIST_NOT_LOADED with NOT_FOUND, but an empty name gives an
		// ERROR broadcast with ERROR_LOADING.
		start(MANAGER, intent("LOAD", "absent.json"));
		assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED", 3));
		start(MANAGER, intent("LOAD", ""));
		assertEquals("ERROR_LOADING", status("ERROR", 1));
	}

	@Test
	public void expandTakesTracksFromTheArraysAndSaves() throws Exception
	{
		PlaylistManager.setCurrentPlaylist(playlist);
		start(MANAGER, intent("EXPAND", "expanded.json")
			.putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
			.putExtra(EXTRA + "TITLES_RES_ID", android.R.array.postalAddressTypes)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.postalAddressTypes)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.emailAddressTypes)
			.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

		assertEquals("talks-1", broadcasts.await(BROADCAST + "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		// SAVE_AFTER_EXPANDING writes the expanded playlist under FILENAME after
		// PLAYLIST_EXPANDED.
		assertEquals("expanded.json", broadcasts.await(BROADCAST + "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		final Playlist expanded = PlaylistManager.getCurrentPlaylist();
		assertSame(expanded, AudioService.playlist);
		final String[] files = app().getResources().getStringArray(android.R.array.emailAddressTypes);
		final String[] titles = app().getResources().getStringArray(android.R.array.postalAddressTypes);
		assertEquals(files.length, expanded.tracks.size());
		for (int i = 0; i < files.length; i++)
		{
			final Playlist.Track track = expanded.tracks.get(i);
			assertEquals(files[i] + titles[i] + titles[i] + files[i], track.file + track.title + track.description + track.type);
		}
		// Expanding replaces the tracks but keeps the playlist's title, subtitle, description and
		// artwork.
		assertEquals(playlist.title + playlist.subtitle + playlist.description + playlist.artwork,
			expanded.title + expanded.subtitle + expanded.description + expanded.artwork);

		PlaylistManager.setCurrentPlaylist(null);
		// With no current playlist, EXPAND fails with ERROR_EXPANDING.
		start(MANAGER, intent("EXPAND", null));
		assertEquals("ERROR_EXPANDING", status("ERROR", 1));
	}

	@Test
	public void expandWithSavingButNoFilenameFailsToSaveAfterExpanding() throws Exception
	{
		PlaylistManager.setCurrentPlaylist(playlist);
		start(MANAGER, intent("EXPAND", null)
			.putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
			.putExtra(EXTRA + "TITLES_RES_ID", android.R.array.emailAddressTypes)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.emailAddressTypes)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.emailAddressTypes)
			.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

		// Expansion succeeds and is broadcast once; only the save fails, because no file name was
		// given.
		assertEquals("ERROR_SAVING", status("ERROR", 1));
		assertEquals(1, broadcasts.all(BROADCAST + "PLAYLIST_EXPANDED").size());
		assertTrue(broadcasts.all(BROADCAST + "PLAYLIST_SAVED").isEmpty());
	}

	@Test
	public void savedPlaylistLoadsBackTheSame() throws Exception
	{
		PlaylistManager.setCurrentPlaylist(playlist);
		start(MANAGER, intent("SAVE", "saved.json"));
		assertEquals("saved.json", broadcasts.await(BROADCAST + "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

		PlaylistManager.setCurrentPlaylist(null);
		// createLoadIntent builds a LOAD request equivalent to intent("LOAD", "saved.json").
		start(MANAGER, PlaylistManager.createLoadIntent(app(), "saved.json"));
		broadcasts.await(BROADCAST + "PLAYLIST_LOADED");
		assertSamePlaylist(playlist, PlaylistManager.getCurrentPlaylist());

		PlaylistManager.setCurrentPlaylist(null);
		// With no current playlist, SAVE fails with ERROR_SAVING.
		start(MANAGER, intent("SAVE", "none.json"));
		assertEquals("ERROR_SAVING", status("ERROR", 1));
	}

	@Test
	public void cancelStopsTheServiceAndWhatItReachesAfter() throws Exception
	{
		save("late.json", System.currentTimeMillis());
		PlaylistManager.setCurrentPlaylist(playlist);
		final ServiceController<PlaylistManager> manager =
			start(MANAGER, intent("CANCEL", null));
		// CANCEL makes the service stop itself; the later commands are sent to the same instance.
		assertTrue(shadowOf(manager.get()).isStoppedBySelf());

		manager.withIntent(intent("EXPAND", null)).startCommand(0, 2);
		// After the cancel, EXPAND ends as CANCELLED_EXPANDING and still carries the current
		// playlist's id.
		assertEquals("CANCELLED_EXPANDING", status("ERROR", 1));
		assertEquals("talks-1", broadcasts.all(BROADCAST + "ERROR").get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));

		manager.withIntent(intent("LOAD", "late.json")).startCommand(0, 3);
		// LOAD of a fresh file ends as CANCELLED_LOADING and loads nothing, that status is
		// persisted, and none of the in-progress checks stay true.
		assertEquals("CANCELLED_LOADING", status("ERROR", 2));
		assertTrue(broadcasts.all(BROADCAST + "PLAYLIST_LOADED").isEmpty());
		assertEquals(PlaylistStatus.CANCELLED_LOADING, PlaylistManager.readStatus(app()));
		assertFalse(PlaylistManager.isExpanding(app()));
		assertFalse(PlaylistManager.isLoadingOrExpanding(app()));
		assertFalse(PlaylistManager.isSavingOrExpanding(app()));
	}
}
