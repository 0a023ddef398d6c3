package com.evbelor.lib.mt800.listener;

import com.evbelor.lib.mt800.PrinterStatus;

/**
 * Told the printer's state: onState 8 is ready, 1 to 7 are faults (overheated, battery low, cover open, no ribbon, unofficial ribbon, no paper, paper fault).
 */
public interface PrinterStateListener {
    void onBattery(int battery);

    void onDensity(int density);

    void onMode(int mode);

    void onPrinterStatus(PrinterStatus status);

    void onStandbyTime(int minutes);

    void onState(int state);
}
