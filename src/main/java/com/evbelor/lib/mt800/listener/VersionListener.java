package com.evbelor.lib.mt800.listener;

/**
 * Told the printer's firmware version.
 */
public interface VersionListener {
    void onVersion(String version);
}
