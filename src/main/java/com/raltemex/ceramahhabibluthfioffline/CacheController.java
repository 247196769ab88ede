/*
 * Declares, by key, the lookups and updates a bound client may make on the cache, plus requests to
 * cache, download or delete an audio URL.
 */
package com.raltemex.ceramahhabibluthfioffline;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService can ask of the audio cache.
 */
public interface CacheController
{
	/**
	 * AudioCacheMap calls this after each status change, outside the map's lock.
	 */
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.Status status);
	}

	boolean requestCache(String link);

	boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean deleteCache(String fromUri);

	String getCacheDirectory();

	CacheItem getCacheItem(String key);

	boolean isTracked(String key);

	boolean isCached(String key);

	void setItemFlag(String key, boolean flag);

	void setItemProgress(String key, int progress);

	void setItemStatus(String key, CacheItem.Status status);

	void setItemProgressStatus(String key, int progress, CacheItem.Status status);

	String getCachePath(String key);

	String getCacheKey(String path);
}
