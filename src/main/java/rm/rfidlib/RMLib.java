/*
 * Adapts a serial-port UHF RFID reader to the UHFFunction interface by sending commands through a
 * SerialHelper and turning its asynchronous text replies back into return values. Most command
 * methods first set CmdType, which picks the branch of the shared callbackListener that parses the
 * reply. They then send the command and either sleep a fixed time or poll writeType or Type until
 * a callback sets it. Finally they read the result field and reset it to its sentinel. Inventory
 * replies go to a separate listener that stores each comma-split batch in Buffer, which
 * readTagFromBuffer drains. powerOn opens the serial port that every command is written to.
 */
package rm.rfidlib;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import androidex.RFIDInterface;
import androidex.SerialHelper;

import com.cyd.serialport.SerialPortControl;
import com.uhf.base.UHFFunction;
import com.uhf.base.UHFManager;

import java.io.IOException;
import java.util.Arrays;

import slr.rfidlib.EPCData;

public class RMLib extends UHFManager implements UHFFunction {
    private String firmwareVer;
    private String hardwareVer;
    public final int RESERVED = 0;
    public final int EPC = 1;
    public final int TID = 2;
    public final int USR = 3;
    private SerialHelper serialHelper = new SerialHelper();
    /**
     * Selects which case of callbackListener parses the next reply; -1 matches no case, so replies
     * arriving under it change no field.
     */
    private int CmdType = -1;
    /**
     * Completion flag for lock, unlock, write, kill and read: -1 means waiting, and a callback
     * sets 1. It is volatile because the caller busy-polls it while the callback assigns it.
     */
    private volatile int writeType = -1;
    /**
     * Sentinel -1 means no power reply was parsed within powerGet's wait.
     */
    private int getPower = -1;
    private boolean setPower;
    private boolean SetfrequencyMode;
    private int GetfrequencyMode = -1;
    private boolean filter;
    private boolean Lock;
    private boolean write;
    private boolean kill;
    /**
     * Holds only the latest inventory batch; each new message replaces it instead of appending.
     */
    private String[] Buffer;
    private String ReadBuf;
    /**
     * Completion flag for updateFirmwareRm, kept apart from writeType so a firmware wait and a
     * tag-operation wait do not release each other.
     */
    private volatile int Type = -1;
    private boolean ifUpgrade;
    private int setFrequenceRange;
    private int[] getFrequenceRange;
    private boolean setInventoryWaitTime;
    /**
     * Replaced with a fresh array on each successful duty-cycle reply and set to null after it is
     * read.
     */
    private int[] getInventoryWaitTime = new int[2];

