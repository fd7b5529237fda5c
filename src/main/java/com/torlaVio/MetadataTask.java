package com.torlaVio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's details from its server's status page, /7.html on the stream's host and
 * port. The page holds one line of comma-separated values inside HTML tags and comments: current
 * listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and the song
 * title (which may hold commas). A missing field reads as 0 or "", a non-numeric one as 0; a page
 * whose first field is not a number is no status page.
 */
class MetadataTask extends InfoTask<String, LookupResult> {
    private final LookupListener listener;
    private String uri;
    private int errorCode;

    MetadataTask(LookupListener listener) {
        this.listener = listener;
    }

    @Override
    protected LookupResult doInBackground(String... uris) {
        uri = uris[0];
        try {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            // Stream servers send the status page to browsers only; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = LookupListener.ERROR_NO_STATUS_PAGE;
                    return null;
                }
                LookupResult result = parse(read(connection.getInputStream()));
                if (result == null)  errorCode = LookupListener.ERROR_NOT_STATUS_PAGE;
                return result;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = LookupListener.ERROR_UNREACHABLE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(LookupResult result) {
        if (result == null) {
            listener.onLookupError(uri, errorCode);
            result = LookupResult.empty();
        }
        listener.onLookupResult(result);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) > 0; ) {
            page.write(buffer, 0, count);
        }
        in.close();
        return page.toString("UTF-8");
    }

    private static LookupResult parse(String page) {
        String[] fields = page.replaceAll("(?s)<!--.*?-->|<[^>]*>", "").trim().split(",", 7);
        if (!fields[0].trim().matches("\\d+"))  return null;
        return new LookupResult(number(fields, 0), number(fields, 1), number(fields, 2),
                                number(fields, 3), number(fields, 4), number(fields, 5),
                                fields.length > 6 ? fields[6].trim() : "");
    }

    private static int number(String[] fields, int index) {
        String field = (index < fields.length ? fields[index].trim() : "");
        return (field.matches("\\d+") ? Integer.parseInt(field) : 0);
    }
}
