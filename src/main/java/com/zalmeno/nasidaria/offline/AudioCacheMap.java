/*
 * Holds one cache entry per audio URI and saves or restores the entries as a JSON file. The
 * setters create an entry on first use through entry(), while the readers go through find() and
 * fall back to defaults without creating one. Only setStatus notifies statusListener, and merge
 * reports replaced files to deleteListener. Status and progress live only in memory, because write
 * stores just the path and cached flag, so an entry that is read back starts at READY with
 * progress 0.
 */
package com.zalmeno.nasidaria.offline;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries by audio URI. The entries are kept in a ConcurrentHashMap, so the helper
 * services can read and write a map on their own threads while the service changes it.
 */
public class AudioCacheMap {

    public interface MapDeleteListener {
        void onDelete(String uri, String filePath, boolean deleted);
    }

    /**
     * One shared instance: every holder sees the entries any of them add to it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    /**
     * Public and mutable, so the owner may attach or swap it after construction; when null,
     * deletions in merge go unreported.
     */
    public MapDeleteListener deleteListener;
    /**
     * Called on whatever thread calls setStatus; when null, no one is told.
     */
    public AudioCacheListener.StatusListener statusListener;

    public AudioCacheMap(MapDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    // The entry for the URI, or null. A null URI has none.
    private CacheItem find(String uri) {
        return uri == null ? null : items.get(uri);
    }

    // The entry for the URI, created when there is none. putIfAbsent keeps a single entry when a
    // helper's thread and the service create it at once.
    private CacheItem entry(String uri) {
        // ConcurrentHashMap rejects null keys, so every setter needs a non-null URI.
        CacheItem item = items.get(uri);
        if (item == null) {
            items.putIfAbsent(uri, new CacheItem());
            // The item is read back rather than the new one kept, because another thread's item
            // may have won the putIfAbsent.
            item = items.get(uri);
        }
        return item;
    }

    public void setStatus(String uri, CacheItem.CacheStatus status) {
        // The status is stored before the listener runs, so a listener that reads the map sees the
        // new value.
        entry(uri).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    public void setCached(String uri, boolean cached) {
        // Unlike setStatus, this and the other setters tell no listener.
        entry(uri).cached = cached;
    }

    public void setFilePath(String uri, String filePath) {
        entry(uri).filePath = filePath;
    }

    public void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    public boolean isCached(String uri) {
        CacheItem item = find(uri);
        return item != null && item.cached;
    }

    public boolean hasEntry(String uri) {
        return find(uri) != null;
    }

    public String getFilePath(String uri) {
        CacheItem item = find(uri);
        // A missing entry and an entry with no file give the same path; hasEntry tells them apart.
        return item == null ? "" : item.filePath;
    }

    public CacheItem getItem(String uri) {
        CacheItem item = find(uri);
        // A fresh item the map does not hold, so changing it leaves the map unchanged; its fields
        // are READY, uncached, no file and progress 0.
        return item == null ? CacheItem.empty() : item;
    }

    // The folder of the audio files, on the device's external storage.
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    // A path in getDirectory() named after the URI's last segment, numbered when a file there
    // already has that name.
    public String createFilePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // Every character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore; a URI with no last segment gets the name audio.
        name = name == null || name.length() == 0 ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        File file = new File(getDirectory(), name);
        for (int n = 1; file.exists(); n++) {
            file = new File(getDirectory(), n + "_" + name);
        }
        return file.getPath();
    }

    // Takes every entry of other into this map, except where this map's entry is cached and
    // other's is not. Where both are cached at different files, this map's file is deleted and the
    // outcome goes to deleteListener.
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
            CacheItem mine = items.get(e.getKey());
            CacheItem theirs = e.getValue();
            if (mine != null && mine.cached) {
                if (!theirs.cached) {
                    continue;
                }
                if (!mine.filePath.equals(theirs.filePath)) {
                    // delete returns false rather than throwing when the file is missing or cannot
                    // be removed, and the entry is replaced either way.
                    boolean deleted = new File(mine.filePath).delete();
                    if (deleteListener != null) {
                        deleteListener.onDelete(e.getKey(), mine.filePath, deleted);
                    }
                }
            }
            // The item object itself goes in, so afterwards both maps hold the same CacheItem and
            // a change through either shows in both; statusListener is not called for taken
            // entries.
            items.put(e.getKey(), theirs);
        }
    }

    // Writes each entry's file path and cached flag as JSON to the named file in the app's files
    // folder.
    void write(Context context, String cacheFileName) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            json.put(e.getKey(), new JSONObject().put("path", e.getValue().filePath).put("cached", e.getValue().cached));
        }
        // MODE_PRIVATE replaces the file's earlier content, so each write holds the whole map as
        // it is now.
        OutputStream out = context.openFileOutput(cacheFileName, Context.MODE_PRIVATE);
        try {
            // The entries are iterated while other threads may change them; a ConcurrentHashMap
            // iterator does not throw for that, but a change made during the loop may or may not
            // reach the file.
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    // Reads the entries that write stored into this map. A missing file throws
    // FileNotFoundException.
    void read(Context context, String cacheFileName) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(cacheFileName);
        try {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        // Entries are added to what the map already holds: URIs absent from the file keep their
        // entries, and existing entries keep their status and progress.
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String uri = keys.next();
            // A missing path or cached field, or a non-object value, throws JSONException; entries
            // set before that stay in the map.
            JSONObject item = json.getJSONObject(uri);
            setFilePath(uri, item.getString("path"));
            setCached(uri, item.getBoolean("cached"));
        }
    }
}
