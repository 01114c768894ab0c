import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Static table of actor types and the sprite models they use. Models load on demand.
 */
public final class ActorData
{
    private static String[] resourceNames;
    // Four entries per actor: model index, animation index, value read by getSpriteRef, solid flag.
    private static byte[] actorTable;
    private static boolean[] loaded;
    public static AnimSprite[] models;
    public static Graphics graphics;
    
    static {
        ActorData.resourceNames = new String[] { "DDerby_tree_palm240", "DDerby_tree_grass240", "DDerby_treepine240", "DDerby_cityenv240", "DDerby_desertenv240", "DDerby_grassenv240", "DDerby_curves240", "DDerby_powerups240", "roadsurface1", "roadsurface2", "roadsurface3", "roadblock0", "roadblock1", "roadblock2", "roadblock3", "roadblock4", "roadblock5", "roadblock6", "DDerby_cone240", "box", "can", "act_roadblock" };
        ActorData.actorTable = new byte[] { 0, 0, 0, 0, 1, 0, 0, 0, 1, 1, 0, 0, 1, 2, 0, 0, 2, 0, 0, 0, 2, 1, 0, 0, 2, 2, 0, 0, 3, 0, 0, 0, 3, 1, 0, 0, 3, 2, 0, 0, 3, 3, 0, 0, 3, 4, 0, 0, 3, 5, 0, 0, 4, 0, 0, 0, 4, 1, 0, 0, 4, 2, 0, 0, 4, 3, 0, 0, 4, 4, 0, 0, 4, 5, 0, 0, 5, 0, 0, 0, 5, 1, 0, 0, 5, 2, 0, 0, 5, 3, 0, 0, 5, 4, 0, 0, 5, 5, 0, 0, 5, 6, 0, 0, 5, 7, 0, 0, 5, 8, 0, 0, 5, 9, 0, 0, 5, 10, 0, 0, 5, 11, 0, 0, 6, 0, 0, 1, 6, 1, 0, 1, 6, 2, 0, 1, 6, 3, 0, 1, 6, 4, 0, 1, 6, 5, 0, 1, 6, 6, 0, 1, 7, 0, 0, 1, 7, 1, 0, 1, 7, 2, 0, 1, 7, 3, 0, 1, 8, 0, 0, 1, 9, 0, 0, 1, 10, 0, 0, 1, 11, 7, 0, 1, 12, 0, 0, 1, 12, 1, 0, 1, 13, 0, 0, 1, 14, 1, 40, 1, 15, 0, 40, 1, 16, 0, 0, 0, 17, 4, 0, 1, 18, 0, 6, 1, 19, 0, 6, 1, 20, 0, 6, 1, 20, 1, 6, 1, 21, 0, 6, 1, 21, 3, 6, 1 };
        // loaded and models run in parallel with resourceNames.
        ActorData.loaded = new boolean[ActorData.resourceNames.length];
        ActorData.models = new AnimSprite[ActorData.resourceNames.length];
    }
    
    public static boolean isSolid(final int n) {
        // Actor n uses bytes 4n to 4n+3. For example, actor 2 reads bytes 8 to 11 = 1, 1, 0, 0,
        // giving model 1 and animation 1.
        return ActorData.actorTable[(n << 2) + 3] == 1;
    }
    
    /**
     * Returns the half-width and half-height, in fixed point, of the animation's frame at time 0.
     */
    public static int[] getBounds(final int n) {
        final int[] array = new int[2];
        final byte b = ActorData.actorTable[n << 2];
        final byte animIndex = getAnimIndex(n);
        final AnimSprite animSprite = ActorData.models[b];
        final int a = animSprite.getFrameIndex(animIndex, 0L, true);
        final int n2 = animSprite.frames[a] & 0xFF;
        array[0] = MathUtil.toFixed(animSprite.getFrameWidth(n2) / 2);
        array[1] = MathUtil.toFixed(animSprite.getFrameHeight(n2) / 2);
        return array;
    }
    
    public static int getSpriteRef(final int n) {
        return MathUtil.toFixed(ActorData.actorTable[(n << 2) + 2]);
    }
    
    public static void unloadAll() {
        for (int i = 0; i < ActorData.resourceNames.length; ++i) {
            ActorData.loaded[i] = false;
            ActorData.models[i] = null;
        }
    }
    
    /**
     * Only models flagged by markRequired are read, from "<name>.ajo", with one Engine.loadStep
     * per file. An IOException stops the remaining loads.
     */
    public static void loadAll() {
        try {
            final byte[] array = new byte[100];
            for (int i = 0; i < ActorData.resourceNames.length; ++i) {
                if (ActorData.loaded[i]) {
                    final DataInputStream resource = ResourceReader.openResource(new StringBuffer().append(ActorData.resourceNames[i]).append(".ajo").toString());
                    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    for (int n = resource.read(array); n != -1; n = resource.read(array)) {
                        byteArrayOutputStream.write(array, 0, n);
                    }
                    resource.close();
                    final AnimSprite[] models = ActorData.models;
                    final int n2 = i;
                    final byte[] array2 = byteArrayOutputStream.toByteArray();
                    final AnimSprite animSprite = new AnimSprite(array2, 0, true);
                    models[n2] = animSprite;
                    Engine.loadStep();
                }
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * The first n bytes of array are actor ids. Each one flags its model for loadAll. A negative
     * id prints a diagnostic first.
     */
    public static void markRequired(final byte[] array, final int n) {
        for (int i = 0; i < n; ++i) {
            final byte b;
            if ((b = array[i]) < 0) {
                System.out.println("Actor.setLoad()");
            }
            ActorData.loaded[ActorData.actorTable[b << 2]] = true;
        }
    }
    
    public static void drawActor(int n, final int n2, final int n3, final int n4) {
        final byte b = ActorData.actorTable[n << 2];
        final byte animIndex = getAnimIndex(n);
        // Actor 50 (model 15) is split across two passes. Frames 3 to 6 are skipped when n4 is 1,
        // and every other frame is skipped when n4 is 0.
        if (n == 50) {
            final byte b2 = ActorData.models[b].frames[ActorData.models[b].getFrameIndex(animIndex, System.currentTimeMillis(), true)];
            if (b2 != 3 && b2 != 4 && b2 != 5 && b2 != 6) {
                if (n4 == 0) {
                    return;
                }
            }
            else if (n4 == 1) {
                return;
            }
        }
        try {
            // The frame is chosen from the current time. On failure the model and animation
            // indices are printed and nothing is drawn.
            ActorData.models[b].draw(ActorData.graphics, animIndex, System.currentTimeMillis(), n2, n3, 0, true);
        }
        catch (Exception ex) {
            System.out.println(b);
            System.out.println(animIndex);
        }
    }
    
    public static byte getModelIndex(final int n) {
        return ActorData.actorTable[n << 2];
    }
    
    public static byte getAnimIndex(final int n) {
        return ActorData.actorTable[(n << 2) + 1];
    }
}
