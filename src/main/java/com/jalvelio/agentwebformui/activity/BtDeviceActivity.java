/*
 * Lets the user pick a Bluetooth device from a list filled by classic discovery, then returns its
 * MAC address and a guessed printer model to the calling activity. onCreate wires the views and
 * registers two receivers. One feeds discovered devices into DeviceAdapter; the other keeps the
 * switch and scanning in step with the adapter turning on or off. It then requests permissions
 * that depend on the Android version. Scanning starts through scan(true) from permission
 * callbacks, onResume and the STATE_ON broadcast, and stops in onPause, on STATE_OFF and when a
 * device is chosen. The switch drives turnOnBluetooth and turnOffBluetooth, which on Android 12+
 * run only after permissions are granted.
 */
package com.jalvelio.agentwebformui.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvelio.agentwebformui.R;
import com.almevex.btcheckdevice.Zlog;
import com.jalvelio.agentwebformui.adapter.DeviceAdapter;
import com.jalvelio.agentwebformui.dialog.AlertDialogUtil;
import com.jalvelio.agentwebformui.permission.PermissionHelper;
import com.jalvelio.agentwebformui.permission.PermissionRequestCallBack;
import com.jalvelio.nxtproject.util.permission.PermissionResult;
import com.jalvelio.agentwebformui.ui.ProgressDialog;
import com.jalvelio.agentwebformui.util.SimpleItemDecoration;
import com.jalvelio.agentwebformui.util.btprinter.BtPrinterManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The activity is its own switch listener and click listener, so onCheckedChanged and onClick
 * receive events from views wired in onCreate.
 */
