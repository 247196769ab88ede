/*
 * Downloads one HTTP response into a file, checking status and content type before reading,
 * reporting progress in steps and letting the listener stop. readText and writeText are the UTF-8
 * helpers the cache and playlist code read and write files with, and each closes the stream it is
 * given.
 */
package com.raltemex.ceramahhabibluthfioffline;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file over HTTP.
 */
public final class DownloadManager
{
	public interface ProgressListener
	{
		/**
		 * The number of bytes between two onProgress calls.
		 */
		int getThreshold();

		/**
		 * The response's length, or 0 when it is not known.
		 */
		void setTotalBytes(long total);

		/**
		 * Returns true to stop the download.
		 */
		boolean onProgress(long progress);
	}

	private DownloadManager()
	{
	}

	/**
	 * The body is written to a ".part" file beside the target and takes the target's name only
	 * once it is complete, so an interrupted or stopped download leaves no file behind.
	 *
	 * @throws IOException on an HTTP error status, a Content-Type listed in unacceptableMimeTypes,
	 *                     or a failed read or write.
	 */
	public static void downloadFile(String uri, File to, String acceptHeader,
									Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException
	{
		final HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		final File part = new File(to.getPath() + ".part");
		boolean complete = false;
		try
		{
			if (acceptHeader != null)
			{
				connection.setRequestProperty("Accept", acceptHeader);
			}
			final int code = connection.getResponseCode();
			// Any status outside 200–299 fails: 404 gives 4 and 304 gives 3.
			if (code / 100 != 2)
			{
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
			}
			final String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null)
			{
				// Parameters are dropped and case folded, so "Audio/MPEG; charset=x" is checked as
				// "audio/mpeg".
				final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptableMimeTypes.contains(mimeType))
				{
					throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
				}
			}
			// getContentLength gives -1 when the length is unknown, which becomes 0.
			listener.setTotalBytes(Math.max(0, connection.getContentLength()));
			final int threshold = listener.getThreshold();

			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
			{
				final byte[] buffer = new byte[8192];
				long progress = 0;
				long next = threshold;
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, count);
					progress += count;
					// With a threshold of 100000 and 8192-byte reads, the first call comes at
					// 106496 bytes and the next is due at 200000; several thresholds crossed in
					// one read still give one call.
					if (progress >= next)
					{
						next += threshold;
						if (listener.onProgress(progress))
						{
							// Stopping returns normally: the streams close, and the finally block
							// disconnects and, since complete is false, deletes the part file.
							return;
						}
					}
				}
			}
			// An existing target is removed first, as File.renameTo may not replace one; if that
			// removal fails, the rename is not tried.
			if (to.exists() && !to.delete() || !part.renameTo(to))
			{
				throw new IOException("Unable to write " + to);
			}
			complete = true;
		}
		finally
		{
			connection.disconnect();
			if (!complete)
			{
				part.delete();
			}
		}
	}

	static String readText(InputStream in) throws IOException
	{
		try
		{
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		}
		finally
		{
			in.close();
		}
	}

	static void writeText(OutputStream out, String text) throws IOException
	{
		try
		{
			out.write(text.getBytes("UTF-8"));
		}
		finally
		{
			out.close();
		}
	}
}
