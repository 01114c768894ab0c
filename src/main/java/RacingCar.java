/*
 * Simulates and draws one race car as a rigid body whose damage is tracked in six body sections,
 * and runs the held item's weapon against the other cars in RaceTrack.cars. Input calls such as
 * accelerate, steerLeft and startSkid add to the accelerations, update turns them into speed with
 * grip and friction, and updateItems moves the car and advances the item timers and states. draw
 * renders the car and its effects, and the player's car also advances two screen-level hazards, a
 * falling countdown blast and a sweeping roadblock, whose state is static and shared by all cars.
 * loadStats fills the static tables that the constructor and resetCar copy, and loadAssets fills
 * the sprite arrays that the draw methods read. The static vectors, scratchBody and
 * collisionChecker are scratch space that every car overwrites on each use.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Speed, heading, velocityAngle, angular velocity, mass, halfSize and position all come from
 * RigidBody. This class keeps the driving stats, per-section health and item state on top of them.
 */
public final class RacingCar extends RigidBody {
    /**
     * Read only for the player's car in computeAngleIndex. 1 and -1 shift the drawn frame four
     * steps toward the turn, and any other value leaves the frame as the heading gives it.
     */
    public static int steerInput = 0;
    private static AnimSprite countdownAnim;
    /**
     * Set by startCountdown and cleared in draw once the blast has been applied, so the countdown
     * runs once per start.
     */
    private static boolean countdownRunning = false;
    /**
     * Phase 0 drops the overlay from the top of the screen toward countdownTargetY. Phase 1 plays
     * animation 1 and then fires the blast.
     */
    private static int countdownPhase = 0;
    /**
     * Screen x in pixels. draw shifts it by whole pixels of camera movement so the overlay stays
     * on the same spot of track.
     */
    private static int countdownX;
    private static int countdownY;
    private static int countdownTargetY;
    private static int countdownStep;
    private static long countdownElapsed = 0L;
    /**
     * MathUtil.MIN_STEP marks it as unsampled, so the first draw takes the current camera x as its
     * base and does not jump.
     */
    private static int countdownLastX;
    private static AnimSprite roadblockAnim;
    /**
     * Public flag that startRoadblock sets. draw clears it once phase 3 has moved the roadblock
     * off the left edge.
     */
    public static boolean roadblockActive = false;
    /**
     * Counts finished drop runs in phase 2. The third run sends the roadblock into phase 3.
     */
    private static int roadblockDrops = 0;
    /**
     * Milliseconds the roadblock has been lined up with the player's car in phase 0. Any frame out
     * of line resets it to 0.
     */
    private static long roadblockWait = 0L;
    /**
     * 0 tracks the player's car, 1 plays the drop animation, 2 applies damage while the drop
     * frames play, and 3 slides off screen.
     */
    private static int roadblockPhase = 0;
    private static int roadblockX;
    private static int roadblockDelta;
    private static int roadblockLastX;
    /**
     * Milliseconds into the current phase 1 or 2 animation. It is zeroed on entry to each of those
     * phases.
     */
    private static long roadblockAnimTime = 0L;
    /**
     * Screen y of the player's car when the drop started. Phase 2 clips and places the frames at
     * this row.
     */
    private static int roadblockY;
    /**
     * Indexed by effect ids 0-2 and filled by loadAssets from the ice, oil and dust sprite files.
     */
    private static AnimSprite[] effectAnims = new AnimSprite[3];
    /**
     * Current effect id 0-7, chosen by playEffect and drawn by drawEffect. Ids 0-2 draw under the
     * car and the rest over it.
     */
    private int effect;
    private long effectStartTime;
    /**
     * -1 means no item is held. Otherwise 0-6 selects the weapon branch in triggerPowerup,
     * updateItems and drawPowerup.
     */
    private int itemType;
    /**
     * Milliseconds left before the item can fire again. triggerPowerup refuses while it is not
     * exactly 0, and updateItems counts it down.
     */
    public int powerupCooldown;
    private boolean itemReady;
    private boolean powerupActive;
    /**
     * Milliseconds since activation or since the last setActionState, and the time base for item
     * animations.
     */
    private long powerupTimer;
    /**
     * Lifetime in milliseconds for items that end by timeout. Items 1, 4 and 5 ignore it and end
     * through their own states.
     */
    private long powerupDuration;
    static final int minSpeed;
    private static int wallSpinRestitution;
    private static int wallRestitution;
    private static int overlapScaleAlong;
    private static int overlapScaleAcross;
    /**
     * Base sprite frame of each of the six section damage icons, one per section.
     */
    private static int[] sectionFrames;
    /**
     * Added to a section's base frame per damage level 0-4, giving 0, 6, 6, 12 and 18. Levels 1
     * and 2 therefore share one image.
     */
    private static int[] damageFrameOffsets;
    /**
     * Divides hits of at least heavyHitThreshold. Read from the stats stream by loadStats.
     */
    private static int heavyHitDivisor;
    /**
     * Half length and half width of a normal car. It also sizes the item 0 trail segments and the
     * item 2 and 3 hit boxes.
     */
    static final int[] carHalfSize;
    private static int[] truckHalfSize;
    private static int[] iconFrames;
    private static int accelRate;
    private static int skidSpeedLoss;
    private static int maxSpeed;
    private static int angularSpeedLimit;
    private static int reverseAccel;
    private static int reverseLimit;
    /**
     * Ten driving values that every car copies into stats. Index 0-1 bound the speed grip, 2-3 the
     * drift grip, 4 is what getTopSpeed returns, 5 is the rate the velocity turns toward the
     * heading, 6 is the drift clamp, 7-8 are the normal and clamped drift friction, and 9 is the
     * spin threshold.
     */
    private static int[] defaultStats;
    /**
     * Starting health of each of the six sections. setMaxHealth copies it into both health and
     * maxHealth.
     */
    private static int[] defaultHealth;
    /**
     * Scratch box that computeCollisionMask moves to each section centre in turn. It is shared by
     * all cars, so the mask must be computed before another car uses it.
     */
    private static Body scratchBody;
    /**
     * Position before the latest move in updateItems, so callers can step back after a collision.
     */
    int[] previousPos;
    int acceleration;
    /**
     * One-shot request from startSkid that update consumes the next time the speed is not zero.
     */
    private boolean skidPending;
    boolean braking;
    /**
     * Set to 80000 by every hit and counted down by update's elapsed. While above 0, the drift may
     * run past its stats[6] clamp.
     */
    int collisionCooldown;
    /**
     * Limit for accelerate. Nitro in applyBonus raises it by RaceTrack.nitroBonus and clearBonus
     * takes the same amount back.
     */
    int topSpeed;
    private int maxAngularSpeed;
    int carType;
    /**
     * Sprite frame 0-16 for the current heading, set by updateAngleFromHeading.
     */
    private int angleIndex;
    /**
     * 0 or 2. 2 marks the mirrored half of the turn and is passed straight to the sprite draw
     * calls as their flag.
     */
    private int angleSide;
    /**
     * This car's own copy of defaultStats, so per-car changes do not reach the shared table.
     */
    private int[] stats;
    private boolean collided;
    /**
     * Current health per section, 0 to maxHealth. Hits and weapons floor it at 0.
     */
    int[] health;
    int[] maxHealth;
    /**
     * Per-section level 0-4 from updateDamageLevels. It selects both the HUD icon and the
     * fillDamageStates state.
     */
    int[] damageLevel;
    /**
     * Multiplies the force this car deals in onCollision and is reset to MathUtil.ONE by the
     * constructor and resetCar.
     */
    int attackFactor;
    /**
     * -1 means no timed bonus. applyBonus sets it, 0 boosts the force this car deals, 2 is nitro
     * and 3 scales the damage this car takes.
     */
    int bonusType;
    private int bonusTimer;
    /**
     * Force of the last hit after all scaling, stored by onCollision.
     */
    int impactForce;
    /**
     * True when the last hit was below heavyHitThreshold and was divided by 120 instead of
     * heavyHitDivisor.
     */
    boolean lightHit;
    /**
     * World centres of the six damage sections, rebuilt by updateTransforms from the position and
     * the four scratch vectors.
     */
    int[][] sectionCenters = new int[6][2];
    private static int carMass;
    private static int trafficMass;
    private static int truckMass;
    /**
     * Index into carSprites, chosen by resetCar from carType.
     */
    private int carSpriteIndex;
    /**
     * Five car sprites. loadAssets points every slot but the player's at one shared opponent
     * sprite.
     */
    private static AnimSprite[] carSprites;
    private static int fullScale;
    /**
     * Forces of at least this value count as heavy hits in onCollision.
     */
    private static int heavyHitThreshold;
    private static int[] forwardVec;
    private static int[] rightVec;
    private static int[] backVec;
    private static int[] leftVec;
    /**
     * Each section centre is the position plus both vectors in its pair. Sections 0-1 use
     * forwardVec, 2-3 use no offset along the car and 4-5 use backVec. Even sections use leftVec
     * and odd sections rightVec, which gives a two-by-three grid.
     */
    private static int[][][] axisPairs;
    private static int[] cornerMasks;
    static final int headingOffset;
    /**
     * State of the item 1 and 4 weapons. 0 is idle, 1 plays the launch animation, 2 is in flight
     * or searching, 3 is homing (item 4 only) and 4 plays the end animation.
     */
    private int actionState;
    /**
     * Random angle offset from -12 to 12 added to the heading for the item 0 trail. A new value is
     * chosen in drawPowerup on each pause frame.
     */
    private int aimJitter;
    /**
     * World point where the item 0 trail ends. It is either the last car hit or the trail's full
     * reach.
     */
    private int[] targetPos = new int[2];
    /**
     * Value returned by the last weapon or effect sprite draw. -1 tells updateItems that the
     * animation has finished.
     */
    private int animStep;
    /**
     * Index of the trail segment probed in the current update. 0 is the pause between sweeps.
     */
    private int trailFrame;
    /**
     * Probe body shared by every weapon and hazard hit test. It is reset to the needed box before
     * each use.
     */
    private static RigidBody collisionChecker;
    /**
     * Weapon sprite animation for the running item state, set in triggerPowerup and
     * setActionState.
     */
    private int actionFrame;
    private int mirrorFlag;
    /**
     * Per-update movement of the item 1 projectile: 25 pixels along the heading stored when it
     * launched.
     */
    private int[] shotStep = new int[2];
    private int[] shotPos = new int[2];
    private int shotHeading;
    /**
     * Car the item 4 shot homes in on, chosen as the nearest active car within 100 pixels.
     */
    private RacingCar targetCar;
    private int stepsToTarget;
    /**
     * Distance the camera is pulled back along cameraTarget's velocity while item 4 holds the
     * camera in mode 2.
     */
    private int cameraPullback;
    private int cameraPullbackStep;
    
