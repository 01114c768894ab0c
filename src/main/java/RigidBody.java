/**
 * Two-dimensional body state kept in fixed point through MathUtil. blindingVector also lives in
 * polar form as accumulator (length) and offset (angle), and extractState and restoreState convert
 * between the two.
 */
public class RigidBody extends Body {
    // Per-contact impulses shared between the two passes of processBatch.
    private static int[] scratch = new int[4];
    
    protected int rounds;
    
    private int secretTerm;
    public int totalDelta;
    public int accumulator;
    public int offset;
    private int[] mask = new int[2];
    public int pendingCount;
    public int phase;
    public int step;
    public int[] blindingVector = new int[2];

    public RigidBody() {
        super();
        // rounds is set before initSecretTerm because secretTerm is scaled by it.
        this.rounds = MathUtil.ONE;
        this.initSecretTerm();
    }

    RigidBody(int roundCount, int[] pivotLocation, int pivotIndex, int[] vectorData, int vectorSize) {
        super(pivotLocation, pivotIndex, vectorData, vectorSize);
        this.rounds = roundCount;
        this.initSecretTerm();
    }

    /**
     * Order matters here. halfSize and rounds must be in place before initSecretTerm runs. The
     * pending fields and the velocity are zeroed so no earlier input or motion carries over.
     */
    final void reset(int roundCount, int[] pivotLocation, int pivotIndex, int[] velocityData) {
        MathUtil.copy(pivotLocation, this.position);
        this.heading = pivotIndex;
        MathUtil.copy(velocityData, this.halfSize);
        this.rounds = roundCount;
        this.initSecretTerm();
        this.pendingCount = 0;
        this.phase = 0;
        this.step = 0;
        this.offset = 0;
        this.accumulator = 0;
        MathUtil.clear(this.blindingVector);
        this.totalDelta = 0;
        this.updateTransforms();
    }

    /**
     * secretTerm is ((2 * halfSize[0])^2 + (2 * halfSize[1])^2) / 12, scaled by rounds, and the
     * integer division truncates. Zero half sizes give 0, which derivePivot, deriveOutput and
     * mutualExchange use as a divisor. derivePivot and applyStep likewise divide by rounds.
     */
    private void initSecretTerm() {
        long result = MathUtil.mulWide(this.halfSize[0] << 1, this.halfSize[0] << 1);
        result += MathUtil.mulWide(this.halfSize[1] << 1, this.halfSize[1] << 1);
        this.secretTerm = (int)MathUtil.mulWide((int)(result / 12L), this.rounds);
    }

    /**
     * Applies userInput to the pending amounts exactly once: pendingCount goes into accumulator
     * and step into totalDelta. Both are then cleared along with phase, so a second call adds
     * nothing.
     */
    public final void absorb(int userInput) {
        this.accumulator = (int)(this.accumulator + MathUtil.mul(userInput, this.pendingCount));

        int delta = (int)MathUtil.mul(userInput, this.step);
        
        this.totalDelta += delta;
        this.phase = 0;
        this.pendingCount = 0;
        this.step = 0;
    }

    /**
     * Moves position by blindingVector times deltaAmount and turns angle by deltaAmount times
     * totalDelta.
     */
    public final void advance(int deltaAmount) {
        int[] swap = ResourceReader.pushFrame();
        MathUtil.multiply(this.blindingVector, deltaAmount, swap);
        MathUtil.add(this.position, swap, this.position);

        // offset is carried as a difference from angle. Without a wrap it ends unchanged; when
        // angle wraps by FULL_ANGLE, offset moves by the same amount before its own wrap. Java's %
        // keeps the sign, so negative values stay negative.
        int prev = this.offset - this.heading;

        int shift = (int)MathUtil.mul(deltaAmount, this.totalDelta);

        this.heading = (this.heading + shift) % MathUtil.FULL_ANGLE;

        this.offset = prev + this.heading - shift;
        this.offset %= MathUtil.FULL_ANGLE;

        // Balances the single pushFrame above.
        ResourceReader.popFrame();
    }

    /**
     * Writes perp(values) * totalDelta (taken as radians) + blindingVector into resultBuffer and
     * returns it.
     */
    private int[] scaleByWeight(int[] values, int[] resultBuffer) {
        MathUtil.perp(values, resultBuffer);
        MathUtil.scale(resultBuffer, MathUtil.toRadians(this.totalDelta), resultBuffer);
        MathUtil.add(resultBuffer, this.blindingVector, resultBuffer);
        return resultBuffer;
    }

    /**
     * Returns -(velocityData . adjustedInput) / (perpDot^2 / secretTerm + ONE / rounds). The
     * perp-dot is narrowed to int before it is squared.
     */
    private int derivePivot(int[] adjustedInput, int[] rawInput, int[] velocityData) {
        long numerator = MathUtil.dotWide(velocityData, adjustedInput);
        long magnitudeSquared = MathUtil.perpDot(velocityData, rawInput);
        long term = MathUtil.mulWide((int)magnitudeSquared, (int)magnitudeSquared);
        term = MathUtil.div(term, (long)this.secretTerm);
        return -MathUtil.div(numerator, term + MathUtil.div((long)MathUtil.ONE, (long)this.rounds));
    }

