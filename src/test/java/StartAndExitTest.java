import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start through the splash, and (run last: it ends the game) the exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAndExitTest {

    @Test
    public void a_splashDecryptsThenGameStarts() throws Exception {
        Phone.run(Start.class);
    }

    @Test
    public void b_exitShowsTheTitleThenEndsTheMidlet() throws Exception {
        Phone.run(Exit.class);
    }

    /** Runs inside the game's class loader. */
    public static class Start implements Callable<Object> {
        public Object call() {
            Phone.waitFor("the splash to start the game", 15000, new Phone.Condition() {
                public boolean met() {
                    return GhostRider.game != null;
                }
            });
            int[] guards = {BattleScene.guardKey0, BattleScene.guardKey1, BattleScene.guardKey2,
                BattleScene.guardKey3, BattleScene.guardKey4, BattleScene.guardKey5,
                BattleScene.guardKey6, BattleScene.guardKey7};
            // Entries 0..7 must equal BattleScene's eight guard constants, in order.
            for (int i = 0; i < 8; i++) {
                assertEquals("keyTable[" + i + "]", guards[i], SplashScreen.keyTable[i]);
            }
            int[] menuGuards = {MenuScreen.guardKey14, MenuScreen.guardKey15, MenuScreen.guardKey16,
                MenuScreen.guardKey17};
            // Entries 14..17 must equal MenuScreen's four guard constants; entries 8..13 are not
            // checked.
            for (int i = 0; i < 4; i++) {
                assertEquals("keyTable[" + (14 + i) + "]", menuGuards[i], SplashScreen.keyTable[14 + i]);
            }
            // The absolute path is read through String's class, so the classpath root is searched.
            byte[] png = new SplashScreen().decryptResource("".getClass().getResourceAsStream("/splash.bin"));
            assertNotNull("/splash.bin decrypts", png);
            // Bytes 1..3 of a PNG file are the letters P, N and G.
            assertTrue("a PNG", png.length > 8 && png[1] == 'P' && png[2] == 'N' && png[3] == 'G');
            assertEquals(176, GhostRider.game.getWidth());
            assertEquals(208, GhostRider.game.getHeight());
            return null;
        }
    }

    public static class Exit implements Callable<Object> {
        public Object call() throws Exception {
            final AppData app = Play.mainMenu();
            Play.choose(90);
            Play.waitState(90);
            Phone.tap(Phone.SOFT_LEFT);
            // If state 60 comes up after SOFT_LEFT, SOFT_RIGHT is tapped once to move past it.
            if (app.menu.state == 60) {
                Phone.tap(Phone.SOFT_RIGHT);
            }
            assertEquals("the title picture with its texts", 7, app.menu.mode);
            Phone.waitFor("the MIDlet to end", 5000, new Phone.Condition() {
                public boolean met() throws Exception {
                    // The wait ends once Phone no longer reports a GhostRider as the running
                    // MIDlet.
                    return !(Phone.midlet() instanceof GhostRider);
                }
            });
            assertTrue(app.exitRequested);
            return null;
        }
    }
}
