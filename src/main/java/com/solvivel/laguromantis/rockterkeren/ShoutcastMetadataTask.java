/*
 * Fetches a stream server's 7.html stats page in the background and parses it with
 * TrackMetadata.parse. It reports either to a plain InfoLoadTask listener through the superclass
 * or to its own Listener. doInBackground stores the stream uri and an error code in fields, which
 * onPostExecute then reads on the UI thread to report a failure.
 */
package com.solvivel.laguromantis.rockterkeren;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The live-stream task: reads the SHOUTcast stats page scheme://host:port/7.html
 * of the stream uri given to execute. On failure, a ShoutcastMetadataTask.Listener gets
 * onError(that uri, code) and then onLoaded(null); an InfoLoadTask.Listener gets onInfoLoaded(null).
 * Codes: -1 the page has no stats line, -2 an I/O error or timeout, -3 an HTTP error status.
 */
public class ShoutcastMetadataTask extends InfoLoadTask<String> {

    public interface Listener {
        void onLoaded(TrackMetadata metadata);

        void onError(String message, int code);
    }

    /**
     * Applies to both connecting and reading, so a silent server fails with code -2 after 15
     * seconds.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private final Listener loadListener;
    private String uri;
    private int errorCode;

    public ShoutcastMetadataTask(InfoLoadTask.Listener listener) {
        super(listener);
        // A null loadListener makes onPostExecute hand the result to InfoLoadTask.
        loadListener = null;
    }

    public ShoutcastMetadataTask(Listener listener) {
        super(null);
        loadListener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        uri = params[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(uri);
            URL statsUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statsUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast answers a non-browser agent with the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A status of 400 or above yields code -3 without the body being read.
            if (connection.getResponseCode() >= 400) {
                errorCode = -3;
                return null;
            }
            // The whole page is buffered because parse needs it as one string.
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
            reader.close();
            TrackMetadata metadata = TrackMetadata.parse(page.toString());
            if (metadata == null) {
                errorCode = -1;
            }
            return metadata;
        } catch (IOException e) {
            errorCode = -2;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (loadListener == null) {
            super.onPostExecute(metadata);
            return;
        }
        if (metadata == null) {
            // onError gets the stream uri as its message argument, and onLoaded(null) still
            // follows, so onLoaded must accept null.
            loadListener.onError(uri, errorCode);
        }
        loadListener.onLoaded(metadata);
    }
}
