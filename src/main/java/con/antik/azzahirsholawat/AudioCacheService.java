/*
 * Keeps an in-memory map of cached audio items, starts helper services that download files, load
 * and save maps and update maps that are not current, and turns their replies into local
 * broadcasts for the app. Requests come in through onStartCommand intents or through direct calls
 * on the bound instance, and the helpers answer with local broadcasts that four inner receivers
 * handle; those receivers are registered in onCreate and removed in onDestroy. currentMap and
 * currentKey name the active map, and the static cacheRegistry lets maps be found by filename
 * without an instance. saveFilename and loadFilename hold the one save and one load in flight, and
 * queuedLoad holds a load that must wait for a save to end. activeDownloads keeps the service in
 * the foreground until every started download has ended, and unsaved changes are then saved,
 * judged by comparing lastAccessTime with lastSaveTime.
 */
package con.antik.azzahirsholawat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Filename-to-map lookup shared by all instances and reachable through the static findMap and
     * registerMap. It is created lazily on the first registration, so it can still be null when
     * findMap runs.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Number of downloads started by download() that have not yet ended. Each DOWNLOADED,
     * CANCELLED or ERROR that counts as pending lowers it by one, and it is clamped at zero.
     */
    private int activeDownloads;
    /**
     * Stamped on every status change and on each completed load or merge; hasUnsavedChanges
     * compares it with lastSaveTime.
     */
    private long lastAccessTime;
    /**
     * Set from saveStartTime when a save reports SAVED, not from the moment SAVED arrives.
     */
    private long lastSaveTime;
    /**
     * Moment the save in flight was started, held until its SAVED reply arrives.
     */
    private long saveStartTime;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Filename of the map currently treated as active, or empty when none. loadCache sets it as
     * soon as a load starts, before the map has arrived.
     */
    String currentKey = "";
    /**
     * Filename of a load that arrived while a save was in flight; it is started once that save
     * ends, whatever the outcome.
     */
    private String queuedLoad = "";
    /**
     * Resources with a download in progress. The set is created by addPending and set back to null
     * whenever it empties, so every reader must allow null.
     */
    private Set<String> pendingDownloads;
    /**
     * Filename of the save in flight, or empty. A save reply for any other filename is ignored.
     */
    private String saveFilename;
    /**
     * Filename of the load in flight, or empty. Loader replies are matched against it, and
     * loadCache skips a repeat request for the same file.
     */
    private String loadFilename;




    /**
     * Handles the four loader replies. A reply flagged MERGE_AND_DELETE folds another file's map
     * into the active one; an unflagged reply finishes a normal load.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("con.antik.azzahirsholawat.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("con.antik.azzahirsholawat.extra.FILENAME");
                if(file != null && file.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("con.antik.azzahirsholawat.extra.MERGE_AND_DELETE", false);
                    if(mergeAndDelete) {
                        boolean deleted = false;
                        // Merge mode only runs for a file other than the active one. For example,
                        // with currentKey "a" and file "b", the map registered as "b" is merged
                        // with the current map, becomes current, is registered as "a", the file
                        // "b" is deleted and the "b" entry is removed.
                        if(file.length() > 0 && !file.equals(currentKey)) {
                            // Just merge and delete
                            AudioCacheMap map = findMap(file);
                            if(map != null) {
                                // Reattaches this service's listeners so that status changes and
                                // file deletions of the adopted map reach the local broadcasts.
                                map.deleteListener = deleteListener;
                                map.statusListener = statusListener;
                                if(map != currentMap && currentMap != null) {
                                    map.merge(currentMap);
                                }
                                currentMap = map;
                                registerMap(currentKey, currentMap);
                                File f = getFileStreamPath(file);
                                String filePath = f.getAbsolutePath();
                                // Delete the file in the background
                                if(f.exists()) {
                                    // The deletion runs in the background and its outcome is
                                    // ignored.
                                    new FileDeleter(new FileDeleter.DeleteCallback(){

                                        @Override
                                        public final void onDeleted(boolean success) {
                                        }
                                    }).execute(filePath);
                                }
                                // Mark the file as not found in case we need to load it later
                                markNotFound(AudioCacheService.this,file);
                                // Remove the registration
                                if(file.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(file);
                                }
                                deleted = true;
                            }
                        }
                        // When the registry held no map for the file, nothing changes and no
                        // LOADED broadcast is sent.
                        if(deleted) {
                            lastAccessTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else {
                        // Load the specified file if still current
                        if(file.equals(currentKey)) {
                            // switchCache runs while loadFilename still names this file, so if the
                            // registry has no map for it, the loadCache that switchCache calls
                            // skips a second load. Clearing loadFilename before this call would
                            // start the load again.
                            switchCache(file,true);
                            if(file.equals(queuedLoad)) queuedLoad = "";
                            lastAccessTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                            loadFilename = "";
                        }
                    }
                }
            } else if("con.antik.azzahirsholawat.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("con.antik.azzahirsholawat.extra.FILENAME");
                if(file != null && file.equals(loadFilename)) {
                    broadcastCancelled(file);
                    loadFilename = "";
                }
            } else if("con.antik.azzahirsholawat.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String file = intent.getStringExtra("con.antik.azzahirsholawat.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("con.antik.azzahirsholawat.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is only recorded and nothing is broadcast.
                // Otherwise the missing file is reported as a generic error for the load in
                // flight.
                if(mergeAndDelete) {
                    // Mark the file as non-existent in case we use it later
                    markNotFound(AudioCacheService.this,file);
                } else {
                    if(file != null && file.equals(loadFilename)) {
                        broadcastError();
                        loadFilename = "";
                    }
                }
            } else if("con.antik.azzahirsholawat.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("con.antik.azzahirsholawat.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("con.antik.azzahirsholawat.extra.MERGE_AND_DELETE", false);
                // Errors from merge-mode loads are not reported.
                if(!mergeAndDelete && file != null && file.equals(loadFilename)) {
                    broadcastError();
                    loadFilename = "";
                }
            }
        }
    }






    /**
     * Handles the saver's three replies for the save in flight. Success, cancellation and error
     * all clear saveFilename and then start any load that waited in queuedLoad, so a deferred load
     * is never stranded by a failed save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("con.antik.azzahirsholawat.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("con.antik.azzahirsholawat.extra.FILENAME");
                if(file != null && file.equals(saveFilename)) {
                    // The save holds what the map held when it started; later changes stay unsaved.
                    lastSaveTime = saveStartTime;
                    // Broadcast to local listeners
                    Intent out = new Intent();
                    out.setAction("con.antik.azzahirsholawat.AudioCache.broadcast.SAVED");
                    out.addCategory(Intent.CATEGORY_DEFAULT);
                    out.putExtra("con.antik.azzahirsholawat.extra.FILENAME", file);
                    broadcastManager.sendBroadcast(out);
                    saveFilename = "";
                    if(queuedLoad != null && queuedLoad.length() > 0) {
                        // queuedLoad is cleared afterwards even if loadCache skipped the request
                        // because the same file was already loading.
                        loadCache(queuedLoad);
                        queuedLoad = "";
                    }
                }
            } else if("con.antik.azzahirsholawat.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("con.antik.azzahirsholawat.extra.FILENAME");
                if(file != null && file.equals(saveFilename)) {
                    broadcastCancelled(file);
                    saveFilename = "";
                    if(queuedLoad != null && queuedLoad.length() > 0) {
                        loadCache(queuedLoad);
                        queuedLoad = "";
                    }
                }
            } else if("con.antik.azzahirsholawat.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("con.antik.azzahirsholawat.extra.FILENAME");
                if(file != null && file.equals(saveFilename)) {
                    broadcastError();
                    saveFilename = "";
                    if(queuedLoad != null && queuedLoad.length() > 0) {
                        loadCache(queuedLoad);
                        queuedLoad = "";
                    }
                }
            }
        }
    }


    /**
     * The StatusListener is notified whenever the status of an item in the cache is changed.
     *
     * This implementation sends a broadcast to all interested listeners, plus notifies the external
     * listener if there is one.
     */
    private StatusListener statusListener = new StatusListener(){

        // Each call stamps lastAccessTime, which makes hasUnsavedChanges true until a save that
        // starts later completes. The status travels as the enum's name() string in the STATUS
        // extra and the item key in FILE.
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // Update the last access time
            lastAccessTime = System.currentTimeMillis();
            // Broadcast to local listeners
            Intent out = new Intent();
            out.setAction("con.antik.azzahirsholawat.AudioCache.broadcast.STATUS_CHANGE");
            out.addCategory(Intent.CATEGORY_DEFAULT);
            out.putExtra("con.antik.azzahirsholawat.extra.STATUS",status.name());
            out.putExtra("con.antik.azzahirsholawat.extra.FILE",key);
            broadcastManager.sendBroadcast(out);
            // Notify the external listener
            if(externalListener != null) externalListener.onStatusChanged(key,status);
        }
    };

    /**
     * Attached to every map this service creates or adopts, and turns that map's file deletions
     * into DELETED or ERROR broadcasts. It is declared before currentMap because fields are
     * initialized in textual order, and currentMap's initializer passes it to the map constructor;
     * moving it below would hand the map a null listener.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener(){

        @Override
        public final void onFileDeleted(String resource,String path,boolean success) {
            if(success) {
                broadcastDeleted(resource, path);
            } else {
                broadcastErrorMessage(resource,getString(R.string.unable_to_delete_file,path));
            }
        }
    };

    /**
     * The current Map can be changed any time another (cached) Map is loaded.
     */
    AudioCacheMap currentMap = new AudioCacheMap(defaultCacheSize(),deleteListener);

    /** Returns the default capacity of an AudioCacheMap, which is 1024.
     *
     * @return
     */
    static int defaultCacheSize() {
        return 1024;
    }


    /** Show a Notification and keep the Service in the foreground while downloading files.
     *
     * @param notification
     */
    private void showForegroundNotification(Notification notification) {
        // Every started download increments the count and calls startForeground again with the
        // same notification id, so repeated calls update one notification rather than stacking
        // several.
        activeDownloads++;
        startForeground(R.id.audio_download_notification,notification);
    }

    /** Register the specified AudioCacheMap with the cacheRegistry, or remove the registration if the map is null.
     *
     * @param filename
     * @param map
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        // ConcurrentHashMap rejects null keys and values, so the null and empty checks are needed
        // before put and remove. Passing a null map removes the entry.
        if(filename != null && filename.length() > 0) {
            if(cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<String,AudioCacheMap>();
            if(map != null) {
                cacheRegistry.put(filename,map);
            } else {
                cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Mark the specified file as not existing in the cache directory (in case we need to load it in the future).
     *
     * @param context
     * @param file
     */
    private static void markNotFound(Context context, String file) {
        if(file != null && file.length() > 0) {
            // Uses a private preferences file named AudioCacheService; apply() writes the change
            // in the background without blocking the caller.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /** Start an AudioCacheSaver service to save the specified Map under the specified filename.
     *
     * @param file
     * @param map
     */
    private void startSaver(String file, AudioCacheMap map) {
        if(file != null && file.length() > 0 && map != null) {
            // A repeat request for the file already being saved is ignored. A request for a
            // different file replaces saveFilename, and the earlier save's reply is then ignored
            // by the saver receiver.
            if(!file.equals(saveFilename)) {
                Intent i = new Intent(this,AudioCacheSaver.class);
                // The map is registered under the filename before the saver starts, so findMap can
                // return it by that name.
                registerMap(file,map);
                i.putExtra("con.antik.azzahirsholawat.extra.FILENAME",file);
                saveFilename = file;
                // Saving this timestamp rather than the completion time keeps changes made during
                // the save counted as unsaved. For example, a save started at 100, a status change
                // at 150 and SAVED at 200 leave lastSaveTime at 100, below lastAccessTime at 150.
                saveStartTime = System.currentTimeMillis();
                // ContextCompat uses startForegroundService on Android O and later and plain
                // startService below that.
                ContextCompat.startForegroundService(this,i);
            }
        }
    }

    /** Find the specified Map in the cacheRegistry and return a reference to it if it is found.
     *
     * @param filename
     * @return
     */
    public static AudioCacheMap findMap(String filename) {
        // Returns null for a null or empty filename, before any registration, and for an unknown
        // filename.
        if(filename != null && filename.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(filename);
        }
        return null;
    }

    /** Save the current AudioCacheMap if it has unsaved changes.
     *
     */
    private void saveIfNeeded() {
        // Saves under currentKey; when currentKey is empty, startSaver does nothing.
        if (hasUnsavedChanges()) {
            startSaver(currentKey, currentMap);
        }
    }

    /** The specified item is already in the cache, broadcast this.
     *
     * @param resource
     * @param path
     */
    private void broadcastAlreadyInCache(String resource, String path) {
        Intent out = new Intent();
        out.setAction("con.antik.azzahirsholawat.AudioCache.broadcast.ALREADY_IN_CACHE");
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra("con.antik.azzahirsholawat.extra.FROM_URI",resource);
        out.putExtra("con.antik.azzahirsholawat.extra.TO_PATH",path);
        broadcastManager.sendBroadcast(out);
    }

    /** Returns true if any changes to the current AudioCacheMap have not yet been saved.
     *
     * @return
     */
    private boolean hasUnsavedChanges() {
        // Dirty check by timestamps. Status changes and loads stamp lastAccessTime, and a
        // completed save stamps lastSaveTime with the time it started. Both start at 0, so a new
        // service reports no changes until an item is touched.
        return lastAccessTime > lastSaveTime;
    }

    /** Returns the notification builder, creating it if necessary.
     *
     * @return
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and then reused. Progress updates change its content text and progress bar,
        // so later callers see those settings unless they overwrite them. The channel id
        // "audio_cache" is the one onCreate creates on Android O and later.
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPending(String resource) {
        // ArraySet ignores duplicates, so the DOWNLOADING broadcast can add a resource again
        // without harm.
        if(pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(resource);
    }




    /**
     * Saves currentMap under the given name without checking for unsaved changes; a null or empty
     * name does nothing.
     */
    final void saveFile(String filename) {
        startSaver(filename, currentMap);
    }

    /**
     * This setter and the two below delegate to currentMap and do nothing once onDestroy has
     * cleared it.
     */
    public final void setItemProgress(String resource, int percent) {
        if(currentMap != null) {
            currentMap.setProgress(resource,percent);
        }
    }

    public final void setItemProgressStatus(String resource, int percent, CacheItem.Status status) {
        if(currentMap != null) {
            currentMap.setProgressAndStatus(resource,percent,status);
        }
    }

    public final void setItemStatus(String resource, CacheItem.Status status) {
        if(currentMap != null) {
            currentMap.setStatus(resource,status);
        }
    }

    /**
     * Also used by the updater receiver, so listeners get the same DOWNLOADED broadcast whether or
     * not the map was current.
     */
    final void broadcastDownloaded(String resource, String path) {
        Intent out = new Intent();
        out.setAction("con.antik.azzahirsholawat.AudioCache.broadcast.DOWNLOADED");
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra("con.antik.azzahirsholawat.extra.FROM_URI", resource);
        out.putExtra("con.antik.azzahirsholawat.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(out);
    }


    /**
     * On a registry hit, the found map gets this service's listeners and, when merge is true, is
     * merged with the previous current map before taking its place. On a miss, an empty map is
     * registered under the key and a load is started, and the previous map is dropped without any
     * merge.
     */
    final void switchCache(String key,boolean merge) {
        AudioCacheMap map = findMap(key);
        if(map == null) {
            currentMap = new AudioCacheMap(defaultCacheSize(),deleteListener);
            currentMap.statusListener = statusListener;
            registerMap(key, currentMap);
            loadCache(key);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if(merge && currentMap != null && map != currentMap) {
                map.merge(currentMap);
            }
            currentMap = map;
        }
        // Set after the branch; on a miss loadCache has already stored the same key here.
        currentKey = key;
    }


    /**
     * Returns true when the resource is already downloading, is already cached with its file
     * present, or a new download was started. Returns false for a null or empty resource, when
     * there is no map, or when NetworkStatus reports no network.
     */
    public final boolean download(String resource, boolean overwrite, boolean autoplay, PendingIntent intent) {
        // Runs before the null check; isPending returns false for null.
        if(isPending(resource))return true;
        if(currentMap == null || resource == null || resource.length() == 0) return false;
        // A resource flagged as downloaded whose file has gone missing falls through and is
        // downloaded again.
        if(!overwrite && currentMap.isDownloaded(resource)) {
            String path = currentMap.pathOf(resource);
            if(new File(path).exists()) {
                currentMap.setStatus(resource,CacheItem.Status.READY);
                broadcastAlreadyInCache(resource,path);
                return true;
            }
        }

        if(!NetworkStatus.isAvailable()) return false;
        currentMap.setStatus(resource,CacheItem.Status.QUEUED);
        // Creates the cache directory tree if needed; the result of mkdirs is not checked.
        new File(currentMap.getDirectory()).mkdirs();
        String path = currentMap.createPath(resource);
        currentMap.setPath(resource,path);
        Intent download = new Intent(this,FileDownloader.class);
        download.putExtra("con.antik.azzahirsholawat.extra.FROM_URI",resource);
        download.putExtra("con.antik.azzahirsholawat.extra.TO_PATH",currentMap.pathOf(resource));
        download.putExtra("con.antik.azzahirsholawat.extra.ACCEPT_HEADER","audio/*");
        download.putExtra("con.antik.azzahirsholawat.extra.AUTOPLAY",autoplay);
        // Tags the download with the active map's filename so the receiver can tell whether the
        // active map changed before the download finished.
        download.putExtra("con.antik.azzahirsholawat.extra.AUDIO_CACHE_FILENAME",currentKey);
        download.putExtra("con.antik.azzahirsholawat.extra.TIMESTAMP",System.currentTimeMillis());
        if(intent != null) {
            download.putExtra("con.antik.azzahirsholawat.extra.AUTOPLAY_INTENT",intent);
        }
        // The downloader always gets OVERWRITE false; the caller's overwrite flag only decides
        // whether the already-cached shortcut above is skipped.
        download.putExtra("con.antik.azzahirsholawat.extra.OVERWRITE",false);
        // text/html is passed to the downloader as an unacceptable MIME type.
        ArrayList<String> badMimeTypes = new ArrayList<>();
        badMimeTypes.add("text/html");
        download.putStringArrayListExtra("con.antik.azzahirsholawat.extra.UNACCEPTABLE_MIME_TYPES",badMimeTypes);
        // Counted only for a download that is started: each one gives its count back when it ends.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
        startService(download);
        addPending(resource);
        return true;
    }

    public final String getCacheDirectory() {
        return currentMap != null ? currentMap.getDirectory() : "";
    }


    /**
     * Handles the downloader's broadcasts. isCurrent is true when the download's tag matches
     * currentKey; each action also proceeds when the current map holds the same resource, even if
     * the download was tagged for another map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("con.antik.azzahirsholawat.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentKey);
            if("con.antik.azzahirsholawat.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String resource = intent.getStringExtra("con.antik.azzahirsholawat.extra.FROM_URI");
                if(resource != null && resource.length() > 0) {
                    if(isCurrent || currentMap.containsItem(resource)) {
                        String path = intent.getStringExtra("con.antik.azzahirsholawat.extra.TO_PATH");
                        currentMap.setStatus(resource, CacheItem.Status.DOWNLOADING);
                        addPending(resource);
                        Intent out = new Intent();
                        out.setAction("con.antik.azzahirsholawat.AudioCache.broadcast.DOWNLOADING");
                        out.addCategory(Intent.CATEGORY_DEFAULT);
                        out.putExtra("con.antik.azzahirsholawat.extra.FROM_URI", resource);
                        out.putExtra("con.antik.azzahirsholawat.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(out);
                    }
                }
            }
            // On completion the item is flagged downloaded, any autoplay PendingIntent is fired,
            // with a cancelled intent ignored, the pending entry is dropped, DOWNLOADED is
            // broadcast and the download count is lowered.
            if("con.antik.azzahirsholawat.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String resource = intent.getStringExtra("con.antik.azzahirsholawat.extra.FROM_URI");
                if(resource != null && resource.length() > 0) {
                    if(isCurrent || currentMap.containsItem(resource)) {
                        String path = intent.getStringExtra("con.antik.azzahirsholawat.extra.TO_PATH");
                        currentMap.setDownloaded(resource,true);
                        currentMap.setStatus(resource, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("con.antik.azzahirsholawat.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("con.antik.azzahirsholawat.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        boolean pending = false;
                        // Must be decided before the resource is removed from pendingDownloads
                        // below; after removal isPending would be false and the count would never
                        // go down.
                        if(isCurrent || isPending(resource)) {
                            // Was queued
                            pending = true;
                        }
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(resource);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(resource, path);
                        if (pending) {
                            // For example, two started downloads raise the count to 2; the first
                            // completion lowers it to 1 and nothing else happens, and the second
                            // lowers it to 0, which saves a changed map, leaves the foreground and
                            // removes the notification. The clamp keeps extra endings from driving
                            // it negative.
                            if(--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfNeeded();
                                stopForeground(true);
                            }
                        }

                    }
                    // A download tagged for another map is handed to AudioCacheUpdater with action
                    // SET_DOWNLOADED, whose replies reach AudioCacheUpdaterReceiver. This can also
                    // run after the block above when the current map holds the same resource.
                    if(!isCurrent) {
                        // Pass it to the audio cache updater in a separate context
                        String path = intent.getStringExtra("con.antik.azzahirsholawat.extra.TO_PATH");
                        if(audioCacheFilename != null && !audioCacheFilename.isEmpty()
                                && resource != null && !resource.isEmpty()
                                && path != null && !path.isEmpty()) {
                            Intent update = new Intent("con.antik.azzahirsholawat.AudioCacheUpdater.action.SET_DOWNLOADED",null,getApplicationContext(),AudioCacheUpdater.class);
                            // Copies every original extra, including the autoplay flag and
                            // PendingIntent, before setting the explicit KEY and PATH extras.
                            update.putExtras(intent.getExtras());
                            update.putExtra("con.antik.azzahirsholawat.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            update.putExtra("con.antik.azzahirsholawat.extra.KEY", resource);
                            update.putExtra("con.antik.azzahirsholawat.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, update);
                        }
                    }
                }

            }
            // Only refreshes the notification; the map and the broadcasts are untouched.
            if("con.antik.azzahirsholawat.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String resource = intent.getStringExtra("con.antik.azzahirsholawat.extra.FROM_URI");
                if(resource != null && resource.length() > 0) {
                    if(isCurrent || currentMap.containsItem(resource)) {
                        long progress = intent.getLongExtra("con.antik.azzahirsholawat.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("con.antik.azzahirsholawat.extra.TOTAL_BYTES", 0);
                        // Display a download progress notification
                        String fileName = "";
                        String path = intent.getStringExtra("con.antik.azzahirsholawat.extra.TO_PATH");
                        if (path != null) {
                            // Keeps the text after the last '/' or, failing that, the last '\\'.
                            // For example, "/data/audio/abc.mp3" becomes "abc.mp3", and a path
                            // with no separator is kept whole.
                            int slashpos = path.lastIndexOf('/');
                            if (slashpos < 0) slashpos = path.lastIndexOf('\\');
                            if (slashpos >= 0) {
                                path = path.substring(slashpos + 1);
                            }
                            fileName = path;
                        }
                        // The byte counts are cast to int for setProgress; with a total of 0 the
                        // progress bar is not shown.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Uses the same id as startForeground, so the foreground notification
                        // itself shows the progress.
                        notificationManager.notify(R.id.audio_download_notification,
                                notification);
                    }
                }
            }
            // Same status and count bookkeeping as completion, but nothing is broadcast and
            // nothing is handed to the updater.
            if("con.antik.azzahirsholawat.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String resource = intent.getStringExtra("con.antik.azzahirsholawat.extra.FROM_URI");
                if(resource != null && resource.length() > 0) {
                    if (isCurrent || currentMap.containsItem(resource)) {
                        currentMap.setStatus(resource, CacheItem.Status.CANCELLED);
                        boolean pending = false;
                        if(isCurrent || isPending(resource)) {
                            // Was queued
                            pending = true;
                        }
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(resource);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (pending) {
                            if(--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfNeeded();
                                stopForeground(true);
                            }

                        }
                    }
                }
            }
            if("con.antik.azzahirsholawat.FileDownloader.broadcast.ERROR".equals(action)) {
                String resource = intent.getStringExtra("con.antik.azzahirsholawat.extra.FROM_URI");
                if(resource != null && resource.length() > 0) {
                    if (isCurrent || currentMap.containsItem(resource)) {
                        currentMap.setStatus(resource, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("con.antik.azzahirsholawat.extra.ERROR_MESSAGE");
                        // The downloader's message travels in the FILE extra of the ERROR
                        // broadcast; without a message, broadcastError sends FILE empty.
                        if (message != null && message.length() > 0) {
                            Intent out = new Intent();
                            out.setAction("con.antik.azzahirsholawat.AudioCache.broadcast.ERROR");
                            out.addCategory(Intent.CATEGORY_DEFAULT);
                            out.putExtra("con.antik.azzahirsholawat.extra.FILE", message);
                            broadcastManager.sendBroadcast(out);
                        }
                        else broadcastError();
                        boolean pending = false;
                        if(isCurrent || isPending(resource)) {
                            // Was queued
                            pending = true;
                        }
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(resource);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (pending) {
                            if(--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfNeeded();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    };

    /**
     * Never overwrites, never autoplays and passes no PendingIntent.
     */
    public final boolean enqueueDownload(final String file) {
        return download(file, false, false, null);
    }


    /** Delete the downloaded file of the specified item and mark the item as ready to download again.
     *
     * @return true if the item is cached and its deletion was started.
     */
    public final boolean deleteItem(final String key) {
        // Returns false when NetworkStatus reports no network, even though the deletion is local.
        // Once the item counts as downloaded the result is true, even when the path is empty and
        // nothing is done.
        if(currentMap != null && key != null && key.length() > 0 && NetworkStatus.isAvailable()) {
            if(currentMap.isDownloaded(key)) {
                final String path = currentMap.pathOf(key);
                if(path != null && path.length() > 0) {
                    if(new File(path).exists()) {
                        // The file is deleted in the background; the map is only updated and
                        // DELETED only broadcast once the callback reports success.
                        new FileDeleter(new FileDeleter.DeleteCallback(){
                            @Override
                            public final void onDeleted(boolean success) {
                                if(success) {
                                    // Mark the item as 'no longer downloaded'
                                    currentMap.setDownloaded(key, false);
                                    // Mark the item as 'ready to download'
                                    currentMap.setStatus(key, CacheItem.Status.READY);
                                    // Broadcast success
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // Mark the item as 'no longer downloaded'
                        currentMap.setDownloaded(key, false);
                        // Mark the item as 'ready to download'
                        currentMap.setStatus(key, CacheItem.Status.READY);

                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Handles replies from AudioCacheUpdater for downloads tagged with a non-current map. The
     * count is lowered here only while the resource is still pending. When the current map also
     * held the resource, the downloader receiver has already removed it and lowered the count, so
     * no download is counted down twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("con.antik.azzahirsholawat.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String resource = intent.getStringExtra("con.antik.azzahirsholawat.extra.KEY");
                if(resource != null && resource.length() > 0) {
                    String path = intent.getStringExtra("con.antik.azzahirsholawat.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("con.antik.azzahirsholawat.extra.AUTOPLAY",false);
                    if(autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("con.antik.azzahirsholawat.extra.AUTOPLAY_INTENT");
                        if(pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    if (isPending(resource)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(resource);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(resource, path);
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    } else {
                        // DOWNLOADED is broadcast even when the download was not pending here.
                        broadcastDownloaded(resource, path);
                    }
                }
            } else if("con.antik.azzahirsholawat.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String resource = intent.getStringExtra("con.antik.azzahirsholawat.extra.KEY");
                if(resource != null && resource.length() > 0) {
                    if (isPending(resource)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(resource);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            } else if("con.antik.azzahirsholawat.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String resource = intent.getStringExtra("con.antik.azzahirsholawat.extra.KEY");
                if(resource != null && resource.length() > 0) {
                    if (isPending(resource)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(resource);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Null-safe for both the set and the resource.
     */
    final boolean isPending(String resource) {
        return pendingDownloads != null && resource != null && pendingDownloads.contains(resource);
    }



    /**
     * Returns CacheItem.empty() when there is no current map.
     */
    public final CacheItem getItem(String key) {
        return currentMap != null ? currentMap.findItem(key) : CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        return currentMap != null && currentMap.containsItem(key);
    }

    /** Check if the key corresponds to an item currently stored in the cache and return a boolean indicator.
     *
     * @param key
     * @return
     */
    public final boolean isCached(String key) {
        return currentMap != null && currentMap.isDownloaded(key);
    }

    /** Return the path where the specified item has been saved, if present (otherwise an empty String is returned).
     *
     * @param key
     * @return
     */
    public final String getItemPath(String key) {
        return (currentMap != null) ? currentMap.pathOf(key) : "";
    }

    /** Return the file name of the specified item, if present (otherwise an empty String is returned).
     *
     * @param key
     * @return
     */
    public final String getItemFileName(String key) {
        return (currentMap != null) ? currentMap.fileNameOf(key) : "";
    }


    /**
     * Ignores a null or empty filename and a repeat of the load already in flight.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadFilename)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("con.antik.azzahirsholawat.extra.FILENAME", filename);
                loadFilename = filename;
                // The file loaded becomes the current cache when its LOADED arrives.
                currentKey = filename;
                startService(i);
                // The load is running now, so a queued request for the same file is not needed.
                if(filename.equals(queuedLoad))queuedLoad = "";
            }
        }
    }

    final void broadcastLoaded(String key) {
        Intent out = new Intent();
        out.setAction("con.antik.azzahirsholawat.AudioCache.broadcast.LOADED");
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra("con.antik.azzahirsholawat.extra.FILENAME", key);
        broadcastManager.sendBroadcast(out);
    }

    final void broadcastCancelled(String key) {
        Intent out = new Intent();
        out.setAction("con.antik.azzahirsholawat.AudioCache.broadcast.CANCELLED");
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra("con.antik.azzahirsholawat.extra.FILENAME", key);
        broadcastManager.sendBroadcast(out);
    }

    final void broadcastDeleted(String resource, String path) {
        Intent out = new Intent();
        out.setAction("con.antik.azzahirsholawat.AudioCache.broadcast.DELETED");
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra("con.antik.azzahirsholawat.extra.FROM_URI", resource);
        out.putExtra("con.antik.azzahirsholawat.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(out);
    }

    /**
     * Sets the item's downloaded flag directly; no file is touched.
     */
    public final void setItemSaveFlag(String key, boolean save) {
        if(currentMap != null) currentMap.setDownloaded(key,save);
    }

    /**
     * Sends FILE as an empty string with no ERROR_MESSAGE; broadcastErrorMessage below sends both.
     */
    final void broadcastError() {
        Intent out = new Intent();
        out.setAction("con.antik.azzahirsholawat.AudioCache.broadcast.ERROR");
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra("con.antik.azzahirsholawat.extra.FILE", "");
        broadcastManager.sendBroadcast(out);
    }

    final void broadcastErrorMessage(String resource, String message) {
        Intent out = new Intent();
        out.setAction("con.antik.azzahirsholawat.AudioCache.broadcast.ERROR");
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra("con.antik.azzahirsholawat.extra.ERROR_MESSAGE", message);
        out.putExtra("con.antik.azzahirsholawat.extra.FILE", resource);
        broadcastManager.sendBroadcast(out);
    }


    /** Use this method to establish a connection with this Service.
     *
     * @param intent
     * @return
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Hands clients a LocalBinder constructed with this instance, through which they call the
        // public methods directly.
        return new LocalBinder<AudioCacheService>(this);
    }




    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The "audio_cache" channel must exist before the download notification is posted on
        // Android O and later. It is low importance, hidden on the lock screen and has no badge,
        // lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the required channel
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Register the channel with the system.
            notificationManager.createNotificationChannel(channel);
        }
        // Initialize (or re-initialize) the default (empty) map if necessary
        if(currentMap == null || currentMap == AudioCacheMap.defaultMap) {
            currentMap = new AudioCacheMap(defaultCacheSize(),deleteListener);
        }
        // The field initializer only passes deleteListener, so the status listener is attached
        // here.
        currentMap.statusListener = statusListener;
        // Create and register the broadcast receivers
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("con.antik.azzahirsholawat.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("con.antik.azzahirsholawat.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("con.antik.azzahirsholawat.FileDownloader.broadcast.PROGRESS");
            filter.addAction("con.antik.azzahirsholawat.FileDownloader.broadcast.CANCELLED");
            filter.addAction("con.antik.azzahirsholawat.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("con.antik.azzahirsholawat.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("con.antik.azzahirsholawat.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("con.antik.azzahirsholawat.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            saveFilename = "";
        }
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("con.antik.azzahirsholawat.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("con.antik.azzahirsholawat.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("con.antik.azzahirsholawat.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("con.antik.azzahirsholawat.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadFilename = "";
        }
        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("con.antik.azzahirsholawat.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("con.antik.azzahirsholawat.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("con.antik.azzahirsholawat.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Remove the broadcast receivers
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFilename = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFilename = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after the receivers are gone, so this instance gets no reply for a save started
        // here.
        saveIfNeeded();
        if(currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        // Listeners are detached and the map dropped, but maps placed in the static registry stay
        // reachable through findMap.
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /** Called by the system every time a client explicitly starts the service by calling Context.startService().
     *
     * @param intent
     * @param flags
     * @param startId
     * @return
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START only brings the service up and does nothing else.
        if(action.equals("con.antik.azzahirsholawat.AudioCache.action.START")) {
        } else if("con.antik.azzahirsholawat.AudioCache.action.SAVE_CACHE".equals(action)) {
            String filename = intent.getStringExtra("con.antik.azzahirsholawat.extra.FILENAME");
            // A missing filename falls back to currentKey; if both are empty, saveFile does
            // nothing.
            if(filename == null || filename.length() == 0) {
                if(currentKey != null && currentKey.length() > 0) {
                    filename = currentKey;
                }
            }
            boolean save = true;
            // With ONLY_IF_CHANGED, the save is skipped unless something changed since the last
            // completed save started.
            boolean onlyIfChanged = intent.getBooleanExtra("con.antik.azzahirsholawat.extra.ONLY_IF_CHANGED",false);
            if(onlyIfChanged) {
                save = hasUnsavedChanges();
            }
            if(save) saveFile(filename);
        } else if("con.antik.azzahirsholawat.AudioCache.action.LOAD_CACHE".equals(action)) {
            String filename = intent.getStringExtra("con.antik.azzahirsholawat.extra.FILENAME");
            if(filename == null || filename.length() == 0) {
                if(currentKey != null && currentKey.length() > 0) {
                    filename = currentKey;
                }
            }
            // A load asked for while a save is in flight waits in queuedLoad until the save ends.
            if(saveFilename != null && saveFilename.length() > 0) queuedLoad = filename;
            else loadCache(filename);
        } else if("con.antik.azzahirsholawat.AudioCache.action.SET_ITEM".equals(action)) {

        } else if("con.antik.azzahirsholawat.AudioCache.action.DOWNLOAD".equals(action)) {
            // The result of download is not reported back.
            download(
                    intent.getStringExtra("con.antik.azzahirsholawat.extra.FROM_URI"), // Resource
                    intent.getBooleanExtra("con.antik.azzahirsholawat.extra.OVERWRITE", false),
                    intent.getBooleanExtra("con.antik.azzahirsholawat.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("con.antik.azzahirsholawat.extra.AUTOPLAY_INTENT")
                     );
        } else if("con.antik.azzahirsholawat.AudioCache.action.DELETE".equals(action)) {
            deleteItem(
                    intent.getStringExtra("con.antik.azzahirsholawat.extra.FROM_URI") // Resource
            );
        }
        // START_NOT_STICKY stops the system from recreating the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }


    /**
     * When set, it receives each status change after the local broadcast has been sent.
     */
    private StatusListener externalListener;
}
