/*
 * Runs as an IntentService: download requests are queued and handled one by one on a worker
 * thread, while CANCEL intents are also recorded at once in cancelTimes on the main thread. Each
 * request broadcasts DOWNLOADING, then PROGRESS updates, then one of DOWNLOADED, CANCELLED or
 * ERROR, all through LocalBroadcastManager. result() copies the request's FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME onto every broadcast so receivers can tell which request it concerns. The
 * copy loop and the final check both consult isCancelled against the request's TIMESTAMP.
 */
package com.app.rodstewartsongsalbum;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, one request at a time, and reports each step as a
 * local broadcast carrying FROM_URI, TO_PATH and the AUDIO_CACHE_FILENAME it was given.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.app.rodstewartsongsalbum.FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOADING = "com.app.rodstewartsongsalbum.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.app.rodstewartsongsalbum.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.app.rodstewartsongsalbum.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.app.rodstewartsongsalbum.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.app.rodstewartsongsalbum.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "com.app.rodstewartsongsalbum.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.app.rodstewartsongsalbum.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.app.rodstewartsongsalbum.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.app.rodstewartsongsalbum.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.app.rodstewartsongsalbum.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.app.rodstewartsongsalbum.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.app.rodstewartsongsalbum.extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = "com.app.rodstewartsongsalbum.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.app.rodstewartsongsalbum.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.app.rodstewartsongsalbum.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.app.rodstewartsongsalbum.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.app.rodstewartsongsalbum.extra.ERROR_MESSAGE";

    /** PROGRESS is broadcast at most this often, so the notification is not flooded. */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * For each URI, the TIMESTAMP of its latest CANCEL. A download requested at or before that
     * time is cancelled, whether it is running or still queued.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * Created in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A cancel is acted on here, on the main thread, so that it reaches the download the worker
     * thread is running. The CANCEL intent is still queued, but onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A CANCEL without TIMESTAMP stores Long.MAX_VALUE, so every request for that URI
            // counts as cancelled from then on. A later CANCEL for the same URI replaces the
            // earlier time, and entries are never removed.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE));
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Example: a CANCEL at 1000 stops a request stamped 900 or 1000 but not one stamped 1100, and
     * a URI never cancelled is never stopped.
     */
    private boolean isCancelled(String from, long timestamp) {
        Long cancelTime = cancelTimes.get(from);
        return cancelTime != null && cancelTime >= timestamp;
    }

    /**
     * Every broadcast carries CATEGORY_DEFAULT and the request's three identifying extras, which
     * are null where the request lacked them.
     */
    private Intent result(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void sendError(Intent request, String message) {
        broadcaster.sendBroadcast(result(BROADCAST_ERROR, request).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Queued CANCEL intents land here too and are dropped, since onStartCommand has already
        // acted on them.
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }

        String from = request.getStringExtra(EXTRA_FROM_URI);
        // A request without TIMESTAMP is stamped 0, so any CANCEL for its URI stops it.
        long timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0);
        File file = new File(request.getStringExtra(EXTRA_TO_PATH));
        // Sent before the overwrite check, so a receiver can see DOWNLOADING followed directly by
        // ERROR.
        broadcaster.sendBroadcast(result(BROADCAST_DOWNLOADING, request));

        // Without OVERWRITE a file already at TO_PATH is kept.
        if (file.exists() && !request.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            // This return comes before the try, so the file already at TO_PATH is left in place.
            sendError(request, file.getPath() + " exists");
            return;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            // getResponseCode sends the request. Any status but 200, a 206 partial response
            // included, is turned into an error.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + from);
            }

            // The MIME type is the content type without its parameters, such as a charset.
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Entries of the list must be lowercase to match, since Audio/MPEG; charset=x is
            // compared as audio/mpeg. Locale.ROOT keeps the lowering the same in every device
            // locale.
            if (contentType != null && unacceptable != null && unacceptable.contains(
                    contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable MIME type " + contentType + " for " + from);
            }

            // getContentLength gives -1 when the length is unknown, and then PROGRESS carries no
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long bytes = 0;
            // Starting at 0 makes the first chunk always broadcast PROGRESS.
            long lastProgressTime = 0;
            // FileOutputStream truncates any file at TO_PATH, and both streams are closed before
            // the cancelled-or-done check below.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // Cancellation is checked before each read, so a CANCEL takes effect after at most
                // one more buffer, though a blocked read still waits.
                while (!isCancelled(from, timestamp) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;

                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        Intent progress = result(BROADCAST_PROGRESS, request).putExtra(EXTRA_PROGRESS_BYTES, bytes);
                        if (total >= 0) {
                            progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        }
                        broadcaster.sendBroadcast(progress);
                    }
                }
            }

            // Checked again because the loop also ends at end of stream. A CANCEL arriving after
            // the last read still counts, and the written file is deleted.
            if (isCancelled(from, timestamp)) {
                file.delete();
                broadcaster.sendBroadcast(result(BROADCAST_CANCELLED, request));
            }
            else {
                // AUTOPLAY defaults to false, and the autoplay intent passes through unchanged,
                // null when absent.
                Parcelable autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                broadcaster.sendBroadcast(result(BROADCAST_DOWNLOADED, request)
                        .putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false))
                        .putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent));
            }
        } catch (IOException e) {
            // Reached for status, MIME type, connection and file errors alike. With OVERWRITE this
            // also removes the file that was at TO_PATH before.
            file.delete();
            sendError(request, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
