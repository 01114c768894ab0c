import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Placeholder art: flat colours, thin outlines, short labels. Run from the repo root with
 * `java tools/Art.java`; everything is written to src/main/resources/x/ and the output is the
 * same on every run. Every table line is split on spaces; "rgb" is six hex digits; a label is
 * the rest of the line (optional). Paint kinds: box, bar, panel, frame, disc, ring, left, right,
 * up, down, map, bg, auto (a car seen from above, nose up), car (the same turned to angle index
 * = repeat number, 0 up .. 16 down through the right), cable (a w x h box on top of a line down
 * to 320 px), dmg0..dmg5 (the 30 x 50 car outline with damage section n filled), and in
 * sprites none (an empty frame).
 *
 * FRAMES  "frameId imageId w h kind rgb [label]": one line per Engine frame (drawn from its
 *         top-left corner; image ids below 128). Frames of one image
 *         are packed in rows (table order, rows up to 256 px wide) into "<imageId>.png" and the
 *         rectangles go to frames.bin: short table size (at least 511), short count, then per
 *         frame the shorts id, image id, x, y, w, h. Images loaded at the time of drawing:
 *         menus 7 8 11 12 15 50 51 53 54 56 61..66 70 77 80 81 85 103 107; race 7 11 15 55
 *         59 76; title splash 13 14 69. Frames drawn in both menus and race go on 7, 11 or 15.
 * IMAGES  "file w h kind rgb [label]": one PNG by file name.
 * LOADED  image ids Engine loads; an id without frames gets a 16 x 16 placeholder.
 * SPRITES "name.ajo picture.png | anim | anim ...", anim = "kind w h rgb steps dur [@dx,dy]
 *         [xN] [label]": steps frames of dur (10 ms units) each, one module per frame centred
 *         at dx, dy from the anchor (default 0,0); xN repeats the animation N times (hue turned
 *         each time, or the angle for kind car); "#" in a label is the repeat number + 1. Kind
 *         grow is a disc growing to twice its size over the steps; other kinds with several
 *         steps blink lighter on odd steps. Written in the .ajo format AnimSprite reads.
 */
public class Art {
    static final String[] FRAMES = {
        // common to menus and race
        "327 7 240 8 bar 6a7fa8",
        "388 7 18 20 left ffd040",
        "389 7 18 20 right ffd040",
        "390 7 8 12 left ffffff",
        "391 7 8 12 right ffffff",
        // menus
        "405 8 240 320 bg 18284a",
        "392 12 240 160 panel 203060",
        "510 11 60 12 box a02020 LOCKED",
        "328 50 200 90 box 3050a0 LOGO",
        "353 51 240 130 map 2a6a2a",
        "354 54 60 40 map 8a6a2a",
        "359 54 60 40 map 6a6a6a",
        "360 54 60 40 map 2a6a6a",
        "361 54 60 40 map 6a2a6a",
        "379 54 60 40 map 2a2a8a",
        // title splash: 364 is drawn whole at the screen centre
        "364 13 240 320 bg 401818 TITLE",
        "154 14 120 60 box 202020 LOGO",
        "155 69 120 60 box 202020 LOGO",
        // race: start lights, host, car markers, HUD damage sections (4 levels x 6 sections)
        "329 55 32 32 disc 404040",
        "330 55 32 32 disc ff3020",
        "350 76 90 110 box c08040 HOST",
        "106 59 8 8 disc 00ffff",
        "107 59 8 8 disc 00ff00",
        "108 59 8 8 disc ffff00",
        "109 59 8 8 disc ff0000",
        "110 59 8 8 disc ff00ff",
        "111 59 8 8 disc ffffff",
        "265 59 30 50 dmg0 30c030", "266 59 30 50 dmg1 30c030", "267 59 30 50 dmg2 30c030",
        "268 59 30 50 dmg3 30c030", "269 59 30 50 dmg4 30c030", "270 59 30 50 dmg5 30c030",
        "271 59 30 50 dmg0 e0e020", "272 59 30 50 dmg1 e0e020", "273 59 30 50 dmg2 e0e020",
        "274 59 30 50 dmg3 e0e020", "275 59 30 50 dmg4 e0e020", "276 59 30 50 dmg5 e0e020",
        "277 59 30 50 dmg0 ff8000", "278 59 30 50 dmg1 ff8000", "279 59 30 50 dmg2 ff8000",
        "280 59 30 50 dmg3 ff8000", "281 59 30 50 dmg4 ff8000", "282 59 30 50 dmg5 ff8000",
        "283 59 30 50 dmg0 e02020", "284 59 30 50 dmg1 e02020", "285 59 30 50 dmg2 e02020",
        "286 59 30 50 dmg3 e02020", "287 59 30 50 dmg4 e02020", "288 59 30 50 dmg5 e02020",
        // race HUD (RaceTrack): held item icons 0..6 (gun, missile, ring, flame, homing, blade,
        // blast), then the rage and armour bonuses
        "290 59 16 16 box 909090 G", "291 59 16 16 box c04040 M", "292 59 16 16 box 4080c0 R",
        "293 59 16 16 box e08020 F", "294 59 16 16 box c040c0 H", "295 59 16 16 box 40c040 B",
        "296 59 16 16 box ffffff X", "297 59 16 16 box ff2020 P", "298 59 16 16 box 2040ff A",
    };

