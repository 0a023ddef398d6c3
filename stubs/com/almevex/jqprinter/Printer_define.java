/* Stand-in for the JQ printer SDK (not served by any registry): only the members this app calls, linking over Bluetooth SPP and sending ESC/POS bytes. */
package com.almevex.jqprinter;

public class Printer_define {
    public enum PRINTER_MODEL {
        JLP351
    }

    public enum ALIGN {
        LEFT, CENTER, RIGHT
    }
}
