/*
 * Hosts a web page in an AgentWeb view and gives it a JavaScript bridge named "android", so the
 * page can use native features: code scanning, photo capture, location, map navigation, RFID
 * scanning, Bluetooth printing, cache clearing and app lookups. Results go back to the page as
 * calls to named JS functions through quickCallJs. They come from onActivityResult for launched
 * screens, from the location listener, and from EventBus subscribers for RFID and printer events.
 * At start, two device models send their serial number or IMEI to a server, and the isSnPass flag
 * that the reply sets gates every RFID operation.
 */
package com.jalvelio.agentwebformui;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.Poi;
import com.almevex.btcheckdevice.Zlog;
import com.jalvelio.agentwebformui.dialog.AlertDialogs;
import com.jalvelio.agentwebformui.file.ZFileTask;
import com.jalvelio.agentwebformui.model.LocInfo;
import com.jalvelio.agentwebformui.permission.PermissionHelper;
import com.jalvelio.agentwebformui.permission.PermissionRequestCallBack;
import com.jalvelio.nxtproject.util.permission.PermissionResult;
import com.jalvelio.agentwebformui.ui.ProgressDialog;
import com.jalvelio.agentwebformui.util.ChromeClientUploadHelper;
import com.jalvelio.agentwebformui.util.GsonUtil;
import com.jalvelio.nxtproject.util.AndroidNXT;
import com.jalvelio.agentwebformui.util.NaviIntentTool;
import com.jalvelio.agentwebformui.util.ShareUtil;
import com.jalvelio.agentwebformui.util.Tool;
import com.jalvelio.agentwebformui.util.UploadChromeClientWithAgent;
import com.jalvelio.agentwebformui.util.UuidUtil;
import com.jalvelio.agentwebformui.util.ZNetTask;
import com.jalvelio.agentwebformui.util.btprinter.BtPrinterManager;
import com.jalvelio.agentwebformui.util.msg.OnGetRfidCard;
import com.jalvelio.agentwebformui.util.uhf.UhfManager;
import com.jalvelio.agentwebformui.util.uhf.UhfUtil;
import com.jalvelio.agentwebformui.worker.MainStepMap;
import com.jalvelio.agentwebformui.worker.WorkStepMap;
import com.jalvelio.agentwebformui.worker.ZWorker;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.AgentWebConfig;
import com.uuzuche.lib_zxing.activity.ZXingLibrary;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Single screen around one WebView; the page it loads drives the native side through
 * AndroidJsObject and receives answers through JS callbacks.
 */
public class AgentWebActivity extends AppCompatActivity {
    /**
     * Intent extra holding the URL to load; start and startForResult fill it, and onCreate
     * finishes the activity when it is missing.
     */
    public static final String OPEN_URL_KEY = "openUrl";
    /**
     * Key of the extra in the result intent that the page fills through setParam, so a caller of
     * startForResult can read it.
     */
    public static final String PARAM = "param";

    private AgentWeb agentWeb;
    private ProgressDialog progressDialog;
    private ChromeClientUploadHelper uploadHelper;
    private UploadChromeClientWithAgent uploadClient;
    private PermissionHelper permissionHelper;
    /**
     * Keys and values of the reason extra carried by ACTION_CLOSE_SYSTEM_DIALOGS broadcasts,
     * compared in homeReceiver.
     */
    final String SYSTEM_DIALOG_REASON_KEY = "reason";
    final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
    final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    private BroadcastReceiver homeReceiver;
    /**
     * Lets only one location request run at a time: set before the client starts and cleared in
     * the listener after its first callback.
     */
    private boolean isWorkLoc = false;
    /**
     * Stays false until checkSN gets a server reply whose errno is 0; isScanDevice returns it on
     * the two supported models.
     */
    private boolean isSnPass = false;

    /**
     * Request codes that onActivityResult switches on; every result is also passed to
     * BtPrinterManager and uploadHelper first.
     */
    public static final int REQUEST_CODE_QRCODE = 123;
    public static final int REQUEST_CODE_TAKE_PIC = 124;
    public static final int REQUEST_CODE_SCAN_TAG = 125;

