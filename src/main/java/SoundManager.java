/*
 * Plays sound effects and music from track data supplied by MusicTracks. setSoundData must come
 * first, then loadSfx builds one realized player per effect track, and playSfx maps an effect id
 * to a track index and rewinds that player. Music uses a single player, created anew for each tune
 * and closed on stop. Starting a tune silences all effects first, and turning either kind off
 * stops what is playing before the flag changes.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/*
 *  Controls the music and sound playback for the game.
 */
class SoundManager {

    /**
     * Indexed by track position; with more than 16 tracks each extra index throws inside loadSfx's
     * try and is only logged.
     */
    private Player[] sfxPlayers = new Player[16];
    private Player musicPlayer;
    private boolean sfxEnabled = true;
    private boolean musicEnabled = true;
    public static int lastSfx = -1;
    public MusicTracks soundData;

    public SoundManager() {
    }

    public void setSoundData(MusicTracks s) {
        this.soundData = s;
    }

    public void setSfxEnabled(boolean b) {
        stopAllSfx();
        sfxEnabled = b;
    }

    public void setMusicEnabled(boolean b) {
        stopMusic();
        musicEnabled = b;
    }

    public void playSfx(int i) {
        restartSfx(i, 1);
    }

    public void restartSfx(int i, int steps) {
        if (!sfxEnabled) {
            return;
        }
        // An id that getTrackIndex maps to -1 is ignored.
        int track = soundData.getTrackIndex(i);
        if (track == -1) {
            return;
        }
        // Stopping and rewinding before start makes an effect that is still playing restart from
        // its beginning; any failure, such as a slot that never loaded, is swallowed.
        try {
            sfxPlayers[track].stop();
            sfxPlayers[track].setMediaTime(0);
            sfxPlayers[track].start();
        } catch (Exception e) {
        }
    }

    public void loadSfx() {
        for (int i = 0; i < soundData.getTrackCount(); i++) {
            try {

                String trackName = soundData.getTrackName(i);
                InputStream trackFile = this.getClass().getResourceAsStream(trackName);
                // The content type comes from the first matching name test; a failed load leaves
                // the slot empty and is logged.
                if (trackName.endsWith(".wav")) {
                    sfxPlayers[i] = Manager.createPlayer(trackFile, "audio/x-wav");
                    sfxPlayers[i].realize();
                } else if (trackName.endsWith("")) {
                    sfxPlayers[i] = Manager.createPlayer(trackFile, "audio/amr");
                    sfxPlayers[i].realize();
                } else if (trackName.endsWith(".mid")) {
                    sfxPlayers[i] = Manager.createPlayer(trackFile, "audio/midi");
                    sfxPlayers[i].realize();
                }
                sfxPlayers[i].realize();

            } catch (Exception e) {
                System.out.println("Failed to load SFX: " + i);
            }
        }
        stopAllSfx();
    }

    public void stopSfx(int i) {
        if (sfxPlayers[i] != null) {
            try {
                sfxPlayers[i].stop();
            } catch (Exception e) {
            }
        }
    }

    public void stopAllSfx() {
        for (int i = 0; i < sfxPlayers.length; i++) {
            stopSfx(i);
        }
    }

    public void playMusic(int i, int repeat) {
        if (!musicEnabled) {
            return;
        }
        // -1 means there is no tune to play.
        if (i == -1) {
            return;
        }
        stopAllSfx();
        stopMusic();
        try {
            String trackName = soundData.getMusicTrack(i);
            if (trackName != "") {
                InputStream trackFile = this.getClass().getResourceAsStream(trackName);
                musicPlayer = Manager.createPlayer(trackFile, "audio/midi");

                musicPlayer.realize();
                // repeat goes straight to setLoopCount, where -1 loops indefinitely.
                musicPlayer.setLoopCount(repeat);
                musicPlayer.start();
            }
        } catch (Exception e) {
            System.out.println("Error playing Tune: " + e.toString());
        }
    }

    public void stopMusic() {
        if (musicPlayer != null) {
            try {
                // Closing releases the player; clearing the field makes a later stop a no-op.
                musicPlayer.close();
            } catch (Exception e) {
            }
            musicPlayer = null;
        }
    }
}
