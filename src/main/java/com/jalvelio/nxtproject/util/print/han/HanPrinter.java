/*
 * Lets a web page print a PDF from a URL on a Bluetooth printer through HPRTPrinterHelper. "init"
 * sets up the helper and registers this object as its state listener. "pdfUrl" stores the URL,
 * then either asks a connected printer for its state or opens BlueDeviceActivity to pick a device.
 * Picking a device runs onDevice, which connects and also asks for the state. onState decides
 * whether downloadAndPrintPDF fetches the file and prints it. The connection flags, webview, busy
 * flag and pending URL are static, so all instances share them. A Bluetooth disconnect broadcast
 * resets the connection fields, and every toast is posted to the main thread.
 */
package com.jalvelio.nxtproject.util.print.han;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.almevex.btcheckdevice.Zlog;
import com.jalvelio.nxtproject.util.activity.BlueDeviceActivity;
import com.jalvelio.nxtproject.util.worker.MainStepMap;
import com.jalvelio.nxtproject.util.worker.WorkStepMap;
import com.jalvelio.nxtproject.util.worker.ZWorker;
import com.evbelor.lib.mt800.HPRTPrinterHelper;
import com.evbelor.lib.mt800.PrinterStatus;
import com.evbelor.lib.mt800.exception.CustomerCodeException;
import com.evbelor.lib.mt800.listener.PrinterStateListener;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IFeature;
import io.dcloud.common.DHInterface.IWebview;

