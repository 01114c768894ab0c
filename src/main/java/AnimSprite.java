import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An animated sprite read from a ".ajo" file (big-endian): UTF picture name ("" for none);
 * short module count, per module short sx, sy, x, y, w, h; short frame count, per frame short
 * entry count, per entry byte module, byte transform; short animation count, per animation
 * short step count, per step byte frame, short duration in 10 ms units. A module is the
 * picture's rectangle sx, sy, w, h drawn with its top-left at x, y from the anchor point.
 */
public final class AnimSprite {
    /**
     * Frame id of every step, the animations back to back.
     */
    public byte[] frames;
    /**
     * Offset of each frame's entries in frameModules; frameCount + 1 values.
     */
    public int[] frameStart;
    /**
     * Two bytes per frame entry: module, transform.
     */
    public byte[] frameModules;
    /**
     * {x, y, w, h} of each module relative to the anchor.
     */
    public short[][] moduleRects;
    /**
     * Total length of each animation in 10 ms units.
     */
    public int[] animDurations;
    private short[][] moduleSource;
    private int[] animStart;
    private short[] stepDurations;
    private Image picture;

    /**
     * Format 1 draws the picture with its red and blue swapped, a second look for the same
     * sprite. With load false, or when the picture fails to load, modules are filled rectangles.
     */
    public AnimSprite(byte[] data, int format, boolean load) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        String name = in.readUTF();
        int count = in.readShort();
        moduleSource = new short[count][2];
        moduleRects = new short[count][4];
        for (int m = 0; m < count; m++) {
            moduleSource[m][0] = in.readShort();
            moduleSource[m][1] = in.readShort();
            for (int i = 0; i < 4; i++) {
                moduleRects[m][i] = in.readShort();
            }
        }
        count = in.readShort();
        frameStart = new int[count + 1];
        byte[] entries = new byte[data.length];
        int used = 0;
        for (int f = 0; f < count; f++) {
            frameStart[f] = used;
            for (int n = in.readShort() * 2; n > 0; n--) {
                entries[used++] = in.readByte();
            }
        }
        frameStart[count] = used;
        frameModules = new byte[used];
        System.arraycopy(entries, 0, frameModules, 0, used);
        count = in.readShort();
        animStart = new int[count + 1];
        animDurations = new int[count];
        byte[] steps = new byte[data.length];
        short[] lengths = new short[data.length];
        used = 0;
        for (int a = 0; a < count; a++) {
            animStart[a] = used;
            for (int n = in.readShort(); n > 0; n--) {
                steps[used] = in.readByte();
                lengths[used] = in.readShort();
                animDurations[a] += lengths[used++];
            }
        }
        animStart[count] = used;
        frames = new byte[used];
        stepDurations = new short[used];
        System.arraycopy(steps, 0, frames, 0, used);
        System.arraycopy(lengths, 0, stepDurations, 0, used);
        if (load && name.length() > 0) {
            try {
                picture = AssetLoader.loadImage(name);
                if (format == 1) {
                    int w = picture.getWidth();
                    int h = picture.getHeight();
                    int[] rgb = new int[w * h];
                    picture.getRGB(rgb, 0, w, 0, 0, w, h);
                    for (int i = 0; i < rgb.length; i++) {
                        int c = rgb[i];
                        rgb[i] = c & 0xFF00FF00 | (c >> 16 & 0xFF) | (c & 0xFF) << 16;
                    }
                    picture = Image.createRGBImage(rgb, w, h, true);
                }
            } catch (RuntimeException e) {
                picture = null;
            }
        }
    }

    /**
     * Index into frames of the step shown time ms into animation anim. Past the end, a looping
     * animation starts over and any other one stays on its last step.
     */
    public int getStepIndex(int anim, long time, boolean loop) {
        long t = time / 10;
        int total = animDurations[anim];
        if (loop && total > 0) {
            t %= total;
        }
        int i = animStart[anim];
        int last = animStart[anim + 1] - 1;
        while (i < last && t >= stepDurations[i]) {
            t -= stepDurations[i++];
        }
        return i;
    }

    /**
     * Offset in frameModules of the frame shown.
     */
    public int frameAt(int anim, long time, boolean loop) {
        return frameStart[frames[getStepIndex(anim, time, loop)] & 0xFF];
    }

    public int getFrameWidth(int frame) {
        return frameBounds(frame, 0);
    }

    public int getFrameHeight(int frame) {
        return frameBounds(frame, 1);
    }

    // Extent of the frame's modules along x (axis 0) or y (axis 1).
    private int frameBounds(int frame, int axis) {
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (int e = frameStart[frame]; e < frameStart[frame + 1]; e += 2) {
            short[] r = moduleRects[frameModules[e] & 0xFF];
            min = Math.min(min, r[axis]);
            max = Math.max(max, r[axis] + r[axis + 2]);
        }
        return max < min ? 0 : max - min;
    }

    public int moduleWidth(int module) {
        return moduleRects[module][2];
    }

    public int moduleHeight(int module) {
        return moduleRects[module][3];
    }

    /**
     * Draws the step shown at time with its anchor at x, y; Sprite.TRANS_MIRROR mirrors it left to right.
     * Returns the step's position in the animation, or -1 (drawing nothing) once a non-looping
     * animation has run its length.
     */
    public int draw(Graphics g, int anim, long time, int x, int y, int transform, boolean loop) {
        return paint(g, anim, time, x, y, transform, loop, 0, false);
    }

    /**
     * The same placement as draw, every module filled with one colour: the shadow. Colour -1 is
     * a half-transparent black; a colour without alpha is opaque.
     */
    public int drawSolid(Graphics g, int anim, long time, int x, int y, int transform, boolean loop, int colour) {
        if (colour == -1) {
            colour = 0x80000000;
        } else if ((colour & 0xFF000000) == 0) {
            colour |= 0xFF000000;
        }
        return paint(g, anim, time, x, y, transform, loop, colour, true);
    }

    private int paint(Graphics g, int anim, long time, int x, int y, int transform, boolean loop, int colour, boolean solid) {
        int total = animDurations[anim];
        if (!loop && total > 0 && time / 10 >= total) {
            return -1;
        }
        int step = getStepIndex(anim, time, loop);
        int frame = frames[step] & 0xFF;
        boolean mirror = transform == Sprite.TRANS_MIRROR;
        for (int e = frameStart[frame]; e < frameStart[frame + 1]; e += 2) {
            int m = frameModules[e] & 0xFF;
            int trans = frameModules[e + 1];
            short[] r = moduleRects[m];
            int dx = x + r[0];
            if (mirror) {
                dx = x - r[0] - r[2];
                trans = trans == Sprite.TRANS_NONE ? Sprite.TRANS_MIRROR : trans == Sprite.TRANS_MIRROR ? Sprite.TRANS_NONE : trans;
            }
            if (solid) {
                Engine.fillTranslucent(g, dx, y + r[1], r[2], r[3], colour);
            } else if (picture != null) {
                g.drawRegion(picture, moduleSource[m][0], moduleSource[m][1], r[2], r[3], trans, dx, y + r[1], Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(0x404040 + (m * 0x5A3C1E & 0xBFBFBF));
                g.fillRect(dx, y + r[1], r[2], r[3]);
            }
        }
        return step - animStart[anim];
    }
}
