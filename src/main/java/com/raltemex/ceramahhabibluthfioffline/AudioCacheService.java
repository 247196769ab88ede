/*
 * Keeps one in-memory audio cache map current and drives four helper services through local
 * broadcasts: it starts AudioCacheSaver, AudioCacheLoader, FileDownloader and AudioCacheUpdater
 * with intents, and four inner receivers handle their replies by updating shared fields (current,
 * saving and loading file names, pending downloads, foreground count, timestamps). Requests arrive
 * as onStartCommand actions or as CacheController calls from bound clients, and results go out as
 * AudioCache.broadcast intents. A started download puts the service in the foreground and marks
 * its URI pending; when a pending download completes, is cancelled or fails, the foreground count
 * drops, and at zero unsaved changes are saved and the notification removed. A static name-to-map
 * registry lets loads and saves share map instances.
 */
package com.raltemex.ceramahhabibluthfioffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController
{
	/**
	 * Capacity given to each AudioCacheMap this service creates; getDefaultCapacity also returns
	 * it.
	 */
	private static final int DEFAULT_CAPACITY = 1024;
	/**
	 * Action of the per-item status broadcast that statusBroadcaster sends.
	 */
	private static final String STATUS_ACTION = "com.example.ceramahhabibluthfioffline.AudioCache.broadcast.STATUS_CHANGE";
	/**
	 * markNotFound puts this prefix before a cache file name to form its preference key.
	 */
	private static final String NOTFOUND_PREFIX = "notfound_";
	/**
	 * Channel id created in onCreate on API 26 and later and used by getNotificationBuilder on
	 * every version.
	 */
	private static final String DOWNLOAD_CHANNEL = "audio_cache";

	/**
	 * Handles the saver's three outcomes, but only when the reply's filename equals
	 * savingFileName, so replies for any other name are ignored. Each outcome clears
	 * savingFileName and then starts the load held in pendingFileName, if there is one.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.example.ceramahhabibluthfioffline.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.ceramahhabibluthfioffline.extra.FILENAME");

				if (filename != null && filename.equals(savingFileName))
				{
					// Marks the map as saved when the save started, so a status change made
					// while the saver ran still counts as unsaved.
					AudioCacheService.this.lastSavedTime = savingStartTime;

					// Re-announces the save under this service's own action, with the same
					// filename, for local listeners.
					final Intent savedIntent = new Intent();
					savedIntent.setAction("com.example.ceramahhabibluthfioffline.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.example.ceramahhabibluthfioffline.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(savedIntent);

					// Clearing it lets startSaver accept the same filename again; otherwise later
					// saves of this file would be skipped.
					savingFileName = "";

					// load a pending cache file, if any
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						startLoader(pendingFileName);
						// Cleared here as well because startLoader clears pendingFileName only
						// when it really starts a load; if that file is already loading, the name
						// would otherwise remain.
						pendingFileName = "";
					}
				}
			}
			else if ("com.example.ceramahhabibluthfioffline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.ceramahhabibluthfioffline.extra.FILENAME");

				if (filename != null && filename.equals(savingFileName))
				{
					// lastSavedTime is left unchanged on cancel, so hasUnsavedChanges stays true
					// and the next saveCurrent tries again.
					broadcastCancelled(filename);
					savingFileName = "";

					// load a pending cache file, if any
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.example.ceramahhabibluthfioffline.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.ceramahhabibluthfioffline.extra.FILENAME");

				if (filename != null && filename.equals(savingFileName))
				{
					// lastSavedTime is not advanced on error either; broadcastError sends an empty
					// FILE extra.
					broadcastError();
					savingFileName = "";

					// load a pending cache file, if any
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader replies in two modes chosen by the MERGE_AND_DELETE extra. Without it, a
	 * LOADED reply for the current file makes that file's registered map current and announces it.
	 * With it, a map loaded from some other file takes in the current map's entries, becomes the
	 * map registered under currentFileName, and the other file is deleted, marked not found and
	 * dropped from the registry.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.example.ceramahhabibluthfioffline.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.ceramahhabibluthfioffline.extra.FILENAME");

				if (filename != null && filename.length() > 0)
				{
					if (!intent.getBooleanExtra("com.example.ceramahhabibluthfioffline.extra.MERGE_AND_DELETE", false))
					{
						// A load for a file that is no longer current is ignored, for example
						// after setCurrentFile moved to another name while the loader ran.
						if (filename.equals(currentFileName))
						{
							// rememberCurrent true merges the entries of the map that was in use
							// during the load into the loaded map. If no map is registered under
							// filename, setCurrentFile instead creates an empty one and starts
							// another load.
							setCurrentFile(filename, true);

							if (filename.equals(pendingFileName))
							{
								pendingFileName = "";
							}

							// Bumping the time makes hasUnsavedChanges true, so the next
							// saveCurrent writes the merged map.
							AudioCacheService.this.lastStatusTime = System.currentTimeMillis();

							broadcastLoaded(filename);
							loadingFileName = "";
						}
					}
					else
					{
						// Set only when a registered map for a different file was found; the
						// LOADED broadcast below is sent only then.
						boolean purge = false;

						if (filename != null && filename.length() > 0 && !filename.equals(currentFileName))
						{
							final AudioCacheMap cache = getRegisteredCache(filename);

							if (cache != null)
							{
								purge = true;

								if (cache != null)
								{
									cache.deleteListener = deleteListener;
									cache.statusListener = statusBroadcaster;

									// Merge is skipped when both references are the same object or
									// there is no current map.
									if (cache != currentCache && currentCache != null)
									{
										cache.mergeFrom(currentCache);
									}

									currentCache = cache;
									// The current file's name now points at the merged map; the
									// source file's own entry is removed further down.
									registerCache(currentFileName, currentCache);
								}

								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								File deleteTarget = getFileStreamPath(filename);

								final String deletePath = deleteTarget.getAbsolutePath();

								if (deleteTarget.exists())
								{
									// The delete result is not used; the file is marked not found
									// below whatever happens.
									new FileDeleter(new FileDeleter.DeleteCallback()
									{
										@Override
										public void onResult(boolean didDelete)
										{
										}
									}).execute(deletePath);
								}

								// Runs even when the file did not exist on disk.
								markNotFound(AudioCacheService.this, filename);

								if (filename != null && filename.length() > 0)
								{
									if (cachesByName != null)
									{
										// Later getRegisteredCache calls for the source name
										// return null.
										cachesByName.remove(filename);
									}
								}
							}
						}

						if (purge)
						{
							// Marks the merged map as unsaved so the next saveCurrent persists it.
							AudioCacheService.this.lastStatusTime = System.currentTimeMillis();

							broadcastLoaded(filename);
						}
					}
				}
			}
			else if ("com.example.ceramahhabibluthfioffline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.ceramahhabibluthfioffline.extra.FILENAME");

				// A cancel is matched against loadingFileName, not currentFileName.
				if (filename != null && filename.equals(loadingFileName))
				{
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			}
			else if ("com.example.ceramahhabibluthfioffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.ceramahhabibluthfioffline.extra.FILENAME");

				// In merge mode a missing file is only recorded in preferences and nothing is
				// broadcast; otherwise an error goes out only for the load in progress.
				if (intent.getBooleanExtra("com.example.ceramahhabibluthfioffline.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
			else if ("com.example.ceramahhabibluthfioffline.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.ceramahhabibluthfioffline.extra.FILENAME");

				// Errors from merge-mode loads are not reported.
				if (!intent.getBooleanExtra("com.example.ceramahhabibluthfioffline.extra.MERGE_AND_DELETE", false))
				{
					if (filename != null && filename.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts to record a
	 * download in a cache file that is not current. DOWNLOADED is broadcast for every saved key,
	 * while only keys in pendingDownloads also release a foreground hold.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.example.ceramahhabibluthfioffline.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				final String key = intent.getStringExtra("com.example.ceramahhabibluthfioffline.extra.KEY");

				if (key != null && key.length() > 0)
				{
					final String path = intent.getStringExtra("com.example.ceramahhabibluthfioffline.extra.PATH");

					// Sends the caller's autoplay PendingIntent if one was passed; a
					// CanceledException is swallowed so the rest of the handling still runs.
					if (intent.getBooleanExtra("com.example.ceramahhabibluthfioffline.extra.AUTOPLAY", false))
					{
						final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.ceramahhabibluthfioffline.extra.AUTOPLAY_INTENT");

						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}

					// Both branches broadcast DOWNLOADED; the pending branch also removes the key
					// and releases one foreground hold.
					if (!isPending(key))
					{
						broadcastDownloaded(key, path);
					}
					else
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								// Reset to null when empty; isPending treats null as no pending
								// downloads and addPending recreates the set.
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, path);

						// Pairs with showForeground's increment and is clamped at zero so extra
						// releases cannot go negative. At zero, unsaved changes are saved and
						// stopForeground(true) removes the notification.
						foregroundCount--;
						if (foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.example.ceramahhabibluthfioffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				final String key = intent.getStringExtra("com.example.ceramahhabibluthfioffline.extra.KEY");

				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						foregroundCount--;
						if (foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.example.ceramahhabibluthfioffline.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				final String key = intent.getStringExtra("com.example.ceramahhabibluthfioffline.extra.KEY");

				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						foregroundCount--;
						if (foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts for a download requested under the current file
	 * (AUDIO_CACHE_FILENAME equals currentFileName) or for any URI the current map tracks.
	 * DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR each map to a status in the current
	 * map, a broadcast and, for pending downloads, a foreground release.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			final String filename = intent.getStringExtra("com.example.ceramahhabibluthfioffline.extra.AUDIO_CACHE_FILENAME");

			// download() puts currentFileName in this extra, so this is true when the cache file
			// in use at request time is still current.
			final boolean isForCurrent = filename != null && filename.equals(currentFileName);

			if ("com.example.ceramahhabibluthfioffline.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.example.ceramahhabibluthfioffline.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					// isTracked lets a download requested under another file still update the
					// current map when that map tracks the same URI.
					if (isForCurrent || currentCache.isTracked(fromUri))
					{
						final String toPath = intent.getStringExtra("com.example.ceramahhabibluthfioffline.extra.TO_PATH");

						currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

						// The set ignores duplicates, so a URI already added by download() stays
						// once.
						addPending(fromUri);

						final Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.example.ceramahhabibluthfioffline.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);

						downloadingIntent.putExtra("com.example.ceramahhabibluthfioffline.extra.FROM_URI", fromUri);
						downloadingIntent.putExtra("com.example.ceramahhabibluthfioffline.extra.TO_PATH", toPath);

						localBroadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}

			if ("com.example.ceramahhabibluthfioffline.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.example.ceramahhabibluthfioffline.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (isForCurrent || currentCache.isTracked(fromUri))
					{
						final String toPath = intent.getStringExtra("com.example.ceramahhabibluthfioffline.extra.TO_PATH");

						currentCache.setDownloaded(fromUri, true);
						currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

						if (intent.getBooleanExtra("com.example.ceramahhabibluthfioffline.extra.AUTOPLAY", false))
						{
							final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.ceramahhabibluthfioffline.extra.AUTOPLAY_INTENT");

							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
								}
							}
						}

						boolean wasPending = false;
						// A download for the current file counts as pending even when its URI is
						// not in the set; only then is a foreground hold released.
						if (isForCurrent || isPending(fromUri))
						{
							wasPending = true;
						}
						// Removal happens whether or not the download counted as pending.
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, toPath);

						if (wasPending)
						{
							foregroundCount--;
							if (foregroundCount <= 0)
							{
								foregroundCount = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}

					// A download requested under another cache file is recorded in that file by
					// starting AudioCacheUpdater with the downloader's extras plus filename, key
					// and path; its replies come back to AudioCacheUpdaterReceiver. This runs even
					// when the current map also tracked the URI.
					if (!isForCurrent)
					{
						final String toPath = intent.getStringExtra("com.example.ceramahhabibluthfioffline.extra.TO_PATH");

						if (filename != null && !filename.isEmpty()
							&& fromUri != null && !fromUri.isEmpty()
							&& toPath != null && !toPath.isEmpty())
						{
							// record the download in the cache file it was requested for
							final Intent updateIntent = new Intent("com.example.ceramahhabibluthfioffline.AudioCacheUpdater.action.SET_DOWNLOADED",
								null,
								getApplicationContext(),
								AudioCacheUpdater.class);
							if (intent != null)
							{
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.example.ceramahhabibluthfioffline.extra.AUDIO_CACHE_FILENAME", filename);
							updateIntent.putExtra("com.example.ceramahhabibluthfioffline.extra.KEY", fromUri);
							updateIntent.putExtra("com.example.ceramahhabibluthfioffline.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			else if ("com.example.ceramahhabibluthfioffline.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.example.ceramahhabibluthfioffline.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (isForCurrent || currentCache.isTracked(fromUri))
					{
						final long currentBytes = intent.getLongExtra("com.example.ceramahhabibluthfioffline.extra.PROGRESS_BYTES", 0);
						final long totalBytes = intent.getLongExtra("com.example.ceramahhabibluthfioffline.extra.TOTAL_BYTES", 0);
						final String toPath = intent.getStringExtra("com.example.ceramahhabibluthfioffline.extra.TO_PATH");

						String downloadFile = "";
						if (toPath != null)
						{
							// Takes the part after the last separator, trying '/' and then '\\':
							// "/files/audio/talk.mp3" gives "talk.mp3", and a path with neither
							// separator is shown whole.
							int separatorIndex = toPath.lastIndexOf('/');
							if (separatorIndex < 0)
							{
								separatorIndex = toPath.lastIndexOf('\\');
							}
							downloadFile = separatorIndex >= 0 ? toPath.substring(separatorIndex + 1) : toPath;
						}

						// The shared builder is reused; byte counts are narrowed to int because
						// setProgress takes int maximum and progress values.
						final Notification notification = getNotificationBuilder().setContentText(downloadFile)
							.setProgress((int) totalBytes, (int) currentBytes, false)
							.build();
						// Uses the same id as startForeground, so the foreground notification is
						// updated in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}

			if ("com.example.ceramahhabibluthfioffline.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.example.ceramahhabibluthfioffline.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (isForCurrent || currentCache.isTracked(fromUri))
					{
						// The CANCELLED status is always set, but the pending entry and foreground
						// hold are released only for the current file or a pending URI.
						currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);

						if (isForCurrent || isPending(fromUri))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}

							foregroundCount--;
							if (foregroundCount <= 0)
							{
								foregroundCount = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
				}
			}

			if ("com.example.ceramahhabibluthfioffline.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.example.ceramahhabibluthfioffline.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (isForCurrent || currentCache.isTracked(fromUri))
					{
						currentCache.setStatus(fromUri, CacheItem.Status.ERROR);

						// This error broadcast names the item in FILE and carries the message in
						// ERROR_MESSAGE.
						String errorMessage = intent.getStringExtra("com.example.ceramahhabibluthfioffline.extra.ERROR_MESSAGE");
						// With a message, the ERROR broadcast names the URI in FILE; without one,
						// FILE is empty.
						if (errorMessage != null && errorMessage.length() > 0)
						{
							broadcastErrorMessage(fromUri, errorMessage);
						}
						else
						{
							broadcastError();
						}

						if (isForCurrent || isPending(fromUri))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}

							foregroundCount--;
							if (foregroundCount <= 0)
							{
								foregroundCount = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Every broadcast this service sends or receives goes through this in-process manager.
	 */
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Name of the cache file whose map is currentCache; empty until setCurrentFile runs.
	 */
	String currentFileName = "";
	/**
	 * A load waiting for the running save to finish; the saver receiver starts it after any save
	 * outcome.
	 */
	private String pendingFileName = "";
	/**
	 * Name of the save in flight, or "" when idle; startSaver skips a request with the same name.
	 */
	private String savingFileName;
	/**
	 * Name of the load in flight, or "" when idle; startLoader skips a request with the same name.
	 */
	private String loadingFileName;
	/**
	 * Wall-clock milliseconds of the latest status change or load, compared with lastSavedTime.
	 */
	private long lastStatusTime;
	/**
	 * Set to savingStartTime when the saver reports SAVED.
	 */
	private long lastSavedTime;
	/**
	 * Recorded by startSaver when a save starts.
	 */
	private long savingStartTime;

	/**
	 * URIs with a download in flight; null rather than empty when there are none.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Number of showForeground calls not yet released by the receivers.
	 */
	private int foregroundCount;

	/**
	 * When non-null, receives every status change after the broadcast is sent.
	 */
	private CacheController.StatusListener statusListener;

	/**
	 * Attached to each map this service makes current, so deletions the map reports become DELETED
	 * or ERROR broadcasts.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public void onDeleted(final String key, final String path, boolean success)
		{
			if (success)
			{
				broadcastDeleted(key, path);
			}
			else
			{
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Created when the instance is built; onCreate attaches the status listener afterwards.
	 */
	AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);

	/**
	 * Turns each status change in the current map into a STATUS_ACTION broadcast with the status
	 * name and key. Its timestamp update is what makes hasUnsavedChanges true.
	 */
	private StatusListener statusBroadcaster = new CacheController.StatusListener()
	{
		@Override
		public void onStatusChanged(String key, CacheItem.Status status)
		{
			AudioCacheService.this.lastStatusTime = System.currentTimeMillis();

			final Intent intent = new Intent();
			intent.setAction(STATUS_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.example.ceramahhabibluthfioffline.extra.STATUS", status.name());
			intent.putExtra("com.example.ceramahhabibluthfioffline.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);

			if (statusListener != null)
			{
				statusListener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Creates a quiet notification channel (low importance, hidden on the lock screen, no badge,
	 * lights or vibration), prepares the current map and registers each receiver once; the null
	 * checks stop a second registration.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			final NotificationChannel channel = new NotificationChannel(DOWNLOAD_CHANNEL,
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Replaces the EMPTY map so the listener assignment below never lands on
		// AudioCacheMap.EMPTY.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
		{
			currentCache = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
		}
		currentCache.statusListener = statusBroadcaster;

		if (downloaderReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.example.ceramahhabibluthfioffline.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.example.ceramahhabibluthfioffline.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.example.ceramahhabibluthfioffline.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.example.ceramahhabibluthfioffline.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.example.ceramahhabibluthfioffline.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.example.ceramahhabibluthfioffline.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.example.ceramahhabibluthfioffline.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.example.ceramahhabibluthfioffline.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// savingFileName starts out null; "" marks that no save is running.
				savingFileName = "";
			}
		}

		if (loaderReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.example.ceramahhabibluthfioffline.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.example.ceramahhabibluthfioffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.example.ceramahhabibluthfioffline.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.example.ceramahhabibluthfioffline.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.example.ceramahhabibluthfioffline.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.example.ceramahhabibluthfioffline.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.example.ceramahhabibluthfioffline.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Each call adds one hold and re-posts the foreground notification under the same id; the
	 * download receivers release holds one by one.
	 */
	private void showForeground(Notification notification)
	{
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Dispatches on the intent action; START and SET_ITEM only start the service. START_NOT_STICKY
	 * means the system does not recreate the service after killing it unless another start
	 * arrives.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();

		if (action.equals("com.example.ceramahhabibluthfioffline.AudioCache.action.START"))
		{
		}
		else if (action.equals("com.example.ceramahhabibluthfioffline.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.example.ceramahhabibluthfioffline.extra.FILENAME");
			// An empty or missing FILENAME falls back to currentFileName when that is set.
			if ((filename == null || filename.length() == 0)
				&& currentFileName != null && currentFileName.length() > 0)
			{
				filename = currentFileName;
			}

			// With ONLY_IF_CHANGED true, the save is skipped unless hasUnsavedChanges reports a
			// change after the last save.
			boolean onlyIfChanged = intent.getBooleanExtra("com.example.ceramahhabibluthfioffline.extra.ONLY_IF_CHANGED", false);

			if (!onlyIfChanged || hasUnsavedChanges())
			{
				saveCache(filename);
			}
		}
		else if (action.equals("com.example.ceramahhabibluthfioffline.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.example.ceramahhabibluthfioffline.extra.FILENAME");
			if ((filename == null || filename.length() == 0)
				&& currentFileName != null && currentFileName.length() > 0)
			{
				filename = currentFileName;
			}

			startLoader(filename);
		}
		else if (action.equals("com.example.ceramahhabibluthfioffline.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.example.ceramahhabibluthfioffline.AudioCache.action.DOWNLOAD"))
		{
			final String fromUri = intent.getStringExtra("com.example.ceramahhabibluthfioffline.extra.FROM_URI");

			final boolean overwrite = intent.getBooleanExtra("com.example.ceramahhabibluthfioffline.extra.OVERWRITE", false);

			final boolean autoplay = intent.getBooleanExtra("com.example.ceramahhabibluthfioffline.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.ceramahhabibluthfioffline.extra.AUTOPLAY_INTENT");

			download(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.example.ceramahhabibluthfioffline.AudioCache.action.DELETE"))
		{
			final String fromUri = intent.getStringExtra("com.example.ceramahhabibluthfioffline.extra.FROM_URI");

			deleteCache(fromUri);
		}

		return START_NOT_STICKY;
	}

	/**
	 * Called when the foreground count reaches zero and from onDestroy; does nothing when no
	 * change was made since the last save.
	 */
	private void saveCurrent()
	{
		if (hasUnsavedChanges())
		{
			startSaver(currentFileName, currentCache);
		}
	}

	/**
	 * Saves the current map under any given name, whether or not it has changed.
	 */
	final void saveCache(String filename)
	{
		startSaver(filename, currentCache);
	}

	/**
	 * Registers the map under filename in the static registry before starting AudioCacheSaver as a
	 * foreground service. A request with the same name as a running save is dropped, and an empty
	 * name or null map does nothing.
	 */
	private void startSaver(String filename, AudioCacheMap cache)
	{
		if (filename != null && filename.length() > 0 && cache != null)
		{
			if (!filename.equals(savingFileName))
			{
				final Intent intent = new Intent(this, AudioCacheSaver.class);

				registerCache(filename, cache);

				intent.putExtra("com.example.ceramahhabibluthfioffline.extra.FILENAME", filename);

				savingFileName = filename;
				savingStartTime = System.currentTimeMillis();

				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * Starts AudioCacheLoader as a plain started service; a request for the file already loading
	 * is dropped.
	 */
	final void startLoader(String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			if (!filename.equals(loadingFileName))
			{
				final Intent intent = new Intent(this, AudioCacheLoader.class);

				intent.putExtra("com.example.ceramahhabibluthfioffline.extra.FILENAME", filename);

				loadingFileName = filename;

				startService(intent);

				if (filename.equals(pendingFileName))
				{
					pendingFileName = "";
				}
			}
		}
	}

	static int getDefaultCapacity()
	{
		return DEFAULT_CAPACITY;
	}

	/**
	 * Static, so the registry outlives any one service instance; created lazily as a
	 * ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> cachesByName;

	/**
	 * A null map removes the entry; an empty or null name is ignored.
	 */
	public static void registerCache(String filename, AudioCacheMap cache)
	{
		if (filename != null && filename.length() > 0)
		{
			if (cachesByName == null)
			{
				cachesByName = new ConcurrentHashMap<>();
			}

			if (cachesByName != null)
			{
				if (cache != null)
				{
					cachesByName.put(filename, cache);
				}
				else
				{
					cachesByName.remove(filename);
				}
			}
		}
	}

	public static AudioCacheMap getRegisteredCache(String filename)
	{
		AudioCacheMap result = null;

		if (filename != null && filename.length() > 0 && cachesByName != null)
		{
			result = cachesByName.get(filename);
		}

		return result;
	}

	/**
	 * If filename has a registered map, that map gets this service's listeners, takes in the
	 * entries of the map in use when rememberCurrent is true, and becomes current. Otherwise a new
	 * empty map becomes current, is registered, and a load of filename starts; the old map's
	 * entries are not carried over in that case.
	 */
	final void setCurrentFile(String filename, boolean rememberCurrent)
	{
		AudioCacheMap cache = getRegisteredCache(filename);

		if (cache == null)
		{
			cache = currentCache = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
			cache.statusListener = statusBroadcaster;

			registerCache(filename, cache);

			startLoader(filename);
		}
		else
		{
			cache.deleteListener = deleteListener;
			cache.statusListener = statusBroadcaster;

			if (rememberCurrent)
			{
				if (currentCache != null && cache != currentCache)
				{
					cache.mergeFrom(currentCache);
				}
			}

			currentCache = cache;
		}

		currentFileName = filename;
	}

	private boolean hasUnsavedChanges()
	{
		// Millisecond timestamps are compared. With lastStatusTime 1000 and lastSavedTime 1500
		// this is false; a status change at 1600 makes it true. A change in the same millisecond
		// as the save's start counts as saved.
		return lastStatusTime > lastSavedTime;
	}

	/**
	 * ArraySet ignores duplicate URIs.
	 */
	private void addPending(String filename)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}

		pendingDownloads.add(filename);
	}

	final boolean isPending(String filename)
	{
		return pendingDownloads != null && filename != null && pendingDownloads.contains(filename);
	}

	/**
	 * Downloads without overwrite or autoplay; the result is the same as download's.
	 */
	public final boolean requestCache(String link)
	{
		return download(link, false, false, null);
	}

	private NotificationManager notificationManager;

	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Built once and reused; the progress receiver and download() each change its content text on
	 * this shared builder before building.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), DOWNLOAD_CHANNEL)
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * Returns true when the URI is already pending, already cached with its file on disk, or a
	 * download was started; returns false for a null or empty URI, a null map, or no connectivity.
	 * For example, a cached URI whose file was removed falls through and is downloaded again.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if (isPending(fromUri))
		{
			return true;
		}

		if (currentCache != null && fromUri != null && fromUri.length() > 0)
		{
			// A cache entry counts only if its file still exists, and overwrite true skips this
			// check.
			if (!overwrite && currentCache.isCached(fromUri))
			{
				final String archivePath = currentCache.getPath(fromUri);
				if (new File(archivePath).exists())
				{
					currentCache.setStatus(fromUri, CacheItem.Status.READY);
					broadcastAlreadyInCache(fromUri, archivePath);
					return true;
				}
			}

			if (ConnectivityChecker.isAvailable())
			{
				// Only a queued download holds the foreground; the receivers release it.
				showForeground(getNotificationBuilder().setContentText("").build());

				currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);

				// The mkdirs result is ignored; a directory that already exists is fine.
				new File(currentCache.getDirectory()).mkdirs();

				// The file name is stored in the map before the TO_PATH extra is read from
				// getPath.
				final String uniqueName = currentCache.createFileName(fromUri);
				currentCache.setFileName(fromUri, uniqueName);

				final Intent intent = new Intent(this, FileDownloader.class);

				intent.putExtra("com.example.ceramahhabibluthfioffline.extra.FROM_URI", fromUri);
				intent.putExtra("com.example.ceramahhabibluthfioffline.extra.TO_PATH", currentCache.getPath(fromUri));
				intent.putExtra("com.example.ceramahhabibluthfioffline.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.example.ceramahhabibluthfioffline.extra.AUTOPLAY", autoplay);
				// Lets FileDownloaderReceiver tell whether this cache file is still current when
				// the download reports back.
				intent.putExtra("com.example.ceramahhabibluthfioffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.example.ceramahhabibluthfioffline.extra.TIMESTAMP", System.currentTimeMillis());

				if (autoplayIntent != null)
				{
					intent.putExtra("com.example.ceramahhabibluthfioffline.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.example.ceramahhabibluthfioffline.extra.OVERWRITE", false);

				// Tells the downloader that a response of type text/html is not accepted.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");

				intent.putStringArrayListExtra("com.example.ceramahhabibluthfioffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				startService(intent);

				// Added after the downloader is started; a later request for the same URI then
				// returns early.
				addPending(fromUri);

				return true;
			}
		}

		return false;
	}

	/**
	 * Returns true as soon as the URI is cached and connectivity is available, before the
	 * background delete finishes; the outcome comes as a DELETED or ERROR broadcast. When the file
	 * is already gone, the item is reset to not downloaded and READY with no broadcast.
	 */
	public final boolean deleteCache(final String fromUri)
	{
		boolean result = false;

		if (currentCache != null && fromUri != null && fromUri.length() > 0)
		{
			if (ConnectivityChecker.isAvailable())
			{
				if (currentCache.isCached(fromUri))
				{
					result = true;

					final String path = currentCache.getPath(fromUri);
					if (path != null && path.length() > 0)
					{
						if (new File(path).exists())
						{
							new FileDeleter(new FileDeleter.DeleteCallback()
							{
								@Override
								public void onResult(boolean didDelete)
								{
									if (didDelete)
									{
										currentCache.setDownloaded(fromUri, false);

										currentCache.setStatus(fromUri, CacheItem.Status.READY);

										broadcastDeleted(fromUri, path);
									}
									else
									{
										broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
									}
								}
							}).execute(path);
						}
						else
						{
							currentCache.setDownloaded(fromUri, false);

							currentCache.setStatus(fromUri, CacheItem.Status.READY);
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * This accessor and the ones after it delegate to the current map and return empty or false
	 * defaults when it is null, as it is after onDestroy.
	 */
	public final String getCacheDirectory()
	{
		String result = "";

		if (currentCache != null)
		{
			result = currentCache.getDirectory();
		}

		return result;
	}

	public final CacheItem getCacheItem(String key)
	{
		CacheItem result = CacheItem.empty();

		if (currentCache != null)
		{
			result = currentCache.getItem(key);
		}

		return result;
	}

	public final boolean isTracked(String key)
	{
		boolean result = false;

		if (currentCache != null)
		{
			result = currentCache.isTracked(key);
		}

		return result;
	}

	public final boolean isCached(String key)
	{
		boolean result = false;

		if (currentCache != null)
		{
			result = currentCache.isCached(key);
		}

		return result;
	}

	public final void setItemFlag(String key, boolean flag)
	{
		if (currentCache != null)
		{
			currentCache.setDownloaded(key, flag);
		}
	}

	public final void setItemProgress(String key, int progress)
	{
		if (currentCache != null)
		{
			currentCache.setProgress(key, progress);
		}
	}

	public final void setItemStatus(String key, CacheItem.Status status)
	{
		if (currentCache != null)
		{
			currentCache.setStatus(key, status);
		}
	}

	public final void setItemProgressStatus(String key, int progress, CacheItem.Status status)
	{
		if (currentCache != null)
		{
			currentCache.setProgressStatus(key, progress, status);
		}
	}

	public final String getCachePath(String key)
	{
		String result = "";

		if (currentCache != null)
		{
			result = currentCache.getPath(key);
		}

		return result;
	}

	public final String getCacheKey(String path)
	{
		String result = "";

		if (currentCache != null)
		{
			result = currentCache.getKey(path);
		}

		return result;
	}

	/**
	 * Receivers are unregistered first so no reply touches the map after it is nulled. Any unsaved
	 * change starts one more save, and listeners are detached because the map may stay reachable
	 * through the static registry.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;

			savingFileName = "";
		}

		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;

			loadingFileName = "";
		}

		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveCurrent();

		if (currentCache != null)
		{
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;

		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new binder that hands out this service as its CacheController.
		return new ServiceBinder<CacheController>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes Android call onRebind when a client binds again.
		return true;
	}

	/**
	 * Sends DOWNLOADED with the source URI and local path.
	 */
	final void broadcastDownloaded(String fromUri, String toPath)
	{
		final Intent intent = new Intent();
		intent.setAction("com.example.ceramahhabibluthfioffline.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.example.ceramahhabibluthfioffline.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.ceramahhabibluthfioffline.extra.TO_PATH", toPath);

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent by download() when a cached file already exists, in place of starting a download.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		final Intent intent = new Intent();
		intent.setAction("com.example.ceramahhabibluthfioffline.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.example.ceramahhabibluthfioffline.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.ceramahhabibluthfioffline.extra.TO_PATH", toPath);

		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.example.ceramahhabibluthfioffline.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.ceramahhabibluthfioffline.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.example.ceramahhabibluthfioffline.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.example.ceramahhabibluthfioffline.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		final Intent intent = new Intent();
		intent.setAction("com.example.ceramahhabibluthfioffline.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.example.ceramahhabibluthfioffline.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.ceramahhabibluthfioffline.extra.TO_PATH", toPath);

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Generic error with an empty FILE extra, used when there is no item or message to report.
	 */
	final void broadcastError()
	{
		final Intent intent = new Intent();
		intent.setAction("com.example.ceramahhabibluthfioffline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.ceramahhabibluthfioffline.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Same ERROR action as broadcastError, but with the message and the item's URI in FILE.
	 */
	final void broadcastErrorMessage(String fromUri, String errorMessage)
	{
		final Intent intent = new Intent();
		intent.setAction("com.example.ceramahhabibluthfioffline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.example.ceramahhabibluthfioffline.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.example.ceramahhabibluthfioffline.extra.FILE", fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sets NOTFOUND_PREFIX plus filename to true in the private "AudioCacheService" preferences; a
	 * null or empty name does nothing, and apply writes the change asynchronously.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
				Context.MODE_PRIVATE);

			if (prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean(NOTFOUND_PREFIX + filename, true);
					editor.apply();
				}
			}
		}
	}
}
