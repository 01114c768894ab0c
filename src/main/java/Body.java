/**
 * An oriented box in fixed point: a centre, a heading and half sizes along and across the heading.
 * corners holds the four corner offsets from the centre, in the order rear-left, front-left,
 * front-right, rear-right, where front is along the heading and right is a quarter turn on from
 * it. The box tests read heading and halfSize directly, so they do not need fresh corners.
 */
public class Body {
    // Unit axes of the two boxes under test: this box's along and across, then the other's.
    private static final int[][] axes = new int[4][2];
    private static final int[] normalAxis = new int[2];
    // Minimum-overlap axis (0..3) and its sign, left by overlap().
    private static int bestAxis;
    private static int bestSign;
    // An edge this close to parallel with the contact face (|cos| below it) touches along its length.
    private static final int PARALLEL_LIMIT = MathUtil.ONE >> 5;

    public int[] position = new int[2];
    public int heading;
    public int[] halfSize = new int[2];
    public int[][] corners = new int[4][2];

    public Body() {
    }

    /**
     * Copies position and halfSize. colour is not kept.
     */
    public Body(int[] position, int heading, int[] halfSize, int colour) {
        MathUtil.copy(position, this.position);
        this.heading = heading;
        MathUtil.copy(halfSize, this.halfSize);
        // Not updateTransforms(): a subclass override would run before its own fields exist.
        this.placeCorners();
    }

    /**
     * Refreshes corners from heading and halfSize.
     */
    void updateTransforms() {
        this.placeCorners();
    }

    private void placeCorners() {
        int[] along = MathUtil.fromPolarFixed(this.halfSize[0], this.heading, axes[0]);
        int[] across = MathUtil.fromPolarFixed(this.halfSize[1], this.heading + MathUtil.QUARTER_TURN, axes[1]);
        for (int i = 0; i < 4; i++) {
            // 0 and 3 are at the rear, 0 and 1 on the left.
            int frontSign = (i == 1 || i == 2) ? 1 : -1;
            int rightSign = (i >= 2) ? 1 : -1;
            this.corners[i][0] = frontSign * along[0] + rightSign * across[0];
            this.corners[i][1] = frontSign * along[1] + rightSign * across[1];
        }
    }

    /**
     * Separating-axis test of the two boxes. Boxes that only touch do not intersect.
     */
    boolean intersects(Body other) {
        return this.overlap(other) > 0L;
    }

    /**
     * On overlap fills contactPoint (world), normal (unit, from other toward this) and separation
     * (the shortest move of this box out of other, to add to position) and returns true. Otherwise
     * leaves them alone and returns false.
     */
    boolean collide(Body other, int[] contactPoint, int[] normal, int[] separation) {
        long depth = this.overlap(other);
        if (depth <= 0L) {
            return false;
        }
        MathUtil.multiply(axes[bestAxis], bestSign * MathUtil.ONE, normalAxis);
        // The reference face belongs to the box whose axis won; the contact is the deepest point
        // of the other (incident) box along the normal.
        boolean thisIsReference = bestAxis < 2;
        Body incident = thisIsReference ? other : this;
        Body reference = thisIsReference ? this : other;
        int incidentFirst = thisIsReference ? 2 : 0;
        int referenceFirst = thisIsReference ? 0 : 2;
        int towards = thisIsReference ? 1 : -1;
        MathUtil.copy(incident.position, contactPoint);
        for (int k = 0; k < 2; k++) {
            int[] axis = axes[incidentFirst + k];
            int half = incident.halfSize[k];
            int cosine = towards * MathUtil.dot(axis, normalAxis);
            long along;
            if (cosine >= PARALLEL_LIMIT) {
                along = half;
            } else if (cosine <= -PARALLEL_LIMIT) {
                along = -half;
            } else {
                // The edge lies along the face: take the middle of the stretch both boxes share.
                long offset = dotDiff(reference.position, incident.position, axis);
                long reach = radius(reference, referenceFirst, axis);
                long lo = Math.max(-half, offset - reach);
                long hi = Math.min(half, offset + reach);
                along = (lo + hi) / 2;
            }
            contactPoint[0] += (int)MathUtil.mul((int)along, axis[0]);
            contactPoint[1] += (int)MathUtil.mul((int)along, axis[1]);
        }
        MathUtil.copy(normalAxis, normal);
        MathUtil.multiply(normalAxis, (int)depth, separation);
        return true;
    }

    /**
     * Broad phase: true when the centres are within the summed half sizes of both boxes, scaled
     * by scaleAcross across the track (x) and by scaleAlong along it (y).
     */
    boolean overlapsWith(RacingCar other, int scaleAcross, int scaleAlong) {
        long reach = (long)this.halfSize[0] + this.halfSize[1] + other.halfSize[0] + other.halfSize[1];
        return Math.abs((long)this.position[0] - other.position[0]) <= ((reach * scaleAcross) >> 16)
                && Math.abs((long)this.position[1] - other.position[1]) <= ((reach * scaleAlong) >> 16);
    }

    /**
     * Smallest overlap of the two boxes over the four axes, or 0 or less when an axis separates
     * them. Leaves the axes and the winning axis in the statics.
     */
    private long overlap(Body other) {
        MathUtil.fromPolarFixed(MathUtil.ONE, this.heading, axes[0]);
        MathUtil.perp(axes[0], axes[1]);
        MathUtil.fromPolarFixed(MathUtil.ONE, other.heading, axes[2]);
        MathUtil.perp(axes[2], axes[3]);
        long best = Long.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            int[] axis = axes[i];
            long distance = dotDiff(this.position, other.position, axis);
            long depth = radius(this, 0, axis) + radius(other, 2, axis) - Math.abs(distance);
            if (depth <= 0L) {
                return depth;
            }
            if (depth < best) {
                best = depth;
                bestAxis = i;
                bestSign = distance < 0L ? -1 : 1;
            }
        }
        return best;
    }

    /** (a - b) . axis, wide. */
    private static long dotDiff(int[] a, int[] b, int[] axis) {
        return (((long)a[0] - b[0]) * axis[0] + ((long)a[1] - b[1]) * axis[1]) >> 16;
    }

    /** Half extent of the box projected on the unit axis; its own axes are at axes[first]. */
    private static long radius(Body box, int first, int[] axis) {
        long alongProjection = Math.abs(MathUtil.dotWide(axes[first], axis));
        long acrossProjection = Math.abs(MathUtil.dotWide(axes[first + 1], axis));
        return (box.halfSize[0] * alongProjection + box.halfSize[1] * acrossProjection) >> 16;
    }
}
