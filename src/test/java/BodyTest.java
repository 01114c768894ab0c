/*
 * Tests Body's oriented-box overlap and collision response, that a reused RigidBody starts still,
 * and that Body's corners come in the order of RacingCar's section masks. Every box is built from
 * whole units scaled to fixed point by fx. Headings count 512 units to a full turn, so 64 is the
 * 45 degrees the comments mention.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BodyTest {
    private static int fx(int i) {
        return MathUtil.toFixed(i);
    }

    /**
     * All arguments are whole units. The half extents reach both ways from the centre, so box(0,
     * 0, 0, 10, 10) spans -10..10 on each axis.
     */
    private static Body box(int x, int y, int headingUnits, int halfLength, int halfWidth) {
        return new Body(new int[] {fx(x), fx(y)}, fx(headingUnits), new int[] {fx(halfLength), fx(halfWidth)}, 0);
    }

    @Test
    public void overlapIsTheOrientedBoxes() {
        Body a = box(0, 0, 0, 10, 10);
        // The other box spans 5..25 by -5..15, which overlaps a on 5..10 by -5..10.
        assertTrue(a.intersects(box(15, 5, 0, 10, 10)));
        // This box spans 10..30, so it shares only a's edge at x = 10, and a shared edge does not
        // count as overlap.
        assertFalse("touching only", a.intersects(box(20, 0, 0, 10, 10)));
        assertFalse(a.intersects(box(0, 25, 0, 10, 10)));
        // Turned 45 degrees off the corner: the outlines overlap, the boxes do not.
        Body turned = box(22, 22, 64, 10, 10);
        // The diamond centred at (22, 22) reaches to about 17 units along the diagonal toward the
        // origin, while a's corner sits at about 14.1, leaving a gap of about 2.9. Both call
        // orders are checked so the result cannot depend on which box asks.
        assertFalse(a.intersects(turned));
        assertFalse(turned.intersects(a));
        // At (16, 16) the diamond reaches in to about 8.5 along the diagonal, well inside a's
        // corner at 14.1.
        assertTrue(a.intersects(box(16, 16, 64, 10, 10)));
    }

    @Test
    public void collideGivesANormalTowardThisAndASeparationThatSeparates() {
        Body a = box(0, 0, 0, 10, 10);
        Body b = box(15, 0, 0, 10, 10);
        int[] contact = new int[2], normal = new int[2], separation = new int[2];
        // The two boxes overlap by 5 units on x. The normal points from b toward a (-x), and the
        // separation moves a back by those 5 units.
        assertTrue(a.collide(b, contact, normal, separation));
        assertArrayEquals(new int[] {-MathUtil.ONE, 0}, normal);
        assertArrayEquals(new int[] {fx(-5), 0}, separation);
        assertFalse(a.collide(box(40, 0, 0, 10, 10), contact, normal, separation));

        // The centres are 15 units apart, less than the two half widths of 8 added together, so
        // the boxes overlap at every pair of headings tried.
        for (int heading = 0; heading < 512; heading += 37) {
            Body c = box(0, 0, heading, 19, 8);
            Body d = box(12, -9, heading * 3 + 20, 19, 8);
            assertTrue(c.collide(d, contact, normal, separation));
            int[] fromD = MathUtil.sub(c.position, d.position, new int[2]);
            assertTrue("normal from the other toward this, at " + heading, MathUtil.dot(normal, fromD) > 0);
            // The normal is a unit vector, within 64 fixed-point units.
            assertEquals(MathUtil.ONE, MathUtil.length(normal), 64);
            // Applies the separation to c in place, then checks that the pair no longer collides.
            MathUtil.add(c.position, separation, c.position);
            // Out, or touching but for a rounding hair.
            assertTrue("separated at " + heading, !c.collide(d, contact, normal, separation) || MathUtil.length(separation) < 16);
        }
    }

    /** A body reset for reuse (RaceTrack's obstacles) starts still: no motion carries over. */
    @Test
    public void resetBodyStartsStill() {
        RigidBody body = new RigidBody();
        int[] half = {fx(5), fx(5)};
        body.reset(MathUtil.ONE, new int[] {0, 0}, 0, half);
        MathUtil.set(fx(3), fx(4), body.velocity);
        body.velocityToPolar();
        body.move(MathUtil.ONE);
        // After one step with velocity (3, 4), reset moves the body to (10, 10). The next step
        // must leave it exactly there, so no velocity or other motion may survive the reset.
        body.reset(MathUtil.ONE, new int[] {fx(10), fx(10)}, 0, half);
        body.velocityToPolar();
        body.move(MathUtil.ONE);
        assertArrayEquals(new int[] {fx(10), fx(10)}, body.position);
    }

    /** RacingCar.cornerMasks turns corners 0..3 into section bits: sections 0, 1 front, 4, 5 rear, even left. */
    @Test
    public void cornersInTheOrderOfTheCarSections() {
        // cornerMasks is private, so it is read by reflection. The lowest set bit of each mask is
        // taken as that corner's section.
        int[] masks = (int[]) Game.get(RacingCar.class, "cornerMasks");
        for (int heading = 0; heading < 512; heading += 45) {
            Body car = box(50, 50, heading, 19, 8);
            int[] forward = MathUtil.fromPolar(MathUtil.ONE, heading, new int[2]);
            // Adding 128 to the heading gives a quarter turn, which points to the car's right in
            // screen coordinates (y down).
            int[] right = MathUtil.fromPolar(MathUtil.ONE, heading + 128, new int[2]);
            for (int k = 0; k < 4; k++) {
                int section = Integer.numberOfTrailingZeros(masks[k]);
                // The projections come out as plus or minus 19 and 8 even though the car is
                // centred at (50, 50), so corners are offsets from the body's position.
                int along = MathUtil.dot(car.corners[k], forward);
                int across = MathUtil.dot(car.corners[k], right);
                // Sections 0 and 1 are the front, and odd sections are the right side.
                assertEquals("corner " + k + " front at " + heading, section < 2, along > 0);
                assertEquals("corner " + k + " right at " + heading, section % 2 == 1, across > 0);
                assertEquals(fx(19), Math.abs(along), 64);
                assertEquals(fx(8), Math.abs(across), 64);
            }
        }
    }
}
