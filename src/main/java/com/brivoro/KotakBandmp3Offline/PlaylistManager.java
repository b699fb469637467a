/*
 * Runs playlist requests one intent at a time on the IntentService worker, choosing the branch in
 * onHandleIntent by the intent's action. Loading goes through loadPlaylist and
 * Playlist.PlaylistLoader, expanding builds a new Playlist with Playlist.PlaylistExpander from
 * four string-array resources, and saving goes through savePlaylist. The static currentPlaylist
 * links the steps: load and expand replace it, while expand and save read it, so either of those
 * sent before any load or setCurrentPlaylist ends in an error status. Each outcome is stored
 * through setStatus before its broadcast, so a broadcast's status extra matches the stored value.
 * Cancels are caught in onStartCommand on the main thread.
 */
package com.brivoro.KotakBandmp3Offline;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs load, expand, save and cancel requests. Results go out as local
 * broadcasts. Every status change is also stored in shared preferences, so other components can
 * query it through readStatus without binding to the service.
 */
public class PlaylistManager extends android.app.IntentService
{

    /**
     * All four actions share the text up to the word "action", which getActionPrefix cuts out of
     * ACTION_LOAD, so that word must stay in ACTION_LOAD.
     */
    private static final java.lang.String ACTION_LOAD = "com.brivoro.KotakBandmp3Offline.Audioplayer_1598324528_3e52cb81ec.PlaylistManager.action.LOAD";
    private static final java.lang.String ACTION_CANCEL = "com.brivoro.KotakBandmp3Offline.Audioplayer_1598324528_3e52cb81ec.PlaylistManager.action.CANCEL";
    private static final java.lang.String ACTION_EXPAND = "com.brivoro.KotakBandmp3Offline.Audioplayer_1598324528_3e52cb81ec.PlaylistManager.action.EXPAND";
    private static final java.lang.String ACTION_SAVE = "com.brivoro.KotakBandmp3Offline.Audioplayer_1598324528_3e52cb81ec.PlaylistManager.action.SAVE";
    /**
     * Every broadcast sent here adds CATEGORY_DEFAULT, and an IntentFilter matches only when it
     * lists every category on the intent, so receivers must register with that category.
     */
    private static final java.lang.String BCAST_PLAYLIST_LOADED = "com.brivoro.KotakBandmp3Offline.Audioplayer_1598324528_3e52cb81ec.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final java.lang.String BCAST_ERROR = "com.brivoro.KotakBandmp3Offline.Audioplayer_1598324528_3e52cb81ec.PlaylistManager.broadcast.ERROR";
    private static final java.lang.String BCAST_PLAYLIST_NOT_LOADED = "com.brivoro.KotakBandmp3Offline.Audioplayer_1598324528_3e52cb81ec.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final java.lang.String BCAST_PLAYLIST_SAVED = "com.brivoro.KotakBandmp3Offline.Audioplayer_1598324528_3e52cb81ec.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final java.lang.String BCAST_PLAYLIST_EXPANDED = "com.brivoro.KotakBandmp3Offline.Audioplayer_1598324528_3e52cb81ec.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Keys for request extras; FILENAME_EXTRA, STATUS_EXTRA and PLAYLIST_ID_EXTRA also label the
     * extras on outgoing broadcasts.
     */
    private static final java.lang.String PLAYLIST_ID_EXTRA = "com.brivoro.KotakBandmp3Offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final java.lang.String FILENAME_EXTRA = "com.brivoro.KotakBandmp3Offline.PlaylistManager.extra.FILENAME";
    private static final java.lang.String STATUS_EXTRA = "com.brivoro.KotakBandmp3Offline.PlaylistManager.extra.STATUS";
    /**
     * Read only by the expand branch, together with FILENAME_EXTRA and the four resource-id extras
     * below.
     */
    private static final java.lang.String SAVE_AFTER_EXPANDING_EXTRA = "com.brivoro.KotakBandmp3Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final java.lang.String FILES_RES_ID_EXTRA = "com.brivoro.KotakBandmp3Offline.PlaylistManager.extra.FILES_RES_ID";
    private static final java.lang.String TITLES_RES_ID_EXTRA = "com.brivoro.KotakBandmp3Offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final java.lang.String DESCRIPTIONS_RES_ID_EXTRA = "com.brivoro.KotakBandmp3Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final java.lang.String TRACK_TYPES_RES_ID_EXTRA = "com.brivoro.KotakBandmp3Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final java.lang.String MAX_AGE_MILLISECS_EXTRA = "com.brivoro.KotakBandmp3Offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Names the preferences file shared by saveStatus and readStatus; it holds the single
     * STATUS_KEY entry, whose value is a PlaylistStatus name.
     */
    private static final java.lang.String PREFS_NAME = "com.brivoro.KotakBandmp3Offline.Audioplayer_1598324528_3e52cb81ec.PlaylistManager";
    private static final java.lang.String STATUS_KEY = "STATUS";

