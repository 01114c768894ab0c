import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The race: one track, six racers (the player and up to five opponents) and the traffic, hazards
 * and loose obstacles in slots 6..16. The road runs up the screen toward -y; world x is screen x
 * (the camera only moves along y), and world y is minus the distance from the start line. The
 * track rows and actors come from c.dd (see tools/Race.java); RaceScreen drives the frame.
 */
public final class RaceTrack {
    /** Upgrade points to raise a stat from level i to i + 1 (levels 1..8). */
    static byte[] upgradeCosts = { 1, 1, 1, 2, 2, 3, 3, 4 };
    /** The garage's car and variant. */
    static int carType;
    static int carVariant;

    static AnimSprite weaponSprite;
    static AnimSprite effectSprite;
    static AnimSprite shadowSprite;
    static AnimSprite hostAnimation;

    /** Event kind: 0 race to the finish, 1 sixty seconds among obstacles, 2 sixty seconds against five. */
    static int gameMode;
    static RacingCar[] cars = new RacingCar[17];
    /** Weapon level (0..2) of the car being updated or drawn; the player's between frames. */
    static int currentWeaponLevel;
    /** Top speed a nitro adds. */
    static int nitroBonus = MathUtil.toFixed(30);
    /** Share of each section's maximum a repair restores. */
    static int repairShare = MathUtil.ONE / 2;
    /** Damage factor of hits dealt by a car under the rage bonus (bonusType 0). */
    static int attackerBoostFactor = MathUtil.ONE * 2;
    /** Damage factor of hits taken by a car under the armour bonus (bonusType 3). */
    static int defenseFactor = MathUtil.ONE / 2;
    /** Time the player's item last became ready (RacingCar stamps it); the HUD flashes after it. */
    static long itemReadyTime;

    static int scoreTotal;
    /** Score by tier; rows 2..10 are the results table. */
    static int[] scoreByTier = new int[11];
    private static final int TIER_LIGHT = 2;
    private static final int TIER_HEAVY = 3;
    private static final int TIER_WEAPON = 4;
    private static final int TIER_WRECKS = 5;
    private static final int TIER_TRAFFIC = 6;
    private static final int TIER_OBSTACLES = 7;
    private static final int TIER_PICKUPS = 8;
    private static final int TIER_SPEED = 9;
    private static final int TIER_PLACE = 10;

    /** 0 follows cameraPoint, 1 follows cameraTarget, 2 is held by an item (RacingCar sets cameraPosition). */
    static int cameraMode;
    static RacingCar cameraTarget;
    /** World point at the middle of the screen. */
    static int[] cameraPosition = new int[2];
    /** The same point as last used for drawing; item 6 clears cars around it. */
    static int[] screenCenter = new int[2];
    private static int[] cameraPoint;
    private static int[] cameraOffset = new int[2];
    /** The followed car is shown this far below the middle of the screen. */
    private static final int LOOK_AHEAD = MathUtil.toFixed(80);

    // Track data from c.dd.
    private static final int ROW = 32;
    private static int[] trackOffsets;
    private static int loadedTrack = -1;
    private static int modelsTrack = -1;
    private static int track;
    private static int rows;
    private static int finishDistance;
    private static int groundColour;
    private static int roadColour;
    private static int kerbColour;
    private static int trafficCount;
    private static short[] roadCentre;
    private static short[] roadHalf;
    private static byte[] actorIds;
    private static short[] actorX;
    private static int[] actorDistance;
    private static boolean[] actorGone;
    private static int actorCount;

    // Car states.
    private static final int FREE = 0;
    private static final int RACING = 1;
    private static final int FINISHED = 2;
    private static final int WRECKED = 3;
    private static int[] carState = new int[17];
    private static int[] finishPlace = new int[17];
    private static int finishCount;
    private static int racerCount;
    private static int[] weaponLevel = new int[17];
    private static int[] steerRate = new int[17];
    private static int[] aiSpeed = new int[17];
    private static int[] lane = new int[17];
    private static int[] aiTimer = new int[17];
    private static int[] nitroTimer = new int[17];
    private static int[] lastSurfaceActor = new int[17];
    private static int[] dustTimer = new int[17];
    private static int[] wreckTime = new int[17];
    private static int[] playerHitTime = new int[17];
    private static int[] healthSum = new int[17];
    private static boolean[] hitThisFrame = new boolean[17];
    private static int[][] rowAnchor = new int[17][2];
    private static int skill;

    // Player input.
    private static int steerDirection;
    private static boolean braking;
    private static boolean running;
    private static int status;
    private static boolean paused;
    private static long pauseStart;

    // Timer (ms).
    private static boolean timerDown;
    private static boolean timerRunning;
    private static int timerMs;
    private static int raceMs;

    // Scoring.
    private static int bonusMs;
    private static int speedMs;
    private static int checkpointCount;
    private static int nextCheckpoint;
    private static boolean placingAwarded;
    private static int scoreScale;

    // Pools: traffic in car slots 6..16, loose obstacles, score pop-ups.
    private static short[] trafficList = ResourceReader.createList(11);
    private static int trafficTimer;
    private static final int OBSTACLES = 16;
    private static short[] obstacleList = ResourceReader.createList(OBSTACLES);
    private static RigidBody[] obstacles = new RigidBody[OBSTACLES];
    private static int[] obstacleActor = new int[OBSTACLES];
    private static boolean[] obstacleScored = new boolean[OBSTACLES];
    private static int obstacleTimer;
    private static final int POPUPS = 8;
    private static short[] popupList = ResourceReader.createList(POPUPS);
    private static int[][] popupPos = new int[POPUPS][2];
    private static int[] popupValue = new int[POPUPS];
    private static int[] popupAge = new int[POPUPS];

    private static RigidBody actorBox = new RigidBody();
    private static int[] contactCorners = new int[4];
    private static int[][] contactNormals = new int[4][2];
    private static int[] contactDepths = new int[4];
    private static int[] road = new int[2];
    private static byte[] damageStates = new byte[6];

    private static final int STEER = MathUtil.toFixed(90);
    /** The hard turn of keys 1 and 3: the four sprite steps the car leans while the key is held. */
    private static final int HARD_TURN = MathUtil.toFixed(64);
    private static final int ROLL_LOSS = MathUtil.ONE / 100;
    private static final int NITRO_MS = 2500;
    private static final int BONUS_MS = 8000;

    /**
     * Reads the track table that follows the car stats in c.dd: a count and each track's offset.
     */
    static void readTrackHeader(DataInputStream in) throws IOException {
        int count = in.readByte();
        trackOffsets = new int[count];
        for (int i = 0; i < count; i++) {
            trackOffsets[i] = in.readInt();
        }
    }

    /**
     * Reads one track's block from c.dd: rows, colours, road shape and actors.
     */
    private static void loadTrack(int trackIndex) throws IOException {
        DataInputStream in = ResourceReader.openResource("c.dd");
        ResourceReader.skipFully(trackOffsets[trackIndex]);
        rows = in.readShort();
        finishDistance = in.readShort() * ROW;
        groundColour = in.readInt();
        roadColour = in.readInt();
        kerbColour = in.readInt();
        trafficCount = in.readByte();
        roadCentre = new short[rows];
        roadHalf = new short[rows];
        for (int i = 0; i < rows; i++) {
            roadCentre[i] = (short)in.readUnsignedByte();
        }
        for (int i = 0; i < rows; i++) {
            roadHalf[i] = (short)in.readUnsignedByte();
        }
        actorCount = in.readShort();
        actorIds = new byte[actorCount];
        actorX = new short[actorCount];
        actorDistance = new int[actorCount];
        actorGone = new boolean[actorCount];
        for (int i = 0; i < actorCount; i++) {
            actorIds[i] = in.readByte();
            actorX[i] = in.readShort();
            actorDistance[i] = in.readUnsignedShort();
        }
        in.close();
        loadedTrack = trackIndex;
    }