    /**
     * Helpers for PNG images sent as data URLs with a base64 payload.
     */
    public static class Base64PicUtil {
        public static final String START_TAG = "data:image/png;base64,";

        /**
         * Checks only the prefix, so a string with the right prefix but a bad payload still
         * passes.
         */
        public static boolean isBase64Pic(String s) {
            return s.startsWith(START_TAG);
        }

        /**
         * Skips the prefix by its length: the prefix has 22 characters, so
         * "data:image/png;base64,AAAA" decodes "AAAA" starting at index 22.
         */
        public static byte[] getBytes(String s) {
            int index = START_TAG.length();
            return Base64.decode(s.substring(index), Base64.NO_WRAP);
        }
    }

    /**
     * Registered as "android" in onCreate. Its annotated methods are called on the WebView's
     * JavaScript bridge thread, not the UI thread, which is why the dialog, permission and
     * navigation methods post their work with runOnUiThread.
     */
    public class AndroidJsObject {
        /**
         * Intent last built by setParam; closeWindow only sets a plain RESULT_OK when it is still
         * null, so a parameter already set survives closing.
         */
        private Intent result;

        @JavascriptInterface
        public void closeWindow() {
            if (result == null) {
                AgentWebActivity.this.setResult(RESULT_OK);
            }
            finish();
        }

        /**
         * Each call replaces the earlier result intent, so the caller sees only the last parameter
         * sent before the window closes.
         */
        @JavascriptInterface
        public void setParam(String param) {
            Zlog.syso("getParam:" + param);
            Intent intent = new Intent();
            intent.putExtra(PARAM, param);
            result = intent;
            AgentWebActivity.this.setResult(RESULT_OK, intent);
        }

        /**
         * Asks for camera permission and then opens the scanner; the result comes back under
         * REQUEST_CODE_QRCODE and reaches the page as scanResult. If the permission is refused,
         * only a toast is shown.
         */
        @JavascriptInterface
        public void requestScan() {
            AgentWebActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    permissionHelper.request(new PermissionRequestCallBack() {
                        @Override
                        public void onPermissionsRequestDone(PermissionResult result) {
                            if (result.isAllPass()) {
                                Intent intent = new Intent(AgentWebActivity.this,
                                        com.uuzuche.lib_zxing.activity.CaptureActivity.class);
                                startActivityForResult(intent, REQUEST_CODE_QRCODE);
                            } else {
                                Toast.makeText(AgentWebActivity.this, "请通过摄像头使用权限，否则无法使用扫码", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, Manifest.permission.CAMERA);
                }
            });
        }

        /**
         * Passes the page's text and color to the capture screen; the image file path comes back
         * under REQUEST_CODE_TAKE_PIC and reaches the page as base64 through onGetPic.
         */
        @JavascriptInterface
        public void requestPic(String text, String color) {
            Intent intent = new Intent(AgentWebActivity.this, CaptureActivity.class);
            intent.putExtra("text", text);
            intent.putExtra("color", color);
            AgentWebActivity.this.startActivityForResult(intent, REQUEST_CODE_TAKE_PIC);
        }

        @JavascriptInterface
        public void saveToPhone(String url) {
            ShareUtil.downloadAndShare(url, AgentWebActivity.this);
        }

        @JavascriptInterface
        public void saveToPhoneBase64(String imgBase64, String filename) {
            ShareUtil.saveBase64AndShare(filename, imgBase64, AgentWebActivity.this);
        }

        /**
         * Clears the web disk cache and the app caches first, then on API 19 and above calls
         * clearApplicationUserData, which wipes all of the app's data and ends its process.
         */
        @JavascriptInterface
        public void cleanCache() {
            AgentWebConfig.clearDiskCache(AgentWebActivity.this);
            AndroidNXT.clearAllCache(AgentWebActivity.this);
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                manager.clearApplicationUserData();
            }
        }

        /**
         * Replies through onVer with the version code as a string plus the version name; if the
         * package lookup fails, the page gets no reply.
         */
        @JavascriptInterface
        public void ver() {
            try {
                PackageManager manager = AgentWebActivity.this.getPackageManager();
                PackageInfo info = manager.getPackageInfo(AgentWebActivity.this.getPackageName(), 0);
                int verCode = info.versionCode;
                String verName = info.versionName;
                agentWeb.getJsAccessEntrace().quickCallJs("onVer", verCode + "", verName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void downloadApk(final String url) {
            AgentWebActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialogs.downloadApk(AgentWebActivity.this, url);
                }
            });
        }

