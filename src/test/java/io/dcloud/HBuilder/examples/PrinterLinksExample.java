/*
 * Exercises three printer links from the print library in turn: the DeviceListActivity Bluetooth
 * picker, WifiAdmin over a local socket, and DasPrint over USB. The picker part clicks the scan
 * button, broadcasts one found device, clicks its row, and prints the result intent. The Wi-Fi
 * part uses a ServerSocket on the loopback address as the printer. It links WifiAdmin to that
 * port, checks the bytes that arrive, and answers one read request. The USB part attaches a
 * UsbPrinter, prints a line and reads the bytes back, then closes the link and tries to print
 * again.
 */
package io.dcloud.HBuilder.examples;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Button;
import android.widget.ListView;

import com.fendario.print.DasPrint;
import com.fendario.print.DeviceListActivity;
import com.fendario.print.WifiAdmin;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import io.dcloud.HBuilder.SppPrinter;
import io.dcloud.HBuilder.Start;
import io.dcloud.HBuilder.UsbPrinter;

import static org.robolectric.Shadows.shadowOf;

/**
 * The printer links of libDSComm's stand-in: the Bluetooth picker, a Wi-Fi printer on
 * 127.0.0.1 and a USB printer.
 */
public class PrinterLinksExample implements Start.Example {
    @Override
    public void run(Activity host) throws Exception {
        picker();
        wifi(host);
        usb(host);
    }

    private void picker() throws Exception {
        DeviceListActivity picker = Robolectric.setupActivity(DeviceListActivity.class);
        System.out.println("== tap the scan button; discovery finds DS-1870");
        ((Button) ReflectionHelpers.getField(picker, "button_scan")).performClick();
        // The device is created only after scanning has started, and reaches the picker through
        // the ACTION_FOUND broadcast.
        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(found).setName("DS-1870");
        picker.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        // The picker's receiver handles the broadcast only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        Start.show(picker);
        // new_devices is the picker's private list of devices found in the scan; the found device
        // is tapped as its row 0.
        ListView newDevices = ReflectionHelpers.getField(picker, "new_devices");
        System.out.println("== tap DS-1870");
        shadowOf(newDevices).performItemClick(0);
        // getResultIntent reads the intent the picker passed with its result.
        Intent result = shadowOf(picker).getResultIntent();
        // The result extras and the static DeviceListActivity.address are both printed, showing
        // each way the chosen device is handed on.
        System.out.println("== result " + shadowOf(picker).getResultCode() + " device_address=" + result.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS)
                + " device_name=" + result.getStringExtra("device_name") + ", DeviceListActivity.address=" + DeviceListActivity.address);
    }

    private void wifi(Activity host) throws Exception {
        // Port 0 takes any free port, and a backlog of 1 allows one pending link;
        // try-with-resources closes the server socket at the end.
        try (ServerSocket printer = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            // The handler is bound to the main looper, so its messages arrive only when that
            // looper is idled below.
            WifiAdmin wifi = new WifiAdmin(host, new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    System.out.println("== handler what=" + msg.what + " READDATE=" + msg.getData().getString("READDATE"));
                }
            });
            wifi.WIFILink("127.0.0.1:" + printer.getLocalPort());
            // accept() blocks until WIFILink has connected to the port.
            Socket link = printer.accept();
            // Polls WIFIState up to 50 times, 20 ms apart (about one second), until the link
            // reports connected.
            for (int i = 0; i < 50 && !wifi.WIFIState(); i++) {
                Thread.sleep(20);
            }
            Thread.sleep(50);
            // idleFor runs main-looper messages due within 100 ms, delivering what the link posted
            // to the handler.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            System.out.println("== WIFIState " + wifi.WIFIState() + ", ReadStat " + wifi.ReadStat());
            System.out.println("== WFSend " + wifi.WFSend("Hello over Wi-Fi\n".getBytes("GBK")));
            InputStream in = link.getInputStream();
            // 17 is the byte length of "Hello over Wi-Fi\n" in GBK, since every character is one
            // byte.
            byte[] got = new byte[17];
            for (int read = 0; read < got.length; ) {
                // read() may return fewer bytes than asked, so the offset advances until all 17
                // have arrived.
                read += in.read(got, read, got.length - read);
            }
            System.out.println("== printer received: " + SppPrinter.show(got));
            OutputStream out = link.getOutputStream();
            // The reply is written before readData, so it is already waiting when readData sends
            // its request.
            out.write(new byte[]{0x12, 0x00});
            out.flush();
            byte[] status = wifi.readData(new byte[]{0x10, 0x04, 0x01});
            System.out.println("== readData -> " + (status == null ? null : String.format("%02X %02X", status[0], status[1])));
            wifi.WIFIClose();
            System.out.println("== after WIFIClose: WIFIState " + wifi.WIFIState());
            link.close();
        }
    }

    private void usb(Activity host) throws Exception {
        // attach runs before DasPrint is created, so there is a device for DSScanUsb to find.
        UsbPrinter.attach(host, true);
        DasPrint usb = new DasPrint(host);
        System.out.println("== DSScanUsb " + usb.DSScanUsb() + ", DSOpenUsb " + usb.DSOpenUsb());
        System.out.println("== DSPrintData " + usb.DSPrintData("Hello over USB\n", false));
        // 15 is the byte length of "Hello over USB\n".
        System.out.println("== printer received: " + SppPrinter.show(UsbPrinter.received(usb, 15)));
        System.out.println("== DSGetStatus " + usb.DSGetStatus() + ", DSGetTotalPageNum " + usb.DSGetTotalPageNum());
        usb.DSCloseUsb();
        // The last DSPrint shows what a print returns once the USB link is closed.
        System.out.println("== DSPrint after DSCloseUsb " + usb.DSPrint(new byte[]{1}, 1));
    }
}
