import java.io.DataInputStream;
import java.io.IOException;

/**
 * One car on the track. The static half runs two screen-wide hazards, a countdown blast and a
 * roadblock, and they advance only from draw() of the current player's car. The instance half
 * holds the driving physics, six health sections and one held item.
 */
public final class RacingCar extends RigidBody {
    public static int steerInput = 0;
    private static AnimSprite countdownAnim;
    private static boolean countdownRunning = false;
    private static int countdownPhase = 0;
    private static int displayX;
    private static int progress;
    private static int trackLength;
    private static int progressStep;
    private static long countdownElapsed = 0L;
    private static int lastX;
    private static AnimSprite roadblockAnim;
    public static boolean roadblockActive = false;
    private static int restartCount = 0;
    private static long roadblockWait = 0L;
    private static int roadblockPhase = 0;
    private static int roadblockX;
    private static int roadblockDelta;
    private static int roadblockLastX;
    private static long roadblockAnimTime = 0L;
    private static int roadblockY;
    private static AnimSprite[] effectAnims = new AnimSprite[3];
    private int surface;
    private long surfaceTimer;
    private int itemType;
    public int powerupCooldown;
    private boolean finished;
    private boolean powerupActive;
    private long powerupTimer;
    private long powerupDuration;
    static final int minSpeed;
    private static int collisionLimitA;
    private static int collisionLimitB;
    private static int overlapRangeA;
    private static int overlapRangeB;
    private static int[] spriteFrames;
    private static int[] spriteFrameOffsets;
    private static int speedDivisor;
    static final int[] probeSize;
    private static int[] altProbeSize;
    private static int[] playerSpriteIds;
    private static int accelRate;
    private static int turnDamping;
    private static int maxSpeed;
    private static int lateralLimit;
    private static int reverseAccel;
    private static int reverseLimit;
    private static int[] carStats;
    private static int[] defaultHealth;
    private static Body scratchBody;
    int[] tempPos;
    int acceleration;
    private boolean gripReset;
    boolean braking;
    int collisionCooldown;
    int topSpeed;
    private int maxLateralSpeed;
    int carType;
    private int angleIndex;
    private int angleSide;
    private int[] stats;
    private boolean collided;
    int[] health;
    int[] maxHealth;
    int[] damageLevel;
    int friction;
    int slowType;
    private int slowTimer;
    int impactForce;
    boolean smallSprite;
    int[][] cornerVectors = new int[6][2];
    private static int baseTurnRate;
    private static int shortcutTurnRate;
    private static int weaponTurnRate;
    private int engineSoundIndex;
    private static AnimSprite[] engineSounds;
    private static int fullScale;
    private static int highSpeedThreshold;
    private static int[] forwardVec;
    private static int[] rightVec;
    private static int[] forwardCached;
    private static int[] rightCached;
    private static int[][][] axisPairs;
    private static int[] surfaceMasks;
    static final int headingOffset;
    private int actionState;
    private int laneJitter;
    private int[] targetPos = new int[2];
    private int hitIndex;
    private int trailFrame;
    private static RigidBody collisionChecker;
    private int actionFrame;
    private int mirrorFlag;
    private int[] spawnOffset = new int[2];
    private int[] lastPos = new int[2];
    private int spawnAngle;
    private RacingCar targetCar;
    private int targetDistance;
    private int spinAngle;
    private int spinDelta;
    
    static void releaseAssets() {
        if (RacingCar.countdownAnim != null) {
            RacingCar.countdownAnim = null;
            RacingCar.roadblockAnim = null;
            for (int i = 0; i < RacingCar.engineSounds.length; ++i) {
                RacingCar.engineSounds[i] = null;
            }
            for (int j = 0; j < RacingCar.effectAnims.length; ++j) {
                RacingCar.effectAnims[j] = null;
            }
        }
    }
    
    /**
     * Sprite angle index 0-16. Only the current player's car leans into steering. Worked: index
     * 14, side 0, steerInput 1 gives 18, which reflects to 14 with angleSide flipped to 2. The
     * flip is a side effect that later mirroring reads.
     */
    private int computeAngleIndex() {
        int n = this.angleIndex;
        if (this != RaceTrack.carAt(RaceTrack.currentPlayerIndex())) {
            return n;
        }
        n = this.angleIndex;
        if (RacingCar.steerInput == 1 || RacingCar.steerInput == -1) {
            // (±1 × ±1) << 2 is a lean of four steps. The sign flips on side 2, where the frames
            // are drawn mirrored.
            n = this.angleIndex + (((RacingCar.steerInput == 1) ? 1 : -1) * ((this.angleSide == 0) ? 1 : -1) << 2);
        }
        // turning past either end mirrors the sprite to the other side
        if (n > 16) {
            n = 16 - (n - 16);
            if (this.angleSide == 2) {
                this.angleSide = 0;
            }
            else {
                this.angleSide = 2;
            }
        }
        else if (n < 0) {
            n = -n;
            if (this.angleSide == 2) {
                this.angleSide = 0;
            }
            else {
                this.angleSide = 2;
            }
        }
        return n;
    }
    
    /**
     * Starts the countdown overlay at screen (n, n2), stored relative to the camera so it scrolls
     * with the track.
     */
    public static void startCountdown(final int n, final int n2) {
        RacingCar.countdownRunning = true;
        final int[] camera = ResourceReader.pushFrame();
        RaceTrack.computeCamera(camera);
        RacingCar.displayX = n + MathUtil.fromFixed(camera[0]);
        RacingCar.progress = 0;
        // progress reaches the target in about 30 steps, one per player draw. Worked: 300 px gives
        // a step of 10.
        RacingCar.progressStep = (RacingCar.trackLength = n2 + MathUtil.fromFixed(camera[1])) / 30;
        RacingCar.countdownPhase = 0;
        // MIN_STEP marks "no camera x yet". The first draw seeds it.
        RacingCar.lastX = MathUtil.MIN_STEP;
        ResourceReader.popFrame();
    }
    
    public final void drawCountdown() {
        if (!RacingCar.countdownRunning) {
            return;
        }
        if (this != RaceTrack.carAt(RaceTrack.currentPlayerIndex())) {
            return;
        }
        switch (RacingCar.countdownPhase) {
            case 0: {
                // The frame goes from 2 up to 7 as progress nears trackLength. Worked: 150 of 300
                // gives frame 4.
                RacingCar.countdownAnim.draw(GameCanvas.graphics, 2 + RacingCar.progress * 5 / RacingCar.trackLength, System.currentTimeMillis(), RacingCar.displayX, RacingCar.trackLength, 0, true);
                RacingCar.countdownAnim.draw(GameCanvas.graphics, 0, System.currentTimeMillis(), RacingCar.displayX, RacingCar.progress, 0, true);
                break;
            }
            case 1: {
                RacingCar.countdownAnim.draw(GameCanvas.graphics, 1, RacingCar.countdownElapsed, RacingCar.displayX, RacingCar.progress, 0, true);
                break;
            }
        }
    }
    
    /**
     * Starts the roadblock just off the left or right edge of the 240 px clip, chosen at random.
     */
    public static void startRoadblock() {
        if (!RacingCar.roadblockActive) {
            RacingCar.roadblockActive = true;
            RacingCar.roadblockWait = 0L;
            RacingCar.roadblockPhase = 0;
            if (GameCanvas.randomInRange(0, 1) == 0) {
                RacingCar.roadblockX = -MathUtil.fromFixed(ActorData.getBounds(52)[0]);
            }
            else {
                RacingCar.roadblockX = 240 + MathUtil.fromFixed(ActorData.getBounds(52)[0]);
            }
            RacingCar.roadblockLastX = MathUtil.MIN_STEP;
        }
        // Runs even when a roadblock is already active, so calling again restarts its count of
        // three drops.
        final int n = 0;
        RacingCar.restartCount = n;
        RacingCar.roadblockDelta = n;
    }
    
    public final void drawRoadblock() {
        if (this != RaceTrack.carAt(RaceTrack.currentPlayerIndex())) {
            return;
        }
        if (!RacingCar.roadblockActive) {
            return;
        }
        switch (RacingCar.roadblockPhase) {
            case 0:
            case 3: {
                RacingCar.roadblockAnim.draw(GameCanvas.graphics, 0, System.currentTimeMillis(), RacingCar.roadblockX, 0, 0, true);
                break;
            }
            case 1: {
                RacingCar.roadblockAnim.draw(GameCanvas.graphics, 1, RacingCar.roadblockAnimTime, RacingCar.roadblockX, 0, 0, true);
                break;
            }
            case 2: {
                // The caller's clip is saved because the two-part draw below changes it.
                final int clipX = GameCanvas.graphics.getClipX();
                final int clipY = GameCanvas.graphics.getClipY();
                final int clipWidth = GameCanvas.graphics.getClipWidth();
                final int clipHeight = GameCanvas.graphics.getClipHeight();
                // Frame 3 shows only above the locked y, and frame 2 is drawn from that y down.
                GameCanvas.graphics.setClip(0, 0, 240, RacingCar.roadblockY);
                RacingCar.roadblockAnim.draw(GameCanvas.graphics, 3, RacingCar.roadblockAnimTime, RacingCar.roadblockX, 0, 0, true);
                GameCanvas.graphics.setClip(0, 0, 240, 320);
                RacingCar.roadblockAnim.draw(GameCanvas.graphics, 2, RacingCar.roadblockAnimTime, RacingCar.roadblockX, 0 + RacingCar.roadblockY, 0, true);
                GameCanvas.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                break;
            }
        }
    }
    
