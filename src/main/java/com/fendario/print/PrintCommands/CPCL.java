/*
 * Builds CPCL printer commands as text lines ending in CRLF, converts each with gbkBytes and
 * passes the bytes to Print_Send from the Print base class, returning whether that send succeeded.
 * Callers frame a label by sending setLabelStart first, then text, barcode, QR, alignment, width
 * or bitmap commands, and setLabelEnd last. Nothing here enforces or tracks that order, and no
 * state is kept between calls. Bitmaps are reduced to one bit per dot, packed eight dots to a
 * byte, and sent as uppercase hex inside a single EG command.
 */
package com.fendario.print.PrintCommands;

import android.graphics.Bitmap;
import android.util.Log;

import com.fendario.print.Transmission.Pipe;
import com.fendario.print.Utils.LogUtils;

public final class CPCL extends Print {
    public CPCL(final Pipe printTransmission) {
        super(printTransmission);
    }

    /**
     * 标签指令开始
     */
    public boolean setLabelStart(int run, int watchdog) {
        LogUtils.SetDsLog(String.format("setLabelStart "),LogUtils.isSetLog());
        // The two arguments follow the fixed "0 200 200" fields in the order given, so
        // setLabelStart(400, 1) sends "! 0 200 200 400 1\r\n".
        String str = "! 0 200 200 " + run + " " + watchdog + "\r\n";
        boolean sendok = Print_Send(gbkBytes(str));
        LogUtils.SetDsLog("setLabelStart 退出 发送结果:" + sendok, LogUtils.isSetLog());
        return sendok;
    }

    /**
     * 标签指令结束
     */
    public boolean setLabelEnd() {
        LogUtils.SetDsLog(String.format("setLabelEnd "),LogUtils.isSetLog());
        boolean sendok;
        byte[] tmp = gbkBytes("PRINT\r\n");
        Log.d("PrintDebug", "PRINT");
        sendok = Print_Send(tmp);
        LogUtils.SetDsLog("setLabelEnd 退出 发送结果:" + sendok, LogUtils.isSetLog());
        return sendok;
    }

    /**
     * 设置文本是否下划线
     *
     * @param ison 是否下划线
     */
    public boolean setUnderline(boolean ison) {
        String tmp = ison ? "UNDERLINE ON" : "UNDERLINE OFF";
        LogUtils.SetDsLog(String.format("setUnderline "),LogUtils.isSetLog());
        boolean sendok = Print_Send(gbkBytes(tmp + "\r\n"));
        LogUtils.SetDsLog("setUnderline 退出 发送结果:" + sendok, LogUtils.isSetLog());
        return sendok;
    }

    /**
     * 进纸
     */
    public boolean formFeed() {
        byte[] tmp;
        boolean sendok;
        String str = "FORM\r\n";
        tmp = gbkBytes(str);
        Log.d("PrintDebug", "FORM");
        sendok = Print_Send(tmp);
        return sendok;
    }

    /**
     * 打印文本
     *
     * @param xPos        文本X坐标
     * @param yPos        文本Y坐标
     * @param rotate      文本旋转角度
     * @param font        字体
     * @param scale       字体放大倍数
     * @param displayData 要打印的文本数据
     */
    public boolean printText(final int xPos, final int yPos, final int rotate, final int font, final int scale, final String displayData) {
        byte[] tmp;
        boolean sendok;
        LogUtils.SetDsLog(String.format("printText x,y,direction,font,size,text:%d,%d,%d,%d,%d,%s ", xPos, yPos, rotate, font, scale, displayData),LogUtils.isSetLog());

        String str = "";
        // Only exactly 90, 180 or 270 select a rotated TEXT variant; any other value, including 0,
        // 360 or a negative number, falls back to plain TEXT.
        switch (rotate) {
            case 90:
                str = "TEXT90 ";
                break;
            case 180:
                str = "TEXT180 ";
                break;
            case 270:
                str = "TEXT270 ";
                break;
            default:
                str = "TEXT ";
        }
        // Fields go out as font, scale, x, y, then the text verbatim; printText(10, 20, 0, 4, 0,
        // "A") sends "TEXT 4 0 10 20 A\r\n".
        str += "" + font + " " + scale + " " + xPos + " " + yPos + " " + displayData + "\r\n";
        Log.d("PrintDebug", str);
        tmp = gbkBytes(str);
        sendok = Print_Send(tmp);
        LogUtils.SetDsLog("printText 退出 发送结果:" + sendok, LogUtils.isSetLog());
        return sendok;
    }

