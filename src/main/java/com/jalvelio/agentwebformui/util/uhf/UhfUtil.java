/*
 * Drives a UHFManager reader module: powerOn loads the module for initModule, starts a ReadThread
 * that polls the module's tag buffer every 200 ms, and powers the module on in a ZWorker step that
 * then raises output power and sets frequency mode 3. startInventoryTag sets the inventory mode
 * for the module type and starts reading, while the polling thread posts each EPC as an
 * OnGetRfidCard event. isPowerOn and readThread are shared between callers, the power-on step and
 * the polling thread.
 */
package com.jalvelio.agentwebformui.util.uhf;

import android.text.TextUtils;

import com.almevex.btcheckdevice.Zlog;
import com.jalvelio.agentwebformui.util.msg.OnGetRfidCard;
import com.jalvelio.agentwebformui.worker.MainStepMap;
import com.jalvelio.agentwebformui.worker.WorkStepMap;
import com.jalvelio.agentwebformui.worker.ZWorker;
import com.uhf.base.UHFManager;
import com.uhf.base.UHFModuleType;

import java.util.Arrays;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class UhfUtil implements UhfInterface {
    public static UhfUtil def = new UhfUtil();

    private UHFManager uhfManager;
    private volatile ReadThread readThread;
    private UHFModuleType initModule = UHFModuleType.SLR_MODULE;
    private volatile boolean isPowerOn = false;
    /**
     * Set from the start of powerOn until its step finishes, so a second powerOn in that window
     * returns at once.
     */
    private boolean isBusy = false;

    @Override
    public void powerOn(MainStepMap mainStepMap) {
        if (isPowerOn) {
            return;
        }
        if (isBusy) {
            return;
        }
        isBusy = true;
        uhfManager = UHFManager.getUHFImplSigleInstance(initModule);
        // Any earlier polling thread is stopped before the new one starts; the new thread idles
        // until isPowerOn becomes true.
        clearReadThread();
        readThread = new ReadThread();
        readThread.start();
        ZWorker.instance.workStepMap(new WorkStepMap() {
            @Override
            public void doSomething(HashMap<String, Object> hashMap) {
                // A powerOff while this step waited cleared the read thread: the module stays off.
                isPowerOn = readThread != null && uhfManager.powerOn();
                Zlog.syso("uhfIsPowerOn:" + isPowerOn);
                isBusy = false;
                setSuccess(isPowerOn);
                if (isPowerOn) {
                    // Power below 30 is raised to 30 and higher values are kept: 25 becomes 30,
                    // while 33 stays 33.
                    int power = uhfManager.powerGet();
                    if (power < 30) {
                        uhfManager.powerSet(30);
                    }
                    int frequencyMode = uhfManager.frequencyModeGetNotFixedFreq();
                    if (frequencyMode != 3) {
                        uhfManager.frequencyModeSet(3);
                    }
                }
            }
        }, mainStepMap);
    }

    public UHFManager getUhfManager() {
        return uhfManager;
    }

    @Override
    public void powerOff() {
        // With no manager loaded yet, only the flag and the polling thread are reset.
        if (uhfManager != null) {
            uhfManager.stopInventory();
            uhfManager.powerOff();
        }
        isPowerOn = false;
        clearReadThread();
    }

    public boolean isPowerOn() {
        return isPowerOn;
    }

    private void clearReadThread() {
        if (readThread != null) {
            readThread.isKeepAlive = false;
            readThread = null;
        }
    }

    @Override
    public boolean startInventoryTag() {
        Zlog.syso("startInventoryTag...");
        // The no-argument form always uses inventory mode 3.
        return startInventoryTag(3);
    }

    /**
     * 按当前模块类型设置盘点模式后开始识别标签
     *
     * @param type 盘点模式
     */
    public boolean startInventoryTag(int type) {
        if (uhfManager == null) {
            return false;
        }
        // initModule picks the mode call here and the module loaded by the next powerOn; changing
        // it does not replace a manager already loaded. A module other than SLR or UM starts
        // inventory without setting a mode.
        switch (initModule) {
            case SLR_MODULE:
                uhfManager.slrInventoryModeSet(type);
                break;
            case UM_MODULE:
                uhfManager.inventoryModelSet(type, false);
                break;
            default:
                break;
        }

        return uhfManager.startInventoryTag();
    }

    public void stopInventoryTag() {
        if (uhfManager != null) {
            uhfManager.stopInventory();
        }
    }

    public UHFModuleType getInitModule() {
        return initModule;
    }

    public void setInitModule(UHFModuleType initModule) {
        this.initModule = initModule;
    }

    /**
     * An inner class, so each poll reads the outer uhfManager and isPowerOn fields as they stand
     * at that moment.
     */
    public class ReadThread extends Thread {
        static final long SLEEP_TIME = 200;
        volatile boolean isKeepAlive = true;

        @Override
        public void run() {
            while (isKeepAlive) {
                logic();
                try {
                    // An interrupt only cuts the pause short; the loop keeps running until
                    // isKeepAlive is false.
                    Thread.sleep(SLEEP_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /* read tags from the module buffer and post their epc */
        private void logic() {
            Zlog.syso("read..logic...uhf:" + String.valueOf(uhfManager));
            if (uhfManager == null || !isPowerOn) {
                return;
            }
            String[] strUII = uhfManager.readTagFromBuffer();
            Zlog.syso("readTag:" + Arrays.toString(strUII));
            // Only results with at least three entries are used, and the EPC is taken from index
            // 1, so for a three-entry result the second entry is posted; at most one tag is posted
            // per poll.
            if (strUII != null && strUII.length > 2) {
                String epcStr = strUII[1];
                if (!TextUtils.isEmpty(epcStr)) {
                    OnGetRfidCard eventBean = new OnGetRfidCard();
                    eventBean.setEpc(epcStr);
                    EventBus.getDefault().post(eventBean);
                }
            }
        }
    }
}