    /**
     * Queues a short surface or hit effect. Ids 0-2 use effectAnims and 3-7 use track sprites.
     * Frame durations count in tens of ms. surfaceTimer 0 means no effect is playing.
     */
    final void setSurface(final int surface) {
        final long currentTimeMillis = System.currentTimeMillis();
        int i = 0;
        if (this.surface == 3) {
            i = 4;
        }
        else if (this.surface == 4) {
            i = 0;
        }
        else if (this.surface == 5) {
            i = 2;
        }
        else if (this.surface == 6) {
            i = 3;
        }
        else if (this.surface == 7) {
            // An effect 7 in progress is replaced once frame 0 has finished.
            if (currentTimeMillis - this.surfaceTimer > RaceTrack.effectSprite.frameDurations[0] * 10) {
                this.surface = surface;
                this.surfaceTimer = currentTimeMillis;
            }
        }
        // a new effect only replaces the current one once its animation has finished
        if (this.surfaceTimer == 0L || ((this.surface < 3) ? (currentTimeMillis - this.surfaceTimer > RacingCar.effectAnims[this.surface].frameDurations[i] * 10) : (currentTimeMillis - this.surfaceTimer > RaceTrack.effectSprite.frameDurations[i] * 10))) {
            this.surface = surface;
            this.surfaceTimer = currentTimeMillis;
        }
    }
    
    /**
     * Builds a car with carType 4 and full default health.
     */
    RacingCar(final int[] array, final int n, final int i, final int j) {
        super(RacingCar.baseTurnRate, array, 0, RacingCar.probeSize, 16746496);
        this.tempPos = new int[2];
        super.velocityAngle = super.heading;
        super.speed = 0;
        super.angularVelocity = 0;
        this.gripReset = false;
        this.braking = false;
        this.carType = 4;
        this.stats = new int[10];
        for (int k = 0; k < 10; ++k) {
            this.stats[k] = RacingCar.carStats[k];
        }
        this.acceleration = RacingCar.accelRate;
        this.topSpeed = RacingCar.maxSpeed;
        this.maxLateralSpeed = RacingCar.lateralLimit;
        this.health = new int[6];
        this.maxHealth = new int[6];
        this.damageLevel = new int[6];
        this.friction = MathUtil.ONE;
        this.slowType = -1;
        this.slowTimer = 0;
        this.setMaxHealth(RacingCar.defaultHealth);
        this.updateAngleFromHeading();
        // itemType still holds the Java default 0 here, so setItemType(-1) just stores -1 and
        // skips the pickup branch.
        this.setItemType(-1);
        this.powerupActive = false;
    }
    
    public static void loadAssets() {
        int randomInt;
        for (randomInt = GameCanvas.randomBelow(5); randomInt == RaceScreen.carSlot; randomInt = GameCanvas.randomBelow(5)) {}
        // These are drawn as the car bodies in draw(). Unselected slots share one shared load.
        RacingCar.engineSounds[0] = Main.loadSprite(new StringBuffer().append("play").append(randomInt).append(".ajo").toString(), 1);
        for (int i = 1; i < 5; ++i) {
            RacingCar.engineSounds[i] = RacingCar.engineSounds[0];
        }
        // The selected car's slot gets its own load, replacing the shared one even at slot 0.
        RacingCar.engineSounds[RaceScreen.carSlot] = Main.loadSprite(new StringBuffer().append("play").append(RaceScreen.carSlot).append(".ajo").toString());
        // The hazard and effect sprites are loaded once and kept until releaseAssets.
        if (RacingCar.roadblockAnim == null) {
            RacingCar.roadblockAnim = Main.loadSprite("roadblock6.ajo");
            RacingCar.countdownAnim = Main.loadSprite("roadblock0.ajo");
            RacingCar.effectAnims[0] = Main.loadSprite("effect_ice.ajo");
            RacingCar.effectAnims[1] = Main.loadSprite("effect_oil.ajo");
            RacingCar.effectAnims[2] = Main.loadSprite("effect_dust.ajo");
        }
    }
    
    /**
     * Reads 26 big-endian ints in a fixed order: six limits, ten stats, three unused, six health
     * values and the divisor.
     */
    static void loadStats(final DataInputStream dataInputStream) throws IOException {
        RacingCar.accelRate = dataInputStream.readInt();
        RacingCar.maxSpeed = dataInputStream.readInt();
        RacingCar.turnDamping = dataInputStream.readInt();
        RacingCar.lateralLimit = dataInputStream.readInt();
        RacingCar.reverseAccel = dataInputStream.readInt();
        RacingCar.reverseLimit = dataInputStream.readInt();
        for (int i = 0; i < 10; ++i) {
            RacingCar.carStats[i] = dataInputStream.readInt();
        }
        // These three reads only advance the stream so the fields after them line up.
        dataInputStream.readInt();
        dataInputStream.readInt();
        dataInputStream.readInt();
        for (int j = 0; j < 6; ++j) {
            RacingCar.defaultHealth[j] = dataInputStream.readInt();
        }
        // This must not be zero, since onCollision divides by it.
        RacingCar.speedDivisor = dataInputStream.readInt();
        // The values read for these three are replaced: toFixed(100) × 8/10 is about toFixed(80),
        // 7 becomes about 5.6 and 3 about 2.4.
        RacingCar.maxSpeed = (MathUtil.toFixed(100) << 3) / 10;
        RacingCar.accelRate = (MathUtil.toFixed(7) << 3) / 10;
        RacingCar.turnDamping = (MathUtil.toFixed(3) << 3) / 10;
        Engine.loadStep();
    }
    
    /**
     * Sets maximum and current health together, so this is also a full repair. The array must hold
     * at least six entries.
     */
    final void setMaxHealth(final int[] array) {
        for (int i = 0; i < 6; ++i) {
            final int[] maxHealth = this.maxHealth;
            final int n = i;
            final int n2 = array[i];
            maxHealth[n] = n2;
            this.health[n] = n2;
        }
        this.updateDamageLevels();
    }
    
    /**
     * Raises every maximum by n and refills every section to its new maximum.
     */
    final void addHealth(final int n) {
        for (int i = 0; i < 6; ++i) {
            final int[] maxHealth = this.maxHealth;
            final int n2 = i;
            maxHealth[n2] += n;
            this.health[i] = this.maxHealth[i];
        }
        this.updateDamageLevels();
    }
    
    /**
     * Damage level 0-4 per section, about 4 × lost / max. Worked: max 100, health 30 gives about
     * 2. It stays in 0..4 while 0 ≤ health ≤ max, matching fillDamageStates and
     * spriteFrameOffsets.
     */
    final void updateDamageLevels() {
        for (int i = 0; i < 6; ++i) {
            this.damageLevel[i] = MathUtil.fromFixed(MathUtil.divide((long)(this.maxHealth[i] - this.health[i] << 2), (long)this.maxHealth[i]));
        }
    }
    
    /**
     * Respawns at array with a fresh copy of the stats, default health and no item.
     */
    final void resetCar(final int[] array, final int heading, final int carType) {
        MathUtil.copy(array, this.position);
        super.heading = heading;
        this.updateTransforms();
        super.velocityAngle = super.heading;
        super.speed = 0;
        this.polarToVelocity();
        super.angularVelocity = 0;
        super.angularAcceleration = 0;
        this.acceleration = RacingCar.accelRate;
        this.topSpeed = RacingCar.maxSpeed;
        this.maxLateralSpeed = RacingCar.lateralLimit;
        this.gripReset = false;
        this.braking = false;
        for (int i = 0; i < 10; ++i) {
            this.stats[i] = RacingCar.carStats[i];
        }
        // Type 6 picks a random car sprite other than the player's. Other types use carType itself
        // as the index into the five-entry engineSounds.
        if ((this.carType = carType) == 6) {
            int engineSoundIndex;
            for (engineSoundIndex = GameCanvas.randomBelow(5); engineSoundIndex == RaceScreen.carSlot; engineSoundIndex = GameCanvas.randomBelow(5)) {}
            this.engineSoundIndex = engineSoundIndex;
        }
        else {
            this.engineSoundIndex = this.carType;
        }
        // Type 7 gets the larger 44×14 probe and the 64 rate. Type 6 gets rate 2 and the rest get
        // rate 4.
        if (this.carType == 7) {
            MathUtil.copy(RacingCar.altProbeSize, this.halfSize);
            super.mass = RacingCar.weaponTurnRate;
        }
        else if (this.carType == 6) {
            MathUtil.copy(RacingCar.probeSize, this.halfSize);
            super.mass = RacingCar.shortcutTurnRate;
        }
        else {
            MathUtil.copy(RacingCar.probeSize, this.halfSize);
            super.mass = RacingCar.baseTurnRate;
        }
        this.friction = MathUtil.ONE;
        this.slowType = -1;
        this.slowTimer = 0;
        this.setMaxHealth(RacingCar.defaultHealth);
        this.updateAngleFromHeading();
        this.setItemType(-1);
        this.powerupActive = false;
        this.laneJitter = 0;
    }
    