    /**
     * Releases the race's sprites and models.
     */
    static void reset() {
        RacingCar.releaseAssets();
        ActorData.unloadAll();
        weaponSprite = null;
        effectSprite = null;
        shadowSprite = null;
        hostAnimation = null;
        modelsTrack = -1;
    }

    static void setGameMode(int event) {
        gameMode = event % 3;
    }

    /**
     * Sets up a race. level is the event (lowered on retries) and sets the opponents' skill; the
     * track is the current event's (eventData's sixth byte from the end) and playerData holds the
     * car's five upgrade levels (speed, acceleration, handling, armour, weapons).
     */
    static void startRace(int level, int carSlot, byte[] playerData, byte[] eventData, int opponents) {
        int event = eventData[eventData.length - 6];
        track = Math.max(0, Math.min(trackOffsets.length - 1, event / 3));
        skill = Math.max(0, Math.min(17, level));
        try {
            if (loadedTrack != track) {
                loadTrack(track);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (weaponSprite == null) {
            weaponSprite = Main.loadSprite("weapon.ajo");
            effectSprite = Main.loadSprite("effect.ajo");
            shadowSprite = Main.loadSprite("shadow.ajo");
            hostAnimation = Main.loadSprite("host.ajo");
        }
        RacingCar.loadAssets();
        if (modelsTrack != track) {
            ActorData.unloadAll();
            ActorData.markRequired(actorIds, actorCount);
            // The hazards, the obstacles spawnObstacle places and the roadblock truck.
            ActorData.markRequired(new byte[] { 45, 49, 50, 52, 53, 54, 55, 56, 57, 58 }, 10);
            ActorData.loadAll();
            modelsTrack = track;
        }
        scoreScale = 4 + track;
        for (int i = 0; i < actorCount; i++) {
            actorGone[i] = false;
        }
        for (int i = 0; i < 17; i++) {
            if (cars[i] == null) {
                cars[i] = new RacingCar(new int[2], 0, 0, 0);
            }
            carState[i] = FREE;
            finishPlace[i] = 0;
            lastSurfaceActor[i] = -1;
            dustTimer[i] = 0;
            nitroTimer[i] = 0;
            playerHitTime[i] = -100000;
        }
        racerCount = 1 + opponents;
        int[] pos = ResourceReader.pushFrame();
        for (int i = 0; i < racerCount; i++) {
            // Two columns, three rows; the player starts at the back.
            int grid = racerCount - 1 - i;
            pos[0] = MathUtil.toFixed(120 + ((grid & 1) == 0 ? -28 : 28));
            pos[1] = MathUtil.toFixed(-140 + (grid >> 1) * 56 + (grid & 1) * 20);
            cars[i].resetCar(pos, MathUtil.SPRITE_ANGLE_BASE & (MathUtil.FULL_ANGLE - 1), i == 0 ? carSlot : opponentCarType(i, carSlot));
            carState[i] = RACING;
            lane[i] = MathUtil.toFixed(GameCanvas.randomInRange(-50, 50)) / 100;
            weaponLevel[i] = skill / 6;
            steerRate[i] = STEER;
            // Opponents run at 78% of top speed on the first event, up to 100% on the last.
            aiSpeed[i] = (int)MathUtil.mul(cars[i].getTopSpeed(), MathUtil.ONE * (78 + skill + skill / 4) / 100);
            aiTimer[i] = GameCanvas.randomBelow(1000);
        }
        ResourceReader.popFrame();
        applyUpgrades(cars[0], playerData);
        trafficList = ResourceReader.createList(11);
        obstacleList = ResourceReader.createList(OBSTACLES);
        popupList = ResourceReader.createList(POPUPS);
        trafficTimer = 0;
        obstacleTimer = 0;
        RacingCar.roadblockActive = false;
        RacingCar.steerInput = 0;
        finishCount = 0;
        steerDirection = 0;
        braking = false;
        running = false;
        status = 0;
        paused = false;
        clearTimers();
        clearRace();
        currentWeaponLevel = weaponLevel[0];
        setCameraVehicle(cars[0]);
        snapCamera();
    }

    /** Opponents take the car slots other than the player's, in turn. */
    private static int opponentCarType(int i, int carSlot) {
        int type = (i - 1) % 4;
        return type >= carSlot ? type + 1 : type;
    }

    /**
     * The garage levels (1..8): speed adds to the top speed, acceleration to the pull, handling
     * to the steering, armour to every section and weapons picks the weapon level.
     */
    private static void applyUpgrades(RacingCar car, byte[] levels) {
        car.topSpeed += MathUtil.toFixed(3) * (levels[0] - 1);
        car.acceleration += car.acceleration * (levels[1] - 1) / 7;
        steerRate[0] = STEER + STEER * (levels[2] - 1) / 10;
        car.addHealth(MathUtil.toFixed(10) * (levels[3] - 1));
        weaponLevel[0] = (levels[4] - 1) * 3 / 8;
    }

    /**
     * Sets the number of checkpoints spread over the distance the race can cover; each one passed
     * adds to the speed bonus. 0 means none.
     */
    static void initCheckpoints(int count) {
        checkpointCount = count;
        nextCheckpoint = 0;
    }

    private static int checkpointDistance(int k) {
        return (k + 1) * (rows * ROW - 1200) / (checkpointCount + 1);
    }

    static void clearTimers() {
        timerMs = 0;
        timerRunning = false;
        timerDown = false;
        raceMs = 0;
    }

    /**
     * Starts the race clock: counting down from ms, or up from 0.
     */
    static void startTimer(boolean countDown, long ms) {
        timerDown = countDown;
        timerMs = (int)ms;
        timerRunning = true;
    }

    static void updateTimer(int ms) {
        if (!timerRunning || paused) {
            return;
        }
        raceMs += ms;
        if (timerDown) {
            timerMs = Math.max(0, timerMs - ms);
        } else {
            timerMs += ms;
        }
    }

    static boolean isTimerExpired() {
        return timerDown && timerRunning && timerMs <= 0;
    }

    /**
     * Clears the scores for a new start; the lights are out once startTimer runs.
     */
    static void clearRace() {
        for (int i = 0; i < 11; i++) {
            scoreByTier[i] = 0;
        }
        scoreTotal = 0;
        speedMs = 0;
        bonusMs = 0;
        placingAwarded = false;
        nextCheckpoint = 0;
    }

    /**
     * Puts the player back to racing: the lights are out.
     */
    static void resetStatus() {
        status = 0;
        running = true;
        for (int i = 0; i < 17; i++) {
            healthSum[i] = sumHealth(cars[i]);
        }
    }

    static void setBraking(boolean brake) {
        braking = brake;
    }

    /** 0 straight, 1 steer left, 2 steer right. */
    static void setSteerDirection(int direction) {
        steerDirection = direction;
    }

    /**
     * A timed bonus on the player's car: 2 is the nitro, 0 the rage and 3 the armour.
     */
    static void startPlayerBonus(int type) {
        RacingCar car = cars[0];
        if (carState[0] != RACING) {
            return;
        }
        car.applyBonus(type, ticksOf(type == 2 ? NITRO_MS : BONUS_MS));
        if (type != 2) {
            bonusMs = BONUS_MS;
        }
    }

    /** 0 racing, 1 finished, 2 wrecked. */
    static int currentVehicleStatus() {
        return status;
    }

    static int currentPlayerIndex() {
        return 0;
    }

    static RacingCar vehicleAt(int i) {
        return cars[i];
    }

    static RacingCar carAt(int i) {
        return cars[i];
    }

    /** True for a car in play: racing or past the finish, not wrecked or unused. */
    static boolean isActive(RacingCar car) {
        for (int i = 0; i < 17; i++) {
            if (cars[i] == car) {
                return carState[i] == RACING || carState[i] == FINISHED;
            }
        }
        return false;
    }

    static void setVehicleCrashed(int i) {
        for (int j = 0; j < 6; j++) {
            cars[i].health[j] = 0;
        }
        cars[i].updateDamageLevels();
        if (carState[i] == RACING || carState[i] == FINISHED) {
            wreck(i);
        }
    }

    /**
     * The player's placing, 1..6: cars that finished earlier, then cars still running further up
     * the road; wrecked opponents count behind.
     */
    static int playerPlace() {
        return placeOf(currentPlayerIndex());
    }

    /** Distance from the start line in whole pixels. */
    private static int distanceOf(RacingCar car) {
        return -MathUtil.fromFixed(car.position[1]);
    }

    // ---- camera ----

    static void setCameraVehicle(RacingCar car) {
        cameraTarget = car;
        cameraMode = 1;
    }

    /** The point the camera follows for its car. */
    static void computeCameraPosition(int[] out) {
        MathUtil.copy(cameraTarget.position, out);
    }

    /** Follows a free point (the intro's pan) instead of the car. */
    static void setCameraPoint(int[] point) {
        cameraPoint = point;
        cameraMode = 0;
    }

    /** Puts the camera on its target at once. */
    static void snapCamera() {
        getViewCenter(cameraPosition);
        MathUtil.copy(cameraPosition, screenCenter);
    }

    /** Where the camera looks when nothing shakes it: its point or car, shown low on the screen. */
    static int[] getViewCenter(int[] out) {
        if (cameraMode == 0 && cameraPoint != null) {
            MathUtil.copy(cameraPoint, out);
        } else {
            MathUtil.copy(cameraTarget.position, out);
        }
        out[0] = ViewportBounds.getLargeHalfWidth();
        out[1] -= LOOK_AHEAD;
        return out;
    }

    static void updateCamera() {
        if (paused) {
            return;
        }
        if (cameraMode != 2) {
            int[] view = getViewCenter(ResourceReader.pushFrame());
            // The camera closes most of the gap each frame, so it sits just behind a fast car.
            cameraPosition[0] += (view[0] - cameraPosition[0]) / 2;
            cameraPosition[1] += (view[1] - cameraPosition[1]) * 3 / 4;
            ResourceReader.popFrame();
        }
        MathUtil.copy(cameraPosition, screenCenter);
    }

    /** The offset from world to screen: screen = world + offset. */
    static void computeCameraOffset(int[] out) {
        out[0] = ViewportBounds.getLargeHalfWidth() - cameraPosition[0];
        out[1] = ViewportBounds.getLargeHalfHeight() - cameraPosition[1];
    }

    static void startPause() {
        if (!paused) {
            paused = true;
            pauseStart = System.currentTimeMillis();
        }
    }

    /**
     * Ends the pause; the wall-clock stamps the HUD reads move on by the time it lasted.
     */
    static void stopPause() {
        if (paused) {
            paused = false;
            long gap = System.currentTimeMillis() - pauseStart;
            RaceScreen.rechargeTime += gap;
            itemReadyTime += gap;
            GameState.requestTimerReset();
        }
    }

    // ---- the road ----

    /** Road centre and half width (fixed px) at a distance (fixed px) from the start line. */
    private static int[] roadAt(int distance, int[] out) {
        int row = (distance / ROW) >> 16;
        int frac = (distance - MathUtil.toFixed(row * ROW)) / ROW;
        if (row < 0) {
            row = 0;
            frac = 0;
        } else if (row >= rows - 1) {
            row = rows - 2;
            frac = MathUtil.ONE;
        }
        out[0] = MathUtil.toFixed(roadCentre[row]) + (roadCentre[row + 1] - roadCentre[row]) * frac;
        out[1] = MathUtil.toFixed(roadHalf[row]) + (roadHalf[row + 1] - roadHalf[row]) * frac;
        return out;
    }

    /** Index of the first actor at or past a distance in px (the actors are sorted). */
    private static int firstActor(int distance) {
        int lo = 0;
        int hi = actorCount;
        while (lo < hi) {
            int mid = (lo + hi) >> 1;
            if (actorDistance[mid] < distance) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    /** Road centre and half width at each car, for the drivers and the walls. */
    static void computeRowAnchors() {
        for (int i = 0; i < 17; i++) {
            if (carState[i] != FREE) {
                roadAt(-cars[i].position[1], rowAnchor[i]);
            }
        }
    }

    // ---- the frame ----

    /**
     * Moves every car one step and resolves the collisions: the road walls, the solid scenery,
     * loose obstacles and the cars against each other; then pick-ups, surfaces and hazard pads,
     * and the damage this did.
     */
    static void updateRace(int elapsed) {
        if (paused || rows == 0) {
            return;
        }
        // A frame of a whole time unit or more is split so fast cars do not pass through walls.
        int steps = 1 + GameState.getScaledElapsed();
        for (int s = 0; s < steps; s++) {
            step(elapsed / steps);
        }
        checkDamage();
        currentWeaponLevel = weaponLevel[0];
    }

    private static void step(int elapsed) {
        for (int i = 0; i < 17; i++) {
            hitThisFrame[i] = false;
            if (carState[i] == FREE) {
                continue;
            }
            RacingCar car = cars[i];
            int loss = ROLL_LOSS;
            if (dustTimer[i] > 0) {
                loss += MathUtil.ONE / 20;
            }
            if (carState[i] == WRECKED) {
                loss = MathUtil.ONE / 6;
            }
            currentWeaponLevel = weaponLevel[i];
            car.update(elapsed, loss);
            car.updateItems(elapsed);
        }
        for (int i = 0; i < 17; i++) {
            if (carState[i] == FREE) {
                continue;
            }
            RacingCar car = cars[i];
            hitWalls(car);
            hitActors(i);
            hitObstacles(i);
            for (int j = i + 1; j < 17; j++) {
                if (carState[j] != FREE && car.overlaps(cars[j])
                        && car.bounceOffMoving(cars[j], MathUtil.RESTITUTION, MathUtil.RESTITUTION)) {
                    hitThisFrame[i] = true;
                    hitThisFrame[j] = true;
                    if (i == 0) {
                        playerHitTime[j] = raceMs;
                    }
                    car.playEffect(4);
                    cars[j].playEffect(4);
                }
            }
        }
    }

    /**
     * Corners past the road edges push back through resolveWallContacts, one contact per corner
     * with the normal pointing back onto the road.
     */
    private static void hitWalls(RacingCar car) {
        boolean any = false;
        for (int k = 0; k < 4; k++) {
            int x = car.position[0] + car.corners[k][0];
            int y = car.position[1] + car.corners[k][1];
            roadAt(-y, road);
            int left = road[0] - road[1];
            int right = road[0] + road[1];
            contactCorners[k] = -1;
            if (x < left) {
                contactCorners[k] = k;
                MathUtil.set(MathUtil.ONE, 0, contactNormals[k]);
                contactDepths[k] = left - x;
                any = true;
            } else if (x > right) {
                contactCorners[k] = k;
                MathUtil.set(-MathUtil.ONE, 0, contactNormals[k]);
                contactDepths[k] = right - x;
                any = true;
            }
        }
        if (any) {
            if (car.resolveWallContacts(contactCorners, contactNormals, contactDepths)) {
                car.playEffect(3);
            }
            // A car pushed right through the wall is put back on the road.
            roadAt(-car.position[1], road);
            int limit = road[1] - car.halfSize[1];
            if (car.position[0] < road[0] - limit - MathUtil.toFixed(24)) {
                car.position[0] = road[0] - limit;
            } else if (car.position[0] > road[0] + limit + MathUtil.toFixed(24)) {
                car.position[0] = road[0] + limit;
            }
            car.updateTransforms();
        }
    }

    /**
     * The track actors near car i: fixed solid pieces push it back, loose ones become obstacles,
     * and the player meets pick-ups, surfaces and hazard pads.
     */
    private static void hitActors(int i) {
        RacingCar car = cars[i];
        int distance = distanceOf(car);
        int reach = MathUtil.fromFixed(car.halfSize[0]) + 48;
        for (int a = firstActor(distance - reach); a < actorCount && actorDistance[a] <= distance + reach; a++) {
            if (actorGone[a]) {
                continue;
            }
            int id = actorIds[a];
            if (!ActorData.isSolid(id)) {
                continue;
            }
            int[] half = ActorData.getHalfSize(id);
            int[] pos = ResourceReader.pushFrame();
            MathUtil.set(MathUtil.toFixed(actorX[a]), MathUtil.toFixed(-actorDistance[a]), pos);
            actorBox.reset(0, pos, 0, half);
            ResourceReader.popFrame();
            if (!car.intersects(actorBox)) {
                continue;
            }
            if (id >= 38 && id <= 41) {
                if (carState[i] == RACING && pickUp(i, id)) {
                    actorGone[a] = true;
                }
            } else if (id >= 42 && id <= 44) {
                if (lastSurfaceActor[i] != a) {
                    lastSurfaceActor[i] = a;
                    onSurface(car, i, id - 42);
                }
            } else if (id == 45 || id == 52) {
                if (i == 0 && carState[0] == RACING) {
                    actorGone[a] = true;
                    if (id == 45) {
                        RacingCar.startCountdown(MathUtil.fromFixed(car.position[0]), MathUtil.fromFixed(car.position[1]));
                    } else {
                        RacingCar.startRoadblock();
                    }
                }
            } else if (ActorData.getMass(id) > 0) {
                int o = addObstacle(id, actorBox.position);
                if (o >= 0) {
                    actorGone[a] = true;
                }
            } else if (car.bounceOffFixed(actorBox, MathUtil.RESTITUTION, MathUtil.RESTITUTION)) {
                car.playEffect(3);
                hitThisFrame[i] = true;
            }
        }
    }

    /**
     * A pick-up box: 38 a weapon, 39 a repair, 40 a nitro, 41 the rage or the armour bonus.
     * Opponents take only the first four items, none that works the camera, wrecks outright or
     * clears the screen. Returns true when taken.
     */
    private static boolean pickUp(int i, int id) {
        RacingCar car = cars[i];
        if (id == 38) {
            int item = GameCanvas.randomBelow(7);
            if (i != 0 && item > 3) {
                item = GameCanvas.randomBelow(4);
            }
            if (car.getItemType() != -1) {
                car.setItemType(-1);
            }
            car.setItemType(item);
        } else if (id == 39) {
            car.applyBonus(1, 0);
            car.updateDamageLevels();
            car.playEffect(6);
        } else if (id == 40) {
            car.applyBonus(2, ticksOf(NITRO_MS));
            car.playEffect(6);
        } else {
            car.applyBonus(GameCanvas.randomBelow(2) == 0 ? 0 : 3, ticksOf(BONUS_MS));
            car.playEffect(6);
            if (i == 0) {
                bonusMs = BONUS_MS;
            }
        }
        if (i == 0) {
            addScore(TIER_PICKUPS, 100, car.position);
        }
        return true;
    }

    /**
     * Road surfaces: ice (0) takes the grip and the car skids, oil (1) spins it, dust (2) slows it.
     */
    private static void onSurface(RacingCar car, int i, int kind) {
        car.playEffect(kind);
        if (kind == 0) {
            car.startSkid();
            car.angularVelocity += MathUtil.toFixed(GameCanvas.randomInRange(-12, 12));
        } else if (kind == 1) {
            car.angularVelocity += MathUtil.toFixed(GameCanvas.randomBelow(2) == 0 ? -40 : 40);
        } else {
            dustTimer[i] = 1500;
        }
    }

    /** A loose obstacle put on the road at pos (fixed), at rest; -1 when the pool is full. */
    private static int addObstacle(int id, int[] pos) {
        if (!ResourceReader.hasFree(obstacleList)) {
            return -1;
        }
        int o = ResourceReader.allocate(obstacleList);
        if (obstacles[o] == null) {
            obstacles[o] = new RigidBody();
        }
        int[] half = ActorData.getHalfSize(id);
        obstacles[o].reset(ActorData.getMass(id), pos, 0, half);
        obstacleActor[o] = id;
        obstacleScored[o] = false;
        return o;
    }

    private static void hitObstacles(int i) {
        RacingCar car = cars[i];
        for (int o = obstacleList[ResourceReader.usedHeadSlot(obstacleList)]; o != -1; o = obstacleList[o]) {
            RigidBody ob = obstacles[o];
            if (car.intersects(ob) && car.bounceOffMoving(ob, MathUtil.RESTITUTION, MathUtil.RESTITUTION)) {
                if (i == 0 && !obstacleScored[o]) {
                    obstacleScored[o] = true;
                    addScore(TIER_OBSTACLES, ActorData.getMass(obstacleActor[o]) > MathUtil.toFixed(10) ? 150 : 60, ob.position);
                }
            }
        }
    }

    /**
     * Damage since the last frame: what the player did to other cars scores, and a car with
     * every section at 0 is wrecked.
     */
    private static void checkDamage() {
        for (int i = 0; i < 17; i++) {
            if (carState[i] == FREE) {
                continue;
            }
            RacingCar car = cars[i];
            car.updateDamageLevels();
            int sum = sumHealth(car);
            int lost = healthSum[i] - sum;
            healthSum[i] = sum;
            if (i != 0 && lost > 0 && carState[i] != WRECKED) {
                // Hits from the player's ram, or from its item while it is in use: a point per
                // unit of health taken, twice that for a heavy ram; traffic has its own row.
                boolean rammed = playerHitTime[i] == raceMs;
                if (rammed || (!hitThisFrame[i] && cars[0].powerupCooldown > 0)) {
                    playerHitTime[i] = raceMs;
                    int points = Math.max(1, MathUtil.fromFixed(lost));
                    if (i >= racerCount) {
                        addScore(TIER_TRAFFIC, points, car.position);
                    } else if (!rammed) {
                        addScore(TIER_WEAPON, points, car.position);
                    } else if (points < 15) {
                        addScore(TIER_LIGHT, points, car.position);
                    } else {
                        addScore(TIER_HEAVY, points * 2, car.position);
                    }
                }
            }
            if (sum == 0 && (carState[i] == RACING || carState[i] == FINISHED)) {
                wreck(i);
            }
        }
    }

    private static int sumHealth(RacingCar car) {
        int sum = 0;
        for (int j = 0; j < 6; j++) {
            sum += car.health[j];
        }
        return sum;
    }

    /**
     * A wrecked car stops racing and stays on the road as a wreck; a wreck the player caused in
     * the last three seconds scores.
     */
    private static void wreck(int i) {
        carState[i] = WRECKED;
        wreckTime[i] = raceMs;
        cars[i].playEffect(5);
        if (i == 0) {
            status = 2;
        } else if (raceMs - playerHitTime[i] < 3000) {
            addScore(i >= racerCount ? TIER_TRAFFIC : TIER_WRECKS, i >= racerCount ? 300 : 600, cars[i].position);
        }
    }

    /**
     * The drivers: the player's keys, the opponents' steering, speed, overtaking, ramming and
     * items, and the traffic keeping to its lane.
     */
    static void updateVehicles() {
        if (paused || !running) {
            return;
        }
        for (int i = 0; i < 17; i++) {
            if (carState[i] != RACING && !(carState[i] == FINISHED && i != 0)) {
                continue;
            }
            RacingCar car = cars[i];
            if (i == 0) {
                drivePlayer(car);
            } else if (i < racerCount) {
                driveOpponent(i, car);
            } else if (car.carType == 6) {
                int targetX = rowAnchor[i][0] + (int)MathUtil.mul(lane[i], rowAnchor[i][1] - MathUtil.toFixed(20));
                steerTo(i, car, avoid(car, targetX, distanceOf(car), 120, rowAnchor[i]), 120);
                if (car.speed < aiSpeed[i]) {
                    car.accelerate();
                }
            }
        }
    }

    private static void drivePlayer(RacingCar car) {
        // The item is in use or cooling down: not ready until RacingCar says so again.
        if (car.isItemReady() && car.powerupCooldown > 0) {
            car.setItemReady(false);
        }
        if (braking) {
            car.decelerate();
        } else {
            car.accelerate();
        }
        if (steerDirection == 1) {
            car.steerLeft(steerRate[0]);
        } else if (steerDirection == 2) {
            car.steerRight(steerRate[0]);
        }
        // Keys 1 and 3, the side swipe: the car leans while held, and on release it turns hard,
        // skids and for a second hits twice as hard. The bonus ending starts the key's cool-down.
        if (RacingCar.steerInput == -2 || RacingCar.steerInput == 2) {
            car.heading = MathUtil.normalizeAngle(car.heading + (RacingCar.steerInput < 0 ? -HARD_TURN : HARD_TURN));
            car.updateTransforms();
            car.startSkid();
            car.applyBonus(0, ticksOf(1000));
            RacingCar.steerInput = 0;
        }
    }

    private static void driveOpponent(int i, RacingCar car) {
        RacingCar player = cars[0];
        int distance = distanceOf(car);
        int look = 90 + MathUtil.fromFixed(car.speed);
        int[] ahead = roadAt(MathUtil.toFixed(distance + look), road);
        int targetX = ahead[0] + (int)MathUtil.mul(lane[i], ahead[1] - MathUtil.toFixed(20));
        // Overtake: a car just ahead in the same lane sends this one to the other side.
        for (int j = 0; j < 17; j++) {
            if (j != i && carState[j] != FREE) {
                int dy = distanceOf(cars[j]) - distance;
                int dx = MathUtil.fromFixed(cars[j].position[0] - car.position[0]);
                if (dy > 0 && dy < 110 && dx > -34 && dx < 34) {
                    lane[i] = dx > 0 ? -MathUtil.ONE / 2 : MathUtil.ONE / 2;
                }
            }
        }
        // Ram the player now and then when alongside.
        int playerGap = distanceOf(player) - distance;
        if (carState[0] == RACING && playerGap > -20 && playerGap < 80 && aiTimer[i] < 1500 + skill * 100) {
            // Aim where the player will be a moment from now.
            int[] velocity = player.getVelocity(ResourceReader.pushFrame());
            targetX = player.position[0] + velocity[0] / 2;
            ResourceReader.popFrame();
        }
        aiTimer[i] = (aiTimer[i] + msOf(GameState.getElapsed())) % 5000;
        steerTo(i, car, avoid(car, targetX, distance, look, ahead), look);
        // Rubber band: opponents far behind the player push past their top speed, far ahead
        // they ease off.
        int targetSpeed = aiSpeed[i];
        if (playerGap < -600) {
            targetSpeed -= MathUtil.toFixed(10);
        }
        if (car.speed < targetSpeed) {
            car.accelerate();
        } else if (playerGap > 500) {
            car.boostSpeed(car.acceleration / 2);
        }
        if (nitroTimer[i] > 0) {
            nitroTimer[i] -= msOf(GameState.getElapsed());
        } else if (playerGap > 250 && GameCanvas.randomBelow(40) < 1 + skill / 4) {
            car.applyBonus(2, ticksOf(NITRO_MS));
            nitroTimer[i] = 9000;
        }
        // Items: fire when a car is ahead in reach (or close by for the ring and the blade).
        if (car.getItemType() != -1 && car.powerupCooldown == 0) {
            for (int j = 0; j < 17; j++) {
                if (j != i && isActive(cars[j])) {
                    int dy = distanceOf(cars[j]) - distance;
                    int dx = MathUtil.fromFixed(cars[j].position[0] - car.position[0]);
                    int item = car.getItemType();
                    boolean near = dy > -40 && dy < 40 && dx > -40 && dx < 40;
                    boolean inFront = dy > 20 && dy < 140 && dx > -24 && dx < 24;
                    if ((item == 2 || item == 5) ? near : inFront) {
                        car.triggerPowerup();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Moves a driver's aim (fixed x) around the solid pieces, loose obstacles and roadblock
     * trucks on its way up to look px ahead; road is the road where it aims.
     */
    private static int avoid(RacingCar car, int targetX, int distance, int look, int[] road) {
        int x = MathUtil.fromFixed(targetX);
        int cx = MathUtil.fromFixed(car.position[0]);
        for (int a = firstActor(distance + 10); a < actorCount && actorDistance[a] <= distance + look; a++) {
            int id = actorIds[a];
            if (!actorGone[a] && ActorData.isSolid(id) && (id < 38 || id > 41) && id != 45 && id != 52) {
                x = around(x, cx, actorX[a], MathUtil.fromFixed(ActorData.getHalfSize(id)[0]), road);
            }
        }
        for (int o = obstacleList[ResourceReader.usedHeadSlot(obstacleList)]; o != -1; o = obstacleList[o]) {
            int obstacleDistance = -MathUtil.fromFixed(obstacles[o].position[1]);
            if (obstacleDistance > distance + 10 && obstacleDistance < distance + look) {
                x = around(x, cx, MathUtil.fromFixed(obstacles[o].position[0]), MathUtil.fromFixed(obstacles[o].halfSize[0]), road);
            }
        }
        for (int j = 6; j < 17; j++) {
            int carDistance = distanceOf(cars[j]);
            if (carState[j] != FREE && cars[j] != car && carDistance > distance + 10 && carDistance < distance + look) {
                x = around(x, cx, MathUtil.fromFixed(cars[j].position[0]), MathUtil.fromFixed(cars[j].halfSize[cars[j].carType == 7 ? 0 : 1]), road);
            }
        }
        return MathUtil.toFixed(x);
    }

    /** An aim x that passes a thing at objectX (half width halfWidth) on the side with more road. */
    private static int around(int x, int cx, int objectX, int halfWidth, int[] road) {
        int clear = halfWidth + 22;
        if (x > objectX - clear && x < objectX + clear) {
            int left = objectX - clear;
            int right = objectX + clear;
            int roomLeft = left - MathUtil.fromFixed(road[0] - road[1]);
            int roomRight = MathUtil.fromFixed(road[0] + road[1]) - right;
            // Keep to the side the car is on when both have room.
            if (roomLeft > 10 && (roomRight <= 10 || cx < objectX)) {
                return left;
            }
            return right;
        }
        return x;
    }

    /** Turns car i toward a point targetX (fixed), look px further up the road. */
    private static void steerTo(int i, RacingCar car, int targetX, int look) {
        int[] toTarget = ResourceReader.pushFrameFrom(car.position);
        MathUtil.set(targetX - toTarget[0], -MathUtil.toFixed(look), toTarget);
        int diff = MathUtil.angleDiff(MathUtil.angleOf(toTarget), car.heading);
        ResourceReader.popFrame();
        // Full lock from 24 units off, less below.
        int amount = (int)MathUtil.mul(steerRate[i], Math.min(MathUtil.ONE, Math.abs(diff) / 24));
        if (diff > MathUtil.ONE) {
            car.steerRight(amount);
        } else if (diff < -MathUtil.ONE) {
            car.steerLeft(amount);
        }
    }

    /**
     * Keeps the track's traffic on the road ahead: a car appears above the screen now and then,
     * and cars left far behind are taken off.
     */
    static void updateTraffic(int elapsed) {
        if (paused) {
            return;
        }
        int ms = msOf(elapsed);
        int bottom = MathUtil.fromFixed(-cameraPosition[1]) - 260;
        int prev = ResourceReader.usedHeadSlot(trafficList);
        int onRoad = 0;
        for (int k = trafficList[prev]; k != -1; k = trafficList[prev]) {
            int slot = 6 + k;
            if (distanceOf(cars[slot]) < bottom || (carState[slot] == WRECKED && raceMs - wreckTime[slot] > 8000)) {
                carState[slot] = FREE;
                ResourceReader.freeAfter(trafficList, prev);
            } else {
                onRoad++;
                prev = k;
            }
        }
        trafficTimer -= ms;
        if (trafficTimer <= 0 && onRoad < trafficCount && running) {
            trafficTimer = 1200 + GameCanvas.randomBelow(2000);
            int distance = distanceOf(cars[0]) + 420 + GameCanvas.randomBelow(200);
            // Later tracks send a roadblock truck now and then.
            addTraffic(distance, GameCanvas.randomBelow(12) < track ? 7 : 6);
        }
    }

    /** Puts a traffic car (6) or a roadblock truck (7) on the road at a distance. */
    private static void addTraffic(int distance, int type) {
        if (!ResourceReader.hasFree(trafficList) || distance > rows * ROW - 100) {
            return;
        }
        int slot = 6 + ResourceReader.allocate(trafficList);
        RacingCar car = cars[slot];
        int[] at = roadAt(MathUtil.toFixed(distance), ResourceReader.pushFrame());
        lane[slot] = MathUtil.toFixed(GameCanvas.randomInRange(-55, 55)) / 100;
        int[] pos = ResourceReader.pushFrame();
        pos[0] = at[0] + (int)MathUtil.mul(lane[slot], at[1] - MathUtil.toFixed(30));
        pos[1] = MathUtil.toFixed(-distance);
        car.resetCar(pos, type == 7 ? 0 : (MathUtil.SPRITE_ANGLE_BASE & (MathUtil.FULL_ANGLE - 1)), type);
        ResourceReader.dropFrames(2);
        if (type == 7) {
            int[] maxHealth = new int[6];
            for (int j = 0; j < 6; j++) {
                maxHealth[j] = MathUtil.toFixed(25);
            }
            car.setMaxHealth(maxHealth);
        }
        carState[slot] = RACING;
        weaponLevel[slot] = 0;
        steerRate[slot] = STEER / 2;
        aiSpeed[slot] = MathUtil.toFixed(24 + GameCanvas.randomBelow(16));
        lastSurfaceActor[slot] = -1;
        dustTimer[slot] = 0;
        playerHitTime[slot] = -100000;
        healthSum[slot] = sumHealth(car);
    }

    /**
     * Event kind 1: a loose obstacle, now and then a roadblock truck or a hazard, appears on the
     * road above the screen.
     */
    static void spawnObstacle(int elapsed) {
        if (paused || !running) {
            return;
        }
        obstacleTimer -= msOf(elapsed);
        if (obstacleTimer > 0) {
            return;
        }
        obstacleTimer = 650 - 40 * track;
        int distance = distanceOf(cars[0]) + 380 + GameCanvas.randomBelow(120);
        int roll = GameCanvas.randomBelow(20);
        if (roll < 2) {
            addTraffic(distance, 7);
        } else if (roll == 2) {
            if (!RacingCar.roadblockActive) {
                RacingCar.startRoadblock();
            }
        } else {
            int[] at = roadAt(MathUtil.toFixed(distance), ResourceReader.pushFrame());
            int[] pos = ResourceReader.pushFrame();
            pos[0] = at[0] + MathUtil.toFixed(GameCanvas.randomInRange(-100, 100)) / 100 * MathUtil.fromFixed(at[1] - MathUtil.toFixed(12));
            pos[1] = MathUtil.toFixed(-distance);
            int[] ids = { 53, 53, 54, 55, 56, 57, 58, 49, 50 };
            addObstacle(ids[GameCanvas.randomBelow(ids.length)], pos);
            ResourceReader.dropFrames(2);
        }
    }

    /**
     * Loose obstacles slide to a stop and are dropped once far behind; dust and wreck timers run.
     */
    static void updateObstacles(int elapsed) {
        if (paused) {
            return;
        }
        int ms = msOf(elapsed);
        int bottom = -cameraPosition[1] - ViewportBounds.getLargeHeight();
        int prev = ResourceReader.usedHeadSlot(obstacleList);
        for (int o = obstacleList[prev]; o != -1; o = obstacleList[prev]) {
            RigidBody ob = obstacles[o];
            ob.velocityToPolar();
            ob.speed = (int)MathUtil.mul(ob.speed, MathUtil.ONE * 7 / 8);
            ob.angularVelocity = (int)MathUtil.mul(ob.angularVelocity, MathUtil.ONE * 7 / 8);
            ob.polarToVelocity();
            ob.move(elapsed);
            ob.updateTransforms();
            // Dropped once far behind or off either side of the world.
            if (-ob.position[1] < bottom || ob.position[0] < 0 || ob.position[0] > ViewportBounds.getLargeWidth()) {
                ResourceReader.freeAfter(obstacleList, prev);
            } else {
                prev = o;
            }
        }
        for (int i = 0; i < 17; i++) {
            if (dustTimer[i] > 0) {
                dustTimer[i] -= ms;
            }
        }
    }

    /** Score pop-ups rise and fade out after a second. */
    static void updatePopup(int elapsed) {
        if (paused) {
            return;
        }
        int ms = msOf(elapsed);
        int prev = ResourceReader.usedHeadSlot(popupList);
        for (int p = popupList[prev]; p != -1; p = popupList[prev]) {
            popupAge[p] += ms;
            popupPos[p][1] -= MathUtil.toFixed(ms) / 40;
            if (popupAge[p] > 1000) {
                ResourceReader.freeAfter(popupList, prev);
            } else {
                prev = p;
            }
        }
    }

    /**
     * Scores checkpoints and decides the end: the finish line (event kind 0, or the end of the
     * road), the placing once the timer of kind 2 runs out, a wreck.
     */
    static void updateRaceState(int elapsed) {
        if (paused || !running) {
            return;
        }
        RacingCar player = cars[0];
        int distance = distanceOf(player);
        if (checkpointCount > 0 && nextCheckpoint < checkpointCount && distance >= checkpointDistance(nextCheckpoint)) {
            nextCheckpoint++;
            addScore(TIER_SPEED, 400, player.position);
        }
        int end = gameMode == 0 ? finishDistance : rows * ROW - 300;
        for (int i = 0; i < racerCount; i++) {
            if (carState[i] == RACING && distanceOf(cars[i]) >= end) {
                carState[i] = FINISHED;
                finishPlace[i] = ++finishCount;
                if (i == 0) {
                    if (gameMode == 0) {
                        awardPlacing();
                    }
                    status = 1;
                }
            }
        }
        if (status == 0 && carState[0] == WRECKED) {
            status = 2;
        }
        if (gameMode == 2 && isTimerExpired() && status != 2) {
            awardPlacing();
        }
    }

    private static void awardPlacing() {
        if (!placingAwarded) {
            placingAwarded = true;
            int place = playerPlace();
            addScore(TIER_PLACE, (racerCount + 1 - place) * 500, cars[0].position);
        }
    }

    /** Runs the clock of the player's rage or armour bonus, which the HUD shows. */
    static void tickBonus(int elapsed) {
        if (paused || bonusMs <= 0) {
            return;
        }
        bonusMs = Math.max(0, bonusMs - msOf(elapsed));
    }

    /** A second at nine tenths of the top speed or more scores. */
    static void updateSpeedBonus(int elapsed) {
        if (paused || !running || status != 0) {
            return;
        }
        RacingCar player = cars[0];
        if (player.speed >= player.topSpeed - player.topSpeed / 10) {
            speedMs += msOf(elapsed);
            if (speedMs >= 1000) {
                speedMs -= 1000;
                addScore(TIER_SPEED, 30, player.position);
            }
        }
    }

    /**
     * Adds base points (times the track's scale) to a tier, with a pop-up at a world position for
     * all but the smallest. Scoring stops with the end of the race, except for the place bonus.
     */
    private static void addScore(int tier, int base, int[] at) {
        if (!running || ((status != 0 || isTimerExpired()) && tier != TIER_PLACE)) {
            return;
        }
        int points = base * scoreScale / 4;
        scoreByTier[tier] += points;
        scoreTotal += points;
        if (points >= 5 && ResourceReader.hasFree(popupList)) {
            int p = ResourceReader.allocate(popupList);
            MathUtil.copy(at, popupPos[p]);
            popupValue[p] = points;
            popupAge[p] = 0;
        }
    }

    /** Game time (the fixed step at GameState's timeScale) to ms. */
    private static int msOf(int elapsed) {
        return MathUtil.fromFixed(elapsed * 1000 / GameState.getTimeScale());
    }

    /** ms of game time to the time step RacingCar.update counts its bonus timer in. */
    private static int ticksOf(int ms) {
        return MathUtil.toFixed(ms) / 1000 * GameState.getTimeScale();
    }

    // ---- drawing ----

    /**
     * The road, the scenery, obstacles, cars with their shadows and the two hazards.
     */
    static void render(Graphics g) {
        if (rows == 0) {
            return;
        }
        computeCameraOffset(cameraOffset);
        int ox = MathUtil.fromFixed(cameraOffset[0]);
        int oy = MathUtil.fromFixed(cameraOffset[1]);
        int w = ViewportBounds.getSmallWidth();
        int h = ViewportBounds.getSmallHeight();
        g.setClip(0, 0, w, h);
        g.setColor(groundColour);
        g.fillRect(0, 0, w, h);
        for (int sy = 0; sy < h; sy += 8) {
            int distance = oy - sy - 4;
            roadAt(MathUtil.toFixed(distance), road);
            int centre = MathUtil.fromFixed(road[0]) + ox;
            int half = MathUtil.fromFixed(road[1]);
            g.setColor(roadColour);
            g.fillRect(centre - half, sy, half << 1, 8);
            g.setColor(((distance >> 4) & 1) == 0 ? kerbColour : 0xc02020);
            g.fillRect(centre - half - 4, sy, 4, 8);
            g.fillRect(centre + half, sy, 4, 8);
            if (((distance / 24) & 1) == 0) {
                g.setColor(0xd8d8d8);
                g.fillRect(centre - 1, sy, 2, 8);
            }
        }
        drawLine(g, 0, ox, oy);
        if (gameMode == 0) {
            drawLine(g, finishDistance, ox, oy);
        }
        for (int k = nextCheckpoint; k < checkpointCount; k++) {
            drawLine(g, checkpointDistance(k), ox, oy);
        }
        int top = oy + 64;
        for (int a = firstActor(oy - h - 64); a < actorCount && actorDistance[a] <= top; a++) {
            if (!actorGone[a]) {
                ActorData.drawActor(actorIds[a], actorX[a] + ox, oy - actorDistance[a], 0);
            }
        }
        for (int o = obstacleList[ResourceReader.usedHeadSlot(obstacleList)]; o != -1; o = obstacleList[o]) {
            ActorData.drawActor(obstacleActor[o], MathUtil.fromFixed(obstacles[o].position[0]) + ox,
                    MathUtil.fromFixed(obstacles[o].position[1]) + oy, 0);
        }
        for (int i = 16; i >= 0; i--) {
            if (carState[i] != FREE && cars[i].carType != 7 && onScreen(cars[i], oy)) {
                cars[i].drawShadow(cameraOffset);
            }
        }
        for (int i = 16; i >= 0; i--) {
            RacingCar car = cars[i];
            if (carState[i] == FREE || (i != 0 && !onScreen(car, oy))) {
                continue;
            }
            currentWeaponLevel = weaponLevel[i];
            if (car.carType == 7) {
                // The roadblock truck: its box across the road, the barrier sprite on top.
                int x = MathUtil.fromFixed(car.position[0]) + ox;
                int y = MathUtil.fromFixed(car.position[1]) + oy;
                int hw = MathUtil.fromFixed(car.halfSize[0]);
                int hh = MathUtil.fromFixed(car.halfSize[1]);
                g.setColor(carState[i] == WRECKED ? 0x303030 : 0x806020);
                g.fillRect(x - hw, y - hh, hw << 1, hh << 1);
                ActorData.drawActor(carState[i] == WRECKED ? 58 : 57, x, y, 0);
            } else {
                car.draw(cameraOffset);
            }
            if (carState[i] == WRECKED && raceMs - wreckTime[i] < 1500) {
                effectSprite.draw(g, 2, raceMs - wreckTime[i], MathUtil.fromFixed(car.position[0]) + ox,
                        MathUtil.fromFixed(car.position[1]) + oy, 0, false);
            }
        }
        for (int a = firstActor(oy - h - 64); a < actorCount && actorDistance[a] <= top; a++) {
            if (!actorGone[a] && actorIds[a] == 50) {
                ActorData.drawActor(50, actorX[a] + ox, oy - actorDistance[a], 1);
            }
        }
        cars[0].drawCountdown();
        cars[0].drawRoadblock();
        currentWeaponLevel = weaponLevel[0];
    }

    private static boolean onScreen(RacingCar car, int oy) {
        int y = MathUtil.fromFixed(car.position[1]) + oy;
        return y > -60 && y < ViewportBounds.getSmallHeight() + 60;
    }

    /** A chequered band across the road at a distance. */
    private static void drawLine(Graphics g, int distance, int ox, int oy) {
        int y = oy - distance;
        if (y < -8 || y > ViewportBounds.getSmallHeight()) {
            return;
        }
        roadAt(MathUtil.toFixed(distance), road);
        int left = MathUtil.fromFixed(road[0] - road[1]) + ox;
        int width = MathUtil.fromFixed(road[1]) << 1;
        for (int x = 0; x < width; x += 8) {
            for (int r = 0; r < 2; r++) {
                g.setColor((((x >> 3) + r) & 1) == 0 ? 0xffffff : 0);
                g.fillRect(left + x, y - 8 + r * 4, Math.min(8, width - x), 4);
            }
        }
    }

    /**
     * The player's damage, the placing column and the score.
     */
    static void renderHud(Graphics g) {
        RacingCar player = cars[0];
        player.fillDamageStates(damageStates);
        int critical = 0;
        for (int j = 0; j < 6; j++) {
            if (damageStates[j] == 3) {
                critical++;
            }
        }
        // Half the sections nearly gone: the diagram blinks.
        if (critical < 3 || (Main.frameCounter & 2) == 0) {
            player.drawDamage(4, 4);
        }
        Engine.drawText(g, 1, String.valueOf(scoreTotal), ViewportBounds.getSmallWidth() - 4, 2, Graphics.TOP | Graphics.RIGHT);
        if (racerCount > 1) {
            // Racers down the right edge in race order, the leader on top.
            int[] center = ViewportBounds.getCenterArray();
            int y = center[1] - racerCount * 11;
            for (int place = 1; place <= racerCount; place++) {
                for (int i = 0; i < racerCount; i++) {
                    if (placeOf(i) == place) {
                        if (carState[i] != WRECKED || (Main.frameCounter & 1) == 0) {
                            cars[i].drawIcon(ViewportBounds.getSmallWidth() - 10, y);
                        }
                        y += 22;
                    }
                }
            }
        }
    }

    /** Race order of car i among the racers, wrecks last. */
    private static int placeOf(int i) {
        int place = 1;
        for (int j = 0; j < racerCount; j++) {
            if (j != i && ahead(j, i)) {
                place++;
            }
        }
        return place;
    }

    private static boolean ahead(int a, int b) {
        if (carState[a] == WRECKED || carState[b] == WRECKED) {
            return carState[b] == WRECKED && (carState[a] != WRECKED || a < b);
        }
        if (carState[a] == FINISHED || carState[b] == FINISHED) {
            return carState[b] != FINISHED || (carState[a] == FINISHED && finishPlace[a] < finishPlace[b]);
        }
        int da = distanceOf(cars[a]);
        int db = distanceOf(cars[b]);
        return da > db || (da == db && a < b);
    }

    /**
     * Score pop-ups, the held item and the bonuses running on the player's car.
     */
    static void renderOverlay(Graphics g) {
        computeCameraOffset(cameraOffset);
        for (int p = ResourceReader.noneInUse(popupList) ? -1 : popupList[ResourceReader.usedHeadSlot(popupList)]; p != -1; p = popupList[p]) {
            int x = MathUtil.fromFixed(popupPos[p][0] + cameraOffset[0]);
            int y = MathUtil.fromFixed(popupPos[p][1] + cameraOffset[1]) - 20;
            Engine.drawText(g, 2, "+" + popupValue[p], x, y, Graphics.BOTTOM | Graphics.HCENTER);
        }
        RacingCar player = cars[0];
        int item = player.getItemType();
        int y = ViewportBounds.getSmallHeight() - 24;
        if (item != -1) {
            // The held item's icon; it flashes for a second once the item is ready.
            boolean flash = player.isItemReady() && System.currentTimeMillis() - itemReadyTime < 1000 && (Main.frameCounter & 1) == 0;
            if (!flash) {
                Engine.drawSprite(ITEM_FRAME + item, 16, y, Graphics.VCENTER | Graphics.HCENTER, 0);
            }
            if (player.powerupCooldown > 0) {
                int full = player.getCooldownSeconds() * 1000;
                g.setColor(0xffffff);
                g.fillRect(2, y + 14, 28 * (full - player.powerupCooldown) / Math.max(1, full), 3);
            }
        }
        if (player.bonusType == 0 || player.bonusType == 3) {
            Engine.drawSprite(ITEM_FRAME + (player.bonusType == 0 ? 7 : 8), 44, y, Graphics.VCENTER | Graphics.HCENTER, 0);
            g.setColor(0xffffff);
            g.fillRect(36, y + 14, 16 * bonusMs / BONUS_MS, 3);
        }
    }

    /** First of the HUD's item icons: items 0..6, then the rage and the armour bonuses. */
    private static final int ITEM_FRAME = 290;

    /**
     * The race clock (counting down in kinds 1 and 2, red for the last ten seconds) and the placing.
     */
    static void renderTimer(Graphics g) {
        int ms = timerMs;
        String text = ms / 60000 + ":" + twoDigits(ms / 1000 % 60) + "." + twoDigits(ms / 10 % 100);
        int cx = ViewportBounds.getSmallHalfWidth();
        if (timerDown && ms < 10000 && (Main.frameCounter & 2) == 0) {
            g.setColor(0xff0000);
            g.fillRect(cx - 34, 2, 68, 18);
        }
        Engine.drawText(g, 1, text, cx, 2, Graphics.TOP | Graphics.HCENTER);
        if (racerCount > 1) {
            Engine.drawText(g, 2, playerPlace() + "/" + racerCount, cx, 22, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static String twoDigits(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    /**
     * The nitro gauge: it fills over the five-second wait, glows while a nitro runs and flashes
     * when it is ready again.
     */
    static void renderControls(Graphics g) {
        int x = ViewportBounds.getSmallWidth() - 60;
        int y = ViewportBounds.getSmallHeight() - 16;
        g.setColor(0);
        g.fillRect(x - 1, y - 1, 42, 8);
        int fill = 40 - 40 * RaceScreen.nitroCooldown / 5000;
        boolean nitro = cars[0].bonusType == 2;
        g.setColor(nitro ? 0xff8000 : (RaceScreen.nitroCooldown == 0 ? 0x00c0ff : 0x3060a0));
        if (RaceScreen.nitroRecharged && System.currentTimeMillis() - RaceScreen.rechargeTime < 1000
                && (Main.frameCounter & 1) == 0) {
            g.setColor(0xffffff);
        }
        g.fillRect(x, y, nitro ? 40 : fill, 6);
    }
}
