package com.brivoro.KotakBandmp3Offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under EXTRA_FILENAME to the cache file of that
 * name. It is started in the foreground, and broadcasts SAVED, ERROR or CANCELLED.
 */
public class AudioCacheSaver extends IntentService {

    public static final String ACTION_SAVED = "com.brivoro.KotakBandmp3Offline.AudioCacheSaver.broadcast.SAVED";
    public static final String ACTION_ERROR = "com.brivoro.KotakBandmp3Offline.AudioCacheSaver.broadcast.ERROR";
    public static final String ACTION_CANCELLED = "com.brivoro.KotakBandmp3Offline.AudioCacheSaver.broadcast.CANCELLED";

    /**
     * Set when the service is stopped, so a save not yet written is reported as CANCELLED.
     */
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that a cache file worker shows while it runs in the foreground, on the
     * channel that AudioCacheService creates.
     */
    static Notification notification(final Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done).setOngoing(true).setShowWhen(false).build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, notification(this));
    }

    @Override
    public void onDestroy() {
        this.stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = ACTION_ERROR;
        if (this.stopped) {
            result = ACTION_CANCELLED;
        } else if (map != null) {
            try {
                map.save(this, filename);
                result = ACTION_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
