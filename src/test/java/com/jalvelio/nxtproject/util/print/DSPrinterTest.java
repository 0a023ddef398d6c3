/*
 * Robolectric tests, with native graphics, of the DSPrinter actions and the print classes under
 * them, talking to an SppPrinter set up at MAC. connect runs conn, answers the device picker with
 * MAC and waits for the success callback. label draws one letter into a 16 by 40 bitmap, prints it
 * and returns the label text the printer received. The tests compare text sizes by counting dots
 * and check that drawPrint before conn is ignored. They also check that testPrint sends its sample
 * and that a black bitmap printed through PicPrint goes out as band commands.
 */
package com.jalvelio.nxtproject.util.print;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.fendario.print.DeviceListActivity;
import com.fendario.print.PicPrint;
import com.fendario.print.SmartPrint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import io.dcloud.HBuilder.SppPrinter;
import io.dcloud.common.adapter.ui.HostActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DSPrinterTest {
    private static final String MAC = "00:11:22:33:44:66";
    private HostActivity host;
    private List<String> scripts;
    private SppPrinter printer;

    @Before
    public void setUp() throws Exception {
        // Prepared for MAC before the host starts; connect hands the same address to the picker.
        printer = SppPrinter.at(MAC);
        host = Robolectric.setupActivity(HostActivity.class);
        scripts = host.getPage().getScripts();
    }

    /** Waits for the worker thread and the main looper until the page has count scripts. */
    private void awaitScripts(int count) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep plus a looper run, about 5 s in all. After that the
        // count must match exactly, so an extra script also fails.
        for (int i = 0; i < 500 && scripts.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, scripts.size());
    }

    private void connect() throws Exception {
        host.exec("DSPrinter", "conn", "cb1");
        Intent picker = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(DeviceListActivity.class.getName(), picker.getComponent().getClassName());
        // The picker's choice is read from this static field, so it is set before the result is
        // delivered.
        DeviceListActivity.address = MAC;
        shadowOf(host).receiveResult(picker, Activity.RESULT_OK, new Intent());
        awaitScripts(1);
        assertEquals("window.nativeCallback(\"cb1\", 1, \"1\", false);", scripts.get(0));
    }

    private String label(String textSize) throws Exception {
        // Counted first: the worker thread may answer before the last exec returns.
        int answered = scripts.size() + 1;
        host.exec("DSPrinter", "drawBegin", "16", "40");
        host.exec("DSPrinter", "textStyle", textSize, "true", "false");
        host.exec("DSPrinter", "drawText", "0", "0", "H");
        host.exec("DSPrinter", "drawEnd");
        host.exec("DSPrinter", "setSize", "2", "16", "40");
        host.exec("DSPrinter", "cls");
        host.exec("DSPrinter", "drawBitmap", "0", "0", "0");
        host.exec("DSPrinter", "drawPrint", "cb" + textSize, "1", "1");
        awaitScripts(answered);
        // Waits a further 1.1 s after the answer before reading one chunk from the printer.
        Thread.sleep(1100);
        // ISO-8859-1 turns each byte into one char, so dots can count bits per char.
        return new String(printer.received(1), "ISO-8859-1");
    }

    @Test
    public void connDrawsALabelAndPrintsItAsTspl() throws Exception {
        connect();
        String small = label("8");
        assertEquals("window.nativeCallback(\"cb8\", 1, \"true\", false);", scripts.get(1));
        // The 2 in the bitmap header matches 16 dots at 8 per byte, followed by 40 rows.
        assertTrue(small, small.startsWith("SIZE 16dot,40dot\r\nCLS\r\nBITMAP 0,0,2,40,0,") && small.endsWith("\r\nPRINT 1,1\r\n"));
        String large = label("36");
        assertTrue("textStyle's size is used", dots(large) > dots(small));

        host.exec("DSPrinter", "disConn");
        // disConn answers cb1 again, this time with status 9 and 0, as the fourth script.
        awaitScripts(4);
        assertEquals("window.nativeCallback(\"cb1\", 9, \"0\", false);", scripts.get(3));
    }

    /**
     * Counts the zero bits in the bitmap data between the header and PRINT. 11 is the length of
     * 0,0,2,40,0, and a char such as 0xF0 adds 8 - 4 = 4.
     */
    private static int dots(String label) {
        int dots = 0;
        for (char c : label.substring(label.indexOf("0,0,2,40,0,") + 11, label.indexOf("\r\nPRINT")).toCharArray()) {
            dots += 8 - Integer.bitCount(c);
        }
        return dots;
    }

    @Test
    public void drawPrintBeforeConnIsIgnoredAndTestPrintSendsTheSample() throws Exception {
        // Before conn, drawPrint gives no callback even after 100 ms and a looper run.
        host.exec("DSPrinter", "drawPrint", "cb", "1", "1");
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, scripts.size());

        connect();
        host.exec("DSPrinter", "testPrint");
        // The 20 KB sample may reach the printer in several pieces, the last ending in PRINT.
        String sample = "";
        for (int i = 0; i < 10 && !sample.endsWith("PRINT 1,1\r\n"); i++) {
            sample += new String(printer.received(1), "ISO-8859-1");
        }
        assertTrue(sample, sample.startsWith("SIZE 812dot,406dot\r\nCLS\r\nBITMAP 0,0,50,400,0,") && sample.endsWith("PRINT 1,1\r\n"));
    }

    @Test
    public void picPrintSendsDotMatrixBands() throws Exception {
        SmartPrint smartPrint = new SmartPrint(host, new android.os.Handler(Looper.getMainLooper()), 1);
        DeviceListActivity.address = MAC;
        // DSLinkBT connects to the static address. The loop allows up to 100 rounds of 10 ms for
        // getDevice to report DEVICE_BT, and goes on either way.
        smartPrint.DSLinkBT();
        for (int i = 0; i < 100 && smartPrint.getDevice() != SmartPrint.DEVICE_BT; i++) {
            Thread.sleep(10);
        }
        // An all-black 24 by 24 bitmap; only the opening commands and one band command are checked
        // in the text read with received(80).
        Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        new PicPrint().pic2print(smartPrint, bitmap, 1, 1);
        String sent = SppPrinter.show(printer.received(80));
        assertTrue(sent, sent.startsWith("<1B>@<1B>J<12>") && sent.contains("<1B>*'"));
    }
}
