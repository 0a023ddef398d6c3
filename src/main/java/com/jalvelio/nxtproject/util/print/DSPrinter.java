/*
 * Exposes a printer to JavaScript as a DCloud feature, with execute mapping each action string to
 * a SmartPrint call. Connecting goes through a device list Activity whose result starts DSLinkBT.
 * SmartPrint then sends status messages to mainHandler, which updates state and answers the
 * JavaScript callback saved by conn. Drawing and printing actions are posted to one worker thread,
 * so they run in the order JavaScript calls them: drawBegin, text and shape drawing, drawEnd,
 * setSize, cls, drawBitmap, then drawPrint, as testPrint shows. init must run before any action,
 * because it starts the worker thread and creates smartPrint.
 */
package com.jalvelio.nxtproject.util.print;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.fendario.print.DeviceListActivity;
import com.fendario.print.SmartPrint;
import com.jalvelio.nxtproject.util.StringUtil;
import com.almevex.btcheckdevice.Zlog;

import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IFeature;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;

public class DSPrinter implements IFeature {

    /**
     * Connection action strings matched by execute.
     */
    public static final String ACTION_PRINT_CONN = "conn";
    public static final String ACTION_PRINT_STATE = "state";
    public static final String ACTION_PRINT_DIS_CONN = "disConn";

    /**
     * Drawing and printing actions; every one except testPrint is ignored unless state is
     * STATE_CONN.
     */
    public static final String ACTION_DRAW_BEGIN = "drawBegin";
    public static final String ACTION_DRAW_TEXT_STYLE = "textStyle";
    public static final String ACTION_DRAW_TEXT = "drawText";
    public static final String ACTION_DRAW_END = "drawEnd";
    public static final String ACTION_DRAW_CLS = "cls";
    public static final String ACTION_DRAW_BITMAP = "drawBitmap";
    public static final String ACTION_DRAW_SET_SIZE = "setSize";
    public static final String ACTION_VIEW_BITMAP = "view";
    public static final String ACTION_DRAW_PRINT = "drawPrint";
    public static final String ACTION_DRAW_CODE128 = "drawCode128";
    public static final String ACTION_DRAW_QRCODE = "drawQrcode";
    public static final String ACTION_DRAW_LINE = "drawLine";

    /**
     * Runs a fixed sample label through the whole draw and print sequence without checking state.
     */
    public static final String ACTION_PRINT_TEST_PRINT = "testPrint";

    /**
     * Started in init and quit in dispose; workHandler posts onto its looper, so drawing calls
     * leave the calling thread but keep their order.
     */
    private HandlerThread handlerThread;
    // 工作线程
    private Handler workHandler;
    // 主线程
    private Handler mainHandler;

    /**
     * Drawing and print calls reach this object on the worker thread, but DSLinkBT and DSCloseBT
     * are called from outside it.
     */
    private SmartPrint smartPrint;

    // 请求码
    public static final int REQUEST_CODE_CONN_PRINT = 0x1538;

    /**
     * Starts as STATE_NOT_CONN and afterwards changes only in mainHandler; execute reads it to
     * decide whether an action may run.
     */
    private int state;
    //连接状态回调给js的id
    private String callBackId;
    //用于回调的iwebview
    private IWebview iWebview;

    /**
     * The image made by drawEnd, which drawBitmap sends; it is null before drawEnd and after
     * drawPrint.
     */
    private Bitmap printBitmap;

    /**
     * Sent to JavaScript as the strings "0" and "1".
     */
    public static final int STATE_NOT_CONN = 0;
    public static final int STATE_CONN = 1;

