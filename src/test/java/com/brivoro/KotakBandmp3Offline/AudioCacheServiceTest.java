/*
 * Robolectric tests of AudioCacheService's item map, status broadcasts, file deletion and eviction
 * past capacity, using a service that Harness starts and binds before each test. downloadedFile
 * puts a real empty file in the cache folder and marks its key downloaded, so the delete and
 * eviction tests can check that the file on disk is removed.
 */
package com.brivoro.KotakBandmp3Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String KEY = "http://example.com/music/first.mp3";
    private final Context context = Harness.context();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void start() {
        this.controller = Harness.startCacheService();
        this.service = Harness.bind(this.controller);
    }

    /** A downloaded item whose path is a file in the cache folder that exists. */
    private File downloadedFile(final String key) throws Exception {
        // createPath gives the key's location in the cache folder, and createNewFile returning
        // true proves no file was there before.
        final File file = new File(this.service.cacheMap.createPath(key));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        this.service.cacheMap.setPath(key, file.getPath());
        this.service.setDownloaded(key, true);
        return file;
    }

    @Test
    public void startedServiceAnswersBoundClientAndBroadcastsStatusChanges() {
        // The service has created an audio_cache notification channel by the time it is started.
        assertNotNull(this.context.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
        final Harness broadcasts = new Harness(AudioCacheService.ACTION_STATUS_CHANGE);
        this.service.setDownloaded(KEY, true);
        this.service.setStatus(KEY, CacheItem.Status.QUEUED);
        this.service.setProgress(KEY, 40, CacheItem.Status.QUEUED);
        final Intent change = broadcasts.await(AudioCacheService.ACTION_STATUS_CHANGE);
        assertEquals("QUEUED", change.getStringExtra(AudioCacheService.EXTRA_STATUS));
        assertEquals(KEY, change.getStringExtra(AudioCacheService.EXTRA_FILE));
        // A count of 1 shows that only one of the three calls above led to a status-change
        // broadcast.
        assertEquals(1, broadcasts.received.size());
        assertTrue(this.service.contains(KEY));
        assertTrue(this.service.isDownloaded(KEY));
        assertEquals(40, this.service.getItem(KEY).progress);
        assertFalse(this.service.contains("http://example.com/unknown.mp3"));
        assertFalse(this.service.isDownloaded("http://example.com/unknown.mp3"));
        // getItem on an unknown key returns an item with READY status rather than null.
        assertEquals(CacheItem.Status.READY, this.service.getItem("http://example.com/unknown.mp3").status);
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        final File file = downloadedFile(KEY);
        final Harness broadcasts = new Harness(AudioCacheService.ACTION_DELETED, AudioCacheService.ACTION_ERROR);
        // The delete request goes through a start intent, and its result arrives as ACTION_DELETED
        // with both the key and the removed path.
        this.controller.withIntent(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, KEY)).startCommand(0, 2);
        final Intent deleted = broadcasts.await(AudioCacheService.ACTION_DELETED);
        assertEquals(KEY, deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(file.getPath(), deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(file.exists());
        assertFalse(this.service.isDownloaded(KEY));
        // After the delete, getItem reports READY, as it does for a key never downloaded.
        assertEquals(CacheItem.Status.READY, this.service.getItem(KEY).status);

        // A folder that holds a file can't be deleted.
        final String key = "http://example.com/music/folder";
        final File folder = new File(this.service.cacheMap.createPath(key));
        assertTrue(new File(folder, "inside").mkdirs());
        this.service.cacheMap.setPath(key, folder.getPath());
        this.service.setDownloaded(key, true);
        this.controller.withIntent(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, key)).startCommand(0, 3);
        final Intent error = broadcasts.await(AudioCacheService.ACTION_ERROR);
        assertEquals(key, error.getStringExtra(AudioCacheService.EXTRA_FILE));
        // The error text comes from the unable_to_delete_file string with the folder path filled
        // in, and the key stays downloaded.
        assertEquals(this.context.getString(R.string.unable_to_delete_file, folder.getPath()), error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        assertTrue(this.service.isDownloaded(key));
    }

    @Test
    public void mapPastItsCapacityDeletesTheOldestFile() throws Exception {
        final File file = downloadedFile(KEY);
        final Harness broadcasts = new Harness(AudioCacheService.ACTION_DELETED);
        // KEY is added first, so it is the oldest entry once the loop adds defaultCacheSize more
        // keys; it is evicted and its file deleted.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            this.service.setDownloaded("http://example.com/music/" + i + ".mp3", false);
        }
        final Intent deleted = broadcasts.await(AudioCacheService.ACTION_DELETED);
        assertEquals(KEY, deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(file.getPath(), deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(file.exists());
        assertFalse(this.service.contains(KEY));
        // The first loop key is the next oldest and is kept, so only one entry is evicted.
        assertTrue(this.service.contains("http://example.com/music/0.mp3"));
    }
}
