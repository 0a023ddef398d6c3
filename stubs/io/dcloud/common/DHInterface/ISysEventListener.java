/* Stand-in for the DCloud 5+ host (not served by any registry): only the members this app calls. */
package io.dcloud.common.DHInterface;

/**
 * A system event of the host Activity. Arguments: onActivityResult Object[]{Integer requestCode,
 * Integer resultCode, Intent data}; onRequestPermissionsResult Object[]{Integer requestCode,
 * String[] permissions, int[] grantResults}.
 */
public interface ISysEventListener {
    enum SysEventType {
        onActivityResult, onRequestPermissionsResult
    }

    boolean onExecute(SysEventType type, Object args);
}
