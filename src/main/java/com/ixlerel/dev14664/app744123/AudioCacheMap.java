/*
 * Entries sit in a LinkedHashMap guarded by the object's lock. Reads and changes run under that
 * lock, while listener calls and file deletions happen after it is released, from lists filled
 * inside it. setFlag is the only place that reorders entries and trims the cache, and obtain
 * creates entries on demand for the setters. Entries leave only as copies, through getItem and
 * snapshot. save and load do their file work outside the lock and check the DownloadTask between
 * steps.
 */
package com.ixlerel.dev14664.app744123;

import android.content.Context;

import com.ixlerel.dev14664.app744123.CacheItem.CacheStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's book: one CacheItem per track URL, in the order the tracks were last cached
 * (oldest first). It is saved to and loaded from a file in the app's files directory. The cached
 * files themselves live in getDirectory(). The files of cached entries may take up to maxSize
 * megabytes together; caching one more file past that drops the oldest idle entries and deletes
 * their files, which deleteListener hears about. Every status change goes to statusListener.
 * All members may be called from any thread.
 */
public class AudioCacheMap {

    /**
     * Told, on the main thread, how the deletion of a file the map dropped went.
     */
    public interface DeleteListener {
        void deletedMarked(String key, String path, boolean success);
    }

    /** Stands for "no map yet"; the cache service replaces it before recording anything. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String DIRECTORY_NAME = "audio_cache";
    private static final int FILE_VERSION = 1;
    private static final long MEGABYTE = 1024L * 1024L;

    /**
     * Each caller reads it once into a local before calling it, so it can be set or cleared from
     * any thread without taking the lock.
     */
    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    /** Megabytes the cached files may take together; 0 or less means no limit. */
    private final int maxSize;
    /**
     * Insertion order is age order: setFlag moves an entry to the end, so iteration starts at the
     * oldest cached file, and trim relies on that.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultMaxSize(), null);
    }

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * The directory that holds cached audio files: "audio_cache" in the app's files directory.
     */
    static File cacheDirectory(Context context) {
        return new File(context.getFilesDir(), DIRECTORY_NAME);
    }

