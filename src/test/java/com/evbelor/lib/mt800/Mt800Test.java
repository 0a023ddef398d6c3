/*
 * Robolectric tests of the MT800 printer stack against the Mt800Printer reached at MAC, whose
 * printed, density, image and stateBits fields show and steer what the printer side sees. The
 * first two tests stop at the customer code check: one through the helper, the other through the
 * HanPrinter bridge and its picker. The last two drive a PrinterControllerImpl directly for
 * printing, state toasts, info queries, a firmware update and PDF rendering. idle(ms) is called
 * wherever an expected result comes from posted work.
 */
package com.evbelor.lib.mt800;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;

import com.evbelor.lib.mt800.exception.CustomerCodeException;
import com.evbelor.lib.mt800.listener.CarbonNoListener;
import com.evbelor.lib.mt800.listener.CarbonSurplusListener;
import com.evbelor.lib.mt800.listener.NameListener;
import com.evbelor.lib.mt800.listener.SnListener;
import com.evbelor.lib.mt800.listener.VersionListener;
import com.evbelor.lib.mt800.printer.bluetooth.PrinterControllerImpl;
import com.jalvelio.nxtproject.util.activity.BlueDeviceActivity;
import com.jalvelio.nxtproject.util.print.han.HanPrinter;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import io.dcloud.HBuilder.Mt800Printer;
import io.dcloud.HBuilder.R;
import io.dcloud.common.adapter.ui.HostActivity;

