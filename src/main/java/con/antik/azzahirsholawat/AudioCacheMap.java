/*
 * Keeps cache items in a LinkedHashMap ordered by access, so every get or put, through item,
 * findItem and the methods built on them, makes that key the most recently used. An insertion past
 * capacity evicts the eldest entry, and a FileDeleter task deletes that entry's downloaded file,
 * reporting to deleteListener on the main thread. Public readers and setters are synchronized on
 * the map object. write and read store the map in a private app file in one fixed field order that
 * both must keep in step; merge folds in another map.
 */
package con.antik.azzahirsholawat;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The index of the audio cache: a CacheItem for each key, at most capacity of them. Past that the least
 * recently used item is dropped, and its downloaded file deleted.
 */
public class AudioCacheMap {

    /**
     * Called once per evicted item whose file deletion was attempted, with that item's key and
     * path and whether File.delete succeeded.
     */
    public interface FileDeleteListener {
        void onFileDeleted(String resource, String path, boolean success);
    }

    /** An empty map that stands for no cache at all. */
    public static final AudioCacheMap defaultMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

    /**
     * Called from setStatus while the map's lock is held, and only when a status really changes.
     */
    public StatusListener statusListener;
    public FileDeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument, true, orders entries by access rather than by insertion, which is
        // what makes the eldest entry the least recently used.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // LinkedHashMap calls this after each put, so size() is already one past the new
                // entry. With capacity 3, the fourth distinct key gives size 4, and the eldest
                // entry is removed.
                if (size() <= capacity) return false;
                final CacheItem item = eldest.getValue();
                // Only a downloaded item with a non-empty path has a file, so an item that was
                // never downloaded is dropped without starting a deletion.
                if (item.downloaded && item.path.length() > 0) {
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            // The listener is looked up when the deletion finishes, not when the
                            // item is evicted, so a listener set in the meantime still gets the
                            // result.
                            FileDeleteListener listener = AudioCacheMap.this.deleteListener;
                            if (listener != null) listener.onFileDeleted(item.key, item.path, success);
                        }
                    }).execute(item.path);
                }
                return true;
            }
        };
    }

    /** Reads a map written by write from the app's private file of that name. */
    public static AudioCacheMap read(Context context, String filename) throws IOException {
        // The loaded map gets the default capacity and no delete listener. Its statusListener is
        // unset until a caller assigns one.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // The layout is a count followed by key, path, downloaded flag and status name for
            // each item, matching write. progress is not stored, so loaded items start at 0.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readUTF());
                item.path = in.readUTF();
                item.downloaded = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
            }
        } finally {
            in.close();
        }
        return map;
    }

    /** Writes each item's key, path, downloaded flag and status to the app's private file of that name. */
    public synchronized void write(Context context, String filename) throws IOException {
        // Because write is synchronized, setters on this map wait until the whole file is written,
        // and the saved count always matches the entries that follow it.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeInt(items.size());
            for (CacheItem item : items.values()) {
                out.writeUTF(item.key);
                out.writeUTF(item.path);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.status.name());
            }
        } finally {
            out.close();
        }
    }

    /**
     * Gets or creates the item, so every setter adds an unknown key. That put may evict the least
     * recently used entry once the map is full.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    /**
     * A missing key gives a new empty item, never null. Its path "" and downloaded false are what
     * isDownloaded and pathOf then return.
     */
    public synchronized CacheItem findItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isDownloaded(String key) {
        return findItem(key).downloaded;
    }

    public synchronized String pathOf(String key) {
        return findItem(key).path;
    }

    /**
     * With path /x/audio/badar.mp3, lastIndexOf gives the last '/', and the name badar.mp3 follows
     * it. A path with no '/' gives -1 + 1 = 0 and returns the whole path; an empty path returns
     * "".
     */
    public synchronized String fileNameOf(String key) {
        String path = pathOf(key);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int percent) {
        item(key).progress = percent;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        // Setting a status equal to the current one changes nothing and does not notify the
        // listener.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgressAndStatus(String key, int percent, CacheItem.Status status) {
        setProgress(key, percent);
        setStatus(key, status);
    }

    /** Adds the items of the other map that this one lacks. */
    public synchronized void merge(AudioCacheMap other) {
        // Locks this map, then other. Only items whose keys this map lacks are added, and the same
        // CacheItem objects are shared between the two maps. Each put can evict from this map once
        // it is full.
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                if (!items.containsKey(item.key)) items.put(item.key, item);
            }
        }
    }

    /** The folder of the downloaded tracks: the app's own under the device's external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/con.antik.azzahirsholawat/cache/audio").getAbsolutePath();
    }

    /** A path in the folder named after the last part of the resource's URL. */
    public String createPath(String resource) {
        return new File(getDirectory(), Uri.parse(resource).getLastPathSegment()).getAbsolutePath();
    }
}
