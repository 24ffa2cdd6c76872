/*
 * Drives the application lifecycle: the first start shows a splash screen whose thread later
 * enables and requests the game start, and each enable lets exactly one game object be built.
 * Destroying the MIDlet asks any running game to exit.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GhostRider extends MIDlet {

    public static AppData game;
    boolean ready;
    public static int startCount = 0;

    public void startApp() throws MIDletStateChangeException   // <== called by the OS to start or resume this MIDlet
    {
        // startCount is static, so a resume goes straight to startGame, which does nothing until
        // the splash has enabled it.
        if (startCount == 0) {
            new SplashScreen(this).startThread();
            startCount++;
        } else {
            startGame();
        }
    }

    public void pauseApp() {
    }   // <== called by the OS when the MIDlet is suspended

    public void destroyApp(boolean unconditional) {
        if (game != null) {
            game.exitRequested = true;
        }
    }

    public void allowGameStart() {
        ready = true;
    }

    public void startGame() throws MIDletStateChangeException {
        if (ready) {
            ready = false;
            game = new AppData(this);
        }
    }

    public void enableStart() {
        allowGameStart();
    }

    public void tryStartGame() throws MIDletStateChangeException {
        startGame();
    }
}