import static io.dcloud.HBuilder.Start.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Mt800Test {
    private static final String MAC = "00:11:22:33:44:88";

    /** A new test is a new process: HanPrinter's static receiver belongs to an earlier one. */
    @org.junit.Before
    public void setUp() {
        org.robolectric.util.ReflectionHelpers.setStaticField(HanPrinter.class, "receiver", null);
    }

    @Test
    public void connectStopsAtTheCustomerCodeCheckAndDisconnects() throws Exception {
        Mt800Printer.at(MAC);
        try {
            // connect is expected to throw at the customer code check rather than return.
            HPRTPrinterHelper.INSTANCE.connect(MAC);
            fail();
        } catch (CustomerCodeException expected) {
        }
        // The helper's private printer field is read by reflection to show that the failed check
        // leaves the link closed.
        PrinterControllerImpl controller = org.robolectric.util.ReflectionHelpers.getField(HPRTPrinterHelper.INSTANCE, "printer");
        assertFalse(controller.isConnected());
    }

    @Test
    public void pdfUrlPicksAnMtPrinterAndPrintsNothingPastTheCheck() throws Exception {
        Mt800Printer printer = Mt800Printer.at(MAC);
        BluetoothDevice mt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(mt).setName("MT800-8821");
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:99");
        shadowOf(other).setName("XP-365B");
        // There are two bonded devices, but only the one with the MT name is expected in the
        // picker.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(mt, other)));
        ActivityController<HostActivity> hosting = Robolectric.buildActivity(HostActivity.class).setup();
        HostActivity host = hosting.get();
        shadowOf(host.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.ACCESS_FINE_LOCATION);
        host.exec("HanPrinter", "init");
        idle(100);
        // pdfUrl starts the device picker. The checks below show that picking, with the check
        // failing, sends nothing to the printer.
        host.exec("HanPrinter", "pdfUrl", "http://127.0.0.1:1/doc.pdf");
        Intent intent = shadowOf(host).getNextStartedActivity();
        BlueDeviceActivity picker = Robolectric.buildActivity(BlueDeviceActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) picker.findViewById(R.id.recyclerView);
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).performClick();
        idle(500);
        assertFalse(printer.printed);
        // density still reads -1 here, unlike the 3 seen after setDensity in the next test.
        assertEquals(-1, printer.density);
        hosting.destroy();
        // init runs again on a fresh host after the first one is destroyed.
        Robolectric.buildActivity(HostActivity.class).setup().get().exec("HanPrinter", "init");
    }

    @Test
    public void behindTheCheckTheControllerPrintsInAckedPacketsAndReportsStates() throws Exception {
        Mt800Printer printer = Mt800Printer.at(MAC);
        PrinterControllerImpl controller = new PrinterControllerImpl();
        // Used directly, without the helper, the controller connects, so each step below is
        // expected to return true.
        assertTrue(controller.connect(MAC));
        assertTrue(controller.setDensity(3));
        assertTrue(controller.setStandbyTime(30));
        // WIDTH bytes for each of the 30 rows, every byte 0x55. The printer must receive exactly
        // these bytes, in order.
        byte[] bits = new byte[HPRTPrinterHelper.WIDTH * 30];
        Arrays.fill(bits, (byte) 0x55);
        assertTrue(controller.printImage(bits, 30, false));
        assertTrue(printer.printed);
        assertEquals(3, printer.density);
        assertTrue(Arrays.equals(bits, printer.image.toByteArray()));

        HostActivity host = Robolectric.setupActivity(HostActivity.class);
        host.exec("HanPrinter", "pdfUrl");
        HanPrinter han = new HanPrinter();
        String[] toasts = {"打印机温度过高", "打印机电量过低", "打印机盖子打开无法打印", "打印机缺少碳带", "打印机非官方碳带", "打印机缺纸", "打印机装纸异常", "无法获取打印机状态"};
        // State bits pair with the toasts above by index. Each pass of the loop sets one bit,
        // queries the state and lets the toast post before reading it.
        int[] bitsFor = {0x2, 0x8, 0x10, 0x20, 0x80, 0x1, 0x40, 0x200};
        for (int i = 0; i < bitsFor.length; i++) {
            printer.stateBits = bitsFor[i];
            // The HanPrinter instance receives the state report and shows the matching toast.
            controller.queryPrinterState(han);
            idle(20);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void infoQueriesFirmwareUpdateAndPdfToImage() throws Exception {
        Mt800Printer.at(MAC);
        PrinterControllerImpl controller = new PrinterControllerImpl();
        assertTrue(controller.connect(MAC));
        // No idle runs between the five queries and the check, so each listener must be called
        // before the check, in query order.
        final List<Object> answers = new ArrayList<>();
        controller.queryVersion(new VersionListener() {
            @Override
            public void onVersion(String version) {
                answers.add(version);
            }
        });
        controller.querySerialNumber(new SnListener() {
            @Override
            public void onSn(String serialNumber) {
                answers.add(serialNumber);
            }
        });
        controller.queryCarbonNo(new CarbonNoListener() {
            @Override
            public void onCarbonNo(String carbonNo) {
                answers.add(carbonNo);
            }
        });
        controller.queryCarbonSurplus(new CarbonSurplusListener() {
            @Override
            public void onCarbonSurplus(int surplus) {
                answers.add(surplus);
            }
        });
        controller.queryPrinterName(new NameListener() {
            @Override
            public void onName(String name) {
                answers.add(name);
            }
        });
        assertEquals(Arrays.<Object>asList("V1.0.5", "SN0001", "R-110", 812, "MT800"), answers);

        final List<Integer> progress = new ArrayList<>();
        // 1500 zero bytes are expected to report 33, 66 and 100, and never call failure.
        controller.updateFirmware(new ByteArrayInputStream(new byte[1500]), new UpdateFirmwareCallback() {
            @Override
            public void onProgress(int percent) {
                progress.add(percent);
            }

            @Override
            public void failure() {
                progress.add(-1);
            }
        });
        // The update finishes asynchronously, so this polls up to 100 times, 10 ms apart, until
        // three reports have arrived.
        for (int i = 0; i < 100 && progress.size() < 3; i++) {
            idle(10);
        }
        assertEquals(Arrays.asList(33, 66, 100), progress);

        // A 200x100 pt page, black on its left half.
        File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "doc.pdf");
        try (PDDocument document = new PDDocument()) {
            PDPage sheet = new PDPage(new PDRectangle(200, 100));
            document.addPage(sheet);
            try (PDPageContentStream content = new PDPageContentStream(document, sheet)) {
                // Fills the left 100 of the 200 points across the full height, in the default fill
                // color, black.
                content.addRect(0, 0, 100, 100);
                content.fill();
            }
            document.save(pdf);
        }
        // The helper is given a context before rendering. Page 0 is the document's only page.
        HPRTPrinterHelper.INSTANCE.init(RuntimeEnvironment.getApplication());
        Bitmap page = HPRTPrinterHelper.INSTANCE.pdfToPrintImage(pdf, 0);
        // 200 by 100 points become 2336 by 1168 pixels, 11.68 pixels a point. So the black half
        // ends at x 1168, and row 584 is the middle.
        assertEquals(2336, page.getWidth());
        assertEquals(1168, page.getHeight());
        // x 100 lies in the black half and x 2236 in the white one, both well clear of the edge at
        // 1168.
        assertEquals(Color.BLACK, page.getPixel(100, 584));
        assertEquals(Color.WHITE, page.getPixel(2236, 584));
    }
}
