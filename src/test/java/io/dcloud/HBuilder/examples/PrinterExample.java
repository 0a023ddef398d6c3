/*
 * Sends a receipt built with ESCPOS and a label built with TSPL over one BluetoothPipe to the
 * SppPrinter at the same address. After each document, it prints what the printer object received.
 * The receipt's bytes go through SppPrinter.show, and the label's bytes are decoded as GBK text.
 */
package io.dcloud.HBuilder.examples;

import android.app.Activity;

import com.fendario.print.PrintCommands.ESCPOS;
import com.fendario.print.PrintCommands.TSPL;
import com.fendario.print.Transmission.BluetoothPipe;

import io.dcloud.HBuilder.SppPrinter;
import io.dcloud.HBuilder.Start;

/**
 * Library example: a small receipt as ESC/POS and a small label as TSPL, each over a BluetoothPipe
 * to a printer that reads the socket; prints the bytes the printer received.
 */
public class PrinterExample implements Start.Example {
    @Override
    public void run(Activity host) throws Exception {
        // The printer object and the pipe share one address, and the printer is set up first.
        SppPrinter printer = SppPrinter.at("66:55:44:33:22:11");
        BluetoothPipe pipe = new BluetoothPipe("66:55:44:33:22:11");
        System.out.println("== connected " + pipe.isConnected());

        ESCPOS receipt = new ESCPOS(pipe);
        receipt.initializePrinter();
        receipt.setJustification((byte) 1);
        receipt.setCharacterSize(1, 1);
        receipt.printText("RECEIPT");
        receipt.printLineFeed();
        // Size and justification are set back to (0, 0) and 0 before the item line, so only the
        // title uses the larger centred setting.
        receipt.setCharacterSize(0, 0);
        receipt.setJustification((byte) 0);
        receipt.printText("Tea x2      6.00");
        receipt.printLineFeed();
        receipt.printBarCodeSetting(60, 2, (byte) 2, (byte) 0);
        receipt.printCode128('B', "NO12345");
        receipt.printQRCodeSetting((byte) 2, 4, (byte) 1);
        receipt.printQRCode("https://example.com/r/12345");
        receipt.printFeedLines(3);
        receipt.cut();
        System.out.println("== ESC/POS receipt: " + SppPrinter.show(printer.received(150)));

        TSPL label = new TSPL(pipe);
        label.setSize(400, 240);
        label.setGAP(16, 0);
        label.setLabelStart();
        label.printText(20, 20, 0, 1, 1, "Box 7");
        label.printCode128(20, 70, 60, true, 2, 4, "NO12345");
        label.printQRCode(280, 40, "M", 4, "NO12345");
        label.setLabelEnd();
        // The label's commands are text, so decoding them as GBK prints them as readable lines.
        System.out.println("== TSPL label:\n" + new String(printer.received(150), "GBK"));
        // One pipe carries both documents and is closed only after the second.
        pipe.close();
    }
}