    /**
     * 打印缩放
     *
     * @param x 缩放比例
     * @param y 缩放比例
     */
    public boolean scaleCharacters(final int x, final int y) {
        LogUtils.SetDsLog(String.format("scaleCharacters w,h:%d,%d", x, y),LogUtils.isSetLog());
        String str = "SETMAG " + x + " " + y + "\r\n";
        boolean sendok = Print_Send(gbkBytes(str));
        LogUtils.SetDsLog("scaleCharacters 退出 发送结果:" + sendok, LogUtils.isSetLog());
        return sendok;
    }

    /**
     * 条形码
     */
    public boolean printCode128(int xPos, int yPos, int width, int height, String code) {
        LogUtils.SetDsLog(String.format("printCode128 x,y,width,height,data:%d,%d,%d,%d,%s", xPos, yPos, width, height, code),LogUtils.isSetLog());
        // Width and height sit on either side of a fixed "2"; printCode128(5, 6, 1, 50, "X") sends
        // "BARCODE 128 1 2 50 5 6 X\r\n".
        String str = "BARCODE 128 " + width + " 2 " + height + " " + xPos + " " + yPos;
        str += " " + code + "\r\n";
        boolean sendok = Print_Send(gbkBytes(str));
        LogUtils.SetDsLog("printCode128 退出 发送结果:" + sendok, LogUtils.isSetLog());
        return sendok;
    }

    /**
     * 设置条形码
     */
    public boolean printCode128Setting(boolean printCodeNote, Integer x, Integer y) {
        boolean sendok = false;
        LogUtils.SetDsLog(String.format("printCode128Setting humanReadable,font,offset:%b,%d,%d", printCodeNote, x, y),LogUtils.isSetLog());
        String str = "";
        // x comes first and y follows a fixed 0, so (true, 7, 5) sends "BARCODE-TEXT 7 0 5\r\n";
        // when disabled, x and y are ignored.
        if (printCodeNote) {//启用打印
            str = "BARCODE-TEXT " + "" + x + " 0 " + y + "\r\n";
            sendok = Print_Send(gbkBytes(str));
        } else {//禁用打印
            str = "BARCODE-TEXT " + "OFF" + "\r\n";
            sendok = Print_Send(gbkBytes(str));
        }
        LogUtils.SetDsLog("printCode128Setting 退出 发送结果:" + sendok, LogUtils.isSetLog());
        return sendok;
    }

    /**
     * 打印二维码
     */
    public boolean printQRCode(int xPos, int yPos, int perModSize, String ecc, String qrstring) {
        LogUtils.SetDsLog(String.format("printQRCode x,y,size,error,data:%d,%d,%d,%s,%s", xPos, yPos, perModSize, ecc, qrstring),LogUtils.isSetLog());
        boolean sendok = false;
        String str = "";
        // The QR command spans three lines: this header, a data line prefixed by the
        // error-correction letter plus "A,", and a closing ENDQR.
        str = "BARCODE QR " + xPos + " " + yPos + " M 2 U " + perModSize + "\r\n";
        // A null ecc throws NullPointerException here; matching is case-sensitive, so "h" or any
        // other unmatched value falls through to M.
        if (ecc.equals("H")) {
            str += "HA,";
        } else if (ecc.equals("Q")) {
            str += "QA,";
        } else if (ecc.equals("L")) {
            str += "LA,";
        } else {
            str += "MA,";
        }
        str += "" + qrstring + "\r\nENDQR\r\n";
        sendok = Print_Send(gbkBytes(str));
        LogUtils.SetDsLog("printQRCode 退出 发送结果:" + sendok, LogUtils.isSetLog());
        return sendok;
    }

    /**
     * 设置对齐方式
     */
    public boolean setAlignment(String align) {
        LogUtils.SetDsLog(String.format("setAlignment align:%s", align),LogUtils.isSetLog());
        boolean sendok;
        // A switch on a null String throws NullPointerException; matching is case-sensitive, and
        // anything other than "center" or "right" sends LEFT.
        switch (align) {
            case "center":
                sendok = Print_Send(gbkBytes("CENTER\r\n"));
                break;
            case "right":
                sendok = Print_Send(gbkBytes("RIGHT\r\n"));
                break;
            case "left":
            default:
                sendok = Print_Send(gbkBytes("LEFT\r\n"));
                break;
        }
        LogUtils.SetDsLog("setAlignment 退出 发送结果:" + sendok, LogUtils.isSetLog());
        return sendok;
    }

