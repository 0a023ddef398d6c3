package com.fendario.print.PrintCommands;

import com.fendario.print.Transmission.Pipe;

import java.io.UnsupportedEncodingException;

/**
 * Base of the command builders: sends their bytes over a Pipe.
 */
public class Print {
    /**
     * Grey level (0-255) below which a pixel prints as a dot.
     */
    protected int Gray = 128;
    private final Pipe pipe;

    public Print(Pipe pipe) {
        this.pipe = pipe;
    }

    /** Sends all the bytes. */
    public boolean Print_Send(byte[] data) {
        return pipe.send(data, 0, data.length);
    }

    /** Sends the first len bytes; false when the data holds fewer. */
    protected boolean sendEqual(byte[] data, int len) {
        return len <= data.length && pipe.send(data, 0, len);
    }

    /** The text in the printers' Chinese code page, GBK. */
    protected byte[] gbkBytes(String text) {
        try {
            return text.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }

    /** True when min <= value <= max. */
    protected boolean checkRange(int value, int min, int max) {
        return value >= min && value <= max;
    }
}
