package com.fendario.print.PrintCommands;

import android.graphics.Bitmap;

import com.fendario.print.Transmission.Pipe;
import com.fendario.print.Utils.LogUtils;

import java.io.UnsupportedEncodingException;

/**
 * EscPos command print
 */

public final class ESCPOS extends Print {
    /**
     * Cutter error status value
     */
    public static byte STATE_CUTTER_ERROR = (byte) 0b01000000;
    /**
     * Online status value
     */
    public static byte STATE_ONLINE = (byte) 0b00010000;
    /**
     * Device busy status value
     */
    public static byte STATE_DEVICE_BUSY = (byte) 0b10000000;
    /**
     * Paper present status value
     */
    public static byte STATE_PAPER_HAVE = (byte) 0b00001000;
    /**
     * No paper status value
     */
    public static byte STATE_PAPER_LACK = (byte) 0b00100000;
    /**
     * Device homing error status value
     */
    public static byte STATE_DEVICE_HOMING_ERROR = (byte) 0b00000100;
    /**
     * Paper jam status value
     */
    public static byte STATE_PAPER_JAM_ERROR = (byte) 0b00000010;
    /**
     * Paper run out status value
     */
    public static byte  STATE_PAPER_RUN_OUT= (byte) 0b00000001;

    /**
     * @param transfer Communication port
     */
    public ESCPOS(Pipe transfer) {
        super(transfer);
    }
    /**
     * Print text
     *
     * @param content Printed string
     * @return Is print successful
     */
    public boolean printText(String content) {
        LogUtils.SetDsLog("printText text:"+content,LogUtils.isSetLog());
        byte[] data = gbkBytes(content);
        boolean isSend=sendEqual(data,data.length);
        LogUtils.SetDsLog("printText 退出 发送结果:"+isSend,LogUtils.isSetLog());
        return  isSend;
    }

    /**
     * Print text
     *
     * @param content    Printed string
     * @param MarginLeft Set left margin
     * @param MarginTop  Set top margin
     * @return Is print successful
     */
    public boolean printText(String content, int MarginLeft, int MarginTop) {
        LogUtils.SetDsLog("printText content:"+content+""+MarginLeft+""+MarginTop,LogUtils.isSetLog());
        boolean isSend =  printFeed(MarginTop) && setAbsolutePosition(MarginLeft) && printText(content);
        LogUtils.SetDsLog("printText 退出 发送结果:"+isSend,LogUtils.isSetLog());
        return  isSend;
    }

    /**
     * Print text and feed paper
     *
     * @param n The line leads to [0,2147483647]
     * @return Is print successful
     */
    public boolean printFeed(int n) {
        LogUtils.SetDsLog("printFeed n:"+n,LogUtils.isSetLog());
        boolean isSend=false;
        if(checkRange(n,0,Integer.MAX_VALUE)){
            int digit = n / 0xFF;
            int remainder = n % 0xFF;
            byte[] command = {0x1B, 0x4A, (byte) 0xFF};
            for (int i = 0; i < digit; i++) {
                if (!sendEqual(command, 3)) return false;
            }
            command[2] = (byte) remainder;
            isSend =  sendEqual(command, 3);
        }
        LogUtils.SetDsLog("printFeed 退出 发送结果:"+isSend,LogUtils.isSetLog());
        return  isSend;
    }

    /**
     * Print text and feed paper for a few rows
     *
     * @param n The number of lines [0,255]
     * @return Is print successful
     */
    public boolean printFeedLines(int n) {
        LogUtils.SetDsLog("printFeedLines n:"+n,LogUtils.isSetLog());
        boolean isSend=false;
        if(checkRange(n,0,0xFF)){
            byte[] command = {0x1B, 0x64, (byte) n};
            isSend = sendEqual(command, command.length);
        }
        LogUtils.SetDsLog("printFeedLines 退出 发送结果:"+isSend,LogUtils.isSetLog());
        return  isSend;
    }

