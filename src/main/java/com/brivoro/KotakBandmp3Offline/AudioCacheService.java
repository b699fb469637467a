/*
 * Runs an Android service that holds one live AudioCacheMap of audio items keyed by source URI,
 * starts downloads, loads and saves through other services, and follows their results through
 * in-process local broadcasts. Callers reach it either with intents handled in onStartCommand or
 * through the binder; download() and delete() change item state, and four receivers registered in
 * onCreate react to FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater
 * broadcasts. Shared state includes cacheMap, currentFile, the pending-download set, the
 * activeDownloads counter behind the foreground notification, and the savingFile, loadingFile and
 * queuedFile names that let replies be matched to requests. A static registry hands maps to other
 * services by file name. Status changes stamp lastChangeTime and confirmed saves stamp
 * lastSaveTime, so conditional saves write only after a change.
 */
package com.brivoro.KotakBandmp3Offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Instance state lives between onCreate and onDestroy. onDestroy starts a save if something
 * changed and detaches the listeners before it nulls cacheMap, and the null checks in the public
 * accessors cover calls that arrive after that.
 */
public class AudioCacheService extends Service
                            implements CacheEventListener {


    /**
     * Writes the live map under currentFile only when a status change came after the last
     * confirmed save. startSaving ignores an empty name, so nothing is written while currentFile
     * is still empty, before switchCache has chosen a file.
     */
    private void saveCurrentCache() {
        if ( hasChangesSinceSave() ) {
            startSaving(this.currentFile, this.cacheMap);
        }
    }

    /**
     * Set in onCreate. Every outgoing broadcast and every receiver registration goes through it,
     * so these messages stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager = null;
    /**
     * Name of the cache file that the live map belongs to, empty until switchCache sets it. It is
     * the fallback name for SAVE_CACHE and LOAD_CACHE. download() also sends it along so that
     * downloader results can be matched to the map that is live now.
     */
    String currentFile = "";
    /**
     * Given to every AudioCacheMap this service builds or adopts. Deletions driven by the map then
     * report as ACTION_DELETED on success, or as ACTION_ERROR with the path inside the message on
     * failure.
     */
    private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {
        public final void onDeleted(final String key, final String path, final boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, path);
                return;
            }
            AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * This initializer must stay below cacheDeleteListener. Field initializers run in textual
     * order, so if it were placed above, the map would receive a null listener. Because of this
     * initializer the map already exists when onCreate runs.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), this.cacheDeleteListener);


    /**
     * Capacity given to every AudioCacheMap this service creates: in the field initializer, in
     * onCreate and in switchCache.
     */
    static int defaultCacheSize() {
        return 1024;
    }


    /**
     * The accessors below delegate to cacheMap. While cacheMap is null, which is the case after
     * onDestroy, they return false or an empty string.
     */
    public boolean contains(final String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.contains(key);
        }
        return false;
    }

    public boolean isDownloaded(final String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.isDownloaded(key);
        }
        return false;
    }

    /**
     * Returns the stored target path even before the file is downloaded, because download() stores
     * the path before it starts FileDownloader.
     */
    public String getPath(final String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getPath(key);
        }
        return "";
    }

    public String getFileName(final String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getFileName(key);
        }
        return "";
    }


    /**
     * This returns true only for a non-empty key whose item is marked downloaded. It still returns
     * true if the stored path is empty, even though nothing is changed then.
     */
    public boolean delete(final String key) {
        if (this.cacheMap != null) {
            if (key != null) {
                if (key.length() > 0) {
                    if (this.cacheMap.isDownloaded(key)) {
                        final String path = this.cacheMap.getPath(key);
                        if (path != null && path.length() > 0) {
                            // When the file is present, the delete runs asynchronously through
                            // FileDeleteTask and the map changes only in the callback. The method
                            // returns true before that outcome is known.
                            if (new File(path).exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    public final void onDeleted(final boolean success) {
                                        if (success) {
                                            // On success the item goes back to READY with
                                            // downloaded cleared. A later download() then fetches
                                            // the file again instead of reporting
                                            // ALREADY_IN_CACHE.
                                            AudioCacheService.this.cacheMap.setDownloaded(key, false);
                                            AudioCacheService.this.cacheMap.setStatus(key, CacheItem.Status.READY);
                                            AudioCacheService.this.broadcastDeleted(key, path);
                                            return;
                                        }
                                        AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                    }
                                }).execute(path);
                            } else {
                                // A missing file counts as already deleted: the flags are reset
                                // and no DELETED broadcast is sent.
                                this.cacheMap.setDownloaded(key, false);
                                this.cacheMap.setStatus(key, CacheItem.Status.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Action names accepted by onStartCommand. START does nothing more than start the service,
     * which runs onCreate and registers the receivers.
     */
    public static final String ACTION_START = "com.brivoro.KotakBandmp3Offline.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.brivoro.KotakBandmp3Offline.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.brivoro.KotakBandmp3Offline.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.brivoro.KotakBandmp3Offline.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.brivoro.KotakBandmp3Offline.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.brivoro.KotakBandmp3Offline.AudioCache.action.DELETE";
    public static final String EXTRA_FILENAME = "com.brivoro.KotakBandmp3Offline.extra.FILENAME";

    /**
     * When true, SAVE_CACHE is skipped unless hasChangesSinceSave() holds. When the extra is
     * absent it reads as false and the save always starts.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.brivoro.KotakBandmp3Offline.extra.ONLY_IF_CHANGED";
    /**
     * Actions of the local broadcasts this service sends, each with category DEFAULT. SAVED,
     * LOADED and CANCELLED carry EXTRA_FILENAME. DOWNLOADING, ALREADY_IN_CACHE, DOWNLOADED and
     * DELETED carry EXTRA_FROM_URI and EXTRA_TO_PATH. ERROR carries EXTRA_FILE and sometimes
     * EXTRA_ERROR_MESSAGE.
     */
    public static final String ACTION_SAVED = "com.brivoro.KotakBandmp3Offline.AudioCache.broadcast.SAVED";
    public static final String ACTION_CANCELLED = "com.brivoro.KotakBandmp3Offline.AudioCache.broadcast.CANCELLED";
    public static final String ACTION_LOADED = "com.brivoro.KotakBandmp3Offline.AudioCache.broadcast.LOADED";
    public static final String ACTION_ERROR = "com.brivoro.KotakBandmp3Offline.AudioCache.broadcast.ERROR";
    public static final String ACTION_DOWNLOADING = "com.brivoro.KotakBandmp3Offline.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_ALREADY_IN_CACHE = "com.brivoro.KotakBandmp3Offline.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_DOWNLOADED = "com.brivoro.KotakBandmp3Offline.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_DELETED = "com.brivoro.KotakBandmp3Offline.AudioCache.broadcast.DELETED";

    /**
     * Sent once for each status change the live map reports, with EXTRA_STATUS holding the enum
     * name and EXTRA_FILE holding the key.
     */
    public static final String ACTION_STATUS_CHANGE = "com.brivoro.KotakBandmp3Offline.AudioCache.broadcast.STATUS_CHANGE";


    /**
     * The source URI is also the item key everywhere: in DOWNLOAD and DELETE intents, in
     * FileDownloader broadcasts and in the result broadcasts.
     */
    public static final String EXTRA_FROM_URI = "com.brivoro.KotakBandmp3Offline.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.brivoro.KotakBandmp3Offline.extra.TO_PATH";
    public static final String EXTRA_STATUS = "com.brivoro.KotakBandmp3Offline.extra.STATUS";
    public static final String EXTRA_FILE = "com.brivoro.KotakBandmp3Offline.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.brivoro.KotakBandmp3Offline.extra.ERROR_MESSAGE";
    /**
     * Static, so it outlives any single service instance. It is created lazily by registerCache
     * and is never reset here. startSaving registers the map under its file name just before it
     * starts AudioCacheSaver with that same name.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    private NotificationManager notificationManager;
    /**
     * Each download() that starts FileDownloader raises this by one. Terminal download events
     * lower it, and it is clamped at 0. Reaching 0 saves the cache and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Built once by notificationBuilder() and then reused, so progress updates rebuild the same
     * notification with new text and progress.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys that have a download started by download() or reported as DOWNLOADING. The set becomes
     * null rather than empty once the last key leaves, which is why isPendingDownload checks for
     * null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Wall-clock stamps compared by hasChangesSinceSave. Example: a change at 5000 and a save at
     * 7000 give 5000 > 7000, which is false, so there is nothing to save; a later change at 9000
     * makes it true again.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, or empty when none is running. startSaving skips a name equal to
     * it, and saver broadcasts for any other name are ignored.
     */
    private String savingFile;
    /**
     * Name of the load in flight, or empty when none is running. startLoading skips a name equal
     * to it, and loader replies are matched against it.
     */
    private String loadingFile;
    /**
     * A file to load once the current save ends. Each saver outcome for savingFile starts loading
     * it and then clears it. startLoading and a matching LOADED broadcast also clear it.
     */
    private String queuedFile;

    /**
     * Pairs each counter increment with startForeground on one fixed notification id, so several
     * downloads share a single notification. The receivers call stopForeground(true) when the
     * counter falls back to 0.
     */
    private void showDownloadNotification(final Notification notification) {
        ++this.activeDownloads;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    public void setProgress(final String key, final int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(key, progress);
        }
    }

    public void setProgress(final String key, final int progress, final CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(key, progress, status);
        }
    }

    public void setStatus(final String key, final CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(key, status);
        }
    }

    /**
     * Short form with no overwrite, no autoplay and no PendingIntent, so a file that is already
     * downloaded and still present is reported as ALREADY_IN_CACHE instead of being fetched again.
     */
    public boolean download(final String key) {
        return this.download(key, false, false, null);
    }

    public void setDownloaded(final String key, final boolean downloaded) {
        if (this.cacheMap != null) {
            this.cacheMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * Bound clients receive a ServiceBinder built around this instance, which gives them access to
     * the public methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }
    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }
    /**
     * Null or empty names are ignored. A null map removes the entry, so registerCache(name, null)
     * unregisters that name. The map itself is created on first use.
     */
    public static void registerCache(final String name, final AudioCacheMap audioCacheMap) {
        if (name != null && name.length() > 0) {
            if (AudioCacheService.cacheRegistry == null) {
                AudioCacheService.cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (audioCacheMap != null) {
                AudioCacheService.cacheRegistry.put(name, audioCacheMap);
            }
            else {
                AudioCacheService.cacheRegistry.remove(name);
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unknown name, and before anything has been
     * registered.
     */
    public static AudioCacheMap getCache(final String name) {
        if (name != null && name.length() > 0 && AudioCacheService.cacheRegistry != null) {
            return AudioCacheService.cacheRegistry.get(name);
        }
        return null;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. IMPORTANCE_LOW and VISIBILITY_SECRET keep
        // the channel quiet and hidden on the lock screen. The id "audio_cache" must match the one used in notificationBuilder().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // A map already built by the field initializer is kept; only a null map or the shared
        // EMPTY map is replaced.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(defaultCacheSize(), this.cacheDeleteListener);
        }
        // Status changes reach cacheStatusListener only from this point on. The listener
        // broadcasts through localBroadcastManager, which is set just above.
        this.cacheMap.statusListener = this.cacheStatusListener;
        // Each receiver is registered only if it is absent. onDestroy unregisters each one and
        // nulls it, which lets a later onCreate register it again.
        if (this.downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.brivoro.KotakBandmp3Offline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.brivoro.KotakBandmp3Offline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.brivoro.KotakBandmp3Offline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.brivoro.KotakBandmp3Offline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.brivoro.KotakBandmp3Offline.FileDownloader.broadcast.ERROR");
            // An intent matches only if the filter lists every category the intent carries, so
            // broadcasts that add DEFAULT, as this service's own broadcasts do, still match.
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
        }
        if (this.saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.brivoro.KotakBandmp3Offline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.brivoro.KotakBandmp3Offline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.brivoro.KotakBandmp3Offline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter);
            // savingFile starts empty, so the first startSaving call for any non-empty name goes
            // ahead.
            this.savingFile = "";
        }
        if (this.loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.brivoro.KotakBandmp3Offline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.brivoro.KotakBandmp3Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.brivoro.KotakBandmp3Offline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.brivoro.KotakBandmp3Offline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
            this.loadingFile = "";
        }
        if (this.updaterReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.brivoro.KotakBandmp3Offline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.brivoro.KotakBandmp3Offline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.brivoro.KotakBandmp3Offline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.localBroadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
        }
    }
    @Override
    public void onTaskRemoved(final Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public void onDestroy() {
        // Receivers are removed first, so no late broadcast reaches the map while the service is
        // shutting down.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // The save starts before cacheMap is nulled. startSaving registers this map under
        // currentFile, and the static registry keeps a reference to it after this field is
        // cleared.
        this.saveCurrentCache();
        if (this.cacheMap != null) {
            // Listeners are detached because the map may stay in the static registry and would
            // otherwise call back into a destroyed service.
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }
    /**
     * START_NOT_STICKY means the system does not restart the service with a null intent after
     * killing it. SET_ITEM and unknown actions are accepted but do nothing.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        if (action.equals(AudioCacheService.ACTION_START)) {
            // Starting the service is all this action does.
        }
        else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            // A missing or empty EXTRA_FILENAME falls back to currentFile. If both are empty,
            // saveCache gets an empty name and startSaving does nothing.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (this.currentFile != null && this.currentFile.length() > 0) {
                    filename = this.currentFile;
                }
            }
            // Example: with ONLY_IF_CHANGED true, lastChangeTime 5000 and lastSaveTime 7000, the
            // save is skipped. With ONLY_IF_CHANGED false, the save starts regardless.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || this.hasChangesSinceSave()) {
                this.saveCache(filename);
            }
        }
        else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (this.currentFile != null && this.currentFile.length() > 0) {
                    filename = this.currentFile;
                }
            }
            // startLoading skips an empty name and a name that is already loading.
            this.startLoading(filename);
        }
        else if (!action.equals(AudioCacheService.ACTION_SET_ITEM)) {
            if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
                // OVERWRITE, AUTOPLAY and AUTOPLAY_INTENT are optional extras. The two booleans
                // default to false and the PendingIntent may be null.
                this.download(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI), intent.getBooleanExtra("com.brivoro.KotakBandmp3Offline.extra.OVERWRITE", false), intent.getBooleanExtra("com.brivoro.KotakBandmp3Offline.extra.AUTOPLAY", false), intent.getParcelableExtra("com.brivoro.KotakBandmp3Offline.extra.AUTOPLAY_INTENT"));
            }
            else if (action.equals(AudioCacheService.ACTION_DELETE)) {
                // The boolean result of delete is discarded here.
                this.delete(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Sets loadingFile before it starts AudioCacheLoader so that the loader receiver can match the
     * reply. A queued request for the same name is cleared because this load now serves it.
     */
    final void startLoading(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFile)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
            this.loadingFile = filename;
            this.startService(intent);
            if (filename.equals(this.queuedFile)) {
                this.queuedFile = "";
            }
        }
    }

    final boolean isPendingDownload(final String key) {
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    /**
     * Creates the set on first use. A Set keeps one entry per key, so repeated DOWNLOADING
     * broadcasts for a key leave a single entry.
     */
    private void addPendingDownload(final String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(key);
    }

    final void broadcastDownloaded(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_DOWNLOADED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_DELETED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_ALREADY_IN_CACHE);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_LOADED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty EXTRA_FILE and no message. It is used for failed loads and
     * saves, and for downloader errors that carry no text.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error tied to one key, with text meant for display. It is used for failed deletions and for
     * downloader errors that carry a message.
     */
    final void broadcastErrorMessage(final String key, final String message) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(AudioCacheService.EXTRA_FILE, key);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled loads and cancelled saves, so receivers can tell them apart only by
     * the file name.
     */
    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_CANCELLED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Registers the map under the file name before it starts AudioCacheSaver, so the map can be
     * looked up by the name sent in EXTRA_FILENAME. A second request for the name already being
     * saved is dropped, not queued.
     */
    private void startSaving(final String filename, final AudioCacheMap audioCacheMap) {
        if (filename != null && filename.length() > 0) {
            if (audioCacheMap != null) {
                if (!filename.equals(this.savingFile)) {
                    final Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerCache(filename, audioCacheMap);
                    intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                    this.savingFile = filename;
                    // From API 26 this uses startForegroundService, which requires the started
                    // service to call startForeground soon after it starts.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    private void broadcastDownloading(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_DOWNLOADING);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A key that is already pending returns true at once and posts no second notification.
     * Otherwise the notification is posted and the counter raised only when a download is started.
     */
    public boolean download(final String key, final boolean overwrite, final boolean autoplay, final PendingIntent pendingIntent) {
        if (this.isPendingDownload(key)) {
            return true;
        }
        if (this.cacheMap != null && key != null && key.length() > 0) {
            // With overwrite false, an item marked as downloaded whose file still exists stops
            // here with READY and ALREADY_IN_CACHE. An item marked as downloaded whose file is
            // gone falls through and is downloaded again.
            if (!overwrite && this.cacheMap.isDownloaded(key)) {
                final String path = this.cacheMap.getPath(key);
                if (new File(path).exists()) {
                    this.cacheMap.setStatus(key, CacheItem.Status.READY);
                    this.broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
            // Without a network the method returns false and leaves the item status as it was.
            if (NetworkUtils.isAvailable()) {
                this.cacheMap.setStatus(key, CacheItem.Status.QUEUED);
                // The result of mkdirs is not checked; it returns false when the directory already
                // exists, and that case is fine here.
                new File(this.cacheMap.getDirectory()).mkdirs();
                // The target path is created and stored in the map before the download starts, so
                // getPath already returns it while the file is downloading.
                final String path = this.cacheMap.createPath(key);
                this.cacheMap.setPath(key, path);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
                intent.putExtra(AudioCacheService.EXTRA_TO_PATH, this.cacheMap.getPath(key));
                intent.putExtra("com.brivoro.KotakBandmp3Offline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.brivoro.KotakBandmp3Offline.extra.AUTOPLAY", autoplay);
                // currentFile travels with the request and comes back in the FileDownloader
                // broadcasts. The receiver uses it to decide whether a result belongs to the map
                // that is live now.
                intent.putExtra("com.brivoro.KotakBandmp3Offline.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                intent.putExtra("com.brivoro.KotakBandmp3Offline.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.brivoro.KotakBandmp3Offline.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // FileDownloader always receives OVERWRITE as false. The caller's flag only
                // decides whether the cached-file check above is skipped.
                intent.putExtra("com.brivoro.KotakBandmp3Offline.extra.OVERWRITE", false);
                final ArrayList<String> list = new ArrayList<String>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.brivoro.KotakBandmp3Offline.extra.UNACCEPTABLE_MIME_TYPES", list);
                // Posting the notification, raising the counter and marking the key pending happen
                // together. Because isPendingDownload is checked on entry, a second call for the
                // same key returns true without a second increment.
                this.showDownloadNotification(this.notificationBuilder().setContentText("").build());
                this.startService(intent);
                this.addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    public String getDirectory() {
        if (this.cacheMap != null) {
            return this.cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Returns CacheItem.empty() rather than null when cacheMap is null, as it is after onDestroy.
     */
    public CacheItem getItem(final String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Makes the registered map for filename the live one, optionally merging it with the current
     * map. When no map is registered, it installs a fresh empty map, registers it and starts
     * loading the file. currentFile changes in every case, so the later LOADED reply for that name
     * is treated as current.
     */
    final void switchCache(final String filename, final boolean merge) {
        final AudioCacheMap cache = getCache(filename);
        if (cache != null) {
            cache.deleteListener = this.cacheDeleteListener;
            cache.statusListener = this.cacheStatusListener;
            if (merge) {
                if (this.cacheMap != null) {
                    if (cache != this.cacheMap) {
                        // merge is called on the incoming map with the outgoing map as its
                        // argument, and a map is never merged with itself.
                        cache.merge(this.cacheMap);
                    }
                }
            }
            this.cacheMap = cache;
        }
        else {
            this.cacheMap = new AudioCacheMap(defaultCacheSize(), this.cacheDeleteListener);
            this.cacheMap.statusListener = this.cacheStatusListener;
            registerCache(filename, this.cacheMap);
            this.startLoading(filename);
        }
        this.currentFile = filename;
    }
    /**
     * Every status change from the live map stamps lastChangeTime, which hasChangesSinceSave
     * compares. The change then goes out as STATUS_CHANGE and, when statusListener is set, to that
     * listener as well.
     */
    private CacheEventListener.StatusListener cacheStatusListener = new CacheEventListener.StatusListener() {
        public final void onStatusChanged(final String key, final CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction(AudioCacheService.ACTION_STATUS_CHANGE);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
            intent.putExtra(AudioCacheService.EXTRA_FILE, key);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, status);
            }
        }
    };
    private CacheEventListener.StatusListener statusListener;

    /**
     * Created on first use. setOngoing keeps the notification from being swiped away while
     * downloads run, and setOnlyAlertOnce keeps progress updates silent.
     */
    private NotificationCompat.Builder notificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * The comparison is strictly greater, so a change stamped in the same millisecond as the save
     * counts as saved. Both stamps start at 0, so a fresh service reports no changes.
     */
    private boolean hasChangesSinceSave() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Handles replies from AudioCacheUpdater about downloads that were handed off for cache files
     * other than the live one. SAVED completes the download and broadcasts DOWNLOADED; CANCELLED
     * and ERROR only release the counter for a pending key.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            String path;
            if ("com.brivoro.KotakBandmp3Offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.brivoro.KotakBandmp3Offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    path = intent.getStringExtra("com.brivoro.KotakBandmp3Offline.extra.PATH");
                    // A cancelled PendingIntent only skips autoplay; the download result is still
                    // processed below.
                    if (intent.getBooleanExtra("com.brivoro.KotakBandmp3Offline.extra.AUTOPLAY", false)) {
                        final PendingIntent pendingIntent = intent.getParcelableExtra("com.brivoro.KotakBandmp3Offline.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // The autoplay target is gone; nothing to start.
                            }
                        }
                    }
                    // Only a key that is still pending lowers activeDownloads. Any other key just
                    // gets its DOWNLOADED broadcast.
                    if (AudioCacheService.this.isPendingDownload(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        --AudioCacheService.this.activeDownloads;
                        // This clamp, save and stopForeground sequence matches the one in the
                        // downloader receiver, so whichever path ends the last download also
                        // releases the notification.
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.brivoro.KotakBandmp3Offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.brivoro.KotakBandmp3Offline.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPendingDownload(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    --AudioCacheService.this.activeDownloads;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCurrentCache();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
            else if ("com.brivoro.KotakBandmp3Offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.brivoro.KotakBandmp3Offline.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPendingDownload(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    --AudioCacheService.this.activeDownloads;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCurrentCache();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Tracks FileDownloader progress and results. isCurrentFile compares the cache file name that
     * download() attached with currentFile, which separates results for the live map from results
     * for a map that has since been switched away.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFile = intent.getStringExtra("com.brivoro.KotakBandmp3Offline.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = cacheFile != null && cacheFile.equals(AudioCacheService.this.currentFile);
            // DOWNLOADING is handled after this block; every other action returns at the end of
            // the block.
            if (!"com.brivoro.KotakBandmp3Offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key;
                if ("com.brivoro.KotakBandmp3Offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                    key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                    if (key != null && key.length() > 0) {
                        // A result is applied to the live map when it came from the current file
                        // or when the live map already holds the key.
                        if (isCurrentFile || AudioCacheService.this.cacheMap.contains(key)) {
                            final String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                            AudioCacheService.this.cacheMap.setDownloaded(key, true);
                            AudioCacheService.this.cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                            if (intent.getBooleanExtra("com.brivoro.KotakBandmp3Offline.extra.AUTOPLAY", false)) {
                                final PendingIntent pendingIntent = intent.getParcelableExtra("com.brivoro.KotakBandmp3Offline.extra.AUTOPLAY_INTENT");
                                if (pendingIntent != null) {
                                    try {
                                        pendingIntent.send();
                                    } catch (PendingIntent.CanceledException ex) {
                                        // The autoplay target is gone; nothing to start.
                                    }
                                }
                            }
                            // counted is read before the key leaves pendingDownloads, because
                            // after the removal isPendingDownload would return false.
                            final boolean counted = isCurrentFile || AudioCacheService.this.isPendingDownload(key);
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(key);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            AudioCacheService.this.broadcastDownloaded(key, path);
                            // Example: two started downloads give activeDownloads 2. The first
                            // DOWNLOADED lowers it to 1 and keeps the notification; the second
                            // lowers it to 0, starts a save and stops the foreground.
                            if (counted) {
                                --AudioCacheService.this.activeDownloads;
                                if (AudioCacheService.this.activeDownloads <= 0) {
                                    AudioCacheService.this.activeDownloads = 0;
                                    AudioCacheService.this.saveCurrentCache();
                                    AudioCacheService.this.stopForeground(true);
                                }
                            }
                        }
                        // Downloads that belong to another cache file are recorded by the updater service.
                        if (!isCurrentFile) {
                            // This branch also runs when isCurrentFile is false but the current map
                            // contains the key. In that case both the local update above and the
                            // updater hand-off take place.
                            final String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                            // The hand-off needs a non-empty cache file name, key and path;
                            // otherwise nothing more is done for this result.
                            if (cacheFile != null && !cacheFile.isEmpty()) {
                                if (key != null && !key.isEmpty()) {
                                    if (path != null && !path.isEmpty()) {
                                        final Intent updaterIntent = new Intent("com.brivoro.KotakBandmp3Offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                                        // All original extras are copied first, then the file
                                        // name, key and path are set under the updater's extra
                                        // names.
                                        updaterIntent.putExtras(intent.getExtras());
                                        updaterIntent.putExtra("com.brivoro.KotakBandmp3Offline.extra.AUDIO_CACHE_FILENAME", cacheFile);
                                        updaterIntent.putExtra("com.brivoro.KotakBandmp3Offline.extra.KEY", key);
                                        updaterIntent.putExtra("com.brivoro.KotakBandmp3Offline.extra.PATH", path);
                                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
                else if ("com.brivoro.KotakBandmp3Offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                    if (key != null && key.length() > 0) {
                        if (!isCurrentFile) {
                            if (!AudioCacheService.this.cacheMap.contains(key)) {
                                return;
                            }
                        }
                        // Byte counts that are missing default to 0, which leaves the bar empty.
                        final long progressBytes = intent.getLongExtra("com.brivoro.KotakBandmp3Offline.extra.PROGRESS_BYTES", 0L);
                        final long totalBytes = intent.getLongExtra("com.brivoro.KotakBandmp3Offline.extra.TOTAL_BYTES", 0L);
                        final String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        // Show only the file name part of the target path.
                        String fileName = "";
                        if (path != null) {
                            int lastIndex = path.lastIndexOf('/');
                            if (lastIndex < 0) {
                                lastIndex = path.lastIndexOf('\\');
                            }
                            if (lastIndex >= 0) {
                                fileName = path.substring(lastIndex + 1);
                            } else {
                                fileName = path;
                            }
                        }
                        final Notification notification = AudioCacheService.this.notificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) progressBytes, false).build();
                        // Reposting with the same id that startForeground used replaces the
                        // foreground notification in place.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                else if ("com.brivoro.KotakBandmp3Offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                    if (key != null && key.length() > 0) {
                        if (!isCurrentFile) {
                            if (!AudioCacheService.this.cacheMap.contains(key)) {
                                return;
                            }
                        }
                        // The status becomes CANCELLED even for a key that is not pending. Only
                        // the release of the counter is limited to pending keys or keys from the
                        // current file.
                        AudioCacheService.this.cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                        if (!isCurrentFile && !AudioCacheService.this.isPendingDownload(key)) {
                            return;
                        }
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                else if ("com.brivoro.KotakBandmp3Offline.FileDownloader.broadcast.ERROR".equals(action)) {
                    key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                    if (key != null && key.length() > 0) {
                        if (!isCurrentFile) {
                            if (!AudioCacheService.this.cacheMap.contains(key)) {
                                return;
                            }
                        }
                        // The item is marked ERROR and an error is broadcast before the pending
                        // check, so this happens whether or not the key still counts toward
                        // activeDownloads.
                        AudioCacheService.this.cacheMap.setStatus(key, CacheItem.Status.ERROR);
                        final String message = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                        if (message != null && message.length() > 0) {
                            AudioCacheService.this.broadcastErrorMessage(key, message);
                        }
                        else {
                            AudioCacheService.this.broadcastError();
                        }
                        if (isCurrentFile || AudioCacheService.this.isPendingDownload(key)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(key);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            --AudioCacheService.this.activeDownloads;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            // Marking the key pending here does not raise activeDownloads; only download() raises
            // it.
            final String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (key != null && key.length() > 0) {
                if (!isCurrentFile) {
                    if (!AudioCacheService.this.cacheMap.contains(key)) {
                        return;
                    }
                }
                final String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                AudioCacheService.this.cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                AudioCacheService.this.addPendingDownload(key);
                AudioCacheService.this.broadcastDownloading(key, path);
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. Only replies whose name matches currentFile or loadingFile
     * change state, except MERGE_AND_DELETE replies, which are handled by their own checks.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.brivoro.KotakBandmp3Offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean merged = false;
                    if (intent.getBooleanExtra("com.brivoro.KotakBandmp3Offline.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one, then drop its file.
                        if (!filename.equals(AudioCacheService.this.currentFile)) {
                            final AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                cache.deleteListener = AudioCacheService.this.cacheDeleteListener;
                                cache.statusListener = AudioCacheService.this.cacheStatusListener;
                                if (cache != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                    cache.merge(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = cache;
                                // The merged map is registered under currentFile, taking the place
                                // of the previous current map in the registry.
                                registerCache(AudioCacheService.this.currentFile, AudioCacheService.this.cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                final File fileStreamPath = AudioCacheService.this.getFileStreamPath(filename);
                                final String absolutePath = fileStreamPath.getAbsolutePath();
                                if (fileStreamPath.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        public final void onDeleted(final boolean success) {
                                            // The result of removing the merged file is ignored.
                                        }
                                    }).execute(absolutePath);
                                }
                                // The merged file is flagged as not found in preferences and its
                                // registry entry is removed, so getCache no longer returns it.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (AudioCacheService.cacheRegistry != null) {
                                    AudioCacheService.cacheRegistry.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        // A merge that did not happen, because the file is current or nothing was
                        // registered for it, sends no LOADED broadcast.
                        if (merged) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            return;
                        }
                    }
                    else if (filename.equals(AudioCacheService.this.currentFile)) {
                        // loadingFile still equals filename during this call. If no map was
                        // registered, the startLoading call inside switchCache therefore sees the
                        // same name and does not start a second load.
                        AudioCacheService.this.switchCache(filename, true);
                        if (filename.equals(AudioCacheService.this.queuedFile)) {
                            AudioCacheService.this.queuedFile = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFile = "";
                    }
                    else if (filename.equals(AudioCacheService.this.loadingFile)) {
                        // A file that is not current stays registered for a later switchCache,
                        // and its load ends here.
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            }
            else if ("com.brivoro.KotakBandmp3Offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFile = "";
                }
            }
            else if ("com.brivoro.KotakBandmp3Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // For a merge request, a missing file is only flagged in preferences and no error
                // is broadcast.
                if (intent.getBooleanExtra("com.brivoro.KotakBandmp3Offline.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            }
            else if ("com.brivoro.KotakBandmp3Offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // Errors during a merge load are dropped without any broadcast.
                if (intent.getBooleanExtra("com.brivoro.KotakBandmp3Offline.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            }
        }
    }
    /**
     * Stores true under "notfound_" followed by the file name in the private preferences named
     * AudioCacheService. apply() writes in the background. Example: "a.cache" sets the key
     * notfound_a.cache.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                final SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }
    /**
     * Each saver outcome for savingFile clears savingFile and then starts any queued load, so a
     * queued file is loaded once the save ends, whatever its result. Replies for other names are
     * ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.brivoro.KotakBandmp3Offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    // Only a confirmed save stamps lastSaveTime. After a cancel or error the cache
                    // still counts as changed, so the next conditional save still runs.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaved(filename);
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                        AudioCacheService.this.startLoading(AudioCacheService.this.queuedFile);
                        AudioCacheService.this.queuedFile = "";
                    }
                }
            }
            else if ("com.brivoro.KotakBandmp3Offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                        AudioCacheService.this.startLoading(AudioCacheService.this.queuedFile);
                        AudioCacheService.this.queuedFile = "";
                    }
                }
            }
            else if ("com.brivoro.KotakBandmp3Offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                        AudioCacheService.this.startLoading(AudioCacheService.this.queuedFile);
                        AudioCacheService.this.queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Saves the live map under filename with no change check. The only-if-changed test lives in
     * onStartCommand and in saveCurrentCache.
     */
    final void saveCache(final String filename) {
        this.startSaving(filename, this.cacheMap);
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * queuedFile starts empty, so the saver receiver's non-empty check finds nothing to load.
     * savingFile and loadingFile stay null until onCreate sets them.
     */
    public AudioCacheService() {
        this.queuedFile = "";
    }
}
