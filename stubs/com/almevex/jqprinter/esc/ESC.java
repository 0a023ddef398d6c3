/* Stand-in for the JQ printer SDK (not served by any registry): only the members this app calls, linking over Bluetooth SPP and sending ESC/POS bytes. */
package com.almevex.jqprinter.esc;

import com.almevex.jqprinter.JQPrinter;
import com.almevex.jqprinter.Printer_define;

/** The printer's ESC/POS command set. */
public class ESC {
    public enum FONT_HEIGHT {
        x24, x48
    }

    public enum TEXT_ENLARGE {
        NORMAL
    }

    public enum BAR_UNIT {
        x3
    }

    public enum BAR_TEXT_POS {
        BOTTOM
    }

    public enum BAR_TEXT_SIZE {
        ASCII_8x16
    }

    private final JQPrinter printer;
    public final Text text;
    public final Barcode barcode;

    public ESC(JQPrinter printer) {
        this.printer = printer;
        text = new Text();
        barcode = new Barcode(printer);
    }

    static byte[] align(Printer_define.ALIGN align) {
        return new byte[]{0x1B, 0x61, (byte) align.ordinal()};
    }

    /** Feeds n lines (ESC d n). */
    public boolean feedLines(int n) {
        return printer.send(new byte[]{0x1B, 0x64, (byte) n});
    }

    public class Text {
        /** A line of text: alignment, size (x48 is double), bold, then the text and LF. */
        public boolean printOut(Printer_define.ALIGN align, FONT_HEIGHT height, boolean bold, TEXT_ENLARGE enlarge, String content) {
            return printer.send(align(align))
                    && printer.send(new byte[]{0x1D, 0x21, (byte) (height == FONT_HEIGHT.x48 ? 0x11 : 0x00), 0x1B, 0x45, (byte) (bold ? 1 : 0)})
                    && printer.send(content) && printer.send(new byte[]{0x0A});
        }
    }
}
