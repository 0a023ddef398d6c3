/* Stand-in for the UM7 reader module driver cn.com.example.rfid.driver (a device SDK, not served by any registry): only the members the app calls, in the reply formats the app parses, over the simulated field uhfsim.TagField. */
package cn.com.example.rfid.driver;

import java.io.File;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

import uhfsim.TagField;

/**
 * The simulated UM7 module. Filters give bit addresses and lengths; memory addresses are in words.
 * A buffered tag reads as PC, EPC, extra data, RSSI (tenths of dBm, two signed bytes), antenna.
 */
public class RfidDriver implements Driver {
    private boolean open;
    private boolean reading;
    private int power = 26;
    private int region = 1;
    private int[] gen2 = {0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private int readMode;
    private int inventoryModel;
    private int[] waitTime = {200, 50};
    private int frequency = 915250;
    private byte[] filter;
    private int filterBank;
    private int filterAddress;
    private int filterLength;
    private final Queue<TagField.Tag> buffer = new ArrayDeque<>();

    @Override
    public int initRFID(String port, int baudRate) {
        open = port != null;
        return open ? 1000 : -1000;
    }

    @Override
    public int Close_Com() {
        open = false;
        reading = false;
        return 0;
    }

    @Override
    public String GetTxPower() {
        return open ? "TxPower:" + power + "," + power : "-1000";
    }

    @Override
    public int SetTxPower(int readPower, int writePower, int antenna, int save) {
        if (!open) {
            return -1000;
        }
        power = readPower;
        return 1;
    }

    @Override
    public int SetRegion(int region) {
        if (!open) {
            return -1000;
        }
        this.region = region;
        return 1;
    }

    @Override
    public String GetFreqTable() {
        return "FreqTable=1 }" + frequency;
    }

    @Override
    public String getRegion() {
        return open ? String.format("00%02X00", region) : "-1000";
    }

    @Override
    public int readMore(int mode) {
        reading = open;
        return reading ? 1020 : -1000;
    }

    @Override
    public void stopRead() {
        reading = false;
        buffer.clear();
    }

    private List<TagField.Tag> inField() {
        return TagField.matching(filterBank, filterAddress, filterLength, filter);
    }

    @Override
    public synchronized String GetBufData() {
        if (reading && buffer.isEmpty()) {
            buffer.addAll(inField());
        }
        TagField.Tag tag = buffer.poll();
        if (tag == null) {
            return "-1000";
        }
        String pc = TagField.hex(tag.read(1, 1, 1));
        return pc + TagField.hex(tag.epc()) + String.format("%04X", (short) (tag.rssi * 10) & 0xFFFF) + "01";
    }

    @Override
    public int Set_Filter_Data(int bank, int bitAddress, int bitLength, String data, int valid) {
        boolean on = valid != 0 && data != null && !data.isEmpty() && bitLength > 0;
        filter = on ? TagField.hex(data) : null;
        filterBank = bank;
        filterAddress = bitAddress;
        filterLength = bitLength;
        return 1;
    }

    /** The tag the filter of an operation selects. */
    private TagField.Tag target(int bank, int bitAddress, int bitLength, String data) {
        List<TagField.Tag> tags = TagField.matching(bank, bitAddress, bitLength, data == null || data.isEmpty() || bitLength == 0 ? null : TagField.hex(data));
        return tags.isEmpty() ? null : tags.get(0);
    }

    private static byte[] password(String password) {
        return password == null || password.isEmpty() ? new byte[4] : TagField.hex(password);
    }

    @Override
    public int Lock_Tag_Data(String password, int filterBank, int filterAddress, int filterLength, String filterData, int area, int mode) {
        TagField.Tag tag = target(filterBank, filterAddress, filterLength, filterData);
        return tag != null && tag.lock(area, true, password(password)) ? 0 : -1;
    }

    @Override
    public int unLock_Tag_Data(String password, int filterBank, int filterAddress, int filterLength, String filterData, int area, int mode) {
        TagField.Tag tag = target(filterBank, filterAddress, filterLength, filterData);
        return tag != null && tag.lock(area, false, password(password)) ? 0 : -1;
    }

    @Override
    public int Write_Data_Tag(String password, int filterBank, int filterAddress, int filterLength, String filterData, int area, int start, int words,
                              String data) {
        TagField.Tag tag = target(filterBank, filterAddress, filterLength, filterData);
        byte[] bytes = TagField.hex(data);
        return tag != null && bytes.length == words * 2 && tag.write(area, start, bytes, password(password)) ? 0 : -1;
    }

    @Override
    public String Read_Data_Tag(String password, int filterBank, int filterAddress, int filterLength, String filterData, int area, int start, int words) {
        TagField.Tag tag = target(filterBank, filterAddress, filterLength, filterData);
        byte[] data = tag == null || !tag.opens(password(password)) ? null : tag.read(area, start, words);
        return data == null ? null : TagField.hex(data);
    }

    @Override
    public int Kill_Tag(String password, int filterBank, int filterAddress, int filterLength, String filterData) {
        TagField.Tag tag = target(filterBank, filterAddress, filterLength, filterData);
        return tag != null && tag.kill(password(password)) ? 0 : -1;
    }

    @Override
    public String readUM7hwOnce() {
        return open ? "010203" : "-1000";
    }

    @Override
    public String readUM7fwOnce() {
        return open ? "020500" : "-1000";
    }

    @Override
    public int Down_LoadFw(String device, String path) {
        return path != null && new File(path).isFile() ? 1 : -1;
    }

    @Override
    public boolean Read_Tag_Mode_Set(int start, int length, int interval, int area) {
        readMode = area;
        return open;
    }

    @Override
    public int Read_Tag_Mode_Get() {
        return readMode;
    }

    @Override
    public String GetGen2Para() {
        if (!open) {
            return "-1000";
        }
        StringBuilder text = new StringBuilder();
        for (int value : gen2) {
            text.append(String.format("%02X", value & 0xFF));
        }
        return text.toString();
    }

    @Override
    public int SetGen2Para(int save, int[] parameters) {
        if (!open) {
            return -1000;
        }
        System.arraycopy(parameters, 0, gen2, 0, gen2.length);
        return 1;
    }

    @Override
    public boolean Inventory_Model_Set(int model, boolean twice) {
        inventoryModel = model;
        return open;
    }

    @Override
    public int Inventory_Model_Get() {
        return open ? inventoryModel : -1000;
    }

    @Override
    public boolean ScanWaitTime_Set(int time, int model, boolean save) {
        waitTime = new int[]{time, model};
        return open;
    }

    @Override
    public String ScanWaitTime_Get() {
        return open ? String.format("00%04X%04X", waitTime[0], waitTime[1]) : "-1000";
    }

    @Override
    public int SetFreqTable(int spaceType, int startHigh, int[] startLow) {
        if (startLow.length > 0) {
            frequency = startLow[0];
        }
        return 1;
    }
}
