/*
 * Each download request is handled in onHandleIntent on the IntentService worker thread, and every
 * outcome leaves through broadcast, which forwards to AudioCacheSaver.reply under this class's
 * action prefix. The HTTP status is checked first, then the content type, and only then is the
 * target file opened, so a rejected response never touches TO_PATH. Every early return and every
 * failure still passes the finally block that disconnects the connection.
 */
package com.BeltaVan;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time, asking for ACCEPT_HEADER. It broadcasts
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES of TOTAL_BYTES, every 64 KiB), then DOWNLOADED, or ERROR
 * with ERROR_MESSAGE for an HTTP error, a type in UNACCEPTABLE_MIME_TYPES or a failed transfer.
 * Each broadcast carries the request's extras.
 */
public class FileDownloader extends IntentService {
    /**
     * With the 8192-byte buffer and full reads, PROGRESS goes out at 65536, 131072 and 196608
     * bytes of a 200000-byte file; the last 3392 bytes get no PROGRESS, only DOWNLOADED.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    public FileDownloader() {
        super("FileDownloader");
    }

    private void broadcast(Intent request, String action, String errorMessage) {
        // The request is copied only when an error message is added, so the intent reused for
        // later broadcasts keeps its own extras.
        Intent extras = errorMessage != null ? new Intent(request).putExtra("com.BeltaVan.extra.ERROR_MESSAGE", errorMessage) : request;
        AudioCacheSaver.reply(this, "com.BeltaVan.FileDownloader.broadcast." + action, extras);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        this.broadcast(intent, "DOWNLOADING", null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.BeltaVan.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.BeltaVan.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any 2xx passes; 404 gives 404/100 = 4 and an ERROR such as "HTTP 404 Not Found".
            if (code / 100 != 2) {
                this.broadcast(intent, "ERROR", "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.BeltaVan.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, lowercased: "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg", so list entries match only if they are
            // written that way.
            if (type != null && unacceptableTypes != null && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                this.broadcast(intent, "ERROR", "Unacceptable type " + type);
                return;
            }
            // An unknown length (-1) is sent as 0, for which the notification shows no bar.
            long total = Math.max(connection.getContentLength(), 0);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(intent.getStringExtra("com.BeltaVan.extra.TO_PATH"));
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                long reported = 0;
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    done += count;
                    if (done - reported >= PROGRESS_STEP) {
                        reported = done;
                        // A copy, so the byte counts don't stick to the request that DOWNLOADED
                        // and ERROR reuse.
                        Intent progress = new Intent(intent);
                        progress.putExtra("com.BeltaVan.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.BeltaVan.extra.TOTAL_BYTES", total);
                        this.broadcast(progress, "PROGRESS", null);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            this.broadcast(intent, "DOWNLOADED", null);
        } catch (IOException e) {
            this.broadcast(intent, "ERROR", e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
