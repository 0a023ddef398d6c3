/* Stand-in for the handheld UHF reader SDK com.uhf.base (a device SDK, not served by any registry): only the members the app calls; the reader is simulated (uhfsim.TagField). */
package com.uhf.base;

import android.content.Context;

import slr.rfidlib.EPCData;

/**
 * A reader driver on a handheld: the base switches the module's power, the drivers talk to it.
 * The factory makes the project's driver for a module type.
 */
public abstract class UHFManager {
    protected static Context con;
    protected KeyInfo mKeyInfo = new KeyInfo();

    public static UHFManager getUHFImplSigleInstance(UHFModuleType type) {
        switch (type) {
            case UM_MODULE:
                return new realid.rfidlib.MyLib();
            case RM_MODULE:
                return new rm.rfidlib.RMLib();
            default:
                return new slr.rfidlib.SLRLib();
        }
    }

    /** Switches the module's power on; the simulated module is always there. */
    public boolean powerOn() {
        return true;
    }

    public boolean powerOff() {
        return true;
    }

    public abstract int powerGet();

    public abstract boolean powerSet(int power);

    public abstract boolean frequencyModeSet(int region);

    public abstract int frequencyModeGet();

    public abstract int frequencyModeGetNotFixedFreq();

    public abstract boolean closeFan();

    public abstract boolean openFan();

    public abstract void getRFIDProtocolStandard();

    public abstract String getUHFModuleType();

    public abstract boolean startInventoryTag();

    public abstract boolean stopInventory();

    public abstract String[] readTagFromBuffer();

    public abstract boolean filterSet(int bank, int address, int length, String data, int target);

    public abstract boolean lockMen(String password, int bank, int address, int length, String epc, int area, int mode);

    public abstract boolean unlockMen(String password, int bank, int address, int length, String epc, int area, int mode);

    public abstract boolean writeDataToEpc(String password, int start, int length, String epc);

    public abstract boolean writeTag(String password, int bank, int address, int length, String epc, int area, int start, int words, String data);

    public abstract String readTag(String password, int bank, int address, int length, String epc, int area, int start, int words);

    public abstract boolean killTag(String password, int bank, int address, int length, String epc);

    public abstract String hardwareVerGet();

    public abstract String firmwareVerGet();

    public abstract boolean updateFirmware(String firmware, String descriptor);

    public abstract String getLibVer();

    public abstract boolean updateFirmwareRm(Context context, String name, String path);

    public abstract boolean readTagModeSet(int mode, int start, int length, int area);

    public abstract int readTagModeGet();

    public abstract boolean sessionModeSet(int session);

    public abstract int sessionModeGet();

    public abstract boolean inventoryModelSet(int model, boolean temporary);

    public abstract int inventoryModelGet();

    public abstract boolean inventoryWaitTime_Set(int dutyCycle, int interval, boolean temporary);

    public abstract int[] inventoryWaitTime_Get();

    public abstract int frequenceRange_Set(int mode, int length, int[] table, int order);

    public abstract int[] frequenceRange_Get();

    public abstract void slrSetEPCData(EPCData data);

    public abstract boolean slrInventoryModeSet(int model);

    public abstract int slrInventoryModelGet();
}