    /**
     * Per-frame physics: n is the time step and n2 is an extra speed loss added on top of the
     * drift friction.
     */
    final void update(final int n, final int n2) {
        // While a timed effect other than type 2 runs, and on the update any effect ends,
        // RaceScreen.cooldownHeld is forced false. Type 2 leaves it alone until it expires.
        if (this.slowType != -1) {
            if (this.slowTimer > 0) {
                this.slowTimer -= n;
            }
            else {
                if (this.slowType == 2) {
                    RaceScreen.cooldownHeld = false;
                }
                this.clearSlow();
            }
            if (this.slowType != 2) {
                RaceScreen.cooldownHeld = false;
            }
        }
        if (this.collisionCooldown > 0) {
            this.collisionCooldown = Math.max(0, this.collisionCooldown - n);
        }
        super.applyAcceleration(n);
        // lateral grip depends on the current speed and on the drift angle
        final int speed = MathUtil.fromFixed(super.speed);
        final int top = MathUtil.fromFixed(this.topSpeed);
        int range = this.stats[1] - this.stats[0];
        // Grip rises linearly with speed. Worked: stats 10 and 30, speed 40 of top 80 give 10 +
        // 20×40/80 = 20. topSpeed must be at least one whole unit because it is a divisor here.
        final int speedGrip = this.stats[0] + range * speed / top;
        int drift = Math.abs(MathUtil.fromFixed(super.velocityAngle - super.heading));
        // stats[6] is also a divisor below and must be at least one whole unit.
        final int maxDrift = MathUtil.fromFixed(this.stats[6]);
        if (drift > maxDrift) {
            drift = maxDrift;
        }
        range = this.stats[3] - this.stats[2];
        int grip = speedGrip + (this.stats[2] + range * drift / maxDrift);
        int driftFriction = this.stats[7];
        super.velocityAngle = MathUtil.normalizeAngle(super.velocityAngle);
        super.heading = MathUtil.normalizeAngle(super.heading);
        int angle;
        // If the velocity points more than a quarter turn away from the heading, the car is
        // treated as moving backwards: the signed speed is negated and the velocity angle turned
        // half a turn, so the car keeps moving the same way.
        if (Math.abs(angle = MathUtil.angleDiff(super.velocityAngle, super.heading)) > MathUtil.QUARTER_TURN) {
            super.speed = -super.speed;
            super.velocityAngle = MathUtil.normalizeAngle(super.velocityAngle + MathUtil.REVERSE_HEADING);
            angle = MathUtil.angleDiff(super.velocityAngle, super.heading);
        }
        if (angle > 0) {
            if (!this.collided) {
                // The velocity angle turns toward the heading at stats[5] per unit of n and snaps
                // to the heading if it overshoots.
                super.velocityAngle = (int)(super.velocityAngle - MathUtil.multiply(n, this.stats[5]));
                final int over;
                if ((over = MathUtil.angleDiff(super.velocityAngle, super.heading)) < 0) {
                    super.velocityAngle = super.heading;
                }
                else if (over > this.stats[6]) {
                    // Beyond stats[6] the angle is clamped. During the collision cooldown one
                    // eighth of the excess is kept. Worked: limit 30, over 46 gives heading + 32.
                    // Clamping also switches to the stronger stats[8] friction.
                    final int excess = (this.collisionCooldown > 0) ? (over - this.stats[6]) : 0;
                    super.velocityAngle = super.heading + this.stats[6] + excess / 8;
                    driftFriction = this.stats[8];
                }
            }
        }
        else if (angle < 0 && !this.collided) {
            super.velocityAngle = (int)(super.velocityAngle + MathUtil.multiply(n, this.stats[5]));
            final int over;
            if ((over = MathUtil.angleDiff(super.heading, super.velocityAngle)) < 0) {
                super.velocityAngle = super.heading;
            }
            else if (over > this.stats[6]) {
                final int excess = (this.collisionCooldown > 0) ? (over - this.stats[6]) : 0;
                super.velocityAngle = super.heading - (this.stats[6] + excess / 8);
                driftFriction = this.stats[8];
            }
        }
        // Both angles are whole units before the division, so the ratio is 0 until the drift
        // reaches the stats[6] clamp. Drift friction only applies at the clamp, while n2 is added
        // on every update.
        final int speedLoss = driftFriction * (MathUtil.fromFixed(Math.abs(MathUtil.angleDiff(super.heading, super.velocityAngle))) / MathUtil.fromFixed(this.stats[6])) + n2;
        if (Math.abs(super.angularVelocity) > this.stats[9]) {
            final int excess = Math.min(RacingCar.lateralLimit, Math.abs(super.angularVelocity)) - this.stats[9];
            int span;
            // span is fromFixed(lateralLimit − stats[9]/2) and is forced to at least 1 so the
            // division below cannot be by zero.
            if ((span = MathUtil.fromFixed(RacingCar.lateralLimit - this.stats[9] / 2)) <= 0) {
                span = 1;
            }
            // Grip fades linearly once the slip passes stats[9]. Worked: span 10, excess 4 gives
            // (6×100/10)/100, which is 60% of the grip. The percentage is truncated before it is
            // applied.
            grip = grip * ((span - MathUtil.fromFixed(excess)) * RacingCar.fullScale / span) / RacingCar.fullScale;
        }
        // gripReset is set by startSkid and is one-shot. It removes turnDamping from the speed
        // once and stops at zero instead of reversing.
        if (this.gripReset && Math.abs(super.speed) > 0) {
            this.gripReset = false;
            final int sign = MathUtil.sign(super.speed);
            super.speed -= sign * RacingCar.turnDamping;
            if (sign != MathUtil.sign(super.speed)) {
                super.speed = 0;
            }
        }
        // speedLoss and grip are fractions of MathUtil.ONE, applied once per update to what
        // remains. A value of ONE stops that motion outright and a larger one flips its sign.
        super.speed = (int)MathUtil.multiply(MathUtil.ONE - speedLoss, super.speed);
        super.angularVelocity = (int)MathUtil.multiply(MathUtil.ONE - grip, super.angularVelocity);
    }
    
