/* Stand-in for the Xprinter printer SDK (not served by any registry): only the members this app calls; gives the commands to send. */
package net.posprinter.posprinterface;

import java.util.List;

public interface ProcessData {
    List<byte[]> processDataBeforeSend();
}
