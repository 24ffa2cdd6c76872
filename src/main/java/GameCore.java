/*
 * Runs one race. AppData builds it after loading, then calls update and paint once a frame. update
 * turns keys, or the demo's made-up keys, into steering and actions in control. It then bends the
 * road, spawns the course ahead of the player, applies the rules, and lets BattleScene move its
 * units before the particles move. Sounds and effects requested during the frame are played at its
 * end. Many fields are static so that BattleScene and AppData can read them without a reference,
 * and the constructor resets the per-race ones. endRace sets sceneState, and 50 updates later
 * AppData.finishRace receives the result. Road positions are in 1/256 rows, so z >> 8 gives rows.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 *  The race: the road and its camera, the player's controls and powers, the rules that
 *  BattleScene's units ask for, the course of each world, and the drawing of a frame.
 */
public class GameCore {

    /**
     * The world drawn and raced, 1 to 6; it indexes every per-world table below.
     */
    public static int world;
    /**
     * 2 makes drawRoad paint a wider bank strip under the road.
     */
    public static int courseType;
    public static int frameCounter;
    /**
     * 0 while racing and 1 once endRace ran; AppData.pause reads it to choose the pause menu
     * state.
     */
    public static int sceneState;
    public static boolean demoMode;
    /**
     * Set every frame to whether the boost is running.
     */
    public static boolean oneHitMode;
    /**
     * Sine and cosine of whole degrees, scaled by 8000.
     */
    public static int[] sinTable = new int[360];
    public static int[] cosTable = new int[360];
    private static Random rng = new Random();

    // particles: screen position and speed in 1/256 pixels
    static final int particleCount = 128;
    /**
     * The particles form a ring of 128 slots; nextParticle wraps, so new particles overwrite the
     * oldest.
     */
    static int[] partX = new int[particleCount];
    static int[] partY = new int[particleCount];
    static int[] partVX = new int[particleCount];
    static int[] partVY = new int[particleCount];
    static int[] partLife = new int[particleCount];
    static int[] partType = new int[particleCount];
    static int nextParticle;
    static int shakeTimer;
    static int burstX;
    static int burstY;
    static int burstType;
    static int burstTimer;

    /**
     * Sky colours are indexed by world. The grass and road tables are indexed by world * 2 +
     * stripe, so every world has two shades that alternate along the road.
     */
    static final int[] skyColors = {0, 0x101040, 0x604020, 0x202020, 0x000000, 0x002040, 0x400000};
    static final int[] grassColors = {0, 0, 0x203020, 0x182818, 0xA07040, 0x906030, 0x104010, 0x0C300C,
            0x303030, 0x282828, 0x004060, 0x003050, 0x500000, 0x400000};
    static final int[] roadColors = {0, 0, 0x505050, 0x484848, 0x806050, 0x785848, 0x404040, 0x383838,
            0x585858, 0x505050, 0x306080, 0x285878, 0x603030, 0x582828};
    // per world, the curve and hill of each 1024 rows of the course
    static final int[][] curves = {null, {0, 8000, 0, -8000, 12000, 0, -12000, 0}, {10000, 14000, -6000, 0, -14000, 8000, 0, -10000},
            {0, -6000, 6000, -12000, 12000, 0, 9000, -9000}, {12000, 0, -12000, 16000, 0, -16000, 8000, 0},
            {-8000, 0, 8000, -14000, 14000, 0, -6000, 6000}, {16000, -16000, 0, 12000, -12000, 14000, 0, -14000}};
    /**
     * Per world, the hill of each 1024-row segment; updateRoad eases toward it.
     */
    static final int[][] hills = {null, {0, 10, 20, 0, -10, 0, 15, 0}, {0, 0, 10, 10, 0, -10, 0, 0},
            {20, 0, -10, 25, 0, 10, -10, 0}, {0, 15, 0, -15, 20, 0, 0, 10},
            {10, -10, 20, 0, -15, 0, 25, 0}, {25, -10, 0, 30, -15, 10, 0, 20}};
    // per world, the roadside kinds and the hazards of the course, in turn
    static final int[][] roadsides = {null, {53, 3, 54, 55, 3, 56, 57, 3, 58, 59, 3, 60}, {27, 25, 7, 27}, {35, 36, 8, 9},
            {38, 31, 32, 33}, {29, 33, 3, 9}, {3, 27, 31, 38}};
    static final int[][] hazards = {null, {19, 11, 19, 11, 23, 11, 21, 19}, {24, 23, 11, 24, 22, 23, 11, 24},
            {22, 26, 11, 23, 22, 11, 28, 11}, {28, 39, 11, 24, 28, 23, 39, 11}, {22, 11, 24, 28, 26, 23, 11, 22},
            {21, 11, 21, 19, 21, 11, 21, 19}};
    /**
     * Replaces the world's hazard list in sub-levels 2 and 4.
     */
    static final int[] subLevelHazards = {19, 11, 24, 19, 22, 11, 24, 25};
    /**
     * The four lateral positions that hazards and rivals are placed on.
     */
    static final int[] lanes = {-300, -100, 100, 300};
    /**
     * The kinds demoKeys steers around.
     */
    static final int[] obstacleKinds = {11, 14, 15, 16, 17, 18, 21, 22, 24, 28, 39, 40};

