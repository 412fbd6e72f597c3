package con.antik.azzahirsholawat;

/**
 * AudioCacheMap.setStatus calls it with its lock held, and only on a real change.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