    /**
     * Print text and wrap
     *
     * @return Is print successful
     */
    public boolean printLineFeed() {
        LogUtils.SetDsLog("printLineFeed ",LogUtils.isSetLog());
        byte[] command=new byte[] {0x0A};
        boolean isSend = sendEqual(command, 1);
        LogUtils.SetDsLog("printLineFeed 退出 发送结果:"+isSend,LogUtils.isSetLog());
        return isSend;
    }

    /**
     * Print text and return carriage
     *
     * @return Is print successful
     */
    public boolean printCarriageReturn() {
        LogUtils.SetDsLog("printCarriageReturn ",LogUtils.isSetLog());
        byte[] command=new byte[] {0x0D};
        boolean isSend = sendEqual(command, 1);
        LogUtils.SetDsLog("printCarriageReturn 退出 发送结果:"+isSend,LogUtils.isSetLog());
        return isSend;
    }

    /**
     * Set linespace
     *
     * @return Is print successful
     */
    public boolean setToDefaultLineSpacing() {
        LogUtils.SetDsLog("setToDefaultLineSpacing ",LogUtils.isSetLog());
        byte[] command = {0x1B, 0x32};
        boolean isSend = sendEqual(command, 2);
        LogUtils.SetDsLog("setToDefaultLineSpacing 退出 发送结果:"+isSend,LogUtils.isSetLog());
        return isSend;
    }

    /**
     * set linespace
     *
     * @param n An integer between[0,255],line spacing is n*vertical(horizontal) motion unit
     * @return Is print successful
     */
    public boolean setLineSpacing(int n) {
        LogUtils.SetDsLog("setLineSpacing n:"+n,LogUtils.isSetLog());
        boolean isSend=false;
        if(checkRange(n,0,0xFF)){
            byte[] command = {0x1B, 0x33, (byte) n};
            isSend = sendEqual(command, command.length);
        }
        LogUtils.SetDsLog("setLineSpacing 退出 发送结果:"+isSend,LogUtils.isSetLog());
        return isSend;
    }

    /**
     * Set spacing between characters
     *
     * @param n An integer between[0,255],n*horizontal(vertical)motion unit
     * @return Is print successful
     */
    public boolean setSpacing(int n) {
        LogUtils.SetDsLog("setSpacing n:"+n,LogUtils.isSetLog());
        boolean isSend=false;
        if(checkRange(n,0,0xFF)){
            byte[] command = {0x1B, 0x20, (byte) n};
            isSend = sendEqual(command, command.length);
        }
        LogUtils.SetDsLog("setSpacing 退出 发送结果:"+isSend,LogUtils.isSetLog());
        return isSend;
    }

    /**
     * Set Character font
     *
     * @param model 0x00 1.5*3 model
     *              0x01 1*2 model
     * @return Is print successful
     */
    public boolean setCharacterFont(byte model) {
        LogUtils.SetDsLog("setCharacterFont type:"+model,LogUtils.isSetLog());
        boolean isSend=false;
        if(checkRange(model,0,1)){
            byte[] command = {0x1B, 0x4D, model};
            isSend = sendEqual(command, command.length);
        }
        LogUtils.SetDsLog("setCharacterFont 退出 发送结果:"+isSend,LogUtils.isSetLog());
        return isSend;
    }

    /**
     * Set EmphasizedMode
     *
     * @param isBold True indicates bold print False indicates normal print
     * @return Is print successful
     */
    public boolean setEmphasizedMode(boolean isBold) {
        LogUtils.SetDsLog("setEmphasizedMode isOpen:"+isBold,LogUtils.isSetLog());
        byte[] command =  {0x1B, 0x45, (byte) (isBold ? 1 : 0)};
        boolean isSend = sendEqual(command, 3);
        LogUtils.SetDsLog("setEmphasizedMode 退出 发送结果:"+isSend,LogUtils.isSetLog());
        return isSend;
    }

