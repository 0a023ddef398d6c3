package com.evbelor.lib.mt800;

/**
 * Told how a firmware update goes, on the main thread.
 */
public interface UpdateFirmwareCallback {
    void onProgress(int percent);

    void failure();
}
