/*
 * A started service that binds once to BleService and hands the binder to BLERepository.def. It
 * stops the repository when the binding is lost or the service is destroyed. The binder sits in a
 * static field, while the connection field marks a binding as pending or live, so repeated starts
 * do not bind again. The service offers no binding of its own.
 */
package com.almevex.btcheckdevice.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ble.ble.BleService;
import com.almevex.btcheckdevice.BLERepository;

public class BtDeviceService extends Service {

    /**
     * Static, so it outlives this instance; it is cleared on disconnect and on destroy.
     */
    private static IBinder iBinder;
    /**
     * The pending or live binding, released in onDestroy.
     */
    private ServiceConnection connection;

    public BtDeviceService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind here; the service is used only through start
        // requests.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // iBinder is set only once the connection completes; a start that arrives before then
        // waits for the pending binding.
        if (iBinder == null && connection == null){
            this.bindService(new Intent(this, BleService.class), connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    BLERepository.def.start(service);
                    BtDeviceService.iBinder = service;
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    BLERepository.def.stop();
                    BtDeviceService.iBinder = null;
                }
            }, Context.BIND_AUTO_CREATE);
        }

        // Returns the base class's default start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (connection != null) {
            unbindService(connection);
            connection = null;
            // Stopped here as well, because unbinding on purpose does not deliver
            // onServiceDisconnected.
            BLERepository.def.stop();
            BtDeviceService.iBinder = null;
        }
    }


}
