package com.brivoro.KotakBandmp3Offline;

/**
 * One cached track: where its file is, whether the file is complete, its status and its progress.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    boolean downloaded;
    Status status = Status.READY;
    int progress;

    /**
     * The item for a key the map does not hold: no path, not downloaded, READY.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
