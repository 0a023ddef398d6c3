/*
 * Formats TSPL printer commands as text lines ending in CRLF and passes them to the inherited
 * Print_Send, which works over the Pipe given to the constructor. Every public method sends one
 * command (printBitmap sends its command in three parts) and returns whether sending succeeded. No
 * label state is kept between calls, so the caller decides the order, for example SIZE, GAP and
 * CLS before drawing and PRINT after it. Bitmaps are reduced to one bit per pixel by calculateChar
 * and isPrintPoint, using the inherited Gray value as the threshold. Most methods also log their
 * arguments and result through LogUtils.
 */
package com.fendario.print.PrintCommands;

import android.graphics.Bitmap;

import com.fendario.print.Transmission.Pipe;
import com.fendario.print.Utils.LogUtils;

public final class TSPL extends Print {

    public TSPL(Pipe pipe) {
        super(pipe);
    }

    /**
     * Negative sizes return false before anything is sent, while zero is allowed. Example:
     * setSize(400, 240) sends SIZE 400dot,240dot followed by CRLF.
     */
    public boolean setSize(int width,int height) {
        LogUtils.SetDsLog("setSize width:"+width+" height:"+height,LogUtils.isSetLog());
        if (width<0||height<0)return false;
        String cmd="SIZE "+width+"dot,"+height+"dot\r\n";
        boolean res=Print_Send(gbkBytes(cmd));
        LogUtils.SetDsLog("setSize 退出 发送结果:"+res,LogUtils.isSetLog());
        return res;
    }

    /**
     * Uses the same dot-unit form as setSize, and a negative m or n returns false without sending.
     * Example: setGAP(16, 0) sends GAP 16dot,0dot.
     */
    public boolean setGAP(int m,int n) {
        LogUtils.SetDsLog("setGAP m:"+m+" n:"+n,LogUtils.isSetLog());
        if (m<0||n<0)return false;
        String cmd="GAP "+m+"dot,"+n+"dot\r\n";
        return Print_Send(cmd.getBytes());
    }

    /**
     * Only a value accepted by checkRange(n, 0, 1) is sent; anything else returns false with no
     * output.
     */
    public boolean setDirection(int n) {
        LogUtils.SetDsLog("setDirection n:"+n,LogUtils.isSetLog());
        if (!checkRange(n,0,1))return false;
        String cmd="DIRECTION "+n+"\r\n";
        return Print_Send(cmd.getBytes());
    }

    public boolean setLabelStart() {
        LogUtils.SetDsLog("setLabelStart ",LogUtils.isSetLog());
        boolean res=Print_Send(gbkBytes("CLS\r\n"));
        LogUtils.SetDsLog("setSize 退出 发送结果:"+res,LogUtils.isSetLog());
        return res;
    }

    /**
     * A negative argument returns false before sending. Example: setLabelEnd(2, 3) sends PRINT 2,3
     * with CRLF.
     */
    public boolean setLabelEnd(int m,int n) {
        LogUtils.SetDsLog("setLabelEnd m:"+m+" n:"+n,LogUtils.isSetLog());
        if (m<0||n<0)return false;
        String cmd="PRINT "+m+","+n+"\r\n";
        return Print_Send(gbkBytes(cmd));
    }

    /**
     * Fixes the second PRINT argument at 1, so setLabelEnd(2) sends PRINT 2,1. The no-argument
     * form below goes through here and sends PRINT 1,1.
     */
    public boolean setLabelEnd(int m) {
        LogUtils.SetDsLog("setLabel m:"+m,LogUtils.isSetLog());
        if (m<0)return false;
        boolean b=setLabelEnd(m,1);
        LogUtils.SetDsLog("setLabelEnd 退出 发送结果:"+b,LogUtils.isSetLog());
        return b;
    }

    public boolean setLabelEnd() {
       return setLabelEnd(1);
    }

    public boolean setCut() {
        LogUtils.SetDsLog("setCut",LogUtils.isSetLog());
        boolean res=Print_Send(gbkBytes("CUT \r\n"));
        LogUtils.SetDsLog("setCut 退出 发送结果:"+res,LogUtils.isSetLog());
        return res;
    }

    /**
     * Font and text are wrapped in double quotes, and the numbers are inserted as given. Example:
     * font 3, rotation 0, multipliers 1 and 1, text AB at (10, 20) sends TEXT 10,20,"3",0,1,1,"AB"
     * plus CRLF.
     */
    public boolean printText(int x, int y,String font, int rotation,
                                                    int x_multiplication, int y_multiplication, String text) {
        String cmd = "TEXT " + x + "," +  y + "," + "\"" + font + "\"" + ","
          + rotation + "," + x_multiplication + "," + y_multiplication + "," + "\""  + text + "\"" +"\r\n";
        return Print_Send(gbkBytes(cmd));
    }

