/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts whose actions start with ACTION_PREFIX. A load
 * reads a file through Playlist.PlaylistLoader and, when the data passes the age check, publishes
 * it as the shared current playlist. An expand builds a new playlist from four string-array
 * resources around that current playlist, replaces it and may save it; a save writes the current
 * playlist to a file. Every step records a PlaylistStatus in a field and in SharedPreferences, so
 * the static helpers can read the state from any context. Cancel requests skip the queue:
 * onStartCommand marks the running loader and expander cancelled on the main thread, and the
 * worker checks those flags after its work returns.
 */
package con.antik.azzahirsholawat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588314715_8153dcb2ee_PlaylistManager extends IntentService
{
    /**
     * Every intent action and broadcast action below is this prefix plus a suffix such as
     * action.LOAD or broadcast.ERROR, so senders and receivers must build the same strings from
     * it.
     */
    private static final String ACTION_PREFIX =
        "con.antik.azzahirsholawat.Audioplayer_1588314715_8153dcb2ee.PlaylistManager.";
    /**
     * Static, so it outlives a single service instance: a LOAD stores its result here, an EXPAND
     * reads and replaces it, and a SAVE writes whatever it holds.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by a CANCEL in onStartCommand on the main thread and read by onHandleIntent on the
     * worker thread, hence volatile; nothing in this class clears it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * The loader and expander of the current job, reached from the main thread by onStartCommand
     * and onDestroy to cancel work the worker thread is doing; either may still hold the object
     * from an earlier job.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirror of the value last persisted by setStatus; broadcastError and the not-loaded broadcast
     * send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1588314715_8153dcb2ee_PlaylistManager()
    {
        super("Audioplayer_1588314715_8153dcb2ee_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a max age of 0, which loadPlaylist treats as no limit, so a file
     * of any age is accepted; without this extra onHandleIntent would use one day.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent loadIntent = new Intent(
            ACTION_PREFIX + "action.LOAD",
            null,
            context,
            Audioplayer_1588314715_8153dcb2ee_PlaylistManager.class
        );
        loadIntent.putExtra("con.antik.azzahirsholawat.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("con.antik.azzahirsholawat.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Returns a playlist only when the read was not cancelled, did not fail and passed the age
     * check; every other path returns null. The time is taken before reading, so a slow read does
     * not add to the age. A cancelled or FAILED read sets no status here, leaving LOADING in
     * place. FileNotFoundException must be caught before IOException because it is a subclass of
     * it.
     */
    private Playlist loadPlaylist(String filename, long max_age)
    {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        try
        {
            long now = System.currentTimeMillis();
            this.loader.read(this, filename);

            if (!this.loader.isCancelled() && this.loader.state !=
                Playlist.PlaylistLoader.LoaderState.FAILED)
            {
                // Example: with max_age 86400000 and a timestamp 90,000,000 ms before now, age is
                // 90,000,000, over the limit, so the status becomes STALE and null is returned; a
                // negative age, a timestamp after now, counts as stale too.
                long age = now - this.loader.timestamp;

                //noinspection ConstantConditions
                if (max_age > 0 && (age < 0L || age > max_age))
                {
                    // playlist data older than cutoff
                    setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    playlist = new Playlist(this.loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent makes the playlist current and
                    // broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        }
        catch (FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so any component with a context can query
     * it, even after the service has stopped. A missing key gives UNKNOWN; Enum.valueOf throws if
     * the stored text names no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper cw)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(
            "con.antik.azzahirsholawat.Audioplayer_1588314715_8153dcb2ee.PlaylistManager",
            Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(
                prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        }
        return status;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code set the playlist that EXPAND and SAVE will use, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        Audioplayer_1588314715_8153dcb2ee_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Writes through a loader built around the playlist. Only a successful write returns early,
     * with SAVED and a saved broadcast; a null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        //noinspection ConstantConditions
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Because this.loader now holds a writer, onDestroy leaves it alone while the status
            // is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);

            try
            {
                this.loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field first because broadcastError reads it, then persists it with a synchronous
     * commit so getStatus in other components sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent playlistSaved = new Intent();
        playlistSaved.setAction(
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"
        );
        playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSaved.putExtra("con.antik.azzahirsholawat.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(playlistSaved);
    }

    private void putStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(
            "con.antik.azzahirsholawat.Audioplayer_1588314715_8153dcb2ee.PlaylistManager",
            Context.MODE_PRIVATE);

        if (prefs != null)
        {
            //noinspection ConstantConditions
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Callers must call setStatus first, since the broadcast carries this.status as the reason;
     * the filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent error = new Intent();
        error.setAction(ACTION_PREFIX + "broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("con.antik.azzahirsholawat.PlaylistManager.extra.STATUS", this.status.name());

        if (filename != null)
        {
            error.putExtra("con.antik.azzahirsholawat.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            error.putExtra("con.antik.azzahirsholawat.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(error);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they report the last committed state, including a
     * LOADING or EXPANDING value left by a service that has stopped.
     */
    static boolean isExpanding(ContextWrapper cw)
    {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set before any intent is handled, since every outcome path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Marks an unfinished load cancelled, except while SAVING, when this.loader is the writer;
        // an unfinished expansion is stopped through its own cancel method.
        if (this.status != PlaylistStatus.SAVING && this.loader != null &&
           (this.loader.state == Playlist.PlaylistLoader.LoaderState.PENDING ||
            this.loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING))
        {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.state ==
                Playlist.PlaylistExpander.ExpanderState.PENDING || this.expander.state ==
                Playlist.PlaylistExpander.ExpanderState.RUNNING))
        {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread, one intent at a time, in arrival order.
        if (intent != null)
        {
            final String action = intent.getAction();

            if ((ACTION_PREFIX + "action.LOAD").equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(
                    "con.antik.azzahirsholawat.PlaylistManager.extra.FILENAME"
                );
                // The default of 86,400,000 ms, one day, applies when the extra is absent.
                long max_age = intent.getLongExtra(
                    "con.antik.azzahirsholawat.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L
                );

                //noinspection ConstantConditions
                if (filename == null || "".equals(filename))
                {
                    // A missing or empty filename is rejected before any read is tried.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, max_age);

                // Cancellation is checked after loadPlaylist returns: the CANCEL flag or a
                // cancelled loader or expander overrides the result, so a loaded playlist is
                // dropped without becoming current.
                if (!this.cancelled &&
                    (this.loader == null || !this.loader.isCancelled()) &&
                    (this.expander == null || !this.expander.isCancelled()))
                {
                    if (playlist == null)
                    {
                        // Reports the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                        // or still LOADING if the loader ended FAILED.
                        Intent notLoaded = new Intent();
                        notLoaded.setAction(
                            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"
                        );
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoaded.putExtra(
                            "con.antik.azzahirsholawat.PlaylistManager.extra.STATUS", this.status.name());
                        notLoaded.putExtra("con.antik.azzahirsholawat.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(notLoaded);
                    }
                    else
                    {
                        Intent playlistLoaded = new Intent();
                        playlistLoaded.setAction(
                            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"
                        );
                        playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast is sent, so receivers
                        // calling getCurrentPlaylist see it.
                        currentPlaylist = playlist;
                        playlistLoaded.putExtra(
                            "con.antik.azzahirsholawat.PlaylistManager.extra.FILENAME", filename);
                        playlistLoaded.putExtra(
                            "con.antik.azzahirsholawat.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(playlistLoaded);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ((ACTION_PREFIX + "action.EXPAND").equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the shared current playlist; without one it fails
                // at once with ERROR_EXPANDING.
                Playlist playlistToExpand = currentPlaylist;

                if (playlistToExpand == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String    playlistId        = playlistToExpand.id;
                // The four resource ids default to 0 and must name string arrays, since
                // getStringArray reads each of them below.
                int       filesResId        = intent.getIntExtra(
                    "con.antik.azzahirsholawat.PlaylistManager.extra.FILES_RES_ID", 0);
                int       titlesResId       = intent.getIntExtra(
                    "con.antik.azzahirsholawat.PlaylistManager.extra.TITLES_RES_ID", 0);
                int       descriptionsResId = intent.getIntExtra(
                    "con.antik.azzahirsholawat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int       trackTypesResId   = intent.getIntExtra(
                    "con.antik.azzahirsholawat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String    filename          = intent.getStringExtra(
                    "con.antik.azzahirsholawat.PlaylistManager.extra.FILENAME");
                // A null filename passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                boolean   saveAfterExpand   = !"".equals(filename) &&
                    intent.getBooleanExtra(
                        "con.antik.azzahirsholawat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false
                    );
                Playlist  expandedPlaylist  = null;

                // A CANCEL that arrived before this job started skips the expansion entirely.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                }
                else
                {
                    Resources res = getResources();

                    if (res != null)
                    {
                        // The expander starts from the source's id and title, and the lines below
                        // copy description, author, artwork and category into it.
                        this.expander = new Playlist.PlaylistExpander(
                            playlistToExpand.id, playlistToExpand.title);

                        String[] rawFiles =
                            res.getStringArray(filesResId);
                        String[] rawTitles =
                            res.getStringArray(titlesResId);
                        String[] rawDescriptions =
                            res.getStringArray(descriptionsResId);
                        String[] rawTrackTypes =
                            res.getStringArray(trackTypesResId);
                        this.expander.description = playlistToExpand.description;
                        this.expander.author      = playlistToExpand.author;
                        this.expander.artwork     = playlistToExpand.artwork;
                        this.expander.category    = playlistToExpand.category;
                        expandedPlaylist   =
                            this.expander.expand(
                                rawFiles, rawTitles, rawDescriptions, rawTrackTypes)
                                .build();
                    }
                }

                // Cancellation is tested before the result, so a cancelled expansion is never
                // published even if a playlist was built.
                if (this.expander != null && this.expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Order matters: status, AudioService, replacing the current playlist,
                    // broadcast, then the optional save, which moves the status on to SAVED or
                    // ERROR_SAVING.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    Intent playlistExpanded = new Intent();
                    playlistExpanded.setAction(
                        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED"
                    );
                    playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    playlistExpanded.putExtra(
                        "con.antik.azzahirsholawat.PlaylistManager.extra.PLAYLIST_ID",
                        expandedPlaylist.id
                    );
                    broadcastManager.sendBroadcast(playlistExpanded);

                    if (saveAfterExpand)
                    {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    // Reached whenever no playlist was built and the expander is not cancelled.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ((ACTION_PREFIX + "action.SAVE").equals(action))
            {
                // savePlaylist sets SAVING again and reports its own outcome.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = currentPlaylist;
                String filename = intent.getStringExtra("con.antik.azzahirsholawat.PlaylistManager.extra.FILENAME");
                savePlaylist(playlistToSave, filename);
            }
            else if ((ACTION_PREFIX + "action.CANCEL").equals(action))
            {
                // do nothing
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // cancel requests stop the running load or expansion right away
            if ((ACTION_PREFIX + "action.CANCEL").equals(action))
            {
                // Runs on the main thread before the intent joins the queue, so it can stop a job
                // the worker thread is in the middle of.
                this.cancelled = true;

                if (this.loader != null)
                {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (this.expander != null)
                {
                    this.expander.cancel();
                }

                // The CANCEL intent is still passed to super below, and onHandleIntent takes no
                // action on it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
