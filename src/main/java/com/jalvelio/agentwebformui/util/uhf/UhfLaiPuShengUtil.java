/*
 * Runs a UHFRManager-based RFID reader: powerOn resets any earlier session, then a ZWorker step
 * sets power and region and marks the reader connected. startInventoryTag starts a loop on
 * ZWorker's executor that posts every EPC read as an OnGetRfidCard event. The isConn and reader
 * fields tie these steps together, and powerOff closes the manager and stops the loop.
 */
package com.jalvelio.agentwebformui.util.uhf;

import cn.pda.serialport.Tools;

import com.almevex.btcheckdevice.Zlog;
import com.jalvelio.agentwebformui.util.msg.OnGetRfidCard;
import com.jalvelio.agentwebformui.worker.MainStepMap;
import com.jalvelio.agentwebformui.worker.WorkStepMap;
import com.jalvelio.agentwebformui.worker.ZWorker;
import com.handheld.uhfr.UHFRManager;
import com.uhf.api.cls.Reader;

import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class UhfLaiPuShengUtil implements UhfInterface {
    public static UhfLaiPuShengUtil def = new UhfLaiPuShengUtil();

    private UHFRManager uhfrManager = null;

    /**
     * True only after setPower returned MT_OK_ERR; the inventory loop reads tags only while it is
     * set.
     */
    private boolean isConn = false;
    private RunnableWithBool reader;

    @Override
    public void powerOn(MainStepMap mainStepMap) {
        Zlog.syso("chooseLaiPuSheng...");
        // Starting with powerOff closes any open manager and stops a running inventory loop, so
        // each powerOn begins from a freshly fetched instance.
        powerOff();
        if (uhfrManager == null) {
            uhfrManager = UHFRManager.getInstance();
        }
        ZWorker.instance.workStepMap(new WorkStepMap() {
            @Override
            public void doSomething(HashMap<String, Object> hashMap) {
                // powerOff can run between scheduling and execution of this step and null the
                // manager.
                if (uhfrManager == null) {
                    return;
                }
                Reader.READER_ERR err = uhfrManager.setPower(33, 33);
                Zlog.syso("powerOn:" + err);
                // On any other result isConn stays false and setSuccess is not called.
                if (err == Reader.READER_ERR.MT_OK_ERR) {
                    isConn = true;
                    uhfrManager.setRegion(Reader.Region_Conf.RG_NA);
                    setSuccess(isConn);
                }
            }
        }, mainStepMap);
    }

    @Override
    public void powerOff() {
        try {
            Zlog.syso("power.off...");
            isConn = false;
            if (uhfrManager != null) {
                uhfrManager.close();
                uhfrManager = null;
            }
            if (reader != null) {
                reader.isKeepAlive = false;
                reader = null;
            }
        } catch (Exception e) {
            Zlog.strException(e);
        }
    }

    @Override
    public boolean startInventoryTag() {
        // Only one loop runs at a time: the old one sees its flag turn false and exits after its
        // current inventory round.
        if (reader != null) {
            reader.isKeepAlive = false;
            reader = null;
        }
        reader = new RunnableWithBool() {
            @Override
            public void run() {
                Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread thread, Throwable e) {
                        Zlog.strException(e);
                    }
                });
                while (isKeepAlive) {
                    if (isConn) {
                        // Each round inventories with a timer argument of 50 and returns every tag
                        // seen; a tag seen in many rounds is posted each time.
                        List<Reader.TAGINFO> tags = uhfrManager.tagInventoryByTimer((short) 50);
                        Zlog.syso("tags:" + tags);
                        if (tags == null || tags.isEmpty()) {
                            continue;
                        }
                        for (Reader.TAGINFO taginfo : tags) {
                            String epcStr = Tools.Bytes2HexString(taginfo.EpcId, taginfo.EpcId.length);
                            OnGetRfidCard eventBean = new OnGetRfidCard();
                            eventBean.setEpc(epcStr);
                            EventBus.getDefault().post(eventBean);
                        }
                    }
                }
            }
        };
        reader.isKeepAlive = true;
        ZWorker.instance.getExec().execute(reader);
        // Returns the connection state at the moment of the call, not whether any tag was read.
        return isConn;
    }

    public abstract static class RunnableWithBool implements Runnable {
        /**
         * volatile so a false written by powerOff or by a new startInventoryTag on another thread
         * is seen by the running loop.
         */
        public volatile boolean isKeepAlive = false;
    }
}
