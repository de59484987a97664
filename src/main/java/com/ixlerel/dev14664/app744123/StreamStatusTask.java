/*
 * doInBackground builds the status URL from the stream URL, fetches the page with ten-second
 * timeouts and reads the whole body into memory. It then hands the body to parse, which strips
 * tags and turns the comma separated fields into a CacheResult. Every failure ends as null, from a
 * bad URL to a non-200 answer or an unparsable line. onPostExecute passes the result, null or not,
 * to the listener.
 */
package com.ixlerel.dev14664.app744123;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast v1 status page of a live stream: 7.html at the stream's scheme, host and
 * port. Its body is one line of comma separated values: current listeners, stream status
 * (1 = a source is on the air), peak listeners, maximum listeners, unique listeners, bitrate
 * (kbps) and the song title, which may itself hold commas. The listener gets null when the page
 * cannot be fetched or read.
 */
public class StreamStatusTask extends MetadataTask<String, CacheResult> {
    private static final String TAG = "StreamStatusTask";
    /**
     * Used for both the connect and the read timeout, so a silent server fails after about ten
     * seconds at each stage.
     */
    private static final int TIMEOUT_MS = 10000;

    private final Listener listener;

    public StreamStatusTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * The status page of the host that serves the stream, e.g. http://radio.example:8000/;stream
     * gives http://radio.example:8000/7.html.
     */
    static URL statusUrl(String streamUrl) throws IOException {
        // A malformed URL throws MalformedURLException, an IOException, which doInBackground turns
        // into null.
        URL stream = new URL(streamUrl);
        // The stream's path and query are dropped. A URL without a port gives -1, which makes the
        // new URL use the protocol's default port.
        return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
    }

    @Override
    protected CacheResult doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            // A call with no URL fails on urls[0]; the RuntimeException is caught below and the
            // listener gets null.
            connection = (HttpURLConnection) statusUrl(urls[0]).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast servers answer a player's user agent with the stream itself, a browser's
            // with the page
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any answer other than 200, such as a redirect or 404, gives null without reading the
            // body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "status page of " + urls[0] + " answered " + connection.getResponseCode());
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                int n;
                // Cancellation is checked between chunks, so a cancelled task stops reading.
                while (!isCancelled() && (n = in.read(buffer)) != -1) {
                    page.write(buffer, 0, n);
                }
                // The body is decoded as UTF-8.
                return parse(page.toString("UTF-8"));
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot fetch the status of " + urls[0], e);
            return null;
        } finally {
            // Disconnects on every path, including the early null returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The status a 7.html page tells, or null when the page holds no such line.
     */
    static CacheResult parse(String html) {
        if (html == null) {
            return null;
        }
        // For example, "<html><body>12,1,30,100,8,128,Band - Song</body></html>" becomes
        // "12,1,30,100,8,128,Band - Song".
        String text = html.replaceAll("(?s)<[^>]*>", "").trim();
        // The limit of 7 keeps commas inside the song title, e.g. "12,1,30,100,8,128,A, B" gives
        // the title "A, B".
        String[] fields = text.split(",", 7);
        // A page such as an error text with fewer than six fields is not a status line.
        if (fields.length < 6) {
            return null;
        }
        CacheResult result = new CacheResult();
        try {
            // Any field that is not a whole number makes the whole page unreadable, and null is
            // returned.
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // Exactly six fields give an empty title rather than null.
        result.songTitle = fields.length > 6 ? unescape(fields[6].trim()) : "";
        return result;
    }

    private static String unescape(String s) {
        // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
    }

    @Override
    protected void onPostExecute(CacheResult result) {
        // null is passed on unchanged, so the listener must handle a failed fetch.
        listener.onMetadataLoaded(result);
    }
}
