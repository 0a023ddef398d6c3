/*
 * Common contract for UHF RFID readers: power on, power off, start tag inventory.
 */
package com.jalvelio.agentwebformui.util.uhf;

import com.jalvelio.agentwebformui.worker.MainStepMap;

public interface UhfInterface {

    void powerOn(MainStepMap mainStepMap);

    void powerOff();

    boolean startInventoryTag();

}
