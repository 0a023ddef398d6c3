/*
 * Wraps one printer controller behind a single shared instance, checks the connected printer's
 * customer code, and forwards settings, queries, firmware updates and print jobs to the
 * controller. The controller is built on first use by getPrinter and is shared by every method, so
 * connection, cancel flag and state listeners persist across calls. Query methods return nothing;
 * their results come back only through the listener passed in. Image and PDF methods go through an
 * ImageConverter that exists only after init has run, so init must come before any of them.
 */
package com.evbelor.lib.mt800;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.evbelor.lib.mt800.exception.CustomerCodeException;
import com.evbelor.lib.mt800.listener.AuthMileageListener;
import com.evbelor.lib.mt800.listener.CarbonNoListener;
import com.evbelor.lib.mt800.listener.CarbonSurplusListener;
import com.evbelor.lib.mt800.listener.CustomerListener;
import com.evbelor.lib.mt800.listener.NameListener;
import com.evbelor.lib.mt800.listener.PrinterStateListener;
import com.evbelor.lib.mt800.listener.SnListener;
import com.evbelor.lib.mt800.listener.VersionListener;
import com.evbelor.lib.mt800.log.ILog;
import com.evbelor.lib.mt800.log.util.LogUtils;
import com.evbelor.lib.mt800.api.PrinterController;
import com.evbelor.lib.mt800.printer.bluetooth.PrinterControllerImpl;
import com.zzz.lib.opencv.BitmapUtils;

import java.io.File;
import java.io.InputStream;

/**
 * 打印机SDK封装类
 */
public class HPRTPrinterHelper {

    private HPRTPrinterHelper() {
    }

    /**
     * INSTANCE reads the holder's field while this class is being initialized, so the single
     * instance is created at that point; the private constructor keeps it the only one.
     */
    private static class InstanceHolder {
        private static final HPRTPrinterHelper instance = new HPRTPrinterHelper();
    }

    public static HPRTPrinterHelper INSTANCE = InstanceHolder.instance;

    // 图片输出宽高
    public static int WIDTH = 292;
    public static final int OUT_HEIGHT = 118;

    /**
     * Static, so setA4Mode on the shared instance changes one class-wide value.
     */
    public static int A4Mode = 0;
    private PrinterController printer;
    private ImageConverter imageConverter;

    /**
     * Created lazily and never cleared, so disconnect followed by connect reuses the same
     * controller object.
     */
    private PrinterController getPrinter() {
        if (printer == null) {
            printer = new PrinterControllerImpl();
        }
        return printer;
    }

    /**
     * 连接设备
     *
     * @param mac 设备地址
     * @return 是否连接成功
     */
    public boolean connect(String mac) throws CustomerCodeException {
        // The link's boolean decides whether the customer check runs at all, and a false result
        // returns without throwing.
        boolean isConnect = getPrinter().connect(mac);
        // The customer check runs only after a successful link, and stop is sent before the query
        // is made.
        if (isConnect) {
            getPrinter().stop();// 发送停止
            // The code is taken from queryCustomer's return value; the listener passed in does
            // nothing with its callback.
            String customerCode = getPrinter().queryCustomer(new CustomerListener() {
                @Override
                public void onCustomerCode(String customerCode) {

                }
            });
            // The comparison ignores case, so "qudao" passes, while null or an empty code fails.
            // The link is dropped before throwing, so a caller that catches the exception is left
            // disconnected.
            if (TextUtils.isEmpty(customerCode) || !"QUDAO".equalsIgnoreCase(customerCode)) {
                getPrinter().disconnect();
                throw new CustomerCodeException();
            }
        }

        return isConnect;
    }

    /**
     * Builds the converter first and then installs the logger.
     */
    public void init(Context context, ILog log) {
        init(context);
        LogUtils.setLogger(log);
    }

    public void init(Context context) {
        // Each call replaces the converter, and with it the PdfConverter it owns.
        imageConverter = new ImageConverter(context);
    }

