package com.ralsator.sourateyasinmustaphalahouni;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache's entries by item URL. The screens' background tasks, the loader, saver and
 * updater reach a map from other threads, so every access takes the map's lock; listeners are
 * called outside it. Past its capacity the map drops its oldest entry and deletes that entry's
 * file, reporting to deleteListener.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String file, String path, boolean deleted);
    }

    /** Holds nothing: a map of capacity 0 drops every entry at once. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Where downloaded files go; AudioCacheService sets it from its context. */
    static volatile String directory = "";

    /** Saves of cache files, and the loads that read them, take turns. */
    private static final Object FILE_LOCK = new Object();

    public DeleteListener deleteListener;
    public AudioCacheApi.StatusListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /** True when the entry's file was downloaded. */
    public synchronized boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.downloaded;
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized int getProgress(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.progress : 0;
    }

    /** A copy, so a caller on another thread reads a consistent entry. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized String getFileName(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.filePath : "";
    }

    /** The full path of the entry's file, "" when it has none. */
    public String getFilePath(String key) {
        String name = getFileName(key);
        return name.length() > 0 ? fileOf(name).getPath() : "";
    }

    public String getDirectory() {
        return directory;
    }

    /** A file of this cache from the name an entry keeps. */
    File fileOf(String name) {
        return new File(getDirectory(), name);
    }

    public void setCached(String key, boolean cached) {
        update(key, cached, null, null, null);
    }

    public void setState(String key, CacheItem.CacheState state) {
        update(key, null, state, null, null);
    }

    public void setProgress(String key, int progress) {
        update(key, null, null, progress, null);
    }

    public void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
        update(key, null, state, progress, null);
    }

    /** Only the name is kept, so the entry follows the cache directory. */
    public void setFileName(String key, String path) {
        update(key, null, null, null, path != null ? new File(path).getName() : "");
    }

    /**
     * The path for the key's download in the cache directory: the name it already has, or a new
     * one made from the URL's hash and its extension (kept so players can tell the format).
     */
    public synchronized String createFileName(String key) {
        CacheItem item = items.get(key);
        if (item != null && item.filePath.length() > 0) {
            return fileOf(item.filePath).getPath();
        }
        String last = key.replaceFirst("[?#].*$", "");
        last = last.substring(last.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        String extension = dot >= 0 && last.length() - dot <= 6
                && last.substring(dot + 1).matches("[A-Za-z0-9]+") ? last.substring(dot) : "";
        String base = "a" + Integer.toHexString(key.hashCode());
        String name = base + extension;
        for (int n = 1; isNameTaken(name, key); n++) {
            name = base + "_" + n + extension;
        }
        return fileOf(name).getPath();
    }

    private boolean isNameTaken(String name, String key) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (name.equals(entry.getValue().filePath) && !entry.getKey().equals(key)) {
                return true;
            }
        }
        return false;
    }

    /** The other map's entries are copied in and win over this map's. */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        List<Map.Entry<String, CacheItem>> copies = new ArrayList<Map.Entry<String, CacheItem>>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.add(new java.util.AbstractMap.SimpleEntry<String, CacheItem>(
                        entry.getKey(), entry.getValue().copy()));
            }
        }
        List<Map.Entry<String, CacheItem>> dropped;
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies) {
                items.remove(entry.getKey());
                items.put(entry.getKey(), entry.getValue());
            }
            dropped = dropOverCapacity();
        }
        deleteFiles(dropped);
    }

    /**
     * Applies the values that are not null, creating the entry if needed, and tells the status
     * listener when anything changed.
     */
    private void update(String key, Boolean cached, CacheItem.CacheState state, Integer progress,
                        String fileName) {
        if (key == null || key.length() == 0) {
            return;
        }
        boolean changed;
        CacheItem.CacheState newState;
        List<Map.Entry<String, CacheItem>> dropped = null;
        synchronized (this) {
            CacheItem item = items.get(key);
            changed = item == null;
            if (item == null) {
                item = new CacheItem();
                items.put(key, item);
            }
            if (cached != null && item.downloaded != cached) {
                item.downloaded = cached;
                changed = true;
            }
            if (state != null && item.state != state) {
                item.state = state;
                changed = true;
            }
            if (progress != null && item.progress != progress) {
                item.progress = progress;
                changed = true;
            }
            if (fileName != null && !fileName.equals(item.filePath)) {
                item.filePath = fileName;
                changed = true;
            }
            newState = item.state;
            if (changed) {
                dropped = dropOverCapacity();
            }
        }
        deleteFiles(dropped);
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStateChanged(key, newState);
        }
    }

    private List<Map.Entry<String, CacheItem>> dropOverCapacity() {
        List<Map.Entry<String, CacheItem>> dropped = new ArrayList<Map.Entry<String, CacheItem>>();
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > capacity && it.hasNext()) {
            Map.Entry<String, CacheItem> eldest = it.next();
            dropped.add(new java.util.AbstractMap.SimpleEntry<String, CacheItem>(eldest));
            it.remove();
        }
        return dropped;
    }

    /** Deletes the downloaded files of dropped entries. */
    private void deleteFiles(List<Map.Entry<String, CacheItem>> dropped) {
        if (dropped == null) {
            return;
        }
        for (Map.Entry<String, CacheItem> entry : dropped) {
            CacheItem item = entry.getValue();
            if (item.downloaded && item.filePath.length() > 0) {
                File file = fileOf(item.filePath);
                boolean deleted = !file.exists() || file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDelete(entry.getKey(), file.getPath(), deleted);
                }
            }
        }
    }

    /**
     * Writes the entries as JSON, through a temporary file so that a reader never meets half a
     * file.
     */
    void save(File file) throws IOException, JSONException {
        synchronized (FILE_LOCK) {
            JSONArray array = new JSONArray();
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject json = new JSONObject();
                    json.put("url", entry.getKey());
                    json.put("state", item.state.name());
                    json.put("downloaded", item.downloaded);
                    json.put("file", item.filePath);
                    json.put("progress", item.progress);
                    array.put(json);
                }
            }
            File temp = new File(file.getPath() + ".tmp");
            OutputStream out = new FileOutputStream(temp);
            try {
                out.write(new JSONObject().put("items", array).toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("Unable to write " + file);
            }
        }
    }

    /** Reads a file written by save. */
    static AudioCacheMap load(File file, int capacity) throws IOException, JSONException {
        String text;
        synchronized (FILE_LOCK) {
            try (InputStream in = new FileInputStream(file)) {
                text = Streams.readText(in);
            }
        }
        JSONArray array = new JSONObject(text).getJSONArray("items");
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(json.getString("state"));
            item.downloaded = json.getBoolean("downloaded");
            item.filePath = json.getString("file");
            item.progress = json.getInt("progress");
            map.items.put(json.getString("url"), item);
        }
        return map;
    }
}
