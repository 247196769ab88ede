/*
 * Holds a playlist whose fields and track list don't change once built, made either from the JSON
 * a PlaylistFile has loaded or from a PlaylistBuilder's header and track arrays. PlaylistFile
 * reads that JSON from an http(s) URL or a private file, and writes a playlist back with a
 * timestamp. Both helpers carry a volatile state that another thread can set to CANCELLED, and
 * their work checks it between steps.
 */
package com.raltemex.ceramahhabibluthfioffline;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its header and its tracks, in order.
 */
public class Playlist
{
    public static class Track
    {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type)
        {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String name;
    public final String title;
    public final String subtitle;
    public final String description;
    public final String artwork;
    public final List<Track> tracks;

    /**
     * The playlist that the file has loaded.
     */
    public Playlist(PlaylistFile file, Context context)
    {
        // Reads the file's parsed JSON; a file never loaded holds an empty object, giving null
        // fields and no tracks.
        final JSONObject json = file.json;
        // optString with a null fallback yields null for a name that is absent.
        this.id = json.optString("id", null);
        this.name = json.optString("name", null);
        this.title = json.optString("title", null);
        this.subtitle = json.optString("subtitle", null);
        this.description = json.optString("description", null);
        this.artwork = json.optString("artwork", null);
        final List<Track> tracks = new ArrayList<>();
        final JSONArray array = json.optJSONArray("tracks");
        // An absent or non-array tracks value gives an empty list.
        for (int i = 0; array != null && i < array.length(); i++)
        {
            final JSONObject track = array.optJSONObject(i);
            tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                    track.optString("description", null), track.optString("type", null)));
        }
        // Wrapped so callers can't change the track list.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    private Playlist(PlaylistBuilder builder)
    {
        this.id = builder.id;
        this.name = builder.name;
        this.title = builder.title;
        this.subtitle = builder.subtitle;
        this.description = builder.description;
        this.artwork = builder.artwork;
        // Copied before wrapping, so tracks the builder gets later don't show up in this playlist.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(builder.tracks));
    }

    /**
     * Loads a playlist from, or saves one to, a JSON file: the header, the tracks and the time it
     * was saved at.
     */
    public static class PlaylistFile
    {
        public enum LoadState
        {
            PENDING, RUNNING, LOADED, CANCELLED, FAILED
        }

        public volatile LoadState state = LoadState.PENDING;
        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        public long timestamp;

        private final Playlist playlist;
        /**
         * Starts as an empty object and is replaced by each successful parse or save; Playlist's
         * first constructor reads it.
         */
        private JSONObject json = new JSONObject();

        public PlaylistFile()
        {
            this(null);
        }

        public PlaylistFile(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled()
        {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads an http(s) URL, or else a file in the app's private files folder. Content that is
         * not a playlist leaves the state FAILED.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         */
        public void load(Context context, String filenameOrUrl) throws IOException
        {
            // A load cancelled before it starts does nothing and leaves the state CANCELLED.
            if (isCancelled())
            {
                return;
            }
            state = LoadState.RUNNING;
            // isNetworkUrl covers http and https URLs; readText closes whichever stream it gets,
            // and an IOException from the read propagates with the state left RUNNING.
            final String text = DownloadManager.readText(URLUtil.isNetworkUrl(filenameOrUrl)
                    ? new URL(filenameOrUrl).openStream()
                    : context.openFileInput(filenameOrUrl));
            // Checked again after the read, which can be slow over the network, so a cancel during
            // it keeps the old JSON.
            if (isCancelled())
            {
                return;
            }
            try
            {
                json = new JSONObject(text);
                // A JSON object with no numeric timestamp also ends FAILED, since getLong throws.
                timestamp = json.getLong("timestamp");
                state = LoadState.LOADED;
            }
            catch (JSONException e)
            {
                state = LoadState.FAILED;
            }
        }

        /**
         * Writes the playlist to a file in the app's private files folder, stamped with the time.
         */
        public void save(Context context, String filename) throws IOException
        {
            // Needs the PlaylistFile(Playlist) constructor; the no-argument one leaves no playlist
            // to write.
            try
            {
                final JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks)
                {
                    tracks.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("type", track.type));
                }
                // The stamp is taken when the JSON is built, just before the write.
                timestamp = System.currentTimeMillis();
                // put leaves out a null value, so a null field is saved as absent and read back as
                // null through optString's fallback; after saving, this object also holds what was
                // written.
                json = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("title", playlist.title)
                        .put("subtitle", playlist.subtitle)
                        .put("description", playlist.description)
                        .put("artwork", playlist.artwork)
                        .put("tracks", tracks);
            }
            catch (JSONException e)
            {
                throw new IOException(e);
            }
            DownloadManager.writeText(context.openFileOutput(filename, Context.MODE_PRIVATE), json.toString());
        }
    }

    /**
     * Builds a playlist from its header and the tracks given to addTracks. cancel() may be called
     * from another thread while addTracks runs.
     */
    public static class PlaylistBuilder
    {
        public enum ExpandState
        {
            PENDING, RUNNING, EXPANDED, CANCELLED
        }

        /**
         * Volatile so a cancel() from another thread is seen by the loop in addTracks.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        public String title;
        public String description;
        public String subtitle;
        public String artwork;

        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistBuilder(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds a track for each file, its title, description and type at the same index of the
         * other arrays; stops once cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            // A builder already cancelled stays CANCELLED and adds nothing.
            if (!isCancelled())
            {
                state = ExpandState.RUNNING;
            }
            // Each of the other arrays must be at least as long as files; a cancel midway keeps
            // the tracks added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++)
            {
                // A second addTracks call appends to the tracks already added.
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // Checked again so a cancel seen during the loop is not turned into EXPANDED.
            if (!isCancelled())
            {
                state = ExpandState.EXPANDED;
            }
            return this;
        }

        public Playlist build()
        {
            // Can be called in any state; the playlist takes the tracks added so far.
            return new Playlist(this);
        }

        public void cancel()
        {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == ExpandState.CANCELLED;
        }
    }
}
