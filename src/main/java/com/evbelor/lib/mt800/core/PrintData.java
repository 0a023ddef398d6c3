package com.evbelor.lib.mt800.core;

/**
 * A raster ready to print: rows of HPRTPrinterHelper.WIDTH bytes.
 */
public class PrintData {
    public int height;
    public byte[] data;
}
