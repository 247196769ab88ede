/*
 * Keeps entries in a LinkedHashMap in insertion order under the map's own lock, and evicts from
 * the front when an insert passes the capacity. Readers get copies of items, never the stored
 * ones; setters create an entry on first touch through item(key). Every file lives in one
 * audio_cache folder of the temporary directory, so a path is that folder plus the item's file
 * name.
 */
package com.raltemex.ceramahhabibluthfioffline;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cached audio items, by key (the audio URL), oldest first. Past its capacity the map drops
 * its oldest items, deleting their files and telling the delete listener. Its methods may be
 * called from the main thread and from the saver, loader and updater threads.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleted(String key, String path, boolean success);
	}

	/**
	 * Holds nothing: with a capacity of 0 every item put into it is dropped at once.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Called after every setStatus; volatile so a listener set on one thread is seen by the worker
	 * threads.
	 */
	public volatile CacheController.StatusListener statusListener;
	public volatile DeleteListener deleteListener;

	private final int capacity;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>()
	{
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
		{
			// Runs after each insert of a new key and drops at most one entry; with capacity 2 and
			// keys a and b, inserting c drops a and deletes its file.
			if (size() <= capacity)
			{
				return false;
			}
			deleteFile(eldest.getKey(), eldest.getValue());
			return true;
		}
	};

	public AudioCacheMap(int capacity, DeleteListener deleteListener)
	{
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	private void deleteFile(String key, CacheItem item)
	{
		final String path = path(item);
		final File file = new File(path);
		// An item with no file name, or whose file is already gone, is dropped without a
		// delete-listener call.
		if (path.length() > 0 && file.exists())
		{
			final boolean success = file.delete();
			// Read once into a local so a listener cleared by another thread between the check and
			// the call can't lead to a call on null.
			final DeleteListener listener = deleteListener;
			if (listener != null)
			{
				listener.onDeleted(key, path, success);
			}
		}
	}

	/**
	 * Returns "" for an item with no file name.
	 */
	private String path(CacheItem item)
	{
		return item.fileName.length() == 0 ? "" : new File(getDirectory(), item.fileName).getAbsolutePath();
	}

	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			// Creating the entry here is how every setter adds a key, and each such insert may
			// evict the oldest item.
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean isTracked(String key)
	{
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key)
	{
		final CacheItem item = items.get(key);
		return item != null && item.downloaded;
	}

	public synchronized CacheItem getItem(String key)
	{
		final CacheItem item = items.get(key);
		// An untracked key gets a new UNKNOWN item rather than null.
		return item != null ? item.copy() : CacheItem.empty();
	}

	public synchronized void setDownloaded(String key, boolean downloaded)
	{
		item(key).downloaded = downloaded;
	}

	public synchronized void setProgress(String key, int progress)
	{
		item(key).progress = progress;
	}

	public synchronized void setFileName(String key, String fileName)
	{
		item(key).fileName = fileName;
	}

	/**
	 * The listener is called after the lock is released, so a slow listener doesn't hold up other
	 * threads' calls on the map.
	 */
	public void setStatus(String key, CacheItem.Status status)
	{
		synchronized (this)
		{
			item(key).status = status;
		}
		final CacheController.StatusListener listener = statusListener;
		if (listener != null)
		{
			listener.onStatusChanged(key, status);
		}
	}

	public void setProgressStatus(String key, int progress, CacheItem.Status status)
	{
		setProgress(key, progress);
		setStatus(key, status);
	}

	/**
	 * The app's temporary-files folder, which Android points at the app's cache directory before
	 * any of its components is created.
	 */
	public String getDirectory()
	{
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
	}

	/**
	 * Returns "" for a key with no file name.
	 */
	public synchronized String getPath(String key)
	{
		final CacheItem item = items.get(key);
		return item == null ? "" : path(item);
	}

	/**
	 * Returns "" when no item is stored at the path.
	 */
	public synchronized String getKey(String path)
	{
		for (String key : items.keySet())
		{
			if (getPath(key).equals(path))
			{
				return key;
			}
		}
		return "";
	}

	/**
	 * The same URL always gives the same name, and different URLs different names; the URL's
	 * file extension is kept.
	 */
	public String createFileName(String key)
	{
		final String extension = MimeTypeMap.getFileExtensionFromUrl(key);
		final String name = UUID.nameUUIDFromBytes(key.getBytes(Charset.forName("UTF-8"))).toString();
		// A URL ending in .mp3 gives the UUID string plus .mp3; a URL with no extension gives the
		// UUID string alone.
		return extension.length() > 0 ? name + "." + extension : name;
	}

	synchronized Map<String, CacheItem> snapshot()
	{
		final Map<String, CacheItem> copy = new LinkedHashMap<>();
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			copy.put(entry.getKey(), entry.getValue().copy());
		}
		return copy;
	}

	/**
	 * Copies the other map's items into this one; where both hold a key, the other map's item
	 * wins.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		// The other map's snapshot is taken before this lock is taken, so no thread holds both
		// maps' locks at once; a key already here keeps its position but takes the other map's
		// item.
		final Map<String, CacheItem> entries = other.snapshot();
		synchronized (this)
		{
			items.putAll(entries);
		}
	}
}