    // the road: row 0 at the horizon, rowCount at the camera
    public int rowCount = 442;
    public int visibleRows = 440;
    public int horizonY = 108;
    /**
     * Per road row, the screen depth used as an index into the rowLift, curveOffset and
     * slopeOffset arrays, capped at 127.
     */
    public int[] rowScale = new int[443];
    /**
     * Per road row, a width factor; drawRoad multiplies it by a half-width and shifts right by 16.
     */
    public int[] rowWidth = new int[443];
    public int[] rowLift = new int[128];
    public int[] curveOffset = new int[128];
    public int[] slopeOffset = new int[128];
    public int curveFactor;
    public int scrollX;
    public int roadCurve;
    public int roadHalfWidth = 450;
    public int playerRowOffset;
    int roadHill;
    int skyX;

    public int steerVelocity;
    public int score;
    public int progress;
    public int travelled;
    public int finishZ;
    public boolean goalReached;
    public int goalZ;
    public int goalPhase;
    public int goalEndZ;
    public int bossType;
    public int subLevel;
    /**
     * Power charges: time stop and boost cost 3 each, and each rival killed in damage adds 1.
     */
    public int bonusCounter = 3;
    public int enemyRespawns;
    public int respawnLimit;
    /**
     * Counts of events spawned per position in the 8-entry hazard cycle.
     */
    public int[] itemCounts = new int[8];
    /**
     * -1 means no sound is pending; update plays at most one per frame, the last one set.
     */
    public int pendingSound = -1;
    public int pendingEffect;
    public int alertTimer;
    public int alertPhase;
    public int armFrame;
    public int hookOffsetX;
    public int hookOffsetY;
    public int boostTimer;

    AppData app;
    BattleScene scene;
    int courseRows;
    /**
     * z of the next course event, first at 80 rows (20480 = 80 << 8).
     */
    int nextEventZ = 20480;
    int eventIndex;
    int shotTimer;
    int hurtTimer;
    int effectTimer;
    String message;
    int messageX;
    int messageY;
    int messageTimer;
    int endTimer;
    boolean won;
    boolean bossSeen;
    boolean gateSpawned;

    static {
        for (int i = 0; i < 360; i++) {
            sinTable[i] = (int) (Math.sin(Math.toRadians(i)) * 8000);
            cosTable[i] = (int) (Math.cos(Math.toRadians(i)) * 8000);
        }
    }

    // level 1-6 is the world of that number; AppData.extraLevelNumber is world 6 with time stop held (sub-level 2)
    public GameCore(AppData appData, int level, boolean demo) {
        app = appData;
        demoMode = demo;
        // The extra level runs world 6 in sub-level 2; world 6 itself starts in sub-level 1.
        world = level == AppData.extraLevelNumber ? 6 : level;
        subLevel = level == AppData.extraLevelNumber ? 2 : world == 6 ? 1 : 0;
        courseType = world == 2 ? 2 : 0;
        sceneState = 0;
        oneHitMode = false;
        frameCounter = 0;
        score = app.score;
        // Course length in rows; for example, world 3 runs 13000 rows and allows 12 respawns.
        courseRows = 10000 + world * 1000;
        respawnLimit = 6 + world * 2;
        scene = new BattleScene(this);
        for (int i = 0; i < 8; i++) {
            // Sprite sheets are loaded again for each race; a missing file leaves a null sheet.
            BattleScene.sprites[i] = loadImage("/sprite" + i + ".png");
        }
        scene.randomBossKind = 65 + random(2);
        scene.kind[0] = 1;
        scene.hpBar[0] = 100;
        // A world 1 race, when not a demo, resumes from a stored checkpoint if record index 12 is
        // non-zero.
        if (!demo && world == 1 && GameData.record[12] != 0) {
            // resume from the checkpoint before the finish
            score = (GameData.record[10] & 0xff) << 8 | (GameData.record[11] & 0xff) << 16;
            scene.hpBar[0] = GameData.record[12];
            // The player is placed at the course's end, so updateCourse moves to stage 1 once the
            // chain is not out. nextEventZ is set to the same z so no events spawn behind the
            // player.
            scene.zPos[0] = courseRows << 8;
            nextEventZ = scene.zPos[0];
        }
        // Rivals 1 to 5 cruise at 2800 to 3600 and start 60, 100, 140, 180 and 220 rows ahead.
        // Their lanes, lanes[unit & 3], are -100, 100, 300, -300 and -100.
        for (int unit = 1; unit < 6; unit++) {
            scene.kind[unit] = 2;
            scene.hpBar[unit] = 100;
            scene.cruiseSpeed[unit] = 2600 + unit * 200;
            scene.zPos[unit] = scene.zPos[0] + (unit * 40 + 20 << 8);
            scene.lateral[unit] = lanes[unit & 3];
            scene.targetLateral[unit] = scene.lateral[unit];
        }
        scene.spawnUnit(34, 0, 0);
        // Adds the player's start z to the z of the curtainSlot unit, so a resumed race moves it
        // along with the player.
        scene.zPos[scene.curtainSlot] += scene.zPos[0];
        for (int row = 0; row <= rowCount; row++) {
            // Depth grows toward the camera. For example, row 0 gives 3 and row 424 gives 75; the
            // last rows are capped at 127. Width runs from 474 at the horizon to 210240 at row
            // 442.
            rowScale[row] = Math.min(127, 1440 / (rowCount + 1 - row));
            rowWidth[row] = 210240 / (rowCount + 1 - row);
        }
    }