    /**
     * Sets the character size
     *
     * @param rows Width multiple (0-7)
     * @param cols Height multiple (0-7)
     * @return Is print successful
     */
    public boolean setCharacterSize(int rows, int cols) {
        LogUtils.SetDsLog("setCharacterSize width:"+rows+" height:"+cols,LogUtils.isSetLog());
        boolean isSend=false;
        if(checkRange(rows,0,7) && checkRange(cols,0,7)){
            byte[] command =  {0x1D, 0x21, (byte) (rows << 4 | cols)};
            isSend = sendEqual(command, 3);
        }
        LogUtils.SetDsLog("setCharacterSize 退出 发送结果:"+isSend,LogUtils.isSetLog());
        return isSend;
    }

    /**
     * Set Underline mode
     *
     * @param mode 0 indicates no underline
     *             1 indicates single underline
     *             2 indicates double underline
     * @return Is print successful
     */
    public boolean setUnderlineMode(byte mode) {
        LogUtils.SetDsLog("setUnderlineMode byte:"+mode,LogUtils.isSetLog());
        boolean isSend=false;
        if(checkRange(mode,0,2)){
            byte[] command = {0x1B, 0x2D, mode};
            isSend = sendEqual(command, command.length);
        }
        LogUtils.SetDsLog("setUnderlineMode 退出 发送结果:"+isSend,LogUtils.isSetLog());
        return isSend;
    }

    /**
     * Set Character code
     *
     * @param n International character set (0-15)
     * @return Is print successful
     */
    public boolean setInternationalCharacter(int n) {
        LogUtils.SetDsLog("setInternationalCharacter n:"+n,LogUtils.isSetLog());
        boolean isSend=false;
        if(checkRange(n,0,0x0F)){
            byte[] command = {0x1B, 0x52, (byte) n};
            isSend = sendEqual(command, command.length);
        }
        LogUtils.SetDsLog("setInternationalCharacter 退出 发送结果:"+isSend,LogUtils.isSetLog());
        return isSend;
    }

    /**
     * Sets the smooth mode of the device
     *
     * @param isOpen True indicates that the smooth mode is set,otherwise it is not set
     * @return Is print successful
     */
    public boolean setSmoothingMode(boolean isOpen) {
        LogUtils.SetDsLog("setSmoothingMode isOpen:"+isOpen,LogUtils.isSetLog());
        byte[] command =  {0x1D, 0x62, (byte) (isOpen ? 1 : 0)};
        boolean isSend = sendEqual(command, 3);
        LogUtils.SetDsLog("setSmoothingMode 退出 发送结果:"+isSend,LogUtils.isSetLog());
        return isSend;
    }

    /**
     * Set Black and white reverse print
     *
     * @param isOpen True indicates black-and-white negative printing
     * @return Is print successful
     */
    public boolean setWhiteBlackReverse(boolean isOpen) {
        LogUtils.SetDsLog("setWhiteBlackReverse isOpen:"+isOpen,LogUtils.isSetLog());
        byte[] command = {0x1D, 0x42, (byte) (isOpen ? 1 : 0)};
        boolean isSend =  sendEqual(command, 3);
        LogUtils.SetDsLog("setWhiteBlackReverse 退出 发送结果:"+isSend,LogUtils.isSetLog());
        return isSend;
    }

    /**
     * Sets the model to kanji mode
     *
     * @return Is print successful
     */
    public boolean setKanjiMode() {
        LogUtils.SetDsLog("",LogUtils.isSetLog());
        byte[] command = {0x1C, 0x26};
        boolean isSend = sendEqual(command, 2);
        LogUtils.SetDsLog(""+isSend,LogUtils.isSetLog());
        return isSend;
    }

    /**
     * Cancel the model from kanji mode
     *
     * @return Is print successful
     */
    public boolean cancelKanjiMode() {
        LogUtils.SetDsLog("cancelKanjiMode ",LogUtils.isSetLog());
        byte[] command = {0x1C, 0x2E};
        boolean isSend = sendEqual(command, 2);
        LogUtils.SetDsLog("cancelKanjiMode 退出 发送结果:"+isSend,LogUtils.isSetLog());
        return isSend;
    }

