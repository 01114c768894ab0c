/**
 * Two-dimensional body state kept in fixed point through MathUtil. velocity also lives in polar
 * form as speed (length) and velocityAngle (angle), and velocityToPolar and polarToVelocity convert
 * between the two.
 */
public class RigidBody extends Body {
    // Per-contact impulses shared between the two passes of resolveContacts.
    private static int[] contactImpulses = new int[4];
    
    protected int mass;
    
    private int inertia;
    public int angularVelocity;
    public int speed;
    public int velocityAngle;
    private int[] contactPoint = new int[2];
    public int linearAcceleration;
    public int phase;
    public int angularAcceleration;
    public int[] velocity = new int[2];

    public RigidBody() {
        super();
        // mass is set before initInertia because inertia is scaled by it.
        this.mass = MathUtil.ONE;
        this.initInertia();
    }

    RigidBody(int mass, int[] position, int heading, int[] halfSize, int colour) {
        super(position, heading, halfSize, colour);
        this.mass = mass;
        this.initInertia();
    }

    /**
     * Order matters here. halfSize and mass must be in place before initInertia runs. The
     * pending fields and the velocity are zeroed so no earlier input or motion carries over.
     */
    final void reset(int mass, int[] position, int heading, int[] halfSize) {
        MathUtil.copy(position, this.position);
        this.heading = heading;
        MathUtil.copy(halfSize, this.halfSize);
        this.mass = mass;
        this.initInertia();
        this.linearAcceleration = 0;
        this.phase = 0;
        this.angularAcceleration = 0;
        this.velocityAngle = 0;
        this.speed = 0;
        MathUtil.clear(this.velocity);
        this.angularVelocity = 0;
        this.updateTransforms();
    }

    /**
     * inertia is ((2 * halfSize[0])^2 + (2 * halfSize[1])^2) / 12, scaled by mass, and the
     * integer division truncates. Zero half sizes give 0, which impulse, spinChange and
     * bounceOffMoving use as a divisor. impulse and velocityChange likewise divide by mass.
     */
    private void initInertia() {
        long result = MathUtil.mulWide(this.halfSize[0] << 1, this.halfSize[0] << 1);
        result += MathUtil.mulWide(this.halfSize[1] << 1, this.halfSize[1] << 1);
        this.inertia = (int)MathUtil.mulWide((int)(result / 12L), this.mass);
    }

    /**
     * Applies elapsed to the pending amounts exactly once: linearAcceleration goes into speed and
     * angularAcceleration into angularVelocity. Both are then cleared along with phase, so a second
     * call adds nothing.
     */
    public final void applyAcceleration(int elapsed) {
        this.speed = (int)(this.speed + MathUtil.mul(elapsed, this.linearAcceleration));

        int spin = (int)MathUtil.mul(elapsed, this.angularAcceleration);
        
        this.angularVelocity += spin;
        this.phase = 0;
        this.linearAcceleration = 0;
        this.angularAcceleration = 0;
    }

    /**
     * Moves position by velocity times elapsed and turns heading by elapsed times
     * angularVelocity.
     */
    public final void move(int elapsed) {
        int[] displacement = ResourceReader.pushFrame();
        MathUtil.multiply(this.velocity, elapsed, displacement);
        MathUtil.add(this.position, displacement, this.position);

        // velocityAngle is carried as a difference from heading. Without a wrap it ends unchanged;
        // when heading wraps by FULL_ANGLE, velocityAngle moves by the same amount before its own
        // wrap. Java's %
        // keeps the sign, so negative values stay negative.
        int relativeAngle = this.velocityAngle - this.heading;

        int turn = (int)MathUtil.mul(elapsed, this.angularVelocity);

        this.heading = (this.heading + turn) % MathUtil.FULL_ANGLE;

        this.velocityAngle = relativeAngle + this.heading - turn;
        this.velocityAngle %= MathUtil.FULL_ANGLE;

        // Balances the single pushFrame above.
        ResourceReader.popFrame();
    }

    /**
     * Writes perp(arm) * angularVelocity (taken as radians) + velocity into out and returns it.
     */
    private int[] pointVelocity(int[] arm, int[] out) {
        MathUtil.perp(arm, out);
        MathUtil.scale(out, MathUtil.toRadians(this.angularVelocity), out);
        MathUtil.add(out, this.velocity, out);
        return out;
    }

    /**
     * Returns -(normal . contactVelocity) / (perpDot^2 / inertia + ONE / mass). The
     * perp-dot is narrowed to int before it is squared.
     */
    private int impulse(int[] contactVelocity, int[] arm, int[] normal) {
        long numerator = MathUtil.dotWide(normal, contactVelocity);
        long armCrossNormal = MathUtil.perpDot(normal, arm);
        long term = MathUtil.mulWide((int)armCrossNormal, (int)armCrossNormal);
        term = MathUtil.div(term, (long)this.inertia);
        return -MathUtil.div(numerator, term + MathUtil.div((long)MathUtil.ONE, (long)this.mass));
    }

