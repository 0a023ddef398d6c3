/* Stand-in for the vendor native library libDSComm (not shipped, no JVM can load it): a Robolectric shadow that does the work of the natives of WifiAdmin over the java.net.Socket and Handler it is given. */
package libdscomm;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.fendario.print.WifiAdmin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Connects the given socket to the printer and reports through the Handler (what 1, "READDATE"):
 * "2" once connected. State codes: 0 not connected, 2 connected, 5 closed.
 */
@Implements(WifiAdmin.class)
public class ShadowWifiAdmin {
    private Socket socket;
    private OutputStream out;
    private InputStream in;
    private volatile int state;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void openWifiport(Socket socket, String host, int port, int timeout, OutputStream ops, InputStream is,
                                Handler handler, byte[] buffer, int count) throws IOException {
        socket.connect(new InetSocketAddress(host, port), timeout);
        this.socket = socket;
        out = socket.getOutputStream();
        in = socket.getInputStream();
        state = 2;
        Message message = handler.obtainMessage(1);
        Bundle data = new Bundle();
        data.putString("READDATE", "2");
        message.setData(data);
        handler.sendMessage(message);
    }

    @Implementation
    protected int getNstate() {
        return state;
    }

    @Implementation
    protected boolean getConnectedState() {
        return state == 2 && socket != null && socket.isConnected() && !socket.isClosed();
    }

    @Implementation
    protected OutputStream getO() {
        return out;
    }

    @Implementation
    protected InputStream getI() {
        return in;
    }

    @Implementation
    protected void setClose() {
        if (socket != null) {
            state = 5;
        }
    }
}