    /**
     * 标签宽度
     */
    public boolean setLabelWidth(int width) {
        LogUtils.SetDsLog(String.format("setLabelWidth width:%d", width),LogUtils.isSetLog());
        boolean sendok = false;
        String str = "PAGE-WIDTH " + width + "\r\n";
        sendok = Print_Send(gbkBytes(str));
        LogUtils.SetDsLog("setLabelWidth 退出 发送结果:" + sendok, LogUtils.isSetLog());
        return sendok;
    }

    /**
     * 打印位图
     */
    public boolean printBitmap(int x, int y, Bitmap bitmap) {
        LogUtils.SetDsLog(String.format("printBitmap x,y,bitmap:%d,%d,%s", x, y, bitmap == null ? "" : ""),LogUtils.isSetLog());
        boolean result = false;
        // 图片宽度
        int bmpWidth = bitmap.getWidth();
        // Bytes per row are rounded up, so a width of 10 gives 10 / 8 = 1 with remainder 2, which
        // makes xcount 2.
        int rowSize = bmpWidth % 8;
        int xcount = bmpWidth / 8;
        if (rowSize > 0) {
            xcount++;
        }
        // 图片高度
        int bmpHeight = bitmap.getHeight();
        byte[] command = new byte[xcount * bmpHeight];
        // 显示数据
        int k = 0, j = 0;
        int[] temp = new int[bmpWidth];
        for (int m = 0; m < bmpHeight; m++) {
            // Reads a single pixel row into temp each pass, so only one row of ARGB values is held
            // at a time.
            bitmap.getPixels(temp, 0, bmpWidth, 0, m, bmpWidth, 1);
            // j runs across the whole row while i counts bytes, so byte i covers pixels 8i to
            // 8i+7.
            j = 0;
            for (int i = 0; i < xcount; i++) {
                command[k] = 0;
                // The leftmost pixel of each group lands in bit 7; positions past the bitmap width
                // keep a 0 bit, which means no dot here.
                for (int b = 7; b >= 0; b--) {
                    byte value = 0;
                    if (j < bmpWidth) {
                        value = isPrintPoint(temp[j]);
                    }
                    // isPrintPoint returns only 0 or 1, so each shift sets at most one bit, and
                    // the cast keeps the low eight bits.
                    command[k] = (byte) (command[k] | (value << b));
                    j++;
                }
                k++;
            }
        }
        // EG takes bytes per row, height, x and y, then the hex data; a 10x2 bitmap at (0, 0)
        // sends "EG 2 2 0 0 " followed by 8 hex characters for its 4 bytes.
        boolean sendok = Print_Send(gbkBytes("EG " + xcount + " " + bmpHeight + " " + x + " " + y + " " + byte2HexStr(command) + "\r\n"));
        LogUtils.SetDsLog("" + sendok, LogUtils.isSetLog());
        result = sendok;
        LogUtils.SetDsLog("printBitmap 退出 发送结果:" + result, LogUtils.isSetLog());
        return sendok;
    }

    /**
     * 计算8个点组成一字节
     */
    private byte calculateChar(Bitmap bitmap, int i, int y) {
        // Packs eight pixels of row y, starting at column i, into one byte with the most
        // significant bit first, and pads columns past the width with 0.
        byte value = 0;
        int bmpWidth = bitmap.getWidth();
        for (int b = 7; b >= 0; b--, i++) {
            if (i < bmpWidth) {
                value |= (isPrintPoint(bitmap.getPixel(i, y)) << b);
            } else {
                value |= (0x00 << b);
            }
        }
        return value;
    }

    /**
     * 转换成黑白二值，是否打印
     *
     * @param color
     * @return 0:不打印，1:打印
     */
    private byte isPrintPoint(int color) {
        // Alpha bits are masked off, so a fully transparent 0x00000000 pixel reads as black (gray
        // 0).
        int r = (color & 0x00FF0000) >> 16;
        int g = (color & 0x0000FF00) >> 8;
        int b = (color & 0x000000FF);
        // The weights sum to 1.0, so gray stays within 0..255; dots darker than the Gray threshold
        // get 1, meaning printed.
        int gray = (int) (0.3 * r + 0.59 * g + 0.11 * b);
        if (gray < Gray) {
            return 0x01;//打印
        } else {
            return 0x00;// 不打印
        }
    }

    /**
     * 将字节转换成十六进制字符
     */
    private String byte2HexStr(byte[] bytes) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF stops negative bytes from sign-extending, so byte -1 becomes "ff"
            // and 0x0A becomes "a", which is then padded to "0a".
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            buf.append(hex);
        }
        // Every byte yields exactly two characters, so the result is twice the array length, for
        // example "0AFF" for {0x0A, -1}.
        return buf.toString().toUpperCase().trim();
    }

}
