import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.Random;

/**
 * Writes src/main/resources/x/c.dd, the race data. Run from the repository root:
 * java tools/Race.java
 *
 * Layout (big-endian, as DataInputStream reads it):
 *   26 ints   RacingCar.loadStats: accelRate, maxSpeed, skidSpeedLoss, angularSpeedLimit, reverseAccel,
 *             reverseLimit, stats[0..9], three unused, health[0..5], heavyHitDivisor (16.16 fixed
 *             point where RacingCar treats them so)
 *   byte      track count (6); RaceTrack.readTrackHeader reads this and the offsets
 *   int[6]    byte offset of each track block from the start of the file
 *   per track block (RaceTrack.loadTrack skips to it):
 *     short   rows (the road is cut into rows of 32 px, row 0 at the start line, running up the
 *             screen toward -y)
 *     short   finish row (event kind 0 ends there)
 *     int[3]  ground, road and kerb colours (0xRRGGBB)
 *     byte    traffic cars kept on the road
 *     byte[rows] road centre x and then byte[rows] road half width, in px (unsigned)
 *     short   actor count; per actor (sorted by distance): byte ActorData actor id,
 *             short x (px), short distance from the start line (px, unsigned)
 */
public class Race {
    static final int ROWS = 820;
    static final int ROW = 32;
    static final Random rnd = new Random(7);

    // Per track (Dust Bowl, Quarry, Ice Ring, Harbour, Scrapyard, Volcano): finish row, ground,
    // road and kerb colours, traffic, base half width, curve amplitude, curve period (rows),
    // scenery actor ids and the road surface actor (42 ice, 43 oil, 44 dust).
    static final int[] FINISH = {420, 470, 520, 560, 600, 640};
    static final int[] GROUND = {0xd8b060, 0x8a8070, 0xe0f0ff, 0x506070, 0x6a5a48, 0x402020};
    static final int[] ROAD = {0x9a8460, 0x6a6058, 0x9098a8, 0x404048, 0x505050, 0x302828};
    static final int[] KERB = {0xe0e0e0, 0xd0c040, 0x4060e0, 0xe0e0e0, 0xd0c040, 0xff6020};
    static final int[] TRAFFIC = {2, 3, 2, 5, 4, 3};
    static final int[] HALF = {88, 80, 84, 74, 70, 66};
    static final int[] AMP = {20, 28, 36, 40, 44, 52};
    static final int[] PERIOD = {60, 44, 52, 36, 40, 30};
    static final int[][] SCENERY = {
        {0, 13, 14, 15, 16, 17, 18},
        {13, 14, 15, 25, 26, 27, 28},
        {4, 5, 6, 19, 20, 21},
        {7, 8, 9, 10, 11, 12},
        {7, 8, 9, 10, 11, 12, 16, 17},
        {13, 14, 15, 16, 17, 18, 0},
    };
    static final int[] SURFACE = {44, 44, 42, 43, 43, 44};

    public static void main(String[] args) throws Exception {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        writeStats(out);
        byte[][] blocks = new byte[6][];
        for (int t = 0; t < 6; t++) {
            blocks[t] = track(t);
        }
        out.writeByte(6);
        int offset = file.size() + 6 * 4;
        for (int t = 0; t < 6; t++) {
            out.writeInt(offset);
            offset += blocks[t].length;
        }
        for (int t = 0; t < 6; t++) {
            out.write(blocks[t]);
        }
        out.flush();
        FileOutputStream f = new FileOutputStream("src/main/resources/x/c.dd");
        f.write(file.toByteArray());
        f.close();
        System.out.println("c.dd: " + file.size() + " bytes");
    }

    static int fx(double v) {
        return (int) Math.round(v * 65536);
    }

    static void writeStats(DataOutputStream out) throws Exception {
        out.writeInt(fx(5.6));   // accelRate (RacingCar replaces it)
        out.writeInt(fx(80));    // maxSpeed (replaced)
        out.writeInt(fx(2.4));   // skidSpeedLoss (replaced)
        out.writeInt(fx(40));    // angularSpeedLimit: most turn rate, angle units per time unit
        out.writeInt(fx(12));    // reverseAccel
        out.writeInt(fx(24));    // reverseLimit
        out.writeInt(fx(0.30));  // stats[0] turn grip standing
        out.writeInt(fx(0.20));  // stats[1] turn grip at top speed
        out.writeInt(fx(0.10));  // stats[2] turn grip added without drift
        out.writeInt(fx(0.30));  // stats[3] turn grip added at full drift
        out.writeInt(fx(80));    // stats[4] top speed (getTopSpeed)
        out.writeInt(fx(64));    // stats[5] rate the travel direction follows the heading
        out.writeInt(fx(40));    // stats[6] largest drift angle
        out.writeInt(fx(0.02));  // stats[7] speed loss at full drift
        out.writeInt(fx(0.06));  // stats[8] speed loss past full drift
        out.writeInt(fx(28));    // stats[9] turn rate past which grip fades
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        for (int i = 0; i < 6; i++) {
            out.writeInt(fx(100)); // health per section
        }
        out.writeInt(2);         // heavyHitDivisor: hard hits do impulse / 2 damage
    }

