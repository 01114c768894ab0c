/*
 * Maps actor ids to an animated model and an animation within it, using a four-byte-per-actor
 * table, and loads, measures and draws those models. Callers flag actors with markRequired, then
 * call loadAll, which reads each flagged model's ".ajo" resource into an AnimSprite stored in
 * models. unloadAll clears both the flags and the models. getHalfSize and drawActor look the model
 * up by the actor's model byte, so that model must already be loaded. drawActor also draws through
 * graphics, which GameCanvas.paint sets on every frame.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ActorData
{
    /**
     * The model byte of actorTable indexes this array, and loadAll appends ".ajo" to form the
     * resource name.
     */
    private static String[] resourceNames;
    // Four entries per actor: model index, animation index, mass (read by getMass), solid flag.
    private static byte[] actorTable;
    private static boolean[] required;
    public static AnimSprite[] models;
    public static Graphics graphics;
    
    static {
        ActorData.resourceNames = new String[] { "DDerby_tree_palm240", "DDerby_tree_grass240", "DDerby_treepine240", "DDerby_cityenv240", "DDerby_desertenv240", "DDerby_grassenv240", "DDerby_curves240", "DDerby_powerups240", "roadsurface1", "roadsurface2", "roadsurface3", "roadblock0", "roadblock1", "roadblock2", "roadblock3", "roadblock4", "roadblock5", "roadblock6", "DDerby_cone240", "box", "can", "act_roadblock" };
        // Actor n owns bytes 4n to 4n+3. For example, actor 49 reads bytes 196 to 199: model 14,
        // animation 1, mass 40, solid 1. Several actors share a model and differ only in
        // animation.
        ActorData.actorTable = new byte[] { 0, 0, 0, 0, 1, 0, 0, 0, 1, 1, 0, 0, 1, 2, 0, 0, 2, 0, 0, 0, 2, 1, 0, 0, 2, 2, 0, 0, 3, 0, 0, 0, 3, 1, 0, 0, 3, 2, 0, 0, 3, 3, 0, 0, 3, 4, 0, 0, 3, 5, 0, 0, 4, 0, 0, 0, 4, 1, 0, 0, 4, 2, 0, 0, 4, 3, 0, 0, 4, 4, 0, 0, 4, 5, 0, 0, 5, 0, 0, 0, 5, 1, 0, 0, 5, 2, 0, 0, 5, 3, 0, 0, 5, 4, 0, 0, 5, 5, 0, 0, 5, 6, 0, 0, 5, 7, 0, 0, 5, 8, 0, 0, 5, 9, 0, 0, 5, 10, 0, 0, 5, 11, 0, 0, 6, 0, 0, 1, 6, 1, 0, 1, 6, 2, 0, 1, 6, 3, 0, 1, 6, 4, 0, 1, 6, 5, 0, 1, 6, 6, 0, 1, 7, 0, 0, 1, 7, 1, 0, 1, 7, 2, 0, 1, 7, 3, 0, 1, 8, 0, 0, 1, 9, 0, 0, 1, 10, 0, 0, 1, 11, 7, 0, 1, 12, 0, 0, 1, 12, 1, 0, 1, 13, 0, 0, 1, 14, 1, 40, 1, 15, 0, 40, 1, 16, 0, 0, 0, 17, 4, 0, 1, 18, 0, 6, 1, 19, 0, 6, 1, 20, 0, 6, 1, 20, 1, 6, 1, 21, 0, 6, 1, 21, 3, 6, 1 };
        // required and models run in parallel with resourceNames.
        ActorData.required = new boolean[ActorData.resourceNames.length];
        ActorData.models = new AnimSprite[ActorData.resourceNames.length];
    }
    
    public static boolean isSolid(final int actorId) {
        // Shifting the id left by two multiplies it by four, and adding 3 picks the flag byte.
        // Only the value 1 counts as solid.
        return ActorData.actorTable[(actorId << 2) + 3] == 1;
    }
    
    public static int[] getHalfSize(final int actorId) {
        final int[] halfSize = new int[2];
        final byte modelIndex = ActorData.actorTable[actorId << 2];
        final byte animIndex = getAnimIndex(actorId);
        final AnimSprite animSprite = ActorData.models[modelIndex];
        // Time 0 is passed instead of the clock, so the size comes from a fixed step, unlike
        // drawActor, which uses the current time.
        final int step = animSprite.getStepIndex(animIndex, 0L, true);
        // Masking turns the signed frame byte into an index from 0 to 255.
        final int frame = animSprite.frames[step] & 0xFF;
        // The halving is integer division done before the fixed-point conversion, so an odd width
        // of 15 becomes 7.
        halfSize[0] = MathUtil.toFixed(animSprite.getFrameWidth(frame) / 2);
        halfSize[1] = MathUtil.toFixed(animSprite.getFrameHeight(frame) / 2);
        return halfSize;
    }
    
    public static int getMass(final int actorId) {
        // The mass byte is converted to fixed point. Actors 49 and 50 carry 40 and most others
        // carry 0.
        return MathUtil.toFixed(ActorData.actorTable[(actorId << 2) + 2]);
    }
    
    public static void unloadAll() {
        for (int i = 0; i < ActorData.resourceNames.length; ++i) {
            // With every flag cleared, a later loadAll loads nothing until markRequired is called
            // again.
            ActorData.required[i] = false;
            ActorData.models[i] = null;
        }
    }
    
    public static void loadAll() {
        try {
            // One 100-byte buffer is reused for every resource read in this pass.
            final byte[] chunk = new byte[100];
            for (int i = 0; i < ActorData.resourceNames.length; ++i) {
                // Only flagged models are read. An unflagged slot keeps whatever it held before,
                // which is null after unloadAll.
                if (ActorData.required[i]) {
                    final DataInputStream resource = ResourceReader.openResource(new StringBuffer().append(ActorData.resourceNames[i]).append(".ajo").toString());
                    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    for (int count = resource.read(chunk); count != -1; count = resource.read(chunk)) {
                        byteArrayOutputStream.write(chunk, 0, count);
                    }
                    resource.close();
                    ActorData.models[i] = new AnimSprite(byteArrayOutputStream.toByteArray(), 0, true);
                    // This runs once per model loaded, so the load count advances by the number of
                    // flagged models.
                    Engine.loadStep();
                }
            }
        }
        catch (IOException ex) {
            // The catch sits outside the loop, so an IOException ends the whole pass, and models
            // after the failing one are left as they were.
            ex.printStackTrace();
        }
    }
    
    /**
     * The first count bytes of actorIds are actor ids. Each one flags its model for loadAll. A
     * negative id prints a diagnostic first.
     */
    public static void markRequired(final byte[] actorIds, final int count) {
        for (int i = 0; i < count; ++i) {
            final byte actorId;
            if ((actorId = actorIds[i]) < 0) {
                System.out.println("Actor.setLoad()");
            }
            // Many actors share one model, so flagging the same model repeatedly is harmless.
            ActorData.required[ActorData.actorTable[actorId << 2]] = true;
        }
    }
    
    public static void drawActor(int actorId, final int x, final int y, final int pass) {
        final byte modelIndex = ActorData.actorTable[actorId << 2];
        final byte animIndex = getAnimIndex(actorId);
        // Actor 50 (model 15) is split across two passes. Frames 3 to 6 are skipped when pass is 1,
        // and every other frame is skipped when pass is 0.
        if (actorId == 50) {
            final byte frame = ActorData.models[modelIndex].frames[ActorData.models[modelIndex].getStepIndex(animIndex, System.currentTimeMillis(), true)];
            if (frame != 3 && frame != 4 && frame != 5 && frame != 6) {
                if (pass == 0) {
                    return;
                }
            }
            else if (pass == 1) {
                return;
            }
        }
        try {
            // The current time picks the animation step, so the drawn frame advances with the
            // clock.
            ActorData.models[modelIndex].draw(ActorData.graphics, animIndex, System.currentTimeMillis(), x, y, 0, true);
        }
        catch (Exception ex) {
            // A drawing exception is swallowed after printing the model and animation indexes, so
            // one bad actor does not abort the frame.
            System.out.println(modelIndex);
            System.out.println(animIndex);
        }
    }
    
    public static byte getModelIndex(final int actorId) {
        return ActorData.actorTable[actorId << 2];
    }
    
    public static byte getAnimIndex(final int actorId) {
        return ActorData.actorTable[(actorId << 2) + 1];
    }
}