    /**
     * Moves the car by n and runs the held item. The previous position is saved in tempPos before
     * the move.
     */
    final void updateItems(final int n) {
        // Lateral speed is clamped before move() so the move never uses more than
        // maxLateralSpeed.
        if (super.angularVelocity > this.maxLateralSpeed) {
            super.angularVelocity = this.maxLateralSpeed;
        }
        else if (super.angularVelocity < -this.maxLateralSpeed) {
            super.angularVelocity = -this.maxLateralSpeed;
        }
        MathUtil.copy(this.position, this.tempPos);
        this.polarToVelocity();
        super.move(n);
        this.updateTransforms();
        this.updateAngleFromHeading();
        // b is this frame's time in the same milliseconds the item timers compare against
        // frameDurations × 10.
        final int n2 = n * 1000 / GameState.getTimeScale();
        final int b = MathUtil.fromFixed(n2);
        if (this.itemType != -1) {
            this.powerupTimer += b;
        }
        final int[] array = new int[2];
        final int[] array2 = new int[2];
        if (!this.powerupActive) {
            if (this.itemType != -1) {
                this.powerupCooldown -= b;
                // setFinished(true) fires only on the update the cooldown crosses from positive to
                // below zero. A cooldown that lands exactly on 0, or was already 0, does not fire.
                if (this.powerupCooldown < 0) {
                    if (this.powerupCooldown + b > 0) {
                        this.setFinished(true);
                    }
                    this.powerupCooldown = 0;
                }
            }
        }
        else {
            switch (this.itemType) {
                case 0: {
                    // trailFrame cycles 0..lastWeaponIndex+3, and frame 0 is a pause. Worked:
                    // weapon 1 probes four segments ahead, each 2 × ONE damage, and a hit restarts
                    // the cycle.
                    this.trailFrame = (this.trailFrame + 1) % (RaceTrack.lastWeaponIndex + 4);
                    if (this.trailFrame != 0) {
                        array[0] = RacingCar.probeSize[0] * this.trailFrame + RacingCar.probeSize[0] / 2;
                        array[1] = 0;
                        array2[0] = RacingCar.probeSize[0];
                        array2[1] = MathUtil.HIT_MEDIUM;
                        if (this.attackNearby(array, array2, MathUtil.ONE * (RaceTrack.lastWeaponIndex + 1), true)) {
                            this.trailFrame = 0;
                        }
                    }
                    break;
                }
                case 2: {
                    array[0] = 0;
                    array[1] = 0;
                    // Box centred on the car. With false, every car inside is hit, not just the
                    // first.
                    array2[0] = MathUtil.HIT_HEAVY;
                    array2[1] = RacingCar.probeSize[0] << 1;
                    this.attackNearby(array, array2, (RaceTrack.lastWeaponIndex == 0) ? MathUtil.ONE : MathUtil.HIT_BEAM, false);
                    break;
                }
                case 3: {
                    array[0] = RacingCar.probeSize[0] + RacingCar.probeSize[0] / 2;
                    array[1] = 0;
                    array2[0] = RacingCar.probeSize[0] / 2;
                    array2[1] = RacingCar.probeSize[0];
                    this.attackNearby(array, array2, (RaceTrack.lastWeaponIndex == 0) ? MathUtil.HIT_SWEEP : MathUtil.HIT_STRONG, true);
                    break;
                }
                case 1: {
                    switch (this.actionState) {
                        case 2: {
                            // the projectile moves on and damages every car it touches
                            MathUtil.add(this.lastPos, this.spawnOffset, this.lastPos);
                            final int[] size = new int[2];
                            size[0] = MathUtil.toFixed(20);
                            size[1] = MathUtil.toFixed(20);
                            RacingCar.collisionChecker.reset(0, this.lastPos, 0, size);
                            final int[] pushFrame = ResourceReader.pushFrame();
                            final int[] pushFrame2 = ResourceReader.pushFrame();
                            final int[] pushFrame3 = ResourceReader.pushFrame();
                            boolean hit = false;
                            for (int i = 0; i < 17; ++i) {
                                final RacingCar other;
                                if ((other = RaceTrack.cars[i]) != null && other != this && RaceTrack.isActive(other) && RacingCar.collisionChecker.collide(other, pushFrame2, pushFrame, pushFrame3)) {
                                    int damage = MathUtil.HIT_LIGHT;
                                    if (RaceTrack.lastWeaponIndex == 1) {
                                        damage = MathUtil.HIT_MEDIUM;
                                    }
                                    else if (RaceTrack.lastWeaponIndex == 2) {
                                        damage = MathUtil.HIT_HEAVY;
                                    }
                                    for (int j = 0; j < 6; ++j) {
                                        other.health[j] -= damage;
                                        if (other.health[j] < 0) {
                                            other.health[j] = 0;
                                        }
                                    }
                                    other.setSurface(5);
                                    hit = true;
                                }
                            }
                            ResourceReader.dropFrames(3);
                            // setActionState resets powerupTimer, so the timeout below cannot fire
                            // on the same update as a hit.
                            if (hit) {
                                this.setActionState(0);
                                MathUtil.add(this.lastPos, this.spawnOffset, this.lastPos);
                            }
                            // The projectile times out after 400 + 200 × lastWeaponIndex ms in
                            // flight, for example 800 ms at weapon 2.
                            if (this.powerupTimer > 400 + RaceTrack.lastWeaponIndex * 200) {
                                this.setActionState(4);
                            }
                            break;
                        }
                        case 4: {
                            if (this.hitIndex == -1) {
                                this.setActionState(0);
                            }
                            break;
                        }
                        case 0: {
                            this.powerupActive = false;
                            break;
                        }
                        case 1: {
                            // hitIndex is the value the last drawPowerup call returned, so these
                            // states move on only after the car has been drawn. -1 there ends the
                            // animation state.
                            if (this.hitIndex == -1) {
                                this.setActionState(2);
                            }
                            break;
                        }
                    }
                    break;
                }
                case 4: {
                    switch (this.actionState) {
                        case 0: {
                            this.powerupActive = false;
                            this.targetCar = null;
                            break;
                        }
                        case 1: {
                            final int n4 = RaceTrack.weaponSprite.frameDurations[this.actionFrame] * 10;
                            if (this.powerupTimer > n4) {
                                this.setActionState(2);
                            }
                            break;
                        }
                        case 2: {
                            // look for the closest car in range to home in on
                            boolean found = false;
                            final int[] distance = new int[2];
                            // best starts at 200 px, but only targets under 100 px are accepted.
                            int best = MathUtil.toFixed(200);
                            for (int k = 0; k < 17; ++k) {
                                final RacingCar other;
                                if ((other = RaceTrack.cars[k]) != null && other != this && RaceTrack.isActive(other)) {
                                    MathUtil.subtract(other.position, this.lastPos, distance);
                                    final int c;
                                    if ((c = MathUtil.length(distance)) < MathUtil.toFixed(100) && c < best) {
                                        found = true;
                                        this.targetCar = other;
                                        // Steps to impact, one per 10 px: 45 px gives 4. Under 10
                                        // px gives 0, and that hits on the next update.
                                        this.targetDistance = c / MathUtil.toFixed(10);
                                        best = c;
                                    }
                                }
                            }
                            if (found) {
                                this.setActionState(3);
                            }
                            // Searching gives up after 3000 ms without a target.
                            if (this.powerupTimer > 3000L) {
                                this.setActionState(4);
                            }
                            break;
                        }
                        case 3: {
                            if (this.targetCar != null) {
                                // The counter is tested before it is used as a divisor, so there
                                // is no division by zero. Each step closes 1/targetDistance of the
                                // remaining gap: 4 steps move 1/3, 1/2, then all of it, and hit on
                                // the fourth.
                                --this.targetDistance;
                                if (this.targetDistance <= 0) {
                                    final int damage = (RaceTrack.lastWeaponIndex == 0) ? MathUtil.HIT_MEDIUM : MathUtil.HIT_STRONG;
                                    for (int l = 0; l < 6; ++l) {
                                        this.targetCar.health[l] -= damage;
                                        if (this.targetCar.health[l] < 0) {
                                            this.targetCar.health[l] = 0;
                                        }
                                    }
                                    this.targetCar.setSurface(5);
                                    this.setActionState(0);
                                    break;
                                }
                                this.lastPos[0] += (this.targetCar.position[0] - this.lastPos[0]) / this.targetDistance;
                                this.lastPos[1] += (this.targetCar.position[1] - this.lastPos[1]) / this.targetDistance;
                                break;
                            }
                            this.setActionState(4);
                            break;
                        }
                        case 4: {
                            if (this.hitIndex == -1) {
                                this.setActionState(0);
                            }
                            break;
                        }
                    }
                    if (RaceTrack.cameraMode == 2 && RaceTrack.cameraTarget != null) {
                        // The spin goes up 10 per update until it equals toFixed(100) exactly,
                        // then down 5 until it reaches 0, for 30 updates in all. The step must
                        // divide toFixed(100) evenly or the turn-back never happens.
                        if (this.spinAngle == 0) {
                            this.spinDelta = MathUtil.toFixed(10);
                        }
                        else if (this.spinAngle == MathUtil.toFixed(100)) {
                            this.spinDelta = -MathUtil.toFixed(5);
                        }
                        this.spinAngle += this.spinDelta;
                        final int[] array4 = new int[2];
                        final int[] array5 = new int[2];
                        final int[] view = RaceTrack.getViewCenter(array4);
                        MathUtil.fromPolarFixed(this.spinAngle, RaceTrack.cameraTarget.velocityAngle, array5);
                        MathUtil.subtract(view, array5, view);
                        MathUtil.copy(view, RaceTrack.cameraPosition);
                        if (this.spinAngle <= 0) {
                            RaceTrack.cameraMode = 1;
                        }
                    }
                    break;
                }
                case 5: {
                    if (this.powerupActive) {
                        if (this.hitIndex == -1) {
                            this.powerupActive = false;
                            break;
                        }
                        // hit box taken from the current frame of the weapon sprite
                        final Body body = new Body();
                        // Two entries per hit index in frameModules starting at the frame's start.
                        // Zero-size rects are skipped.
                        final int n9 = RaceTrack.weaponSprite.frameStart[this.actionFrame] + (this.hitIndex << 1);
                        final byte b4 = RaceTrack.weaponSprite.frameModules[n9];
                        short[] array6;
                        if ((array6 = RaceTrack.weaponSprite.moduleRects[b4])[2] != 0 && array6[3] != 0) {
                            body.halfSize[0] = MathUtil.toFixed(array6[2] / 2);
                            body.halfSize[1] = MathUtil.toFixed(array6[3] / 2);
                            body.position[0] = this.position[0] + MathUtil.toFixed(array6[0]) + body.halfSize[0];
                            body.position[1] = this.position[1] + MathUtil.toFixed(array6[1]) + body.halfSize[1];
                            for (int n10 = 0; n10 < 17; ++n10) {
                                final RacingCar other;
                                if ((other = RaceTrack.cars[n10]) != null && other != this && RaceTrack.isActive(other) && body.intersects(other)) {
                                    // Any car overlapping the weapon's module rect is crashed
                                    // outright, with no health reduction.
                                    RaceTrack.setVehicleCrashed(n10);
                                }
                            }
                        }
                    }
                    break;
                }
                case 6: {
                    // Sets the screen flash in the last 200 ms of item 6.
                    if (this.powerupTimer > this.powerupDuration - 200L) {
                        RaceScreen.flashScreen = true;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            // Items 1, 4 and 5 end through their own state machines, not through this timer.
            if (this.powerupTimer > this.powerupDuration && this.itemType != 1 && this.itemType != 4 && this.itemType != 5) {
                this.powerupActive = false;
                if (this.itemType == 6) {
                    // wipes out every car near the centre of the screen
                    RaceScreen.flashScreen = false;
                    // Zeros every section of other active cars within 160 px above or below the
                    // screen centre, half of the 320 px height.
                    final int top = MathUtil.fromFixed(RaceTrack.screenCenter[1]) - 160;
                    final int bottom = MathUtil.fromFixed(RaceTrack.screenCenter[1]) + 160;
                    for (int n11 = 0; n11 < 17; ++n11) {
                        final RacingCar other;
                        int y;
                        if ((other = RaceTrack.cars[n11]) != null && other != this && RaceTrack.isActive(other) && (y = MathUtil.fromFixed(other.position[1])) >= top && y <= bottom) {
                            for (int n12 = 0; n12 < 6; ++n12) {
                                other.health[n12] = 0;
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * The heading maps to 0-511 in 32 steps of 16. The upper half mirrors: n = 300 gives step 2,
     * reflected to index 14 with side 2. n from 256 to 271 gives 16, so there are 17 frames, which
     * is why callers use % 17.
     */
    private void updateAngleFromHeading() {
        final int n = MathUtil.fromFixed(super.heading + RacingCar.headingOffset - MathUtil.SPRITE_ANGLE_BASE) & 511;
        this.angleIndex = (n >> 4 & 0xF);
        if (n >= 256) {
            this.angleSide = 2;
            this.angleIndex = 16 - this.angleIndex;
        }
        else {
            this.angleSide = 0;
        }
    }
    
    public final boolean processBatchAll(final int[] array, final int[][] array2, final int[] array3) {
        final boolean processBatch;
        if (processBatch = this.resolveContacts(array, array2, array3, RacingCar.collisionLimitB, RacingCar.collisionLimitA)) {
            this.collided = false;
        }
        return processBatch;
    }
    
    final boolean overlaps(final RacingCar racingCar) {
        return this.overlapsWith(racingCar, RacingCar.overlapRangeB, RacingCar.overlapRangeA);
    }
    
    /**
     * Applies a hit of force n. from is the other body, or null when array lists surface ids.
     */
    final void onCollision(final RigidBody from, final int[] array, int n) {
        // Worked: the countdown's toFixed(160) is at least toFixed(20), so it is divided by
        // speedDivisor. The roadblock's toFixed(10) is below and becomes toFixed(10)/120 with
        // smallSprite set.
        if (n >= RacingCar.highSpeedThreshold) {
            n /= RacingCar.speedDivisor;
            this.smallSprite = false;
        }
        else {
            n /= 120;
            this.smallSprite = true;
        }
        // Hazards pass collisionChecker, a plain RigidBody, so only real cars get the
        // attacker's friction and boost scaling.
        if (from != null && from.getClass() == this.getClass()) {
            n = (int)MathUtil.multiply(((RacingCar)from).friction, n);
            if (((RacingCar)from).slowType == 0) {
                n = (int)MathUtil.multiply(RaceTrack.attackerBoostFactor, n);
            }
        }
        if (this.slowType == 3) {
            n = (int)MathUtil.multiply(RaceTrack.defenseFactor, n);
        }
        int mask;
        if (from != null) {
            mask = this.computeCollisionMask(from);
        }
        else {
            // Each id other than -1 must be 0-3 to index surfaceMasks.
            final int[] array2 = array;
            int n2 = 0;
            for (int i = 0; i < array2.length; ++i) {
                if (array2[i] != -1) {
                    n2 |= RacingCar.surfaceMasks[array2[i]];
                }
            }
            // If the front and rear sections of one side are both touched, the middle section of
            // that side counts too. Only one side is filled in this way.
            if ((n2 & 0x1) != 0x0 && (n2 & 0x10) != 0x0) {
                n2 |= 0x4;
            }
            else if ((n2 & 0x2) != 0x0 && (n2 & 0x20) != 0x0) {
                n2 |= 0x8;
            }
            mask = n2;
        }
        for (int j = 0; j < 6; ++j) {
            if ((mask & 1 << j) != 0x0) {
                this.health[j] = Math.max(0, this.health[j] - n);
            }
        }
        this.impactForce = n;
        // Each hit restarts the collision cooldown, which update() counts down by n and which lets
        // the drift exceed its clamp.
        this.collisionCooldown = 80000;
        this.collided = false;
    }
    
    /**
     * Speed is added only while under topSpeed. decelerate likewise stops at −reverseLimit.
     */
    final void accelerate() {
        if (super.speed < this.topSpeed) {
            super.linearAcceleration += this.acceleration;
        }
    }
    
    final void boostSpeed(final int n) {
        super.linearAcceleration += n;
    }
    
    final void decelerate() {
        if (super.speed > -RacingCar.reverseLimit) {
            super.linearAcceleration -= RacingCar.reverseAccel;
        }
    }
    
    final void startSkid() {
        this.gripReset = true;
        this.braking = false;
    }
    
    final int getTopSpeed() {
        return this.stats[4];
    }
    
    /**
     * A speed under minSpeed is raised to it, keeping its sign with 0 counting as positive, before
     * angularAcceleration changes. n == 0 does nothing.
     */
    final void applyBrake(final int n) {
        if (n == 0) {
            return;
        }
        if (super.speed < RacingCar.minSpeed && super.speed >= 0) {
            super.speed = RacingCar.minSpeed;
        }
        else if (super.speed > -RacingCar.minSpeed && super.speed < 0) {
            super.speed = -RacingCar.minSpeed;
        }
        super.angularAcceleration -= n;
    }
    
    final void applyThrust(final int n) {
        if (n == 0) {
            return;
        }
        if (super.speed < RacingCar.minSpeed && super.speed >= 0) {
            super.speed = RacingCar.minSpeed;
        }
        else if (super.speed > -RacingCar.minSpeed && super.speed < 0) {
            super.speed = -RacingCar.minSpeed;
        }
        super.angularAcceleration += n;
    }
    
    final int[] getVelocity(final int[] array) {
        MathUtil.fromPolarFixed(super.speed, super.velocityAngle, array);
        return array;
    }
    
    /**
     * Type 1 repairs each section by lapCount × max, capped at max.
     */
    final void applyBonus(final int n, final int n2) {
        // type 1 repairs instantly, every other type is a timed effect
        if (n == 1) {
            for (int i = 0; i < 6; ++i) {
                final int n3 = (int)MathUtil.multiply(RaceTrack.lapCount, this.maxHealth[i]);
                this.health[i] = Math.min(this.maxHealth[i], this.health[i] + n3);
            }
            return;
        }
        // Clearing first removes a running nitro's bonus, so topSpeed never stacks two bonuses.
        this.clearSlow();
        this.slowType = n;
        this.slowTimer = n2;
        // Nitro raises topSpeed and jumps to it. clearSlow must remove the same nitroBonus.
        if (this.slowType == 2) {
            this.topSpeed += RaceTrack.nitroBonus;
            super.speed = this.topSpeed;
        }
    }
    
    final void clearSlow() {
        if (this.slowType == -1) {
            return;
        }
        if (this.slowType == 2) {
            this.topSpeed -= RaceTrack.nitroBonus;
        }
        this.slowTimer = 0;
        this.slowType = -1;
    }
    
    /**
     * The static vectors are scratch shared by all cars. Only cornerVectors keeps this car's
     * section centres.
     */
    final void updateTransforms() {
        super.updateTransforms();
        // Worked: half-length 30 gives forward 20, so the section centres sit at −20, 0 and +20
        // along the car and at ±half-width/2 across it.
        MathUtil.fromPolar((super.halfSize[0] << 1) / 3, MathUtil.fromFixed(super.heading), RacingCar.forwardVec);
        MathUtil.fromPolar(super.halfSize[1] / 2, MathUtil.fromFixed(super.heading + MathUtil.QUARTER_TURN), RacingCar.rightVec);
        MathUtil.negate(RacingCar.forwardVec, RacingCar.forwardCached);
        MathUtil.negate(RacingCar.rightVec, RacingCar.rightCached);
        // Even sections use the negated right vector and odd ones the right vector. The rows are
        // front, middle and rear.
        for (int i = 0; i < 6; ++i) {
            MathUtil.add(super.position, RacingCar.axisPairs[i][0], this.cornerVectors[i]);
            MathUtil.add(this.cornerVectors[i], RacingCar.axisPairs[i][1], this.cornerVectors[i]);
        }
    }
    
    /**
     * scratchBody is shared by all cars. The mask is only valid until the next call.
     */
    private int computeCollisionMask(final Body body) {
        // one bit per body section that touches the given body
        int n = 0;
        RacingCar.scratchBody.heading = super.heading;
        // A third of the length and half of the width, which is the size of one cell of the 3×2
        // grid of section centres.
        RacingCar.scratchBody.halfSize[0] = super.halfSize[0] / 3;
        RacingCar.scratchBody.halfSize[1] = super.halfSize[1] / 2;
        for (int i = 0; i < 6; ++i) {
            MathUtil.copy(this.cornerVectors[i], RacingCar.scratchBody.position);
            RacingCar.scratchBody.updateTransforms();
            // Both intersection tests must pass before a section counts.
            if (RacingCar.scratchBody.intersects(body) && body.intersects(RacingCar.scratchBody)) {
                n |= 1 << i;
            }
        }
        return n;
    }
    
    /**
     * Draws the car at position plus the camera offset in array, and also steps both hazards.
     * Pushes one resource frame here and pops it at the end; each inner block pushes three and
     * drops three, so the stack stays balanced.
     */
    final void draw(final int[] array) {
        final int[] screen = ResourceReader.pushFrame();
        MathUtil.add(this.position, array, screen);
        final int screenX = MathUtil.fromFixed(screen[0]);
        final int screenY = MathUtil.fromFixed(screen[1]);
        this.drawSurfaceEffect(screenX, screenY, true);
        this.drawPowerup(array, screenX, screenY, true);
        final int computeAngleIndex = this.computeAngleIndex();
        if (RacingCar.engineSounds[this.engineSoundIndex] != null) {
            RacingCar.engineSounds[this.engineSoundIndex].draw(Engine.graphics, computeAngleIndex, 0L, screenX, screenY, (this.angleSide == 2) ? 2 : 0, false);
        }
        this.drawPowerup(array, screenX, screenY, false);
        this.drawSurfaceEffect(screenX, screenY, false);
        // The countdown and roadblock do not advance while Main.hostPaused is set or the menu is
        // open, and only the player's car moves them, so each advances once per frame.
        if (RacingCar.countdownRunning && !Main.hostPaused && !RaceScreen.isMenuOpen()) {
            if (RacingCar.lastX == MathUtil.MIN_STEP) {
                RacingCar.lastX = array[0];
            }
            if (this == RaceTrack.carAt(RaceTrack.currentPlayerIndex())) {
                final int moved;
                // lastX is kept until a whole pixel of camera movement has built up, so sub-pixel
                // scrolling is not lost. displayX then shifts with the camera and the overlay
                // stays fixed to the track.
                if ((moved = MathUtil.fromFixed(array[0] - RacingCar.lastX)) != 0) {
                    RacingCar.lastX = array[0];
                }
                RacingCar.displayX += moved;
                switch (RacingCar.countdownPhase) {
                    case 0: {
                        if ((RacingCar.progress += RacingCar.progressStep) >= RacingCar.trackLength) {
                            RacingCar.countdownPhase = 1;
                            RacingCar.countdownElapsed = 0L;
                        }
                        break;
                    }
                    case 1: {
                        if (RacingCar.countdownElapsed >= RacingCar.countdownAnim.frameDurations[1] * 10) {
                            // the countdown ends with a blast that hits every car under it
                            RacingCar.countdownRunning = false;
                            final int[] size = new int[2];
                            final byte modelIndex = ActorData.getModelIndex(45);
                            final AnimSprite animSprite = ActorData.models[modelIndex];
                            final int frame = animSprite.frameAt(2, 0L, true);
                            final int module = animSprite.frameModules[frame] & 0xFF;
                            size[0] = MathUtil.toFixed(animSprite.moduleWidth(module)) << 1;
                            size[1] = MathUtil.toFixed(animSprite.moduleHeight(module)) << 1;
                            final int[] position = new int[2];
                            // Screen pixels go back to world units by subtracting the camera
                            // offset. The box is twice the module size of actor 45 frame 2 and is
                            // centred on x.
                            position[0] = MathUtil.toFixed(RacingCar.displayX) - array[0] - size[0] / 2;
                            position[1] = MathUtil.toFixed(RacingCar.progress) - array[1] - size[1] / 4;
                            RacingCar.collisionChecker.reset(0, position, 128, size);
                            final int[] pushFrame = ResourceReader.pushFrame();
                            final int[] pushFrame2 = ResourceReader.pushFrame();
                            final int[] pushFrame3 = ResourceReader.pushFrame();
                            for (int i = 0; i < 17; ++i) {
                                final RacingCar other;
                                // This loop has no other != this test, so the blast also hits the
                                // player's own car. A null surface array makes onCollision use the
                                // body overlap mask.
                                if ((other = RaceTrack.cars[i]) != null && RaceTrack.isActive(other) && RacingCar.collisionChecker.collide(other, pushFrame2, pushFrame, pushFrame3)) {
                                    other.onCollision(RacingCar.collisionChecker, null, MathUtil.toFixed(160));
                                }
                            }
                            ResourceReader.dropFrames(3);
                        }
                        // The elapsed time is added after the check, so the blast fires on the
                        // first frame the previous total reaches frame 1's duration.
                        RacingCar.countdownElapsed += (long)MathUtil.fromFixed(GameState.getElapsed() * 1000 / GameState.getTimeScale());
                        break;
                    }
                }
            }
        }
        if (RacingCar.roadblockActive && !Main.hostPaused && !RaceScreen.isMenuOpen()) {
            if (RacingCar.roadblockLastX == MathUtil.MIN_STEP) {
                RacingCar.roadblockLastX = array[0];
            }
            if (this == RaceTrack.carAt(RaceTrack.currentPlayerIndex())) {
                final int moved;
                if ((moved = MathUtil.fromFixed(array[0] - RacingCar.roadblockLastX)) != 0) {
                    RacingCar.roadblockLastX = array[0];
                }
                RacingCar.roadblockX += moved;
                switch (RacingCar.roadblockPhase) {
                    case 0: {
                        // follow the player until lined up for a full second
                        if (screenX > RacingCar.roadblockX) {
                            // Moves 2 px per frame toward the player's screen x and never
                            // overshoots it.
                            if ((RacingCar.roadblockX += 2) > screenX) {
                                RacingCar.roadblockX = screenX;
                            }
                        }
                        else if (screenX < RacingCar.roadblockX && (RacingCar.roadblockX -= 2) < screenX) {
                            RacingCar.roadblockX = screenX;
                        }
                        // Clamped to -60..300, at most 60 px past either edge of the 240 px wide
                        // clip.
                        if (RacingCar.roadblockX < -60) {
                            RacingCar.roadblockX = -60;
                        }
                        else if (RacingCar.roadblockX > 300) {
                            RacingCar.roadblockX = 300;
                        }
                        if (RacingCar.roadblockX == screenX) {
                            if (RacingCar.roadblockWait >= 1000L) {
                                RacingCar.roadblockAnimTime = 0L;
                                RacingCar.roadblockY = screenY;
                                RacingCar.roadblockPhase = 1;
                            }
                            break;
                        }
                        // Any frame out of line restarts the one-second wait that starts the drop.
                        RacingCar.roadblockWait = 0L;
                        break;
                    }
                    case 1: {
                        if (RacingCar.roadblockAnimTime >= RacingCar.roadblockAnim.frameDurations[1] * 10) {
                            RacingCar.roadblockAnimTime = 0L;
                            RacingCar.roadblockPhase = 2;
                        }
                        break;
                    }
                    case 2: {
                        if (RacingCar.roadblockAnimTime >= RacingCar.roadblockAnim.frameDurations[3] * 10) {
                            // restartCount is incremented before the test, so runs one and two
                            // start over and the third run leaves through phase 3.
                            if (++RacingCar.restartCount < 3) {
                                RacingCar.roadblockPhase = 0;
                                RacingCar.roadblockWait = 0L;
                                break;
                            }
                            RacingCar.roadblockPhase = 3;
                            break;
                        }
                        // Every frame of phase 2 hits active cars under actor 52's module box at
                        // the locked roadblockY with force toFixed(10), a small force on each
                        // frame.
                        final int[] size = new int[2];
                        final byte modelIndex = ActorData.getModelIndex(52);
                        final AnimSprite animSprite = ActorData.models[modelIndex];
                        final int frame = animSprite.frameAt(2, 0L, true);
                        final int module = animSprite.frameModules[frame] & 0xFF;
                        size[0] = MathUtil.toFixed(animSprite.moduleWidth(module));
                        size[1] = MathUtil.toFixed(animSprite.moduleHeight(module));
                        final int[] position = new int[2];
                        position[0] = MathUtil.toFixed(RacingCar.roadblockX) - array[0] - size[0] / 2;
                        position[1] = MathUtil.toFixed(0 + RacingCar.roadblockY) - array[1] - size[1] / 2;
                        RacingCar.collisionChecker.reset(0, position, 128, size);
                        final int[] pushFrame = ResourceReader.pushFrame();
                        final int[] pushFrame2 = ResourceReader.pushFrame();
                        final int[] pushFrame3 = ResourceReader.pushFrame();
                        for (int i = 0; i < 17; ++i) {
                            final RacingCar other;
                            if ((other = RaceTrack.cars[i]) != null && RaceTrack.isActive(other) && RacingCar.collisionChecker.collide(other, pushFrame2, pushFrame, pushFrame3)) {
                                other.onCollision(RacingCar.collisionChecker, null, MathUtil.toFixed(10));
                            }
                        }
                        ResourceReader.dropFrames(3);
                        break;
                    }
                    case 3: {
                        final int width = MathUtil.fromFixed(ActorData.getBounds(52)[0]) << 1;
                        // Phase 3 always leaves to the left. The roadblock ends once it is a full
                        // width, twice the half-bound, off-screen.
                        if ((RacingCar.roadblockX -= 2) < -width) {
                            RacingCar.roadblockActive = false;
                        }
                        break;
                    }
                }
                // Both timers count every frame of the player's car, whatever the phase. Each
                // phase resets the one it compares.
                RacingCar.roadblockWait += (long)MathUtil.fromFixed(GameState.getElapsed() * 1000 / GameState.getTimeScale());
                RacingCar.roadblockAnimTime += (long)MathUtil.fromFixed(GameState.getElapsed() * 1000 / GameState.getTimeScale());
            }
        }
        ResourceReader.popFrame();
    }
    
    /**
     * b = true is the pass under the car. hitIndex is updated from the draw return for items 1, 4
     * and 5.
     */
    private void drawPowerup(final int[] array, int targetOff0, int targetOff1, final boolean b) {
        final int[] array2 = new int[2];
        // item 4 is drawn in the first pass, all others in the second
        if ((b ^ this.itemType == 4)) {
            return;
        }
        int i = 0;
        if (this.itemType != -1) {
            switch (this.itemType) {
                case 0: {
                    // Powered frames are used only for angle indices below 8, offset by 19.
                    i = this.computeAngleIndex() % 17;
                    if (this.powerupActive && i < 8) {
                        i += 19;
                        final int n2 = MathUtil.fromFixed(RacingCar.probeSize[0]);
                        final int[] start = new int[2];
                        final int[] end = new int[2];
                        // Trail frame 0 picks a new jitter. attackNearby uses the same jitter, so
                        // the drawn line and the hit box agree.
                        if (this.trailFrame == 0) {
                            this.laneJitter = GameCanvas.randomInRange(-12, 12);
                        }
                        else {
                            start[0] = n2 * this.trailFrame;
                            start[1] = 0;
                            end[0] = n2 * (1 + this.trailFrame);
                            end[1] = 0;
                            MathUtil.rotate(start, super.heading, start);
                            MathUtil.rotate(end, super.heading + this.laneJitter, end);
                            GameCanvas.graphics.setColor(16777215);
                            GameCanvas.graphics.setClip(0, 0, 240, 320);
                            GameCanvas.graphics.drawLine(targetOff0 + start[0], targetOff1 + start[1], targetOff0 + end[0], targetOff1 + end[1]);
                        }
                        // The impact sprite is drawn at the last hit, or at the end of the trail.
                        MathUtil.add(this.targetPos, array, end);
                        end[0] = MathUtil.fromFixed(end[0]);
                        end[1] = MathUtil.fromFixed(end[1]);
                        RaceTrack.weaponSprite.draw(GameCanvas.graphics, 17, System.currentTimeMillis(), end[0], end[1], 0, true);
                    }
                    break;
                }
                case 1: {
                    switch (this.actionState) {
                        case 0: {
                            i = this.computeAngleIndex() % 17;
                            break;
                        }
                        case 1:
                        case 2: {
                            i = this.actionFrame;
                            break;
                        }
                        case 4: {
                            i = 2;
                            break;
                        }
                    }
                    if (this.actionState == 2 || this.actionState == 1) {
                        MathUtil.add(this.lastPos, array, array2);
                        array2[0] = MathUtil.fromFixed(array2[0]);
                        array2[1] = MathUtil.fromFixed(array2[1]);
                        this.hitIndex = RaceTrack.weaponSprite.draw(GameCanvas.graphics, i, this.powerupTimer, array2[0], array2[1], this.mirrorFlag, this.actionState == 2);
                        break;
                    }
                    if (this.actionState == 4) {
                        MathUtil.add(this.lastPos, array, array2);
                        array2[0] = MathUtil.fromFixed(array2[0]);
                        array2[1] = MathUtil.fromFixed(array2[1]);
                        this.hitIndex = RaceTrack.effectSprite.draw(GameCanvas.graphics, i, this.powerupTimer, array2[0], array2[1], 0, false);
                        break;
                    }
                    this.hitIndex = RaceTrack.weaponSprite.draw(GameCanvas.graphics, i, this.powerupTimer, targetOff0, targetOff1, (this.angleSide == 2) ? 2 : 0, false);
                    break;
                }
                case 2: {
                    i = this.computeAngleIndex() % 17;
                    if (this.powerupActive && this.computeAngleIndex() < 8) {
                        i = this.computeAngleIndex() + 17;
                    }
                    break;
                }
                case 3: {
                    i = this.computeAngleIndex() % 17;
                    if (this.powerupActive && this.computeAngleIndex() < 8) {
                        i = this.computeAngleIndex() + 17;
                    }
                    break;
                }
                case 5: {
                    if (this.powerupActive) {
                        i = this.actionFrame;
                    }
                    this.hitIndex = RaceTrack.weaponSprite.draw(GameCanvas.graphics, i, this.powerupTimer, targetOff0, targetOff1, this.mirrorFlag, !this.powerupActive);
                    break;
                }
                case 4: {
                    if (this.actionState == 1 || this.actionState == 2 || this.actionState == 3) {
                        MathUtil.add(this.lastPos, array, array2);
                        RaceTrack.weaponSprite.draw(GameCanvas.graphics, this.actionFrame, this.powerupTimer, MathUtil.fromFixed(array2[0]), MathUtil.fromFixed(array2[1]), (this.angleSide == 2) ? 2 : 0, true);
                        break;
                    }
                    if (this.actionState == 4) {
                        MathUtil.add(this.lastPos, array, array2);
                        array2[0] = MathUtil.fromFixed(array2[0]);
                        array2[1] = MathUtil.fromFixed(array2[1]);
                        this.hitIndex = RaceTrack.effectSprite.draw(GameCanvas.graphics, 2, this.powerupTimer, array2[0], array2[1], 0, false);
                    }
                    break;
                }
                case 6: {
                    i = (this.powerupActive ? 1 : 0);
                    break;
                }
            }
            if (this.itemType != 4 && this.itemType != 1 && this.itemType != 5) {
                RaceTrack.weaponSprite.draw(GameCanvas.graphics, i, this.powerupTimer, targetOff0, targetOff1, (this.angleSide == 2) ? 2 : 0, true);
            }
        }
    }
    
    /**
     * Plays the queued effect and resets surfaceTimer to 0 once it ends, which lets setSurface
     * accept the next effect.
     */
    private void drawSurfaceEffect(final int n, final int n2, final boolean b) {
        // effects 0-2 are drawn under the car, the others over it
        if ((b && this.surface > 2) || (!b && this.surface < 3)) {
            return;
        }
        final long currentTimeMillis = System.currentTimeMillis();
        int i = 0;
        if (this.surface == 3) {
            i = 4;
        }
        else if (this.surface == 4) {
            i = 0;
        }
        else if (this.surface == 5) {
            i = 2;
        }
        else if (this.surface == 6) {
            i = 3;
        }
        else if (this.surface == 7) {
            if (this.surfaceTimer != 0L && currentTimeMillis - this.surfaceTimer < RaceTrack.weaponSprite.frameDurations[0] * 10) {
                RaceTrack.weaponSprite.draw(GameCanvas.graphics, 16, currentTimeMillis - this.surfaceTimer, n, n2, 0, false);
                return;
            }
            this.surfaceTimer = 0L;
            return;
        }
        if (this.surfaceTimer != 0L && ((this.surface < 3) ? (currentTimeMillis - this.surfaceTimer < RacingCar.effectAnims[this.surface].frameDurations[i] * 10) : (currentTimeMillis - this.surfaceTimer < RaceTrack.effectSprite.frameDurations[i] * 10))) {
            if (this.surface == 3 || this.surface == 4 || this.surface == 5 || this.surface == 6) {
                RaceTrack.effectSprite.draw(GameCanvas.graphics, i, currentTimeMillis - this.surfaceTimer, n, n2, 0, false);
            }
            else {
                RacingCar.effectAnims[this.surface].draw(GameCanvas.graphics, i, currentTimeMillis - this.surfaceTimer, n, n2, 0, false);
            }
            return;
        }
        this.surfaceTimer = 0L;
    }
    
    /**
     * Starts the held item only with no cooldown left and nothing active. Items 0, 1 and 3 start
     * only at angle indices below 8. Item 5 starts only below 8, with a different frame below 4.
     */
    public final void triggerPowerup() {
        if (this.itemType == -1) {
            return;
        }
        if (this.powerupCooldown != 0) {
            return;
        }
        if (!this.powerupActive) {
            int n = 0;
            switch (this.itemType) {
                case 0: {
                    this.powerupDuration = 2000L;
                    this.trailFrame = 0;
                    if (this.computeAngleIndex() < 8) {
                        n = 1;
                    }
                    break;
                }
                case 1: {
                    if (this.computeAngleIndex() < 8) {
                        this.setActionState(1);
                        n = 1;
                    }
                    break;
                }
                case 3: {
                    this.powerupDuration = 1000L;
                    if (this.computeAngleIndex() < 8) {
                        n = 1;
                    }
                    break;
                }
                case 4: {
                    this.setActionState(1);
                    n = 1;
                    break;
                }
                default: {
                    this.powerupDuration = 2000L;
                    n = 1;
                    break;
                }
                case 5: {
                    if (this.computeAngleIndex() < 4) {
                        this.actionFrame = 1;
                        this.mirrorFlag = 0;
                        n = 1;
                        break;
                    }
                    if (this.computeAngleIndex() < 8) {
                        this.actionFrame = 2;
                        this.mirrorFlag = ((this.angleSide == 2) ? 2 : 0);
                        n = 1;
                        break;
                    }
                    this.powerupActive = false;
                    break;
                }
                case 6: {
                    this.powerupDuration = RaceTrack.weaponSprite.frameDurations[1] * 10;
                    n = 1;
                    break;
                }
            }
            if (n != 0) {
                // ×1000 because updateItems counts down in ms. A table value of 3 gives 3000 ms,
                // and counting starts only after the effect ends.
                this.powerupCooldown = this.getPowerupDuration() * 1000;
                this.powerupActive = true;
                this.powerupTimer = 0L;
            }
        }
    }
    
    /**
     * itemType must not be -1, or the table index is out of range.
     */
    final int getPowerupDuration() {
        return MenuScreen.durations[this.itemType][RaceTrack.lastWeaponIndex];
    }
    
    /**
     * Every state change restarts powerupTimer, and with it the per-state timeouts.
     */
    private void setActionState(final int actionState) {
        this.actionState = actionState;
        this.powerupTimer = 0L;
        if (this.itemType == 1) {
            if (actionState == 1) {
                this.actionFrame = this.computeAngleIndex() + 17;
                this.spawnAngle = super.heading;
                this.mirrorFlag = ((this.angleSide == 2) ? 2 : 0);
                return;
            }
            if (actionState == 2) {
                // The launch frame of 17 plus the angle moves on by 8 to the flight frame.
                this.actionFrame += 8;
                MathUtil.copy(this.position, this.lastPos);
                this.spawnOffset[0] = MathUtil.toFixed(25);
                this.spawnOffset[1] = 0;
                // 25 px per update along the heading saved at launch, so the shot keeps its line
                // when the car turns.
                MathUtil.rotate(this.spawnOffset, this.spawnAngle, this.spawnOffset);
                return;
            }
        }
        else if (this.itemType == 4) {
            if (actionState == 0) {
                RaceTrack.cameraMode = 1;
                return;
            }
            if (actionState == 1) {
                this.actionFrame = 1;
                MathUtil.copy(this.position, this.lastPos);
                RaceTrack.cameraMode = 2;
                this.spinAngle = 0;
                return;
            }
            if (actionState != 2) {
                if (actionState == 3) {
                    this.actionFrame = 2;
                    return;
                }
                if (actionState == 4) {
                    this.actionFrame = 2;
                }
            }
        }
    }
    
    /**
     * Hits cars in a box at the offset in array from the car, turned with it. array is overwritten
     * with the world position. With b set, it stops at the first car hit.
     */
    private boolean attackNearby(final int[] array, final int[] array2, final int n, final boolean b) {
        // the hit box is placed relative to the car and turned with it
        MathUtil.rotate(array, super.heading + this.laneJitter, array);
        MathUtil.add(array, this.position, array);
        RacingCar.collisionChecker.reset(0, array, super.heading + this.laneJitter, array2);
        final int[] pushFrame = ResourceReader.pushFrame();
        final int[] pushFrame2 = ResourceReader.pushFrame();
        final int[] pushFrame3 = ResourceReader.pushFrame();
        boolean b2 = false;
        for (int i = 0; i < 17; ++i) {
            final RacingCar other;
            if ((other = RaceTrack.cars[i]) != null && other != this && RaceTrack.isActive(other) && RacingCar.collisionChecker.collide(other, pushFrame2, pushFrame, pushFrame3)) {
                final int computeCollisionMask = other.computeCollisionMask(RacingCar.collisionChecker);
                for (int j = 0; j < 6; ++j) {
                    if ((computeCollisionMask & 1 << j) != 0x0) {
                        other.health[j] = Math.max(0, other.health[j] - n);
                    }
                }
                if (computeCollisionMask != 0 && RaceTrack.gameMode == 2) {
                    other.setSurface(7);
                }
                b2 = true;
                // targetPos is the last car hit, which is the first one when b is set.
                MathUtil.copy(other.position, this.targetPos);
                if (b) {
                    break;
                }
            }
        }
        // On a miss, targetPos is the trail end, probeSize × (lastWeaponIndex + 4) ahead.
        if (!b2) {
            this.targetPos[0] = RacingCar.probeSize[0] * (RaceTrack.lastWeaponIndex + 4);
            this.targetPos[1] = 0;
            MathUtil.rotate(this.targetPos, super.heading + this.laneJitter, this.targetPos);
            MathUtil.add(this.targetPos, this.position, this.targetPos);
        }
        ResourceReader.dropFrames(3);
        return b2;
    }
    
    final void drawShadow(final int[] array) {
        final int[] pushFrame = ResourceReader.pushFrame();
        MathUtil.add(this.position, array, pushFrame);
        final int b = MathUtil.fromFixed(pushFrame[0]);
        final int b2 = MathUtil.fromFixed(pushFrame[1]);
        // The shadow is 6 px below the car, using the same angle frame and mirroring.
        RaceTrack.shadowSprite.drawFrame(Engine.graphics, this.computeAngleIndex(), 0L, b, b2 + 6, (this.angleSide == 2) ? 2 : 0, true, -1);
        ResourceReader.popFrame();
    }
    
    final void drawIcon(final int n, final int n2) {
        int n3 = 1;
        if (this != RaceTrack.carAt(RaceTrack.currentPlayerIndex())) {
            n3 = 0;
        }
        // Image 1 for the current player's car and image 0 for every other car.
        Engine.drawSprite(RacingCar.playerSpriteIds[n3], n, n2, 0, 0);
    }
    
    /**
     * Maps levels 0, 1-2, 3 and 4 to states 0-3. A level outside 0-4 leaves the entry unchanged.
     */
    final void fillDamageStates(final byte[] array) {
        for (int i = 0; i < 6; ++i) {
            switch (this.damageLevel[i]) {
                case 0: {
                    array[i] = 0;
                    break;
                }
                case 1:
                case 2: {
                    array[i] = 1;
                    break;
                }
                case 3: {
                    array[i] = 2;
                    break;
                }
                case 4: {
                    array[i] = 3;
                    break;
                }
            }
        }
    }
    
    final void drawDamage(final int n, final int n2) {
        for (int i = 0; i < 6; ++i) {
            // Worked: section 2 (267) at damage level 3 draws image 267 + 12 = 279.
            Engine.drawSprite(RacingCar.spriteFrames[i] + RacingCar.spriteFrameOffsets[this.damageLevel[i]], n, n2, 0, 0);
        }
    }
    
    /**
     * Only picking up an item when none is held restarts the timer, shows effect 6 and clears the
     * cooldown. Every call resets actionState.
     */
    public final void setItemType(final int itemType) {
        if (this.itemType == -1 && itemType != -1) {
            this.powerupTimer = 0L;
            this.setSurface(6);
            this.powerupCooldown = 0;
            this.setFinished(true);
        }
        this.itemType = itemType;
        this.actionState = 0;
    }
    
    public final int getItemType() {
        return this.itemType;
    }
    
    /**
     * Every call also stamps RaceTrack.trackSeed with the current time.
     */
    public final void setFinished(final boolean finished) {
        this.finished = finished;
        RaceTrack.trackSeed = System.currentTimeMillis();
    }
    
    public final boolean isFinished() {
        return this.finished;
    }
    
    static {
        minSpeed = MathUtil.MIN_STEP;
        RacingCar.collisionLimitA = MathUtil.COLLISION_LIMIT;
        RacingCar.collisionLimitB = MathUtil.COLLISION_LIMIT;
        RacingCar.overlapRangeA = MathUtil.ONE + MathUtil.OVERLAP_FAR;
        RacingCar.overlapRangeB = MathUtil.ONE + MathUtil.OVERLAP_NEAR;
        RacingCar.spriteFrames = new int[] { 265, 266, 267, 268, 269, 270 };
        // Offsets per damage level 0-4: 0, 6, 6, 12 and 18. Levels 1 and 2 share one image.
        RacingCar.spriteFrameOffsets = new int[] { 0, RacingCar.spriteFrames.length, RacingCar.spriteFrames.length, RacingCar.spriteFrames.length << 1, RacingCar.spriteFrames.length * 3 };
        probeSize = new int[] { MathUtil.toFixed(19), MathUtil.toFixed(8) };
        RacingCar.altProbeSize = new int[] { MathUtil.toFixed(44), MathUtil.toFixed(14) };
        final int[] frameSteps = { 0, 17, 34, 51, 68, 85, 493, 476 };
        RacingCar.playerSpriteIds = new int[] { 111, 108, 110, 106, 107, 109 };
        final int[] markerColors = { 16777215, 16776960, 16711935, 65535, 65280, 16711680 };
        RacingCar.carStats = new int[10];
        RacingCar.defaultHealth = new int[6];
        RacingCar.scratchBody = new Body();
        RacingCar.baseTurnRate = MathUtil.toFixed(4);
        RacingCar.shortcutTurnRate = MathUtil.toFixed(2);
        RacingCar.weaponTurnRate = MathUtil.toFixed(64);
        RacingCar.engineSounds = new AnimSprite[5];
        RacingCar.fullScale = 100;
        RacingCar.highSpeedThreshold = MathUtil.toFixed(20);
        RacingCar.forwardVec = new int[2];
        RacingCar.rightVec = new int[2];
        RacingCar.forwardCached = new int[2];
        RacingCar.rightCached = new int[2];
        // axisPairs holds references to these arrays, so updateTransforms must write into them and
        // never replace them.
        RacingCar.axisPairs = new int[][][] { { RacingCar.forwardVec, RacingCar.rightCached }, { RacingCar.forwardVec, RacingCar.rightVec }, { MathUtil.ZERO_VECTOR, RacingCar.rightCached }, { MathUtil.ZERO_VECTOR, RacingCar.rightVec }, { RacingCar.forwardCached, RacingCar.rightCached }, { RacingCar.forwardCached, RacingCar.rightVec } };
        // Surface ids 0-3 map to section bits 4, 0, 1 and 5.
        RacingCar.surfaceMasks = new int[] { 16, 1, 2, 32 };
        headingOffset = MathUtil.HEADING_OFFSET;
        RacingCar.collisionChecker = new RigidBody();
        final int[][] slotOffsets = { { -20, -38 }, { 21, -38 }, { -20, -22 }, { 21, -22 }, { -20, -6 }, { 21, -6 } };
        final int[] slotWidths = { 8, 4, 8, 4, 8, 4 };
    }
}
