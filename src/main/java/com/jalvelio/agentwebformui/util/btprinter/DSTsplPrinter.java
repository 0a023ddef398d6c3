/*
 * TSPL label driver, kept as a singleton, that talks to the printer over a Bluetooth pipe. It
 * reads the same JSON instruction arrays as the ESC/POS driver, but lays them out on a single
 * label. A first pass turns text, barcode and QR entries into TsplCommander records and tracks a
 * running Y position. That final Y becomes the label height. A second pass draws the records, and
 * the label end sends the copy count and gives the job result. Every print call queues a job on
 * the ZWorker worker. None is dropped.
 */
package com.jalvelio.agentwebformui.util.btprinter;

import com.fendario.print.PrintCommands.TSPL;
import com.fendario.print.Transmission.BluetoothPipe;
import com.fendario.print.Transmission.Pipe;
import com.almevex.btcheckdevice.Zlog;
import com.jalvelio.agentwebformui.util.GsonUtil;
import com.jalvelio.agentwebformui.worker.WorkStepMap;
import com.jalvelio.agentwebformui.worker.ZWorker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class DSTsplPrinter implements BtPrinterInterface {
    private static DSTsplPrinter instance;
    /**
     * Y step for one newLine at normal size. It doubles under doubleSize.
     */
    private int lineHeight = 32;
    /**
     * Label width passed to setSize. Every element is drawn at x 0 within it.
     */
    private int paperMaxWidth = 560;
    /**
     * Used both as the drawn barcode height and as the Y step after a barcode, so later elements
     * start below it.
     */
    private int barCodeHeight = 80;
    /**
     * Y step after a QR code. The QR is drawn with a fixed cell size, so its real height is not
     * taken from this field.
     */
    private int qrCodeHeight = 160;
    private TSPL tspl;
    private Pipe pipe;
    private boolean isWorking;

    private DSTsplPrinter() {

    }

    public static synchronized DSTsplPrinter getInstance() {
        if (instance == null) {
            instance = new DSTsplPrinter();
        }
        return instance;
    }

    @Override
    public boolean isConn() {
        return pipe != null && tspl != null && pipe.isConnected();
    }

    @Override
    public void state() {
        BtPrinterManager.BtPrinterState state = new BtPrinterManager.BtPrinterState();
        if (isConn()) {
            state.state = BtPrinterManager.BtPrinterState.STATUS_PRINTER_OK;
        }
        EventBus.getDefault().post(state);
    }

    @Override
    public void printJsonTask(String json) {
        printJsonTask(json, 1);
    }

    @Override
    public void printJsonTask(final String json, final int times) {
        ZWorker.instance.workStepMap(new WorkStepMap() {
            @Override
            public void doSomething(HashMap<String, Object> value) {
                if (!isConn()) {
                    EventBus.getDefault().post(new BtPrinterManager.BtPrinterState());
                    isWorking = false;
                    return;
                }

                boolean isMakeSuccess = inWorkThreadPrint(json, times);

                BtPrinterManager.BtPrinterState state = new BtPrinterManager.BtPrinterState();
                state.state = isMakeSuccess ? BtPrinterManager.BtPrinterState.STATUS_PRINTER_TASK_DONE : BtPrinterManager.BtPrinterState.STATUS_PRINTER_TASK_FAIL;
                EventBus.getDefault().post(state);
                isWorking = false;
            }
        });
    }

    /**
     * Layout and drawing are split because setSize must be sent with the full label height before
     * any element is drawn. That height is only known once every instruction has been read.
     */
    private boolean inWorkThreadPrint(String json, int times) {
        JsonElement definitionElement;
        try {
            definitionElement = GsonUtil.jsonParser.parse(json);
        } catch (JsonParseException e) {
            // Malformed JSON prints nothing and the job ends as failed.
            definitionElement = JsonNull.INSTANCE;
        }

        int curYPosition = 0;// 当前纵向坐标位
        // Set by doubleSize and cleared by normalSize. It affects the scale of later text and the
        // height of later newLines.
        boolean isLarge = false;
        int areaSpace = paperMaxWidth;
        ArrayList<TsplCommander> commanders = new ArrayList<>();
        if (definitionElement.isJsonArray()) {
            JsonArray jsonArray = definitionElement.getAsJsonArray();
            for (int k = 0; k < jsonArray.size(); k++) {
                // An element that is not an object prints nothing.
                if (!jsonArray.get(k).isJsonObject()) {
                    continue;
                }
                JsonObject jsonObject = jsonArray.get(k).getAsJsonObject();
                if (jsonObject.has("command")) {
                    String command = jsonObject.get("command").getAsString();
                    System.out.println("command:" + command);
                    switch (command) {
                        case "normalSize":
                            isLarge = false;
                            break;
                        case "doubleSize":
                            isLarge = true;
                            break;
                        // Alignment commands are accepted but change nothing. Every element stays
                        // at x 0.
                        case "center":
                            break;
                        case "left":
                            break;
                        case "right":
                            break;
                    }
                } else if (jsonObject.has("text")) {
                    String text = jsonObject.get("text").getAsString();
                    // Text does not move Y. Without a newLine after it, the next element is drawn
                    // at the same height.
                    commanders.add(new TsplCommander(TsplCommander.Type.TEXT, text, 0, curYPosition, isLarge ? 2 : 1, isLarge ? 2 : 1));
                } else if (jsonObject.has("newLine")) {
                    int newLine = jsonObject.get("newLine").getAsInt();
                    // Example: at normal size a newLine of 0 or 1 adds 32 and a newLine of 3 adds
                    // 96. Under doubleSize the step is 64, so a newLine of 3 adds 192.
                    int thisLineHeight = lineHeight;
                    if (isLarge) {
                        thisLineHeight += lineHeight;
                    }
                    if (newLine != 0) {
                        thisLineHeight *= newLine;
                    }
                    curYPosition += thisLineHeight;
                } else if (jsonObject.has("barCode")) {
                    String barCode = jsonObject.get("barCode").getAsString();
                    // Draws the code at the current Y, then moves down by the barcode height, so
                    // the code lies inside the label. Example: at Y 96 the code spans 96 to 176.
                    commanders.add(new TsplCommander(TsplCommander.Type.BARCODE, barCode, 0,
                            curYPosition, 1, 1));
                    curYPosition += barCodeHeight;
                } else if (jsonObject.has("qrCode")) {
                    String qrCode = jsonObject.get("qrCode").getAsString();
                    // Same rule with a height of 160. Example: at Y 64 the code spans 64 to 224.
                    commanders.add(new TsplCommander(TsplCommander.Type.QRCODE, qrCode, 0,
                            curYPosition, 1, 1));
                    curYPosition += qrCodeHeight;
                }
            }
        }

        tspl.setLabelStart();
        // The label height is the final Y. Example: text, newLine 0, then a barcode gives 32 + 80
        // = 112. A job with no newLine, barcode or QR gives a height of 0.
        tspl.setSize(areaSpace, curYPosition);

        // Records are drawn in the order the JSON listed them.
        for (TsplCommander commander : commanders) {
            switch (commander.type) {
                case TEXT: {
                    tspl.printText(commander.x, commander.y,
                            0, commander.scaleX, commander.scaleY, commander.text);
                    break;
                }

                case BARCODE: {
                    tspl.printCode128(commander.x, commander.y,
                            barCodeHeight, true, 0,
                            2, 2,
                            commander.text);
                    break;
                }

                case QRCODE: {
                    Zlog.syso("commander:" + commander);
                    tspl.printQRCode(commander.x, commander.y,
                            "M", 3, commander.text);
                    break;
                }
            }
        }
        // The copy count goes to the printer with the label end, so the layout is built once for
        // any number of copies. The job result is this call's return value.
        boolean isMakeSuccess = tspl.setLabelEnd(times);
        tspl.setCut();
        return isMakeSuccess;
    }

    @Override
    public void connBt(final String mac) {
        ZWorker.instance.workStepMap(new WorkStepMap() {
            @Override
            public void doSomething(HashMap<String, Object> map) {
                try {
                    pipe = new BluetoothPipe(mac);
                    tspl = new TSPL(pipe);
                    EventBus.getDefault().post(new BtPrinterManager.BtPrinterState(BtPrinterManager.BtPrinterState.STATUS_PRINTER_OK));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void close() {
        tspl = null;
        if (pipe != null) {
            pipe.close();
            pipe = null;
        }
    }

    /**
     * One drawable element saved during layout. Its text is the string to print or to encode,
     * placed at x and y with the given scales.
     */
    public static class TsplCommander {
        public Type type = Type.TEXT;
        public String text;
        public int x;
        public int y;
        public int scaleX;
        public int scaleY;

        public TsplCommander(Type type, String text, int x, int y, int scaleX, int scaleY) {
            this.type = type;
            this.text = text;
            this.x = x;
            this.y = y;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
        }

        @Override
        public String toString() {
            return "TsplCommander{" +
                    "type=" + type +
                    ", text='" + text + '\'' +
                    ", x=" + x +
                    ", y=" + y +
                    ", scaleX=" + scaleX +
                    ", scaleY=" + scaleY +
                    '}';
        }

        public enum Type {TEXT, BARCODE, QRCODE}
    }

}
