/* Stand-in for com.zzz.lib.opencv's BitmapUtils (OpenCV-based, not served by any registry): the two dithers the MT800 library calls, in Java. */
package com.zzz.lib.opencv;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Turns a picture into black and white pixels. With invert, black and white swap.
 */
public class BitmapUtils {
    public static final BitmapUtils INSTANCE = new BitmapUtils();

    /** 4 by 4 Bayer matrix, thresholds in sixteenths. */
    private static final int[][] BAYER = {{0, 8, 2, 10}, {12, 4, 14, 6}, {3, 11, 1, 9}, {15, 7, 13, 5}};

    private static float[] grey(Bitmap bitmap) {
        int width = bitmap.getWidth();
        float[] grey = new float[width * bitmap.getHeight()];
        for (int i = 0; i < grey.length; i++) {
            int pixel = bitmap.getPixel(i % width, i / width);
            grey[i] = 0.3f * Color.red(pixel) + 0.59f * Color.green(pixel) + 0.11f * Color.blue(pixel);
        }
        return grey;
    }

    private static Bitmap toBitmap(boolean[] black, int width, int height, boolean invert) {
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < black.length; i++) {
            out.setPixel(i % width, i / width, black[i] != invert ? Color.BLACK : Color.WHITE);
        }
        return out;
    }

    /** Floyd-Steinberg error diffusion. */
    public Bitmap errorDiffusionFloyd(Bitmap bitmap, boolean invert) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float[] grey = grey(bitmap);
        boolean[] black = new boolean[grey.length];
        for (int i = 0; i < grey.length; i++) {
            int x = i % width;
            black[i] = grey[i] < 128;
            float error = grey[i] - (black[i] ? 0 : 255);
            if (x + 1 < width) {
                grey[i + 1] += error * 7 / 16;
            }
            if (i + width < grey.length) {
                if (x > 0) {
                    grey[i + width - 1] += error * 3 / 16;
                }
                grey[i + width] += error * 5 / 16;
                if (x + 1 < width) {
                    grey[i + width + 1] += error / 16;
                }
            }
        }
        return toBitmap(black, width, height, invert);
    }

    /** Ordered dither with a 4 by 4 Bayer matrix. */
    public Bitmap orderDither(Bitmap bitmap, boolean invert) {
        int width = bitmap.getWidth();
        float[] grey = grey(bitmap);
        boolean[] black = new boolean[grey.length];
        for (int i = 0; i < grey.length; i++) {
            black[i] = grey[i] < (BAYER[(i / width) % 4][(i % width) % 4] + 0.5f) * 16;
        }
        return toBitmap(black, width, bitmap.getHeight(), invert);
    }
}
