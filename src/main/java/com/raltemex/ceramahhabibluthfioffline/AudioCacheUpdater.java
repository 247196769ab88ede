/*
 * Marks one downloaded file in a saved cache, on its worker thread and in the foreground like the
 * saver. It prefers the registered in-memory map, so memory and file stay alike; a map it loads or
 * creates is only saved, not registered.
 */
package com.raltemex.ceramahhabibluthfioffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (in its
 * registered map, else in the map the file holds, else in a new one), writes that file and
 * broadcasts SAVED, or ERROR when it can't be read or written. Every broadcast carries the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String BROADCAST = "com.example.ceramahhabibluthfioffline.AudioCacheUpdater.broadcast.";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Started with startForegroundService.
		startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.createNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String filename = intent.getStringExtra("com.example.ceramahhabibluthfioffline.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.example.ceramahhabibluthfioffline.extra.KEY");
		final String path = intent.getStringExtra("com.example.ceramahhabibluthfioffline.extra.PATH");
		String result = "SAVED";
		try
		{
			AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
			if (cache == null)
			{
				try
				{
					cache = AudioCacheLoader.load(this, filename);
				}
				catch (FileNotFoundException e)
				{
					// A missing file is not an error: the record starts from an empty map.
					cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
				}
			}
			// Only the last name is kept, so /x/audio_cache/abc.mp3 becomes abc.mp3, and getPath
			// finds the file again only if PATH was in the map's directory.
			cache.setFileName(key, new File(path).getName());
			cache.setDownloaded(key, true);
			AudioCacheSaver.save(this, filename, cache);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}
		AudioCacheSaver.broadcast(this, BROADCAST + result, intent);
	}
}
