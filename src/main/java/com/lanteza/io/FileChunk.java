/*
 * Describes a span of a file by position, capacity limit, offset and filled length, backed by a
 * byte buffer that is created lazily; a static helper maps a string through a rolling
 * per-character XOR.
 */
package com.lanteza.io;

public class FileChunk {
    private long pos = 0;
    private int offset = 0;
    private int length = 0;
    private int limit = 0;
    private byte[] buffer = null;

    public FileChunk(long pos, int limit) {
        this.limit = limit;
        this.pos = pos;
    }

    /**
     * Sizes the buffer to limit only on first call; a buffer set through setBuffer is kept
     * whatever its size.
     */
    public void allocate() {
        if (buffer == null)
            buffer = new byte[limit];
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public long getPos() {
        return pos;
    }

    public void setPos(long pos) {
        this.pos = pos;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * Each char is XORed with key masked to 95 (0x5F), key rising by one per char: key 100 gives
     * 100&95=68, then 69. The toCharArray copy is changed in place and the result interned.
     */
    public static String toString(int key, String input)
    {
        char[] array = input.toCharArray();
        int length = array.length;
        char[] result = array;
        // 0x7F with bit 5 cleared
        int mask = ((1 << 7) - 1) ^ (1 << 5);
        int index=0;
        while(index!=length)
        {
            result[index] ^= (key&mask);
            key++;
            index++;
        }
        return new String(result, 0, length).intern();
    }
}
