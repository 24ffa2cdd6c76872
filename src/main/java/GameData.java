/*
 *  The saved progress record and the texts of the loaded language file.
 */
class GameData {

    // the 16 bytes saved as AppData.slots; bytes 10-13 hold the race checkpoint
    static byte[] record = new byte[16];

    // per language, per text id; filled by AppData.loadLanguage, read by AppData.text
    static String[][] texts;

    /**
     * Delegates to the running game's text lookup, so GhostRider.game must be set first.
     */
    static String text(int id) {
        return GhostRider.game.text(id);
    }
}
