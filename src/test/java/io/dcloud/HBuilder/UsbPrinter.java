/*
 * Builds a simulated USB printer for Robolectric tests and reads back what the code under test
 * sent to it. `attach` assembles a printer-class interface with one bulk IN and one bulk OUT
 * endpoint, wraps it in a single configuration and device, and registers that device with the
 * shadowed UsbManager, with or without permission. `received` looks up the connection that
 * DasPrint opened and reads the outgoing bytes from that connection's shadow. `attach` must run
 * before DasPrint looks for the device, and `received` works only once DasPrint holds an open
 * connection.
 */
package io.dcloud.HBuilder;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.fendario.print.DasPrint;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;

import static org.robolectric.Shadows.shadowOf;

/** Plays a USB printer (printer class, bulk IN and OUT) through Robolectric's USB shadows. */
public class UsbPrinter {

    /** Attaches the printer, with the app's permission to use it or not. */
    public static UsbDevice attach(Context context, boolean permitted) {
        UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        // Address 0x81 has the direction bit 0x80 set, so it is IN endpoint 1, and 0x02 is OUT
        // endpoint 2; both use bulk transfers with a 64-byte maximum packet size.
        printer.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 50);
        configuration.setInterfaces(new Parcelable[]{printer});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1FC9, 0x2016, 0, 0, 0, "DASCOM", "DS-1120", "1.0",
                new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        // The `permitted` flag sets what the shadowed UsbManager reports as the app's permission
        // for this device.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    /** What the printer opened by DasPrint has received on its bulk OUT endpoint. */
    public static byte[] received(DasPrint dasPrint, int count) throws Exception {
        // The connection is taken from the field named `connection` on the shadow Robolectric
        // keeps for this DasPrint instance.
        UsbDeviceConnection connection = ReflectionHelpers.getField(Shadow.extract(dasPrint), "connection");
        InputStream sink = shadowOf(connection).getOutgoingDataStream();
        byte[] bytes = new byte[count];
        // A single read may return fewer bytes than asked for, so the loop keeps reading into the
        // rest of the array until `count` bytes are filled; with a count of 10, reads of 6 and
        // then 4 end it.
        for (int read = 0; read < count; ) {
            read += sink.read(bytes, read, count - read);
        }
        return bytes;
    }
}
