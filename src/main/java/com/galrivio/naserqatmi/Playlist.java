package com.galrivio.naserqatmi;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks, the one being played, and how playback moves through them (repeat and
 * shuffle). {@link PlaylistBuilder} makes one from the four parallel track arrays, expanding each
 * podcast feed into its episodes; {@link PlaylistFile} stores one in the app's files.
 */
public class Playlist
{
    /** What happens at the end of a track or of the list. */
    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /** The order the tracks play in: as listed, or a random order. */
    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    /** Whether the player starts the list by itself once it has it. */
    public enum StartMode
    {
        AUTOMATIC, MANUAL
    }

    /** Why the list moves on: the user asked for it, or the player finished the track. */
    public enum AdvanceMode
    {
        MANUAL, AUTOMATIC
    }

    /** The list's identity: copies, reloads and expansions of one list keep it. */
    public String id;
    public String name;
    /** The assets folder of the bundled tracks; null or empty for the assets root. */
    public String folder;
    public String defaultImagesDir;
    public String imageFilesExtension;
    /** The type of an entry whose type is left empty. */
    public AudioItem.TrackType defaultTrackType;
    /** The activity that shows one episode of this list. */
    public String episodeClassName;
    /**
     * A page whose class name contains this may show the list: the simple name of the episode
     * class, so a list stored under another package still matches; empty when the list names no
     * episode class.
     */
    public String classNameHint;
    public StartMode startMode;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /** Where the player is with this list; AudioService keeps it for the list it holds. */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /** The entries the list was built from, before the feeds among them were expanded. */
    public String[] trackFiles;
    public String[] trackTitles;
    public String[] trackDescriptions;
    public String[] trackTypes;

    private final List<AudioItem> items;
    private volatile int currentIndex = -1;
    /** While shuffling, the item index at each position of the play order. */
    private int[] order;

    Playlist(PlaylistBuilder builder, List<AudioItem> items)
    {
        id = builder.id;
        name = builder.name;
        folder = builder.folder;
        defaultImagesDir = builder.defaultImagesDir;
        imageFilesExtension = builder.imageFilesExtension;
        defaultTrackType = builder.defaultTrackType;
        episodeClassName = builder.episodeClassName;
        classNameHint = (episodeClassName == null) ? "" :
            episodeClassName.substring(episodeClassName.lastIndexOf('.') + 1);
        startMode = builder.startMode;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        trackFiles = builder.trackFiles;
        trackTitles = builder.trackTitles;
        trackDescriptions = builder.trackDescriptions;
        trackTypes = builder.trackTypes;
        this.items = items;
    }

    /**
     * Whether any entry of the two arrays is a podcast feed, which only a build that may fetch it
     * can turn into tracks.
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayId);
        String[] files = resources.getStringArray(filesArrayId);
        for (int i = 0; i < files.length; i++)
        {
            if (typeOf(at(types, i), AudioItem.TrackType.AUDIO) == AudioItem.TrackType.PODCAST &&
                files[i].length() > 0)
            {
                return true;
            }
        }
        return false;
    }

    /** Loads and initialises this class; a list holds no other state to prepare. */
    public static void validate()
    {
    }

    public int size()
    {
        return items.size();
    }

    /** Whether the other list is this list, or a copy, reload or expansion of it (same id). */
    public boolean isSameAs(Playlist other)
    {
        return (other != null) && ((id == null) ? (other.id == null) : id.equals(other.id));
    }

    /** Whether the object is this very instance. */
    public boolean matches(Object other)
    {
        return other == this;
    }