    RFIDInterface.CallbackListener callbackListener = new RFIDInterface.CallbackListener() {
        @Override
        public void callback(boolean success, String message) {
            // Each case also checks the reply for a keyword, so other messages delivered to this
            // listener while CmdType is set do not overwrite that command's result.
            switch (CmdType) {
                case 0:
                    /*获取功率*/
                    if (message.contains("功率")) {
                        if (success) {
                            String[] buf = message.split(":");
                            // Takes the text after the first colon, so a reply with 30 after the
                            // colon gives 30. Integer.parseInt throws if that text is not a whole
                            // number.
                            getPower = Integer.parseInt(buf[1]);
                        }
                    }
                    break;
                case 1:
                    /*设置功率*/
                    if (message.contains("设置天线")) {
                        setPower = success;
                    }
                    break;
                case 2:
                    /*设置频率模式*/
                    if (message.contains("设置射频工作频率")) {
                        SetfrequencyMode = success;
                    }
                    break;
                case 3:
                    /*获取频率模式*/
                    if (message.contains("地域索引")) {
                        if (success) {
                            // These tests are separate ifs rather than else-if, so a reply
                            // matching several names keeps the last match. If none match, the
                            // value stays at its reset of -1.
                            if (message.contains("CHINA-2")) {
                                GetfrequencyMode = 1;
                            }
                            if (message.contains("CHINA-1")) {
                                GetfrequencyMode = 0;
                            }
                            if (message.contains("FCC")) {
                                GetfrequencyMode = 3;
                            }
                            if (message.contains("ETSI")) {
                                GetfrequencyMode = 2;
                            }
                            if (message.contains("自定义")) {
                                GetfrequencyMode = 4;
                            }
                        }

                    }
                    break;
                case 4:
                    // Unlike the other cases there is no keyword check, so any reply received
                    // while CmdType is 4 decides the filter result.
                    filter = success;
                    break;
                case 5:
                    if (message.contains("锁定解锁")) {
                        Lock = success;
                        // Setting writeType releases the polling loop in lockMen or unlockMen. It
                        // is set only when the keyword is present, so other replies keep the
                        // caller waiting.
                        writeType = 1;
                    }
                    break;
                case 6:
                    if (message.contains("写入")) {
                        write = success;
                        writeType = 1;
                    }
                    break;
                case 7:
                    if (message.contains("灭活")) {
                        kill = success;
                        writeType = 1;
                    }
                    break;
                case 8:
                    // Hardware version is the text after the colon in the first comma-separated
                    // field. For a reply "a:1.0,b:2.0" this gives "1.0", and case 9 takes "2.0"
                    // from the second field.
                    if (success) {
                        if (message.contains(",")) {
                            String[] buf = message.split(",");
                            if (buf[0].contains(":")) {
                                String[] hardVer = buf[0].split(":");
                                hardwareVer = hardVer[1];
                            } else {
                                hardwareVer = null;
                            }
                        } else {
                            hardwareVer = null;
                        }
                    } else {
                        hardwareVer = null;
                    }
                    break;
                case 9:
                    if (success) {
                        if (message.contains(",")) {
                            String[] buf = message.split(",");
                            if (buf[1].contains(":")) {
                                String[] fwVer = buf[1].split(":");
                                firmwareVer = fwVer[1];
                            } else {
                                firmwareVer = null;
                            }
                        } else {
                            firmwareVer = null;
                        }
                    } else {
                        firmwareVer = null;
                    }
                    break;
                case 10:
                    // Failure is tested first; either outcome sets Type to end updateFirmwareRm's
                    // wait. Messages containing neither keyword leave Type at -1, so the wait goes
                    // on.
                    if (message.contains("升级失败")) {
                        ifUpgrade = false;
                        Type = 1;
                    } else if (message.contains("升级成功")) {
                        ifUpgrade = true;
                        Type = 1;
                    }
                    break;
                case 11:
                    if (success) {
                        if (message.contains(",")) {
                            // A reply "1,2,3" becomes {1, 2, 3}. A reply with no comma, even a
                            // single number, yields null.
                            String[] Fre = message.split(",");
                            getFrequenceRange = new int[Fre.length];
                            for (int i = 0; i < Fre.length; i++) {
                                getFrequenceRange[i] = Integer.parseInt(Fre[i]);
                            }
                        } else {
                            getFrequenceRange = null;
                        }
                    } else {
                        getFrequenceRange = null;
                    }
                    break;
                case 12:
                    if (success) {
                        // Kept as 1 or 0 because frequenceRange_Set reports its result as an int.
                        setFrequenceRange = 1;
                    } else {
                        setFrequenceRange = 0;
                    }
                    break;
                case 13:
                    if (message.contains("占空比")) {
                        setInventoryWaitTime = success;
                    }
                    break;
                case 14:
                    Log.e("TAG", "callback: " + message);
                    if (success) {
                        if (message.contains(",")) {
                            // A reply "10,20" gives {10, 20}; only the first two comma fields are
                            // read.
                            getInventoryWaitTime = new int[2];
                            String[] inTime = message.split(",");
                            getInventoryWaitTime[0] = Integer.valueOf(inTime[0]);
                            getInventoryWaitTime[1] = Integer.valueOf(inTime[1]);
                        } else {
                            getInventoryWaitTime = null;
                        }
                    } else {
                        getInventoryWaitTime = null;
                    }
                    break;
            }
        }
    };

    RFIDInterface.Read_Callbacklistener read_callbacklistener = new RFIDInterface.Read_Callbacklistener() {
        @Override
        public void read_Callback(Boolean aBoolean, String s) {
            // Both branches set writeType, so readTag stops waiting on failure too and returns
            // null.
            if (aBoolean) {
                ReadBuf = s;
                writeType = 1;
            } else {
                ReadBuf = null;
                writeType = 1;
            }
        }
    };