    static final String[] IMAGES = {
        "logo.png 160 60 box 2050a0 LOGO",
        "h_xin.png 40 20 box 404040 YES",
        "r_xin.png 40 20 box 404040 NO",
        "b.png 120 16 box 303030 LOADING",
        "soundAsk.png 240 48 box 202840 MUSIC?  LEFT: ON  RIGHT: OFF",
        "bg.png 240 320 bg 102040",
        "logo0.png 60 60 disc c03030 0",
        "logo1.png 60 60 disc c0a030 1",
        "logo2.png 60 60 disc 30a030 2",
        "logo3.png 60 60 disc 3090c0 3",
        "logo4.png 60 60 disc 6040c0 4",
        "logo5.png 60 60 disc c040a0 5",
        "logo51.png 60 40 box 808080 A",
        "logo52.png 60 40 box a0a0a0 B",
        // soft keys: 1, 2 main menu; 3, 4 exit question; 6, 5 exit screen (left, right)
        "1.png 40 20 box 203050 OK",
        "2.png 40 20 box 203050 EXIT",
        "3.png 40 20 box 203050 NO",
        "4.png 40 20 box 203050 YES",
        "5.png 40 20 box 203050 QUIT",
        "6.png 40 20 box 203050 MORE",
        "last.png 200 100 box 203040 THANKS FOR PLAYING",
        "moreGame.png 120 24 box 2050a0 MORE GAMES",
    };

    static final int[] LOADED = { 7, 8, 11, 12, 13, 14, 15, 50, 51, 53, 54, 55, 56, 59, 61, 62, 63, 64,
        65, 66, 67, 68, 69, 70, 72, 73, 74, 75, 76, 77, 80, 81, 85, 103, 107 };

