/*
 * Plays MIDI resources through a single javax.microedition.media Player: playTrack looks the track
 * up in soundIndex, which loadSoundIndex fills, opens sounds<n>.bin, replaces the old player when
 * the track changes, and starts it. Static flags hold the sound, music, vibration and mute
 * settings, and playback reads only enabled and musicOn. release and closePlayer drop the player
 * and reset currentTrack, so the next request loads afresh.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class Sound {

    public static int version;
    private static Player player;
    private static boolean looping;
    private static boolean loaded;
    private static boolean enabled;
    /**
     * playTrack reads element track*3, so track 4 takes the number in its file name from
     * soundIndex[12].
     */
    private static int[] soundIndex;
    /**
     * -1 when nothing is loaded; a request for the current track reuses the player instead of
     * reloading.
     */
    private static int currentTrack;
    public static int classLoaded = 0;
    // Vibration and music are separate from enabled (sound); while musicOn is cleared, looped
    // tracks do not start. muted is kept for the scripts that save and restore it.
    private static boolean vibration = true;
    private static boolean musicOn = true;
    private static boolean muted;

    /**
     * On failure the error is shown with code 80 and loaded stays false.
     */
    public static final boolean loadSoundIndex() {
        try {
            soundIndex = DataReader.loadTriples("/sounds.idx");
        } catch (Exception e) {
            App.showError(e, 80);
            return false;
        }
        loaded = true;
        enabled = true;
        return true;
    }

    public static boolean isEnabled() {
        return Sound.enabled;
    }

    public static void setEnabled(boolean soundEnabled) {
        Sound.enabled = soundEnabled;
    }

    public static boolean isLoaded() {
        return Sound.loaded;
    }

    public static void setLoaded(boolean isLoaded) {
        Sound.loaded = isLoaded;
    }

    public static void release() {
        Sound.currentTrack = -1;
        if (player != null) {
            player.deallocate();
            player.close();
            player = null;
            Sound.looping = false;
            System.gc();
        }
    }

    public static final void playSound(int track) {
        playTrack(track, 0);
    }

    public static final void playTrack(int track, int playMode) {
        // Tracks 15 and 19 are ignored. Loop is bit 0 of playMode, and tracks 11 and 13 are always
        // one-shot.
        if (track != 15 && track != 19 && (Sound.musicOn || (playMode & 1) == 0)) {
            boolean loop = (playMode & 1) != 0;

            // 2: always restart; otherwise a looping track keeps running
            int restartMode = 2;
            if (track == 11) {
                loop = false;
                restartMode = 0;
            }
            if (track == 13) {
                loop = false;
                restartMode = 1;
            }
            // Only a different track replaces the player, and the old one is closed first, so one
            // player exists at a time.
            if (Sound.enabled && track != Sound.currentTrack) {
                if (Sound.player != null) {
                    Sound.player.deallocate();
                    Sound.player.close();
                    Sound.player = null;
                    Sound.currentTrack = -1;
                    Sound.looping = false;
                    System.gc();
                }

                Sound.currentTrack = track;
                // An index value of 7 opens sounds7.bin.
                InputStream stream = App.openResource(new StringBuffer().append("sounds").append(Sound.soundIndex[track * 3]).append(".bin").toString());

                try {
                    Sound.player = Manager.createPlayer(stream, "audio/midi");
                } catch (Exception e) {
                    // A track that did not load is not kept as current, so the next request
                    // tries again; its stream is closed.
                    Sound.currentTrack = -1;
                    DataReader.closeStream(stream);
                }
                // If createPlayer failed, player is null and these calls throw; the empty handlers
                // absorb that, as they do for the stop and start calls below.
                try {
                    Sound.player.realize();
                } catch (Exception e) {}
                try {
                    Sound.player.prefetch();
                } catch (Exception e) {}
                if (loop && Sound.player != null) {
                    Sound.player.setLoopCount(-1);
                }
                Sound.looping = loop;
            }

            if (Sound.enabled && (!Sound.looping || restartMode == 2)) {
                try {
                    Sound.player.stop();
                } catch (Exception e) {}
                try {
                    if (Sound.looping) {
                        // setLoopCount is applied again after stop, as MMAPI accepts it only on a
                        // player that is not started.
                        Sound.player.setLoopCount(-1);
                    }
                    Sound.player.start();
                } catch (Exception e) {}
            }
        }
    }

    /**
     * With no player the call throws and is ignored.
     */
    public static final void stopPlayer() {
        try {
            Sound.player.stop();
        } catch (Exception e) {}
    }

    public static final void closePlayer() {
        if (Sound.player != null) {
            Sound.player.close();
            Sound.player = null;
            Sound.currentTrack = -1;
            Sound.looping = false;
            System.gc();
        }
    }

    public static boolean soundOn() {
        return Sound.enabled;
    }

    public static boolean vibrationOn() {
        return Sound.vibration;
    }

    public static void setVibration(boolean on) {
        Sound.vibration = on;
    }

    public static boolean isMusicOn() {
        return Sound.musicOn;
    }

    public static void setMusicOn(boolean on) {
        Sound.musicOn = on;
    }

    public static boolean isMuted() {
        return Sound.muted;
    }

    public static void setMuted(boolean on) {
        Sound.muted = on;
    }

    static {
        // currentTrack starts at -1, so the first request always loads a player.
        Sound.version = 1;
        Sound.loaded = false;
        Sound.enabled = true;
        Sound.currentTrack = -1;
    }
}
