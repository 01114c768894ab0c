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
    
    static void skipFully(final long n) throws IOException {
        // skip may skip fewer bytes than asked, so it repeats until n bytes are consumed.
        for (long n2 = n; n2 > 0L; n2 -= ResourceReader.stream.skip(n2)) {}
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
    
    static final int[] pushFrameFrom(final int[] array) {
        MathUtil.copy(array, ResourceReader.stackBuffers[ResourceReader.stackDepth]);
        return ResourceReader.stackBuffers[ResourceReader.stackDepth++];
    }
    
    static final void popFrame() {
        --ResourceReader.stackDepth;
    }
    
    /**
     * Pops n frames at once.
     */
    static final void dropFrames(final int n) {
        ResourceReader.stackDepth -= (byte)n;
    }
    
    static short[] createList(final int n) {
        return initList(new short[n + 2]);
    }
    
    // The last two slots of the array hold the list's link heads.
    static short[] initList(final short[] array) {
        // createList(3) gives [1, 2, -1, 0, -1]: slots 0 and 1 chain to the next slot, and slot 2
        // ends the chain. The head at length-2 points to 0, and the head at length-1 is empty.
        for (int i = 0; i < array.length - 2 - 1; ++i) {
            array[i] = (short)(i + 1);
        }
        final short[] array2 = array;
        final short n = (short)(array.length - 1);
        array2[n] = -1;
        final short[] array3 = array;
        final short n2 = (short)(array.length - 2);
        array3[n2] = 0;
        final short[] array4 = array;
        final short n3 = (short)(array.length - 3);
        array4[n3] = -1;
        return array;
    }
    
    /**
     * Takes the first node of the chain headed at length-2 and pushes it onto the chain headed at
     * length-1, then returns its index. The chain at length-2 must not be empty.
     */
    static int popList(final short[] array) {
        final short[] array2 = array;
        final short n = (short)(array.length - 1);
        final int n2 = n;
        final short[] array3 = array;
        final short n3 = (short)(array.length - 2);
        final int n4 = n3;
        final short n5 = array2[n];
        array2[n2] = array3[n3];
        array[n4] = array[array[n4]];
        array[array[n2]] = n5;
        return array[n2];
    }
    
    /**
     * Unlinks the node following n and pushes it back onto the chain headed at length-2.
     */
    static void moveToHead(final short[] array, final int n) {
        final int n2;
        final short n3 = array[n2 = (short)(array.length - 2)];
        array[n2] = array[n];
        array[n] = array[array[n]];
        array[array[n2]] = n3;
    }
    
    static final int headIndex(final short[] array) {
        return (short)(array.length - 1);
    }
    
    /**
     * True while the chain headed at length-2 still has a node.
     */
    static final boolean hasBackLink(final short[] array) {
        return array[(short)(array.length - 2)] != -1;
    }
    
    /**
     * True when the chain headed at length-1 is empty.
     */
    static final boolean isClosed(final short[] array) {
        return array[(short)(array.length - 1)] == -1;
    }
}
