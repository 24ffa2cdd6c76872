/*
 * Drives whole races through the running game: starting levels from the main menu, pausing,
 * winning or losing, and then checking the saved progress, checkpoint and high-score table. The
 * win helper shortens a race by moving rider 0 near the end of the course and calling
 * GameCore.damage on the boss. waitMenu waits until AppData drops its race. All tests share one
 * emulator and its stored record. Each therefore starts from Play.mainMenu and sets the fields it
 * relies on, such as GameData.record[12] or app.score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;

/** Into and out of races: starting levels from the menus, pause, the end of a race, progress and scores. */
public class FlowTest {

    @Test
    public void newGameWinsLevelOneAndOpensLevelTwo() throws Exception {
        Phone.run(NewGame.class);
    }

    @Test
    public void pauseResumesRestartsAndQuitsAndTheCheckpointResumes() throws Exception {
        Phone.run(Pause.class);
    }

    @Test
    public void rankingScoreAsksForANameThenShowsTheTable() throws Exception {
        Phone.run(Ranking.class);
    }

    @Test
    public void lastLevelOpensTheExtraLevel() throws Exception {
        Phone.run(Extra.class);
    }

    @Test
    public void demoStartsByItselfAndEndsOnAKey() throws Exception {
        Phone.run(Demo.class);
    }

    /**
     * AppData sets race to null once a race is over; the 40 s limit covers the rest of the ride to
     * the finish.
     */
    static void waitMenu() {
        Phone.waitFor("the end of the race", 40000, new Phone.Condition() {
            public boolean met() {
                return GhostRider.game.race == null;
            }
        });
    }

    /** Runs the course to its end, beats the boss (world 6 has none) and rides through the finish gate. */
    static void win(final GameCore core) throws Exception {
        final BattleScene s = core.scene;
        // zPos holds 8 fraction bits. `-` binds tighter than `<<`, so this is (courseRows - 20) <<
        // 8; with 300 rows it gives 280 << 8 = 71680, twenty rows before the end.
        s.zPos[0] = core.courseRows - 20 << 8;
        Phone.waitFor("the boss", 20000, new Phone.Condition() {
            public boolean met() {
                // In world 1 the wait also needs goalReached, not just stage 2.
                return s.stage == 2 && (GameCore.world != 1 || core.goalReached);
            }
        });
        // Side 1 takes the damage here, while Ranking uses side 0; world 6 is skipped as the
        // helper's comment says.
        if (GameCore.world != 6) {
            core.damage(1, -100);
        }
        waitMenu();
        assertTrue(core.won);
    }

    public static class NewGame implements Callable<Object> {
        public Object call() throws Exception {
            AppData app = Play.mainMenu();
            // Choosing 96 can leave the menu in state 96 instead of starting at once; the left
            // soft key then goes on to the race.
            Play.choose(96);
            if (app.menu.state == 96) {
                Phone.tap(Phone.SOFT_LEFT);
            }
            GameCore core = Play.waitRace();
            assertEquals(1, GameCore.world);
            // Byte 12 lies in the checkpoint bytes 10-13 of the record, so 0 here means the new
            // game has no checkpoint.
            assertEquals(0, GameData.record[12]);
            win(core);
            Play.waitState(1);
            // Play.restart starts afresh from the stored record, so the values below prove
            // progress was saved, not only held in memory.
            Play.restart();
            assertEquals(1, app.continueLevel);
            assertEquals(2, app.openLevels);
            assertTrue("Continue", Arrays.asList(app.menu.labels).contains("Continue"));
            Play.choose(12);
            Play.waitState(12);
            // With openLevels 2 the level list has two entries, and level 2 is the second.
            assertEquals(2, app.menu.count);
            assertEquals("Ghost Town", app.menu.labels[1]);
            Phone.tap(Phone.SOFT_RIGHT);
            Play.waitState(1);
            Play.choose(101);
            Play.waitRace();
            assertEquals("Continue starts level 2", 2, GameCore.world);
            return null;
        }
    }

    public static class Pause implements Callable<Object> {
        public Object call() throws Exception {
            final AppData app = Play.mainMenu();
            // Clears the checkpoint byte so this race starts from the beginning, not from a
            // checkpoint left by an earlier test.
            GameData.record[12] = 0;
            GameCore core = Play.race(1);
            Phone.tap(Phone.SOFT_RIGHT);
            // The right soft key sets paused at once; the pause menu, state 4, follows.
            assertTrue(app.paused);
            Play.waitState(4);
            int at = core.scene.zPos[0];
            // Two readings of rider 0's position 300 ms apart must match while paused.
            Thread.sleep(300);
            assertEquals("stands still", at, core.scene.zPos[0]);
            Play.choose(111);
            assertFalse(app.paused);
            Phone.tap(Phone.SOFT_RIGHT);
            Play.waitState(4);
            // Options (2) opened from the pause menu returns to the pause menu (4) on the right
            // soft key, not to the main menu.
            Play.choose(2);
            Play.waitState(2);
            Phone.tap(Phone.SOFT_RIGHT);
            Play.waitState(4);
            Play.choose(110);
            // Choosing 110 builds a new GameCore rather than reusing the old one.
            GameCore again = Play.waitRace();
            assertNotSame("restarted", core, again);
            final BattleScene s = again.scene;
            s.zPos[0] = again.courseRows - 20 << 8;
            // Setting hp to 77 before stage 2 begins lets the checkpoint written then be
            // recognised when the race resumes.
            s.hpBar[0] = 77;
            Phone.waitFor("the checkpoint", 20000, new Phone.Condition() {
                public boolean met() {
                    return s.stage == 2;
                }
            });
            assertTrue("checkpoint written", GameData.record[12] != 0);
            Phone.tap(Phone.SOFT_RIGHT);
            Play.waitState(4);
            // State 45 asks about quitting; the left soft key confirms it, back to the main menu
            // with no race.
            Play.choose(45);
            Play.waitState(45);
            Phone.tap(Phone.SOFT_LEFT);
            Play.waitState(1);
            assertEquals(null, app.race);
            GameCore resumed = Play.race(1);
            // A resumed race starts exactly at courseRows << 8, with the hp bar stored at the
            // checkpoint.
            assertEquals("resumes at the checkpoint", resumed.courseRows << 8, resumed.scene.zPos[0]);
            assertEquals(77, resumed.scene.hpBar[0]);
            return null;
        }
    }

