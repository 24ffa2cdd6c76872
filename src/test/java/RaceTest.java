/*
 * Runs seven race scenarios through Phone.run, each given as a Callable class that Phone calls
 * inside the game's class loader. Every scenario starts from Play.mainMenu. Road, Hook, Jump, Lost
 * and Boss start a running race with Play.race and drive it with key taps, direct field writes and
 * polling waits. Courses and Rules build a GameCore by hand, with no loop running, and call its
 * course and rule methods directly. Positions along the road (zPos, cameraEnd) are in rows shifted
 * left by 8, so row 20 is 20 << 8 = 5120.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;

/** GameCore's road, loop and rules around BattleScene's units. */
public class RaceTest {

    @Test
    public void riderAheadIsDrawnAboveAndSmallerAndSteeringMovesThePlayer() throws Exception {
        Phone.run(Road.class);
    }

    @Test
    public void hookedRivalsGetEveryAttackInTurnAndTheRaceGoesOn() throws Exception {
        Phone.run(Hook.class);
    }

    @Test
    public void rampThrowsThePlayerUpAndHeLands() throws Exception {
        Phone.run(Jump.class);
    }

    @Test
    public void healthGoneEndsTheRaceLost() throws Exception {
        Phone.run(Lost.class);
    }

    @Test
    public void bossStageFollowsTheCourse() throws Exception {
        Phone.run(Boss.class);
    }

    @Test
    public void eachWorldsCourseSpawnsItsKinds() throws Exception {
        Phone.run(Courses.class);
    }

    @Test
    public void obstaclesPowersAndKnockOuts() throws Exception {
        Phone.run(Rules.class);
    }

    /**
     * Sleeps 50 ms per frame, so frames(10) waits 500 ms. The game loop is not synchronised with
     * it, so counts are approximate; the 50L keeps the product in long.
     */
    static void frames(int n) throws InterruptedException {
        Thread.sleep(n * 50L);
    }

    public static class Road implements Callable<Object> {
        public Object call() throws Exception {
            Play.mainMenu();
            final BattleScene s = Play.race(3).scene;
            frames(10);
            // Starts from unit 1 and keeps the unit among 1..5 with the greatest zPos; on a tie
            // the lower index stays.
            int unit = 1;
            for (int u = 2; u < 6; u++) {
                if (s.zPos[u] > s.zPos[unit]) {
                    unit = u;
                }
            }
            assertEquals(1, s.active[unit]);
            assertTrue("above the player", s.yPos[unit] < s.yPos[0]);
            assertTrue("smaller", s.scale[unit] < s.scale[0]);
            // Holding LEFT for about 6 frames must move the player's lateral position by more than
            // 60.
            int before = s.lateral[0];
            Phone.press(Phone.LEFT);
            frames(6);
            Phone.release(Phone.LEFT);
            assertTrue("steered left", s.lateral[0] < before - 60);
            frames(10);
            // Steering right is polled for up to 2 s instead of timed, and measured from where the
            // left turn settled; left is final so the Condition can read it.
            final int left = s.lateral[0];
            Phone.press(Phone.RIGHT);
            Phone.waitFor("steering right", 2000, new Phone.Condition() {
                public boolean met() {
                    return s.lateral[0] > left + 60;
                }
            });
            Phone.release(Phone.RIGHT);
            assertTrue("riding", s.speed[0] > 0 && GhostRider.game.race.travelled > 0);
            return null;
        }
    }

    /** World 4: five rivals hooked in turn; the attacks take turns through all four and the race goes on. */
    public static class Hook implements Callable<Object> {
        public Object call() throws Exception {
            Play.mainMenu();
            final GameCore core = Play.race(4);
            final BattleScene s = core.scene;
            frames(5);
            List<Integer> attacks = new ArrayList<Integer>();
            for (int hook = 0; hook < 5; hook++) {
                // Each hook gets up to 100 frames to reach mode 9. Each frame targets the first
                // rival in 1..4 whose deadTimer is 0, or 5 when all four are out. While
                // phaseCounter is 0, it puts the player 30 rows (30 << 8 = 7680) behind that rival
                // and 80 lateral units to its left, then taps FIRE.
                for (int i = 0; i < 100 && s.mode != 9; i++) {
                    int rival = 1;
                    while (rival < 5 && s.deadTimer[rival] != 0) {
                        rival++;
                    }
                    if (s.phaseCounter == 0) {
                        s.zPos[0] = s.zPos[rival] - (30 << 8);
                        s.lateral[0] = s.lateral[rival] - 80;
                        Phone.tap(Phone.FIRE);
                    }
                    frames(1);
                }
                assertEquals("hook " + (hook + 1), 9, s.mode);
                // The fifth hook only has to reach mode 9; its attack is not awaited, so attacks
                // holds four entries.
                if (hook == 4) {
                    break;
                }
                // The target index is read while still in mode 9, so the later wait checks the
                // rival this hook took.
                final int target = s.targetIndex;
                int score = core.score;
                Phone.waitFor("the attack", 15000, new Phone.Condition() {
                    public boolean met() {
                        return s.mode != 9;
                    }
                });
                attacks.add(s.mode);
                Phone.waitFor("the rival taken out", 15000, new Phone.Condition() {
                    public boolean met() {
                        return s.deadTimer[target] != 0;
                    }
                });
                // Each rival taken out must add at least 100 to the score.
                assertTrue("scored", core.score >= score + 100);
            }
            assertEquals("swing and drop, slam, electrify, throw off", Arrays.asList(1, 2, 10, 0), attacks);
            // After the last hook the loop must keep counting frames with sceneState still 0.
            int frame = GameCore.frameCounter;
            frames(4);
            assertTrue("the race goes on", GameCore.frameCounter > frame && GameCore.sceneState == 0);
            return null;
        }
    }

