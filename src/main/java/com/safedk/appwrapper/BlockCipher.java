package com.safedk.appwrapper;

/**
 * A block cipher with a 128-bit key over 64-bit blocks held as int pairs (a Feistel network of
 * 32 cycles in the TEA family). Index 0 of the array holds the plain length and is left as it is;
 * the blocks start at index 1. Ints are packed from bytes in big-endian order. There is no
 * decoder: decrypt refuses.
 */
public final class BlockCipher {

    private static final int DELTA = 0x9E3779B9;

    private static final int CYCLES = 32;

    private final int[] key = new int[4];

    public BlockCipher(byte[] key) {
        bytesToInts(key, this.key, 0);
    }

    /**
     * Enciphers blocks[1], blocks[2] as one block, then blocks[3], blocks[4] and so on.
     */
    public void encrypt(int[] blocks) {
        for (int i = 1; i + 1 < blocks.length; i += 2) {
            int left = blocks[i];
            int right = blocks[i + 1];
            int sum = 0;
            for (int cycle = 0; cycle < CYCLES; cycle++) {
                left += (((right << 4) ^ (right >>> 5)) + right) ^ (sum + key[sum & 3]);
                sum += DELTA;
                right += (((left << 4) ^ (left >>> 5)) + left) ^ (sum + key[(sum >>> 11) & 3]);
            }
            blocks[i] = left;
            blocks[i + 1] = right;
        }
    }

    public void decrypt(int[] blocks) {
        throw new UnsupportedOperationException("decryption is not supported: this program has no decoder");
    }

    /**
     * Packs src into dst from dstStartIndex on, four bytes an int; a last partial int is padded
     * with zero bytes.
     */
    public static void bytesToInts(byte[] src, int[] dst, int dstStartIndex) {
        for (int i = 0; i < src.length; i++) {
            int index = dstStartIndex + (i >> 2);
            if ((i & 3) == 0) {
                dst[index] = 0;
            }
            dst[index] |= (src[i] & 0xFF) << (24 - ((i & 3) << 3));
        }
    }

    /**
     * Unpacks byteCount bytes from the ints of src, starting at srcStartIndex.
     */
    public static byte[] intsToBytes(int[] src, int srcStartIndex, int byteCount) {
        byte[] bytes = new byte[byteCount];
        for (int i = 0; i < byteCount; i++) {
            bytes[i] = (byte) (src[srcStartIndex + (i >> 2)] >>> (24 - ((i & 3) << 3)));
        }
        return bytes;
    }
}