    static final String[] SPRITES = {
        // titles: 0-12 screen and menu titles, 30-32 race result icons, 33-38 track names, 39 unlocks
        "font.ajo font.png | box 150 20 2a4a8a 1 10 CAREER | box 150 20 2a4a8a 1 10 QUICK RACE"
            + " | box 150 20 2a4a8a 1 10 HELP | box 150 20 2a4a8a 1 10 ABOUT | box 150 20 2a4a8a 1 10 OPTIONS"
            + " | box 150 20 2a4a8a 1 10 MORE GAMES | box 150 20 2a4a8a 1 10 EXIT | box 150 20 2a4a8a 1 10 STATISTICS"
            + " | box 150 20 2a4a8a 1 10 UPGRADES | box 150 20 2a4a8a 1 10 GARAGE | box 150 20 2a4a8a 1 10 RESULTS"
            + " | box 150 20 2a4a8a 1 10 SELECT TRACK | box 150 20 2a4a8a 1 10 SELECT EVENT"
            + " | box 150 20 4a4a4a 1 10 x17 TITLE #"
            + " | box 160 60 208020 1 10 WELL DONE | box 160 60 a02020 1 10 FAILED | box 160 60 a08020 1 10 NEXT HEAT"
            + " | box 150 20 6a4a2a 1 10 x6 TRACK # | box 150 20 2a4a8a 1 10 UNLOCKED",
        // garage: 1 cursor (frame 1 sets the cell width), 2/11 left/right, 12/13 up/down, 4-10 cars
        "menu.ajo menu.png | none 0 0 0 1 10 | frame 48 48 ffd040 2 25 | left 10 16 ffd040 2 25 @-84,0"
            + " | none 0 0 0 1 10 | auto 20 38 c03030 1 10 x7 | right 10 16 ffd040 2 25 @84,0"
            + " | up 16 10 ffd040 2 25 @0,-30 | down 16 10 ffd040 2 25 @0,30",
        "arrow.ajo arrow.png | left 10 14 ffffff 2 30 @0,4 | right 10 14 ffffff 2 30 @0,4",
        // track select: locked, open, furthest unlocked, cursor
        "selecttrack.ajo selecttrack.png | disc 10 10 707070 1 10 | disc 10 10 30c030 1 10"
            + " | ring 18 18 ffd040 2 30 | ring 22 22 ffffff 2 20",
        // cars at 17 angles; side 2 is drawn mirrored
        "play0.ajo play0.png | car 16 36 d02020 1 10 x17",
        "play1.ajo play1.png | car 16 36 2050d0 1 10 x17",
        "play2.ajo play2.png | car 16 36 d0b020 1 10 x17",
        "play3.ajo play3.png | car 16 36 20a040 1 10 x17",
        "play4.ajo play4.png | car 16 36 9030c0 1 10 x17",
        "effect_ice.ajo effect_ice.png | grow 20 14 c8f0ff 4 10",
        "effect_oil.ajo effect_oil.png | grow 20 14 202020 4 10",
        "effect_dust.ajo effect_dust.png | grow 20 14 b09060 4 10",
        // ActorData models; solid ones are obstacles and walls
        "DDerby_tree_palm240.ajo tree_palm.png | disc 30 30 2a8a3a 1 10",
        "DDerby_tree_grass240.ajo tree_grass.png | disc 24 24 3a9a2a 1 10 x3",
        "DDerby_treepine240.ajo tree_pine.png | disc 26 26 1a6a3a 1 10 x3",
        "DDerby_cityenv240.ajo city.png | box 32 32 707080 1 10 x6",
        "DDerby_desertenv240.ajo desert.png | box 24 24 c0a060 1 10 x6",
        "DDerby_grassenv240.ajo grassland.png | box 20 20 50a040 1 10 x12",
        "DDerby_curves240.ajo walls.png | box 16 48 909090 1 10 x7",
        "DDerby_powerups240.ajo powerups.png | box 16 16 e0c020 2 20 x4 ?",
        "roadsurface1.ajo surface1.png | box 40 28 c8f0ff 1 10 ICE",
        "roadsurface2.ajo surface2.png | box 40 28 202020 1 10 OIL",
        "roadsurface3.ajo surface3.png | box 40 28 b09060 1 10 DUST",
        // countdown blast: 0 falling bomb, 1 explosion, 2-7 growing target marker
        "roadblock0.ajo blast.png | disc 12 12 303030 1 10 | grow 24 16 ff8020 6 10"
            + " | ring 20 12 ff2020 2 10 | ring 24 14 ff2020 2 10 | ring 28 16 ff2020 2 10"
            + " | ring 32 18 ff2020 2 10 | ring 36 20 ff2020 2 10 | ring 40 24 ff2020 2 10",
        "roadblock1.ajo block1.png | box 40 12 d06020 1 10 x2",
        "roadblock2.ajo block2.png | box 14 14 e08020 1 10",
        "roadblock3.ajo block3.png | box 16 16 806040 1 10 x2",
        "roadblock4.ajo block4.png | box 40 8 c04040 7 10",
        "roadblock5.ajo block5.png | box 24 16 808080 1 10",
        // roadblock: 0 crane at the top, 1 drop warning, 2 landed block, 3 cable, 4 the obstacle
        "roadblock6.ajo crane.png | box 48 24 806020 2 20 @0,12 CRANE | box 48 24 a07030 5 10 @0,12 CRANE"
            + " | box 40 16 c08020 1 10 | cable 48 24 806020 1 150 @0,160 | box 40 16 c08020 1 10",
        "DDerby_cone240.ajo cone.png | disc 12 12 ff8000 1 10",
        "box.ajo box.png | box 16 16 a07040 1 10",
        "can.ajo can.png | disc 10 10 c0c0c0 1 10 x2",
        "act_roadblock.ajo act_roadblock.png | box 40 12 e0e0e0 1 10 x4",
        // race (RaceTrack): weapon anims 0-16 the mounted item by angle (1 and 2 are also the
        // blade's hit boxes, the blast and the homing launch), 17-32 item effects; effect anims 0
        // car hit, 1 spare, 2 explosion, 3 pick-up, 4 wall scrape; shadow by angle; the host
        // (0 idle, 1 and 3 once, 2 and 4 loop), anchored at its feet
        "weapon.ajo weapon.png | box 6 8 e0e0e0 1 10 @0,-4 | box 40 14 ff4040 1 60 @0,-28"
            + " | box 40 14 ff4040 1 60 @-16,-24 | box 6 8 e0e0e0 1 10 @0,-4 x14 | ring 24 24 ffa020 2 8 x16",
        "effect.ajo effect.png | grow 10 10 ffe040 3 6 | ring 20 20 ffffff 2 10 | grow 20 20 ff6020 6 10"
            + " | ring 28 28 ffffff 3 8 | grow 8 8 ffffa0 3 5",
        "shadow.ajo shadow.png | car 16 36 000000 1 10 x17",
        "host.ajo host.png | box 90 110 c08040 2 40 @0,-55 HOST | box 90 110 d09050 4 15 @0,-55 HOST!"
            + " | box 90 110 c08040 2 30 @0,-55 HOST | box 90 110 d09050 4 15 @0,-55 HOST?"
            + " | box 90 110 c08040 2 30 @0,-55 HOST",
    };

