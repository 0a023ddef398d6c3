/* Stand-in for the Xprinter printer SDK (not served by any registry): only the members this app calls; told on the main thread how a task ended. */
package net.posprinter.posprinterface;

public interface UiExecute {
    void onsucess();

    void onfailed();
}