    /**
     * Set Kanji printing mode
     *
     * @param isDoubleWidth  Double width
     * @param isDoubleHeight Double height
     * @param isUnderLine    has underline
     * @return Is print successful
     */
    public boolean setKanjiPrintMode(boolean isDoubleWidth, boolean isDoubleHeight, boolean isUnderLine) {
        LogUtils.SetDsLog("setKanjiPrintMode  isDoubleWidth:"+isDoubleWidth+"  isDoubleHeight:"+isDoubleHeight+"  isUnderLine:"+isUnderLine,LogUtils.isSetLog());
        byte commendMode = 0;
        if (isDoubleWidth) commendMode |= 0x04;
        if (isDoubleHeight) commendMode |= 0x08;

        boolean isSend=sendEqual(new byte[] {0x1C, 0x21, (byte) (isUnderLine ? commendMode | 0x80 : commendMode)}, 3);
        LogUtils.SetDsLog("setKanjiPrintMode 退出 发送结果:"+isSend,LogUtils.isSetLog());
        return isSend;
    }

    /**
     * Set Kanji underline
     *
     * @param model 0x00 indicates no underline
     *              0x01 indicates single underline
     *              0x02 indicates double underline
     * @return Is print successful
     */
    public boolean setKanjiUnderLine(byte model) {
        LogUtils.SetDsLog("setKanjiUnderLine byte:"+model,LogUtils.isSetLog());
        boolean isSend =false;
        if (checkRange(model,0,2)){
            byte[] command = {0x1C, 0x2D, model};
            isSend = sendEqual(command, command.length);
        }
        LogUtils.SetDsLog("setKanjiUnderLine 退出 发送结果:"+isSend,LogUtils.isSetLog());
        return isSend;
    }

    /**
     * Set the width of the two sides of the kanji character
     *
     * @param left  How many vertical (horizontal) movement units are on the left side
     * @param right He moves a few vertical (horizontal) units to the right
     * @return Is print successful
     */
    public boolean setKanjiSpacing(int left, int right) {
        LogUtils.SetDsLog("setKanjiSpacing left:"+left+"  right:"+right,LogUtils.isSetLog());
        boolean isSend =false;
        if (checkRange(left,0,0xFF) && checkRange(right,0,0xFF)){
            byte[] command = {0x1C, 0x53, (byte) left, (byte) right};
            isSend =  sendEqual(command, command.length);
        }
        LogUtils.SetDsLog("setKanjiSpacing 退出 发送结果:"+isSend,LogUtils.isSetLog());
        return isSend;
    }

    /**
     * Set up the quadruple size of Kanji
     *
     * @param isOpen True indicates that the mode is quadruple the size, otherwise it is not
     * @return Is print successful
     */
    public boolean setKanjiQuadrupleSize(boolean isOpen) {
        LogUtils.SetDsLog("setKanjiQuadrupleSize isOpen:"+isOpen,LogUtils.isSetLog());
        byte[] command =  {0x1C, 0x57, (byte) (isOpen ? 1 : 0)};
        boolean isSend = sendEqual(command, 3);
        LogUtils.SetDsLog("setKanjiQuadrupleSize 退出 发送结果:"+isSend,LogUtils.isSetLog());
        return isSend;
    }

    /**
     * Absolute position print
     *
     * @param n 0-65535 Print position
     * @return Is print successful
     */
    public boolean setAbsolutePosition(int n) {
        LogUtils.SetDsLog("setAbsolutePosition n:"+n,LogUtils.isSetLog());
        boolean isSend =false;
        if(checkRange(n,0,0xFFFF)){
            byte[] command =  {0x1B, 0x24, (byte) n, (byte) (n >> 8)};
            isSend = sendEqual(command, 4);
        }
        LogUtils.SetDsLog("setAbsolutePosition 退出 发送结果:"+isSend,LogUtils.isSetLog());
        return isSend;
    }

    /**
     * Relative position printing
     *
     * @param n -32768~32767 The offset of the word to be printed
     * @return Is print successful
     */
    public boolean setRelativePosition(int n) {
        LogUtils.SetDsLog("setRelativePosition n:"+n,LogUtils.isSetLog());
        boolean isSend =false;
        if(checkRange(n,-0x8000,0x7FFF)){
            byte[] command = {0x1B, 0x5C, (byte) n, (byte) (n >> 8)};
            isSend =  sendEqual(command, 4);
        }
        LogUtils.SetDsLog("setRelativePosition 退出 发送结果:"+isSend,LogUtils.isSetLog());
        return isSend;
    }

