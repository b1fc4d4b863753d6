package com.garvevik.crying;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads what a live stream's server tells of the stream on its status page, 7.html at that server,
 * whose body is "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,
 * songtitle". When that fails, the listener hears of it with -1 (no connection) or -3 (a reply
 * that can't be read) and then gets the empty info, so the info dialog still opens.
 */
final class RemoteInfoTask extends InfoTask<String, ShoutcastInfo> {

    interface LoadListener {
        void onLoaded(ShoutcastInfo info);
        void onError(String address, int code);
    }

    private final LoadListener listener;

    RemoteInfoTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        String address = params[0];
        String page;
        try {
            page = fetchStatusPage(address);
        } catch (IOException e) {
            listener.onError(address, -1);
            return ShoutcastInfo.empty();
        }
        ShoutcastInfo info = page != null ? parse(page) : null;
        if (info == null) {
            listener.onError(address, -3);
            return ShoutcastInfo.empty();
        }
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        listener.onLoaded(info);
    }

    /** The status page of the stream's server, or null when the server won't give it. */
    private static String fetchStatusPage(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(new URL(address), "/7.html")
                .openConnection();
        try {
            // the server gives its status page only to browsers; others get the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // a server that never answers must not hold up the app's other background tasks
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            StringBuilder page = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    page.append(line);
                }
            }
            return page.toString();
        } finally {
            connection.disconnect();
        }
    }

    /** The info that the page's body tells, or null when it has no body of seven fields. */
    private static ShoutcastInfo parse(String page) {
        int start = page.indexOf("<body>");
        int end = page.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        // the song title comes last and may itself hold commas
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new ShoutcastInfo(fields[6], Integer.parseInt(fields[1]),
                    Integer.parseInt(fields[0]), Integer.parseInt(fields[4]),
                    Integer.parseInt(fields[2]), Integer.parseInt(fields[3]),
                    Integer.parseInt(fields[5]));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