    RFIDInterface.RFID_Callbacklistener rfid_callbacklistener = new RFIDInterface.RFID_Callbacklistener() {
        @Override
        public void rfid_Callback(boolean success, String message) {
            // A failed message clears the pending batch. The message containing 盘点结束 is skipped,
            // so the last batch stays readable after inventory ends.
            if (!success) {
                Buffer = null;
            } else {
                if (!message.contains("盘点结束")) {
                    Buffer = message.split(",");
                }
            }
        }
    };

    public RMLib(Context context) {
        // Stores the application context, not the passed one, in UHFManager's static field.
        UHFManager.con = context.getApplicationContext();
    }

    public RMLib() {
    }

    @Override
    public boolean powerOn() {
        // Returns true only if both the base power-up and the serial open succeed. The port is
        // opened at 115200 baud even when the base power-up fails.
        boolean isPowerOk = super.powerOn();
        serialHelper.setPort(mKeyInfo.getSerialPortName());
        serialHelper.setBaudRate(115200);
        boolean bRet = true;
        try {
            serialHelper.open();
        } catch (IOException e) {
            e.printStackTrace();
            bRet = false;
        }
        return isPowerOk && bRet;
    }

    @Override
    public boolean powerOff() {
        // Returns true whatever the base class or the port close reports.
        super.powerOff();
        serialHelper.close();
        return true;
    }

    @Override
    public int powerGet() {
        // Same pattern as the other fixed-wait queries: set CmdType, send, sleep 100 ms, read,
        // then reset. A reply slower than 100 ms makes this return -1.
        CmdType = 0;
        serialHelper.HSURM_Get_ANT_PWR(callbackListener);
        SystemClock.sleep(100);
        int power = getPower;
        getPower = -1;
        return power;
    }

    @Override
    public boolean powerSet(int power) {
        CmdType = 1;
        serialHelper.HSURM_Set_ANT_PWR(power, callbackListener);
        SystemClock.sleep(100);
        boolean isOk = setPower;
        setPower = false;
        return isOk;
    }

    @Override
    public boolean frequencyModeSet(int frequencyMode) {
        CmdType = 2;
        // Only modes 0 to 3 send a command. Any other value sends nothing and returns
        // SetfrequencyMode, which was reset to false after the previous call.
        if (frequencyMode == 0) {
            serialHelper.HSURM_Multi_Set_Fre(5, "840.125", 250, 20, callbackListener);
        } else if (frequencyMode == 1) {
            serialHelper.HSURM_Multi_Set_Fre(0, "920.125", 250, 20, callbackListener);
        } else if (frequencyMode == 2) {
            serialHelper.HSURM_Multi_Set_Fre(4, "865.700", 600, 4, callbackListener);
        } else if (frequencyMode == 3) {
            serialHelper.HSURM_Multi_Set_Fre(1, "902.750", 500, 50, callbackListener);
        }
        SystemClock.sleep(100);
        boolean isOk = SetfrequencyMode;
        SetfrequencyMode = false;
        return isOk;
    }

    @Override
    public int frequencyModeGet() {
        // Both mode getters share one implementation, which returns -1 when the reply names no
        // known region.
        return frequencyModeGetNotFixedFreq();
    }

    @Override
    public int frequencyModeGetNotFixedFreq() {
        CmdType = 3;
        serialHelper.HSURM_Multi_Get_Fre(callbackListener);
        SystemClock.sleep(100);
        int mode = GetfrequencyMode;
        GetfrequencyMode = -1;
        return mode;
    }

    @Override
    public boolean startInventoryTag() {
        // The protocol mask query is given 100 ms before continuous inventory starts. Tag results
        // then arrive at rfid_callbacklistener, not callbackListener.
        serialHelper.GET_PROTO_MASK(callbackListener);
        SystemClock.sleep(100);
        serialHelper.HSURM_INVENTORYISO_CONTINUE(0x00, 0x00, rfid_callbacklistener);
        // Returns true without any confirmation from the reader.
        return true;
    }

    @Override
    public boolean stopInventory() {
        // Returns true without waiting for a reply.
        serialHelper.HSURM_STOP_INVENTORY();
        return true;
    }

    @Override
    public String[] readTagFromBuffer() {
        // Take-and-clear, so each batch is returned at most once and null means nothing new since
        // the last call.
        String[] tmpBuffer = Buffer;
        Buffer = null;
        return tmpBuffer;
    }

