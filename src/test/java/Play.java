import javax.microedition.lcdui.Canvas;

/**
 * Steps through the running game like a user, from inside the game's class loader (see Phone).
 */
public final class Play {

    /** Whether the first start showed the language list. */
    static boolean sawLanguageList;

    static AppData app() {
        return GhostRider.game;
    }

    /** Waits for the game, chooses the language on the first start, and leaves any race for the main menu. */
    static AppData mainMenu() throws Exception {
        Phone.waitFor("the loading script to end", 20000, new Phone.Condition() {
            public boolean met() {
                // app() stays null until the game exists; state 130 lasts while the loading script
                // runs.
                return app() != null && app().menu.state != 130;
            }
        });
        // State 120 is the language list, seen only on a first start, so later starts skip this
        // tap.
        if (app().menu.state == 120) {
            sawLanguageList = true;
            Phone.tap(Canvas.KEY_NUM5);
        }
        if (app().race != null) {
            app().backToMenu();
        }
        // Five right soft key taps at most; if state 1 is still not reached, waitState fails after
        // 5 s.
        for (int i = 0; i < 5 && app().menu.state != 1; i++) {
            Phone.tap(Phone.SOFT_RIGHT);
        }
        waitState(1);
        return app();
    }

    static void waitState(final int state) throws InterruptedException {
        Phone.waitFor("menu state " + state, 5000, new Phone.Condition() {
            public boolean met() {
                // Loading and the slide must also be over, so the next tap reaches a settled menu.
                return app().menu.state == state && app().loadStep == 0 && MenuScreen.slideTime == 0;
            }
        });
        Thread.sleep(150);
    }

    /** Moves the highlight to the item that leads to action (down, or right in the main menu), then selects it. */
    static void choose(int action) throws Exception {
        MenuScreen menu = app().menu;
        // Bounded at twice the item count, so a menu without the action ends in the AssertionError
        // below rather than looping.
        for (int i = 0; i <= 2 * menu.count && menu.currentAction() != action; i++) {
            Phone.tap(menu.inSlide ? Phone.RIGHT : Phone.DOWN);
            waitState(menu.state);
        }
        if (menu.currentAction() != action) {
            throw new AssertionError("no item for " + action + " in state " + menu.state);
        }
        Phone.tap(Phone.FIRE);
    }

    /** Starts a race from the menu code as Select level does, and waits until it runs. */
    static GameCore race(int level) {
        app().startGame(level, false);
        return waitRace();
    }

    static GameCore waitRace() {
        Phone.waitFor("the race", 5000, new Phone.Condition() {
            public boolean met() {
                return app().race != null && app().loadStep == 0;
            }
        });
        return app().race;
    }

    /** What a restart reads back: the settings, progress and scores from the record, after the defaults. */
    static void restart() {
        // Defaults first, then loadRecord overwrites what the record holds, as on a real restart.
        app().resetProgress(true);
        app().musicOn = 1;
        app().sfxOn = 1;
        app().menu.loadRecord();
        app().refresh();
    }
}
