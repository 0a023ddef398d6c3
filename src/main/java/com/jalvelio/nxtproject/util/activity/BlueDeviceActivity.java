package com.jalvelio.nxtproject.util.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.jalvelio.nxtproject.util.adapter.DeviceAdapter;
import com.jalvelio.nxtproject.util.permission.PermissionHelper;
import com.jalvelio.nxtproject.util.permission.PermissionRequestCallBack;
import com.jalvelio.nxtproject.util.permission.PermissionResult;

import java.io.Serializable;

import io.dcloud.HBuilder.R;

/**
 * Lists the paired Bluetooth devices and those a scan finds, optionally filtered by the extra
 * "deviceChoose"; a tap hands the device to the extra "deviceClick" and closes the list.
 */
public class BlueDeviceActivity extends AppCompatActivity {

    /** Told which device was tapped. */
    public interface OnDeviceClick extends Serializable {
        void onChooseDevice(BluetoothDevice device);
    }

    /** Decides which devices are listed. */
    public interface OnDeviceChoose extends Serializable {
        boolean deviceFilter(BluetoothDevice device);
    }

    private DeviceAdapter deviceAdapter;
    private OnDeviceClick onDeviceClick;
    private OnDeviceChoose onDeviceChoose;
    private BluetoothAdapter bluetoothAdapter;
    private PermissionHelper permissionHelper;

    private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            addDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blue_device);
        onDeviceClick = (OnDeviceClick) getIntent().getSerializableExtra("deviceClick");
        onDeviceChoose = (OnDeviceChoose) getIntent().getSerializableExtra("deviceChoose");
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        deviceAdapter = new DeviceAdapter(this);
        recyclerView.setAdapter(deviceAdapter);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return;
        }
        registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        permissionHelper = new PermissionHelper(this);
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        permissionHelper.request(new PermissionRequestCallBack() {
            @Override
            public void onPermissionsRequestDone(PermissionResult result) {
                if (result.isAllPass()) {
                    for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                        addDevice(device);
                    }
                    bluetoothAdapter.startDiscovery();
                }
            }
        }, permissions);
    }

    private void addDevice(BluetoothDevice device) {
        if (device != null && !deviceAdapter.getDevices().contains(device)
                && (onDeviceChoose == null || onDeviceChoose.deviceFilter(device))) {
            deviceAdapter.getDevices().add(device);
            deviceAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** Hands the tapped device on and closes the list. */
    public void clickDevice(BluetoothDevice device) {
        if (onDeviceClick != null) {
            onDeviceClick.onChooseDevice(device);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
            unregisterReceiver(foundReceiver);
        }
    }
}
