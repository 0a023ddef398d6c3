/*
 * Turns bitmaps into one-bit-per-pixel rows for the printer and renders PDFs through PdfConverter.
 * Each output byte holds eight horizontal pixels, most significant bit first, and a set bit marks
 * a dark dot. The pixel is chosen by a fixed threshold, by Floyd-Steinberg error diffusion or by
 * an 8x8 ordered-dither matrix. Rows are padded to a multiple of 4 bytes by the diffusion and
 * dither methods, but only to a whole byte by the threshold method.
 */
package com.evbelor.lib.mt800;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.evbelor.lib.mt800.pdf.PdfConverter;

import java.io.File;

class ImageConverter {

    /**
     * Created once per converter from the constructor's Context.
     */
    private PdfConverter pdfRenderer;

    ImageConverter(Context context) {
        pdfRenderer = new PdfConverter(context);
    }

    /**
     * 将PDF转为Bitmap
     *
     * @return 返回包含PDF内容的Bitmap
     */
    Bitmap renderPdf(File pdfFile, int renderRegion, int scaleQuality) {
        return pdfRenderer.toBitmap(pdfFile, renderRegion, scaleQuality);
    }

    /**
     * a version of floyd steinberg halftone printing
     */
    byte[] toFloydSteinbergBytes(Bitmap bitmap) {
        int width = bitmap.getWidth();          // 位图的宽度(像素)
        int height = bitmap.getHeight();        // 位图的高度(像素)
        // Counts 32-bit words, so rows are padded to 4 bytes. For example, width 292 gives 10
        // words, a 40-byte row, of which 37 bytes carry pixels.
        int widthBytes = (width + 31) / 32;     // 每行数据占用的32位字数
        try {
            int widthBuffer = widthBytes * 4;
            int pixelsLen = width * height;
            int printLen = widthBuffer * height;    // 点阵数据缓存数组的长度
            int greyPixel;    // 灰度值
            int[] pixels = new int[pixelsLen];
            int pixel_off;
            // The whole image is read at once, and pixels is then rewritten in place, first as
            // grey values and then as the 0/255 results.
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            //计算每个像素点的灰度值，使用加权平均算法
            for (int i = 0, index = 0; i < pixelsLen; i++, index++) {
                int red = (pixels[i] >> 16) & 255;
                int green = (pixels[i] >> 8) & 255;
                int blue = pixels[i] & 255;
                // The weights sum to 1, so grey stays within 0..255 before masking, and alpha is
                // ignored.
                int grey = (int) (0.29891 * red + 0.58661 * green + 0.11448 * blue);
                grey = grey & 0xFF;
                pixels[index] = grey;
            }

            // Scans left to right and top to bottom. Error goes only to pixels not yet visited, so
            // every processed pixel keeps its final 0 or 255.
            for (int y = 0; y < height; y++) {
                pixel_off = y * width;
                for (int x = 0; x < width; x++) {
                    greyPixel = pixels[pixel_off];
                    int lum = 0;
                    int triage = 128;

                    // A value above 128 becomes white and carries a negative error. For example,
                    // grey 200 becomes 255 with error -55, and the right neighbour gets
                    // (int)(0.4375 * -55) = -24. A value of 128 or less becomes black and carries
                    // its own value as error.
                    if (greyPixel > triage) {
                        lum = 255;
                        greyPixel -= 255;
                    } else {
                        greyPixel -= 0;
                    }

                    pixels[pixel_off] = lum;

                    // The 7/16, 3/16, 5/16 and 1/16 shares go right, below-left, below and
                    // below-right. The edge checks keep writes inside the row and the image, so
                    // error at an edge is dropped.
                    if (x < width - 1) {
                        pixels[pixel_off + 1] += (int)((0.4375D) * greyPixel);

                    }

                    if (y < height - 1) {
                        if (x > 0) {
                            pixels[pixel_off + width - 1] += (int) ((0.1875D) * greyPixel);
                        }
                        pixels[pixel_off + width] += (int)((0.3125D) * greyPixel);

                        if (x < width - 1) {
                            pixels[pixel_off + width + 1] += (int)((0.0625D) * greyPixel);
                        }

                    }

                    pixel_off = pixel_off + 1;
                }
            }
            byte[] data = new byte[printLen];
            int i = 0;
            // 像素转点阵，每行从按4字节对齐的位置开始
            for (int j = 0; j < height; j++) {
                int offset = j * width;
                int k = j * widthBuffer;
                int value = 0;
                for (i = 0; i < width; ++i) {
                    int shift = i % 8;
                    pixel_off = offset + i;
                    // After diffusion the values are 0 or 255, so only the black pixels get a bit.
                    if (pixels[pixel_off] <= 128) {
                        value |= 128 >> shift;
                    }

                    // A byte is flushed after every eighth pixel and at the row end. With width
                    // 292 the last byte holds pixels 288..291 in its high four bits.
                    if (shift == 7 || i == width - 1) {
                        data[k++] = (byte) value;
                        value = 0;
                    }
                }
            }
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * a version of ordered dither.
     */
    byte[] toOrderedDitherBytes(Bitmap bitmap) {
        // M is indexed by row & 7 and column & 7 and compared with an ink level of 0..63.
        byte[][] M = {
                {24, 10, 12, 26, 35, 47, 49, 37},
                {8, 0, 2, 14, 45, 59, 61, 51},
                {22, 6, 4, 16, 43, 57, 63, 53},
                {30, 20, 18, 28, 33, 41, 55, 39},
                {34, 46, 48, 36, 25, 11, 13, 27},
                {44, 58, 60, 50, 9, 1, 3, 15},
                {42, 56, 62, 52, 23, 7, 5, 17},
                {32, 40, 54, 38, 31, 21, 19, 29}
        };
        // 取得位图宽和高
        int iWidth = bitmap.getWidth();
        int iHeight = bitmap.getHeight();
        int pixelsLen = iWidth * iHeight;
        int[] pixels = new int[pixelsLen];
        bitmap.getPixels(pixels, 0, iWidth, 0, 0, iWidth, iHeight);

        for (int i = 0, index = 0; i < pixelsLen; i++, index++) {
            int red = (pixels[i] >> 16) & 255;
            int green = (pixels[i] >> 8) & 255;
            int blue = pixels[i] & 255;
            int grey = (int) (0.29891 * red + 0.58661 * green + 0.11448 * blue);
            grey = grey & 0xFF;
            // Inverted, so 255 means full ink and white becomes 0.
            pixels[index] = 255 - grey;

        }

        // 行宽对齐到8的倍数
        int iLineWidth = (iWidth + 7) / 8 * 8;
        // 按对齐后的行宽复制反相灰度数据
        int[] cmData = new int[iLineWidth * iHeight];
        // Each row is copied into a row width rounded up to a multiple of 8, for example 292 to
        // 296. The extra cells are zero, meaning no ink, and they let the unrolled loop read a
        // full group of 8 without its own bounds check.
        int i, j;
        for (j = 0; j < iHeight; j++) {
            int[] srn = new int[iLineWidth]; // copy
            for (i = 0; i < iWidth; i++) {
                srn[i] = pixels[j * iWidth + i]; // Line copy
            }
            System.arraycopy(srn, 0, cmData, j * iLineWidth, iLineWidth);
        }

        // 生成打印数据数组
        int out_width_bytes = (iWidth + 31) / 32 * 4; // 按32位对齐
        // The row stride is rounded to 4 bytes, 40 for width 292, and bytes past the last pixel
        // group stay zero.
        byte[] bData = new byte[out_width_bytes * iHeight];
        int cc;
        for (j = 0; j < iHeight; j++) {

            cc = j * out_width_bytes;
            for (i = 0; i < iWidth; i++) {
                // Shifting by 2 maps ink 0..255 onto 0..63. Zero ink never prints; otherwise a dot
                // is set when the level is not below the matrix entry. Black (63) is not below any
                // entry in M, so it always prints.
                bData[cc] |= (byte) ((cmData[j * iLineWidth + i] >> 2) == 0 ? 0 :
                        (cmData[j * iLineWidth + i] >> 2) < M[j & 7][i & 7] ? 0 : 0x80);

                // i is advanced by hand seven times, plus the for-loop's own increment, so each
                // outer pass packs 8 pixels, masks 0x80 down to 0x01, into one byte. iWidth is
                // checked only at the start of a group, so the last group reads into the zero
                // padding.
                i++;
                bData[cc] |= (byte) ((cmData[j * iLineWidth + i] >> 2) == 0 ? 0 :
                        (cmData[j * iLineWidth + i] >> 2) < M[j & 7][i & 7] ? 0 : 0x40);
                i++;
                bData[cc] |= (byte) ((cmData[j * iLineWidth + i] >> 2) == 0 ? 0 :
                        (cmData[j * iLineWidth + i] >> 2) < M[j & 7][i & 7] ? 0 : 0x20);
                i++;
                bData[cc] |= (byte) ((cmData[j * iLineWidth + i] >> 2) == 0 ? 0 :
                        (cmData[j * iLineWidth + i] >> 2) < M[j & 7][i & 7] ? 0 : 0x10);
                i++;
                bData[cc] |= (byte) ((cmData[j * iLineWidth + i] >> 2) == 0 ? 0 :
                        (cmData[j * iLineWidth + i] >> 2) < M[j & 7][i & 7] ? 0 : 0x08);
                i++;
                bData[cc] |= (byte) ((cmData[j * iLineWidth + i] >> 2) == 0 ? 0 :
                        (cmData[j * iLineWidth + i] >> 2) < M[j & 7][i & 7] ? 0 : 0x04);
                i++;
                bData[cc] |= (byte) ((cmData[j * iLineWidth + i] >> 2) == 0 ? 0 :
                        (cmData[j * iLineWidth + i] >> 2) < M[j & 7][i & 7] ? 0 : 0x02);
                i++;
                bData[cc] |= (byte) ((cmData[j * iLineWidth + i] >> 2) == 0 ? 0 :
                        (cmData[j * iLineWidth + i] >> 2) < M[j & 7][i & 7] ? 0 : 0x01);
                // Moves to the next byte of the current row.
                cc++;
            }
        }
        return bData;
    }

    /**
     * a version of threshold printing
     */
    byte[] toThresholdBytes(Bitmap bitmap) {
        // Any exception prints a stack trace and gives null.
        try {
            int width = bitmap.getWidth();          // 位图的宽度(像素)
            int height = bitmap.getHeight();        // 位图的高度(像素)
            // Rounds the width up to whole bytes with no word padding; 292 becomes 296, so rows
            // are 37 bytes.
            int widthTemp = width % 8 == 0 ? width : (width / 8 + 1) * 8;
            int widthBytes = widthTemp / 8;
            int bufferSize = widthBytes * height;
            byte[] dithered = new byte[bufferSize];
            for (int i = 0; i < bufferSize; i++) {
                dithered[i] = 0;
            }

            // 逐行取像素数据
            for (int y = 0, zeroIndex = 0; y < height; y++) {
                // 取一行像素
                int[] rowPixels = new int[width];
                // Reads one row at a time into a new array.
                bitmap.getPixels(rowPixels, 0, width, 0, y, width, 1);
                // 按8个像素为1byte保存
                for (int x = 0, bytePtr = 0, bitPtr = 0; x < width; x++) {
                    // bitPtr runs 1..8 and is advanced before the white skip, so skipped pixels
                    // still use up their bit. At x = 8 it reaches 9, and the code moves to the
                    // next byte with bitPtr reset to 1, giving mask 0x80.
                    bitPtr++;
                    int pixel = rowPixels[x];

                    // 每次循环渐进向右移动一位，当移出该字节时，字节指向下一byte
                    if (bitPtr > 8) {
                        bytePtr++;
                        bitPtr = 1;
                    }
                    // 白色像素跳过
                    if (pixel == Color.WHITE) continue;

                    int mask = 1 << (8 - bitPtr);
                    // A plain average with alpha ignored. A fully transparent 0x00000000 pixel
                    // averages to 0 and prints black, while only opaque white is skipped
                    // above.
                    int gray = (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3;
                    // The threshold is a strict comparison: an average of 127 prints and 128 does
                    // not.
                    if (gray < 128) {
                        // zeroIndex is the start of the current row in the output, and bytePtr is
                        // the byte within it.
                        int idx = (zeroIndex + bytePtr);
                        dithered[idx] |= (byte) (mask & 0xFF);
                    }

                }
                // Sets the start of the next row, one widthBytes further on.
                zeroIndex = widthBytes * (y + 1);
            }
            return dithered;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