    /**
     * set motion unit
     *
     * @param x Horizontal movement unit(0-255)
     * @param y Vertical motion unit(0-255)
     * @return Is print successful
     */
    public boolean setMotionUnit(int x, int y) {
        LogUtils.SetDsLog("setMotionUnit x:"+x+""+y,LogUtils.isSetLog());
        boolean isSend =false;
        if(checkRange(x,0,0xFF) && checkRange(y,0,0xFF)){
            byte[] command = {0x1D, 0x50, (byte) x, (byte) y};
            isSend = sendEqual(command, command.length);
        }
        LogUtils.SetDsLog("setMotionUnit 退出 发送结果:"+isSend,LogUtils.isSetLog());
        return isSend;
    }

    /**
     * Initialize the printer
     *
     * @return Is print successful
     */
    public boolean initializePrinter() {
        LogUtils.SetDsLog("initializePrinter ",LogUtils.isSetLog());
        byte[] command={0x1B, 0x40};
        boolean isSend = sendEqual(command, 2);
        LogUtils.SetDsLog("initializePrinter 退出 发送结果:"+isSend,LogUtils.isSetLog());
        return isSend;
    }

    /**
     * Set alignment
     *
     * @param type 0 for left
     *             1 for middle
     *             2 aligned to the right
     * @return Is print successful
     */
    public boolean setJustification(byte type) {
        LogUtils.SetDsLog("setJustification type:"+type,LogUtils.isSetLog());
        byte[] command={0x1B, 0x61, type};
        boolean isSend = sendEqual(command, command.length);
        LogUtils.SetDsLog("setJustification 退出 发送结果:"+isSend,LogUtils.isSetLog());
        return isSend;
    }

    /**
     * Bar code printing format Settings
     *
     * @param height   The height of a barcode is specified in vertical motion units
     * @param width    A wide line of bar code
     * @param HRIPosition Position of HRI character(0 for no hri character 1 for print hri character top 2 for print hri character below 3 for both)
     * @param HRIFont  HRI Character font
     * @return Is print successful
     */
    public boolean printBarCodeSetting(int height, int width, byte HRIPosition, byte HRIFont) {
        LogUtils.SetDsLog("printBarCodeSetting height:"+height+"  width:"+width+" HRIPosition:"+HRIPosition+""+HRIFont,LogUtils.isSetLog());
        boolean isSend=true;
        if(checkRange(height,1,0xFF))
            isSend &= sendEqual(new byte[] {0x1d, 0x68, (byte) height}, 3);

        if (checkRange(width,2,6))
            isSend &= sendEqual(new byte[] {0x1d, 0x77, (byte) width}, 3);

        if(checkRange(HRIPosition,0,3))
            isSend &= sendEqual(new byte[] {0x1d, 0x48, HRIPosition}, 3);

        if(checkRange(HRIFont,0,3))
            isSend &= sendEqual(new byte[] {0x1d, 0x66, HRIFont}, 3);

        LogUtils.SetDsLog("printBarCodeSetting 退出 发送结果:"+isSend,LogUtils.isSetLog());
        return isSend;
    }

    /**
     * print CODE128 bar code
     *
     * @param codeABC Code set 'A', 'B' or 'C'; other values fall back to 'B'
     * @param content Printed string
     * @return Is print successful
     */
    public boolean printCode128(char codeABC,String content) {
        LogUtils.SetDsLog("printCode128 codeABC:"+codeABC+" content:"+content,LogUtils.isSetLog());
        boolean isSend=false;
        if(content!= null){
            if(!checkRange(codeABC,'A','C')){
                codeABC = 'B';
            }
            byte[] codecontent=gbkBytes(content);
            if(checkRange(codecontent.length,0,253) && sendEqual(new byte[] {0x1D, 0x6B, 0x49, (byte) (codecontent.length + 2), 0x7B, (byte) codeABC}, 6)){
                isSend = sendEqual(codecontent, codecontent.length);
            }
        }
        LogUtils.SetDsLog("printCode128 退出 发送结果:"+isSend,LogUtils.isSetLog());
        return isSend;
    }

