package com.fendario.print;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

/**
 * This Activity lists any paired devices and devices
 * detected in the area after discovery. When a device is chosen by the user,
 * the MAC address of the device is sent back to the parent Activity in the
 * result Intent.
 */
public class DeviceListActivity extends Activity {
    // Debugging
    private static final String TAG = "DeviceListActivity";
    private static final boolean D = true;

    // Return Intent extra
    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    // Member fields
    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mPairedDevicesArrayAdapter;
    private ArrayAdapter<String> mNewDevicesArrayAdapter;
    public static String address;

	//layout
	LinearLayout device_layout=null;
	TextView title_paired_devices=null;
	ListView paired_devices=null;
	TextView title_new_devices=null;
	ListView new_devices=null;
	Button   button_scan=null;
	ArrayList<String> addnewdevice=new ArrayList<String>();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        device_layout=new LinearLayout(this);
        device_layout.setOrientation(LinearLayout.VERTICAL);
        LayoutParams wfill_hfill=new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
        device_layout.setLayoutParams(wfill_hfill);
        title_paired_devices=new TextView(this);
        title_paired_devices.setWidth(LayoutParams.FILL_PARENT);
        title_paired_devices.setHeight(LayoutParams.WRAP_CONTENT);
        title_paired_devices.setText("已配对设备");
        title_paired_devices.setVisibility(View.VISIBLE);
        title_paired_devices.setPadding(5, 0, 0, 0);
        device_layout.addView(title_paired_devices);
        paired_devices=new ListView(this);
        paired_devices.setStackFromBottom(true);
        paired_devices.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,1.0F));
        device_layout.addView(paired_devices);	
        title_new_devices=new TextView(this);
        title_new_devices.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        title_new_devices.setVisibility(View.VISIBLE);
        title_new_devices.setPadding(5, 0, 0, 0);
        title_new_devices.setText("扫描可用设备");
        device_layout.addView(title_new_devices);
        new_devices=new ListView(this);
        new_devices.setStackFromBottom(true);
        new_devices.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,2.0F));
        device_layout.addView(new_devices);
        button_scan=new Button(this);
        button_scan.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        button_scan.setText("扫描");
        device_layout.addView(button_scan);

        // Setup the window
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(device_layout);
        

        // Set result CANCELED in case the user backs out
        setResult(Activity.RESULT_CANCELED);
        
        // Initialize the button to perform device discovery
        button_scan.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				doDiscovery();
        		v.setVisibility(View.GONE);
			}
        });

        // Initialize array adapters. One for already paired devices and
        // one for newly discovered devices
        mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_checked);
        mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_checked);

        // Find and set up the ListView for paired devices
        paired_devices.setAdapter(mPairedDevicesArrayAdapter);
        paired_devices.setOnItemClickListener(mDeviceClickListener);

        // Find and set up the ListView for newly discovered devices
        new_devices.setAdapter(mNewDevicesArrayAdapter);
        new_devices.setOnItemClickListener(mDeviceClickListener);

        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        this.registerReceiver(mReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(mReceiver, filter);

        // Get the local Bluetooth adapter
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        // Get a set of currently paired devices
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();

        // If there are paired devices, add each one to the ArrayAdapter
        if (pairedDevices.size() > 0) {
            title_paired_devices.setVisibility(View.VISIBLE);
			for (BluetoothDevice device : pairedDevices) {
				if(device.getName() != null && device.getName().startsWith("")){
				Log.e(TAG, "onCreate: "+device.getName() );
	            addpairedItem(mPairedDevicesArrayAdapter,device);
				}
	        }
        } else {
            String noDevices = "没有匹配的设备";
            mPairedDevicesArrayAdapter.add(noDevices);
        }
	    
    }
    public native void addnewItem(ArrayAdapter<String> adapter, Intent data);
    public native void addpairedItem(ArrayAdapter<String> adapter, BluetoothDevice device);
    static public boolean createBond(Class btClass, BluetoothDevice btDevice)
    throws Exception
    {
       Method createBondMethod = btClass.getMethod("createBond");
       Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
       return returnValue.booleanValue();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Make sure we're not doing discovery anymore
        if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
        }

        // Unregister broadcast listeners
        this.unregisterReceiver(mReceiver);
    }

    /**
     * Start device discover with the BluetoothAdapter
     */
    private void doDiscovery() {
        if (D) Log.d(TAG, "doDiscovery()");

        // Indicate scanning in the title
        setProgressBarIndeterminateVisibility(true);
        setTitle("正在扫描...");

        // Turn on sub-title for new devices
        title_new_devices.setVisibility(View.VISIBLE);

        // If we're already discovering, stop it
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }

        // Request discover from BluetoothAdapter
        mBtAdapter.startDiscovery();
    }

    // The on-click listener for all devices in the ListViews
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
            // Cancel discovery because it's costly and we're about to connect
            mBtAdapter.cancelDiscovery();

            // Get the device MAC address, which is the last 17 chars in the View
            String info = ((TextView) v).getText().toString();
            if(info.length()>=18){
            address = new String(info.substring(info.length() - 17));
            Log.d(TAG, "onItemClick: "+info.substring(0, info.length()));
            	
            // Create the result Intent and include the MAC address
            Intent intent = new Intent();
            intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
            intent.putExtra("device_name", info.substring(0, info.length()-18));
            System.out.println("asss "+address);

            // Set result and finish this Activity
            setResult(Activity.RESULT_OK, intent);
            finish();}
        }
    };

    /**
     * The BroadcastReceiver that listens for discovered devices and
     * changes the title when discovery is finished
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            	Log.e(TAG, "onReceive1: "+device.getName() );
                // Skip devices without a name or already listed
                if (device != null && device.getName()!=null){
                	Log.e(TAG, "onReceive2: "+device.getName() );
                    if (device.getName().startsWith("") && addnewdevice.indexOf(device.getName())==-1){
                    	Log.e(TAG, "onCreate3: "+device.getName() );
                    	addnewdevice.add(device.getName());
                        addnewItem(mNewDevicesArrayAdapter,intent);
                    }
                }
                // When discovery is finished, change the Activity title
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                setProgressBarIndeterminateVisibility(false);
                setTitle("选择设备");
                if (mNewDevicesArrayAdapter.getCount() == 0) {
                    String noDevices = "没有扫描到设备";
                    mNewDevicesArrayAdapter.add(noDevices);                    
                }
            }
        }
    };



}
