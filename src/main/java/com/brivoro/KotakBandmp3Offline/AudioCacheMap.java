package com.brivoro.KotakBandmp3Offline;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache: one CacheItem per track URI, oldest first. Past its capacity the oldest item is
 * dropped, and its file deleted when it was downloaded. The workers write it to a cache file and
 * read it back with save() and load(). Its methods are synchronized, because the saver writes it
 * on a worker thread while the service changes it.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * A shared instance that is never written to.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    CacheEventListener.StatusListener statusListener;
    DeleteListener deleteListener;
    private final int capacity;
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
            if (size() <= AudioCacheMap.this.capacity) {
                return false;
            }
            if (eldest.getValue().downloaded) {
                deleteFile(eldest.getKey(), eldest.getValue().path);
            }
            return true;
        }
    };

    public AudioCacheMap(final int capacity, final DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    private void deleteFile(final String key, final String path) {
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            public final void onDeleted(final boolean success) {
                if (AudioCacheMap.this.deleteListener != null) {
                    AudioCacheMap.this.deleteListener.onDeleted(key, path, success);
                }
            }
        }).execute(path);
    }

    /**
     * The item for the key, added when the map does not hold it yet.
     */
    private CacheItem item(final String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(final String key) {
        return this.items.containsKey(key);
    }

    public synchronized boolean isDownloaded(final String key) {
        return getItem(key).downloaded;
    }

    public synchronized String getPath(final String key) {
        return getItem(key).path;
    }

    public String getFileName(final String key) {
        return new File(getPath(key)).getName();
    }

    public synchronized CacheItem getItem(final String key) {
        final CacheItem item = this.items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized void setDownloaded(final String key, final boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setPath(final String key, final String path) {
        item(key).path = path;
    }

    public synchronized void setProgress(final String key, final int progress) {
        item(key).progress = progress;
    }

    public synchronized void setProgress(final String key, final int progress, final CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Only a change of status is reported to statusListener.
     */
    public synchronized void setStatus(final String key, final CacheItem.Status status) {
        final CacheItem item = item(key);
        if (item.status != status) {
            item.status = status;
            if (this.statusListener != null) {
                this.statusListener.onStatusChanged(key, status);
            }
        }
    }

    /**
     * The folder downloads go to: the Music folder of shared storage.
     */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * A path in getDirectory() named after the last segment of the key's URI.
     */
    public String createPath(final String key) {
        final String name = Uri.parse(key).getLastPathSegment();
        return new File(getDirectory(), name != null ? name : "").getPath();
    }

    /**
     * Puts the other map's items into this one; for a key both hold, the other's item wins.
     */
    public synchronized void merge(final AudioCacheMap other) {
        synchronized (other) {
            this.items.putAll(other.items);
        }
    }

    /**
     * Writes the items, oldest first, as a JSON array to the file of that name in the app's files.
     */
    synchronized void save(final Context context, final String filename) throws IOException {
        final JSONArray json = new JSONArray();
        try {
            for (final Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                final CacheItem item = entry.getValue();
                json.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
                        .put("downloaded", item.downloaded).put("status", item.status.name()).put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map that save() wrote. FileNotFoundException when there is no such file, and
     * IOException when it can't be read as one.
     */
    static AudioCacheMap load(final Context context, final String filename) throws IOException {
        final InputStream in = context.openFileInput(filename);
        try {
            final JSONArray json = new JSONArray(readText(in));
            final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            for (int i = 0; i < json.length(); i++) {
                final JSONObject object = json.getJSONObject(i);
                final CacheItem item = new CacheItem();
                item.path = object.getString("path");
                item.downloaded = object.getBoolean("downloaded");
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                map.items.put(object.getString("key"), item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }

    static String readText(final InputStream in) throws IOException {
        final ByteArrayOutputStream text = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            text.write(buffer, 0, n);
        }
        return text.toString("UTF-8");
    }
}