    /**
     * print CODE39 bar code
     *
     * @param content Printed string
     * @return Is print successful
     */
    public boolean printCode39(String content) {
        LogUtils.SetDsLog("printCode39 content:"+content,LogUtils.isSetLog());
        boolean isSend=false;
        if(content!=null){
            byte[] codecontent=gbkBytes(content);
            if(checkRange(codecontent.length,1,255) && sendEqual(new byte[] {0x1D,0x6B,0x45,(byte) codecontent.length}, 4)){
                isSend=sendEqual(codecontent,codecontent.length);
            }
        }
        LogUtils.SetDsLog("printCode128 退出 发送结果:"+isSend,LogUtils.isSetLog());
        return isSend;
    }

    /**
     * Two-dimensional code printing format Settings
     *
     * @param QRModel 1 indicates model 1
     *                2 indicates model 2
     * @param size    Each code block for a few vertical motion units,
     * @param level   Error correction level(0-3)0 to 3 indicates correction 7%,15%,25%,30%
     * @return Is print successful
     */
    public boolean printQRCodeSetting(byte QRModel, int size, byte level) {
        LogUtils.SetDsLog("printQRCodeSetting QRModel:"+QRModel+"  size:"+size+" level:"+level,LogUtils.isSetLog());
        boolean isSend=true;
        if(checkRange(QRModel,1,2) ){
            isSend = sendEqual(new byte[] {0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, (byte) (0x30 + QRModel), 0x00}, 9);
        }
        if (checkRange(size,1,0x10)){
            isSend = sendEqual(new byte[] {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, (byte) size}, 8);
        }
        if (checkRange(level,0,3)){
            isSend = sendEqual(new byte[] {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, (byte) (0x30 + level)}, 8);
        }
        LogUtils.SetDsLog("printQRCodeSetting 退出 发送结果:"+isSend,LogUtils.isSetLog());
        return isSend;
    }

