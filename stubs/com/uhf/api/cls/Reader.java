/* Stand-in for the UHF module API com.uhf.api.cls (a device SDK, not served by any registry): only the members the app calls, over the simulated field uhfsim.TagField. */
package com.uhf.api.cls;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

import uhfsim.TagField;

/** A UHF reader module on a serial port, reading the tags of the simulated field. */
public class Reader {
    public enum READER_ERR {
        MT_OK_ERR, MT_IO_ERR, MT_CMD_FAILED_ERR, MT_INVALID_PARA
    }

    public enum Mtr_Param {
        MTR_PARAM_RF_ANTPOWER, MTR_PARAM_FREQUENCY_REGION, MTR_PARAM_CUSTOM, MTR_PARAM_TAG_FILTER, MTR_PARAM_TAG_EMBEDEDDATA,
        MTR_PARAM_POTL_GEN2_SESSION, MTR_PARAM_READER_VERSION, MTR_PARAM_FREQUENCY_HOPTABLE
    }

    public enum Region_Conf {
        RG_NA(1), RG_PRC(6), RG_EU3(8), RG_PRC2(10);

        private final int value;

        Region_Conf(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    public enum IT_MODE {
        IT_MODE_E7v2
    }

    /** What a lock acts on: the kill or access password (reserved bank), or bank 1, 2 or 3. */
    public enum Lock_Obj {
        LOCK_OBJECT_KILL_PASSWORD(1), LOCK_OBJECT_ACCESS_PASSWD(2), LOCK_OBJECT_BANK1(4), LOCK_OBJECT_BANK2(8), LOCK_OBJECT_BANK3(16);

        private final int value;

        Lock_Obj(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    /** Lock (1) or unlock (0). */
    public enum Lock_Type {
        KILL_PASSWORD_UNLOCK(0), KILL_PASSWORD_LOCK(1), ACCESS_PASSWD_UNLOCK(0), ACCESS_PASSWD_LOCK(1), BANK1_UNLOCK(0), BANK1_LOCK(1),
        BANK2_UNLOCK(0), BANK2_LOCK(1), BANK3_UNLOCK(0), BANK3_LOCK(1);

        private final int value;

        Lock_Type(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    public enum Module_Type {
        SLR1200
    }

    public class AntPower {
        public int antid;
        public short readPower;
        public short writePower;
    }

    public class AntPowerConf {
        public int antcnt;
        public AntPower[] Powers = new AntPower[16];
    }

    public class CustomParam_ST {
        public String ParamName;
        public byte[] ParamVal;
    }

    public class TAGINFO {
        public byte[] EpcId;
        public byte[] EmbededData = new byte[0];
        public short EmbededDatalen;
        public int RSSI;
    }

    public class TagFilter_ST {
        public int bank;
        public int startaddr;
        public int isInvert;
        public int flen;
        public byte[] fdata;
    }

    public class EmbededData_ST {
        public byte[] accesspwd;
        public int bank;
        public int startaddr;
        public int bytecnt;
    }

    public class HoptableData_ST {
        public int lenhtb;
        public int[] htb = new int[100];
    }

    public class ReaderVersion {
        public String hardwareVer;
        public String softwareVer;
    }

    public class HardwareDetails {
        public Module_Type module;
    }

    private final List<ReadListener> readListeners = new CopyOnWriteArrayList<>();
    private final List<ReadExceptionListener> exceptionListeners = new CopyOnWriteArrayList<>();
    private final Queue<TagField.Tag> found = new ArrayDeque<>();
    private boolean open;
    private short power = 3000;
    private Region_Conf region = Region_Conf.RG_PRC;
    private int session;
    private int[] hoptable = {915250, 916750, 918250};
    private TagFilter_ST filter;
    private EmbededData_ST embedded;
    private volatile Thread background;
    private boolean asyncReading;
    private String lastError = "";

    public READER_ERR InitReader_Notype(String port, int antennas) {
        // In this stub the reader counts as open whenever the port is non-null and nothing is
        // opened, unlike the SDK, which connects to the module on that port.
        open = port != null;
        return result(open, "no such port");
    }

    private READER_ERR result(boolean ok, String error) {
        lastError = ok ? "" : error;
        return ok ? READER_ERR.MT_OK_ERR : READER_ERR.MT_CMD_FAILED_ERR;
    }

    public void addReadListener(ReadListener listener) {
        readListeners.add(listener);
    }

    public void addReadExceptionListener(ReadExceptionListener listener) {
        exceptionListeners.add(listener);
    }

    public void CloseReader() {
        StopReading();
        open = false;
    }

    public READER_ERR ParamGet(Mtr_Param param, Object value) {
        if (!open) {
            return result(false, "reader closed");
        }
        switch (param) {
            case MTR_PARAM_RF_ANTPOWER:
                AntPowerConf powers = (AntPowerConf) value;
                powers.antcnt = 1;
                powers.Powers[0] = new AntPower();
                powers.Powers[0].antid = 1;
                powers.Powers[0].readPower = power;
                powers.Powers[0].writePower = power;
                break;
            case MTR_PARAM_FREQUENCY_REGION:
                ((Region_Conf[]) value)[0] = region;
                break;
            case MTR_PARAM_POTL_GEN2_SESSION:
                ((int[]) value)[0] = session;
                break;
            case MTR_PARAM_READER_VERSION:
                ((ReaderVersion) value).hardwareVer = "SLR1200-1.0";
                ((ReaderVersion) value).softwareVer = "4.8.10";
                break;
            case MTR_PARAM_FREQUENCY_HOPTABLE:
                ((HoptableData_ST) value).lenhtb = hoptable.length;
                ((HoptableData_ST) value).htb = Arrays.copyOf(hoptable, 100);
                break;
            default:
                return result(false, "not readable");
        }
        return READER_ERR.MT_OK_ERR;
    }

    public READER_ERR ParamSet(Mtr_Param param, Object value) {
        if (!open) {
            return result(false, "reader closed");
        }
        switch (param) {
            case MTR_PARAM_RF_ANTPOWER:
                // This stub keeps only the first antenna's read power and drops its write power
                // and any other antennas, so ParamGet reports that one value for both.
                power = ((AntPowerConf) value).Powers[0].readPower;
                break;
            case MTR_PARAM_FREQUENCY_REGION:
                region = (Region_Conf) value;
                break;
            case MTR_PARAM_TAG_FILTER:
                filter = (TagFilter_ST) value;
                break;
            case MTR_PARAM_TAG_EMBEDEDDATA:
                embedded = (EmbededData_ST) value;
                break;
            case MTR_PARAM_POTL_GEN2_SESSION:
                session = ((int[]) value)[0];
                break;
            case MTR_PARAM_FREQUENCY_HOPTABLE:
                hoptable = Arrays.copyOf(((HoptableData_ST) value).htb, ((HoptableData_ST) value).lenhtb);
                break;
            default:
                // In this stub, parameters not handled above, such as MTR_PARAM_CUSTOM, are
                // accepted and ignored, yet still answer MT_OK_ERR.
                break;
        }
        return READER_ERR.MT_OK_ERR;
    }

    /** The tags that answer the current filter. */
    private List<TagField.Tag> inField() {
        return filter == null ? TagField.tags() : TagField.matching(filter.bank, filter.startaddr, filter.flen, filter.fdata);
    }

    /** The tag an operation acts on: the first that answers the filter. */
    private TagField.Tag target() {
        List<TagField.Tag> tags = inField();
        return tags.isEmpty() ? null : tags.get(0);
    }

    private void fill(TAGINFO info, TagField.Tag tag) {
        info.EpcId = tag.epc();
        info.RSSI = tag.rssi;
        byte[] data = embedded == null ? null : tag.read(embedded.bank, embedded.startaddr, embedded.bytecnt / 2);
        info.EmbededData = data == null ? new byte[0] : data;
        info.EmbededDatalen = (short) info.EmbededData.length;
    }

    /** A background inventory: each round, the listeners get the tags in the field. */
    public READER_ERR StartReading(int[] antennas, int count, final BackReadOption option) {
        if (!open) {
            return result(false, "reader closed");
        }
        StopReading();
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (background == Thread.currentThread()) {
                    List<TagField.Tag> tags = inField();
                    TAGINFO[] infos = new TAGINFO[tags.size()];
                    for (int i = 0; i < infos.length; i++) {
                        infos[i] = new TAGINFO();
                        fill(infos[i], tags.get(i));
                    }
                    for (ReadListener listener : readListeners) {
                        listener.tagRead(Reader.this, infos);
                    }
                    try {
                        Thread.sleep(Math.max(20, option == null ? 200 : option.ReadDuration + option.ReadInterval));
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        background = thread;
        thread.setDaemon(true);
        thread.start();
        return READER_ERR.MT_OK_ERR;
    }

    public READER_ERR StopReading() {
        background = null;
        return READER_ERR.MT_OK_ERR;
    }

    public READER_ERR AsyncStartReading_IT(IT_MODE mode, int[] antennas, int count, int option) {
        return StartReading(antennas, count, null);
    }

    public READER_ERR AsyncStopReading_IT() {
        return StopReading();
    }

    public READER_ERR AsyncStartReading(int[] antennas, int count, int option) {
        asyncReading = open;
        return result(open, "reader closed");
    }

    public READER_ERR AsyncStopReading() {
        asyncReading = false;
        return READER_ERR.MT_OK_ERR;
    }

    /** How many tags the running inventory has read since the last call. */
    public synchronized READER_ERR AsyncGetTagCount(int[] count) {
        if (asyncReading && found.isEmpty()) {
            found.addAll(inField());
        }
        count[0] = found.size();
        return result(asyncReading, "not reading");
    }

    public synchronized READER_ERR AsyncGetNextTag(TAGINFO info) {
        return GetNextTag(info);
    }

    /** One inventory round of up to timeout ms. */
    public synchronized READER_ERR TagInventory_Raw(int[] antennas, int count, short timeout, int[] tagCount) {
        // This stub returns at once and does not wait for the timeout or use the antennas given.
        found.clear();
        found.addAll(inField());
        tagCount[0] = found.size();
        return result(open, "reader closed");
    }

    public synchronized READER_ERR GetNextTag(TAGINFO info) {
        TagField.Tag tag = found.poll();
        if (tag == null) {
            return result(false, "no tag");
        }
        fill(info, tag);
        return READER_ERR.MT_OK_ERR;
    }

    public static String bytes_Hexstr(byte[] bytes) {
        return TagField.hex(bytes);
    }

    /** Hex text (its first length characters) to bytes. */
    public void Str2Hex(String hex, int length, byte[] out) {
        String padded = (hex + "0").substring(0, Math.min(length, hex.length() + 1) / 2 * 2);
        byte[] bytes = TagField.hex(padded);
        System.arraycopy(bytes, 0, out, 0, Math.min(bytes.length, out.length));
    }

    public void Hex2Str(byte[] bytes, int length, char[] out) {
        String hex = TagField.hex(Arrays.copyOf(bytes, length));
        hex.getChars(0, Math.min(hex.length(), out.length), out, 0);
    }

    public READER_ERR LockTag(int antenna, byte lockObject, short lockType, byte[] password, short timeout) {
        TagField.Tag tag = target();
        int bank = lockObject <= 2 ? 0 : Integer.numberOfTrailingZeros(lockObject) - 1;
        return result(tag != null && tag.lock(bank, lockType != 0, password), "lock failed");
    }

    public READER_ERR WriteTagEpcEx(int antenna, byte[] epc, int length, byte[] password, short timeout) {
        TagField.Tag tag = target();
        boolean ok = tag != null && tag.opens(password);
        if (ok) {
            tag.setEpc(Arrays.copyOf(epc, length));
        }
        return result(ok, "write failed");
    }

    public READER_ERR WriteTagData(int antenna, char bank, int address, byte[] data, int length, byte[] password, short timeout) {
        TagField.Tag tag = target();
        return result(tag != null && tag.write(bank, address, Arrays.copyOf(data, length), password), "write failed");
    }

    public READER_ERR GetTagData(int antenna, char bank, int address, int words, byte[] out, byte[] password, short timeout) {
        TagField.Tag tag = target();
        byte[] data = tag == null ? null : tag.read(bank, address, words);
        if (data != null) {
            System.arraycopy(data, 0, out, 0, Math.min(data.length, out.length));
        }
        return result(data != null, "read failed");
    }

    public READER_ERR KillTag(int antenna, byte[] password, short timeout) {
        TagField.Tag tag = target();
        return result(tag != null && tag.kill(password), "kill failed");
    }

    public static READER_ERR FirmwareLoadFromSerialPort(String port, String firmwarePath) {
        // This stub only checks that the file exists and sends no firmware to the module on the
        // port, as the SDK does.
        return firmwarePath != null && new File(firmwarePath).isFile() ? READER_ERR.MT_OK_ERR : READER_ERR.MT_IO_ERR;
    }

    public READER_ERR GetHardwareDetails(HardwareDetails details) {
        details.module = Module_Type.SLR1200;
        return result(open, "reader closed");
    }

    public READER_ERR GetLastDetailError(ErrInfo error) {
        error.derrcode = lastError.isEmpty() ? 0 : 1;
        error.errstr = lastError;
        return READER_ERR.MT_OK_ERR;
    }
}
