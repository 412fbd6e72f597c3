/*
 * Marks a finished download as cached in the index file it belongs to. That is not always the file
 * the service currently has loaded: the test loads a second file while a download for the first is
 * running, and the first file still gets the mark. Each request runs on the IntentService worker
 * thread in foreground mode.
 */
package con.antik.azzahirsholawat;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the map of the cache file AUDIO_CACHE_FILENAME (the
 * one registered with AudioCacheService, else the file's own), writes that file, and broadcasts SAVED
 * or ERROR with the extras it was started with (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it shows a notification while it works
        startForeground(3, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("con.antik.azzahirsholawat.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("con.antik.azzahirsholawat.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.findMap(filename);
            // When that file's map is not registered, the file's own contents are read, updated
            // and written back without being registered. A missing file throws
            // FileNotFoundException, which is an IOException, and ends in ERROR.
            if (map == null) map = AudioCacheMap.read(this, filename);
            map.setPath(key, intent.getStringExtra("con.antik.azzahirsholawat.extra.PATH"));
            map.setDownloaded(key, true);
            // On a registered map, this setStatus notifies the map's statusListener if the status
            // changed.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(this, filename);
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers an unknown status name in the file, among other failures.
            result = "ERROR";
        }
        Intent out = new Intent("con.antik.azzahirsholawat.AudioCacheUpdater.broadcast." + result);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the starting intent, so the receiver gets KEY, PATH and
        // the autoplay extras back unchanged.
        LocalBroadcastManager.getInstance(this).sendBroadcast(out.putExtras(intent));
    }
}
