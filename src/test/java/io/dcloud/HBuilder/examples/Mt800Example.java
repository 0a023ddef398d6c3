/*
 * Drives the HanPrinter plugin through the host's exec bridge with two bonded Bluetooth devices.
 * It opens the device picker from the intent the plugin starts, taps the first row, and prints the
 * matching log lines, the printer's printed flag and the last toast. With -Dpdf set, the PDF is
 * also copied to the cache and the library's first-page image is printed as an 8 by 16 grid. A
 * PrinterControllerImpl then connects directly, prints a 40-row checkered bitmap, and queries
 * state once for each of eight state-bit values. The fields of the Mt800Printer object (printed,
 * image, density, stateBits) are what the output reads back.
 */
package io.dcloud.HBuilder.examples;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;

import com.evbelor.lib.mt800.HPRTPrinterHelper;
import com.evbelor.lib.mt800.printer.bluetooth.PrinterControllerImpl;
import com.jalvelio.nxtproject.util.activity.BlueDeviceActivity;
import com.jalvelio.nxtproject.util.print.han.HanPrinter;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

import io.dcloud.HBuilder.Mt800Printer;
import io.dcloud.HBuilder.R;
import io.dcloud.HBuilder.Start;
import io.dcloud.common.adapter.ui.HostActivity;

import static io.dcloud.HBuilder.Start.idle;
import static org.robolectric.Shadows.shadowOf;

/**
 * HanPrinter's "pdfUrl" (-Dpdf=URL) with an MT800 printer in reach: the picker, the link, and the
 * customer-code check, where it stops; the library's image of that PDF's first page, as a map of
 * its dark pixels. Behind the check, a controller linked directly prints a bitmap, and each printer
 * state gives its toast.
 */
public class Mt800Example implements Start.Example {
    /**
     * One address is used both for the Mt800Printer object and for the bonded device, so the
     * device picked and the printer read back are the same.
     */
    private static final String MAC = "00:11:22:33:44:88";

    @Override
    public void run(Activity activity) throws Exception {
        HostActivity host = (HostActivity) activity;
        Mt800Printer printer = Mt800Printer.at(MAC);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setName("MT800-8821");
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:99");
        shadowOf(other).setName("XP-365B");
        // The adapter reports exactly these two devices as bonded.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new java.util.HashSet<>(java.util.Arrays.asList(device, other)));
        shadowOf(host.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.ACCESS_FINE_LOCATION);

        // init runs before pdfUrl, and idle(200) lets what init posted run first.
        host.exec("HanPrinter", "init");
        idle(200);
        // exec returns a value at once; an unset -Dpdf is passed as an empty string, although the
        // message prints null.
        System.out.println("== execute HanPrinter pdfUrl " + System.getProperty("pdf") + " returned " + host.exec("HanPrinter", "pdfUrl", System.getProperty("pdf", "")));
        // Under Robolectric, startActivity only records the intent, so the picker is built from it
        // by hand.
        Intent intent = shadowOf(host).getNextStartedActivity();
        BlueDeviceActivity picker = Robolectric.buildActivity(BlueDeviceActivity.class, intent).setup().get();
        Start.show(picker);
        System.out.println("== tap the first row");
        ((RecyclerView) picker.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        // idle(1000) gives the link attempt after the tap time to run and log.
        idle(1000);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only lines containing connBlueDevice or Customer are printed, which keeps the output
            // to the link and the customer-code check.
            if (item.msg.contains("connBlueDevice") || item.msg.contains("Customer")) {
                System.out.println("== log " + item.msg);
            }
        }
        System.out.println("== printer printed: " + printer.printed + ", toast: " + ShadowToast.getTextOfLatestToast());

        // This section runs only when -Dpdf was given, because it opens that URL.
        if (System.getProperty("pdf") != null) {
            File pdf = new File(host.getCacheDir(), "example.pdf");
            try (InputStream in = new URL(System.getProperty("pdf")).openStream()) {
                // REPLACE_EXISTING lets a rerun overwrite the copy left in the cache.
                Files.copy(in, pdf.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            HPRTPrinterHelper.INSTANCE.init(host);
            Bitmap page = HPRTPrinterHelper.INSTANCE.pdfToPrintImage(pdf, 0);
            System.out.println("== the library's image of the PDF's first page: " + page.getWidth() + "x" + page.getHeight()
                    + ", dark pixels by region (# mostly dark, + some, . none):");
            // The page is split into 8 rows by 16 columns with integer bounds; for a 384 by 800
            // page, each region is 24 pixels wide and 100 tall.
            for (int row = 0; row < 8; row++) {
                StringBuilder line = new StringBuilder("   ");
                for (int column = 0; column < 16; column++) {
                    int dark = 0, all = 0;
                    // Every fourth pixel is sampled in each direction, so a 24 by 100 region gives
                    // 6 by 25 = 150 samples.
                    for (int y = row * page.getHeight() / 8; y < (row + 1) * page.getHeight() / 8; y += 4) {
                        for (int x = column * page.getWidth() / 16; x < (column + 1) * page.getWidth() / 16; x += 4) {
                            // A pixel counts as dark when its red channel is below 128; only red
                            // is read.
                            dark += Color.red(page.getPixel(x, y)) < 128 ? 1 : 0;
                            all++;
                        }
                    }
                    // A region with no dark samples gets '.', more than half dark gets '#', and
                    // anything else gets '+'. With 150 samples, 80 dark gives '#' and 75 gives
                    // '+'.
                    line.append(dark == 0 ? '.' : dark * 2 > all ? '#' : '+');
                }
                System.out.println(line);
            }
        }

        System.out.println("== behind the check: a controller linked directly");
        // The printer object is fetched again by address before the direct link; the prints below
        // read its fields.
        printer = Mt800Printer.at(MAC);
        PrinterControllerImpl controller = new PrinterControllerImpl();
        System.out.println("== connect " + controller.connect(MAC) + ", setDensity(3) " + controller.setDensity(3));
        int rows = 40;
        // The bitmap uses one byte per pixel and WIDTH bytes per row, row after row.
        byte[] bits = new byte[HPRTPrinterHelper.WIDTH * rows];
        for (int row = 0; row < rows; row++) {
            for (int x = 0; x < HPRTPrinterHelper.WIDTH; x++) {
                // Builds an 8 by 8 checkerboard: on row 0, x = 0..7 gets 0xFF and x = 8..15 gets
                // 0x00, and the pattern flips at row 8.
                bits[row * HPRTPrinterHelper.WIDTH + x] = (byte) ((x / 8 + row / 8) % 2 == 0 ? 0xFF : 0x00);
            }
        }
        System.out.println("== printImage " + controller.printImage(bits, rows, false) + "; the printer received "
                + printer.image.size() + " bytes of image in packets, density " + printer.density + ", printed " + printer.printed);

        HanPrinter han = new HanPrinter();
        // Each value is set alone as the printer's state before one query, so each toast printed
        // belongs to that single value.
        for (int bit : new int[]{0x2, 0x8, 0x10, 0x20, 0x80, 0x1, 0x40, 0x200}) {
            printer.stateBits = bit;
            controller.queryPrinterState(han);
            // idle(50) lets the toast raised by the query appear before it is read.
            idle(50);
            System.out.println(String.format("== state bits 0x%03X: toast %s", bit, ShadowToast.getTextOfLatestToast()));
        }
        controller.disconnect();
    }

}