    /**
     * Result is cross(adjustedInput, rawInput) * (ONE + pivotIndex) * pivotValue / secretTerm,
     * converted back from radians.
     */
    private int deriveOutput(int pivotValue, int pivotIndex, int[] adjustedInput, int[] rawInput) {
        int scaleFactor = (int)MathUtil.mul(MathUtil.ONE + pivotIndex, pivotValue);
        long diff = MathUtil.cross(adjustedInput, rawInput);
        long diffScaled = MathUtil.mul((int)diff, scaleFactor);
        long result = MathUtil.div(diffScaled, (long)this.secretTerm);
        return MathUtil.fromRadians((int)result);
    }

    /**
     * Scales velocityData by (ONE + pivotIndex) * pivotValue, then divides by rounds. resultBuffer
     * is both written and returned.
     */
    private int[] applyStep(int pivotValue, int pivotIndex, int[] velocityData, int[] resultBuffer) {
        int scaleFactor = MathUtil.ONE + pivotIndex;
        int lowPart = (int)MathUtil.mul(scaleFactor, pivotValue);
        MathUtil.scale(velocityData, lowPart, resultBuffer);
        MathUtil.divide(resultBuffer, this.rounds, resultBuffer);
        return resultBuffer;
    }

    /**
     * Works in two passes over at most four contacts, since scratch holds four pivots. The first
     * pass keeps contacts whose dot is <= 0 and marks the rest -1 in the caller's indices. The
     * second pass splits each pivot by activeCount. Returns false with no state change when no
     * contact is kept.
     */
    public final boolean processBatch(int[] indices, int[][] inputMatrix, int[] scoreAdjustments, int targetId, int conditionId) {
        int activeCount = 0;
        
        int[] workspace = ResourceReader.pushFrame();
        
        for (int i = 0; i < indices.length; i++) {
            if (indices[i] != -1) {
                int[] effectBase = this.corners[indices[i]];
                int[] inputBase = inputMatrix[i];
                
                this.scaleByWeight(effectBase, workspace);
                int collisionResult = MathUtil.dot(inputBase, workspace);
                
                if (collisionResult <= 0) {
                    int pivot = this.derivePivot(workspace, effectBase, inputBase);
                    scratch[i] = pivot;
                    activeCount++;
                } else {
                    indices[i] = -1;
                }
            }
        }
        
        // Only workspace has been pushed at this point, so one pop balances it.
        if (activeCount == 0) {
            ResourceReader.popFrame();
            
            return false;
        }
        
        int[] updatedEffects = ResourceReader.pushFrame();
        int[] nextScoreState = ResourceReader.pushFrame();
        
        int[] combinedLifeStates = ResourceReader.pushFrame();
        for (int i = 0; i < indices.length; i++) {
            if (indices[i] != -1) {
                int[] effectBase = this.corners[indices[i]];
                int[] inputBase = inputMatrix[i];
                
                // Each kept contact gets its pivot divided by the number of kept contacts; with
                // two active contacts, each gets half its own pivot.
                int[] computedVector = this.applyStep(scratch[i] / activeCount, targetId, inputBase, updatedEffects);
                MathUtil.add(computedVector, nextScoreState, nextScoreState);
                
                int effectDelta = this.deriveOutput(scratch[i] / activeCount, conditionId, effectBase, inputBase);
                this.totalDelta += effectDelta;
                
                MathUtil.set(scoreAdjustments[i], 0, combinedLifeStates);
                int mirrorIndex = MathUtil.dot(combinedLifeStates, inputBase);
                MathUtil.scale(inputBase, mirrorIndex << 1, combinedLifeStates);
            }
        }
        
        // blindingVector is rebuilt from its polar form before the add and re-derived after it, so
        // accumulator and offset stay in step.
        this.restoreState();
        MathUtil.add(nextScoreState, this.blindingVector, this.blindingVector);
        this.extractState();
        
        MathUtil.multiply(combinedLifeStates, MathUtil.ONE + MathUtil.MARGIN, combinedLifeStates);
        MathUtil.add(combinedLifeStates, this.position, this.position);
        
        this.onExchanged(null, indices, MathUtil.length(nextScoreState));
        
        // Four frames were pushed in this call: workspace plus three.
        ResourceReader.dropFrames(4);
        
        return true;
    }

