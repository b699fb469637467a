package com.brivoro.KotakBandmp3Offline;

/**
 * The player side of the app. The playlist manager hands it each playlist it loads or expands,
 * which it keeps as the playlist it plays; playback itself is not part of this code.
 */
public class AudioService {

    static volatile Playlist currentPlaylist;

    static void onPlaylistLoaded(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static void onPlaylistExpanded(final Playlist playlist) {
        currentPlaylist = playlist;
    }
}
