/*
 * An IntentService that downloads one file per queued request and reports on it with local
 * broadcasts: DOWNLOADING, then PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each carrying the
 * request's extras. onStartCommand runs for every intent on the main thread, so it can act on a
 * CANCEL while onHandleIntent is still downloading on the worker thread. The two threads share the
 * volatile fields and the current ProgressReporter, whose cancelled flag ends the transfer through
 * onProgress. The transfer itself goes to DownloadManager.downloadFile, which is given the
 * reporter as its listener.
 */
package com.raltemex.ceramahhabibluthfioffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
  /**
   * Set on the main thread by onStartCommand or onDestroy and read on the worker thread once
   * downloadFile returns.
   */
  private volatile boolean cancelled;
  private volatile long timestamp;
  private volatile String currentUri;
  LocalBroadcastManager broadcaster;
  ProgressReporter progressReporter;

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    cancelled = true;
    // Flagging the reporter as well makes its next onProgress call report true to DownloadManager.
    if (progressReporter != null) {
      progressReporter.cancelled = true;
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The intent can be null, so it is checked before its action is read.
    if (intent != null) {
      final String action = intent.getAction();
      if (action != null) {
        if (action.equals("com.example.ceramahhabibluthfioffline.FileDownloader.action.CANCEL")) {
          final String uri = intent.getStringExtra("com.example.ceramahhabibluthfioffline.extra.FROM_URI");
          final long timestamp = intent.getLongExtra("com.example.ceramahhabibluthfioffline.extra.TIMESTAMP", 0);
          // A cancel request older than the current download is ignored.
          boolean timeCheck = true;
          // A zero means no timestamp is known, and then the check passes; for example, a cancel
          // stamped 100 against a current download stamped 200 is ignored.
          if (timestamp != 0 && this.timestamp != 0) {
            if (timestamp < this.timestamp) timeCheck = false;
          }
          // A null uri cancels whatever download is running, while an empty uri never matches one.
          if (uri == null || (uri.length() > 0 && uri.equals(currentUri) && timeCheck)) {
            cancelled = true;
            if (progressReporter != null) {
              progressReporter.cancelled = true;
            }
            sendCancelled(currentUri, intent);
            stopSelf();
          }
        }
      }
    }
    // super queues every intent, including CANCEL intents, for onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A cancel was handled in onStartCommand; its queued copy only ends its own start.
    if ("com.example.ceramahhabibluthfioffline.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
    // Kept in fields so that a later cancel request can be compared against the download in
    // progress.
    currentUri = intent.getStringExtra("com.example.ceramahhabibluthfioffline.extra.FROM_URI");
    timestamp = intent.getLongExtra("com.example.ceramahhabibluthfioffline.extra.TIMESTAMP", 0);
    String path = intent.getStringExtra("com.example.ceramahhabibluthfioffline.extra.TO_PATH");
    String acceptHeader = intent.getStringExtra("com.example.ceramahhabibluthfioffline.extra.ACCEPT_HEADER");
    ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.example.ceramahhabibluthfioffline.extra.UNACCEPTABLE_MIME_TYPES");
    // When the extra is absent, overwrite defaults to true.
    boolean overwrite = intent.getBooleanExtra("com.example.ceramahhabibluthfioffline.extra.OVERWRITE", true);

    if (currentUri == null || path == null) {
      sendError(currentUri, getString(R.string.error_invalid_parameters), intent);
    } else {
      File file = downloadFile(currentUri, path, acceptHeader, unacceptableMimeTypes, overwrite, intent);
      // The cancelled flag is checked first, so a cancel is reported even if downloadFile returned
      // a file.
      if (cancelled) {
        sendCancelled(currentUri, intent);
      } else if (file != null) {
        Intent finishedIntent = new Intent();
        finishedIntent.setAction("com.example.ceramahhabibluthfioffline.FileDownloader.broadcast.DOWNLOADED");
        finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
          // The request's extras are copied first, and FROM_URI and TO_PATH are then overwritten;
          // TO_PATH gives the final file, which differs from the request when a directory was
          // passed.
          finishedIntent.putExtras(intent.getExtras());
        }
        finishedIntent.putExtra("com.example.ceramahhabibluthfioffline.extra.FROM_URI", currentUri);
        finishedIntent.putExtra("com.example.ceramahhabibluthfioffline.extra.TO_PATH", file.getAbsolutePath());
        broadcaster.sendBroadcast(finishedIntent);
      }
    }
  }

  private File downloadFile(String uriString, String pathString, String acceptHeader, Collection<String> unacceptableMimeTypes,
                            boolean overwrite, Intent sourceIntent) {
    File saved = null;
    if (uriString != null && pathString != null) {
      File file = new File(pathString);
      // For a directory, the file name is guessed from the URL, so a link ending in talk.mp3 saved
      // into dir becomes dir/talk.mp3. The IllegalArgumentException thrown when no name can be
      // guessed is not caught in this class.
      if (file.isDirectory()) {
        String guess = URLUtil.guessFileName(uriString, null, null);
        if (guess != null) {
          file = new File(file, guess);
        } else {
          throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
        }
      }
      // When overwrite is false and the file exists, nothing is downloaded and the existing file
      // is returned as if it had just been saved.
      if (overwrite || !file.exists()) {
        WifiManager.WifiLock wifiLock = null;
        try {
          WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
          wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
          if (wifiLock != null) {
            // Because the lock is not reference counted, the single release in the finally block
            // frees it.
            wifiLock.setReferenceCounted(false);
            try {
              wifiLock.acquire();
            } catch (UnsupportedOperationException ex) {
              ex.printStackTrace();
            }
          }
          Intent downloadingIntent = new Intent();
          downloadingIntent.setAction("com.example.ceramahhabibluthfioffline.FileDownloader.broadcast.DOWNLOADING");
          downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
          if (sourceIntent != null) {
            downloadingIntent.putExtras(sourceIntent.getExtras());
          }
          downloadingIntent.putExtra("com.example.ceramahhabibluthfioffline.extra.FROM_URI", uriString);
          downloadingIntent.putExtra("com.example.ceramahhabibluthfioffline.extra.TO_PATH", file.getAbsolutePath());
          broadcaster.sendBroadcast(downloadingIntent);
          // Replaced for each download, so cancels reach only the current transfer; the copied
          // intent supplies the extras for the progress broadcasts.
          progressReporter = new ProgressReporter(uriString, new Intent(sourceIntent));
          DownloadManager.downloadFile(uriString, file, acceptHeader, unacceptableMimeTypes, progressReporter);
          saved = file;
        } catch (IOException e) {
          e.printStackTrace();
          sendError(uriString, e.getMessage(), sourceIntent);
        } finally {
          // Releases the lock after success or failure alike, but only while it is still held.
          if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
          }
        }
      } else {
        saved = file;
      }
    }
    return saved;
  }

  private void sendCancelled(String uri, Intent sourceIntent) {
    Intent intent = new Intent();
    intent.setAction("com.example.ceramahhabibluthfioffline.FileDownloader.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (sourceIntent != null) {
      intent.putExtras(sourceIntent.getExtras());
    }
    intent.putExtra("com.example.ceramahhabibluthfioffline.extra.FROM_URI", uri);
    broadcaster.sendBroadcast(intent);
  }

  private void sendError(String uri, String message, Intent sourceIntent) {
    Intent intent = new Intent();
    intent.setAction("com.example.ceramahhabibluthfioffline.FileDownloader.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (sourceIntent != null) {
      intent.putExtras(sourceIntent.getExtras());
    }
    intent.putExtra("com.example.ceramahhabibluthfioffline.extra.FROM_URI", uri);
    intent.putExtra("com.example.ceramahhabibluthfioffline.extra.ERROR_MESSAGE", message);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Listener passed to DownloadManager: it stores the total size, broadcasts PROGRESS, and returns
   * the shared cancelled flag.
   */
  final class ProgressReporter implements DownloadManager.ProgressListener {
    private long totalBytes;
    volatile boolean cancelled;
    private String fromUri;
    private Intent sourceIntent;

    ProgressReporter(String fromUri, Intent sourceIntent) {
      this.fromUri = fromUri;
      this.sourceIntent = sourceIntent;
    }

    @Override
    public final int getThreshold() {
      // Returns 5% of the total but never less than 2 MiB; a 100 MiB file gives 5 MiB, a 10 MiB
      // file gives 2 MiB, and before setTotalBytes runs the total is 0, which also gives 2 MiB.
      return Math.max((int) (totalBytes * 0.05), 1024 * 1024 * 2);
    }

    @Override
    public final void setTotalBytes(long total) {
      totalBytes = total;
    }

    @Override
    public final boolean onProgress(long progress) {
      if (!cancelled) {
        Intent intent = new Intent();
        intent.setAction("com.example.ceramahhabibluthfioffline.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
          intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.example.ceramahhabibluthfioffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.ceramahhabibluthfioffline.extra.PROGRESS_BYTES", progress);
        intent.putExtra("com.example.ceramahhabibluthfioffline.extra.TOTAL_BYTES", totalBytes);
        FileDownloader.this.broadcaster.sendBroadcast(intent);
      }
      // No broadcast is sent once cancelled, and returning true reports the cancel to the caller.
      return cancelled;
    }
  }
}
