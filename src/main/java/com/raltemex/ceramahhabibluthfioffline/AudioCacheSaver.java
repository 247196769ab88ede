/*
 * Persists a registered cache on its worker thread, in the foreground with an ongoing
 * notification, and replies by local broadcast. save and broadcast are shared with the loader and
 * updater, so all three use the same JSON layout and reply the same way.
 */
package com.raltemex.ceramahhabibluthfioffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

/**
 * Writes the AudioCacheMap registered under FILENAME to the app's private file of that name, then
 * broadcasts SAVED, or ERROR when no map is registered under it or the file can't be written.
 * Every broadcast carries the request's extras.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String BROADCAST = "com.example.ceramahhabibluthfioffline.AudioCacheSaver.broadcast.";
	static final String EXTRA_FILENAME = "com.example.ceramahhabibluthfioffline.extra.FILENAME";

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate()
	{
		// startForeground is called in onCreate, before any intent is handled, because a service
		// started with startForegroundService must enter the foreground soon or the system stops
		// it.
		super.onCreate();
		// Started with startForegroundService.
		startForeground(R.id.audio_cache_file_notification, createNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		final AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
		String result = "ERROR";
		if (cache != null)
		{
			try
			{
				save(this, filename, cache);
				result = "SAVED";
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		broadcast(this, BROADCAST + result, intent);
	}

	/**
	 * The file holds a JSON array of the items, oldest first: key, file name and downloaded flag.
	 */
	static void save(Context context, String filename, AudioCacheMap cache) throws IOException
	{
		final JSONArray items = new JSONArray();
		try
		{
			// The snapshot copies items under the map's lock, so the JSON comes from one
			// consistent state without blocking the map while it is built; status and progress are
			// not written, so items read back start READY at progress 0.
			for (Map.Entry<String, CacheItem> entry : cache.snapshot().entrySet())
			{
				items.put(new JSONObject()
					.put("key", entry.getKey())
					.put("file", entry.getValue().fileName)
					.put("downloaded", entry.getValue().downloaded));
			}
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
		DownloadManager.writeText(context.openFileOutput(filename, Context.MODE_PRIVATE), items.toString());
	}

	static void broadcast(Context context, String action, Intent request)
	{
		final Intent intent = new Intent(action);
		// A local broadcast reaches only receivers in this process, and an IntentFilter matches
		// only if it lists every category the intent carries, so receivers' filters must include
		// CATEGORY_DEFAULT.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying the request's extras, such as the file name, lets a receiver tell which request
		// the reply answers.
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * The notification of the saver and updater while they run in the foreground, on the channel
	 * that AudioCacheService creates.
	 */
	static Notification createNotification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
			.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
			.setSmallIcon(android.R.drawable.stat_sys_download_done)
			.setOngoing(true)
			.build();
	}
}
