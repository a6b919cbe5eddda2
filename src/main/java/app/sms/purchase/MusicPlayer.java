package app.sms.purchase;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's music on MMAPI: tracks 0 (title), 1 (map) and 2 (game) from MIDI resources. A media
 * failure only leaves the music off.
 */
final class MusicPlayer {

    static final String[] tracks = {"/title.mid", "/map.mid", "/game.mid"};
    /** 0..100. */
    static int volume = 100;
    static Player player;
    static int track = -1;

    /** Stops the track playing and starts the given one, looping loops times (-1 forever). */
    static void play(int newTrack, int loops) {
        // Only one player is kept: the old one is closed and dropped before the next is created,
        // so two tracks never overlap.
        if (player != null) {
            player.close();
            player = null;
        }
        // Set before creation, so track holds the requested track even when that player fails to
        // start.
        track = newTrack;
        try {
            player = Manager.createPlayer(MusicPlayer.class.getResourceAsStream(tracks[newTrack]), "audio/midi");
            player.realize();
            player.prefetch();
            player.setLoopCount(loops);
            // The stored level is applied to each new player before it starts.
            setVolume(volume);
            player.start();
        } catch (Exception e) {
            // A missing resource or an index outside tracks also ends here, and the null player
            // makes the other methods do nothing.
            player = null;
        }
    }

    /**
     * Stores the level even with no player, so the next play applies it.
     */
    static void setVolume(int level) {
        volume = level;
        if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(level);
            }
        }
    }

    static void stopPlayback() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void resumePlayback() {
        try {
            if (player != null) {
                player.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