    /**
     * A copy of the entry, or an empty one when the key has none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * Whether the entry is flagged as having its file in the cache. The file itself is not looked
     * at: callers check it where it matters.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    public synchronized CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheStatus.NONE;
    }

    public void setStatus(String key, CacheStatus status) {
        boolean changed;
        synchronized (this) {
            // obtain adds an entry for an unknown key, so setting a status also creates the entry,
            // at the newest end and not flagged as cached.
            CacheItem item = obtain(key);
            if (item == null || status == null) {
                return;
            }
            // changed is computed inside the lock but used outside it, so the listener runs
            // unlocked and may call back into the map.
            changed = item.status != status;
            item.status = status;
        }
        if (changed) {
            reportStatus(key, status);
        }
    }

    /**
     * Sets or clears the "in the cache" flag. Setting it records the size of the entry's file and
     * makes the entry the newest; if the cache is then over its limit, the oldest idle entries are
     * dropped and their files deleted. Clearing it forgets the size.
     */
    public void setFlag(String key, boolean flag) {
        // Dropped entries are gathered under the lock and handled after it, so file deletion and
        // listeners never run while the map is locked.
        List<CacheItem> dropped = new ArrayList<>();
        List<String> droppedKeys = new ArrayList<>();
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item == null) {
                return;
            }
            item.pinned = flag;
            if (flag) {
                // The size comes from the file on disk; a missing file reads as 0 bytes, and
                // lengths beyond Integer.MAX_VALUE are capped there.
                if (item.localPath != null && item.localPath.length() > 0) {
                    long length = new File(item.localPath).length();
                    item.size = (int) Math.min(length, Integer.MAX_VALUE);
                }
                // newest last
                items.remove(key);
                // Removing the key first and then putting it again moves it to the end; a plain
                // put on an existing key would keep its old place.
                items.put(key, item);
                // The key just cached is passed as keep, so trim spares it even when it alone
                // exceeds the limit.
                trim(key, dropped, droppedKeys);
            } else {
                // An entry that is no longer cached adds nothing to trim's total.
                item.size = 0;
            }
        }
        for (int i = 0; i < dropped.size(); i++) {
            // Each dropped entry's file is deleted in the background, and its status is reported
            // as NONE because the entry is gone from the map.
            deleteDropped(droppedKeys.get(i), dropped.get(i).localPath);
            reportStatus(droppedKeys.get(i), CacheStatus.NONE);
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        setFlag(key, downloaded);
    }

    /**
     * Changes the size of an existing entry; a key without an entry is left alone.
     */
    public synchronized void setSize(String key, int size) {
        // Unlike the other setters, this one does not create an entry.
        CacheItem item = items.get(key);
        if (item != null) {
            item.size = size;
        }
    }

    public void setSizeAndStatus(String key, int size, CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item == null || status == null) {
                return;
            }
            item.size = size;
            changed = item.status != status;
            item.status = status;
        }
        if (changed) {
            reportStatus(key, status);
        }
    }

    public synchronized void setPath(String key, String path) {
        // Creates the entry when it is missing, like the status setters; an empty key is ignored.
        CacheItem item = obtain(key);
        if (item != null) {
            item.localPath = path;
        }
    }

    /**
     * The absolute path of the entry's file, or "" when the key has none.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null && item.localPath != null ? item.localPath : "";
    }

    /**
     * The name of the entry's file without its directory, or "" when the key has none.
     */
    public String getFileName(String key) {
        String path = getPath(key);
        return path.length() > 0 ? new File(path).getName() : "";
    }

    /**
     * The absolute directory of cached files, or "" while the app's context is not known yet.
     */
    public String getDirectory() {
        Context context = NetworkUtils.getContext();
        return context != null ? cacheDirectory(context).getAbsolutePath() : "";
    }

    /**
     * A path in the cache directory for a track's file: the URL's last segment (letters, digits,
     * dot, dash and underscore only) after a hash of the whole URL, so two URLs ending alike do
     * not share a file.
     */
    public String createPath(String key) {
        String name = key;
        int end = name.length();
        // The query or the fragment is cut, whichever comes first, so only the path part of the
        // address gives the name.
        int query = name.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = name.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        name = name.substring(0, end);
        // Keeps the last segment; with no slash, lastIndexOf gives -1 and the whole string stays.
        name = name.substring(name.lastIndexOf('/') + 1);
        StringBuilder safe = new StringBuilder();
        // Copies at most 64 allowed characters and skips the rest, so a last segment of "my
        // song!.mp3" becomes "mysong.mp3".
        for (int i = 0; i < name.length() && safe.length() < 64; i++) {
            char c = name.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '-' || c == '_') {
                safe.append(c);
            }
        }
        if (safe.length() == 0) {
            // A segment with no allowed character, such as one from an address that ends in a
            // slash, still gets a name.
            safe.append("track");
        }
        // %08x writes the hash as eight hex digits, and negative hashes as their two's-complement
        // form, so every prefix has the same length.
        return getDirectory() + File.separator + String.format("%08x", key.hashCode()) + "_" + safe;
    }

    /**
     * Takes in the entries of another map. A key this map lacks is copied. For a key both have,
     * the other map's entry wins, unless this one has its file cached and the other's has not:
     * a cached file is never forgotten by merging.
     */
    public void merge(AudioCacheMap other) {
        // A null map is ignored, and merging a map with itself would change nothing.
        if (other == null || other == this) {
            return;
        }
        // The other map's copies are taken under its own lock before this lock is taken, so the
        // two locks are never held together.
        Map<String, CacheItem> incoming = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                // If the key is new here, theirs is taken; if both are cached or neither is,
                // theirs; if only theirs is cached, theirs; if only mine is cached, mine stays. A
                // replaced key keeps its place in the order, and a new key goes to the end.
                if (mine == null || !(mine.pinned && !theirs.pinned)) {
                    items.put(entry.getKey(), theirs);
                }
            }
        }
    }

    /**
     * Writes the map to the named file in the app's files directory. The file is replaced only
     * when the whole map has been written; a cancelled save leaves the old file as it was.
     */
    public void save(Context context, String fileName, DownloadTask task) throws IOException {
        // Works from copies, so the map stays usable while the file is being written.
        Map<String, CacheItem> entries = snapshot();
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                // A cancel during encoding returns before any file is touched.
                if (task != null && task.isCancelled()) {
                    return;
                }
                CacheItem item = entry.getValue();
                JSONObject object = new JSONObject();
                object.put("key", entry.getKey());
                if (item.localPath != null) {
                    object.put("path", item.localPath);
                }
                object.put("pinned", item.pinned);
                object.put("status", item.status.name());
                object.put("size", item.size);
                array.put(object);
            }
            JSONObject root = new JSONObject();
            root.put("version", FILE_VERSION);
            root.put("items", array);
            byte[] bytes = root.toString().getBytes(StandardCharsets.UTF_8);

            File target = context.getFileStreamPath(fileName);
            // The data goes first to a ".tmp" sibling, so an error during the write leaves the
            // previous file intact.
            File temp = context.getFileStreamPath(fileName + ".tmp");
            try (OutputStream out = new FileOutputStream(temp)) {
                out.write(bytes);
            }
            if (task != null && task.isCancelled()) {
                temp.delete();
                return;
            }
            // When the rename fails, the temp file is removed and the caller gets an IOException
            // with the old file still in place.
            if (!temp.renameTo(target)) {
                temp.delete();
                throw new IOException("cannot replace " + target);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Replaces the map's entries with those of the named file in the app's files directory. A
     * missing file throws FileNotFoundException; an unreadable one IOException. A cancelled load
     * leaves the map as it was. An entry saved while downloading comes back queued, since that
     * download ended with the run that saved it.
     */
    public void load(Context context, String fileName, DownloadTask task) throws IOException {
        File file = context.getFileStreamPath(fileName);
        // Checked up front so that a missing file is told apart from a broken one;
        // AudioCacheLoader reports the two differently.
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] chunk = new byte[8192];
            int n;
            // Reads in 8 KB chunks and checks for a cancel between them; read returns -1 at the
            // end of the file.
            while ((n = in.read(chunk)) > 0) {
                if (task != null && task.isCancelled()) {
                    return;
                }
                buffer.write(chunk, 0, n);
            }
        }
        // Entries go into a separate map first, so a cancel or a parse error leaves the current
        // entries untouched.
        LinkedHashMap<String, CacheItem> loaded = new LinkedHashMap<>();
        try {
            JSONObject root = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
            // A file without an items array, or an entry without a key, fails the whole load;
            // other fields fall back to defaults: no path, not cached, size 0.
            JSONArray array = root.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                if (task != null && task.isCancelled()) {
                    return;
                }
                JSONObject object = array.getJSONObject(i);
                String key = object.getString("key");
                CacheItem item = new CacheItem();
                item.localPath = object.has("path") ? object.getString("path") : null;
                item.pinned = object.optBoolean("pinned", false);
                item.status = CacheStatus.fromName(object.optString("status", null));
                if (item.status == CacheStatus.DOWNLOADING) {
                    item.status = CacheStatus.QUEUED;
                }
                item.size = object.optInt("size", 0);
                // A repeated key keeps its first position and takes the last entry's values.
                loaded.put(key, item);
            }
        } catch (JSONException e) {
            throw new IOException("bad cache file " + fileName, e);
        }
        synchronized (this) {
            // The swap happens under the lock, so readers see either the old entries or all of the
            // new ones.
            items.clear();
            items.putAll(loaded);
        }
    }

    /** Copies of all entries, oldest first. */
    private synchronized Map<String, CacheItem> snapshot() {
        // Each entry goes through CacheItem's copy constructor, so the result holds new objects,
        // not the map's own entries.
        LinkedHashMap<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        return copy;
    }

    /** The entry for key, made when missing; null for an empty key. Caller holds the lock. */
    private CacheItem obtain(String key) {
        if (key == null || key.length() == 0) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Drops the oldest cached entries, other than keep and those busy downloading or playing,
     * until the cached files fit in maxSize megabytes. Caller holds the lock.
     */
    private void trim(String keep, List<CacheItem> dropped, List<String> droppedKeys) {
        // With no limit, nothing is ever dropped; EMPTY, built with 0, falls in this case.
        if (maxSize <= 0) {
            return;
        }
        long total = 0;
        for (CacheItem item : items.values()) {
            if (item.pinned) {
                total += item.size;
            }
        }
        // maxSize is widened to long for the multiplication, so large limits do not overflow: 50
        // gives 52,428,800 bytes.
        long limit = maxSize * MEGABYTE;
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // Walks from the oldest entry. With a 10 MB limit and entries A at 6 MB idle, B at 5 MB
        // PLAYING and C at 4 MB just cached, the total is 15 MB; B and C are skipped, A goes, and
        // 9 MB remain. If only busy or kept entries are left, the loop ends with the total still
        // over the limit.
        while (total > limit && it.hasNext()) {
            Map.Entry<String, CacheItem> entry = it.next();
            CacheItem item = entry.getValue();
            // Entries that are not cached add nothing to the total, so removing them would not
            // help.
            if (!item.pinned || entry.getKey().equals(keep) || isBusy(item.status)) {
                continue;
            }
            total -= item.size;
            it.remove();
            dropped.add(item);
            droppedKeys.add(entry.getKey());
        }
    }

    private static boolean isBusy(CacheStatus status) {
        // An entry that is queued, downloading, playing, streaming or paused is in use, so its
        // file is kept.
        return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING
                || status == CacheStatus.PLAYING || status == CacheStatus.STREAMING
                || status == CacheStatus.PAUSED;
    }

    private void deleteDropped(final String key, final String path) {
        if (path == null || path.length() == 0) {
            return;
        }
        // FileDeleteTask performs the deletion, and its callback passes the outcome to whichever
        // delete listener is set when it finishes.
        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public void callback(boolean status) {
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.deletedMarked(key, path, status);
                }
            }
        }).execute(path);
    }

    private void reportStatus(String key, CacheStatus status) {
        // The field is read once, so a listener cleared by another thread between the check and
        // the call cannot lead to a call on null.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }
}