    @Override
    public boolean filterSet(int bank, int startAddr, int len, String data, int isInvert) {
        // The protocol mask query runs with no CmdType, so its reply is not taken for an earlier
        // command's or the select mask's.
        CmdType = -1;
        serialHelper.GET_PROTO_MASK(callbackListener);
        SystemClock.sleep(100);
        CmdType = 4;
        // Only data and bank are passed to the select-mask command.
        serialHelper.HSURM_SELECTMASK(data, bank, callbackListener);
        SystemClock.sleep(100);
        // True only if the reply arrived within the 100 ms sleep.
        boolean isOk = filter;
        filter = false;
        return isOk;
    }

    @Override
    public boolean lockMen(String password, int filterBank, int filterAddress, int filterLength, String filterData, int bank, int mode) {
        // Banks 0 to 3 are remapped to 8 to 0x0B before the filter is set; other values pass
        // through unchanged.
        if (filterBank == 0) {
            filterBank = 8;
        } else if (filterBank == 1) {
            filterBank = 9;
        } else if (filterBank == 2) {
            filterBank = 0x0A;
        } else if (filterBank == 3) {
            filterBank = 0x0B;
        }
        filterSet(filterBank, 0, 0, filterData, 0x00);
        SystemClock.sleep(100);
        // Flag and result are cleared before sending so a leftover value cannot end the wait
        // early. The loop polls every 2 ms and has no timeout, so it returns only after case 5
        // sees its keyword.
        writeType = -1;
        CmdType = 5;
        Lock = false;
        // The third argument, 2 here and 0 in unlockMen, is the only difference between the two
        // command sequences.
        serialHelper.HSURM_LOCKISO_TAG(password, bank, 2, callbackListener);
        while (writeType < 0) {
            SystemClock.sleep(2);
        }
        // Reset so the next blocking operation starts from the waiting state.
        writeType = -1;
        boolean isOk = Lock;
        Lock = false;
        return isOk;
    }

    @Override
    public boolean unlockMen(String password, int filterBank, int filterAddress, int filterLength, String filterData, int bank, int mode) {
        // Uses the same 8 to 0x0B remapping as lockMen.
        if (filterBank == 0) {
            filterBank = 8;
        } else if (filterBank == 1) {
            filterBank = 9;
        } else if (filterBank == 2) {
            filterBank = 0x0A;
        } else if (filterBank == 3) {
            filterBank = 0x0B;
        }
        filterSet(filterBank, 0, 0, filterData, 0);
        SystemClock.sleep(100);
        writeType = -1;
        CmdType = 5;
        Lock = false;
        serialHelper.HSURM_LOCKISO_TAG(password, bank, 0, callbackListener);
        while (writeType < 0) {
            SystemClock.sleep(2);
        }
        writeType = -1;
        boolean isOk = Lock;
        Lock = false;
        return isOk;
    }

    @Override
    public boolean writeDataToEpc(String password, int start, int length, String epc) {
        // A filter with bank 0 and data "0" is set before each EPC write, and bank 1 is passed to
        // the write command.
        filterSet(0, 0, 0, "0", 0);
        SystemClock.sleep(100);
        writeType = -1;
        write = false;
        CmdType = 6;
        serialHelper.HSURM_WRITEISO_TAG(password, 1, start, length, epc, callbackListener);
        // Waits without a timeout until case 6 sees its keyword.
        while (writeType < 0) {
            SystemClock.sleep(2);
        }
        boolean isOk = write;
        write = false;
        writeType = -1;
        return isOk;
    }

    @Override
    public boolean writeTag(String password, int filterBank, int filterAddress, int filterLength, String filterData, int bank, int start, int words, String data) {
        // Write operations remap banks 0 to 3 to 12 to 15, a different range from lock (8 to 0x0B)
        // and kill (4 to 7).
        if (filterBank == 0) {
            filterBank = 12;
        } else if (filterBank == 1) {
            filterBank = 0x0D;
        } else if (filterBank == 2) {
            filterBank = 0x0E;
        } else if (filterBank == 3) {
            filterBank = 15;
        }
        filterSet(filterBank, 0, 0, filterData, 0);
        SystemClock.sleep(100);
        writeType = -1;
        write = false;
        CmdType = 6;
        serialHelper.HSURM_WRITEISO_TAG(password, bank, start, words, data, callbackListener);
        // Polls every 1 ms, unlike the 2 ms used by the other blocking operations.
        while (writeType < 0) {
            SystemClock.sleep(1);
        }
        boolean isOk = write;
        Log.e("TAG", "writeTag: "+write );
        write = false;
        writeType = -1;
        return isOk;
    }

