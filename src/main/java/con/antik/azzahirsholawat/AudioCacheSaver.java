/*
 * Writes the live map the service registered, not a copy, so the file holds whatever the map
 * contains at the moment write takes its lock. It is a foreground IntentService, and each save
 * request is handled in turn on its worker thread. The outcome reaches the service only as a local
 * broadcast.
 */
package con.antik.azzahirsholawat;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app's private file of that
 * name, and broadcasts SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it shows a notification while it works
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("con.antik.azzahirsholawat.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findMap(filename);
        String result = "ERROR";
        try {
            // When no map is registered under the name, nothing is written and the result stays
            // ERROR.
            if (map != null) {
                map.write(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
        }
        Intent out = new Intent("con.antik.azzahirsholawat.AudioCacheSaver.broadcast." + result);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra("con.antik.azzahirsholawat.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(out);
    }
}