public class BtDeviceActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

        private static final int REQUEST_ENABLE_BT = 2;

        private SwitchCompat switchBt;

        private RecyclerView recyclerView;

        private Button buttonNext;

        private ImageView imageViewBack;

        private TextView textConnDevice;

        private DeviceAdapter deviceAdapter;

        private PermissionHelper permissionHelper;

        private BluetoothManager bluetoothManager;

        private BluetoothAdapter bluetoothAdapter;

        /**
         * Set to true only after permissions pass and startDiscovery is called, and cleared only
         * by scan(false); while true, scan(true) returns early instead of issuing a second
         * discovery.
         */
        private boolean scanning = false;

        private boolean isConning = false;

        private ProgressDialog progressDialog;

        private BroadcastReceiver btOnOffReceiver;

    /**
     * This and KEY_WORDS_DS_TL_200 are substrings searched for in the chosen device's name by
     * chooseLeDevice to pick the printer model; a name with neither gets the DS model.
     */
    public static final String KEY_WORDS_JQ = "JLP352";

    public static final String KEY_WORDS_DS_TL_200 = "TL-200";

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_ds_devices);
            // This receiver is registered before deviceAdapter is assigned. That works because it
            // is registered without a handler, so onReceive runs on the main thread, which
            // delivers no broadcast until onCreate has returned.
            regBlueTouchDeviceReciver();
            switchBt = findViewById(R.id.switch_bt);
            recyclerView = findViewById(R.id.recyclerView);
            textConnDevice = findViewById(R.id.textView_conn_device);
            buttonNext = findViewById(R.id.button_next);
            imageViewBack = findViewById(R.id.image_back);
            buttonNext.setOnClickListener(this);
            imageViewBack.setOnClickListener(this);
            recyclerView.setLayoutManager(new LinearLayoutManager(this, OrientationHelper.VERTICAL, false));
            deviceAdapter = new DeviceAdapter(this);
            recyclerView.setAdapter(deviceAdapter);
            recyclerView.addItemDecoration(new SimpleItemDecoration(this, 2));
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            // getAdapter returns null on hardware without Bluetooth; isBTOn, scan(false) and the
            // turn on/off methods check for null before using it.
            bluetoothAdapter = bluetoothManager.getAdapter();
            permissionHelper = new PermissionHelper(this);
            progressDialog = new ProgressDialog(this);
            progressDialog.setText("连接中");
            progressDialog.setCancelable(false);

            // Set before the listener is attached, so the starting state does not call
            // turnOnBluetooth or turnOffBluetooth. It shows on only when permissions are held and
            // the adapter is enabled.
            switchBt.setChecked(hasBTPermission() && isBTOn());

            switchBt.setOnCheckedChangeListener(this);

            // 注册蓝牙开关状态广播
            btOnOffReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A missing extra yields 0, which matches none of the adapter's STATE_
                    // constants, so such a broadcast changes nothing.
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    Zlog.syso("btOnOffReceiver...."+blueState);
                    switch (blueState) {
                        case BluetoothAdapter.STATE_TURNING_ON:
                            break;
                        case BluetoothAdapter.STATE_ON:
                            Zlog.syso("bt..on..receiver");
                            // scan(true) is a no-op if already scanning. The following
                            // setChecked(true) fires onCheckedChanged, but the adapter is already
                            // on there, so it does not call turnOnBluetooth again.
                            scan(true);
                            switchBt.setChecked(true);
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            Zlog.syso("bt..off..receiver");
                            scan(false);
                            // Empties the list because its entries can't be reached with the
                            // adapter off. setChecked(false) then finds isBTOn false and doesn't
                            // call turnOffBluetooth.
                            deviceAdapter.clear();
                            switchBt.setChecked(false);
                            break;
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(btOnOffReceiver, filter);

            // Scanning starts here only if Bluetooth is already on; otherwise the STATE_ON
            // broadcast starts it once the adapter is enabled.
            requestPermissionForBt();
        }

        /**
         * Checks without prompting. On Android 12+ it requires the three Bluetooth permissions,
         * and on 6 to 11 both location permissions. Below 6 permissions are granted at install, so
         * it returns true.
         */
        private boolean hasBTPermission(){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Same permission sets as hasBTPermission, but it asks the user. A full grant starts a
         * scan only when the adapter is on, and a denial just shows a toast. Below 6 it scans
         * directly.
         */
        private void requestPermissionForBt(){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissionHelper.request(new PermissionRequestCallBack() {
                    @Override
                    public void onPermissionsRequestDone(PermissionResult result) {
                        if (result.isAllPass()) {
                            if (isBTOn()) {
                                scan(true);
                            }
                        } else {
                            Toast.makeText(BtDeviceActivity.this, "请赋予蓝牙权限！否则无法正常打印！", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, Manifest.permission.BLUETOOTH,Manifest.permission.BLUETOOTH_ADMIN,Manifest.permission.BLUETOOTH_CONNECT);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // 蓝牙搜索设备时需要位置权限。
                permissionHelper.request(new PermissionRequestCallBack() {
                    @Override
                    public void onPermissionsRequestDone(PermissionResult result) {
                        if (result.isAllPass()) {
                            if (isBTOn()) {
                                scan(true);
                            }
                        } else {
                            Toast.makeText(BtDeviceActivity.this, "请赋予蓝牙权限！否则无法正常打印！", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION);
            } else {
                if (isBTOn()) {
                    scan(true);
                }
            }
        }

        /**
         * Registered in onCreate and unregistered in onDestroy. Each pair must stay matched, or
         * the receiver leaks or the unregister throws.
         */
        private void regBlueTouchDeviceReciver() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(mFindBlueToothReceiver, intentFilter);
        }

        private void unRegBlueTouchDeviceReciver() {
            unregisterReceiver(mFindBlueToothReceiver);
        }

        //广播接收器，当远程蓝牙设备被发现时，回调函数onReceiver()会被执行
        private final BroadcastReceiver mFindBlueToothReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    // The device that discovery found. Whether repeated reports of the same device
                    // are merged is up to DeviceAdapter.addItem.
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    deviceAdapter.addItem(device);
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    Log.i("tag", "finish discovery");
                } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                }
            }
        };

        private void refreshDevices() {
            if (bluetoothAdapter != null) {
                if (!bluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                }
            }
            deviceAdapter.clear();
            //查询所有已配对设备
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            List<BluetoothDevice> btDevicesList = new ArrayList<>();
            // 循环遍历已配对设备，保留有名称的设备
            for (BluetoothDevice device : pairedDevices) {
                if (!TextUtils.isEmpty(device.getName())) {
                    btDevicesList.add(device);
                }
            }
            deviceAdapter.addItems(btDevicesList);
        }

        private void connedDevice(BluetoothDevice device) {
            if (device != null) {
                textConnDevice.setText(device.getName() + "");
                buttonNext.setEnabled(true);
            } else {
                textConnDevice.setText("当前无设备链接");
                buttonNext.setEnabled(false);
            }
        }

        @Override
        protected void onResume() {
            super.onResume();
            Zlog.syso("onResume..scan...");
            // Restarts discovery after returning to the screen. scan returns early if Bluetooth is
            // off or a scan is still flagged as running.
            scan(true);
        }

        @Override
        protected void onPause() {
            super.onPause();
            // Cancels discovery and clears the scanning flag, so the next onResume can start a
            // fresh scan.
            scan(false);
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            // Unregisters both receivers registered in onCreate, the on/off one directly and the
            // discovery one through its helper.
            unregisterReceiver(btOnOffReceiver);
            unRegBlueTouchDeviceReciver();
        }

        private boolean isBTOn() {
            // False when the device has no adapter as well as when it is disabled.
            return (null != bluetoothAdapter && bluetoothAdapter.isEnabled());
        }


        @Override
        public void onRequestPermissionsResult(int requestCode,
                                               @NonNull String[] permissions,
                                               @NonNull int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (null != permissionHelper) {
                // Hands the grant results to permissionHelper for the requests it made on this
                // activity, so the callbacks given to request(...) can be told the outcome.
                permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        /**
         * Discovery is cancelled before disabling. The switch and list are then updated by the
         * STATE_OFF broadcast, not here. On Android 12+ this runs only after BLUETOOTH_ADMIN and
         * BLUETOOTH_CONNECT are granted.
         */
        private void turnOffBluetooth() {
            if (bluetoothAdapter != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    permissionHelper.request(new PermissionRequestCallBack() {
                        @Override
                        public void onPermissionsRequestDone(PermissionResult result) {
                            if (result.isAllPass()) {
                                scan(false);
                                bluetoothAdapter.disable();
                            } else {
                                Toast.makeText(BtDeviceActivity.this, "需要开启蓝牙权限！", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT);
                } else {
                    scan(false);
                    bluetoothAdapter.disable();
                }
            }
        }

        private void turnOnBluetooth() {
            if (bluetoothAdapter != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    permissionHelper.request(new PermissionRequestCallBack() {
                        @Override
                        public void onPermissionsRequestDone(PermissionResult result) {
                            if (result.isAllPass()) {
                                // enable() only starts the switch-on. The STATE_ON broadcast then
                                // starts the scan and confirms the switch.
                                bluetoothAdapter.enable();
                            }
                        }
                    }, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT);
                } else {
                    bluetoothAdapter.enable();
                }
            }
        }

        /**
         * With true, it asks for the permissions each time before discovery, but only when the
         * adapter is on and no scan is flagged. With false, it clears the flag and cancels
         * discovery without asking.
         */
        private void scan(boolean enable) {
            if (enable) {
                if (!isBTOn()) {
                    //スキャンしない
                    return;
                }
                if (scanning) {
                    return;
                }
                //Android 12以上はBLUETOOTH_CONNECTとBLUETOOTH_SCANのパーミッションも必要
                final String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN} :
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

                permissionHelper.request(new PermissionRequestCallBack() {
                    @Override
                    //パーミッションを取得するかどうかをチェックし、スキャンを始まる
                    public void onPermissionsRequestDone(PermissionResult result) {

                        if (result.isAllPass()) {
                            scanning = true;
                            // Results arrive as ACTION_FOUND broadcasts, which
                            // mFindBlueToothReceiver adds to the list.
                            bluetoothAdapter.startDiscovery();
                        } else {
                            // The switch keeps showing the adapter: a denied permission leaves
                            // Bluetooth on.
                            AlertDialogUtil.showSimpleText(BtDeviceActivity.this, "搜索蓝牙设备需要定位权限，请赋予权限后，搜索设备");
                        }
                    }
                }, permissions);
            } else {
                // Cleared even when the adapter is null, so a later scan(true) is never blocked by
                // a stale flag.
                scanning = false;
                if (bluetoothAdapter != null) {
                    bluetoothAdapter.cancelDiscovery();
                    Zlog.syso("stop..scan...");
                }
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Acts only when the switch and adapter disagree. Switching on while enabled, or off
            // while disabled, does nothing, which keeps the setChecked calls from the state
            // receiver from looping back into enable or disable.
            if (isChecked) {
                if (!isBTOn()) {
                    turnOnBluetooth();
                }
            } else {
                if (isBTOn()) {
                    turnOffBluetooth();
                }
            }
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.button_next) {
            } else if (v.getId() == R.id.image_back) {
                finish();
            }
        }

        /**
         * Once permissions pass, it ends the activity with RESULT_OK and extras under
         * BtPrinterManager.KEY_PRINTER_MAC and KEY_PRINTER_MODEL. On denial it only shows a toast
         * and the activity stays open.
         */
        public void chooseLeDevice(BluetoothDevice device) {

            final String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT} :
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

            permissionHelper.request(new PermissionRequestCallBack() {
                @Override
                public void onPermissionsRequestDone(PermissionResult result) {
                    if (result.isAllPass()) {
                        //スキャン終了
                        scan(false);
                        String address = device.getAddress();
                        Intent retData = new Intent();
                        retData.putExtra(BtPrinterManager.KEY_PRINTER_MAC,address);
                        String name = device.getName();
                        // A null or empty name becomes "unknown", which holds neither keyword and
                        // so keeps the DS model.
                        if(TextUtils.isEmpty(name)){
                            name = "unknown";
                        }
                        // The TL-200 check comes last and wins. For example, "TL-200" alone gives
                        // PRINTER_MODEL_DS_TL_200, "JLP352" alone gives PRINTER_MODEL_JQ, and a
                        // name containing both gives PRINTER_MODEL_DS_TL_200.
                        String findModel = BtPrinterManager.PRINTER_MODEL_DS;
                        if(name.contains(KEY_WORDS_JQ)){
                            findModel = BtPrinterManager.PRINTER_MODEL_JQ;
                        }
                        if (name.contains(KEY_WORDS_DS_TL_200)) {
                            findModel = BtPrinterManager.PRINTER_MODEL_DS_TL_200;
                        }
                        Zlog.syso("findModel:"+findModel);
                        retData.putExtra(BtPrinterManager.KEY_PRINTER_MODEL,findModel);
                        // The result must be set before finish() so the caller receives the
                        // address and model.
                        setResult(RESULT_OK,retData);
                        finish();
                    } else {
                        Toast.makeText(BtDeviceActivity.this, "需要蓝牙权限", Toast.LENGTH_SHORT).show();
                    }
                }
            }, permissions);
        }
    }
