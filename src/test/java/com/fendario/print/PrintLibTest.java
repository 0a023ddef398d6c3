/*
 * Tests the print library's command builders and transports under Robolectric. The ESC/POS, TSPL,
 * CPCL and EPL builders write into BytesPipe, which captures bytes in memory, and each test
 * compares the captured stream with the expected commands. BluetoothPipe is checked against an
 * SppPrinter endpoint at the same address. NfcPipe is checked against the RecordingIsoDep shadow,
 * which records each APDU and answers 0x90 plus a settable status byte. APDUS and status are
 * static and shared, so the NFC test drains APDUS after each check and puts status back to 0x00.
 */
package com.fendario.print;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.fendario.print.PrintCommands.CPCL;
import com.fendario.print.PrintCommands.EPL;
import com.fendario.print.PrintCommands.ESCPOS;
import com.fendario.print.PrintCommands.TSPL;
import com.fendario.print.Transmission.BluetoothPipe;
import com.fendario.print.Transmission.NfcPipe;
import com.fendario.print.Transmission.Pipe;

import org.anarres.lzo.LzoDecompressor1x;
import org.anarres.lzo.lzo_uintp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.dcloud.HBuilder.SppPrinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintLibTest.RecordingIsoDep.class)
public class PrintLibTest {

    /** A pipe that keeps what is sent. */
    static class BytesPipe extends Pipe {
        /**
         * Accumulates every write; raw() and text() both drain it, so each assertion sees only the
         * bytes written since the previous read.
         */
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();

        @Override
        public boolean send(byte[] buf, int off, int len) {
            sent.write(buf, off, len);
            return true;
        }

        @Override
        public int read(byte[] buf, int off, int len) {
            // No printer answers in these tests, so reads report end of stream.
            return -1;
        }

        @Override
        public void close() {
        }

        @Override
        public boolean setTimeOut(int time) {
            return false;
        }

        @Override
        public boolean isConnected() {
            return true;
        }

        String raw() {
            // Decodes with the platform charset, which fits the ASCII-only CPCL and EPL streams;
            // the TSPL test decodes GBK itself because its text is Chinese.
            String text = new String(sent.toByteArray());
            sent.reset();
            return text;
        }

        String text() throws Exception {
            // SppPrinter.show renders control bytes as two-digit hex in angle brackets, as the
            // assertions show, e.g. ESC @ becomes "<1B>@".
            String text = SppPrinter.show(sent.toByteArray());
            sent.reset();
            return text;
        }
    }

    /** The printer's NFC interface: records each APDU and answers 90 00. */
    @Implements(IsoDep.class)
    public static class RecordingIsoDep extends ShadowIsoDep {
        /**
         * Shared by every IsoDep in the process; uploaded() reads and clears it.
         */
        static final List<byte[]> APDUS = new ArrayList<>();
        /**
         * Second byte of each reply: 0x00 gives 90 00, and the NFC test sets 0x01 to make the
         * printer refuse a chunk.
         */
        static byte status = 0x00;

        @Implementation
        @Override
        protected byte[] transceive(byte[] data) {
            APDUS.add(data);
            return new byte[]{(byte) 0x90, status};
        }
    }

    @Test
    public void escPosCommands() throws Exception {
        BytesPipe pipe = new BytesPipe();
        ESCPOS esc = new ESCPOS(pipe);
        assertTrue(esc.initializePrinter() && esc.setEmphasizedMode(true) && esc.setCharacterSize(1, 2) && esc.printText("Hi")
                && esc.printLineFeed() && esc.printFeed(300) && esc.setAbsolutePosition(0x0102) && esc.printCode128('C', "1234")
                && esc.printQRCode("QR"));
        // Worked values: setCharacterSize(1, 2) gives GS ! 0x12, width in the high nibble and
        // height in the low. printFeed(300) splits into ESC J 0xFF and ESC J 0x2D, since 255 + 45
        // = 300. setAbsolutePosition(0x0102) sends the low byte first, 02 01. The Code128 length 6
        // counts "{C" plus four digits. The QR store block length 5 is the three bytes "1P0" plus
        // two data bytes, and "1Q0" then prints it.
        assertEquals("<1B>@<1B>E<01><1D>!<12>Hi<0A><1B>J<FF><1B>J-<1B>$<02><01><1D>kI<06>{C1234"
                + "<1D>(k<05><00>1P0QR<1D>(k<03><00>1Q0", pipe.text());
        assertTrue(esc.printText("A", 8, 2));
        // The third argument becomes a feed of 2 (ESC J 02) and the second an absolute x of 8 (ESC
        // $ 08 00), both sent before the text.
        assertEquals("<1B>J<02><1B>$<08><00>A", pipe.text());

        Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(9, 1, Color.BLACK);
        // Worked raster: 10 pixels round up to 2 bytes per row, so GS v 0 gets width 2 and height
        // 2. Black (0,0) is the top bit of row 0's first byte, 0x80. Black (9,1) is bit 6 of row
        // 1's second byte, 0x40, shown as "@".
        assertTrue(esc.printBitmap(bitmap, 0, 0));
        assertEquals("<1B>J<00><1B>$<00><00><1D>v00<02><00><02><00><80><00><00>@", pipe.text());
    }

