import java.io.File;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Runs the real GhostRider MIDlet in MicroEmulator (once per JVM, 176 x 208, RMS in memory)
 * and presses keys on it like a user. Code that uses the game's classes runs through
 * {@link #run}: MicroEmulator's class loader loads it, so GhostRider.game, MenuScreen,
 * BattleScene there are the running game's. That loader has its own copies of org.microemu
 * classes, so this class reaches the running emulator by name through the loader of
 * javax.microedition (shared by both). No lambdas in test code: that loader (ASM 3) cannot
 * read them.
 */
public final class Phone {

    /** Key codes of MicroEmulator's device; digits, * and # are Canvas.KEY_NUM0..9, 42, 35. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
            SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

    /** A condition to wait for. */
    public interface Condition {
        boolean met() throws Exception;
    }

    private static ClassLoader loader;

    /** Starts the game once and returns the class loader that runs it. */
    public static synchronized ClassLoader start() throws Exception {
        // The emulator starts only once, and every test shares this MIDlet, its RMS and its
        // statics, so each test must leave the game at the main menu.
        if (loader == null) {
            // Headless start with a resizable 176 x 208 device and both class folders on the app
            // classpath; the last argument is the MIDlet class.
            emulator("app.Headless").getMethod("main", String[].class).invoke(null, (Object) new String[] {
                "--resizableDevice", "176", "208", "--appclasspath",
                "target/classes" + File.pathSeparator + "target/test-classes", "GhostRider"});
            waitFor("the MIDlet to start", 10000, new Condition() {
                public boolean met() throws Exception {
                    return midlet() != null;
                }
            });
            // Classes loaded through the MIDlet's own loader see the running game's statics.
            loader = midlet().getClass().getClassLoader();
        }
        return loader;
    }

    /** Runs a Callable class (public, public no-argument constructor) inside the game. */
    public static void run(Class<? extends Callable<?>> type) throws Exception {
        ((Callable<?>) start().loadClass(type.getName()).newInstance()).call();
    }

    /** Waits until the condition holds; fails after ms milliseconds. */
    public static void waitFor(String what, long ms, Condition c) {
        long end = System.currentTimeMillis() + ms;
        try {
            // Polls every 20 ms; a condition that throws ends the wait at once.
            while (!c.met()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out after " + ms + " ms waiting for " + what);
                }
                Thread.sleep(20);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The MIDlet MicroEmulator runs (null before it starts). */
    public static MIDlet midlet() throws Exception {
        return (MIDlet) emulator("MIDletBridge").getMethod("getCurrentMIDlet").invoke(null);
    }

    /** The Displayable the phone shows now. */
    public static Displayable current() throws Exception {
        return Display.getDisplay(midlet()).getCurrent();
    }

    /** Presses and holds a key, as MicroEmulator's keypad does. */
    public static void press(int keyCode) throws Exception {
        key("keyPressed", keyCode);
    }

    public static void release(int keyCode) throws Exception {
        key("keyReleased", keyCode);
    }

    /** Presses a key for 150 ms (a few frames), releases it and waits 150 ms. */
    public static void tap(int keyCode) throws Exception {
        press(keyCode);
        // Holding for 150 ms lets the game see the key over a few frames.
        Thread.sleep(150);
        release(keyCode);
        Thread.sleep(150);
    }

    private static void key(String event, int keyCode) throws Exception {
        // MIDletBridge to MIDletAccess to DisplayAccess is the emulator's path for key events, the
        // same one its keypad uses.
        Object access = emulator("MIDletBridge").getMethod("getMIDletAccess", MIDlet.class).invoke(null, midlet());
        Object display = emulator("MIDletAccess").getMethod("getDisplayAccess").invoke(access);
        emulator("DisplayAccess").getMethod(event, int.class).invoke(display, keyCode);
    }

    private static Class<?> emulator(String name) throws ClassNotFoundException {
        // Loaded through javax.microedition's loader, which holds the org.microemu classes the
        // running emulator uses, not the game loader's own copies.
        return Class.forName("org.microemu." + name, true, Display.class.getClassLoader());
    }
}
