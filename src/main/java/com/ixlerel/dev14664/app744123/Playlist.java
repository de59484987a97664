/*
 * Holds one player screen's tracks and walks through them: advance and previous move a cursor
 * (currentIndex) through a play order that is either list order or, in SHUFFLE mode, a permutation
 * drawn by shuffle and redrawn whenever the track count changes. Builder makes a playlist from
 * four parallel resource arrays, PlaylistExpander does the same but fetches RSS feeds for
 * expandable entries, and PlaylistLoader saves and restores a playlist as JSON in the files
 * folder. The shuffle Random is static, shared by all playlists and used under the class lock.
 */
package com.ixlerel.dev14664.app744123;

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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one player screen, with a cursor on the current track and the repeat and shuffle
 * modes that move it.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum PlaylistMode {
        SEQUENTIAL, SHUFFLE
    }

    /** MANUAL: the user asked for the next track. AUTOMATIC: a track has ended */
    public enum AdvanceType {
        MANUAL, AUTOMATIC
    }

    /** AUTOMATIC: the screen loads its playlist when it starts. MANUAL: only when asked to */
    public enum LoadTrigger {
        AUTOMATIC, MANUAL
    }

    /** Shared source of the shuffle order */
    private static Random random;

    public String id;
    public String title;
    public String description;
    public String author;
    public String artwork;
    /** Assets folder the bundled tracks' paths are relative to */
    public String folder;
    public List<AudioItem> tracks;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public LoadTrigger loadTrigger = LoadTrigger.AUTOMATIC;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * -1 means no track; setCurrentIndex stores either -1 or an index that is in range when it is
     * called.
     */
    private int currentIndex = -1;
    /** Track indexes in shuffled order; null until shuffle() */
    private int[] shuffleOrder;

    private Playlist(String id, List<AudioItem> tracks) {
        this.id = id;
        this.tracks = tracks;
    }

    /**
     * Makes the shared state ready that playlists use when reordered: the random source of the
     * shuffle order.
     */
    static synchronized void prepare() {
        // Created lazily under the class lock, so concurrent first calls still create a single
        // Random.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * Whether the playlist named by these arrays has an entry that expands into more tracks, such
     * as a podcast feed; such a playlist is built by a playlist manager.
     */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // The shorter of the two arrays bounds the loop, and an expandable type with a blank file
        // entry does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]).isExpandable() && files[i].trim().length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /** The track at this index, or null when the index is out of range */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    /** A track can be played when it has an address and is not a feed still to be expanded */
    public boolean isPlayable(int index) {
        AudioItem item = getItem(index);
        // An empty url fails the same way as a null one.
        return item != null && item.url != null && item.url.length() > 0 && !item.type.isExpandable();
    }

    public String urlAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** -1 when no track is current */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index out of range leaves no track current */
    public void setCurrentIndex(int index) {
        // With 3 tracks, for example, both 5 and -2 leave -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves the cursor to the next track in play order. A track that ends (AUTOMATIC) repeats
     * under ONE_TRACK, and at the end of the list only ALL_TRACKS starts over; a user's request
     * (MANUAL) always moves, wrapping at the end.
     * @return false when there is no next track
     */
    public boolean advance(AdvanceType advanceType) {
        // An empty list leaves the cursor as it was.
        if (tracks.isEmpty()) {
            return false;
        }
        // From no current track, the first track in play order is chosen in every mode, even under
        // OFF, and the call reports success.
        if (currentIndex == -1) {
            currentIndex = orderedIndex(0);
            return true;
        }
        // ONE_TRACK holds the cursor only for an automatic advance; a manual one falls through and
        // moves on.
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // Example: 3 tracks in list order with current 2 gives position 3, past the end; AUTOMATIC
        // under OFF returns false and leaves the cursor on 2, while ALL_TRACKS or a MANUAL request
        // wraps to position 0, track 0.
        int position = orderPosition(currentIndex) + 1;
        if (position >= tracks.size()) {
            if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = orderedIndex(position);
        return true;
    }

    /**
     * Moves the cursor to the previous track in play order, wrapping at the start.
     * @return false when the playlist is empty
     */
    public boolean previous() {
        if (tracks.isEmpty()) {
            return false;
        }
        // With no current track the first in play order is taken; from position 0 the step gives
        // -1, which wraps to the last, for example track 2 of 3 in list order.
        int position = currentIndex == -1 ? 0 : orderPosition(currentIndex) - 1;
        if (position < 0) {
            position = tracks.size() - 1;
        }
        currentIndex = orderedIndex(position);
        return true;
    }

    /** Draws a new shuffle order that starts at the current track */
    public void shuffle() {
        // prepare runs first because random is still null if no playlist has been shuffled or
        // prepared yet.
        prepare();
        int count = tracks.size();
        List<Integer> order = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            order.add(i);
        }
        // Same lock as prepare, because the one Random is shared by every playlist.
        synchronized (Playlist.class) {
            Collections.shuffle(order, random);
        }
        // Example: 4 tracks, current 2, drawn order [3,0,2,1]; 2 is removed and put first, giving
        // [2,3,0,1], so the current track keeps position 0 and advance continues with 3.
        // Integer.valueOf makes remove drop that value, not the element at that index.
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = new int[count];
        for (int i = 0; i < count; i++) {
            shuffleOrder[i] = order.get(i);
        }
    }

    private boolean shuffled() {
        if (playlistMode != PlaylistMode.SHUFFLE) {
            return false;
        }
        // A missing order, or one drawn for a different track count, is redrawn here, so
        // orderedIndex never reads past shuffleOrder after tracks changes size; the redraw puts
        // the current track first.
        if (shuffleOrder == null || shuffleOrder.length != tracks.size()) {
            shuffle();
        }
        return true;
    }

    /** Track index at this place in play order */
    private int orderedIndex(int position) {
        return shuffled() ? shuffleOrder[position] : position;
    }

    /** Place of this track index in play order */
    private int orderPosition(int index) {
        // A linear search through the shuffle order; in SEQUENTIAL mode, or when no match is
        // found, the index itself is returned as the position.
        if (shuffled()) {
            for (int i = 0; i < shuffleOrder.length; i++) {
                if (shuffleOrder[i] == index) {
                    return i;
                }
            }
        }
        return index;
    }

    /** The same playlist, whatever its tracks: both have the same id */
    public boolean isSameAs(Playlist other) {
        // Two playlists whose ids are null are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same order */
    public boolean matches(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        return isSameAs(playlist) && hasSameTracks(playlist);
    }

    public boolean hasSameTracks(Playlist other) {
        // Compared track by track in order, so the same tracks in another order do not match.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!tracks.get(i).isSameAs(other.tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Index of the first track that is the same as this one, or -1 */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first track with this address, or -1 */
    public int indexOfUrl(String url) {
        if (url == null) {
            return -1;
        }
        for (int i = 0; i < tracks.size(); i++) {
            if (url.equals(tracks.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** Entry of a resource array, or an empty text where the array is shorter */
    private static String entry(String[] array, int index) {
        // Example: if titles has 2 entries and index 2 is asked for, "" is returned; a null entry
        // also gives "".
        return array != null && index < array.length && array[index] != null ? array[index] : "";
    }

    /**
     * Builds a playlist from its settings and, with withResources, the tracks the four resource
     * arrays name, each entry as it stands.
     */
    public static class Builder {
        public String folder;
        public LoadTrigger loadTrigger = LoadTrigger.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Defaults to the class name of the screen that builds the playlist */
        public String playlistId;
        private final List<AudioItem> tracks = new ArrayList<>();

        public Builder(Context context) {
            // The runtime class name of the context, so each screen gets its own id unless
            // playlistId is set.
            playlistId = context.getClass().getName();
        }

        public Builder withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            // files sets the number of tracks; shorter titles, descriptions or types arrays give
            // empty text for the missing entries. Only the file entry is trimmed.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(entry(titles, i), files[i].trim(), entry(descriptions, i),
                        AudioItem.TrackType.fromName(entry(types, i))));
            }
            return this;
        }

        public Playlist build() {
            // The track list is copied, so later withResources calls on this builder do not change
            // a playlist already built.
            Playlist playlist = new Playlist(playlistId, new ArrayList<>(tracks));
            playlist.folder = folder;
            playlist.loadTrigger = loadTrigger;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files folder. The file keeps the
     * time it was written, which gives the playlist's age.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED
        }

        /** Set to CANCELLED from another thread to stop a load or save under way */
        public volatile LoadState state = LoadState.PENDING;
        /** When the file was written, in milliseconds since the epoch */
        public long timestamp;
        private Playlist playlist;
        private JSONObject content;

        public PlaylistLoader() {
        }

        /** A loader that saves this playlist */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /** The file held no playlist, as one left empty by a save that did not finish */
        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        /**
         * Reads the file; then timestamp tells its age and createPlaylist gives the playlist.
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file cannot be read or is not a playlist
         */
        public void load(Context context, String fileName) throws IOException {
            state = LoadState.LOADING;
            File file = new File(context.getFilesDir(), fileName);
            String text;
            // try-with-resources closes the file on every path; a missing file leaves the state
            // FAILED and rethrows FileNotFoundException.
            try (InputStream in = new FileInputStream(file)) {
                text = new String(readAll(in), StandardCharsets.UTF_8);
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
            // A cancel during the read returns with nothing stored and the state still CANCELLED,
            // so createPlaylist then gives null.
            if (isCancelled()) {
                return;
            }
            // A blank file ends as FAILED without throwing; callers tell it apart from a read
            // error through isFailed.
            if (text.trim().isEmpty()) {
                finish(LoadState.FAILED);
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                // throws when the file has no track list
                json.getJSONArray("tracks");
                // A file that has no timestamp member takes the file's modification time.
                timestamp = json.optLong("timestamp", file.lastModified());
                // Only the parsed JSON is kept; createPlaylist builds the Playlist from it later,
                // using the Context it is given.
                content = json;
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                throw new IOException("not a playlist: " + fileName, e);
            }
            finish(LoadState.DONE);
        }

        /** The playlist read by load, or null when nothing was read */
        public Playlist createPlaylist(Context context) {
            if (content == null) {
                return null;
            }
            JSONObject json = content;
            Builder builder = new Builder(context);
            // A missing id keeps the builder's default, the class name of the given context.
            builder.playlistId = json.optString("id", builder.playlistId);
            // has tells an absent folder (null) apart from a present one; optString alone would
            // give "" for an absent folder.
            builder.folder = json.has("folder") ? json.optString("folder") : null;
            builder.loadTrigger = valueOf(LoadTrigger.class, json.optString("loadTrigger"), LoadTrigger.AUTOMATIC);
            builder.playlistMode = valueOf(PlaylistMode.class, json.optString("playlistMode"), PlaylistMode.SEQUENTIAL);
            builder.repeatMode = valueOf(RepeatMode.class, json.optString("repeatMode"), RepeatMode.OFF);
            // Never null here, because load stores content only when its tracks member is an
            // array.
            JSONArray array = json.optJSONArray("tracks");
            for (int i = 0; i < array.length(); i++) {
                JSONObject track = array.optJSONObject(i);
                // Entries that are not objects are skipped, so the loaded list can be shorter than
                // the saved array.
                if (track == null) {
                    continue;
                }
                // optString gives "" for a missing title, url or description, while optText below
                // leaves artist, album and year null.
                AudioItem item = new AudioItem(track.optString("title"), track.optString("url"),
                        track.optString("description"), AudioItem.TrackType.fromName(track.optString("type")));
                item.artist = optText(track, "artist");
                item.album = optText(track, "album");
                item.year = optText(track, "year");
                builder.tracks.add(item);
            }
            Playlist loaded = builder.build();
            loaded.title = optText(json, "title");
            loaded.description = optText(json, "description");
            loaded.author = optText(json, "author");
            loaded.artwork = optText(json, "artwork");
            // A saved index that is outside the loaded track count becomes -1.
            loaded.setCurrentIndex(json.optInt("currentIndex", -1));
            return loaded;
        }

        /**
         * Writes the playlist given to the constructor, through a temporary file so that a save
         * that stops half way leaves the earlier file in place.
         */
        public void save(Context context, String fileName) throws IOException {
            if (playlist == null) {
                throw new IOException("no playlist to save");
            }
            state = LoadState.SAVING;
            File file = new File(context.getFilesDir(), fileName);
            // The temporary file sits in the same folder, so the rename below stays on one file
            // system.
            File temp = new File(context.getFilesDir(), fileName + ".tmp");
            try {
                // Set before the data is built, so the file and this loader report the same time.
                timestamp = System.currentTimeMillis();
                byte[] data = toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream out = new FileOutputStream(temp)) {
                    out.write(data);
                }
                // Checked after writing and before the rename, so a cancelled save never replaces
                // the existing file; InterruptedIOException is an IOException, so the catch below
                // handles it, and finish keeps CANCELLED.
                if (isCancelled()) {
                    throw new InterruptedIOException("saving cancelled");
                }
                // The rename is the single step that puts the new content in place; renameTo
                // reports failure by returning false, not by throwing.
                if (!temp.renameTo(file)) {
                    throw new IOException("cannot replace " + file);
                }
                finish(LoadState.DONE);
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            } finally {
                // Runs on every path; after a successful rename the temporary file no longer
                // exists and delete only returns false.
                temp.delete();
            }
        }

        /** Ends the current work in this state unless it was cancelled meanwhile */
        private synchronized void finish(LoadState end) {
            // A cancel that arrived while the work was running takes priority over DONE or FAILED.
            if (state != LoadState.CANCELLED) {
                state = end;
            }
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            // Writes the playlist's fields and each track's fields under the names that
            // createPlaylist and load read back, including timestamp and tracks.
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("artwork", playlist.artwork);
            json.put("folder", playlist.folder);
            json.put("loadTrigger", playlist.loadTrigger.name());
            json.put("playlistMode", playlist.playlistMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("currentIndex", playlist.getCurrentIndex());
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks) {
                JSONObject track = new JSONObject();
                track.put("title", item.title);
                track.put("url", item.url);
                track.put("description", item.description);
                track.put("type", item.type.name());
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static String optText(JSONObject json, String name) {
            // isNull is true for both a missing member and JSON null, so both come back as null
            // rather than as text from optString.
            return json.isNull(name) ? null : json.optString(name);
        }

        private static <E extends Enum<E>> E valueOf(Class<E> type, String name, E fallback) {
            // The constant name must match exactly, including case; "" from a missing member, or
            // an unknown name such as "shuffle", gives the fallback.
            for (E constant : type.getEnumConstants()) {
                if (constant.name().equals(name)) {
                    return constant;
                }
            }
            return fallback;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads in 8192-byte chunks until read returns -1, so the whole file ends up in memory.
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Builds a playlist from the four resource arrays of a screen: an expandable entry (a podcast
     * feed) becomes the episodes its feed lists, every other entry stays one track. The feed is
     * fetched on the calling thread, so this runs on a worker.
     */
    public static class PlaylistExpander {

        enum State {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        private static final int TIMEOUT_MILLIS = 15000;

        public String title;
        public String description;
        public String author;
        public String artwork;
        public String folder;

        private final String id;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Written by cancel from another thread; every other change goes through the synchronized
         * moveTo.
         */
        private volatile State state = State.PENDING;
        /** The feed request under way, so that cancel can break it off */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Stops the expansion; a feed request under way is broken off */
        public void cancel() {
            // The state is set before disconnecting, so readFeed already sees CANCELLED when the
            // broken connection makes it fail.
            state = State.CANCELLED;
            // Copied to a local because readFeed may clear the field at the same moment.
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }

        /**
         * Adds the tracks of the entries; stops at the first feed that cannot be read, which
         * leaves the expansion failed.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel before expand starts makes it do nothing, and the state stays CANCELLED.
            if (!moveTo(State.RUNNING)) {
                return this;
            }
            // The loop also stops on a cancel between entries; moveTo(DONE) then refuses, so
            // toPlaylist returns null.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                String file = files[i].trim();
                AudioItem.TrackType type = AudioItem.TrackType.fromName(entry(trackTypes, i));
                if (type.isExpandable()) {
                    try {
                        // A feed's episodes go in at the entry's place, so the order follows the
                        // arrays, with each feed's items in document order.
                        tracks.addAll(readFeed(file, entry(titles, i)));
                    } catch (IOException | XmlPullParserException e) {
                        // A cancel arrives here as InterruptedIOException and is not logged.
                        if (!isCancelled()) {
                            e.printStackTrace();
                        }
                        // Tracks added so far stay in the list, but toPlaylist returns null once
                        // the expansion is FAILED.
                        moveTo(State.FAILED);
                        return this;
                    }
                } else {
                    tracks.add(new AudioItem(entry(titles, i), file, entry(descriptions, i), type));
                }
            }
            moveTo(State.DONE);
            return this;
        }

        /** The expanded playlist, or null when the expansion failed or was cancelled */
        public Playlist toPlaylist() {
            if (state != State.DONE) {
                return null;
            }
            // The collected tracks are copied, so the playlist does not share the expander's list.
            Playlist playlist = new Playlist(id, new ArrayList<>(tracks));
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.folder = folder;
            return playlist;
        }

        /** Changes the state unless the expander was cancelled */
        private synchronized boolean moveTo(State next) {
            if (state == State.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        /**
         * The episodes of an RSS feed: each item with an audio enclosure becomes a track titled
         * by the item (or, without a title, by the feed's entry).
         */
        private List<AudioItem> readFeed(String feedUrl, String entryTitle) throws IOException, XmlPullParserException {
            HttpURLConnection http = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Published before connect, so cancel can break off the connection attempt as well as
            // the read.
            connection = http;
            try {
                http.setConnectTimeout(TIMEOUT_MILLIS);
                http.setReadTimeout(TIMEOUT_MILLIS);
                http.setInstanceFollowRedirects(true);
                http.connect();
                // A cancel that came while connecting found nothing to break off yet
                if (isCancelled()) {
                    throw new InterruptedIOException("cancelled");
                }
                int code = http.getResponseCode();
                // Any status other than 200 throws, and expand turns that into FAILED.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("feed " + feedUrl + " answered " + code);
                }
                try (InputStream in = http.getInputStream()) {
                    return parseFeed(in, entryTitle);
                }
            } catch (RuntimeException e) {
                // breaking off a request from another thread can fail inside the connection
                if (isCancelled()) {
                    throw new InterruptedIOException("cancelled");
                }
                throw e;
            } finally {
                // Cleared before disconnecting, so a later cancel finds no connection to break
                // off.
                connection = null;
                http.disconnect();
            }
        }

        private List<AudioItem> parseFeed(InputStream in, String entryTitle) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take it from the XML declaration.
            parser.setInput(in, null);
            List<AudioItem> episodes = new ArrayList<>();
            // inItem keeps the channel's own title and description out of the episodes, because
            // the title and description branches below act only inside an item.
            boolean inItem = false;
            String itemTitle = null;
            String itemDescription = null;
            String enclosureUrl = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Checked on every event, so a cancel during a long feed stops parsing at the next
                // event.
                if (isCancelled()) {
                    throw new InterruptedIOException("cancelled");
                }
                // getName is null for text events; the comparisons below put the constant first,
                // so a null name simply fails to match.
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(name)) {
                        // Each new item resets the three fields, so nothing from an earlier item
                        // carries over.
                        inItem = true;
                        itemTitle = null;
                        itemDescription = null;
                        enclosureUrl = null;
                    } else if (inItem && "title".equals(name)) {
                        // nextText moves the parser to the element's end tag; the loop's next call
                        // then continues after it.
                        itemTitle = parser.nextText().trim();
                    } else if (inItem && "description".equals(name)) {
                        itemDescription = parser.nextText().trim();
                    } else if (inItem && "enclosure".equals(name)) {
                        String type = parser.getAttributeValue(null, "type");
                        // An enclosure with no type is accepted and a non-audio one is ignored; a
                        // later accepted enclosure in the same item replaces an earlier one.
                        if (type == null || type.startsWith("audio")) {
                            enclosureUrl = parser.getAttributeValue(null, "url");
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                    inItem = false;
                    // An item with no usable enclosure adds nothing. Example: an item whose title
                    // is "" and whose enclosure url is " a.mp3 " becomes a FILE track with the
                    // entry's title and url "a.mp3".
                    if (enclosureUrl != null && enclosureUrl.length() > 0) {
                        String episodeTitle = itemTitle != null && itemTitle.length() > 0 ? itemTitle : entryTitle;
                        episodes.add(new AudioItem(episodeTitle, enclosureUrl.trim(),
                                itemDescription != null ? itemDescription : "", AudioItem.TrackType.FILE));
                    }
                }
            }
            return episodes;
        }
    }
}
