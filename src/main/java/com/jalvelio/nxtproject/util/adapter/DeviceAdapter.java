/*
 * Shows a list of Bluetooth devices in a RecyclerView, one row per device with its name and
 * hardware address, and hands a tapped row's device to BlueDeviceActivity.clickDevice. The device
 * list lives here and is exposed through getDevices, so callers fill it while the adapter reads it
 * for counts and binding.
 */
package com.jalvelio.nxtproject.util.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvelio.nxtproject.util.activity.BlueDeviceActivity;

import io.dcloud.HBuilder.R;

import java.util.ArrayList;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ViewHolder>{

    private Context context;
    private ArrayList<BluetoothDevice>devices = new ArrayList<>();

    public DeviceAdapter(Context context){
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_item_device,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        BluetoothDevice device = devices.get(position);
        // The holder keeps the device it was last bound to, so a click on a recycled row reports
        // the device it now shows.
        holder.device = device;
        holder.textName.setText(device.getName());
        holder.textMac.setText(device.getAddress());
    }


    @Override
    public int getItemCount() {
        return  devices.size();
    }

    /**
     * Returns the backing list itself, so additions made through it change what getItemCount and
     * onBindViewHolder see.
     */
    public ArrayList<BluetoothDevice>getDevices(){
        return devices;
    }
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        BluetoothDevice device;

        TextView textName,textMac;
        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            textName = itemView.findViewById(R.id.textView_name);
            textMac = itemView.findViewById(R.id.textView_mac);
        }

        @Override
        public void onClick(View v) {
            // Clicks are ignored unless the adapter was built with a BlueDeviceActivity as its
            // context.
            if(context instanceof BlueDeviceActivity){
                ((BlueDeviceActivity)context).clickDevice(device);
            }
        }
    }
}
