/* Stand-in for the Xprinter printer SDK (not served by any registry): only the members this app calls; the printer service's binder. */
package net.posprinter.posprinterface;

public interface IMyBinder {
    /** Links to the printer at the MAC over Bluetooth SPP. */
    void connectBtPort(String mac, UiExecute execute);

    /** Keeps reading from the printer; onfailed when the link is lost. */
    void acceptDataFromPrinter(UiExecute execute);

    /** Sends the commands the ProcessData gives. */
    void writeDataByYouself(UiExecute execute, ProcessData processData);
}