    /**
     * Drops the sprite references so they can be collected. The countdownAnim test makes a second
     * call do nothing, and nulling roadblockAnim makes the next loadAssets reload the effect
     * sprites.
     */
    static void releaseAssets() {
        if (RacingCar.countdownAnim != null) {
            RacingCar.countdownAnim = null;
            RacingCar.roadblockAnim = null;
            for (int i = 0; i < RacingCar.carSprites.length; ++i) {
                RacingCar.carSprites[i] = null;
            }
            for (int j = 0; j < RacingCar.effectAnims.length; ++j) {
                RacingCar.effectAnims[j] = null;
            }
        }
    }
    
    /**
     * For the player's car the frame leans four steps into the current steering. Worked: index 14
     * on side 0 with steerInput 1 gives 18, which mirrors to 14 and flips angleSide to 2. Every
     * call that crosses an end toggles angleSide, and updateAngleFromHeading sets it back from the
     * heading after each move. Other cars get the stored index unchanged.
     */
    private int computeAngleIndex() {
        int index = this.angleIndex;
        if (this != RaceTrack.carAt(RaceTrack.currentPlayerIndex())) {
            return index;
        }
        index = this.angleIndex;
        if (RacingCar.steerInput == 1 || RacingCar.steerInput == -1) {
            // The product of the two signs is 1 or -1, and the shift turns it into plus or minus
            // four frames. On side 2 the frame order runs the other way, so the sign is inverted.
            index = this.angleIndex + (((RacingCar.steerInput == 1) ? 1 : -1) * ((this.angleSide == 0) ? 1 : -1) << 2);
        }
        // turning past either end mirrors the sprite to the other side
        if (index > 16) {
            index = 16 - (index - 16);
            if (this.angleSide == 2) {
                this.angleSide = 0;
            }
            else {
                this.angleSide = 2;
            }
        }
        else if (index < 0) {
            // Worked: an index of -3 mirrors to 3 on the other side.
            index = -index;
            if (this.angleSide == 2) {
                this.angleSide = 0;
            }
            else {
                this.angleSide = 2;
            }
        }
        return index;
    }
    
    /**
     * Starts the countdown overlay at screen (x, y), stored relative to the camera so it scrolls
     * with the track.
     */
    public static void startCountdown(final int x, final int y) {
        RacingCar.countdownRunning = true;
        // pushFrame returns a two-element array for the camera offset, which is released again by
        // popFrame at the end of the method.
        final int[] camera = ResourceReader.pushFrame();
        RaceTrack.computeCameraOffset(camera);
        // The camera offset is fixed point. It is converted to whole pixels so countdownX can be
        // shifted by pixel deltas in draw.
        RacingCar.countdownX = x + MathUtil.fromFixed(camera[0]);
        RacingCar.countdownY = 0;
        // countdownY reaches the target in about 30 steps, one per player draw. Worked: 300 px
        // gives a step of 10.
        RacingCar.countdownStep = (RacingCar.countdownTargetY = y + MathUtil.fromFixed(camera[1])) / 30;
        RacingCar.countdownPhase = 0;
        // MIN_STEP marks countdownLastX as unsampled, so draw takes the camera x on its next pass.
        RacingCar.countdownLastX = MathUtil.MIN_STEP;
        ResourceReader.popFrame();
    }
    
    /**
     * Draws only through the player's car, so the overlay appears once per frame however many cars
     * are drawn.
     */
    public final void drawCountdown() {
        if (!RacingCar.countdownRunning) {
            return;
        }
        if (this != RaceTrack.carAt(RaceTrack.currentPlayerIndex())) {
            return;
        }
        switch (RacingCar.countdownPhase) {
            case 0: {
                // The frame goes from 2 up to 7 as countdownY nears countdownTargetY. Worked: 150
                // of 300 gives frame 4.
                RacingCar.countdownAnim.draw(GameCanvas.graphics, 2 + RacingCar.countdownY * 5 / RacingCar.countdownTargetY, System.currentTimeMillis(), RacingCar.countdownX, RacingCar.countdownTargetY, 0, true);
                // The falling part, frame 0, is drawn at the current drop height, over the growing
                // marker at the target row.
                RacingCar.countdownAnim.draw(GameCanvas.graphics, 0, System.currentTimeMillis(), RacingCar.countdownX, RacingCar.countdownY, 0, true);
                break;
            }
            case 1: {
                // Animation 1 is timed by countdownElapsed, which draw advances by game time
                // rather than wall-clock time, so pausing the game also pauses the animation.
                RacingCar.countdownAnim.draw(GameCanvas.graphics, 1, RacingCar.countdownElapsed, RacingCar.countdownX, RacingCar.countdownY, 0, true);
                break;
            }
        }
    }
    
    /**
     * Only a start while inactive resets the phase and the position. A repeat call while active
     * only clears the counters below.
     */
    public static void startRoadblock() {
        if (!RacingCar.roadblockActive) {
            RacingCar.roadblockActive = true;
            RacingCar.roadblockWait = 0L;
            RacingCar.roadblockPhase = 0;
            // The roadblock starts just off the left or the right edge, chosen at random, one
            // half-width of model 52 beyond the 240-pixel-wide screen.
            if (GameCanvas.randomInRange(0, 1) == 0) {
                RacingCar.roadblockX = -MathUtil.fromFixed(ActorData.getHalfSize(52)[0]);
            }
            else {
                RacingCar.roadblockX = 240 + MathUtil.fromFixed(ActorData.getHalfSize(52)[0]);
            }
            RacingCar.roadblockLastX = MathUtil.MIN_STEP;
        }
        // Clearing the drop count on every call gives an active roadblock three more drop runs.
        RacingCar.roadblockDrops = 0;
        RacingCar.roadblockDelta = 0;
    }
    
