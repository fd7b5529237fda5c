package com.torlaVio;

import android.content.Context;
import android.os.Environment;
import android.util.AtomicFile;

import com.torlaVio.CacheItem.CacheState;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items, keyed by the remote file's URI. It holds at most its capacity of items:
 * one more evicts the item used longest ago and deletes that item's downloaded file, which the
 * delete listener hears of. Every method is synchronized, as the screens' sync tasks and the
 * cache services reach the map from their own threads.
 * <p>
 * A map is saved to, and loaded from, a cache index file in the app's private files directory:
 * plain text, one line per item, the key, file path, size, state name and downloaded flag
 * separated by tabs.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String key, String filePath, boolean success);
    }

    /** Holds nothing: with a capacity of 0 each item put in it is evicted at once. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteListener deleteListener;
    /** Told of every change of an item's state. */
    CacheStatusNotifier.StatusListener statusListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener listener) {
        deleteListener = listener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity)  return false;
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(final String key, CacheItem item) {
        final String path = item.fileName;
        if (item.downloaded && path.length() > 0) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleted(boolean success) {
                    DeleteListener listener = deleteListener;
                    if (listener != null)  listener.onFileDeleted(key, path, success);
                }
            }).execute(path);
        }
    }

    /** The item under key, made in state NONE if there is none yet. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** The setters make the item when the key has none. */
    public synchronized void setItemStatus(String key, CacheState state) {
        CacheItem item = item(key);
        if (item.state != state) {
            item.state = state;
            if (statusListener != null)  statusListener.onStatusChanged(key, state);
        }
    }

    /** Null when the key has no item. */
    public synchronized CacheState getItemStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : null;
    }

    public synchronized void setItemFlag(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized void setItemSize(String key, int size) {
        item(key).size = size;
    }

    public synchronized void setItemSizeAndStatus(String key, int size, CacheState state) {
        setItemSize(key, size);
        setItemStatus(key, state);
    }

    /** The name of the item's file, "" when the key has no item. */
    public synchronized String getItemName(String key) {
        CacheItem item = items.get(key);
        return item != null ? AudioCacheService.getFileName(item.fileName) : "";
    }

    /**
     * The path of the item's file. The screens also pass an item's fileName here: what is not a
     * key is a path already and comes back as it is.
     */
    public synchronized String getItemPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : (key != null ? key : "");
    }

    public synchronized void setItemPath(String key, String path) {
        item(key).fileName = (path != null ? path : "");
    }

    /**
     * A path in the cache directory for the key's file: the last segment of the URI, with the
     * key's hash in front, so that two URIs never share a file.
     */
    public String createItemPath(String key) {
        String name = AudioCacheService.getFileName(key.replaceAll("[?#].*", ""));
        name = Integer.toHexString(key.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), name).getPath();
    }

    /** The folder AudioCache in the shared music folder. */
    public String getCacheDirectory() {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return new File(music, "AudioCache").getPath();
    }

    /** A copy of the key's item, or CacheItem.empty() when it has none. */
    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    /** Puts a copy of each of the other map's items over this map's item of the same key. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    /** Reads the cache index file of that name; FileNotFoundException when there is none. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                new AtomicFile(context.getFileStreamPath(filename)).openRead(), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t", -1);
                try {
                    CacheItem item = new CacheItem();
                    item.fileName = fields[1];
                    item.size = Integer.parseInt(fields[2]);
                    item.state = CacheState.valueOf(fields[3]);
                    item.downloaded = Boolean.parseBoolean(fields[4]);
                    map.items.put(fields[0], item);
                } catch (RuntimeException e) {
                    throw new IOException("Bad line in " + filename + ": " + line, e);
                }
            }
        } finally {
            reader.close();
        }
        return map;
    }

    /** Writes the cache index file of that name, replacing the old one only once it is whole. */
    synchronized void save(Context context, String filename) throws IOException {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        FileOutputStream out = file.startWrite();
        try {
            Writer writer = new OutputStreamWriter(out, "UTF-8");
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.size + "\t"
                        + item.state.name() + "\t" + item.downloaded + "\n");
            }
            writer.flush();
            file.finishWrite(out);
        } catch (IOException e) {
            file.failWrite(out);
            throw e;
        }
    }
}