    /**
     * Result is cross(arm, normal) * (ONE + restitution) * impulse / inertia,
     * converted back from radians.
     */
    private int spinChange(int impulse, int restitution, int[] arm, int[] normal) {
        int scaleFactor = (int)MathUtil.mul(MathUtil.ONE + restitution, impulse);
        long armCrossNormal = MathUtil.cross(arm, normal);
        long diffScaled = MathUtil.mul((int)armCrossNormal, scaleFactor);
        long result = MathUtil.div(diffScaled, (long)this.inertia);
        return MathUtil.fromRadians((int)result);
    }

    /**
     * Scales normal by (ONE + restitution) * impulse, then divides by mass. out is both written
     * and returned.
     */
    private int[] velocityChange(int impulse, int restitution, int[] normal, int[] out) {
        int scaleFactor = MathUtil.ONE + restitution;
        int scaledImpulse = (int)MathUtil.mul(scaleFactor, impulse);
        MathUtil.scale(normal, scaledImpulse, out);
        MathUtil.divide(out, this.mass, out);
        return out;
    }

    /**
     * Works in two passes over at most four contacts, since contactImpulses holds four impulses.
     * The first pass keeps contacts whose dot is <= 0 and marks the rest -1 in the caller's
     * cornerIndices. The second pass splits each impulse by activeCount. Returns false with no state change when no
     * contact is kept.
     */
    public final boolean resolveContacts(int[] cornerIndices, int[][] normals, int[] depths, int restitution, int spinRestitution) {
        int activeCount = 0;
        
        int[] contactVelocity = ResourceReader.pushFrame();
        
        for (int i = 0; i < cornerIndices.length; i++) {
            if (cornerIndices[i] != -1) {
                int[] arm = this.corners[cornerIndices[i]];
                int[] normal = normals[i];
                
                this.pointVelocity(arm, contactVelocity);
                int approachSpeed = MathUtil.dot(normal, contactVelocity);
                
                if (approachSpeed <= 0) {
                    int impulse = this.impulse(contactVelocity, arm, normal);
                    contactImpulses[i] = impulse;
                    activeCount++;
                } else {
                    cornerIndices[i] = -1;
                }
            }
        }
        
        // Only contactVelocity has been pushed at this point, so one pop balances it.
        if (activeCount == 0) {
            ResourceReader.popFrame();
            
            return false;
        }
        
        int[] change = ResourceReader.pushFrame();
        int[] totalChange = ResourceReader.pushFrame();
        
        int[] push = ResourceReader.pushFrame();
        for (int i = 0; i < cornerIndices.length; i++) {
            if (cornerIndices[i] != -1) {
                int[] arm = this.corners[cornerIndices[i]];
                int[] normal = normals[i];
                
                // Each kept contact gets its impulse divided by the number of kept contacts; with
                // two active contacts, each gets half its own impulse.
                int[] linearChange = this.velocityChange(contactImpulses[i] / activeCount, restitution, normal, change);
                MathUtil.add(linearChange, totalChange, totalChange);
                
                int spin = this.spinChange(contactImpulses[i] / activeCount, spinRestitution, arm, normal);
                this.angularVelocity += spin;
                
                MathUtil.set(depths[i], 0, push);
                int depthAlongNormal = MathUtil.dot(push, normal);
                MathUtil.scale(normal, depthAlongNormal << 1, push);
            }
        }
        
        // velocity is rebuilt from its polar form before the add and re-derived after it, so
        // speed and velocityAngle stay in step.
        this.polarToVelocity();
        MathUtil.add(totalChange, this.velocity, this.velocity);
        this.velocityToPolar();
        
        MathUtil.multiply(push, MathUtil.ONE + MathUtil.MARGIN, push);
        MathUtil.add(push, this.position, this.position);
        
        this.onCollision(null, cornerIndices, MathUtil.length(totalChange));
        
        // Four frames were pushed in this call: contactVelocity plus three.
        ResourceReader.dropFrames(4);
        
        return true;
    }

