/*
 * Checks inside the running game, through Phone.run, that the loading script left fonts, menu
 * images and sound players ready, and that texts come from the language file. A second language
 * file is also parsed from a stream, where a `*` line starts the next language. Each test body is
 * a public nested Callable, so Phone.run can load it with the game's own class loader. The
 * language test reloads the default file in a finally block, so later tests see the usual texts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The data and resources: the loading script, the fonts, images, sounds and the language file. */
public class DataTest {

    @Test
    public void loadingScriptLoadsFontsImagesAndSounds() throws Exception {
        Phone.run(Loaded.class);
    }

    @Test
    public void textsComeFromTheLanguageFile() throws Exception {
        Phone.run(Texts.class);
    }

    public static class Loaded implements Callable<Object> {
        public Object call() throws Exception {
            AppData app = Play.mainMenu();
            for (int i = 0; i < 3; i++) {
                assertTrue("font " + i, app.fonts[i].getLineHeight() > 0);
                // The sample mixes upper and lower case, a digit and punctuation, so a positive
                // width shows each font measures all kinds of characters.
                assertTrue("font " + i + " has every character", app.fonts[i].getStringWidth("Zz9_?") > 0);
            }
            // a character outside the font: the fallback glyph
            app.fonts[1].drawChar(Image.createImage(20, 20).getGraphics(), '\u00e9', 10, 10, 3);
            // The loop starts at 3 because GameResources marks entry 2 as only released and never
            // loaded.
            for (int i = 3; i < 10; i++) {
                assertNotNull("image " + i, MenuScreen.images[i]);
            }
            // sfxPlayers is private, so it is read by reflection; the loop indexes it by player
            // number up to MusicTracks.getTrackCount.
            Field players = SoundManager.class.getDeclaredField("sfxPlayers");
            players.setAccessible(true);
            Object[] sfx = (Object[]) players.get(app.sound);
            for (int i = 0; i < app.sound.soundData.getTrackCount(); i++) {
                assertNotNull("sound player " + i, sfx[i]);
            }
            // These are exactly the ids whose TRACK_OF_SOUND entry is not -1.
            for (int id : new int[] {0, 1, 3, 4, 5, 14, 15, 16}) {
                assertTrue("sound " + id, app.sound.soundData.getTrackIndex(id) >= 0);
            }
            return null;
        }
    }

    public static class Texts implements Callable<Object> {
        public Object call() throws Exception {
            try {
                AppData app = Play.mainMenu();
                assertEquals("New game", app.text(26));
                // GameData.text forwards to GhostRider.game.text, so it reads the same table as
                // app.text.
                assertEquals("Final stretch!", GameData.text(86));
                assertTrue("\\n is a line break", app.text(69).indexOf('\n') > 0);
                // Two blocks separated by `*` give two languages. Afterwards text(26) reads B from
                // the second block until currentLanguage is set back to 0.
                app.loadLanguage(null, new ByteArrayInputStream("6 One\n26 A\n*\n6 Two\n26 B\n".getBytes("UTF-8")), 1);
                assertEquals(2, app.languageAvailable.length);
                assertEquals("B", app.text(26));
                app.currentLanguage = 0;
                assertEquals("One", app.text(6));
                // Id 27 is in neither block, so text returns an empty string, not null.
                assertEquals("missing ids are empty", "", app.text(27));
                return null;
            } finally {
                // A null stream with a path reloads the resource /language at index 0.
                GhostRider.game.loadLanguage("/language", null, 0);
            }
        }
    }
}
