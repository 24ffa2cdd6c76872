import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashDecryptsThenGameStarts() throws Exception {
        Phone.run(Start.class);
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
            for (int i = 0; i < 8; i++) {
                assertEquals("keyTable[" + i + "]", guards[i], SplashScreen.keyTable[i]);
            }
            int[] menuGuards = {MenuScreen.guardKey14, MenuScreen.guardKey15, MenuScreen.guardKey16,
                MenuScreen.guardKey17};
            for (int i = 0; i < 4; i++) {
                assertEquals("keyTable[" + (14 + i) + "]", menuGuards[i], SplashScreen.keyTable[14 + i]);
            }
            byte[] png = new SplashScreen().decryptResource("".getClass().getResourceAsStream("/splash.bin"));
            assertNotNull("/splash.bin decrypts", png);
            assertTrue("a PNG", png.length > 8 && png[1] == 'P' && png[2] == 'N' && png[3] == 'G');
            assertEquals(176, GhostRider.game.getWidth());
            assertEquals(208, GhostRider.game.getHeight());
            return null;
        }
    }
}
