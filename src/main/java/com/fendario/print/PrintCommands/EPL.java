/*
 * Builds EPL printer commands, most as CRLF-terminated lines sent through printToBytes, which
 * converts with gbkBytes and calls Print_Send, returning the send result. Callers open a label
 * with setLabelStart (N), add text, barcodes, QR codes, lines, boxes or bitmaps, and finish with
 * setLabelEnd (P). Several methods check their arguments and return false without sending
 * anything. Bitmap printing sends a GW header as text and then the raw packed rows as binary, with
 * the opposite bit polarity to the CPCL class: a 0 bit marks a printed dot.
 */
package com.fendario.print.PrintCommands;

import android.graphics.Bitmap;

import com.fendario.print.Transmission.Pipe;
import com.fendario.print.Utils.LogUtils;

public final class EPL extends Print {

    public EPL(final Pipe printTransmission) {
        super(printTransmission);
    }

    /**
     * Every text command in this class goes through this helper, so all of them share the same
     * encoding and send path.
     */
    private boolean printToBytes(String str) {
        return Print_Send(gbkBytes(str));
    }

    public boolean setLabelStart() {
        LogUtils.SetDsLog("setLabelStart",LogUtils.isSetLog());
        boolean sendok = printToBytes("N\r\n");

        LogUtils.SetDsLog("setLabelStart 退出 发送结果:" + sendok,LogUtils.isSetLog());
        return sendok;
    }

    public boolean setLabelEnd(int f) {
        LogUtils.SetDsLog("setLabelEnd",LogUtils.isSetLog());
        // f is the number placed after P and is followed by a fixed ",1"; setLabelEnd(3) sends
        // "P3,1\r\n", and the overload below passes 1.
        boolean sendok = printToBytes("P" + f + ",1\r\n");
        LogUtils.SetDsLog("setLabelEnd 退出 发送结果:" + sendok,LogUtils.isSetLog());
        return sendok;
    }
    public boolean setLabelEnd() {
        return setLabelEnd(1);
    }
    public boolean printText(final int x, final int y, final int direction, final int charSpacing, final int lineSpacing, final boolean inver, final int font, final String text) {
        LogUtils.SetDsLog("printText xpos:" + x + " ypos:" + y + " direction:" + direction + " widthScale:" + charSpacing + " heightScale:" + lineSpacing + " antiWhitePrint:" + inver + " font:" + font + " data:" + text,LogUtils.isSetLog());
        String str = "";
        int r = 0;
        // Values 1 to 3 pass through unchanged; anything else, including 4 or -1, becomes rotation
        // 0.
        switch (direction) {
            case 1:
                r = 1;//90度
                break;
            case 2:
                r = 2;//180度
                break;
            case 3:
                r = 3;//270度
                break;
            default:
                break;
        }
        // printText(10, 20, 1, 1, 1, false, 8, "Hi") produces A10,20,1,8,1,1,N,"Hi"; inver picks R
        // in place of N.
        str += "A" + x + "," + y + "," + r + "," + font + "," + charSpacing + "," + lineSpacing + ",";
        if (inver) {
            str += "R,";
        } else {
            str += "N,";
        }
        str += "\"" + text + "\"\r\n";
        boolean sendok = printToBytes(str);
        LogUtils.SetDsLog("printText 退出 发送结果:" + sendok,LogUtils.isSetLog());
        return sendok;
    }
    public boolean printText(final int x, final int y, final int direction, final int charSpacing, final int lineSpacing, final boolean inver, final String text) {
        // Same as the full form, with font fixed at 8.
        return printText(x, y, direction, charSpacing, lineSpacing, inver, 8, text);

    }
    public boolean printText(final int x, final int y, final int charSpacing, final int lineSpacing, final boolean inver, final String text) {
        // Same as the full form, with rotation 0 and font 8.
        return printText(x, y, 0, charSpacing, lineSpacing, inver, 8, text);

    }
    public boolean printCode128(final int x, final int y, final int direction, final int stripsWidth, final int line, final boolean inver, final String data) {
        LogUtils.SetDsLog("printCode128 xpos:" + x + " ypos:" + y + " direction:" + direction + " stripsWidth:" + stripsWidth + " barHeight:" + line + " printNote:" + inver + " data:" + data,LogUtils.isSetLog());
        String str = "";
        int r = 0;
        switch (direction) {
            case 1:
                r = 1;//90度
                break;
            case 2:
                r = 2;//180度
                break;
            case 3:
                r = 3;//270度
                break;
            default:
                break;
        }
        // A fixed 1 follows the rotation and a fixed 2 follows the bar width; (0, 0, 0, 2, 50,
        // true, "12") produces B0,0,0,1,2,2,50,B,"12", where inver selects B over N.
        str += "B" + x + "," + y + "," + r + ",1," + stripsWidth + ",2," + line + ",";
        if (inver) {
            str += "B,";
        } else {
            str += "N,";
        }
        str += "\"" + data + "\"\r\n";
        boolean sendok = printToBytes(str);
        LogUtils.SetDsLog("printCode128 退出 发送结果:" + sendok,LogUtils.isSetLog());
        return sendok;
    }
    public boolean printCode128(final int x, final int y, final int stripsWidth, final int line, final boolean inver, final String data) {
        return printCode128(x, y, 0, stripsWidth, line, inver, data);
    }
    public boolean printQrCode(final int x, final int y, final int size, final int ecc, final String data) {
        LogUtils.SetDsLog("printQrCode xPos:" + x + " yPos:" + y + " size:" + size + " error:" + ecc + " data:" + data,LogUtils.isSetLog());
        String str = "";
        // ecc maps 0 to L, 2 to Q and 3 to H; 1 and every other value fall to M.
        str += "b" + x + "," + y + ",Q,m2,s" + size + ",";
        switch (ecc) {
            case 0:
                str += "eL,";
                break;
            case 2:
                str += "eQ,";
                break;
            case 3:
                str += "eH,";
                break;
            default:
                str += "eM,";
                break;
        }
        str += "\"" + data + "\"\r\n";
        boolean sendok = printToBytes(str);
        LogUtils.SetDsLog("printQrCode 退出 发送结果:" + sendok,LogUtils.isSetLog());
        return sendok;
    }

