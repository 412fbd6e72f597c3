/*
 * A mutable record per key; only key is fixed, and AudioCacheMap sets the rest.
 */
package con.antik.azzahirsholawat;

/**
 * One track in the audio cache: its key is the resource URL it is downloaded from.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String key;
    /**
     * Starts empty, never null, so the map can take its length and write it.
     */
    public String path = "";
    public boolean downloaded;
    public int progress;
    public Status status = Status.READY;

    public CacheItem(String key) {
        this.key = key;
    }

    /** The item given for a key that is not in the cache. */
    public static CacheItem empty() {
        // A new item on each call, so changing one does not affect the next.
        return new CacheItem("");
    }
}
