/* Stand-in for the vendor native library libDSComm (not shipped, no JVM can load it): a Robolectric shadow that does the work of the natives of DasPrint with Daslib and Android's UsbManager. */
package libdscomm;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.fendario.print.DasPrint;
import com.fendario.print.Daslib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

/**
 * Finds the first USB printer-class device, opens it and talks to it: print data on the bulk OUT
 * endpoint, replies on bulk IN, vendor requests as vendor control transfers, and the standard
 * printer-class requests GET_DEVICE_ID (0) and GET_PORT_STATUS (1). A failed request gives an
 * empty array.
 */
@Implements(DasPrint.class)
public class ShadowDasPrint {
    private static final int TIMEOUT = 3000;
    private Daslib daslib;
    private UsbDevice device;
    private UsbInterface usbInterface;
    private UsbDeviceConnection connection;
    private UsbEndpoint in;
    private UsbEndpoint out;

    @Implementation
    protected static void __staticInitializer__() {
    }

    /** 0 when a printer is attached. */
    @Implementation
    protected int dsscan(Context context) {
        daslib = new Daslib(context);
        for (UsbDevice candidate : daslib.getMap().values()) {
            for (int i = 0; i < candidate.getInterfaceCount(); i++) {
                if (candidate.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                    device = candidate;
                    usbInterface = candidate.getInterface(i);
                    return 0;
                }
            }
        }
        return -1;
    }

    @Implementation
    protected boolean DSHasPermission() {
        return device != null && daslib.haspermission(device);
    }

    /** Asks for permission when it is missing; opens only once it is granted. */
    @Implementation
    protected boolean DSOpenUsb() {
        if (device == null || !daslib.haspermission(device)) {
            if (device != null) {
                daslib.getPermission(device);
            }
            return false;
        }
        connection = daslib.openusbDevice(device);
        if (connection == null || !daslib.claimMyInterface(connection, usbInterface)) {
            return false;
        }
        for (int i = 0; i < daslib.getmyEndpointNum(usbInterface); i++) {
            UsbEndpoint endpoint = daslib.getmyEndpoint(usbInterface, i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                } else {
                    out = endpoint;
                }
            }
        }
        return out != null;
    }

    @Implementation
    protected void DSCloseUsb() {
        if (connection != null) {
            daslib.releaseMyInterface(connection, usbInterface);
            connection.close();
            connection = null;
        }
    }

    @Implementation
    protected boolean DSPrint(byte[] data, int length) {
        return connection != null && out != null && length <= data.length
                && daslib.mybulkTransfer(connection, out, data, length, TIMEOUT) == length;
    }

    @Implementation
    protected byte[] venderRequest(byte reqType, byte[] data) {
        return control(UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_IN, reqType, data, data.length);
    }

    @Implementation
    protected boolean setVenderRequest(byte reqType, byte[] data, int length) {
        return control(UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT, reqType, data, length).length > 0;
    }

    @Implementation
    protected byte[] standRequest(byte reqType, byte[] data, int length) {
        byte[] answer = control(UsbConstants.USB_TYPE_CLASS | UsbConstants.USB_DIR_IN | 0x01, reqType, data, length);
        return answer.length == 0 ? answer : data;
    }

    /** Sub-class 0 is the IEEE 1284 device ID; others use Daslib's printer-ID query. */
    @Implementation
    protected byte[] getPrinterID(byte subClass) {
        if (connection == null) {
            return null;
        }
        if (subClass == 0) {
            byte[] id = standRequest((byte) 0, new byte[128], 128);
            return id.length == 0 ? null : id;
        }
        return daslib.getPrinterID(connection, in, out);
    }

    /** Sends the query on bulk OUT and reads the reply into the buffer. */
    @Implementation
    protected byte[] getFromPrint(byte[] query, int length, byte[] buffer) {
        if (connection == null || in == null || length > query.length
                || daslib.mybulkTransfer(connection, out, query, length, TIMEOUT) != length
                || daslib.mybulkTransfer(connection, in, buffer, buffer.length, TIMEOUT) < 0) {
            return new byte[0];
        }
        return buffer;
    }

    private byte[] control(int requestType, byte request, byte[] data, int length) {
        if (connection == null || length > data.length) {
            return new byte[0];
        }
        int index = usbInterface.getId() << 8 | usbInterface.getAlternateSetting();
        int done = daslib.mycontrolTransfer(connection, requestType, request & 0xff, 0, index, data, length, TIMEOUT);
        return done < 0 ? new byte[0] : Arrays.copyOf(data, data.length);
    }
}