    /** Whether both lists hold the same tracks in the same order. */
    public boolean hasSameItems(Playlist other)
    {
        if ((other == null) || (other.size() != size()))
        {
            return false;
        }
        for (int i = 0; i < size(); i++)
        {
            if (!items.get(i).isSameTrack(other.items.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    /** The index of the track being played, or -1 for none. */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /** Selects the track at the index; an index outside the list selects none. */
    public void setCurrentIndex(int index)
    {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index)
    {
        return (index != -1) && (index == currentIndex);
    }

    public boolean isValidIndex(int index)
    {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /** The index of the same track, or -1. */
    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).isSameTrack(item))
            {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first track with this uri, or -1. */
    public int indexOf(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if ((uri != null) && uri.equals(items.get(i).uri))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the track before the current one in the play order. From the first track it wraps
     * to the last only when repeating all tracks. With no current track it selects the first.
     *
     * @return false when the list is empty or the move stops at its start.
     */
    public boolean previous()
    {
        return step(-1);
    }

    /**
     * Moves to the track after the current one in the play order. When the player finished a
     * track (AUTOMATIC) that repeats alone, it stays on that track. From the last track it wraps to
     * the first only when repeating all tracks.
     *
     * @return false when the list is empty or ended: the player then stops.
     */
    public boolean advance(AdvanceMode mode)
    {
        if ((mode == AdvanceMode.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) &&
            isValidIndex(currentIndex))
        {
            return true;
        }
        return step(1);
    }

    /**
     * Draws a new random play order. The current track leads it, so the tracks that follow are
     * all the others.
     */
    public void shuffle()
    {
        int size = items.size();
        int[] newOrder = new int[size];
        Random random = new Random();
        for (int i = 0; i < size; i++)
        {
            int j = random.nextInt(i + 1);
            newOrder[i] = newOrder[j];
            newOrder[j] = i;
        }
        for (int i = 0; i < size; i++)
        {
            if (newOrder[i] == currentIndex)
            {
                newOrder[i] = newOrder[0];
                newOrder[0] = currentIndex;
            }
        }
        order = newOrder;
    }

    private boolean step(int delta)
    {
        int size = items.size();
        if (size == 0)
        {
            return false;
        }
        int[] playOrder = playOrder();
        int position = 0;
        if (isValidIndex(currentIndex))
        {
            position = positionOf(playOrder, currentIndex) + delta;
            if ((position < 0) || (position >= size))
            {
                if (repeatMode != RepeatMode.ALL_TRACKS)
                {
                    return false;
                }
                position = (position + size) % size;
            }
        }
        currentIndex = (playOrder == null) ? position : playOrder[position];
        return true;
    }

    /** The shuffled play order, drawn anew when the list changed; null when not shuffling. */
    private int[] playOrder()
    {
        if (shuffleMode != ShuffleMode.SHUFFLE)
        {
            return null;
        }
        if ((order == null) || (order.length != items.size()))
        {
            shuffle();
        }
        return order;
    }

    private static int positionOf(int[] playOrder, int index)
    {
        if (playOrder != null)
        {
            for (int position = 0; position < playOrder.length; position++)
            {
                if (playOrder[position] == index)
                {
                    return position;
                }
            }
        }
        return index;
    }

    private static String at(String[] array, int index)
    {
        return ((array != null) && (index < array.length)) ? array[index] : null;
    }

    private static AudioItem.TrackType typeOf(String name, AudioItem.TrackType fallback)
    {
        return ((name == null) || (name.trim().length() == 0)) ? fallback :
            AudioItem.TrackType.valueOf(name.trim());
    }

    /**
     * Builds a Playlist from parallel arrays of entries: files (asset names, paths or URLs),
     * titles, descriptions and track type names. Each podcast feed entry is fetched over HTTP and
     * becomes one track per item with an enclosure, so {@link #build} may take a while; another
     * thread may {@link #cancel} it.
     */
    public static class PlaylistBuilder
    {
        private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        private enum State
        {
            PENDING, RUNNING, FINISHED, CANCELLED
        }

        public String id;
        public String name;
        public String folder;
        public String defaultImagesDir;
        public String imageFilesExtension;
        public AudioItem.TrackType defaultTrackType = AudioItem.TrackType.AUDIO;
        public String episodeClassName;
        public StartMode startMode = StartMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String[] trackFiles = {};
        public String[] trackTitles = {};
        public String[] trackDescriptions = {};
        public String[] trackTypes = {};

        private State state = State.PENDING;
        /** The feed being fetched, so that cancel can break off a read that is waiting. */
        private HttpURLConnection connection;

        /** A builder for a list of this context; the list's id is the context's class name. */
        public PlaylistBuilder(Context context)
        {
            this(context.getClass().getName(), null);
        }

        public PlaylistBuilder(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        /** Adds the entries of four parallel string-array resources. */
        public PlaylistBuilder addTracks(Context context, int filesArrayId, int titlesArrayId,
            int descriptionsArrayId, int typesArrayId)
        {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesArrayId),
                resources.getStringArray(titlesArrayId),
                resources.getStringArray(descriptionsArrayId),
                resources.getStringArray(typesArrayId));
        }

        /** Adds entries after those already held; a shorter array leaves its last entries null. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
            String[] types)
        {
            trackTitles = append(trackTitles, titles, files.length);
            trackDescriptions = append(trackDescriptions, descriptions, files.length);
            trackTypes = append(trackTypes, types, files.length);
            trackFiles = append(trackFiles, files, files.length);
            return this;
        }

        /**
         * Builds the list, fetching each feed entry.
         *
         * @return the list, or null when it was cancelled or a feed could not be read.
         */
        public Playlist build()
        {
            synchronized (this)
            {
                if (state == State.CANCELLED)
                {
                    return null;
                }
                state = State.RUNNING;
            }
            List<AudioItem> items = new ArrayList<AudioItem>();
            boolean built = true;
            for (int i = 0; built && (i < trackFiles.length); i++)
            {
                AudioItem.TrackType type = typeOf(at(trackTypes, i), defaultTrackType);
                if (type == AudioItem.TrackType.PODCAST)
                {
                    built = addEpisodes(trackFiles[i], items);
                }
                else
                {
                    items.add(new AudioItem(trackFiles[i], at(trackTitles, i),
                        at(trackDescriptions, i), type));
                }
            }
            synchronized (this)
            {
                if (state == State.CANCELLED)
                {
                    return null;
                }
                state = State.FINISHED;
            }
            return built ? new Playlist(this, items) : null;
        }

        /** Stops a build in progress, or keeps one from starting; build then gives null. */
        public void cancel()
        {
            HttpURLConnection feed;
            synchronized (this)
            {
                state = State.CANCELLED;
                feed = connection;
            }
            if (feed != null)
            {
                feed.disconnect();
            }
        }

        public synchronized boolean isPending()
        {
            return state == State.PENDING;
        }

        public synchronized boolean isRunning()
        {
            return state == State.RUNNING;
        }

        public synchronized boolean isFinished()
        {
            return state == State.FINISHED;
        }

        public synchronized boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        private boolean addEpisodes(String feedUrl, List<AudioItem> items)
        {
            HttpURLConnection feed = null;
            try
            {
                feed = (HttpURLConnection) new URL(feedUrl).openConnection();
                synchronized (this)
                {
                    if (state == State.CANCELLED)
                    {
                        return false;
                    }
                    connection = feed;
                }
                if (feed.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    return false;
                }
                InputStream in = feed.getInputStream();
                try
                {
                    readFeed(in, items);
                }
                finally
                {
                    in.close();
                }
                return true;
            }
            catch (IOException | XmlPullParserException e)
            {
                return false;
            }
            catch (RuntimeException e)
            {
                // The JVM's HttpURLConnection fails this way when cancel disconnects it.
                if (isCancelled())
                {
                    return false;
                }
                throw e;
            }
            finally
            {
                synchronized (this)
                {
                    connection = null;
                }
                if (feed != null)
                {
                    feed.disconnect();
                }
            }
        }

        /** Reads an RSS 2.0 feed: each item with an enclosure becomes a track. */
        private void readFeed(InputStream in, List<AudioItem> items)
            throws IOException, XmlPullParserException
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            AudioItem episode = null;
            for (int event = parser.next(); (event != XmlPullParser.END_DOCUMENT) && !isCancelled();
                event = parser.next())
            {
                String namespace = parser.getNamespace();
                String tag = ITUNES.equals(namespace) ? "itunes:" + parser.getName() :
                    ("".equals(namespace) ? parser.getName() : "");
                if ((event == XmlPullParser.END_TAG) && (episode != null) && "item".equals(tag))
                {
                    if ((episode.uri != null) && (episode.uri.length() > 0))
                    {
                        items.add(episode);
                    }
                    episode = null;
                }
                if (event != XmlPullParser.START_TAG)
                {
                    continue;
                }
                if ("item".equals(tag))
                {
                    episode = new AudioItem(null, null, null, AudioItem.TrackType.AUDIO);
                    continue;
                }
                if (episode == null)
                {
                    continue;
                }
                switch (tag)
                {
                    case "enclosure":
                        episode.uri = parser.getAttributeValue(null, "url");
                        break;
                    case "title":
                        episode.title = parser.nextText();
                        break;
                    case "description":
                        episode.description = parser.nextText();
                        break;
                    case "pubDate":
                        episode.date = parser.nextText();
                        break;
                    case "itunes:author":
                        episode.author = parser.nextText();
                        break;
                    case "itunes:subtitle":
                        episode.subtitle = parser.nextText();
                        break;
                    case "itunes:duration":
                        episode.duration = seconds(parser.nextText());
                        break;
                    default:
                        break;
                }
            }
        }

        /** Seconds of an itunes:duration: "ss", "mm:ss" or "hh:mm:ss"; 0 when unreadable. */
        private static int seconds(String duration)
        {
            int seconds = 0;
            try
            {
                for (String part : duration.trim().split(":"))
                {
                    seconds = (seconds * 60) + Integer.parseInt(part.trim());
                }
            }
            catch (NumberFormatException e)
            {
                return 0;
            }
            return seconds;
        }

        private static String[] append(String[] to, String[] from, int count)
        {
            String[] result = Arrays.copyOf(to, to.length + count);
            for (int i = 0; (from != null) && (i < count) && (i < from.length); i++)
            {
                result[to.length + i] = from[i];
            }
            return result;
        }
    }

    /**
     * Writes a playlist to a JSON file in the app's files folder, with the time it was written,
     * and reads one back. Setting {@link #state} to CANCELLED from another thread stops a read or
     * write.
     */
    public static class PlaylistFile
    {
        public enum PlaylistFileState
        {
            IDLE, READING, WRITING, DONE, CANCELLED
        }

        public volatile PlaylistFileState state = PlaylistFileState.IDLE;
        /** When the file read or written was written, in milliseconds since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject content;

        /** A file to read a playlist from. */
        public PlaylistFile()
        {
            this(null);
        }

        /** A file to write this playlist to. */
        public PlaylistFile(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp; {@link #createPlaylist} then gives the playlist.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         * @throws IOException when it cannot be read or holds no playlist.
         */
        public void readFile(Context context, String fileName) throws IOException
        {
            if (!start(PlaylistFileState.READING))
            {
                return;
            }
            try
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = new FileInputStream(new File(context.getFilesDir(), fileName));
                try
                {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = in.read(buffer)) != -1; )
                    {
                        if (isCancelled())
                        {
                            return;
                        }
                        bytes.write(buffer, 0, count);
                    }
                }
                finally
                {
                    in.close();
                }
                content = new JSONObject(bytes.toString("UTF-8"));
                timestamp = content.getLong("timestamp");
            }
            catch (JSONException e)
            {
                throw new IOException("Not a playlist file: " + fileName, e);
            }
            finally
            {
                finish();
            }
        }

        /** The playlist read by {@link #readFile}. */
        public Playlist createPlaylist(Context context) throws IOException
        {
            if (content == null)
            {
                throw new IOException("No playlist file read");
            }
            try
            {
                PlaylistBuilder builder = new PlaylistBuilder(content.optString("id", null),
                    content.optString("name", null));
                builder.folder = content.optString("folder", null);
                builder.defaultImagesDir = content.optString("defaultImagesDir", null);
                builder.imageFilesExtension = content.optString("imageFilesExtension", null);
                builder.defaultTrackType = AudioItem.TrackType.valueOf(content.getString("defaultTrackType"));
                builder.episodeClassName = content.optString("episodeClassName", null);
                builder.startMode = StartMode.valueOf(content.getString("startMode"));
                builder.shuffleMode = ShuffleMode.valueOf(content.getString("shuffleMode"));
                builder.repeatMode = RepeatMode.valueOf(content.getString("repeatMode"));
                builder.addTracks(strings(content, "trackFiles"), strings(content, "trackTitles"),
                    strings(content, "trackDescriptions"), strings(content, "trackTypes"));
                JSONArray tracks = content.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++)
                {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("uri", null),
                        track.optString("title", null), track.optString("description", null),
                        AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    item.date = track.optString("date", null);
                    item.author = track.optString("author", null);
                    item.subtitle = track.optString("subtitle", null);
                    item.duration = track.optInt("duration");
                    items.add(item);
                }
                Playlist result = new Playlist(builder, items);
                result.setCurrentIndex(content.optInt("currentIndex", -1));
                return result;
            }
            catch (JSONException | IllegalArgumentException e)
            {
                throw new IOException("Not a playlist file", e);
            }
        }

        /**
         * Writes the playlist.
         *
         * @throws IOException when it cannot be written, or the write was cancelled.
         */
        public void writeFile(Context context, String fileName) throws IOException
        {
            if (!start(PlaylistFileState.WRITING))
            {
                throw new InterruptedIOException("Cancelled");
            }
            try
            {
                long now = System.currentTimeMillis();
                byte[] data = toJson(playlist, now).toString().getBytes("UTF-8");
                OutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName));
                try
                {
                    out.write(data);
                }
                finally
                {
                    out.close();
                }
                timestamp = now;
            }
            catch (JSONException e)
            {
                throw new IOException(e);
            }
            finally
            {
                finish();
            }
        }

