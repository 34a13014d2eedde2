/*
 * Looks up strings by a global index across blocks, each stored as its own resource numbered from
 * firstResource. load reads the block sizes; getString maps an index to a block and an offset
 * inside it, loading blocks on demand while keeping block 0 for good and one other block at a
 * time. formatMessage substitutes %0 to %9 arguments into a looked-up string, and skipLineBreak
 * steps past a line break for WrappedText.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class StringTable {
    private static int firstResource;
    /**
     * Strings per block, in block order; their sum is the count of valid indexes.
     */
    private static int[] blockSizes;
    /**
     * Which block cachedBlock holds; -1 after resetCache forces a load.
     */
    private static int cachedBlockIndex;
    private static String[] cachedBlock;
    /**
     * Block 0, cached apart so it never displaces the single cached block.
     */
    private static String[] firstBlock;

    public static final String getString(int index) {
        int block = 0;
        int localIndex = index;
        // Walk the block sizes to find the block that holds the index
        for (;;) {
            // The index must be below the sum of all block sizes. Example: sizes 100, 50, 80 and
            // index 130 give block 1, local index 30.
            int blockSize = blockSizes[block];
            if (localIndex < blockSize) {
                break;
            }
            localIndex = localIndex - blockSize;
            block++;
        }
        if (block == 0) {
            if (firstBlock == null) {
                firstBlock = loadBlock(0);
            }
            return firstBlock[localIndex];
        }
        // A different non-zero block replaces the cached one, so alternating between two such
        // blocks reloads each time.
        if (cachedBlockIndex != block) {
            cachedBlock = loadBlock(block);
            cachedBlockIndex = block;
        }
        return cachedBlock[localIndex];
    }

    private static void resetCache() {
        firstBlock = null;
        cachedBlock = null;
        cachedBlockIndex = -1;
    }

    private static String[] loadBlock(int block) {
        String packed = null;
        String lengths = null;
        DataInputStream in = null;
        // Each block is its own resource, numbered from firstResource.
        byte[] data = ResourceLoader.readResource(firstResource + block);
        in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            try {
                packed = in.readUTF();
                lengths = in.readUTF();
            } finally {
                ResourceLoader.closeQuietly(in);
            }
        } catch (IOException ignored) {
        }
        // The strings are stored concatenated; each char of the second string is one length
        int count = lengths.length();
        // Example: packed "HelloYes" with length chars 5 and 3 gives "Hello" then "Yes".
        String[] strings = new String[count];
        int offset = 0;
        for (int i = 0; i < count; i++) {
            int len = lengths.charAt(i) & 0xFFFF;
            strings[i] = packed.substring(offset, offset + len);
            offset += len;
        }
        return strings;
    }

    public static final int skipLineBreak(String text, int offset) {
        int i = offset;
        int length = text.length();
        // Skips chars of code 32 or below until a visible char, returned as is, or a line break,
        // which is consumed with at most one partner. Examples: "\r\nAb" from 0 returns 2, "  x"
        // returns 2, "\n\n" returns 1.
        while (i < length) {
            char c = text.charAt(i);
            if (c == '\r' || c == '\n') {
                i++;
                if (i <= length - 1) {
                    char next = text.charAt(i);
                    // A \r\n or \n\r pair counts as one break; two equal chars are two breaks, so
                    // a blank line is kept.
                    if ((next == '\r' || next == '\n') && next != c) {
                        i++;
                    }
                }
                break;
            }
            if ((c & 0xFFFF) > 32) {
                break;
            }
            i++;
        }
        return i;
    }

    public static final String formatMessage(int key, String[] args) {
        return formatTemplate(getString(key), args);
    }

    private static String formatTemplate(String format, String[] args) {
        int formatLength = format.length();
        StringBuffer out = new StringBuffer(formatLength);
        int i = 0;
        int state = 0;
        // After a %, state 1 hands the next char to appendArgument. Example: "Level %0 of %1" with
        // {"3", "10"} gives "Level 3 of 10"; %% gives %, and a trailing % is dropped.
        while (i < formatLength) {
            switch (state) {
                case 0:
                    if ('%' == format.charAt(i)) {
                        state = 1;
                    } else {
                        out.append(format.charAt(i));
                    }
                    i++;
                    break;
                case 1:
                    i += appendArgument(out, format, i, args);
                    state = 0;
                    break;
            }
        }
        return out.toString();
    }

    public static void load(DataInputStream in) throws IOException {
        // Stream layout: unsigned short first resource id, unsigned byte block count, then one
        // unsigned short size per block.
        firstResource = in.readUnsignedShort();
        int blockCount = in.readUnsignedByte();
        blockSizes = new int[blockCount];
        for (int i = 0; i < blockCount; i++) {
            blockSizes[i] = in.readUnsignedShort();
        }
        // Clearing the caches keeps blocks from an earlier load from being served.
        resetCache();
    }

    private static final int appendArgument(StringBuffer out, String format, int pos, String[] args) {
        if ('%' == format.charAt(pos)) {
            out.append('%');
        } else {
            int arg = format.charAt(pos) - '0';
            // A non-digit or out-of-range digit inserts nothing, dropping both chars of the pair.
            if (arg >= 0 && arg < args.length) {
                out.append(args[arg]);
            }
        }
        // Exactly one char after the % is consumed.
        return 1;
    }
}
