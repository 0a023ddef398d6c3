/*
 * Robolectric unit tests of helpers used without a host activity. They cover PermissionResult
 * bookkeeping, ZWorker running a step and the StringUtil checks. They also cover LocRequest
 * choosing among providers in NORMAL and FAST modes, and PdfPrintAdapter copying a file into print
 * output. The location tests share the answers list, filled by one LocationAnswer in call order,
 * so each assertion indexes the answer to the request made just before it.
 */
package com.jalvelio.nxtproject.util;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;

import com.jalvelio.nxtproject.util.location.LocRequest;
import com.jalvelio.nxtproject.util.location.LocationAnswer;
import com.jalvelio.nxtproject.util.permission.PermissionResult;
import com.jalvelio.nxtproject.util.print.raw.PdfPrintAdapter;
import com.jalvelio.nxtproject.util.worker.Step;
import com.jalvelio.nxtproject.util.worker.ZWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NxtRulesTest {

    @Test
    public void permissionResultPassesOnlyWhenAllRequestedAreGranted() {
        // isAllPass holds only once every name from regAllRequest has been passed, while isPass
        // looks at a single name.
        PermissionResult result = new PermissionResult();
        result.regAllRequest(new String[]{"a", "b"});
        result.passPermission("a");
        assertFalse(result.isAllPass());
        assertTrue(result.isPass("a"));
        assertFalse(result.isPass("b"));
        result.passPermission("b");
        assertTrue(result.isAllPass());
    }

    /** A chain of plain steps runs its first step on the main thread. */
    @Test
    public void workStepRunsAPlainStep() {
        final List<String> ran = new ArrayList<>();
        // Only run records anything; a count of one after the looper idles shows workStep ran the
        // step once.
        ZWorker.instance.workStep(new Step() {
            @Override
            public void doSomething() {
            }

            @Override
            public void doNext() {
            }

            @Override
            public void setNext(Step next) {
            }

            @Override
            public void run() {
                ran.add("run");
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ran.size());
    }

    @Test
    public void stringChecks() {
        // isInt takes a leading minus, refuses a decimal, and answers false for null rather than
        // throwing.
        assertTrue(StringUtil.isInt("-12"));
        assertFalse(StringUtil.isInt("1.5"));
        assertFalse(StringUtil.isInt(null));
        // isBoolean takes false and refuses yes.
        assertTrue(StringUtil.isBoolean("false"));
        assertFalse(StringUtil.isBoolean("yes"));
        // checkLength is true for 2 items against 2, false for 1 item against 2, and false for a
        // null array even with 0.
        assertTrue(StringUtil.checkLength(new String[]{"a", "b"}, 2));
        assertFalse(StringUtil.checkLength(new String[]{"a"}, 2));
        assertFalse(StringUtil.checkLength(null, 0));
    }

    /**
     * Each answer is kept as the success flag, the message and, when a location came, its
     * latitude, for example true gps 1.0.
     */
    private final List<String> answers = new ArrayList<>();
    private final LocationAnswer answer = new LocationAnswer() {
        @Override
        public void onLocationResult(boolean isSuccess, String failMessage, Location location) {
            answers.add(isSuccess + " " + failMessage + (location == null ? "" : " " + location.getLatitude()));
        }
    };

    /**
     * Grants fine location only when asked, but enables the network provider either way.
     */
    private LocationManager locationManager(boolean permitted) {
        Application app = RuntimeEnvironment.getApplication();
        if (permitted) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return manager;
    }

    private LocRequest request(LocRequest.RequestMode mode) {
        // All requests share the answer callback, a 5000 ms timeout and a main-looper handler, so
        // idleFor moves their timers on.
        return new LocRequest(mode, RuntimeEnvironment.getApplication(), answer, 5000, new Handler(Looper.getMainLooper()));
    }

    @Test
    public void normalRequestPrefersGpsThenNetworkThenPassiveAtTheTimeout() {
        LocationManager manager = locationManager(true);
        request(LocRequest.RequestMode.NORMAL).request();
        // A network fix alone does not answer a NORMAL request; the GPS fix that follows answers
        // at once.
        shadowOf(manager).simulateLocation(AndroidNXTTest.fix(LocationManager.NETWORK_PROVIDER, 2, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, answers.size());
        shadowOf(manager).simulateLocation(AndroidNXTTest.fix(LocationManager.GPS_PROVIDER, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("true gps 1.0", answers.get(0));

        request(LocRequest.RequestMode.NORMAL).request();
        // Passive, then network, then the full 5000 ms: at the timeout the network fix is chosen
        // over the passive one.
        shadowOf(manager).simulateLocation(AndroidNXTTest.fix(LocationManager.PASSIVE_PROVIDER, 3, 0));
        shadowOf(manager).simulateLocation(AndroidNXTTest.fix(LocationManager.NETWORK_PROVIDER, 2, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals("true network 2.0", answers.get(1));

        request(LocRequest.RequestMode.NORMAL).request();
        // With only a passive fix, that fix is used at the timeout.
        shadowOf(manager).simulateLocation(AndroidNXTTest.fix(LocationManager.PASSIVE_PROVIDER, 3, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals("true passive 3.0", answers.get(2));

        request(LocRequest.RequestMode.NORMAL).request();
        // With no fix, the timeout answers false with NOT_FIND_LOCATION, and four requests gave
        // exactly four answers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals("false " + LocRequest.NOT_FIND_LOCATION, answers.get(3));
        assertEquals(4, answers.size());
    }

    @Test
    public void fastRequestTakesTheFirstFixAndFlagsAndPermissionLimitIt() {
        LocationManager manager = locationManager(true);
        request(LocRequest.RequestMode.FAST).request();
        // FAST answers with the first fix, its provider network or passive as the regex allows,
        // and the timeout adds no second answer.
        shadowOf(manager).simulateLocation(AndroidNXTTest.fix(LocationManager.NETWORK_PROVIDER, 2, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());
        assertTrue(answers.get(0), answers.get(0).matches("true (network|passive) 2.0"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(1, answers.size());

        // request(0) answers NO_PROVIDER without the looper running.
        request(LocRequest.RequestMode.FAST).request(0);
        assertEquals("false " + LocRequest.NO_PROVIDER, answers.get(1));

        // With fine location revoked, FAST fails at once with PERMISSION_ERROR.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        request(LocRequest.RequestMode.FAST).request();
        assertEquals("false " + LocRequest.PERMISSION_ERROR, answers.get(2));
    }

    @Test
    public void pdfPrintAdapterCopiesTheFileIntoThePrintOutput() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File pdf = new File(context.getCacheDir(), "in.pdf");
        // Not a valid PDF: the byte comparison below shows the adapter copies the file without
        // parsing it.
        Files.write(pdf.toPath(), "%PDF-1.4 body".getBytes("UTF-8"));
        File out = new File(context.getCacheDir(), "out.pdf");
        final List<String> done = new ArrayList<>();
        // Write-only destination, closed by try-with-resources before the bytes are compared.
        try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY)) {
            new PdfPrintAdapter(context, Uri.fromFile(pdf)).onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override
                        public void onWriteFinished(PageRange[] pages) {
                            done.add("finished");
                        }

                        @Override
                        public void onWriteFailed(CharSequence error) {
                            done.add("failed " + error);
                        }
                    });
        }
        // onWrite has finished by the time it returns here: done holds finished and no failure.
        assertEquals("[finished]", done.toString());
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(out.toPath()));
    }
}
