/*
 * Keeps one CacheItem per URL in insertion order, guarded by the map's own lock, and persists each
 * entry's URL, path and downloaded flag. The setters go through item(), which creates a missing
 * entry with a path derived from the URL. setState and mergeFrom then call trim, which removes the
 * first-inserted entries beyond the capacity, deletes their files outside the lock and reports
 * each one to deleteListener. The listeners are volatile fields read once per call, so any thread
 * can set or clear them.
 */
package com.pelvenor.bnz;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: each URL with its item, oldest first. Past its capacity it drops its oldest
 * entries and deletes their files.
 */
public class AudioCacheMap {
    /** Told of each file deleted (or not) for an entry dropped past the capacity. */
    public interface CacheDeleteListener {
        void onDeleted(String key, String path, boolean result);
    }

    /**
     * With capacity 0, trim drops at once any entry that setState or mergeFrom adds and deletes
     * its file if one exists; setters that do not trim leave entries in it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile CacheDeleteListener deleteListener;
    public volatile AudioCacheInterface.AudioCacheStatusListener statusListener;
    private final int capacity;
    /**
     * LinkedHashMap keeps insertion order, so the first entry the iterator gives is the oldest;
     * putting an existing key again does not move it.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** The app's cache directory on Android (java.io.tmpdir), with a folder of its own. */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    public boolean hasItem(String url) {
        return contains(url);
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // A missing URL yields CacheItem.empty() rather than null, and nothing is added to the
        // map.
        return item != null ? item : CacheItem.empty();
    }

    /** The entry's file; for a URL not in the cache, the file it would get. */
    public synchronized String getPath(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.path : pathFor(url);
    }

    public String createTempPath(String url) {
        return getPath(url) + ".tmp";
    }

    public synchronized String getTempPath(String url) {
        return getItem(url).tempPath;
    }

    public synchronized void setTempPath(String url, String tempPath) {
        item(url).tempPath = tempPath;
    }

    public synchronized CacheItem.CacheState getState(String url) {
        return getItem(url).state;
    }

    public void setState(String url, CacheItem.CacheState state) {
        synchronized (this) {
            item(url).state = state;
        }
        // The field is read into a local once, so a concurrent change cannot clear it between the
        // null check and the call; the listener runs outside the lock.
        AudioCacheInterface.AudioCacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStateChanged(url, state);
        }
        // Capacity is enforced only after the listener has been told of the new state.
        trim();
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        item(url).downloaded = downloaded;
    }

    public synchronized void setProgress(String url, int percent) {
        item(url).progress = percent;
    }

    public void setProgressState(String url, int percent, CacheItem.CacheState state) {
        setProgress(url, percent);
        setState(url, state);
    }

    /** Adds the other map's entries that this one lacks or has not downloaded. */
    public void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                    CacheItem mine = items.get(entry.getKey());
                    // An entry is taken from other when this map lacks the URL, or when only the
                    // other map's copy is downloaded. The CacheItem object itself is put, so both
                    // maps then share it and see each other's later changes to it.
                    if (mine == null || (!mine.downloaded && entry.getValue().downloaded)) {
                        items.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
        // A replaced key keeps its old place in the order and new keys go to the end, so trim
        // drops this map's oldest entries first.
        trim();
    }

    public synchronized void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // The format is the entry count as an int, then for each entry the URL and the path as
        // modified UTF-8 and the downloaded flag; state, progress and temp path are not written.
        // writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeUTF(entry.getValue().path);
            out.writeBoolean(entry.getValue().downloaded);
        }
        out.flush();
    }

    /** Reads what writeTo wrote; a downloaded entry is DOWNLOADED, any other READY. */
    public static AudioCacheMap readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        // The map gets the default capacity but is not trimmed here, so a file with more entries
        // keeps all of them until the next setState or merge. A count of zero or less gives an
        // empty map, and a short stream throws EOFException.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.item(in.readUTF());
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
            item.state = item.downloaded ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.READY;
        }
        return map;
    }

    /**
     * The method is synchronized, so the lookup and the put of a new entry happen as one step.
     */
    private synchronized CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            item.path = pathFor(url);
            items.put(url, item);
        }
        return item;
    }

    private String pathFor(String url) {
        return new File(getDirectory(), url.replaceAll("[^A-Za-z0-9.]", "_")).getPath();
    }

    private void trim() {
        while (true) {
            String key;
            String path;
            synchronized (this) {
                // Each pass removes one entry under the lock and does the file work after
                // releasing it; the loop ends once the size is at most the capacity.
                if (items.size() <= capacity) {
                    return;
                }
                Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
                Map.Entry<String, CacheItem> entry = oldest.next();
                oldest.remove();
                key = entry.getKey();
                path = entry.getValue().path;
            }
            File file = new File(path);
            // The result is true when there was no file to delete or the delete succeeded, and
            // false only when an existing file could not be deleted.
            boolean result = !file.exists() || file.delete();
            CacheDeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleted(key, path, result);
            }
        }
    }
}