    public boolean printText(int x,  int y, int rotation, int x_multiplication, int y_multiplication, String text) {
        LogUtils.SetDsLog("printText x:"+x+" y:"+y+" rotation:"
                +rotation+" x_multiplication:"+x_multiplication+" y_multiplication:"+y_multiplication+" text:"
                +text,LogUtils.isSetLog());
        // This shorthand always uses the font name TSS24.BF2.
        boolean b=printText(x, y, "TSS24.BF2", rotation, x_multiplication, y_multiplication, text);
        LogUtils.SetDsLog("printText 退出 发送结果:"+b,LogUtils.isSetLog());
        return b;
    }

    /**
     * Each pixel row becomes ceil(width / 8) bytes, and rows are stored top to bottom. The header,
     * the raw bytes and the closing CRLF go out as three separate sends.
     */
    public boolean printBitmap(int x,  int y,int mode, Bitmap bitmap) {
        LogUtils.SetDsLog("printBitmap x:"+x+" y:"+y+" mode:"+mode,LogUtils.isSetLog());
        boolean res=false;
        // Rounds the byte width up. A 100-pixel-wide bitmap gives 100 / 8 = 12 with remainder 4,
        // so each row takes 13 bytes and the last four bits of every row are padding.
        int s = (bitmap.getWidth()%8);
        int width=bitmap.getWidth()/8;
        if (s>0){
            width++;
        }
        int height=bitmap.getHeight();
        // Holds one byte per 8 horizontal pixels for every row, filled in row-major order through
        // index i. For example, 13 bytes by 50 rows gives 650 bytes.
        byte[] b=new byte[width*height];
        int i=0;
        for (int h = 0 ;h < height;h++){
            int w=0;
            while (w<width){
                b[i]=calculateChar(bitmap,w*8,h);
                w++;
                i++;
            }
        }
        // The width field is in bytes, not pixels, so it matches the packed rows.
        String bitmap_header="BITMAP "+x+","+y+","+width+","+height+","+mode+",";
        // The short-circuit && stops after the first failed send, so a failed header keeps the raw
        // bitmap bytes off the pipe.
        res=Print_Send(gbkBytes(bitmap_header))
                && Print_Send(b)
                && Print_Send(gbkBytes("\r\n"));
        LogUtils.SetDsLog("printBitmap 退出 发送结果:"+res,LogUtils.isSetLog());
        return res;
    }

    // 8个像素打包成一个字节，最左边的像素在最高位，超出图像宽度的部分补1
    private byte calculateChar(Bitmap bitmap,int x,int y){
        LogUtils.SetDsLog("calculateChar x:"+x+" y:"+y,LogUtils.isSetLog());
        // Example: for a 10-pixel-wide bitmap, the call for byte 1 starts at x = 8. Pixels 8 and 9
        // fill bits 7 and 6, and padding sets bits 5 to 0 to 1.
        int width = bitmap.getWidth();
        byte b=0;
        int bit=7;
        while (bit>=0){
            byte pb=0x01;
            if (x<width){
                pb= isPrintPoint(bitmap.getPixel(x,y));
            }
            // pb is promoted to int for the shift, so with bit = 7 a value of 1 becomes 0x80. The
            // compound |= narrows the result back to a byte.
            b |= (pb << bit);
            bit--;
            x++;
        }
        return b;
    }

    /**
     * Alpha bits are masked off, so only the colour channels decide the bit. Pixels whose weighted
     * brightness is below Gray map to 0, and all others map to 1, the same value calculateChar
     * uses for padding.
     */
    private byte isPrintPoint(int pixel){
        LogUtils.SetDsLog("isPrintPoint color:"+pixel,LogUtils.isSetLog());
        // In Android's ARGB int, bits 16 to 23 hold red and the low byte holds blue. The weights
        // below therefore give the usual 0.3 red, 0.59 green and 0.11 blue brightness, whatever
        // the variable names suggest.
        int B = (pixel & 0xff0000) >> 16;
        int G = (pixel & 0x00ff00) >> 8;
        int R = (pixel & 0x0000ff);
        // Example: pure red 0xFFFF0000 gives (int)(0.3 * 255) = 76, so it becomes 0 whenever Gray
        // is above 76.
        int d = (int) (0.3*B+0.59*G+0.11*R);
        return d<Gray?(byte)0x00:(byte)0x01;
    }

    /**
     * Defaults mode to 1.
     */
    public boolean printBitmap(int x, int y,Bitmap bitmap) {
        return printBitmap(x, y, 1, bitmap);
    }