    /**
     * Static so the playlist outlives any one service instance. Load, expand and save share it,
     * and setCurrentPlaylist can replace it from outside. Volatile because the worker thread
     * writes it while the main thread reads or sets it.
     */
    private static volatile Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate, which the framework runs before any start, so every broadcast method can
     * use it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Replaced by each load and save and kept after the request ends; a cancel or onDestroy acts
     * on whichever loader was set last.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Replaced only by an expand, so the load branch of onHandleIntent also tests the expander
     * left by an earlier expand request.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by a CANCEL start and read by the worker. Nothing in this class sets
     * it back to false, so once true it stays true for this instance.
     */
    private volatile boolean cancelled;

    public PlaylistManager()
    {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("PlaylistManager");
    }


    /**
     * A max age of 0 turns off the age check in loadPlaylist, so any stored copy counts as fresh.
     * An intent without this extra gets the one-day limit in onHandleIntent instead.
     */
    static Intent createLoadIntent(android.content.Context context, java.lang.String filename)
    {
        // Naming this class makes the intent explicit, so only this service receives it; the data
        // URI is null.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        // The 0l literal makes this a long extra; onHandleIntent reads it with getLongExtra, which
        // returns its default for an int stored under the same key.
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0l);
        return intent;
    }

    /**
     * Returns a playlist only when the loader reports neither finished nor FAILED and the stored
     * copy is young enough. Otherwise it returns null and sets status to NOT_FOUND, ERROR_LOADING
     * or STALE where those apply.
     */
    private Playlist loadPlaylist(java.lang.String filename, long maxAgeMilliSecs)
    {
        // Stored in the field before loading, so a cancel in onStartCommand or onDestroy can mark
        // this loader CANCELLED while load runs.
        loader = new Playlist.PlaylistLoader();
        try
        {
            Playlist playlist = null;
            // Taken before loading, so the time spent loading does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // If the loader reports finished, null is returned with status still LOADING, and
            // onHandleIntent reports CANCELLED_LOADING; a FAILED loader that is not finished
            // instead leads to a not-loaded broadcast whose status is LOADING.
            if (!loader.isFinished() && loader.state != Playlist.PlaylistLoader.LoaderState.FAILED)
            {
                long age = now - loader.loadedTime;
                // && binds tighter than ||. Example: with a max age of 86,400,000 ms and
                // loadedTime two hours ago, age is 7,200,000, so the copy is fresh. A negative
                // age counts as stale unless the max age is 0 or less.
                if (maxAgeMilliSecs <= 0 || age >= 0 && age <= maxAgeMilliSecs)
                {
                    // The Playlist is built from the loader's data only after the age check
                    // passes.
                    playlist = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent sends the
                    // loaded broadcast.
                    com.brivoro.KotakBandmp3Offline.AudioService.onPlaylistLoaded(playlist);
                }
                else
                {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            return playlist;
        }
        catch (FileNotFoundException e)
        {
            // This catch must stay above the IOException one, because FileNotFoundException is a
            // subclass of it and Java rejects a catch that can never be reached.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Reached only after one of the catches; no playlist is returned, and the status set there
        // says why.
        return null;
    }

    /**
     * Returns UNKNOWN when no status has been stored. A stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(android.content.ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // MODE_PRIVATE is the Context constant, reachable here because this class inherits from
        // Context.
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_KEY))
        {
            // The default passed to getString is never used, because contains was checked first.
            status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static java.lang.String getActionPrefix()
    {
        // Everything in ACTION_LOAD before "action", which is the shared prefix of all action
        // names ending in a dot.
        return ACTION_LOAD.substring(0, ACTION_LOAD.indexOf("action"));
    }

    /**
     * Replaces the shared playlist without changing status or sending any broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename, or an IOException, ends in ERROR_SAVING plus an error broadcast.
     * Success returns early with SAVED plus a saved broadcast.
     */
    private void savePlaylist(Playlist playlist, java.lang.String filename)
    {
        // A null playlist is rejected here too, which covers a save request sent before any load
        // or expand.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The field is reused for saving; onDestroy skips it because status is SAVING, but a
            // cancel in onStartCommand still marks it CANCELLED.
            loader = new Playlist.PlaylistLoader(playlist);
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the ERROR_SAVING tail that every other path reaches.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // With a null filename the error broadcast carries no filename extra, only the status.
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so readStatus in any component sees the new value once this
     * returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field is set before the commit, so broadcastError and the not-loaded broadcast read
        // the new value on this thread.
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(java.lang.String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PlaylistManager.BCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(java.lang.String key, PlaylistStatus status)
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status so receivers can tell which step failed. The filename and id are
     * added only when non-null.
     */
    private void broadcastError(java.lang.String filename, java.lang.String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PlaylistManager.BCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers set the failing status before calling this.
        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
        // pass any relevant data that will help the caller determine the nature of the error
        if (filename != null) broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        if (playlistId != null) broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        // Null until a load, an expand or setCurrentPlaylist has stored a playlist in this
        // process.
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        // Reads the stored status rather than the field, so it works without a service instance; a
        // status such as EXPANDING stays stored until the next setStatus call replaces it.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(android.content.ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(android.content.ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // getInstance returns one manager for the whole process, so receivers registered elsewhere
        // in the app get these broadcasts.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is left alone while saving, so destroying the service does not mark an
        // in-progress save as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.state == Playlist.PlaylistLoader.LoaderState.READY || loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING))
        {
            // The state field is written directly here, while the expander below is stopped
            // through its cancel method.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpanderState.READY || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))
        {
            expander.cancel();
        }
        // super.onDestroy stops the worker's looper, so intents still queued behind the current
        // one are never handled.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService hands intents to this worker one at a time, so only one load, expand or
        // save runs at once.
        if (intent != null)
        {
            final java.lang.String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final java.lang.String filename = intent.getStringExtra(FILENAME_EXTRA);
                // The default is one day, 86,400,000 ms. createLoadIntent passes 0 to turn the
                // limit off.
                final long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, android.text.format.DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // A result is broadcast only when no cancel arrived and neither loader nor
                    // expander reports finished. Any other outcome is reported as
                    // CANCELLED_LOADING.
                    if (!cancelled && (loader == null || !loader.isFinished()) && (expander == null || !expander.isFinished()))
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PlaylistManager.BCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before sending, so receivers that
                            // call getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PlaylistManager.BCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status here is whatever loadPlaylist left, such as STALE or
                            // NOT_FOUND, which tells receivers why nothing was loaded.
                            broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Example: a cancel that arrives during load sets cancelled, so even a
                        // loaded playlist is dropped here and currentPlaylist keeps its old value.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    // A missing or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // EXPANDING is stored before any check, so isExpanding and isSavingOrExpanding
                // report true even for a request that ends at once in an error.
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the current playlist. Without one it ends in ERROR_EXPANDING
                // with no playlist id.
                Playlist shell = currentPlaylist;
                if (shell != null)
                {
                    // The id is taken from the shell now, so error broadcasts name it even though
                    // currentPlaylist is replaced later.
                    final java.lang.String playlistId = shell.id;
                    Playlist playlist = null;
                    // All four array ids must be supplied, because a missing extra reads as 0,
                    // which names no resource.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    final java.lang.String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // A null filename passes this test, and savePlaylist then rejects it.
                    final boolean doSave = (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));
                    // A cancel that arrived before this point ends the request without creating an
                    // expander or reading resources.
                    if (!cancelled)
                    {
                        android.content.res.Resources resources = this.getResources();
                        // If resources is null, playlist stays null and the request ends in
                        // ERROR_EXPANDING, unless an expander from an earlier request reports
                        // finished.
                        if (resources != null)
                        {
                            // Assigned to the field before the arrays are read and expand runs, so
                            // a cancel in onStartCommand or onDestroy can reach it.
                            this.expander = new Playlist.PlaylistExpander(shell.id, shell.name);
                            java.lang.String[] files = resources.getStringArray(filesResId);
                            java.lang.String[] titles = resources.getStringArray(titlesResId);
                            java.lang.String[] descriptions = resources.getStringArray(descriptionsResId);
                            java.lang.String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The shell's folder, title, description and track type are
                            // copied before expand, so the built playlist keeps them.
                            expander.folder = shell.folder;
                            expander.title = shell.title;
                            expander.description = shell.description;
                            expander.trackType = shell.trackType;
                            // The arrays go in the order files, titles, descriptions, track types,
                            // and build turns the expanded result into the new Playlist.
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // An expander that reports finished at this point counts as cancelled, and the
                    // built playlist is dropped.
                    if (expander != null && expander.isFinished())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            // EXPANDED is stored before the broadcast, so a receiver calling
                            // isExpanding already gets false.
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist before currentPlaylist
                            // is replaced below.
                            com.brivoro.KotakBandmp3Offline.AudioService.onPlaylistExpanded(playlist);
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PlaylistManager.BCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before sending, so receivers calling getCurrentPlaylist see
                            // the expanded playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                            // The save runs after the expanded broadcast and the currentPlaylist
                            // update, so status goes EXPANDED, then SAVING, then SAVED or
                            // ERROR_SAVING.
                            if (doSave)
                            {
                                savePlaylist(playlist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            // Reached when resources was null or the built playlist was null.
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Neither a filename nor an id is available, so the error broadcast carries
                    // only the status.
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again. A null current playlist or a missing filename
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // nothing to do here: the flag is set in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel acts at once instead of
     * waiting behind the running request. stopSelf leads to onDestroy, which cancels anything
     * still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final java.lang.String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // Set before stopSelf, so the worker sees it as soon as the current step returns.
                cancelled = true;
                // Unlike onDestroy, this marks the loader cancelled even during a save.
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // stopSelf without a start id stops the service even if later requests are queued.
                this.stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
