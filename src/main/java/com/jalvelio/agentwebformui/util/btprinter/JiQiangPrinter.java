/*
 * Drives a JQPrinter Bluetooth printer (model JLP351) through one shared instance, running
 * connection, status and print work as steps handed to ZWorker and reporting each outcome as a
 * BtPrinterManager.BtPrinterState posted on the default EventBus. connBt opens the link by MAC
 * address, state reads the printer's flags, and printJsonTask turns a JSON array of command, text,
 * newLine, barCode and qrCode entries into ESC output. The isWorking flag lets only one print job
 * be submitted at a time, while isConn and close act on the JQPrinter directly.
 */
package com.jalvelio.agentwebformui.util.btprinter;

import com.jalvelio.agentwebformui.util.GsonUtil;
import com.jalvelio.agentwebformui.worker.WorkStepMap;
import com.jalvelio.agentwebformui.worker.ZWorker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.almevex.jqprinter.JQPrinter;
import com.almevex.jqprinter.Printer_define;
import com.almevex.jqprinter.esc.Barcode;
import com.almevex.jqprinter.esc.ESC;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class JiQiangPrinter implements BtPrinterInterface {
    private static JiQiangPrinter instance;
    private JQPrinter jqPrinter;

    /**
     * Set when a print job is accepted and cleared when its step ends, including the not-connected
     * early exit; while it is set, further printJsonTask calls return without posting anything.
     */
    private boolean isWorking = false;

    private JiQiangPrinter() {
        jqPrinter = new JQPrinter(Printer_define.PRINTER_MODEL.JLP351);
    }

    /**
     * Lazily creates the single instance; synchronized so two first callers cannot build two
     * JQPrinter objects.
     */
    public static synchronized JiQiangPrinter getInstance() {
        if (instance == null) {
            instance = new JiQiangPrinter();
        }
        return instance;
    }

    @Override
    public void state() {
        // When the link is closed the status query is skipped, and a state built with the
        // no-argument constructor is posted at once.
        if (jqPrinter.isOpen) {
            ZWorker.instance.workStepMap(new WorkStepMap() {
                @Override
                public void doSomething(HashMap<String, Object> hashMap) {
                    // getPrinterState refreshes the flags read below; if it returns false, no
                    // event is posted at all.
                    boolean isSuccess = jqPrinter.getPrinterState(3000);
                    if (isSuccess) {
                        // Flags are checked in a fixed priority and only the first match is
                        // reported, so a printer with a low battery and no paper reports
                        // LOW_POWER; NOT_CONN remains only when no flag matches and isOpen has
                        // turned false.
                        int printerState = BtPrinterManager.BtPrinterState.STATUS_PRINTER_NOT_CONN;
                        if (jqPrinter.isBatteryLow) {
                            printerState = BtPrinterManager.BtPrinterState.STATUS_PRINTER_LOW_POWER;
                        } else if (jqPrinter.isNoPaper) {
                            printerState = BtPrinterManager.BtPrinterState.STATUS_PRINTER_NO_PAPER;
                        } else if (jqPrinter.isCoverOpen) {
                            printerState = BtPrinterManager.BtPrinterState.STATUS_PRINTER_OPEN;
                        } else if (jqPrinter.isOverHeat) {
                            printerState = BtPrinterManager.BtPrinterState.STATUS_PRINTER_OVER_HEATED;
                        } else if (jqPrinter.isOpen) {
                            printerState = BtPrinterManager.BtPrinterState.STATUS_PRINTER_OK;
                        }
                        EventBus.getDefault().post(new BtPrinterManager.BtPrinterState(printerState));
                    }
                }
            });
        } else {
            EventBus.getDefault().post(new BtPrinterManager.BtPrinterState());
        }
    }

    @Override
    public void printJsonTask(final String json) {
        printJsonTask(json, 1);
    }

    @Override
    public void printJsonTask(final String json, final int times) {
        // Overlapping calls are dropped, not queued: the second json is discarded with no event.
        if (isWorking) {
            return;
        }
        isWorking = true;
        ZWorker.instance.workStepMap(new WorkStepMap() {
            @Override
            public void doSomething(HashMap<String, Object> hashMap) {
                BtPrinterManager.BtPrinterState btPrinterState;
                // The connection is checked when the step runs, not when the job was submitted.
                if (!isConn()) {
                    EventBus.getDefault().post(new BtPrinterManager.BtPrinterState());
                    isWorking = false;
                    return;
                }
                jqPrinter.wakeUp();
                JsonElement jsonElement;
                try {
                    jsonElement = GsonUtil.jsonParser.parse(json);
                } catch (JsonParseException e) {
                    // Malformed JSON prints nothing and the job ends as failed.
                    jsonElement = JsonNull.INSTANCE;
                }
                boolean isMakeSuccess = false;
                // Each pass prints one copy; a times of 0 prints nothing and posts TASK_FAIL
                // because isMakeSuccess stays false.
                for (int i = 0; i < times; i++) {
                    //每份开始时左对齐，普通字高，不放大
                    Printer_define.ALIGN align = Printer_define.ALIGN.LEFT;
                    ESC.FONT_HEIGHT height = ESC.FONT_HEIGHT.x24;
                    // A parsed value that is not an array, including the JsonNull from bad input,
                    // prints no content but still gets the feedRightMark call below.
                    if (jsonElement.isJsonArray()) {
                        JsonArray jsonArray = jsonElement.getAsJsonArray();
                        for (int j = 0; j < jsonArray.size(); j++) {
                            // An element that is not an object prints nothing.
                            if (!jsonArray.get(j).isJsonObject()) {
                                continue;
                            }
                            JsonObject jsonObject = jsonArray.get(j).getAsJsonObject();
                            // Keys are tested in this order, so an object holding both text and
                            // newLine prints only the text.
                            if (jsonObject.has("command")) {
                                String command = jsonObject.get("command").getAsString();
                                System.out.println("command:" + command);
                                // The command string is first mapped to a code and the code then
                                // applied; an unknown command leaves cmd at -1 and changes neither
                                // align nor height. Settings last for the rest of the current
                                // copy.
                                int cmd = -1;
                                switch (command) {
                                    case "doubleSize":
                                        cmd = 0;
                                        break;
                                    case "normalSize":
                                        cmd = 1;
                                        break;
                                    case "left":
                                        cmd = 2;
                                        break;
                                    case "center":
                                        cmd = 3;
                                        break;
                                    case "right":
                                        cmd = 4;
                                        break;
                                }
                                switch (cmd) {
                                    case 0:
                                        // doubleSize changes only the font height (x48 against
                                        // x24); the enlargement passed to printOut stays NORMAL.
                                        height = ESC.FONT_HEIGHT.x48;
                                        break;
                                    case 1:
                                        height = ESC.FONT_HEIGHT.x24;
                                        break;
                                    case 2:
                                        align = Printer_define.ALIGN.LEFT;
                                        break;
                                    case 3:
                                        align = Printer_define.ALIGN.CENTER;
                                        break;
                                    case 4:
                                        align = Printer_define.ALIGN.RIGHT;
                                        break;
                                }
                            } else if (jsonObject.has("text")) {
                                jqPrinter.esc.text.printOut(align, height, false,
                                        ESC.TEXT_ENLARGE.NORMAL, jsonObject.get("text")
                                                .getAsString());
                            } else if (jsonObject.has("newLine")) {
                                int line = jsonObject.get("newLine").getAsInt();
                                // newLine N feeds N-1 lines, so "newLine": 3 feeds 2. A value of 0
                                // feeds nothing and leaves isMakeSuccess unchanged.
                                if (line != 0) {
                                    // isMakeSuccess holds only the result of the last non-zero
                                    // newLine of the last copy; text, barcodes and QR codes do not
                                    // affect it, so a job with no newLine entry ends as TASK_FAIL.
                                    isMakeSuccess = jqPrinter.esc.feedLines(line - 1);
                                }
                            } else if (jsonObject.has("barCode")) {
                                String barCode = jsonObject.get("barCode").getAsString();
                                // Code128 with automatic code choice, unit x3, height 56 and the
                                // readable text below in 8x16 ASCII, placed with the current
                                // alignment.
                                jqPrinter.esc.barcode.code128_auto_printOut(align, ESC.BAR_UNIT.x3, 56, ESC.BAR_TEXT_POS.BOTTOM, ESC.BAR_TEXT_SIZE.ASCII_8x16, barCode);
                            } else if (jsonObject.has("qrCode")) {
                                // The QR code is set up through the barcode object's own
                                // alignment, unit and 2D type before printing.
                                jqPrinter.esc.barcode.setAlign(align);
                                jqPrinter.esc.barcode.setUnit(ESC.BAR_UNIT.x3);
                                jqPrinter.esc.barcode.barcode2D_SetType(Barcode.ESC_BAR_2D.QRCODE);
                                String qrCode = jsonObject.get("qrCode").getAsString();
                                jqPrinter.esc.barcode.barcode2D_QRCode((byte) 0, (byte) 2, qrCode);
                            }
                        }
                    }
                    // Runs once after every copy, even when the copy printed nothing.
                    jqPrinter.feedRightMark();
                }
                btPrinterState = new BtPrinterManager.BtPrinterState();
                btPrinterState.state = isMakeSuccess ? BtPrinterManager.BtPrinterState.STATUS_PRINTER_TASK_DONE : BtPrinterManager.BtPrinterState.STATUS_PRINTER_TASK_FAIL;
                EventBus.getDefault().post(btPrinterState);
                // Cleared only after the result event is posted, so a new job is accepted from
                // then on.
                isWorking = false;
            }
        });
    }

    @Override
    public void connBt(final String mac) {
        ZWorker.instance.workStepMap(new WorkStepMap() {
            @Override
            public void doSomething(HashMap<String, Object> hashMap) {
                // The boolean from open maps straight to OK or NOT_CONN; no status query follows
                // the connection.
                boolean open = jqPrinter.open(mac);
                EventBus.getDefault().post(new BtPrinterManager.BtPrinterState(open ? BtPrinterManager.BtPrinterState.STATUS_PRINTER_OK : BtPrinterManager.BtPrinterState.STATUS_PRINTER_NOT_CONN));
            }
        });
    }

    @Override
    public boolean isConn() {
        // Reflects only whether the link is open, not paper, cover or battery state.
        return jqPrinter.isOpen;
    }

    @Override
    public void close() {
        jqPrinter.close();
    }
}
