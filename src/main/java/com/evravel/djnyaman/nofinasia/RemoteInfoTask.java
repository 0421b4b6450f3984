/*
 * Fetches a stream's SHOUTcast status page and turns it into a ShoutcastInfo for the listener.
 * doInBackground resolves /7.html against the stream URL, reads the whole page, strips its markup
 * and hands the text to ShoutcastInfo.parse. Each failure records a STATUS_ code and returns the
 * shared empty info. onPostExecute then reports using the url and status fields, which carry the
 * background step's outcome to it.
 */
package com.evravel.djnyaman.nofinasia;

import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's status on its SHOUTcast server: the 7.html page at the root of the
 * stream's host and port holds one line, "current listeners, stream status, peak listeners, max
 * listeners, unique listeners, bitrate, song title". Started with the stream's URL.
 * <p>
 * Every lookup ends in {@link LoadListener#onTrackInfoLoaded}, with {@link ShoutcastInfo#empty()}
 * when nothing usable came back; a failure is first reported through
 * {@link LoadListener#onLoadStatus}.
 */
public class RemoteInfoTask extends MediaInfoTask<ShoutcastInfo> {

    public interface LoadListener {
        void onTrackInfoLoaded(ShoutcastInfo info);

        /**
         * @param url the stream URL the lookup was started with.
         * @param status one of the STATUS_ codes below.
         */
        void onLoadStatus(String url, int status);
    }

    /** The server could not be reached or read. */
    public static final int STATUS_IO_ERROR = -1;
    /** The page held no status line: too few fields, or a field that is not a number. */
    public static final int STATUS_BAD_FORMAT = -2;
    /** The server answered with an HTTP error, so it has no status page. */
    public static final int STATUS_HTTP_ERROR = -3;

    /**
     * Used for both connecting and reading, so a silent server ends the lookup with
     * STATUS_IO_ERROR instead of hanging.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private final LoadListener listener;
    private String url;
    /**
     * Stays 0 on success, since only the failure branches set it; onPostExecute takes 0 to mean
     * there is no status to report.
     */
    private int status;

    public RemoteInfoTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(Object... params) {
        url = (String) params[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // SHOUTcast answers other clients with the stream itself instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                status = STATUS_HTTP_ERROR;
                return ShoutcastInfo.empty();
            }

            StringBuilder page = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line breaks, so a page split over several lines is joined
                    // into one string before parsing.
                    page.append(line);
                }
            } finally {
                reader.close();
            }

            // The line sits in the page's body: drop the markup and decode entities.
            ShoutcastInfo info = ShoutcastInfo.parse(Html.fromHtml(page.toString()).toString().trim());
            if (info == null) {
                status = STATUS_BAD_FORMAT;
                return ShoutcastInfo.empty();
            }
            return info;
        } catch (IOException e) {
            e.printStackTrace();
            status = STATUS_IO_ERROR;
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns, so the connection is always
                // released.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // The failure status goes out before the info, so a listener learns why an empty result
        // arrived.
        if (status != 0) {
            listener.onLoadStatus(url, status);
        }
        listener.onTrackInfoLoaded(info);
    }
}