    public static class Jump implements Callable<Object> {
        public Object call() throws Exception {
            Play.mainMenu();
            final BattleScene s = Play.race(2).scene;
            frames(40);
            // Puts a kind 23 unit in the player's lane, 60 rows past cameraEnd.
            s.spawnUnit(23, s.lateral[0], s.cameraEnd + (60 << 8));
            Phone.waitFor("the jump", 3000, new Phone.Condition() {
                public boolean met() {
                    // Every poll pulls each kind 23 unit in slots 6..39 back onto the player's
                    // lateral position, so steering drift cannot make the player miss the ramp.
                    // The jump counts once airState is 1 and airHeight is below -5000.
                    for (int unit = 6; unit < 40; unit++) {
                        if (s.kind[unit] == 23) {
                            s.lateral[unit] = s.lateral[0];
                        }
                    }
                    return s.airState == 1 && s.airHeight < -5000;
                }
            });
            Phone.waitFor("the landing", 5000, new Phone.Condition() {
                public boolean met() {
                    return s.airState == 0 && s.airHeight == 0;
                }
            });
            assertEquals("lands alive", 0, s.deadTimer[0]);
            assertTrue("with the shield", s.shieldCharge > 0);
            return null;
        }
    }

    public static class Lost implements Callable<Object> {
        public Object call() throws Exception {
            AppData app = Play.mainMenu();
            // The score is cleared before the race starts.
            app.score = 0;
            int progress = app.continueLevel;
            GameCore core = Play.race(4);
            frames(5);
            // One hit of -60 leaves the player's bar at 40. A second hit straight after it is
            // ignored. After about 15 frames (750 ms) the grace has passed, and the third hit ends
            // the race.
            core.damage(0, -60);
            assertEquals(40, core.scene.hpBar[0]);
            core.damage(0, -60);
            assertEquals("a moment's grace after a hit", 40, core.scene.hpBar[0]);
            frames(15);
            core.damage(0, -60);
            Phone.waitFor("the race to end", 10000, new Phone.Condition() {
                public boolean met() {
                    // race turns null once the game has left the race and returned to the menu.
                    return GhostRider.game.race == null;
                }
            });
            assertFalse(core.won);
            assertEquals("a loss keeps progress", progress, app.continueLevel);
            Play.waitState(1);
            return null;
        }
    }

    public static class Boss implements Callable<Object> {
        public Object call() throws Exception {
            Play.mainMenu();
            final GameCore core = Play.race(5);
            final BattleScene s = core.scene;
            frames(5);
            // Minus binds tighter than shift, so this is (courseRows - 20) << 8: twenty rows
            // before the end of the course.
            s.zPos[0] = core.courseRows - 20 << 8;
            Phone.waitFor("the boss", 15000, new Phone.Condition() {
                public boolean met() {
                    return s.stage == 2;
                }
            });
            // At the boss stage, progress reads 100, slot 1 holds kind 67 and bossType is 3. One
            // hit of -100 on unit 1 is then enough to reach the finish.
            assertEquals(100, core.progress);
            assertEquals(67, s.kind[1]);
            assertEquals(3, core.bossType);
            core.damage(1, -100);
            Phone.waitFor("the finish", 30000, new Phone.Condition() {
                public boolean met() {
                    return core.goalReached && GameCore.sceneState == 1;
                }
            });
            assertTrue(core.won);
            return null;
        }
    }

