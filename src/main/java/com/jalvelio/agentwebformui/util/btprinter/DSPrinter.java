/*
 * ESC/POS receipt driver, kept as a singleton, that talks to the printer over a Bluetooth pipe.
 * connBt and printJsonTask both run their work on the ZWorker worker rather than on the caller's
 * thread, and both post their outcome as BtPrinterState events. A print job is a JSON array of
 * instruction objects. Each instruction is applied to the ESC/POS stream in order, once per copy.
 * The job counts as done only if its last line feed reports success. The isWorking flag lets only
 * one job wait or run at a time.
 */
package com.jalvelio.agentwebformui.util.btprinter;

import com.fendario.print.PrintCommands.ESCPOS;
import com.fendario.print.Transmission.BluetoothPipe;
import com.fendario.print.Transmission.Pipe;
import com.jalvelio.agentwebformui.util.GsonUtil;
import com.jalvelio.agentwebformui.worker.WorkStepMap;
import com.jalvelio.agentwebformui.worker.ZWorker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class DSPrinter implements BtPrinterInterface {
    public static DSPrinter instance;
    private ESCPOS escpos;
    private Pipe pipe;
    /**
     * Set when a job is queued and cleared when it finishes or finds no connection. While it is
     * true, further print calls return at once and post nothing.
     */
    private boolean isWorking = false;

    private DSPrinter() {

    }

    public static synchronized DSPrinter getInstance() {
        if (instance == null) {
            instance = new DSPrinter();
        }
        return instance;
    }

    @Override
    public boolean isConn() {
        // Needs both the pipe and the command writer built on it. Either being null counts as
        // disconnected.
        return pipe != null && escpos != null && pipe.isConnected();
    }

    @Override
    public void close() {
        // Clearing escpos first makes isConn false even if the pipe is still open.
        escpos = null;
        if (pipe != null) {
            pipe.close();
            pipe = null;
        }
    }

    @Override
    public void connBt(final String mac) {
        ZWorker.instance.workStepMap(new WorkStepMap() {
            @Override
            public void doSomething(HashMap<String, Object> value) {
                try {
                    // On IOException no event is posted, so listeners get no reply for a failed
                    // connect.
                    pipe = new BluetoothPipe(mac);
                    escpos = new ESCPOS(pipe);
                    EventBus.getDefault().post(new BtPrinterManager.BtPrinterState(BtPrinterManager.BtPrinterState.STATUS_PRINTER_OK));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void printJsonTask(String json) {
        printJsonTask(json, 1);
    }

    @Override
    public void printJsonTask(final String json, final int times) {
        // A job sent while another is in progress is dropped, not queued.
        if (isWorking) {
            return;
        }
        isWorking = true;
        ZWorker.instance.workStepMap(new WorkStepMap() {
            @Override
            public void doSomething(HashMap<String, Object> value) {
                // A missing link posts the default not-connected state and releases the busy flag,
                // so a later job can run.
                if (!isConn()) {
                    EventBus.getDefault().post(new BtPrinterManager.BtPrinterState());
                    isWorking = false;
                    return;
                }

                // only line feeds report the print result
                boolean isMakeSuccess = false;
                JsonElement definitionElement;
                try {
                    definitionElement = GsonUtil.jsonParser.parse(json);
                } catch (JsonParseException e) {
                    // Malformed JSON prints nothing and the job ends as failed.
                    definitionElement = JsonNull.INSTANCE;
                }
                // Each copy replays the whole array and then feeds the paper position. Example:
                // with [text, newLine 0] and times 2, the text prints twice and the result comes
                // from the second copy's line feed. A valid JSON value that is not an array prints
                // nothing and ends as failed.
                for (int i = 0; i < times; i++) {
                    if (definitionElement.isJsonArray()) {
                        JsonArray jsonArray = definitionElement.getAsJsonArray();
                        for (int k = 0; k < jsonArray.size(); k++) {
                            // Each element must be an object. The first key found, in the order
                            // command, text, newLine, barCode, qrCode, decides what it does.
                            // An element that is not an object prints nothing.
                            if (!jsonArray.get(k).isJsonObject()) {
                                continue;
                            }
                            JsonObject jsonObject = jsonArray.get(k).getAsJsonObject();
                            if (jsonObject.has("command")) {
                                String command = jsonObject.get("command").getAsString();
                                System.out.println("command:" + command);
                                // Command names not listed here are ignored.
                                switch (command) {
                                    case "normalSize":
                                        escpos.setCharacterSize(0, 0);
                                        break;
                                    case "doubleSize":
                                        escpos.setCharacterSize(1, 1);
                                        break;
                                    case "center":
                                        escpos.setJustification((byte) 1);
                                        break;
                                    case "left":
                                        escpos.setJustification((byte) 0);
                                        break;
                                    case "right":
                                        escpos.setJustification((byte) 2);
                                        break;
                                }
                            } else if (jsonObject.has("text")) {
                                String text = jsonObject.get("text").getAsString();
                                escpos.printText(text);
                            } else if (jsonObject.has("newLine")) {
                                int newLine = jsonObject.get("newLine").getAsInt();
                                // A newLine of 0 sends a single line feed, and any other value
                                // feeds that many lines.
                                if (newLine == 0) {
                                    isMakeSuccess = escpos.printLineFeed();
                                } else {
                                    isMakeSuccess = escpos.printFeedLines(newLine);
                                }
                            } else if (jsonObject.has("barCode")) {
                                String barCode = jsonObject.get("barCode").getAsString();
                                escpos.printCode128('b', barCode);
                            } else if (jsonObject.has("qrCode")) {
                                String qrCode = jsonObject.get("qrCode").getAsString();
                                escpos.printQRCode(qrCode);
                            }
                        }
                    }
                    escpos.feedPrintPosition();
                }

                // A job without any newLine instruction always reports TASK_FAIL, even when its
                // text printed.
                BtPrinterManager.BtPrinterState state = new BtPrinterManager.BtPrinterState();
                state.state = isMakeSuccess ? BtPrinterManager.BtPrinterState.STATUS_PRINTER_TASK_DONE : BtPrinterManager.BtPrinterState.STATUS_PRINTER_TASK_FAIL;
                EventBus.getDefault().post(state);
                isWorking = false;
            }
        });
    }

    @Override
    public void state() {
        BtPrinterManager.BtPrinterState state = new BtPrinterManager.BtPrinterState();
        // Reports only connected or not connected. Paper, cover and heat codes are never produced
        // here.
        if (isConn()) {
            state.state = BtPrinterManager.BtPrinterState.STATUS_PRINTER_OK;
        }
        EventBus.getDefault().post(state);
    }
}