    /**
     * 关闭设备连接
     */
    public void disconnect() {
        getPrinter().disconnect();
    }

    /**
     * 打印前准备
     */
    public void preparePrint() {
        // 重置取消打印标志位
        getPrinter().resetCancel();
    }

    /**
     * 取消打印
     */
    public void cancelPrint() {
        getPrinter().cancelPrint();
    }

    /**
     * 检查打印机运行状态: the attached listeners get onState.
     */
    public void checkState() {
        // A null listener is passed to the query.
        getPrinter().queryPrinterState(null);
    }

    /**
     * 添加打印机状态监听
     *
     * @param listener 状态监听器
     */
    public void attachPrinterStateListener(final PrinterStateListener listener) {
        //查询打印机状态
        LogUtils.log("查询打印机状态", "--------------------start-----------------------");
        getPrinter().addStateListener(listener);
        LogUtils.log("查询打印机状态", "---------------------end------------------------");
    }

    /**
     * 移除打印机状态监听器 (the controller's reset forgets them)
     */
    public void detachPrinterStateListener() {
        getPrinter().reset();
    }

    /**
     * 清除打印机数据缓存
     */
    public void clearBuffer() {
        // Sends the same stop that connect issues before its customer query.
        getPrinter().stop();
    }

    private boolean isBusy() {
        return getPrinter().isBusy();
    }

    /**
     * 查询打印机是否已连接
     */
    private boolean isConnected() {
        return getPrinter().isConnected();
    }

    private void queryAuthMileage(int index, AuthMileageListener authMileageListener) {
        getPrinter().queryAuthMileage(index, authMileageListener);
    }

    /**
     * 获取固件版本号
     */
    public void getFirmwareVersion(VersionListener versionListener) {
        LogUtils.log("查询固件", "--------------------start-----------------------");
        getPrinter().queryVersion(versionListener);
    }

    /**
     * 获取碳带剩余量
     */
    public void getCarbonSurplus(CarbonSurplusListener carbonSurplusListener) {
        LogUtils.log("查询碳带剩余", "--------------------start-----------------------");
        getPrinter().queryCarbonSurplus(carbonSurplusListener);
        LogUtils.log("查询碳带剩余", "---------------------end------------------------");
    }

    /**
     * 获取打印机编号
     */
    public void getPrinterNo(SnListener snListener) {
        LogUtils.log("查询设备编号", "--------------------start-----------------------");
        getPrinter().querySerialNumber(snListener);
        LogUtils.log("查询设备编号", "---------------------end------------------------");
    }

    /**
     * 获取打印机的名称
     */
    public void getPrintName(NameListener nameListener) {
        LogUtils.log("查询设备名称", "--------------------start-----------------------");
        getPrinter().queryPrinterName(nameListener);
    }

    /**
     * 获取碳带型号
     */
    public void getCarbonNo(CarbonNoListener carbonNoListener) {
        LogUtils.log("查询碳带型号", "--------------------start-----------------------");
        getPrinter().queryCarbonNo(carbonNoListener);
        LogUtils.log("查询碳带型号", "---------------------end------------------------");
    }

    /**
     * 设置打印机的打印浓度
     *
     * @return 是否成功
     */
    public boolean setDensity(int level) {
        LogUtils.log("设置浓度", "--------------------start-----------------------");
        // The controller's result is returned unchanged; level is not range-checked here.
        boolean isSuccess = getPrinter().setDensity(level);
        LogUtils.log("设置浓度", "---------------------end------------------------");
        return isSuccess;

    }

    /**
     * 设置空闲时长
     */
    public boolean setStandbyTime(int minute) {
        LogUtils.log("设置待机时间", "--------------------start-----------------------");
        // As with setDensity, minute is passed through unchecked and the controller's boolean is
        // returned as is.
        boolean isSuccess = getPrinter().setStandbyTime(minute);
        LogUtils.log("设置待机时间", "---------------------end------------------------");
        return isSuccess;
    }

