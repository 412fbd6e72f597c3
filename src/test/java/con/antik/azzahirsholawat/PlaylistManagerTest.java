/*
 * Drives Audioplayer_1588314715_8153dcb2ee_PlaylistManager through its EXPAND, SAVE, LOAD and
 * CANCEL actions and checks the local broadcasts it sends back. Each test starts the service
 * through TestHost with an Intent whose action and extras use the two prefixes below. It then
 * waits for the matching broadcast and checks both its extras and the stored status from
 * getStatus. The current playlist is static state, so setUp resets it before every test, and tests
 * that need it absent clear it themselves.
 */
package con.antik.azzahirsholawat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts use this prefix plus "action." or "broadcast.", while every extra key
     * uses EXTRA instead.
     */
    private static final String PREFIX = "con.antik.azzahirsholawat.Audioplayer_1588314715_8153dcb2ee.PlaylistManager.";
    private static final String EXTRA = "con.antik.azzahirsholawat.PlaylistManager.extra.";

    private TestHost host;

    @Before
    public void setUp() {
        // Registers for all five outcome broadcasts before anything starts, so no reply can arrive
        // unheard.
        host = new TestHost(PREFIX + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR");
        // The current playlist is static and outlives a test, so each test starts from the same
        // freshly built one.
        Audioplayer_1588314715_8153dcb2ee_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander("sholawat", "Sholawat").build());
    }

    private void start(String action, Intent extras) {
        host.run(Audioplayer_1588314715_8153dcb2ee_PlaylistManager.class, extras.setAction(PREFIX + "action." + action));
    }

    private Intent expand() {
        // EXPAND reads its track data from these four parallel string-array resources.
        return new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    private PlaylistStatus status() {
        return Audioplayer_1588314715_8153dcb2ee_PlaylistManager.getStatus(host.app);
    }

    private String failure() throws InterruptedException {
        // Every failing action replies with the ERROR broadcast, naming the cause in its STATUS
        // extra.
        return host.await(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandsSavesAndLoadsThePlaylist() throws Exception {
        start("EXPAND", expand().putExtra(EXTRA + "FILENAME", "sholawat").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals("sholawat", host.await(PREFIX + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The three expanded tracks are expected to reach AudioService.playlist as well as the
        // current playlist.
        assertEquals(3, AudioService.playlist.tracks.size());
        assertEquals("sholawat", host.await(PREFIX + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(3, Audioplayer_1588314715_8153dcb2ee_PlaylistManager.getCurrentPlaylist().tracks.size());
        assertEquals(PlaylistStatus.SAVED, status());

        // Clearing the current playlist first proves that the tracks checked below came from the
        // saved file.
        Audioplayer_1588314715_8153dcb2ee_PlaylistManager.setCurrentPlaylist(null);
        host.run(Audioplayer_1588314715_8153dcb2ee_PlaylistManager.class,
                Audioplayer_1588314715_8153dcb2ee_PlaylistManager.createLoadIntent(host.app, "sholawat"));
        assertEquals("sholawat", host.await(PREFIX + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audioplayer_1588314715_8153dcb2ee_PlaylistManager.getCurrentPlaylist();
        assertEquals("Sholawat Badar", loaded.tracks.get(0).title);
        assertEquals("sholawat_tibbil_qulub.mp3", loaded.tracks.get(2).file);
        // A successful load resets the status from SAVED to FRESH.
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void savesTheCurrentPlaylist() throws Exception {
        start("SAVE", new Intent().putExtra(EXTRA + "FILENAME", "current"));
        assertEquals("current", host.await(PREFIX + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());

        // Without a FILENAME extra, SAVE fails with ERROR_SAVING instead of saving anywhere.
        start("SAVE", new Intent());
        assertEquals("ERROR_SAVING", failure());
    }

    @Test
    public void tellsWhyAPlaylistIsNotLoaded() throws Exception {
        new Playlist.PlaylistLoader(Audioplayer_1588314715_8153dcb2ee_PlaylistManager.getCurrentPlaylist())
                .write(host.app, "old");
        // Sleeping 5 ms guarantees the file is older than the 1 ms MAX_AGE_MILLISECS given next,
        // so the load reports STALE.
        Thread.sleep(5);
        start("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", host.await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, status());

        start("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "absent"));
        assertEquals("NOT_FOUND", host.await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // Mode 0 is MODE_PRIVATE; the file exists but holds no playlist data.
        try (FileOutputStream out = host.app.openFileOutput("garbled", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        start("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "garbled"));
        // Unreadable content is expected to be a PLAYLIST_NOT_LOADED with status LOADING, not the
        // ERROR broadcast.
        assertEquals("LOADING", host.await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // An empty filename instead takes the ERROR path, with ERROR_LOADING as both reply and
        // stored status.
        start("LOAD", new Intent().putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR_LOADING", failure());
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void expandsNothingWithoutACurrentPlaylist() throws Exception {
        Audioplayer_1588314715_8153dcb2ee_PlaylistManager.setCurrentPlaylist(null);
        start("EXPAND", expand());
        assertEquals("ERROR_EXPANDING", failure());
    }

    @Test
    public void cancelEndsALoadUnderWay() throws Exception {
        Audioplayer_1588314715_8153dcb2ee_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1588314715_8153dcb2ee_PlaylistManager.class).create().get();
        // The service's own worker looper is read by field name because it isn't otherwise
        // exposed.
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        // Pausing the worker queues both commands before either runs, so the cancel is already
        // waiting when the load begins.
        shadowOf(worker).pause();
        manager.onStartCommand(Audioplayer_1588314715_8153dcb2ee_PlaylistManager.createLoadIntent(host.app, "any"), 0, 1);
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 2);
        shadowOf(worker).unPause();

        assertEquals("CANCELLED_LOADING", failure());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }
}
