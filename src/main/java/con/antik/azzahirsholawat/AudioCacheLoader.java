/*
 * Runs on the IntentService worker thread, one intent at a time, so the index file is parsed off
 * the main thread. The service learns the outcome only through the local broadcast, whose action
 * ends in the result word. The requester's MERGE_AND_DELETE flag is passed back on that broadcast.
 */
package con.antik.azzahirsholawat;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map, registers it with AudioCacheService under that
 * name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the FILENAME and MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("con.antik.azzahirsholawat.extra.FILENAME");
        String result = "LOADED";
        try {
            // registerMap is reached only after read returns, so a missing or unreadable file
            // registers nothing.
            AudioCacheService.registerMap(filename, AudioCacheMap.read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            // RuntimeException also covers CacheItem.Status.valueOf meeting a status name it does
            // not know, which ends in ERROR like an I/O failure.
            result = "ERROR";
        }
        Intent out = new Intent("con.antik.azzahirsholawat.AudioCacheLoader.broadcast." + result);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra("con.antik.azzahirsholawat.extra.FILENAME", filename);
        // The flag is echoed with a default of false, so a plain load and a merge request come
        // back apart.
        out.putExtra("con.antik.azzahirsholawat.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("con.antik.azzahirsholawat.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(out);
    }
}