    @Override
    public String readTag(String password, int filterBank, int filterAddress, int filterLength, String filterData, int bank, int start, int words) {
        Log.e("TAG", "readTag: "+filterBank );
        // Banks 0 to 3 keep their own values here.
        if (filterBank == 0) {
            filterBank = 0;
        } else if (filterBank == 1) {
            filterBank = 1;
        } else if (filterBank == 2) {
            filterBank = 2;
        } else if (filterBank == 3) {
            filterBank = 3;
        }
        filterSet(filterBank, 0, 0, filterData, 0);
        SystemClock.sleep(100);
        writeType = -1;
        ReadBuf = null;
        // CmdType is not set because the reply goes to read_callbacklistener, which sets writeType
        // on success and on failure alike.
        serialHelper.HSURM_READ_TAG(password, bank, start, words, read_callbacklistener);
        while (writeType < 0) {
            SystemClock.sleep(2);
        }
        writeType = -1;
        String Buf = ReadBuf;
        ReadBuf = null;
        return Buf;
    }

    @Override
    public boolean killTag(String password, int filterBank, int filterAddress, int filterLength, String filterData) {
        // Kill remaps banks 0 to 3 to 4 to 7.
        if (filterBank == 0) {
            filterBank = 4;
        } else if (filterBank == 1) {
            filterBank = 5;
        } else if (filterBank == 2) {
            filterBank = 6;
        } else if (filterBank == 3) {
            filterBank = 7;
        }
        filterSet(filterBank, 0, 0, filterData, 0);
        SystemClock.sleep(100);
        CmdType = 7;
        writeType = -1;
        write = false;
        serialHelper.HSURM_KILLGB_TAG(password, callbackListener);
        while (writeType < 0) {
            SystemClock.sleep(2);
        }
        writeType = -1;
        // kill is read and then reset to false for the next call.
        boolean isOk = kill;
        kill = false;
        return isOk;
    }

    @Override
    public String hardwareVerGet() {
        // Hardware and firmware queries send the same info command; CmdType 8 or 9 decides which
        // field of the shared reply is kept.
        CmdType = 8;
        serialHelper.HSURM_GET_INFO(callbackListener);
        SystemClock.sleep(100);
        String REV = hardwareVer;
        hardwareVer = null;
        return REV;
    }

    @Override
    public String firmwareVerGet() {
        CmdType = 9;
        serialHelper.HSURM_GET_INFO(callbackListener);
        SystemClock.sleep(100);
        String REV = firmwareVer;
        firmwareVer = null;
        return REV;
    }

    @Override
    public boolean inventoryWaitTime_Set(int inventoryTimeMs, int intervalTimeMs, boolean isAutoTime) {
        CmdType = 13;
        // Success requires a reply containing 占空比 within 100 ms.
        serialHelper.HSURM_SET_DUTY_CYCLE(inventoryTimeMs, intervalTimeMs, isAutoTime, callbackListener);
        SystemClock.sleep(100);
        boolean isOk = setInventoryWaitTime;
        setInventoryWaitTime = false;
        return isOk;
    }

    @Override
    public int[] inventoryWaitTime_Get() {
        // Result is {inventory, interval} from the reply, or null if no valid reply came in time.
        CmdType = 14;
        serialHelper.HSURM_GET_DUTY_CYCLE(callbackListener);
        SystemClock.sleep(100);
        int[] result = getInventoryWaitTime;
        getInventoryWaitTime = null;
        return result;
    }

    @Override
    public int frequenceRange_Set(int type, int fre_Num, int[] fre_P, int fre_T) {
        CmdType = 12;
        // Sorts the caller's array in place before sending.
        Arrays.sort(fre_P);
        // fre_T values 0 to 3 become 5, 0, 4 and 1, the same first arguments frequencyModeSet
        // passes for modes 0 to 3. Other values pass through unchanged.
        if (fre_T == 0) {
            fre_T = 0x05;
        } else if (fre_T == 1) {
            fre_T = 0;
        } else if (fre_T == 2) {
            fre_T = 0x04;
        } else if (fre_T == 3) {
            fre_T = 0x01;
        }
        Log.e("TAG", "frequenceRange_Set: " + Arrays.toString(fre_P));
        serialHelper.HSURM_SETFREQUENCY_POINT(fre_P, fre_Num, fre_T, callbackListener);
        SystemClock.sleep(100);
        // 1 only if a successful reply arrived within the wait; it is then reset to 0.
        int result = setFrequenceRange;
        Log.e("TAG", "frequenceRange_Set: " + result);
        setFrequenceRange = 0;
        return result;
    }