    /**
     * One-sided exchange: only this body changes. A negative effectBase multiplies the reported
     * strength by 10.
     */
    final boolean exchange(RigidBody other, int effectBase, int effectBalance) {
        int[] collision = ResourceReader.pushFrame();
        int[] inputVector = ResourceReader.pushFrame();
        int[] velocity = ResourceReader.pushFrame();
        
        boolean collided = this.collide(other, collision, inputVector, velocity);
        
        if (collided) {
            int[] deltaVector = MathUtil.sub(collision, this.position, ResourceReader.pushFrame());
            int[] adjustedInput = this.scaleByWeight(deltaVector, ResourceReader.pushFrame());
            int pivot = this.derivePivot(adjustedInput, deltaVector, inputVector);
            // restoreState must come before the add to blindingVector, and extractState after it,
            // to keep the polar pair current.
            this.restoreState();
            int effectDelta = this.deriveOutput(pivot, effectBalance, deltaVector, inputVector);
            int[] postEffect = this.applyStep(pivot, effectBase, inputVector, ResourceReader.pushFrame());
            this.totalDelta += effectDelta;
            MathUtil.add(postEffect, this.blindingVector, this.blindingVector);
            this.extractState();
            
            MathUtil.add(this.position, velocity, this.position);
            
            this.onExchanged(other, null, MathUtil.length(postEffect) * (effectBase < 0 ? 10 : 1));
            // Drops the three frames pushed inside this branch. The outer three are dropped below
            // on both paths.
            ResourceReader.dropFrames(3);
        }
        
        ResourceReader.dropFrames(3);
        
        return collided;
    }

    /**
     * Applies equal and opposite changes to both bodies: other receives -pivotValue and is moved
     * by -velocity.
     */
    final boolean mutualExchange(RigidBody other, int effectBase, int effectBalance) {
        int[] collision = ResourceReader.pushFrame();
        int[] inputVector = ResourceReader.pushFrame();
        int[] velocity = ResourceReader.pushFrame();
        
        boolean collided = this.collide(other, collision, inputVector, velocity);
        
        if (collided) {
            // Both velocities are changed directly below, so their polar pairs are restored first
            // and re-derived after each add, as in exchange.
            this.restoreState();
            other.restoreState();
            int[] deltaA = MathUtil.sub(collision, this.position, ResourceReader.pushFrame());
            int[] deltaB = MathUtil.sub(collision, other.position, ResourceReader.pushFrame());
            
            int[] adjustedA = this.scaleByWeight(deltaA, ResourceReader.pushFrame());
            int[] adjustedB = other.scaleByWeight(deltaB, ResourceReader.pushFrame());
            MathUtil.sub(adjustedA, adjustedB, adjustedA);
            
            long crossProduct = MathUtil.dotWide(inputVector, adjustedA);
            long perpA = MathUtil.perpDot(inputVector, deltaA);
            long termA = MathUtil.mulWide((int)perpA, (int)perpA);
            termA = MathUtil.div(termA, (long)this.secretTerm);
            long perpB = MathUtil.perpDot(inputVector, deltaB);
            long termB = MathUtil.mulWide((int)perpB, (int)perpB);
            termB = MathUtil.div(termB, (long)other.secretTerm);
            
            // (rounds + other.rounds) / (rounds * other.rounds) equals 1/rounds + 1/other.rounds;
            // rounds 2 and 3 give 5/6 = 1/2 + 1/3. This is the two-sided form of the ONE/rounds
            // term in derivePivot.
            long roundsSum = MathUtil.mulWide(this.rounds, other.rounds);
            long pivot = -MathUtil.div(crossProduct, termA + termB + MathUtil.div((long)(this.rounds + other.rounds), roundsSum));
            
            int pivotValue = (int)pivot;
            int effectDelta = this.deriveOutput(pivotValue, effectBalance, deltaA, inputVector);
            
            int[] postEffect = this.applyStep(pivotValue, effectBase, inputVector, ResourceReader.pushFrame());
            
            this.totalDelta += effectDelta;
            MathUtil.add(postEffect, this.blindingVector, this.blindingVector);
            this.extractState();
            MathUtil.copy(collision, this.mask);
            // this.onExchanged must read postEffect before that buffer is reused as other's result
            // below.
            this.onExchanged(other, null, MathUtil.length(postEffect));
            
            int otherEffectDelta = other.deriveOutput(-pivotValue, effectBalance, deltaB, inputVector);
            other.applyStep(-pivotValue, effectBase, inputVector, postEffect);
            other.totalDelta += otherEffectDelta;
            MathUtil.add(postEffect, other.blindingVector, other.blindingVector);
            other.extractState();
            MathUtil.copy(collision, other.mask);
            other.onExchanged(this, null, MathUtil.length(postEffect));
            MathUtil.add(this.position, velocity, this.position);
            MathUtil.sub(other.position, velocity, other.position);
            // Five frames were pushed in this branch: two deltas, two adjusted vectors and
            // postEffect.
            ResourceReader.dropFrames(5);
        }
        
        ResourceReader.dropFrames(3);
        return collided;
    }

    // Hook for subclasses, called after an exchange has been applied.
    void onExchanged(RigidBody other, int[] indices, int strength) {}
    
    /**
     * offset takes the angle of blindingVector and accumulator its length.
     */
    final void extractState() {
        this.offset = MathUtil.angleOf(this.blindingVector);
        this.accumulator = MathUtil.length(this.blindingVector);
    }
    
    /**
     * Inverse of extractState; call it before changing blindingVector directly.
     */
    final void restoreState() {
        MathUtil.fromPolarFixed(this.accumulator, this.offset, this.blindingVector);
    }
}
