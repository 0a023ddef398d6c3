/*
 * Lets a web page build a label-printer job one step at a time and send it as a single batch. Each
 * call to execute handles one action and appends its TSC command bytes to the shared commands
 * list. "start" empties the list, "endCommit" sends it, and the steps in between add to it. The
 * label size stored by "size" sets the pixel limits for later "textBitmap" steps, so "size" should
 * come before them. init starts FSTPrintService, which handles the connection, the device list and
 * the sending.
 */
package com.jalvelio.nxtproject.util.print;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import com.jalvelio.nxtproject.util.StringUtil;
import com.almevex.btcheckdevice.Zlog;
import com.jalvelio.nxtproject.util.service.FSTPrintService;

import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IFeature;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;

import java.util.ArrayList;

import net.posprinter.utils.BitmapToByteData;
import net.posprinter.utils.DataForSendToPrinterTSC;

public class FSTPrinter implements IFeature {
    public static final String ACTION_START_COMMAND = "start";
    public static final String ACTION_CONN_DEVICES = "conn";
    public static final String ACTION_END_AND_COMMIT = "endCommit";
    public static final String ACTION_SET_SIZE = "size";
    public static final String ACTION_SET_GAP_SIZE = "gap";
    public static final String ACTION_INIT = "init";
    public static final String ACTION_CLS = "cls";
    public static final String ACTION_TEXT = "text";
    public static final String ACTION_TEXT_BITMAP = "textBitmap";
    public static final String ACTION_BARCODE = "barCode";
    public static final String ACTION_QRCODE = "qrCode";
    public static final String ACTION_BAR = "bar";
    public static final String ACTION_LIST_DEVICES = "list";
    /**
     * Holds the commands in the order they were added. Only "start" empties it. After "endCommit"
     * sends it, the list keeps its contents, including the print command, until the next "start".
     */
    private ArrayList<byte[]> commands = new ArrayList<>();
    /**
     * Label width and height in millimetres from the last valid "size" call. Both stay 0 until
     * such a call.
     */
    private int widthMM;
    private int heightMM;