    /**
     * 设置A4模式
     */
    public void setA4Mode(int mode) {
        // Only stores the value in the static field.
        A4Mode = mode;
    }

    public void updateFirmware(InputStream inputStream, UpdateFirmwareCallback updateFirmwareCallback) {
        getPrinter().updateFirmware(inputStream, updateFirmwareCallback);
    }



    /**
     * Sends threshold-packed bytes through sendBytesOf rather than printImage, without dithering.
     */
    private boolean sendBitmap(final Bitmap bitmap) {
        byte[] bitmapData = imageConverter.toThresholdBytes(bitmap);
        LogUtils.log("打印图片", "--------------------start-----------------------" + System.currentTimeMillis());
        boolean isSuccess = getPrinter().sendBytesOf(bitmapData, bitmap.getHeight());
        LogUtils.log("打印图片", "---------------------end------------------------");
        return isSuccess;
    }

    /**
     * 按指定模式打印图片（1：Floyd-Steinberg 2：有序抖动 其他：原图）
     */
    public boolean printBitmap(final Bitmap bitmap, int type) {
        return sendDitheredBitmap(bitmap, type, false);
    }

    /**
     * Type 1 applies Floyd-Steinberg and type 2 ordered dither through BitmapUtils. Any other
     * value, for example 0, takes an RGB_565 copy, so the recycle below only touches that copy and
     * never the caller's bitmap. Whatever branch runs, the result is then packed by
     * toThresholdBytes, which sets a dot for each pixel with an average below 128.
     */
    private boolean sendDitheredBitmap(Bitmap bitmap, int type, boolean isExtend) {
        Bitmap dithered;
        if (type == 1) {
            dithered = BitmapUtils.INSTANCE.errorDiffusionFloyd(bitmap, false);
        } else if (type == 2) {
            dithered = BitmapUtils.INSTANCE.orderDither(bitmap, false);
        } else {
            dithered = bitmap.copy(Bitmap.Config.RGB_565, true);
        }
        byte[] bitmapData = imageConverter.toThresholdBytes(dithered);
        // The bytes are already extracted, so dithered must not be used after this point.
        dithered.recycle();
        LogUtils.log("打印图片", "--------------------start-----------------------" + System.currentTimeMillis());
        // The height comes from the caller's bitmap, which is still usable after dithered is
        // recycled.
        boolean isSuccess = getPrinter().printImage(bitmapData, bitmap.getHeight(), isExtend);
        LogUtils.log("打印图片", "---------------------end------------------------");
        return isSuccess;
    }

    /**
     * Same packing as sendBitmap, but sent through printImage with the extend flag.
     */
    private boolean sendBitmapWithFlag(final Bitmap bitmap, boolean isExtend) {
        byte[] bitmapData = imageConverter.toThresholdBytes(bitmap);
        LogUtils.log("打印图片", "--------------------start-----------------------" + System.currentTimeMillis());
        boolean isSuccess = getPrinter().printImage(bitmapData, bitmap.getHeight(), isExtend);
        LogUtils.log("打印图片", "---------------------end------------------------");
        return isSuccess;
    }


    /**
     * 将PDF转为Bitmap
     *
     * @param pdfFile PDF文件
     */
    public Bitmap pdfToImage(File pdfFile, int renderRegion, int scaleQuality) {
        return imageConverter.renderPdf(pdfFile, renderRegion, scaleQuality);
    }

    /**
     * 将PDF转为打印宽度的Bitmap
     *
     * @param pdfFile PDF文件
     */
    public Bitmap pdfToPrintImage(File pdfFile, int renderRegion) {
        // With WIDTH at 292 the render size is 2336. WIDTH is not final, so changing it changes
        // this size.
        int renderSize = WIDTH * 8;
        return imageConverter.renderPdf(pdfFile, renderRegion, renderSize);
    }
}
