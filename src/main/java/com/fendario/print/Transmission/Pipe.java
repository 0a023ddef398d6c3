package com.fendario.print.Transmission;

/**
 * A link to a printer.
 */
public abstract class Pipe {
    /**
     * Read timeout in milliseconds.
     */
    protected int timeOut;

    public abstract boolean send(byte[] buf, int off, int len);

    /** Returns the number of bytes read, or -1. */
    public abstract int read(byte[] buf, int off, int len);

    public abstract void close();

    public abstract boolean setTimeOut(int time);

    public abstract boolean isConnected();

    public int getTimeOut() {
        return timeOut;
    }
}