    public static class Ranking implements Callable<Object> {
        public Object call() throws Exception {
            AppData app = Play.mainMenu();
            // A carried score of 50000 makes the final score rank first (newScoreRank 0).
            app.score = 50000;
            GameCore core = Play.race(2);
            core.damage(0, -100);
            waitMenu();
            Play.waitState(16);
            assertEquals(0, app.newScoreRank);
            Phone.tap(Phone.UP);
            // Name entry is state 16; UP then FIRE accepts a name and shows the table, state 15,
            // whose typed text is read from MenuScreen.textBuffer.
            Phone.tap(Phone.FIRE);
            Play.waitState(15);
            String name = new String(MenuScreen.textBuffer, 0, MenuScreen.textLength);
            // Storing the score clears app.score.
            assertEquals(0, app.score);
            Play.restart();
            assertEquals(name, app.names[0]);
            assertEquals(50000, app.scores[0]);
            assertEquals(name, app.menu.labels[0]);
            Phone.tap(Phone.SOFT_RIGHT);
            Play.waitState(1);
            return null;
        }
    }

    public static class Extra implements Callable<Object> {
        public Object call() throws Exception {
            AppData app = Play.mainMenu();
            // With no carried score, the name entry after level 6 may or may not appear, so both
            // paths are handled below.
            app.score = 0;
            win(Play.race(6));
            if (app.menu.state == 16) {
                Phone.tap(Phone.FIRE);
                Play.waitState(15);
                Phone.tap(Phone.SOFT_RIGHT);
            }
            Play.waitState(1);
            assertTrue(app.newGame);
            // Winning the last level sets newGame and hasExtra, and Continue leaves the main menu.
            assertTrue(app.hasExtra);
            assertFalse("a finished game starts anew", Arrays.asList(app.menu.labels).contains("Continue"));
            Play.choose(90);
            Play.waitState(90);
            // Choice 90 and two left soft keys, through state 60, start the extra level.
            Phone.tap(Phone.SOFT_LEFT);
            Play.waitState(60);
            Phone.tap(Phone.SOFT_LEFT);
            final GameCore core = Play.waitRace();
            assertEquals(6, GameCore.world);
            // The extra level runs as world 6, sub-level 2.
            assertEquals(2, core.subLevel);
            Phone.waitFor("time stop held", 2000, new Phone.Condition() {
                public boolean met() {
                    return core.scene.timeStop > 100;
                }
            });
            // scores[7] is the last of the 8 table rows; only a higher score opens name entry
            // (16), so the branch below depends on it.
            int lowest = app.scores[7];
            win(core);
            if (core.score > lowest) {
                Play.waitState(16);
                assertEquals(core.score, app.scores[app.newScoreRank]);
                Phone.tap(Phone.FIRE);
                Play.waitState(15);
                Phone.tap(Phone.SOFT_RIGHT);
            }
            Play.waitState(1);
            Play.restart();
            // The slot at extraLevelNumber reads 1 once the extra level is won.
            assertEquals("Hell Ride won", 1, app.slots[AppData.extraLevelNumber]);
            assertEquals(0, app.score);
            return null;
        }
    }

    public static class Demo implements Callable<Object> {
        public Object call() throws Exception {
            final AppData app = Play.mainMenu();
            // Setting idle time 500 ms short of demoDelay lets the demo start within the 3 s wait;
            // the condition also requires loadStep 0.
            app.idleTime = AppData.demoDelay - 500;
            Phone.waitFor("the demo", 3000, new Phone.Condition() {
                public boolean met() {
                    return app.race != null && app.loadStep == 0;
                }
            });
            assertTrue(GameCore.demoMode);
            final GameCore core = app.race;
            Phone.waitFor("the demo to ride", 3000, new Phone.Condition() {
                public boolean met() {
                    // travelled passing 50 shows the demo rides without any key input.
                    return core.travelled > 50;
                }
            });
            // FIRE ends the demo and returns to the main menu with no race.
            Phone.tap(Phone.FIRE);
            Play.waitState(1);
            assertEquals(null, app.race);
            return null;
        }
    }
}