    @Test
    public void rangeChecksRefuseOutOfRangeArguments() throws Exception {
        BytesPipe pipe = new BytesPipe();
        ESCPOS esc = new ESCPOS(pipe);
        // Each refused call returns false and writes nothing: the only bytes captured before the
        // next read come from setRelativePosition(-1).
        assertFalse(esc.setCharacterSize(8, 0));
        assertFalse(esc.setUnderlineMode((byte) 3));
        assertFalse(esc.setRelativePosition(0x8000));
        assertTrue(esc.setRelativePosition(-1));
        assertFalse(esc.printFeed(-1));
        // -1 is accepted as a relative move and sent as the 16-bit two's complement FF FF.
        assertEquals("<1B>\\<FF><FF>", pipe.text());
        // An unknown Code128 set 'Z' is accepted and sent as set B, "{Bx", with length 3.
        assertTrue(esc.printCode128('Z', "x"));
        assertEquals("<1D>kI<03>{Bx", pipe.text());
        assertFalse(new TSPL(pipe).setDirection(2));
        assertFalse(new EPL(pipe).setLabelLength(10, 241));
        assertEquals("", pipe.text());
    }

    @Test
    public void tsplCommands() throws Exception {
        BytesPipe pipe = new BytesPipe();
        TSPL tspl = new TSPL(pipe);
        tspl.setSize(400, 240);
        tspl.setLabelStart();
        tspl.printText(10, 20, 0, 1, 1, "标签");
        tspl.printQRCode(5, 6, "M", 4, "q");
        tspl.setLabelEnd(2);
        // Decoded as GBK because the Chinese text reaches the pipe in that encoding;
        // setLabelEnd(2) becomes PRINT 2,1.
        assertEquals("SIZE 400dot,240dot\r\nCLS\r\nTEXT 10,20,\"TSS24.BF2\",0,1,1,\"\u6807\u7b7e\"\r\n"
                + "QRCODE 5,6,M,4,A,0,\"q\"\r\nPRINT 2,1\r\n", new String(pipe.sent.toByteArray(), "GBK"));
    }

    @Test
    public void cpclCommands() throws Exception {
        BytesPipe pipe = new BytesPipe();
        CPCL cpcl = new CPCL(pipe);
        cpcl.setLabelStart(300, 1);
        cpcl.printText(10, 20, 90, 4, 0, "Hi");
        cpcl.printCode128(10, 60, 1, 50, "12345");
        cpcl.printQRCode(10, 120, 6, "H", "qr");
        cpcl.setLabelEnd();
        // setLabelStart(300, 1) gives the "! 0 200 200 300 1" header, and rotation 90 selects
        // TEXT90. Code128 width 1 is followed by ratio 2. QR size 6 goes out as "U 6", and level H
        // prefixes the data line as "HA,".
        assertEquals("! 0 200 200 300 1\r\nTEXT90 4 0 10 20 Hi\r\nBARCODE 128 1 2 50 10 60 12345\r\n"
                + "BARCODE QR 10 120 M 2 U 6\r\nHA,qr\r\nENDQR\r\nPRINT\r\n", pipe.raw());
    }

    @Test
    public void eplCommands() throws Exception {
        BytesPipe pipe = new BytesPipe();
        EPL epl = new EPL(pipe);
        epl.setLabelStart();
        epl.setLabelLength(240, 24);
        epl.printText(10, 20, 1, 1, false, "Hi");
        epl.printCode128(10, 60, 2, 50, true, "12345");
        epl.printQrCode(10, 120, 5, 3, "qr");
        epl.lineDrawBlack(0, 0, 100, 2);
        epl.setLabelEnd();
        // Observed mapping: the false text flag gives N, and the true barcode flag gives B. QR
        // size 5 becomes s5 and the argument 3 becomes eH.
        assertEquals("N\r\nQ240,24\r\nA10,20,0,8,1,1,N,\"Hi\"\r\nB10,60,0,1,2,2,50,B,\"12345\"\r\n"
                + "b10,120,Q,m2,s5,eH,\"qr\"\r\nLO0,0,100,2\r\nP1,1\r\n", pipe.raw());
    }