    static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            return null;
        }
    }

    public static int random(int n) {
        // A non-positive bound returns 0 instead of throwing as nextInt would.
        return n <= 0 ? 0 : rng.nextInt(n);
    }

    public void update() {
        frameCounter++;
        // Saved before steering moves the player, for BattleScene's use this frame.
        scene.prevPlayerLateral = scene.lateral[0];
        // Controls work only while racing and with the player alive. After the race ends, speed
        // falls by 100 a frame to 0.
        if (sceneState == 0 && scene.deadTimer[0] == 0) {
            int held = demoMode ? demoKeys() : app.keysHeld;
            control(held, demoMode ? held : app.keysPressed);
        } else if (scene.deadTimer[0] == 0) {
            scene.speed[0] = Math.max(0, scene.speed[0] - 100);
        }
        updateRoad();
        updateCourse();
        updateRules();
        scene.updateSquads();
        scene.updateUnits(null);
        scene.updateAirState();
        scene.decayRecoil();
        updateParticles();
        if (pendingSound >= 0) {
            app.sound.playSfx(pendingSound);
            pendingSound = -1;
        }
        if (pendingEffect > 0) {
            effectTimer = pendingEffect;
            pendingEffect = 0;
        }
        // endTimer is compared with exactly 50, so finishRace is called only once.
        if (sceneState != 0 && ++endTimer == 50) {
            app.finishRace(won, score);
        }
    }

    // Steering, speed, the chain, shots and powers from the key bits (AppData's map).
    void control(int keys, int pressed) {
        BattleScene s = scene;
        // Bits 4 and 16 (digit 4, left) raise steerVelocity, and bits 6 and 14 (digit 6, right)
        // lower it, by 600 a frame up to 4600. With neither, it loses a third each frame.
        if ((keys & 0x10010) != 0) {
            steerVelocity = Math.min(4600, steerVelocity + 600);
        } else if ((keys & 0x4040) != 0) {
            steerVelocity = Math.max(-4600, steerVelocity - 600);
        } else {
            steerVelocity -= steerVelocity / 3;
        }
        // Positive velocity moves the player toward negative lateral. The curve also drifts the
        // player in proportion to speed; lateral is then kept within ±700.
        s.lateral[0] -= steerVelocity / 100 + (roadCurve / 16 * s.speed[0] >> 18);
        s.lateral[0] = Math.max(-700, Math.min(700, s.lateral[0]));
        // Top speed is 4000, 4800 with digit 2 or up, and 1500 with digit 8 or down. The boost
        // sets 6000 above all of these; without it, more than 500 off centre limits speed to 2000.
        int top = (keys & 0x2004) != 0 ? 4800 : 4000;
        if ((keys & 0x8100) != 0) {
            top = 1500;
        }
        if (boostTimer > 0) {
            top = 6000;
        } else if (s.lateral[0] > 500 || s.lateral[0] < -500) {
            top = 2000;
        }
        // Speed gains 80 below top and loses 120 at or above it, so it hovers just around top.
        s.speed[0] += s.speed[0] < top ? 80 : -120;
        // Digits 1, 3, 5 or fire throw the chain, but only when it is not already out. Digit 1
        // throws toward -1 and digit 3 toward +1; otherwise the direction follows the steering.
        // Digit 5 or fire aims at a rival within 64 rows if there is one.
        if ((pressed & 0x102a) != 0 && s.phaseCounter == 0) {
            int dir = (pressed & 0x2) != 0 ? -1 : (pressed & 0x8) != 0 ? 1 : steerVelocity > 0 ? -1 : 1;
            int target = nearestRival(64);
            if ((pressed & 0x1020) != 0 && target > 0) {
                dir = s.lateral[target] < s.lateral[0] ? -1 : 1;
            }
            throwChain(dir);
        } else if ((pressed & 0x1020) != 0 && s.mode == 9) {
            s.energy += 2048;
        }
        if (shotTimer > 0) {
            shotTimer--;
        } else if ((pressed & 0xc01) != 0) {
            int homing = (pressed & 0x800) != 0 ? 5 : 4;
            s.spawnEffect(homing, 88, s.yPos[0] - 20, s.cameraEnd, s.lateral[0], 200, 1200, homing == 5 ? nearestRival(400) : 0);
            shotTimer = homing == 5 ? 16 : 6;
            s.poseTimer = 10;
            armFrame = 0;
        }
        // Digit 7 buys 100 frames of time stop and digit 9 buys 60 frames of boost, each for 3
        // charges, and only while that power is not already running.
        if ((pressed & 0x80) != 0 && bonusCounter >= 3 && s.timeStop == 0L) {
            bonusCounter -= 3;
            s.timeStop = 100L;
        }
        if ((pressed & 0x200) != 0 && bonusCounter >= 3 && boostTimer == 0) {
            bonusCounter -= 3;
            boostTimer = 60;
        }
    }

    void throwChain(int dir) {
        BattleScene s = scene;
        s.phaseCounter = 1;
        s.mode = 0;
        s.targetIndex = 0;
        s.facingDir = dir;
        s.ropeStep = 0;
        // Clears every fourth entry of ropePoints, starting at index 2.
        for (int link = 2; link < s.ropePoints.length; link += 4) {
            s.ropePoints[link] = 0;
        }
        s.poseTimer = 12;
        armFrame = 2;
    }

    // The living rival nearest ahead of the player within the given rows, 0 for none.
    int nearestRival(int rows) {
        int best = 0;
        for (int unit = 1; unit < 6; unit++) {
            // Distances are in z units, so rows << 8 is the bound. Only live, active rivals
            // strictly ahead count, and a tie keeps the lower slot.
            int ahead = scene.zPos[unit] - scene.zPos[0];
            if (scene.deadTimer[unit] == 0 && scene.active[unit] > 0 && ahead > 0 && ahead < rows << 8
                    && (best == 0 || ahead < scene.zPos[best] - scene.zPos[0])) {
                best = unit;
            }
        }
        return best;
    }

    // The demo rides at the nearest rival but around obstacles, throws the chain at it, shoots now and then
    // and stops time when it can.
    int demoKeys() {
        BattleScene s = scene;
        int target = nearestRival(200);
        int goal = target > 0 ? s.lateral[target] : 0;
        // An obstacle within 120 rows ahead and 200 lateral replaces the rival as the goal, 400 to
        // the side nearer the centre. If several match, the last slot wins.
        for (int unit = 6; unit < 40; unit++) {
            int ahead = s.zPos[unit] - s.zPos[0];
            for (int i = 0; i < obstacleKinds.length; i++) {
                if (s.kind[unit] == obstacleKinds[i] && ahead > 0 && ahead < 120 << 8
                        && s.lateral[unit] > s.lateral[0] - 200 && s.lateral[unit] < s.lateral[0] + 200) {
                    goal = s.lateral[unit] + (s.lateral[unit] < 0 ? 400 : -400);
                }
            }
        }
        // Digit 4 lowers lateral and digit 6 raises it, with a ±40 dead zone so the demo does not
        // weave. The same bits are passed as both held and pressed.
        int keys = goal < s.lateral[0] - 40 ? 0x10 : goal > s.lateral[0] + 40 ? 0x40 : 0;
        // Throws the chain every 8th frame while a rival is within 64 rows.
        if (nearestRival(64) > 0 && (frameCounter & 7) == 0) {
            keys |= 0x20;
        }
        if ((frameCounter & 31) == 0) {
            // Every 32nd frame the demo fires a star shot, and also uses time stop when it has 3
            // charges.
            keys |= bonusCounter >= 3 ? 0x480 : 0x400;
        }
        return keys;
    }

    void updateRoad() {
        // The course repeats its 8 segments every 8192 rows.
        int segment = (travelled >> 10) & 7;
        roadCurve += (curves[world][segment] - roadCurve) / 16;
        // The extra ±1 lets a gap of 7 still move the hill by 1 a frame; gaps of 6 or less leave
        // it where it is.
        roadHill += (hills[world][segment] - roadHill + (hills[world][segment] > roadHill ? 1 : -1)) / 8;
        curveFactor = roadCurve >> 12;
        skyX += roadCurve * scene.speed[0] >> 22;
        int lateral = scene.lateral[0];
        // 1440 / 19 = 75. Depths from 75 up are at or nearer than row 424 and get no curve or
        // lift.
        int near = rowScale[424];
        for (int rs = 0; rs < 128; rs++) {
            int far = rs < near ? near - rs : 0;
            curveOffset[rs] = roadCurve * far * far >> 12;
            // Lift scales with the square of the distance from the near depth. For example, with
            // roadHill 20, depth 0 is lifted 20 pixels and depth 75 not at all.
            rowLift[rs] = roadHill * far * far / (near * near);
            // Shifts the road against the player's lateral position, more for nearer depths, so
            // steering moves the road rather than the bike.
            slopeOffset[rs] = -(rs * 146 * (lateral - lateral / 10) >> 8);
        }
        // While a shake runs, the road jitters by -4 to 4 pixels each frame.
        scrollX = shakeTimer > 0 ? random(9) - 4 : 0;
        if (shakeTimer > 0) {
            shakeTimer--;
        }
    }

    // Spawns the course ahead of the player until the course's length is run.
    void updateCourse() {
        BattleScene s = scene;
        travelled = s.zPos[0] >> 8;
        // Progress is a percentage, capped at 100 for the HUD.
        progress = Math.min(100, travelled * 100 / courseRows);
        // World 6's first sub-level turns into sub-level 4 halfway along, with the banked road.
        if (world == 6 && subLevel == 1 && travelled > courseRows / 2) {
            subLevel = 4;
            courseType = 2;
        }
        // The course ends once the player passes courseRows, but not while the chain is out.
        if (s.stage == 0 && travelled >= courseRows && s.phaseCounter == 0) {
            s.stage = 1;
        }
        // Keeps events spawned up to 400 rows ahead of the player, and only in stage 0.
        while (s.stage == 0 && nextEventZ < s.zPos[0] + (400 << 8)) {
            int side = (eventIndex & 1) == 0 ? -1 : 1;
            int[] sides = roadsides[world];
            int roadside = sides[eventIndex % sides.length];
            // Roadside objects alternate sides. Kind 31 and kinds from 53 up sit at ±700; others
            // sit from 560 to 800 in steps of 80.
            s.spawnUnit(roadside, side * (roadside == 31 || roadside >= 53 ? 700 : 560 + random(4) * 80), nextEventZ);
            int entry = eventIndex & 7;
            int hazard = subLevel == 2 || subLevel == 4 ? subLevelHazards[entry] : hazards[world][entry];
            int lane = lanes[s.lanePattern[eventIndex % s.lanePattern.length]];
            // Kind 26 comes with a kind 41 300 rows further on. Kind 24 sits at ±250 on its lane's
            // side.
            if (hazard == 26) {
                s.spawnUnit(26, 0, nextEventZ);
                s.spawnUnit(41, 0, nextEventZ + (300 << 8));
            } else if (hazard == 24) {
                s.spawnUnit(24, lane < 0 ? -250 : 250, nextEventZ);
            } else {
                // In sub-level 1, kind 21 is preceded by a ramp 50 rows earlier (12800 = 50 << 8),
                // on the lane from pathX.
                if (hazard == 21 && subLevel == 1) {
                    lane = s.pathX[s.pathIndex & 0xf];
                    s.spawnUnit(23, lane, nextEventZ - 12800);
                }
                s.spawnUnit(hazard, lane, nextEventZ);
            }
            itemCounts[entry]++;
            // Each step of stepPattern spaces the next event by 8 rows (<< 11).
            nextEventZ += s.stepPattern[eventIndex % s.stepPattern.length] << 11;
            eventIndex++;
        }
    }

    // Hooking, ramps, the narrow sections, powers, the boss and the goal.
    void updateRules() {
        BattleScene s = scene;
        // The chain hooks the first live rival, by slot, that is 8 to 64 rows ahead and within 24
        // pixels of the chain tip.
        if (s.phaseCounter > 0 && s.mode == 0) {
            int tipX = s.chainBaseX + s.chainTipX;
            for (int unit = 1; unit < 6; unit++) {
                int ahead = s.zPos[unit] - s.zPos[0];
                if (s.active[unit] > 0 && s.deadTimer[unit] == 0 && ahead > 8 << 8 && ahead < 64 << 8
                        && s.xPos[unit] > tipX - 24 && s.xPos[unit] < tipX + 24) {
                    s.mode = 9;
                    s.targetIndex = unit;
                    s.energy = 0;
                    s.hitFlag = 1;
                    pendingSound = 14;
                    break;
                }
            }
        }
        if (s.mode == 9) {
            s.energy += 1024;
        }
        if (s.phaseCounter == 0 && s.poseTimer == 0) {
            armFrame = 0;
        }
        for (int unit = 6; unit < 40; unit++) {
            // A kind 23 ramp launches the player when its z falls between the previous and current
            // camera end this frame, within 120 lateral, and while the player is on the ground and
            // alive.
            if (s.kind[unit] == 23 && s.airState == 0 && s.deadTimer[0] == 0 && s.zPos[unit] <= s.cameraEnd
                    && s.zPos[unit] > s.prevPlayerZ && s.lateral[unit] > s.lateral[0] - 120
                    && s.lateral[unit] < s.lateral[0] + 120) {
                s.airState = 1;
                s.airHeight = 0;
                s.airSpeed = -2400;
                s.rampJumped = 1;
            }
        }
        if (s.activeSlot > 0) {
            // tileRow is kept within 0 to rowCount.
            s.tileRow = Math.max(0, Math.min(rowCount, rowCount - (s.zPos[s.activeSlot] - s.cameraBase >> 8)));
        }
        if (hurtTimer > 0) {
            hurtTimer--;
        }
        if (alertTimer > 0) {
            alertTimer--;
            alertPhase++;
        }
        if (s.timeStop > 0L) {
            s.timeStop--;
        }
        if (boostTimer > 0) {
            boostTimer--;
        }
        oneHitMode = boostTimer > 0;
        // On the ground, the shield loses one charge every 4 frames.
        if (s.shieldCharge > 0 && s.airState == 0 && (frameCounter & 3) == 0) {
            s.shieldCharge--;
        }
        // On the first frame of stage 2 or later, respawns are set to the limit and the boss sheet
        // is loaded, except in world 4.
        if (s.stage >= 2 && !bossSeen) {
            bossSeen = true;
            enemyRespawns = respawnLimit;
            if (world != 4) {
                loadEnemySprite(bossType, false);
            }
        }
        // World 6 needs no kill: reaching stage 2 counts as the boss beaten.
        boolean bossBeaten = s.stage >= 2 && (s.deadTimer[1] != 0 || world == 6);
        if (bossBeaten && !goalReached && !gateSpawned) {
            gateSpawned = true;
            // The gate spawns once, 100 rows ahead of the player.
            s.spawnUnit(20, 0, s.zPos[0] + 25600);
        }
        if (goalReached && s.deadTimer[0] == 0) {
            if (goalPhase == 0 && s.zPos[0] >= goalZ) {
                goalPhase = 1;
                // At goalZ, eight objects of kinds 53 to 60 line alternate sides, 200 to 480 rows
                // ahead.
                for (int i = 0; i < 8; i++) {
                    s.spawnUnit(53 + i, (i & 1) == 0 ? -700 : 700, s.zPos[0] + (200 + i * 40 << 8));
                }
            } else if (goalPhase == 1 && s.zPos[0] >= goalZ + (goalEndZ - goalZ) / 2) {
                goalPhase = 2;
            }
            // The race is won only when goalEndZ is reached with the boss beaten; endRace ignores
            // repeat calls.
            if (s.zPos[0] >= goalEndZ && bossBeaten) {
                endRace(0);
            }
        }
        if (messageTimer > 0) {
            messageTimer--;
        }
        if (effectTimer > 0) {
            effectTimer--;
        }
    }

    public void paint(Graphics g) {
        drawRoad(g);
        scene.sortByDepth();
        // drawUnits runs with false before the particles and with true after them, so what the
        // second pass draws covers the particles.
        scene.drawUnits(g, false);
        drawParticles(g);
        scene.drawUnits(g, true);
        drawHud(g);
    }

    void drawRoad(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(skyColors[world]);
        g.fillRect(0, 0, 176, 208);
        g.setColor(grassColors[world * 2 + 1]);
        for (int hill = 0; hill < 4; hill++) {
            // The double modulo keeps the wrap non-negative when skyX is negative, so the four
            // hills repeat every 256 pixels.
            int x = ((hill * 64 - skyX) % 256 + 256) % 256 - 40;
            g.fillTriangle(x, horizonY - rowLift[rowScale[0]] + 2, x + 40, horizonY - 24 - (hill & 1) * 10, x + 80,
                    horizonY - rowLift[rowScale[0]] + 2);
        }
        int bottom = 208;
        int cameraRow = scene.cameraBase >> 8;
        // Rows are drawn from the camera toward the horizon. Each fills from its screen line down
        // to the last drawn one, so nearer rows stay below farther ones. Rows that fall on an
        // already drawn line are skipped.
        for (int row = visibleRows - 1; row >= 0; row--) {
            int rs = rowScale[row];
            int y = horizonY + rs - rowLift[rs];
            if (y >= bottom) {
                continue;
            }
            int x = ((curveOffset[rs] + slopeOffset[rs]) >> 8) - scrollX + 88;
            int half = rowWidth[row] * roadHalfWidth >> 16;
            // The stripe flips every 8 rows of road distance and moves with cameraRow, so the
            // bands scroll as the player rides.
            int stripe = (cameraRow + rowCount - row) >> 3 & 1;
            g.setColor(grassColors[world * 2 + stripe]);
            g.fillRect(0, y, 176, bottom - y);
            if (courseType == 2) {
                // The bank uses a half-width of 630 against the road's 450, so it shows on both
                // sides of the road.
                int bank = rowWidth[row] * 630 >> 16;
                g.setColor(stripe == 0 ? 0x806020 : 0x604010);
                g.fillRect(x - bank, y, bank * 2, bottom - y);
            }
            g.setColor(roadColors[world * 2 + stripe]);
            g.fillRect(x - half, y, half * 2, bottom - y);
            g.setColor(stripe == 0 ? 0xFFFFFF : 0xC00000);
            // Curbs are a tenth of the half-width on each edge; the centre line is drawn only on
            // stripe 0.
            g.fillRect(x - half - half / 10, y, half / 10 + 1, bottom - y);
            g.fillRect(x + half, y, half / 10 + 1, bottom - y);
            if (stripe == 0) {
                g.fillRect(x - half / 40, y, half / 20 + 1, bottom - y);
            }
            bottom = y;
        }
        // ramps: a lit wedge on the road
        for (int unit = 6; unit < 40; unit++) {
            int row = rowCount - (scene.zPos[unit] - scene.cameraBase >> 8);
            if (scene.kind[unit] == 23 && row >= 20 && row < visibleRows) {
                // Each ramp is a triangle from two road points 120 either side of its lateral up
                // to a point 12 rows further and 150 high.
                int[] left = scene.projectPoint(unit, row, scene.lateral[unit] - 120, 0);
                int[] right = scene.projectPoint(unit, row, scene.lateral[unit] + 120, 0);
                int[] top = scene.projectPoint(unit, row - 12, scene.lateral[unit], 150);
                g.setColor(0xE0C000);
                g.fillTriangle(left[0], left[1], right[0], right[1], top[0], top[1]);
            }
        }
    }

    void drawHud(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0x400000);
        g.fillRect(4, 4, 52, 6);
        g.setColor(0xFF2000);
        // 100 hit points fill 50 pixels, and the progress bar runs from 2 to 52 pixels.
        g.fillRect(5, 5, Math.max(0, scene.hpBar[0]) / 2, 4);
        g.setColor(0x404040);
        g.fillRect(4, 12, 52, 3);
        g.setColor(0xFFFF00);
        g.fillRect(4, 12, progress / 2 + 2, 3);
        g.setColor(0x40C0FF);
        // At most 9 charge pips are shown.
        for (int i = 0; i < Math.min(bonusCounter, 9); i++) {
            g.fillRect(60 + i * 5, 4, 3, 6);
        }
        BitmapFont font = app.fonts[2];
        font.setPage(0);
        font.drawString(g, "" + score, 172, 2, Graphics.TOP | Graphics.RIGHT);
        int seconds = app.raceTime / 1000;
        font.drawString(g, seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60, 172, 12, Graphics.TOP | Graphics.RIGHT);
        if (demoMode) {
            app.fonts[1].setPage(1);
            app.fonts[1].drawString(g, app.text(94), 88, 40, Graphics.TOP | Graphics.HCENTER);
        }
        if (messageTimer > 0) {
            app.fonts[1].setPage(0);
            app.fonts[1].drawString(g, message, messageX, messageY, Graphics.BASELINE | Graphics.HCENTER);
        }
        // The alert blinks 4 frames on and 4 off.
        if (alertTimer > 0 && (alertPhase & 4) == 0) {
            g.setColor(0xFFC000);
            g.fillTriangle(88, 22, 78, 40, 98, 40);
            g.setColor(0);
            g.fillRect(87, 28, 3, 7);
        }
        if (effectTimer > 0) {
            g.setColor(0xFFFF00);
            g.drawRect(0, 0, 175, 207);
            g.drawRect(1, 1, 173, 205);
        }
        if (burstTimer > 0) {
            // The ring grows from 4 to 32 pixels as burstTimer falls from 8 to 1.
            int r = (9 - burstTimer) * 4;
            g.setColor(burstType == 0 ? 0xFFFFFF : 0xFF4000);
            g.drawArc(burstX - r, burstY - r, r * 2, r * 2, 0, 360);
        }
    }

    public static void spawnParticles(int owner, int x, int y, int count, int speed, int spread, int lift, int type) {
        for (int n = 0; n < count; n++) {
            int slot = nextParticle;
            nextParticle = (nextParticle + 1) % particleCount;
            // Angles are centred on 270 degrees (630 % 360), which points up the screen. For
            // example, spread 60 gives 240 to 300.
            int angle = (630 - spread / 2 + random(spread + 1)) % 360;
            int power = 128 + random(128);
            partX[slot] = x << 8;
            partY[slot] = y << 8;
            // power 128 to 255 scales the speed by about a half to one. For example, speed 8
            // straight across at full power moves about 7.8 pixels a frame (2000 / 256). lift
            // subtracts a further upward push.
            partVX[slot] = cosTable[angle] * speed / 32 * power >> 8;
            partVY[slot] = (sinTable[angle] * speed / 32 * power >> 8) - (lift << 4);
            // Particles live 6 to 13 frames.
            partLife[slot] = 6 + random(8);
            partType[slot] = type;
        }
    }

    public static void spawnBurst(int x, int y, int type) {
        burstX = x;
        burstY = y;
        burstType = type;
        burstTimer = 8;
    }

    public static void shakeScreen() {
        shakeTimer = 10;
    }

    static void updateParticles() {
        for (int i = 0; i < particleCount; i++) {
            if (partLife[i] > 0) {
                partLife[i]--;
                partX[i] += partVX[i];
                partY[i] += partVY[i];
                // Type 0 falls, types 1 and 2 rise, and the rest slow by an eighth each frame.
                if (partType[i] == 0) {
                    partVY[i] += 96;
                } else if (partType[i] == 1 || partType[i] == 2) {
                    partVY[i] -= 48;
                } else {
                    partVX[i] = partVX[i] * 7 >> 3;
                    partVY[i] = partVY[i] * 7 >> 3;
                }
            }
        }
        if (burstTimer > 0) {
            burstTimer--;
        }
    }

    static void drawParticles(Graphics g) {
        g.setClip(0, 0, 176, 208);
        for (int i = 0; i < particleCount; i++) {
            if (partLife[i] > 0) {
                int life = partLife[i];
                switch (partType[i]) {
                    case 0:
                        g.setColor(life > 8 ? 0xFFFFFF : 0xFFE040);
                        break;
                    case 1:
                        g.setColor(life > 8 ? 0xFFC000 : 0xFF3000);
                        break;
                    case 2:
                        g.setColor(0x80C0FF);
                        break;
                    default:
                        // Grey darkens as life runs out: 0x7C7C7C at 13 frames and 0x4C4C4C at 1.
                        g.setColor(0x808080 - (14 - life) * 0x040404);
                }
                // Type 3 is 3 pixels, type 1 is 2, and all others are 1, centred on the position.
                int size = partType[i] == 3 ? 3 : partType[i] == 1 ? 2 : 1;
                g.fillRect((partX[i] >> 8) - (size >> 1), (partY[i] >> 8) - (size >> 1), size, size);
            }
        }
    }

    // A bubble rising from a road position (world 5).
    public void spawnBubble(int z, int lateral) {
        int row = rowCount - (z - scene.cameraBase >> 8);
        // One frame in 8 on average, and only on a drawn row, a single rising type 2 particle
        // appears.
        if (random(8) == 0 && row >= 20 && row < visibleRows) {
            int[] point = scene.projectPoint(0, row, lateral, 40);
            spawnParticles(0, point[0], point[1], 1, 1, 60, 1, 2);
        }
    }

    public void showMessage(String text, int x, int y) {
        message = text;
        messageX = x;
        messageY = y;
        // The message shows for 40 frames.
        messageTimer = 40;
    }

    // Puts the sheet of boss "which" in the rivals' sprite; unless keep, the old sheet is let go first.
    public void loadEnemySprite(int which, boolean keep) {
        if (!keep) {
            // The slot index comes from LevelTables.frameData[2][0]. Dropping the old sheet and
            // calling System.gc first lets its memory be reclaimed before the new image loads.
            BattleScene.sprites[LevelTables.frameData[2][0]] = null;
            System.gc();
        }
        BattleScene.sprites[LevelTables.frameData[2][0]] = loadImage("/boss" + which + ".png");
    }

    // result 0: won, 1: lost
    public void endRace(int result) {
        // Only the first call ends the race.
        if (sceneState != 0) {
            return;
        }
        sceneState = 1;
        won = result == 0;
        if (won) {
            // A win adds 10 points per hit point left; for example, 70 gives 700.
            addScore(scene.hpBar[0] * 10);
        }
        showMessage(app.text(won ? 95 : 96), 88, 100);
        // update counts endTimer from here and calls finishRace at 50.
        endTimer = 0;
    }

    // Keeps the boss in the fight: it closes in and drops back in turn.
    public void escortUnit(int unit) {
        if (unit != 1 || scene.deadTimer[1] != 0) {
            return;
        }
        // frameCounter's bit 7 switches the target every 128 frames between 30 and 200 rows ahead
        // of the player.
        int wanted = scene.zPos[0] + ((frameCounter & 128) == 0 ? 30 << 8 : 200 << 8);
        // The speed difference is the gap in z units >> 5, kept within ±1500. For example, a boss
        // 100 rows ahead aiming for 30 gets -17920 >> 5 = -560.
        scene.speed[1] = scene.speed[0] + Math.max(-1500, Math.min(1500, wanted - scene.zPos[1] >> 5));
    }

    public void damage(int unit, int delta) {
        BattleScene s = scene;
        if (unit == 0) {
            // The player takes no damage while dead, while airState is above 1, or within 10
            // frames of the last hit.
            if (s.deadTimer[0] != 0 || s.airState > 1 || hurtTimer > 0) {
                return;
            }
            hurtTimer = 10;
            s.hpBar[0] += delta;
            if (s.hpBar[0] <= 0) {
                s.hpBar[0] = 0;
                // Zero hit points set airState 2, which also blocks further damage.
                s.airState = 2;
            }
            return;
        }
        if (s.deadTimer[unit] != 0) {
            return;
        }
        s.hpBar[unit] += delta;
        // A rival's bar shows for 30 frames after each hit.
        s.hpBarTimer[unit] = 30;
        if (s.hpBar[unit] <= 0) {
            s.hpBar[unit] = 0;
            s.deadTimer[unit] = 1;
            // A kill scores 1000 from stage 2 on and 100 before. It also adds a respawn and a
            // power charge, and releases the chain if this rival was hooked.
            addScore(s.stage >= 2 ? 1000 : 100);
            enemyRespawns++;
            bonusCounter++;
            if (s.targetIndex == unit && s.mode >= 9) {
                s.mode = 8;
                s.phaseCounter = 12;
                s.targetIndex = 0;
            }
        }
    }

    // A rival knocked by the player's bike, or with byPower by the time stop or the boost flames.
    public void knockOut(int unit, boolean byPower) {
        BattleScene s = scene;
        s.stunTimer[unit] = 0;
        spawnParticles(unit, s.xPos[unit], s.yPos[unit] - 10, 16, 8, 360, 0, 0);
        pendingSound = 14;
        if (s.targetIndex == unit && s.mode >= 9) {
            s.mode = 8;
            s.phaseCounter = 12;
            s.targetIndex = 0;
        }
        // A power hit takes 100 and kills from full health; a bike hit takes 34, so three are
        // needed from 100.
        damage(unit, byPower ? -100 : -34);
    }

    public void vibrate() {
        app.vibrate();
    }

    public void addScore(int n) {
        score += n;
    }

    // The player runs into obstacle "unit": with the shield (shieldCharge) it is smashed, else he crashes on it.
    public void checkObstacleHit(int unit, int width) {
        BattleScene s = scene;
        // A hit needs the player on the ground and alive, the obstacle within 12 rows of the
        // camera end, and a lateral gap strictly less than width.
        if (s.airState != 0 || s.deadTimer[0] != 0 || s.zPos[unit] > s.cameraEnd + (12 << 8)
                || s.zPos[unit] < s.cameraEnd - (12 << 8) || s.lateral[unit] <= s.lateral[0] - width
                || s.lateral[unit] >= s.lateral[0] + width) {
            return;
        }
        // The obstacle is removed whether or not the player is hurt.
        s.kind[unit] = 0;
        spawnParticles(unit, s.xPos[unit], s.yPos[unit] - 10, 32, 12, 180, 20, 0);
        pendingSound = 0;
        if (s.shieldCharge > 0) {
            shakeScreen();
            addScore(50);
        } else if (s.recoilTimer == 0) {
            damage(0, -14);
            s.speed[0] /= 2;
            s.onHit(s.lateral[unit] < s.lateral[0] ? 120 : -120, true);
            vibrate();
        }
    }
}
