/*
 * Derives the status page address from the stream URL, fetches the page as one string and turns
 * its comma-separated fields into a TrackMetadata. Failures go to the optional error callback and
 * are answered with an empty TrackMetadata, so the task returns a value instead of throwing.
 */
package com.rentabex.techwolvessongs;

import android.text.Html;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads a live stream's status from its server's /7.html page. The server answers that page only
 * to a browser, so the request names itself as one.
 */
final class MetadataFetchTask extends TrackInfoFetchTask<String> {
    private static final String USER_AGENT = "Mozilla/5.0";
    /**
     * Kept here as well as in the base class, so reportError can check whether it also implements
     * the error Listener.
     */
    private final TrackInfoFetchTask.Listener listener;

    /**
     * A listener that also hears why a status page gave nothing: -1 when it could not be
     * fetched, -3 when it held no status line.
     */
    interface Listener extends TrackInfoFetchTask.Listener {
        void onError(String url, int error);
    }

    MetadataFetchTask(TrackInfoFetchTask.Listener listener) {
        super(listener);
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            try {
                // The \A delimiter makes next() return the whole body as a single token.
                return parse(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return reportError(urls[0], -1);
        } catch (RuntimeException e) {
            // Runtime failures come from reading or parsing the page: an empty body, fewer than
            // seven fields or a field that is not a number.
            return reportError(urls[0], -3);
        }
    }

    private TrackMetadata reportError(String url, int error) {
        if (listener instanceof Listener) {
            ((Listener) listener).onError(url, error);
        }
        return TrackMetadata.empty();
    }

    /**
     * The page's text is "current listeners,stream status,peak listeners,max listeners,unique
     * listeners,bitrate,song title"; the song title may itself hold commas.
     */
    private static TrackMetadata parse(String html) {
        // Html.fromHtml strips the page's markup. The limit of 7 keeps the title's commas inside
        // values[6]: "5,1,9,100,7,128,Song, Part 2" gives the title "Song, Part 2".
        String[] values = Html.fromHtml(html).toString().trim().split(",", 7);
        TrackMetadata metadata = new TrackMetadata(values[6]);
        metadata.currentListeners = Integer.parseInt(values[0]);
        metadata.online = Integer.parseInt(values[1]);
        metadata.peakListeners = Integer.parseInt(values[2]);
        metadata.maxListeners = Integer.parseInt(values[3]);
        metadata.uniqueListeners = Integer.parseInt(values[4]);
        metadata.bitrate = Integer.parseInt(values[5]);
        return metadata;
    }
}
