/*
 * Runs and draws the units of a pseudo-3D road race: the player, up to five rivals or a boss, and
 * obstacles, shots, gates and scenery, all kept in parallel per-slot arrays of 40 entries in which
 * kind 0 marks a free slot. Each tick updateUnits moves every unit in depth (z, 256 units per road
 * row), turns z into a row, and projects it with placeUnit, which also marks it active.
 * sortByDepth reads those active flags to build drawOrder, farthest first, and drawUnits paints in
 * that order, using drawChain for the player's hook and drawObstacle for roadside walls and
 * buildings. updateSquads, updateAirState and decayRecoil handle rival grouping, jumps and hit
 * recoil, and spawnEffect and spawnUnit fill free slots. Every method except the constructor first
 * compares one guardKey field with an entry of SplashScreen.keyTable and returns at once when they
 * differ, with null, false or 0 where a value is due.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScene implements LevelTables, GameResources {
	/**
	 * Eight sprite sheet images. Drawing picks one through frameData[sheet][0], and sprites[0] and
	 * sprites[1] are also used directly for exhaust puffs, the curtain and the chain links.
	 */
	public static Image[] sprites;
	public int[] lockSlots = new int[8];
	public int[] bufferY = new int[8];
	int cameraBase = 0; // z value of the bottom of the camera
	/**
	 * Kept equal to zPos[0] + 5120, which is 20 rows (5120 >> 8) beyond the player's own z. Player
	 * collision tests in hitsUnit and the depth sort both measure the player from this point.
	 */
	int cameraEnd = 0; // z value of the top of the camera
	/**
	 * Counts down by one each time the player is drawn. While it is above 6, the player uses the
	 * upright frame 3 with the separate arm overlay.
	 */
	int poseTimer = 0;
	int prevPlayerLateral = 0;
	/**
	 * Copied from cameraEnd before the camera moves each tick, so collision code compares units
	 * against where the player's front was on the previous tick.
	 */
	int prevPlayerZ = 0;
	/**
	 * 0 on the ground and 1 for a jump, during which the shield is held at 8. Higher values start
	 * the crash launch handled in updateAirState.
	 */
	int airState = 0;
	/**
	 * Negative while airborne and 0 on the ground. The player's screen y gets airHeight >> 7
	 * added, so -2560 lifts the sprite 20 pixels.
	 */
	int airHeight = 0;
	/**
	 * Added to airHeight on each airborne tick and itself raised by 200 each tick, which brings
	 * the player back down.
	 */
	int airSpeed = 0;
	/**
	 * Cleared on landing. If it was set and no kind-23 unit remains in slots 6..39, 100 points are
	 * awarded.
	 */
	int rampJumped = 0;
	/**
	 * The living rival nearest the player in absolute z distance, chosen in updateSquads. Only
	 * this rival starts rams, and only it gets the full catch-up boost.
	 */
	int leadIndex = 0;
	/**
	 * The second nearest living rival. In the later part of each 256-frame cycle it is the only
	 * non-lead rival given half the catch-up boost.
	 */
	int runnerIndex = 0;
	int lastPlayerZ = 0;
	/**
	 * Set to 15 by onHit and counted down in decayRecoil. While it is non-zero, several obstacle
	 * hits skip their damage and recoil.
	 */
	int recoilTimer = 0;
	/**
	 * Sign of the last hit side. A positive value slides the player +10 per recoil tick, a
	 * negative one -10, and zero not at all.
	 */
	int recoilDir = 0;
	/**
	 * While above zero, the player is drawn with a shield, and head-on wall hits and kind-24
	 * contact go through game.checkObstacleHit. onHit clears it, jumps hold it at 8, and the
	 * finish gate charges it by 2 per tick up to 8.
	 */
	int shieldCharge = 0;
	int spareFlag = 0;
	/**
	 * Counts hook animation steps in drawChain. While it is above zero, the player is drawn in the
	 * throw pose, the chain is drawn, and walls 14..18 widen their reach when a unit is held.
	 */
	int phaseCounter = 0;
	/**
	 * Sign applied to the chain's sideways extent and to where released units land, which is 200 *
	 * facingDir from the player.
	 */
	int facingDir = 0;
	/**
	 * When set, the next drawChain call flashes the rope as it does under timeStop, then clears
	 * the flag.
	 */
	int hitFlag = 0;
	/**
	 * Slot of the unit caught on the hook, or 0 when there is none. While mode is 1..8, that
	 * rival's normal update is skipped and it is hidden from the regular draw.
	 */
	int targetIndex = 0;
	int chainTipX = 0;
	int chainBaseX = 0;
	/**
	 * Hook state read by drawChain. Values 9 and 10 mean a unit is held; 10 also flashes the rope
	 * and releases the unit after 64 ticks. Mode 1 swings and drops the held unit, mode 2 slams it
	 * side to side, and 0 or 8 play the empty throw and pull-back.
	 */
	int mode = 0;
	/**
	 * Index into attackModes for the next attack once energy reaches 25600. It is advanced after
	 * each pick and wrapped to 0 once it passes the world number or the end of the table.
	 */
	int attackCycle = 1;
	/**
	 * Vertical speed of the unit dropped in hook mode 1. It runs from -8 up to 8, and reaching 8
	 * ends the drop.
	 */
	int dropVel = 0;
	/**
	 * Holds the current swing height while the unit is being swung. The drop begins once it is 80
	 * or less, and from then on it falls by 2 per tick.
	 */
	int dropTimer = 0;
	int dropX = 0;
	int dropY = 0;
	int energy = 0;
	int idleTicks = 0;
	int kickBack = 0;
	int flashTimer = 0;
	/**
	 * While above zero, the player is shielded from several hits, rivals touching the player or
	 * the boosted exhaust are knocked out, and walls 14..18 can be smashed.
	 */
	long timeStop = 0L;
	/**
	 * 0 during the race. 1 while rivals brake until none is within 30 rows behind the player or
	 * ahead of it. 2 once the boss in slot 1 has been placed.
	 */
	int stage = 0;
	int randomBossKind = 0;
	/**
	 * 0 means no hold. 1 while the pair in holdPair races ahead to about 450 rows. 2 while the
	 * pair sits side by side, 400 apart, with lightning between them as a barrier.
	 */
	int holdState = 0;
	int[] holdPair = new int[2];
	/**
	 * Left lateral position of the barrier pair. The second unit sits 400 to its right.
	 */
	int holdBase = 0;
	/**
	 * Ticks before a new hold can start. It is counted down only while no hold is active.
	 */
	int holdCooldown = 0;
	/**
	 * One entry per unit & 3, cycled 0, 1, 2, 0 each time a rival in that lane respawns.
	 */
	int[] laneColors = new int[]{0, 1, 2, 1};
	/**
	 * Set to 20 together with bonusKind when the player is hit: kind 0 for the lightning barrier,
	 * 1 for kind 37, and 2 for kinds 12 and 13.
	 */
	int bonusTimer = 0;
	int bonusKind = 0;
	/**
	 * Set the first time rival 1 comes within cameraEnd. At that moment the rival takes the
	 * player's speed, and this happens only once.
	 */
	int firstHitFlag = 0;
	/**
	 * Road row at which drawUnits paints the kind-26 wall. A kind-41 unit resets it to 0 when that
	 * unit ends.
	 */
	int tileRow = 0;
	/**
	 * Row of the kind-41 unit while it is on screen, and 0 after that unit ends.
	 */
	int markerRow = 0;
	/**
	 * Screen y of the top of the kind-26 wall, rewritten on each draw.
	 */
	int lineY = 0;
	/**
	 * Slot of the one kind-26 unit kept alive. A second one is freed when it is updated, and kind
	 * 41 frees the kept one when kind 41 ends.
	 */
	int activeSlot = 0;
	/**
	 * Road row where the kind-34 curtain is pinned. It grows by 4 per draw while the player is
	 * crashing, until it reaches 438 or more.
	 */
	int curtainRise = 0;
	/**
	 * Slot of the last kind-34 unit spawned.
	 */
	int curtainSlot = 0;
	int spareSlot = 0;
	/**
	 * Per-slot state for 40 units. The loops here treat slot 0 as the player and slots 1..5 as
	 * rivals or the boss, and spawns take the lowest slot whose kind is 0. Screen x and y are
	 * written mostly by placeUnit.
	 */
	int[] xPos = new int[40];
	int[] yPos = new int[40];
	/**
	 * Depth in road units, 256 per row. A unit's row is rowCount - ((zPos - cameraBase) >> 8), so
	 * larger rows are nearer the camera and a unit 10 rows ahead of the player sits at rowCount -
	 * 10.
	 */
	int[] zPos = new int[40];
	/**
	 * The z at the start of the current update, used to tell which side a collision came from.
	 */
	int[] prevZPos = new int[40];
	/**
	 * Row computed in the last update, which drawing reuses for projectPoint calls.
	 */
	int[] rowCache = new int[40];
	/**
	 * Height above the road surface. placeUnit turns it into an upward screen lift that is scaled
	 * by the row.
	 */
	int[] heightOff = new int[40];
	/**
	 * Cleared before each unit is projected and set to 1 by placeUnit when the unit lands on a
	 * drawable row. Only active slots are sorted and drawn.
	 */
	int[] active = new int[40];
	/**
	 * Sideways position, with 0 at the road centre. Rivals are clamped to plus or minus
	 * game.roadHalfWidth.
	 */
	int[] lateral = new int[40];
	/**
	 * Lateral position at the start of the update. For slot 0 it is instead written in drawUnits,
	 * so there it holds the player's lateral at the last draw.
	 */
	int[] prevLateral = new int[40];
	/**
	 * Sideways goal a rival steers to. midLateral is the halfway point past which the rival starts
	 * to shed sideways speed.
	 */
	int[] targetLateral = new int[40];
	int[] midLateral = new int[40];
	/**
	 * Ticks until a rival picks a new random target lane.
	 */
	int[] moveTimer = new int[40];
	int[] animFrame = new int[40];
	int[] kind = new int[40];
	/**
	 * For shots of kinds 4 and 5, and for the rival they hit, each other's slot. For walls 14..18,
	 * a countdown that starts after the wall is smashed.
	 */
	int[] linkIdx = new int[40];
	int[] hitTimer = new int[40];
	/**
	 * Depth advanced per tick, in z units. A speed of 1000 covers just under 4 rows per tick.
	 */
	int[] speed = new int[40];
	/**
	 * Speed a rival aims for when no catch-up boost applies.
	 */
	int[] cruiseSpeed = new int[40];
	int[] spareTable = new int[40];
	/**
	 * Row scale taken from game.rowScale, later rescaled per kind before drawing.
	 */
	int[] scale = new int[40];
	/**
	 * Slots in drawing order, farthest first, filled by sortByDepth. Unused entries are -1.
	 */
	int[] drawOrder = new int[40];
	/**
	 * General per-kind counter: shot launch ticks, sway angle for kind 22, banner growth for kind
	 * 20, wall or building height for kinds 31 and 53..60, and curtain frame for kind 34.
	 */
	int[] subTimer = new int[40];
	int[] touchFlag = new int[40];
	/**
	 * Ticks left of a rival's ram towards the player's lane. A ramming rival hurts the player on
	 * contact, while a plain bump only pushes.
	 */
	int[] ramTimer = new int[40];
	/**
	 * Ticks a rival stays stunned after a shot hits it. During that time it wobbles using velTable
	 * and cannot speed up.
	 */
	int[] stunTimer = new int[40];
	/**
	 * Ticks after a ram or an overtaking swerve during which the rival will not start another ram.
	 */
	int[] dodgeTimer = new int[40];
	int[] lateralVel = new int[40];
	/**
	 * Slot of the unit that fired a shot. The shot rides along with that unit until it is
	 * launched.
	 */
	int[] parentIdx = new int[40];
	/**
	 * Health from 0 to 100. Rivals respawn with 100, and several finishing blows set it to 5
	 * before calling game.damage with -10.
	 */
	int[] hpBar = new int[40];
	/**
	 * 0 while running. It counts up while the player or a rival is crashing, and becomes -1 once a
	 * crashed rival has dropped behind the player and left play.
	 */
	int[] deadTimer = new int[40];
	/**
	 * Ticks the health bar over a unit stays visible. A launcher showing its bar also cancels
	 * shots still riding on it.
	 */
	int[] hpBarTimer = new int[40];
	/**
	 * Ticks during which a rival keeps stepping 10 per tick towards the player's lateral after
	 * firing.
	 */
	int[] chaseTimer = new int[40];
	/**
	 * A repeating wave of 0, 4, 8, 4, 0, -4, -8, -4, indexed by countdown timers. Stunned rivals
	 * take their sideways speed from it, and decayRecoil scales it by 400 into a shaking steer
	 * velocity.
	 */
	int[] velTable = new int[]{0, 4, 8, 4, 0, -4, -8, -4, 0, 4, 8, 4, 0, -4, -8, -4, 0, 0, 4, 8, 4, 0, -4, -8, -4, 0, 4, 8, 4, 0, -4,
			-8, -4, 0};
	/**
	 * Sideways drift of each exhaust puff, eased towards the player's steer velocity.
	 */
	int[] puffDrift = new int[14];
	/**
	 * Animation phase of each exhaust puff, from 0 to 1535. Shifting the phase right by 8 picks
	 * one of six puff frames.
	 */
	int[] puffPhase = new int[]{0, 256, 0, 256, 512, 768, 1024, 1280, 0, 256, 512, 768, 1024, 1280};
	public static GameCore game;
	int[] bossKindByWorld = new int[]{0, 65, 66, 64, 64, 67, 65}; // the boss kind of each world
	final int[] bodyOffsets = new int[]{-3, 0, 1, 2, 3, 6}; // column y-offsets of the chain wrapped around a hooked unit
	/**
	 * Gap in pixels between successive exhaust puffs: 2 on the ground and -airSpeed >> 8 in the
	 * air.
	 */
	int exhaustSpacing = 0;
	/**
	 * Pixels clipped off the top of the player's body so the arm overlay can replace them.
	 */
	int bodyClipTop = 0;
	/**
	 * Extra head shift taken from armShiftX and armShiftY for arm frames 2 and above.
	 */
	int armOffsetX = 0;
	int armOffsetY = 0;
	/**
	 * Advances through pathX and pathLat for world 6 placements. Masking wraps it at 16 and 8
	 * respectively.
	 */
	int pathIndex = 0;
	/**
	 * Lateral positions for kind-21 units in world 6, sub-level 1, taken in turn.
	 */
	int[] pathX = new int[]{-450, 0, 250, -250, 450, -450, 250, 0, 450, -250, 0, -350, 350, -450, 450, 0};
	/**
	 * Lateral positions for random walls in world 6, taken in turn.
	 */
	int[] pathLat = new int[]{250, -300, 250, 0, -300, 250, -300, 0};
	/**
	 * Scratch space for sortByDepth. orderBuf lists the active slots, and orderKey holds their z
	 * until each slot is picked.
	 */
	int[] orderBuf = new int[40];
	int[] orderKey = new int[40];
	int orderCount = 0;
	int orderBest = 0;
	int orderMax = 0;
	int orderIdx = 0;
	int spareValue = 0;
	/**
	 * Screen position of the chain tip while a unit is held.
	 */
	int headX;
	int headY;
	/**
	 * Growth of the chain's x and y reach per link. Link k sits k * ropeStep out along its angle.
	 */
	int ropeStep = 0;
	int ropeStepY = 0;
	/**
	 * Groups of four values per link: x and y shifted 16 bits above pixels, then an angle. The 28
	 * links and the tip use groups 0..28.
	 */
	int[] ropePoints = new int[224]; // position / angle entries for the rope segments
	/**
	 * Offset of the current link frame in linkFrames, equal to ropeMode * 4.
	 */
	int ropeFrame = 0;
	/**
	 * 0 for a plain rope, 1 or 2 for flashing frames that alternate every two game frames.
	 */
	int ropeMode = 0;
	/**
	 * Number of links, counted from the player outward, that are drawn flashing. It is also the
	 * clock of the mode-10 hold, which releases the unit at 64.
	 */
	int ropeTimer = 0;
	int ropeAnim = 0;
	/**
	 * Mask combined with paletteRamp to colour the highlight dots of plain links.
	 */
	int[] colorSet = new int[]{16777215, 16776960};
	/**
	 * Attack modes taken in turn through attackCycle when the energy threshold is reached.
	 */
	int[] attackModes = new int[]{0, 1, 2, 10};
	/**
	 * Four frames of four values each (source x, source y, width, height) for chain links, indexed
	 * by ropeFrame. Entries 12..15 are the tip.
	 */
	int[] linkFrames = new int[]{0, 0, 4, 4, 4, 0, 4, 10, 8, 0, 4, 10, 12, 0, 12, 7};
	/**
	 * A grey ramp that goes up and back down over 16 steps. Consecutive links take consecutive
	 * entries, so a shimmer runs along the rope.
	 */
	int[] paletteRamp = new int[]{0, 2105376, 4210752, 6316128, 8421504, 10526880, 12632256, 14737632, 16777215, 14737632,
			12632256, 10526880, 8421504, 6316128, 4210752, 2105376};
	int[] phaseTable = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 6, 5, 4, 3, 2, 1};
	int[] stepPattern = new int[]{10, 30, 20, 10, 30, 20, 10, 30, 20, 10, 30, 20, 30, 10, 20};
	int[] distanceSteps = new int[]{150, 350, 550, 750, 950, 1150, 1350, 1550, 1750, 1950, 2150, 2350, 2550, 2750, 2950};
	int[] lanePattern = new int[]{0, 2, 3, 1, 3, 0, 2, 3, 1, 2, 1, 3, 0, 2, 3, 0, 1, 3, 0, 2, 0, 1, 3, 0, 2, 3, 0, 2, 1};
	int[] shadePalette = new int[]{6316032, 4210688, 3158064, 64};
	int[] highlightPalette = new int[]{16776960, 16776960, 16777215, 255};
	int[] sizePattern = new int[]{65, 100, 150, 100, 65, 100, 100, 100};
	/**
	 * Four palettes of six colours for kind-31 walls, chosen by (unit & 3) * 6. Entries 0 and 1
	 * colour the top, 2 and 3 the side stripes (3 also the face), 4 the post, and 5 the roof
	 * slope.
	 */
	int[] shadeCols = new int[]{8404992, 4204544, 2101248, 1050624, 2101248, 3153936, 4202496, 3151872, 2105376, 1052688,
			2097152, 3153936, 3158064, 1579032, 2097152, 1048576, 2105344, 3153936, 2101264, 1050632, 2101248, 1050624,
			2101248, 3153936};
	/**
	 * Ten values per building kind 53..60, starting at (kind - 53) * 10. Offset +1 is the height
	 * of each floor's ledge line and +2 and +3 the window bottom and top; windows are drawn only
	 * when +2 is not 0. Offset +4 is the packed RGB of the floor sides, +6 the base window colour,
	 * and +8 the number of window panes per floor.
	 */
	int[] buildingSpecs = new int[]{0, -40, 40, 220, 16448, 24672, 2105360, 0, 3, 0, 0, -90, 20, 160, 6316144, 7368832,
			1056800, 0, 3, 0, 0, -40, 40, 220, 16448, 24672, 2105376, 0, 4, 16, 0, -20, 20, 260, 16448, 24672, 2101248, 0,
			4, 16, 0, -40, 40, 220, 16448, 24672, 4210720, 0, 3, 0, 0, -90, 20, 160, 6316144, 7368832, 2113600, 0, 3, 0, 0,
			-40, 40, 220, 16448, 24672, 4210752, 0, 4, 16, 0, -20, 20, 260, 16448, 24672, 4206624, 0, 4, 16};
	/**
	 * 1 marks a lit window. It is indexed by (floor + pane) & 15, so only the first 16 entries are
	 * read.
	 */
	int[] windowPattern = new int[]{0, 1, 0, 1, 1, 0, 1, 0, 1, 1, 0, 0, 1, 0, 1, 1, 0, 0, 1, 1, 1};
	/**
	 * Each method compares one of these with the matching SplashScreen.keyTable entry and does
	 * nothing when they differ.
	 */
	public static int guardKey0 = 44284;
	public static int guardKey1 = 36274;
	public static int guardKey2 = 57603;
	public static int guardKey3 = 37344;
	public static int guardKey4 = 45932;
	public static int guardKey5 = 38233;
	public static int guardKey6 = 57165;
	public static int guardKey7 = 51576;

	static {
		sprites = new Image[8];
	}

	/**
	 * Stores the core in the static game field, so every instance uses the core passed in most
	 * recently.
	 */
	public BattleScene(GameCore gameCore) {
		game = gameCore;
	}

	// Per-tick update of every unit: player, rivals, obstacles and effects.
	public void updateUnits(Graphics graphics) {
		if (guardKey1 != SplashScreen.keyTable[1]) {
			return;
		}
		// Slots are handled in order once per tick. The player in slot 0 therefore moves and sets
		// cameraBase before any other unit measures its row from it.
		for (int unit = 0; unit < 40; unit++) {
			if (kind[unit] > 0) {
				switch (kind[unit]) {
					case 1 : {
						// The player is always drawn, whatever its row.
						active[unit] = 1;
						// Saved before cameraEnd moves below, so it keeps last tick's position of
						// the player's front.
						prevPlayerZ = cameraEnd;
						zPos[unit] += speed[0];
						if (speed[0] > 0) {
							// On course type 2 the player throws spray while within 120 of the
							// road centre. After the boss stage starts, it also throws spray
							// anywhere within 550 once it is past game.finishZ.
							if (GameCore.courseType == 2) {
								flashTimer = 0;
								if (lateral[unit] > -120 && lateral[unit] < 120
										|| stage > 1 && zPos[0] > game.finishZ && lateral[unit] > -550 && lateral[unit] < 550) {
									GameCore.spawnParticles(unit, xPos[0], yPos[0] - 18, 8, speed[unit] / 600,
											30 + speed[unit] / 100, 0, 1);
									GameCore.spawnParticles(unit, xPos[0], yPos[0] - 18 + 10, 8, speed[unit] / 600,
											30 + speed[unit] / 100, 0, 1);
									flashTimer = 1;
								}
							}
						}
						// Two bubbles are released a random number of rows ahead, 20 to either
						// side of the player.
						if (GameCore.world == 5) {
							game.spawnBubble(cameraEnd + (GameCore.random(20) << 8), lateral[0] - 20);
							game.spawnBubble(cameraEnd + (GameCore.random(20) << 8), lateral[0] + 20);
						}
						if (GameCore.world == 4 && flashTimer > 0) {
							flashTimer--;
						}
						// In stage 1 the rivals brake. The loop counts rivals still within 30 rows
						// behind the player or ahead of it, and in world 1 also any walls 14..18.
						if (stage == 1) {
							int nearCount = 0;
							for (int other = 1; other < 6; other++) {
								if (zPos[other] > zPos[0] - 7680) {
									nearCount++;
								}
							}
							if (GameCore.world == 1) {
								for (int other = 6; other < 40; other++) {
									if (kind[other] >= 14 && kind[other] <= 18) {
										nearCount++;
									}
								}
							}
							// When nothing is left near, the boss stage begins. In world 1 a
							// finish gate is also placed 500 rows ahead (128000 >> 8), and outside
							// demo mode the score bytes, health and progress are stored in
							// GameData.record.
							if (nearCount == 0) {
								if (GameCore.world == 1) {
									spawnUnit(20, 0, zPos[0] + 128000);
									game.bonusCounter = 0;
									if (!GameCore.demoMode) {
										// Stores bits 8..15 and 16..23 of the score.
										GameData.record[10] = (byte) (game.score >> 8 & 0xff);
										GameData.record[11] = (byte) (game.score >> 16 & 0xff);
										GameData.record[12] = (byte) hpBar[0];
										GameData.record[13] = (byte) game.progress;
									}
								}
								stage = 2; // stage 2 = rival appears
								game.showMessage(GameData.text(86), xPos[0], 156);
								// The boss takes slot 1 with full health, 400 rows ahead (102400
								// >> 8) and 1000 slower than the player.
								zPos[1] = zPos[0] + 102400;
								lastPlayerZ = zPos[0];
								speed[1] = speed[0] - 1000;
								hpBar[1] = 100;
								deadTimer[1] = 0;
								// World 4 uses randomBossKind and loads its sprite for kinds 65
								// and 66. Other worlds take the kind from bossKindByWorld.
								if (GameCore.world == 4) {
									kind[1] = randomBossKind;
									if (randomBossKind == 65) {
										game.loadEnemySprite(1, false);
									} else if (randomBossKind == 66) {
										game.loadEnemySprite(2, false);
									}
								} else {
									kind[1] = bossKindByWorld[GameCore.world];
								}
								// Kinds 64..67 give bossType 0..3. The finish line is then set 440
								// rows past the current camera base.
								game.bossType = kind[1] - 64;
								game.finishZ = cameraBase + 112640;
								hpBarTimer[1] = 0;
							}
						}
						// While the player is crashing, the race ends with result 1 after 30 ticks
						// if the scene is still in play. A slow, grounded player shows frame 5;
						// otherwise frames 0..4 cycle with smoke.
						if (deadTimer[0] > 0) {
							int jitterX = GameCore.random(60);
							int jitterY = GameCore.random(8);
							if (deadTimer[0] > 30) {
								if (GameCore.sceneState == 0) {
									game.endRace(1);
								}
							}
							deadTimer[0]++;
							if (speed[0] < 1000 && airState == 0) {
								animFrame[unit] = 5;
							} else {
								GameCore.spawnParticles(unit, xPos[unit] - 30 + jitterX, yPos[unit] - 8 + jitterY, 16, 4,
										100, 0, 0);
								animFrame[unit]++;
								if (animFrame[unit] == 5) {
									animFrame[unit] = 0;
								}
							}
							if (speed[0] > 0) {
								GameCore.spawnParticles(unit, xPos[unit] - 30 + jitterX, yPos[unit] - 8 + jitterY, 4, 4,
										100, 0, 0);
							}
						}
						// The camera follows the player, with its base at the player's z and its
						// end 20 rows ahead.
						cameraBase = zPos[unit];
						cameraEnd = zPos[unit] + 5120;
						int row = 424 - game.playerRowOffset;
						// In world 2, and in world 6 sub-level 4, the player rises by half its
						// distance beyond 400 from the centre. For example, lateral 500 or -500
						// gives heightOff 50.
						if (GameCore.world == 2 || GameCore.world == 6 && game.subLevel == 4) {
							// banked road edges lift the player
							if (lateral[unit] > 400) {
								heightOff[unit] = lateral[unit] - 400 >> 1;
							} else if (lateral[unit] < -400) {
								heightOff[unit] = -(lateral[unit] + 400) >> 1;
							} else {
								heightOff[unit] = 0;
							}
						}
						if (row >= 0 && row < game.rowScale.length) {
							if (game.rowScale[row] >= 90) {
								row = 0;
								zPos[unit] = 0;
							}
							// The player's row is fixed near the bottom of the screen. Its y adds
							// airHeight >> 7 and subtracts its height scaled by the row, and its x
							// is always 88, the centre of the 176-pixel screen.
							int lift = heightOff[unit] * game.rowScale[row] >> 8;
							yPos[unit] = game.horizonY + game.rowScale[row] + (airHeight >> 7);
							scale[unit] = game.rowScale[row];
							xPos[unit] = 88;
							yPos[unit] -= lift;
						}
						if (hpBarTimer[unit] > 0) {
							hpBarTimer[unit]--;
						}
						break;
					}
					case 2 :
					case 64 :
					case 65 :
					case 66 :
					case 67 :
						// A rival whose deadTimer is -1 is out of play and only has active cleared
						// below. Updating is also skipped while the scene is not running, or while
						// this rival is held on the hook in modes 1..8.
						if (deadTimer[unit] != -1) {
							if (GameCore.sceneState == 0 && (targetIndex != unit || mode <= 0 || mode >= 9)) {
								// In world 6 these kinds are not updated and stay hidden.
								if (GameCore.world != 6) {
									// World 1's kind-65 boss waits hidden 500 rows ahead until the
									// goal is reached.
									if (GameCore.world == 1 && kind[unit] == 65 && !game.goalReached) {
										active[unit] = 0;
										zPos[unit] = zPos[0] + 128000;
										break;
									}
									prevZPos[unit] = zPos[unit];
									prevLateral[unit] = lateral[unit];
									// Catch-up: gap is the player's lead over this rival, in rows.
									// A rival behind gets 16 speed per row and one ahead loses 8
									// per row, limited to 2000 either way. So 50 rows behind gives
									// +800, 200 behind is capped at 2000, and 100 ahead gives
									// -800.
									int gap = cameraBase - zPos[unit] >> 8;
									int maxBoost = 2000;
									int wantedSpeed = cruiseSpeed[unit];
									int boost = gap * 8;
									if (gap > 0) {
										boost = gap * 16;
									}
									if (boost < -maxBoost) {
										boost = -maxBoost;
									}
									if (boost > maxBoost) {
										boost = maxBoost;
									}
									// The boost applies only while time runs and the boosted speed
									// would exceed 1000. The lead rival gets the full boost. For
									// frames 0..96 of every 256, all other rivals get half; for
									// the rest, only the runner-up does.
									if (timeStop <= 0L && speed[0] + boost > 1000) {
										if (unit == leadIndex) {
											wantedSpeed = speed[0] + boost;
										} else if ((GameCore.frameCounter & 0xff) > 96) {
											if (unit == runnerIndex) {
												wantedSpeed = speed[0] + boost / 2;
											}
										} else {
											wantedSpeed = speed[0] + boost / 2;
										}
									}
									// Once only, when rival 1 first reaches the player's front, it
									// matches the player's speed.
									if (firstHitFlag == 0 && unit == 1 && zPos[unit] < cameraEnd) {
										firstHitFlag = 1;
										speed[unit] = speed[0];
									}
									// In the normal race, a lead rival that has dropped 20 rows
									// behind the player jumps straight to the player's speed.
									if (unit == leadIndex && zPos[unit] < cameraEnd - 10240 && speed[unit] < speed[0]
											&& deadTimer[unit] == 0 && holdState == 0 && stage == 0) {
										speed[unit] = speed[0];
									}
									// After a hit, a rival loses 10 speed per tick in the boss
									// stage or 20 before it, never dropping below 500.
									if (hitTimer[unit] > 0) {
										hitTimer[unit]--;
										if (stage > 0) {
											speed[unit] -= 10;
										} else {
											speed[unit] -= 20;
										}
										if (speed[unit] < 500) {
											speed[unit] = 500;
										}
									}
									if (stage >= 2) {
										game.escortUnit(unit);
									}
									// In world 2, rivals up to 350 rows ahead throw spray while
									// near the centre, or on a wider band for kind 66. The nearer
									// the rival, the more particles: a gap of -30 gives (350 - 30)
									// >> 5 = 10.
									if (GameCore.world == 2) {
										if (gap > -350 && gap < 0 && active[unit] > 0 && (lateral[unit] > -120
												&& lateral[unit] < 120
												|| lateral[unit] > -550 && lateral[unit] < 550 && kind[unit] == 66)) {
											GameCore.spawnParticles(unit, xPos[unit], yPos[unit], 8, 350 + gap >> 5, 60, 0, 1);
										}
									} else if (GameCore.world == 5) {
										game.spawnBubble(zPos[unit] + 2560, lateral[unit]);
									}
									// Firing is allowed before the boss stage, or in it until
									// game.travelled passes 1048576. When the rival is reloaded,
									// 100 to 400 rows ahead, and no hold is active, it fires. Kind
									// 67 fires kind 37; others fire a raised kind 12 or a ground
									// kind 13 at even odds. The rival then reloads for at least 60
									// ticks and chases the player's lane for 32.
									if (stage <= 0 || game.travelled <= 1048576) {
										if (subTimer[unit] == 0) {
											if (gap < -100 && gap > -400 && holdState == 0) {
												if (kind[unit] == 67) {
													spawnEffect(37, xPos[unit], yPos[unit], zPos[unit], lateral[unit],
															heightOff[unit] + 140, 3000, unit);
												} else if (GameCore.random(10) < 5) {
													spawnEffect(12, xPos[unit], yPos[unit], zPos[unit], lateral[unit],
															heightOff[unit] + 140, 3000, unit);
												} else {
													spawnEffect(13, xPos[unit], yPos[unit], zPos[unit], lateral[unit],
															heightOff[unit], 3000, unit);
												}
												subTimer[unit] = GameCore.random(60) + 60;
												chaseTimer[unit] = 32;
											}
										} else {
											subTimer[unit]--;
										}
									}
									// Every 20 or more ticks, a rival that is not ramming or
									// stunned picks a new target across the road. In world 2 the
									// target snaps to one of 8 even lanes; with roadHalfWidth 400
									// these are -400, -300, ..., 300.
									moveTimer[unit]--;
									if (moveTimer[unit] <= 0) {
										moveTimer[unit] = 20 + GameCore.random(20);
										if (ramTimer[unit] == 0 && stunTimer[unit] == 0) {
											if (GameCore.world == 2) {
												targetLateral[unit] = -game.roadHalfWidth
														+ GameCore.random(8) * ((game.roadHalfWidth << 1) / 8);
											} else {
												targetLateral[unit] = -game.roadHalfWidth
														+ GameCore.random(game.roadHalfWidth << 1);
											}
											midLateral[unit] = lateral[unit] + (targetLateral[unit] - lateral[unit]) / 2;
										}
									}
									// chase the player sideways
									if (chaseTimer[unit] > 0) {
										// Target and position both move 10 per tick, and the
										// target stops on the player's lateral instead of passing
										// it.
										if (targetLateral[unit] < lateral[0]) {
											targetLateral[unit] += 10;
											lateral[unit] += 10;
											if (targetLateral[unit] >= lateral[0]) {
												targetLateral[unit] = lateral[0];
											}
											midLateral[unit] = lateral[unit] + (targetLateral[unit] - lateral[unit]) / 2;
										}
										if (targetLateral[unit] > lateral[0]) {
											targetLateral[unit] -= 10;
											lateral[unit] -= 10;
											if (targetLateral[unit] <= lateral[0]) {
												targetLateral[unit] = lateral[0];
											}
											midLateral[unit] = lateral[unit] + (targetLateral[unit] - lateral[unit]) / 2;
										}
									}
									// Stage 1 brakes every rival by 100 per tick until it stops.
									// From stage 2 on, every rival except slot 1 is hidden and
									// skips the rest of the update.
									if (stage > 0) {
										if (stage == 1) {
											speed[unit] -= 100;
											if (speed[unit] < 0) {
												speed[unit] = 0;
											}
										} else if (unit != 1) {
											active[unit] = 0;
											break;
										}
									}
									// This branch covers rivals within 50 rows ahead, or anywhere
									// behind. Stunned rivals wobble and smoke there. The lead
									// rival, when within 12 rows and not stunned, ramming or
									// dodging, starts a 20-tick ram at the player's lane. Rivals
									// farther ahead have any ram cancelled.
									if (gap > -50) {
										if (stunTimer[unit] > 0) {
											lateralVel[unit] = velTable[stunTimer[unit]];
											int jitterX = GameCore.random(20);
											int jitterY = GameCore.random(8);
											GameCore.spawnParticles(unit, xPos[unit] - 10 + jitterX, yPos[unit] - 8 + jitterY,
													4, 4, 100, 0, 0);
										}
										if (stunTimer[unit] == 0 && ramTimer[unit] == 0 && dodgeTimer[unit] == 0
												&& gap >= -12 && gap < 12 && unit == leadIndex) {
											targetLateral[unit] = lateral[0];
											midLateral[unit] = lateral[unit] + (targetLateral[unit] - lateral[unit]) / 2;
											ramTimer[unit] = 20;
											dodgeTimer[unit] = 30 - GameCore.random(30 - unit * 4);
										}
										if (dodgeTimer[unit] > 0) {
											dodgeTimer[unit]--;
										}
									} else {
										ramTimer[unit] = 0;
									}
									// Speed eases towards the wanted speed by 15 per tick without
									// overshooting. A stunned rival can slow down but cannot speed
									// up.
									if (speed[unit] > wantedSpeed) {
										speed[unit] -= 15;
										if (speed[unit] < wantedSpeed) {
											speed[unit] = wantedSpeed;
										}
									} else if (stunTimer[unit] == 0) {
										speed[unit] += 15;
										if (speed[unit] > wantedSpeed) {
											speed[unit] = wantedSpeed;
										}
									}
									zPos[unit] += speed[unit];
									// Row after moving. A rival 10 rows ahead of the player sits
									// at rowCount - 10.
									int unitRow = game.rowCount - (zPos[unit] - cameraBase >> 8);
									rowCache[unit] = unitRow;
									// Overtaking swerve: a rival in rows 470..499 that is more
									// than 500 faster than the player and within 90 of its lane
									// jumps 120 aside. It goes to the player's right when the
									// player is on or left of centre, otherwise to the left, and
									// it will not ram for 40 ticks.
									if (unitRow >= 470 && unitRow < 500 && speed[unit] > speed[0] + 500
											&& lateral[unit] > lateral[0] - 90 && lateral[unit] < lateral[0] + 90) {
										if (lateral[0] <= 0) {
											lateral[unit] = lateral[0] + 120;
										} else {
											lateral[unit] = lateral[0] - 120;
										}
										dodgeTimer[unit] = 40;
									}
									// The rival stays hidden unless placeUnit finds it on a
									// drawable row.
									active[unit] = 0;
									placeUnit(unit, unitRow);
									touchFlag[unit] = 0;
									// A crashing rival stops chasing, slows by 50 per tick (150
									// after 20 ticks) and smokes. It leaves play once it falls
									// behind the player, and in every case it skips the steering
									// and collision steps below.
									if (deadTimer[unit] > 0) {
										chaseTimer[unit] = 0;
										deadTimer[unit]++;
										if (speed[unit] > 0) {
											speed[unit] -= 50;
											if (deadTimer[unit] > 20) {
												speed[unit] -= 100;
											}
											if (speed[unit] < 0) {
												speed[unit] = 0;
											}
										}
										int jitterX = GameCore.random(32);
										int jitterY = GameCore.random(8);
										GameCore.spawnParticles(unit, xPos[unit] - 16 + jitterX, yPos[unit] - 8 + jitterY, 4,
												4, 200, 0, 0);
										if (zPos[unit] < zPos[0]) {
											deadTimer[unit] = -1;
											stunTimer[unit] = 0;
											// Respawn rule: with all five rivals out in the normal
											// race, or four out at any stage, and
											// game.enemyRespawns below the limit (below the limit
											// minus one in the four-out case), the rival returns
											// 400 + 50 * unit rows ahead at full health. Unit 3
											// goes to 102400 + (150 << 8), which is 550 rows
											// ahead.
											int deadCount = 0;
											for (int other = 1; other < 6; other++) {
												if (deadTimer[other] == -1) {
													deadCount++;
												}
											}
											if (stage == 0 && deadCount == 5 && game.enemyRespawns < game.respawnLimit
													|| deadCount == 4 && game.enemyRespawns < game.respawnLimit - 1) {
												zPos[unit] = zPos[0] + 102400 + (50 * unit << 8);
												hpBar[unit] = 100;
												speed[unit] = speed[0];
												deadTimer[unit] = 0;
												laneColors[unit & 3]++;
												if (laneColors[unit & 3] > 2) {
													laneColors[unit & 3] = 0;
												}
											}
											active[unit] = 0;
										}
										break;
									}
									// Sideways steering: normal moves accelerate by 1 up to 12 per
									// tick, while rams and stuns accelerate by 8 up to 40. A
									// stunned rival instead closes a quarter of the gap to its
									// target each tick. Otherwise the rival accelerates until it
									// passes midLateral, then sheds 1 per tick down to a speed of
									// 1. So a move from 0 to 200 speeds up until 100 and coasts
									// from there.
									int accel = 1;
									int maxVel = 12;
									if (ramTimer[unit] > 0 || stunTimer[unit] > 0) {
										accel = 8;
										maxVel = 40;
									}
									if (stunTimer[unit] > 0) {
										if (targetLateral[unit] != lateral[unit]) {
											lateral[unit] += (targetLateral[unit] - lateral[unit]) / 4;
										}
									} else if (lateral[unit] < targetLateral[unit]) {
										if (lateral[unit] >= midLateral[unit] && lateralVel[unit] > 1) {
											lateralVel[unit]--;
										} else if (lateralVel[unit] < maxVel) {
											lateralVel[unit] += accel;
										}
									} else if (lateral[unit] > targetLateral[unit]) {
										if (lateral[unit] <= midLateral[unit] && lateralVel[unit] < -1) {
											lateralVel[unit]++;
										} else if (lateralVel[unit] > -maxVel) {
											lateralVel[unit] -= accel;
										}
									}
									lateral[unit] += lateralVel[unit];
									// At the road edge the rival stops and its target is pinned to
									// the edge.
									if (lateral[unit] > game.roadHalfWidth) {
										lateral[unit] = game.roadHalfWidth;
										targetLateral[unit] = game.roadHalfWidth;
										lateralVel[unit] = 0;
									}
									if (lateral[unit] < -game.roadHalfWidth) {
										lateral[unit] = -game.roadHalfWidth;
										targetLateral[unit] = -game.roadHalfWidth;
										lateralVel[unit] = 0;
									}
									// collisions between rivals
									for (int other = 1; other < 6; other++) {
										// Units in an active hold are excluded. When two rivals
										// overlap within 12 rows and 80 sideways, their previous
										// positions decide the push: if they were side by side
										// they are set 80 apart, otherwise the other is put 12
										// rows (3072) behind or ahead. The one in front then gets
										// 200 more speed than the one behind, and the other loses
										// its sideways motion and its ram.
										if ((holdState <= 0 || holdPair[0] != unit && holdPair[1] != unit
												&& holdPair[0] != other && holdPair[1] != other)
												&& unit != other && deadTimer[other] == 0 && isNear(unit, other, 12, 80)) {
											int lateralGap = prevLateral[unit] - prevLateral[other];
											int depthGap = prevZPos[unit] - prevZPos[other];
											if (lateralGap <= -80) {
												lateral[other] = lateral[unit] + 80;
											} else if (lateralGap >= 80) {
												lateral[other] = lateral[unit] - 80;
											} else if (depthGap >= 12) {
												zPos[other] = zPos[unit] - 3072;
											} else if (depthGap <= -12) {
												zPos[other] = zPos[unit] + 3072;
											}
											if (zPos[other] > zPos[unit]) {
												speed[other] = speed[unit] + 200;
											} else {
												speed[unit] = speed[other] + 200;
											}
											lateralVel[other] = 0;
											targetLateral[other] = lateral[other];
											ramTimer[other] = 0;
										}
									}
									// collision with the player
									if (airState == 0 && stage != 1 && hitsUnit(unit, 12, 80, 500)
											&& (holdState <= 1 || holdPair[0] != unit && holdPair[1] != unit)
											&& targetIndex != unit && deadTimer[unit] == 0) {
										// Only grounded contact outside stage 1 counts: within 12
										// rows of the player's front, 80 sideways and 500 in
										// height, and not involving a barrier-pair member, the
										// held unit or a crashing rival. Previous positions decide
										// the case: from the left or right the player is held 80
										// away, from ahead the player is thrown back, and from
										// behind the rival is moved ahead.
										int side = lateral[unit] - lateral[0];
										int lateralGap = prevLateral[unit] - prevPlayerLateral;
										int depthGap = prevZPos[unit] - prevPlayerZ;
										// Under timeStop, any contact knocks the rival out.
										if (timeStop > 0L) {
											game.knockOut(unit, true);
										}
										// Player's sideways movement since the last draw. A hard
										// swerve into the rival knocks it out and shoves it 400
										// away. A ramming rival instead hurts the player, drops
										// the player's speed to 500 below its own, and retargets
										// 200 past the player.
										int steer = lateral[0] - prevLateral[0];
										if (lateralGap <= -80) {
											lateral[0] = lateral[unit] + 80;
											if (steer <= -20 && game.steerVelocity > 2000 && recoilTimer == 0
													&& stunTimer[unit] == 0) {
												game.knockOut(unit, false);
												kickBack = -10;
												targetLateral[unit] = lateral[unit] - 400;
												lateral[unit] -= 50;
												midLateral[unit] = lateral[unit] + (targetLateral[unit] - lateral[unit]) / 2;
											} else if (ramTimer[unit] > 0) {
												onHit(120, true);
												speed[0] = speed[unit] - 500;
												game.damage(0, -7);
												moveTimer[unit] = 20;
												targetLateral[unit] = lateral[0] - 200;
												midLateral[unit] = lateral[unit] + (targetLateral[unit] - lateral[unit]) / 2;
												ramTimer[unit] = 0;
												lateralVel[unit] = -10;
											}
											// After a plain bump, the rival stops steering and
											// picks a new target on the next tick.
											if (stunTimer[unit] == 0 && ramTimer[unit] == 0) {
												targetLateral[unit] = lateral[unit];
												midLateral[unit] = 0;
												moveTimer[unit] = 1;
											}
										} else if (lateralGap >= 80) {
											lateral[0] = lateral[unit] - 80;
											if (steer > 20 && game.steerVelocity < -2000 && recoilTimer == 0
													&& stunTimer[unit] == 0) {
												game.knockOut(unit, false);
												kickBack = 10;
												targetLateral[unit] = lateral[unit] + 400;
												lateral[unit] += 50;
												midLateral[unit] = lateral[unit] + (targetLateral[unit] - lateral[unit]) / 2;
												lateralVel[unit] = 10;
											} else if (ramTimer[unit] > 0) {
												onHit(-120, true);
												speed[0] = speed[unit] - 500;
												game.damage(0, -7);
												ramTimer[unit] = 0;
												targetLateral[unit] = lateral[0] + 200;
												midLateral[unit] = lateral[unit] + (targetLateral[unit] - lateral[unit]) / 2;
												moveTimer[unit] = 20;
												lateralVel[unit] = 10;
											}
											if (stunTimer[unit] == 0 && ramTimer[unit] == 0) {
												targetLateral[unit] = lateral[unit];
												midLateral[unit] = 0;
												moveTimer[unit] = 1;
											}
										} else if (depthGap >= 12) {
											zPos[0] = zPos[unit] - 5120 - 3072;
											if (timeStop > 0L) {
												game.damage(unit, -10);
											}
										} else if (depthGap <= -12) {
											zPos[unit] = cameraBase + 3072;
											if (ramTimer[unit] > 0) {
												onHit(0, true);
												speed[0] = speed[unit] - 500;
												game.damage(0, -7);
												ramTimer[unit] = 0;
												moveTimer[unit] = 0;
											}
											int newRow = game.rowCount - (zPos[unit] - cameraBase >> 8);
											active[unit] = 0;
											if (newRow >= 0 && newRow < game.rowCount) {
												placeUnit(unit, newRow);
											}
										}
										// Eight sparks appear on the side of the rival that faces
										// the player.
										for (int spark = 0; spark < 8; spark++) {
											int jitterX = GameCore.random(8);
											int jitterY = GameCore.random(24);
											if (side >= 0) {
												GameCore.spawnParticles(unit, xPos[unit] - 8 - 4 + jitterX, yPos[0] - 30 + jitterY,
														1, 4 + spark, 200, 0, 0);
											} else {
												GameCore.spawnParticles(unit, xPos[unit] + 8 - 4 + jitterX, yPos[0] - 30 + jitterY,
														1, 4 + spark, 200, 0, 0);
											}
										}
									}
									// Timers count down only for rivals that reached this point,
									// not for crashing or hidden ones.
									if (hpBarTimer[unit] > 0) {
										hpBarTimer[unit]--;
									}
									if (ramTimer[unit] > 0) {
										ramTimer[unit]--;
									}
									if (stunTimer[unit] > 0) {
										stunTimer[unit]--;
									}
									if (chaseTimer[unit] > 0) {
										chaseTimer[unit]--;
									}
									break;
								}
							}
						}
						// Rivals skipped above, including one held on the hook, are hidden for
						// this tick.
						active[unit] = 0;
						break;
					case 3 :
					case 7 :
					case 8 :
					case 9 :
					case 10 :
					case 11 :
					case 13 :
					case 14 :
					case 15 :
					case 16 :
					case 17 :
					case 18 :
					case 21 :
					case 22 :
					case 23 :
					case 24 :
					case 25 :
					case 27 :
					case 28 :
					case 29 :
					case 30 :
					case 32 :
					case 33 :
					case 34 :
					case 35 :
					case 36 :
					case 38 :
					case 39 :
					case 40 :
					case 42 :
					case 43 :
					case 44 : {
						// Obstacles that have passed below the last visible row are freed. Those
						// not yet in view stay hidden but are kept, and the rest are projected
						// before their own behaviour runs.
						prevZPos[unit] = zPos[unit];
						int row = game.rowCount - (zPos[unit] - cameraBase >> 8);
						active[unit] = 0;
						if (row >= game.visibleRows) {
							kind[unit] = 0;
							break;
						}
						if (row < 0) {
							break;
						}
						placeUnit(unit, row);
						switch (kind[unit]) {
							case 11 :
								// Scale is cut to 40, 80, 120 or 160 percent by unit & 3, and the
								// hit width is twice that; slot 6 (6 & 3 = 2) is drawn at 120
								// percent. A hit costs a tenth of the player's speed and pushes
								// the player 20 away with a recoil to that side.
								scale[unit] = scale[unit] * (((unit & 3) + 1) * 40) / 100;
								if (hitsUnit(unit, 12, scale[unit] * 2, 50)) {
									game.damage(0, -7);
									speed[0] -= speed[0] / 10;
									if (lateral[unit] - lateral[0] < 0) {
										lateral[0] += 20;
										game.vibrate();
										onHit(120, true);
										break;
									}
									lateral[0] -= 20;
									game.vibrate();
									onHit(-120, true);
								}
								break;
							case 13 : {
								// follows its launcher until released
								if (subTimer[unit] < 16) {
									xPos[unit] = xPos[parentIdx[unit]];
									yPos[unit] = yPos[parentIdx[unit]];
									zPos[unit] = zPos[parentIdx[unit]] - 512;
									lateral[unit] = lateral[parentIdx[unit]];
									subTimer[unit]++;
									// While the shot is riding, it is cancelled if its launcher
									// shows a health bar or is no longer active.
									if (hpBarTimer[parentIdx[unit]] <= 0 && active[parentIdx[unit]] != 0) {
										break;
									}
									kind[unit] = 0;
									break;
								}
								// A hit drops the player's speed by 500 and pins the shot 40 rows
								// ahead of the player for 16 ticks, after which it is freed.
								if (hitTimer[unit] == 0 && hitsUnit(unit, 12, 80, 50) && timeStop == 0L && airState == 0) {
									game.damage(0, -7);
									hitTimer[unit]++;
									onHit(0, true);
									speed[0] -= 500;
									bonusTimer = 20;
									bonusKind = 2;
									heightOff[unit] = 0;
									break;
								}
								if (hitTimer[unit] > 0) {
									zPos[unit] = zPos[0] + 10240;
									xPos[unit] = xPos[0];
									hitTimer[unit]++;
									if (hitTimer[unit] == 16) {
										kind[unit] = 0;
									}
									break;
								}
								// speed is reused as a sine index that steps 20 per tick and wraps
								// below 360, so the 3000 passed at launch restarts at 0. The shot
								// climbs 50 per tick at the player's speed for 8 ticks, then moves
								// at half the player's speed and sinks 40 per tick.
								speed[unit] += 20;
								if (speed[unit] >= 360) {
									speed[unit] = 0;
								}
								lateral[unit] = lateral[unit] + GameCore.sinTable[speed[unit]] / 400;
								if (subTimer[unit] < 24) {
									heightOff[unit] += 50;
									zPos[unit] += speed[0];
									subTimer[unit]++;
								} else {
									zPos[unit] += speed[0] / 2;
									if (heightOff[unit] > 0) {
										heightOff[unit] -= 40;
									}
								}
								animFrame[unit]++;
								if (animFrame[unit] >= 12) {
									animFrame[unit] = 0;
								}
								break;
							}
							case 14 :
							case 15 :
							case 16 :
							case 17 :
							case 18 : {
								// Walls 14..18 run ahead at a fixed 2000 per tick and are freed
								// 500 rows past the player. Once smashed, linkIdx counts down 4
								// ticks with the health bar shown, then the wall is freed.
								prevZPos[unit] = zPos[unit];
								prevLateral[unit] = lateral[unit];
								speed[unit] = 2000;
								if (zPos[unit] > zPos[0] + 128000) {
									kind[unit] = 0;
									break;
								}
								zPos[unit] += speed[unit];
								scale[unit] = scale[unit] * 120 / 100;
								if (linkIdx[unit] > 0) {
									hpBarTimer[unit] = 40;
									linkIdx[unit]--;
									if (linkIdx[unit] == 0) {
										kind[unit] = 0;
										break;
									}
								}
								// Side reach is 120 each way. While a unit is held, the side the
								// player faces stretches to 360 and the overall side reach to 240.
								int rightReach = 120;
								int leftReach = -120;
								int reach = 120;
								if (phaseCounter > 0 && mode >= 9) {
									if (facingDir > 0) {
										rightReach = 360;
									} else {
										leftReach = -360;
									}
									reach = 240;
								}
								if (hitsUnit(unit, 24, reach, 50)) {
									int side = lateral[unit] - lateral[0];
									int lateralGap = prevLateral[unit] - prevPlayerLateral;
									int depthGap = prevZPos[unit] - prevPlayerZ;
									// Under timeStop, the first contact smashes the wall: the
									// 4-tick countdown starts, the screen shakes, and world 6
									// scores 100.
									if (timeStop > 0L && linkIdx[unit] == 0) {
										linkIdx[unit] = 4;
										GameCore.shakeScreen();
										GameCore.spawnParticles(unit, xPos[unit], yPos[unit] - 20, 128, 48, 180, 50, 0);
										if (GameCore.world == 6) {
											game.addScore(100);
										}
										game.pendingSound = 0;
									}
									if (lateralGap <= leftReach) {
										lateral[0] = lateral[unit] + -leftReach;
									} else if (lateralGap >= rightReach) {
										lateral[0] = lateral[unit] - rightReach;
									} else if (depthGap >= 24) {
										// The wall was ahead of the player's front. A shielded
										// player hits it through game.checkObstacleHit. Otherwise
										// the player is set 44 rows behind the wall, with its
										// front 24 rows (6144) behind it.
										if (shieldCharge > 0) {
											game.checkObstacleHit(unit, 120);
										} else {
											zPos[0] = zPos[unit] - 5120 - 6144;
											// In mode 9, a player clear of the wall's 120 band
											// loses only the held unit. Otherwise, unless time is
											// stopped, the player drops to speed 1000 and is hurt,
											// and a unit held in mode 9 is knocked out too.
											if (mode == 9 && (lateral[0] < lateral[unit] - 120
													|| lateral[0] > lateral[unit] + 120)) {
												game.knockOut(targetIndex, false);
												phaseCounter = 0;
												targetIndex = 0;
											} else if (timeStop == 0L) {
												speed[0] = 1000;
												if (mode == 9) {
													speed[targetIndex] = 1000;
													game.knockOut(targetIndex, false);
													phaseCounter = 0;
													targetIndex = 0;
												}
												game.damage(0, -7);
												onHit(0, true);
											}
										}
									} else if (depthGap <= -24) {
										// The wall was behind the player's front, so it is moved
										// to the player's z and its speed is capped at the
										// player's.
										zPos[unit] = cameraBase;
										if (speed[unit] > speed[0]) {
											speed[unit] = speed[0];
										}
									}
									if (linkIdx[unit] == 0) {
										for (int spark = 0; spark < 8; spark++) {
											int jitterX = GameCore.random(8);
											int jitterY = GameCore.random(24);
											if (side >= 0) {
												GameCore.spawnParticles(unit, xPos[unit] - 8 - 4 + jitterX, yPos[0] - 30 + jitterY,
														1, 4 + spark, 200, 0, 0);
											} else {
												GameCore.spawnParticles(unit, xPos[unit] + 8 - 4 + jitterX, yPos[0] - 30 + jitterY,
														1, 4 + spark, 200, 0, 0);
											}
										}
									}
								}
								// Rivals meeting a wall within 24 rows and 120 sideways are pushed
								// to its side or set 24 rows behind it, losing 100 speed when
								// above 3000. pushAside then steers any rival up to 124 rows
								// behind it around the wall.
								for (int other = 1; other < 6; other++) {
									int width = 120;
									if (isNear(other, unit, 24, width)) {
										int lateralGap = lateral[unit] - prevLateral[other];
										int depthGap = zPos[unit] - prevZPos[other];
										if (lateralGap <= -width) {
											lateral[other] = lateral[unit] + width;
										} else if (lateralGap >= width) {
											lateral[other] = lateral[unit] - width;
										} else if (depthGap >= 24) {
											zPos[other] = zPos[unit] - 6144;
											if (speed[other] > 3000) {
												speed[other] -= 100;
											}
										}
									}
									pushAside(other, unit, 124, width);
								}
								break;
							}
							case 21 :
							case 39 :
								game.checkObstacleHit(unit, 100);
								break;
							case 22 :
							case 28 :
							case 40 : {
								// Kind 40 stands still and the other kinds move at half the
								// player's speed. Kind 22 also sways about its start lane by the
								// cosine of subTimer, with a smaller amplitude for higher unit &
								// 3.
								int[] swayDivisors = {20, 24, 28, 32};
								int[] pushTable = {0, 40, 80, 40, 0, -40, -80, -40};
								if (kind[unit] == 40) {
									speed[unit] = 0;
								} else {
									speed[unit] = speed[0] / 2;
								}
								zPos[unit] += speed[unit];
								if (kind[unit] == 22) {
									lateral[unit] = targetLateral[unit] + GameCore.cosTable[subTimer[unit]] / swayDivisors[unit & 3];
								}
								subTimer[unit] += 10;
								if (subTimer[unit] >= 360) {
									subTimer[unit] -= 360;
								}
								// Scale is widened by 0, 20, 40 or 60 percent by unit & 3 and
								// capped at 100 + 20 * (unit & 3). The result is also used as the
								// hit width.
								scale[unit] = scale[unit] * (100 + (unit & 3) * 20) / 100;
								if (scale[unit] > 100 + (unit & 3) * 20 || scale[unit] < 0) {
									scale[unit] = 100 + (unit & 3) * 20;
								}
								int width = scale[unit];
								// A grounded player with no recoil, within width sideways and once
								// the hazard is no more than 40 rows beyond cameraEnd, is hurt.
								// The player is also slowed by 100 when above speed 1000, and
								// jostled by pushTable in an 8-frame cycle.
								if (recoilTimer == 0 && airState == 0 && lateral[0] < lateral[unit] + width
										&& lateral[0] > lateral[unit] - width && zPos[unit] <= cameraEnd + 10240) {
									game.damage(0, -7);
									if (speed[0] > 1000) {
										speed[0] = speed[0] - 100;
									}
									lateral[0] = lateral[0] + pushTable[GameCore.frameCounter & 7];
									onHit(120, false);
									if (GameCore.world == 4 && kind[unit] == 28) {
										flashTimer = 8;
									}
								}
								// Within 150 rows of the player, a sound is queued every 16
								// frames: 4 for kind 22 and 5 for the others.
								if (zPos[unit] < zPos[0] + 38400) {
									if ((GameCore.frameCounter & 0xf) == 0) {
										if (kind[unit] == 22) {
											game.pendingSound = 4;
											break;
										}
										game.pendingSound = 5;
									}
								}
								break;
							}
							case 23 :
								// Raised to height 450, with its scale increased by half.
								heightOff[unit] = 450;
								scale[unit] = scale[unit] * 150 / 100;
								break;
							case 24 :
							case 25 : {
								// Only obstacles that placeUnit put on screen take part.
								if (active[unit] == 0) {
									break;
								}
								// Kind 24 is 300 wide and, with the shield up, is checked through
								// game.checkObstacleHit; kind 25 is 100 wide. A grounded player
								// touching either loses a tenth of its speed and is pushed 50
								// away, but is hurt and recoils only when not already recoiling.
								int width = 300;
								if (kind[unit] != 24) {
									width = 100;
								} else if (shieldCharge > 0) {
									game.checkObstacleHit(unit, width);
								}
								if (hitsUnit(unit, 20, width, 50) && airState == 0) {
									if (recoilTimer == 0) {
										game.damage(0, -7);
									}
									speed[0] -= speed[0] / 10;
									if (lateral[unit] - lateral[0] < 0) {
										lateral[0] += 50;
										game.vibrate();
										if (recoilTimer == 0) {
											onHit(120, true);
										}
									} else {
										lateral[0] -= 50;
										game.vibrate();
										if (recoilTimer == 0) {
											onHit(-120, true);
										}
									}
								}
								// Rivals touching it lose a tenth of their speed and are pushed 50
								// aside. A stunned rival in the normal race is finished off
								// (health set to 5, then -10), and one held in mode 9 is knocked
								// out. pushAside then steers rivals within 184 rows around it.
								for (int other = 1; other < 6; other++) {
									if (isNear(unit, other, 20, width)) {
										if (stunTimer[other] > 0 && stage == 0) {
											hpBar[other] = 5;
											game.damage(other, -10);
										}
										if (mode == 9 && targetIndex == other) {
											game.knockOut(other, false);
										}
										chaseTimer[other] = 0;
										speed[other] -= speed[other] / 10;
										GameCore.spawnParticles(other, xPos[other], yPos[other], 16, 16, 90, 0, 0);
										if (lateral[unit] - lateral[other] < 0) {
											lateral[other] += 50;
											targetLateral[other] += 50;
										} else {
											lateral[other] -= 50;
											targetLateral[other] -= 50;
										}
									}
									pushAside(other, unit, 184, width + 40);
								}
								break;
							}
							case 34 :
								// The curtain is pinned to row curtainRise. Its z is set so the
								// row formula returns that row; curtainRise 100 gives cameraBase +
								// ((rowCount - 100) << 8).
								active[unit] = 1;
								yPos[unit] = game.horizonY + game.rowScale[curtainRise];
								yPos[unit] -= game.rowLift[game.rowScale[curtainRise]];
								zPos[unit] = cameraBase + (game.rowCount - curtainRise << 8);
								break;
							case 42 :
								// Requests game effect 7 while the unit is within 100 rows of the
								// player.
								if (zPos[unit] < zPos[0] + 25600) {
									game.pendingEffect = 7;
								}
								break;
							case 43 :
								heightOff[unit] = 450;
								scale[unit] = scale[unit] * 150 / 100;
								// Kind 43 also scores 100 once when the player passes through it
								// high in the air (airHeight below -14000), within 40 rows and 150
								// sideways. subTimer marks it as taken.
								if (airHeight < -14000 && zPos[unit] < zPos[0] + 10240 && lateral[0] > lateral[unit] - 150
										&& lateral[0] < lateral[unit] + 150 && subTimer[unit] == 0) {
									game.vibrate();
									game.addScore(100);
									subTimer[unit] = 1;
								}
								break;
							default :
								break;
						}
						if (hpBarTimer[unit] > 0) {
							hpBarTimer[unit]--;
						}
						break;
					}
					case 4 :
					case 5 : {
						// Shots of kinds 4 and 5 move at the player's speed plus their own and
						// sink to a height of 80. Outside rows 100..rowCount - 1 they are freed.
						zPos[unit] += speed[0] + speed[unit];
						if (heightOff[unit] > 80) {
							heightOff[unit] -= 10;
						}
						int row = game.rowCount - (zPos[unit] - cameraBase >> 8);
						active[unit] = 0;
						if (row < game.rowCount && row >= 100) {
							prevLateral[unit] = lateral[unit];
							if (kind[unit] == 5) {
								// homing shot: steer towards its target
								int goal = lateral[parentIdx[unit]];
								// A shot whose parent is slot 0 has no rival to follow, so it aims
								// at a fixed sweep of lanes chosen by (unit * 3) & 15. For
								// example, slot 7 gives entry 5, which is lateral 100.
								if (parentIdx[unit] == 0) {
									goal = (new int[]{-400, -300, -200, -100, 0, 100, 200, 300, 400, 300, 200, 100, 0,
											-100, -200, -300})[unit * 3 & 0xf];
								}
								if (lateral[unit] != goal) {
									// The shot moves an eighth of the gap per tick, but at least
									// 8, and is clamped so it never passes the goal. Going from
									// 100 towards -300, the first step is 50.
									int step = (lateral[unit] - goal) / 8;
									if (step < 0 && step > -8) {
										step = -8;
									}
									if (step > 0 && step < 8) {
										step = 8;
									}
									lateral[unit] -= step;
									if (step > 0 && lateral[unit] < goal) {
										lateral[unit] = goal;
									}
									if (step < 0 && lateral[unit] > goal) {
										lateral[unit] = goal;
									}
								}
							} else {
								// Kind 4 drifts sideways by the amount set at launch from the
								// player's steer velocity.
								lateral[unit] += subTimer[unit];
							}
							rowCache[unit] = row;
							placeUnit(unit, row);
							// An unattached shot sticks to the first living rival that is more
							// than 20 rows ahead of the player, between 12 rows behind and 8 rows
							// ahead of the shot, within 15 pixels on screen, with the shot below
							// height 300. The rival is stunned for 16 ticks and damaged: -100 for
							// kind 2 in one-hit mode, -10 for other kind-2 hits, and -2 for any
							// other kind.
							if (linkIdx[unit] <= 0) {
								int other = 1;
								while (other < 6) {
									if (deadTimer[other] > 0 || zPos[other] - zPos[0] <= 5120 || zPos[other] < zPos[unit] - 3072
											|| zPos[other] > zPos[unit] - 3072 + 5120 || xPos[unit] - xPos[other] <= -15
											|| xPos[unit] - xPos[other] >= 15 || heightOff[unit] >= 300) {
										other++;
										continue;
									}
									linkIdx[unit] = other;
									linkIdx[other] = unit;
									hitTimer[other] = 8;
									speed[unit] = speed[other];
									stunTimer[other] = 16;
									targetLateral[other] = lateral[other];
									speed[other] -= 100;
									ramTimer[other] = 0;
									if (kind[other] == 2 && GameCore.oneHitMode) {
										game.damage(other, -100);
									} else if (kind[other] == 2) {
										game.damage(other, -10);
									} else {
										game.damage(other, -2);
									}
									game.pendingSound = 14;
									break;
								}
							} else {
								// Once attached, the shot rides one row behind the rival with
								// sparks for 15 ticks, then is freed.
								zPos[unit] = zPos[linkIdx[unit]] - 256;
								xPos[unit] = xPos[linkIdx[unit]];
								hitTimer[unit]++;
								if (hitTimer[unit] > 15) {
									kind[unit] = 0;
								}
								int size = scale[unit] / 10;
								int jitterX = GameCore.random(size);
								int jitterY = GameCore.random(size);
								GameCore.spawnParticles(unit, xPos[unit] - (size >> 1) + jitterX,
										yPos[unit] - (size >> 1) + jitterY, 1, 4, 200, 0, 0);
							}
							animFrame[unit]++;
							if (animFrame[unit] >= 6) {
								animFrame[unit] = 0;
							}
							break;
						}
						kind[unit] = 0;
						break;
					}
					case 12 :
					case 37 : {
						// While the player is slower than 1000, these shots slide back towards the
						// camera by the shortfall.
						if (speed[0] < 1000) {
							zPos[unit] -= 1000 - speed[0];
						}
						int row = game.rowCount - (zPos[unit] - cameraBase >> 8);
						active[unit] = 0;
						// These shots are kept on rows 10..rowCount - 1. For 32 ticks a shot rides
						// 5 rows behind its launcher and is cancelled if the launcher shows a
						// health bar or is hidden. After a hit it sticks 40 rows ahead of the
						// player for 15 ticks.
						if (row < game.rowCount && row >= 10) {
							prevLateral[unit] = lateral[unit];
							rowCache[unit] = row;
							placeUnit(unit, row);
							if (subTimer[unit] < 32) {
								xPos[unit] = xPos[parentIdx[unit]];
								yPos[unit] = yPos[parentIdx[unit]];
								zPos[unit] = zPos[parentIdx[unit]] - 1280;
								lateral[unit] = lateral[parentIdx[unit]];
								subTimer[unit]++;
								if (hpBarTimer[parentIdx[unit]] > 0 || active[parentIdx[unit]] == 0) {
									kind[unit] = 0;
								}
							} else if (hitTimer[unit] > 0) {
								zPos[unit] = zPos[0] + 10240;
								xPos[unit] = xPos[0];
								hitTimer[unit]++;
								if (hitTimer[unit] > 15) {
									kind[unit] = 0;
								}
								int size = scale[unit] / 10;
								int jitterX = GameCore.random(size);
								int jitterY = GameCore.random(size);
								GameCore.spawnParticles(unit, xPos[unit] - (size >> 1) + jitterX,
										yPos[unit] - (size >> 1) + jitterY, 1, 4, 200, 0, 0);
							} else {
								if (heightOff[unit] > 80) {
									heightOff[unit] -= 10;
								}
								// The shot hits a grounded player when it is no more than 40 rows
								// ahead and within 25 pixels on screen, with time running. The
								// player loses 100 speed and is damaged, and bonusKind becomes 2
								// for kind 12 or 1 for kind 37.
								if (zPos[unit] <= zPos[0] + 10240 && xPos[unit] - xPos[0] > -25 && xPos[unit] - xPos[0] < 25
										&& timeStop == 0L && airState == 0) {
									linkIdx[unit] = 0;
									speed[0] -= 100;
									game.damage(0, -7);
									hitTimer[unit] = 1;
									zPos[unit] = zPos[0] + 10240;
									onHit(0, true);
									bonusTimer = 20;
									if (kind[unit] == 12) {
										bonusKind = 2;
										break;
									}
									bonusKind = 1;
									break;
								}
							}
							// Kind 12 also advances at a quarter of the player's speed.
							if (kind[unit] == 12) {
								speed[unit] = speed[0] / 4;
								zPos[unit] += speed[unit];
							}
							animFrame[unit]++;
							if (animFrame[unit] >= 6) {
								animFrame[unit] = 0;
							}
							break;
						}
						kind[unit] = 0;
						break;
					}
					case 20 :
					case 31 :
					case 53 :
					case 54 :
					case 55 :
					case 56 :
					case 57 :
					case 58 :
					case 59 :
					case 60 : {
						// Gates, walls and buildings stay while short of rowCount, except once the
						// goal is reached while goalPhase is 0. Those still ahead of view stay
						// hidden.
						int row = game.rowCount - (zPos[unit] - cameraBase >> 8);
						active[unit] = 0;
						if (row < game.rowCount && (!game.goalReached || game.goalPhase != 0)) {
							if (row < 0) {
								break;
							}
							placeUnit(unit, row);
							rowCache[unit] = row;
							if (kind[unit] == 20) {
								// finish gate
								if (deadTimer[0] > 0) {
									subTimer[unit] = 400;
								}
								// The gate moves at five sixths of the player's speed, so at
								// player speed 6000 it moves 5000 and the player closes 1000 per
								// tick. Until subTimer, the banner's extra half-width, reaches
								// 400, the gate is held 380 rows ahead and subTimer grows by speed
								// / 300. A crash sets subTimer to 400 at once.
								speed[unit] = speed[0] - speed[0] / 6;
								if (subTimer[unit] < 400) {
									subTimer[unit] += speed[unit] / 300;
									zPos[unit] = zPos[0] + 97280;
								} else {
									zPos[unit] += speed[unit];
								}
								// Past row 360 the gate charges the shield. Past row 400 the goal
								// is reached, with goal marks set 500 and 2000 rows ahead.
								if (row > 360 && shieldCharge < 8) {
									shieldCharge += 2;
								}
								if (row > 400) {
									game.goalReached = true;
									game.goalZ = zPos[0] + 128000;
									game.goalPhase = 0;
									game.goalEndZ = zPos[0] + 512000;
								}
							}
							break;
						}
						kind[unit] = 0;
						break;
					}
					case 26 :
						// Only one kind-26 unit is kept. Another one updated while a unit is
						// recorded is freed and the record cleared, so the kept one claims the
						// record again on its next update.
						if (activeSlot != unit && activeSlot > 0) {
							activeSlot = 0;
							kind[unit] = 0;
							break;
						}
						activeSlot = unit;
						active[unit] = 1;
						// When the player's front is within 40 rows of the unit, the player is on
						// the ground or slow, and it is beyond 320 from the centre, it is snapped
						// to ±300 on the ground. Unless recoiling, it is also hurt and slowed to
						// 500.
						if (cameraEnd > zPos[unit] - 10240 && (airState <= 0 || speed[0] <= 4000)
								&& (lateral[0] < -320 || lateral[0] > 320)) {
							airState = 0;
							airHeight = 0;
							if (lateral[0] < 0) {
								lateral[0] = -300;
							} else {
								lateral[0] = 300;
							}
							game.vibrate();
							if (recoilTimer == 0) {
								game.damage(0, -7);
								speed[0] = 500;
								onHit(120, true);
							}
						}
						// Active rivals past this unit's z minus 20 rows and beyond 320 are
						// clamped to ±310; a stunned one in the normal race is finished off
						// instead. Any rival still at 320 or beyond is steered back towards ±280
						// by an eighth per tick, with its ram cancelled.
						for (int other = 1; other < 6; other++) {
							if (active[other] != 0) {
								if (zPos[other] > zPos[unit] - 5120 && (lateral[other] < -320 || lateral[other] > 320)) {
									if (stunTimer[other] > 0 && stage == 0) {
										hpBar[other] = 5;
										game.damage(other, -10);
									} else if (lateral[other] < -320) {
										lateral[other] = -310;
									} else {
										lateral[other] = 310;
									}
									targetLateral[other] = lateral[other];
									midLateral[other] = 0;
									GameCore.spawnParticles(other, xPos[other], yPos[other], 16, 16, 90, 0, 0);
									if (mode == 9 && targetIndex == other) {
										game.knockOut(other, false);
									}
								}
								if (lateral[other] <= -320 || lateral[other] >= 320) {
									if (lateral[other] <= -320) {
										targetLateral[other] = -280;
									} else if (lateral[other] >= 320) {
										targetLateral[other] = 280;
									}
									lateral[other] += targetLateral[other] - lateral[other] >> 3;
									midLateral[other] = lateral[other] + (targetLateral[other] - lateral[other]) / 2;
									moveTimer[other] = 20;
									ramTimer[other] = 0;
								}
							}
						}
						break;
					case 41 : {
						// Raises the game alert every tick this unit exists and tracks its row in
						// markerRow while visible. It stays while on screen with a kind-26 unit
						// recorded; otherwise it clears the markers and frees both that unit and
						// itself.
						game.alertTimer = 20;
						game.alertPhase = 0;
						int row = game.rowCount - (zPos[unit] - cameraBase >> 8);
						if (row >= 0 && row < game.rowCount) {
							markerRow = row;
						}
						if (row < game.rowCount && activeSlot != 0) {
							break;
						}
						markerRow = 0;
						tileRow = 0;
						if (activeSlot != 0) {
							kind[activeSlot] = 0;
						}
						activeSlot = 0;
						kind[unit] = 0;
						break;
					}
					default :
						break;
				}
			}
		}
	}

	// Draws the units in depth order; with overlayOnly only the wall kinds 53..60.
	public void drawUnits(Graphics graphics, boolean overlayOnly) {
		if (guardKey5 != SplashScreen.keyTable[5]) {
			return;
		}
		// Walks drawOrder from the farthest unit and skips -1 entries. With overlayOnly set, only
		// kinds 53..60 are painted.
		for (int order = 0; order < 40; order++) {
			int unit = drawOrder[order];
			if (unit >= 0) {
				int unitKind = kind[unit];
				if ((!overlayOnly || unitKind >= 53 && unitKind <= 60) && unitKind > 0 && active[unit] > 0) {
					switch (unitKind) {
						case 1 : {
							// In world 6, sub-level 2, time is held stopped because timeStop is
							// reset to 200 on every player draw.
							if (GameCore.world == 6 && game.subLevel == 2) {
								timeStop = 200L;
							}
							// Body frame from steering: steerVelocity 0 gives frame 3, and -3072
							// gives (3072 >> 9) / 3 + 3 = 5. A crash uses frame 22. The throw
							// pose, hook or shield use frame 3, and without the shield its top 14
							// pixels are left for the arm overlay.
							int frame = (-game.steerVelocity >> 9) / 3 + 3;
							bodyClipTop = 0;
							armOffsetX = 0;
							armOffsetY = 0;
							if (deadTimer[0] > 0) {
								frame = 22;
							} else if (poseTimer > 6 || phaseCounter > 0 || shieldCharge > 0) {
								frame = 3;
								if (shieldCharge == 0) {
									bodyClipTop = 14;
								}
							}
							// Each frameData sheet holds the image index at position 0, then four
							// values per frame: source x, source y, width and height. Frame f
							// starts at f * 4 + 1. The sprite is centred on x and stands on y.
							int cell = (frame << 2) + 1;
							int left = xPos[unit] - (frameData[1][cell + 2] >> 1);
							int top = yPos[unit] - frameData[1][cell + 3];
							// With the shield, frame 21 (cell 85) is drawn above the body. The
							// body's upper part is drawn 3 pixels higher, and its part below 36
							// pixels is redrawn in the normal place.
							if (shieldCharge > 0 && deadTimer[unit] == 0) {
								int shieldTop = top;
								int shieldCell = 85;
								graphics.setClip(left, shieldTop - frameData[1][shieldCell + 3], frameData[1][shieldCell + 2],
										frameData[1][shieldCell + 3]);
								graphics.drawImage(sprites[frameData[1][0]], left - frameData[1][shieldCell],
										shieldTop - frameData[1][shieldCell + 3] - frameData[1][shieldCell + 1], 0);
								shieldTop -= 3;
								graphics.setClip(left, shieldTop, frameData[1][cell + 2], frameData[1][cell + 3]);
								graphics.drawImage(sprites[frameData[1][0]], left - frameData[1][cell],
										shieldTop - frameData[1][cell + 1], 0);
								graphics.setClip(left, top + 36, frameData[1][cell + 2], frameData[1][cell + 3] - 36);
								graphics.drawImage(sprites[frameData[1][0]], left - frameData[1][cell], top - frameData[1][cell + 1], 0);
							} else {
								graphics.setClip(left, top + bodyClipTop, frameData[1][cell + 2], frameData[1][cell + 3] - bodyClipTop);
								graphics.drawImage(sprites[frameData[1][0]], left - frameData[1][cell], top - frameData[1][cell + 1], 0);
							}
							// Arm overlay: arm frame 2 facing left becomes frame 3. Arm frames 2
							// and up also shift the head and the hook origin using the shift
							// tables.
							if (poseTimer > 6 || phaseCounter > 0) {
								int arm = game.armFrame;
								if (arm == 2 && facingDir < 0) {
									arm++;
								}
								if (arm >= 2) {
									armOffsetX = armShiftX[arm - 2];
									armOffsetY = armShiftY[arm - 2];
									game.hookOffsetX = hookShiftX[arm - 2];
									game.hookOffsetY = hookShiftY[arm - 2];
								}
								int armCell = (17 + arm << 2) + 1;
								graphics.setClip(left + armClipX[arm], top + armClipY[arm], frameData[1][armCell + 2],
										frameData[1][armCell + 3]);
								graphics.drawImage(sprites[frameData[1][0]], left + armClipX[arm] - frameData[1][armCell],
										top + armClipY[arm] - frameData[1][armCell + 1], 0);
							}
							if (poseTimer > 0) {
								poseTimer--;
							}
							// Head frames 7..10 cycle every two game frames and are placed by
							// headShiftX and headShiftY for the body frame.
							if (deadTimer[unit] == 0) {
								if (shieldCharge > 0) {
									armOffsetY -= 3;
								}
								int headCell = (7 + ((GameCore.frameCounter & 7) >> 1) << 2) + 1;
								graphics.setClip(left + headShiftX[frame] + armOffsetX, top + headShiftY[frame] + armOffsetY,
										frameData[1][headCell + 2], frameData[1][headCell + 3]);
								graphics.drawImage(sprites[frameData[1][0]], left - frameData[1][headCell] + headShiftX[frame] + armOffsetX,
										top - frameData[1][headCell + 1] + headShiftY[frame] + armOffsetY, 0);
							}
							exhaustSpacing = 2;
							if (airState > 0) {
								exhaustSpacing = -airSpeed >> 8;
							}
							// Five exhaust puffs at even indexes drift with puffDrift and are
							// stacked down by exhaustSpacing. With timeStop or a boost, two extra
							// copies spread 2 * puff to each side, and the first active, living
							// rival below cameraEnd - 2048 whose x is within 10 of the puff is
							// knocked out.
							if (GameCore.sceneState != 1) {
								// exhaust puffs
								for (int puff = 0; puff < 10; puff += 2) {
									// Drift blends two terms of a puff's drift value. For example,
									// puffDrift[4] of 3200 at puff 2 gives 3200 * 5 / 1600 + 3200
									// / 800 = 14 pixels.
									int drift = puffDrift[puff + 2] * (puff + 3) / 1600 + puffDrift[puff + 2] / 800;
									int puffCell = (11 + (puffPhase[puff + 2] >> 8) << 2) + 1;
									if (timeStop > 0L || game.boostTimer > 0) {
										graphics.setClip(xPos[unit] + drift - (frameData[1][puffCell + 2] >> 1) - (puff << 1),
												yPos[unit] - 16 + puff * exhaustSpacing, frameData[1][puffCell + 2],
												frameData[1][puffCell + 3]);
										graphics.drawImage(sprites[0],
												xPos[unit] + drift - (frameData[1][puffCell + 2] >> 1) - frameData[1][puffCell]
														- (puff << 1),
												yPos[unit] - 16 + puff * exhaustSpacing - frameData[1][puffCell + 1], 0);
										graphics.setClip(xPos[unit] + drift - (frameData[1][puffCell + 2] >> 1) + (puff << 1),
												yPos[unit] - 16 + puff * exhaustSpacing, frameData[1][puffCell + 2],
												frameData[1][puffCell + 3]);
										graphics.drawImage(sprites[0],
												xPos[unit] + drift - (frameData[1][puffCell + 2] >> 1) - frameData[1][puffCell]
														+ (puff << 1),
												yPos[unit] - 16 + puff * exhaustSpacing - frameData[1][puffCell + 1], 0);
										for (int other = 1; other < 6; other++) {
											if (active[other] > 0 && zPos[other] < cameraEnd - 2048 && deadTimer[other] == 0
													&& xPos[other] > xPos[unit] + drift - 8 - 10
													&& xPos[other] < xPos[unit] + drift - 8 + 10) {
												game.knockOut(other, true);
												break;
											}
										}
									}
									graphics.setClip(xPos[unit] + drift - (frameData[1][puffCell + 2] >> 1),
											yPos[unit] - 16 + puff * exhaustSpacing, frameData[1][puffCell + 2],
											frameData[1][puffCell + 3]);
									graphics.drawImage(sprites[0],
											xPos[unit] + drift - (frameData[1][puffCell + 2] >> 1) - frameData[1][puffCell],
											yPos[unit] - 16 + puff * exhaustSpacing - frameData[1][puffCell + 1], 0);
								}
							}
							graphics.setClip(0, 0, 176, 208);
							if (phaseCounter > 0) {
								drawChain(graphics, left + game.hookOffsetX, top + game.hookOffsetY);
							}
							// Puff animation speed follows the player's speed, with a floor of
							// 128. At speed 6000 each phase advances by 300, and phases wrap
							// within 0..1535.
							int exhaustStep = speed[0] / 20;
							if (exhaustStep < 128) {
								exhaustStep = 128;
							}
							for (int puff = 0; puff < 12; puff++) {
								puffPhase[puff] -= exhaustStep;
								if (puffPhase[puff] < 0) {
									puffPhase[puff] += 1536;
								}
							}
							// Each puff eases towards steerVelocity plus the lateral change since
							// the last draw times 4 * (puff - 2). It moves by 1 / (puff - 1) of
							// the gap, so puffs farther back trail more.
							int steerDelta = prevLateral[0] - lateral[0];
							for (int puff = 2; puff < 12; puff++) {
								int goal = game.steerVelocity + steerDelta * ((puff - 2) * 4);
								puffDrift[puff] += (goal - puffDrift[puff]) / (puff - 1);
							}
							// Recorded here, so the collision code's steer value is the player's
							// movement since the previous draw.
							prevLateral[0] = lateral[0];
							graphics.setClip(0, 0, 176, 208);
							break;
						}
						case 2 :
						case 64 :
						case 65 :
						case 66 :
						case 67 : {
							// Rivals use their scale enlarged by 220 / 208, so 104 becomes 110.
							// Near rivals (scale 60 and up) lean using frames 0..2 from sideways
							// speed and road curve. Far ones use frame 8 - scale / 10 (scale 40
							// gives 4), and crashing ones use 12 - scale / 20.
							scale[unit] = scale[unit] * 220 / 208;
							int frame;
							if (deadTimer[unit] > 0) {
								frame = 12 - scale[unit] / 20;
							} else if (scale[unit] >= 60) {
								int lean = lateralVel[unit] >> 3;
								if (stunTimer[unit] == 0) {
									lean += game.roadCurve / 8000;
								}
								if (lean > 1) {
									lean = 1;
								} else if (lean < -1) {
									lean = -1;
								}
								frame = lean + 1;
							} else {
								frame = 8 - scale[unit] / 10;
							}
							if (frame < 0) {
								frame = 0;
							}
							int cell = (frame << 2) + 1;
							// A frame past the end of sheet 2 is not drawn.
							if (cell >= frameData[2].length) {
								break;
							}
							int left = xPos[unit] - (frameData[2][cell + 2] >> 1);
							int top = yPos[unit] - frameData[2][cell + 3];
							graphics.setClip(left, top, frameData[2][cell + 2], frameData[2][cell + 3]);
							graphics.drawImage(sprites[frameData[2][0]], left - frameData[2][cell], top - frameData[2][cell + 1], 0);
							if (unit == targetIndex && mode >= 9) {
								// chain wrapped around the hooked unit
								for (int column = 0; column < 6; column++) {
									// Six columns 4 pixels apart, each with links at 12, 24 and 36
									// pixels below the top, offset by bodyOffsets.
									for (int ring = 12; ring <= 36; ring += 12) {
										graphics.setClip(xPos[unit] + column * 4 - (frameData[2][cell + 2] >> 2),
												yPos[unit] + bodyOffsets[column] - frameData[2][cell + 3] + ring,
												linkFrames[ropeFrame + 2], linkFrames[ropeFrame + 3]);
										graphics.drawImage(sprites[1],
												xPos[unit] + column * 4 - (frameData[2][cell + 2] >> 2) - linkFrames[ropeFrame],
												yPos[unit] + bodyOffsets[column] - frameData[2][cell + 3] + ring
														- linkFrames[ropeFrame + 1], 0);
									}
								}
							}
							graphics.setClip(0, 0, 176, 208);
							// Health bar to the right of the sprite, shown only in the normal
							// race. It is a 12 by 4 outline filled one pixel per 10 health, at
							// least 1 while health is above zero, so 35 health fills 3 pixels.
							if (hpBarTimer[unit] > 0 && deadTimer[unit] == 0 && stage == 0) {
								int barWidth = hpBar[unit] / 10;
								if (hpBar[unit] > 0 && barWidth == 0) {
									barWidth = 1;
								}
								graphics.setColor(8388608);
								graphics.drawRect(left + frameData[2][cell + 2], top, 12, 4);
								graphics.setColor(16711680);
								graphics.fillRect(left + 1 + frameData[2][cell + 2], top + 1, barWidth, 3);
							}
							if (holdState > 1 && holdPair[0] == unit) {
								// lightning between the two holding units
								int height = frameData[2][cell + 3];
								int[] jitter = {12, 16, 20};
								// Three bolts run from the first pair member to the second, at
								// middle, upper and lower body heights. Each has 10 segments in
								// 8-bit fixed point, with random vertical jitter scaled by the
								// unit's scale. The last segment returns to the start height, and
								// the middle bolt is thickened by lines above and below it.
								for (int bolt = 0; bolt < 3; bolt++) {
									jitter[bolt] = jitter[bolt] * scale[unit] / 100;
								}
								for (int bolt = 0; bolt < 3; bolt++) {
									int fromX = xPos[unit] << 8;
									int fromY;
									if (bolt == 1) {
										fromY = yPos[unit] - height + (height >> 2) << 8;
									} else if (bolt == 2) {
										fromY = yPos[unit] - (height >> 2) << 8;
									} else {
										fromY = yPos[unit] - height / 2 << 8;
									}
									int endX = xPos[holdPair[1]] << 8;
									int baseY = fromY;
									int stepX = (endX - fromX) / 10;
									int toX = fromX;
									int color = 16777215 - GameCore.random(8) * 2035728;
									for (int segment = 0; segment < 10; segment++) {
										toX += stepX;
										int toY;
										if (segment == 9) {
											toY = baseY;
										} else {
											toY = baseY + (GameCore.random(jitter[bolt]) - (jitter[bolt] >> 1) << 8);
										}
										graphics.setColor(color);
										graphics.drawLine(fromX >> 8, fromY >> 8, toX >> 8, toY >> 8);
										if (bolt == 0) {
											graphics.setColor(color - 32768);
											graphics.drawLine(fromX >> 8, (fromY >> 8) - 1, toX >> 8, (toY >> 8) - 1);
											graphics.drawLine(fromX >> 8, (fromY >> 8) + 1, toX >> 8, (toY >> 8) + 1);
										}
										fromX = toX;
										fromY = toY;
									}
								}
							}
							break;
						}
						case 3 :
						case 25 :
						case 27 :
						case 38 : {
							// Signposts get size-based colours, height 1.5 * scale + 12 and base
							// width 1 + scale / 10. Kinds 3 and 38 get a pole set a quarter of the
							// height outward, with an arm and a sign; kinds 25 and 27 get a plain
							// post.
							int signColor = (scale[unit] >> 1) * 65793 + 12627968;
							int height = (scale[unit] * 3 >> 1) + 12;
							int baseWidth = 1 + scale[unit] / 10;
							if (unitKind != 25 && unitKind != 27) {
								int center = xPos[unit];
								int poleX;
								if (lateral[unit] < 0) {
									poleX = center - (height >> 2);
								} else {
									poleX = center + (height >> 2);
								}
								int lightColor = (scale[unit] >> 2) * 65793 + 1052688;
								int darkColor = (scale[unit] >> 2) * 65793 + 16;
								int poleWidth = 1 + scale[unit] / 20;
								graphics.setColor(darkColor);
								graphics.fillRect(poleX - (poleWidth >> 1), yPos[unit] - height, poleWidth, height);
								graphics.setColor(lightColor);
								graphics.fillRect(poleX - (poleWidth >> 2), yPos[unit] - height, poleWidth >> 1, height);
								graphics.setColor(darkColor);
								graphics.fillRect(poleX - (baseWidth >> 1), yPos[unit] - height / 3, baseWidth, height / 3);
								graphics.setColor(lightColor);
								graphics.fillRect(poleX - (baseWidth >> 2), yPos[unit] - height / 3, baseWidth >> 1, height / 3);
								if (lateral[unit] < 0) {
									graphics.setColor(darkColor);
									graphics.fillRect(poleX - (poleWidth >> 1) - 1, yPos[unit] - height, height >> 3, height / 20);
									graphics.setColor(signColor);
									graphics.fillRect(poleX - (poleWidth >> 1) + (height >> 2) - 1, yPos[unit] - height,
											height >> 3, height / 20);
									graphics.setColor(lightColor);
									graphics.fillRect(poleX - (poleWidth >> 1) - 1, yPos[unit] - height,
											(height >> 2) + (height >> 3), height / 40);
									break;
								}
								graphics.setColor(darkColor);
								graphics.fillRect(poleX - (poleWidth >> 1) - 1 - (height >> 3), yPos[unit] - height, height >> 3,
										height / 20);
								graphics.setColor(signColor);
								graphics.fillRect(poleX - (poleWidth >> 1) - (height >> 2) - 1 - (height >> 3), yPos[unit] - height,
										height >> 3, height / 20);
								graphics.setColor(lightColor);
								graphics.fillRect(poleX - (poleWidth >> 1) - 1 - ((height >> 2) + (height >> 3)),
										yPos[unit] - height, (height >> 2) + (height >> 3), height / 40);
								break;
							}
							int postColor = scale[unit] * 65793 + 1052688;
							int stripeColor = scale[unit] * 65536 + 1048576;
							int postWidth = 4 + scale[unit] / 10;
							graphics.setColor(postColor);
							graphics.fillRect(xPos[unit] - (postWidth >> 1), yPos[unit] - height, postWidth, height);
							graphics.setColor(stripeColor);
							graphics.fillRect(xPos[unit] - (postWidth >> 2), yPos[unit] - height, postWidth >> 1, height);
							break;
						}
						case 4 :
						case 5 :
						case 12 :
						case 13 :
						case 37 : {
							// Shot frame is 7 - scale / 6, clamped at 0, so scale 24 gives frame
							// 3. Kinds 4 and 5 use sheet 4 and the rest use sheet 12.
							int shrink = scale[unit] / 6;
							if (shrink < 0) {
								shrink = 0;
							}
							int frame = 7 - shrink;
							if (frame < 0) {
								frame = 0;
							}
							int cell = (frame << 2) + 1;
							int sheet = 4;
							if (unitKind != 4 && unitKind != 5) {
								sheet = 12;
							}
							int left = xPos[unit] - (frameData[sheet][cell + 2] >> 1);
							int top = yPos[unit] - frameData[sheet][cell + 3];
							if (hitTimer[unit] > 0) {
								// impact flash
								if (hitTimer[unit] < 4) {
									// For the first three ticks of a hit, a disc grows with
									// hitTimer at the x of slot linkIdx. That is the struck rival,
									// or the player when linkIdx is 0.
									int size = hitTimer[unit] * scale[unit] / 3;
									if (sheet == 12) {
										graphics.setColor(65535 - size * 513);
									} else {
										graphics.setColor(16776960 - size * 66048);
									}
									graphics.fillArc(xPos[linkIdx[unit]] - (size >> 1), top - (size >> 1), size, size, 0, 360);
								}
								break;
							}
							// Pass 0 draws the shot. Kinds 4 and 5 then add four jittered dots at
							// 10, 20, 30 and 40 rows behind, interpolated back towards the
							// previous lateral; the other kinds stop after the sprite.
							for (int trail = 0; trail < 50; trail += 10) {
								if (trail == 0) {
									int[] point = projectPoint(unit, rowCache[unit], lateral[unit], heightOff[unit]);
									int smokeSize = (point[2] + 4) / 3 + 4;
									drawSprite : {
										// Kinds 4 and 5 are placed at their projected height.
										// During subTimer 16..31, kind 12 blinks off on even
										// frames, and kinds 12 and 13 trail smoke once launched.
										if (unitKind != 12 && unitKind != 13) {
											graphics.setClip(left, point[1] - frameData[sheet][cell + 3], frameData[sheet][cell + 2],
													frameData[sheet][cell + 3]);
											graphics.drawImage(sprites[frameData[sheet][0]], left - frameData[sheet][cell],
													point[1] - frameData[sheet][cell + 1] - frameData[sheet][cell + 3], 0);
											graphics.setClip(0, 0, 176, 208);
										} else {
											if (subTimer[unit] >= 16 && subTimer[unit] < 32) {
												if ((GameCore.frameCounter & 1) == 0 && unitKind == 12) {
													break drawSprite;
												}
											}
											graphics.setClip(left, top, frameData[sheet][cell + 2], frameData[sheet][cell + 3]);
											graphics.drawImage(sprites[frameData[sheet][0]], left - frameData[sheet][cell],
													top - frameData[sheet][cell + 1], 0);
											graphics.setClip(0, 0, 176, 208);
											if (unitKind == 13 && subTimer[unit] >= 16 || unitKind == 12) {
												GameCore.spawnParticles(unit, left, top + (frameData[sheet][cell + 3] >> 1), 4,
														smokeSize / 25, 350, 0, 3);
											}
										}
									}
									if (unitKind == 37 || unitKind == 12 || unitKind == 13) {
										break;
									}
								} else {
									int jitterX = GameCore.random(50 - trail);
									int jitterY = GameCore.random(50 - trail);
									int[] point = projectPoint(unit, rowCache[unit] + trail,
											lateral[unit] + (prevLateral[unit] - lateral[unit]) * trail / 8 - (50 - trail) / 2 + jitterX,
											heightOff[unit] - (50 - trail) / 2 + jitterY);
									graphics.setColor(16777215 - (trail >> 1 & 1) * 255);
									graphics.fillRect(point[0], point[1], 1, 1);
								}
								if (++sheet >= 6) {
									sheet = 0;
								}
							}
							break;
						}
						case 7 :
						case 8 :
						case 9 :
						case 11 :
						case 29 :
						case 32 :
						case 33 : {
							// Sprite obstacles use the sheet numbered by their kind. The frame is
							// 5 - scale / 15 after the 220 / 208 enlargement, clamped at 0, so
							// scale 30 gives frame 3.
							scale[unit] = scale[unit] * 220 / 208;
							int shrink = scale[unit] / 15;
							if (shrink < 0) {
								shrink = 0;
							}
							int frame = 5 - shrink;
							if (frame < 0) {
								frame = 0;
							}
							int cell = (frame << 2) + 1;
							int left = xPos[unit] - (frameData[unitKind][cell + 2] >> 1);
							int top = yPos[unit] - frameData[unitKind][cell + 3];
							graphics.setClip(left, top, frameData[unitKind][cell + 2], frameData[unitKind][cell + 3]);
							graphics.drawImage(sprites[frameData[unitKind][0]], left - frameData[unitKind][cell],
									top - frameData[unitKind][cell + 1], 0);
							graphics.setClip(0, 0, 176, 208);
							break;
						}
						case 14 :
						case 15 :
						case 16 :
						case 18 : {
							scale[unit] = scale[unit] * 220 / 208;
							int shrink = scale[unit] / 15;
							if (shrink < 0) {
								shrink = 0;
							}
							int frame = 5 - shrink;
							if (frame < 0) {
								frame = 0;
							}
							int cell = (frame << 2) + 1;
							int left = xPos[unit] - (frameData[unitKind][cell + 2] >> 1);
							int top = yPos[unit] - frameData[unitKind][cell + 3];
							graphics.setClip(left, top, frameData[unitKind][cell + 2], frameData[unitKind][cell + 3]);
							graphics.drawImage(sprites[frameData[unitKind][0]], left - frameData[unitKind][cell],
									top - frameData[unitKind][cell + 1], 0);
							graphics.setClip(0, 0, 176, 208);
							break;
						}
						case 20 : {
							// chequered finish banner
							int[] rightEnd = projectPoint(unit, rowCache[unit], 200 + subTimer[unit], 0);
							int[] leftEnd = projectPoint(unit, rowCache[unit], -(200 + subTimer[unit]), 0);
							// The banner spans ±(200 + subTimer), projected at the gate's row. It
							// is split into 5 columns of span / 5 + 1 pixels and stacked 10 rows
							// upward, with the colours darkening row by row.
							int span = rightEnd[0] - leftEnd[0];
							int tile = span / 5 + 1;
							int rowOffset = 0;
							leftEnd[1] -= tile;
							for (int bannerRow = 0; bannerRow < 10; bannerRow++) {
								int colOffset = 0;
								for (int col = 0; col < 5; col++) {
									if (yPos[unit] - bannerRow >= 0) {
										graphics.setColor(3158064 - bannerRow * 197379);
										graphics.fillRect(leftEnd[0] + (colOffset >> 8), leftEnd[1] - (rowOffset >> 8), tile, tile);
										graphics.setColor(24720 - bannerRow * 774);
										graphics.fillRect(leftEnd[0] + (colOffset >> 8) + 1, leftEnd[1] - (rowOffset >> 8) + 1,
												tile - 2, tile - 2);
										colOffset += (span << 8) / 5;
									}
								}
								rowOffset += (span << 8) / 5;
							}
							break;
						}
						case 21 :
						case 39 : {
							// Five blocks are stacked upward, each a tenth narrower than the one
							// below and outlined in black. Kind 39 is half as tall as kind 21.
							int width = scale[unit] >> 1;
							int blockHeight;
							if (unitKind == 39) {
								blockHeight = scale[unit] * 40 / 100 / 5;
							} else {
								blockHeight = scale[unit] * 80 / 100 / 5;
							}
							int top = yPos[unit] - blockHeight;
							for (int block = 0; block < 5; block++) {
								graphics.setColor(0);
								graphics.fillRect(xPos[unit] - (width >> 1) - 1, top - 1, width + 2, blockHeight + 2);
								graphics.setColor(115 - block * 10, 46 - block * 5, 0);
								graphics.fillRect(xPos[unit] - (width >> 1), top, width, blockHeight);
								top -= blockHeight;
								width -= width / 10;
							}
							break;
						}
						case 22 :
						case 28 :
						case 40 : {
							scale[unit] = scale[unit] * 220 / 208;
							int shrink = scale[unit] / 15;
							if (shrink < 0) {
								shrink = 0;
							}
							int frame = 5 - shrink;
							if (frame < 0) {
								frame = 0;
							}
							int cell = (frame << 2) + 1;
							int left = xPos[unit] - (frameData[unitKind][cell + 2] >> 1);
							int top = yPos[unit] - frameData[unitKind][cell + 3];
							graphics.setClip(left, top, frameData[unitKind][cell + 2], frameData[unitKind][cell + 3]);
							graphics.drawImage(sprites[frameData[unitKind][0]], left - frameData[unitKind][cell],
									top - frameData[unitKind][cell + 1], 0);
							graphics.setClip(0, 0, 176, 208);
							break;
						}
						case 24 : {
							int shrink = scale[unit] / 10;
							if (shrink < 0) {
								shrink = 0;
							}
							// Frames 0..4 are chosen by size, with 5 added for the set used on the
							// right of the road.
							int frame = 4 - shrink;
							if (frame < 0) {
								frame = 0;
							}
							if (lateral[unit] > 0) {
								frame += 5;
							}
							int cell = (frame << 2) + 1;
							int left = xPos[unit] - (frameData[unitKind][cell + 2] >> 1);
							int top = yPos[unit] - frameData[unitKind][cell + 3];
							graphics.setClip(left, top, frameData[unitKind][cell + 2], frameData[unitKind][cell + 3]);
							graphics.drawImage(sprites[frameData[unitKind][0]], left - frameData[unitKind][cell],
									top - frameData[unitKind][cell + 1], 0);
							graphics.setClip(0, 0, 176, 208);
							break;
						}
						case 26 : {
							// Wall across the road at tileRow. The road edges at ±422, projected
							// at ground level and 310 up, give the wall height. A band of half
							// that height is filled, the whole sky above is filled once tileRow
							// has reached rowCount, and corner triangles are drawn at each edge.
							int[] nearRight = projectPoint(0, tileRow, 422, 0);
							int[] topRight = projectPoint(0, tileRow, 422, 310);
							int[] nearLeft = projectPoint(0, tileRow, -422, 0);
							int wallHeight = nearRight[1] - topRight[1];
							lineY = topRight[1];
							graphics.setColor(2109504);
							graphics.fillRect(0, topRight[1] - (wallHeight >> 1), 176, wallHeight >> 1);
							if (tileRow >= game.rowCount) {
								graphics.fillRect(0, 0, 176, topRight[1]);
							}
							graphics.fillTriangle(nearRight[0], nearRight[1], topRight[0], topRight[1],
									nearRight[0] + wallHeight * 2, topRight[1]);
							graphics.fillTriangle(nearLeft[0] - wallHeight * 2, topRight[1], nearLeft[0], topRight[1],
									nearLeft[0], nearLeft[1]);
							break;
						}
						case 31 :
						case 53 :
						case 54 :
						case 55 :
						case 56 :
						case 57 :
						case 58 :
						case 59 :
						case 60 : {
							// After goal phase 1, these are drawn only in the overlay pass. In
							// world 5 they share one colour. Normal ground uses base 0, and world
							// 2 and world 6 sub-level 4 use base 150. After the goal, the overlay
							// draws them sunk 800 below with heights 1200..1900 by unit & 7.
							if (game.goalReached && !overlayOnly && game.goalPhase > 1) {
								break;
							}
							int[] colors = {0, 16, 32, 1052672};
							int row = rowCache[unit];
							int height = subTimer[unit];
							int color;
							if (GameCore.world == 5) {
								color = 4202496;
							} else {
								color = colors[unit & 3];
							}
							if (GameCore.world != 2) {
								if (GameCore.world != 6 || game.subLevel != 4) {
									if (game.goalReached && game.goalPhase > 1) {
										drawObstacle(graphics, unitKind, unit, row, lateral[unit], -800, 1200 + (unit & 7) * 100,
												50, color);
										break;
									}
									drawObstacle(graphics, unitKind, unit, row, lateral[unit], 0, height, 50, color);
									break;
								}
							}
							drawObstacle(graphics, unitKind, unit, row, lateral[unit], 150, height, 50, color);
							break;
						}
						case 34 : {
							// While the player is crashing, the curtain rises 4 rows per draw. It
							// is drawn as puff frames across the width, spaced half a frame height
							// apart, with its frame counter cycling 0..5.
							if (curtainRise < 438 && deadTimer[0] > 0) {
								curtainRise += 4;
							}
							if (curtainRise == 0) {
								break;
							}
							int frame = subTimer[unit];
							int cell;
							for (int x = 0; x < 176; x += frameData[1][cell + 3] >> 1) {
								cell = (11 + frame << 2) + 1;
								graphics.setClip(x, yPos[unit] - frameData[1][cell + 3], frameData[1][cell + 2],
										frameData[1][cell + 3]);
								graphics.drawImage(sprites[0], x - frameData[1][cell],
										yPos[unit] - frameData[1][cell + 3] - frameData[1][cell + 1], 0);
								if (++frame == 6) {
									frame = 0;
								}
							}
							graphics.setClip(0, 0, 176, 208);
							subTimer[unit]++;
							if (subTimer[unit] == 6) {
								subTimer[unit] = 0;
							}
							break;
						}
						case 35 :
						case 36 : {
							int[] bend = {0, 10, 15, 10, 0};
							// Posts have height 4 + 2 * scale, width 4 + scale / 10 and a dark
							// cap. Kind 36 stops there, and kind 35 also gets wires.
							int trunkColor = (scale[unit] >> 1) * 131328;
							int lightColor = (scale[unit] >> 1) * 131328 + 2101248;
							int height = 4 + scale[unit] * 200 / 100;
							int width = 4 + scale[unit] / 10;
							graphics.setColor(trunkColor);
							graphics.fillRect(xPos[unit] - (width >> 1), yPos[unit] - height, width, height);
							graphics.setColor(0);
							graphics.fillRect(xPos[unit] - width, yPos[unit] - height, width << 1, 1 + height / 15);
							graphics.setColor(lightColor);
							graphics.fillRect(xPos[unit] - (width >> 2), yPos[unit] - height, width >> 1, height);
							graphics.fillRect(xPos[unit] - width, yPos[unit] - height, width << 1, 1 + height / 30);
							if (unitKind == 36) {
								break;
							}
							// overhead wires
							int segment = 0;
							for (int depth = 0; depth < 100; depth += 25) {
								for (int side = -40; side < 50; side += 80) {
									int[] near = projectPoint(unit, game.rowCount - (zPos[unit] - (depth << 8) - cameraBase >> 8),
											lateral[unit] + side, heightOff[unit]);
									int nearSize = 4 + near[2] * 150 / 100;
									int nearLift = (137 - bend[segment]) * nearSize / 100;
									int[] far = projectPoint(unit, game.rowCount - (zPos[unit] - (depth + 25 << 8) - cameraBase >> 8),
											lateral[unit] + side, heightOff[unit]);
									int farSize = 4 + far[2] * 150 / 100;
									int farLift = (137 - bend[segment + 1]) * farSize / 100;
									graphics.setColor(8421504 - depth * 65793);
									graphics.drawLine(near[0], near[1] - nearLift, far[0], far[1] - farLift);
								}
								segment++;
							}
							break;
						}
						case 42 : {
							// A stack of lines, starting at half the scale and narrowing by 2
							// pixels per line upward.
							int width = scale[unit] >> 1;
							int y = yPos[unit];
							graphics.setColor(12632064);
							for (; width > 0; width -= 2) {
								graphics.fillRect(xPos[unit] - (width >> 1), y, width, 1);
								y--;
							}
							break;
						}
						case 43 : {
							// Eighteen sprites on a circle of radius 4 + scale, one every 20
							// degrees.
							int radius = 4 + scale[unit];
							int shrink = scale[unit] / 6;
							if (shrink < 0) {
								shrink = 0;
							}
							int frame = 7 - shrink;
							if (frame < 0) {
								frame = 0;
							}
							int cell = (frame << 2) + 1;
							int[] offset = new int[2];
							for (int angle = 0; angle < 360; angle += 20) {
								offset[0] = GameCore.sinTable[angle] * radius / 8000;
								offset[1] = GameCore.cosTable[angle] * radius / 8000;
								graphics.setClip(xPos[unit] + offset[0] - (frameData[4][cell + 2] >> 1),
										yPos[unit] + offset[1] - (frameData[4][cell + 3] >> 1), frameData[4][cell + 2],
										frameData[4][cell + 3]);
								graphics.drawImage(sprites[frameData[4][0]],
										xPos[unit] + offset[0] - frameData[4][cell] - (frameData[4][cell + 2] >> 1),
										yPos[unit] + offset[1] - frameData[4][cell + 1] - (frameData[4][cell + 3] >> 1), 0);
							}
							graphics.setClip(0, 0, 176, 208);
							break;
						}
						default :
							break;
					}
				}
			}
		}
		graphics.setClip(0, 0, 176, 208);
	}

	public void spawnEffect(int effectKind, int x, int y, int z, int startLateral, int height, int startSpeed, int parent) {
		if (guardKey2 != SplashScreen.keyTable[2]) {
			return;
		}
		// Takes the lowest slot with kind 0; when all 40 are in use, the effect is silently
		// dropped. Timers and links are cleared here because freeing a slot only resets its kind.
		int slot = 0;
		while (slot < 40) {
			if (kind[slot] != 0) {
				slot++;
				continue;
			}
			kind[slot] = effectKind;
			lateral[slot] = startLateral;
			xPos[slot] = x;
			yPos[slot] = y;
			zPos[slot] = z;
			heightOff[slot] = height;
			speed[slot] = startSpeed;
			linkIdx[slot] = 0;
			hitTimer[slot] = 0;
			subTimer[slot] = 0;
			parentIdx[slot] = parent;
			// Kinds 4 and 5 take a sideways drift from the player's steer velocity, so -2560 gives
			// +10 per tick.
			if (effectKind == 4 || effectKind == 5) {
				subTimer[slot] = -game.steerVelocity >> 8;
			}
			break;
		}
	}

	public void spawnUnit(int unitKind, int startLateral, int z) {
		if (guardKey3 != SplashScreen.keyTable[3]) {
			return;
		}
		// Random walls take one of these kinds and, outside world 6, a lane from wallLanes.
		int[] wallKinds = {14, 15, 16, 18};
		int[] wallLanes = {0, 250, -300, 0};
		int slot = 0;
		// Takes the lowest free slot; if none is free nothing is spawned. The extra units added
		// below need free slots of their own.
		while (slot < 40) {
			if (kind[slot] != 0) {
				slot++;
				continue;
			}
			// From world 4 on, kind 28 becomes kind 40, the stationary variant.
			if (unitKind == 28) {
				if (GameCore.world >= 4) {
					unitKind = 40;
				}
			}
			if (unitKind == 19) {
				// random wall, skipped when another wall is close
				for (int other = 6; other < 40; other++) {
					// No wall is placed if another wall of kinds 14..18 in slots 6..39 lies within
					// 80 rows on either side.
					if (kind[other] >= 14 && kind[other] <= 18 && zPos[other] < z + 20480 && zPos[other] > z - 20480) {
						return;
					}
				}
				unitKind = wallKinds[GameCore.random(4) & 3];
				int lane = GameCore.random(3);
				if (GameCore.world == 6) {
					startLateral = pathLat[pathIndex & 7];
					pathIndex++;
				} else {
					startLateral = wallLanes[lane & 3];
				}
			}
			// Kinds 7, 29 and 32 go off the road, 550 or more from the centre on the side given by
			// startLateral's sign, in steps of 80 (100 for kind 32).
			if (unitKind == 7 || unitKind == 29 || unitKind == 32) {
				int sideOffset;
				if (unitKind == 32) {
					sideOffset = 550 + GameCore.random(8) * 100;
				} else {
					sideOffset = 550 + GameCore.random(8) * 80;
				}
				if (startLateral < 0) {
					sideOffset = -sideOffset;
				}
				startLateral = sideOffset;
			}
			// The kind is stored before the nested spawnUnit calls below, so they cannot take this
			// slot.
			kind[slot] = unitKind;
			zPos[slot] = z;
			// In world 6, sub-level 1, kind 21 takes its lane from pathX in turn and brings a
			// kind-42 unit 300 rows nearer and a kind-43 unit 200 rows farther on the same lane.
			// Elsewhere, kind 39 brings only the kind-42 unit.
			if (GameCore.world == 6 && game.subLevel == 1) {
				if (unitKind == 21) {
					startLateral = pathX[pathIndex & 0xf];
					spawnUnit(42, startLateral, z - 76800);
					spawnUnit(43, startLateral, z + 51200);
					pathIndex++;
				}
			} else if (unitKind == 39) {
				spawnUnit(42, startLateral, z - 76800);
			}
			// In world 1 before the goal, kind 21 goes to the side opposite the player (±200)
			// while game.itemCounts[6] is 0, otherwise to -450 plus a random multiple of 100. It
			// again brings a kind-42 unit 300 rows nearer.
			if (GameCore.world == 1 && unitKind == 21 && !game.goalReached) {
				if (game.itemCounts[6] == 0) {
					if (lateral[0] < 0) {
						startLateral = 200;
					} else {
						startLateral = -200;
					}
				} else {
					startLateral = -450 + GameCore.random(9) * 100;
				}
				spawnUnit(42, startLateral, z - 76800);
			}
			lateral[slot] = startLateral;
			targetLateral[slot] = startLateral;
			heightOff[slot] = 0;
			subTimer[slot] = 0;
			// Per-kind start values for subTimer: a random sway phase for kind 22, building
			// heights from 600 in steps of 200 for kinds 53..60, and wall heights from 300 in
			// steps of 100 for kind 31.
			if (unitKind == 22) {
				subTimer[slot] = GameCore.random(359);
			}
			if (unitKind >= 53 && unitKind <= 56) {
				subTimer[slot] = 600 + GameCore.random(10) * 200;
			}
			if (unitKind >= 57 && unitKind <= 60) {
				subTimer[slot] = 600 + GameCore.random(4) * 200;
			}
			if (unitKind == 31) {
				subTimer[slot] = 300 + GameCore.random(4) * 100;
			}
			// The curtain is placed at an absolute z of 102400, 400 rows from zero, and its slot
			// is remembered.
			if (unitKind == 34) {
				curtainSlot = slot;
				zPos[curtainSlot] = 102400;
			}
			hpBarTimer[slot] = 0;
			linkIdx[slot] = 0;
			break;
		}
	}

	// Builds drawOrder from the active units, farthest first.
	public void sortByDepth() {
		if (guardKey1 != SplashScreen.keyTable[1]) {
			return;
		}
		// The player's key is its front (z + 5120, the same as cameraEnd), so units between its z
		// and its front are drawn over it.
		int savedZ = zPos[0];
		zPos[0] += 5120;
		for (int unit = 0; unit < 40; unit++) {
			drawOrder[unit] = -1;
			orderKey[unit] = zPos[unit];
		}
		orderCount = 0;
		for (int unit = 0; unit < 40; unit++) {
			if (active[unit] > 0) {
				orderBuf[orderCount] = unit;
				orderCount++;
			}
		}
		orderMax = 0;
		orderIdx = 0;
		// Selection sort: each pass picks the largest remaining key, with ties going to the lowest
		// slot, and marks it used by setting it to Integer.MIN_VALUE. The cost grows with the
		// square of the number of active units.
		while (orderIdx < orderCount) {
			orderMax = Integer.MIN_VALUE;
			for (int entry = 0; entry < orderCount; entry++) {
				if (orderKey[orderBuf[entry]] > orderMax) {
					orderMax = orderKey[orderBuf[entry]];
					orderBest = orderBuf[entry];
				}
			}
			drawOrder[orderIdx] = orderBest;
			orderKey[orderBest] = Integer.MIN_VALUE;
			orderIdx++;
		}
		// The player's real z is restored after sorting.
		zPos[0] = savedZ;
	}

	public void updateAirState() {
		if (guardKey3 != SplashScreen.keyTable[3]) {
			return;
		}
		if (airState > 0) {
			// A jump keeps the shield full while the player is airborne.
			if (airState == 1) {
				shieldCharge = 8;
			} else {
				speed[0] = 0;
				if (deadTimer[0] == 0) {
					deadTimer[0] = 1;
					lateral[0] = 0;
					game.goalReached = false;
					spawnUnit(20, 0, zPos[0] + 25600);
					airHeight = -40960;
					airSpeed = 200;
				}
			}
			// Height rises by a fall speed that grows by 200 per tick. From -40960 at speed 200,
			// the total 100 * n * (n + 1) reaches 40960 after 20 ticks, when the player lands.
			airHeight += airSpeed;
			airSpeed += 200;
			if (airHeight >= 0 && airState >= 1) {
				if (deadTimer[0] > 0) {
					game.pendingSound = 14;
				}
				airState = 0;
				airHeight = 0;
				// A ramp jump pays 100 points on landing, but only if no kind-23 unit is left in
				// slots 6..39.
				if (rampJumped > 0) {
					rampJumped = 0;
					int slot;
					for (slot = 6; slot < 40 && kind[slot] != 23; slot++) {
					}
					if (slot == 40) {
						game.addScore(100);
					}
				}
			}
		}
	}

	private boolean hitsUnit(int unit, int depthReach, int sideReach, int heightBand) {
		if (guardKey6 != SplashScreen.keyTable[6]) {
			return false;
		}
		// Depth is measured from cameraEnd, the player's front, within depthReach rows either way
		// (12 gives ±3072). The sideways and height ranges are open, so a gap of exactly sideReach
		// does not count.
		if (cameraEnd >= zPos[unit] - (depthReach << 8) && cameraEnd <= zPos[unit] + (depthReach << 8)
				&& lateral[unit] - lateral[0] > -sideReach && lateral[unit] - lateral[0] < sideReach
				&& heightOff[unit] < heightOff[0] + heightBand && heightOff[unit] > heightOff[0] - heightBand) {
			return true;
		}
		return false;
	}

	private boolean isNear(int unitA, int unitB, int halfDepth, int width) {
		if (guardKey0 != SplashScreen.keyTable[0]) {
			return false;
		}
		// unitA must lie within halfDepth rows of unitB and less than width sideways. Only unitA's
		// active flag is checked.
		if (zPos[unitA] >= zPos[unitB] - (halfDepth << 8) && zPos[unitA] <= zPos[unitB] + (halfDepth << 8)
				&& lateral[unitB] - lateral[unitA] > -width && lateral[unitB] - lateral[unitA] < width
				&& active[unitA] == 1) {
			return true;
		}
		return false;
	}

	// Projects a unit onto the screen for the given road row.
	private void placeUnit(int unit, int row) {
		if (guardKey3 != SplashScreen.keyTable[3]) {
			return;
		}
		// Rows under 20 are too far to draw, the last two rows are skipped for all but kind 2 and
		// walls 14..18, and rows from visibleRows on are past the screen. In these cases active is
		// left as the caller set it.
		if (row < 20) {
			return;
		}
		if (row >= game.rowCount - 2 && kind[unit] != 2 && (kind[unit] < 14 || kind[unit] > 18)) {
			return;
		}
		if (row >= game.visibleRows) {
			return;
		}
		int height = heightOff[unit];
		// On course type 2, banked edges lift units by 45 percent of their distance beyond 400, so
		// lateral 600 adds 90.
		if (GameCore.courseType == 2) {
			if (lateral[unit] > 400) {
				height += (lateral[unit] - 400) * 45 / 100;
			} else if (lateral[unit] < -400) {
				height += -(lateral[unit] + 400) * 45 / 100;
			}
		}
		// Screen lift grows with the row scale, plus height / 32. x starts as 90 percent of
		// lateral times the row width, in 8-bit fixed point.
		int lift = (height * game.rowScale[row] >> 8) + (height >> 5);
		yPos[unit] = game.horizonY + game.rowScale[row];
		xPos[unit] = game.rowWidth[row] * (lateral[unit] - lateral[unit] / 10) >> 8;
		scale[unit] = game.rowScale[row];
		if (row >= game.visibleRows) {
			row = game.visibleRows;
		}
		// Shots of kinds 4 and 5 ignore the slope offset. Everything else gets the curve offset,
		// the slope offset and a term proportional to lateral, and is then shifted to pixels,
		// scrolled and centred on x 88.
		if (kind[unit] != 4 && kind[unit] != 5) {
			xPos[unit] = xPos[unit] + game.curveOffset[game.rowScale[row]] + game.slopeOffset[game.rowScale[row]]
					+ lateral[unit] * game.curveFactor;
		} else {
			xPos[unit] = xPos[unit] + game.curveOffset[game.rowScale[row]] + lateral[unit] * game.curveFactor;
		}
		xPos[unit] = (xPos[unit] >> 8) + -game.scrollX + 88;
		yPos[unit] -= lift;
		yPos[unit] -= game.rowLift[game.rowScale[row]];
		active[unit] = 1;
	}

	// Returns screen x, screen y and the row scale for a road position.
	public int[] projectPoint(int unit, int row, int lateralPos, int height) {
		if (guardKey7 != SplashScreen.keyTable[7]) {
			return null;
		}
		int[] point = {0, 0, 0};
		// Rows outside 0..rowCount - 1 are clamped, so points past either end of the road still
		// get a position.
		if (row >= game.rowCount) {
			row = game.rowCount - 1;
		}
		if (row < 0) {
			row = 0;
		}
		int baseY = game.horizonY + game.rowScale[row];
		int offsetX = game.rowWidth[row] * (lateralPos - lateralPos / 10) >> 8;
		// Uses the same x mapping as placeUnit, keyed on the kind of the given slot. drawObstacle
		// and the kind-26 wall pass slot 0, the player, so their points include the slope offset.
		if (kind[unit] != 4 && kind[unit] != 5) {
			point[0] = offsetX + game.curveOffset[game.rowScale[row]] + game.slopeOffset[game.rowScale[row]]
					+ lateralPos * game.curveFactor;
		} else {
			point[0] = offsetX + game.curveOffset[game.rowScale[row]] + lateralPos * game.curveFactor;
		}
		point[0] = (point[0] >> 8) + -game.scrollX + 88;
		// Height raises the point by height * (rowWidth + 2048) >> 16 pixels. point[2] returns the
		// row scale for sizing, and a new array is returned on each call.
		point[1] = baseY - (height * (game.rowWidth[row] + 2048) >> 16);
		point[1] -= game.rowLift[game.rowScale[row]];
		point[2] = game.rowScale[row];
		return point;
	}

	// Draws the hook chain from the player and runs the hook attack modes.
	private void drawChain(Graphics graphics, int baseX, int baseY) {
		if (guardKey6 != SplashScreen.keyTable[6]) {
			return;
		}
		int dropHidden = 0;
		int stretchX = 0;
		int stretchY = 0;
		int colorPhase = GameCore.frameCounter;
		ropeMode = 0;
		// Under timeStop, or after hitFlag, the rope flashes over its first 50 links, alternating
		// frames 1 and 2 every two game frames. Mode 10 keeps it flashing.
		if (timeStop > 0L || hitFlag > 0) {
			ropeMode = 1 + ((GameCore.frameCounter & 3) >> 1);
			ropeTimer = 50;
			hitFlag = 0;
		}
		if (mode == 10) {
			ropeMode = 1 + ((GameCore.frameCounter & 3) >> 1);
		}
		this.chainBaseX = baseX;
		// Before a unit is held, a sound is queued whenever phaseCounter % 12 is 4.
		if (mode < 9 && phaseCounter % 12 == 4) {
			game.pendingSound = 1;
		}
		// ropeAnim marks which link emits a particle. It moves 4 entries per draw.
		ropeAnim += 4;
		int sagStep = 0;
		int sag = 0;
		// With a unit held, the chain sags towards it. Each link adds 8 times the y difference in
		// 1/256 pixels, so the tip drops 28 * 8 / 256 of the gap: 28 pixels for a 32-pixel
		// difference.
		if (mode >= 9) {
			sagStep = (yPos[targetIndex] - yPos[0]) * 8;
		}
		int link;
		// Each of the 28 links sits along its own angle, at a reach that grows by ropeStep per
		// link and is mirrored by facingDir. Links beyond ropeTimer drop back to the plain frame.
		for (link = 0; link < 112; link += 4) {
			if (ropeTimer < link >> 2) {
				ropeMode = 0;
			}
			ropeFrame = ropeMode << 2;
			int angle = ropePoints[link + 2] % 359;
			ropePoints[link] = GameCore.sinTable[angle] * stretchX * facingDir;
			ropePoints[link + 1] = GameCore.cosTable[angle] * stretchY;
			// Flashing links are drawn on every fourth link in mode 10, or on all links under
			// timeStop. Every fourth link also emits a spark.
			if (ropeMode >= 1) {
				if ((link & 0xf) == 0 && mode == 10 || timeStop > 0L) {
					graphics.setClip(baseX + (ropePoints[link] >> 16) - 2, baseY + (ropePoints[link + 1] >> 16) - 6 + (sag >> 8),
							linkFrames[ropeFrame + 2], linkFrames[ropeFrame + 3]);
					graphics.drawImage(sprites[1], baseX + (ropePoints[link] >> 16) - 2 - linkFrames[ropeFrame],
							baseY + (ropePoints[link + 1] >> 16) - 6 + (sag >> 8) - linkFrames[ropeFrame + 1], 0);
				}
				if ((link & 0xf) == 0) {
					GameCore.spawnParticles(0, baseX + (ropePoints[link] >> 16) - 2,
							baseY + (ropePoints[link + 1] >> 16) - 6 + (sag >> 8), 1, 1, 300, 0, 0);
				}
			} else {
				// Plain links use frame 0 with a two-pixel highlight whose grey steps along
				// paletteRamp from link to link.
				graphics.setClip(baseX + (ropePoints[link] >> 16) - 2, baseY + (ropePoints[link + 1] >> 16) - 2 + (sag >> 8),
						linkFrames[ropeFrame + 2], linkFrames[ropeFrame + 3]);
				graphics.drawImage(sprites[1], baseX + (ropePoints[link] >> 16) - 2 - linkFrames[ropeFrame],
						baseY + (ropePoints[link + 1] >> 16) - 2 + (sag >> 8) - linkFrames[ropeFrame + 1], 0);
				if (link == ropeAnim) {
					GameCore.spawnParticles(0, baseX + (ropePoints[link] >> 16) - 2,
							baseY + (ropePoints[link + 1] >> 16) - 6 + (sag >> 8), 1, 2, 100, 0, 0);
				}
				graphics.setColor(paletteRamp[colorPhase & 0xf] & colorSet[ropeMode]);
				graphics.fillRect(baseX + (ropePoints[link] >> 16) - 1, baseY + (ropePoints[link + 1] >> 16) - 2 + (sag >> 8), 2, 1);
				graphics.fillRect(baseX + (ropePoints[link] >> 16) - 2, baseY + (ropePoints[link + 1] >> 16) - 1 + (sag >> 8), 1, 1);
			}
			stretchX += ropeStep;
			stretchY += ropeStepY;
			colorPhase++;
			sag += sagStep;
		}
		// The tip uses the angle of group 28 and the tip frame at linkFrames 12..15. chainTipX
		// keeps its x offset from the base.
		ropePoints[link] = GameCore.sinTable[ropePoints[link + 2] % 359] * stretchX * facingDir;
		ropePoints[link + 1] = GameCore.cosTable[ropePoints[link + 2] % 359] * stretchY;
		graphics.setClip(baseX + (ropePoints[link] >> 16) - 6, baseY + (ropePoints[link + 1] >> 16) - 6 + (sag >> 8),
				linkFrames[14], linkFrames[15]);
		graphics.drawImage(sprites[1], baseX + (ropePoints[link] >> 16) - 6 - linkFrames[12],
				baseY + (ropePoints[link + 1] >> 16) - 6 + (sag >> 8) - linkFrames[13], 0);
		graphics.setClip(0, 0, 176, 208);
		chainTipX = ropePoints[link] >> 16;
		if (mode >= 9) {
			// a unit is hooked
			headX = baseX + (ropePoints[link] >> 16);
			headY = baseY + (ropePoints[link + 1] >> 16);
			// While a unit is held, each link's angle moves halfway towards the previous link's on
			// every draw, so the chain follows link 0. For example, angles 180 and 0 become 180
			// and 90.
			for (int segment = 0; segment < 112; segment += 4) {
				ropePoints[2 + segment + 4] += ropePoints[2 + segment] - ropePoints[2 + segment + 4] >> 1;
			}
			ropeStep = 22;
			ropeStepY = 22;
			// Link 0's angle rocks up by 3 for 12 counts and down by 3 for the next 12, with a
			// reach of 22 per link.
			if (phaseCounter % 24 < 12) {
				ropePoints[2] += 3;
			} else if (ropePoints[2] >= 3) {
				ropePoints[2] -= 3;
			}
			phaseCounter++;
			// Mode 10 flickers the held unit's health bar from ropeTimer 32. At 64 it throws the
			// unit 200 to the facing side, 50 rows ahead at the player's speed, finishes it with
			// -10 damage from health 5, and moves to mode 8.
			if (mode == 10) {
				if (ropeTimer >= 32) {
					hpBarTimer[targetIndex] = 24 + (GameCore.frameCounter & 3);
				}
				ropeTimer++;
				if (ropeTimer == 64) {
					ropeMode = 0;
					lateral[targetIndex] = lateral[0] + 200 * facingDir;
					hpBar[targetIndex] = 5;
					game.damage(targetIndex, -10);
					speed[targetIndex] = speed[0];
					zPos[targetIndex] = zPos[0] + 12800;
					targetIndex = 0;
					phaseCounter = 1;
					mode = 8;
				}
			} else if (energy >= 25600) {
				mode = attackModes[attackCycle];
				attackCycle++;
				if (attackCycle > GameCore.world || attackCycle == attackModes.length || mode == 4) {
					attackCycle = 0;
				}
				if (mode == 0) {
					hpBar[targetIndex] = 5;
					game.damage(targetIndex, -10);
					zPos[targetIndex] = zPos[0] + 25600;
					targetIndex = 0;
				}
				if (mode != 10) {
					ropePoints[2] = 180;
				} else {
					ropeTimer = 0;
					ropeMode = 1;
				}
				phaseCounter = 1;
			}
		} else if (mode != 0 && mode != 8) {
			if (mode == 1) {
				// swing the hooked unit around and drop it
				for (int step = 0; step < 4; step++) {
					// Four steps per draw each turn link 0 by 6 degrees and lengthen the reach up
					// to 32, with the y reach at half of it, so the chain swings in a flattened
					// circle.
					ropePoints[2] += 6;
					if (ropeStep < 32) {
						ropeStep++;
					}
					ropeStepY = ropeStep / 2;
					for (int segment = 0; segment < 112; segment += 4) {
						ropePoints[2 + segment + 4] += ropePoints[2 + segment] - ropePoints[2 + segment + 4] >> 1;
					}
				}
				phaseCounter++;
				// swingY follows the swing height. After 59 counts, once dropTimer is 80 or less,
				// the unit is let go. It falls with dropVel starting at -8 and rising by one every
				// other frame, drawn in frames 9..12. When dropVel reaches 8 the unit bursts, is
				// finished, and is placed 40 rows behind the player.
				int swingY = 120 + GameCore.cosTable[(ropePoints[2] + 90) % 359] / 80;
				if (phaseCounter >= 59 && dropTimer <= 80) {
					dropTimer -= 2;
					dropY += dropVel;
					if (dropHidden == 0) {
						int cell = (9 + (dropVel + 8 >> 2) << 2) + 1;
						dropX = 88;
						graphics.setClip(dropX, dropY - frameData[2][cell + 3], frameData[2][cell + 2], frameData[2][cell + 3]);
						graphics.drawImage(sprites[frameData[2][0]], dropX - frameData[2][cell],
								dropY - frameData[2][cell + 1] - frameData[2][cell + 3], 0);
						graphics.setClip(0, 0, 176, 208);
					}
					if ((GameCore.frameCounter & 1) == 1) {
						dropVel++;
					}
					if (dropVel == 8) {
						GameCore.spawnBurst(dropX, dropY, 0);
						phaseCounter = 1;
						mode = 8;
						hpBar[targetIndex] = 5;
						game.damage(targetIndex, -10);
						zPos[targetIndex] = zPos[0] - 10240;
						targetIndex = 0;
					}
				} else {
					// Until then, the held unit is drawn in frame 9 at link 27, 10 pixels below
					// it.
					dropTimer = swingY;
					dropX = baseX + (ropePoints[108] >> 16);
					dropY = baseY + (ropePoints[109] >> 16) + 10;
					if (dropHidden == 0) {
						int cell = (9 << 2) + 1;
						graphics.setClip(dropX, dropY - frameData[2][cell + 3], frameData[2][cell + 2], frameData[2][cell + 3]);
						graphics.drawImage(sprites[frameData[2][0]], dropX - frameData[2][cell],
								dropY - frameData[2][cell + 1] - frameData[2][cell + 3], 0);
						graphics.setClip(0, 0, 176, 208);
					}
					dropVel = -8;
				}
			} else if (mode == 2) {
				// slam the hooked unit from side to side
				for (int step = 0; step < 5; step++) {
					// Five steps per draw swing link 0 by 6 degrees towards 420 for 13 counts,
					// then back towards 160 for 13. The reach grows to 36 and each link is
					// smoothed twice, so the chain stays stiffer than in mode 1.
					if (phaseCounter % 26 < 13) {
						if (ropePoints[2] < 420) {
							ropePoints[2] += 6;
						}
					} else if (ropePoints[2] > 160) {
						ropePoints[2] -= 6;
					}
					if (ropeStep < 36) {
						ropeStep++;
					}
					ropeStepY = ropeStep;
					for (int segment = 0; segment < 112; segment += 4) {
						ropePoints[2 + segment + 4] += ropePoints[2 + segment] - ropePoints[2 + segment + 4] >> 1;
						ropePoints[2 + segment + 4] += ropePoints[2 + segment] - ropePoints[2 + segment + 4] >> 1;
					}
				}
				dropX = baseX + (ropePoints[108] >> 16);
				dropY = baseY + (ropePoints[109] >> 16) + 10;
				dropTimer = 100;
				if (dropHidden == 0) {
					int cell = (9 << 2) + 1;
					graphics.setClip(dropX, dropY - frameData[2][cell + 3], frameData[2][cell + 2], frameData[2][cell + 3]);
					graphics.drawImage(sprites[frameData[2][0]], dropX - frameData[2][cell],
							dropY - frameData[2][cell + 1] - frameData[2][cell + 3], 0);
					graphics.setClip(0, 0, 176, 208);
				}
				// Sparks mark the ends of the swing. After 64 counts the unit is released as in
				// mode 10.
				if (ropePoints[2] == 420 || ropePoints[2] == 156) {
					GameCore.spawnParticles(0, dropX, dropY, 16, 4, 200, 0, 0);
				}
				phaseCounter++;
				if (phaseCounter == 64) {
					phaseCounter = 1;
					mode = 8;
					lateral[targetIndex] = lateral[0] + 200 * facingDir;
					hpBar[targetIndex] = 5;
					game.damage(targetIndex, -10);
					speed[targetIndex] = speed[0];
					zPos[targetIndex] = zPos[0] + 12800;
					targetIndex = 0;
				}
			}
		} else {
			// throw out and pull back the empty hook
			for (int step = 0; step < 5; step++) {
				// Five steps per draw: for 12 counts the angle grows by 6 and the reach by 2 per
				// step up to 36, which takes four draws. After that the angle falls by 10 while it
				// is at least 10, and after count 18 the reach shrinks by 1 per step, taking 36
				// down to 6 over the last six draws. After 24 counts the hook rests and any target
				// is cleared.
				if (phaseCounter < 12) {
					ropePoints[2] += 6;
					if (ropeStep < 36) {
						ropeStep += 2;
					}
				} else {
					if (ropePoints[2] >= 10) {
						ropePoints[2] -= 10;
					}
					if (phaseCounter > 18) {
						ropeStep--;
					}
				}
				for (int segment = 0; segment < 112; segment += 4) {
					ropePoints[2 + segment + 4] += ropePoints[2 + segment] - ropePoints[2 + segment + 4] >> 1;
				}
				ropeStepY = ropeStep / 2;
			}
			phaseCounter++;
			if (phaseCounter > 24) {
				phaseCounter = 0;
				targetIndex = 0;
			}
		}
	}

	// Draws a roadside wall or building (kind 31 is a wall, 53..60 buildings).
	private void drawObstacle(Graphics graphics, int obstacleKind, int unit, int row, int lateralPos, int baseHeight,
			int height, int depth, int color) {
		if (guardKey4 != SplashScreen.keyTable[4]) {
			return;
		}
		// Kind 31 is a fixed wall shape. Buildings get height / 300 floors, with the height
		// snapped to 300 per floor plus 100, so 1400 gives 4 floors and a height of 1300.
		int floors = 3;
		int floorHeight = 300;
		int specBase = (obstacleKind - 53) * 10;
		int[] shifts = {16, 8, 0};
		int[] baseNear;
		int[] baseFar;
		if (obstacleKind != 31) {
			floors = height / floorHeight;
			height = floorHeight * floors + 100;
			baseNear = projectPoint(0, row, lateralPos, baseHeight);
			baseFar = projectPoint(0, row + depth, lateralPos, baseHeight);
		} else {
			baseNear = projectPoint(0, row, lateralPos, baseHeight);
			baseFar = projectPoint(0, row + depth, lateralPos, baseHeight);
		}
		int[] topFar = projectPoint(0, row + depth, lateralPos, baseHeight + height);
		int[] topNear = projectPoint(0, row, lateralPos, baseHeight + height);
		// The side face width grows with the far row's scale and the depth in rows, and world 1
		// uses a wider side. Nothing is drawn unless the near base point's x lies on the 176-pixel
		// screen.
		int sideWidth = topFar[2] * depth / 20 + 8;
		int[] rgb = new int[3];
		if (baseNear[0] <= 176 && baseNear[0] >= 0) {
			if (GameCore.world == 1) {
				sideWidth = topFar[2] * depth / 12 + 16;
			}
			rgb[0] = (color & 0xff0000) >> 16;
			rgb[1] = (color & 0xff00) >> 8;
			rgb[2] = color & 0xff;
			int frontColor = (rgb[0] << 16) + (rgb[1] << 8) + rgb[2];
			int sideColor = (rgb[0] >> 1 << 16) + (rgb[1] >> 1 << 8) + (rgb[2] >> 1);
			// Wall: two triangles form the face and two more the top cap on the outer side,
			// followed by 12 alternating stripes down the side. A dark-edged post is drawn 150 in
			// towards the road at half height, and two roof-slope triangles run from a quarter of
			// the way down the face to the post tops.
			if (obstacleKind == 31) {
				int stripeOffset = 0;
				// Stripe step in 8-bit fixed point: a twelfth of the far face height.
				int stripeStep = (baseFar[1] - topFar[1] << 8) / 12;
				int palette = (unit & 3) * 6;
				graphics.setColor(shadeCols[palette + 3]);
				graphics.fillTriangle(baseNear[0], baseNear[1], baseFar[0], baseFar[1], topFar[0], topFar[1]);
				graphics.fillTriangle(baseNear[0], baseNear[1], topNear[0], topNear[1], topFar[0], topFar[1]);
				graphics.setColor(shadeCols[palette]);
				if (lateralPos < 0) {
					graphics.fillTriangle(topFar[0] - sideWidth, topFar[1], topFar[0], topFar[1], topFar[0] - (sideWidth >> 1),
							topFar[1] - (sideWidth >> 1));
				} else {
					graphics.fillTriangle(topFar[0], topFar[1], topFar[0] + sideWidth, topFar[1], topFar[0] + (sideWidth >> 1),
							topFar[1] - (sideWidth >> 1));
				}
				graphics.setColor(shadeCols[palette + 1]);
				if (lateralPos < 0) {
					graphics.fillTriangle(topFar[0] - (sideWidth >> 1), topFar[1] - (sideWidth >> 1), topNear[0], topNear[1],
							topFar[0], topFar[1]);
				} else {
					graphics.fillTriangle(topFar[0] + (sideWidth >> 1), topFar[1] - (sideWidth >> 1), topNear[0], topNear[1],
							topFar[0], topFar[1]);
				}
				for (int stripe = 0; stripe < 12; stripe++) {
					graphics.setColor(shadeCols[palette + 2 + (stripe & 1)]);
					if (lateralPos > 0) {
						graphics.fillRect(topFar[0], topFar[1] + (stripeOffset >> 8), sideWidth, (stripeStep >> 8) + 1);
					} else {
						graphics.fillRect(topFar[0] - sideWidth, topFar[1] + (stripeOffset >> 8), sideWidth,
								(stripeStep >> 8) + 1);
					}
					stripeOffset += stripeStep;
				}
				int postLateral;
				if (lateralPos < 0) {
					postLateral = lateralPos + 150;
				} else {
					postLateral = lateralPos - 150;
				}
				int[] postTopFar = projectPoint(0, row + depth, postLateral, baseHeight + (height >> 1));
				int[] postTopNear = projectPoint(0, row, postLateral, baseHeight + (height >> 1));
				int[] postBaseFar = projectPoint(0, row + depth, postLateral, baseHeight);
				int[] postBaseNear = projectPoint(0, row, postLateral, baseHeight);
				if (postLateral < 0) {
					graphics.setColor(0);
					graphics.fillRect(postTopNear[0] - (postTopNear[2] >> 3) + 1, postTopNear[1], (postTopNear[2] >> 4) + 1,
							postBaseNear[1] - postTopNear[1]);
					graphics.fillRect(postTopFar[0] - (postTopFar[2] >> 3) + 1, postTopFar[1], (postTopFar[2] >> 4) + 1,
							postBaseFar[1] - postTopFar[1]);
					graphics.setColor(shadeCols[palette + 4]);
					graphics.fillRect(postTopNear[0] - (postTopNear[2] >> 3), postTopNear[1], (postTopNear[2] >> 4) + 1,
							postBaseNear[1] - postTopNear[1]);
					graphics.fillRect(postTopFar[0] - (postTopFar[2] >> 3), postTopFar[1], (postTopFar[2] >> 4) + 1,
							postBaseFar[1] - postTopFar[1]);
				} else {
					graphics.setColor(0);
					graphics.fillRect(postTopNear[0] - 1, postTopNear[1], (postTopNear[2] >> 4) + 1,
							postBaseNear[1] - postTopNear[1]);
					graphics.fillRect(postTopFar[0] - 1, postTopFar[1], (postTopFar[2] >> 4) + 1,
							postBaseFar[1] - postTopFar[1]);
					graphics.setColor(shadeCols[palette + 4]);
					graphics.fillRect(postTopNear[0], postTopNear[1], (postTopNear[2] >> 4) + 1,
							postBaseNear[1] - postTopNear[1]);
					graphics.fillRect(postTopFar[0], postTopFar[1], (postTopFar[2] >> 4) + 1, postBaseFar[1] - postTopFar[1]);
				}
				graphics.setColor(shadeCols[palette + 5]);
				graphics.fillTriangle(topFar[0], topFar[1] + (baseFar[1] - topFar[1] >> 2), topNear[0],
						topNear[1] + (baseNear[1] - topNear[1] >> 2), postTopFar[0], postTopFar[1]);
				graphics.fillTriangle(topNear[0], topNear[1] + (baseNear[1] - topNear[1] >> 2), postTopFar[0], postTopFar[1],
						postTopNear[0], postTopNear[1]);
				return;
			}
			// Building: the front face spans between the near and far tops down to the far base,
			// the side face is half as bright, and an outline follows. Then comes a 400-high
			// lobby, followed by one band per floor.
			graphics.setColor(frontColor);
			if (lateralPos < 0) {
				graphics.fillRect(topFar[0], topFar[1], topNear[0] - topFar[0], baseFar[1] - topFar[1]);
			} else {
				graphics.fillRect(topNear[0], topFar[1], topFar[0] - topNear[0], baseFar[1] - topFar[1]);
			}
			graphics.setColor(sideColor);
			if (lateralPos > 0) {
				graphics.fillRect(topFar[0], topFar[1], sideWidth, baseFar[1] - topFar[1]);
			} else {
				graphics.fillRect(topFar[0] - sideWidth, topFar[1], sideWidth, baseFar[1] - topFar[1]);
			}
			graphics.setColor(3158064);
			graphics.drawLine(baseFar[0], baseFar[1], topFar[0], topFar[1]);
			int sideShift = 0;
			if (lateralPos < 0) {
				sideShift = -sideWidth;
			}
			int[] groundFar = projectPoint(0, row + depth, lateralPos, baseHeight);
			int[] lobbyTopFar = projectPoint(0, row + depth, lateralPos, baseHeight + 400);
			graphics.setColor(sideColor);
			graphics.fillRect(lobbyTopFar[0] + sideShift, lobbyTopFar[1], sideWidth, groundFar[1] - lobbyTopFar[1]);
			int floorBase = baseHeight + 400;
			for (int floor = 0; floor < floors; floor++) {
				int[] floorFar = projectPoint(0, row + depth, lateralPos, floorBase);
				int[] ceilNear = projectPoint(0, row, lateralPos, floorBase + buildingSpecs[specBase + 1]);
				int[] ceilFar = projectPoint(0, row + depth, lateralPos, floorBase + buildingSpecs[specBase + 1]);
				// The floor side colour comes from spec +4, with each channel darkened by floor /
				// floors of itself. A channel of 200 with 4 floors gives 200, 150, 100 and 50.
				for (int channel = 0; channel < 3; channel++) {
					rgb[channel] = buildingSpecs[specBase + 4] >> shifts[channel] & 0xff;
					rgb[channel] -= rgb[channel] / floors * floor;
				}
				graphics.setColor(rgb[0], rgb[1], rgb[2]);
				graphics.fillRect(floorFar[0] + sideShift, floorFar[1], sideWidth, ceilFar[1] - floorFar[1]);
				graphics.setColor(8421504);
				graphics.drawLine(floorFar[0], floorFar[1], ceilFar[0], ceilFar[1]);
				graphics.drawLine(ceilFar[0], ceilFar[1], ceilNear[0], ceilNear[1]);
				// Window colours come from spec +6, shaded by distance: lit, unlit, and a glow
				// highlight.
				int litColor = shadeColor(row, buildingSpecs[specBase + 6] + 5263440);
				int darkColor = shadeColor(row, buildingSpecs[specBase + 6]);
				int glowColor = shadeColor(row, buildingSpecs[specBase + 6] + 8421504);
				// Windows are drawn only when spec +2 is set, outside world 2, and not on the top
				// floor. Spec +8 panes share the side width, panes off screen are skipped, and
				// windowPattern picks lit or dark. Lit panes get a glow in their upper-left third.
				if (buildingSpecs[specBase + 2] != 0) {
					if (GameCore.world != 2 && floor != floors - 1) {
						for (int pane = 0; pane < buildingSpecs[specBase + 8]; pane++) {
							int[] sillFar = projectPoint(0, row + depth, lateralPos, floorBase + buildingSpecs[specBase + 2]);
							int[] lintelFar = projectPoint(0, row + depth, lateralPos, floorBase + buildingSpecs[specBase + 3]);
							int paneWidth = sideWidth / buildingSpecs[specBase + 8] - 1;
							if (lintelFar[0] + sideShift + (paneWidth + 1) * pane < 176
									&& lintelFar[0] + sideShift + (paneWidth + 1) * pane + paneWidth >= 0) {
								if (windowPattern[floor + pane & 0xf] == 1) {
									graphics.setColor(litColor);
								} else {
									graphics.setColor(darkColor);
								}
								graphics.fillRect(lintelFar[0] + sideShift + (paneWidth + 1) * pane, lintelFar[1], paneWidth,
										sillFar[1] - lintelFar[1]);
								if (windowPattern[floor + pane & 0xf] == 1) {
									graphics.setColor(glowColor);
									graphics.fillRect(lintelFar[0] + sideShift + (paneWidth + 1) * pane + paneWidth / 4,
											lintelFar[1] + paneWidth / 4, paneWidth / 3, (sillFar[1] - lintelFar[1]) / 3);
								}
							}
						}
					}
				}
				// Each floor is 300 units above the last.
				floorBase += floorHeight;
			}
			return;
		}
	}

	// Darkens a colour with distance.
	private int shadeColor(int row, int color) {
		if (guardKey1 != SplashScreen.keyTable[1]) {
			return 0;
		}
		int[] rgb = new int[3];
		rgb[0] = (color & 0xff0000) >> 16;
		rgb[1] = (color & 0xff00) >> 8;
		rgb[2] = color & 0xff;
		// Subtracts 100 - row / 2 from each channel, floored at 0. Row 60 takes 70 off, and rows
		// from 200 up leave the colour unchanged.
		int darken = 100 - (row >> 1);
		if (darken < 0) {
			darken = 0;
		}
		for (int channel = 0; channel < 3; channel++) {
			rgb[channel] -= darken;
			if (rgb[channel] < 0) {
				rgb[channel] = 0;
			}
		}
		return (rgb[0] << 16) + (rgb[1] << 8) + rgb[2];
	}

	public void updateSquads() {
		if (guardKey1 != SplashScreen.keyTable[1]) {
			return;
		}
		// Large starting values, so any real distance counts as nearer.
		int nearest = 268435455;
		int second = 268435455;
		int slotLimit = 1;
		// Once the boss stage starts, slot 1 leads and holds stop. Otherwise rivals are kept
		// within a window around the player, and the nearest and second nearest living ones are
		// ranked.
		if (stage > 0) {
			leadIndex = 1;
			holdState = 0;
			return;
		}
		for (int unit = 1; unit < 6; unit++) {
			// Each rival is held at most 500 + 100 * slotLimit rows ahead, where slotLimit grows
			// by one for each living rival already checked. The first may be 600 rows ahead, and
			// the next 700 if the first is alive. A rival is also held no more than 30 * unit rows
			// behind, so 90 for unit 3.
			int ahead = zPos[unit] - zPos[0];
			if (ahead > 500 + slotLimit * 100 << 8) {
				zPos[unit] = zPos[0] + (500 + slotLimit * 100 << 8);
			}
			if (deadTimer[unit] == 0) {
				slotLimit++;
			}
			if (ahead < -30 * unit << 8) {
				zPos[unit] = zPos[0] + (-30 * unit << 8);
			}
			int distance = zPos[unit] - zPos[0];
			if (distance < 0) {
				distance = -distance;
			}
			// Ranking is by absolute distance; a new nearest rival pushes the old lead down to
			// runner-up.
			if (distance < nearest && deadTimer[unit] == 0) {
				second = nearest;
				runnerIndex = leadIndex;
				nearest = distance;
				leadIndex = unit;
			}
			if (distance < second && deadTimer[unit] == 0 && unit != leadIndex) {
				second = distance;
				runnerIndex = unit;
			}
		}
		// In hold state 1, each member less than 460 rows ahead runs 2000 faster than the player.
		// Once both pass 450 rows, they form the barrier.
		if (holdState > 0) {
			if (holdState == 1) {
				for (int pair = 0; pair < 2; pair++) {
					if (zPos[holdPair[pair]] < zPos[0] + 117760) {
						speed[holdPair[pair]] = speed[0] + 2000;
					}
				}
				if (zPos[holdPair[0]] >= zPos[0] + 115200 && zPos[holdPair[1]] >= zPos[0] + 115200) {
					holdState = 2;
				}
			} else {
				// Barrier: both members share one z, sit at holdBase and holdBase + 400, and crawl
				// at a tenth of the player's speed. A player with no recoil whose x lies between
				// them, with the barrier no more than 20 rows ahead, takes -14 damage, loses 500
				// speed when at 1000 or more, and gets bonusKind 0.
				zPos[holdPair[0]] = zPos[holdPair[1]];
				for (int pair = 0; pair < 2; pair++) {
					lateral[holdPair[pair]] = holdBase + pair * 400;
					targetLateral[holdPair[pair]] = lateral[holdPair[pair]];
				}
				speed[holdPair[0]] = speed[0] / 10;
				speed[holdPair[1]] = speed[0] / 10;
				if (recoilTimer == 0 && zPos[holdPair[0]] <= zPos[0] + 5120 && xPos[0] >= xPos[holdPair[0]] - 15
						&& xPos[0] <= xPos[holdPair[1]] + 15 && timeStop == 0L) {
					onHit(120, true);
					if (speed[0] >= 1000) {
						speed[0] = speed[0] - 500;
					}
					game.damage(0, -14);
					bonusTimer = 20;
					bonusKind = 0;
				}
				// The hold ends once the pair is 30 rows behind the player, or when either member
				// is crashing.
				if (zPos[holdPair[0]] <= zPos[0] - 7680) {
					holdState = 0;
					speed[holdPair[0]] = speed[0] - 200;
					speed[holdPair[1]] = speed[0] - 500;
				}
			}
			if (deadTimer[holdPair[0]] > 0 || deadTimer[holdPair[1]] > 0) {
				holdState = 0;
			}
		}
		// Outside worlds 1 and 2, a new hold starts once the cooldown is 0 and two living rivals
		// lie between 0 and 1500 rows ahead. The barrier starts at -400 or 0 depending on frame
		// parity. The return only happens with the cooldown already at 0, so it never skips the
		// countdown below.
		if (holdState == 0 && holdCooldown == 0) {
			if (GameCore.world != 1) {
				if (GameCore.world != 2) {
					int[] pair = pickNearest(0, 1500);
					if (pair[1] != 0 && pair[0] != 0) {
						holdPair[0] = pair[0];
						holdPair[1] = pair[1];
						holdBase = -400 + (GameCore.frameCounter & 1) * 400;
						holdState = 1;
						holdCooldown = 600 + GameCore.random(600);
					}
					return;
				}
			}
		}
		if (holdState == 0 && holdCooldown > 0) {
			holdCooldown--;
		}
	}

	// Returns the two living rivals closest ahead within the given distance range.
	public int[] pickNearest(int min, int max) {
		if (guardKey2 != SplashScreen.keyTable[2]) {
			return null;
		}
		// The first pass keeps a running minimum of the distance ahead among living rivals more
		// than min rows ahead, and records the unit when it is under max rows, so pair[0] ends as
		// the nearest rival if that one is in range. The second pass repeats this without pair[0].
		// An entry left at 0 means no unit was found.
		int bestFirst = 10000000;
		int bestSecond = 10000000;
		int[] pair = {0, 0};
		for (int unit = 1; unit < 6; unit++) {
			if (deadTimer[unit] == 0 && zPos[unit] - zPos[0] < bestFirst && zPos[unit] - zPos[0] >> 8 > min) {
				bestFirst = zPos[unit] - zPos[0];
				if (bestFirst >> 8 > min && bestFirst >> 8 < max) {
					pair[0] = unit;
				}
			}
		}
		for (int unit = 1; unit < 6; unit++) {
			if (deadTimer[unit] == 0 && unit != pair[0] && zPos[unit] - zPos[0] < bestSecond
					&& zPos[unit] - zPos[0] >> 8 > min) {
				bestSecond = zPos[unit] - zPos[0];
				if (bestSecond >> 8 > min && bestSecond >> 8 < max) {
					pair[1] = unit;
				}
			}
		}
		return pair;
	}

	public void onHit(int side, boolean playSound) {
		if (guardKey5 != SplashScreen.keyTable[5]) {
			return;
		}
		// Starts a 15-tick recoil towards the sign of side, drops the shield, and shows a burst at
		// the player. Sound 14 plays only when requested.
		recoilTimer = 15;
		recoilDir = side;
		shieldCharge = 0;
		GameCore.spawnBurst(xPos[0], yPos[0] - 28, 1);
		GameCore.spawnParticles(0, xPos[0], yPos[0] - 30, 48, 16, 360, 0, 3);
		if (playSound) {
			game.pendingSound = 14;
		}
	}

	public void decayRecoil() {
		if (guardKey6 != SplashScreen.keyTable[6]) {
			return;
		}
		if (recoilTimer == 0) {
			return;
		}
		// While recoiling, the steer velocity follows velTable times 400, shaking the player;
		// recoilTimer 14 gives -8 * 400 = -3200. The player also slides 10 per tick towards
		// recoilDir, for 150 over the full 15 ticks.
		game.steerVelocity = velTable[recoilTimer] * 400;
		recoilTimer--;
		if (recoilDir > 0) {
			lateral[0] += 10;
		} else if (recoilDir < 0) {
			lateral[0] -= 10;
		}
	}

	// Steers a rival around an obstacle that is just ahead of it.
	private void pushAside(int unit, int obstacle, int halfDepth, int width) {
		if (guardKey1 != SplashScreen.keyTable[1]) {
			return;
		}
		// Stunned rivals are left alone.
		if (stunTimer[unit] > 0) {
			return;
		}
		// Only a rival behind the obstacle and near it is steered. The target is width + 20 past
		// the obstacle on the rival's side, or on the other side when that would reach the road
		// edge. The rival moves a quarter of the way at once and its ram is cancelled. With the
		// obstacle at 0, the rival at 50 and width 120, the target is 140.
		if (zPos[unit] < zPos[obstacle] && isNear(unit, obstacle, halfDepth, width)) {
			if (lateral[obstacle] < lateral[unit]) {
				targetLateral[unit] = lateral[obstacle] + width + 20;
				if (targetLateral[unit] >= game.roadHalfWidth) {
					targetLateral[unit] = lateral[obstacle] - width - 20;
				}
			} else {
				targetLateral[unit] = lateral[obstacle] - width - 20;
				if (targetLateral[unit] <= -game.roadHalfWidth) {
					targetLateral[unit] = lateral[obstacle] + width + 20;
				}
			}
			lateral[unit] += targetLateral[unit] - lateral[unit] >> 2;
			midLateral[unit] = lateral[unit] + (targetLateral[unit] - lateral[unit]) / 2;
			moveTimer[unit] = 20;
			ramTimer[unit] = 0;
		}
	}
}