        //判断应用是否安装
        @JavascriptInterface
        public boolean hasPackage(String packageName) {
            return Tool.isPackageInstalled(AgentWebActivity.this, packageName);
        }

        @JavascriptInterface
        public void openWeb(String url) {
            Tool.openWeb(AgentWebActivity.this, url);
        }

        @JavascriptInterface
        public void jumpWhh(String uuidKey, String uuid) {
            Tool.jumpWhh(AgentWebActivity.this, uuidKey, uuid);
        }

        /**
         * Asks for Wi-Fi and fine-location permissions, then starts a one-shot location request.
         * If any permission is refused, or a request is already running, the call returns without
         * replying to the page.
         */
        @JavascriptInterface
        public void requestLocGD() {
            AgentWebActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    permissionHelper.request(new PermissionRequestCallBack() {
                        @Override
                        public void onPermissionsRequestDone(PermissionResult result) {
                            if (result.isAllPass()) {
                                if (isWorkLoc) {
                                    return;
                                }
                                isWorkLoc = true;
                                LocationClient client = new LocationClient(getApplicationContext());
                                LocationClientOption option = new LocationClientOption();
                                client.registerLocationListener(new BDAbstractLocationListener() {
                                    @Override
                                    public void onReceiveLocation(BDLocation location) {
                                        // Only GPS, network, cache and offline fixes count as
                                        // success; any other type reports failure with its
                                        // description and is logged to the server.
                                        int locType = location.getLocType();
                                        LocInfo info = new LocInfo();
                                        info.setLatitude(location.getLatitude());
                                        info.setLongitude(location.getLongitude());
                                        if (locType != BDLocation.TypeGpsLocation && locType != BDLocation.TypeNetWorkLocation
                                                && locType != BDLocation.TypeCacheLocation && locType != BDLocation.TypeOffLineLocation) {
                                            info.setSuccess(false);
                                            info.setResultDesc(location.getLocTypeDescription());
                                            Tool.serverLog("locError:" + info.getResultDesc());
                                        } else {
                                            info.setSuccess(true);
                                            info.setProvince(location.getProvince());
                                            info.setCity(location.getCity());
                                            info.setDistrict(location.getDistrict());
                                            info.setAddress(location.getLocationDescribe());
                                            info.setStreet(location.getStreet());
                                            info.setStreetNum(location.getStreetNumber());
                                            info.setDescription(location.getLocationDescribe());
                                            List<Poi> poiList = location.getPoiList();
                                            // Takes the name of the first nearby point of
                                            // interest, or an empty string when the list is null
                                            // or empty.
                                            info.setPoiName((poiList == null || poiList.isEmpty()) ? "" : poiList.get(0).getName());
                                        }
                                        // Both callbacks fire on success and on failure:
                                        // locationGD gets latitude and longitude as strings, and
                                        // locationGDAll gets the whole LocInfo as JSON.
                                        agentWeb.getJsAccessEntrace().quickCallJs("locationGD", info.getLatitude() + "", info.getLongitude() + "");
                                        Zlog.syso("baiduLoc:" + GsonUtil.gson.toJson(info));
                                        agentWeb.getJsAccessEntrace().quickCallJs("locationGDAll", GsonUtil.gson.toJson(info));
                                        // Clearing the flag and stopping this client after the
                                        // first callback gives one reply per request, and lets the
                                        // next call create a new client.
                                        isWorkLoc = false;
                                        client.unRegisterLocationListener(this);
                                        client.stop();
                                    }
                                });
                                option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
                                option.setScanSpan(0);
                                option.setIsNeedAddress(true);
                                option.setIsNeedLocationDescribe(true);
                                option.setIsNeedLocationPoiList(true);
                                option.setOpenGps(true);
                                client.setLocOption(option);
                                client.start();
                            }
                        }
                    }, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CHANGE_WIFI_STATE);
                }
            });
        }

        /**
         * The scan result comes back under REQUEST_CODE_SCAN_TAG and reaches the page through
         * onScanTag.
         */
        @JavascriptInterface
        public void scanTag() {
            Intent intent = new Intent(AgentWebActivity.this, CapForTagScanActivity.class);
            startActivityForResult(intent, REQUEST_CODE_SCAN_TAG);
        }

        @JavascriptInterface
        public String uuid() {
            return UuidUtil.def.get(AgentWebActivity.this);
        }

        @JavascriptInterface
        public String uuidAes(String key) {
            return UuidUtil.def.getWithAes(AgentWebActivity.this, key);
        }

        /**
         * Tries the first installed navigation app and then the second. If neither is installed,
         * it shows a toast and opens the store page, or the download web page when no app can
         * handle the market link.
         */
        @JavascriptInterface
        public void requestNavi(String name, String lat, String lng) {
            AgentWebActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (NaviIntentTool.def.isInstallBaidu(AgentWebActivity.this)) {
                        NaviIntentTool.def.useBaiduNavi(lat, lng, name, AgentWebActivity.this);
                        return;
                    }
                    if (NaviIntentTool.def.isInstallGaoDe(AgentWebActivity.this)) {
                        NaviIntentTool.def.useGaoDeNavi(lat, lng, name, AgentWebActivity.this);
                        return;
                    }
                    Toast.makeText(AgentWebActivity.this, "请安装百度地图", Toast.LENGTH_SHORT).show();
                    Uri uri = Uri.parse("market://details?id=com.baidu.BaiduMap");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    if (intent.resolveActivity(AgentWebActivity.this.getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        Tool.openWeb(AgentWebActivity.this, "https://map.baidu.com/mapclient-pages/download/");
                    }
                }
            });
        }

        @JavascriptInterface
        public void goApp(String packageName) {
            Tool.goApp(AgentWebActivity.this, packageName);
        }

        /**
         * Works only when isScanDevice passes. Power-on runs asynchronously and starts tag
         * inventory only if it succeeded; tags then arrive as OnGetRfidCard events and are passed
         * to onRfidEpc.
         */
        @JavascriptInterface
        public void startScanRfid() {
            if (isScanDevice()) {
                UhfManager.def.powerOn(new MainStepMap() {
                    @Override
                    public void doSomething(HashMap<String, Object> map) {
                        Zlog.syso("isSuccess:" + isSuccess());
                        if (isSuccess()) {
                            UhfManager.def.startInventoryTag();
                        }
                    }
                });
            }
        }

        @JavascriptInterface
        public void stopScanRfid() {
            if (isScanDevice()) {
                UhfManager.def.powerOff();
            }
        }


        /**
         * Lets the page check the model and server result before it offers RFID features.
         */
        @JavascriptInterface
        public boolean isScanDevice() {
            return AgentWebActivity.this.isScanDevice();
        }

        /**
         * The state arrives later as a BtPrinterState event and is passed to the page's
         * btPrintState function.
         */
        @JavascriptInterface
        public void btPrintState() {
            BtPrinterManager.getInstance().state();
        }

        @JavascriptInterface
        public void btPrintConn() {
            BtPrinterManager.getInstance().conn(AgentWebActivity.this);
        }

        @JavascriptInterface
        public void btPrintTask(String jsonArrJustMsg) {
            BtPrinterManager.getInstance().printJsonTask(jsonArrJustMsg);
        }

        /**
         * Parses the print count, falling back to 1: "3" prints three copies, while "abc" or null
         * prints one.
         */
        @JavascriptInterface
        public void btPrintTask(String jsonArrJustMsg, String count) {
            int printCount = 1;
            try {
                printCount = Integer.parseInt(count);
            } catch (Exception e) {
                e.printStackTrace();
            }
            BtPrinterManager.getInstance().printJsonTask(jsonArrJustMsg, printCount);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agentweb);
        // Must be built before the upload helper and the bridge, since file choosing, scanning and
        // location all request permissions through it.
        permissionHelper = new PermissionHelper(this);
        uploadHelper = new ChromeClientUploadHelper(permissionHelper);
        uploadHelper.setSelfHandleChoose(true);
        uploadClient = new UploadChromeClientWithAgent(this, uploadHelper);
        progressDialog = new ProgressDialog(this);
        progressDialog.setText("加载中");
        String openUrl = getIntent().getStringExtra(OPEN_URL_KEY);
        // Without a URL the activity finishes and agentWeb stays null, which the EventBus handlers
        // check for.
        if (null != openUrl) {
            agentWeb = AgentWeb.with(this)
                    .setAgentWebParent((LinearLayout) findViewById(R.id.activity_root), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                    .useDefaultIndicator()
                    .addJavascriptInterface("android", new AndroidJsObject())
                    .setWebChromeClient(uploadClient)
                    .createAgentWeb()
                    .ready()
                    .go(openUrl);
            Zlog.syso("loadurl:" + openUrl);
            // From Lollipop on, the WebView blocks third-party cookies by default, so they are
            // turned on here for pages that need cross-site cookies.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().setAcceptThirdPartyCookies(agentWeb.getWebCreator().getWebView(), true);
            }
        } else {
            finish();
        }

        // Reads the reason of system-dialog broadcasts for the Home key and the recent-apps key,
        // but takes no action on either.
        homeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                /*取得当次系统行为的理由*/
                    String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                    if (reason != null) {
                    /*按下home键*/
                        if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {

                        } else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
                        /*长按Home键或者 activity切换键*/
                        }
                    }
                }
            }
        };
        // Registered here and unregistered in onDestroy.
        registerReceiver(homeReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        ZXingLibrary.initDisplayOpinion(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationUtils.def = new NotificationUtils(this);
        }
        UuidUtil.def.get(this);
        initBaiduMap();
        // Registration enables onGetRfid and printState; it is undone in onDestroy.
        EventBus.getDefault().register(this);
        checkSN();
        UhfManager.def.onAppCreate(this);
    }

    /**
     * Chooses an identifier by device model: "T2U" uses the serial number on API 26 and above
     * (empty below that), "k71v1_64_bsp" uses the IMEI, and any other model returns at once,
     * leaving isSnPass false. The server query runs on a worker step, and its reply is parsed in
     * the main-thread step.
     */
    private void checkSN() {
        final StringBuilder builder = new StringBuilder();
        builder.setLength(0);

        switch (Build.MODEL) {
            case "T2U":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder.append(Build.getSerial());
                }
                break;
            case "k71v1_64_bsp":
                builder.append(getImei());
                break;
            default:
                return;
        }

        ZWorker.instance.workStepMap(new WorkStepMap() {
            @Override
            public void doSomething(HashMap<String, Object> map) {
                // The identifier is sent as the hand_no query parameter; when it could not be
                // read, an empty value is sent.
                String url = "http://api.example/api/Wechat/device_no?hand_no=" + builder.toString();
                String backStr = ZNetTask.getStr(url);
                setResult(backStr);
                Zlog.syso("url:" + url + ",back:" + backStr);
            }
        }, new MainStepMap() {
            @Override
            public void doSomething(HashMap<String, Object> map) {
                // Skips the update if the activity was destroyed while the request was running.
                if (AgentWebActivity.this.isDestroyed()) {
                    return;
                }
                String result = (String) getResult();
                // With no reply the device does not pass; with a reply, only an errno of 0 passes.
                if (result == null) {
                    isSnPass = false;
                } else {
                    JsonElement element = GsonUtil.jsonParser.parse(result);
                    JsonObject dataObj = element.getAsJsonObject();
                    isSnPass = dataObj.get("errno").getAsInt() == 0;
                }
                Zlog.syso("isSnPass:" + isSnPass);
            }
        });
    }

    /**
     * Uses getImei on API 26 and above and getDeviceId before that, and returns an empty string
     * when there is no telephony service.
     */
    private String getImei() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return tm.getImei();
            }
            return tm.getDeviceId();
        }
        return "";
    }


    //必须加上，不然无法回去权限的结果
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to permissionHelper, which runs the callback that requestScan,
        // requestLocGD or the upload helper passed to it.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Every result goes to the printer manager and the upload helper before this activity's own
     * request codes are handled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BtPrinterManager.getInstance().onActivityResult(requestCode, resultCode, data);
        if (uploadHelper != null) {
            uploadHelper.onActivityResult(requestCode, resultCode, data, this);
        }
        switch (requestCode) {
            case REQUEST_CODE_QRCODE: {
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        // result type 1 means the scan succeeded
                        if (bundle.getInt("result_type") == 1) {
                            String scanResult = bundle.getString("result_string");
                            agentWeb.getJsAccessEntrace().quickCallJs("scanResult", scanResult);
                        }
                    }
                }
            }
            break;

            case REQUEST_CODE_TAKE_PIC: {
                if (resultCode == RESULT_OK) {
                    String file = data.getStringExtra("file");
                    if (file != null) {
                        Zlog.syso("file:" + file);
                        final File picFile = new File(file);
                        if (picFile.exists()) {
                            // Reads and encodes the photo on a worker step and deletes the file
                            // after reading it. The main-thread step then sends the base64 text to
                            // onGetPic, or sends nothing when the result is null.
                            ZWorker.instance.workStepMap(new WorkStepMap() {
                                @Override
                                public void doSomething(HashMap<String, Object> map) {
                                    byte[] fileBytes = ZFileTask.getBytes(picFile);
                                    String base64 = Base64.encodeToString(fileBytes, Base64.NO_WRAP);
                                    setResult(base64);
                                    if (picFile.exists()) {
                                        picFile.delete();
                                    }
                                }
                            }, new MainStepMap() {
                                @Override
                                public void doSomething(HashMap<String, Object> map) {
                                    String base64 = (String) getResult();
                                    if (base64 != null) {
                                        Zlog.syso("onGetBase:" + base64);
                                        agentWeb.getJsAccessEntrace().quickCallJs("onGetPic", base64);
                                    }
                                }
                            });

                        }
                    }
                }
            }
            break;

            case REQUEST_CODE_SCAN_TAG: {
                if (resultCode == RESULT_OK) {
                    String tagItemStr = data.getStringExtra("tag");
                    // Sends "1" and the tag on success and "0" with an empty string otherwise; the
                    // string append turns a missing tag into the text "null".
                    agentWeb.getJsAccessEntrace().quickCallJs("onScanTag", "1", tagItemStr + "");
                } else {
                    agentWeb.getJsAccessEntrace().quickCallJs("onScanTag", "0", "");
                }
            }
            break;
        }
    }

    private void initBaiduMap() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismisses the loading dialog so it does not stay on screen while the activity is in the
        // background.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the receiver registration, then powers off the UHF reader, but only on a scan
        // device where it is still on.
        unregisterReceiver(homeReceiver);
        if (isScanDevice()) {
            if (UhfUtil.def.isPowerOn()) {
                UhfUtil.def.powerOff();
            }
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread and passes each tag EPC to the page's onRfidEpc function.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetRfid(OnGetRfidCard rfid) {
        if (agentWeb != null) {
            agentWeb.getJsAccessEntrace().quickCallJs("onRfidEpc", rfid.getEpc());
        }
    }

    /**
     * Passes the printer state value to the page as a string.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void printState(BtPrinterManager.BtPrinterState state) {
        if (agentWeb != null) {
            agentWeb.getJsAccessEntrace().quickCallJs("btPrintState", "" + state.state);
        }
    }

    /**
     * True only on the two supported models, and only after checkSN has set isSnPass.
     */
    public boolean isScanDevice() {
        switch (Build.MODEL) {
            case "k71v1_64_bsp":
            case "T2U":
                return isSnPass;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            agentWeb.getJsAccessEntrace().quickCallJs("leftBack");
        } else {
            return false;
        }
        return true;
    }

    public static void start(Context context, String url) {
        Intent intent = new Intent(context, AgentWebActivity.class);
        intent.putExtra(OPEN_URL_KEY, url);
        context.startActivity(intent);
    }

    /**
     * The caller receives RESULT_OK, plus the PARAM extra if the page called setParam before
     * closing.
     */
    public static void startForResult(Activity context, String url, int requestCode) {
        Intent intent = new Intent(context, AgentWebActivity.class);
        intent.putExtra(OPEN_URL_KEY, url);
        context.startActivityForResult(intent, requestCode);
    }
}