    public boolean printBitmap( final Bitmap bitmap,final int x, final int y) {
        LogUtils.SetDsLog("printBitmap xpos:" + x + " ypos:" + y,LogUtils.isSetLog());
        boolean result = false;
        // 图片宽度
        int rowSize = bitmap.getWidth() % 8;
        int xcount = bitmap.getWidth() / 8;
        if (rowSize > 0) {
            xcount++;
        }
        // 图片高度
        int bmpHeight = bitmap.getHeight();
        byte[] command = new byte[xcount * bmpHeight];
        // 显示数据
        int k = 0;
        for (int m = 0; m < bmpHeight; m++) {
            for (int i = 0; i < xcount; i++) {
                // Byte i of a row starts at pixel column i * 8.
                command[k] = calculateChar(bitmap, i * 8, m);
                k++;
            }
        }
        // The && chain short-circuits, so raster bytes are sent only if the header succeeded; the
        // header has no CRLF because the binary data follows it directly.
        boolean out = true;
        out = out && printToBytes("GW" + x + "," + y + "," + xcount + "," + bmpHeight + ",");
        out = out && Print_Send(command);
        if (out) result = true;
        LogUtils.SetDsLog("" + result,LogUtils.isSetLog());
        LogUtils.SetDsLog("printBitmap 退出 发送结果:" + result,LogUtils.isSetLog());
        return result;
    }

    /**
     * 计算8个点组成一字节
     */
    private byte calculateChar(Bitmap bitmap, int i, int y) {
        // Packs eight pixels with the leftmost in bit 7; columns past the width are padded with 1,
        // which here means no dot. With a width of 10, the second byte of a row holds 2 pixel bits
        // and six padding 1 bits.
        byte value = 0;
        int bmpWidth = bitmap.getWidth();
        for (int b = 7; b >= 0; b--, i++) {
            if (i < bmpWidth) {
                value |= (isPrintPoint(bitmap.getPixel(i, y)) << b);
            } else {
                value |= (0x01 << b);
            }
        }
        return value;
    }

    /**
     * 转换成黑白二值，是否打印
     *
     * @param color
     * @return 0:打印，1:不打印
     */
    private byte isPrintPoint(int color) {
        int r = (color & 0x00FF0000) >> 16;
        int g = (color & 0x0000FF00) >> 8;
        int b = (color & 0x000000FF);
        int gray = (int) (0.3 * r + 0.59 * g + 0.11 * b);
        if (gray < Gray) {
            return 0x00;
        } else {
            return 0x01;
        }
    }

