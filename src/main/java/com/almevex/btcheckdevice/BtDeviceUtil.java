/*
 * Bridges a web page's JavaScript to the Bluetooth layer. execute maps action names to opening the
 * device screen, reporting connection state and sending commands through BLERepository. init
 * starts BtDeviceService, registers this object for three response codes and installs the crash
 * handler, and dispose removes the same three registrations. Responses are serialized to JSON and
 * pushed into the page last registered with listenDevice, through a static webview that all
 * instances share.
 */
package com.almevex.btcheckdevice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.almevex.btcheckdevice.model.DeviceResponse;
import com.almevex.btcheckdevice.service.BtDeviceService;
import com.almevex.btcheckdevice.util.NumTool;
import com.jalvelio.agentwebformui.util.GsonUtil;

import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IFeature;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;

import java.util.Arrays;

/**
 * 蓝牙功能类
 *
 */
public class BtDeviceUtil implements IFeature, IBLEResponse {

    public static final String ACTION_OPEN_CONN_UI = "openConnUI";
    public static final String ACTION_LISTEN_DEVICE = "listenDevice";
    public static final String ACTION_DEVICE_IS_CONN = "deviceIsConn";
    public static final String ACTION_COMMAND_POWER_STATUS = "cmdPowerStatus";
    public static final String ACTION_COMMAND_RESULT = "cmdResult";
    public static final String ACTION_COMMAND_RESULT_ALL = "cmdResultAll";

    /**
     * Request code for BtDeviceActivity; the activity-result listener uses it to tell this
     * request's result apart from others.
     */
    public static final int REQUEST_CONN_DEVICE = 102;

    /**
     * Application context stored by init and shared statically.
     */
    public static Context context;

    /**
     * Handler bound to the main looper; init posts the crash-handler installation to it.
     */
    public final static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Page set by listenDevice that receives pushed responses; until it is set, responses are only
     * logged.
     */
    private static IWebview iWebview;


    @Override
    public String execute(IWebview pWebview, String action, String[] args) {

        Zlog.syso("bt..exec:action:" + action);

        switch (action) {

            case "test":


                pWebview.getActivity().startActivity(new Intent(pWebview.getActivity(), MainActivity.class));

                break;


            case ACTION_OPEN_CONN_UI:

                // Expects at least two arguments, the first being the callback id; with fewer
                // arguments nothing happens.
                if (args.length > 1) {

                    final String callbackId = args[0];

                    final IWebview iWebview = pWebview;

                    final Activity activity = pWebview.getActivity();
                    final IApp iApp = pWebview.obtainFrameView().obtainApp();

                    // Registered before the activity starts so that its result is caught. The
                    // listener unregisters itself after the first activity result, whatever its
                    // request code, and any other request code is reported to the page as "fail".
                    iApp.registerSysEventListener(new ISysEventListener() {
                        @Override
                        public boolean onExecute(SysEventType pEventType, Object pArgs) {

                            Object[] args = (Object[]) pArgs;


                            Zlog.syso("args:" + Arrays.toString(args));

                            // The event arguments carry the request code and the result code as
                            // their first two elements.
                            int requestCode = (int) args[0];
                            int resultCode = (int) args[1];

                            if (requestCode == REQUEST_CONN_DEVICE) {

                                if (resultCode == Activity.RESULT_OK) {
                                    JSUtil.execCallback(iWebview, callbackId, "success", JSUtil.OK, false);

                                } else {
                                    JSUtil.execCallback(iWebview, callbackId, "fail", JSUtil.ERROR, false);
                                }

                            } else {
                                JSUtil.execCallback(iWebview, callbackId, "fail", JSUtil.ERROR, false);
                            }

                            iApp.unregisterSysEventListener(this, SysEventType.onActivityResult);

                            return true;
                        }
                    }, ISysEventListener.SysEventType.onActivityResult);

                    activity.startActivityForResult(new Intent(activity, BtDeviceActivity.class), REQUEST_CONN_DEVICE);
                }
                break;

            case ACTION_LISTEN_DEVICE:
                // Replaces any earlier page, so later responses go only to this one.
                iWebview = pWebview;


                break;

            case ACTION_DEVICE_IS_CONN:

                boolean connected = BLERepository.def.isConnected();

                // Returned to the page as the string "true" or "false".
                return connected+"";

            case ACTION_COMMAND_POWER_STATUS:
                BLERepository.def.sendPowerStatusCmd();
                break;

            case ACTION_COMMAND_RESULT:
                if (args.length > 1) {

                    // The value is clamped into 1..4 before the byte cast; for example "7" sends
                    // 4, and "0" or "-2" sends 1. At least two arguments are required even though
                    // only the first is read.
                    int type = NumTool.parseInt(args[0], 1);

                    if (type < 1) {
                        type = 1;
                    }
                    if (type > 4) {
                        type = 4;
                    }
                    BLERepository.def.sendTestCmd((byte) type);
                }

                break;
            case ACTION_COMMAND_RESULT_ALL:
                if (args.length > 1) {
                    int type = NumTool.parseInt(args[0], 1);
                    if (type < 1) {
                        type = 1;
                    }
                    if (type > 4) {
                        type = 4;
                    }

                    // Same clamping into 1..4 as cmdResult before the debug command is sent.
                    BLERepository.def.sendDebugTestDataCmd((byte) type);
                }

                break;


        }

        // Every action without its own return gives the page the string "null".
        return "null";
    }

    @Override
    public void init(AbsMgr absMgr, String s) {

        Zlog.syso("init...bt...");
        context = absMgr.getContext().getApplicationContext();

        Intent intent = new Intent(absMgr.getContext(), BtDeviceService.class);

        absMgr.getContext().startService(intent);

        // These three registrations must match the three removals in dispose.
        BLERepository.def.addBLEResponse(BLERepository.CMD_TEST, this);
        BLERepository.def.addBLEResponse(BLERepository.CMD_DEBUG_TEST_DATA, this);
        BLERepository.def.addBLEResponse(BLERepository.CMD_POWER_STATUS, this);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                Zlog.setCrashException(absMgr.getContext().getApplicationContext());

            }
        });
    }

    @Override
    public void dispose(String s) {
        BLERepository.def.removeBLEResponse(BLERepository.CMD_TEST, this);
        BLERepository.def.removeBLEResponse(BLERepository.CMD_DEBUG_TEST_DATA, this);
        BLERepository.def.removeBLEResponse(BLERepository.CMD_POWER_STATUS, this);
    }

    @Override
    public void onResponse(Byte cmd, String[] hexDatas) {

        Zlog.syso("btResponse:" + cmd + "," + Arrays.toString(hexDatas));

        if (iWebview != null) {

            DeviceResponse deviceResponse = new DeviceResponse();

            // Masking gives the unsigned value before hex conversion; for example, byte -96
            // becomes 160 and then the string "a0".
            deviceResponse.setCmd(Integer.toHexString(cmd & 0xff));

            deviceResponse.setResponse(hexDatas);

            deviceResponse.handleResult();

            String jsonResult = GsonUtil.gson.toJson(deviceResponse);

            Zlog.syso("jsonResult:" + jsonResult);

            // The JSON is placed inside a single-quoted JavaScript string passed to the page's
            // deviceResponse function.
            String evalJs = "deviceResponse('" + jsonResult + "')";

            iWebview.evalJS(evalJs);
        }

    }


    @Override
    public boolean equals(Object o) {
        // Every instance equals every other, and hashCode returns one constant to stay consistent
        // with that.
        return o instanceof BtDeviceUtil;
    }

    @Override
    public int hashCode() {
        return 911610184;
    }

}
