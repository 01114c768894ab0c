/*
 * Opens packaged resources from the "/x/" folder and keeps the last opened stream, which skipFully
 * reads from. It also keeps a stack of 16 reusable two-int frames, pushed and popped in order. The
 * remaining methods manage free and used linked lists stored inside short arrays: createList or
 * initList builds one, allocate moves a node onto the used chain, and freeAfter moves one back.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ResourceReader
{
    /**
     * Only the most recently opened stream is kept, so skipFully always acts on the last
     * openResource call.
     */
    private static DataInputStream stream;
    private static String currentName;
    private static int[][] stackBuffers;
    private static byte stackDepth;
    
    static {
        ResourceReader.stackBuffers = new int[16][2];
        ResourceReader.stackDepth = 0;
    }
    
    static DataInputStream openResource(final String currentName) {
        ResourceReader.currentName = currentName;
        // For example, the name "box.ajo" resolves to "/x/box.ajo" on the class path.
        return ResourceReader.stream = new DataInputStream(Main.instance.getClass().getResourceAsStream(new StringBuffer().append("/x/").append(ResourceReader.currentName).toString()));
    }
    
    static void skipFully(final long byteCount) throws IOException {
        // skip may skip fewer bytes than asked, so it repeats until byteCount bytes are consumed.
        for (long remaining = byteCount; remaining > 0L; remaining -= ResourceReader.stream.skip(remaining)) {}
    }
    
    static final void resetStack() {
        ResourceReader.stackDepth = 0;
    }
    
    /**
     * The buffer at the current depth is zeroed and returned, then the depth grows by one. Buffers
     * are reused, so a frame's contents last only until it is popped and pushed again, and at most
     * 16 can be open.
     */
    static final int[] pushFrame() {
        MathUtil.clear(ResourceReader.stackBuffers[ResourceReader.stackDepth]);
        return ResourceReader.stackBuffers[ResourceReader.stackDepth++];
    }
    
    static final int[] pushFrameFrom(final int[] source) {
        // Like pushFrame, but the new frame starts as a copy of source instead of zeros.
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
        ResourceReader.stackDepth -= count;
    }
    
    static short[] createList(final int capacity) {
        return initList(new short[capacity + 2]);
    }
    
    // The last two slots of the array hold the list's link heads.
    static short[] initList(final short[] list) {
        // Each node links to the next, and slot length-3 ends the chain with -1. With capacity 3
        // the array becomes [1, 2, -1, 0, -1]: a free chain 0 to 2 and an empty used chain.
        for (int i = 0; i < list.length - 2 - 1; ++i) {
            list[i] = (short)(i + 1);
        }
        list[list.length - 1] = -1;
        list[list.length - 2] = 0;
        list[list.length - 3] = -1;
        return list;
    }
    
    static int allocate(final short[] list) {
        // Tracing [1, 2, -1, 0, -1]: node 0 moves to the used head and node 1 becomes the free
        // head, giving [-1, 2, -1, 1, 0] and a return of 0. Call hasFree first, because an empty
        // free chain makes the lookup use index -1.
        final int usedHead = list.length - 1;
        final int freeHead = list.length - 2;
        final short oldFirst = list[usedHead];
        list[usedHead] = list[freeHead];
        list[freeHead] = list[list[freeHead]];
        list[list[usedHead]] = oldFirst;
        return list[usedHead];
    }
    
    /**
     * Unlinks the node following prev and pushes it back onto the chain headed at length-2.
     */
    static void freeAfter(final short[] list, final int prev) {
        // Passing usedHeadSlot as prev frees the first used node. For example, [-1, 2, -1, 1, 0]
        // with prev 4 returns to [1, 2, -1, 0, -1].
        final int freeHead = list.length - 2;
        final short oldFirstFree = list[freeHead];
        list[freeHead] = list[prev];
        list[prev] = list[list[prev]];
        list[list[freeHead]] = oldFirstFree;
    }
    
    static final int usedHeadSlot(final short[] list) {
        return list.length - 1;
    }
    
    static final boolean hasFree(final short[] list) {
        return list[list.length - 2] != -1;
    }
    
    static final boolean noneInUse(final short[] list) {
        return list[list.length - 1] == -1;
    }
}