        public boolean isCancelled()
        {
            return state == PlaylistFileState.CANCELLED;
        }

        /** Whether a read or write is under way. */
        public boolean isBusy()
        {
            return isReading() || isWriting();
        }

        public boolean isReading()
        {
            return state == PlaylistFileState.READING;
        }

        public boolean isWriting()
        {
            return state == PlaylistFileState.WRITING;
        }

        private synchronized boolean start(PlaylistFileState work)
        {
            if (isCancelled())
            {
                return false;
            }
            state = work;
            return true;
        }

        private synchronized void finish()
        {
            if (!isCancelled())
            {
                state = PlaylistFileState.DONE;
            }
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException
        {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items)
            {
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("artist", item.artist)
                    .put("album", item.album).put("year", item.year).put("date", item.date)
                    .put("author", item.author).put("subtitle", item.subtitle)
                    .put("duration", item.duration).put("type", item.type.name()));
            }
            return new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                .put("name", playlist.name).put("folder", playlist.folder)
                .put("defaultImagesDir", playlist.defaultImagesDir)
                .put("imageFilesExtension", playlist.imageFilesExtension)
                .put("defaultTrackType", playlist.defaultTrackType.name())
                .put("episodeClassName", playlist.episodeClassName)
                .put("startMode", playlist.startMode.name())
                .put("shuffleMode", playlist.shuffleMode.name())
                .put("repeatMode", playlist.repeatMode.name())
                .put("currentIndex", playlist.getCurrentIndex())
                .put("trackFiles", new JSONArray(Arrays.asList(playlist.trackFiles)))
                .put("trackTitles", new JSONArray(Arrays.asList(playlist.trackTitles)))
                .put("trackDescriptions", new JSONArray(Arrays.asList(playlist.trackDescriptions)))
                .put("trackTypes", new JSONArray(Arrays.asList(playlist.trackTypes)))
                .put("items", tracks);
        }

        private static String[] strings(JSONObject json, String key) throws JSONException
        {
            JSONArray array = json.getJSONArray(key);
            String[] result = new String[array.length()];
            for (int i = 0; i < result.length; i++)
            {
                result[i] = array.isNull(i) ? null : array.getString(i);
            }
            return result;
        }
    }
}