    @Override
    public String execute(IWebview iWebview, String action, String[] strings) {
        // Arguments arrive as strings. Any step whose count or integer checks fail adds nothing,
        // and only "text" logs that. Every action, and every unknown action, returns null.
        switch (action) {
            case ACTION_START_COMMAND:
                commands.clear();
                Zlog.i("clear");
                break;
            case ACTION_END_AND_COMMIT:
                // Without a callback id, nothing is appended and nothing is sent.
                if (StringUtil.checkLength(strings, 1)) {
                    final String callBackId = strings[0];
                    // The print command with argument 1 goes last, after all the layout commands
                    // queued since "start".
                    commands.add(DataForSendToPrinterTSC.print(1));
                    // The first Runnable reports "1" with OK to the page and the second reports
                    // "0" with ERROR, both to the same callback id.
                    FSTPrintService.sendCommand(commands, new Runnable() {
                                @Override
                                public void run() {
                                    JSUtil.execCallback(iWebview, callBackId, "1", JSUtil.OK,
                                            false);
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    JSUtil.execCallback(iWebview, callBackId, "0", JSUtil.ERROR,
                                            false);
                                }
                            }
                    );
                }
                break;
            case ACTION_SET_SIZE:
                if (StringUtil.checkLength(strings, 2) && StringUtil.isInt(strings[0]) &&
                        StringUtil.isInt(strings[1])) {
                    // The same two values go into the TSC size command and into widthMM and
                    // heightMM, in the order width then height.
                    commands.add(DataForSendToPrinterTSC.sizeBymm(Integer.valueOf(strings[0]),
                            Integer.valueOf(strings[1])));
                    widthMM = Integer.valueOf(strings[0]);
                    heightMM = Integer.valueOf(strings[1]);
                    Zlog.i("size");
                }
                break;
            case ACTION_SET_GAP_SIZE:
                // Adds a gap command from the two millimetre values, in the order given. Unlike
                // "size", it stores nothing.
                if (StringUtil.checkLength(strings, 2) && StringUtil.isInt(strings[0]) && StringUtil.isInt(strings[1])) {
                    commands.add(DataForSendToPrinterTSC.gapBymm(Integer.valueOf(strings[0]),
                            Integer.valueOf(strings[1])));
                    Zlog.i("gap");
                }
                break;
            case ACTION_INIT:
                break;
            case ACTION_CLS:
                commands.add(DataForSendToPrinterTSC.cls());
                Zlog.i("cls");
                break;
            case ACTION_BAR:
                // Expects four integers, passed straight through in order to the bar command.
                if (StringUtil.checkLength(strings, 4) && StringUtil.isInt(strings[0]) && StringUtil.isInt(strings[1])
                        && StringUtil.isInt(strings[2]) && StringUtil.isInt(strings[3])) {
                    commands.add(DataForSendToPrinterTSC.bar(Integer.valueOf(strings[0]), Integer.valueOf(strings[1]),
                            Integer.valueOf(strings[2]), Integer.valueOf(strings[3]))
                    );
                    Zlog.i("bar...");
                }
                break;
            case ACTION_BARCODE:
                // Indexes 2 and 8 are passed as raw strings without checks. Indexes 0, 1 and 3 to
                // 7 must be integers.
                if (StringUtil.checkLength(strings, 9) && StringUtil.isInt(strings[0]) &&
                        StringUtil.isInt(strings[1])
                        && StringUtil.isInt(strings[3]) && StringUtil.isInt(strings[4])
                        && StringUtil.isInt(strings[5]) && StringUtil.isInt(strings[6])
                        && StringUtil.isInt(strings[7])) {
                    commands.add(DataForSendToPrinterTSC.barCode(Integer.valueOf(strings[0]),
                            Integer.valueOf(strings[1]),
                            strings[2],
                            Integer.valueOf(strings[3]), Integer.valueOf(strings[4]),
                            Integer.valueOf(strings[5]), Integer.valueOf(strings[6]),
                            Integer.valueOf(strings[7]), strings[8]));
                    Zlog.i("barCode.print...");
                }
                break;

            case ACTION_QRCODE:
                // Only indexes 0, 1, 3 and 5 are checked and converted. The other five of the nine
                // arguments are passed to qrCode as strings.
                if (StringUtil.checkLength(strings, 9) && StringUtil.isInt(strings[0]) && StringUtil.isInt(strings[1])
                        && StringUtil.isInt(strings[3]) && StringUtil.isInt(strings[5])
                       ) {
                    commands.add(DataForSendToPrinterTSC.qrCode(Integer.valueOf(strings[0]),
                            Integer.valueOf(strings[1]),
                            strings[2],
                            Integer.valueOf(strings[3]), strings[4],
                            Integer.valueOf(strings[5]), strings[6],
                            strings[7], strings[8]));
                    Zlog.i("qrcode...");
                }
                break;
            case ACTION_TEXT_BITMAP:
                // strings[2] becomes the Paint text size in pixels, and strings[0] and strings[1]
                // become the image position.
                if (StringUtil.checkLength(strings, 4) && StringUtil.isInt(strings[0]) &&
                        StringUtil.isInt(strings[1])
                        && StringUtil.isInt(strings[2])) {
                    //strings=["x","y","bsize","code|content"]
                    Bitmap bitmap = drawText(strings[3], Integer.valueOf(strings[2]));
                    // The text goes to the printer as an image, not in a printer font. The limits
                    // are the label size times 8, so a 40 x 30 mm label gives 320 x 240. Text with
                    // nothing to draw adds no command.
                    if (bitmap != null) {
                        commands.add(DataForSendToPrinterTSC.bitmap(Integer.valueOf(strings[0]),
                                Integer.valueOf(strings[1]), 0, bitmap,
                                BitmapToByteData.BmpType.Dithering, widthMM * 8, heightMM * 8));
                    }
                }
                break;
            case ACTION_TEXT:
                // Seven arguments, with indexes 0, 1, 3, 4 and 5 as integers. The font name and
                // content are passed through as strings.
                if (StringUtil.checkLength(strings, 7) && StringUtil.isInt(strings[0]) && StringUtil.isInt(strings[1])
                        && StringUtil.isInt(strings[3]) && StringUtil.isInt(strings[4])
                        && StringUtil.isInt(strings[5])) {
                    //"text":[x,y,"font",angle,xscale,yscale,"content"],
                    commands.add(DataForSendToPrinterTSC.text(Integer.valueOf(strings[0]),
                            Integer.valueOf(strings[1]),
                            strings[2],
                            Integer.valueOf(strings[3]), Integer.valueOf(strings[4]),
                            Integer.valueOf(strings[5]), strings[6]));
                    Zlog.i("text");
                } else {
                    Zlog.i("text..command...error");
                }
                break;
            case ACTION_CONN_DEVICES:
                //init blue device ;
                if (StringUtil.checkLength(strings, 1)) {
                    final String callbackId = strings[0];
                    FSTPrintService.conn(new Runnable() {
                                @Override
                                public void run() {
                                    JSUtil.execCallback(iWebview, callbackId, "1", JSUtil.OK, false);
                                }
                            },
                            new Runnable() {
                                @Override
                                public void run() {
                                    JSUtil.execCallback(iWebview, callbackId, "0", JSUtil.ERROR,
                                            false);
                                }
                            }
                    );
                }
                break;
            case ACTION_LIST_DEVICES://列表显示选择设备
                // Takes no arguments and adds no command. Device selection is left entirely to
                // FSTPrintService.
                FSTPrintService.startDevicesActivity();
                break;
        }
        return null;
    }


