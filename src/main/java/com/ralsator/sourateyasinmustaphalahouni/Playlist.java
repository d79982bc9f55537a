package com.ralsator.sourateyasinmustaphalahouni;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's tracks with a play cursor, a shuffle order and a repeat mode. PlaylistBuilder makes
 * one from the screen's four resource arrays (files, titles, descriptions, types), fetching the
 * episodes of any feed entry; PlaylistFile keeps it as JSON in the app's files dir.
 */
public class Playlist {

    private static final String TAG = "Playlist";

    // The names of these enums are stored in preferences and files: renaming breaks them.
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandPolicy { AUTOMATIC, MANUAL }

    /**
     * Why the cursor moves on: MANUAL is the user's "next", COMPLETED the end of a track, which
     * ONE_TRACK answers with the same track again.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public final String id;
    public String title;
    public String description;
    public String typeCode;
    public String source;
    public String author;
    public String artwork;
    public String link;
    public String folder;               // assets folder that asset names are relative to
    public ExpandPolicy expandPolicy;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public String ownerClassName;
    /**
     * The screen part of the id ("Podcast27274/x" gives "Podcast27274"). All of a screen's classes
     * contain it in their names, so a playlist rebuilt without its class name still finds them.
     */
    public final String ownerClassSuffix;
    public List<AudioItem> items;
    public List<Integer> shuffleOrder;  // item indexes in play order, one entry per item
    public AudioService.PlayerState state = AudioService.PlayerState.Stopped;
    private int currentIndex = -1;

    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        title = builder.title;
        description = builder.description;
        typeCode = builder.typeCode;
        source = builder.source;
        author = builder.author;
        artwork = builder.artwork;
        link = builder.link;
        folder = builder.folder;
        expandPolicy = builder.expandPolicy;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        ownerClassName = builder.episodeClassName;
        int slash = id == null ? -1 : id.indexOf('/');
        // No class name contains "/", so a playlist without a screen part belongs to none.
        ownerClassSuffix = slash > 0 ? id.substring(0, slash) : "/";
        items = new ArrayList<>(builder.items);
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    /**
     * True when an entry of the arrays must be fetched to list its tracks: a podcast feed.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.valueOf(types[i].trim()) == AudioItem.Type.FEED
                    && files[i].trim().length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether debug checks are on (adb shell setprop log.tag.Playlist DEBUG).
     */
    public static boolean isDebugEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * The item at index, or null when there is none.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Set even when no item is there: then nothing is current.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The index of the first item that matches the given one, -1 when none does.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; url != null && i < items.size(); i++) {
            if (url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draws a new play order, one entry per item, every time it is called. A new list, so a copy
     * another playlist took of the old one is not reordered.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Moves the cursor to the next item in play order. At the end it wraps round only with
     * ALL_TRACKS; ONE_TRACK keeps a completed track. Returns false when the cursor stays.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + 1 : 0;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = itemAt(position);
        return true;
    }

    /**
     * Moves the cursor to the previous item in play order, wrapping round only with ALL_TRACKS.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = itemAt(position);
        return true;
    }

    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // An order copied from another playlist or left from fewer items is drawn again.
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return true;
    }

    private int positionOf(int index) {
        return isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    private int itemAt(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /**
     * The same playlist, maybe another copy: the same id, or the same tracks in the same order.
     */
    public boolean isSamePlaylist(Playlist other) {
        if (other == null) {
            return false;
        }
        if (other == this || (id != null && id.equals(other.id))) {
            return true;
        }
        if (items.isEmpty() || items.size() != other.items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * This very object, not a copy: a copy has its own cursor and state.
     */
    public boolean isSameInstance(Playlist other) {
        return other == this;
    }

    /**
     * Builds a playlist from a screen's four resource arrays. addTracks fetches feeds and runs on
     * a manager's worker thread while cancel may be called from the main thread.
     */
    public static class PlaylistBuilder {
        public String id;
        public String title;
        public String description;
        public String typeCode;
        public String source;
        public String author;
        public String artwork;
        public String link;
        // The track arrays name their assets relative to this assets folder.
        public String folder = "audio";
        public ExpandPolicy expandPolicy = ExpandPolicy.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String episodeClassName;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private volatile boolean failed;
        private volatile HttpURLConnection connection;

        /**
         * A screen's builder: the screen sets id and settings, then tracks come from loadTracks.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder loadTracks(Context context, int filesResId, int titlesResId,
                                          int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /**
         * Adds one item per entry; a feed entry adds the episodes it lists instead. A feed that
         * cannot be fetched or read makes build() return null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] trackTypes) {
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    AudioItem.Type type = AudioItem.Type.valueOf(trackTypes[i].trim());
                    if (type != AudioItem.Type.FEED) {
                        items.add(new AudioItem(type, files[i].trim(), entry(titles, i),
                                entry(descriptions, i)));
                        continue;
                    }
                    try {
                        fetchFeed(files[i].trim());
                    } catch (IOException | XmlPullParserException e) {
                        // A cancel disconnects the fetch: that is no failure.
                        if (!cancelled) {
                            Log.w(TAG, "Cannot read feed " + files[i], e);
                            failed = true;
                        }
                    } catch (RuntimeException e) {
                        // The JDK's connection, disconnected while it sends its request, throws a
                        // wrapped NullPointerException: a cancel, no reason to kill the worker.
                        if (!cancelled) {
                            throw e;
                        }
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        private static String entry(String[] array, int i) {
            return i < array.length && array[i].length() > 0 ? array[i] : null;
        }

        private void fetchFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            connection = conn;
            try {
                // A cancel that came before the connection was stored could not disconnect it.
                if (cancelled) {
                    return;
                }
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
                }
                try (InputStream in = conn.getInputStream()) {
                    parseFeed(in);
                }
            } finally {
                connection = null;
                conn.disconnect();
            }
        }

        /**
         * Reads an RSS 2.0 feed: each item with an enclosure becomes a remote file. Tags are taken
         * without their prefix, so itunes:author and author both give the author.
         */
        private void parseFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            String channelTitle = null;
            String channelAuthor = null;
            AudioItem item = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                 event = parser.next()) {
                String name = parser.getName();
                name = name == null ? "" : name.substring(name.indexOf(':') + 1);
                if (event == XmlPullParser.END_TAG && name.equals("item")) {
                    if (item != null && item.url != null) {
                        items.add(item);
                    }
                    item = null;
                } else if (event != XmlPullParser.START_TAG) {
                    continue;
                } else if (name.equals("item")) {
                    item = new AudioItem(AudioItem.Type.REMOTE_FILE, null, null, null);
                    item.album = channelTitle;
                    item.artist = channelAuthor;
                } else if (name.equals("enclosure") && item != null) {
                    item.url = parser.getAttributeValue(null, "url");
                } else if (name.equals("title")) {
                    String text = parser.nextText().trim();
                    if (item != null) {
                        item.title = text;
                    } else if (channelTitle == null) {
                        channelTitle = text;
                    }
                } else if (name.equals("author")) {
                    String text = parser.nextText().trim();
                    if (item != null) {
                        item.artist = text;
                    } else {
                        channelAuthor = text;
                    }
                } else if (item != null && name.equals("description")) {
                    item.description = parser.nextText().trim();
                } else if (item != null && name.equals("pubDate")) {
                    item.date = parser.nextText().trim();
                } else if (item != null && name.equals("duration")) {
                    item.duration = parseDuration(parser.nextText().trim());
                }
            }
        }

        /**
         * Seconds from "SS", "MM:SS" or "HH:MM:SS"; 0 when unreadable.
         */
        private static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        /**
         * The playlist, or null when a feed failed or the builder was cancelled.
         */
        public Playlist build() {
            finished = true;
            if (cancelled || failed) {
                return null;
            }
            return new Playlist(this);
        }

        public boolean isPending() {
            return !running && !finished && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Stops addTracks, also in the middle of a feed download.
         */
        public void cancel() {
            cancelled = true;
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * A playlist as a JSON file in the app's files dir, with the time it was written. load and
     * save run on a manager's worker thread; cancelState is set from the main thread.
     */
    public static class PlaylistFile {
        public enum CancelState { NONE, CANCELLED }

        public volatile CancelState cancelState = CancelState.NONE;
        public long timestamp;          // epoch ms of the save
        private Playlist playlist;
        private volatile boolean loading;
        private volatile boolean saving;
        private volatile boolean failed;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }

        public boolean isCancelled() {
            return cancelState == CancelState.CANCELLED;
        }

        public boolean hasFailed() {
            return failed;
        }

        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * Reads the file: FileNotFoundException when it is missing, IOException when it cannot
         * be read or is not a playlist. A cancel leaves no playlist.
         */
        public void load(Context context, String filename) throws IOException {
            loading = true;
            try (InputStream in = context.openFileInput(filename)) {
                String text = Streams.readText(in);
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(text);
                playlist = fromJson(json);
                timestamp = json.getLong("timestamp");
            } catch (IOException e) {
                failed = true;
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
                throw new IOException("Not a playlist file: " + filename, e);
            } finally {
                loading = false;
            }
        }

        /**
         * Writes the playlist with the current time. A cancel does not stop it, so no file is
         * left half written.
         */
        public void save(Context context, String filename) throws IOException {
            saving = true;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                long now = System.currentTimeMillis();
                out.write(toJson(playlist, now).toString().getBytes("UTF-8"));
                timestamp = now;
            } catch (IOException e) {
                failed = true;
                throw e;
            } catch (JSONException e) {
                failed = true;
                throw new IOException("Cannot write playlist " + filename, e);
            } finally {
                saving = false;
            }
        }

        private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", p.id);
            json.put("title", p.title);
            json.put("description", p.description);
            json.put("typeCode", p.typeCode);
            json.put("source", p.source);
            json.put("author", p.author);
            json.put("artwork", p.artwork);
            json.put("link", p.link);
            json.put("folder", p.folder);
            json.put("expandPolicy", p.expandPolicy.name());
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("ownerClassName", p.ownerClassName);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject o = new JSONObject();
                o.put("type", item.type.name());
                o.put("url", item.url);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("date", item.date);
                o.put("duration", item.duration);
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            PlaylistBuilder b = new PlaylistBuilder(text(json, "id"), text(json, "title"));
            b.description = text(json, "description");
            b.typeCode = text(json, "typeCode");
            b.source = text(json, "source");
            b.author = text(json, "author");
            b.artwork = text(json, "artwork");
            b.link = text(json, "link");
            b.folder = text(json, "folder");
            b.expandPolicy = ExpandPolicy.valueOf(json.getString("expandPolicy"));
            b.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            b.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            b.episodeClassName = text(json, "ownerClassName");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(AudioItem.Type.valueOf(o.getString("type")),
                        text(o, "url"), text(o, "title"), text(o, "description"));
                item.artist = text(o, "artist");
                item.album = text(o, "album");
                item.date = text(o, "date");
                item.duration = o.getInt("duration");
                b.items.add(item);
            }
            return b.build();
        }

        // put() leaves a null out, so a missing key is read back as null.
        private static String text(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
