/*
 * Robolectric tests that start and bind AudioCacheService through Harness before each test, then
 * drive it with start intents, direct calls and local broadcasts. Each Harness is built with the
 * broadcast actions it collects and is created before the step that triggers them, and await
 * returns the intent received for a given action. The tests check the broadcasts' extras as well
 * as what ends up in files and in the service's map.
 */
package com.brivoro.KotakBandmp3Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Saving, loading and merging cache files, and recording a download in another cache file.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {

    private static final String KEY = "http://example.com/music/first.mp3";
    private final Context context = Harness.context();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    /**
     * Runs before each test, so every test gets its own controller and bound service.
     */
    @Before
    public void start() {
        this.controller = Harness.startCacheService();
        this.service = Harness.bind(this.controller);
    }

    @Test
    public void savedCacheLoadsBackWhenSwitchedTo() {
        // Two entries with different statuses, so the reload below must restore each item's own
        // status.
        this.service.setDownloaded(KEY, true);
        this.service.setStatus(KEY, CacheItem.Status.DOWNLOADED);
        this.service.setStatus("http://example.com/music/second.mp3", CacheItem.Status.ERROR);
        final Harness broadcasts = new Harness(AudioCacheService.ACTION_SAVED, AudioCacheService.ACTION_LOADED);
        this.controller.withIntent(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "saved")).startCommand(0, 2);
        assertEquals("saved", broadcasts.await(AudioCacheService.ACTION_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(this.context.getFileStreamPath("saved").exists());

        // A load of a file that is not current registers its map and ends, so it can run again.
        final Harness loads = new Harness(AudioCacheLoader.ACTION_LOADED);
        // With ids 3 and 4 the wait targets 1 and then 2 loader broadcasts, so each load must
        // finish before the next start.
        for (final int id : new int[] {3, 4}) {
            this.controller.withIntent(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "saved")).startCommand(0, id);
            Harness.waitFor(() -> loads.received.size() == id - 2);
        }
        // Loading a file that is not current sends only the loader's broadcast, never the
        // service's ACTION_LOADED.
        assertNull(broadcasts.find(AudioCacheService.ACTION_LOADED));

        AudioCacheService.registerCache("saved", null);
        // Right after switchCache the key is absent, and it shows up only once ACTION_LOADED
        // arrives, so the switch fills the map asynchronously from the saved file.
        this.service.switchCache("saved", false);
        assertFalse(this.service.contains(KEY));
        assertEquals("saved", broadcasts.await(AudioCacheService.ACTION_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(this.service.isDownloaded(KEY));
        assertEquals(CacheItem.Status.DOWNLOADED, this.service.getItem(KEY).status);
        assertEquals(CacheItem.Status.ERROR, this.service.getItem("http://example.com/music/second.mp3").status);
    }

    @Test
    public void missingOrUnreadableCacheFileIsAnError() throws Exception {
        final Harness broadcasts = new Harness(AudioCacheService.ACTION_ERROR, AudioCacheLoader.ACTION_ERROR);
        // Switching to a file that was never written yields the service's error broadcast.
        this.service.switchCache("missing", false);
        assertNotNull(broadcasts.await(AudioCacheService.ACTION_ERROR));

        this.context.openFileOutput("broken", Context.MODE_PRIVATE).write("not a cache".getBytes("UTF-8"));
        this.controller.withIntent(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "broken")).startCommand(0, 2);
        // Text that is not a cache file makes the loader broadcast its own error with the filename
        // and register no cache under that name.
        assertEquals("broken", broadcasts.await(AudioCacheLoader.ACTION_ERROR).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertNull(AudioCacheService.getCache("broken"));
    }

    @Test
    public void mergeAndDeleteAdoptsTheOtherFile() throws Exception {
        final AudioCacheMap other = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        other.setDownloaded(KEY, true);
        other.save(this.context, "other");
        // The service's own QUEUED entry must survive the merge, while the other file adds KEY as
        // downloaded.
        this.service.setStatus("http://example.com/music/second.mp3", CacheItem.Status.QUEUED);
        final Harness broadcasts = new Harness(AudioCacheService.ACTION_LOADED);
        // The loader is started directly with the merge-and-delete flag, not through
        // AudioCacheService.
        this.context.startService(new Intent(this.context, AudioCacheLoader.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "other").putExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, true));
        assertEquals("other", broadcasts.await(AudioCacheService.ACTION_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(this.service.isDownloaded(KEY));
        assertEquals(CacheItem.Status.QUEUED, this.service.getItem("http://example.com/music/second.mp3").status);
        // The file is removed after ACTION_LOADED is sent, so the test polls for its absence.
        Harness.waitFor(() -> !this.context.getFileStreamPath("other").exists());
        // The deleted file is recorded under a preference key made of notfound_ and its filename.
        assertTrue(this.context.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_other", false));
        assertNull(AudioCacheService.getCache("other"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        final Harness broadcasts = new Harness(AudioCacheService.ACTION_DOWNLOADED);
        // A download broadcast shaped like one from FileDownloader, naming the cache file
        // elsewhere instead of the current one.
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent(FileDownloader.ACTION_DOWNLOADED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, KEY)
                .putExtra(AudioCacheService.EXTRA_TO_PATH, "/music/first.mp3")
                .putExtra(AudioCacheUpdater.EXTRA_AUDIO_CACHE_FILENAME, "elsewhere"));
        final Intent downloaded = broadcasts.await(AudioCacheService.ACTION_DOWNLOADED);
        assertEquals(KEY, downloaded.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals("/music/first.mp3", downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        final AudioCacheMap elsewhere = AudioCacheMap.load(this.context, "elsewhere");
        assertTrue(elsewhere.isDownloaded(KEY));
        assertEquals("/music/first.mp3", elsewhere.getPath(KEY));
        assertEquals(CacheItem.Status.DOWNLOADED, elsewhere.getItem(KEY).status);
        // The record goes to the named file only; the service's current map never gains KEY.
        assertFalse(this.service.contains(KEY));
    }
}
