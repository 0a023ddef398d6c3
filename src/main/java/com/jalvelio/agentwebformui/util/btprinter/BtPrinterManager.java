/*
 * Singleton facade that holds the printer driver currently in use and forwards state and print
 * requests to it. The driver starts as the DS ESC/POS one. conn opens the device picker screen,
 * and onActivityResult reads the chosen MAC and model, swaps in the matching driver singleton and
 * connects it. Results are not returned to callers. They reach listeners as BtPrinterState events
 * on the default EventBus, posted here or by the driver.
 */
package com.jalvelio.agentwebformui.util.btprinter;

import android.app.Activity;
import android.content.Intent;

import com.almevex.btcheckdevice.Zlog;
import com.jalvelio.agentwebformui.activity.BtDeviceActivity;

import org.greenrobot.eventbus.EventBus;

public class BtPrinterManager {
    public static final String KEY_PRINTER_MAC = "mac";
    public static final String KEY_PRINTER_MODEL = "model";
    public static final String PRINTER_MODEL_DS = "dsPrinter";
    public static final String PRINTER_MODEL_JQ = "jqPrinter";
    public static final String PRINTER_MODEL_DS_TL_200 = "dsPrinterTl200";
    public static final int REQUEST_CONN_DS_PRINTER = 3001;
    private static BtPrinterManager instance;
    /**
     * Starts as the DS driver, so state and print calls reach a driver before any device has been
     * picked.
     */
    private BtPrinterInterface btPrinter = DSPrinter.getInstance();

    public static synchronized BtPrinterManager getInstance() {
        if (instance == null) {
            instance = new BtPrinterManager();
        }
        return instance;
    }

    public void state() {
        if (btPrinter == null) {
            EventBus.getDefault().post(new BtPrinterState());
        } else {
            btPrinter.state();
        }
    }

    public void printJsonTask(String json) {
        printJsonTask(json, 1);
    }

    /**
     * The times value is passed to the driver unchanged. Each driver decides how copies are
     * produced.
     */
    public void printJsonTask(String json, int times) {
        Zlog.syso("***" + json + "****,times:" + times);

        if (btPrinter == null) {
            EventBus.getDefault().post(new BtPrinterState());
        } else {
            btPrinter.printJsonTask(json, times);
        }
    }

    /**
     * The request code is what onActivityResult matches on, so the hosting Activity must forward
     * its results here.
     */
    public void conn(Activity activity) {
        Intent intent = new Intent(activity, BtDeviceActivity.class);
        activity.startActivityForResult(intent, REQUEST_CONN_DS_PRINTER);
    }

    /**
     * Only a successful result for REQUEST_CONN_DS_PRINTER is handled. Any other request code or a
     * cancelled pick leaves the driver and its connection as they were.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CONN_DS_PRINTER &&
                resultCode == Activity.RESULT_OK) {
            String mac = data.getStringExtra(KEY_PRINTER_MAC);
            Zlog.syso("mac:" + mac);
            String model = data.getStringExtra(KEY_PRINTER_MODEL);
            // A result without a model extra is treated as a DS printer.
            if (model == null) {
                model = PRINTER_MODEL_DS;
            }
            // an unknown model keeps the currently selected printer
            BtPrinterInterface previous = btPrinter;
            switch (model) {
                case PRINTER_MODEL_DS:
                    btPrinter = DSPrinter.getInstance();
                    break;
                case PRINTER_MODEL_JQ:
                    btPrinter = JiQiangPrinter.getInstance();
                    break;
                case PRINTER_MODEL_DS_TL_200:
                    btPrinter = DSTsplPrinter.getInstance();
                    break;
            }

            // A printer of another model gives up its link first.
            if (previous != null && previous != btPrinter) {
                previous.close();
            }
            // Connects even when the model is unchanged, so picking another device of the same
            // model opens a link to the new MAC.
            btPrinter.connBt(mac);
            Zlog.syso("choosePrinter:" + btPrinter);
        }
    }

    /**
     * Event posted on the EventBus for connection checks and job results. Non-negative codes mean
     * success and negative codes mean a problem.
     */
    public static class BtPrinterState {
        public static final int STATUS_PRINTER_OK = 0;
        public static final int STATUS_PRINTER_TASK_DONE = 1;
        public static final int STATUS_PRINTER_NOT_CONN = -1;
        public static final int STATUS_PRINTER_NO_PAPER = -2;
        public static final int STATUS_PRINTER_OPEN = -3;
        public static final int STATUS_PRINTER_OVER_HEATED = -4;
        public static final int STATUS_PRINTER_LOW_POWER = -7;
        public static final int STATUS_PRINTER_TASK_FAIL = -6;

        /**
         * A state built with the no-argument constructor means not connected. Every not-connected
         * post in these drivers relies on this default.
         */
        public int state = STATUS_PRINTER_NOT_CONN;

        public BtPrinterState() {

        }

        public BtPrinterState(int state) {
            this.state = state;
        }
    }
}
