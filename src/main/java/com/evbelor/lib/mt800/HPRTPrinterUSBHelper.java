/*
 * Drives a USB printer through one shared UsbPrinter, with the same customer-code check as the
 * Bluetooth helper. Unlike that helper, its queries return values directly instead of taking
 * listeners. init stores the Context that connect later hands to the printer and builds the
 * ImageConverter, so init must run before connect or any image or PDF call. Print calls choose one
 * of three ImageConverter encodings.
 */
package com.evbelor.lib.mt800;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;

import com.evbelor.lib.mt800.exception.CustomerCodeException;
import com.evbelor.lib.mt800.log.ILog;
import com.evbelor.lib.mt800.log.util.LogUtils;
import com.evbelor.lib.mt800.usb.UsbPrinter;
import com.evbelor.lib.mt800.usb.UsbPrinterImpl;

import java.io.File;
import java.io.InputStream;

class HPRTPrinterUSBHelper {
    private HPRTPrinterUSBHelper() {
    }

    private static class InstanceHolder {
        private static final HPRTPrinterUSBHelper instance = new HPRTPrinterUSBHelper();
    }

    public static HPRTPrinterUSBHelper INSTANCE = InstanceHolder.instance;

    // 图片输出宽高
    public static final int WIDTH = 292;
    public static final int OUT_HEIGHT = 118;

    // 全局USB打印机
    private UsbPrinter printer;
    private ImageConverter imageConverter;
    /**
     * Kept only so that connect can pass it to UsbPrinterImpl.
     */
    private Context context;

    /**
     * Created on first use and kept after disconnect, so every call works on the same printer
     * object.
     */
    private UsbPrinter getPrinter() {
        if (printer == null) {
            printer = new UsbPrinterImpl();
        }
        return printer;
    }

    public void init(Context context, ILog log) {
        init(context);
        LogUtils.setLogger(log);
    }

    public void init(Context context) {
        this.context = context;
        imageConverter = new ImageConverter(context);
    }

    /**
     * 关闭设备连接
     */
    public void disconnect() {
        getPrinter().disconnect();
    }

    // 取消打印
    public boolean cancelPrint() {
        return getPrinter().cancelPrint();
    }

    /**
     * 清除打印机数据缓存
     */
    public boolean clearBuffer() {
        return getPrinter().clearBuffer();
    }

    /**
     * Fails the same way as the Bluetooth helper: a null, empty or non-matching code (compared
     * ignoring case) disconnects and then throws. No stop is sent before reading the code.
     */
    public boolean connect(UsbDevice usbDevice) throws CustomerCodeException {
        boolean isConnect = getPrinter().connect(context, usbDevice);
        if (isConnect) {
            String customerCode = getPrinter().getCustomerCode();
            if (TextUtils.isEmpty(customerCode) || !"QUDAO".equalsIgnoreCase(customerCode)) {
                getPrinter().disconnect();
                throw new CustomerCodeException();
            }
        }
        return isConnect;
    }

    public String getCarbonNo() {
        return getPrinter().getCarbonNo();
    }

    public int getCarbonSurplus() {
        return getPrinter().getCarbonSurplus();
    }

    public String getFirmwareVersion() {
        return getPrinter().getFirmwareVersion();
    }

    public String getPrinterNo() {
        return getPrinter().getPrinterNo();
    }

    public String getPrintName() {
        return getPrinter().getPrinterName();
    }

    public PrinterStatus getPrinterStatus() {
        return getPrinter().getPrinterStatus();
    }

    public void updateFirmware(InputStream inputStream, UpdateFirmwareCallback updateFirmwareCallback) {
        getPrinter().updateFirmware(inputStream, updateFirmwareCallback);
    }

    /**
     * 使用指定打印模式
     * @param bitmap 处理的图片
     * @param type 打印模式 0：默认 1：Floyd Steinberg 2：ordered
     */
    private boolean sendBitmapWithMode(final Bitmap bitmap, int type, boolean pixelCheck) {
        // Type 1 uses error diffusion, type 2 ordered dither, and any other value, such as 5,
        // plain thresholding. For a 292-pixel width the first two give rows of 40 bytes, while
        // thresholding gives 37. A converter that hits an exception returns null, and that null is
        // passed on to printImage.
        byte[] bitmapData;
        // 允许特殊算法打印
        if (type == 1) {
            bitmapData = imageConverter.toFloydSteinbergBytes(bitmap);
        } else if (type == 2) {
            bitmapData = imageConverter.toOrderedDitherBytes(bitmap);
        } else {
            bitmapData = imageConverter.toThresholdBytes(bitmap);
        }
        LogUtils.log("打印图片", "--------------------start-----------------------" + System.currentTimeMillis());
        // Both public printBitmap overloads pass false for pixelCheck.
        boolean isSuccess = getPrinter().printImage(bitmapData, bitmap.getHeight(), pixelCheck);
        LogUtils.log("打印图片", "---------------------end------------------------");
        return isSuccess;
    }


    // 打印
    public boolean printBitmap(final Bitmap bitmap) {
        // Equivalent to printBitmap(bitmap, 0).
        return sendBitmapWithMode(bitmap, 0, false);
    }

    /**
     * 使用指定打印模式
     * @param bitmap 处理的图片
     * @param pixelType 0：默认 1：Floyd Steinberg 2：ordered
     */
    public boolean printBitmap(final Bitmap bitmap, int pixelType) {
        return sendBitmapWithMode(bitmap, pixelType, false);
    }


    /**
     * 设置空闲时长
     *
     * @param min 时长
     */
    public boolean setStandbyTime(int min) {
        return getPrinter().setStandbyTime(min);
    }

    public boolean setDensity(int density) {
        return getPrinter().setDensity(density);
    }

    public void preparePrint() {
        // 重置取消打印标志位
        getPrinter().resetCancel();
    }

    /**
     * 将PDF转为Bitmap
     *
     * @return 返回包含PDF内容的Bitmap
     */
    public Bitmap pdfToImage(File pdfFile, int renderRegion, int scaleQuality) {
        return imageConverter.renderPdf(pdfFile, renderRegion, scaleQuality);
    }

    /**
     * 将PDF转为打印宽度的Bitmap
     *
     * @return 返回包含PDF内容的打印Bitmap
     */
    public Bitmap pdfToPrintImage(File pdfFile, int renderRegion) {
        // 292 * 8 gives a render size of 2336.
        int renderSize = WIDTH * 8;
        return imageConverter.renderPdf(pdfFile, renderRegion, renderSize);
    }

}
