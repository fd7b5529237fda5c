package com.torlaVio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file over HTTP, one request at a time on a worker thread, and answers each request
 * with DOWNLOADING, PROGRESS broadcasts and then one of DOWNLOADED, CANCELLED or ERROR. Every
 * answer carries the request's extras. The file is written beside its path and renamed into it
 * once whole, so a file at that path is always complete.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.torlaVio.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.torlaVio.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.torlaVio.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.torlaVio.extra.TIMESTAMP";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * The time of the last cancel for each URI: a request made at or before it is cancelled, a
     * later one is not.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches the
        // download in progress. The cancel is still queued, and onHandleIntent skips it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null)  cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0L);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction()))  return;

        String uri = request.getStringExtra(EXTRA_FROM_URI);
        String path = request.getStringExtra("com.torlaVio.extra.TO_PATH");
        String result = "CANCELLED";
        String error = null;
        File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            if (!isCancelled(request)) {
                send(answer(request, "DOWNLOADING"));
                connection = (HttpURLConnection) new URL(uri).openConnection();
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("Accept", request.getStringExtra("com.torlaVio.extra.ACCEPT_HEADER"));
                int code = connection.getResponseCode();
                String type = connection.getContentType();
                type = (type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "");
                List<String> unacceptable = request.getStringArrayListExtra("com.torlaVio.extra.UNACCEPTABLE_MIME_TYPES");
                if (code / 100 != 2) {
                    error = "HTTP " + code + " " + connection.getResponseMessage() + ": " + uri;
                } else if (unacceptable != null && unacceptable.contains(type)) {
                    error = "Unacceptable content type " + type + ": " + uri;
                } else if (copy(request, connection, part)) {
                    if (part.renameTo(new File(path)))  result = "DOWNLOADED";
                    else  error = "Cannot write " + path;
                }
            }
        } catch (IOException e) {
            error = e.toString();
        } finally {
            if (connection != null)  connection.disconnect();
        }
        part.delete();

        Intent answer = answer(request, error != null ? "ERROR" : result);
        if (error != null)  answer.putExtra("com.torlaVio.extra.ERROR_MESSAGE", error);
        send(answer);
    }

    /** Streams the body into the file; false once the request is cancelled. */
    private boolean copy(Intent request, HttpURLConnection connection, File part) throws IOException {
        long total = Math.max(connection.getContentLength(), 0);
        long done = 0;
        long lastProgress = 0;
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(part);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                if (isCancelled(request))  return false;
                out.write(buffer, 0, count);
                done += count;
                long now = System.currentTimeMillis();
                if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                    lastProgress = now;
                    Intent progress = answer(request, "PROGRESS");
                    progress.putExtra("com.torlaVio.extra.PROGRESS_BYTES", done);
                    progress.putExtra("com.torlaVio.extra.TOTAL_BYTES", total);
                    send(progress);
                }
            }
        } finally {
            out.close();
            in.close();
        }
        return !isCancelled(request);
    }

    /** The broadcast of that name, with the request's extras. */
    private Intent answer(Intent request, String broadcast) {
        Intent answer = new Intent(BROADCAST + broadcast);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(request);
        return answer;
    }

    private void send(Intent answer) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