    @Override
    public int[] frequenceRange_Get() {
        CmdType = 11;
        serialHelper.HSURM_GETFREQUENCY_POINT(callbackListener);
        // Waits 200 ms, twice the other queries, before reading the point list.
        SystemClock.sleep(200);
        int[] result = getFrequenceRange;
        Log.e("TAG", "frequenceRange_Set: " + result);
        getFrequenceRange = null;
        return result;
    }

    @Override
    public void getRFIDProtocolStandard() {
        // Sends the query and returns without waiting; any reply is handled under whatever CmdType
        // is current.
        serialHelper.GET_PROTO_MASK(callbackListener);
    }

    @Override
    public boolean updateFirmwareRm(Context con, String FWName, String path) {
        CmdType = 10;
        serialHelper.HSURM_Down_LoadFw(con, path, FWName, callbackListener);
        // Polls every 2 ms with no timeout until case 10 reports success or failure.
        while (Type < 0) {
            SystemClock.sleep(2);
        }
        // Reset so the next upgrade call waits again.
        Type = -1;
        boolean Upgrade_Result = ifUpgrade;
        ifUpgrade = false;
        return Upgrade_Result;
    }

    //打开风扇
    @Override
    public boolean openFan() {
        // Each byte is written to the power-management I/O in order, and the loop stops at the
        // first failed write. Device codes other than M118 or X118 return false without any I/O.
        byte[] bArrVla = new byte[]{6};

        if (mKeyInfo.getDeviceCode().equals("M118")||mKeyInfo.getDeviceCode().equals("X118")) {
            for (int i = 0; i < bArrVla.length; i++) {
                byte ioValue = bArrVla[i];
                boolean flag = SerialPortControl.ioControl(mKeyInfo.getPowerManagerName(), ioValue);
                Log.e("cyd", "powerOn: ioVla = " + ioValue + " flag = " + flag);
                if (!flag) return false;
            }
            return true;
        }
        return false;
    }

    //关闭风扇
    @Override
    public boolean closeFan() {
        // Same sequence as openFan, with a different I/O value.
        byte[] bArrVla = new byte[]{5};

        if (mKeyInfo.getDeviceCode().equals("M118")||mKeyInfo.getDeviceCode().equals("X118")) {
            for (int i = 0; i < bArrVla.length; i++) {
                byte ioValue = bArrVla[i];
                boolean flag = SerialPortControl.ioControl(mKeyInfo.getPowerManagerName(), ioValue);
                Log.e("cyd", "powerOn: ioVla = " + ioValue + " flag = " + flag);
                if (!flag) return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public String getUHFModuleType() {
        // Returns null without querying the reader.
        return null;
    }

    @Override
    public String getLibVer() {
        // Returns null without querying the reader.
        return null;
    }

    @Override
    public boolean updateFirmware(String firmware, String descriptor) {
        // Returns false without sending anything.
        return false;
    }

    @Override
    public int inventoryModelGet() {
        // Returns 0 without querying the reader.
        return 0;
    }

    @Override
    public boolean inventoryModelSet(int model, boolean temporary) {
        // Returns false without sending anything.
        return false;
    }

    @Override
    public int readTagModeGet() {
        // Returns 0 without querying the reader.
        return 0;
    }

    @Override
    public boolean readTagModeSet(int mode, int start, int length, int area) {
        // Returns false without sending anything.
        return false;
    }

    @Override
    public int sessionModeGet() {
        // Returns 0 without querying the reader.
        return 0;
    }

    @Override
    public boolean sessionModeSet(int session) {
        // Returns false without sending anything.
        return false;
    }

    @Override
    public boolean slrInventoryModeSet(int model) {
        // Returns false without sending anything.
        return false;
    }

    @Override
    public int slrInventoryModelGet() {
        // Returns 0 without querying the reader.
        return 0;
    }

    @Override
    public void slrSetEPCData(EPCData epcData) {

    }
}