    /**
     * One-sided collision: only this body changes. A negative restitution multiplies the reported
     * strength by 10.
     */
    final boolean bounceOffFixed(RigidBody other, int restitution, int spinRestitution) {
        int[] contactPoint = ResourceReader.pushFrame();
        int[] normal = ResourceReader.pushFrame();
        int[] separation = ResourceReader.pushFrame();
        
        boolean collided = this.collide(other, contactPoint, normal, separation);
        
        if (collided) {
            int[] arm = MathUtil.sub(contactPoint, this.position, ResourceReader.pushFrame());
            int[] contactVelocity = this.pointVelocity(arm, ResourceReader.pushFrame());
            int impulse = this.impulse(contactVelocity, arm, normal);
            // polarToVelocity must come before the add to velocity, and velocityToPolar after it,
            // to keep the polar pair current.
            this.polarToVelocity();
            int spin = this.spinChange(impulse, spinRestitution, arm, normal);
            int[] change = this.velocityChange(impulse, restitution, normal, ResourceReader.pushFrame());
            this.angularVelocity += spin;
            MathUtil.add(change, this.velocity, this.velocity);
            this.velocityToPolar();
            
            MathUtil.add(this.position, separation, this.position);
            
            this.onCollision(other, null, MathUtil.length(change) * (restitution < 0 ? 10 : 1));
            // Drops the three frames pushed inside this branch. The outer three are dropped below
            // on both paths.
            ResourceReader.dropFrames(3);
        }
        
        ResourceReader.dropFrames(3);
        
        return collided;
    }

    /**
     * Applies equal and opposite changes to both bodies: other receives -impulse and is moved
     * by -separation.
     */
    final boolean bounceOffMoving(RigidBody other, int restitution, int spinRestitution) {
        int[] contactPoint = ResourceReader.pushFrame();
        int[] normal = ResourceReader.pushFrame();
        int[] separation = ResourceReader.pushFrame();
        
        boolean collided = this.collide(other, contactPoint, normal, separation);
        
        if (collided) {
            // Both velocities are changed directly below, so their polar pairs are restored first
            // and re-derived after each add, as in bounceOffFixed.
            this.polarToVelocity();
            other.polarToVelocity();
            int[] armA = MathUtil.sub(contactPoint, this.position, ResourceReader.pushFrame());
            int[] armB = MathUtil.sub(contactPoint, other.position, ResourceReader.pushFrame());
            
            int[] velocityA = this.pointVelocity(armA, ResourceReader.pushFrame());
            int[] velocityB = other.pointVelocity(armB, ResourceReader.pushFrame());
            MathUtil.sub(velocityA, velocityB, velocityA);
            
            long normalSpeed = MathUtil.dotWide(normal, velocityA);
            long perpA = MathUtil.perpDot(normal, armA);
            long termA = MathUtil.mulWide((int)perpA, (int)perpA);
            termA = MathUtil.div(termA, (long)this.inertia);
            long perpB = MathUtil.perpDot(normal, armB);
            long termB = MathUtil.mulWide((int)perpB, (int)perpB);
            termB = MathUtil.div(termB, (long)other.inertia);
            
            // (mass + other.mass) / (mass * other.mass) equals 1/mass + 1/other.mass; masses 2
            // and 3 give 5/6 = 1/2 + 1/3. This is the two-sided form of the ONE/mass term in
            // impulse.
            long massProduct = MathUtil.mulWide(this.mass, other.mass);
            long impulseWide = -MathUtil.div(normalSpeed, termA + termB + MathUtil.div((long)(this.mass + other.mass), massProduct));
            
            int impulse = (int)impulseWide;
            int spin = this.spinChange(impulse, spinRestitution, armA, normal);
            
            int[] change = this.velocityChange(impulse, restitution, normal, ResourceReader.pushFrame());
            
            this.angularVelocity += spin;
            MathUtil.add(change, this.velocity, this.velocity);
            this.velocityToPolar();
            MathUtil.copy(contactPoint, this.contactPoint);
            // this.onCollision must read change before that buffer is reused as other's result
            // below.
            this.onCollision(other, null, MathUtil.length(change));
            
            int otherSpin = other.spinChange(-impulse, spinRestitution, armB, normal);
            other.velocityChange(-impulse, restitution, normal, change);
            other.angularVelocity += otherSpin;
            MathUtil.add(change, other.velocity, other.velocity);
            other.velocityToPolar();
            MathUtil.copy(contactPoint, other.contactPoint);
            other.onCollision(this, null, MathUtil.length(change));
            MathUtil.add(this.position, separation, this.position);
            MathUtil.sub(other.position, separation, other.position);
            // Five frames were pushed in this branch: two arms, two point velocities and change.
            ResourceReader.dropFrames(5);
        }
        
        ResourceReader.dropFrames(3);
        return collided;
    }

    // Hook for subclasses, called after a collision has been applied.
    void onCollision(RigidBody other, int[] cornerIndices, int strength) {}
    
    /**
     * velocityAngle takes the angle of velocity and speed its length.
     */
    final void velocityToPolar() {
        this.velocityAngle = MathUtil.angleOf(this.velocity);
        this.speed = MathUtil.length(this.velocity);
    }
    
    /**
     * Inverse of velocityToPolar; call it before changing velocity directly.
     */
    final void polarToVelocity() {
        MathUtil.fromPolarFixed(this.speed, this.velocityAngle, this.velocity);
    }
}
