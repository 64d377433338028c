/*
 * Holds one player's tracks, the index of the one playing and how the next one is chosen.
 * advance() and previous() move the index through step(), which walks the items directly or, when
 * shuffled, walks a separate permutation of their indexes. PlaylistExpander builds a list from a
 * player's resource arrays and replaces podcast feeds with episodes fetched over HTTP.
 * PlaylistLoader writes a list to a JSON file and reads it back through toJson() and fromJson().
 * Changes are meant for the main thread, which prepare() checks, while expanding and loading run
 * elsewhere and report through volatile flags.
 */
package com.mivorio.dev540689.app537644;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A player's list of tracks with its current index, repeat and shuffle modes. The screen and
 * AudioService share one instance, so the index the service moves is the one the list shows.
 */
public class Playlist {
    /**
     * ALL_TRACKS is the only mode in which step() wraps around the ends of the list.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** What started an expansion. */
    public enum Trigger { AUTOMATIC }

    /** Why the playlist moves on: a user's next (MANUAL) or the end of a track (AUTOMATIC). */
    public enum Advance { MANUAL, AUTOMATIC }

    /** The key, e.g. "Audioplayer_1600218489_cc2aea1611/playlist_0": same id means same list. */
    public final String id;
    public String name;
    public String artist, artUrl, album, genre, description, author, copyright;
    /** Asset folder of the ASSET tracks: the part of the id before its last '/'. */
    public String audioFolder;
    /** Class name of the screen that owns the list; the notification opens it. */
    public String ownerClass;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Kept in insertion order; shuffling never reorders this list, only the order list.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** Play order of the item indexes while shuffled. */
    private List<Integer> order = new ArrayList<>();
    /**
     * -1 until a track is chosen. Nothing checks a value given to setCurrentIndex(), so it may
     * also lie outside the list.
     */
    private int currentIndex = -1;

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
        // For example, "Audioplayer_1/playlist_0" gives "Audioplayer_1". A null id, an id without
        // '/' or one starting with its only '/' gives "".
        int slash = id != null ? id.lastIndexOf('/') : -1;
        audioFolder = slash > 0 ? id.substring(0, slash) : "";
    }

    void add(AudioItem item) {
        items.add(item);
        // The new index goes at the end of the play order, even in a list that has already been
        // shuffled.
        order.add(order.size());
    }

    /** Playlists are shared by the screens and the service, so they change on the main thread only. */
    public static void prepare() {
        // Throws rather than logs, so a call from a worker thread fails at once.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("playlists are changed on the main thread only");
        }
    }

    /** True when one of the tracks is a podcast feed, which a playlist manager expands. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        // Stops at the shorter of the two arrays. The files array only bounds the loop; its values
        // are not read.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.FEED) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem itemAt(int index) {
        // Returns null for an out-of-range index, including -1, so currentItem() is null before a
        // track is chosen.
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The download-cache key of the track at index: its uri. */
    public String fileAt(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first track whose uri is equal to the given one, or -1 if there is none.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public int currentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    public boolean isCurrentTrack(int index) {
        return index == currentIndex;
    }

    /** Same list: the same id, whatever the instance. */
    public boolean isSameAs(Playlist other) {
        // Two lists with null ids are never the same, even if both ids are null.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    /** Same list in the same play order, so shuffling one has shuffled the other. */
    public boolean matches(Playlist other) {
        // Compares the whole permutation, so two instances of one list shuffled separately almost
        // always differ.
        return other == this || (isSameAs(other) && order.equals(other.order));
    }

    public void shuffle() {
        // Only the play order changes. The items and currentIndex stay as they were, so the
        // playing track stays current.
        Collections.shuffle(order);
    }

    /**
     * Moves to the next track in play order. At the end it wraps with ALL_TRACKS and otherwise
     * stays, returning false. A track's end (AUTOMATIC) with ONE_TRACK keeps the current track.
     */
    public boolean advance(Advance reason) {
        // Only a track ending on its own repeats it. A user's next still moves on, and with no
        // valid current track the call falls through to step().
        if (reason == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        return step(1);
    }

    /** Moves to the previous track in play order; wraps only with ALL_TRACKS. */
    public boolean previous() {
        return step(-1);
    }

    /**
     * Returns false and leaves currentIndex unchanged when there is nowhere to go.
     */
    private boolean step(int delta) {
        int n = items.size();
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // While shuffled, the position is where the current index sits in order. For order [2, 0,
        // 1] and currentIndex 0, the position is 1, so stepping +1 gives position 2 and a new
        // currentIndex of order.get(2) = 1. With no current track, -1 + 1 = 0 picks the first
        // track in play order.
        int position = (shuffled ? order.indexOf(currentIndex) : currentIndex) + delta;
        // An empty list never moves, and moving back from "no track" is refused rather than
        // jumping to the last track.
        if (n == 0 || (currentIndex < 0 && delta < 0)) {
            return false;
        }
        if (position < 0 || position >= n) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Wraps in both directions. With n = 3, position 3 becomes 0 and position -1 becomes
            // (−1 + 3) % 3 = 2.
            position = (position + n) % n;
        }
        currentIndex = shuffled ? order.get(position) : position;
        return true;
    }

    /**
     * The play order, current index and player state are not written. Of each track, only title,
     * artist, album, year, description, uri and type are kept.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("id", id).put("name", name).put("artist", artist)
                .put("artUrl", artUrl).put("album", album).put("genre", genre).put("description", description)
                .put("author", author).put("copyright", copyright).put("ownerClass", ownerClass)
                .put("repeatMode", repeatMode.name()).put("shuffleMode", shuffleMode.name());
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("title", item.title).put("artist", item.artist).put("album", item.album)
                    .put("year", item.year).put("description", item.description).put("uri", item.uri)
                    .put("type", item.type.name()));
        }
        return json.put("tracks", tracks);
    }

    static Playlist fromJson(JSONObject json) {
        // A missing id reads as "", which gives an empty audioFolder, while a missing name stays
        // null.
        Playlist playlist = new Playlist(json.optString("id"), json.optString("name", null));
        playlist.artist = json.optString("artist", null);
        playlist.artUrl = json.optString("artUrl", null);
        playlist.album = json.optString("album", null);
        playlist.genre = json.optString("genre", null);
        playlist.description = json.optString("description", null);
        playlist.author = json.optString("author", null);
        playlist.copyright = json.optString("copyright", null);
        playlist.ownerClass = json.optString("ownerClass", null);
        // valueOf() throws IllegalArgumentException for a name that is not a constant. Since order
        // is not stored, a list saved shuffled comes back with shuffleMode SHUFFLE but in
        // insertion order until shuffle() is called.
        playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        JSONArray tracks = json.optJSONArray("tracks");
        for (int i = 0; tracks != null && i < tracks.length(); i++) {
            JSONObject track = tracks.optJSONObject(i);
            AudioItem item = new AudioItem(track.optString("title"), track.optString("description"), track.optString("uri"),
                    AudioItem.Type.valueOf(track.optString("type", AudioItem.Type.URL.name())));
            item.artist = track.optString("artist");
            item.album = track.optString("album");
            item.year = track.optString("year");
            playlist.add(item);
        }
        return playlist;
    }

    /**
     * Builds a playlist from a player's four resource arrays (files, titles, descriptions, track
     * types). expand() also fetches each FEED entry over HTTP and lists the feed's episodes in its
     * place; it runs on a worker thread and can be cancelled from another.
     */
    public static class PlaylistExpander {
        public String key;
        public Trigger trigger;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;
        public String artist, artUrl, album, genre, description, author, copyright;

        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because expand() runs on a worker thread while cancel(), isPending() and
         * isRunning() are called from others.
         */
        private volatile boolean started, finished, cancelled;
        private Playlist result;

        /**
         * Leaves both key and name null, so a list built from it has an id of null and audioFolder
         * "".
         */
        public PlaylistExpander(Context context) {
            this.name = null;
        }

        public PlaylistExpander(String id, String name) {
            this.key = id;
            this.name = name;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Adds the arrays' entries as they are, feeds unexpanded. */
        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
                                              int typesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId), titles = res.getStringArray(titlesResId),
                    descriptions = res.getStringArray(descriptionsResId), types = res.getStringArray(typesResId);
            // The files array sets the count, so each of the other three arrays must be at least
            // as long, or the loop throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.Type.fromName(types[i])));
            }
            return this;
        }

        /** Adds the entries with each feed replaced by its episodes; getPlaylist() is then null on failure or cancel. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Set before any work, so isPending() is false from the first entry on.
            started = true;
            try {
                // A cancel is checked only between entries here and between parser events in
                // readFeed(). A read already in progress runs to its timeout.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Type type = AudioItem.Type.fromName(types[i]);
                    if (type == AudioItem.Type.FEED) {
                        // The feed entry itself is not added. Its episodes take its place, and its
                        // title becomes their album.
                        readFeed(files[i], titles[i]);
                    } else {
                        items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                    }
                }
                // A cancel at any point before this line gives a null result, even after every
                // entry was read.
                result = cancelled ? null : build();
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                result = null;
            }
            // Written after result, so a thread that sees finished set through this volatile write
            // also sees the final result.
            finished = true;
            return this;
        }

        public Playlist getPlaylist() {
            return result;
        }

        private void readFeed(String feedUrl, String feedTitle) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Connecting and each read wait at most 15 seconds.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the charset from the XML declaration.
                parser.setInput(in, null);
                AudioItem episode = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    String tag = parser.getName();
                    // Each <item> starts a fresh URL track. Tags outside an item, such as the
                    // channel's own title, are ignored because episode is null there.
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        episode = new AudioItem("", "", "", AudioItem.Type.URL);
                        episode.album = feedTitle;
                    } else if (event == XmlPullParser.START_TAG && episode != null) {
                        if ("title".equals(tag)) {
                            // nextText() leaves the parser on the closing tag, so the loop's
                            // next() continues after the title.
                            episode.title = parser.nextText();
                        } else if ("description".equals(tag)) {
                            episode.description = parser.nextText();
                        } else if ("enclosure".equals(tag)) {
                            // getAttributeValue() gives null when the enclosure has no url
                            // attribute.
                            episode.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag) && episode != null) {
                        // Episodes with no enclosure address are dropped; an <item> without an
                        // enclosure never becomes a track.
                        if (episode.uri != null && episode.uri.length() > 0) {
                            items.add(episode);
                        }
                        episode = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Copies the gathered items and settings into a new Playlist and can be called without
         * expand(). Feeds added by withResources() stay single FEED entries.
         */
        public Playlist build() {
            Playlist playlist = new Playlist(key, name);
            playlist.artist = artist;
            playlist.artUrl = artUrl;
            playlist.album = album;
            playlist.genre = genre;
            playlist.description = description;
            playlist.author = author;
            playlist.copyright = copyright;
            playlist.ownerClass = ownerClass;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            for (AudioItem item : items) {
                playlist.add(item);
            }
            // Shuffling after all items are added permutes every index, not just the later ones.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private files. open() notes the
     * file's modified time; a cancel from another thread sets {@link #state} to CANCELLED.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile because a cancel written on one thread must be seen by finish() running on
         * another.
         */
        public volatile LoadState state = LoadState.PENDING;
        public long lastModified;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /** Reads the file; a missing one throws FileNotFoundException, unreadable JSON marks the loader failed. */
        public void open(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            // Read before opening. File.lastModified() returns 0 when the file does not exist.
            lastModified = context.getFileStreamPath(filename).lastModified();
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read() returns -1 at the end of the stream, which ends the loop, since the
                // buffer is never empty.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                finish(LoadState.DONE);
            } catch (JSONException e) {
                // Unreadable JSON does not throw; callers have to check hasFailed().
                finish(LoadState.FAILED);
            } catch (IOException e) {
                // The state is recorded before the IOException is passed on, so a missing or
                // unreadable file also leaves FAILED.
                finish(LoadState.FAILED);
                throw e;
            }
        }

        public Playlist load(Context context) {
            // Returns null until an open() has parsed the file, and builds a new Playlist on every
            // call.
            return json != null ? fromJson(json) : null;
        }

        /**
         * Writes the playlist given to the constructor, so the no-argument loader cannot save.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(playlist.toJson().toString().getBytes(StandardCharsets.UTF_8));
                finish(LoadState.DONE);
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                // Wrapping the JSON error lets callers handle both failure kinds as IOException.
                throw new IOException(e);
            }
        }

        /** A cancel that came in meanwhile is kept. */
        private void finish(LoadState end) {
            // Only RUNNING moves on, so a state set to CANCELLED while reading or writing ends as
            // CANCELLED, not DONE or FAILED.
            if (state == LoadState.RUNNING) {
                state = end;
            }
        }
    }
}