    /**
     * Print QRCode
     *
     * @param content Printed string
     * @return Is print successful
     */
    public boolean printQRCode(String content) {
        LogUtils.SetDsLog("printQRCode content:"+content,LogUtils.isSetLog());
        boolean isSend=false;
        if(content!=null){
            try {
                byte[] codecontent=content.getBytes("UTF-8");
                if(checkRange(codecontent.length,1,7093-4)){
                    int qrLength = codecontent.length + 3;
                    if(sendEqual(new byte[] {0x1D, 0x28, 0x6B, (byte) qrLength, (byte) (qrLength >> 8), 0x31, 0x50, 0x30},8) && sendEqual(codecontent,codecontent.length)){
                        isSend = sendEqual(new byte[] {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30},8);
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        LogUtils.SetDsLog("printQRCode 退出 发送结果:"+isSend,LogUtils.isSetLog());
        return isSend;
    }

    /**
     * Print Bitmap
     *
     * @param bit       Image to print
     * @param lax       Page inner marginLeft
     * @param top       Paper fed before the image
     * @param MaxWidth  Maximum image width in bytes
     * @param MaxHeight Maximum rows sent in one block
     * @return Is print successful
     */
    private boolean printBitmap(Bitmap bit, int lax, int top, int MaxWidth, int MaxHeight) {
        LogUtils.SetDsLog(String.format("printBitmap bitmap,x,y,MaxWidth,MaxHeight:%s,%d,%d,%d,%d", "", lax, top, MaxWidth, MaxHeight),LogUtils.isSetLog());

        if (!printFeed(top)) return false;
        int bit_width = bit.getWidth();
        int bit_height = bit.getHeight();
        // Whole bytes in one pixel row
        int full_bytes = bit_width / 8;
        // Bytes sent for each row
        int bitmap_width;
        // Pixels covered by whole bytes
        int full_width;
        // Pixels left for the last partial byte
        int dif_width;
        if (full_bytes < MaxWidth) {
            dif_width = bit_width % 8;
            bitmap_width = dif_width != 0 ? full_bytes + 1 : full_bytes;
            full_width = full_bytes * 8;
        } else {
            // Wider than the printable area: cut to MaxWidth bytes
            bitmap_width = MaxWidth;
            full_width = MaxWidth * 8;
            dif_width = 0;
        }
        int cycleCount = bit_height / MaxHeight;//Number of full blocks
        int cycleRemainder = bit_height % MaxHeight;//Rows left after the full blocks
        int alreadyCount = 0;//Lines has been printed
        byte[] cycleCommend = {0x1d, 0x76, 0x30, 0x30, (byte) bitmap_width, (byte) (bitmap_width >> 8), 0x00, 0x00};
        int[] rowPixels = new int[bit_width];
        if (cycleCount > 0) {
            //The number height of the line that is(to be)printed at a time
            int printHeight = MaxHeight;
            cycleCommend[6] = (byte)(printHeight & 0xFF);
            cycleCommend[7] = (byte)(printHeight >> 8 & 0xFF);
            int dataLength = bitmap_width * printHeight;
            byte[] printData = new byte[dataLength];
            int blockEnd = printHeight;
            for (int j = 0; j < cycleCount; j++) {
                int temp = 0;
                for (int y = alreadyCount; y < blockEnd; y++) {
                    // Pixels for each line
                    bit.getPixels(rowPixels, 0, bit_width, 0, y, bit_width, 1);
                    printData[temp] = 0;
                    for (int x = 0; x < full_width; x += 8, temp++) {
                        printData[temp] = calculateChar(rowPixels, x, y);
                    }
                    if (dif_width != 0) {
                        // The last byte of each line is computed separately
                        printData[temp] = 0;
                        for (int i = full_width, m = 7, n = 0; n < dif_width; n++, i++, m--) {
                            printData[temp] |= isPrintPoint(bit.getPixel(i, y)) << m;
                        }
                        temp++;
                    }
                }
                //set print scope
                if (!setAbsolutePosition(lax) || !sendEqual(cycleCommend, 8) || !sendEqual(printData, dataLength)) return false;
                alreadyCount += printHeight;
                blockEnd = alreadyCount + printHeight;
            }
        }

        if (cycleRemainder > 0) {
            int printHeight = cycleRemainder;
            cycleCommend[6] = (byte)(printHeight & 0xFF);
            cycleCommend[7] = (byte)(printHeight >> 8 & 0xFF);
            int dataLength = bitmap_width * printHeight;
            byte[] printData = new byte[dataLength];
            int temp = 0;
            for (; alreadyCount < bit_height; alreadyCount++) {
                // Pixels for each line
                bit.getPixels(rowPixels, 0, bit_width, 0, alreadyCount, bit_width, 1);
                for (int x = 0; x < full_width; x += 8, temp++) {
                    printData[temp] = calculateChar(rowPixels, x, alreadyCount);
                }
                if (dif_width != 0) {
                    // The last byte of each line is computed separately
                    printData[temp] = 0;
                    for (int i = full_width, m = 7, n = 0; n < dif_width; n++, i++, m--) {
                        printData[temp] |= isPrintPoint(bit.getPixel(i, alreadyCount)) << m;
                    }
                    temp++;
                }
            }
            return setAbsolutePosition(lax) && sendEqual(cycleCommend, 8) && sendEqual(printData, dataLength);
        }
        LogUtils.SetDsLog("printBitmap 退出 发送结果:"+true,LogUtils.isSetLog());
        return true;
    }

    /**
     * Print picture
     *
     * @param bit The pictures
     * @param lax The left margin of the page
     * @param top Paper fed before the picture
     * @return Is print successful
     */
    public boolean printBitmap(Bitmap bit, int lax, int top) {
        LogUtils.SetDsLog(String.format("printBitmap bitmap,x,y:%s,%d,%d", "", lax, top),LogUtils.isSetLog());
        boolean isSend = printBitmap(bit, lax, top, 210, 250);
        LogUtils.SetDsLog("printBitmap 退出 发送结果:"+isSend,LogUtils.isSetLog());
        return isSend;
    }

    /**
     * DP330 printing picture
     *
     * @param bit The pictures
     * @param lax The left margin of the page
     * @param top Paper fed before the picture
     * @return Is print successful
     */
    public boolean printBitmap_DP330L(Bitmap bit, int lax, int top) {
        LogUtils.SetDsLog(String.format("printBitmap_DP330L bitmap,x,y:%s,%d,%d", "", lax, top),LogUtils.isSetLog());
        boolean isSend = printBitmap(bit, lax, top, 72, 96);
        LogUtils.SetDsLog("printBitmap_DP330L 退出 发送结果:"+isSend,LogUtils.isSetLog());
        return isSend;
    }

    /**
     * Computational 1byte
     *
     * @param pixes Pixels are arranged eight by eight
     * @param start The first pixel
     * @param y     Pixel row
     * @return 1byte
     */
    private byte calculateChar(int[] pixes, int start, int y) {
        byte result = 0;
        int size = pixes.length;
        for (int i = 7, j = start; i >= 0; i--, j++)
            result |= (j < size ? isPrintPoint(pixes[j]) : 0) << i;
        return result;
    }
    /**
     * Judges the pixel color.
     *
     * @param pixel	Pixel color value
     * @return byte
     */
    private byte isPrintPoint(int pixel) {
        byte result = 0;
        int grey = (int) (((pixel & 0xff0000) >> 16) * 0.3 + ((pixel & 0xff00) >> 8) * 0.59 + (pixel & 0xff) * 0.11);
        if (grey < Gray) result = 1;
        return result;
    }
    /**
     * Feed to the next label
     *
     * @return Is print successful
     */
    public boolean printNextLabel() {
        LogUtils.SetDsLog("printNextLabel ",LogUtils.isSetLog());
        boolean isSend = sendEqual(new byte[] {0x1D, 0x0C}, 2);
        LogUtils.SetDsLog("printNextLabel 退出 发送结果:"+isSend,LogUtils.isSetLog());
        return isSend;
    }


    public boolean setLeftMargin(int n) {
        LogUtils.SetDsLog("setLeftMargin width:"+n,LogUtils.isSetLog());
        byte[] command = new byte[]{29, 76, (byte) n, (byte) (n >> 8)};
        boolean isSend=false;
        if(checkRange(n,0,65536)){
            isSend = sendEqual(command, command.length);
        }
        LogUtils.SetDsLog("setLeftMargin 退出 发送结果:"+isSend,LogUtils.isSetLog());
        return isSend;
    }

    public boolean setPrintAreaWidth(int n) {
        LogUtils.SetDsLog("setPrintAreaWidth width:"+n,LogUtils.isSetLog());
        byte[] command = new byte[]{0x1D, 0x57, (byte) n, (byte) (n >> 8)};
        boolean isSend=false;
        if(checkRange(n,0,65536)){
            isSend = sendEqual(command, command.length);
        }
        LogUtils.SetDsLog("setPrintAreaWidth 退出 发送结果:"+isSend,LogUtils.isSetLog());
        return isSend;
    }

    public boolean cut() {
        LogUtils.SetDsLog("",LogUtils.isSetLog());
        boolean isSend= sendEqual(new byte[] {0x1d,0x56,0x00},3);
        LogUtils.SetDsLog(""+isSend,LogUtils.isSetLog());
        return isSend;
    }

    /**
     * Print completed
     *
     * @return Is print successful
     */
    public boolean printBitmapFinish() {
        LogUtils.SetDsLog("printBitmapFinish ",LogUtils.isSetLog());
        boolean isSend = sendEqual(new byte[] {}, 4);
        LogUtils.SetDsLog("printBitmapFinish 退出 发送结果:"+isSend,LogUtils.isSetLog());
        return isSend;
    }

    /**
     * Move to the printing position
     *
     * @return Is print successful
     */
    public boolean feedPrintPosition() {
        return Print_Send(new byte[] {});
    }
}
