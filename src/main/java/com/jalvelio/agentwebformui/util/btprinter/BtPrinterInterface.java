/*
 * Contract shared by the Bluetooth printer drivers: connect by MAC, report state, print a JSON
 * job, close.
 */
package com.jalvelio.agentwebformui.util.btprinter;

public interface BtPrinterInterface {
    public void close();

    public void state();

    public boolean isConn();

    public void connBt(String mac);

    public void printJsonTask(String json);

    public void printJsonTask(String json, int times);
}
