/* Stand-in for the vendor native library libDSComm (not shipped, no JVM can load it): a Robolectric shadow that does the work of the natives of DeviceListActivity with the Java objects it is given. */
package libdscomm;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ArrayAdapter;

import com.fendario.print.DeviceListActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Adds a row "name", a line break, then the 17-character MAC, as the picker's tap reads it. */
@Implements(DeviceListActivity.class)
public class ShadowDeviceListActivity extends ShadowActivity {

    @Implementation
    protected void addpairedItem(ArrayAdapter<String> adapter, BluetoothDevice device) {
        adapter.add(device.getName() + "\n" + device.getAddress());
    }

    @Implementation
    protected void addnewItem(ArrayAdapter<String> adapter, Intent data) {
        addpairedItem(adapter, (BluetoothDevice) data.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
    }
}
