/*
 * A mutable record that the map guards with its lock; outside the map, callers handle only copies.
 */
package com.raltemex.ceramahhabibluthfioffline;

/**
 * One entry of an AudioCacheMap: the file name the audio is stored under in the map's directory,
 * whether it has been downloaded, and its current status and progress.
 */
public class CacheItem
{
	public enum Status
	{
		UNKNOWN, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String fileName = "";
	public boolean downloaded;
	public Status status = Status.READY;
	public int progress;

	/**
	 * The item returned for a key that no map tracks.
	 */
	public static CacheItem empty()
	{
		final CacheItem item = new CacheItem();
		// UNKNOWN sets an untracked key apart from a tracked item, which starts READY.
		item.status = Status.UNKNOWN;
		return item;
	}

	CacheItem copy()
	{
		// A field-by-field copy, so a caller can read it without holding the map's lock.
		final CacheItem item = new CacheItem();
		item.fileName = fileName;
		item.downloaded = downloaded;
		item.status = status;
		item.progress = progress;
		return item;
	}
}
