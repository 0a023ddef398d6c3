package com.fendario.print.Utils.compress.model;

/**
 * What a compression produced.
 */
public class CompressState {
    /** Bytes written to the output. */
    public int outputLength;
}