    static File out = new File("src/main/resources/x");

    public static void main(String[] args) throws Exception {
        out.mkdirs();
        // frames, packed per image in table order
        Map<Integer, List<String[]>> byImage = new LinkedHashMap<>();
        int tableSize = 511;
        for (String line : FRAMES) {
            String[] f = line.split(" ", 7);
            byImage.computeIfAbsent(Integer.parseInt(f[1]), k -> new ArrayList<>()).add(f);
            tableSize = Math.max(tableSize, Integer.parseInt(f[0]) + 1);
        }
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(table);
        t.writeShort(tableSize);
        t.writeShort(FRAMES.length);
        for (Map.Entry<Integer, List<String[]>> e : byImage.entrySet()) {
            List<BufferedImage> parts = new ArrayList<>();
            for (String[] f : e.getValue()) {
                parts.add(paint(f[4], num(f[2]), num(f[3]), hex(f[5]), f.length > 6 ? f[6] : "", 0));
            }
            int[][] at = new int[parts.size()][];
            write(pack(parts, at), e.getKey() + ".png");
            for (int i = 0; i < parts.size(); i++) {
                int[] v = { num(e.getValue().get(i)[0]), e.getKey(), at[i][0], at[i][1], parts.get(i).getWidth(), parts.get(i).getHeight() };
                for (int x : v) {
                    t.writeShort(x);
                }
            }
        }
        save(table.toByteArray(), "frames.bin");
        for (int id : LOADED) {
            if (!byImage.containsKey(id)) {
                write(paint("box", 16, 16, 0x606060, "", 0), id + ".png");
            }
        }
        for (String line : IMAGES) {
            String[] f = line.split(" ", 6);
            write(paint(f[3], num(f[1]), num(f[2]), hex(f[4]), f.length > 5 ? f[5] : "", 0), f[0]);
        }
        for (String line : SPRITES) {
            sprite(line);
        }
    }

