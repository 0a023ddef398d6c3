package com.fendario.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;

import com.fendario.print.PrintCommands.TSPL;
import com.fendario.print.Transmission.BluetoothPipe;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.IOException;
import java.util.Collections;

/**
 * A label printer over Bluetooth: draws a label on a bitmap and prints it as TSPL. The link is
 * reported through the Handler as a message with the given what and arg1 3 (connected) or 0
 * (disconnected or failed).
 */
public class SmartPrint {
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 3;
    public static final int DEVICE_BT = 1;
    /** Printer resolution: 8 dots a millimetre (203 dpi). */
    private static final int DOTS_PER_MM = 8;

    private final Handler handler;
    private final int what;
    private BluetoothPipe pipe;
    private TSPL tspl;
    private Bitmap bitmap;
    private Canvas canvas;
    private final Paint paint = new Paint();

    public SmartPrint(Context context, Handler handler, int what) {
        this.handler = handler;
        this.what = what;
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(false);
    }

    private void report(int state) {
        handler.obtainMessage(what, state, 0).sendToTarget();
    }

    /** Connects, off the calling thread, to the printer chosen in DeviceListActivity. */
    public void DSLinkBT() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothPipe linked = new BluetoothPipe(DeviceListActivity.address);
                    synchronized (SmartPrint.this) {
                        pipe = linked;
                        tspl = new TSPL(linked);
                    }
                    report(STATE_CONNECTED);
                } catch (IOException | IllegalArgumentException e) {
                    report(STATE_DISCONNECTED);
                }
            }
        }).start();
    }

    public synchronized void DSCloseBT() {
        if (pipe != null) {
            pipe.close();
            pipe = null;
            tspl = null;
            report(STATE_DISCONNECTED);
        }
    }

    /** Starts a white canvas of w by h dots. */
    public boolean DSDrawBegin(int w, int h, Bitmap.Config config) {
        if (w <= 0 || h <= 0) {
            return false;
        }
        bitmap = Bitmap.createBitmap(w, h, config);
        canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        paint.setTextSize(23);
        paint.setFakeBoldText(false);
        paint.setUnderlineText(false);
        return true;
    }

    /** Text size in dots, bold, underline. */
    public boolean DSSetDrawTextStyle(int size, boolean bold, boolean underline) {
        paint.setTextSize(size);
        paint.setFakeBoldText(bold);
        paint.setUnderlineText(underline);
        return canvas != null;
    }

    /** Draws the text with its top left corner at x, y. */
    public boolean DSDrawText(int x, int y, String text) {
        if (canvas == null || text == null) {
            return false;
        }
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(text, x, y - paint.ascent(), paint);
        return true;
    }

    public Bitmap DSDrawEnd() {
        Bitmap drawn = bitmap;
        bitmap = null;
        canvas = null;
        return drawn;
    }

    /** A CODE128 barcode filling width by height dots at x, y. */
    public boolean DSDrawCode128(int x, int y, int width, int height, String text) {
        try {
            return drawMatrix(x, y, new Code128Writer().encode(text, BarcodeFormat.CODE_128, width, height));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** A QR code of size by size dots at x, y. */
    public boolean DSDrawQRCode(int x, int y, int size, String text) {
        try {
            return drawMatrix(x, y, new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size,
                    Collections.singletonMap(EncodeHintType.MARGIN, 0)));
        } catch (WriterException | IllegalArgumentException e) {
            return false;
        }
    }

    private boolean drawMatrix(int x, int y, BitMatrix matrix) {
        if (canvas == null) {
            return false;
        }
        paint.setStyle(Paint.Style.FILL);
        for (int row = 0; row < matrix.getHeight(); row++) {
            for (int column = 0; column < matrix.getWidth(); column++) {
                if (matrix.get(column, row)) {
                    canvas.drawRect(x + column, y + row, x + column + 1, y + row + 1, paint);
                }
            }
        }
        return true;
    }

    /** A line w dots wide. */
    public boolean DSDrawLine(int x1, int y1, int x2, int y2, int w) {
        if (canvas == null) {
            return false;
        }
        paint.setStrokeWidth(w);
        canvas.drawLine(x1, y1, x2, y2, paint);
        return true;
    }

    /** The label size; unit 0 is inches, 1 millimetres, 2 dots. */
    public synchronized boolean DSTSPLSetSize(int unit, int width, int height) {
        int scale = unit == 0 ? 203 : unit == 1 ? DOTS_PER_MM : 1;
        return tspl != null && tspl.setSize(width * scale, height * scale);
    }

    public synchronized boolean DSTSPLSetCLS() {
        return tspl != null && tspl.setLabelStart();
    }

    public synchronized boolean DSTSPLPrintBitmap(int x, int y, int mode, Bitmap bitmap, Bitmap.Config config) {
        return tspl != null && bitmap != null && tspl.printBitmap(x, y, mode, bitmap);
    }

    /** PRINT m,n: m label sets, n copies of each. */
    public synchronized boolean DSTSPLSetPrint(int m, int n) {
        return tspl != null && tspl.setLabelEnd(m, n);
    }

    /** 1 while linked over Bluetooth, else 0. */
    public synchronized int getDevice() {
        return pipe != null ? DEVICE_BT : 0;
    }

    public synchronized boolean Send_BT(byte[] data) {
        return pipe != null && pipe.send(data, 0, data.length);
    }

    /** Sends over the printer's current link. */
    public boolean Print_Send(byte[] data) {
        return Send_BT(data);
    }

    /** Ends a Bluetooth job; the writes are already done. */
    public synchronized boolean BT_done() {
        return pipe != null;
    }
}