    public static class Courses implements Callable<Object> {
        public Object call() throws Exception {
            AppData app = Play.mainMenu();
            // Indexed by level, capped at 6; row 0 is empty because levels start at 1, and levels
            // past 6 reuse row 6.
            int[][] expected = {{}, {53, 60, 3, 19, 11, 23, 21, 42}, {27, 25, 7, 24, 23, 22, 11},
                {35, 36, 8, 9, 22, 26, 41, 28, 23}, {38, 31, 32, 33, 40, 39, 42, 24}, {29, 33, 3, 9, 22, 24, 40, 26},
                {3, 27, 31, 38, 21, 42, 43, 23, 19, 24, 25}};
            Set<Integer> all = new HashSet<Integer>();
            for (int level = 1; level <= AppData.extraLevelNumber; level++) {
                GameCore core = new GameCore(app, level, false);
                BattleScene s = core.scene;
                Set<Integer> kinds = new HashSet<Integer>();
                // Walks the course in steps of 100 rows by setting the player's zPos and calling
                // updateCourse. Kinds found in slots 6..39 are gathered, with 14..18 counted as
                // 19. Each slot is then cleared, so a later step reads only what it spawns.
                for (int row = 0; row < core.courseRows; row += 100) {
                    s.zPos[0] = row << 8;
                    core.updateCourse();
                    for (int unit = 6; unit < 40; unit++) {
                        kinds.add(s.kind[unit] >= 14 && s.kind[unit] <= 18 ? 19 : s.kind[unit]);
                        s.kind[unit] = 0;
                    }
                }
                all.addAll(kinds);
                for (int kind : expected[Math.min(level, 6)]) {
                    // The extra level adds its kinds to all but is not checked against a table
                    // row.
                    if (level < AppData.extraLevelNumber) {
                        assertTrue("world " + level + " spawns kind " + kind + ": " + kinds, kinds.contains(kind));
                    }
                }
            }
            // Each listed kind must be spawned by at least one level, the extra level included.
            for (int kind : new int[] {3, 7, 8, 9, 11, 19, 21, 22, 24, 25, 26, 27, 28, 29, 31, 32, 33, 35, 36, 38, 39, 40, 42, 43, 53, 54, 55, 56, 57, 58, 59, 60}) {
                assertTrue("some world draws kind " + kind, all.contains(kind));
            }
            return null;
        }
    }

    /** The rules on a race of its own, not running: obstacles, powers and knock-outs. */
    public static class Rules implements Callable<Object> {
        public Object call() throws Exception {
            AppData app = Play.mainMenu();
            // No loop runs on this GameCore, so each call's effect can be read right after it.
            GameCore core = new GameCore(app, 4, false);
            BattleScene s = core.scene;
            // The camera and the block both sit at row 20 (5120), so the block is in reach.
            s.cameraEnd = 5120;
            s.kind[10] = 21;
            s.zPos[10] = 5120;
            core.checkObstacleHit(10, 100);
            assertEquals("the rider crashes on the block", 86, s.hpBar[0]);
            assertEquals("and it breaks", 0, s.kind[10]);
            s.kind[11] = 39;
            // Twenty rows ahead and 50 units to the side leaves the obstacle untouched.
            // recoilTimer is cleared first so the check runs with no recoil pending.
            s.zPos[11] = 5120 + (20 << 8);
            s.lateral[11] = 50;
            s.recoilTimer = 0;
            core.checkObstacleHit(11, 100);
            assertEquals("out of reach", 39, s.kind[11]);
            s.zPos[11] = 5120;
            // With shieldCharge at 4, the same obstacle at camera row is destroyed, the bar stays
            // at 86 and the score rises by 50.
            s.shieldCharge = 4;
            int score = core.score;
            core.checkObstacleHit(11, 100);
            assertEquals("the shield smashes it", 0, s.kind[11]);
            assertEquals(86, s.hpBar[0]);
            assertEquals(score + 50, core.score);

            // Flag 0x200 sets boostTimer to 60 and leaves bonusCounter at 0. Flag 0x80 with no
            // marks left does not set timeStop.
            core.control(0, 0x200);
            assertEquals("boost costs three marks", 60, core.boostTimer);
            assertEquals(0, core.bonusCounter);
            core.control(0, 0x80);
            assertEquals("no marks, no time stop", 0L, s.timeStop);
            // A knock-out with false leaves unit 2 at 66. With true it sets deadTimer to 1 and
            // adds one mark.
            core.knockOut(2, false);
            assertEquals(66, s.hpBar[2]);
            core.knockOut(2, true);
            assertEquals("out of the race", 1, s.deadTimer[2]);
            assertEquals("earns a mark", 1, core.bonusCounter);
            // Damaging the knocked-out unit counts exactly one respawn.
            core.damage(2, -10);
            assertEquals("once", 1, core.enemyRespawns);
            return null;
        }
    }
}
