/*
 *  Sound resources for SoundManager: the sound effect players, which
 *  player each sound id uses, and the music tracks.
 */
class MusicTracks {

    // resource of each sound effect player
    private static final String[] TRACKS = { "/sfx.wav", "/sfx.wav", "/sfx.wav", "/sfx.wav" };

    // player of each sound id, -1 for none:
    // 0 (race impact, menu language), 3 (menu language), 15 (menu choice), 16 (highlight) -> 0,
    // 1 (chain swing) -> 1, 4 and 5 (obstacle warnings) -> 2, 14 (hit) -> 3
    private static final byte[] TRACK_OF_SOUND = { 0, 1, -1, 0, 2, 2, -1, -1, -1, -1, -1, -1, -1, -1, 3, 0, 0 };

    // music resources; 0 = menu music
    private static final String[] MUSIC = { "/music.mid" };

    /**
     * Number of sound effect players, one for each TRACKS entry.
     */
    public int getTrackCount() {
        return TRACKS.length;
    }

    public String getTrackName(int i) {
        return TRACKS[i];
    }

    /**
     * An id outside TRACK_OF_SOUND gives -1, the same as an id with no player, so callers need
     * only one check.
     */
    public int getTrackIndex(int id) {
        if (id < 0 || id >= TRACK_OF_SOUND.length) {
            return -1;
        }
        return TRACK_OF_SOUND[id];
    }

    /**
     * An out-of-range music index gives an empty name instead of an exception.
     */
    public String getMusicTrack(int i) {
        if (i < 0 || i >= MUSIC.length) {
            return "";
        }
        return MUSIC[i];
    }
}
