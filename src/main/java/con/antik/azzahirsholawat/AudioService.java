/*
 * Both callbacks replace the one shared playlist, so whichever call comes last wins.
 */
package con.antik.azzahirsholawat;

/**
 * Where the playlist manager hands playlists to the audio player. The player itself is not part of
 * this program: this keeps the last playlist it was handed.
 */
public class AudioService
{
    /**
     * volatile, so a playlist set on one thread is seen by readers on another.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist)
    {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist)
    {
        AudioService.playlist = playlist;
    }
}
