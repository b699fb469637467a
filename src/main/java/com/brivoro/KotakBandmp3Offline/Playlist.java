package com.brivoro.KotakBandmp3Offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistExpander builds one from resource arrays, and PlaylistLoader
 * saves one to the app's files as JSON and reads it back.
 */
public class Playlist
{
    public static class Track
    {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType)
        {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public String id = "";
    public String name = "";
    public String folder = "";
    public String title = "";
    public String description = "";
    public String trackType = "";
    public final List<Track> tracks = new ArrayList<>();

    private Playlist()
    {
    }

    private Playlist(Playlist from)
    {
        id = from.id;
        name = from.name;
        folder = from.folder;
        title = from.title;
        description = from.description;
        trackType = from.trackType;
        tracks.addAll(from.tracks);
    }

    /**
     * The playlist that the loader read.
     */
    public Playlist(PlaylistLoader loader, Context context)
    {
        this(loader.playlist);
    }

    /**
     * Saves a playlist with the time of saving, and loads it back with that time as loadedTime.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState { READY, RUNNING, DONE, CANCELLED, FAILED }

        public volatile LoaderState state = LoaderState.READY;
        public long loadedTime;
        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * True once the loader was cancelled.
         */
        public boolean isFinished()
        {
            return state == LoaderState.CANCELLED;
        }

        /**
         * FileNotFoundException when there is no such file, IOException when it can't be read.
         */
        public void load(Context context, String filename) throws IOException
        {
            state = LoaderState.RUNNING;
            try
            {
                InputStream in = context.openFileInput(filename);
                try
                {
                    JSONObject json = new JSONObject(AudioCacheMap.readText(in));
                    Playlist read = new Playlist();
                    read.id = json.optString("id");
                    read.name = json.optString("name");
                    read.folder = json.optString("folder");
                    read.title = json.optString("title");
                    read.description = json.optString("description");
                    read.trackType = json.optString("trackType");
                    JSONArray tracks = json.getJSONArray("tracks");
                    for (int i = 0; i < tracks.length(); i++)
                    {
                        JSONObject track = tracks.getJSONObject(i);
                        read.tracks.add(new Track(track.optString("file"), track.optString("title"), track.optString("description"), track.optString("trackType")));
                    }
                    loadedTime = json.getLong("savedTime");
                    playlist = read;
                }
                finally
                {
                    in.close();
                }
                finish(LoaderState.DONE);
            }
            catch (JSONException e)
            {
                throw new IOException(e);
            }
            finally
            {
                finish(LoaderState.FAILED);
            }
        }

        public void save(Context context, String filename) throws IOException
        {
            state = LoaderState.RUNNING;
            try
            {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks)
                {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title).put("description", track.description).put("trackType", track.trackType));
                }
                JSONObject json = new JSONObject().put("savedTime", System.currentTimeMillis()).put("id", playlist.id).put("name", playlist.name)
                        .put("folder", playlist.folder).put("title", playlist.title).put("description", playlist.description)
                        .put("trackType", playlist.trackType).put("tracks", tracks);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try
                {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                finally
                {
                    out.close();
                }
                finish(LoaderState.DONE);
            }
            catch (JSONException e)
            {
                throw new IOException(e);
            }
            finally
            {
                finish(LoaderState.FAILED);
            }
        }

        /**
         * Ends a load or save that is still running (not cancelled) in the given state.
         */
        private void finish(LoaderState end)
        {
            if (state == LoaderState.RUNNING)
            {
                state = end;
            }
        }
    }

    /**
     * Builds a playlist with one track per file of the arrays it expands.
     */
    public static class PlaylistExpander
    {
        public enum ExpanderState { READY, RUNNING, DONE, CANCELLED }

        public volatile ExpanderState state = ExpanderState.READY;
        public String folder = "";
        public String title = "";
        public String description = "";
        public String trackType = "";
        private final Playlist playlist = new Playlist();

        public PlaylistExpander(String id, String name)
        {
            playlist.id = id;
            playlist.name = name;
        }

        /**
         * Pairs the arrays by index; an entry missing from titles, descriptions or trackTypes is
         * empty. A cancel stops it before the next track.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            state = ExpanderState.RUNNING;
            for (int i = 0; i < files.length && state == ExpanderState.RUNNING; i++)
            {
                playlist.tracks.add(new Track(files[i], entry(titles, i), entry(descriptions, i), entry(trackTypes, i)));
            }
            if (state == ExpanderState.RUNNING)
            {
                state = ExpanderState.DONE;
            }
            return this;
        }

        private static String entry(String[] array, int index)
        {
            return index < array.length ? array[index] : "";
        }

        public Playlist build()
        {
            playlist.folder = folder;
            playlist.title = title;
            playlist.description = description;
            playlist.trackType = trackType;
            return new Playlist(playlist);
        }

        public void cancel()
        {
            state = ExpanderState.CANCELLED;
        }

        /**
         * True once the expander was cancelled.
         */
        public boolean isFinished()
        {
            return state == ExpanderState.CANCELLED;
        }
    }
}