    /** Builds one .ajo and its picture from a SPRITES line. */
    static void sprite(String line) throws Exception {
        String[] anims = line.split(" \\| ");
        String[] head = anims[0].split(" ");
        List<BufferedImage> parts = new ArrayList<>();
        List<int[]> offsets = new ArrayList<>();
        List<int[]> steps = new ArrayList<>();
        List<int[]> frames = new ArrayList<>(); // {module or -1, duration}
        for (int a = 1; a < anims.length; a++) {
            String[] s = anims[a].split(" ");
            int w = num(s[1]), h = num(s[2]), rgb = hex(s[3]), n = num(s[4]), dur = num(s[5]);
            int dx = 0, dy = 0, repeat = 1, i = 6;
            if (s.length > i && s[i].startsWith("@")) {
                String[] d = s[i++].substring(1).split(",");
                dx = num(d[0]);
                dy = num(d[1]);
            }
            if (s.length > i && s[i].matches("x\\d+")) {
                repeat = num(s[i++].substring(1));
            }
            String label = String.join(" ", java.util.Arrays.copyOfRange(s, Math.min(i, s.length), s.length));
            for (int r = 0; r < repeat; r++) {
                int colour = s[0].equals("car") ? rgb : hue(rgb, r);
                int[] anim = new int[n];
                for (int k = 0; k < n; k++) {
                    BufferedImage img;
                    anim[k] = frames.size();
                    if (s[0].equals("none")) {
                        frames.add(new int[] { -1, dur });
                        continue;
                    }
                    if (s[0].equals("grow")) {
                        int g = n > 1 ? k * 100 / (n - 1) : 0;
                        img = paint("disc", w * (100 + g) / 100, h * (100 + g) / 100, colour, "", 0);
                    } else {
                        img = paint(s[0], w, h, k % 2 == 1 ? mix(colour, 0xffffff, 40) : colour, label.replace("#", "" + (r + 1)), r);
                    }
                    frames.add(new int[] { parts.size(), dur });
                    parts.add(img);
                    offsets.add(new int[] { dx - img.getWidth() / 2, dy - img.getHeight() / 2 });
                }
                steps.add(anim);
            }
        }
        if (frames.size() > 255) {
            throw new IllegalStateException(head[0] + ": more than 255 frames");
        }
        int[][] at = new int[parts.size()][];
        write(pack(parts, at), head[1]);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeUTF(head[1]);
        d.writeShort(parts.size());
        for (int m = 0; m < parts.size(); m++) {
            for (int v : new int[] { at[m][0], at[m][1], offsets.get(m)[0], offsets.get(m)[1], parts.get(m).getWidth(), parts.get(m).getHeight() }) {
                d.writeShort(v);
            }
        }
        // each frame shows one module, or none
        d.writeShort(frames.size());
        for (int[] f : frames) {
            d.writeShort(f[0] < 0 ? 0 : 1);
            if (f[0] >= 0) {
                d.writeByte(f[0]);
                d.writeByte(0);
            }
        }
        d.writeShort(steps.size());
        for (int[] anim : steps) {
            d.writeShort(anim.length);
            for (int f : anim) {
                d.writeByte(f);
                d.writeShort(frames.get(f)[1]);
            }
        }
        save(bytes.toByteArray(), head[0]);
    }

