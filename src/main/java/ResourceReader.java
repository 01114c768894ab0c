import java.io.DataInputStream;
import java.io.IOException;

public final class ResourceReader
{
    private static DataInputStream stream;
    private static String currentName;
    private static int[][] stackBuffers;
    private static byte stackDepth;
    
    static {
        // Fixed pool of 16 two-int frames used as a stack. Pushing past 16 without popping throws.
        ResourceReader.stackBuffers = new int[16][2];
        ResourceReader.stackDepth = 0;
    }
    
    static DataInputStream openResource(final String currentName) {
        ResourceReader.currentName = currentName;
        // Names are resolved under "/x/", so "a.mid" opens "/x/a.mid". The stream is also kept in
        // a static field for skipFully.
        return ResourceReader.stream = new DataInputStream(((Object)Main.instance).getClass().getResourceAsStream(new StringBuffer().append("/x/").append(ResourceReader.currentName).toString()));
    }
    
    static void skipFully(final long byteCount) throws IOException {
        // skip may skip fewer bytes than asked, so it repeats until byteCount bytes are consumed.
        for (long remaining = byteCount; remaining > 0L; remaining -= ResourceReader.stream.skip(remaining)) {}
    }
    
    static final void resetStack() {
        ResourceReader.stackDepth = 0;
    }
    
    /**
     * Returns a zeroed, reused buffer. Its contents are overwritten by the next push at the same
     * depth.
     */
    static final int[] pushFrame() {
        MathUtil.clear(ResourceReader.stackBuffers[ResourceReader.stackDepth]);
        return ResourceReader.stackBuffers[ResourceReader.stackDepth++];
    }
    
    static final int[] pushFrameFrom(final int[] source) {
        MathUtil.copy(source, ResourceReader.stackBuffers[ResourceReader.stackDepth]);
        return ResourceReader.stackBuffers[ResourceReader.stackDepth++];
    }
    
    static final void popFrame() {
        --ResourceReader.stackDepth;
    }
    
    /**
     * Pops count frames at once.
     */
    static final void dropFrames(final int count) {
        ResourceReader.stackDepth -= (byte)count;
    }
    
    static short[] createList(final int capacity) {
        return initList(new short[capacity + 2]);
    }
    
    // The last two slots of the array hold the list's link heads.
    static short[] initList(final short[] list) {
        // createList(3) gives [1, 2, -1, 0, -1]: slots 0 and 1 chain to the next slot, and slot 2
        // ends the chain. The head at length-2 points to 0, and the head at length-1 is empty.
        for (int i = 0; i < list.length - 2 - 1; ++i) {
            list[i] = (short)(i + 1);
        }
        final short[] array2 = list;
        final short n = (short)(list.length - 1);
        array2[n] = -1;
        final short[] array3 = list;
        final short n2 = (short)(list.length - 2);
        array3[n2] = 0;
        final short[] array4 = list;
        final short n3 = (short)(list.length - 3);
        array4[n3] = -1;
        return list;
    }
    
    /**
     * Takes the first node of the chain headed at length-2 and pushes it onto the chain headed at
     * length-1, then returns its index. The chain at length-2 must not be empty.
     */
    static int allocate(final short[] list) {
        final short[] array2 = list;
        final short n = (short)(list.length - 1);
        final int n2 = n;
        final short[] array3 = list;
        final short n3 = (short)(list.length - 2);
        final int n4 = n3;
        final short n5 = array2[n];
        array2[n2] = array3[n3];
        list[n4] = list[list[n4]];
        list[list[n2]] = n5;
        return list[n2];
    }
    
    /**
     * Unlinks the node following prev and pushes it back onto the chain headed at length-2.
     */
    static void freeAfter(final short[] list, final int prev) {
        final int freeHead;
        final short oldFirstFree = list[freeHead = (short)(list.length - 2)];
        list[freeHead] = list[prev];
        list[prev] = list[list[prev]];
        list[list[freeHead]] = oldFirstFree;
    }
    
    static final int usedHeadSlot(final short[] list) {
        return (short)(list.length - 1);
    }
    
    /**
     * True while the chain headed at length-2 still has a node.
     */
    static final boolean hasFree(final short[] list) {
        return list[(short)(list.length - 2)] != -1;
    }
    
    /**
     * True when the chain headed at length-1 is empty.
     */
    static final boolean noneInUse(final short[] list) {
        return list[(short)(list.length - 1)] == -1;
    }
}