    //把文字转换为bitmap
    public Bitmap drawText(String text, int textSize) {
        // Returns null for null or empty text, so callers must check the result before using it.
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        //创建画笔
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setTextSize(textSize);
        p.setDither(true); // 防抖动
        p.setFilterBitmap(true); // 用来对Bitmap进行滤波处理
        Rect rect = new Rect();
        p.getTextBounds(text, 0, text.length(), rect);
        Paint.FontMetricsInt fontMetrics = p.getFontMetricsInt();
        // The width comes from the ink bounds of this text. The height comes from the font's full
        // top-to-bottom line box, so labels of the same size share one height whatever glyphs they
        // contain.
        int width = rect.width();
        int height = fontMetrics.bottom - fontMetrics.top;
        // Text with no ink, such as spaces only, gives null too.
        if (width == 0) {
            return null;
        }

        // RGB_565 has no alpha channel, so the white fill below gives the background a defined
        // colour before the text is drawn.
        Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bm);
        canvas.drawColor(Color.WHITE);
        Zlog.i("width:" + width + ",height:" + height + ",top:" + fontMetrics.top + ",ascent:" + fontMetrics.ascent +
                ",descent:" + fontMetrics.descent + ",bottom:" + fontMetrics.bottom);
        // The baseline sits at height - bottom, which equals -top, so the line box starts at y 0.
        // With top -30 and bottom 8, the height is 38 and the baseline is at 30.
        // Shifted left by the ink's left edge, so the ink starts at x 0 and ends at the width.
        canvas.drawText(text, -rect.left, height - fontMetrics.bottom, p);
        return bm;
    }

    @Override
    public void init(AbsMgr absMgr, String s) {
        //初始化时，启动蓝牙服务
        final Intent intent = new Intent(absMgr.getContext(), FSTPrintService.class);
        // Uses the manager's context to start FSTPrintService as soon as the feature loads.
        // dispose does not stop it.
        absMgr.getContext().startService(intent);
    }

    @Override
    public void dispose(String s) {

    }
}
