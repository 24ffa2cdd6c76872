/*
 * Exercises AppData's menus inside the running game: the first-start language choice, the music
 * and sound toggles and their persistence, resetting progress, and the help, about and high-score
 * screens. It also checks plain helpers: key bits, word wrapping, soft keys and easing. Screens
 * are reached by choosing menu states and waiting for them. Play.restart checks what a fresh start
 * reads back from the stored record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** AppData's menus through MenuScreen's own code, and the rules they rest on. */
public class MenuTest {

    @Test
    public void firstStartChoosesTheLanguageThenTheMainMenu() throws Exception {
        Phone.run(Language.class);
    }

    @Test
    public void optionsToggleMusicAndSoundAndSurviveARestart() throws Exception {
        Phone.run(Options.class);
    }

    @Test
    public void resetReturnsProgressAndScoresToTheirDefaults() throws Exception {
        Phone.run(Reset.class);
    }

    @Test
    public void helpAboutAndHighScoresOpenAndReturn() throws Exception {
        Phone.run(Screens.class);
    }

    @Test
    public void keysWrapAndSoftKeys() throws Exception {
        Phone.run(Rules.class);
    }

    public static class Language implements Callable<Object> {
        public Object call() throws Exception {
            AppData app = Play.mainMenu();
            assertTrue("the language list came first", Play.sawLanguageList);
            // savedLanguage returns the index stored when the list was answered; 0 is the first
            // language.
            assertEquals("the chosen language is saved", 0, app.savedLanguage());
            assertTrue("the main menu", java.util.Arrays.asList(app.menu.labels).contains("New game"));
            return null;
        }
    }

    public static class Options implements Callable<Object> {
        public Object call() throws Exception {
            AppData app = Play.mainMenu();
            // musicEnabled is private in SoundManager, so reflection reads it to confirm the
            // option reached the sound code, not only app.musicOn.
            Field enabled = SoundManager.class.getDeclaredField("musicEnabled");
            enabled.setAccessible(true);
            Play.choose(2);
            Play.waitState(2);
            // In options (state 2), choice 0 toggles music and choice 1 toggles sound; each stays
            // in state 2.
            Play.choose(0);
            Play.waitState(2);
            assertEquals(0, app.musicOn);
            assertFalse("music switched off", enabled.getBoolean(app.sound));
            Play.choose(1);
            Play.waitState(2);
            assertEquals(0, app.sfxOn);
            Play.restart();
            assertEquals(0, app.musicOn);
            assertEquals(0, app.sfxOn);
            // Toggling both again restores music and sound, so later tests find them on.
            Play.choose(0);
            Play.waitState(2);
            Play.choose(1);
            Play.waitState(2);
            assertTrue("music back on", enabled.getBoolean(app.sound));
            Phone.tap(Phone.SOFT_RIGHT);
            Play.waitState(1);
            return null;
        }
    }

    public static class Reset implements Callable<Object> {
        public Object call() throws Exception {
            AppData app = Play.mainMenu();
            app.continueLevel = 3;
            app.openLevels = 4;
            app.scores[0] = 99999;
            // saveRecord stores the changed progress and score, so the reset has stored data to
            // undo.
            app.menu.saveRecord();
            Play.choose(2);
            Play.waitState(2);
            // State 93 asks for confirmation; the left soft key resets and returns to options.
            Play.choose(93);
            Play.waitState(93);
            Phone.tap(Phone.SOFT_LEFT);
            Play.waitState(2);
            Play.restart();
            assertEquals(0, app.continueLevel);
            assertEquals(0, app.openLevels);
            // After a reset the top score is 4000 again.
            assertEquals(4000, app.scores[0]);
            // musicOn is 1 only because Options turned it back on; the reset leaves settings as
            // they were.
            assertEquals("settings stay", 1, app.musicOn);
            Phone.tap(Phone.SOFT_RIGHT);
            Play.waitState(1);
            return null;
        }
    }

    public static class Screens implements Callable<Object> {
        public Object call() throws Exception {
            AppData app = Play.mainMenu();
            Play.choose(3);
            Play.waitState(3);
            Play.choose(22);
            Play.waitState(22);
            // entries holds the help page's wrapped lines. Joining them with spaces must give text
            // 71 again, so lines are split only at single spaces.
            String page = app.entries.toString().replace(", ", " ");
            assertEquals("[" + app.text(71) + "]", page);
            Phone.tap(Phone.SOFT_RIGHT);
            Play.waitState(3);
            Phone.tap(Phone.SOFT_RIGHT);
            Play.waitState(1);
            // 75 seconds shows as 1:15; refresh rebuilds the texts so About picks up the new
            // value.
            app.bestSeconds = 75;
            app.refresh();
            Play.choose(24);
            Play.waitState(24);
            assertTrue("About shows the best time", app.entries.contains("Best time 1:15"));
            Phone.tap(Phone.SOFT_RIGHT);
            Play.waitState(1);
            Play.choose(15);
            Play.waitState(15);
            // The high-score table has 8 rows, and each value shows its score as a plain number.
            assertEquals(8, app.menu.count);
            assertEquals("" + app.scores[0], app.menu.values[0]);
            Phone.tap(Phone.SOFT_RIGHT);
            Play.waitState(1);
            return null;
        }
    }

    public static class Rules implements Callable<Object> {
        public Object call() throws Exception {
            AppData app = Play.mainMenu();
            int[] codes = {Canvas.KEY_NUM0, Canvas.KEY_NUM9, Canvas.KEY_STAR, Canvas.KEY_POUND, Phone.FIRE, Phone.UP,
                Phone.RIGHT, Phone.DOWN, Phone.LEFT, Phone.SOFT_LEFT, Phone.SOFT_RIGHT, Phone.CLEAR};
            // Digits map to the bits of their own value, * and # to 10 and 11, then fire, up,
            // right, down, left, the two soft keys and clear to 12-19.
            int[] bits = {0, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
            for (int i = 0; i < codes.length; i++) {
                assertEquals("key " + codes[i], 1 << bits[i], app.keyBit(codes[i]));
            }
            app.clearEntries();
            // The width fits "aa bb" exactly, so cc moves to a new line, the second newline adds
            // an empty entry, and dd follows.
            app.wrapText("aa bb cc\n\ndd", 2, app.fonts[2].getStringWidth("aa bb"));
            assertEquals("[aa bb, cc, , dd]", app.entries.toString());
            app.clearEntries();
            // Any nonzero soft key shows the bar, and both zero hide it.
            app.setSoftKeys(4, 5);
            assertTrue(app.showBar);
            app.setSoftKeys(0, 0);
            assertFalse(app.showBar);
            // When the third argument equals the fourth, the result is the target 60; at half of
            // it the value is already above 50, so movement slows near the end.
            assertEquals(60, app.easeValue(0, 60, 200, 200, 4));
            assertTrue("slows down near the end", app.easeValue(0, 60, 100, 200, 4) > 50);
            // Returns to the main menu so later tests find state 1.
            app.menu.setState(1);
            return null;
        }
    }
}
