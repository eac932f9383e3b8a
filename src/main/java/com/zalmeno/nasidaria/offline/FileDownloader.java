/*
 * Sends DOWNLOADING once the response passes the status and type checks, PROGRESS while bytes
 * arrive, then DOWNLOADED. Any failure ends in ERROR with ERROR_MESSAGE, and a partly written file
 * is removed. A check that fails before DOWNLOADING sends ERROR alone, so receivers must not
 * assume that DOWNLOADING precedes every ERROR.
 */
package com.zalmeno.nasidaria.offline;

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
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time on its own thread, and reports under the
 * FileDownloader.broadcast prefix. Every broadcast carries all the extras the download was started
 * with.
 */
public class FileDownloader extends IntentService {

    // PROGRESS is sent at most this often while the bytes arrive.
    private static final long PROGRESS_INTERVAL_MS = 500;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.zalmeno.nasidaria.offline.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.zalmeno.nasidaria.offline.extra.TO_PATH"));
        // An existing file fails the request before any connection is made unless OVERWRITE is
        // true; a missing OVERWRITE counts as false.
        if (file.exists() && !intent.getBooleanExtra("com.zalmeno.nasidaria.offline.extra.OVERWRITE", false)) {
            sendError(intent, "File exists: " + file);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.zalmeno.nasidaria.offline.extra.ACCEPT_HEADER"));
            // getResponseCode sends the request and waits for the status line, so a network
            // failure here lands in the IOException handler.
            int code = connection.getResponseCode();
            // Example: a 404 gives ERROR_MESSAGE "HTTP 404 " followed by whatever reason text the
            // server sent.
            if (code >= 400) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // A login or error page in place of the audio, for example.
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.zalmeno.nasidaria.offline.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off before comparing, so "text/html; charset=utf-8" is tested as
            // "text/html"; the match is exact and case-sensitive, and a missing list or missing
            // Content-Type skips the check.
            if (contentType != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(contentType.split(";")[0].trim())) {
                sendError(intent, "Unacceptable content type: " + contentType);
                return;
            }
            // getContentLength gives -1 when the server sends no length, and TOTAL_BYTES is then
            // -1.
            long totalBytes = connection.getContentLength();
            send(intent, "DOWNLOADING");
            InputStream in = connection.getInputStream();
            // With OVERWRITE, opening the stream empties the old file, so from here a failure
            // leaves no file at all.
            OutputStream out = new FileOutputStream(file);
            boolean whole = false;
            try {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                long progressTime = System.currentTimeMillis();
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    // Example: with chunks arriving every 100 ms, PROGRESS goes out about every
                    // fifth chunk; a download done within 500 ms sends none, and the final count
                    // is never sent as PROGRESS.
                    if (System.currentTimeMillis() - progressTime >= PROGRESS_INTERVAL_MS) {
                        progressTime = System.currentTimeMillis();
                        // A copy, so the progress extras do not reach the later DOWNLOADED or
                        // ERROR broadcasts.
                        Intent i = new Intent(intent);
                        i.putExtra("com.zalmeno.nasidaria.offline.extra.PROGRESS_BYTES", progressBytes);
                        i.putExtra("com.zalmeno.nasidaria.offline.extra.TOTAL_BYTES", totalBytes);
                        send(i, "PROGRESS");
                    }
                }
                // Reached only when the loop ended at end of stream without an exception.
                whole = true;
            } finally {
                out.close();
                in.close();
                // An unfinished file is not left behind.
                if (!whole) {
                    file.delete();
                }
            }
            // Sent only after both streams have closed, so the file is complete when receivers see
            // it.
            send(intent, "DOWNLOADED");
        } catch (IOException ex) {
            // The message is the exception's class name followed by its message.
            sendError(intent, ex.toString());
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns after the connection was opened.
                connection.disconnect();
            }
        }
    }

    private void sendError(Intent intent, String errorMessage) {
        // A copy of the request plus ERROR_MESSAGE; the request itself is left unchanged.
        Intent i = new Intent(intent);
        i.putExtra("com.zalmeno.nasidaria.offline.extra.ERROR_MESSAGE", errorMessage);
        send(i, "ERROR");
    }

    // Sends the extras of the given intent under the action's name.
    private void send(Intent extras, String action) {
        // Receivers' filters must list CATEGORY_DEFAULT, because an intent matches only a filter
        // that has every one of its categories.
        Intent i = new Intent("com.zalmeno.nasidaria.offline.FileDownloader.broadcast." + action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
