/* Stand-in for the JQ printer SDK (not served by any registry): only the members this app calls, linking over Bluetooth SPP and sending ESC/POS bytes. */
package com.almevex.jqprinter.esc;

import com.almevex.jqprinter.JQPrinter;
import com.almevex.jqprinter.Printer_define;

import java.io.UnsupportedEncodingException;

/** Barcodes as ESC/POS: CODE128 (GS k 73) and QR codes (GS ( k). */
public class Barcode {
    public enum ESC_BAR_2D {
        QRCODE
    }

    private final JQPrinter printer;
    private Printer_define.ALIGN align = Printer_define.ALIGN.LEFT;
    private int unit = 3;

    Barcode(JQPrinter printer) {
        this.printer = printer;
    }

    public void setAlign(Printer_define.ALIGN align) {
        this.align = align;
    }

    /** Module width in dots. */
    public void setUnit(ESC.BAR_UNIT unit) {
        this.unit = Integer.parseInt(unit.name().substring(1));
    }

    public void barcode2D_SetType(ESC_BAR_2D type) {
    }

    /** A CODE128 barcode with its text below. */
    public boolean code128_auto_printOut(Printer_define.ALIGN align, ESC.BAR_UNIT unit, int height, ESC.BAR_TEXT_POS textPosition,
                                        ESC.BAR_TEXT_SIZE textSize, String content) {
        byte[] data = content.getBytes();
        byte[] command = {0x1D, 0x68, (byte) height, 0x1D, 0x77, 3, 0x1D, 0x48, 2, 0x1D, 0x66, 0, 0x1D, 0x6B, 0x49, (byte) (data.length + 2), 0x7B, 0x42};
        return printer.send(ESC.align(align)) && printer.send(command) && printer.send(data) && printer.send(new byte[]{0x0A});
    }

    /** A QR code of the given version (0 is automatic) and error correction level (0 to 3: L, M, Q, H). */
    public boolean barcode2D_QRCode(byte version, byte level, String content) {
        byte[] data;
        try {
            data = content.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            data = content.getBytes();
        }
        int length = data.length + 3;
        return printer.send(ESC.align(align))
                && printer.send(new byte[]{0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00})
                && printer.send(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, (byte) unit})
                && printer.send(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, (byte) (0x30 + level)})
                && printer.send(new byte[]{0x1D, 0x28, 0x6B, (byte) length, (byte) (length >> 8), 0x31, 0x50, 0x30})
                && printer.send(data)
                && printer.send(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30, 0x0A});
    }
}
