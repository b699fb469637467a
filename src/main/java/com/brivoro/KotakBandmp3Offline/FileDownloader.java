package com.brivoro.KotakBandmp3Offline;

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
 * Fetches EXTRA_FROM_URI over http(s) into EXTRA_TO_PATH, one download at a time. It broadcasts
 * DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED, each with the start intent's extras.
 */
public class FileDownloader extends IntentService {

    public static final String ACTION_DOWNLOADING = "com.brivoro.KotakBandmp3Offline.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_PROGRESS = "com.brivoro.KotakBandmp3Offline.FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_DOWNLOADED = "com.brivoro.KotakBandmp3Offline.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_ERROR = "com.brivoro.KotakBandmp3Offline.FileDownloader.broadcast.ERROR";
    public static final String ACTION_CANCELLED = "com.brivoro.KotakBandmp3Offline.FileDownloader.broadcast.CANCELLED";
    public static final String EXTRA_ACCEPT_HEADER = "com.brivoro.KotakBandmp3Offline.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.brivoro.KotakBandmp3Offline.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_PROGRESS_BYTES = "com.brivoro.KotakBandmp3Offline.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.brivoro.KotakBandmp3Offline.extra.TOTAL_BYTES";

    /**
     * Set when the service is stopped, so a download still running ends as CANCELLED.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        this.stopped = true;
        super.onDestroy();
    }

    private Intent broadcast(final Intent start, final String action) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(start);
        return intent;
    }

    private void send(final Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        send(broadcast(intent, ACTION_DOWNLOADING));
        // Set once the file is opened for writing: from then on a failed download removes it.
        File written = null;
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            try {
                final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                final int code = connection.getResponseCode();
                if (code < 200 || code > 299) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                final String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
                final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (unacceptable != null && unacceptable.contains(type)) {
                    throw new IOException("Unacceptable content type " + type);
                }
                final long total = Math.max(connection.getContentLength(), 0);
                final InputStream in = connection.getInputStream();
                final OutputStream out = new FileOutputStream(file);
                written = file;
                try {
                    final byte[] buffer = new byte[65536];
                    long bytes = 0;
                    for (int n; !this.stopped && (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        bytes += n;
                        send(broadcast(intent, ACTION_PROGRESS).putExtra(EXTRA_PROGRESS_BYTES, bytes).putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            if (!this.stopped) {
                send(broadcast(intent, ACTION_DOWNLOADED));
                return;
            }
            file.delete();
            send(broadcast(intent, ACTION_CANCELLED));
        } catch (IOException e) {
            if (written != null) {
                written.delete();
            }
            send(broadcast(intent, ACTION_ERROR).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage())));
        }
    }
}
