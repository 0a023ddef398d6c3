/*
 * Backs a RecyclerView list of LeDevice entries, each shown as one row inflated from
 * layout_bt_device with the device name. Entries arrive through addItem or addItems, which skip
 * any device already present by equals and refresh the list only when something was added. clear
 * empties the list. Tapping a bound row passes its device to the owning BtDeviceActivity through
 * chooseLeDevice.
 */
package com.almevex.btcheckdevice.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.almevex.btcheckdevice.BtDeviceActivity;
import com.almevex.btcheckdevice.LeDevice;
import com.almevex.btcheckdevice.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ViewHolder> {

    private BtDeviceActivity activity;
    /**
     * Position n in the RecyclerView is index n in this list.
     */
    private ArrayList<LeDevice> devices = new ArrayList<>();

    public DeviceAdapter(BtDeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.layout_bt_device, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        LeDevice leDevice = devices.get(position);
        // Kept on the holder so the click reports the device now bound to this recycled row.
        holder.leDevice = leDevice;
        holder.textView.setText(leDevice.getName());
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    public void addItem(LeDevice leDevice){
        // contains uses LeDevice.equals, so an equal device is ignored and no refresh fires.
        if(!devices.contains(leDevice)) {
            this.devices.add(leDevice);
            notifyDataSetChanged();
        }
    }

    public void addItems(List<LeDevice> devs){
        boolean isAdded = false;
        for (LeDevice d : devs){
            if (!devices.contains(d)){
                devices.add(d);
                isAdded = true;
            }
        }

        // One refresh covers the whole batch. For example, three new devices refresh once, and a
        // batch of only duplicates does not refresh at all.
        if(isAdded) {
            notifyDataSetChanged();
        }

    }

    public void clear() {
        if(devices.isEmpty()){
            return;
        }
        devices.clear();
        notifyDataSetChanged();
    }

    /**
     * Inner rather than static so that onClick can reach the adapter's activity.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView textView;
        LeDevice leDevice;

        public ViewHolder(View itemView) {
            super(itemView);

            textView = itemView.findViewById(R.id.textView);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // leDevice is null until the holder is first bound, so a click before binding does
            // nothing.
            if (leDevice != null) {
                activity.chooseLeDevice(leDevice);
            }
        }
    }
}
