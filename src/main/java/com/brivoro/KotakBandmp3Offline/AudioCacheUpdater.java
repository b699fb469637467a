package com.brivoro.KotakBandmp3Offline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: SET_DOWNLOADED marks
 * KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME and writes that file. It is started in
 * the foreground, and broadcasts SAVED, ERROR or CANCELLED with the key.
 */
public class AudioCacheUpdater extends IntentService {

    public static final String ACTION_SET_DOWNLOADED = "com.brivoro.KotakBandmp3Offline.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String ACTION_SAVED = "com.brivoro.KotakBandmp3Offline.AudioCacheUpdater.broadcast.SAVED";
    public static final String ACTION_ERROR = "com.brivoro.KotakBandmp3Offline.AudioCacheUpdater.broadcast.ERROR";
    public static final String ACTION_CANCELLED = "com.brivoro.KotakBandmp3Offline.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.brivoro.KotakBandmp3Offline.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.brivoro.KotakBandmp3Offline.extra.KEY";
    public static final String EXTRA_PATH = "com.brivoro.KotakBandmp3Offline.extra.PATH";
    public static final String EXTRA_AUTOPLAY = "com.brivoro.KotakBandmp3Offline.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.brivoro.KotakBandmp3Offline.extra.AUTOPLAY_INTENT";

    /**
     * Set when the service is stopped, so an update not yet written is reported as CANCELLED.
     */
    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    public void onDestroy() {
        this.stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);
        final Intent broadcast = new Intent(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            if (this.stopped) {
                broadcast.setAction(ACTION_CANCELLED);
            } else {
                map.setDownloaded(key, true);
                map.setPath(key, path);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.save(this, filename);
                broadcast.setAction(ACTION_SAVED);
                broadcast.putExtra(EXTRA_PATH, path);
                broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
                broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
