/*
 * Backs a RecyclerView list of Bluetooth devices for BtDeviceActivity. Devices are appended
 * through addItem or addItems, each row shows the device name, and tapping a row hands that row's
 * device back to the activity's chooseLeDevice. The adapter owns the list, and every call that
 * changes it also calls notifyDataSetChanged, so the whole list is redrawn.
 */
package com.jalvelio.agentwebformui.adapter;

import android.bluetooth.BluetoothDevice;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvelio.agentwebformui.R;
import com.jalvelio.agentwebformui.activity.BtDeviceActivity;

import java.util.ArrayList;
import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ViewHolder> {

    private ArrayList<BluetoothDevice> devices = new ArrayList<>();
    private BtDeviceActivity activity;

    public DeviceAdapter(BtDeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public DeviceAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity)
                .inflate(R.layout.layout_ds_device, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(DeviceAdapter.ViewHolder holder, int position) {
        // The holder keeps the bound device so that its click handler reports the device currently
        // shown in this recycled row.
        BluetoothDevice device = devices.get(position);
        holder.leDevice = device;
        // TextUtils.isEmpty covers both a null and an empty name, so either one shows as
        // "unknown".
        String str = TextUtils.isEmpty(device.getName()) ? "unknown" : device.getName();
        holder.textView.setText(str);
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    public void addItem(BluetoothDevice device) {
        // Duplicates are found with the list's equals-based contains, unlike addItems, which
        // compares hardware addresses.
        if (!devices.contains(device)) {
            devices.add(device);
            notifyDataSetChanged();
        }
    }

    public void addItems(List<BluetoothDevice> list){
        // The view is refreshed once after the loop, and only if at least one new device was
        // appended; for example, a batch of three devices that are already listed triggers no
        // redraw.
        boolean isUpdbate = false;
        for (BluetoothDevice item : list){
            if(!containsDevice(devices, item)){
                devices.add(item);
                isUpdbate = true;
            }
        }
        if (isUpdbate){
            notifyDataSetChanged();
        }
    }

    public boolean containsDevice(List<BluetoothDevice> devices, BluetoothDevice device){
        for(BluetoothDevice item : devices){
            if (item.getAddress().equals(device.getAddress())){
                return true;
            }
        }
        return false;
    }

    public void clear() {
        // Returning early on an empty list avoids a needless redraw.
        if (devices.isEmpty()) return;
        devices.clear();
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView textView;
        BluetoothDevice leDevice;

        public ViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.textView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Before the first bind leDevice is null, so a tap then does nothing.
            if (leDevice != null) activity.chooseLeDevice(leDevice);
        }
    }

}