    public DSPrinter() {
        super();
        // Created here but only started in init, because the worker handler needs its looper.
        handlerThread = new HandlerThread("print");
        state = STATE_NOT_CONN;
        // Handles only messages whose what is 1, and compares arg1 with the SmartPrint status
        // constants.
        mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        switch (msg.arg1) {
                            // A disconnect moves state back and answers the saved callback with
                            // "0" as an error.
                            case SmartPrint.STATE_DISCONNECTED:
                                Zlog.i("打印机连接断开");
                                state = STATE_NOT_CONN;
                                if (callBackId != null && iWebview != null) {
                                    JSUtil.execCallback(iWebview, callBackId, "" + state, JSUtil.ERROR, false);
                                }
                                break;
                            // Status 2 changes nothing and sends no callback.
                            case 2:
                                break;
                            case SmartPrint.STATE_CONNECTED:
                                Zlog.i("打印机连接成功");
                                // Only this status sets STATE_CONN, which lets the drawing actions
                                // run.
                                state = STATE_CONN;
                                if (callBackId != null && iWebview != null) {
                                    JSUtil.execCallback(iWebview, callBackId, "" + state, JSUtil.OK, false);
                                }
                                break;
                            // Status 4 is handled the same way as a disconnect.
                            case 4:
                                Zlog.i("设备丢失");
                                state = STATE_NOT_CONN;
                                if (callBackId != null && iWebview != null) {
                                    JSUtil.execCallback(iWebview, callBackId, "" + state, JSUtil.ERROR, false);
                                }
                                break;
                            // Any other status is reported as an error carrying arg1 itself, and
                            // state is left unchanged.
                            default:
                                Zlog.i("getMsg:"+msg.what+","+msg.arg1);
                                //其他 执行失败
                                if (callBackId != null && iWebview != null) {
                                    JSUtil.execCallback(iWebview, callBackId, "" + msg.arg1, JSUtil.ERROR, false);
                                }
                                break;
                        }
                        break;
                }
            }
        };
    }

    /**
     * Returns "paramsError" only when conn has no callback id; every other path returns null,
     * including failed parameter checks, which silently do nothing.
     */
    @Override
    public String execute(final IWebview pWebview, String action, final String[] params) {
        switch (action) {
            case ACTION_PRINT_CONN:
                if (params.length < 1){
                    return "paramsError";
                }
                //就算是已经有了，都要重新设置
                callBackId = params[0];
                iWebview = pWebview;
                // When not connected, the user picks a device in the list Activity; the connection
                // outcome arrives later through mainHandler, not from this call.
                if (state != STATE_CONN) {
                    final IApp app = pWebview.obtainFrameView().obtainApp();
                    // The listener removes itself on its first activity result, whatever the
                    // request code, so each unconnected conn leaves no listener behind once any
                    // result arrives.
                    app.registerSysEventListener(new ISysEventListener() {

                        @Override
                        public boolean onExecute(SysEventType pEventType, Object pArgs) {
                            // The casts expect the args in the order requestCode, resultCode,
                            // Intent.
                            Object[] pars = (Object[]) pArgs;
                            int requestCode = (Integer) pars[0];
                            int resultCode = (Integer) pars[1];
                            Intent data = (Intent) pars[2];
                            app.unregisterSysEventListener(this, SysEventType.onActivityResult);
                            if (requestCode == REQUEST_CODE_CONN_PRINT) {
                                // Only a confirmed pick calls DSLinkBT; a cancelled pick does not.
                                if (resultCode == Activity.RESULT_OK) {
                                    smartPrint.DSLinkBT();
                                }
                            }
                            return false;
                        }
                    }, ISysEventListener.SysEventType.onActivityResult);
                    Intent serverIntent = new Intent(pWebview.getActivity(), DeviceListActivity.class);
                    pWebview.getActivity().startActivityForResult(serverIntent, REQUEST_CODE_CONN_PRINT);  //打开设备列表，在onActivityResult方法中获取连接状态
                }else {
                    // Already connected: answers at once with "1" as success.
                    if (callBackId != null && iWebview != null) {
                        JSUtil.execCallback(pWebview, callBackId, ""+state, JSUtil.OK, false);
                    }
                }
                break;
            case ACTION_PRINT_STATE:
                break;
            case ACTION_PRINT_DIS_CONN:
                // The close is only asked for while connected; state is not changed here but when
                // mainHandler gets a status message.
                if (state == STATE_CONN){
                    smartPrint.DSCloseBT();
                }
                break;
            case ACTION_DRAW_BEGIN:
                // Both values must parse as integers, otherwise the action is dropped.
                if (!StringUtil.checkLength(params,2) || !StringUtil.isInt(params[0]) || !StringUtil.isInt(params[1])){
                    break;
                }
                if (state == STATE_CONN){
                    // The state check happens now, while the call runs later on the worker thread,
                    // after any actions posted before it.
                    workHandler.post(new Runnable() {
                        public void run() {
                            final boolean result = smartPrint.DSDrawBegin(Integer.valueOf(params[0]), Integer.valueOf(params[1]), Bitmap.Config.RGB_565);
                            Zlog.i("begin.."+params[0]+","+params[1]+","+result);
                        }
                    });
                }
                break;
            case ACTION_DRAW_TEXT_STYLE:
                // The first value must be an integer and the other two boolean strings.
                if (!StringUtil.checkLength(params,3) || !StringUtil.isInt(params[0]) || !StringUtil.isBoolean(params[1])
                        || !StringUtil.isBoolean(params[2])){
                    break;
                }
                if (state == STATE_CONN){
                    workHandler.post(new Runnable() {
                        public void run() {
                            final boolean result = smartPrint.DSSetDrawTextStyle(Integer.valueOf(params[0]), Boolean.valueOf(params[1]), Boolean.valueOf(params[2]));
                            Zlog.i("text..style."+params[0]+","+params[1]+","+params[2]+","+result);
                        }
                    });
                }
                break;
            case ACTION_DRAW_TEXT:
                // params[2] is the text and is not checked.
                if (!StringUtil.checkLength(params,3) || !StringUtil.isInt(params[0]) || !StringUtil.isInt(params[1])){
                    break;
                }
                if (state == STATE_CONN){
                    workHandler.post(new Runnable() {
                        public void run() {
                            final boolean result = smartPrint.DSDrawText(Integer.valueOf(params[0]), Integer.valueOf(params[1]), params[2]);
                            Zlog.i("text..."+params[0]+","+params[1]+","+params[2]+","+result);
                        }
                    });
                }
                break;
            case ACTION_DRAW_END:
                if (state == STATE_CONN){
                    workHandler.post(new Runnable() {
                        public void run() {
                            Zlog.i("draw..end....");
                            // Keeps the finished image for drawBitmap, so drawEnd must come after
                            // all drawing calls and before drawBitmap.
                            printBitmap = smartPrint.DSDrawEnd();
                        }
                    });
                }
                break;
            case ACTION_DRAW_SET_SIZE:
                // All three values must be integers.
                if (!StringUtil.checkLength(params,3) || !StringUtil.isInt(params[0]) || !StringUtil.isInt(params[1])
                        || !StringUtil.isInt(params[2])){
                    break;
                }
                if (state == STATE_CONN){
                    workHandler.post(new Runnable() {
                        public void run() {
                            Zlog.i("draw..set..size.."+params[0]+","+params[1]+","+params[2]);
                            smartPrint.DSTSPLSetSize(Integer.valueOf(params[0]), Integer.valueOf(params[1]), Integer.valueOf(params[2]));
                        }
                    });
                }
                break;
            case ACTION_VIEW_BITMAP:
                // view does nothing and returns null.
                break;
            case ACTION_DRAW_CLS:
                if (state == STATE_CONN){
                    workHandler.post(new Runnable() {
                        public void run() {
                            Zlog.i("draw..cls..");
                            smartPrint.DSTSPLSetCLS();
                        }
                    });
                }
                break;
            case ACTION_DRAW_BITMAP:
                if (!StringUtil.checkLength(params,3) || !StringUtil.isInt(params[0]) || !StringUtil.isInt(params[1])
                        || !StringUtil.isInt(params[2])){
                    break;
                }
                if (state == STATE_CONN){
                    workHandler.post(new Runnable() {
                        public void run() {
                            Zlog.i("draw..bitmap.."+params[0]+","+params[1]+","+params[2]);
                            // With no image from drawEnd, or after drawPrint has released it, the
                            // task only logs.
                            if (printBitmap != null){
                                smartPrint.DSTSPLPrintBitmap(Integer.valueOf(params[0]), Integer.valueOf(params[1]), Integer.valueOf(params[2]), printBitmap, Bitmap.Config.RGB_565);
                            }
                        }
                    });
                }
                break;
            case ACTION_DRAW_PRINT:
                // params[0] is a JavaScript callback id and is not checked; the other two must be
                // integers.
                if (!StringUtil.checkLength(params,3) || !StringUtil.isInt(params[1])
                        || !StringUtil.isInt(params[2])){
                    break;
                }
                if (state == STATE_CONN){
                    // This id is separate from callBackId, so print results and connection status
                    // go to different JavaScript callbacks.
                    final String callbackId = params[0];
                    workHandler.post(new Runnable() {
                        public void run() {
                            Zlog.i("draw..print.."+params[1]+","+params[2]);
                            // Both outcomes answer on the webview saved by conn, with "true" as
                            // success or "false" as an error.
                            boolean printResult = smartPrint.DSTSPLSetPrint(Integer.valueOf(params[1]), Integer.valueOf(params[2]));
                            if (printResult){
                                JSUtil.execCallback(iWebview, callbackId, "true", JSUtil.OK, false);
                            }else {
                                JSUtil.execCallback(iWebview, callbackId, "false", JSUtil.ERROR, false);
                            }
                            //发完释放掉
                            if (printBitmap != null){
                                printBitmap.recycle();
                            }
                            printBitmap = null;
                        }
                    });
                }
                break;
            case ACTION_DRAW_CODE128:
                // Four integers, then the content string in params[4], which is not checked.
                if (!StringUtil.checkLength(params,5) || !StringUtil.isInt(params[0]) || !StringUtil.isInt(params[1])
                        || !StringUtil.isInt(params[2]) || !StringUtil.isInt(params[3])){
                    break;
                }
                if (state == STATE_CONN){
                    workHandler.post(new Runnable() {
                        public void run() {
                            Zlog.i("draw..code128..");
                            smartPrint.DSDrawCode128(Integer.valueOf(params[0]), Integer.valueOf(params[1]), Integer.valueOf(params[2]), Integer.valueOf(params[3]), params[4]);
                        }
                    });
                }
                break;
            case ACTION_DRAW_QRCODE:
                // Three integers, then the content string in params[3], which is not checked.
                if (!StringUtil.checkLength(params,4) || !StringUtil.isInt(params[0]) || !StringUtil.isInt(params[1])
                        || !StringUtil.isInt(params[2])){
                    break;
                }
                if (state == STATE_CONN){
                    workHandler.post(new Runnable() {
                        public void run() {
                            Zlog.i("draw..qrcode..");
                            smartPrint.DSDrawQRCode(Integer.valueOf(params[0]), Integer.valueOf(params[1]), Integer.valueOf(params[2]), params[3]);
                        }
                    });
                }
                break;
            case ACTION_DRAW_LINE:
                // All five values must be integers.
                if (!StringUtil.checkLength(params,5) || !StringUtil.isInt(params[0]) || !StringUtil.isInt(params[1])
                        || !StringUtil.isInt(params[2]) || !StringUtil.isInt(params[3])
                        || !StringUtil.isInt(params[4])){
                    break;
                }
                if (state == STATE_CONN){
                    workHandler.post(new Runnable() {
                        public void run() {
                            Zlog.i("draw..line..");
                            smartPrint.DSDrawLine(Integer.valueOf(params[0]), Integer.valueOf(params[1]), Integer.valueOf(params[2]), Integer.valueOf(params[3]), Integer.valueOf(params[4]));
                        }
                    });
                }
                break;
            case ACTION_PRINT_TEST_PRINT:
                workHandler.post(new Runnable() {
                    public void run() {
                        smartPrint.DSDrawBegin(400, 400, Bitmap.Config.RGB_565);
                        smartPrint.DSSetDrawTextStyle(23, false, false);
                        smartPrint.DSDrawText(200, 0, "手机号码:13800000000");
                        smartPrint.DSDrawText(200, 35, "支付金额:9.95");
                        smartPrint.DSDrawText(200, 70, "流水号:122926");
                        smartPrint.DSDrawText(200, 105, "网点编号:1022");
                        smartPrint.DSDrawText(200, 140, "网点地址:示例省示例市示");
                        smartPrint.DSDrawText(200, 175, "例区示例街道示例路示例社");
                        smartPrint.DSDrawText(200, 210, "区");
                        smartPrint.DSDrawText(200, 245, "网点负责人:张三");
                        smartPrint.DSDrawText(200, 280, "缴费时间:2018-10-18");
                        smartPrint.DSDrawText(200, 315, "15:57:14.0");
                        // Uses a local bitmap, so printBitmap is left untouched.
                        final Bitmap bmp = smartPrint.DSDrawEnd();
                        smartPrint.DSTSPLSetSize(0, 4, 2);
                        smartPrint.DSTSPLSetCLS();
                        smartPrint.DSTSPLPrintBitmap(0, 0, 0, bmp, Bitmap.Config.RGB_565);
                        boolean printResult = smartPrint.DSTSPLSetPrint(1, 1);
                        Zlog.i(printResult?"发送成功":"发送失败");
                    }
                });
                break;
        }
        return null;
    }


    @Override
    public void init(AbsMgr pFeatureMgr, String pFeatureName) {
        // getLooper returns null unless the thread has started, so the start must come first;
        // workHandler stays null until then.
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper());
        // mainHandler is passed in so that SmartPrint status messages are handled on the main
        // thread, with what equal to 1.
        smartPrint = new SmartPrint(pFeatureMgr.getContext(), mainHandler, 1);
    }

    @Override
    public void dispose(String pAppid) {
        // Quitting the looper drops any tasks still queued on the worker thread.
        handlerThread.quit();
    }
}
