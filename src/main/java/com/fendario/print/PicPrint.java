/*
 * Loads an image file, can scale it, and streams it to a SmartPrint device as dot-column graphics.
 * pic2print resets the printer and feeds paper first. It then turns each pixel black or white by
 * weighted luminance, packs the columns into bytes and sends the image in 24-row bands, each with
 * a position command and a 24-unit feed. Device 1 goes through Send_BT and then BT_done; any other
 * device goes through Print_Send.
 */
package com.fendario.print;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

public class PicPrint {
	private Matrix matrix = new Matrix();
	private Bitmap bm = null;	
	
	//图片取图

	public Bitmap getPicture(String picName) {
		if (picName != null) {
			// The result is also kept in bm; decodeFile returns null when the file cannot be
			// decoded.
			bm = BitmapFactory.decodeFile(picName);
		} else
			return null;
		return bm;
	}

	//图片缩放
	public Bitmap picZoom(Bitmap bitmap, float size) {

		matrix = new Matrix();
		// The same factor on both axes keeps the aspect ratio; 0.5 turns 400x300 into 200x150.
		matrix.postScale(size, size);

		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),bitmap.getHeight(), matrix, true);
	}

	/**
	 * @param divide       移动方式，dascom打印机位置平移参数，60倍关系
	 * @param linefeed     前额打印行数，dascom打印机步进电机参数，10倍关系
	 */
	public void pic2print(SmartPrint smartPrint, Bitmap bitmap, double divide, double linefeed) {
		byte[] tmpBuffer;

		if (smartPrint.getDevice() == 1) {
			tmpBuffer = new byte[] { 0x1B, 0x40 };
			smartPrint.Send_BT(tmpBuffer);
		} else {
			tmpBuffer = new byte[] { 0x1B, 0x40 };
			smartPrint.Print_Send(tmpBuffer);
		}
		// Sends one 0x12 feed per pass; linefeed 0.5 gives 5 passes, and any fraction below a
		// tenth is dropped.
		for (int j = 0; j < (int) (linefeed * 10); j++) {
			if (smartPrint.getDevice() == 1) {
				tmpBuffer = new byte[] { 0x1B, 0x4A, 0x12 };
				smartPrint.Send_BT(tmpBuffer);
			} else {
				tmpBuffer = new byte[] { 0x1B, 0x4A, 0x12 };
				smartPrint.Print_Send(tmpBuffer);
			}
		}

		int tmpColor = 0, picWidth = 0, picHeight = 0;

		picWidth = bitmap.getWidth();
		picHeight = bitmap.getHeight();
		// Pads the height up to a multiple of 24 so every band is full; 50 becomes 72, giving 9
		// bytes per column and 3 bands. Padding rows stay 0 and print white.
		if (picHeight % 24 != 0) {
			picHeight += (24 - picHeight % 24);
		}
		int bitdatasize = picWidth * picHeight / 8;
		byte[] tmpBitmapData = new byte[picWidth * picHeight];//取码存放数组
		byte[] tmpOut = new byte[bitdatasize];//转码存放数组
		int printdata_y = picHeight / 8;

		for (int tmpY = 0; tmpY < bitmap.getHeight(); tmpY++) {//行
			for (int tmpX1 = 0; tmpX1 < picWidth; tmpX1++) {
				tmpColor = bitmap.getPixel(tmpX1, tmpY);

				int R = (tmpColor & 0xff0000) >> 16;
				int G = (tmpColor & 0xff00) >> 8;
				int B = tmpColor & 0xff;
				double L = (R * 0.3) + (G * 0.59)
						+ (B * 0.11);
				// Only dark pixels become 1, the bits that print.
				if (L < 128)
					tmpBitmapData[tmpY * picWidth + tmpX1] = 1;
				else
					tmpBitmapData[tmpY * picWidth + tmpX1] = 0;
			}
		}

		// 按列每8个点合成一个字节，高位在上
		int printdata_i = 0;
		for (int j = 0; j < picWidth; j++) {
			for (int y = 0; y < picHeight && ((picHeight - y) / 8) != 0; y += 8) {
				for (int k = 0; k < 8; k++) {
					// tmpOut holds printdata_y bytes per column, stored column after column.
					tmpOut[printdata_i] |= tmpBitmapData[(picWidth * y) + j + (picWidth * k)] << (7 - k);
				}
				printdata_i++;
			}
		}

		int band = 0;
		for (int i = 0; i < printdata_y; ) {
			byte[] oneLine = new byte[picWidth * 3 + 5];
			oneLine[0] = 0x1B;
			oneLine[1] = 0x2A;
			oneLine[2] = 39;

			// Column count as low then high byte; 300 gives 44 and 1.
			oneLine[3] = (byte) (picWidth % 256);
			oneLine[4] = (byte) (picWidth / 256);

			int tmpX = 5;

			//输出内容A
			for (int j = 0; j < picWidth; j++) {
				for (int k = 0; k < 3; k++) {
					// Takes this band's three bytes, 24 vertical dots, from column j.
					oneLine[tmpX + k] = tmpOut[k + (band * 3)
							+ (printdata_y * j)];
				}
				tmpX += 3;
			}
			byte tmpCmd[] = { 0x1b, 0x24, 0x00, 0x00 };
			tmpCmd[2] = (byte) (((int) (divide * 60) % 256));
			tmpCmd[3] = (byte) (((int) (divide * 60) / 256));
			//输出内容B
			if (smartPrint.getDevice() == 1) {
				smartPrint.Send_BT(tmpCmd);
				smartPrint.Send_BT(oneLine);
			} else {
				smartPrint.Print_Send(tmpCmd);
				smartPrint.Print_Send(oneLine);
			}
			if (smartPrint.getDevice() == 0) {
				// A band is longer than 3072 bytes once the width reaches 1023 columns.
				if (oneLine.length > 3 * 1024) {
					// 避免数据过多，使打印机的缓存溢出，对打印机进行延时。
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			i += 3;
			band++;

			if (smartPrint.getDevice() == 1) {
				tmpBuffer = new byte[] { 0x1B, 0x4A, 0x18 };
				smartPrint.Send_BT(tmpBuffer);
			} else {
				tmpBuffer = new byte[] { 0x1B, 0x4A, 0x18 };
				smartPrint.Print_Send(tmpBuffer);
			}
		}
		if (smartPrint.getDevice() == 1)
			smartPrint.BT_done();
	}
}