import java.io.File;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class HanPrinter implements IFeature, Serializable, PrinterStateListener {


    public static final String ACTION_PRINT_INIT = "init";
    public static final String ACTION_PRINT_PDF_URL = "pdfUrl";
    /**
     * Lets toasts requested from worker threads or download callbacks run on the UI thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    private static BroadcastReceiver receiver;
    /** The context the receiver is registered on, so it is unregistered on the same one. */
    private static Context receiverContext;
    /**
     * Set from connect's result in onDevice. Cleared by the disconnect receiver when it sees
     * connAddress.
     */
    private static boolean isConn = false;
    private static String connAddress;
    /**
     * The webview from the most recent execute call. onDevice, toast and downloadAndPrintPDF rely
     * on it.
     */
    private static IWebview webView;
    /**
     * True from the start of a download until printing or the download ends. While it is true, new
     * requests are refused.
     */
    private static boolean isWorking = false;
    /**
     * Holds at most one URL, because every add is preceded by a clear.
     */
    private static List<String> tasks = Collections.synchronizedList(new LinkedList<String>());


    @Override
    public String execute(IWebview pWebview, String action, final String[] params) {
        Zlog.syso("hanPrint.plus,action:" + action);
        webView = pWebview;
        switch (action) {
            case ACTION_PRINT_INIT:
                // A connected printer is not initialized again.
                if (isConn) {
                    return "";
                }
                // After attaching the listener, the work step also resets all three connection and
                // busy flags.
                ZWorker.instance.workStepMap(new MainStepMap() {
                    @Override
                    public void doSomething(HashMap<String, Object> out) {
                        Zlog.syso("t:" + Thread.currentThread());
                        HPRTPrinterHelper.INSTANCE.init(pWebview.getActivity().getApplication());
                        Zlog.syso("t:1");
                        HPRTPrinterHelper.INSTANCE.attachPrinterStateListener(HanPrinter.this);
                        Zlog.syso("hanPrint..init....");
                        isConn = false;
                        connAddress = null;
                        isWorking = false;
                    }
                });
                break;
            case ACTION_PRINT_PDF_URL:
                // A call without parameters does nothing.
                if (params.length > 0) {
                    String url = params[0];
                    Zlog.syso(this + ",isConn:" + isConn);
                    if (isWorking) {
                        toast("正在打印中，请稍后...");
                        return "";
                    }
                    // Drops any URL still waiting, so only the newest one is printed.
                    if (!tasks.isEmpty()) {
                        tasks.clear();
                    }
                    tasks.add(url);

                    if (isConn) {
                        // The printer's answer arrives through onState, which starts the download.
                        HPRTPrinterHelper.INSTANCE.checkState();
                    } else {
                        Intent intent = new Intent(pWebview.getActivity(), BlueDeviceActivity.class);
                        intent.putExtra("deviceClick", new BlueDeviceActivity.OnDeviceClick() {
                            @Override
                            public void onChooseDevice(BluetoothDevice device) {
                                Zlog.syso("device:" + device.getAddress());
                                onDevice(device, params);
                            }
                        });
                        intent.putExtra("deviceChoose", new BlueDeviceActivity.OnDeviceChoose() {
                                    @Override
                                    public boolean deviceFilter(BluetoothDevice device) {
                                        String name = device.getName();
                                        // Only devices with a name starting with "MT" are offered.
                                        // Devices without a name are hidden.
                                        return name != null && name.startsWith("MT");
                                    }
                                }

                        );
                        pWebview.getActivity().startActivity(intent);
                    }
                }
                break;
        }
        return null;
    }


    @Override
    public void init(AbsMgr absMgr, String s) {
        final IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // A repeated init first removes the old receiver from the context it was registered on, so
        // only one receiver stays registered.
        if (receiver != null) {
            receiverContext.unregisterReceiver(receiver);
        }

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                switch (action) {
                    case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                        /**
                         * 断开连接之后的一系列处理
                         */
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // Disconnects from other Bluetooth devices are ignored. Only the printer
                        // stored in connAddress resets the state.
                        if (device.getAddress().equals(connAddress)) {
                            HPRTPrinterHelper.INSTANCE.disconnect();
                            isConn = false;
                            connAddress = null;
                        }
                        break;
                }
            }
        };
        receiverContext = absMgr.getContext();
        receiverContext.registerReceiver(receiver,
                filter);
    }

    @Override
    public void dispose(String s) {
        // Disconnects the helper, then unregisters and drops the receiver so a later init starts
        // fresh.
        HPRTPrinterHelper.INSTANCE.disconnect();
        if (receiver != null) {
            receiverContext.unregisterReceiver(receiver);
            receiver = null;
        }

    }


    public void onDevice(final BluetoothDevice device, final String[] params) {
        // Without a webview there is nowhere to show results, so no connection is attempted.
        if (webView == null) {
            return;
        }
        ZWorker.instance.workStepMap(new WorkStepMap() {
            @Override
            public void doSomething(HashMap<String, Object> hashMap) {
                try {
                    // connAddress is set even when connect returns false. If CustomerCodeException
                    // is thrown, both fields keep their previous values and no state check
                    // follows.
                    isConn = HPRTPrinterHelper.INSTANCE.connect(device.getAddress());
                    connAddress = device.getAddress();
                    setSuccess(isConn);
                    Zlog.syso("connBlueDevice:" + isConn);
                    if (isConn) {
                        HPRTPrinterHelper.INSTANCE.checkState(); //开始检查打印机状态
                    } else {
                        toast("连接打印机失败！");
                    }
                } catch (CustomerCodeException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onBattery(int battery) {

    }

    @Override
    public void onDensity(int density) {

    }

    @Override
    public void onMode(int mode) {

    }

    @Override
    public void onPrinterStatus(PrinterStatus printerStatus) {

    }

    @Override
    public void onStandbyTime(int minutes) {

    }

    @Override
    public void onState(int state) {
        Zlog.syso("print..state:" + state + ",Thread:" + Thread.currentThread());
        // Any value other than 8 shows a message and discards the waiting URL, so the page must
        // send "pdfUrl" again.
        switch (state) {
            case 8:
                // 状态正常时下载并打印
                downloadAndPrintPDF();
                break;
            case 1:
                toast("打印机温度过高");
                tasks.clear();
                break;
            case 2:
                toast("打印机电量过低");
                tasks.clear();
                break;
            case 3:
                toast("打印机盖子打开无法打印");
                tasks.clear();
                break;
            case 4:
                toast("打印机缺少碳带");
                tasks.clear();
                break;
            case 5:
                toast("打印机非官方碳带");
                tasks.clear();
                break;
            case 6:
                toast("打印机缺纸");
                tasks.clear();
                break;
            case 7:
                toast("打印机装纸异常");
                tasks.clear();
                break;
            default:
                toast("无法获取打印机状态");
                tasks.clear();
        }
    }

    private void downloadAndPrintPDF() {
        if (isWorking) {
            toast("正在打印中，请稍后...");
            return;
        }
        // A state report with no URL waiting, for example a second report for one request, prints
        // nothing.
        if (tasks.isEmpty()) {
            return;
        }
        // Set before the download starts. Both onSuccess, after printing, and onFailure clear it.
        isWorking = true;
        String url = tasks.get(0);
        // The URL is taken out at once, so a later state 8 report cannot print it a second time.
        tasks.clear();

        HttpUtils http = new HttpUtils();
        // Every job downloads to the same "p.pdf" in the external cache directory, overwriting the
        // previous file.
        File file = new File(webView.getActivity().getExternalCacheDir(), "p.pdf");
        http.download(url, file.getPath(),
                new RequestCallBack<File>() {

                    @Override
                    public void onSuccess(final ResponseInfo<File> responseInfo) {
                        // Rendering and printing happen through ZWorker rather than in the
                        // download callback. The helper steps run in order: clear the buffer, set
                        // density 3, render the PDF to a bitmap, prepare, then print.
                        ZWorker.instance.workStepMap(new WorkStepMap() {
                            @Override
                            public void doSomething(HashMap<String, Object> hashMap) {

                                File result = responseInfo.result;
                                HPRTPrinterHelper.INSTANCE.clearBuffer();
                                HPRTPrinterHelper.INSTANCE.setDensity(3);
                                Bitmap bitmap = HPRTPrinterHelper.INSTANCE.pdfToPrintImage(result, 0);
                                HPRTPrinterHelper.INSTANCE.preparePrint();
                                if (HPRTPrinterHelper.INSTANCE.printBitmap(bitmap, 0)) {
                                    toast("打印成功！");
                                } else {
                                    toast("打印失败！");
                                }
                                isWorking = false;
                            }
                        });
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        toast("下载文件出错！");
                        isWorking = false;
                    }
                });

    }

    public void toast(final String info) {
        // Messages are dropped until execute has supplied a webview.
        if (webView == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(webView.getActivity(), "" +
                        "" + info, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