    public boolean printCode128(int x, int y, String code_type, int height,
                                                       boolean humanReadable,int rotation, int narrow, int wide,String code) {
        LogUtils.SetDsLog("printCode128 x:"+x+" y:"+y+" code_type:"+code_type+" height:"+height+
                " humanReadable:"+humanReadable+" rotation:"+rotation+" narrow:"+narrow+" wide:"+wide+" code:"+code,LogUtils.isSetLog());
        // Type and data are quoted, and humanReadable becomes 1 or 0. Example: type 128, height
        // 80, readable, rotation 0, widths 2 and 4, data A1 at (0, 0) sends BARCODE
        // 0,0,"128",80,1,0,2,4,"A1" plus CRLF.
        String str="BARCODE " + x + "," + y + "," + "\""+code_type+"\"" + "," +
        height + "," + (humanReadable?"1":"0") + "," + rotation + "," + narrow + "," + wide + "," + "\""+code+"\"" +"\r\n";
        return Print_Send(gbkBytes(str));
    }

    public boolean printCode128(int x, int y, int height,
            boolean humanReadable, int rotation, int narrow, int wide,
            String Code) {
        // Fixes the barcode type to 128. The overload below also fixes rotation at 0 and logs the
        // result.
        return printCode128(x, y, "128", height, humanReadable, rotation, narrow, wide, Code);
    }
     
    public boolean printCode128(int x, int y, int height,
            boolean humanReadable, int narrow, int wide,
            String Code) {
    	boolean b=printCode128(x, y, "128", height, humanReadable, 0, narrow, wide, Code);
    	LogUtils.SetDsLog("printCode128 退出 发送结果:"+b,LogUtils.isSetLog());
		return b;
     }
    public boolean printQRCode(int x, int y,String ECC_level, int cell_width,String mode,int rotation,
                                                    String content) {
        LogUtils.SetDsLog("printQRCode x:"+x+" y:"+y+" ECC_level:"+ECC_level+" cell_width:"+cell_width+" mode:"+mode+
                " rotation:"+rotation+" content:"+content,LogUtils.isSetLog());
        // Unlike the barcode, the ECC level and mode go in unquoted and only the content is
        // quoted. Example: level L, cell width 4, mode A, rotation 0, content hi at (10, 10) sends
        // QRCODE 10,10,L,4,A,0,"hi".
        String cmd="QRCODE "+x+","+y+","+ECC_level+","+cell_width+","+mode+","+rotation+","+"\""+content+"\""+"\r\n";
        return Print_Send(gbkBytes(cmd));
    }
    public boolean printQRCode(int x, int y,String ECC_level, int cell_width,String content) {
    // Defaults mode to A and rotation to 0.
    boolean b=printQRCode(x, y, ECC_level, cell_width, "A", 0, content);
    LogUtils.SetDsLog("printQRCode 退出 发送结果:"+b,LogUtils.isSetLog());
    return b;
}

    /**
     * The dot count is passed through as given. backFeed below builds the same form with BACKFEED.
     */
    public boolean feed(int m) {
        LogUtils.SetDsLog("feed dot:"+m,LogUtils.isSetLog());
        String str="FEED "+m+"\r\n";
        return Print_Send(gbkBytes(str));
    }

    public boolean formFeed() {
        LogUtils.SetDsLog("formFeed -",LogUtils.isSetLog());
        boolean res=Print_Send(gbkBytes("FORMFEED\r\n"));
        LogUtils.SetDsLog("formFeed 退出 发送结果:"+res,LogUtils.isSetLog());
        return res;

    }

    public boolean autoDetect() {
        LogUtils.SetDsLog("autoDetect -",LogUtils.isSetLog());
        boolean res=Print_Send(gbkBytes("AUTODETECT\r\n"));
        LogUtils.SetDsLog("autoDetect 退出 发送结果:"+res,LogUtils.isSetLog());
        return res;
    }

    public boolean backFeed(int m) {
        String str="BACKFEED "+m+"\r\n";
        return Print_Send(gbkBytes(str));
    }

    /**
     * Coordinates and sizes are passed through unchanged. Example: printBar(0, 0, 100, 3) sends
     * BAR 0,0,100,3.
     */
    public boolean printBar(int x, int y, int width, int height) {
        String cmd="BAR "+x+","+y+","+width+","+height+"\r\n";
        return Print_Send(gbkBytes(cmd));
    }

    /**
     * Takes two corner points plus a line thickness. Example: printBox(10, 10, 200, 100, 2) sends
     * BOX 10,10,200,100,2.
     */
    public boolean printBox(int x_start,int y_start,int x_end, int y_end, int line_thickness) {
        String cmd="BOX "+x_start+","+y_start+","+x_end+","+y_end+","+line_thickness+"\r\n";
        return Print_Send(gbkBytes(cmd));
    }
}