    public boolean DSTear2Cut() {
        LogUtils.SetDsLog("",LogUtils.isSetLog());
        boolean sendok = Print_Send(new byte[]{});
        LogUtils.SetDsLog("" + sendok,LogUtils.isSetLog());
        return sendok;
    }

    public boolean cut() {
        LogUtils.SetDsLog("",LogUtils.isSetLog());
        boolean sendok = Print_Send(new byte[]{});
        LogUtils.SetDsLog("" + sendok,LogUtils.isSetLog());
        return sendok;
    }

    public boolean setLabelLength(int length, int space) {
        LogUtils.SetDsLog("setLabelLength length:" + length + " interval:" + space,LogUtils.isSetLog());
        boolean sendok = false;
        // Fails with false before sending anything if checkRange rejects length against 0..65535
        // or space against 0..240; setLabelLength(400, 24) sends "Q400,24\r\n".
        if (!checkRange(length, 0, 65535)) {
            return false;
        }
        if (!checkRange(space, 0, 240)) {
            return false;
        }
        sendok = printToBytes("Q" + length + "," + space + "\r\n");
        LogUtils.SetDsLog("setLabelLength 退出 发送结果:" + sendok,LogUtils.isSetLog());
        return sendok;
    }

    public boolean setPrintDirection(boolean f) {
        // true sends ZT and false sends ZB.
        if (f) {
            return printToBytes("ZT\r\n");
        } else {
            return printToBytes("ZB\r\n");
        }
    }

    public boolean setLabelWidth(int width) {
        // Only negative widths are rejected; 0 is sent as "q0".
        if (width < 0) {
            return false;
        }
        return printToBytes("q" + width + "\r\n");
    }

    public boolean setLabelHeight(int LabelHeight) {
        if (LabelHeight < 0) {
            return false;
        }
        // Sends Q with only one field, unlike setLabelLength, which also sends the gap.
        return printToBytes("Q" + LabelHeight + "\r\n");
    }

    public boolean disableTopOfBack() {
        return printToBytes("JB\r\n");
    }
    public boolean enableTopOfBack() {
        return printToBytes("JF\r\n");
    }

    public boolean boxDraw(int x,int y,int w,int h,int line) {
        // All operands are booleans, so the mix of | and || still gives false for a negative
        // value; any negative argument returns false without sending, while zeros pass.
        if (x < 0 || y < 0 | w < 0 || h < 0 | line < 0) {
            return false;
        }
        // boxDraw(10, 10, 100, 50, 2) sends "X10,10,100,50,2\r\n".
        return printToBytes("X" + x + "," + y + "," + w + "," + h + "," + line + "\r\n");
    }

    public boolean lineDrawBlack(int x,int y,int xa,int ya) {
        if (x < 0 || y < 0 | xa < 0 || ya < 0) {
            return false;
        }
        // Sends LO with the four coordinates in the order given, after the same non-negative check
        // used by the white and exclusive-OR variants.
        return printToBytes("LO" + x + "," + y + "," + xa + "," + ya + "\r\n");
    }

    public boolean lineDrawDiagonal(int x1,int y1,int x2,int y2,int w) {
        if (x1 < 0 || y1 < 0 | x2 < 0 || y2 < 0 | w < 0) {
            return false;
        }
        // Unlike the LO, LW and LE variants, the diagonal command carries a fifth field, w, after
        // the two end points.
        return printToBytes("LS" + x1 + "," + y1 + "," + x2 + "," + y2 + "," + w + "\r\n");
    }

    public boolean lineDrawWhite(int x,int y,int xa,int ya) {
        if (x < 0 || y < 0 | xa < 0 || ya < 0) {
            return false;
        }
        return printToBytes("LW" + x + "," + y + "," + xa + "," + ya + "\r\n");
    }

    public boolean lineDrawExclusiveOR(int x,int y,int xa,int ya) {
        if (x < 0 || y < 0 | xa < 0 || ya < 0) {
            return false;
        }
        return printToBytes("LE" + x + "," + y + "," + xa + "," + ya + "\r\n");
    }
}