    /**
     * As with the countdown, only the player's car draws it, which keeps it to one draw per frame.
     */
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
                // The current clip is saved so it can be restored after the split draw below.
                final int clipX = GameCanvas.graphics.getClipX();
                final int clipY = GameCanvas.graphics.getClipY();
                final int clipWidth = GameCanvas.graphics.getClipWidth();
                final int clipHeight = GameCanvas.graphics.getClipHeight();
                // Animation 3 is clipped to the rows above the drop line, so it seems to come down
                // to roadblockY without drawing past it.
                GameCanvas.graphics.setClip(0, 0, 240, RacingCar.roadblockY);
                RacingCar.roadblockAnim.draw(GameCanvas.graphics, 3, RacingCar.roadblockAnimTime, RacingCar.roadblockX, 0, 0, true);
                // The clip is opened to the whole 240×320 screen before animation 2 is drawn at
                // the drop line.
                GameCanvas.graphics.setClip(0, 0, 240, 320);
                RacingCar.roadblockAnim.draw(GameCanvas.graphics, 2, RacingCar.roadblockAnimTime, RacingCar.roadblockX, 0 + RacingCar.roadblockY, 0, true);
                GameCanvas.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                break;
            }
        }
    }
    
    /**
     * Queues a short surface or hit effect. Ids 0-2 use effectAnims and 3-7 use track sprites.
     * Frame durations count in tens of ms. effectStartTime 0 means no effect is playing.
     */
    final void playEffect(final int effect) {
        final long currentTimeMillis = System.currentTimeMillis();
        int anim = 0;
        // The frame chosen here belongs to the effect already playing, not to the new one, because
        // the test below waits for the current animation to finish. Worked: while effect 5 plays,
        // anim is 2 and a new effect is accepted only once effectSprite.animDurations[2] × 10 ms
        // have passed.
        if (this.effect == 3) {
            anim = 4;
        }
        else if (this.effect == 4) {
            anim = 0;
        }
        else if (this.effect == 5) {
            anim = 2;
        }
        else if (this.effect == 6) {
            anim = 3;
        }
        else if (this.effect == 7) {
            // Effect 7 is tested against effectSprite animation 0. Since anim stays 0, the general
            // test below checks the same duration again.
            if (currentTimeMillis - this.effectStartTime > RaceTrack.effectSprite.animDurations[0] * 10) {
                this.effect = effect;
                this.effectStartTime = currentTimeMillis;
            }
        }
        // a new effect only replaces the current one once its animation has finished
        if (this.effectStartTime == 0L || ((this.effect < 3) ? (currentTimeMillis - this.effectStartTime > RacingCar.effectAnims[this.effect].animDurations[anim] * 10) : (currentTimeMillis - this.effectStartTime > RaceTrack.effectSprite.animDurations[anim] * 10))) {
            this.effect = effect;
            this.effectStartTime = currentTimeMillis;
        }
    }
    
    /**
     * A new car starts as car type 4 with the normal mass and box, no speed, full default health
     * and no item. n, i and j are not used in the body.
     */
    RacingCar(final int[] startPos, final int n, final int i, final int j) {
        super(RacingCar.carMass, startPos, 0, RacingCar.carHalfSize, 16746496);
        this.previousPos = new int[2];
        // The velocity direction starts equal to the heading, so update sees no drift on the first
        // frame.
        super.velocityAngle = super.heading;
        super.speed = 0;
        super.angularVelocity = 0;
        this.skidPending = false;
        this.braking = false;
        this.carType = 4;
        this.stats = new int[10];
        for (int k = 0; k < 10; ++k) {
            this.stats[k] = RacingCar.defaultStats[k];
        }
        this.acceleration = RacingCar.accelRate;
        this.topSpeed = RacingCar.maxSpeed;
        this.maxAngularSpeed = RacingCar.angularSpeedLimit;
        this.health = new int[6];
        this.maxHealth = new int[6];
        this.damageLevel = new int[6];
        this.attackFactor = MathUtil.ONE;
        this.bonusType = -1;
        this.bonusTimer = 0;
        this.setMaxHealth(RacingCar.defaultHealth);
        this.updateAngleFromHeading();
        // itemType starts at 0 here, not -1, so this call only clears it. It does not play the
        // pickup effect or mark the item ready.
        this.setItemType(-1);
        this.powerupActive = false;
    }
    
    public static void loadAssets() {
        int sharedSlot;
        // A random opponent slot other than the player's is picked. Five slots always leave at
        // least one choice, so the loop ends.
        for (sharedSlot = GameCanvas.randomBelow(5); sharedSlot == RaceScreen.carSlot; sharedSlot = GameCanvas.randomBelow(5)) {}
        RacingCar.carSprites[0] = Main.loadSprite(new StringBuffer().append("play").append(sharedSlot).append(".ajo").toString(), 1);
        for (int i = 1; i < 5; ++i) {
            // All opponent slots share one loaded sprite. The player's slot is overwritten with
            // its own sprite on the next line.
            RacingCar.carSprites[i] = RacingCar.carSprites[0];
        }
        RacingCar.carSprites[RaceScreen.carSlot] = Main.loadSprite(new StringBuffer().append("play").append(RaceScreen.carSlot).append(".ajo").toString());
        // roadblockAnim doubles as the loaded marker for the hazard and effect sprites, so they
        // load once until releaseAssets clears it.
        if (RacingCar.roadblockAnim == null) {
            RacingCar.roadblockAnim = Main.loadSprite("roadblock6.ajo");
            RacingCar.countdownAnim = Main.loadSprite("roadblock0.ajo");
            RacingCar.effectAnims[0] = Main.loadSprite("effect_ice.ajo");
            RacingCar.effectAnims[1] = Main.loadSprite("effect_oil.ajo");
            RacingCar.effectAnims[2] = Main.loadSprite("effect_dust.ajo");
        }
    }
    
    /**
     * Reads 26 ints in this fixed order: six driving values, ten defaultStats, three ignored
     * values, six defaultHealth and heavyHitDivisor. The stream must hold them in exactly this
     * layout.
     */
    static void loadStats(final DataInputStream dataInputStream) throws IOException {
        RacingCar.accelRate = dataInputStream.readInt();
        RacingCar.maxSpeed = dataInputStream.readInt();
        RacingCar.skidSpeedLoss = dataInputStream.readInt();
        RacingCar.angularSpeedLimit = dataInputStream.readInt();
        RacingCar.reverseAccel = dataInputStream.readInt();
        RacingCar.reverseLimit = dataInputStream.readInt();
        for (int i = 0; i < 10; ++i) {
            RacingCar.defaultStats[i] = dataInputStream.readInt();
        }
        dataInputStream.readInt();
        dataInputStream.readInt();
        dataInputStream.readInt();
        for (int j = 0; j < 6; ++j) {
            RacingCar.defaultHealth[j] = dataInputStream.readInt();
        }
        // This must not be zero, since onCollision divides by it.
        RacingCar.heavyHitDivisor = dataInputStream.readInt();
        // The file values for maxSpeed, accelRate and skidSpeedLoss are replaced here by 0.8 of
        // fixed constants. Worked: maxSpeed becomes toFixed(100) × 8 / 10, that is toFixed(80),
        // and skidSpeedLoss becomes toFixed(3) × 8 / 10, about 2.4 units.
        RacingCar.maxSpeed = (MathUtil.toFixed(100) << 3) / 10;
        RacingCar.accelRate = (MathUtil.toFixed(7) << 3) / 10;
        RacingCar.skidSpeedLoss = (MathUtil.toFixed(3) << 3) / 10;
        Engine.loadStep();
    }
    
    /**
     * values needs at least six entries. Health is set to full and the damage levels are rebuilt
     * to 0.
     */
    final void setMaxHealth(final int[] values) {
        for (int i = 0; i < 6; ++i) {
            this.maxHealth[i] = values[i];
            this.health[i] = values[i];
        }
        this.updateDamageLevels();
    }
    
    /**
     * Raises every maximum by amount and refills every section to its new maximum.
     */
    final void addHealth(final int amount) {
        for (int i = 0; i < 6; ++i) {
            this.maxHealth[i] += amount;
            this.health[i] = this.maxHealth[i];
        }
        this.updateDamageLevels();
    }
    
    /**
     * Damage level 0-4 per section, about 4 × lost / max. Worked: max 100, health 30 gives about
     * 2. It stays in 0..4 while 0 ≤ health ≤ max, matching fillDamageStates and
     * damageFrameOffsets.
     */
    final void updateDamageLevels() {
        for (int i = 0; i < 6; ++i) {
            this.damageLevel[i] = MathUtil.fromFixed(MathUtil.divide(this.maxHealth[i] - this.health[i] << 2, this.maxHealth[i]));
        }
    }
    
    /**
     * Respawns at startPos with a fresh copy of the stats, default health and no item.
     */
    final void resetCar(final int[] startPos, final int heading, final int carType) {
        // The move is done by copying into the existing position array, so other references to it
        // stay valid.
        MathUtil.copy(startPos, this.position);
        super.heading = heading;
        // updateTransforms runs right after the heading is set, so the section centres match the
        // new pose before any hit test.
        this.updateTransforms();
        super.velocityAngle = super.heading;
        super.speed = 0;
        // With speed 0, the velocity vector built from the polar form is zero, which stops any
        // motion left over from before the reset.
        this.polarToVelocity();
        super.angularVelocity = 0;
        super.angularAcceleration = 0;
        this.acceleration = RacingCar.accelRate;
        this.topSpeed = RacingCar.maxSpeed;
        this.maxAngularSpeed = RacingCar.angularSpeedLimit;
        this.skidPending = false;
        this.braking = false;
        for (int i = 0; i < 10; ++i) {
            this.stats[i] = RacingCar.defaultStats[i];
        }
        // Type 6 picks a random car sprite other than the player's. Other types use carType itself
        // as the index into the five-entry carSprites.
        if ((this.carType = carType) == 6) {
            int spriteIndex;
            for (spriteIndex = GameCanvas.randomBelow(5); spriteIndex == RaceScreen.carSlot; spriteIndex = GameCanvas.randomBelow(5)) {}
            this.carSpriteIndex = spriteIndex;
        }
        else {
            this.carSpriteIndex = this.carType;
        }
        // Type 7 gets the larger 44×14 box and mass 64. Type 6 gets mass 2 and the rest get
        // mass 4.
        if (this.carType == 7) {
            MathUtil.copy(RacingCar.truckHalfSize, this.halfSize);
            super.mass = RacingCar.truckMass;
        }
        else if (this.carType == 6) {
            MathUtil.copy(RacingCar.carHalfSize, this.halfSize);
            super.mass = RacingCar.trafficMass;
        }
        else {
            MathUtil.copy(RacingCar.carHalfSize, this.halfSize);
            super.mass = RacingCar.carMass;
        }
        this.attackFactor = MathUtil.ONE;
        this.bonusType = -1;
        this.bonusTimer = 0;
        this.setMaxHealth(RacingCar.defaultHealth);
        this.updateAngleFromHeading();
        this.setItemType(-1);
        this.powerupActive = false;
        // The trail jitter is cleared so the first trail after a respawn points straight ahead.
        this.aimJitter = 0;
    }
    
    /**
     * Per-frame physics: elapsed is the time step and extraLoss is an extra speed loss added on top
     * of the drift friction.
     */
    final void update(final int elapsed, final int extraLoss) {
        // While a timed effect other than type 2 runs, and on the update any effect ends,
        // RaceScreen.cooldownHeld is forced false. Type 2 leaves it alone until it expires.
        if (this.bonusType != -1) {
            if (this.bonusTimer > 0) {
                this.bonusTimer -= elapsed;
            }
            else {
                if (this.bonusType == 2) {
                    RaceScreen.cooldownHeld = false;
                }
                this.clearBonus();
            }
            if (this.bonusType != 2) {
                RaceScreen.cooldownHeld = false;
            }
        }
        // The cooldown stops at 0 rather than going negative, so the test in the drift clamp stays
        // a simple greater-than-zero check.
        if (this.collisionCooldown > 0) {
            this.collisionCooldown = Math.max(0, this.collisionCooldown - elapsed);
        }
        super.applyAcceleration(elapsed);
        // lateral grip depends on the current speed and on the drift angle
        final int speed = MathUtil.fromFixed(super.speed);
        final int top = MathUtil.fromFixed(this.topSpeed);
        int range = this.stats[1] - this.stats[0];
        // Worked: stats[0] 10, stats[1] 30, speed 40 of top 80 gives 10 + 20 × 40 / 80 = 20. The
        // grip rises linearly with speed.
        final int speedGrip = this.stats[0] + range * speed / top;
        int drift = Math.abs(MathUtil.fromFixed(super.velocityAngle - super.heading));
        final int maxDrift = MathUtil.fromFixed(this.stats[6]);
        if (drift > maxDrift) {
            drift = maxDrift;
        }
        range = this.stats[3] - this.stats[2];
        // The total grip is the speed term plus a drift term that runs from stats[2] at no drift
        // to stats[3] at the clamp.
        int grip = speedGrip + (this.stats[2] + range * drift / maxDrift);
        int driftFriction = this.stats[7];
        // Both angles are normalized first so that angleDiff compares them within one turn.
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
                // The velocity angle turns toward the heading at stats[5] per unit of elapsed and
                // snaps to the heading if it overshoots.
                super.velocityAngle = (int)(super.velocityAngle - MathUtil.multiply(elapsed, this.stats[5]));
                final int over;
                if ((over = MathUtil.angleDiff(super.velocityAngle, super.heading)) < 0) {
                    super.velocityAngle = super.heading;
                }
                else if (over > this.stats[6]) {
                    // While collisionCooldown runs, one eighth of the overshoot is kept. Worked:
                    // an overshoot of stats[6] + 80 leaves the angle at stats[6] + 10 from the
                    // heading. Otherwise it sits on the clamp.
                    final int excess = (this.collisionCooldown > 0) ? (over - this.stats[6]) : 0;
                    super.velocityAngle = super.heading + this.stats[6] + excess / 8;
                    // Reaching the clamp switches to the stronger drift friction stats[8] for this
                    // update.
                    driftFriction = this.stats[8];
                }
            }
        }
        else if (angle < 0 && !this.collided) {
            // Mirror of the positive branch: the velocity angle turns the other way and is clamped
            // on the other side of the heading.
            super.velocityAngle = (int)(super.velocityAngle + MathUtil.multiply(elapsed, this.stats[5]));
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
        // reaches the stats[6] clamp. Drift friction only applies at the clamp, while extraLoss is
        // added on every update.
        final int speedLoss = driftFriction * (MathUtil.fromFixed(Math.abs(MathUtil.angleDiff(super.heading, super.velocityAngle))) / MathUtil.fromFixed(this.stats[6])) + extraLoss;
        // Spin above stats[9] reduces the grip linearly. Worked: span 10 and an excess of 4 give
        // grip × (6 × 100 / 10) / 100, that is 60 percent.
        if (Math.abs(super.angularVelocity) > this.stats[9]) {
            final int excess = Math.min(RacingCar.angularSpeedLimit, Math.abs(super.angularVelocity)) - this.stats[9];
            int span;
            // span is fromFixed(angularSpeedLimit − stats[9]/2) and is forced to at least 1 so the
            // division below cannot be by zero.
            if ((span = MathUtil.fromFixed(RacingCar.angularSpeedLimit - this.stats[9] / 2)) <= 0) {
                span = 1;
            }
            grip = grip * ((span - MathUtil.fromFixed(excess)) * RacingCar.fullScale / span) / RacingCar.fullScale;
        }
        // skidPending is set by startSkid and is one-shot. It removes skidSpeedLoss from the speed
        // once and stops at zero instead of reversing.
        if (this.skidPending && Math.abs(super.speed) > 0) {
            this.skidPending = false;
            final int sign = MathUtil.sign(super.speed);
            super.speed -= sign * RacingCar.skidSpeedLoss;
            if (sign != MathUtil.sign(super.speed)) {
                super.speed = 0;
            }
        }
        // Both are fixed-point damping factors. A loss of 0 keeps the speed, and a grip of ONE
        // stops the spin in one update.
        super.speed = (int)MathUtil.multiply(MathUtil.ONE - speedLoss, super.speed);
        super.angularVelocity = (int)MathUtil.multiply(MathUtil.ONE - grip, super.angularVelocity);
    }
    
    /**
     * Moves the car by elapsed and runs the held item. The previous position is saved in
     * previousPos before the move.
     */
    final void updateItems(final int elapsed) {
        // The spin is clamped before move() so the move never uses more than
        // maxAngularSpeed.
        if (super.angularVelocity > this.maxAngularSpeed) {
            super.angularVelocity = this.maxAngularSpeed;
        }
        else if (super.angularVelocity < -this.maxAngularSpeed) {
            super.angularVelocity = -this.maxAngularSpeed;
        }
        // previousPos is saved before the move, so it holds the last position that did not yet
        // include this step.
        MathUtil.copy(this.position, this.previousPos);
        this.polarToVelocity();
        super.move(elapsed);
        this.updateTransforms();
        // The frame and side are refreshed from the new heading, which also undoes any flip
        // computeAngleIndex made.
        this.updateAngleFromHeading();
        // elapsedMs is this frame's time in the same milliseconds the item timers compare against
        // animDurations × 10.
        final int elapsedMs = MathUtil.fromFixed(elapsed * 1000 / GameState.getTimeScale());
        // The item timer runs only while an item is held, so states that compare it against
        // animation lengths stay in step with the item.
        if (this.itemType != -1) {
            this.powerupTimer += elapsedMs;
        }
        final int[] boxOffset = new int[2];
        final int[] boxSize = new int[2];
        if (!this.powerupActive) {
            if (this.itemType != -1) {
                this.powerupCooldown -= elapsedMs;
                // setItemReady(true) fires only on the update the cooldown crosses from positive to
                // below zero. A cooldown that lands exactly on 0, or was already 0, does not fire.
                if (this.powerupCooldown < 0) {
                    if (this.powerupCooldown + elapsedMs > 0) {
                        this.setItemReady(true);
                    }
                    this.powerupCooldown = 0;
                }
            }
        }
        else {
            switch (this.itemType) {
                case 0: {
                    // trailFrame cycles 0..currentWeaponLevel+3, and frame 0 is a pause. Worked:
                    // weapon 1 probes four segments ahead, each 2 × ONE damage, and a hit restarts
                    // the cycle.
                    this.trailFrame = (this.trailFrame + 1) % (RaceTrack.currentWeaponLevel + 4);
                    if (this.trailFrame != 0) {
                        // Worked: trailFrame 2 centres the probe 2.5 car half-lengths ahead of the
                        // car, one half-length long. The segments advance one step per update.
                        boxOffset[0] = RacingCar.carHalfSize[0] * this.trailFrame + RacingCar.carHalfSize[0] / 2;
                        boxOffset[1] = 0;
                        boxSize[0] = RacingCar.carHalfSize[0];
                        boxSize[1] = MathUtil.HIT_MEDIUM;
                        if (this.attackNearby(boxOffset, boxSize, MathUtil.ONE * (RaceTrack.currentWeaponLevel + 1), true)) {
                            this.trailFrame = 0;
                        }
                    }
                    break;
                }
                case 2: {
                    boxOffset[0] = 0;
                    boxOffset[1] = 0;
                    // A box over the whole car that hits every car it touches, because firstOnly
                    // is false.
                    boxSize[0] = MathUtil.HIT_HEAVY;
                    boxSize[1] = RacingCar.carHalfSize[0] << 1;
                    this.attackNearby(boxOffset, boxSize, (RaceTrack.currentWeaponLevel == 0) ? MathUtil.ONE : MathUtil.HIT_BEAM, false);
                    break;
                }
                case 3: {
                    // A box just ahead of the front bumper, 1.5 car half-lengths from the centre.
                    // Only the first car found takes the hit.
                    boxOffset[0] = RacingCar.carHalfSize[0] + RacingCar.carHalfSize[0] / 2;
                    boxOffset[1] = 0;
                    boxSize[0] = RacingCar.carHalfSize[0] / 2;
                    boxSize[1] = RacingCar.carHalfSize[0];
                    this.attackNearby(boxOffset, boxSize, (RaceTrack.currentWeaponLevel == 0) ? MathUtil.HIT_SWEEP : MathUtil.HIT_STRONG, true);
                    break;
                }
                case 1: {
                    switch (this.actionState) {
                        case 2: {
                            // the projectile moves on and damages every car it touches
                            MathUtil.add(this.shotPos, this.shotStep, this.shotPos);
                            final int[] size = new int[2];
                            size[0] = MathUtil.toFixed(20);
                            size[1] = MathUtil.toFixed(20);
                            // The projectile is a 20×20-pixel box at shotPos with no rotation.
                            RacingCar.collisionChecker.reset(0, this.shotPos, 0, size);
                            final int[] normal = ResourceReader.pushFrame();
                            final int[] contact = ResourceReader.pushFrame();
                            final int[] separation = ResourceReader.pushFrame();
                            boolean hit = false;
                            for (int i = 0; i < 17; ++i) {
                                final RacingCar other;
                                if ((other = RaceTrack.cars[i]) != null && other != this && RaceTrack.isActive(other) && RacingCar.collisionChecker.collide(other, contact, normal, separation)) {
                                    // The damage goes up with the weapon level: HIT_LIGHT,
                                    // HIT_MEDIUM, then HIT_HEAVY. It comes off all six sections,
                                    // unlike attackNearby, which uses the section mask.
                                    int damage = MathUtil.HIT_LIGHT;
                                    if (RaceTrack.currentWeaponLevel == 1) {
                                        damage = MathUtil.HIT_MEDIUM;
                                    }
                                    else if (RaceTrack.currentWeaponLevel == 2) {
                                        damage = MathUtil.HIT_HEAVY;
                                    }
                                    for (int j = 0; j < 6; ++j) {
                                        other.health[j] -= damage;
                                        if (other.health[j] < 0) {
                                            other.health[j] = 0;
                                        }
                                    }
                                    other.playEffect(5);
                                    hit = true;
                                }
                            }
                            ResourceReader.dropFrames(3);
                            if (hit) {
                                // setActionState(0) resets powerupTimer, so the timeout test below
                                // cannot fire on the update of a hit. State 0 ends the item on the
                                // next update.
                                this.setActionState(0);
                                // After a hit the projectile is pushed one more step, past the car
                                // it struck.
                                MathUtil.add(this.shotPos, this.shotStep, this.shotPos);
                            }
                            // The projectile times out after 400 + 200 × currentWeaponLevel ms in
                            // flight, for example 800 ms at weapon 2.
                            if (this.powerupTimer > 400 + RaceTrack.currentWeaponLevel * 200) {
                                this.setActionState(4);
                            }
                            break;
                        }
                        case 4: {
                            if (this.animStep == -1) {
                                this.setActionState(0);
                            }
                            break;
                        }
                        case 0: {
                            this.powerupActive = false;
                            break;
                        }
                        case 1: {
                            // animStep is the value the last drawPowerup call returned, so these
                            // states move on only after the car has been drawn. -1 there ends the
                            // animation state.
                            if (this.animStep == -1) {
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
                            // The launch ends after the weapon animation actionFrame has played,
                            // its duration × 10 ms.
                            if (this.powerupTimer > RaceTrack.weaponSprite.animDurations[this.actionFrame] * 10) {
                                this.setActionState(2);
                            }
                            break;
                        }
                        case 2: {
                            // look for the closest car in range to home in on
                            boolean found = false;
                            final int[] distance = new int[2];
                            // The search only accepts cars nearer than 100 pixels, and best
                            // narrows the choice to the closest of them.
                            int best = MathUtil.toFixed(200);
                            for (int k = 0; k < 17; ++k) {
                                final RacingCar other;
                                if ((other = RaceTrack.cars[k]) != null && other != this && RaceTrack.isActive(other)) {
                                    MathUtil.subtract(other.position, this.shotPos, distance);
                                    final int dist;
                                    if ((dist = MathUtil.length(distance)) < MathUtil.toFixed(100) && dist < best) {
                                        found = true;
                                        this.targetCar = other;
                                        // The homing takes one step per 10 pixels of distance.
                                        // Worked: 45 pixels gives 4 steps.
                                        this.stepsToTarget = dist / MathUtil.toFixed(10);
                                        best = dist;
                                    }
                                }
                            }
                            if (found) {
                                // setActionState(3) resets powerupTimer, so the 3000 ms give-up
                                // test applies only while nothing is found.
                                this.setActionState(3);
                            }
                            // The search gives up after 3000 ms and plays the end animation.
                            if (this.powerupTimer > 3000L) {
                                this.setActionState(4);
                            }
                            break;
                        }
                        case 3: {
                            if (this.targetCar != null) {
                                // The counter is tested before it is used as a divisor, so there
                                // is no division by zero. Each step closes 1/stepsToTarget of the
                                // remaining gap: 4 steps move 1/3, 1/2, then all of it, and hit on
                                // the fourth.
                                --this.stepsToTarget;
                                if (this.stepsToTarget <= 0) {
                                    final int damage = (RaceTrack.currentWeaponLevel == 0) ? MathUtil.HIT_MEDIUM : MathUtil.HIT_STRONG;
                                    for (int l = 0; l < 6; ++l) {
                                        this.targetCar.health[l] -= damage;
                                        if (this.targetCar.health[l] < 0) {
                                            this.targetCar.health[l] = 0;
                                        }
                                    }
                                    this.targetCar.playEffect(5);
                                    this.setActionState(0);
                                    break;
                                }
                                this.shotPos[0] += (this.targetCar.position[0] - this.shotPos[0]) / this.stepsToTarget;
                                this.shotPos[1] += (this.targetCar.position[1] - this.shotPos[1]) / this.stepsToTarget;
                                break;
                            }
                            // With no target left, the shot goes straight to the end animation.
                            this.setActionState(4);
                            break;
                        }
                        case 4: {
                            if (this.animStep == -1) {
                                this.setActionState(0);
                            }
                            break;
                        }
                    }
                    // This block runs on every update while the item is active and the camera is
                    // in mode 2, whatever the action state is.
                    if (RaceTrack.cameraMode == 2 && RaceTrack.cameraTarget != null) {
                        // The pullback goes up 10 per update until it equals toFixed(100) exactly,
                        // then down 5 until it reaches 0, for 30 updates in all. The step must
                        // divide toFixed(100) evenly or the turn-back never happens.
                        if (this.cameraPullback == 0) {
                            this.cameraPullbackStep = MathUtil.toFixed(10);
                        }
                        else if (this.cameraPullback == MathUtil.toFixed(100)) {
                            this.cameraPullbackStep = -MathUtil.toFixed(5);
                        }
                        this.cameraPullback += this.cameraPullbackStep;
                        final int[] pullback = new int[2];
                        final int[] view = RaceTrack.getViewCenter(new int[2]);
                        // The camera is placed behind the target along the target's velocity
                        // direction by the pullback distance.
                        MathUtil.fromPolarFixed(this.cameraPullback, RaceTrack.cameraTarget.velocityAngle, pullback);
                        MathUtil.subtract(view, pullback, view);
                        MathUtil.copy(view, RaceTrack.cameraPosition);
                        if (this.cameraPullback <= 0) {
                            // Mode 1 gives the camera back once the pullback has returned to 0.
                            RaceTrack.cameraMode = 1;
                        }
                    }
                    break;
                }
                case 5: {
                    if (this.powerupActive) {
                        if (this.animStep == -1) {
                            this.powerupActive = false;
                            break;
                        }
                        // hit box taken from the current frame of the weapon sprite
                        final Body body = new Body();
                        // The hit box is taken from the first module of the frame the last draw
                        // returned. Each frame entry spans two bytes, which is why animStep is
                        // doubled.
                        final int entry = RaceTrack.weaponSprite.frameStart[this.actionFrame] + (this.animStep << 1);
                        final byte module = RaceTrack.weaponSprite.frameModules[entry];
                        short[] rect;
                        // A module with zero width or height gives no hit box, so that frame does
                        // nothing.
                        if ((rect = RaceTrack.weaponSprite.moduleRects[module])[2] != 0 && rect[3] != 0) {
                            body.halfSize[0] = MathUtil.toFixed(rect[2] / 2);
                            body.halfSize[1] = MathUtil.toFixed(rect[3] / 2);
                            body.position[0] = this.position[0] + MathUtil.toFixed(rect[0]) + body.halfSize[0];
                            body.position[1] = this.position[1] + MathUtil.toFixed(rect[1]) + body.halfSize[1];
                            for (int slot = 0; slot < 17; ++slot) {
                                final RacingCar other;
                                if ((other = RaceTrack.cars[slot]) != null && other != this && RaceTrack.isActive(other) && body.intersects(other)) {
                                    // Cars touched by the swing are crashed through RaceTrack
                                    // instead of losing health.
                                    RaceTrack.setVehicleCrashed(slot);
                                }
                            }
                        }
                    }
                    break;
                }
                case 6: {
                    if (this.powerupTimer > this.powerupDuration - 200L) {
                        // The screen flash is raised for the last 200 ms before item 6 goes off.
                        RaceScreen.flashScreen = true;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            // Items 1, 4 and 5 end through their own states. All others end once powerupTimer
            // passes powerupDuration.
            if (this.powerupTimer > this.powerupDuration && this.itemType != 1 && this.itemType != 4 && this.itemType != 5) {
                this.powerupActive = false;
                if (this.itemType == 6) {
                    // wipes out every car near the centre of the screen
                    RaceScreen.flashScreen = false;
                    // The wipe covers a 320-pixel band, 160 pixels above and below the screen
                    // centre's y. Cars anywhere across the width inside it lose all section
                    // health.
                    final int top = MathUtil.fromFixed(RaceTrack.screenCenter[1]) - 160;
                    final int bottom = MathUtil.fromFixed(RaceTrack.screenCenter[1]) + 160;
                    for (int slot = 0; slot < 17; ++slot) {
                        final RacingCar other;
                        int y;
                        if ((other = RaceTrack.cars[slot]) != null && other != this && RaceTrack.isActive(other) && (y = MathUtil.fromFixed(other.position[1])) >= top && y <= bottom) {
                            for (int section = 0; section < 6; ++section) {
                                other.health[section] = 0;
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * The heading maps to 0-511 in 32 steps of 16. The upper half mirrors: angle 300 gives step 2,
     * reflected to index 14 with side 2. angle from 256 to 271 gives 16, so there are 17 frames,
     * which is why callers use % 17.
     */
    private void updateAngleFromHeading() {
        final int angle = MathUtil.fromFixed(super.heading + RacingCar.headingOffset - MathUtil.SPRITE_ANGLE_BASE) & 511;
        // Bits 4-7 of the 0-511 angle give one of 16 steps, each 16 units wide, before the mirror
        // below.
        this.angleIndex = (angle >> 4 & 0xF);
        if (angle >= 256) {
            this.angleSide = 2;
            this.angleIndex = 16 - this.angleIndex;
        }
        else {
            this.angleSide = 0;
        }
    }
    
    /**
     * Wall contacts use the wall restitution values for both the linear and the spin response. The
     * result is true when any contact was resolved.
     */
    public final boolean resolveWallContacts(final int[] contactCorners, final int[][] contactNormals, final int[] contactDepths) {
        final boolean touched;
        if (touched = this.resolveContacts(contactCorners, contactNormals, contactDepths, RacingCar.wallRestitution, RacingCar.wallSpinRestitution)) {
            this.collided = false;
        }
        return touched;
    }
    
    /**
     * The broad-phase overlap test uses boxes enlarged by the across and along margins, passed in
     * that order.
     */
    final boolean overlaps(final RacingCar racingCar) {
        return this.overlapsWith(racingCar, RacingCar.overlapScaleAcross, RacingCar.overlapScaleAlong);
    }
    
    /**
     * Applies a hit of force. from is the other body, or null when contactCorners lists corner
     * ids.
     */
    final void onCollision(final RigidBody from, final int[] contactCorners, int force) {
        // Worked: the countdown's toFixed(160) is at least toFixed(20), so it is divided by
        // heavyHitDivisor. The roadblock's toFixed(10) is below and becomes toFixed(10)/120 with
        // lightHit set.
        if (force >= RacingCar.heavyHitThreshold) {
            // heavyHitDivisor comes from the stats stream and must not be 0.
            force /= RacingCar.heavyHitDivisor;
            this.lightHit = false;
        }
        else {
            force /= 120;
            this.lightHit = true;
        }
        // Hazards pass collisionChecker, a plain RigidBody, so only real cars get the
        // attacker's attackFactor and boost scaling.
        if (from != null && from.getClass() == this.getClass()) {
            force = (int)MathUtil.multiply(((RacingCar)from).attackFactor, force);
            if (((RacingCar)from).bonusType == 0) {
                force = (int)MathUtil.multiply(RaceTrack.attackerBoostFactor, force);
            }
        }
        if (this.bonusType == 3) {
            // Type 3 scales the damage this car takes, applied after the attacker's scaling.
            force = (int)MathUtil.multiply(RaceTrack.defenseFactor, force);
        }
        int mask;
        if (from != null) {
            // With a body, the mask comes from which section boxes touch it.
            mask = this.computeCollisionMask(from);
        }
        else {
            // Each id other than -1 must be 0-3 to index cornerMasks.
            int sectionBits = 0;
            for (int i = 0; i < contactCorners.length; ++i) {
                if (contactCorners[i] != -1) {
                    sectionBits |= RacingCar.cornerMasks[contactCorners[i]];
                }
            }
            // Corners 0 and 1 together also hit section 2, between sections 4 and 0. Otherwise
            // corners 2 and 3 together add section 3. Worked: corners {0, 1} give mask 0x15, that
            // is sections 0, 2 and 4. If both pairs touch, only the section 2 bit is added.
            if ((sectionBits & 0x1) != 0x0 && (sectionBits & 0x10) != 0x0) {
                sectionBits |= 0x4;
            }
            else if ((sectionBits & 0x2) != 0x0 && (sectionBits & 0x20) != 0x0) {
                sectionBits |= 0x8;
            }
            mask = sectionBits;
        }
        for (int j = 0; j < 6; ++j) {
            if ((mask & 1 << j) != 0x0) {
                // Each section in the mask loses the whole force, so a hit across three sections
                // costs three times as much health in total.
                this.health[j] = Math.max(0, this.health[j] - force);
            }
        }
        this.impactForce = force;
        // Each hit restarts the collision cooldown, which update() counts down by elapsed and which
        // lets the drift exceed its clamp.
        this.collisionCooldown = 80000;
        this.collided = false;
    }
    
    /**
     * Adds the acceleration only while the signed speed is below topSpeed. applyAcceleration in
     * update then turns it into speed.
     */
    final void accelerate() {
        if (super.speed < this.topSpeed) {
            super.linearAcceleration += this.acceleration;
        }
    }
    
    /**
     * Unlike accelerate, this adds without any topSpeed check.
     */
    final void boostSpeed(final int amount) {
        super.linearAcceleration += amount;
    }
    
    /**
     * Reverse thrust is added only while the speed is above -reverseLimit, which caps the reverse
     * speed.
     */
    final void decelerate() {
        if (super.speed > -RacingCar.reverseLimit) {
            super.linearAcceleration -= RacingCar.reverseAccel;
        }
    }
    
    /**
     * Clears braking as well. The speed cut itself happens in the next update that finds the car
     * moving.
     */
    final void startSkid() {
        this.skidPending = true;
        this.braking = false;
    }
    
    /**
     * Returns stats[4] from the car's stat copy, not the topSpeed field that accelerate and nitro
     * use.
     */
    final int getTopSpeed() {
        return this.stats[4];
    }
    
    /**
     * A speed under minSpeed is raised to it, keeping its sign with 0 counting as positive, before
     * angularAcceleration changes. amount == 0 does nothing.
     */
    final void steerLeft(final int amount) {
        if (amount == 0) {
            return;
        }
        if (super.speed < RacingCar.minSpeed && super.speed >= 0) {
            super.speed = RacingCar.minSpeed;
        }
        else if (super.speed > -RacingCar.minSpeed && super.speed < 0) {
            super.speed = -RacingCar.minSpeed;
        }
        super.angularAcceleration -= amount;
    }
    
    /**
     * Same as steerLeft, with the opposite sign on angularAcceleration.
     */
    final void steerRight(final int amount) {
        if (amount == 0) {
            return;
        }
        if (super.speed < RacingCar.minSpeed && super.speed >= 0) {
            super.speed = RacingCar.minSpeed;
        }
        else if (super.speed > -RacingCar.minSpeed && super.speed < 0) {
            super.speed = -RacingCar.minSpeed;
        }
        super.angularAcceleration += amount;
    }
    
    /**
     * Converts the polar speed and velocityAngle into a vector in out and returns out for
     * chaining.
     */
    final int[] getVelocity(final int[] out) {
        MathUtil.fromPolarFixed(super.speed, super.velocityAngle, out);
        return out;
    }
    
    /**
     * Type 1 repairs each section by repairShare × max, capped at max.
     */
    final void applyBonus(final int type, final int ticks) {
        // type 1 repairs instantly, every other type is a timed effect
        if (type == 1) {
            for (int i = 0; i < 6; ++i) {
                // Worked: with repairShare at half of ONE and a max of 100, each section gains 50,
                // up to 100.
                final int repair = (int)MathUtil.multiply(RaceTrack.repairShare, this.maxHealth[i]);
                this.health[i] = Math.min(this.maxHealth[i], this.health[i] + repair);
            }
            return;
        }
        // Any running bonus is cleared first, so nitro never stacks and its bonus is taken back
        // before the new type starts.
        this.clearBonus();
        this.bonusType = type;
        this.bonusTimer = ticks;
        // Nitro raises topSpeed and jumps to it. clearBonus must remove the same nitroBonus.
        if (this.bonusType == 2) {
            this.topSpeed += RaceTrack.nitroBonus;
            super.speed = this.topSpeed;
        }
    }
    
    /**
     * Does nothing with no bonus. Otherwise it undoes nitro's topSpeed raise and clears the type
     * and timer.
     */
    final void clearBonus() {
        if (this.bonusType == -1) {
            return;
        }
        if (this.bonusType == 2) {
            this.topSpeed -= RaceTrack.nitroBonus;
        }
        this.bonusTimer = 0;
        this.bonusType = -1;
    }
    
    /**
     * The static vectors are scratch shared by all cars. Only sectionCenters keeps this car's
     * section centres.
     */
    final void updateTransforms() {
        super.updateTransforms();
        // forwardVec is two thirds of the half length along the heading and rightVec half the half
        // width across it. Worked for a normal 19×8 car: about 12.7 pixels along and 4 pixels
        // across.
        MathUtil.fromPolar((super.halfSize[0] << 1) / 3, MathUtil.fromFixed(super.heading), RacingCar.forwardVec);
        MathUtil.fromPolar(super.halfSize[1] / 2, MathUtil.fromFixed(super.heading + MathUtil.QUARTER_TURN), RacingCar.rightVec);
        MathUtil.negate(RacingCar.forwardVec, RacingCar.backVec);
        MathUtil.negate(RacingCar.rightVec, RacingCar.leftVec);
        for (int i = 0; i < 6; ++i) {
            MathUtil.add(super.position, RacingCar.axisPairs[i][0], this.sectionCenters[i]);
            MathUtil.add(this.sectionCenters[i], RacingCar.axisPairs[i][1], this.sectionCenters[i]);
        }
    }
    
    /**
     * Each section is tested with a box one third of the half length by half the half width, one
     * cell of the two-by-three grid.
     */
    private int computeCollisionMask(final Body body) {
        // one bit per body section that touches the given body
        int mask = 0;
        RacingCar.scratchBody.heading = super.heading;
        RacingCar.scratchBody.halfSize[0] = super.halfSize[0] / 3;
        RacingCar.scratchBody.halfSize[1] = super.halfSize[1] / 2;
        for (int i = 0; i < 6; ++i) {
            MathUtil.copy(this.sectionCenters[i], RacingCar.scratchBody.position);
            RacingCar.scratchBody.updateTransforms();
            // The overlap is tested both ways and both must agree before the section counts as
            // hit.
            if (RacingCar.scratchBody.intersects(body) && body.intersects(RacingCar.scratchBody)) {
                mask |= 1 << i;
            }
        }
        return mask;
    }
    
    /**
     * Draws the car at position plus cameraOffset, and also steps both hazards.
     * Pushes one resource frame here and pops it at the end; each inner block pushes three and
     * drops three, so the stack stays balanced.
     */
    final void draw(final int[] cameraOffset) {
        final int[] screen = ResourceReader.pushFrame();
        MathUtil.add(this.position, cameraOffset, screen);
        final int screenX = MathUtil.fromFixed(screen[0]);
        final int screenY = MathUtil.fromFixed(screen[1]);
        // Order of layers: effects 0-2 and every item but 4 are drawn under the car, item 4 and
        // effects 3-7 over it.
        this.drawEffect(screenX, screenY, true);
        this.drawPowerup(cameraOffset, screenX, screenY, true);
        final int angleFrame = this.computeAngleIndex();
        // A null sprite, for example after releaseAssets, skips only the car body. Effects and
        // items still draw.
        if (RacingCar.carSprites[this.carSpriteIndex] != null) {
            RacingCar.carSprites[this.carSpriteIndex].draw(Engine.graphics, angleFrame, 0L, screenX, screenY, (this.angleSide == 2) ? 2 : 0, false);
        }
        this.drawPowerup(cameraOffset, screenX, screenY, false);
        this.drawEffect(screenX, screenY, false);
        // The countdown and roadblock do not advance while Main.hostPaused is set or the menu is
        // open, and only the player's car moves them, so each advances once per frame.
        if (RacingCar.countdownRunning && !Main.hostPaused && !RaceScreen.isMenuOpen()) {
            // The first frame after a start records the camera x, so moved is 0 on that frame.
            if (RacingCar.countdownLastX == MathUtil.MIN_STEP) {
                RacingCar.countdownLastX = cameraOffset[0];
            }
            if (this == RaceTrack.carAt(RaceTrack.currentPlayerIndex())) {
                final int moved;
                // countdownLastX is kept until a whole pixel of camera movement has built up, so
                // sub-pixel scrolling is not lost. countdownX then shifts with the camera and the
                // overlay stays fixed to the track.
                if ((moved = MathUtil.fromFixed(cameraOffset[0] - RacingCar.countdownLastX)) != 0) {
                    RacingCar.countdownLastX = cameraOffset[0];
                }
                RacingCar.countdownX += moved;
                switch (RacingCar.countdownPhase) {
                    case 0: {
                        if ((RacingCar.countdownY += RacingCar.countdownStep) >= RacingCar.countdownTargetY) {
                            RacingCar.countdownPhase = 1;
                            RacingCar.countdownElapsed = 0L;
                        }
                        break;
                    }
                    case 1: {
                        if (RacingCar.countdownElapsed >= RacingCar.countdownAnim.animDurations[1] * 10) {
                            // the countdown ends with a blast that hits every car under it
                            RacingCar.countdownRunning = false;
                            final int[] size = new int[2];
                            final AnimSprite animSprite = ActorData.models[ActorData.getModelIndex(45)];
                            final int frame = animSprite.frameAt(2, 0L, true);
                            final int module = animSprite.frameModules[frame] & 0xFF;
                            // The blast box is twice the module size of frame 2 of model 45's
                            // animation.
                            size[0] = MathUtil.toFixed(animSprite.moduleWidth(module)) << 1;
                            size[1] = MathUtil.toFixed(animSprite.moduleHeight(module)) << 1;
                            final int[] boxPos = new int[2];
                            // Screen coordinates are turned into world space by subtracting
                            // cameraOffset. The box is centred in x and raised by a quarter of its
                            // height.
                            boxPos[0] = MathUtil.toFixed(RacingCar.countdownX) - cameraOffset[0] - size[0] / 2;
                            boxPos[1] = MathUtil.toFixed(RacingCar.countdownY) - cameraOffset[1] - size[1] / 4;
                            RacingCar.collisionChecker.reset(0, boxPos, 128, size);
                            final int[] normal = ResourceReader.pushFrame();
                            final int[] contact = ResourceReader.pushFrame();
                            final int[] separation = ResourceReader.pushFrame();
                            for (int i = 0; i < 17; ++i) {
                                final RacingCar other;
                                // This loop has no other != this test, so the blast also hits the
                                // player's own car. A null contactCorners makes onCollision use the
                                // body overlap mask.
                                if ((other = RaceTrack.cars[i]) != null && RaceTrack.isActive(other) && RacingCar.collisionChecker.collide(other, contact, normal, separation)) {
                                    other.onCollision(RacingCar.collisionChecker, null, MathUtil.toFixed(160));
                                }
                            }
                            ResourceReader.dropFrames(3);
                        }
                        // The time is added after the test, so the first phase 1 frame always sees
                        // 0 and the blast waits one full animation.
                        RacingCar.countdownElapsed += MathUtil.fromFixed(GameState.getElapsed() * 1000 / GameState.getTimeScale());
                        break;
                    }
                }
            }
        }
        if (RacingCar.roadblockActive && !Main.hostPaused && !RaceScreen.isMenuOpen()) {
            // The same whole-pixel camera tracking as the countdown keeps the roadblock fixed to
            // the track.
            if (RacingCar.roadblockLastX == MathUtil.MIN_STEP) {
                RacingCar.roadblockLastX = cameraOffset[0];
            }
            if (this == RaceTrack.carAt(RaceTrack.currentPlayerIndex())) {
                final int moved;
                if ((moved = MathUtil.fromFixed(cameraOffset[0] - RacingCar.roadblockLastX)) != 0) {
                    RacingCar.roadblockLastX = cameraOffset[0];
                }
                RacingCar.roadblockX += moved;
                switch (RacingCar.roadblockPhase) {
                    case 0: {
                        // follow the player until lined up for a full second
                        if (screenX > RacingCar.roadblockX) {
                            // The roadblock moves at most 2 pixels per frame toward the car's
                            // screen x and snaps onto it instead of overshooting.
                            if ((RacingCar.roadblockX += 2) > screenX) {
                                RacingCar.roadblockX = screenX;
                            }
                        }
                        else if (screenX < RacingCar.roadblockX && (RacingCar.roadblockX -= 2) < screenX) {
                            RacingCar.roadblockX = screenX;
                        }
                        // Its x is kept between -60 and 300, so it never goes far past the edges
                        // of the 240-pixel screen.
                        if (RacingCar.roadblockX < -60) {
                            RacingCar.roadblockX = -60;
                        }
                        else if (RacingCar.roadblockX > 300) {
                            RacingCar.roadblockX = 300;
                        }
                        if (RacingCar.roadblockX == screenX) {
                            // The drop starts only after 1000 ms of staying lined up. Leaving the
                            // line sends control to the reset of roadblockWait below.
                            if (RacingCar.roadblockWait >= 1000L) {
                                RacingCar.roadblockAnimTime = 0L;
                                // The drop row is taken once here and stays fixed while the drop
                                // runs.
                                RacingCar.roadblockY = screenY;
                                RacingCar.roadblockPhase = 1;
                            }
                            break;
                        }
                        RacingCar.roadblockWait = 0L;
                        break;
                    }
                    case 1: {
                        // The drop animation plays in full before the damage phase starts.
                        if (RacingCar.roadblockAnimTime >= RacingCar.roadblockAnim.animDurations[1] * 10) {
                            RacingCar.roadblockAnimTime = 0L;
                            RacingCar.roadblockPhase = 2;
                        }
                        break;
                    }
                    case 2: {
                        if (RacingCar.roadblockAnimTime >= RacingCar.roadblockAnim.animDurations[3] * 10) {
                            // roadblockDrops is incremented before the test, so runs one and two
                            // start over and the third run leaves through phase 3.
                            if (++RacingCar.roadblockDrops < 3) {
                                RacingCar.roadblockPhase = 0;
                                RacingCar.roadblockWait = 0L;
                                break;
                            }
                            RacingCar.roadblockPhase = 3;
                            break;
                        }
                        // Every frame of phase 2, each active car under the box takes a
                        // toFixed(10) hit, which onCollision treats as a light hit.
                        final int[] size = new int[2];
                        final AnimSprite animSprite = ActorData.models[ActorData.getModelIndex(52)];
                        final int frame = animSprite.frameAt(2, 0L, true);
                        final int module = animSprite.frameModules[frame] & 0xFF;
                        size[0] = MathUtil.toFixed(animSprite.moduleWidth(module));
                        size[1] = MathUtil.toFixed(animSprite.moduleHeight(module));
                        final int[] boxPos = new int[2];
                        boxPos[0] = MathUtil.toFixed(RacingCar.roadblockX) - cameraOffset[0] - size[0] / 2;
                        boxPos[1] = MathUtil.toFixed(0 + RacingCar.roadblockY) - cameraOffset[1] - size[1] / 2;
                        RacingCar.collisionChecker.reset(0, boxPos, 128, size);
                        final int[] normal = ResourceReader.pushFrame();
                        final int[] contact = ResourceReader.pushFrame();
                        final int[] separation = ResourceReader.pushFrame();
                        for (int i = 0; i < 17; ++i) {
                            final RacingCar other;
                            if ((other = RaceTrack.cars[i]) != null && RaceTrack.isActive(other) && RacingCar.collisionChecker.collide(other, contact, normal, separation)) {
                                other.onCollision(RacingCar.collisionChecker, null, MathUtil.toFixed(10));
                            }
                        }
                        ResourceReader.dropFrames(3);
                        break;
                    }
                    case 3: {
                        // Phase 3 slides left at 2 pixels per frame until the roadblock is a full
                        // model width past the left edge.
                        final int width = MathUtil.fromFixed(ActorData.getHalfSize(52)[0]) << 1;
                        if ((RacingCar.roadblockX -= 2) < -width) {
                            RacingCar.roadblockActive = false;
                        }
                        break;
                    }
                }
                // Both timers run on game time and advance once per frame, only while not paused.
                RacingCar.roadblockWait += MathUtil.fromFixed(GameState.getElapsed() * 1000 / GameState.getTimeScale());
                RacingCar.roadblockAnimTime += MathUtil.fromFixed(GameState.getElapsed() * 1000 / GameState.getTimeScale());
            }
        }
        ResourceReader.popFrame();
    }
    
    /**
     * underCar = true is the pass under the car. animStep is updated from the draw return for
     * items 1, 4 and 5.
     */
    private void drawPowerup(final int[] cameraOffset, int screenX, int screenY, final boolean underCar) {
        final int[] screenPos = new int[2];
        // item 4 is drawn in the first pass, all others in the second
        if ((underCar ^ this.itemType == 4)) {
            return;
        }
        int anim = 0;
        if (this.itemType != -1) {
            switch (this.itemType) {
                case 0: {
                    // % 17 keeps the frame within the 17 heading frames of the weapon sprite.
                    anim = this.computeAngleIndex() % 17;
                    // Frames 0-7 face the direction in which the trail can fire. Adding 19 picks
                    // the firing version of the frame.
                    if (this.powerupActive && anim < 8) {
                        anim += 19;
                        final int segment = MathUtil.fromFixed(RacingCar.carHalfSize[0]);
                        final int[] start = new int[2];
                        final int[] end = new int[2];
                        if (this.trailFrame == 0) {
                            // Each pause frame aims the next sweep by choosing a new jitter, which
                            // attackNearby uses for its boxes.
                            this.aimJitter = GameCanvas.randomInRange(-12, 12);
                        }
                        else {
                            // The drawn segment runs from trailFrame to trailFrame + 1 car
                            // half-lengths, turned by the heading. The far end also gets the
                            // jitter.
                            start[0] = segment * this.trailFrame;
                            start[1] = 0;
                            end[0] = segment * (1 + this.trailFrame);
                            end[1] = 0;
                            MathUtil.rotate(start, super.heading, start);
                            MathUtil.rotate(end, super.heading + this.aimJitter, end);
                            GameCanvas.graphics.setColor(16777215);
                            GameCanvas.graphics.setClip(0, 0, 240, 320);
                            GameCanvas.graphics.drawLine(screenX + start[0], screenY + start[1], screenX + end[0], screenY + end[1]);
                        }
                        MathUtil.add(this.targetPos, cameraOffset, end);
                        end[0] = MathUtil.fromFixed(end[0]);
                        end[1] = MathUtil.fromFixed(end[1]);
                        // Frame 17 of the weapon sprite marks the trail end or the car hit at
                        // targetPos.
                        RaceTrack.weaponSprite.draw(GameCanvas.graphics, 17, System.currentTimeMillis(), end[0], end[1], 0, true);
                    }
                    break;
                }
                case 1: {
                    switch (this.actionState) {
                        case 0: {
                            anim = this.computeAngleIndex() % 17;
                            break;
                        }
                        case 1:
                        case 2: {
                            anim = this.actionFrame;
                            break;
                        }
                        case 4: {
                            anim = 2;
                            break;
                        }
                    }
                    if (this.actionState == 2 || this.actionState == 1) {
                        MathUtil.add(this.shotPos, cameraOffset, screenPos);
                        screenPos[0] = MathUtil.fromFixed(screenPos[0]);
                        screenPos[1] = MathUtil.fromFixed(screenPos[1]);
                        // The frame index returned here becomes animStep, which updateItems tests
                        // for -1 to leave states 1 and 2.
                        this.animStep = RaceTrack.weaponSprite.draw(GameCanvas.graphics, anim, this.powerupTimer, screenPos[0], screenPos[1], this.mirrorFlag, this.actionState == 2);
                        break;
                    }
                    if (this.actionState == 4) {
                        MathUtil.add(this.shotPos, cameraOffset, screenPos);
                        screenPos[0] = MathUtil.fromFixed(screenPos[0]);
                        screenPos[1] = MathUtil.fromFixed(screenPos[1]);
                        // The end animation uses effectSprite frame 2 at the projectile's last
                        // position.
                        this.animStep = RaceTrack.effectSprite.draw(GameCanvas.graphics, anim, this.powerupTimer, screenPos[0], screenPos[1], 0, false);
                        break;
                    }
                    // Idle item 1 is drawn on the car with the car's mirror flag.
                    this.animStep = RaceTrack.weaponSprite.draw(GameCanvas.graphics, anim, this.powerupTimer, screenX, screenY, (this.angleSide == 2) ? 2 : 0, false);
                    break;
                }
                case 2: {
                    anim = this.computeAngleIndex() % 17;
                    if (this.powerupActive && this.computeAngleIndex() < 8) {
                        anim = this.computeAngleIndex() + 17;
                    }
                    break;
                }
                case 3: {
                    anim = this.computeAngleIndex() % 17;
                    if (this.powerupActive && this.computeAngleIndex() < 8) {
                        anim = this.computeAngleIndex() + 17;
                    }
                    break;
                }
                case 5: {
                    if (this.powerupActive) {
                        anim = this.actionFrame;
                    }
                    // While item 5 is active, the returned animStep drives both the hit box and
                    // the end of the swing in updateItems.
                    this.animStep = RaceTrack.weaponSprite.draw(GameCanvas.graphics, anim, this.powerupTimer, screenX, screenY, this.mirrorFlag, !this.powerupActive);
                    break;
                }
                case 4: {
                    if (this.actionState == 1 || this.actionState == 2 || this.actionState == 3) {
                        MathUtil.add(this.shotPos, cameraOffset, screenPos);
                        RaceTrack.weaponSprite.draw(GameCanvas.graphics, this.actionFrame, this.powerupTimer, MathUtil.fromFixed(screenPos[0]), MathUtil.fromFixed(screenPos[1]), (this.angleSide == 2) ? 2 : 0, true);
                        break;
                    }
                    if (this.actionState == 4) {
                        MathUtil.add(this.shotPos, cameraOffset, screenPos);
                        screenPos[0] = MathUtil.fromFixed(screenPos[0]);
                        screenPos[1] = MathUtil.fromFixed(screenPos[1]);
                        this.animStep = RaceTrack.effectSprite.draw(GameCanvas.graphics, 2, this.powerupTimer, screenPos[0], screenPos[1], 0, false);
                    }
                    break;
                }
                case 6: {
                    anim = (this.powerupActive ? 1 : 0);
                    break;
                }
            }
            // Every other item is drawn here on the car with the frame chosen above.
            if (this.itemType != 4 && this.itemType != 1 && this.itemType != 5) {
                RaceTrack.weaponSprite.draw(GameCanvas.graphics, anim, this.powerupTimer, screenX, screenY, (this.angleSide == 2) ? 2 : 0, true);
            }
        }
    }
    
    /**
     * Plays the queued effect and resets effectStartTime to 0 once it ends, which lets playEffect
     * accept the next effect.
     */
    private void drawEffect(final int screenX, final int screenY, final boolean underCar) {
        // effects 0-2 are drawn under the car, the others over it
        if ((underCar && this.effect > 2) || (!underCar && this.effect < 3)) {
            return;
        }
        final long currentTimeMillis = System.currentTimeMillis();
        int anim = 0;
        if (this.effect == 3) {
            anim = 4;
        }
        else if (this.effect == 4) {
            anim = 0;
        }
        else if (this.effect == 5) {
            anim = 2;
        }
        else if (this.effect == 6) {
            anim = 3;
        }
        else if (this.effect == 7) {
            // Effect 7 draws frame 16 of the weapon sprite for the length of its animation 0.
            if (this.effectStartTime != 0L && currentTimeMillis - this.effectStartTime < RaceTrack.weaponSprite.animDurations[0] * 10) {
                RaceTrack.weaponSprite.draw(GameCanvas.graphics, 16, currentTimeMillis - this.effectStartTime, screenX, screenY, 0, false);
                return;
            }
            this.effectStartTime = 0L;
            return;
        }
        // An effect is drawn while its elapsed time is within its animation. After that,
        // effectStartTime is zeroed so playEffect accepts a new effect at once.
        if (this.effectStartTime != 0L && ((this.effect < 3) ? (currentTimeMillis - this.effectStartTime < RacingCar.effectAnims[this.effect].animDurations[anim] * 10) : (currentTimeMillis - this.effectStartTime < RaceTrack.effectSprite.animDurations[anim] * 10))) {
            if (this.effect == 3 || this.effect == 4 || this.effect == 5 || this.effect == 6) {
                RaceTrack.effectSprite.draw(GameCanvas.graphics, anim, currentTimeMillis - this.effectStartTime, screenX, screenY, 0, false);
            }
            else {
                RacingCar.effectAnims[this.effect].draw(GameCanvas.graphics, anim, currentTimeMillis - this.effectStartTime, screenX, screenY, 0, false);
            }
            return;
        }
        this.effectStartTime = 0L;
    }
    
    /**
     * An item starts only when one is held, its cooldown is exactly 0 and it is not already
     * running.
     */
    public final void triggerPowerup() {
        if (this.itemType == -1) {
            return;
        }
        if (this.powerupCooldown != 0) {
            return;
        }
        if (!this.powerupActive) {
            int started = 0;
            switch (this.itemType) {
                case 0: {
                    this.powerupDuration = 2000L;
                    this.trailFrame = 0;
                    // Items 0, 1 and 3 fire only while the frame is below 8. Otherwise nothing
                    // starts and the cooldown is not spent.
                    if (this.computeAngleIndex() < 8) {
                        started = 1;
                    }
                    break;
                }
                case 1: {
                    if (this.computeAngleIndex() < 8) {
                        this.setActionState(1);
                        started = 1;
                    }
                    break;
                }
                case 3: {
                    this.powerupDuration = 1000L;
                    if (this.computeAngleIndex() < 8) {
                        started = 1;
                    }
                    break;
                }
                case 4: {
                    this.setActionState(1);
                    started = 1;
                    break;
                }
                default: {
                    this.powerupDuration = 2000L;
                    started = 1;
                    break;
                }
                case 5: {
                    // Item 5 picks its swing by the frame: below 4 uses animation 1, 4-7 uses
                    // animation 2 mirrored with the car's side, and other frames do not start.
                    if (this.computeAngleIndex() < 4) {
                        this.actionFrame = 1;
                        this.mirrorFlag = 0;
                        started = 1;
                        break;
                    }
                    if (this.computeAngleIndex() < 8) {
                        this.actionFrame = 2;
                        this.mirrorFlag = ((this.angleSide == 2) ? 2 : 0);
                        started = 1;
                        break;
                    }
                    this.powerupActive = false;
                    break;
                }
                case 6: {
                    // Item 6 lasts as long as weapon animation 1, its duration × 10 ms.
                    this.powerupDuration = RaceTrack.weaponSprite.animDurations[1] * 10;
                    started = 1;
                    break;
                }
            }
            if (started != 0) {
                // Worked: a table value of 3 seconds gives 3000 ms, which updateItems counts down
                // before the item can fire again.
                this.powerupCooldown = this.getCooldownSeconds() * 1000;
                this.powerupActive = true;
                this.powerupTimer = 0L;
            }
        }
    }
    
    /**
     * The cooldown table is indexed by item and weapon level, so itemType must not be -1 here.
     */
    final int getCooldownSeconds() {
        return MenuScreen.ITEM_COOLDOWNS[this.itemType][RaceTrack.currentWeaponLevel];
    }
    
    private void setActionState(final int actionState) {
        this.actionState = actionState;
        // Every state change restarts powerupTimer, so each state times its animation from 0.
        this.powerupTimer = 0L;
        if (this.itemType == 1) {
            if (actionState == 1) {
                // The launch frame is the heading frame plus 17. The heading and mirror flag are
                // stored so the shot keeps its direction after the car turns.
                this.actionFrame = this.computeAngleIndex() + 17;
                this.shotHeading = super.heading;
                this.mirrorFlag = ((this.angleSide == 2) ? 2 : 0);
                return;
            }
            if (actionState == 2) {
                // The flight frame is 8 past the launch frame. The shot starts at the car and
                // moves 25 pixels per update along the stored heading.
                this.actionFrame += 8;
                MathUtil.copy(this.position, this.shotPos);
                this.shotStep[0] = MathUtil.toFixed(25);
                this.shotStep[1] = 0;
                MathUtil.rotate(this.shotStep, this.shotHeading, this.shotStep);
                return;
            }
        }
        else if (this.itemType == 4) {
            if (actionState == 0) {
                // Idle item 4 gives the camera back to mode 1.
                RaceTrack.cameraMode = 1;
                return;
            }
            if (actionState == 1) {
                this.actionFrame = 1;
                MathUtil.copy(this.position, this.shotPos);
                // The launch takes over the camera in mode 2 and starts the pullback from 0.
                RaceTrack.cameraMode = 2;
                this.cameraPullback = 0;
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
     * Hits cars in a box at boxOffset from the car, turned with it. boxOffset is overwritten with
     * the world position. With firstOnly set, it stops at the first car hit.
     */
    private boolean attackNearby(final int[] boxOffset, final int[] boxSize, final int damage, final boolean firstOnly) {
        // the hit box is placed relative to the car and turned with it
        MathUtil.rotate(boxOffset, super.heading + this.aimJitter, boxOffset);
        MathUtil.add(boxOffset, this.position, boxOffset);
        RacingCar.collisionChecker.reset(0, boxOffset, super.heading + this.aimJitter, boxSize);
        final int[] normal = ResourceReader.pushFrame();
        final int[] contact = ResourceReader.pushFrame();
        final int[] separation = ResourceReader.pushFrame();
        boolean hit = false;
        for (int i = 0; i < 17; ++i) {
            final RacingCar other;
            if ((other = RaceTrack.cars[i]) != null && other != this && RaceTrack.isActive(other) && RacingCar.collisionChecker.collide(other, contact, normal, separation)) {
                // Damage goes only to the sections the probe overlaps. A touch with an empty mask
                // still counts as a hit and stops the search.
                final int hitSections = other.computeCollisionMask(RacingCar.collisionChecker);
                for (int j = 0; j < 6; ++j) {
                    if ((hitSections & 1 << j) != 0x0) {
                        other.health[j] = Math.max(0, other.health[j] - damage);
                    }
                }
                // The extra hit effect 7 plays only in game mode 2.
                if (hitSections != 0 && RaceTrack.gameMode == 2) {
                    other.playEffect(7);
                }
                hit = true;
                // targetPos is the last car hit, which is the first one when firstOnly is set.
                MathUtil.copy(other.position, this.targetPos);
                if (firstOnly) {
                    break;
                }
            }
        }
        // On a miss, targetPos is the trail end, carHalfSize × (currentWeaponLevel + 4) ahead.
        if (!hit) {
            this.targetPos[0] = RacingCar.carHalfSize[0] * (RaceTrack.currentWeaponLevel + 4);
            this.targetPos[1] = 0;
            MathUtil.rotate(this.targetPos, super.heading + this.aimJitter, this.targetPos);
            MathUtil.add(this.targetPos, this.position, this.targetPos);
        }
        ResourceReader.dropFrames(3);
        return hit;
    }
    
    final void drawShadow(final int[] cameraOffset) {
        final int[] screen = ResourceReader.pushFrame();
        MathUtil.add(this.position, cameraOffset, screen);
        final int screenX = MathUtil.fromFixed(screen[0]);
        final int screenY = MathUtil.fromFixed(screen[1]);
        // The shadow uses the same heading frame and mirror as the car, 6 pixels lower.
        RaceTrack.shadowSprite.drawSolid(Engine.graphics, this.computeAngleIndex(), 0L, screenX, screenY + 6, (this.angleSide == 2) ? 2 : 0, true, -1);
        ResourceReader.popFrame();
    }
    
    final void drawIcon(final int x, final int y) {
        // Icon 1 marks the player's car and icon 0 every other car.
        int iconIndex = 1;
        if (this != RaceTrack.carAt(RaceTrack.currentPlayerIndex())) {
            iconIndex = 0;
        }
        Engine.drawSprite(RacingCar.iconFrames[iconIndex], x, y, 0, 0);
    }
    
    /**
     * Maps the five damage levels onto four states: 0 to 0, 1-2 to 1, 3 to 2 and 4 to 3. A level
     * outside 0-4 leaves its entry unchanged.
     */
    final void fillDamageStates(final byte[] states) {
        for (int i = 0; i < 6; ++i) {
            switch (this.damageLevel[i]) {
                case 0: {
                    states[i] = 0;
                    break;
                }
                case 1:
                case 2: {
                    states[i] = 1;
                    break;
                }
                case 3: {
                    states[i] = 2;
                    break;
                }
                case 4: {
                    states[i] = 3;
                    break;
                }
            }
        }
    }
    
    final void drawDamage(final int x, final int y) {
        for (int i = 0; i < 6; ++i) {
            // Worked: section 2 at level 3 draws frame 267 + 12 = 279.
            Engine.drawSprite(RacingCar.sectionFrames[i] + RacingCar.damageFrameOffsets[this.damageLevel[i]], x, y, 0, 0);
        }
    }
    
    public final void setItemType(final int itemType) {
        // Only a pickup made with no item held plays effect 6 and makes the item ready at once
        // with no cooldown.
        if (this.itemType == -1 && itemType != -1) {
            this.powerupTimer = 0L;
            this.playEffect(6);
            this.powerupCooldown = 0;
            this.setItemReady(true);
        }
        this.itemType = itemType;
        // actionState is set directly, not through setActionState, so the timer and camera mode
        // are left as they are.
        this.actionState = 0;
    }
    
    public final int getItemType() {
        return this.itemType;
    }
    
    /**
     * Every call also stamps RaceTrack.itemReadyTime with the current time.
     */
    public final void setItemReady(final boolean ready) {
        this.itemReady = ready;
        // A false call also updates itemReadyTime.
        RaceTrack.itemReadyTime = System.currentTimeMillis();
    }
    
    public final boolean isItemReady() {
        return this.itemReady;
    }
    
    static {
        minSpeed = MathUtil.MIN_STEP;
        RacingCar.wallSpinRestitution = MathUtil.RESTITUTION;
        RacingCar.wallRestitution = MathUtil.RESTITUTION;
        RacingCar.overlapScaleAlong = MathUtil.ONE + MathUtil.BROAD_MARGIN_ALONG;
        RacingCar.overlapScaleAcross = MathUtil.ONE + MathUtil.BROAD_MARGIN_ACROSS;
        RacingCar.sectionFrames = new int[] { 265, 266, 267, 268, 269, 270 };
        // With six sections the offsets come out as 0, 6, 6, 12 and 18 frames.
        RacingCar.damageFrameOffsets = new int[] { 0, RacingCar.sectionFrames.length, RacingCar.sectionFrames.length, RacingCar.sectionFrames.length << 1, RacingCar.sectionFrames.length * 3 };
        // A normal car is 19 pixels in half length and 8 in half width, in fixed point.
        carHalfSize = new int[] { MathUtil.toFixed(19), MathUtil.toFixed(8) };
        RacingCar.truckHalfSize = new int[] { MathUtil.toFixed(44), MathUtil.toFixed(14) };
        final int[] frameSteps = { 0, 17, 34, 51, 68, 85, 493, 476 };
        RacingCar.iconFrames = new int[] { 111, 108, 110, 106, 107, 109 };
        final int[] markerColors = { 16777215, 16776960, 16711935, 65535, 65280, 16711680 };
        RacingCar.defaultStats = new int[10];
        RacingCar.defaultHealth = new int[6];
        RacingCar.scratchBody = new Body();
        // Masses are 4 for normal cars, 2 for type 6 and 64 for type 7, as chosen in resetCar.
        RacingCar.carMass = MathUtil.toFixed(4);
        RacingCar.trafficMass = MathUtil.toFixed(2);
        RacingCar.truckMass = MathUtil.toFixed(64);
        RacingCar.carSprites = new AnimSprite[5];
        RacingCar.fullScale = 100;
        // Hits of at least 20 units, in fixed point, use heavyHitDivisor. Smaller ones are divided
        // by 120.
        RacingCar.heavyHitThreshold = MathUtil.toFixed(20);
        RacingCar.forwardVec = new int[2];
        RacingCar.rightVec = new int[2];
        RacingCar.backVec = new int[2];
        RacingCar.leftVec = new int[2];
        RacingCar.axisPairs = new int[][][] { { RacingCar.forwardVec, RacingCar.leftVec }, { RacingCar.forwardVec, RacingCar.rightVec }, { MathUtil.ZERO_VECTOR, RacingCar.leftVec }, { MathUtil.ZERO_VECTOR, RacingCar.rightVec }, { RacingCar.backVec, RacingCar.leftVec }, { RacingCar.backVec, RacingCar.rightVec } };
        // Corner ids 0-3 map to section bits 4, 0, 1 and 5.
        RacingCar.cornerMasks = new int[] { 16, 1, 2, 32 };
        headingOffset = MathUtil.HEADING_OFFSET;
        RacingCar.collisionChecker = new RigidBody();
        final int[][] slotOffsets = { { -20, -38 }, { 21, -38 }, { -20, -22 }, { 21, -22 }, { -20, -6 }, { 21, -6 } };
        final int[] slotWidths = { 8, 4, 8, 4, 8, 4 };
    }
}