    @Test
    public void bluetoothPipeTalksSppToThePrinter() throws Exception {
        // The printer endpoint is registered at the address before the pipe is built, and the pipe
        // is connected as soon as its constructor returns.
        SppPrinter printer = SppPrinter.at("66:55:44:33:22:11");
        BluetoothPipe pipe = new BluetoothPipe("66:55:44:33:22:11");
        assertTrue(pipe.isConnected());
        assertTrue(pipe.send(new byte[]{0x1B, 0x40, 'A'}, 0, 3));
        assertArrayEquals(new byte[]{0x1B, 0x40, 'A'}, printer.received(3));
        printer.answer(new byte[]{0x12});
        byte[] status = new byte[4];
        // A read returns what the printer has answered: here 1 byte, although 4 were asked for.
        assertEquals(1, pipe.read(status, 0, 4));
        assertEquals(0x12, status[0]);
        pipe.close();
        assertFalse(pipe.isConnected());
        // After close, the pipe reports disconnected and refuses further sends.
        assertFalse(pipe.send(new byte[]{1}, 0, 1));
    }

    /** The data blocks of the recorded APDUs (CLA 90, INS 01), joined. */
    private static byte[] uploaded() {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (byte[] apdu : RecordingIsoDep.APDUS) {
            // APDUs are laid out as CLA INS P1 P2 Lc data. apdu[1] is the instruction, apdu[4] the
            // unsigned data length, and the data starts at offset 5; only INS 0x01 carries upload
            // data.
            if (apdu[1] == 0x01) {
                data.write(apdu, 5, apdu[4] & 0xff);
            }
        }
        RecordingIsoDep.APDUS.clear();
        return data.toByteArray();
    }

    @Test
    public void nfcPipeUploadsCompressedFramesAsApdus() throws Exception {
        NfcPipe pipe = new NfcPipe();
        // A mock tag offering only ISO-DEP, so NfcPipe.init uses the IsoDep that RecordingIsoDep
        // intercepts.
        pipe.init(Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0));
        byte[] job = new byte[3000];
        for (int i = 0; i < job.length; i++) {
            job[i] = (byte) ("SIZE 400dot,240dot\r\n".charAt(i % 20));
        }
        pipe.send(job, 0, job.length);
        assertTrue(pipe.upload());
        byte[] frame = uploaded();
        assertEquals(0x1d, frame[0]);
        assertEquals((byte) 0x81, frame[1]);
        // Frame layout: 1D, then 81 for compressed or 80 for plain, then a little-endian 16-bit
        // payload length, then the payload zero-padded to a multiple of 4.
        int length = (frame[2] & 0xff) | (frame[3] & 0xff) << 8;
        assertTrue(length < job.length);
        assertEquals(0, frame.length % 4);
        // E.g. for the plain 5-byte job below, 4 + 5 + (4 - 5 % 4) % 4 = 12 bytes, the last three
        // being padding.
        assertEquals(frame.length, 4 + length + (4 - length % 4) % 4);
        byte[] unpacked = new byte[job.length];
        lzo_uintp unpackedLength = new lzo_uintp(unpacked.length);
        // The payload must decompress with LZO1X back to exactly the original job.
        new LzoDecompressor1x().decompress(frame, 4, length, unpacked, 0, unpackedLength);
        assertArrayEquals(job, Arrays.copyOf(unpacked, unpackedLength.value));

        pipe.setCompressTransfer(false);
        pipe.send(new byte[]{1, 2, 3, 4, 5}, 0, 5);
        assertTrue(pipe.upload());
        assertArrayEquals(new byte[]{0x1d, (byte) 0x80, 5, 0, 1, 2, 3, 4, 5, 0, 0, 0}, uploaded());
        // finish() sends an APDU with INS 03, the first recorded since the list was drained.
        assertTrue(pipe.finish());
        assertEquals(0x03, RecordingIsoDep.APDUS.get(0)[1]);
        RecordingIsoDep.APDUS.clear();

        // A chunk the printer refuses fails the upload and leaves the tag free for the next one.
        RecordingIsoDep.status = 0x01;
        pipe.send(new byte[]{1}, 0, 1);
        assertFalse(pipe.upload());
        RecordingIsoDep.status = 0x00;
        // The private isoDep field is read reflectively to check that the refused upload closed
        // the tag connection.
        assertFalse(((IsoDep) ReflectionHelpers.getField(pipe, "isoDep")).isConnected());
        // With status back to 0x00, the next upload on the same pipe succeeds.
        assertTrue(pipe.upload());
        RecordingIsoDep.APDUS.clear();
    }
}
