package com.torlaVio;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, with its current track, repeat mode and playback order. The screens
 * build it from their track arrays, the playlist managers expand its feed entries and keep it in a
 * file, and the playback service plays it.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** SHUFFLE plays the tracks in the order drawn by the last shuffle(); the list keeps its own. */
    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    /** How build() treats feed entries: AUTOMATIC expands each into the tracks of its feed. */
    public enum ExpandMode { AUTOMATIC }

    /** Why next() is called: a user's skip, or the end of the current track. */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    /** The builder's path, kept through expansion and storage: the same id is the same playlist. */
    public final String id;
    public final String title;
    /** The folder under assets/ that asset tracks are named in: the id up to its last '/'. */
    public final String folder;
    public String ownerClassName;
    public String description, author, category, artwork, source, version, isbn, fileType, genre;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    /** The playback service's state while it plays this list; never null. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /** When the list was built; the store keeps it, so a list expanded long ago reads as stale. */
    final long createdTimeMillis;
    private final List<AudioItem> items;
    /** The item indices in shuffled play order. */
    private final int[] shuffledOrder;
    private int currentIndex = -1;

    private Playlist(String id, String title, List<AudioItem> items, long createdTimeMillis) {
        this.id = (id != null ? id : "");
        this.title = title;
        int slash = this.id.lastIndexOf('/');
        folder = (slash > 0 ? this.id.substring(0, slash) : "");
        this.items = items;
        this.createdTimeMillis = createdTimeMillis;
        shuffledOrder = new int[items.size()];
        for (int i = 0; i < shuffledOrder.length; i++)  shuffledOrder[i] = i;
    }

    /** Whether the track arrays hold an entry of the feed kind, which only a manager can expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.parse(types[i]).isExpandable())  return true;
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /** The item at the index, or null when the index is out of range. */
    public AudioItem getItem(int index) {
        return (isValidIndex(index) ? items.get(index) : null);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The current track's index, or -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index out of range leaves no track current. */
    public void setCurrentIndex(int index) {
        currentIndex = (isValidIndex(index) ? index : -1);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null ? item.uri : null);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item))  return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri))  return i;
        }
        return -1;
    }

    public boolean isSameAs(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks, in the same play order, at the same track. */
    public boolean isIdenticalTo(Playlist other) {
        return other == this
                || (isSameAs(other) && hasSameOrder(other) && currentIndex == other.currentIndex);
    }

    /** The same tracks, played in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this)  return true;
        if (other == null || other.size() != size())  return false;
        for (int position = 0; position < size(); position++) {
            if (!items.get(indexAt(position)).isSameAs(other.items.get(other.indexAt(position)))) {
                return false;
            }
        }
        return true;
    }

    /** Draws a new shuffled play order, which starts at the current track. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex)  order.add(i);
        }
        Collections.shuffle(order);
        if (currentIndex != -1)  order.add(0, currentIndex);
        for (int position = 0; position < order.size(); position++) {
            shuffledOrder[position] = order.get(position);
        }
    }

    /** Moves to the track before the current one in play order; the first goes to the last. */
    public void previous() {
        if (items.isEmpty())  return;
        int position = positionOf(currentIndex) - 1;
        currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
    }

    /**
     * Moves to the track after the current one in play order, and tells whether there is one. A
     * finished track is played again under ONE_TRACK. After the last track, a user's skip goes to
     * the first, while a finished track ends the list unless repeat is ALL_TRACKS.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty())  return false;
        boolean finished = (reason == AdvanceReason.TRACK_COMPLETED);
        if (finished && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)  return true;
        int position = positionOf(currentIndex) + 1;
        if (position == items.size()) {
            if (finished && repeatMode != RepeatMode.ALL_TRACKS)  return false;
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    private int indexAt(int position) {
        return (playbackOrder == PlaybackOrder.SHUFFLE ? shuffledOrder[position] : position);
    }

    private int positionOf(int index) {
        if (playbackOrder != PlaybackOrder.SHUFFLE)  return index;
        for (int position = 0; position < shuffledOrder.length; position++) {
            if (shuffledOrder[position] == index)  return position;
        }
        return -1;
    }

    /**
     * Builds a playlist: a screen's from its track arrays (fromResources, then build()), or a
     * manager's from the same arrays (addTracks, then build() on its worker thread). build()
     * fetches each feed entry over HTTP and puts a track in its place for every enclosure of the
     * RSS feed. cancel() may come from another thread: the build then gives no playlist.
     */
    public static class PlaylistBuilder {
        /** The playlist's id, such as "Audio487714/playlist_0". */
        public String path;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String description, author, category, artwork, source, version, isbn, fileType, genre;

        private final String title;
        private final List<AudioItem> entries = new ArrayList<>();
        private volatile boolean cancelled, loading, expanding;

        /** A screen's builder: the playlist takes the screen's title. */
        public PlaylistBuilder(Context context) {
            this(null, (context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : null));
        }

        public PlaylistBuilder(String id, String title) {
            path = id;
            this.title = title;
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes,
                                             int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                             resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** Adds an entry for each file, with the title, description and type at the same index. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] types) {
            loading = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                entries.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.Type.parse(types[i])));
            }
            loading = false;
            return this;
        }

        /** The playlist, or null when the build was cancelled or a feed could not be read. */
        public Playlist build() {
            expanding = true;
            try {
                List<AudioItem> items = new ArrayList<>();
                for (AudioItem entry : entries) {
                    if (cancelled)  break;
                    if (entry.type.isExpandable())  readFeed(entry.uri, items);
                    else  items.add(entry);
                }
                if (cancelled)  return null;

                Playlist playlist = new Playlist(path, title, items, System.currentTimeMillis());
                playlist.repeatMode = repeatMode;
                playlist.playbackOrder = playbackOrder;
                playlist.ownerClassName = ownerClassName;
                playlist.description = description;
                playlist.author = author;
                playlist.category = category;
                playlist.artwork = artwork;
                playlist.source = source;
                playlist.version = version;
                playlist.isbn = isbn;
                playlist.fileType = fileType;
                playlist.genre = genre;
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                expanding = false;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Whether addTracks is running. */
        public boolean isLoading() {
            return loading;
        }

        /** Whether build is running. */
        public boolean isExpanding() {
            return expanding;
        }

        /** Adds a remote track for each item of the RSS feed at the URL that has an enclosure. */
        private static void readFeed(String url, List<AudioItem> items) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + ": HTTP " + connection.getResponseCode());
                }
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(connection.getInputStream(), null);
                if (parser.nextTag() != XmlPullParser.START_TAG || !"rss".equals(parser.getName())) {
                    throw new IOException(url + " is not an RSS feed");
                }
                String title = "", description = "", enclosure = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        title = description = "";
                        enclosure = null;
                    } else if (event == XmlPullParser.START_TAG && "title".equals(tag)) {
                        title = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && "description".equals(tag)) {
                        description = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && "enclosure".equals(tag)) {
                        enclosure = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag) && enclosure != null) {
                        items.add(new AudioItem(title, description, enclosure, AudioItem.Type.REMOTE_FILE));
                    }
                }
            } catch (XmlPullParserException e) {
                throw new IOException(url + " is not an RSS feed", e);
            } finally {
                connection.disconnect();
            }
        }
    }

    /**
     * Saves a playlist as a JSON file in the app's private files, or loads one, together with the
     * time the playlist was built, so that a load can tell a fresh list from a stale one. Another
     * thread may set state to CANCELLED: a load then gives no playlist.
     */
    public static class PlaylistStore {
        public enum State { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile State state = State.IDLE;
        /** After a load: when the loaded playlist was built, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        /** A store to load into. */
        public PlaylistStore() {
        }

        /** A store that saves this playlist. */
        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException for a missing file, IOException for one that holds no playlist. */
        public void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            try {
                Playlist loaded = fromJson(new JSONObject(read(context.openFileInput(filename))));
                if (state == State.CANCELLED)  return;
                timestamp = loaded.createdTimeMillis;
                playlist = loaded;
                state = State.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(filename + " holds no playlist", e);
            } finally {
                if (state == State.LOADING)  state = State.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            try {
                byte[] json = toJson(playlist).toString().getBytes("UTF-8");
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json);
                } finally {
                    out.close();
                }
                state = State.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                if (state == State.SAVING)  state = State.FAILED;
            }
        }

        /** The playlist that load() read. */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        private static String read(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int count; (count = in.read(buffer)) != -1; )  out.write(buffer, 0, count);
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().put("title", item.title).put("description", item.description)
                          .put("uri", item.uri).put("type", item.type.name()).put("album", item.album)
                          .put("artist", item.artist).put("year", item.year));
            }
            JSONArray order = new JSONArray();
            for (int index : playlist.shuffledOrder)  order.put(index);
            return new JSONObject().put("id", playlist.id).put("title", playlist.title)
                    .put("created", playlist.createdTimeMillis).put("items", items)
                    .put("currentIndex", playlist.currentIndex).put("shuffledOrder", order)
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("playbackOrder", playlist.playbackOrder.name());
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(text(o, "title"), text(o, "description"), o.getString("uri"),
                                               AudioItem.Type.valueOf(o.getString("type")));
                item.album = text(o, "album");
                item.artist = text(o, "artist");
                item.year = text(o, "year");
                items.add(item);
            }
            Playlist playlist = new Playlist(json.getString("id"), text(json, "title"), items,
                                             json.getLong("created"));
            JSONArray order = json.getJSONArray("shuffledOrder");
            for (int i = 0; i < playlist.shuffledOrder.length; i++)  playlist.shuffledOrder[i] = order.getInt(i);
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
            return playlist;
        }

        private static String text(JSONObject json, String name) throws JSONException {
            return (json.isNull(name) ? null : json.getString(name));
        }
    }
}
