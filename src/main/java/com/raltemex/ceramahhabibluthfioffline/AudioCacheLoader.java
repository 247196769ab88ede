/*
 * Runs on the IntentService's worker thread, one request at a time: it parses the saved JSON into
 * a fresh AudioCacheMap, hands that map to AudioCacheService under the file's name, and replies
 * with a local broadcast whose action ends in the result word.
 */
package com.raltemex.ceramahhabibluthfioffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file named FILENAME, as AudioCacheSaver writes it, registers the map it
 * holds under that name and broadcasts LOADED; FILE_NOT_FOUND when there is no such file, ERROR
 * when it can't be read. Every broadcast carries the request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String BROADCAST = "com.example.ceramahhabibluthfioffline.AudioCacheLoader.broadcast.";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
		String result = "LOADED";
		try
		{
			AudioCacheService.registerCache(filename, load(this, filename));
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException extends IOException, so it is caught first to tell a missing
			// file from an unreadable one.
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}
		AudioCacheSaver.broadcast(this, BROADCAST + result, intent);
	}

	static AudioCacheMap load(Context context, String filename) throws IOException
	{
		final String text = DownloadManager.readText(context.openFileInput(filename));
		// The map gets no delete listener; if the file holds more items than the default capacity,
		// the oldest are dropped while loading and their files deleted.
		final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
		try
		{
			final JSONArray items = new JSONArray(text);
			for (int i = 0; i < items.length(); i++)
			{
				final JSONObject item = items.getJSONObject(i);
				final String key = item.getString("key");
				// A key repeated in the file keeps its first position and takes the later values.
				cache.setFileName(key, item.getString("file"));
				cache.setDownloaded(key, item.getBoolean("downloaded"));
			}
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
		return cache;
	}
}