    /** Paints one picture of the given kind; only car and cable change the size. */
    static BufferedImage paint(String kind, int w, int h, int rgb, String label, int rep) {
        if (kind.equals("car")) {
            return rotate(paint("auto", w, h, rgb, "", 0), rep * Math.PI / 16);
        }
        if (kind.equals("cable")) {
            BufferedImage img = new BufferedImage(w, 320, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(0x303030));
            g.fillRect(w / 2 - 2, h, 4, 320 - h);
            g.drawImage(paint("box", w, h, rgb, label, 0), 0, 0, null);
            g.dispose();
            return img;
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        Color c = new Color(rgb), dark = new Color(mix(rgb, 0, 50)), light = new Color(mix(rgb, 0xffffff, 50));
        switch (kind) {
            case "box":
                g.setColor(c);
                g.fillRect(0, 0, w, h);
                g.setColor(light);
                g.drawRect(0, 0, w - 1, h - 1);
                break;
            case "bar":
                g.setColor(c);
                g.fillRect(0, 0, w, h);
                g.setColor(light);
                g.drawLine(0, 0, w - 1, 0);
                g.setColor(dark);
                g.drawLine(0, h - 1, w - 1, h - 1);
                break;
            case "panel":
                g.setColor(new Color(rgb & 0xffffff | 0x90000000, true));
                g.fillRect(0, 0, w, h);
                g.setColor(light);
                g.drawRect(0, 0, w - 1, h - 1);
                g.drawRect(1, 1, w - 3, h - 3);
                break;
            case "frame":
                g.setColor(c);
                g.setStroke(new BasicStroke(3));
                g.drawRect(1, 1, w - 3, h - 3);
                break;
            case "disc":
                g.setColor(c);
                g.fillOval(0, 0, w - 1, h - 1);
                g.setColor(dark);
                g.drawOval(0, 0, w - 1, h - 1);
                break;
            case "ring":
                g.setColor(c);
                g.setStroke(new BasicStroke(2));
                g.drawOval(1, 1, w - 3, h - 3);
                break;
            case "left":
            case "right":
            case "up":
            case "down": {
                int[] x = { 0, w - 1, w - 1 }, y = { h / 2, 0, h - 1 };
                if (kind.equals("right")) {
                    x = new int[] { w - 1, 0, 0 };
                } else if (kind.equals("up")) {
                    x = new int[] { w / 2, 0, w - 1 };
                    y = new int[] { 0, h - 1, h - 1 };
                } else if (kind.equals("down")) {
                    x = new int[] { w / 2, 0, w - 1 };
                    y = new int[] { h - 1, 0, 0 };
                }
                g.setColor(c);
                g.fillPolygon(x, y, 3);
                g.setColor(dark);
                g.drawPolygon(x, y, 3);
                break;
            }
            case "map":
                g.setColor(c);
                g.fillRect(0, 0, w, h);
                g.setColor(new Color(0x707070));
                g.setStroke(new BasicStroke(Math.max(2, h / 16)));
                g.drawRoundRect(w / 8, h / 6, w * 3 / 4, h * 2 / 3, w / 4, h / 3);
                g.setColor(light);
                g.setStroke(new BasicStroke(1));
                g.drawRect(0, 0, w - 1, h - 1);
                break;
            case "bg":
                g.setColor(c);
                g.fillRect(0, 0, w, h);
                g.setColor(new Color(mix(rgb, 0xffffff, 8)));
                for (int i = -h; i < w; i += 24) {
                    g.fillPolygon(new int[] { i, i + 8, i + 8 + h, i + h }, new int[] { 0, 0, h, h }, 4);
                }
                break;
            case "auto":
                g.setColor(c);
                g.fillRoundRect(0, 0, w, h, w / 2, w / 2);
                g.setColor(dark);
                g.drawRoundRect(0, 0, w - 1, h - 1, w / 2, w / 2);
                g.setColor(new Color(0x9fd0ff));
                g.fillRect(2, h / 4, w - 4, h / 6);
                g.fillRect(3, h * 3 / 4, w - 6, h / 10);
                break;
            default:
                if (!kind.startsWith("dmg")) {
                    throw new IllegalArgumentException(kind);
                }
                // sections: 0/1 front left/right, 2/3 middle, 4/5 rear
                int s = kind.charAt(3) - '0';
                g.setColor(new Color(0x808080));
                g.drawRoundRect(1, 1, w - 3, h - 3, 8, 8);
                g.setColor(c);
                g.fillRect(4 + s % 2 * 11, 4 + s / 2 * 14, 11, 14);
                break;
        }
        if (label.length() > 0) {
            int size = Math.min(kind.equals("bg") ? 28 : 12, h - 4);
            FontMetrics m;
            do {
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
                m = g.getFontMetrics();
            } while (m.stringWidth(label) > w - 4 && --size > 6);
            g.setColor((c.getRed() * 3 + c.getGreen() * 6 + c.getBlue()) > 1400 ? Color.BLACK : Color.WHITE);
            g.drawString(label, (w - m.stringWidth(label)) / 2, (h - m.getHeight()) / 2 + m.getAscent());
        }
        g.dispose();
        return img;
    }

    /** Turns a picture clockwise about its centre into a canvas that holds it. */
    static BufferedImage rotate(BufferedImage src, double angle) {
        double sin = Math.abs(Math.sin(angle)), cos = Math.abs(Math.cos(angle));
        int w = (int) Math.ceil(src.getWidth() * cos + src.getHeight() * sin);
        int h = (int) Math.ceil(src.getWidth() * sin + src.getHeight() * cos);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        AffineTransform at = AffineTransform.getRotateInstance(angle, w / 2.0, h / 2.0);
        at.translate((w - src.getWidth()) / 2.0, (h - src.getHeight()) / 2.0);
        g.drawImage(src, at, null);
        g.dispose();
        return img;
    }

    /** Shelf packing in list order, rows up to 256 px (or the widest part); at[i] = {x, y}. */
    static BufferedImage pack(List<BufferedImage> parts, int[][] at) {
        int width = 256;
        for (BufferedImage p : parts) {
            width = Math.max(width, p.getWidth());
        }
        int x = 0, y = 0, row = 0, used = 0;
        for (int i = 0; i < parts.size(); i++) {
            BufferedImage p = parts.get(i);
            if (x + p.getWidth() > width) {
                x = 0;
                y += row;
                row = 0;
            }
            at[i] = new int[] { x, y };
            x += p.getWidth();
            used = Math.max(used, x);
            row = Math.max(row, p.getHeight());
        }
        BufferedImage sheet = new BufferedImage(used, y + row, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        for (int i = 0; i < parts.size(); i++) {
            g.drawImage(parts.get(i), at[i][0], at[i][1], null);
        }
        g.dispose();
        return sheet;
    }

    static int mix(int a, int b, int percent) {
        int r = 0;
        for (int s = 0; s < 24; s += 8) {
            r |= ((a >> s & 255) * (100 - percent) + (b >> s & 255) * percent) / 100 << s;
        }
        return r;
    }

    /** The colour with its hue turned by r steps of about 47 degrees. */
    static int hue(int rgb, int r) {
        float[] hsb = Color.RGBtoHSB(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, null);
        return Color.HSBtoRGB(hsb[0] + r * 0.13f, hsb[1], hsb[2]) & 0xffffff;
    }

    static int num(String s) {
        return Integer.parseInt(s);
    }

    static int hex(String s) {
        return Integer.parseInt(s, 16);
    }

    static void write(BufferedImage img, String name) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        save(bytes.toByteArray(), name);
    }

    static void save(byte[] data, String name) throws Exception {
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(data);
        }
    }
}
