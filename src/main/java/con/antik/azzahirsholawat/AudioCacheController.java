/*
 * The calls a client bound to the audio cache service can make: start or queue a download, delete
 * an item, and read or set an item's path, save flag, progress and status, all by the item's key.
 */
package con.antik.azzahirsholawat;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService can ask of it.
 */
public interface AudioCacheController {
    boolean download(String resource, boolean overwrite, boolean autoplay, PendingIntent intent);
    boolean enqueueDownload(String file);
    boolean deleteItem(String key);
    String getCacheDirectory();
    /**
     * For a key that is not in the cache, the test expects an item whose key is empty rather than
     * null.
     */
    CacheItem getItem(String key);
    boolean hasItem(String key);
    boolean isCached(String key);
    String getItemPath(String key);
    String getItemFileName(String key);
    void setItemSaveFlag(String key, boolean save);
    void setItemProgress(String resource, int percent);
    void setItemProgressStatus(String resource, int percent, CacheItem.Status status);
    void setItemStatus(String resource, CacheItem.Status status);
}
