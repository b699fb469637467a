package com.brivoro.KotakBandmp3Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PREFIX = PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.brivoro.KotakBandmp3Offline.PlaylistManager.extra.";
    private static final String LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = PREFIX + "broadcast.ERROR";
    private final Context context = Harness.context();
    private Harness broadcasts;

    @Before
    public void listen() {
        this.broadcasts = new Harness(LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR);
    }

    private Intent manager(final String action) {
        return new Intent(PREFIX + action, null, this.context, PlaylistManager.class);
    }

    private PlaylistStatus status() {
        return PlaylistManager.readStatus((ContextWrapper) this.context);
    }

    /** Expands a playlist from four framework arrays and saves it under the file name. */
    private Playlist expandAndSave(final String filename) {
        PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("mix", "Mix").build());
        this.context.startService(manager("action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.imProtocols)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals("mix", this.broadcasts.await(EXPANDED).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(filename, this.broadcasts.await(SAVED).getStringExtra(EXTRA + "FILENAME"));
        return PlaylistManager.getCurrentPlaylist();
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadedBack() {
        final Playlist expanded = expandAndSave("mix.json");
        final String[] files = this.context.getResources().getStringArray(android.R.array.phoneTypes);
        final String[] titles = this.context.getResources().getStringArray(android.R.array.emailAddressTypes);
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(titles[1], expanded.tracks.get(1).title);
        assertEquals("", expanded.tracks.get(files.length - 1).title);
        assertEquals(expanded, AudioService.currentPlaylist);
        assertEquals(PlaylistStatus.SAVED, status());

        PlaylistManager.setCurrentPlaylist(null);
        this.context.startService(PlaylistManager.createLoadIntent(this.context, "mix.json"));
        assertEquals("mix", this.broadcasts.await(LOADED).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        final Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals(loaded, AudioService.currentPlaylist);
        assertEquals(files.length, loaded.tracks.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], loaded.tracks.get(i).file);
            assertEquals(expanded.tracks.get(i).title, loaded.tracks.get(i).title);
        }
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
        expandAndSave("old.json");
        Thread.sleep(20);
        this.context.startService(manager("action.LOAD").putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", this.broadcasts.await(NOT_LOADED).getStringExtra(EXTRA + "STATUS"));

        this.broadcasts.received.clear();
        this.context.startService(PlaylistManager.createLoadIntent(this.context, "absent.json"));
        assertEquals("NOT_FOUND", this.broadcasts.await(NOT_LOADED).getStringExtra(EXTRA + "STATUS"));

        this.context.startService(manager("action.LOAD"));
        assertEquals("ERROR_LOADING", this.broadcasts.await(ERROR).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveAndExpandFailWithoutFileNameOrPlaylist() {
        PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("mix", "Mix").build());
        this.context.startService(manager("action.SAVE"));
        assertEquals("ERROR_SAVING", this.broadcasts.await(ERROR).getStringExtra(EXTRA + "STATUS"));

        this.broadcasts.received.clear();
        PlaylistManager.setCurrentPlaylist(null);
        this.context.startService(manager("action.EXPAND"));
        assertEquals("ERROR_EXPANDING", this.broadcasts.await(ERROR).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    }

    @Test
    public void cancelEndsTheNextLoadAndExpandAsCancelled() {
        PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("mix", "Mix").build());
        Robolectric.buildService(PlaylistManager.class).create()
                .withIntent(manager("action.CANCEL")).startCommand(0, 1)
                .withIntent(PlaylistManager.createLoadIntent(this.context, "absent.json")).startCommand(0, 2)
                .withIntent(manager("action.EXPAND")).startCommand(0, 3)
                .withIntent(PlaylistManager.createLoadIntent(this.context, "absent.json")).startCommand(0, 4);
        assertEquals("CANCELLED_LOADING", this.broadcasts.await(ERROR).getStringExtra(EXTRA + "STATUS"));
        assertNotNull(this.broadcasts.find(ERROR).getStringExtra(EXTRA + "FILENAME"));
        Harness.waitFor(() -> this.broadcasts.received.size() >= 3);
        assertEquals("CANCELLED_EXPANDING", this.broadcasts.received.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_LOADING", this.broadcasts.received.get(2).getStringExtra(EXTRA + "STATUS"));
    }
}
