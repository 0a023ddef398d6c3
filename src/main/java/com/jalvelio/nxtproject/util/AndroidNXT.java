/*
 * Bridges calls from a DCloud web page to native Android features: execute switches on the action
 * string, runs one handler, and returns a status string at once. Data goes back later, either
 * through JSUtil.execCallback with a callback id taken from params[0], or by evaluating a global
 * JavaScript function (onCcbSuccess, onCcbFail, onKeepGps) in the stored webview. The iWebview
 * field is replaced on every execute call, and the CCB listener built in init reads it when a
 * payment result arrives, so init must run before any ccb_pay_params call. The location and
 * phone-state handlers register a one-shot permission-result listener on the app and then ask for
 * the permission. The location helpers are created on first use and kept for later calls.
 */
package com.jalvelio.nxtproject.util;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.ccb.ccbnetpay.message.CcbPayResultListener;
import com.ccb.ccbnetpay.platform.CcbPayPlatform;
import com.ccb.ccbnetpay.platform.Platform;
import com.almevex.btcheckdevice.Zlog;
import com.jalvelio.agentwebformui.util.GsonUtil;
import com.jalvelio.agentwebformui.util.UriUtil;
import com.jalvelio.nxtproject.util.location.LocInfo;
import com.jalvelio.nxtproject.util.location.LocationAnswer;
import com.jalvelio.nxtproject.util.location.LocationHelper;
import com.jalvelio.nxtproject.util.location.LocationKeepHelper;
import com.jalvelio.nxtproject.util.permission.PermissionHelper;
import com.jalvelio.nxtproject.util.permission.PermissionRequestCallBack;
import com.jalvelio.nxtproject.util.permission.PermissionResult;
import com.jalvelio.nxtproject.util.print.raw.PdfPrintAdapter;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IFeature;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

/**
 * 用到的工具类收集
 */
public class AndroidNXT implements IFeature {
    /**
     * These strings are only the immediate return value of execute; location, IMEI and clipboard
     * results come later through callbacks.
     */
    public static final String EXEC_RESULT_SUCCESS = "call_success";
    public static final String EXEC_RESULT_FAIL = "call_fail";
    /**
     * 清除缓存
     */
    public static final String ACTION_CLEAR_CACHE = "clearCache";
    /**
     * 请求GPS
     */
    public static final String ACTION_REQUEST_GPS = "gps";
    /**
     * 开始持续gps
     */
    public static final String ACTION_START_KEEP_GPS = "StartKeepGps";
    /**
     * 停止持续gps
     */
    public static final String ACTION_STOP_KEEP_GPS = "StopKeepGps";
    /**
     * 建行支付
     */
    public static final String ACTION_CCB_PAY = "ccb_pay";
    /**
     * 建行支付 ccb_pay_params
     */
    public static final String ACTION_CCB_PAY_PARAMS = "ccb_pay_params";
    /**
     * 打开微信小程序
     */
    public static final String ACTION_OPEN_WXAPP = "openWxApp";
    /**
     * 打开微信小程序-测试板
     */
    public static final String ACTION_OPEN_WXAPP_TEST = "openWxAppTest";
    /**
     * 打开微信小程序-体验版
     */
    public static final String ACTION_OPEN_WXAPP_REVIEW = "openWxAppReview";
    /**
     * imei
     */
    public static final String ACTION_IMEI = "imei";
    /**
     * pdf打印
     */
    public static final String ACTION_PRINT_PDF = "printPdfUrl";
    /**
     * 保存粘贴板
     */
    public static final String ACTION_CLIP_SAVE = "clipSave";
    /**
     * 获取粘贴板
     */
    public static final String ACTION_CLIP_LOAD = "clipLoad";
    public static final String NXT_APPID = "H540F13F9";

