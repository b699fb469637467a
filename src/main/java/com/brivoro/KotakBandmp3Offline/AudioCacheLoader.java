package com.brivoro.KotakBandmp3Offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by EXTRA_FILENAME and registers its map with AudioCacheService under
 * that name. The result is broadcast as LOADED, FILE_NOT_FOUND, ERROR or CANCELLED.
 */
public class AudioCacheLoader extends IntentService {

    public static final String ACTION_LOADED = "com.brivoro.KotakBandmp3Offline.AudioCacheLoader.broadcast.LOADED";
    public static final String ACTION_FILE_NOT_FOUND = "com.brivoro.KotakBandmp3Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String ACTION_ERROR = "com.brivoro.KotakBandmp3Offline.AudioCacheLoader.broadcast.ERROR";
    public static final String ACTION_CANCELLED = "com.brivoro.KotakBandmp3Offline.AudioCacheLoader.broadcast.CANCELLED";
    public static final String EXTRA_MERGE_AND_DELETE = "com.brivoro.KotakBandmp3Offline.extra.MERGE_AND_DELETE";

    /**
     * Set when the service is stopped, so a load still running is reported as CANCELLED.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        this.stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = ACTION_ERROR;
        try {
            final AudioCacheMap map = AudioCacheMap.load(this, filename);
            if (this.stopped) {
                result = ACTION_CANCELLED;
            } else {
                AudioCacheService.registerCache(filename, map);
                result = ACTION_LOADED;
            }
        } catch (FileNotFoundException e) {
            result = ACTION_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
        }
        final Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        if (intent.hasExtra(EXTRA_MERGE_AND_DELETE)) {
            broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
