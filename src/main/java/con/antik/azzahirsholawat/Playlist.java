/*
 * Holds a playlist's fields and its Track list. PlaylistLoader stores a playlist as one JSON
 * object with a timestamp and reads it back. PlaylistExpander collects tracks from parallel arrays
 * and builds a Playlist with a copy of them. Both helpers track progress in a volatile state field
 * that other threads may read, or set to CANCELLED. Their states move from PENDING to RUNNING and
 * end in FINISHED, FAILED or CANCELLED.
 */
package con.antik.azzahirsholawat;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it as JSON in a private file of the app,
 * PlaylistExpander builds it with its tracks.
 */
public class Playlist
{
    /**
     * One entry of a playlist; the same four fields are written per track by PlaylistLoader.write.
     */
    public static class Track
    {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType)
        {
            this.file        = file;
            this.title       = title;
            this.description = description;
            this.trackType   = trackType;
        }
    }

    public final String id;
    public final String title;
    public final String description;
    public final String author;
    public final String artwork;
    public final String category;
    public final List<Track> tracks;

    Playlist(String id, String title, String description, String author, String artwork,
             String category, List<Track> tracks)
    {
        this.id          = id;
        this.title       = title;
        this.description = description;
        this.author      = author;
        this.artwork     = artwork;
        this.category    = category;
        this.tracks      = tracks;
    }

    /**
     * Builds the playlist that the loader read.
     */
    public Playlist(PlaylistLoader loader, Context context)
    {
        this(loader.json.optString("id"), loader.json.optString("title"),
            loader.json.optString("description"), loader.json.optString("author"),
            loader.json.optString("artwork"), loader.json.optString("category"),
            tracksOf(loader.json.optJSONArray("tracks")));
    }

    private static List<Track> tracksOf(JSONArray array)
    {
        List<Track> tracks = new ArrayList<>();

        // A missing tracks array gives an empty list rather than null.
        for (int i = 0; array != null && i < array.length(); i++)
        {
            JSONObject track = array.optJSONObject(i);
            tracks.add(new Track(track.optString("file"), track.optString("title"),
                track.optString("description"), track.optString("trackType")));
        }
        return tracks;
    }

    public static class PlaylistLoader
    {
        public enum LoaderState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        /**
         * volatile, so a state set from another thread, such as CANCELLED, is seen by read.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the playlist was written, in milliseconds since the epoch.
         */
        public long timestamp;
        private final Playlist playlist;
        /**
         * Set by read, so it stays null until a file has parsed.
         */
        private JSONObject json;

        public PlaylistLoader()
        {
            this(null);
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled()
        {
            return this.state == LoaderState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException; a file that is not a playlist ends in FAILED.
         */
        public void read(Context context, String filename) throws IOException
        {
            // A loader already cancelled returns without opening the file and leaves its state as
            // it is.
            if (isCancelled()) return;

            StringBuilder text = new StringBuilder();
            // The file is opened before the state becomes RUNNING, so a missing file throws
            // FileNotFoundException while the state is still PENDING.
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            this.state = LoaderState.RUNNING;

            try
            {
                // readLine drops line breaks, and a '\n' is put back after each line; JSON parsing
                // does not care about it.
                for (String line; (line = reader.readLine()) != null; ) text.append(line).append('\n');
            }
            finally
            {
                reader.close();
            }

            try
            {
                this.json      = new JSONObject(text.toString());
                // A file without a numeric timestamp throws JSONException here and ends in FAILED,
                // even though the rest of the JSON parsed.
                this.timestamp = this.json.getLong("timestamp");
                // FINISHED is set only if nothing else changed the state while reading, so a
                // CANCELLED set meanwhile is kept.
                if (this.state == LoaderState.RUNNING) this.state = LoaderState.FINISHED;
            }
            catch (JSONException e)
            {
                this.state = LoaderState.FAILED;
            }
        }

        public void write(Context context, String filename) throws IOException
        {
            // Needs a loader made with a playlist; the no-argument constructor leaves playlist
            // null.
            this.state     = LoaderState.RUNNING;
            // The write time becomes both the field and the stored value, so a later read of this
            // file returns the same timestamp.
            this.timestamp = System.currentTimeMillis();
            JSONObject json = new JSONObject();
            JSONArray tracks = new JSONArray();

            try
            {
                for (Track track : this.playlist.tracks)
                {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                        .put("description", track.description).put("trackType", track.trackType));
                }
                // org.json drops a key whose value is null, so a null field is simply absent, and
                // the Playlist built on read gets "" for it.
                json.put("timestamp", this.timestamp).put("id", this.playlist.id)
                    .put("title", this.playlist.title).put("description", this.playlist.description)
                    .put("author", this.playlist.author).put("artwork", this.playlist.artwork)
                    .put("category", this.playlist.category).put("tracks", tracks);
            }
            catch (JSONException e)
            {
                this.state = LoaderState.FAILED;
                // FAILED is set first, then the JSON error is rethrown as the IOException this
                // method declares.
                throw new IOException(e);
            }

            // The JSON is complete before the file is opened, so a build failure never truncates
            // an existing file.
            Writer writer = new OutputStreamWriter(
                context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");

            try
            {
                writer.write(json.toString());
            }
            finally
            {
                writer.close();
            }
            this.state = LoaderState.FINISHED;
        }
    }

    public static class PlaylistExpander
    {
        public enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * volatile, so a cancel from another thread stops expand between two tracks.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public String description;
        public String author;
        public String artwork;
        public String category;
        private final String id;
        private final String title;
        /**
         * Grows with each expand call, so a second expand adds to the tracks already held.
         */
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String title)
        {
            this.id    = id;
            this.title = title;
        }

        /**
         * Adds one track for each file, with the title, description and track type at its index.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes)
        {
            this.state = ExpanderState.RUNNING;

            // Checked before each track, so a cancel midway leaves the tracks added so far in the
            // list.
            for (int i = 0; i < files.length && !isCancelled(); i++)
            {
                this.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // A cancel during the loop keeps the state CANCELLED instead of FINISHED.
            if (!isCancelled()) this.state = ExpanderState.FINISHED;
            return this;
        }

        public Playlist build()
        {
            // The list is copied, so tracks added later do not change a playlist already built.
            return new Playlist(this.id, this.title, this.description, this.author, this.artwork,
                this.category, new ArrayList<>(this.tracks));
        }

        public void cancel()
        {
            this.state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return this.state == ExpanderState.CANCELLED;
        }
    }
}
