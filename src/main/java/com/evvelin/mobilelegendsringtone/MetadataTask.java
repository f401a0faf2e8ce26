/*
 * In the background, fetches /7.html from the stream's host and returns a ShoutcastInfo, the raw
 * text, or null, storing the failure kind in a field. onPostExecute then calls onLoaded for a
 * parsed result, and otherwise calls onFailed with the text and that kind.
 */
package com.evvelin.mobilelegendsringtone;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its statistics (the Shoutcast status page /7.html beside the
 * stream).
 */
public class MetadataTask extends TrackInfoTask<String>
{
    public interface ResultCallback
    {
        void onLoaded(ShoutcastInfo info);

        /**
         * kind: -1 a blank answer (live, no statistics), -2 no answer (html is null), -3 an answer
         * that is no status line (html is the answer).
         */
        void onFailed(String html, int kind);
    }

    static final int BLANK = -1;
    static final int NO_RESPONSE = -2;
    static final int UNPARSEABLE = -3;

    private final ResultCallback callback;
    /**
     * Written in doInBackground and read in onPostExecute; it stays 0 when parsing worked.
     */
    private int failure;

    public MetadataTask(ResultCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... streamUris)
    {
        String html;
        try
        {
            // The absolute path replaces the stream's path, so a stream at /live on some host and
            // port gives /7.html on the same host and port.
            html = fetch(new URL(new URL(streamUris[0]), "/7.html"));
        }
        catch (IOException e)
        {
            failure = NO_RESPONSE;
            return null;
        }
        // A blank body is returned as text with the BLANK kind and is not parsed.
        if (html.trim().length() == 0)
        {
            failure = BLANK;
            return html;
        }
        ShoutcastInfo info = ShoutcastInfo.parse(html);
        // parse returns null for text it cannot read, which is then passed on as html with
        // UNPARSEABLE.
        if (info == null)
            failure = UNPARSEABLE;
        return (info != null) ? info : html;
    }

    private static String fetch(URL url) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // The server sends the status page, not the stream, to a browser.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try
        {
            // A non-2xx status throws, so it becomes NO_RESPONSE, the same as a network error.
            if (connection.getResponseCode() / 100 != 2)
                throw new IOException("HTTP " + connection.getResponseCode());
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The size check comes after each read, so at most 65535 + 4096 bytes are kept and the
            // rest of the body is not read.
            for (int read = in.read(buffer); (read != -1) && (out.size() < 65536); read = in.read(buffer))
                out.write(buffer, 0, read);
            in.close();
            return out.toString("UTF-8");
        }
        finally
        {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Object result)
    {
        if (result instanceof ShoutcastInfo)
            callback.onLoaded((ShoutcastInfo)result);
        else
            callback.onFailed((String)result, failure);
    }
}
