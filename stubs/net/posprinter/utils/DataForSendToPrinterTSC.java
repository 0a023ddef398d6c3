/* Stand-in for the Xprinter printer SDK (not served by any registry): only the members this app calls; TSC (TSPL) label commands as bytes, in the printers' GBK code page. */
package net.posprinter.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public class DataForSendToPrinterTSC {

    private static byte[] command(String text) {
        try {
            return (text + "\r\n").getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            return (text + "\r\n").getBytes();
        }
    }

    public static byte[] print(int copies) {
        return command("PRINT " + copies);
    }

    public static byte[] sizeBymm(int width, int height) {
        return command("SIZE " + width + " mm," + height + " mm");
    }

    public static byte[] gapBymm(int gap, int offset) {
        return command("GAP " + gap + " mm," + offset + " mm");
    }

    public static byte[] cls() {
        return command("CLS");
    }

    public static byte[] bar(int x, int y, int width, int height) {
        return command("BAR " + x + "," + y + "," + width + "," + height);
    }

    public static byte[] barCode(int x, int y, String codeType, int height, int readable, int rotation, int narrow, int wide, String content) {
        return command("BARCODE " + x + "," + y + ",\"" + codeType + "\"," + height + "," + readable + "," + rotation + ","
                + narrow + "," + wide + ",\"" + content + "\"");
    }

    public static byte[] qrCode(int x, int y, String ecc, int cellWidth, String mode, int rotation, String model, String mask, String content) {
        return command("QRCODE " + x + "," + y + "," + ecc + "," + cellWidth + "," + mode + "," + rotation + "," + model + ","
                + mask + ",\"" + content + "\"");
    }

    public static byte[] text(int x, int y, String font, int rotation, int xMultiplication, int yMultiplication, String content) {
        return command("TEXT " + x + "," + y + ",\"" + font + "\"," + rotation + "," + xMultiplication + "," + yMultiplication
                + ",\"" + content + "\"");
    }

    /**
     * BITMAP x,y,width in bytes,height,mode, then one bit a dot (0 prints), the picture shrunk to
     * fit maxWidth by maxHeight dots. No picture gives no bytes.
     */
    public static byte[] bitmap(int x, int y, int mode, Bitmap bitmap, BitmapToByteData.BmpType type, int maxWidth, int maxHeight) {
        if (bitmap == null) {
            return new byte[0];
        }
        float scale = Math.min(1f, Math.min(maxWidth / (float) bitmap.getWidth(), maxHeight / (float) bitmap.getHeight()));
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap picture = scale < 1f ? Bitmap.createScaledBitmap(bitmap, width, height, true) : bitmap;
        float[] grey = new float[width * height];
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                int pixel = picture.getPixel(column, row);
                grey[row * width + column] = 0.3f * Color.red(pixel) + 0.59f * Color.green(pixel) + 0.11f * Color.blue(pixel);
            }
        }
        int rowBytes = (width + 7) / 8;
        byte[] dots = new byte[rowBytes * height];
        java.util.Arrays.fill(dots, (byte) 0xFF);
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                int i = row * width + column;
                boolean black = grey[i] < 128;
                if (black) {
                    dots[row * rowBytes + column / 8] &= (byte) ~(0x80 >> (column % 8));
                }
                float error = grey[i] - (black ? 0 : 255);
                spread(grey, width, height, column + 1, row, error * 7 / 16);
                spread(grey, width, height, column - 1, row + 1, error * 3 / 16);
                spread(grey, width, height, column, row + 1, error * 5 / 16);
                spread(grey, width, height, column + 1, row + 1, error / 16);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] header = ("BITMAP " + x + "," + y + "," + rowBytes + "," + height + "," + mode + ",").getBytes();
        out.write(header, 0, header.length);
        out.write(dots, 0, dots.length);
        out.write('\r');
        out.write('\n');
        return out.toByteArray();
    }

    private static void spread(float[] grey, int width, int height, int column, int row, float error) {
        if (column >= 0 && column < width && row < height) {
            grey[row * width + column] += error;
        }
    }
}
