/*
 * Fetches a URL with HttpURLConnection into a file. It follows up to five redirects itself,
 * rejects non-2xx answers and listed media types, then copies the body in 8 KiB reads while
 * reporting progress. The callback gets the total first, is asked once for its threshold, and may
 * stop the copy on any report. A stopped or failed copy deletes the file it had opened, and
 * runtime errors come out as IOException.
 */
package com.evvelin.mobilelegendsringtone;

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
 * Downloads a URL to a file over HTTP, reporting progress to a callback that may stop it.
 */
public final class Downloader
{
    public interface ProgressCallback
    {
        /** The length of the body; 0 when unknown. */
        void setTotalBytes(long totalBytes);

        /** How many new bytes between progress reports. */
        int getThreshold();

        /** Bytes written so far; true stops the download. */
        boolean onProgress(long progressBytes);
    }

    /**
     * The loop breaks once this many redirects have been followed, so a sixth 3xx answer is kept
     * and then fails the 2xx check.
     */
    private static final int MAX_REDIRECTS = 5;

    private Downloader()
    {
    }

    /**
     * Writes the body of fromUri to toFile. A failure or refused answer (not 2xx, or a media type in
     * unacceptableMimeTypes) throws IOException; a failed or stopped download leaves no file.
     */
    public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                ProgressCallback callback) throws IOException
    {
        HttpURLConnection connection = null;
        boolean opened = false;
        boolean complete = false;
        try
        {
            URL url = new URL(fromUri);
            for (int redirects = 0; ; redirects++)
            {
                connection = (HttpURLConnection)url.openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                // Redirects are followed here, so that http and https may lead to each other.
                connection.setInstanceFollowRedirects(false);
                if ((acceptHeader != null) && (acceptHeader.length() > 0))
                    connection.setRequestProperty("Accept", acceptHeader);
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                // A 3xx answer without Location also ends the loop and then fails the 2xx check
                // below.
                if ((code / 100 != 3) || (location == null) || (redirects == MAX_REDIRECTS))
                    break;
                // Location may be relative; it is resolved against the current URL.
                url = new URL(url, location);
                connection.disconnect();
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2)
                throw new IOException(fromUri + ": HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            if ((type != null) && (unacceptableMimeTypes != null))
            {
                // "Audio/MPEG; charset=x" becomes "audio/mpeg" before the comparison.
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes)
                    if (type.equalsIgnoreCase(unacceptable))
                        throw new IOException(fromUri + ": unacceptable type " + type);
            }
            long total = -1;
            String length = connection.getHeaderField("Content-Length");
            // A Content-Length that is not a number throws NumberFormatException, which the catch
            // below turns into IOException.
            if (length != null)
                total = Long.parseLong(length.trim());
            callback.setTotalBytes(Math.max(total, 0));
            // Kept at 1 or more, so a callback that returns 0 or less gets a report after every
            // read that adds bytes.
            int threshold = Math.max(callback.getThreshold(), 1);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            // Set only once the file is open, so a failure before this point never deletes toFile.
            opened = true;
            try
            {
                byte[] buffer = new byte[8192];
                long written = 0;
                long reported = 0;
                for (int read = in.read(buffer); read != -1; read = in.read(buffer))
                {
                    out.write(buffer, 0, read);
                    written += read;
                    // Reports only when threshold bytes have arrived since the last report. With
                    // threshold 10000 and full 8192-byte reads, nothing is reported at 8192, and
                    // the next report is at 16384.
                    if ((written - reported >= threshold) && callback.onProgress(reported = written))
                        return;
                }
                // The last report gives the whole length.
                if ((written > reported) && callback.onProgress(written))
                    return;
                // Reached only when the body was read to its end and no report asked to stop.
                complete = true;
            }
            finally
            {
                out.close();
                in.close();
            }
        }
        catch (RuntimeException e)
        {
            // Runtime errors from URL handling or parsing leave as IOException, so callers catch a
            // single type.
            throw new IOException(fromUri + ": " + e.getMessage(), e);
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
            // Removes the partial file of a stopped or failed copy.
            if (opened && !complete)
                toFile.delete();
        }
    }
}
