/* Stand-in for the RM reader module SDK androidex (a device SDK, not served by any registry): only the members the app calls, answering through its callbacks in the reply texts the app matches, over the simulated field uhfsim.TagField. */
package androidex;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.List;

import uhfsim.TagField;

/**
 * The RM module on a serial port. Commands answer at once through the callback; an inventory
 * reports each tag as "PC,EPC,RSSI" every 100 ms until stopped, then "盘点结束".
 */
public class SerialHelper {
    private String port;
    private boolean open;
    private int power = 30;
    private int region = 0;
    private String dutyCycle = "200,50";
    private String frequencies = "920125,920375";
    private byte[] mask;
    private int maskBank = 1;
    private volatile boolean inventory;

    public void setPort(String port) {
        this.port = port;
    }

    public void setBaudRate(int baudRate) {
    }

    public void open() throws IOException {
        if (port == null) {
            throw new IOException("no serial port");
        }
        open = true;
    }

    public void close() {
        open = false;
        inventory = false;
    }

    public void HSURM_Get_ANT_PWR(RFIDInterface.CallbackListener listener) {
        listener.callback(open, "功率:" + power);
    }

    public void HSURM_Set_ANT_PWR(int power, RFIDInterface.CallbackListener listener) {
        this.power = power;
        listener.callback(open, "设置天线功率" + (open ? "成功" : "失败"));
    }

    /** Region codes: 5 CHINA-1 (840 MHz), 0 CHINA-2 (920 MHz), 4 ETSI, 1 FCC, others custom. */
    public void HSURM_Multi_Set_Fre(int region, String start, int step, int count, RFIDInterface.CallbackListener listener) {
        this.region = region;
        listener.callback(open, "设置射频工作频率" + (open ? "成功" : "失败"));
    }

    public void HSURM_Multi_Get_Fre(RFIDInterface.CallbackListener listener) {
        String name = region == 5 ? "CHINA-1" : region == 0 ? "CHINA-2" : region == 4 ? "ETSI" : region == 1 ? "FCC" : "自定义";
        listener.callback(open, "地域索引:" + name);
    }

    public void GET_PROTO_MASK(RFIDInterface.CallbackListener listener) {
        listener.callback(open, "ISO18000-6C");
    }

    /** Selects the tags whose bank (code & 3) holds the hex data: the EPC from its first word, other banks from word 0. */
    public void HSURM_SELECTMASK(String data, int bank, RFIDInterface.CallbackListener listener) {
        mask = data == null || data.isEmpty() ? null : TagField.hex(data);
        maskBank = bank & 3;
        listener.callback(open, "设置掩码成功");
    }

    private List<TagField.Tag> selected() {
        return TagField.matching(maskBank, maskBank == 1 ? 32 : 0, mask == null ? 0 : mask.length * 8, mask);
    }

    private TagField.Tag target() {
        List<TagField.Tag> tags = selected();
        return open && !tags.isEmpty() ? tags.get(0) : null;
    }

    private static byte[] password(String password) {
        return password == null || password.isEmpty() ? new byte[4] : TagField.hex(password);
    }

    public void HSURM_INVENTORYISO_CONTINUE(int mode, int count, final RFIDInterface.RFID_Callbacklistener listener) {
        inventory = open;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (inventory) {
                    for (TagField.Tag tag : selected()) {
                        listener.rfid_Callback(true, TagField.hex(tag.read(1, 1, 1)) + "," + TagField.hex(tag.epc()) + "," + tag.rssi);
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                listener.rfid_Callback(true, "盘点结束");
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public void HSURM_STOP_INVENTORY() {
        inventory = false;
    }

    /** Mode 2 locks the bank, 0 unlocks it. */
    public void HSURM_LOCKISO_TAG(String password, int bank, int mode, RFIDInterface.CallbackListener listener) {
        TagField.Tag tag = target();
        boolean ok = tag != null && tag.lock(bank, mode != 0, password(password));
        listener.callback(ok, "锁定解锁" + (ok ? "成功" : "失败"));
    }

    public void HSURM_WRITEISO_TAG(String password, int bank, int start, int words, String data, RFIDInterface.CallbackListener listener) {
        TagField.Tag tag = target();
        byte[] bytes = TagField.hex(data);
        boolean ok = tag != null && bytes.length == words * 2 && tag.write(bank, start, bytes, password(password));
        listener.callback(ok, "写入" + (ok ? "成功" : "失败"));
    }

    public void HSURM_READ_TAG(String password, int bank, int start, int words, RFIDInterface.Read_Callbacklistener listener) {
        TagField.Tag tag = target();
        byte[] data = tag == null || !tag.opens(password(password)) ? null : tag.read(bank, start, words);
        listener.read_Callback(data != null, data == null ? "读取失败" : TagField.hex(data));
    }

    public void HSURM_KILLGB_TAG(String password, RFIDInterface.CallbackListener listener) {
        TagField.Tag tag = target();
        boolean ok = tag != null && tag.kill(password(password));
        listener.callback(ok, "灭活" + (ok ? "成功" : "失败"));
    }

    public void HSURM_GET_INFO(RFIDInterface.CallbackListener listener) {
        listener.callback(open, "hw:RM-1.0,fw:RM-2.3");
    }

    public void HSURM_SET_DUTY_CYCLE(int inventoryMs, int intervalMs, boolean automatic, RFIDInterface.CallbackListener listener) {
        dutyCycle = inventoryMs + "," + intervalMs;
        listener.callback(open, "设置占空比成功");
    }

    public void HSURM_GET_DUTY_CYCLE(RFIDInterface.CallbackListener listener) {
        listener.callback(open, dutyCycle);
    }

    public void HSURM_SETFREQUENCY_POINT(int[] points, int count, int type, RFIDInterface.CallbackListener listener) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count && i < points.length; i++) {
            text.append(i == 0 ? "" : ",").append(points[i]);
        }
        frequencies = text.toString();
        listener.callback(open, "设置频点成功");
    }

    public void HSURM_GETFREQUENCY_POINT(RFIDInterface.CallbackListener listener) {
        listener.callback(open, frequencies);
    }

    public void HSURM_Down_LoadFw(Context context, String path, String name, RFIDInterface.CallbackListener listener) {
        boolean ok = path != null && new File(path).isFile();
        listener.callback(ok, ok ? "升级成功" : "升级失败");
    }
}
