package com.fendario.print.Utils.compress.lz;

import com.fendario.print.Utils.compress.model.CompressState;

import org.anarres.lzo.LzoCompressor1x_1;
import org.anarres.lzo.lzo_uintp;

/**
 * LZO1X-1 compression, which the printer decompresses.
 */
public class LzCompressor {

    /**
     * Compresses in[0..inLen) into out, which needs room for inLen + inLen / 16 + 64 + 3 bytes, and
     * sets state.outputLength. The hash table is the compressor's working memory of 2^14 entries.
     */
    public static void compress(byte[] in, int inLen, byte[] out, CompressState state, int[] hashTable) {
        lzo_uintp outLen = new lzo_uintp();
        new LzoCompressor1x_1().compress(in, 0, inLen, out, 0, outLen);
        state.outputLength = outLen.value;
    }
}
