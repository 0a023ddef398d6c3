/*
 * Shows a screen for picking and connecting a Bluetooth LE device. It scans while the screen is
 * resumed and Bluetooth is on, lists devices whose name contains "YR", and connects the chosen one
 * through BLERepository. A toggle switch and a system broadcast keep the switch, the scan and the
 * list in step with the adapter's on/off state. Each of these actions is gated by runtime
 * permissions whose answers come back through PermissionHelper. Connection responses from
 * BLERepository close the progress dialog and rebuild the list from the repository's connected
 * devices, and the Next button returns RESULT_OK only while the repository reports a connection.
 */
package com.almevex.btcheckdevice;

import android.Manifest;
import android.annotation.SuppressLint;
import android.arch.lifecycle.Lifecycle;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.almevex.btcheckdevice.adapter.DeviceAdapter;
import com.almevex.btcheckdevice.dialog.ProgressDialog;
import com.almevex.btcheckdevice.permission.PermissionHelper;
import com.almevex.btcheckdevice.permission.PermissionRequestCallBack;
import com.jalvelio.agentwebformui.util.SimpleItemDecoration;
import com.jalvelio.nxtproject.util.permission.PermissionResult;

import java.util.Arrays;
import java.util.List;

public class BtDeviceActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, IBLEResponse,
        View.OnClickListener {

    /**
     * Request code passed with the system prompt that asks the user to turn Bluetooth on.
     */
    private static final int REQUEST_ENABLE_BT = 2;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private ScanCallback scanCallback;
    private PermissionHelper permissionHelper;
    /**
     * Set as soon as a scan is requested, before any permission answer, so repeated scan(true)
     * calls (onCreate followed by onResume, for example) start only one scan; only scan(false)
     * clears it.
     */
    private boolean scanning = false;
    /**
     * True from a connect request until the next connection response or a permission denial; it
     * tells onResponse that the progress dialog is showing and must be dismissed.
     */
    private boolean isConnecting = false;


    private SwitchCompat switchBt;

    private DeviceAdapter deviceAdapter;

    private RecyclerView recyclerView;

    private TextView textConnDevice;

    private BroadcastReceiver broadcastReceiver;

    private ProgressDialog progressDialog;
    private Button buttonNext;
    private ImageView imageViewBack;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_yy_devices);


        switchBt = findViewById(R.id.switch_bt);
        recyclerView = findViewById(R.id.recyclerView);
        textConnDevice = findViewById(R.id.textView_conn_device);
        buttonNext = findViewById(R.id.button_next);
        imageViewBack = findViewById(R.id.image_back);

        buttonNext.setOnClickListener(this);
        imageViewBack.setOnClickListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        deviceAdapter = new DeviceAdapter(this);
        recyclerView.setAdapter(deviceAdapter);
        recyclerView.addItemDecoration(new SimpleItemDecoration(this, 2));

        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        permissionHelper = new PermissionHelper(this);


        progressDialog = new ProgressDialog(this);
        progressDialog.setText("连接中");
        // Not cancelable, so the dialog stays up until onResponse or a permission denial dismisses
        // it.
        progressDialog.setCancelable(false);

        // Created once and reused, because stopScan only stops a scan when it is given the same
        // callback instance that startScan received.
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {

                BluetoothDevice device = result.getDevice();


                // Unnamed devices are skipped and only names containing "YR" are listed; for
                // example, a device named "YR-01" is added with its address, signal strength and
                // raw advertisement bytes.
                if (!TextUtils.isEmpty(device.getName())) {
                    if (device.getName().indexOf("YR") > -1) {

                        LeDevice leDevice = new LeDevice(device.getName(), device.getAddress(), result.getRssi(), result.getScanRecord().getBytes());
                        deviceAdapter.addItem(leDevice);
                    }

                }

            }


        };


        // The initial state is set before the listener is attached, so opening the screen never
        // triggers turnOnBluetooth or turnOffBluetooth.
        switchBt.setChecked(isBTOn());
        switchBt.setOnCheckedChangeListener(this);

        // Registered for connection changes; onDestroy removes the same key, so both must change
        // together.
        BLERepository.def.addBLEResponse(BLERepository.CMD_CONNECTION, this);
        if (isBTOn()) {
            scan(true);
        }

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra yields 0, which matches neither case below, so that broadcast is
                // ignored; transitional states such as turning on or turning off are ignored the
                // same way.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);

                Zlog.syso("btOnOffReceiver...." + state);

                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        Zlog.syso("bt..on..receiver");

                        // A paused screen scans again in onResume.
                        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                            scan(true);
                        }
                        // This fires onCheckedChanged, but Bluetooth is already on by then, so no
                        // enable call follows.
                        switchBt.setChecked(true);
                        break;

                    case BluetoothAdapter.STATE_OFF:
                        Zlog.syso("bt..off..receiver");

                        // Stops the scan and resets the scanning flag, so the next scan(true)
                        // after Bluetooth returns starts a fresh scan.
                        scan(false);
                        deviceAdapter.clear();
                        // This fires onCheckedChanged with false, but Bluetooth is already off, so
                        // no disable call follows.
                        switchBt.setChecked(false);

                        break;

                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(broadcastReceiver, intentFilter);
    }


    /**
     * Called on each connection response. If Bluetooth is off it first asks the user to enable it.
     * It then replaces the whole list, scanned entries included, with the repository's connected
     * devices, and shows the first of them as the current device, or none when the list is empty.
     */
    private void refreshDevices() {

        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        deviceAdapter.clear();
        List<LeDevice> connectedDevices = BLERepository.def.getConnectedDevices();

        if (connectedDevices.size() > 0) {
            showConnectedDevice(connectedDevices.get(0));
        } else {
            showConnectedDevice(null);
        }
        deviceAdapter.addItems(connectedDevices);
    }

    /**
     * A null device shows the no-connection text and disables Next; any other device shows its
     * name and enables Next.
     */
    private void showConnectedDevice(LeDevice leDevice) {
        if (leDevice != null) {
            textConnDevice.setText(leDevice.getName() + "");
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
        // Restarts scanning each time the screen returns; when a scan is already flagged as
        // running this call does nothing.
        scan(true);

    }


    @Override
    protected void onPause() {
        super.onPause();
        // Scanning runs only while the screen is in the foreground; scan(false) also clears the
        // flag so that onResume can start again.
        scan(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BLERepository.def.removeBLEResponse(BLERepository.CMD_CONNECTION, this);
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(broadcastReceiver);
    }


    private boolean isBTOn() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionHelper != null) {
            // PermissionHelper needs these results forwarded before it can deliver the
            // onPermissionsRequestDone callbacks used throughout this class.
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @SuppressLint("MissingPermission")
    private void turnOffBluetooth() {
        if (bluetoothAdapter != null) {

            // From Android 12 (API 31) BLUETOOTH_CONNECT is a runtime permission, so disable runs
            // only after it is granted; older versions call disable directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                permissionHelper.request(new PermissionRequestCallBack() {
                    @Override
                    public void onPermissionsRequestDone(@NonNull PermissionResult permissionResult) {
                        if (permissionResult.isAllPass()) {
                            bluetoothAdapter.disable();

                        } else {

                            Toast.makeText(BtDeviceActivity.this, "需要开启蓝牙权限！", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, Manifest.permission.BLUETOOTH_CONNECT);

            } else {

                bluetoothAdapter.disable();
            }

        }
    }

    @SuppressLint("MissingPermission")
    private void turnOnBluetooth() {

        if (bluetoothAdapter != null) {

            // Same permission split as turnOffBluetooth: Android 12 and up must grant
            // BLUETOOTH_CONNECT before enable runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                permissionHelper.request(new PermissionRequestCallBack() {
                    @Override
                    public void onPermissionsRequestDone(@NonNull PermissionResult permissionResult) {
                        if (permissionResult.isAllPass()) {
                            bluetoothAdapter.enable();
                        } else {
                            Toast.makeText(BtDeviceActivity.this, "需要开启蓝牙权限！", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, Manifest.permission.BLUETOOTH_CONNECT);


            } else {

                bluetoothAdapter.enable();


            }

        }
    }


    /**
     * Starts or stops the LE scan. Starting does nothing if Bluetooth is off or a scan is already
     * flagged. The permissions requested depend on the API level: Android 12 and up asks for scan
     * plus location, Android 6 to 11 for location only, and older versions ask for none.
     */
    @SuppressLint("MissingPermission")
    private void scan(boolean isOn) {

        if (isOn) {

            if (!isBTOn()) {
                return;
            }

            if (scanning) {
                return;
            }
            scanning = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                permissionHelper.request(new PermissionRequestCallBack() {
                    @Override
                    public void onPermissionsRequestDone(@NonNull PermissionResult permissionResult) {
                        if (permissionResult.isAllPass()) {

                            Zlog.syso("start..scan...");
                            // The LE scanner can be null while Bluetooth is not on, so the check
                            // avoids calling startScan on null.
                            if (bluetoothAdapter.getBluetoothLeScanner() != null)
                                bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);

                        }
                    }
                }, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                permissionHelper.request(new PermissionRequestCallBack() {
                    @Override
                    public void onPermissionsRequestDone(@NonNull PermissionResult permissionResult) {
                        if (permissionResult.isAllPass()) {

                            Zlog.syso("start..scan...");
                            if (bluetoothAdapter.getBluetoothLeScanner() != null)
                                bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);

                        }
                    }
                }, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

            } else {

                Zlog.syso("start...scan....");
                if (bluetoothAdapter.getBluetoothLeScanner() != null)
                    bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
            }
        } else {
            // Cleared first, so a later scan(true) is allowed even when there is no adapter.
            scanning = false;

            if (bluetoothAdapter != null) {

                // Passes the same scanCallback instance that startScan received, which is what
                // lets stopScan find the running scan.
                if (bluetoothAdapter.getBluetoothLeScanner() != null)
                    bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                Zlog.syso("stop..scan...");

            }
        }

    }


    /**
     * Compares the switch with the real adapter state. When the receiver sets the switch to match
     * a change that has already happened, nothing is enabled or disabled a second time.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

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

        // Next returns RESULT_OK only while BLERepository reports a connection; BtDeviceUtil's
        // result listener turns that result into a success callback.
        if (v.getId() == R.id.button_next) {

            if (BLERepository.def.isConnected()) {

                setResult(RESULT_OK);
                finish();
            }

        } else if (v.getId() == R.id.image_back) {
            // Finishing without setResult leaves the default RESULT_CANCELED, which the caller
            // reports as a failure.
            finish();

        }
    }


    /**
     * Connects to a device when BLERepository allows it. It shows the progress dialog, requests
     * BLUETOOTH_CONNECT on Android 12 and up, then sends the connect and shows the device as
     * current before any response arrives. The next connection response rebuilds this display from
     * the repository.
     */
    public void chooseLeDevice(LeDevice leDevice) {

        if (BLERepository.def.canConnected(leDevice)) {

            isConnecting = true;
            progressDialog.show();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                permissionHelper.request(new PermissionRequestCallBack() {
                    @Override
                    public void onPermissionsRequestDone(@NonNull PermissionResult permissionResult) {
                        if (permissionResult.isAllPass()) {

                            BLERepository.def.connect(leDevice);

                            showConnectedDevice(leDevice);


                        }else{
                            // No connect is sent, so no response will close the dialog.
                            progressDialog.dismiss();
                            isConnecting = false;
                            Toast.makeText(BtDeviceActivity.this, "请赋予蓝牙权限", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, Manifest.permission.BLUETOOTH_CONNECT);
            } else {

                BLERepository.def.connect(leDevice);

                showConnectedDevice(leDevice);


            }

        }


    }

    /**
     * Registered for CMD_CONNECTION in onCreate. The work moves to the UI thread because it
     * touches the dialog and views. The dialog is dismissed only when this screen started the
     * connect, and the list is rebuilt on every response.
     */
    @Override
    public void onResponse(Byte cmd, String[] hexDatas) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Zlog.syso("onBtResponse:" + cmd + "," + Arrays.toString(hexDatas));

                if (isConnecting) {
                    progressDialog.dismiss();
                    isConnecting = false;
                }

                refreshDevices();
            }
        });


    }
}