    @Override
    public void init(AbsMgr absMgr, String s) {
        Zlog.i("init...");
        Zlog.i("init..loc.help:" + mLocationHelper);
        // Built once per feature instance; payment results go to whichever webview made the most
        // recent execute call, and are dropped if there is none.
        listener=new CcbPayResultListener() {
            @Override
            public void onSuccess(Map<String, String> map) {
                Zlog.i("ccb..onSuccess...info:"+gson.toJson(map));
                if (iWebview != null) {
                    // The map is turned into JSON and then encoded again as a JSON string, so the
                    // page gets one quoted string to parse: {"a":"1"} arrives as "{\"a\":\"1\"}".
                    iWebview.evalJS("onCcbSuccess(" + gson.toJson(gson.toJson(map)) + ")");
                }
            }

            @Override
            public void onFailed(String s) {
                Zlog.i("ccb..onFail...info:"+s);
                if (iWebview != null) {
                    // toJson quotes and escapes the message, so it stays a valid JavaScript string
                    // argument.
                    iWebview.evalJS("onCcbFail(" + gson.toJson(s) + ")");
                }
            }
        };
    }

    private IWebview iWebview;
    private Gson gson = new Gson();
    private CcbPayResultListener listener;
    @Override
    public String execute(IWebview iWebview, String action, String[] params) {
        // Set before dispatch so the CCB listener and the async callbacks below use the calling
        // webview.
        this.iWebview = iWebview;
        switch (action) {
            case ACTION_CCB_PAY: {
                // Even when the arguments pass checkArgs, this action only shows a toast and
                // starts no payment; bad arguments return the fail status.
                if (checkArgs(params)) {
                    Toast.makeText(iWebview.getActivity(),"支付接口过时",Toast.LENGTH_SHORT).show();
                    return EXEC_RESULT_SUCCESS;
                }
                return EXEC_RESULT_FAIL;
            }
            case ACTION_CCB_PAY_PARAMS: {
                // params[0] is passed unchanged to CcbPayPlatform as the payment parameter string;
                // the result comes back through the listener made in init.
                if (params.length==0) {
                    return EXEC_RESULT_FAIL;
                }
                new CcbPayPlatform.Builder()
                        .setActivity(iWebview.getActivity())    // 这里的传入的是Activity
                        .setListener(listener)
                        .setParams(params[0])
                        .setPayStyle(Platform.PayStyle.APP_OR_H5_PAY)//参数请求支付方式
                        .build()
                        .pay();
                return EXEC_RESULT_SUCCESS;
            }
            case ACTION_CLEAR_CACHE:
                clearAllCache(iWebview.getActivity());
                Zlog.i("clear...");
                return EXEC_RESULT_SUCCESS;
            case ACTION_OPEN_WXAPP:
            case ACTION_OPEN_WXAPP_TEST:
            case ACTION_OPEN_WXAPP_REVIEW: {
                // Expects [appId, mini program original id, optional page path]; without a path
                // the mini program opens at its home page.
                if (params.length < 2) {
                    return EXEC_RESULT_FAIL;
                }
                String wxAppId = params[0];
                IWXAPI wxapi = WXAPIFactory.createWXAPI(iWebview.getContext(), wxAppId);
                WXLaunchMiniProgram.Req wxReq = new WXLaunchMiniProgram.Req();
                wxReq.userName = params[1];  //填小程序原始id
                if (params.length > 2) {
                    wxReq.path = params[2];   //拉起小程序页面的可带参路径，不填默认拉起小程序首页
                    Zlog.i("wxapp..path:"+params[2]);
                }
                // The action name picks the build to open: review maps to preview, test to the
                // test build, and anything else to release.
                switch (action) {
                    case ACTION_OPEN_WXAPP_REVIEW:
                        wxReq.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW;// 体验版
                        break;
                    case ACTION_OPEN_WXAPP_TEST:
                        wxReq.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_TEST;// 开发版
                        break;
                    case ACTION_OPEN_WXAPP:
                    default:
                        wxReq.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 正式版
                        break;
                }
                wxapi.sendReq(wxReq);
                Zlog.i("start wxapp");
                return EXEC_RESULT_SUCCESS;
            }
            case ACTION_REQUEST_GPS: {
                Zlog.syso("gps.java."+mLocationHelper);
                // params[0] is the callback id; with no params nothing is requested, but the
                // success status is still returned.
                if (params.length > 0) {
                    final String callBackId = params[0];
                    // Created lazily and then reused, so later calls keep the activity from the
                    // first request.
                    if (mLocationHelper==null){
                        mLocationHelper = new LocationHelper(iWebview.getActivity());
                    }
                    final IApp app = iWebview.obtainFrameView().obtainApp();
                    // Registered before the request so the system permission result reaches the
                    // helper. The listener unpacks args as [requestCode, permissions,
                    // grantResults] and removes itself after the first event.
                    app.registerSysEventListener(new ISysEventListener() {
                        @Override
                        public boolean onExecute(SysEventType pEventType, Object pArgs) {
                            Object[] args =(Object[])pArgs;
                            Zlog.syso("args:"+ Arrays.toString(args));
                            int requestCode= (Integer) args[0];
                            mLocationHelper.onRequestPermissionsResult(requestCode,(String[])args[1],(int[])args[2]);
                            app.unregisterSysEventListener(this,SysEventType.onRequestPermissionsResult);
                            return true;
                        }
                    },ISysEventListener.SysEventType.onRequestPermissionsResult);
                    mLocationHelper.requestLocation(new LocationAnswer() {
                        @Override
                        public void onLocationResult(boolean isPermissionAllow, String providerTag, Location location) {
                            Zlog.syso("isSuc:"+isPermissionAllow+",provider:"+providerTag+",loc:"+location);
                            LocInfo locInfo = new LocInfo();
                            locInfo.provider = providerTag;
                            // On denial only the provider is filled in, so the page gets the
                            // LocInfo JSON with default numbers and an ERROR status.
                            if (isPermissionAllow){
                                locInfo.altitude = location.getAltitude();
                                locInfo.bearing = location.getBearing();
                                locInfo.longitude = location.getLongitude();
                                locInfo.latitude = location.getLatitude();
                                locInfo.speed = location.getSpeed();
                                locInfo.time = location.getTime();
                                // keepCallback is false, so each callback id gets exactly one
                                // answer.
                                JSUtil.execCallback(iWebview, callBackId, GsonUtil.gson.toJson(locInfo), JSUtil.OK, false);
                            }else {
                                JSUtil.execCallback(iWebview, callBackId, GsonUtil.gson.toJson(locInfo), JSUtil.ERROR, false);
                            }
                        }
                    });
                }
                return EXEC_RESULT_SUCCESS;
            }
            case ACTION_START_KEEP_GPS: {
                Zlog.syso("start...keep..gps");
                // Expects [minTime, minDistance], and both must pass StringUtil.isInt; otherwise
                // nothing starts.
                if (params.length>=2){
                    final String timeMinStr= params[0];
                    final String distMinStr = params[1];
                    if (StringUtil.isInt(timeMinStr)&&StringUtil.isInt(distMinStr)){
                        Zlog.syso("args.right...");
                        final PermissionHelper permissionHelper=new PermissionHelper(iWebview.getActivity());
                        final IApp app = iWebview.obtainFrameView().obtainApp();
                        app.registerSysEventListener(new ISysEventListener() {
                            @Override
                            public boolean onExecute(SysEventType pEventType, Object pArgs) {
                                Object[] args =(Object[])pArgs;
                                Zlog.syso("args:"+ Arrays.toString(args));
                                int requestCode= (Integer) args[0];
                                permissionHelper.onRequestPermissionsResult(requestCode,(String[])args[1],(int[])args[2]);
                                app.unregisterSysEventListener(this,SysEventType.onRequestPermissionsResult);
                                return true;
                            }
                        },ISysEventListener.SysEventType.onRequestPermissionsResult);
                        // Asks only for fine location. Updates start only when every requested
                        // permission passes.
                        permissionHelper.request(new PermissionRequestCallBack() {
                            @Override
                            public void onPermissionsRequestDone(PermissionResult result) {
                                if (result.isAllPass()){
                                    Zlog.syso("permission..all..pass");
                                    // One keep helper serves all calls, so ACTION_STOP_KEEP_GPS
                                    // can stop the updates this call starts.
                                    if (mLocationKeepHelper ==null){
                                        mLocationKeepHelper =new LocationKeepHelper(iWebview.getActivity());
                                    }
                                    // GPS is the only provider used; minTime and minDistance are
                                    // parsed from the strings checked above.
                                    mLocationKeepHelper.start( mLocationKeepHelper.args()
                                            .minTime(Integer.valueOf(timeMinStr))
                                            .minDistance(Integer.valueOf(distMinStr))
                                            .providerFlag(LocationKeepHelper.FLAG_USE_GPS)
                                            .onChange(new LocationKeepHelper.OnChange() {
                                                @Override
                                                public void onFail(int errorCode, String description) {

                                                }

                                                @Override
                                                public void onStatusChange(String provider, boolean stopUpdate, String extraName, boolean enable, int extraStatus, Bundle extra) {

                                                }

                                                @Override
                                                public void onGetLocation(String providerTag, String provider, Location location) {
                                                    Zlog.syso("keep:"
                                                            +",provider:"+provider+",loc:"+location);
                                                    LocInfo locInfo = new LocInfo();
                                                    locInfo.provider = provider;
                                                    locInfo.altitude = location.getAltitude();
                                                    locInfo.bearing = location.getBearing();
                                                    locInfo.longitude = location.getLongitude();
                                                    locInfo.latitude = location.getLatitude();
                                                    locInfo.speed = location.getSpeed();
                                                    locInfo.time = location.getTime();
                                                    // Each fix is pushed to the page's global onKeepGps
                                                    // function rather than to a callback id, so it can
                                                    // fire many times.
                                                    iWebview.evalJS("onKeepGps(" + GsonUtil.gson.toJson(locInfo) + ")");
                                                }
                                            })
                                    );
                                }
                            }
                        },Manifest.permission.ACCESS_FINE_LOCATION);
                    }
                }
                return EXEC_RESULT_FAIL;
            }
            case ACTION_STOP_KEEP_GPS:
            {
                // Stops only a helper that a successful start created; before that the call does
                // nothing.
                if (mLocationKeepHelper !=null){
                    mLocationKeepHelper.stop();
                }
                return EXEC_RESULT_FAIL;
            }
            case ACTION_IMEI: {
                // Runs only with at least two params; params[0] is the callback id.
                if (params.length>1){
                    final PermissionHelper permissionHelper=new PermissionHelper(iWebview.getActivity());
                    final IApp app = iWebview.obtainFrameView().obtainApp();
                    app.registerSysEventListener(new ISysEventListener() {
                        @Override
                        public boolean onExecute(SysEventType pEventType, Object pArgs) {
                            Object[] args =(Object[])pArgs;
                            Zlog.syso("args:"+ Arrays.toString(args));
                            int requestCode= (Integer) args[0];
                            permissionHelper.onRequestPermissionsResult(requestCode,(String[])args[1],(int[])args[2]);
                            app.unregisterSysEventListener(this,SysEventType.onRequestPermissionsResult);
                            return true;
                        }
                    },ISysEventListener.SysEventType.onRequestPermissionsResult);
                    permissionHelper.request(new PermissionRequestCallBack() {
                        @Override
                        public void onPermissionsRequestDone(PermissionResult result) {
                            if (result.isPass(Manifest.permission.READ_PHONE_STATE)){
                                Zlog.syso("permissionsResult:"+result);
                                TelephonyManager tm = (TelephonyManager) iWebview.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                                String szImei = null;
                                // API 26 and later read the IMEI through getImei; older versions
                                // use getDeviceId.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    szImei=tm.getImei();
                                }else {
                                    szImei=tm.getDeviceId();
                                }
// fall back to android_id if still null
                                if (szImei == null) {
                                    szImei = Settings.System.getString(iWebview.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                                }
                                // If no identifier is found, the literal text "null" is sent with
                                // ERROR status.
                                if (szImei!=null){
                                    JSUtil.execCallback(iWebview, params[0], szImei, JSUtil.OK, false);
                                }else {
                                    JSUtil.execCallback(iWebview, params[0], "null", JSUtil.ERROR, false);
                                }
                            }else {
                                // A denied READ_PHONE_STATE gets the fixed reply
                                // "permission_error".
                                JSUtil.execCallback(iWebview, params[0], "permission_error", JSUtil.ERROR, false);
                            }
                        }
                    },Manifest.permission.READ_PHONE_STATE);
                }
                return EXEC_RESULT_SUCCESS;
            }
            case ACTION_PRINT_PDF:
            {
                if (params.length>0){
                    // params[0] is the PDF URL; with no params nothing is downloaded.
                    String downloadUrl = params[0];
                    Zlog.syso("downloadUrl:"+downloadUrl);
                    // Every print request downloads to the same p.pdf path in the external cache
                    // directory.
                    final String tempPath = new File(iWebview.getActivity().getExternalCacheDir(),"p.pdf").getPath();
                    HttpUtils httpUtils = new HttpUtils();
                    httpUtils.download(downloadUrl, tempPath, new RequestCallBack<File>() {

                        @Override
                        public void onSuccess(ResponseInfo<File> responseInfo) {
                            File file = responseInfo.result;
                            Activity context = iWebview.getActivity();
                            Zlog.syso("file:"+file.getPath()+",ex:"+file.exists());
                            PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
                            PrintAttributes.Builder builder = new PrintAttributes.Builder();
                            Uri uri=UriUtil.fromFile(file,context);
                            builder.setColorMode(PrintAttributes.COLOR_MODE_COLOR);//彩色打印
                            builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);//译成  A4  纸张大小
                            printManager.print("pdf print", new PdfPrintAdapter(context,uri), builder.build());
                        }

                        @Override
                        public void onFailure(HttpException e, String s) {
                        }
                    });
                }
                return EXEC_RESULT_FAIL;
            }
            case ACTION_CLIP_SAVE:
            {
                Zlog.syso("saveClip");
                // params[0] becomes a plain-text clip labelled "clip"; success is returned even
                // when there is no clipboard service.
                if (params.length>0){
                    ClipboardManager clipboardManager =
                            (ClipboardManager) iWebview.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    // 将文本内容放到系统剪贴板里。
                    if(clipboardManager!=null){
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("clip",params[0]));
                    }
                    return EXEC_RESULT_SUCCESS;
                }
                return EXEC_RESULT_FAIL;
            }
            case ACTION_CLIP_LOAD:
            {
                Zlog.syso("loadClip");
                if (params.length>0){
                    // params[0] is the callback id that gets the text.
                    String callBack=params[0];
                    ClipboardManager clipboardManager =
                            (ClipboardManager) iWebview.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    // 从系统剪贴板读取文本内容。
                    if(clipboardManager!=null&& clipboardManager.getPrimaryClip() !=null){
                        ClipData clipData=clipboardManager.getPrimaryClip();
                        if (clipData.getItemCount()>0){
                            // Only the first clip item is returned, as text; a URI or intent item
                            // gives its text form.
                            JSUtil.execCallback(iWebview, callBack, clipData.getItemAt(0).coerceToText(iWebview.getActivity()).toString(),
                                    JSUtil.OK, false);
                        }else {
                            // An empty clip or no clip at all sends the text "null" with ERROR
                            // status.
                            JSUtil.execCallback(iWebview, callBack, "null", JSUtil.ERROR, false);
                        }
                    }else {
                        JSUtil.execCallback(iWebview, callBack, "null", JSUtil.ERROR, false);
                    }
                }
                return EXEC_RESULT_FAIL;
            }
            default:
                break;
        }
        return EXEC_RESULT_FAIL;
    }



    /**
     * Passes only with at least three params and a params[0] that parses as a double: ["12.5", a,
     * b] passes, ["abc", a, b] fails on the parse, and ["12.5", a] fails on length.
     */
    private boolean checkArgs(String[] params) {
        if (params.length < 3) {
            return false;
        } else {
            //check payId is double
            String payId = params[0];
            try {
                Double.parseDouble(payId);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    @Override
    public void dispose(String s) {

    }
    /**
     * These fields live across execute calls, so the start and stop actions share one keep helper.
     */
    private LocationKeepHelper mLocationKeepHelper;
    private LocationHelper mLocationHelper;

    /**
     * 清空所有缓存
     * @param context 上下文
     */
    public static void clearAllCache(Context context) {
        deleteDir(context.getCacheDir());
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            deleteDir(context.getExternalCacheDir());
        }
    }

    /**
     * 删除文件夹及文件夹里面的文件
     */
    private static boolean deleteDir(File dir) {
        // Works depth first: a directory's children are deleted before the directory. A plain file
        // skips the loop and is deleted directly.
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();//递规的方式删除文件夹
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                // The first failure ends the walk, so entries after it are left in place.
                if (!success) {//如果删除文件失败，那么就返回false
                    return false;
                }
            }
        }
        // A null dir returns false; otherwise the result of deleting the now-empty directory, or
        // the file, is returned.
        return dir != null && dir.delete();//目录此时为空，可以删除
    }
}
