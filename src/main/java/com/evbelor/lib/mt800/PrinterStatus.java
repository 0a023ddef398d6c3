package com.evbelor.lib.mt800;

/**
 * The printer's full state as the status query reports it.
 */
public class PrinterStatus {
    private final int state;
    private final byte carbon;
    private final int carbonSurplus;
    private final byte paperType;
    private final byte mode;
    private final int density;
    private final boolean cutter;
    private final boolean ready;

    public PrinterStatus(int state, byte carbon, int carbonSurplus, byte paperType, byte mode, int density, boolean cutter, boolean ready) {
        this.state = state;
        this.carbon = carbon;
        this.carbonSurplus = carbonSurplus;
        this.paperType = paperType;
        this.mode = mode;
        this.density = density;
        this.cutter = cutter;
        this.ready = ready;
    }

    @Override
    public String toString() {
        return "PrinterStatus{state=" + state + ", carbon=" + carbon + ", carbonSurplus=" + carbonSurplus + ", paperType=" + paperType
                + ", mode=" + mode + ", density=" + density + ", cutter=" + cutter + ", ready=" + ready + "}";
    }
}