    static byte[] track(int t) throws Exception {
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(block);
        int[] centre = new int[ROWS];
        int[] half = new int[ROWS];
        double phase = rnd.nextDouble() * 6.28;
        for (int r = 0; r < ROWS; r++) {
            // Straight for the start, then two waves; the road stays inside the 240 px screen.
            double ramp = Math.min(1.0, Math.max(0.0, (r - 12) / 20.0));
            double c = 120 + ramp * (AMP[t] * Math.sin(r * 6.2832 / PERIOD[t] + phase)
                    + AMP[t] * 0.4 * Math.sin(r * 6.2832 / (PERIOD[t] * 2.7)));
            int h = HALF[t] - (int) (ramp * 14 * (0.5 + 0.5 * Math.sin(r * 6.2832 / 90.0)));
            int cc = (int) Math.round(c);
            if (cc - h < 10) {
                cc = 10 + h;
            }
            if (cc + h > 230) {
                cc = 230 - h;
            }
            centre[r] = cc;
            half[r] = h;
        }
        out.writeShort(ROWS);
        out.writeShort(FINISH[t]);
        out.writeInt(GROUND[t]);
        out.writeInt(ROAD[t]);
        out.writeInt(KERB[t]);
        out.writeByte(TRAFFIC[t]);
        for (int r = 0; r < ROWS; r++) {
            out.writeByte(centre[r]);
        }
        for (int r = 0; r < ROWS; r++) {
            out.writeByte(half[r]);
        }
        // Actors as {id, x, distance}, then sorted by distance.
        int[][] actors = new int[2000][];
        int n = 0;
        int[] set = SCENERY[t];
        for (int d = 64; d < ROWS * ROW - 64; d += 40 + rnd.nextInt(50)) {
            int r = d / ROW;
            for (int side = 0; side < 2; side++) {
                if (rnd.nextInt(3) == 0) {
                    continue;
                }
                int edge = side == 0 ? centre[r] - half[r] : centre[r] + half[r];
                int room = side == 0 ? edge - 40 : 216 - edge - 16;
                if (room < 8) {
                    continue;
                }
                int x = side == 0 ? 8 + rnd.nextInt(room) : edge + 32 + rnd.nextInt(room);
                actors[n++] = new int[] {set[rnd.nextInt(set.length)], x, d};
            }
        }
        // Wall pieces on the outside of the sharper bends.
        for (int r = 40; r < ROWS - 2; r += 6) {
            int bend = centre[r + 2] - centre[r];
            if (Math.abs(bend) >= 4 && rnd.nextInt(2) == 0) {
                int x = bend > 0 ? centre[r] - half[r] - 10 : centre[r] + half[r] + 10;
                if (x > 6 && x < 234) {
                    actors[n++] = new int[] {31 + rnd.nextInt(7), x, r * ROW};
                }
            }
        }
        int end = ROWS * ROW - 400;
        // On the road: pick-ups, surfaces, hazard pads and loose obstacles.
        for (int d = 700; d < end; d += 500 + rnd.nextInt(400)) {
            actors[n++] = onRoad(38 + pickup(), d, centre, half, 0.6);
        }
        for (int d = 1500; d < end; d += 900 + rnd.nextInt(700)) {
            actors[n++] = onRoad(SURFACE[t], d, centre, half, 0.5);
        }
        for (int d = 3000 + 1000 * t; d < end; d += 4000 + rnd.nextInt(2500)) {
            actors[n++] = onRoad(rnd.nextInt(2) == 0 ? 45 : 52, d, centre, half, 0.3);
            actors[n++] = new int[] {51, Math.max(10, centre[(d - 200) / ROW] - half[(d - 200) / ROW] - 16), d - 200};
        }
        for (int d = 1000; d < end; d += 350 + rnd.nextInt(500 - 30 * t)) {
            int k = rnd.nextInt(10);
            int id = k < 3 ? 53 : k < 5 ? 54 : k < 7 ? 55 + rnd.nextInt(2) : k < 8 ? 57 + rnd.nextInt(2) : 49 + rnd.nextInt(2);
            int count = id == 53 ? 3 : 1;
            int[] first = onRoad(id, d, centre, half, 0.7);
            for (int i = 0; i < count; i++) {
                actors[n++] = new int[] {id, first[1] + i * 18 - (count - 1) * 9, d};
            }
        }
        // Fixed barriers narrowing one side of the road now and then.
        for (int d = 2500; d < end; d += 1800 + rnd.nextInt(1500)) {
            int r = d / ROW;
            int side = rnd.nextInt(2);
            int x = side == 0 ? centre[r] - half[r] + 14 : centre[r] + half[r] - 14;
            actors[n++] = new int[] {46 + rnd.nextInt(3), x, d};
        }
        int[][] sorted = new int[n][];
        System.arraycopy(actors, 0, sorted, 0, n);
        java.util.Arrays.sort(sorted, (a, b) -> a[2] - b[2]);
        out.writeShort(n);
        for (int i = 0; i < n; i++) {
            out.writeByte(sorted[i][0]);
            out.writeShort(sorted[i][1]);
            out.writeShort(sorted[i][2]);
        }
        out.flush();
        return block.toByteArray();
    }

    /** 0 weapon crate, 1 repair, 2 nitro, 3 armour: crates twice as often. */
    static int pickup() {
        int k = rnd.nextInt(5);
        return k < 2 ? 0 : k - 1;
    }

    static int[] onRoad(int id, int d, int[] centre, int[] half, double spread) {
        int r = d / ROW;
        int w = (int) (half[r] * spread);
        return new int[] {id, centre[r] - w + rnd.nextInt(2 * w + 1), d};
    }
}
