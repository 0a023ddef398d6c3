/*
 * Keeps a started service bound to PosprinterService and offers static entry points to pair with a
 * Bluetooth printer and send it byte commands. onStartCommand binds and publishes the live
 * instance in the static service field. conn then either reports an existing connection or opens
 * BlueDeviceActivity. The device picked there goes to onChooseDevice, which connects through the
 * shared binder and fires the stored callbacks.
 */
package com.jalvelio.nxtproject.util.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.almevex.btcheckdevice.Zlog;
import com.jalvelio.nxtproject.util.activity.BlueDeviceActivity;

import java.util.ArrayList;
import java.util.List;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.posprinterface.ProcessData;
import net.posprinter.posprinterface.UiExecute;
import net.posprinter.service.PosprinterService;

@SuppressLint("Registered")
public class FSTPrintService extends Service {

    /**
     * Pending callbacks from conn. Each runs at most once and is then cleared, so a later
     * connection outcome does not repeat an earlier caller's callback.
     */
    private static Runnable suc,fail;
    /**
     * Set when PosprinterService connects and cleared on disconnect or destroy. onStartCommand
     * binds only while it is null, and every printer call goes through it.
     */
    public static IMyBinder iMyBinder;
    /** Whether this instance bound PosprinterService; released in onDestroy. */
    private boolean bound;
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            iMyBinder = (IMyBinder) iBinder;

            Zlog.i("server..conned..:"+iMyBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            iMyBinder = null;
            Zlog.i("server..disconnec..:"+iMyBinder);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; other code reaches the running instance through
        // the static methods.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (iMyBinder == null) {
            // BIND_AUTO_CREATE creates PosprinterService if it is not running. The result is kept
            // so onDestroy unbinds only a binding that was actually made.
            bound = bindService(new Intent(this, PosprinterService.class), connection, BIND_AUTO_CREATE);
            Zlog.i("start..service");
        }
        // Published so static callers such as conn and startDevicesActivity can reach this
        // instance.
        service = this;
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bound) {
            unbindService(connection);
            // Cleared so the next start binds again.
            iMyBinder = null;
        }
        // Clears the static reference only if it still points at this instance, so a newer
        // instance is not dropped.
        if (service == this) {
            service = null;
        }
    }

    /**
     * True from a successful connectBtPort until a later connect or read failure; conn and
     * sendCommand check it.
     */
    private boolean isConnPrinter = false;



    public void onChooseDevice(BluetoothDevice bluetoothDevice) {
        //连接指定的蓝牙mac
        Zlog.i("chooseDevice:" + bluetoothDevice.getName() + "," + bluetoothDevice.getAddress());
        if (iMyBinder != null) {
            iMyBinder.connectBtPort(bluetoothDevice.getAddress(), new UiExecute() {
                @Override
                public void onsucess() {
                    isConnPrinter = true;
                    if (suc != null) {
                        suc.run();
                        suc = null;
                    }
                    // After connecting, starts reading from the printer. A failure there marks the
                    // printer disconnected, so the next conn opens the picker again.
                    iMyBinder.acceptDataFromPrinter(new UiExecute() {
                        @Override
                        public void onsucess() {

                        }

                        @Override
                        public void onfailed() {
                            isConnPrinter = false;
                        }
                    });
                }

                @Override
                public void onfailed() {
                    isConnPrinter = false;
                    if (fail != null) {
                        fail.run();
                        fail = null;
                    }
                }
            });
        } else {
            Zlog.i("binder is null...on choose device");
            // With no binder yet, the pending failure callback runs at once.
            if (fail != null) {
                fail.run();
                fail = null;
            }
        }
    }

    /**
     * Static handle to the running instance, set in onStartCommand and cleared in onDestroy; the
     * lint suppression covers holding a Service context statically.
     */
    @SuppressLint("StaticFieldLeak")
    private static FSTPrintService service = null;

    public static void startDevicesActivity() {
        if (service != null) {
            Intent intent = new Intent(service, BlueDeviceActivity.class);
            intent.putExtra("deviceClick", new BlueDeviceActivity.OnDeviceClick() {
                @Override
                public void onChooseDevice(BluetoothDevice device) {
                    service.onChooseDevice(device);
                }
            });
            // Needed because the activity is started from a Service context, which has no task of
            // its own.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(intent);
        } else {
            Zlog.i("service is null..");
        }
    }

    /**
     * Both callbacks are stored first so onChooseDevice can use them later. If already connected,
     * suc runs at once and is cleared while fail stays stored; otherwise the device picker opens.
     * With no live instance, only a log line is written.
     */
    public static void conn(Runnable suc, Runnable fail) {
        FSTPrintService.suc = suc;
        FSTPrintService.fail = fail;
        if (service != null) {
            if (service.isConnPrinter) {
                suc.run();
                FSTPrintService.suc = null;
            } else {
                startDevicesActivity();
            }
        } else {
            Zlog.i("from..conn..service is null");
        }
    }

    public static void sendCommand(final ArrayList<byte[]> commands, final Runnable suc, final Runnable fail) {
        if (service != null && service.isConnPrinter) {
            iMyBinder.writeDataByYouself(new UiExecute() {
                @Override
                public void onsucess() {
                    Zlog.i("print..write..success");
                    suc.run();
                }

                @Override
                public void onfailed() {
                    fail.run();
                }
            }, new ProcessData() {
                @Override
                public List<byte[]> processDataBeforeSend() {
                    return commands;
                }
            });
        } else {
            // Not connected, or no service: fail runs synchronously on the calling thread.
            fail.run();
        }

    }

}
